/*
 * Picasso load callback that does nothing on success and, on error, puts the launcher icon into
 * the target ImageView in place of the failed image.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.homedrawer

import android.widget.ImageView
import com.pelnevio.bibleoffline_pt_ra.R
import com.squareup.picasso.Callback

class ImageLoadCallback internal constructor(private val imageView: ImageView) : Callback {
    override fun onSuccess() {}

    override fun onError(e: Exception) {
        imageView.setImageResource(R.mipmap.ic_launcher)
    }
}
