/*
 * Fitting rules that accept every module, charge, drone, implant and cargo item whatever the ship
 * or flagship status, and supply no pack-for-battle configuration.
 */
package ixlavik.tournaments

import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.ui.fiteditor.PackForBattleConfiguration

object EverythingIsAllowed : TournamentRules.FittingRules {

    override fun isModuleLegal(
        moduleType: ModuleType,
        shipType: ShipType,
        isFlagship: Boolean,
    ): Boolean =
        true

    /**
     * Returns one null per input module, so the result has the same length and order as the list
     * and each null means no legality problem at that position; an empty list gives an empty
     * result.
     */
    override fun fitModulesLegality(
        moduleTypes: List<ModuleType>,
        shipType: ShipType,
        isFlagship: Boolean,
    ): List<ShipModuleInspection.LegalityProblem?> =
        moduleTypes.map { null }

    override fun isChargeLegal(
        chargeType: ChargeType?,
        moduleType: ModuleType,
    ): Boolean =
        true

    override fun isDroneLegal(
        droneType: DroneType,
    ): Boolean =
        true

    override fun isImplantLegal(
        implantType: ImplantType,
    ): Boolean =
        true

    override fun isCargoItemLegal(
        itemType: EveItemType,
    ): Boolean =
        true

    override val packForBattleConfiguration: PackForBattleConfiguration? =
        null
}
