/*
 * Vertical smooth scroller that stops with the target item aligned to the list's top.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import androidx.recyclerview.widget.LinearSmoothScroller

class NewPlanoTextoScroller(texto: NewPlanoTexto) : LinearSmoothScroller(texto) {

    override fun getVerticalSnapPreference(): Int = LinearSmoothScroller.SNAP_TO_START

}
