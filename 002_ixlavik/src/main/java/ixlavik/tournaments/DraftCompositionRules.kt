/*
 * Describes composition rules built from named positions, each carrying a prefix, a point value
 * and the ship types allowed there.
 */
package ixlavik.tournaments

import eve.data.ShipType

interface DraftCompositionRules : TournamentRules.CompositionRules {

    val positions: List<ShipPosition>

    val allLegalShipTypes: Set<ShipType>

    data class ShipPosition(
        val name: String,
        val prefix: String,
        val points: Int,
        val legalShipTypes: Set<ShipType>,
    )
}
