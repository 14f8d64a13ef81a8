/*
 * Shows one tournament composition as a grid of ship slots with an editable note below, and edits
 * it through IxlavikContext.compositions. CompositionGrid resolves each ship's fit handle, loads
 * the fits in the background and provides them through LocalFitByShip, so that ShipSlotRow can
 * show each fit's figures. Every slot edit goes through ShipSlotActions, which rebuilds the ship
 * list and writes it back. Rows holding a ship can be dragged: CompositionShipsSelectionModel
 * holds the dragged slot and offset until slotRowModifier turns the drop into moveTo. Empty slots
 * take a typed ship name through ShipTypeField.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import compose.widgets.GridScope
import compose.widgets.HeaderRow
import compose.widgets.SimpleGrid
import eve.data.ShipType
import eve.data.asHitPoints
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.tournaments.Composition
import ixlavik.ui.IxlavikTheme
import kotlin.math.roundToInt

/** The padding of the cost column's cells. */
internal val COST_COLUMN_PADDING_MODIFIER = Modifier.padding(end = 8.dp)

/**
 * Defaults to an empty map, so rows composed outside CompositionGrid's provider show no fit
 * figures.
 */
private val LocalFitByShip = staticCompositionLocalOf<Map<Composition.Ship, Fit>> { emptyMap() }

/** The slot being dragged by [dragOffset] pixels. */
internal class CompositionShipsSelectionModel {
    /**
     * Null while no row is being dragged. Both fields are Compose state, so the dragged row moves
     * as they change.
     */
    var draggedSlot: Int? by mutableStateOf(null)
    var dragOffset: Float by mutableStateOf(0f)
}

/** The edits of one slot of [composition]. */
internal class ShipSlotActions(val composition: Composition, val slot: Int, val selectionModel: CompositionShipsSelectionModel) {
    /**
     * Every edit replaces the composition's whole ship list through the store.
     */
    private fun update(ships: List<Composition.Ship?>) = IxlavikContext.compositions.update(composition) { this.ships = ships }

    /**
     * Copies the list with the slot replaced, growing it to slot + 1 entries when needed. For
     * example, with 3 ships and slot 5 the new list has 6 entries.
     */
    private fun set(ship: Composition.Ship?) = update(List(maxOf(slot + 1, composition.ships.size)) { if (it == slot) ship else composition[it] })

    fun add(shipType: ShipType) = set(Composition.Ship(shipType, 1, true, null))

    /**
     * Does nothing when the slot is empty; otherwise the change is applied to a copy of the ship,
     * which is then stored.
     */
    fun edit(change: Composition.Ship.() -> Composition.Ship) = composition[slot]?.let { set(it.change()) }

    fun clear() = set(null)

    /** Moves this slot's ship to [target], shifting the ships between. */
    fun moveTo(target: Int) {
        val ships = composition.ships.toMutableList()
        // The target is clamped to the last index before removal, since the first argument is
        // evaluated first, so a far target appends. For example, with [A, B, C], slot 0 and target
        // 5: the target becomes 2, removal leaves [B, C], and A is added at index 2, giving [B, C,
        // A].
        ships.add(target.coerceIn(0, ships.lastIndex), ships.removeAt(slot))
        update(ships)
    }
}

