/*
 * Comparator that orders ship types by marginal cost, highest first.
 */
package ixlavik.ui.tournaments

import eve.data.ShipType

private class ShipTypeByMarginalCostDescending(private val marginalCostByShipType: Map<ShipType, Int>) :
	Comparator<ShipType> {

	/**
	 * Swapping the arguments gives descending order, and types missing from the map sort last.
	 */
	override fun compare(a: ShipType, b: ShipType): Int =
		compareValues(marginalCostByShipType[b], marginalCostByShipType[a])
}
