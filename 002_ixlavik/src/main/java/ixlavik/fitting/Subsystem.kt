package ixlavik.fitting

import eve.data.Attribute
import eve.data.SubsystemType
import kotlin.reflect.KProperty

/** A strategic cruiser subsystem; `xxxFunction` views its attribute `xxx` (or as in [attributeNames]), 0 if none. */
class Subsystem internal constructor(fit: Fit, type: SubsystemType) : EveItem<SubsystemType>(fit, type) {
    private val views = HashMap<String, AttributeProperty<*>>()

    val powerOutputPctBonusFunction by d; val cpuOutputPctBonusFunction by d; val powerOutputFlatBonusFunction by d
    val cpuOutputFlatBonusFunction by d; val capacitorCapacityFlatBonusFunction by d; val maxLockedTargetBonusFunction by i
    val shieldHitpointsFlatBonusFunction by d; val armorHitpointsFlatBonusFunction by d
    val structureHitpointsFlatBonusFunction by d; val signatureRadiusPenaltyFunction by d
    val reductionInArmorPlateMassPenaltyFunction by d; val reductionInFittingNeutsFunction by d
    val reductionInCloakCpuNeedFunction by d; val cloakReactivationDelayFunction by d; val cargoCapacityBonusFunction by d
    val reductionInMediumLauncherFittingFunction by d; val droneBandwidthBonusFunction by d; val droneCapacityBonusFunction by i
    val reductionInMediumEnergyTurretFittingFunction by d; val reductionInMediumHybridTurretFittingFunction by d
    val reductionInMediumProjectileTurretFittingFunction by d; val reductionInMedRemoteShieldBoosterFittingFunction by d
    val reductionInMedRemoteArmorRepairerFittingFunction by d; val reductionInCommandBurstFittingFunction by d
    val remoteArmorRepairerOptimalBonusFunction by d; val remoteArmorRepairerFalloffBonusFunction by d
    val remoteShieldBoosterFalloffBonusFunction by d; val commandBurstRangeBonusFunction by d
    val interdictionNullifierDurationBonusFunction by d; val reductionInInterdictionNullifierReactivationDelayFunction by d
    val reductionInInterdictionNullifierMaxTargetingRangePenaltyFunction by d; val inertiaModifierPenaltyFunction by d
    val maxTargetingRangeBonusFunction by d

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

    private class Bonus<V : Any>(val fromDouble: (Double) -> V) {
        operator fun getValue(subsystem: Subsystem, property: KProperty<*>) =
            subsystem.bonus(property.name.removeSuffix("Function"), fromDouble)
    }

    private companion object {
        val d = Bonus { it }
        val i = Bonus { it.toInt() }

        /** Member names (without `Function`) whose attribute is named otherwise. */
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
