/*
 * Renders a cap booster charge as a grid row through the row scope's CapBoosterChargeItemRow.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.ChargeType

internal object MarketGroupItemsListCapBoosterRowContent {

    @Composable
    operator fun invoke(rowScope: GridScope.GridRowScope, item: ChargeType) {
        rowScope.CapBoosterChargeItemRow(item)
    }

}
