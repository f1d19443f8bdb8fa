/*
 * Renders CheckMedalAnimation for CheckMedalAnimatedView and gives it a close callback that
 * finishes that activity with the same exit transition as the activity's own timer.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelnevio.bibleoffline_pt_ra.R
import ui.CheckMedalAnimation

internal class MedalContent(
    private val animationType: String,
    private val emoji: String?,
    private val name: String?,
    private val days: Int,
    private val view: CheckMedalAnimatedView
) {
    @Composable
    fun render() {
        // Remembered per view so the animation receives a stable callback across recompositions.
        val onClose = remember(view) { { finishActivity(view) } }
        CheckMedalAnimation(
            animationType,
            emoji,
            name,
            days,
            onClose
        )
    }

    private fun finishActivity(view: CheckMedalAnimatedView) {
        view.finish()
        view.overridePendingTransition(0, R.anim.animate)
    }
}
