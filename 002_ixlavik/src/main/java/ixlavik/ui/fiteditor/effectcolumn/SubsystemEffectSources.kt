/*
 * Builds the subsystem effect sources used by the fit editor's effect column. Each source pairs an
 * accessor that picks one AttributeProperty off a Subsystem with a short description and a
 * formatter that turns the property's value into display text. Most entries go through
 * percentagePropertySource, either with a named Subsystem property or through four slot helpers
 * that read the indexed core, defensive, offensive or propulsion bonus property. Flat amounts use
 * the unit formatters from eve.data instead. The object's vals are built once, when the object is
 * first initialized, while the public functions build a fresh source on every call because their
 * wording or slot index is chosen per call.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.ShipType
import eve.data.asCapacitorEnergy
import eve.data.asCpu
import eve.data.asDistance
import eve.data.asDroneBandwidth
import eve.data.asDroneCapacity
import eve.data.asHitPoints
import eve.data.asPower
import eve.data.asSignatureRadius
import eve.data.asVolume
import eve.data.millisAsTimeSec
import eve.data.toString
import eve.data.typeid.isLegion
import eve.data.typeid.isLoki
import eve.data.typeid.isProteus
import eve.data.typeid.isTengu
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Subsystem

/**
 * Constants that share an accessor and slot index differ only in description. For example,
 * CAPACITOR_CAPACITY_PCT_BONUS, CAPACITOR_RECHARGE_TIME_BONUS, SENSOR_STRENGTH_BONUS and
 * REDUCTION_IN_OVERHEAT_DAMAGE all read coreBonusProperty(0), so they would show the same number
 * under different labels; picking the right constant for a given subsystem is up to the caller.
 */
object SubsystemEffectSources {

