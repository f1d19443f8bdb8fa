/*
 * Picasso callback for the mentor photo in CaminhoMainActivity. When the load fails, it shows an
 * account-circle vector icon themed by the activity; a successful load is only logged.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.caminho

import android.util.Log
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.squareup.picasso.Callback
import views.ViewIds

class ImageLoadCallback(private val activity: CaminhoMainActivity): Callback {
    override fun onError(e: Exception) {
        Log.v("CP", "Deu pau na imagem")
        val icon = VectorDrawableCompat.create(activity.resources,
            R.drawable.ic_account_circle_black_24dp, activity.theme)
        activity.findViewById<ImageView>(ViewIds.mentorImage).setImageDrawable(icon)
    }

    override fun onSuccess() {
        Log.v("CP", "Carreguei a imagem ")
    }

}
