package ixlavik.fitting

import eve.data.Attribute
import eve.data.SubsystemType

/**
 * A strategic cruiser subsystem. Its bonus members are views of the subsystem's own attributes
 * (value 0 when its type lacks the attribute): `xxxFunction` reads the attribute named in
 * [attributeNames], else the one named `xxx`; bonus `i` of a kind is the `i`-th, by name, of the
 * attributes whose names start with `subsystemBonus` and contain the kind's name.
 */
class Subsystem internal constructor(fit: Fit, type: SubsystemType) : EveItem<SubsystemType>(fit, type) {
    private val views = HashMap<String, AttributeProperty<*>>()

    val powerOutputPctBonusFunction get() = bonus("powerOutputPctBonus")
    val cpuOutputPctBonusFunction get() = bonus("cpuOutputPctBonus")
    val powerOutputFlatBonusFunction get() = bonus("powerOutputFlatBonus")
    val cpuOutputFlatBonusFunction get() = bonus("cpuOutputFlatBonus")
    val capacitorCapacityFlatBonusFunction get() = bonus("capacitorCapacityFlatBonus")
    val maxLockedTargetBonusFunction get() = bonus("maxLockedTargetBonus") { it.toInt() }
    val shieldHitpointsFlatBonusFunction get() = bonus("shieldHitpointsFlatBonus")
    val armorHitpointsFlatBonusFunction get() = bonus("armorHitpointsFlatBonus")
    val structureHitpointsFlatBonusFunction get() = bonus("structureHitpointsFlatBonus")
    val signatureRadiusPenaltyFunction get() = bonus("signatureRadiusPenalty")
    val reductionInArmorPlateMassPenaltyFunction get() = bonus("reductionInArmorPlateMassPenalty")
    val reductionInFittingNeutsFunction get() = bonus("reductionInFittingNeuts")
    val reductionInCloakCpuNeedFunction get() = bonus("reductionInCloakCpuNeed")
    val cloakReactivationDelayFunction get() = bonus("cloakReactivationDelay")
    val cargoCapacityBonusFunction get() = bonus("cargoCapacityBonus")
    val reductionInMediumLauncherFittingFunction get() = bonus("reductionInMediumLauncherFitting")
    val droneBandwidthBonusFunction get() = bonus("droneBandwidthBonus")
    val droneCapacityBonusFunction get() = bonus("droneCapacityBonus") { it.toInt() }
    val reductionInMediumEnergyTurretFittingFunction get() = bonus("reductionInMediumEnergyTurretFitting")
    val reductionInMediumHybridTurretFittingFunction get() = bonus("reductionInMediumHybridTurretFitting")
    val reductionInMediumProjectileTurretFittingFunction get() = bonus("reductionInMediumProjectileTurretFitting")
    val reductionInMedRemoteShieldBoosterFittingFunction get() = bonus("reductionInMedRemoteShieldBoosterFitting")
    val reductionInMedRemoteArmorRepairerFittingFunction get() = bonus("reductionInMedRemoteArmorRepairerFitting")
    val reductionInCommandBurstFittingFunction get() = bonus("reductionInCommandBurstFitting")
    val remoteArmorRepairerOptimalBonusFunction get() = bonus("remoteArmorRepairerOptimalBonus")
    val remoteArmorRepairerFalloffBonusFunction get() = bonus("remoteArmorRepairerFalloffBonus")
    val remoteShieldBoosterFalloffBonusFunction get() = bonus("remoteShieldBoosterFalloffBonus")
    val commandBurstRangeBonusFunction get() = bonus("commandBurstRangeBonus")
    val interdictionNullifierDurationBonusFunction get() = bonus("interdictionNullifierDurationBonus")
    val reductionInInterdictionNullifierReactivationDelayFunction get() = bonus("reductionInInterdictionNullifierReactivationDelay")
    val reductionInInterdictionNullifierMaxTargetingRangePenaltyFunction get() = bonus("reductionInInterdictionNullifierMaxTargetingRangePenalty")
    val inertiaModifierPenaltyFunction get() = bonus("inertiaModifierPenalty")
    val maxTargetingRangeBonusFunction get() = bonus("maxTargetingRangeBonus")

    fun coreBonusProperty(index: Int) = kindBonus("Core", index)
    fun defensiveBonusProperty(index: Int) = kindBonus("Defensive", index)
    fun offensiveBonusProperty(index: Int) = kindBonus("Offensive", index)
    fun propulsionBonusProperty(index: Int) = kindBonus("Propulsion", index)

    private fun kindBonus(kind: String, index: Int): AttributeProperty<Double> {
        val name = type.attributeValues.keys.map { it.name }
            .filter { it.startsWith("subsystemBonus") && kind in it }.sorted().getOrNull(index)
        return bonus(name ?: "subsystemBonus$kind$index")
    }

    private fun bonus(member: String): AttributeProperty<Double> = bonus(member) { it }

    @Suppress("UNCHECKED_CAST")
    private fun <V : Any> bonus(member: String, fromDouble: (Double) -> V): AttributeProperty<V> = views.getOrPut(member) {
        val name = attributeNames[member] ?: member
        val attribute = type.attributeValues.keys.firstOrNull { it.name == name }
        val own = attribute?.let { Attribute(it.id, name, it.displayName, it.unit, it.highIsGood, it.stackable, it.defaultValue, fromDouble) }
        AttributeProperty(own ?: Attribute(0, name, null, null, true, true, 0.0, fromDouble),
            attribute?.let { propertyOrCreate(it).state } ?: PropertyState(0.0))
    } as AttributeProperty<V>

    private companion object {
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
