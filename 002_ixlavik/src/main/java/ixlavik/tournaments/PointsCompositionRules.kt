/*
 * Declares composition rules that cap ship count and total cost, where the cost of one more ship
 * is computed from the ship types already used.
 */
package ixlavik.tournaments

import eve.data.ShipType

interface PointsCompositionRules : TournamentRules.CompositionRules {

    val maxCompositionSize: Int

    val maxCompositionCost: Int

    val legalShips: Collection<ShipType>

    fun marginalShipCostComputation(
        usedShipTypes: List<ShipType>,
    ): MarginalShipCostComputation

    interface MarginalShipCostComputation {
        fun marginalCostOf(shipType: ShipType): Int
    }
}
