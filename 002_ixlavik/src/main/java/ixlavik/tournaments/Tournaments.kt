package ixlavik.tournaments

import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.ui.fiteditor.PackForBattleConfiguration
import org.jetbrains.compose.resources.DrawableResource

/** A tournament's rules: which compositions and fits are legal. */
class TournamentRules(val compositionRules: CompositionRules, val fittingRules: FittingRules) {

    /** The rules for a composition's ships. */
    interface CompositionRules

    /** The rules for the items fitted to a composition's ships. */
    interface FittingRules {
        fun isModuleLegal(moduleType: ModuleType, shipType: ShipType, isFlagship: Boolean): Boolean
        fun fitModulesLegality(moduleTypes: List<ModuleType>, shipType: ShipType, isFlagship: Boolean): List<ShipModuleInspection.LegalityProblem?>
        fun isChargeLegal(chargeType: ChargeType?, moduleType: ModuleType): Boolean
        fun isDroneLegal(droneType: DroneType): Boolean
        fun isImplantLegal(implantType: ImplantType): Boolean
        fun isCargoItemLegal(itemType: EveItemType): Boolean
        val packForBattleConfiguration: PackForBattleConfiguration?
    }
}

/** A tournament's description; its compositions are kept under its [id]. */
class TournamentDescriptor(
    val id: String, val theme: String, val name: String, val image: DrawableResource, val tableOptions: Any?,
    val tournamentRulesProvider: () -> TournamentRules, val fittingTheme: String,
)

/** A tournament, with its descriptor's rules. */
class Tournament(val descriptor: TournamentDescriptor, val rules: TournamentRules = descriptor.tournamentRulesProvider())

/** Doctrines accept any ship, in any number. */
object DoctrineCompositionRules : TournamentRules.CompositionRules

/** Inspection of a ship's modules. */
object ShipModuleInspection {

    /** Why a module is not legal. */
    class LegalityProblem(val message: String)
}