    /**
     * Percentage bonuses stored as named properties go straight to percentagePropertySource, so a
     * stored 5.0 reaches the percentage formatter unscaled. Compare REDUCTION_IN_CLOAK_CPU_NEED,
     * which converts a multiplier first.
     */
    val POWER_OUTPUT_PCT_BONUS =
        percentagePropertySource(Subsystem::powerOutputPctBonus, description = "power output")
    val CPU_OUTPUT_PCT_BONUS =
        percentagePropertySource(Subsystem::cpuOutputPctBonus, description = "cpu output")
    /**
     * Flat bonuses bypass the percentage path and use the unit formatter for their dimension, each
     * with withSign = true.
     */
    val POWER_OUTPUT_FLAT_BONUS =
        SubsystemPropertyEffectSource(Subsystem::powerOutputFlatBonus, "power output") { value: Double ->
            value.asPower(withSign = true)
        }
    val CPU_OUTPUT_FLAT_BONUS =
        SubsystemPropertyEffectSource(Subsystem::cpuOutputFlatBonus, "cpu output") { value: Double ->
            value.asCpu(withSign = true)
        }
    val CAPACITOR_CAPACITY_FLAT_BONUS =
        SubsystemPropertyEffectSource(
            Subsystem::capacitorCapacityFlatBonus,
            "capacitor capacity",
            { value: Double -> value.asCapacitorEnergy(withSign = true) }
        )
    /**
     * The number is an index into the subsystem's indexed core bonus properties.
     * coreBonusProperty(index) is called inside the accessor lambda, so it runs each time the
     * accessor is applied, not when this val is built.
     */
    val CAPACITOR_CAPACITY_PCT_BONUS =
        coreBonusPctProperty(0, "capacitor capacity")
    val CAPACITOR_RECHARGE_TIME_BONUS =
        coreBonusPctProperty(0, "capacitor recharge time")
    /**
     * With inverted = true the value is negated before formatting, so a stored -10 is passed on as
     * 10 and a stored 10 as -10.
     */
    val ENERGY_WARFARE_RESISTANCE_BONUS =
        coreBonusPctProperty(1, "energy warfare resistance", inverted = true)
    val SENSOR_STRENGTH_BONUS =
        coreBonusPctProperty(0, "sensor strength")
    val TARGETING_RANGE_BONUS =
        coreBonusPctProperty(1, "targeting range")
    val SCAN_RESOLUTION_BONUS =
        coreBonusPctProperty(2, "scan resolution")
    /**
     * This is an Int property, so the formatter receives an Int and renders it with eve.data's
     * toString(true) rather than with a percentage formatter.
     */
    val MAX_LOCKED_TARGET_BONUS =
        SubsystemPropertyEffectSource(Subsystem::maxLockedTargetBonus, "max. locked targets") { value: Int ->
            value.toString(true)
        }
    /**
     * Shield, armor and combined buffer HP all read defensive slot 0, as does the source from
     * defensiveRepBonus; only the label tells them apart.
     */
    val SHIELD_HITPOINTS_PCT_BONUS =
        defensiveBonusPctProperty(0, description = "shield HP")
    val ARMOR_HITPOINTS_PCT_BONUS =
        defensiveBonusPctProperty(0, description = "armor HP")
    val BUFFER_PCT_BONUS =
        defensiveBonusPctProperty(0, description = "shield and armor HP")
    /**
     * The three hardener overheating sources use defensive slot 1, which is also the slot
     * SCANNING_PROBE_STRENGTH_BONUS reads.
     */
    val ARMOR_HARDENER_OVERHEAT_BONUS =
        defensiveBonusPctProperty(1, description = "benefit of overheating armor hardeners")
    val SHIELD_HARDENER_OVERHEAT_BONUS =
        defensiveBonusPctProperty(1, description = "benefit of overheating shield hardeners")
    val RESIST_HARDENER_OVERHEAT_BONUS =
        defensiveBonusPctProperty(1, description = "benefit of overheating shield and armor hardeners")
    val SHIELD_HITPOINTS_FLAT_BONUS =
        SubsystemPropertyEffectSource(
            Subsystem::shieldHitpointsFlatBonus,
            description = "shield HP",
            { value: Double -> value.asHitPoints(ehp = false, withSign = true) }
        )
    val ARMOR_HITPOINTS_FLAT_BONUS =
        SubsystemPropertyEffectSource(
            Subsystem::armorHitpointsFlatBonus,
            description = "armor HP",
            { value: Double -> value.asHitPoints(ehp = false, withSign = true) }
        )
    val STRUCTURE_HITPOINTS_FLAT_BONUS =
        SubsystemPropertyEffectSource(
            Subsystem::structureHitpointsFlatBonus,
            description = "structure HP",
            { value: Double -> value.asHitPoints(ehp = false, withSign = true) }
        )
    /**
     * A penalty gets the same withSign formatting as the flat bonuses, so the sign shown comes
     * only from the stored value.
     */
    val SIGNATURE_RADIUS_PENALTY =
        SubsystemPropertyEffectSource(
            Subsystem::signatureRadiusPenalty,
            description = "signature radius",
            { value: Double -> value.asSignatureRadius(withSign = true) }
        )
    /**
     * Reduction sources like this one are not negated; the sign of the stored percentage alone
     * decides what is displayed.
     */
    val REDUCTION_IN_ARMOR_PLATE_MASS_PENALTY =
        percentagePropertySource(
            Subsystem::reductionInArmorPlateMassPenalty,
            description = "armor plate mass penalty"
        )
    val NEUT_AMOUNT_BONUS =
        coreBonusPctProperty(1, "energy draining amount")
    val OVERHEATING_NEUTS_BONUS =
        coreBonusPctProperty(2, "benefit of overheating energy draining modules")
    val REDUCTION_IN_OVERHEAT_DAMAGE =
        coreBonusPctProperty(0, "module overheating damage")
    val REDUCTION_IN_FITTING_NEUTS =
        percentagePropertySource(
            Subsystem::reductionInFittingNeuts,
            description = "PG and CPU need for energy draining modules"
        )
    val SCANNING_PROBE_STRENGTH_BONUS =
        defensiveBonusPctProperty(1, description = "bonus to scan probe strength")
    /**
     * The value is stored as a multiplier, not a percentage, so 100 * (value - 1.0) converts it
     * before the percentage formatter runs. For example, 0.5 gives -50, 1.0 gives 0 and 1.25 gives
     * 25.
     */
    val REDUCTION_IN_CLOAK_CPU_NEED =
        SubsystemPropertyEffectSource(
            Subsystem::reductionInCloakCpuNeed,
            "CPU need for cloaking devices",
            { value: Double, isCellDisplay: Boolean ->
                asStandardPercentageNullIfZero(100 * (value - 1.0), isCellDisplay, respectPenalty = true)
            }
        )
    /**
     * Formatted with millisAsTimeSec and no sign, so the stored number is handed over as
     * milliseconds and shown as an absolute time, not as a change.
     */
    val CLOAK_REACTIVATION_DELAY =
        SubsystemPropertyEffectSource(
            Subsystem::cloakReactivationDelay,
            "cloak reactivation delay",
            { value: Double -> value.millisAsTimeSec() }
        )
    val CARGO_CAPACITY_BONUS =
        SubsystemPropertyEffectSource(
            Subsystem::cargoCapacityBonus,
            "cargo capacity",
            { value: Double -> value.asVolume(withSign = true) }
        )
    /**
     * These two missile damage sources read the same offensive slot 1 and differ only in whether
     * the label says kinetic.
     */
    val ASSAULT_OPTIMIZATION_MISSILE_DAMAGE_BONUS =
        offensiveBonusPctProperty(1, description = "light, heavy and heavy assault missile damage")
    val ACCELERATED_EJECTION_BAY_MISSILE_DAMAGE_BONUS =
        offensiveBonusPctProperty(1, description = "kinetic light, heavy and heavy assault missile damage")
    val MISSILE_EXPLOSION_VELOCITY_BONUS =
        offensiveBonusPctProperty(2, description = "missile explosion velocity")
    val REDUCTION_IN_MEDIUM_LAUNCHER_FITTING =
        percentagePropertySource(
            Subsystem::reductionInMediumLauncherFitting,
            description = "PG and CPU need for cruiser-sized missile launchers"
        )
    /**
     * Has the same description as DRONE_DAMAGE_AND_HITPOINTS_BONUS but reads offensive slot 2
     * instead of slot 0.
     */
    val DRONE_DAMAGE_BONUS =
        offensiveBonusPctProperty(2, description = "drone damage and HP")
    val DRONE_BANDWIDTH_BONUS =
        SubsystemPropertyEffectSource(
            Subsystem::droneBandwidthBonus,
            description = "drone bandwidth",
            { value: Double -> value.asDroneBandwidth(withSign = true) }
        )
    /**
     * The drone bay capacity property holds an Int, so the lambda declares Int and calls
     * asDroneCapacity on that Int.
     */
    val DRONE_CAPACITY_BONUS =
        SubsystemPropertyEffectSource(
            Subsystem::droneCapacityBonus,
            description = "drone bay capacity",
            { value: Int -> value.asDroneCapacity(withSign = true) }
        )
    val MEDIUM_ENERGY_TURRET_DAMAGE_BONUS =
        offensiveBonusPctProperty(0, description = "medium energy turret damage")
    val MEDIUM_ENERGY_TURRET_OPTIMAL_RANGE_BONUS =
        offensiveBonusPctProperty(2, description = "medium energy turret optimal range")
    val MEDIUM_ENERGY_TURRET_ACTIVATION_COST_BONUS =
        offensiveBonusPctProperty(1, description = "medium energy turret activation cost")
    val REDUCTION_IN_MEDIUM_ENERGY_TURRET_FITTING =
        percentagePropertySource(
            Subsystem::reductionInMediumEnergyTurretFitting,
            description = "PG and CPU need for medium energy turrets"
        )
    val MEDIUM_HYBRID_TURRET_DAMAGE_BONUS =
        offensiveBonusPctProperty(1, description = "medium hybrid turret damage")
    val MEDIUM_HYBRID_TURRET_OPTIMAL_RANGE_BONUS =
        offensiveBonusPctProperty(0, description = "medium hybrid turret optimal range")
    val MEDIUM_HYBRID_TURRET_FALLOFF_BONUS =
        offensiveBonusPctProperty(0, description = "medium hybrid turret falloff")
    val MEDIUM_HYBRID_TURRET_TRACKING_SPEED_BONUS =
        offensiveBonusPctProperty(2, description = "medium hybrid turret tracking speed")
    val REDUCTION_IN_MEDIUM_HYBRID_TURRET_FITTING =
        percentagePropertySource(
            Subsystem::reductionInMediumHybridTurretFitting,
            description = "PG and CPU need for medium hybrid turrets"
        )
    val MEDIUM_PROJECTILE_TURRET_DAMAGE_BONUS =
        offensiveBonusPctProperty(1, description = "medium projectile turret damage")
    val MEDIUM_PROJECTILE_TURRET_OPTIMAL_AND_FALLOFF_BONUS =
        offensiveBonusPctProperty(0, description = "medium projectile turret optimal and falloff")
    val MEDIUM_PROJECTILE_TURRET_TRACKING_SPEED_BONUS =
        offensiveBonusPctProperty(2, description = "medium projectile turret tracking speed")
    val REDUCTION_IN_MEDIUM_PROJECTILE_TURRET_FITTING =
        percentagePropertySource(
            Subsystem::reductionInMediumProjectileTurretFitting,
            description = "PG and CPU need for medium projectile turrets"
        )
    val DRONE_DAMAGE_AND_HITPOINTS_BONUS =
        offensiveBonusPctProperty(0, description = "drone damage and HP")
    val DRONE_VELOCITY_AND_TRACKING_SPEED_BONUS =
        offensiveBonusPctProperty(1, description = "drone velocity and tracking speed")
    val ECM_TARGETED_ECM_STRENGTH_AND_OPTIMAL_BONUS =
        coreBonusPctProperty(1, description = "targeted ECM optimal range and strength")
    val OVERHEATING_TARGETED_ECM_BONUS =
        coreBonusPctProperty(2, description = "benefit of overheating targeted ECM")
    /**
     * The web and warp disruption sources reuse core slots 1 and 2, the same slots as the ECM pair
     * above; the label is the only difference.
     */
    val WEB_RANGE_BONUS =
        coreBonusPctProperty(1, description = "stasis webifier range")
    val WEB_OVERHEATING_BONUS =
        coreBonusPctProperty(2, description = "benefit of overheating stasis webifiers")

