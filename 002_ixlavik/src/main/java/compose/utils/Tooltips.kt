/*
 * Hover tooltips. TooltipHost owns one nullable state slot and publishes it through a composition
 * local. Each easyTooltip modifier inside the host waits for the pointer to rest, turns the
 * pointer or an anchor on its element into a window point, and writes its content into that slot.
 * The host then draws a single Popup with the tooltip's alignment point at that point, kept inside
 * the window. A newer tooltip overwrites the slot, and a modifier clears the slot only while it
 * still holds that modifier's own tooltip.
 */
package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.toOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How a [TooltipHost] shows its tooltips: [decorator] frames the content. */
class TooltipHostProperties(val decorator: @Composable (@Composable () -> Unit) -> Unit)

/** Puts the tooltip's [alignment] point at the pointer or at the element's anchor, moved by [offset]. */
sealed class EasyTooltipPlacement(val alignment: Alignment, val offset: DpOffset) {
    /**
     * Putting the tooltip's top-start at the pointer shows it below and to the right, by default 8
     * dp across and 16 dp down.
     */
    class Pointer(offset: DpOffset = DpOffset(8.dp, 16.dp)) : EasyTooltipPlacement(Alignment.TopStart, offset)
    /**
     * anchor is the point on the element, and alignment is the point on the tooltip that is placed
     * there.
     */
    open class Element(val anchor: Alignment, alignment: Alignment, offset: DpOffset) : EasyTooltipPlacement(alignment, offset)
    /**
     * The tooltip's center-start meets the element's center-end, so the tooltip sits just right of
     * the element, vertically centered.
     */
    class ElementCenterEnd(offset: DpOffset = DpOffset.Zero) : Element(Alignment.CenterEnd, Alignment.CenterStart, offset)
}

/**
 * A request to show content with its alignment point at a window position.
 */
private class Shown(val content: @Composable () -> Unit, val point: IntOffset, val alignment: Alignment)

/**
 * This is null outside any TooltipHost, and easyTooltip then returns the modifier unchanged.
 */
private val LocalTooltip = staticCompositionLocalOf<MutableState<Shown?>?> { null }

/** Shows, above [content], the tooltips that [easyTooltip] modifiers inside it ask for. */
@Composable
fun TooltipHost(properties: TooltipHostProperties, content: @Composable () -> Unit) {
    val shown = remember { mutableStateOf<Shown?>(null) }
    // The content is composed before the early return, so it stays composed whether or not a
    // tooltip shows.
    CompositionLocalProvider(LocalTooltip provides shown, content)
    val tooltip = shown.value ?: return
    Popup(popupPositionProvider = object : PopupPositionProvider {
        override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
            // Aligning a zero-size box in the popup's size gives the alignment point's offset
            // inside the popup, and subtracting it puts that point on the stored position. For
            // example, CenterStart with a 100x40 popup shifts the popup up by 20 px.
            val (x, y) = tooltip.point - tooltip.alignment.align(IntSize.Zero, popupContentSize, LayoutDirection.Ltr)
            // Clamping keeps the popup inside the window. When the popup is larger than the
            // window, coerceAtLeast pins it to the top-left edge.
            return IntOffset(
                x.coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0),
                y.coerceAtMost(windowSize.height - popupContentSize.height).coerceAtLeast(0),
            )
        }
    }) { properties.decorator(tooltip.content) }
}

/**
 * Per-element record that survives recompositions: the latest layout coordinates, the pending show
 * job, and the tooltip this element placed in the host.
 */
private class Target(var coordinates: LayoutCoordinates? = null, var job: Job? = null, var shown: Shown? = null)

/** Shows [content] in the enclosing [TooltipHost] after the pointer rests on the element for [delayMillis]. */
fun Modifier.easyTooltip(content: @Composable () -> Unit, placement: EasyTooltipPlacement, delayMillis: Int): Modifier = composed {
    val host = LocalTooltip.current ?: return@composed this
    val currentContent by rememberUpdatedState(content)
    val scope = rememberCoroutineScope()
    val target = remember { Target() }
    fun hide() {
        target.job?.cancel()
        // Shown has no custom equals, so this compares identity. A tooltip that another element
        // has shown since stays up.
        if (host.value == target.shown) host.value = null
        target.shown = null
    }
    /**
     * Leaving composition hides the tooltip, so it does not outlive its element.
     */
    DisposableEffect(Unit) { onDispose { hide() } }
    onGloballyPositioned { target.coordinates = it }.pointerInput(placement, delayMillis) {
        val offset = IntOffset(placement.offset.x.roundToPx(), placement.offset.y.roundToPx())
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                when (event.type) {
                    // Once a tooltip is shown, moves are ignored and it stays put. Until then,
                    // each move cancels the pending job and restarts the delay from the new
                    // position.
                    PointerEventType.Enter, PointerEventType.Move -> if (target.shown == null) {
                        val pointer = event.changes.first().position
                        target.job?.cancel()
                        target.job = scope.launch {
                            delay(delayMillis.toLong())
                            // The show is dropped if the element was never placed or was detached
                            // during the delay.
                            val coordinates = target.coordinates?.takeIf { it.isAttached } ?: return@launch
                            val local = if (placement !is EasyTooltipPlacement.Element) pointer
                                else placement.anchor.align(IntSize.Zero, coordinates.size, LayoutDirection.Ltr).toOffset()
                            val point = coordinates.localToWindow(local).round() + offset
                            // The lambda reads currentContent, so the popup shows the latest
                            // content passed to the modifier.
                            target.shown = Shown({ currentContent() }, point, placement.alignment).also { host.value = it }
                        }
                    }
                    // Leaving, pressing or scrolling cancels a pending show and clears a visible
                    // tooltip.
                    PointerEventType.Exit, PointerEventType.Press, PointerEventType.Scroll -> hide()
                }
            }
        }
    }
}
