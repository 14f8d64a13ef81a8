/*
 * Owns the list of fits and is the single path for changing them. modify takes a mutex, clears the
 * touched set and runs the caller's block against a ModificationScope inside one mutable snapshot.
 * Each scope method does its write inside Fit.change, which adds the fit to touched. After the
 * block, recompute widens touched to every fit that depends on a touched one. It then recomputes
 * them sources first, and the snapshot applies all writes together. Helpers at the end insert,
 * remove and slot items in a fit's lists under change.
 */
package ixlavik.fitting

import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.Snapshot
import eve.data.*
import eve.data.utils.valueByEnum
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.ceil

/** Holds the fits and computes their attribute values; all changes go through [modify]. */
class FittingEngine(val eveData: EveData) {
    /**
     * Serialises modify calls, because touched is shared and cleared at the start of each one.
     */
    private val mutex = Mutex()

    /** Fits changed by the running [modify]. */
    internal val touched = HashSet<Fit>()

    val fits: List<Fit> = mutableStateListOf()

    /** Runs [block] under a mutex in one snapshot, then recomputes touched fits and their dependents. */
    suspend fun <T> modify(block: ModificationScope.() -> T): T = mutex.withLock {
        // Cleared first, so only this call's changes are recomputed.
        touched.clear()
        // Writes made in the mutable snapshot become visible to readers together when it returns.
        // recompute runs inside it, so no half-updated values are seen.
        Snapshot.withMutableSnapshot { scope.block().also { recompute() } }
    }

    private fun recompute() {
        do {
            // Repeats until no new fit depends on a touched one. Example: B's source is A and C's
            // is B; touching A marks B in the first pass and C in the second.
            val dependents = fits.filter { it !in touched && it.sourceFits().any(touched::contains) }
            touched += dependents
        } while (dependents.isNotEmpty())
        val visited = HashSet<Fit>()
        // Depth-first over sourceFits, so a touched fit recomputes only after its sources. visited
        // stops repeats and loops between fits.
        fun visit(fit: Fit) {
            if (!visited.add(fit)) return
            for (source in fit.sourceFits()) visit(source)
            if (fit in touched) fit.recompute()
        }
        // Starts from every fit, so an untouched fit still leads into touched sources.
        fits.forEach { visit(it) }
    }

    private val scope = object : ModificationScope {
        override fun newFit(shipType: ShipType, skillSet: SkillSet) =
            Fit(this@FittingEngine, shipType, skillSet).also { fit -> fit.change { fits.edit() += fit } }

        override fun removeFit(fit: Fit) {
            // The removed fit is not recomputed. Each other fit that lost an effect from it is
            // marked touched.
            fits.edit().remove(fit)
            for (other in fits) with(other.remoteEffects) {
                // map runs every removeAll before the check, so no list is skipped once one
                // returns true.
                val removed = listOf(command, hostile, friendly).map { list -> list.edit().removeAll { it.source == fit } } +
                    incomingDamage.edit().removeAll { it is DamageEffect.Fit && it.source == fit }
                if (true in removed) touched += other
            }
        }
    }

    /** The changes made inside [modify]; an `index` of -1 means at the end. */
    interface ModificationScope {
        fun newFit(shipType: ShipType, skillSet: SkillSet): Fit
        fun removeFit(fit: Fit)
        /**
         * Replaces the mode item, so its properties start over from the type's base values.
         */
        fun setTacticalMode(fit: Fit, type: TacticalModeType) = fit.change { fit.tacticalMode = TacticalMode(fit, type) }

        fun setSubsystem(fit: Fit, type: SubsystemType) = fit.change {
            // Throws for ships without subsystems. Kinds other than type.kind keep their current
            // subsystem.
            val current = requireNotNull(fit.subsystemByKind) { "${fit.ship.type.name} uses no subsystems" }
            fit.subsystemByKind = valueByEnum { if (it == type.kind) Subsystem(fit, type) else current[it] }
        }

        fun fitModule(fit: Fit, type: ModuleType, slotIndex: Int): Module {
            val rack = fit.modules.racks.getValue(type.slotType)
            // Pads with nulls up to slotIndex: slot 5 of an empty rack makes six entries. A module
            // already in that slot is replaced.
            while (rack.size <= slotIndex) rack.add(null)
            return Module(fit, type, slotIndex).also { fit.change { rack[slotIndex] = it } }
        }

        fun removeModule(fit: Fit, slotType: ModuleSlotType, slotIndex: Int) = fit.change {
            val rack = fit.modules.racks.getValue(slotType)
            // An index past the rack is ignored; otherwise the slot becomes a null hole and the
            // rack keeps its length.
            if (slotIndex < rack.size) rack[slotIndex] = null
        }

