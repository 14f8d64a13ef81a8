/*
 * Maps a ship hull and one of its tactical modes to the property sources whose values describe
 * that mode's effect, for display in the fit editor. Control runs in two levels: the fit's ship
 * type is tested against six hull predicates in turn, then the mode's kind picks one of three
 * source lists. The chosen list is passed to a TacticalModeInfo built from the same fit and mode,
 * and that produces the returned text and tooltip. Any hull not tested here yields `null` before
 * TacticalModeInfo is used for anything else.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable

import eve.data.TacticalModeType.Kind
import eve.data.typeid.isAnhinga
import eve.data.typeid.isConfessor
import eve.data.typeid.isHecate
import eve.data.typeid.isJackdaw
import eve.data.typeid.isSkua
import eve.data.typeid.isSvipul

import ixlavik.fitting.Fit
import ixlavik.fitting.TacticalMode
import ixlavik.ui.widgets.TextAndTooltip

/**
 * Returns the effect text and tooltip of the given tactical mode, or `null` if the fit's ship has no tactical modes
 * known here.
 */
@Composable
fun displayedTacticalModeEffect(
    fit: Fit,
    tacticalMode: TacticalMode,
): TextAndTooltip? {
    val shipType = fit.ship.type
    val modeKind = tacticalMode.type.kind
    // Built once, before the hull is known, so every branch shares one instance; it is created
    // even when the result ends up `null`.
    val info = TacticalModeInfo(fit, tacticalMode)

    // `with` puts the members of TacticalModeEffectSources in scope, so every property constant
    // below is written unqualified.
    return with(TacticalModeEffectSources) {
        // Branches are tried from top to bottom and the first matching hull predicate wins; the
        // order would only matter if two predicates could match the same type.
        when {
            // Each inner `when` has no `else`, so as an expression it must name every Kind value.
            // A new kind will not compile until each of the six hull branches handles it.
            shipType.isJackdaw() -> when (modeKind) {
                Kind.DEFENSE -> info.withMergedMainSource(
                    SHIELD_RESISTANCE_BONUS_PROPERTY, SIGNATURE_RADIUS_BONUS_PROPERTY
                )

                // Sensor strength, targeting range and EWAR resistance end every Sharpshooter list
                // except Anhinga's. Only the first two or three sources, the weapon bonuses,
                // differ from hull to hull.
                Kind.SHARPSHOOTER -> info.withMergedMainSource(
                    ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY,
                    ROCKET_AND_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY,
                    SENSOR_STRENGTH_BONUS_PROPERTY,
                    TARGETING_RANGE_BONUS_PROPERTY,
                    EWAR_RESISTANCE_BONUS_PROPERTY
                )

                // Every Propulsion list except Anhinga's ends with the inertia modifier source.
                // Only the speed source before it changes from hull to hull.
                Kind.PROPULSION -> info.withMergedMainSource(
                    MAX_VELOCITY_BONUS_PROPERTY, INERTIA_MODIFIER_BONUS_PROPERTY
                )
            }

            shipType.isSvipul() -> when (modeKind) {
                // This Defense list has four sources: two hull bonuses followed by two remote
                // shield booster bonuses, in that order.
                Kind.DEFENSE -> info.withMergedMainSource(
                    SHIELD_AND_ARMOR_RESISTANCE_BONUS_PROPERTY,
                    MICROWARPDRIVE_SIGNATURE_RADIUS_BONUS_PROPERTY,
                    REMOTE_SHIELD_BOOSTER_AMOUNT_BONUS_PROPERTY,
                    REMOTE_SHIELD_BOOSTER_CAPACITOR_NEED_BONUS_PROPERTY
                )

                Kind.SHARPSHOOTER -> info.withMergedMainSource(
                    SMALL_PROJECTILE_TURRET_DAMAGE_BONUS_PROPERTY,
                    SMALL_PROJECTILE_TURRET_TRACKING_BONUS_PROPERTY,
                    SENSOR_STRENGTH_BONUS_PROPERTY,
                    TARGETING_RANGE_BONUS_PROPERTY,
                    EWAR_RESISTANCE_BONUS_PROPERTY
                )

                Kind.PROPULSION -> info.withMergedMainSource(
                    AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY, INERTIA_MODIFIER_BONUS_PROPERTY
                )
            }

            shipType.isConfessor() -> when (modeKind) {
                // Pairs armor resistance with remote armor repairer amount and capacitor need, in
                // the same shape as the Svipul Defense list above.
                Kind.DEFENSE -> info.withMergedMainSource(
                    ARMOR_RESISTANCE_BONUS_PROPERTY,
                    SIGNATURE_RADIUS_BONUS_PROPERTY,
                    REMOTE_ARMOR_REPAIRER_AMOUNT_BONUS_PROPERTY,
                    REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED_BONUS_PROPERTY
                )

                Kind.SHARPSHOOTER -> info.withMergedMainSource(
                    SMALL_ENERGY_TURRET_DAMAGE_BONUS_PROPERTY,
                    SMALL_ENERGY_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY,
                    SENSOR_STRENGTH_BONUS_PROPERTY,
                    TARGETING_RANGE_BONUS_PROPERTY,
                    EWAR_RESISTANCE_BONUS_PROPERTY
                )

                Kind.PROPULSION -> info.withMergedMainSource(
                    AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY, INERTIA_MODIFIER_BONUS_PROPERTY
                )
            }

            shipType.isHecate() -> when (modeKind) {
                Kind.DEFENSE -> info.withMergedMainSource(
                    ARMOR_AND_HULL_RESISTANCE_BONUS_PROPERTY, ARMOR_REPAIRER_DURATION_BONUS_PROPERTY
                )

                Kind.SHARPSHOOTER -> info.withMergedMainSource(
                    SMALL_HYBRID_TURRET_DAMAGE_BONUS_PROPERTY,
                    SMALL_HYBRID_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY,
                    SENSOR_STRENGTH_BONUS_PROPERTY,
                    TARGETING_RANGE_BONUS_PROPERTY,
                    EWAR_RESISTANCE_BONUS_PROPERTY
                )

                // Unlike the other hulls, Propulsion here has three sources, with a microwarpdrive
                // capacitor source between speed and inertia.
                Kind.PROPULSION -> info.withMergedMainSource(
                    MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY,
                    MICROWARPDRIVE_CAPACITOR_NEED_BONUS_PROPERTY,
                    INERTIA_MODIFIER_BONUS_PROPERTY
                )
            }

            shipType.isSkua() -> when (modeKind) {
                Kind.DEFENSE -> info.withMergedMainSource(
                    SHIELD_RESISTANCE_BONUS_PROPERTY, SIGNATURE_RADIUS_BONUS_PROPERTY, SHIELD_RECHARGE_TIME_BONUS_PROPERTY
                )

                // The missile velocity bonus is split into separate light missile and rocket
                // sources here, where the Jackdaw uses one combined source. That gives six sources
                // in all.
                Kind.SHARPSHOOTER -> info.withMergedMainSource(
                    ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY,
                    SKUA_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY,
                    SKUA_ROCKET_VELOCITY_BONUS_PROPERTY,
                    SENSOR_STRENGTH_BONUS_PROPERTY,
                    TARGETING_RANGE_BONUS_PROPERTY,
                    EWAR_RESISTANCE_BONUS_PROPERTY
                )

                Kind.PROPULSION -> info.withMergedMainSource(
                    AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY, INERTIA_MODIFIER_BONUS_PROPERTY
                )
            }

            // This hull is the only one without the shared sensor, targeting and inertia pattern.
            // Its launcher rate-of-fire source comes first in all three modes, and the remaining
            // sources are specific to this hull.
            shipType.isAnhinga() -> when (modeKind) {
                Kind.DEFENSE -> info.withMergedMainSource(
                    ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY,
                    ANHINGA_MISSILE_VELOCITY_PENALTY_PROPERTY,
                    ANHINGA_MISSILE_FLIGHT_TIME_BONUS_PROPERTY,
                    TARGETING_RANGE_BONUS_PROPERTY,
                )

                // Sharpshooter lists just two sources here: the launcher bonus and a flight time
                // penalty.
                Kind.SHARPSHOOTER -> info.withMergedMainSource(
                    ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY,
                    ANHINGA_MISSILE_FLIGHT_TIME_PENALTY_PROPERTY,
                )

                // Propulsion includes a micro jump drive reactivation delay source, which no other
                // hull lists.
                Kind.PROPULSION -> info.withMergedMainSource(
                    ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY,
                    ANHINGA_MISSILE_VELOCITY_BONUS_PROPERTY,
                    ANHINGA_MJD_REACTIVATION_DELAY_BONUS_PROPERTY,
                    ANHINGA_SHIP_INERTIA_BONUS_PROPERTY,
                )
            }

            else -> null
        }
    }
}
