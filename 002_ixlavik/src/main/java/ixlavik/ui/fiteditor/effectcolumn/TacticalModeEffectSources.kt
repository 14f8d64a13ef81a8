/*
 * Turns a tactical mode's divisor attributes into signed percentage bonuses for the effect column.
 * Each TacticalModeEffectSource pairs a description with an attribute key. valueText finds the
 * mode attribute named "mode" + key + "PostDiv" and turns it into 1/divisor − 1, flipping the sign
 * for resistance sources. TacticalModeEffectSources builds the shared instances, and several of
 * them reuse one key or one object. TacticalModeInfo.withMergedMainSource asks each given source
 * for its text, drops the ones with no value, and passes the "value description" lines to
 * effectTextAndTooltip.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Fit
import ixlavik.fitting.TacticalMode

/** A tactical mode bonus from its "mode[key]PostDiv" divisor; negated when [inverted]. */
class TacticalModeEffectSource internal constructor(
    val description: String,
    private val key: String,
    private val inverted: Boolean = false,
) {
    internal fun valueText(mode: TacticalMode): String? {
        // Takes the first attribute whose name matches. A divisor of 0 would divide by zero and a
        // divisor of 1 would give 0%, so both return null and the source drops out of the text and
        // tooltip.
        val divisor = mode.type.attributeValues.entries.firstOrNull { it.key.name == "mode${key}PostDiv" }?.value
            ?.takeIf { it != 0.0 && it != 1.0 } ?: return null
        // Worked example: a divisor of 0.8 gives 1/0.8 − 1 = 0.25, shown as 25. An inverted source
        // with a divisor of 1.5 gives (0.667 − 1) × −100 ≈ 33.3.
        return signedPercent((1 / divisor - 1) * if (inverted) -100 else 100)
    }
}

/** The bonuses of the tactical modes. */
object TacticalModeEffectSources {
    /**
     * Inverted, so a divisor above 1 shrinks the divided resonance and shows as a positive
     * percentage.
     */
    private fun resist(description: String, key: String) = TacticalModeEffectSource(description, key, true)
    private fun bonus(description: String, key: String) = TacticalModeEffectSource(description, key)