    val WARP_DISRUPTION_RANGE_BONUS =
        coreBonusPctProperty(1, description = "warp scrambler and disruptor range")
    val WARP_DISRUPTION_OVERHEATING_BONUS =
        coreBonusPctProperty(2, description = "benefit of overheating warp scramblers and disruptors")
    val REDUCTION_IN_MED_REMOTE_SHIELD_BOOSTER_FITTING =
        percentagePropertySource(
            Subsystem::reductionInMedRemoteShieldBoosterFitting,
            description = "PG and CPU need for medium remote shield boosters"
        )

    val REDUCTION_IN_MED_REMOTE_ARMOR_REPAIRER_FITTING =
        percentagePropertySource(
            Subsystem::reductionInMedRemoteArmorRepairerFitting,
            description = "PG and CPU need for medium remote armor repairers"
        )
    val REDUCTION_IN_COMMAND_BURST_FITTING =
        percentagePropertySource(
            Subsystem::reductionInCommandBurstFitting,
            description = "PG and CPU need for command bursts"
        )
    /**
     * Remote repair range and command burst range bonuses are named Subsystem properties rather
     * than indexed slots, so they pass through percentagePropertySource directly.
     */
    val REMOTE_ARMOR_REPAIRER_OPTIMAL_BONUS =
        percentagePropertySource(
            Subsystem::remoteArmorRepairerOptimalBonus,
            description = "remote armor repairer optimal range"
        )
    val REMOTE_ARMOR_REPAIRER_FALLOFF_BONUS =
        percentagePropertySource(
            Subsystem::remoteArmorRepairerFalloffBonus,
            description = "remote armor repairer falloff"
        )
    val REMOTE_SHIELD_BOOSTER_FALLOFF_BONUS =
        percentagePropertySource(
            Subsystem::remoteShieldBoosterFalloffBonus,
            description = "remote shield booster falloff"
        )
    val COMMAND_BURST_RANGE_BONUS =
        percentagePropertySource(
            Subsystem::commandBurstRangeBonus,
            description = "range of command burst effect"
        )
    /**
     * Both warp speed sources read propulsion slot 1 and differ only in sign: a stored -20 appears
     * as -20 here and as 20 in WARP_SPEED_INVERTED_BONUS.
     */
    val WARP_SPEED_BONUS =
        propulsionBonusPctProperty(1, description = "warp speed")
    val WARP_SPEED_INVERTED_BONUS =
        propulsionBonusPctProperty(1, description = "warp speed", inverted = true)
    val WARP_CAPACITOR_NEED_BONUS =
        propulsionBonusPctProperty(0, description = "capacitor need for warp")
    val INTERDICTION_NULLIFIER_DURATION_BONUS =
        percentagePropertySource(
            Subsystem::interdictionNullifierDurationBonus,
            description = "interdiction nullifier duration"
        )
    val REDUCTION_IN_INTERDICTION_NULLIFIER_REACTIVATION_DELAY =
        percentagePropertySource(
            Subsystem::reductionInInterdictionNullifierReactivationDelay,
            description = "interdiction nullifier reactivation delay"
        )
    val REDUCTION_IN_INTERDICTION_NULLIFIER_MAX_TARGETING_RANGE_PENALTY =
        percentagePropertySource(
            Subsystem::reductionInInterdictionNullifierMaxTargetingRangePenalty,
            description = "interdiction nullifier max. targeting range penalty"
        )
    val INERTIA_MODIFIER_PENALTY =
        percentagePropertySource(
            Subsystem::inertiaModifierPenalty,
            description = "inertia modifier"
        )
    /**
     * Not the same as TARGETING_RANGE_BONUS. This one reads a named flat property and formats it
     * as a distance, while that one reads core slot 1 as a percentage.
     */
    val MAX_TARGETING_RANGE_BONUS =
        SubsystemPropertyEffectSource(
            Subsystem::maxTargetingRangeBonus,
            "targeting range",
            { value: Double -> value.asDistance(withSign = true) }
        )
    val AFTERBURNER_SPEED_BONUS =
        propulsionBonusPctProperty(0, description = "afterburner speed")
    val REDUCTION_IN_MWD_SIG_RADIUS_PENALTY =
        propulsionBonusPctProperty(1, description = "microwarpdrive signature radius penalty")
    val PROPMOD_OVERHEATING_BONUS =
        propulsionBonusPctProperty(1, description = "benefit of overheating ABs and MWDs")
    val REDUCTION_IN_PROPMOD_ACTIVATION_COST =
        propulsionBonusPctProperty(0, description = "reduction in activation cost of ABs and MWDs")
    val MAX_SPEED_BONUS =
        propulsionBonusPctProperty(0, description = "max. velocity")
    /**
     * Agility shares propulsion slot 1 with the warp speed, MWD signature and propmod overheating
     * sources. It and WARP_SPEED_INVERTED_BONUS are the only two of those built with inverted =
     * true.
     */
    val AGILITY_BONUS =
        propulsionBonusPctProperty(1, description = "agility", inverted = true)

