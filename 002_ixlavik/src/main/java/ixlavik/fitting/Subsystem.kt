package ixlavik.fitting

import eve.data.Attribute
import eve.data.SubsystemType
import kotlin.reflect.KProperty

/**
 * A strategic cruiser subsystem. Its bonus members are views of the subsystem's own attributes
 * (value 0 when its type lacks the attribute): `xxxFunction` reads the attribute named in
 * [attributeNames], else the one named `xxx`; bonus `i` of a kind is the `i`-th, by name, of the
 * attributes whose names start with `subsystemBonus` and contain the kind's name.
 */
class Subsystem internal constructor(fit: Fit, type: SubsystemType) : EveItem<SubsystemType>(fit, type) {
    private val views = HashMap<String, AttributeProperty<*>>()

    val powerOutputPctBonusFunction by double
    val cpuOutputPctBonusFunction by double
    val powerOutputFlatBonusFunction by double
    val cpuOutputFlatBonusFunction by double
    val capacitorCapacityFlatBonusFunction by double
    val maxLockedTargetBonusFunction by int
    val shieldHitpointsFlatBonusFunction by double
    val armorHitpointsFlatBonusFunction by double
    val structureHitpointsFlatBonusFunction by double
    val signatureRadiusPenaltyFunction by double
    val reductionInArmorPlateMassPenaltyFunction by double
    val reductionInFittingNeutsFunction by double
    val reductionInCloakCpuNeedFunction by double
    val cloakReactivationDelayFunction by double
    val cargoCapacityBonusFunction by double
    val reductionInMediumLauncherFittingFunction by double
    val droneBandwidthBonusFunction by double
    val droneCapacityBonusFunction by int
    val reductionInMediumEnergyTurretFittingFunction by double
    val reductionInMediumHybridTurretFittingFunction by double
    val reductionInMediumProjectileTurretFittingFunction by double
    val reductionInMedRemoteShieldBoosterFittingFunction by double
    val reductionInMedRemoteArmorRepairerFittingFunction by double
    val reductionInCommandBurstFittingFunction by double
    val remoteArmorRepairerOptimalBonusFunction by double
    val remoteArmorRepairerFalloffBonusFunction by double
    val remoteShieldBoosterFalloffBonusFunction by double
    val commandBurstRangeBonusFunction by double
    val interdictionNullifierDurationBonusFunction by double
    val reductionInInterdictionNullifierReactivationDelayFunction by double
    val reductionInInterdictionNullifierMaxTargetingRangePenaltyFunction by double
    val inertiaModifierPenaltyFunction by double
    val maxTargetingRangeBonusFunction by double

    fun coreBonusProperty(index: Int) = kindBonus("Core", index)
    fun defensiveBonusProperty(index: Int) = kindBonus("Defensive", index)
    fun offensiveBonusProperty(index: Int) = kindBonus("Offensive", index)
    fun propulsionBonusProperty(index: Int) = kindBonus("Propulsion", index)

    private fun kindBonus(kind: String, index: Int): AttributeProperty<Double> {
        val name = type.attributeValues.keys.map { it.name }
            .filter { it.startsWith("subsystemBonus") && kind in it }.sorted().getOrNull(index)
        return bonus(name ?: "subsystemBonus$kind$index") { it }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <V : Any> bonus(member: String, fromDouble: (Double) -> V): AttributeProperty<V> = views.getOrPut(member) {
        val name = attributeNames[member] ?: member
        val attribute = type.attributeValues.keys.firstOrNull { it.name == name }
        val own = attribute?.let { Attribute(it.id, name, it.displayName, it.unit, it.highIsGood, it.stackable, it.defaultValue, fromDouble) }
        AttributeProperty(own ?: Attribute(0, name, null, null, true, true, 0.0, fromDouble),
            attribute?.let { propertyOrCreate(it).state } ?: PropertyState(0.0))
    } as AttributeProperty<V>

    /** Reads the bonus named as the delegating member, without `Function`. */
    private class Bonus<V : Any>(val fromDouble: (Double) -> V) {
        operator fun getValue(subsystem: Subsystem, property: KProperty<*>) =
            subsystem.bonus(property.name.removeSuffix("Function"), fromDouble)
    }

    private companion object {
        val double = Bonus { it }
        val int = Bonus { it.toInt() }

        /** Members whose attribute is named otherwise than the member (without `Function`). */
        val attributeNames = mapOf(
            "powerOutputFlatBonus" to "powerOutput", "cpuOutputFlatBonus" to "cpuOutput",
            "capacitorCapacityFlatBonus" to "capacitorCapacity", "maxLockedTargetBonus" to "maxLockedTargets",
            "shieldHitpointsFlatBonus" to "shieldCapacity", "armorHitpointsFlatBonus" to "armorHP",
            "structureHitpointsFlatBonus" to "hp", "signatureRadiusPenalty" to "signatureRadius",
            "cargoCapacityBonus" to "capacity", "droneBandwidthBonus" to "droneBandwidth",
            "droneCapacityBonus" to "droneCapacity", "maxTargetingRangeBonus" to "maxTargetRange",
        )
    }
}
