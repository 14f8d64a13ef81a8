/*
 * Shows a market window, while the window manager marks it open, with the market group tree on the
 * left and the selected group's items on the right. MarketGroupTree keeps its own set of expanded
 * ids and flattens the tree into indented rows; a click both toggles and selects a group.
 * MarketGroupItems sorts the group's items by name and splits them by EveItemKind into one grid
 * per kind. It also offers a context menu that adds the selected item to the current fit or shows
 * the info of a fitted item of that type. EveItemKind decides each grid's columns and headers, and
 * the row helpers at the end fill icon, name and per-kind values.
 */
package ixlavik.ui.market

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.*
import compose.widgets.*
import eve.data.*
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** The market window (while open): the market groups and their items. */
@Composable
fun MarketTreeWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    // Returning here drops the window from composition, so state remembered inside it, such as the
    // selected group, starts fresh when it is reopened.
    if (!windowManager.marketTreeWindowOpen) return
    IxlavikWindow(
        onCloseRequest = windowManager::closeMarketTreeWindow,
        state = rememberWindowState(size = IxlavikTheme.sizes.marketTreeWindowDefaultSize),
        title = "Market",
    ) {
        var selectedGroup by remember { mutableStateOf<MarketGroup?>(null) }
        Row {
            MarketGroupTree(selectedGroup, { selectedGroup = it }, Modifier.width(IxlavikTheme.sizes.marketTreeWidth))
            selectedGroup?.let { MarketGroupItems(it) }
        }
    }
}

@Composable
private fun MarketGroupTree(selected: MarketGroup?, onSelect: (MarketGroup) -> Unit, modifier: Modifier) {
    // Computed once: groups are sorted by name, then bucketed by parent id. Each bucket stays in
    // name order, and the top-level groups sit under the null key.
    val childrenByParentId = remember { IxlavikContext.eveData.marketGroups.sortedBy { it.name }.groupBy { it.parentId } }
    val expandedIds = remember { mutableStateListOf<Int>() }
    // Depth-first flattening in which only expanded groups add their children, one level deeper.
    // For example, with top-level A expanded over B and C, the rows are (A,0), (B,1), (C,1).
    val rows = buildList {
        fun addChildren(parentId: Int?, depth: Int) {
            childrenByParentId[parentId].orEmpty().forEach {
                add(it to depth)
                if (it.id in expandedIds) addChildren(it.id, depth + 1)
            }
        }
        addChildren(null, 0)
    }
    LazyColumn(modifier.fillMaxHeight()) {
        // A click collapses the group when remove finds it expanded, otherwise expands it, and
        // selects it either way. The indentation is the per-level offset times depth.
        items(rows) { (group, depth) ->
            Text(
                (if (group.id in expandedIds) "▾ " else "▸ ") + group.name,
                Modifier.fillMaxWidth().height(IxlavikTheme.sizes.marketTreeGroupItemHeight)
                    .background(if (group == selected) IxlavikTheme.colors.selectedItemBackground() else Color.Transparent)
                    .clickable { if (!expandedIds.remove(group.id)) expandedIds.add(group.id); onSelect(group) }
                    .padding(start = IxlavikTheme.sizes.marketTreePerLevelOffset * depth, top = IxlavikTheme.spacing.xsmall)
            )
        }
    }
}

@Composable
private fun MarketGroupItems(group: MarketGroup) {
    val windowManager = LocalIxlavikWindowManager.current
    val coroutineScope = rememberCoroutineScope()
    // Keyed by group, so both the item list and the selection reset when another group is
    // selected.
    val itemTypes = remember(group) { IxlavikContext.eveData.itemTypesInMarketGroup(group).sortedBy { it.name } }
    val selection = remember(group) { SingleItemListSelectionModel<EveItemType>() }
    // A plain holder set on every layout pass; writing it does not cause recomposition.
    val containerCoordinates = remember { Ref.ObjectRef<LayoutCoordinates?>() }
    val contextMenuState = remember { mutableStateOf(DropdownMenuState()) }
    Box(Modifier.onGloballyPositioned { containerCoordinates.element = it }) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // groupBy keeps the order in which each kind first appears in the name-sorted list.
            // Each kind gets its own grid with its own column widths.
            itemTypes.groupBy { EveItemKind.of(it) }.forEach { (kind, types) ->
                SimpleGrid(columns = kind.columns, modifier = Modifier.padding(bottom = IxlavikTheme.spacing.large)) {
                    // Header cells start at column 2, so the icon and name columns have no header.
                    HeaderRow { kind.headers.forEachIndexed { index, header -> TextCell(index + 2, header) } }
                    MarketGroupItemsListRowContent(types, selection, containerCoordinates, contextMenuState, kind)(this)
                }
            }
        }
        val close = { contextMenuState.value.status = DropdownMenuState.Status.Closed }
        DropdownMenu(contextMenuState.value, onDismissRequest = close) {
            val itemType = selection.selectedItem
            val fit = windowManager.currentFit
            // The !! are reached only when the item is enabled, which requires both a current fit
            // and an item that canBeAddedToFit accepts.
            DropdownMenuItem({ close(); coroutineScope.launch { addToFit(fit!!, itemType!!) } }, enabled = fit != null && itemType?.canBeAddedToFit() == true) {
                Text("Add to fit")
            }
            // Show info opens the item already in the fit, so it is enabled only when the current
            // fit holds an item of this type.
            val fittedItem = itemType?.let { fit?.itemOfType(it) }
            DropdownMenuItem({ close(); windowManager.showItemInfoWindow(fittedItem!!) }, enabled = fittedItem != null) {
                Text("Show info")
            }
        }
    }
}

