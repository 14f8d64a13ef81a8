package ixlavik.ui.fiteditor

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import compose.input.KeyModifier.Alt
import compose.input.KeyModifier.CmdOrCtrl
import compose.input.KeyModifier.Shift
import compose.input.KeyShortcut

/** The keys of the fit editor's slot actions. */
object FitEditorKeyShortcuts {
    val clearSlot = listOf(KeyShortcut(Key.Delete), KeyShortcut(Key.Backspace))
    val addOneItem = listOf(KeyShortcut(Key.Plus), KeyShortcut(Key.Equals), KeyShortcut(Key.Equals, Shift), KeyShortcut(Key.NumPadAdd))
    val removeOneItem = listOf(KeyShortcut(Key.Minus), KeyShortcut(Key.NumPadSubtract))
    val toggleItemPrimaryState = listOf(KeyShortcut(Key.Spacebar), KeyShortcut(Key.T))
    val toggleItemEnabled = toggleItemPrimaryState
    val toggleItemOnline = KeyShortcut(Key.O)
    val toggleItemOverheated = KeyShortcut(Key.H)
    val moveSlotUpKey = KeyShortcut(Key.DirectionUp, CmdOrCtrl)
    val moveSlotDownKey = KeyShortcut(Key.DirectionDown, CmdOrCtrl)
    val cutItemToClipboard = KeyShortcut(Key.X, CmdOrCtrl)
    val copyItemToClipboard = KeyShortcut(Key.C, CmdOrCtrl)
    val pasteItemFromClipboard = KeyShortcut(Key.V, CmdOrCtrl)
    val addToCargohold = KeyShortcut(Key.C, CmdOrCtrl, Shift)
    val itemInfo = KeyShortcut(Key.I, CmdOrCtrl)
    val mutate = KeyShortcut(Key.M, CmdOrCtrl)
    val revertToBase = KeyShortcut(Key.M, CmdOrCtrl, Shift)
    val openRemoteEffectSource = KeyShortcut(Key.O, CmdOrCtrl)
    val undo = KeyShortcut(Key.Z, CmdOrCtrl)
    val redo = KeyShortcut(Key.Z, CmdOrCtrl, Shift)

    /** The modifier that, with a [SectionSelectionShortcut]'s key, selects its section. */
    val sectionSelectionModifier = Alt
}

/** A section of the fit editor; selecting it focuses its first row. */
class Section {
    /** Attached to the section's first row. */
    val focusRequester = FocusRequester()

    /** Focuses the first row, if the section is shown. */
    fun select() { runCatching { focusRequester.requestFocus() } }
}

/** The sections of one fit editor, by title. */
class FitEditorController {
    private val sections = mutableMapOf<String, Section>()

    /** The section with the given title. */
    fun section(title: String): Section = sections.getOrPut(title, ::Section)

    val tacticalMode = section("Tactical Mode")
    val highSlots = section("High Slots")
    val mediumSlots = section("Medium Slots")
    val lowSlots = section("Low Slots")
    val rigs = section("Rigs")
    val drones = section("Drones")
    val implants = section("Implants")
    val boosters = section("Boosters")
    val hostileEffects = section("Hostile Effects")
    val friendlyEffects = section("Friendly Effects")
    val incomingDamage = section("Incoming Damage")

    fun warfare() = this
    fun boosters() = this
    fun remoteEffects() = this
    fun subsystems() = section("Subsystems")
    fun cargo() = section("Cargo")
    fun commandFits() = section("Command Fits")
    fun environmentEffects() = section("Environment")
}

/** What a [SectionSelectionShortcut] selects its section in. */
class SectionSelectionScope(val fitEditorController: FitEditorController)

/** Selects a section when its [shortcut] is pressed. */
class SectionSelectionShortcut(val key: Key, val name: String, val select: SectionSelectionScope.() -> Section?) {
    val shortcut = KeyShortcut(key, FitEditorKeyShortcuts.sectionSelectionModifier)
}
