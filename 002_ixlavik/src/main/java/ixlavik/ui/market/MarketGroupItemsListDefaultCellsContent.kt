/*
 * Fills a grid row for any item type with the row scope's DefaultItemCells.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.EveItemType

internal object MarketGroupItemsListDefaultCellsContent {

    @Composable
    operator fun invoke(rowScope: GridScope.GridRowScope, item: EveItemType) {
        rowScope.DefaultItemCells(item)
    }

}
