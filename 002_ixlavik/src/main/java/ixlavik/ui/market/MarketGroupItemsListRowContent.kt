/*
 * Emits one grid row per item in sortedItemTypes, in list order, each with a background chosen by
 * row index and bringIntoViewWhenSelectedWithMargins applied. A context-menu gesture on a row
 * first selects its item. Then, if the container's and the row's layout coordinates have both been
 * recorded, it opens the shared dropdown at the gesture point, converted into container
 * coordinates.
 */
package ixlavik.ui.market

import androidx.compose.foundation.background
import androidx.compose.material.DropdownMenuState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

import compose.input.onOpenContextMenuGesture
import compose.utils.bringIntoViewWhenSelectedWithMargins
import compose.widgets.GridScope
import compose.widgets.SingleItemListSelectionModel

import eve.data.EveItemType

import kotlin.jvm.internal.Ref

import ixlavik.ui.IxlavikTheme

/**
 * Lambda to render the content of each row into a [GridScope] for an item list.
 */
internal class MarketGroupItemsListRowContent(
    val sortedItemTypes: List<EveItemType>,
    val itemTypeSelectionModel: SingleItemListSelectionModel<EveItemType>,
    val dropdownContainerCoordinates: Ref.ObjectRef<LayoutCoordinates?>,
    val contextMenuState: MutableState<DropdownMenuState>,
    val itemKind: EveItemKind<*>,
) {

    @Composable
    operator fun invoke(grid: GridScope) {
        sortedItemTypes.forEachIndexed { rowIndex, itemType ->
            val rowBounds = remember { Ref.ObjectRef<LayoutCoordinates?>() }
            val rowModifier = Modifier
                .onGloballyPositioned { rowBounds.element = it }
                .background(IxlavikTheme.colors.alternatingRowBackground(rowIndex))
                .bringIntoViewWhenSelectedWithMargins()

            grid.row(
                rowIndex,
                rowModifier.onOpenContextMenuGesture { position ->
                    // Select the item before opening the context menu
                    itemTypeSelectionModel.selectItem(itemType)

                    // If the container or the row has not been laid out yet, the menu stays
                    // closed, but the item remains selected.
                    val containerCoords = dropdownContainerCoordinates.element
                        ?: return@onOpenContextMenuGesture
                    val rowBoundsCoords = rowBounds.element
                        ?: return@onOpenContextMenuGesture

                    // localPositionOf maps the row-local gesture position into the container's
                    // space, so the menu opens where the pointer is.
                    contextMenuState.value.status = DropdownMenuState.Status.Open(
                        containerCoords.localPositionOf(rowBoundsCoords, position)
                    )
                }.then(grid.defaultRowModifier)
            ) {

                EveItemTypeCell(itemKind, itemType)
            }
        }
    }

}
