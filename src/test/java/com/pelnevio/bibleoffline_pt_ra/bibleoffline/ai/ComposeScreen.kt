package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ai

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Reads and drives a Compose screen through its semantics, as a user would: its window and any dialog shown. */
class ComposeScreen(private val controller: ActivityController<out Activity>) {
    private val activity: Activity = controller.get()

    companion object {
        private val opened = mutableListOf<ComposeScreen>()

        /**
         * Opens the screen. Frames come every 16 ms of the looper's clock, so an endless animation (a progress
         * indicator) cannot keep the looper busy for ever.
         */
        fun open(type: Class<out Activity>): ComposeScreen {
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            return ComposeScreen(Robolectric.buildActivity(type).setup()).also { opened.add(it); it.idle() }
        }

        /** Closes the screens a test opened, so that no frame or animation of theirs is left for the next test. */
        fun closeAll() {
            opened.forEach { it.controller.destroy(); it.idle() }
            opened.clear()
        }
    }

    fun idle() {
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    private fun roots(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun composeViews(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return roots().flatMap { composeViews(it) }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun text(node: SemanticsNode): String =
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: ""

    /** The texts on the screen, in order. */
    fun texts(): List<String> = nodes().map { text(it) }.filter { it.isNotEmpty() }

    /** Clicks the clickable node that holds the text (or, with null, the first button that holds no text: an icon). */
    fun click(label: String?) {
        val node = nodes().first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && if (label == null) {
                n.config.getOrNull(SemanticsProperties.Role) == Role.Button && texts(n).isEmpty()
            } else label in texts(n)
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOf(text(node)).filter { it.isNotEmpty() } + node.children.flatMap { texts(it) }

    /** Types into the text field. */
    fun type(value: String) {
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