    /**
     * Central factory for every percentage source. The formatter receives the raw value and the
     * isCellDisplay flag and forwards both, with respectPenalty fixed to true for every entry
     * built here. description comes after a defaulted parameter, so callers pass it by name.
     */
    private fun percentagePropertySource(
        property: (Subsystem) -> AttributeProperty<Double>,
        inverted: Boolean = false,
        description: String
    ) = SubsystemPropertyEffectSource(
        property,
        description
    ) { value: Double, isCellDisplay: Boolean ->
        // Inverted sources show the negated value
        asStandardPercentageNullIfZero((if (inverted) -value else value), isCellDisplay, respectPenalty = true)
    }

    /**
     * The slot helpers differ only in which indexed accessor on Subsystem they wrap. The index is
     * captured in the lambda and passed on unchecked, so whether it is valid is left to
     * coreBonusProperty when the accessor runs.
     */
    private fun coreBonusPctProperty(
        index: Int,
        description: String,
        inverted: Boolean = false
    ) = percentagePropertySource(
        property = { it.coreBonusProperty(index) },
        inverted = inverted,
        description = description
    )

    private fun defensiveBonusPctProperty(
        index: Int,
        description: String,
        inverted: Boolean = false
    ) = percentagePropertySource(
        property = { it.defensiveBonusProperty(index) },
        inverted = inverted,
        description = description
    )