        /** Moves the module in slot i to slot [newOrder] (i). */
        fun rearrangeModules(fit: Fit, slotType: ModuleSlotType, newOrder: (Int) -> Int) = fit.change {
            val rack = fit.modules.racks.getValue(slotType)
            // The size covers both the old rack and the highest target: a rack of 3 with i -> 2 -
            // i stays size 3, reversed. If two modules map to one slot, the later one wins that
            // slot.
            val moved = arrayOfNulls<Module>(maxOf(rack.size, rack.indices.maxOfOrNull { newOrder(it) + 1 } ?: 0))
            // slotIndex is updated too, so each module matches its new position.
            rack.forEachIndexed { i, module -> module?.let { moved[newOrder(i)] = it; it.slotIndex = newOrder(i) } }
            rack.clear()
            rack.addAll(moved)
        }

        /** Caps the state at what the module supports. */
        fun setState(module: Module, state: Module.State) = module.fit.change {
            // Example: OVERLOADED on a type that cannot be activated becomes ONLINE; on one that
            // is activable but cannot overload it becomes ACTIVE.
            module.state = when {
                state > Module.State.ONLINE && !module.type.isActivable -> Module.State.ONLINE
                state == Module.State.OVERLOADED && !module.type.canBeOverloaded -> Module.State.ACTIVE
                else -> state
            }
        }

        /**
         * A new Charge replaces any loaded one.
         */
        fun setCharge(module: Module, chargeType: ChargeType) = module.fit.change { module.loadedCharge = Charge(module, chargeType) }
        fun removeCharge(module: Module) = module.fit.change { module.loadedCharge = null }

        /** Caps at the cycles that reach the highest bonus. */
        fun setSpoolupCycles(module: Module, cycles: Double) = module.fit.change {
            val perCycle = module.valueOf("damageMultiplierBonusPerCycle")
            // Example: 5 per cycle with a 50 maximum allows ceil(10) = 10 cycles. A per-cycle
            // bonus of zero or less caps at 0.
            val maxCycles = if (perCycle > 0) ceil(module.valueOf("damageMultiplierBonusMax") / perCycle) else 0.0
            // Does nothing for modules that do not spool up, where spoolupCycles is null.
            module.spoolupCycles?.state?.apply { base = cycles.coerceIn(0.0, maxCycles); value = base }
        }

        /** Caps at the cycles that shift the most resistance (60%). */
        fun setAdaptationCycles(module: Module, cycles: Int) = module.fit.change {
            // Example: a shift of 6 per cycle gives ceil(60 / 6) = 10 cycles. A zero shift caps at
            // 0.
            val maxCycles = module.valueOf("resistanceShiftAmount").let { if (it > 0) ceil(60 / it) else 0.0 }
            module.adaptationCycles?.state?.apply { base = cycles.toDouble().coerceIn(0.0, maxCycles); value = base }
        }

        /**
         * Any negative index appends; other indexes insert before that position.
         */
        fun addDroneGroup(fit: Fit, type: DroneType, size: Int, index: Int = -1) =
            fit.drones.all.insert(fit, index, DroneGroup(fit, type, size))
        fun removeDroneGroup(fit: Fit, droneGroup: DroneGroup) = fit.drones.all.discard(fit, droneGroup)
        fun setActive(droneGroup: DroneGroup, active: Boolean) = droneGroup.fit.change { droneGroup.active = active }

        fun addCargoItem(fit: Fit, type: EveItemType, amount: Int, index: Int = -1) =
            fit.cargohold.contents.insert(fit, index, CargoItem(fit, type, amount))
        fun removeCargoItem(fit: Fit, cargoItem: CargoItem) = fit.cargohold.contents.discard(fit, cargoItem)
        fun setAmount(cargoItem: CargoItem, amount: Int) = cargoItem.fit.change { cargoItem.amount = amount }

        /**
         * One implant per slot: fitting into a taken slot replaces the one there. Boosters work
         * the same way.
         */
        fun fitImplant(fit: Fit, type: ImplantType) = fit.implants.fitted.fitSlot(fit, Implant(fit, type)) { it.type.slot }
        fun removeImplant(fit: Fit, implant: Implant) = fit.implants.fitted.discard(fit, implant)

        fun fitBooster(fit: Fit, type: BoosterType) = fit.boosters.fitted.fitSlot(fit, Booster(fit, type)) { it.type.slot }
        fun removeBooster(fit: Fit, booster: Booster) = fit.boosters.fitted.discard(fit, booster)
        fun setSideEffectActive(booster: Booster, sideEffect: BoosterType.SideEffect, active: Boolean) = booster.fit.change {
            booster.activeSideEffects = if (active) booster.activeSideEffects + sideEffect else booster.activeSideEffects - sideEffect
        }