/** Adds [itemType] to [fit]: a module to a free slot, else to the cargo. */
private suspend fun addToFit(fit: Fit, itemType: EveItemType) = IxlavikContext.fits.modifyAndSave {
    // Non-modules go to the cargo one at a time. A module takes the first empty slot of its rack;
    // when indexOf finds none (-1), takeIf yields null and no module is fitted.
    if (itemType !is ModuleType) addCargoItem(fit, itemType, 1)
    else fit.modules.inRack(itemType.slotType).indexOf(null).takeIf { it >= 0 }?.let { fitModule(fit, itemType, it) }
}

/** Modules go to a slot, and only what a fit's cargo can keep goes to the cargo. */
private fun EveItemType.canBeAddedToFit() = this is ModuleType || IxlavikContext.eveData.cargoItemTypeOrNull(itemId) != null

/**
 * Looks through the ship, modules, their loaded charges, drones, implants, boosters and cargo, in
 * that order, and returns the first item of the given type.
 */
private fun Fit.itemOfType(itemType: EveItemType): EveItem<*>? =
    (listOf(ship) + modules.all + modules.all.mapNotNull { it.loadedCharge } + drones.all + implants.fitted +
        boosters.fitted + cargohold.contents).firstOrNull { it.type == itemType }

/** A kind of item in the market list: the columns (with [headers] from column 2 on) its rows show. */
sealed class EveItemKind<T : EveItemType>(internal val headers: List<String>) {
    /** Column widths: icon, name, one per header. */
    internal val columns: List<Dp>
        get() = listOf(IxlavikTheme.sizes.marketTreeItemIconSize + 8.dp, Dp.Unspecified) + headers.map { 100.dp }

    /**
     * For example, Module's columns are the icon size plus 8dp, a name column of unspecified
     * width, and two 100dp columns for CPU and power.
     */
    data object Module : EveItemKind<ModuleType>(listOf("CPU", "Power"))
    data object Rig : EveItemKind<ModuleType>(listOf("Calibration"))
    data object CapBoosterCharge : EveItemKind<ChargeType>(listOf("Capacitor"))
    data object Default : EveItemKind<EveItemType>(emptyList())

    companion object {
        /**
         * Rigs are the modules with isRig. A charge counts as a cap booster only when its
         * capacitorBonus is above zero, and a missing value counts as 0.
         */
        fun of(itemType: EveItemType): EveItemKind<*> = when {
            itemType is ModuleType -> if (itemType.isRig) Rig else Module
            itemType is ChargeType && (itemType.valueOf(attributes.capacitorBonus) ?: 0.0) > 0.0 -> CapBoosterCharge
            else -> Default
        }
    }
}

/** The cells of [itemType]'s row, as its [itemKind] shows them. */
@Composable
fun GridScope.GridRowScope.EveItemTypeCell(itemKind: EveItemKind<*>, itemType: EveItemType) = when (itemKind) {
    // itemKind must be the one EveItemKind.of gives for itemType. That function assigns Module and
    // Rig only to ModuleType, and CapBoosterCharge only to ChargeType, so these casts then hold.
    EveItemKind.Module -> MarketGroupItemsListModuleRowContent(this, itemType as ModuleType)
    EveItemKind.Rig -> MarketGroupItemsListRigRowContent(this, itemType as ModuleType)
    EveItemKind.CapBoosterCharge -> MarketGroupItemsListCapBoosterRowContent(this, itemType as ChargeType)
    EveItemKind.Default -> MarketGroupItemsListDefaultCellsContent(this, itemType)
}

/** The icon and name of [item], then [values] from column 2 on. */
@Composable
internal fun GridScope.GridRowScope.DefaultItemCells(item: EveItemType, vararg values: String?) {
    cell(0) { Icons.EveItemType(item, Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize).align(Alignment.Center)) }
    cell(1) { Text(item.name, Modifier.align(Alignment.CenterStart)) }
    // Value i goes to column i + 2, and a null value becomes an empty cell.
    values.forEachIndexed { i, text -> cell(i + 2) { Text(text ?: "", Modifier.align(Alignment.CenterStart)) } }
}

/** A module's icon, name, CPU and power need. */
@Composable
internal fun GridScope.GridRowScope.ModuleItemRow(item: ModuleType) =
    DefaultItemCells(item, item.valueOf(attributes.cpu)?.asCpu(), item.valueOf(attributes.power)?.asPower())

/** A rig's icon, name and calibration need. */
@Composable
internal fun GridScope.GridRowScope.RigItemRow(item: ModuleType) =
    DefaultItemCells(item, item.valueOf(attributes.upgradeCost)?.let { "%.0f".format(it) })

/** A cap booster charge's icon, name and capacitor energy. */
@Composable
internal fun GridScope.GridRowScope.CapBoosterChargeItemRow(item: ChargeType) =
    DefaultItemCells(item, item.valueOf(attributes.capacitorBonus)?.asCapacitorEnergy())

/**
 * Read from IxlavikContext on each use rather than captured once.
 */
private val attributes get() = IxlavikContext.eveData.attributes
