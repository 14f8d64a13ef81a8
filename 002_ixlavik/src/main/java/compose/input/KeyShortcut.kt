package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

/** A modifier key of a [KeyShortcut]. [CmdOrCtrl] is Meta (Command) on macOS and Ctrl elsewhere. */
enum class KeyModifier {
    Shift, Ctrl, Alt, Meta, CmdOrCtrl;

    /** The plain modifier this one stands for on the host system. */
    fun resolved(): KeyModifier = if (this != CmdOrCtrl) this else if (hostOs == OS.MacOS) Meta else Ctrl
}

/** A key pressed with exactly the given modifier keys (no more, no fewer). */
class KeyShortcut(val key: Key, vararg modifiers: KeyModifier) {

    private val modifiers: Set<KeyModifier> = modifiers.mapTo(mutableSetOf()) { it.resolved() }

    /** Whether [event] is the press of this shortcut. */
    fun matches(event: KeyEvent): Boolean {
        if ((event.type != KeyEventType.KeyDown) || (event.key != key)) return false
        val pressed = buildSet {
            if (event.isShiftPressed) add(KeyModifier.Shift)
            if (event.isCtrlPressed) add(KeyModifier.Ctrl)
            if (event.isAltPressed) add(KeyModifier.Alt)
            if (event.isMetaPressed) add(KeyModifier.Meta)
        }
        return pressed == modifiers
    }
}

/** Calls [action] and consumes the event when [shortcut] is pressed while the element is focused. */
fun Modifier.onKeyShortcut(shortcut: KeyShortcut, action: () -> Unit): Modifier = onKeyEvent {
    shortcut.matches(it).also { matched -> if (matched) action() }
}