    /**
     * Used both by the constants above and by the public factories below, which choose the slot
     * index or the wording per call.
     */
    private fun offensiveBonusPctProperty(
        index: Int,
        description: String,
        inverted: Boolean = false
    ) = percentagePropertySource(
        property = { it.offensiveBonusProperty(index) },
        inverted = inverted,
        description = description
    )

    /**
     * Only propulsion slots 0 and 1 are read anywhere in this object.
     */
    private fun propulsionBonusPctProperty(
        index: Int,
        description: String,
        inverted: Boolean = false
    ) = percentagePropertySource(
        property = { it.propulsionBonusProperty(index) },
        inverted = inverted,
        description = description
    )

    /**
     * Builds a new source on each call, always on defensive slot 0 with a hull-specific label. The
     * when branches are tried in order, so a hull that matches none of the four checks gets the
     * generic "HP repaired".
     */
    fun defensiveRepBonus(shipType: ShipType) =
        defensiveBonusPctProperty(
            0, when {
                shipType.isLegion || shipType.isProteus -> "armor HP repaired"
                shipType.isTengu -> "shield HP boosted"
                shipType.isLoki -> "shield boost and armor repair amount"
                else -> "HP repaired"
            }
        )

    /**
     * Uses the same hull dispatch as defensiveRepBonus but on defensive slot 2, the only place in
     * this object that reads that defensive slot.
     */
    fun defensiveRepOverheatBonus(shipType: ShipType) =
        defensiveBonusPctProperty(
            2, when {
                shipType.isLegion || shipType.isProteus -> "benefit of overheating armor repairers"
                shipType.isTengu -> "benefit of overheating shield boosters"
                shipType.isLoki -> "benefit of overheating shield boosters and armor repairers"
                else -> "benefit of overheating repairers"
            }
        )

