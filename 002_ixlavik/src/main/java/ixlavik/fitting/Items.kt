/*
 * Defines the items a fit holds and their attribute values. Each item keeps a snapshot map of
 * AttributeProperty, one per attribute, seeded from its type's values; each property wraps a
 * PropertyState with base value, current value and applied effects. doubleOf reads the current
 * value, falling back to the base, and the fit's derived numbers and the damage formulas are built
 * from it. Each subclass overrides modifiersInForce to choose which of its type's modifiers apply,
 * from its enabled flag, module state, drone activity, booster side effects or skill level.
 */
package ixlavik.fitting

import androidx.compose.runtime.*
import eve.data.*
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import kotlin.math.min

/** A pilot's skill levels; unnamed skills are at [defaultLevel]. */
class SkillSet(val levelBySkillId: Map<Int, Int>, val defaultLevel: Int) {
    /**
     * Explicit levels win. An empty map with default 5 gives level 5 for every skill.
     */
    fun levelOf(skillId: Int): Int = levelBySkillId[skillId] ?: defaultLevel
}

/** The snapshot state behind an [AttributeProperty]. */
internal class PropertyState(base: Double) {
    var base by mutableDoubleStateOf(base)
    /**
     * value starts equal to base, before any effect is applied.
     */
    var value by mutableDoubleStateOf(base)
    var effects by mutableStateOf(emptyList<AppliedEffect>())
}

/** One attribute of one item: base value, value after effects, and the effects. */
class AttributeProperty<T : Any> internal constructor(val attribute: Attribute<T>, internal val state: PropertyState) {
    /**
     * Converts the stored double with the attribute's fromDouble; the adaptation attribute, for
     * example, truncates it to Int.
     */
    val baseValue: T get() = attribute.fromDouble(state.base)
    val value: T get() = attribute.fromDouble(state.value)
    val doubleValue: Double get() = state.value
    val effects: List<AppliedEffect> get() = state.effects
}

/** An effect applied to a property. */
class AppliedEffect(val source: EveItem<*>, val operation: ModifierOperation, val magnitude: Double, val stackingPenalized: Boolean)

/** Any item in a fit. */
abstract class EveItem<T : EveItemType> internal constructor(val fit: Fit, val type: T) {
    /**
     * Seeded with one property per attribute the type lists. Other attributes get one on demand
     * through propertyOrCreate.
     */
    private val mutableProperties = mutableStateMapOf<Attribute<*>, AttributeProperty<*>>().apply {
        for ((attribute, value) in type.attributeValues) put(attribute, newProperty(attribute, value))
    }

    val properties: Map<Attribute<*>, AttributeProperty<*>> get() = mutableProperties

    @Suppress("UNCHECKED_CAST")
    fun <V : Any> property(attribute: Attribute<V>): AttributeProperty<V>? = mutableProperties[attribute] as AttributeProperty<V>?

    internal open fun baseOf(attribute: Attribute<*>): Double = type.attributeValues[attribute] ?: attribute.defaultValue

    /**
     * getOrPut creates the entry once; later calls return the same property and state.
     */
    internal fun propertyOrCreate(attribute: Attribute<*>): AttributeProperty<*> =
        mutableProperties.getOrPut(attribute) { newProperty(attribute, baseOf(attribute)) }

    /**
     * Without a property the plain base is returned: the ship's override, the type's value or the
     * attribute default.
     */
    internal fun doubleOf(attribute: Attribute<*>): Double = mutableProperties[attribute]?.doubleValue ?: baseOf(attribute)

    /** False turns its modifiers off; set for modules, implants, boosters and environments. */
    var enabled by mutableStateOf(true)
        internal set

    /**
     * The default for items: all of the type's modifiers while enabled. Subclasses narrow it.
     */
    internal open fun modifiersInForce() = if (enabled) type.modifiers else emptyList()

