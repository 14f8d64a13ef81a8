/*
 * Renders a rig module as a grid row through the row scope's RigItemRow.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.ModuleType

internal object MarketGroupItemsListRigRowContent {

    @Composable
    operator fun invoke(rowScope: GridScope.GridRowScope, item: ModuleType) {
        rowScope.RigItemRow(item)
    }

}
