package ixlavik.ui.market

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.window.*
import compose.widgets.*
import eve.data.*
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** The market window, while the window manager has it open: the market groups and their items. */
@Composable
fun MarketTreeWindow() {
    val windowManager = LocalIxlavikWindowManager.current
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

/** The market groups as a tree, whose groups expand and collapse on click. */
@Composable
private fun MarketGroupTree(selected: MarketGroup?, onSelect: (MarketGroup) -> Unit, modifier: Modifier) {
    val childrenByParentId = remember { IxlavikContext.eveData.marketGroups.sortedBy { it.name }.groupBy { it.parentId } }
    val expandedIds = remember { mutableStateListOf<Int>() }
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
        items(rows) { (group, depth) ->
            Text(
                (if (group.id in expandedIds) "▾ " else "▸ ") + group.name,
                Modifier
                    .fillMaxWidth()
                    .height(IxlavikTheme.sizes.marketTreeGroupItemHeight)
                    .background(if (group == selected) IxlavikTheme.colors.selectedItemBackground() else Color.Transparent)
                    .clickable {
                        if (!expandedIds.remove(group.id)) expandedIds.add(group.id)
                        onSelect(group)
                    }
                    .padding(start = IxlavikTheme.sizes.marketTreePerLevelOffset * depth, top = IxlavikTheme.spacing.xsmall)
            )
        }
    }
}

/** The items of [group], a grid per kind, with a context menu to add an item to the current fit or show its info. */
@Composable
private fun MarketGroupItems(group: MarketGroup) {
    val windowManager = LocalIxlavikWindowManager.current
    val coroutineScope = rememberCoroutineScope()
    val itemTypes = remember(group) { IxlavikContext.eveData.itemTypesInMarketGroup(group).sortedBy { it.name } }
    val selection = remember(group) { SingleItemListSelectionModel<EveItemType>() }
    val containerCoordinates = remember { Ref.ObjectRef<LayoutCoordinates?>() }
    val contextMenuState = remember { mutableStateOf(DropdownMenuState()) }
    Box(Modifier.onGloballyPositioned { containerCoordinates.element = it }) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            itemTypes.groupBy { EveItemKind.of(it) }.forEach { (kind, types) ->
                SimpleGrid(columns = kind.columns, modifier = Modifier.padding(bottom = IxlavikTheme.spacing.large)) {
                    HeaderRow { kind.headers.forEachIndexed { index, header -> TextCell(index + 2, header) } }
                    MarketGroupItemsListRowContent(types, selection, containerCoordinates, contextMenuState, kind)(this)
                }
            }
        }
        val close = { contextMenuState.value.status = DropdownMenuState.Status.Closed }
        DropdownMenu(contextMenuState.value, onDismissRequest = close) {
            val itemType = selection.selectedItem
            val fit = windowManager.currentFit
            DropdownMenuItem(
                enabled = (fit != null) && (itemType != null),
                onClick = {
                    close()
                    coroutineScope.launch { addToFit(fit!!, itemType!!) }
                }
            ) { Text("Add to fit") }
            val fittedItem = itemType?.let { fit?.itemOfType(it) }
            DropdownMenuItem(
                enabled = fittedItem != null,
                onClick = {
                    close()
                    windowManager.showItemInfoWindow(fittedItem!!)
                }
            ) { Text("Show info") }
        }
    }
}

/** Adds [itemType] to [fit]: a module to the first free slot of its rack, anything else to the cargo. */
private suspend fun addToFit(fit: Fit, itemType: EveItemType) = IxlavikContext.fits.modifyAndSave {
    if (itemType !is ModuleType) addCargoItem(fit, itemType, 1)
    else fit.modules.inRack(itemType.slotType).indexOf(null).takeIf { it >= 0 }?.let { fitModule(fit, itemType, it) }
}

/** The first item of this fit whose type is [itemType], or null. */
private fun Fit.itemOfType(itemType: EveItemType): EveItem<*>? =
    (listOf(ship) + modules.all + modules.all.mapNotNull { it.loadedCharge } + drones.all + implants.fitted +
        boosters.fitted + cargohold.contents).firstOrNull { it.type == itemType }