/** The shown composition: a grid of its ships, then its note. */
@Composable
internal fun CompositionGrid(composition: Composition, modifier: Modifier) {
    val fits = IxlavikContext.fits
    // Empty slots are left out of the map, as are ships with no fitId or whose fitId has no
    // handle.
    val handles = rememberUpdatedState(composition.ships.filterNotNull().mapNotNull { s -> s.fitId?.let(fits::handleById)?.let { s to it } }.toMap())
    // Starts as an empty map and is reloaded whenever the ship-to-handle map changes, so fit
    // figures appear only once a load finishes.
    val fitByShip by produceState(emptyMap(), handles.value) { value = fitsByShip(fits, handles) }
    // Keyed by composition, so a drag in progress does not carry over when another composition is
    // shown.
    val selectionModel = remember(composition) { CompositionShipsSelectionModel() }
    val costs = rememberUpdatedState<List<Int>?>(null)
    val illegality = rememberUpdatedState(List<String?>(composition.visibleSlotCount) { null })
    CompositionLocalProvider(LocalFitByShip provides fitByShip) {
        Column(modifier.padding(IxlavikTheme.spacing.edgeMargins)) {
            // One width for each cell index, 0 to 9, that ShipSlotRow fills.
            val widths = listOf(32.dp, 36.dp, 110.dp, 8.dp, 130.dp, 96.dp, 72.dp, 50.dp, 80.dp, 20.dp)
            SimpleGrid(widths, Modifier.weight(1f).verticalScroll(rememberScrollState()), columnVerticalAlignment = Alignment.CenterVertically) {
                HeaderRow { HeaderRowContent(this, composition.tournament)() }
                SlotRowsContent(composition, selectionModel, costs, illegality)(this)
            }
            TextField(composition.note, { IxlavikContext.compositions.update(composition) { note = it } },
                Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Note") }, minLines = 3)
        }
    }
}

@Composable
private fun slotRowModifier(row: Int, selection: CompositionShipsSelectionModel, actions: ShipSlotActions?): Modifier {
    // Empty rows pass null actions and get neither the offset nor drag handling. pointerInput is
    // keyed by actions, so gesture detection restarts when they change.
    val dragged = selection.draggedSlot == row
    val mod = if (actions == null) Modifier else Modifier
        .offset { IntOffset(0, if (dragged) selection.dragOffset.roundToInt() else 0) }
        .pointerInput(actions) {
            // A drag start resets the offset. On release, the target is the row plus the offset in
            // whole row heights, rounded: with 30px rows, 70px down gives 2.33, rounded to 2, and
            // 20px up gives -1. A cancelled drag, or a target equal to the row, moves nothing.
            // Each move is consumed and added to the offset.
            detectDragGestures(
                onDragStart = { selection.draggedSlot = row; selection.dragOffset = 0f },
                onDragEnd = {
                    val target = row + (selection.dragOffset / size.height).roundToInt()
                    selection.draggedSlot = null
                    if (target != row) actions.moveTo(target)
                },
                onDragCancel = { selection.draggedSlot = null },
            ) { change, amount -> change.consume(); selection.dragOffset += amount.y }
        }
    val colors = IxlavikTheme.colors
    // The dragged row uses its own background in place of the alternating one.
    return mod.background(if (dragged) colors.draggedSlotBackground() else colors.alternatingRowBackground(row)).padding(vertical = 2.dp)
}

/** The row of a slot holding [ship]: active, amount, ship type, cost, fit and the fit's figures. */
@Composable
internal fun ShipSlotRow(
    scope: GridScope,
    composition: Composition,
    row: Int,
    ship: Composition.Ship,
    cost: Int?,
    illegalityReason: String?,
    selectionModel: CompositionShipsSelectionModel,
    cellActions: ShipSlotActions,
) {
    // Null until the fits are loaded, or when the ship has no loaded fit; cells 5 to 8 are then
    // left out.
    val fit = LocalFitByShip.current[ship]
    scope.row(row, slotRowModifier(row, selectionModel, cellActions)) {
        cell(0) { Checkbox(ship.active, { cellActions.edit { copy(active = !active) } }) }
        cell(1) {
            // Only all-digit text is accepted. Clearing the field sets amount to null, which shows
            // as an empty field.
            BasicTextField(ship.amount?.toString() ?: "", { if (it.all(Char::isDigit)) cellActions.edit { copy(amount = it.toIntOrNull()) } },
                singleLine = true, textStyle = LocalTextStyle.current.copy(color = LocalContentColor.current))
        }
        cell(2) { DraggedShipCellContent(ship)(this) }
        // An illegality reason, when present, is shown in place of the cost.
        cell(3, COST_COLUMN_PADDING_MODIFIER) { Text(illegalityReason ?: cost?.toString() ?: "") }
        cell(4) { FitCell(composition, ship, cellActions) }
        if (fit != null) {
            cell(5) { Text(fit.defenses.ehp.asHitPoints(ehp = true)) }
            cell(6) { Text("${fit.activeTank.asHitPoints()}/s") }
            cell(7) { Text("%.1f".format(fit.dps)) }
            cell(8) { Text(FitSummaryContent(fit)(), style = IxlavikTheme.textStyles.compositionUtilitySummaryCounts) }
        }
        cell(9) { Text("✕", Modifier.clickable { cellActions.clear() }) }
    }
}

/** The row of an empty slot, where a ship type can be typed. */
@Composable
internal fun EmptyShipSlotRow(
    scope: GridScope,
    composition: Composition,
    row: Int,
    selectionModel: CompositionShipsSelectionModel,
    cellActions: ShipSlotActions,
) {
    // No actions are passed, so empty rows cannot be dragged.
    scope.row(row, slotRowModifier(row, selectionModel, null)) {
        cell(2) { ShipTypeField(cellActions::add) }
    }
}

/** A field for a ship type's name, suggesting the ship types whose names contain the text. */
@Composable
private fun ShipTypeField(onShipType: (ShipType) -> Unit) {
    var text by remember { mutableStateOf("") }
    // Suggestions need at least two characters. They are sorted by name length, so the shortest
    // names come first, and capped at 12.
    val matches = remember(text) {
        if (text.length < 2) emptyList()
        else IxlavikContext.eveData.shipTypes.filter { it.name.contains(text, ignoreCase = true) }.sortedBy { it.name.length }.take(12)
    }
    Box {
        // let returns Unit, which is not null, only when there is a first match. So Enter is
        // consumed, and the ship type taken, only then.
        TextField(text, { text = it }, Modifier.fillMaxWidth().onPreviewKeyEvent {
            (it.key == Key.Enter) && (matches.firstOrNull()?.let(onShipType) != null)
        }, placeholder = { Text("Type a ship name") }, singleLine = true)
        // The menu is not focusable, so typing continues in the field; dismissing it clears the
        // text.
        DropdownMenu(matches.isNotEmpty(), { text = "" }, properties = PopupProperties(focusable = false)) {
            for (shipType in matches) DropdownMenuItem({ onShipType(shipType) }) { Text(shipType.name) }
        }
    }
}

/** The ship's fit, chosen among the saved fits of its ship type, and a button to open it. */
@Composable
private fun FitCell(composition: Composition, ship: Composition.Ship, actions: ShipSlotActions) {
    val fits = IxlavikContext.fits
    val handle = ship.fitId?.let(fits::handleById)
    val windowManager = LocalIxlavikWindowManager.current
    var expanded by remember { mutableStateOf(false) }
    Row {
        Box(Modifier.weight(1f)) {
            Text(handle?.name ?: "No fit", Modifier.fillMaxWidth().clickable { expanded = true }, softWrap = false, overflow = TextOverflow.Ellipsis)
            DropdownMenu(expanded, { expanded = false }) {
                // Offers "No fit" plus only the saved fits of this ship's type. Choosing one
                // stores its fitId, or null for "No fit".
                for (choice in listOf(null) + fits.handles.filter { it.shipTypeId == ship.shipType.itemId }) {
                    DropdownMenuItem({ expanded = false; actions.edit { copy(fitId = choice?.fitId) } }) { Text(choice?.name ?: "No fit") }
                }
            }
        }
        if (handle != null) Text("Open", Modifier.padding(horizontal = 6.dp).clickable {
            // The fit opens under the tournament's fitting rules.
            windowManager.openFitInSecondaryWindow(handle, composition.tournament.rules.fittingRules)
        })
    }
}

/**
 * Maps module group names to short labels; modules of groups not listed are not counted. Both
 * remote repairer groups share the RR label, so their counts add up. For example, modules web,
 * point, web summarise as "2 web 1 point", in order of first appearance.
 */
private val UtilityByGroupName = mapOf(
    "Stasis Web" to "web", "Warp Scrambler" to "point", "Energy Neutralizer" to "neut",
    "Remote Armor Repairer" to "RR", "Remote Shield Booster" to "RR",
)

/** The counts of the fit's utility modules, e.g. "2 web 1 point". */
fun fitUtilitiesSummary(fit: Fit): String =
    fit.modules.all.mapNotNull { UtilityByGroupName[it.type.group.name] }
        .groupingBy { it }.eachCount().entries.joinToString(" ") { (name, count) -> "$count $name" }
