/*
 * A Compose fit editor. FitEditor loads the engine fit for a handle, creates an undo/redo queue
 * and a section controller tied to that fit, and passes them to the local section editors and the
 * remote effect sections. Key events go first to undo and redo, then to the section selection
 * shortcuts. Dialogs for price overrides, mutations and packing are shown from state values that
 * the editors' callbacks and buttons set. Price override changes go through the same queue, so
 * they are undone alongside the fit's edits.
 */
package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenu
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import compose.utils.EasyTooltipPlacement
import eve.data.EveItemType
import eve.data.ShipType
import eve.data.TacticalModeType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.isFlagship
import ixlavik.tournaments.EverythingIsAllowed
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.Icon
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.InnerDialog
import ixlavik.utils.PlainUndoRedoAction

/** The tactical mode a new fit of [shipType] starts in; null for ships without modes. */
fun initialTacticalMode(shipType: ShipType): TacticalModeType? =
    if (shipType.hasTacticalModes) IxlavikContext.eveData.tacticalModeTypes(shipType)[TacticalModeType.Kind.DEFENSE] else null

/** Edits the fit of [fitHandle]; fits of a composition pass its tournament's [fittingRules]. */
@Composable
fun FitEditor(fitHandle: FitHandle, fittingRules: TournamentRules.FittingRules = EverythingIsAllowed, modifier: Modifier = Modifier) {
    // The fit loads asynchronously whenever fitHandle changes; until it is loaded, or when no
    // engine fit is found, nothing is drawn.
    val fit = produceState<Fit?>(null, fitHandle) { value = IxlavikContext.fits.engineFitOfOrNull(fitHandle) }.value ?: return
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the fit, so a different fit starts with an empty undo history.
    val queue = remember(fit) { FitEditorUndoRedoQueue(coroutineScope) }
    // Also keyed on the fit, so section focus state is not carried over to another fit.
    val controller = remember(fit) { FitEditorController() }
    // A non-null value opens the price dialog for that type.
    var priceOverrideType by remember { mutableStateOf<EveItemType?>(null) }
    // A non-null value opens the mutation editor for that item.
    var mutatedItem by remember { mutableStateOf<EveItem<*>?>(null) }
    var packing by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition; its callbacks open the price and mutation dialogs by setting
    // the states above.
    val editing = SlotEditing(fit, queue, fittingRules, controller, { priceOverrideType = it }, { mutatedItem = it })
    Column(
        // The character typed with an Alt shortcut must not reach the field the shortcut focuses
        modifier.onPreviewKeyEvent { it.type == KeyEventType.Unknown && it.isAltPressed }.onKeyEvent { event ->
            when {
                // Undo and redo shortcuts are checked before the section shortcuts.
                FitEditorKeyShortcuts.undo.matches(event) -> queue.undo()
                FitEditorKeyShortcuts.redo.matches(event) -> queue.redo()
                else -> (SectionSelectionShortcuts.values.firstOrNull { it.shortcut.matches(event) } ?: return@onKeyEvent false)
                    .select(SectionSelectionScope(controller))?.select()
            }
            // Any matched shortcut counts as handled, even when the section selection returned
            // null; unmatched events return false above and keep propagating.
            true
        }
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FitIssuesButton(fit, fittingRules)
            // Each button is enabled only while the queue has something to undo or redo.
            IconButton(queue::undo, enabled = queue.canUndo) { Icon(IxlavikTheme.autoMirroredIconStyle.Undo) }
            IconButton(queue::redo, enabled = queue.canRedo) { Icon(IxlavikTheme.autoMirroredIconStyle.Redo) }
            // Only sets the flag; the dialog itself is shown at the end of FitEditor.
            TextButton(onClick = { packing = true }) { Text("Pack for Battle") }
            // Hovering the info icon lists the editor's key shortcuts.
            Icon(IxlavikTheme.iconStyle.Info, Modifier.padding(IxlavikTheme.spacing.xxsmall).tooltip({ FitEditorKeyShortcutsTooltip() }))
        }
        // Sections scroll together, with end padding so the content clears the scrollbar area.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(end = IxlavikTheme.spacing.small)) {
            editing.LocalSections()
            // Remote effect sections use the same queue, rules and controller as the local
            // sections, so they share one undo history.
            RemoteEffectSections(fit, queue, fittingRules, controller)
        }
    }
    // Each dialog sits outside the Column and clears its own state when dismissed.
    priceOverrideType?.let { PriceOverrideDialog(it, queue, onDismiss = { priceOverrideType = null }) }
    mutatedItem?.let { MutationEditorDialog(fit, it, queue, onDismiss = { mutatedItem = null }) }
    // Uses the rules' pack configuration when there is one, and the default configuration
    // otherwise.
    if (packing) PackForBattleDialog(fit, queue, { packing = false }, fittingRules.packForBattleConfiguration ?: PackForBattleConfiguration())
}

