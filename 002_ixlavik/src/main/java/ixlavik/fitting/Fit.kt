/*
 * Models one ship fit as snapshot state: the ship, the module racks, drones, cargo, implants,
 * boosters, environments and remote effects. Derived values such as defenses, active tank, DPS and
 * fitting resources are computed on each read from the items' current attribute values, so they
 * follow the engine's latest recompute. The setters are internal, and the lists are read-only
 * views that FittingEngine changes through edit(). sourceFits tells the engine which other fits
 * must be recomputed before this one.
 */
package ixlavik.fitting

import androidx.compose.runtime.*
import eve.data.*
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

/** One ship fit: the ship, what is fitted and the effects on it. */
class Fit internal constructor(internal val engine: FittingEngine, shipType: ShipType, val skillSet: SkillSet) {
    private val attributes = engine.eveData.attributes
    val ship = Ship(this, shipType)
    /**
     * The internal setter leaves changes to FittingEngine.ModificationScope, which marks the fit
     * for recompute.
     */
    var tacticalMode by mutableStateOf<TacticalMode?>(null)
        internal set

    /** Null unless the ship uses subsystems. */
    var subsystemByKind by mutableStateOf(if (shipType.usesSubsystems) valueByEnum<SubsystemType.Kind, Subsystem?> { null } else null)
        internal set
    val modules = Modules()
    val drones = Drones()
    val cargohold = Cargohold()
    val implants = Implants()
    val boosters = Boosters()
    /**
     * Typed read-only but backed by a snapshot list; the engine writes it through edit().
     */
    val environments: List<Environment> = mutableStateListOf()
    val remoteEffects = RemoteEffects()

    /** Free-form data the program keeps with the fit. */
    val extras: MutableMap<String, Any?> = mutableMapOf()

    /**
     * Creates one Skill per skill type in the data on first use. Skill decides from skillSet
     * whether its modifiers apply.
     */
    internal val skills by lazy { engine.eveData.skillTypes.map { Skill(this, it) } }

    val fitting = Fitting()

    val defenses: ItemDefenses
        get() {
            // Read once, so all three layers use the same pattern. A null pattern makes
            // ItemDefense fall back to an even 0.25 split.
            val pattern = remoteEffects.incomingDamagePattern
            fun layer(layer: DefenseLayer, hp: Attribute<Double>) = ItemDefense(
                ship.doubleOf(hp), valueByEnum { ship.doubleOf(attributes.resonance(layer, it)) }, pattern)
            return ItemDefenses(layer(DefenseLayer.SHIELD, attributes.shieldCapacity),
                layer(DefenseLayer.ARMOR, attributes.armorHP), layer(DefenseLayer.STRUCTURE, attributes.hp))
        }

    val maxVelocity: Double get() = ship.doubleOf(attributes.maxVelocity)

    /** HP/s repaired by active local repairers, all layers. */
    val activeTank: Double
        get() = modules.all.filter { it.isActive && !it.type.isProjected }.sumOf { module ->
            val amount = with(attributes) { listOf(shieldBonus, armorDamageAmount, structureDamageAmount) }.sumOf(module::doubleOf)
            // Sums shield, armor and structure repair per cycle. The factor 1000 treats duration
            // as milliseconds: 300 HP per 5000 ms gives 60 HP/s. A zero duration counts as 0.
            module.doubleOf(attributes.duration).let { if (it > 0) amount * 1000 / it else 0.0 }
        }

    val dps: Double get() = damagePerSecond().values.sum()

    internal fun damagePerSecond(): ValueByEnum<DamageType, Double> {
        // Inactive modules and drones already return zero per type, so every item can be summed.
        val sources = modules.all.map { it.damagePerSecond() } + drones.all.map { it.damagePerSecond() }
        return valueByEnum { type -> sources.sumOf { it[type] } }
    }

    /** The fits this fit's values depend on. */
    internal fun sourceFits(): List<Fit> = with(remoteEffects) {
        (command + hostile + friendly).map { it.source } + incomingDamage.filterIsInstance<DamageEffect.Fit>().map { it.source }
    }

    inner class Modules internal constructor() {
        /**
         * One snapshot list per slot type. A rack may be shorter than the ship's slot count, and
         * empty slots hold null.
         */
        internal val racks = ModuleSlotType.entries.associateWith { mutableStateListOf<Module?>() }

        /** The ship's slots, more when modules sit beyond them. */
        fun inRack(slotType: ModuleSlotType): List<Module?> {
            val rack = racks.getValue(slotType)
            // Picks the slot attribute by the slot type's ordinal, so the first four
            // ModuleSlotType entries must follow the order high, medium, low, rig.
            val count = with(attributes) { listOf(hiSlots, medSlots, lowSlots, rigSlots) }[slotType.ordinal].let(ship::doubleOf)
            // Example: 3 slots with modules at index 0 and 4 give 5 entries, null at 1 to 3.
            // Entries past the rack's end read as null.
            return List(maxOf(count.toInt(), rack.indexOfLast { it != null } + 1)) { rack.getOrNull(it) }
        }

        val all: List<Module> get() = racks.values.flatMap { it.filterNotNull() }
    }

