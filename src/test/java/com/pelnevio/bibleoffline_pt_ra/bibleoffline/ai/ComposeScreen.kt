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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Reads and drives a Compose screen through its semantics, as a user would: its window and any dialog shown. */
class ComposeScreen(private val activity: Activity) {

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