    /**
     * The caller picks the offensive slot index. inverted = true flips the sign, so a stored -10
     * is shown as 10 under the rate-of-fire label.
     */
    fun mediumMissileLauncherRofBonus(propertyIndex: Int) =
        offensiveBonusPctProperty(
            propertyIndex,
            "cruiser-sized missile launcher rate of fire",
            inverted = true
        )

    /**
     * Unlike the rate-of-fire factory, the velocity source keeps the stored sign.
     */
    fun mediumMissileVelocityBonusProperty(propertyIndex: Int) =
        offensiveBonusPctProperty(
            propertyIndex,
            "heavy and heavy assault missile velocity"
        )

    /**
     * Each hull prefix ends with a space so it joins the fixed tail cleanly. For a Loki the label
     * is "armor, shield and skirmish command burst strength and duration"; for any unmatched hull
     * the empty prefix leaves just "command burst strength and duration".
     */
    fun offensiveCommandBurstBonus(shipType: ShipType) =
        offensiveBonusPctProperty(
            0,
            "${when {
                shipType.isLoki -> "armor, shield and skirmish "
                shipType.isTengu -> "shield, skirmish and information "
                shipType.isLegion || shipType.isProteus -> "armor, skirmish and information "
                else -> ""
            }}command burst strength and duration"
        )

    /**
     * Reads offensive slot 1. The when checks Loki before Tengu and before Legion or Proteus, and
     * only the module wording changes; for example, a Tengu gets "activation cost of remote shield
     * boosters".
     */
    fun offensiveRemoteRepairActivationReduction(shipType: ShipType) =
        offensiveBonusPctProperty(
            1,
            "activation cost of ${when {
                shipType.isLoki -> "remote shield boosters and armor repairers"
                shipType.isTengu -> "remote shield boosters"
                shipType.isLegion || shipType.isProteus -> "remote armor repairers"
                else -> "remote repairers"
            }}"
        )

    /**
     * Same hull wording as offensiveRemoteRepairActivationReduction, but on offensive slot 2 and
     * prefixed with "benefit of overheating".
     */
    fun offensiveRemoteRepairOverheatingBonus(shipType: ShipType) =
        offensiveBonusPctProperty(
            2,
            "benefit of overheating ${when {
                shipType.isLoki -> "remote shield boosters and armor repairers"
                shipType.isTengu -> "remote shield boosters"
                shipType.isLegion || shipType.isProteus -> "remote armor repairers"
                else -> "remote repairers"
            }}"
        )
}
