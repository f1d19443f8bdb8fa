/*
 * Shows a full-screen check or medal animation built from the launching intent's extras, themed by
 * the saved "modo" preference, and then closes itself. It closes either through MedalContent's
 * close callback or through a 4-second delayed call on the main looper, whichever comes first, and
 * both paths end with the same exit transition.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper

import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelnevio.bibleoffline_pt_ra.R
import theme.AppTheme

class CheckMedalAnimatedView : ComponentActivity() {
    private var mode: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPreferences: SharedPreferences = getSharedPreferences("Options", MODE_PRIVATE)
        mode = sharedPreferences.getInt("modo", 0)

        // A missing "animation_type" falls back to "check"; emoji and name may stay null, and days
        // defaults to 0.
        val animationType: String = intent.getStringExtra("animation_type") ?: "check"
        val medalEmoji: String? = intent.getStringExtra("medal_emoji")
        val medalName: String? = intent.getStringExtra("medal_name")
        val medalDays: Int = intent.getIntExtra("medal_days", 0)

        setContent {
            AppTheme(mode) {
                MedalContent(
                    animationType = animationType,
                    emoji = medalEmoji,
                    name = medalName,
                    days = medalDays,
                    view = this
                ).render()
            }
        }

        // Close automatically once the animation has had time to play
        Handler(Looper.getMainLooper()).postDelayed({ finishWithAnimation(this) }, 4000L)
    }

    companion object {
        private fun finishWithAnimation(view: CheckMedalAnimatedView) {
            // Guards against finishing a second time when the close callback has already ended the
            // activity before the delayed call runs.
            if (!view.isFinishing) {
                view.finish()
                view.overridePendingTransition(0, R.anim.animate)
            }
        }
    }

    override fun finish() {
        super.finish()
    }
}