    /** DPS by type of this item firing [ammo], times [factor]. */
    internal fun damagePerSecond(ammo: EveItem<*>, factor: Double): ValueByEnum<DamageType, Double> {
        val attributes = fit.engine.eveData.attributes
        val speed = doubleOf(attributes.speed)
        // Example: multiplier 2, factor 1 and speed 4000 ms give 2 × 1 × 1000 / 4000 = 0.5, so 100
        // EM per shot makes 50 EM per second.
        val multiplier = doubleOf(attributes.damageMultiplier) * factor * 1000 / speed
        // The speed check keeps a zero or negative rate of fire from producing an infinite or NaN
        // result.
        return valueByEnum { if (speed <= 0) 0.0 else ammo.doubleOf(attributes.damage(it)) * multiplier }
    }
}

@Suppress("UNCHECKED_CAST")
private fun newProperty(attribute: Attribute<*>, base: Double) = AttributeProperty(attribute as Attribute<Any>, PropertyState(base))

/**
 * One shared all-zero result for items that deal no damage.
 */
private val zeroDamage: ValueByEnum<DamageType, Double> = valueByEnum { 0.0 }

class Ship internal constructor(fit: Fit, type: ShipType) : EveItem<ShipType>(fit, type) {
    /**
     * Pilot security status is kept outside the type's attributes, and baseOf returns it as that
     * attribute's base.
     */
    private var securityStatus by mutableDoubleStateOf(0.0)
    private val securityStatusAttribute = fit.engine.eveData.attributes.securityStatus

    /**
     * also(::propertyOrCreate) creates the property before property() reads it, so it exists from
     * construction.
     */
    val pilotSecurityStatus: AttributeProperty<Double>? = property(securityStatusAttribute.also(::propertyOrCreate))

    /**
     * Marks the fit touched, so the running modify recomputes it.
     */
    fun setPilotSecurityStatus(scope: FittingEngine.ModificationScope, value: Double) = fit.change { securityStatus = value }

    override fun baseOf(attribute: Attribute<*>): Double =
        if (attribute == securityStatusAttribute) securityStatus else super.baseOf(attribute)
}

/** A fitted (or projected) module. */
class Module internal constructor(fit: Fit, type: ModuleType, slotIndex: Int) : EveItem<ModuleType>(fit, type) {
    val slotType: ModuleSlotType get() = type.slotType
    /**
     * -1 for projected modules, which sit in no rack.
     */
    var slotIndex by mutableIntStateOf(slotIndex)
        internal set
    /**
     * Starts ACTIVE when the type can be activated, else ONLINE.
     */
    var state by mutableStateOf(if (type.isActivable) State.ACTIVE else State.ONLINE)
        internal set
    var loadedCharge by mutableStateOf<Charge?>(null)
        internal set

    /**
     * Extra properties with negative ids, outside the type's attributes. Null for types that do
     * not spool up; adaptationCycles follows the same rule.
     */
    val spoolupCycles: AttributeProperty<Double>? = if (type.spoolsUp) AttributeProperty(spoolupAttribute, PropertyState(0.0)) else null

    val adaptationCycles: AttributeProperty<Int>? = if (type.adapts) AttributeProperty(adaptationAttribute, PropertyState(0.0)) else null

    /** DPS with its charge; 0 when not an active weapon. */
    val dps: Double get() = damagePerSecond().values.sum()

    internal fun damagePerSecond(): ValueByEnum<DamageType, Double> {
        if (!isActive) return zeroDamage
        // Example: 5 per cycle, 7 cycles and a 30 maximum give min(30, 35) = 30, so the factor is
        // 1.3.
        val spoolup = min(valueOf("damageMultiplierBonusMax"), valueOf("damageMultiplierBonusPerCycle") * (spoolupCycles?.doubleValue ?: 0.0))
        // Without a charge the module's own damage attributes are used.
        return damagePerSecond(loadedCharge ?: this, 1 + spoolup / 100)  // the bonuses are in percent
    }

