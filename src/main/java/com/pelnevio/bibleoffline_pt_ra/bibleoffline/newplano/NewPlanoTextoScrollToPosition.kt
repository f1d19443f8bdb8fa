package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import views.ViewIds

class NewPlanoTextoScrollToPosition(
    private val position: Int,
    private val texto: NewPlanoTexto
) : (NewPlanoTexto) -> Unit {
    fun scrollToPosition(it: NewPlanoTexto) {
        Log.v("audioscroll", "vou me mexer $position")
        val view: RecyclerView = texto.findViewById(ViewIds.recyclerView)
        // Scrolls the recycler of the texto given at construction. The argument passed to invoke
        // is not used.
        with(texto) { view.smoothScrollToTop(position) }
    }

    override fun invoke(p1: NewPlanoTexto) = scrollToPosition(p1)
}
