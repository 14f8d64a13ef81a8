/*
 * Pointer-input modifiers for desktop mouse gestures. One counts quick primary presses to
 * recognize single or double clicks, and the other detects the platform's context-menu gesture.
 * Both run an endless loop inside a pointerInput coroutine, which restarts when its keys change,
 * so the press counters last only as long as that coroutine.
 */
package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

/** How many quick presses in a row make a click. */
enum class ClickCount(val count: Int) { SINGLE(1), DOUBLE(2) }

/** Calls [onPress] on the primary press that completes [clickCount] quick presses. */
fun Modifier.onMousePress(
    clickCount: ClickCount = ClickCount.SINGLE,
    consumeEvent: Boolean = false,
    onPress: (PointerEvent) -> Unit,
): Modifier = pointerInput(clickCount, consumeEvent, onPress) {
    // Presses in the current quick run. It resets after a completed click, so with DOUBLE a triple
    // press gives one double click, not two.
    var presses = 0
    var lastPressTime = 0L
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            if ((event.type != PointerEventType.Press) || !event.buttons.isPrimaryPressed) continue
            val time = event.changes.first().uptimeMillis
            // A press within the double-tap timeout of the previous one extends the run. For
            // example, with a 500 ms timeout, presses at 0 and 300 ms count 2, while a press at
            // 900 ms starts again at 1.
            presses = if (time - lastPressTime <= viewConfiguration.doubleTapTimeoutMillis) presses + 1 else 1
            lastPressTime = time
            if (presses == clickCount.count) {
                presses = 0
                onPress(event)
                // Consuming happens only after onPress, so the callback sees the changes
                // unconsumed.
                if (consumeEvent) event.changes.forEach { it.consume() }
            }
        }
    }
}

/** Calls [action] with the pointer position on a secondary press (or Ctrl + primary on macOS). */
fun Modifier.onOpenContextMenuGesture(action: (Offset) -> Unit): Modifier = pointerInput(action) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            val buttons = event.buttons
            // On macOS a Ctrl plus primary press also opens the menu, as a secondary press does
            // everywhere.
            if ((event.type == PointerEventType.Press) && (buttons.isSecondaryPressed ||
                    ((hostOs == OS.MacOS) && buttons.isPrimaryPressed && event.keyboardModifiers.isCtrlPressed))) {
                action(event.changes.first().position)
            }
        }
    }
}
