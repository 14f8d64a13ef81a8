/*
 * Exposes a subsystem's bonus attributes as `AttributeProperty` views. Each delegated member
 * passes its Kotlin name to `bonus`, which maps it through `attributeNames` when needed and caches
 * one view per member. When the type has the attribute, the view shares the item's property state,
 * so recomputed values show through. Otherwise the view gets a placeholder attribute with id 0 and
 * its own state fixed at 0.0. The indexed kind bonuses find their attribute by position among the
 * sorted matching names.
 */
package ixlavik.fitting

import eve.data.Attribute
import eve.data.SubsystemType
import kotlin.reflect.KProperty

/** A strategic cruiser subsystem; each bonus member views its attribute of the same name (or as in [attributeNames]), 0 if none. */
class Subsystem internal constructor(fit: Fit, type: SubsystemType) : EveItem<SubsystemType>(fit, type) {
    /**
     * Cached by member name, not attribute name, and holding views of mixed value types; the
     * converter given on first access is kept for later reads.
     */
    private val views = HashMap<String, AttributeProperty<*>>()

    /**
     * `d` members read as Double, and `i` members read as Int by truncating with `toInt`.
     */
    val powerOutputPctBonus by d; val cpuOutputPctBonus by d; val powerOutputFlatBonus by d
    val cpuOutputFlatBonus by d; val capacitorCapacityFlatBonus by d; val maxLockedTargetBonus by i
    val shieldHitpointsFlatBonus by d; val armorHitpointsFlatBonus by d
    val structureHitpointsFlatBonus by d; val signatureRadiusPenalty by d
    val reductionInArmorPlateMassPenalty by d; val reductionInFittingNeuts by d
    val reductionInCloakCpuNeed by d; val cloakReactivationDelay by d; val cargoCapacityBonus by d
    val reductionInMediumLauncherFitting by d; val droneBandwidthBonus by d; val droneCapacityBonus by i
    val reductionInMediumEnergyTurretFitting by d; val reductionInMediumHybridTurretFitting by d
    val reductionInMediumProjectileTurretFitting by d; val reductionInMedRemoteShieldBoosterFitting by d
    val reductionInMedRemoteArmorRepairerFitting by d; val reductionInCommandBurstFitting by d
    val remoteArmorRepairerOptimalBonus by d; val remoteArmorRepairerFalloffBonus by d
    val remoteShieldBoosterFalloffBonus by d; val commandBurstRangeBonus by d
    val interdictionNullifierDurationBonus by d; val reductionInInterdictionNullifierReactivationDelay by d
    val reductionInInterdictionNullifierMaxTargetingRangePenalty by d; val inertiaModifierPenalty by d
    val maxTargetingRangeBonus by d

    /**
     * The index counts among attribute names starting with "subsystemBonus" and containing the
     * kind, in string order. Out of range, it falls back to a made-up name that is not looked up
     * in any table here, so it usually resolves to a placeholder view of 0.
     */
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
        // The copy keeps the game attribute's id and metadata but converts values with this
        // member's converter.
        val own = attribute?.let { Attribute(it.id, name, it.displayName, it.unit, it.highIsGood, it.stackable, it.defaultValue, fromDouble) }
        // The placeholder state is not tied to any property, so recompute never changes it.
        AttributeProperty(own ?: Attribute(0, name, null, null, true, true, 0.0, fromDouble),
            attribute?.let { propertyOrCreate(it).state } ?: PropertyState(0.0))
    } as AttributeProperty<V>

    /**
     * `getValue` calls `bonus` on every read, but the cache returns the same view each time.
     */
    private class Bonus<V : Any>(val fromDouble: (Double) -> V) {
        operator fun getValue(subsystem: Subsystem, property: KProperty<*>) =
            subsystem.bonus(property.name, fromDouble)
    }

    /**
     * Shared by all subsystems; `attributeNames` maps members whose attribute has another name,
     * e.g. "structureHitpointsFlatBonus" to "hp".
     */
    private companion object {
        val d = Bonus { it }
        val i = Bonus { it.toInt() }

        /** Member names whose attribute is named otherwise. */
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
