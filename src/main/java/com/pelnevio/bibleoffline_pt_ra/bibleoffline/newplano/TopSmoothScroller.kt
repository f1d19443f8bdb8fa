/*
 * Smooth scroller that uses the snap preference given at construction, such as
 * LinearSmoothScroller.SNAP_TO_START, for both horizontal and vertical scrolls.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

class TopSmoothScroller(
    private val snapPreference: Int,
    context: Context?
) : LinearSmoothScroller(context) {

    override fun getHorizontalSnapPreference(): Int = snapPreference
    override fun getVerticalSnapPreference(): Int = snapPreference

}
