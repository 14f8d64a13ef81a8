/*
 * Renders a module as a grid row by forwarding it to the row scope's ModuleItemRow.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.ModuleType

internal object MarketGroupItemsListModuleRowContent {

    @Composable
    operator fun invoke(rowScope: GridScope.GridRowScope, item: ModuleType) {
        rowScope.ModuleItemRow(item)
    }

}
