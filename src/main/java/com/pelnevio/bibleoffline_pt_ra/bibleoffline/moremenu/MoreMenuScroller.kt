/*
 * Smooth scroller for a RecyclerView that stops with the target item aligned to the list's top.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.moremenu

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

class MoreMenuScroller(context: Context?) : LinearSmoothScroller(context) {

    override fun getVerticalSnapPreference(): Int = LinearSmoothScroller.SNAP_TO_START

}
