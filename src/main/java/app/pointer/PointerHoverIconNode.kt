/*
 * Tracks hover over one element and decides which node's icon is set on the platform pointer icon
 * service. Enter and Exit events in the Main pass toggle the hovered flag. Nodes with the same
 * traverse key then look each other up through ancestor and descendant traversals. A hovered
 * ancestor with override enabled wins over everything beneath it, with the outermost such ancestor
 * taking precedence. Otherwise the innermost hovered node keeps its own icon. When the pointer
 * leaves, the icon passes back to a hovered ancestor, or is cleared when none remains.
 */
package app.pointer

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIconService
import androidx.compose.ui.input.pointer.PointerInputModifierNode
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.TraversalControl
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.traverseAncestors
import androidx.compose.ui.node.traverseDescendants
import androidx.compose.ui.platform.LocalPointerIconService
import androidx.compose.ui.unit.IntSize

class PointerHoverIconNode(
    icon: PointerHoverIcon,
    overrideEnabled: Boolean
) : Modifier.Node(),
    PointerInputModifierNode,
    CompositionLocalConsumerModifierNode,
    TraversableNode
{
    // Read by every traversal decision, here and in other nodes.
    private var hovered = false

    // Traversals only visit nodes that share this key.
    override val traverseKey: String = "androidx.compose.ui.input.pointer.PointerHoverIcon"

    var icon: PointerHoverIcon = icon
        set(value)
        {
            // A new icon is applied immediately only while hovered, and updateIconOnEnter still
            // defers to any hovered descendant.
            if (field != value)
            {
                field = value
                if (hovered)
                {
                    updateIconOnEnter()
                }
            }
        }

    var overrideEnabled: Boolean = overrideEnabled
        set(value)
        {
            if (field != value)
            {
                field = value
                // Turning override on while hovered pushes the resolved icon at once. Turning it
                // off hands the icon to a hovered descendant if there is one.
                if (value)
                {
                    if (hovered)
                    {
                        updatePointerIcon()
                    }
                }
                else
                {
                    if (hovered)
                    {
                        updateIconOnDisable()
                    }
                }
            }
        }

    // Null when no service is provided, in which case every setIcon call below is skipped.
    private val pointerIconService: PointerIconService?
        get() = currentValueOf(LocalPointerIconService)

    private fun resetPointerIcon()
    {
        // Passes null to the service when no hovered node is left to supply an icon.
        pointerIconService?.setIcon(null)
    }

    private fun updatePointerIcon()
    {
        // The upward walk keeps overwriting the match, so the outermost hovered overriding
        // ancestor wins: with A overriding above B overriding above this node, A's icon is used.
        val pointerIconModifier = findAncestorWithIcon()
        val iconToUpdate = pointerIconModifier?.icon ?: icon
        pointerIconService?.setIcon(iconToUpdate)
    }

    private fun updateIconFromAncestor()
    {
        var pointerIconModifier: PointerHoverIconNode? = null
        // Takes the nearest hovered ancestor, but any hovered ancestor with override enabled
        // further up replaces it; that node then resolves its own icon, which may again defer to
        // an overriding ancestor.
        traverseAncestors
        {
            if (it.hovered)
            {
                if (pointerIconModifier == null || it.overrideEnabled)
                {
                    pointerIconModifier = it
                }
            }
            true
        }

        pointerIconModifier?.updatePointerIcon() ?: resetPointerIcon()
    }

    private fun updateIconOnDisable()
    {
        if (!hovered)
        {
            return
        }

        // Without override, the icon moves to a hovered descendant found by
        // findOverridingAncestor, falling back to this node when none is hovered.
        val modifierToUpdate = if (overrideEnabled)
        {
            this
        }
        else
        {
            findOverridingAncestor() ?: this
        }

        modifierToUpdate.updatePointerIcon()
    }

    private fun updateIconOnEnter()
    {
        var shouldUpdateIcon = true
        if (!overrideEnabled)
        {
            // Stops at the first hovered descendant, because that descendant already owns the
            // icon.
            traverseDescendants {
                if (it.hovered)
                {
                    shouldUpdateIcon = false
                    TraversalControl.CancelTraversal
                }
                else
                {
                    TraversalControl.ContinueTraversal
                }
            }
        }

        if (shouldUpdateIcon)
        {
            updatePointerIcon()
        }
    }

    private fun findOverridingAncestor(): PointerHoverIconNode?
    {
        var pointerIconModifier: PointerHoverIconNode? = null
        // Walks descendants and keeps the last hovered one visited; a hovered descendant with
        // override enabled has its subtree skipped, so nothing beneath it can replace it.
        traverseDescendants {
            var result = TraversalControl.ContinueTraversal
            if (it.hovered)
            {
                pointerIconModifier = it

                if (it.overrideEnabled)
                {
                    result = TraversalControl.SkipSubtreeAndContinueTraversal
                }
            }

            result
        }

        return pointerIconModifier
    }

    private fun findAncestorWithIcon(): PointerHoverIconNode?
    {
        var pointerIconModifier: PointerHoverIconNode? = null
        traverseAncestors {
            if (it.overrideEnabled && it.hovered)
            {
                pointerIconModifier = it
            }
            true
        }
        return pointerIconModifier
    }

    // Cancellation leaves the hovered flag as it is, so the icon stays until Exit or reset.
    override fun onCancelPointerInput()
    {
        // no-op
    }

    override fun onPointerEvent(pointerEvent: PointerEvent, pass: PointerEventPass, bounds: IntSize)
    {
        // We only need to process events in the Main pass
        if (pass == PointerEventPass.Main)
        {
            // Only Enter and Exit change state; moves and presses are ignored.
            when (pointerEvent.type)
            {
                PointerEventType.Enter ->
                {
                    hovered = true
                    updateIconOnEnter()
                }
                PointerEventType.Exit  ->
                {
                    hovered = false
                    // After leaving, the icon is taken from a hovered ancestor, or reset when none
                    // is hovered.
                    updateIconFromAncestor()
                }
            }
        }
    }

    override fun onReset()
    {
        // A node reset while still hovered is handled like an Exit, so its icon does not stay on
        // the service.
        if (hovered)
        {
            hovered = false
            updateIconFromAncestor()
        }
        super.onReset()
    }
}