    val SHIELD_RESISTANCE_BONUS_PROPERTY = resist("shield resistances", "ShieldResonance")
    val ARMOR_RESISTANCE_BONUS_PROPERTY = resist("armor resistances", "ArmorResonance")
    /**
     * The key "Resonance" is its own attribute name, "modeResonancePostDiv", separate from the
     * shield-only and armor-only keys.
     */
    val SHIELD_AND_ARMOR_RESISTANCE_BONUS_PROPERTY = resist("shield and armor resistances", "Resonance")
    val ARMOR_AND_HULL_RESISTANCE_BONUS_PROPERTY = resist("armor and hull resistances", "ArmorHullResonance")
    val SIGNATURE_RADIUS_BONUS_PROPERTY = bonus("signature radius", "SignatureRadius")
    val MICROWARPDRIVE_SIGNATURE_RADIUS_BONUS_PROPERTY = bonus("MWD signature radius penalty", "MWDSigPenalty")
    /**
     * The shield and armor remote repair sources share the key "RemoteRepairBonus". They read the
     * same attribute and differ only in description; the same holds for the two
     * "RemoteRepairCapacitorNeed" sources.
     */
    val REMOTE_SHIELD_BOOSTER_AMOUNT_BONUS_PROPERTY = bonus("remote shield boost amount", "RemoteRepairBonus")
    val REMOTE_SHIELD_BOOSTER_CAPACITOR_NEED_BONUS_PROPERTY = bonus("remote shield booster capacitor need", "RemoteRepairCapacitorNeed")
    val REMOTE_ARMOR_REPAIRER_AMOUNT_BONUS_PROPERTY = bonus("remote armor repair amount", "RemoteRepairBonus")
    val REMOTE_ARMOR_REPAIRER_CAPACITOR_NEED_BONUS_PROPERTY = bonus("remote armor repairer capacitor need", "RemoteRepairCapacitorNeed")
    val ARMOR_REPAIRER_DURATION_BONUS_PROPERTY = bonus("armor repairer duration", "ArmorRepDuration")
    val SHIELD_RECHARGE_TIME_BONUS_PROPERTY = bonus("shield recharge time", "ShieldRecharge")
    /**
     * "DamageBonus" is shared by the missile and small turret damage sources; which one appears
     * depends on the sources a caller passes.
     */
    val ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY = bonus("rocket and light missile damage", "DamageBonus")
    val ROCKET_AND_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY = bonus("rocket and light missile velocity", "MissileVelocity")
    val SKUA_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY = bonus("light missile velocity", "LightMissileVelocity")
    val SKUA_ROCKET_VELOCITY_BONUS_PROPERTY = bonus("rocket velocity", "RocketVelocity")
    val SMALL_PROJECTILE_TURRET_DAMAGE_BONUS_PROPERTY = bonus("small projectile turret damage", "DamageBonus")
    val SMALL_PROJECTILE_TURRET_TRACKING_BONUS_PROPERTY = bonus("small projectile turret tracking", "Tracking")
    val SMALL_ENERGY_TURRET_DAMAGE_BONUS_PROPERTY = bonus("small energy turret damage", "DamageBonus")
    val SMALL_ENERGY_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY = bonus("small energy turret optimal range", "MaxRange")
    val SMALL_HYBRID_TURRET_DAMAGE_BONUS_PROPERTY = bonus("small hybrid turret damage", "DamageBonus")
    val SMALL_HYBRID_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY = bonus("small hybrid turret optimal range", "MaxRange")
    val SENSOR_STRENGTH_BONUS_PROPERTY = bonus("sensor strength", "SensorStrength")
    val TARGETING_RANGE_BONUS_PROPERTY = bonus("targeting range", "MaxTargetRange")
    val EWAR_RESISTANCE_BONUS_PROPERTY = bonus("sensor dampener and weapon disruption effect", "EwarResistance")
    val MAX_VELOCITY_BONUS_PROPERTY = bonus("max. velocity", "Velocity")
    val INERTIA_MODIFIER_BONUS_PROPERTY = bonus("inertia modifier", "Agility")
    /**
     * Both speed boost sources read "SpeedFactor" and differ only in wording.
     */
    val AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY = bonus("AB and MWD speed boost", "SpeedFactor")
    val MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY = bonus("MWD speed boost", "SpeedFactor")
    val MICROWARPDRIVE_CAPACITOR_NEED_BONUS_PROPERTY = bonus("MWD capacitor need", "MWDCap")
    val ANHINGA_MISSILE_LAUNCHER_ROF_BONUS_PROPERTY = bonus("missile launcher rate of fire", "MissileRof")
    val ANHINGA_MISSILE_VELOCITY_BONUS_PROPERTY = bonus("missile velocity", "MissileVelocity")
    /**
     * Same object as the bonus. The sign comes only from the divisor, so one source serves both
     * names.
     */
    val ANHINGA_MISSILE_VELOCITY_PENALTY_PROPERTY = ANHINGA_MISSILE_VELOCITY_BONUS_PROPERTY
    val ANHINGA_MISSILE_FLIGHT_TIME_BONUS_PROPERTY = bonus("missile flight time", "MissileFlightTime")
    val ANHINGA_MISSILE_FLIGHT_TIME_PENALTY_PROPERTY = ANHINGA_MISSILE_FLIGHT_TIME_BONUS_PROPERTY
    val ANHINGA_MJD_REACTIVATION_DELAY_BONUS_PROPERTY = bonus("MJD reactivation delay", "MJDReactivationDelay")
    /**
     * Alias of the shared inertia source, so it reads "modeAgilityPostDiv" too.
     */
    val ANHINGA_SHIP_INERTIA_BONUS_PROPERTY = INERTIA_MODIFIER_BONUS_PROPERTY
}

/** What the effect column shows of [tacticalMode] in [fit]. */
class TacticalModeInfo(fit: Fit, private val tacticalMode: TacticalMode) {
    /** The first bonus as text; all in the tooltip. */
    fun withMergedMainSource(vararg sources: TacticalModeEffectSource) =
        effectTextAndTooltip(sources.mapNotNull { s -> s.valueText(tacticalMode)?.let { "$it ${s.description}" } })
}
