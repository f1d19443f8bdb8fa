package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import el.a_2
import el.b_2

class NewPlanoTextoLaunchScroll(
    private val position: Int,
    private val texto: NewPlanoTexto
) : (a_2<NewPlanoTexto>) -> Unit {
    fun launchScroll(doAsync: a_2<NewPlanoTexto>) {
        // Passes doAsync together with a scroll action bound to the same position and texto.
        b_2.c(doAsync, NewPlanoTextoScrollToPosition(position, texto))
    }

    override fun invoke(p1: a_2<NewPlanoTexto>) = launchScroll(p1)
}