    class Drones internal constructor() { val all: List<DroneGroup> = mutableStateListOf() }
    class Cargohold internal constructor() { val contents: List<CargoItem> = mutableStateListOf() }
    class Implants internal constructor() { val fitted: List<Implant> = mutableStateListOf() }
    class Boosters internal constructor() { val fitted: List<Booster> = mutableStateListOf() }

    /** Effects of other fits, projected modules and drones, and incoming damage. */
    class RemoteEffects internal constructor() {
        val command: List<RemoteEffect> = mutableStateListOf()
        val hostile: List<RemoteEffect> = mutableStateListOf()
        val friendly: List<RemoteEffect> = mutableStateListOf()
        val allModule: List<ModuleEffect> = mutableStateListOf()
        val allDrone: List<DroneEffect> = mutableStateListOf()
        val incomingDamage: List<DamageEffect> = mutableStateListOf()

        /** Enabled incoming damage by type, summing to 1; null when none. */
        val incomingDamagePattern: ValueByEnum<DamageType, Double>?
            get() {
                // Disabled effects count in neither the per-type sums nor the total.
                val patterns = incomingDamage.filter { it.enabled }.map { it.damagePattern }
                val total = patterns.sumOf { it.values.sum() }
                if (total <= 0) return null
                // Example: 100 EM and 300 thermal give 0.25 EM and 0.75 thermal. No enabled
                // damage, or only zeros, gives null.
                return valueByEnum { type -> patterns.sumOf { it[type] } / total }
            }
    }

    inner class Fitting internal constructor() {
        /**
         * Only enabled modules at ONLINE or above use CPU and power.
         */
        private fun online() = modules.all.filter { it.enabled && it.state >= Module.State.ONLINE }

        val cpu = Resource({ online().sumOf { it.doubleOf(attributes.cpu) } }, { ship.doubleOf(attributes.cpuOutput) })
        val power = Resource({ online().sumOf { it.doubleOf(attributes.power) } }, { ship.doubleOf(attributes.powerOutput) })
        /**
         * Rigs count toward calibration whatever their state or enabled flag.
         */
        val calibration = Resource({ modules.all.filter { it.type.isRig }.sumOf { it.doubleOf(attributes.upgradeCost) } },
            { ship.doubleOf(attributes.upgradeCapacity) })
        /**
         * Bandwidth is the per-drone value times the group size, for active groups only.
         */
        val droneBandwidth = Resource({ drones.all.filter { it.active }.sumOf { it.size * it.doubleOf(attributes.droneBandwidthUsed) } },
            { ship.doubleOf(attributes.droneBandwidth) })
        /**
         * Counts every fitted turret, online or not; launchers are counted the same way.
         */
        val turrets = Resource({ modules.all.count { it.type.isTurret } }, { ship.doubleOf(attributes.turretSlotsLeft).toInt() })
        val launchers = Resource({ modules.all.count { it.type.isMissileLauncher } }, { ship.doubleOf(attributes.launcherSlotsLeft).toInt() })
    }

    /**
     * Both lambdas run on every read, so used and total follow snapshot changes without any
     * caching.
     */
    class Resource<T : Number> internal constructor(private val usedOf: () -> T, private val totalOf: () -> T) {
        val used: T get() = usedOf()
        val total: T get() = totalOf()
    }
}

/** The ship's three defense layers. */
class ItemDefenses internal constructor(val shield: ItemDefense, val armor: ItemDefense, val structure: ItemDefense) {
    /** Effective HP against the incoming pattern (uniform if none). */
    val ehp: Double get() = shield.ehp + armor.ehp + structure.ehp
}

/** One defense layer: hit points and resonances. */
class ItemDefense internal constructor(
    val hp: Double,
    val resonances: ValueByEnum<DamageType, Double>,
    private val pattern: ValueByEnum<DamageType, Double>?,
) {
    /**
     * A resonance is the fraction of damage taken, so a resonance of 0.3 means a 70% resist.
     */
    fun resist(damageType: DamageType): Double = 1 - resonances[damageType]

    val ehp: Double
        get() {
            // Damage taken per point dealt, weighted by the pattern. Example: hp 1000, every
            // resonance 0.5, uniform pattern: taken is 4 × 0.25 × 0.5 = 0.5, and ehp is 2000.
            val taken = DamageType.entries.sumOf { (pattern?.get(it) ?: 0.25) * resonances[it] }
            // A zero taken value, with all resonances 0, gives infinite EHP instead of a division
            // by zero.
            return if (taken > 0) hp / taken else Double.POSITIVE_INFINITY
        }
}

/** The snapshot list behind a read-only list. */
internal fun <T> List<T>.edit() = this as MutableList<T>
