package compose.input

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

/** A modifier key; [CmdOrCtrl] is Meta on macOS and Ctrl elsewhere. */
enum class KeyModifier { Shift, Ctrl, Alt, Meta, CmdOrCtrl }

/** A key pressed with exactly the given modifier keys. */
class KeyShortcut(val key: Key, vararg modifiers: KeyModifier) {

    private val modifiers = modifiers.mapTo(mutableSetOf()) {
        if (it != KeyModifier.CmdOrCtrl) it else if (hostOs == OS.MacOS) KeyModifier.Meta else KeyModifier.Ctrl
    }

    /** Whether [event] is the press of this shortcut. */
    fun matches(event: KeyEvent) = (event.type == KeyEventType.KeyDown) && (event.key == key) && (modifiers == setOfNotNull(
        KeyModifier.Shift.takeIf { event.isShiftPressed },
        KeyModifier.Ctrl.takeIf { event.isCtrlPressed },
        KeyModifier.Alt.takeIf { event.isAltPressed },
        KeyModifier.Meta.takeIf { event.isMetaPressed },
    ))
}
