/*
 * Defines the fit editor's keyboard shortcuts in two tables. The first is keyed by Key, and each
 * entry pairs a label with a lambda that picks a section through fitEditorController. The second
 * is a fixed list of shortcut descriptions, which the tooltip composable passes straight to
 * KeyShortcutsTooltip.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs
import ixlavik.ui.widgets.DisplayedKeyShortcut
import ixlavik.ui.widgets.KeyShortcutDescription
import ixlavik.ui.widgets.KeyShortcutsTooltip
import ixlavik.ui.widgets.arrowsVerticalShiftMultiplier
import ixlavik.ui.widgets.lowercaseTextShiftMultiplier

/**
 * associateBy keeps only the last entry for a repeated key, so a duplicate key would silently drop
 * the earlier shortcut. Every key listed here is distinct, so, for example, Key.Two resolves to
 * the Medium Slots entry.
 */
val SectionSelectionShortcuts = listOf(

    SectionSelectionShortcut(Key.T, "Tactical Mode") { fitEditorController.warfare().tacticalMode },

    SectionSelectionShortcut(Key.S, "Subsystems") { fitEditorController.subsystems() },

    SectionSelectionShortcut(Key.One, "High Slots") { fitEditorController.warfare().highSlots },
    SectionSelectionShortcut(Key.Two, "Medium Slots") { fitEditorController.warfare().mediumSlots },
    SectionSelectionShortcut(Key.Three, "Low Slots") { fitEditorController.warfare().lowSlots },
    SectionSelectionShortcut(Key.Four, "Rigs") { fitEditorController.warfare().rigs },

    SectionSelectionShortcut(Key.D, "Drones") { fitEditorController.warfare().drones },

    SectionSelectionShortcut(Key.I, "Implants") { fitEditorController.boosters().implants },
    SectionSelectionShortcut(Key.B, "Boosters") { fitEditorController.boosters().boosters },

    SectionSelectionShortcut(Key.C, "Cargo") { fitEditorController.cargo() },

    SectionSelectionShortcut(Key.O, "Command Fits") { fitEditorController.commandFits() },

    SectionSelectionShortcut(Key.H, "Hostile Effects") { fitEditorController.remoteEffects().hostileEffects },
    SectionSelectionShortcut(Key.F, "Friendly Effects") { fitEditorController.remoteEffects().friendlyEffects },
    SectionSelectionShortcut(Key.N, "Incoming Damage") { fitEditorController.remoteEffects().incomingDamage },

    SectionSelectionShortcut(Key.E, "Environment") { fitEditorController.environmentEffects() },

).associateBy { it.key }

/**
 * A description holds a text and one or more displayed keys. A bare string such as "O" stands for
 * a single key without a multiplier. Each mult is passed through unchanged to DisplayedKeyShortcut
 * and is tuned per label, for example 0.1 for "del" and 0.05 for "⌫".
 */
private val FIT_EDITOR_KEY_SHORTCUTS_TOOLTIP_CONTENTS = listOf(
    KeyShortcutDescription(
        "Start editing slot",
        DisplayedKeyShortcut("enter", mult = lowercaseTextShiftMultiplier),
        DisplayedKeyShortcut("F2")
    ),
    KeyShortcutDescription(
        "Clear slot",
        DisplayedKeyShortcut("del", mult = 0.1f),
        DisplayedKeyShortcut("⌫", mult = 0.05f),
    ),
    KeyShortcutDescription(
        "Scroll through item variants",
        DisplayedKeyShortcut("←", mult = arrowsVerticalShiftMultiplier),
        DisplayedKeyShortcut("→", mult = arrowsVerticalShiftMultiplier),
    ),
    KeyShortcutDescription(
        "Toggle primary state",
        DisplayedKeyShortcut("space", mult = lowercaseTextShiftMultiplier),
        DisplayedKeyShortcut("T"),
    ),
    KeyShortcutDescription(
        "Toggle online state",
        "O",
    ),
    KeyShortcutDescription(
        "Toggle heat state",
        "H",
    ),
    KeyShortcutDescription(
        "Adjust number of items in group",
        DisplayedKeyShortcut("+", mult = 0.2f),
        DisplayedKeyShortcut(
            "-",
            mult = when (hostOs) {
                // hostOs is read once, when this top-level list is initialized, so "-" gets 0.2 on
                // macOS, 0.3 on Windows and null on any other system.
                OS.MacOS -> 0.2f
                OS.Windows -> 0.3f
                else -> null
            }
        )
    ),
)

@Composable
fun FitEditorKeyShortcutsTooltip() {
    // The same list instance is rendered on every recomposition.
    KeyShortcutsTooltip(FIT_EDITOR_KEY_SHORTCUTS_TOOLTIP_CONTENTS)
}
