package ixlavik.ui.market

import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.unit.*
import compose.widgets.*
import eve.data.*
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

/**
 * A kind of item in the market list, choosing the columns (and their [headers], from column 2 on)
 * that its rows show.
 */
sealed class EveItemKind<T : EveItemType>(internal val headers: List<String>) {
    /** The widths of the columns: icon, name, then one per header. */
    internal val columns: List<Dp>
        get() = listOf(IxlavikTheme.sizes.marketTreeItemIconSize + 8.dp, Dp.Unspecified) + headers.map { 100.dp }

    /** Modules other than rigs. */
    data object Module : EveItemKind<ModuleType>(listOf("CPU", "Power"))

    /** Rigs. */
    data object Rig : EveItemKind<ModuleType>(listOf("Calibration"))

    /** Charges that give capacitor energy. */
    data object CapBoosterCharge : EveItemKind<ChargeType>(listOf("Capacitor"))

    /** Every other item. */
    data object Default : EveItemKind<EveItemType>(emptyList())

    companion object {
        /** The kind of [itemType]. */
        fun of(itemType: EveItemType): EveItemKind<*> = when {
            itemType is ModuleType -> if (itemType.isRig) Rig else Module
            itemType is ChargeType &&
                (itemType.valueOf(IxlavikContext.eveData.attributes.capacitorBonus) ?: 0.0) > 0.0 -> CapBoosterCharge
            else -> Default
        }
    }
}

/** The cells of [itemType]'s row, as its [itemKind] shows them. */
@Composable
fun GridScope.GridRowScope.EveItemTypeCell(itemKind: EveItemKind<*>, itemType: EveItemType) = when (itemKind) {
    EveItemKind.Module -> MarketGroupItemsListModuleRowContent(this, itemType as ModuleType)
    EveItemKind.Rig -> MarketGroupItemsListRigRowContent(this, itemType as ModuleType)
    EveItemKind.CapBoosterCharge -> MarketGroupItemsListCapBoosterRowContent(this, itemType as ChargeType)
    EveItemKind.Default -> MarketGroupItemsListDefaultCellsContent(this, itemType)
}

/** The icon and name of [item]. */
@Composable
internal fun GridScope.GridRowScope.DefaultItemCells(item: EveItemType) {
    cell(0) { Icons.EveItemType(item, Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize).align(Alignment.Center)) }
    cell(1) { Text(item.name, Modifier.align(Alignment.CenterStart)) }
}

/** The icon, name, CPU and power need of a module. */
@Composable
internal fun GridScope.GridRowScope.ModuleItemRow(item: ModuleType) {
    DefaultItemCells(item)
    val attributes = IxlavikContext.eveData.attributes
    ValueCell(2, item.valueOf(attributes.cpu)?.asCpu())
    ValueCell(3, item.valueOf(attributes.power)?.asPower())
}

/** The icon, name and calibration need of a rig. */
@Composable
internal fun GridScope.GridRowScope.RigItemRow(item: ModuleType) {
    DefaultItemCells(item)
    ValueCell(2, item.valueOf(IxlavikContext.eveData.attributes.upgradeCost)?.let { "%.0f".format(it) })
}

/** The icon, name and capacitor energy of a cap booster charge. */
@Composable
internal fun GridScope.GridRowScope.CapBoosterChargeItemRow(item: ChargeType) {
    DefaultItemCells(item)
    ValueCell(2, item.valueOf(IxlavikContext.eveData.attributes.capacitorBonus)?.asCapacitorEnergy())
}

@Composable
private fun GridScope.GridRowScope.ValueCell(index: Int, text: String?) =
    cell(index) { Text(text ?: "", Modifier.align(Alignment.CenterStart)) }
