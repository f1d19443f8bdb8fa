/*
 * Runs on the UI thread and smoothly scrolls the verses RecyclerView of the stored NewPlanoTexto
 * so the given position snaps to the top.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.util.Log
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R

class NewPlanoTextoScrollToPosition(
    private val position: Int,
    private val texto: NewPlanoTexto
) : (NewPlanoTexto) -> Unit {
    /**
     * The activity argument is ignored; the view is looked up on the texto passed at construction.
     */
    fun scrollToPosition(it: NewPlanoTexto) {
        Log.v("audioscroll", "vou me mexer $position")
        val view: RecyclerView = texto.findViewById(R.id.verses)
        with(texto) { view.smoothSnapToPosition(position, LinearSmoothScroller.SNAP_TO_START) }
    }

    override fun invoke(activity: NewPlanoTexto) = scrollToPosition(activity)
}