/** A titled section whose first row takes [section]'s focus requester. */
@Composable
internal fun EditorSection(title: String, section: Section, content: @Composable ColumnScope.(firstRow: Modifier) -> Unit) {
    // Space above each title separates the sections.
    val padding = Modifier.padding(top = IxlavikTheme.spacing.medium, bottom = IxlavikTheme.spacing.xxsmall)
    Text(title, padding, style = IxlavikTheme.textStyles.fitEditorSectionTitle)
    // The focus requester modifier is handed to content, which applies it to its first row so
    // section shortcuts can move focus there.
    Column { content(Modifier.focusRequester(section.focusRequester)) }
}

/** A problem of a fit, e.g. "CPU: 420.0 of 400.0". */
class FitIssue(val description: String)

/** The button listing the fit's issues (overused resources, refused modules), or the "fit looks good" checkmark. */
@Composable
private fun FitIssuesButton(fit: Fit, rules: TournamentRules.FittingRules) {
    /**
     * Recomputed on every recomposition from the fit's current state.
     */
    val issues = buildList {
        with(fit.fitting) {
            for ((name, resource) in listOf("CPU" to cpu, "Power" to power, "Calibration" to calibration,
                "Drone bandwidth" to droneBandwidth, "Turret hardpoints" to turrets, "Launcher hardpoints" to launchers)) {
                // Both values become Double so any resource compares and formats alike: 420 CPU
                // used of 400 gives "CPU: 420.0 of 400.0".
                val (used, total) = resource.used.toDouble() to resource.total.toDouble()
                if (used > total) add(FitIssue("$name: ${"%.1f of %.1f".format(used, total)}"))
            }
        }
        val modules = fit.modules.all
        // Problems are matched to modules by index, so the legality list must run parallel to
        // fit.modules.all.
        rules.fitModulesLegality(modules.map { it.type }, fit.ship.type, fit.isFlagship).forEachIndexed { index, problem ->
            if (problem != null) add(FitIssue("${modules[index].type.name}: ${problem.message}"))
        }
    }
    var shown by remember { mutableStateOf(false) }
    Box {
        // The issues button appears only when there are issues.
        if (issues.isNotEmpty()) IconButtonContent(issues)(onClick = { shown = true })
        // The checkmark animates in once there are none.
        AnimatedVisibility(issues.isEmpty()) {
            with(OkCheckmarkContent(EasyTooltipPlacement.ElementCenterEnd())) { invoke() }
        }
        // Also requires issues, so an open menu closes if the last issue goes away.
        DropdownMenu(expanded = shown && issues.isNotEmpty(), onDismissRequest = { shown = false }) {
            for (issue in issues) Text(issue.description, Modifier.padding(IxlavikTheme.spacing.buttonContentPadding))
        }
    }
}

/** Edits the price kept for [itemType]; an empty text removes it. */
@Composable
private fun PriceOverrideDialog(itemType: EveItemType, queue: FitEditorUndoRedoQueue, onDismiss: () -> Unit) {
    val settings = IxlavikContext.settings
    // Remembered without a key, so it starts from the override stored at first composition, or
    // empty.
    var text by remember { mutableStateOf(settings.priceOverrides[itemType.itemId]?.toString() ?: "") }
    // Null for blank or non-numeric text.
    val price = text.trim().toDoubleOrNull()
    // Blank text (removing the override) or a non-negative number can be saved; text such as "abc"
    // or "-5" disables Save.
    InnerDialog(
        title = "Price of ${itemType.name}",
        confirmText = "Save",
        confirmEnabled = text.isBlank() || (price != null && price >= 0),
        onConfirm = {
            val (old, new) = settings.priceOverrides.let { it to if (price == null) it - itemType.itemId else it + (itemType.itemId to price) }
            if (old != new) queue.performAndAppend(object : PlainUndoRedoAction() {  // undoable like the fit's edits
                // Both blocks set the whole map, so redo and undo restore exactly the maps
                // captured at confirm.
                override suspend fun plainPerform() { settings.priceOverrides = new }
                override suspend fun plainRevert() { settings.priceOverrides = old }
            })
            onDismiss()
        },
        onDismiss = onDismiss,
    ) {
        // Shows the placeholder while empty, meaning no override.
        TextField(text, { text = it }, placeholder = { Text("No override (ISK)") }, singleLine = true)
    }
}
