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
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Draws the frame (background, border, padding) around a tooltip's content. */
typealias TooltipDecorator = @Composable (content: @Composable () -> Unit) -> Unit

/** How a [TooltipHost] shows its tooltips. */
class TooltipHostProperties(val decorator: TooltipDecorator)

/**
 * Where a tooltip goes, moved by [offset]: next to the pointer, or with its `alignment` point at
 * the element's `anchor` point.
 */
sealed class EasyTooltipPlacement(val offset: DpOffset) {
    class Pointer(offset: DpOffset = DpOffset(8.dp, 16.dp)) : EasyTooltipPlacement(offset)
    open class Element(val anchor: Alignment, val alignment: Alignment, offset: DpOffset) : EasyTooltipPlacement(offset)
    class ElementBottomCenter(offset: DpOffset = DpOffset.Zero) : Element(Alignment.BottomCenter, Alignment.TopCenter, offset)
    class ElementCenterEnd(offset: DpOffset = DpOffset.Zero) : Element(Alignment.CenterEnd, Alignment.CenterStart, offset)
}

/** A tooltip on display: its content and its window position for a given size. */
private class ShownTooltip(val content: @Composable () -> Unit, val position: (IntSize) -> IntOffset)

private val LocalTooltip = staticCompositionLocalOf<MutableState<ShownTooltip?>?> { null }

/** Shows, above [content], the tooltips that [easyTooltip] modifiers inside it ask for. */
@Composable
fun TooltipHost(properties: TooltipHostProperties, content: @Composable () -> Unit) {
    val shown = remember { mutableStateOf<ShownTooltip?>(null) }
    CompositionLocalProvider(LocalTooltip provides shown, content)
    val tooltip = shown.value ?: return
    val positionProvider = remember(tooltip) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize
            ): IntOffset {
                val (x, y) = tooltip.position(popupContentSize)
                return IntOffset(
                    x.coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0),
                    y.coerceAtMost(windowSize.height - popupContentSize.height).coerceAtLeast(0),
                )
            }
        }
    }
    Popup(popupPositionProvider = positionProvider) { properties.decorator(tooltip.content) }
}

private class TooltipTarget(var coordinates: LayoutCoordinates? = null, var job: Job? = null, var shown: ShownTooltip? = null)

/**
 * Shows [content] in the enclosing [TooltipHost] once the pointer rests on the element for
 * [delayMillis]; hides it when the pointer leaves or presses. Does nothing outside a host.
 */
fun Modifier.easyTooltip(
    content: @Composable () -> Unit,
    placement: EasyTooltipPlacement,
    delayMillis: Int,
): Modifier = composed {
    val host = LocalTooltip.current ?: return@composed this
    val currentContent by rememberUpdatedState(content)
    val scope = rememberCoroutineScope()
    val target = remember { TooltipTarget() }
    fun hide() {
        target.job?.cancel()
        if ((target.shown != null) && (host.value == target.shown)) host.value = null
        target.shown = null
    }
    DisposableEffect(Unit) { onDispose { hide() } }
    onGloballyPositioned { target.coordinates = it }.pointerInput(placement, delayMillis) {
        val offset = IntOffset(placement.offset.x.roundToPx(), placement.offset.y.roundToPx())
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                when (event.type) {
                    PointerEventType.Enter, PointerEventType.Move -> if (target.shown == null) {
                        val pointer = event.changes.first().position
                        target.job?.cancel()
                        target.job = scope.launch {
                            delay(delayMillis.toLong())
                            val coordinates = target.coordinates?.takeIf { it.isAttached } ?: return@launch
                            val bounds = coordinates.boundsInWindow()
                            val elementSize = IntSize(bounds.width.toInt(), bounds.height.toInt())
                            val position: (IntSize) -> IntOffset = when (placement) {
                                is EasyTooltipPlacement.Pointer -> { _ -> (coordinates.positionInWindow() + pointer).round() + offset }
                                is EasyTooltipPlacement.Element -> { size ->
                                    bounds.topLeft.round() + offset +
                                        placement.anchor.align(IntSize.Zero, elementSize, LayoutDirection.Ltr) -
                                        placement.alignment.align(IntSize.Zero, size, LayoutDirection.Ltr)
                                }
                            }
                            target.shown = ShownTooltip({ currentContent() }, position).also { host.value = it }
                        }
                    }
                    PointerEventType.Exit, PointerEventType.Press, PointerEventType.Scroll -> hide()
                }
            }
        }
    }
}