    /**
     * Names the data does not know read as 0.
     */
    internal fun valueOf(attributeName: String) = fit.engine.eveData.attributes[attributeName]?.let(::doubleOf) ?: 0.0

    internal val isActive get() = enabled && state >= State.ACTIVE

    /**
     * Compares the ordinals of the modifier's activation and the module's State, so an ONLINE
     * module gets modifiers of the first two levels but not ACTIVE ones.
     */
    internal fun inForce(modifier: ItemModifier) = enabled && modifier.activation.ordinal <= state.ordinal

    override fun modifiersInForce() = type.modifiers.filter(::inForce)

    /**
     * Order matters: the comparisons state >= ACTIVE and activation.ordinal <= state.ordinal rely
     * on it.
     */
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    private companion object {
        val spoolupAttribute = Attribute(-1, "spoolupCycles", "Spool-up cycles", null, true, true, 0.0) { it }
        val adaptationAttribute = Attribute(-2, "adaptationCycles", "Adaptation cycles", null, true, true, 0.0) { it.toInt() }
    }
}

/** A charge loaded into [module]. */
class Charge internal constructor(internal val module: Module, type: ChargeType) : EveItem<ChargeType>(module.fit, type) {
    /**
     * A charge's modifiers follow its module's enabled flag and state, not the charge's own.
     */
    override fun modifiersInForce() = type.modifiers.filter(module::inForce)
}

class DroneGroup internal constructor(fit: Fit, type: DroneType, size: Int) : EveItem<DroneType>(fit, type) {
    var size by mutableIntStateOf(size)
        internal set
    var active by mutableStateOf(true)
        internal set

    val dps: Double get() = damagePerSecond().values.sum()

    /**
     * Damage is per drone times the group size; an inactive group deals none.
     */
    internal fun damagePerSecond() = if (active) damagePerSecond(this, size.toDouble()) else zeroDamage

    override fun modifiersInForce() = if (active) type.modifiers else emptyList()
}

class CargoItem internal constructor(fit: Fit, type: EveItemType, amount: Int) : EveItem<EveItemType>(fit, type) {
    var amount by mutableIntStateOf(amount)
        internal set

    /**
     * Cargo never modifies the fit.
     */
    override fun modifiersInForce() = emptyList<ItemModifier>()
}

class Implant internal constructor(fit: Fit, type: ImplantType) : EveItem<ImplantType>(fit, type)

/** A booster; its side effects apply only when active. */
class Booster internal constructor(fit: Fit, type: BoosterType) : EveItem<BoosterType>(fit, type) {
    /**
     * Changed only inside the module through setSideEffectActive of the modification scope.
     */
    internal var activeSideEffects by mutableStateOf(emptySet<BoosterType.SideEffect>())

    fun isSideEffectActive(sideEffect: BoosterType.SideEffect): Boolean = sideEffect in activeSideEffects

    override fun modifiersInForce(): List<ItemModifier> {
        if (!enabled) return emptyList()
        val sideModifiers = type.sideEffects.map { it.modifier }
        // Every side-effect modifier is dropped from the type's list, then the active ones are
        // added back. A disabled booster applies nothing.
        return type.modifiers.filter { it !in sideModifiers } + activeSideEffects.map { it.modifier }
    }
}

class TacticalMode internal constructor(fit: Fit, type: TacticalModeType) : EveItem<TacticalModeType>(fit, type)

class Environment internal constructor(fit: Fit, type: EnvironmentType) : EveItem<EnvironmentType>(fit, type)

internal class Skill(fit: Fit, type: SkillType) : EveItem<SkillType>(fit, type) {
    /**
     * Level 0 applies nothing, and any level above 0 applies all the modifiers; the level number
     * itself is not used here.
     */
    override fun modifiersInForce() = if (fit.skillSet.levelOf(type.itemId) > 0) type.modifiers else emptyList()
}
