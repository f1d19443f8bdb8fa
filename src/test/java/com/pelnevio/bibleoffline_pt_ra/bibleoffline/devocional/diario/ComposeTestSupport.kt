package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Lets frames and posted work run (Compose composes on frames of the paused main looper). */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

private fun roots(view: View): List<ViewRootForTest> = when (view) {
    is ViewRootForTest -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
    else -> emptyList()
}

/** The merged semantics nodes of the activity's Compose content and of a showing dialog. */
fun nodes(activity: Activity): List<SemanticsNode> =
    (listOf(activity.window.decorView) + listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView))
        .flatMap(::roots).flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

fun texts(activity: Activity): List<String> =
    nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Clicks the clickable element whose text contains [text], as a tap would. */
fun click(activity: Activity, text: String) {
    val node = nodes(activity).first { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null &&
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(text) }
    }
    node.config.getOrNull(SemanticsActions.OnClick)!!.action!!.invoke()
    idle()
}

/**
 * Robolectric runs one application per test in the same process, and lifecycle's AndroidViewModelFactory keeps the
 * first one it was given (a process-wide singleton): dropped here, so each test's view models get that test's app.
 */
fun forgetEarlierApplications() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
