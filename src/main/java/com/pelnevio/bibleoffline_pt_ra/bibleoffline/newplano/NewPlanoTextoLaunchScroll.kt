/*
 * Run as an Anko async callback, it posts a smooth scroll of the verses list to the given position
 * onto the UI thread.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class NewPlanoTextoLaunchScroll(
    private val position: Int,
    private val texto: NewPlanoTexto
) : (AnkoAsyncContext<NewPlanoTexto>) -> Unit {
    fun launchScroll(doAsync: AnkoAsyncContext<NewPlanoTexto>) {
        doAsync.uiThread(NewPlanoTextoScrollToPosition(position, texto))
    }

    override fun invoke(doAsync: AnkoAsyncContext<NewPlanoTexto>) = launchScroll(doAsync)
}
