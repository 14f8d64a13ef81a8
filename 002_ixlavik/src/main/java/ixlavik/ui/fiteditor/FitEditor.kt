package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.TextButton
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
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalClipboard
import eve.data.EveItemType
import eve.data.ShipType
import eve.data.TacticalModeType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.tournaments.EverythingIsAllowed
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.Icon
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip

/**
 * The tactical mode a new fit of [shipType] starts in; null for ships without modes.
 */
fun initialTacticalMode(shipType: ShipType): TacticalModeType? =
    if (!shipType.hasTacticalModes) null
    else IxlavikContext.eveData.tacticalModeTypes(shipType)[TacticalModeType.Kind.DEFENSE]

/**
 * Edits the fit of [fitHandle]; fits of a composition pass its tournament's [fittingRules].
 */
@Composable
fun FitEditor(fitHandle: FitHandle, fittingRules: TournamentRules.FittingRules = EverythingIsAllowed, modifier: Modifier = Modifier) {
    val fit = produceState<Fit?>(null, fitHandle) { value = IxlavikContext.fits.engineFitOf(fitHandle) }.value ?: return
    val coroutineScope = rememberCoroutineScope()
    val queue = remember(fit) { FitEditorUndoRedoQueue(coroutineScope) }
    val controller = remember(fit) { FitEditorController() }
    var priceOverrideType by remember { mutableStateOf<EveItemType?>(null) }
    var mutatedItem by remember { mutableStateOf<EveItem<*>?>(null) }
    var packing by remember { mutableStateOf(false) }
    val editing = SlotEditing(
        fit = fit,
        queue = queue,
        rules = fittingRules,
        clipboard = LocalClipboard.current,
        windowManager = LocalIxlavikWindowManager.current,
        showPriceOverride = { priceOverrideType = it },
        mutate = { mutatedItem = it },
    )
    Column(
        modifier.onKeyEvent { event ->
            when {
                FitEditorKeyShortcuts.undo.matches(event) -> queue.undo()
                FitEditorKeyShortcuts.redo.matches(event) -> queue.redo()
                else -> {
                    val shortcut = SectionSelectionShortcuts.values.firstOrNull { it.shortcut.matches(event) }
                        ?: return@onKeyEvent false
                    shortcut.select(SectionSelectionScope(controller))?.select()
                }
            }
            true
        }
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FitIssuesButton(fit, fittingRules)
            IconButton(queue::undo, enabled = queue.canUndo) { Icon(IxlavikTheme.autoMirroredIconStyle.Undo) }
            IconButton(queue::redo, enabled = queue.canRedo) { Icon(IxlavikTheme.autoMirroredIconStyle.Redo) }
            TextButton(onClick = { packing = true }) { Text("Pack for Battle") }
            Icon(IxlavikTheme.iconStyle.Info, Modifier.padding(IxlavikTheme.spacing.xxsmall).tooltip({ FitEditorKeyShortcutsTooltip() }))
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(end = IxlavikTheme.spacing.small)) {
            editing.LocalSections(controller)
            RemoteEffectSections(fit, queue, fittingRules, controller)
        }
    }
    priceOverrideType?.let { PriceOverrideDialog(it, onDismiss = { priceOverrideType = null }) }
    mutatedItem?.let { MutationEditorDialog(fit, it, queue, onDismiss = { mutatedItem = null }) }
    if (packing) {
        val configuration = fittingRules.packForBattleConfiguration ?: PackForBattleConfiguration()
        PackForBattleDialog(fit, queue, onDismiss = { packing = false }, configuration = configuration)
    }
}

/**
 * A titled section whose first row takes [section]'s focus requester.
 */
@Composable
internal fun EditorSection(title: String, section: Section, content: @Composable ColumnScope.(firstRow: Modifier) -> Unit) {
    Text(
        text = title,
        style = IxlavikTheme.textStyles.fitEditorSectionTitle,
        modifier = Modifier.padding(top = IxlavikTheme.spacing.medium, bottom = IxlavikTheme.spacing.xxsmall),
    )
    Column { content(Modifier.focusRequester(section.focusRequester)) }
}