        fun addEnvironment(fit: Fit, type: EnvironmentType, index: Int = -1) =
            fit.environments.insert(fit, index, Environment(fit, type))
        fun removeEnvironment(fit: Fit, environment: Environment) = fit.environments.discard(fit, environment)

        /** Null when the type is not projected. */
        fun addModuleEffect(fit: Fit, type: ModuleType, index: Int = -1) =
            if (!type.isProjected) null else fit.remoteEffects.allModule.insert(fit, index, ModuleEffect(fit, Module(fit, type, -1)))
        fun removeModuleEffect(fit: Fit, effect: ModuleEffect) = fit.remoteEffects.allModule.discard(fit, effect)
        fun addDroneEffect(fit: Fit, type: DroneType, size: Int, index: Int = -1) =
            fit.remoteEffects.allDrone.insert(fit, index, DroneEffect(fit, DroneGroup(fit, type, size)))
        fun removeDroneEffect(fit: Fit, effect: DroneEffect) = fit.remoteEffects.allDrone.discard(fit, effect)

        fun addCommandEffect(fit: Fit, source: Fit, index: Int = -1) =
            fit.remoteEffects.command.insert(fit, index, RemoteEffect(source, fit))
        fun removeCommandEffect(fit: Fit, effect: RemoteEffect) = fit.remoteEffects.command.discard(fit, effect)
        fun addHostileEffect(fit: Fit, source: Fit, index: Int = -1) =
            fit.remoteEffects.hostile.insert(fit, index, RemoteEffect(source, fit))
        fun removeHostileEffect(fit: Fit, effect: RemoteEffect) = fit.remoteEffects.hostile.discard(fit, effect)
        fun addFriendlyEffect(fit: Fit, source: Fit, index: Int = -1) =
            fit.remoteEffects.friendly.insert(fit, index, RemoteEffect(source, fit))
        fun removeFriendlyEffect(fit: Fit, effect: RemoteEffect) = fit.remoteEffects.friendly.discard(fit, effect)

        fun addDamageEffect(fit: Fit, damageType: DamageType, damage: Double, index: Int = -1) =
            fit.remoteEffects.incomingDamage.insert(fit, index, DamageEffect.ExactType(fit, damageType, damage))
        fun addDamageEffect(fit: Fit, amount: Int, chargeType: ChargeType, index: Int = -1) =
            fit.remoteEffects.incomingDamage.insert(fit, index, DamageEffect.Ammo(fit, chargeType, amount))
        fun addDamageEffect(fit: Fit, amount: Int, droneType: DroneType, index: Int = -1) =
            fit.remoteEffects.incomingDamage.insert(fit, index, DamageEffect.Drone(fit, droneType, amount))
        /**
         * Scales the source fit's per-type DPS by amount. It also makes the source a dependency
         * through sourceFits, so later changes to the source recompute this fit.
         */
        fun addDamageEffect(fit: Fit, amount: Int, source: Fit, index: Int = -1) =
            fit.remoteEffects.incomingDamage.insert(fit, index, DamageEffect.Fit(fit, source, amount))
        fun removeDamageEffect(fit: Fit, effect: DamageEffect) = fit.remoteEffects.incomingDamage.discard(fit, effect)

        fun setEnabled(item: EveItem<*>, enabled: Boolean) = item.fit.change { item.enabled = enabled }
        /**
         * Touches the effect's target fit, whose incoming pattern or remote effects change.
         */
        fun setEnabled(effect: TargetEffect, enabled: Boolean) = effect.target.change { effect.enabled = enabled }
    }
}

/** Runs [block], noting this fit as touched. */
internal inline fun Fit.change(block: () -> Unit) {
    block()
    // touched belongs to the engine, so this marks the fit for the recompute at the end of the
    // running modify.
    engine.touched += this
}

/**
 * A negative index appends. The element is returned so callers get the new item.
 */
private fun <T, E : T> List<T>.insert(fit: Fit, index: Int, element: E): E =
    element.also { fit.change { edit().add(if (index < 0) size else index, it) } }

/**
 * Touches the fit even when the element was not in the list.
 */
private fun <T> List<T>.discard(fit: Fit, element: T) = fit.change { edit().remove(element) }

/** Puts [item] in its [slot], replacing the one there. */
private fun <T> List<T>.fitSlot(fit: Fit, item: T, slot: (T) -> Int): T {
    edit().removeAll { slot(it) == slot(item) }
    // Inserts after every item in a lower slot, so a list filled this way stays sorted by slot.
    // Example: slots 1, 3, 6 and a new slot 4 gives index 2.
    return insert(fit, count { slot(it) < slot(item) }, item)
}
