package ixlavik.fitting

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.Snapshot
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DamageType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.utils.valueByEnum
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.ceil

/** Holds the fits and computes their attribute values; all changes go through [modify]. */
class FittingEngine(val eveData: EveData) {
    private val fitList = mutableStateListOf<Fit>()
    private val mutex = Mutex()

    val fits: List<Fit> get() = fitList

    /**
     * Runs [block] under a mutex and in one snapshot, then recomputes the fits it touched and the
     * fits that depend on them (sources first), so the UI sees the whole change at once.
     */
    suspend fun <T> modify(block: ModificationScope.() -> T): T = mutex.withLock {
        Snapshot.withMutableSnapshot {
            val scope = Scope()
            scope.block().also { recompute(scope.touched) }
        }
    }

    private fun recompute(touched: Set<Fit>) {
        val dirty = HashSet(touched)
        do {
            val dependents = fitList.filter { it !in dirty && it.sourceFits().any(dirty::contains) }
            dirty += dependents
        } while (dependents.isNotEmpty())
        val visited = HashSet<Fit>()
        fun visit(fit: Fit) {
            if (!visited.add(fit)) return
            for (source in fit.sourceFits()) visit(source)
            if (fit in dirty) fit.recompute()
        }
        fitList.forEach { visit(it) }
    }

    /** The changes that can be made to the fits, inside [modify]. */
    interface ModificationScope {
        fun newFit(shipType: ShipType, skillSet: SkillSet): Fit
        fun removeFit(fit: Fit)
        fun setSkillSet(fit: Fit, skillSet: SkillSet)
        fun setShipType(fit: Fit, shipType: ShipType)
        fun setTacticalMode(fit: Fit, type: TacticalModeType)
        fun setSubsystem(fit: Fit, type: SubsystemType)
        fun fitModule(fit: Fit, type: ModuleType, slotIndex: Int): Module
        fun removeModule(fit: Fit, slotType: ModuleSlotType, slotIndex: Int)

        /** Moves the module in slot i to slot [newOrder] (i). */
        fun rearrangeModules(fit: Fit, slotType: ModuleSlotType, newOrder: (Int) -> Int)
        fun setState(module: Module, state: Module.State)
        fun setCharge(module: Module, chargeType: ChargeType)
        fun removeCharge(module: Module)
        fun setSpoolupCycles(module: Module, cycles: Double)
        fun setAdaptationCycles(module: Module, cycles: Int)
        fun addDroneGroup(fit: Fit, type: DroneType, size: Int, index: Int = fit.drones.all.size): DroneGroup
        fun removeDroneGroup(fit: Fit, droneGroup: DroneGroup)
        fun setSize(droneGroup: DroneGroup, size: Int)
        fun setActive(droneGroup: DroneGroup, active: Boolean)
        fun addCargoItem(fit: Fit, type: EveItemType, amount: Int, index: Int = fit.cargohold.contents.size): CargoItem
        fun removeCargoItem(fit: Fit, cargoItem: CargoItem)
        fun setAmount(cargoItem: CargoItem, amount: Int)
        fun fitImplant(fit: Fit, type: ImplantType): Implant
        fun removeImplant(fit: Fit, implant: Implant)
        fun fitBooster(fit: Fit, type: BoosterType): Booster
        fun removeBooster(fit: Fit, booster: Booster)
        fun setSideEffectActive(booster: Booster, sideEffect: BoosterType.SideEffect, active: Boolean)
        fun addEnvironment(fit: Fit, type: EnvironmentType, index: Int = fit.environments.size): Environment
        fun removeEnvironment(fit: Fit, environment: Environment)

        /** Adds a projected module; null when the module type is not projected. */
        fun addModuleEffect(fit: Fit, type: ModuleType, index: Int = fit.remoteEffects.allModule.size): ModuleEffect?
        fun removeModuleEffect(fit: Fit, effect: ModuleEffect)
        fun addDroneEffect(fit: Fit, type: DroneType, size: Int, index: Int = fit.remoteEffects.allDrone.size): DroneEffect
        fun removeDroneEffect(fit: Fit, effect: DroneEffect)
        fun addCommandEffect(fit: Fit, source: Fit, index: Int = fit.remoteEffects.command.size): RemoteEffect
        fun removeCommandEffect(fit: Fit, effect: RemoteEffect)
        fun addHostileEffect(fit: Fit, source: Fit, index: Int = fit.remoteEffects.hostile.size): RemoteEffect
        fun removeHostileEffect(fit: Fit, effect: RemoteEffect)
        fun addFriendlyEffect(fit: Fit, source: Fit, index: Int = fit.remoteEffects.friendly.size): RemoteEffect
        fun removeFriendlyEffect(fit: Fit, effect: RemoteEffect)
        fun addDamageEffect(fit: Fit, damageType: DamageType, damage: Double, index: Int = fit.remoteEffects.incomingDamage.size): DamageEffect.ExactType
        fun addDamageEffect(fit: Fit, amount: Int, chargeType: ChargeType, index: Int = fit.remoteEffects.incomingDamage.size): DamageEffect.Ammo
        fun addDamageEffect(fit: Fit, amount: Int, droneType: DroneType, index: Int = fit.remoteEffects.incomingDamage.size): DamageEffect.Drone
        fun addDamageEffect(fit: Fit, amount: Int, source: Fit, index: Int = fit.remoteEffects.incomingDamage.size): DamageEffect.Fit
        fun removeDamageEffect(fit: Fit, effect: DamageEffect)
        fun setEnabled(module: Module, enabled: Boolean)
        fun setEnabled(implant: Implant, enabled: Boolean)
        fun setEnabled(booster: Booster, enabled: Boolean)
        fun setEnabled(environment: Environment, enabled: Boolean)
        fun setEnabled(effect: RemoteEffect, enabled: Boolean)
        fun setEnabled(effect: ModuleEffect, enabled: Boolean)
        fun setEnabled(effect: DroneEffect, enabled: Boolean)
        fun setEnabled(effect: DamageEffect, enabled: Boolean)
    }

    /** The scope of one [modify] call; it notes the fits it touches. */
    internal inner class Scope : ModificationScope {
        val touched = HashSet<Fit>()

        private fun <T> Fit.touch(value: T): T = value.also { touched += this }

        private inline fun Fit.change(block: () -> Unit) {
            block()
            touched += this
        }

        private fun <T, E : T> MutableList<T>.insert(fit: Fit, index: Int, element: E): E = fit.touch(element).also { add(index, it) }

        override fun newFit(shipType: ShipType, skillSet: SkillSet) =
            Fit(this@FittingEngine, shipType, skillSet).also { fitList += it; touched += it }

        override fun removeFit(fit: Fit) {
            fitList.remove(fit)
            for (other in fitList) with(other.remoteEffects) {
                val removed = listOf(commandList, hostileList, friendlyList).map { list -> list.removeAll { it.source == fit } } +
                    damageList.removeAll { it is DamageEffect.Fit && it.source == fit }
                if (true in removed) touched += other
            }
        }

        override fun setSkillSet(fit: Fit, skillSet: SkillSet) = fit.change { fit.skillSet = skillSet }

        override fun setShipType(fit: Fit, shipType: ShipType) {
            if (shipType == fit.ship.type) return
            val securityStatus = fit.ship.securityStatus
            fit.ship = Ship(fit, shipType).also { it.securityStatus = securityStatus }
            if (fit.tacticalMode?.type?.shipTypeId != shipType.itemId) fit.tacticalMode = null
            fit.subsystemByKind = fit.noSubsystems(shipType)
            touched += fit
        }

        override fun setTacticalMode(fit: Fit, type: TacticalModeType) = fit.change { fit.tacticalMode = TacticalMode(fit, type) }

        override fun setSubsystem(fit: Fit, type: SubsystemType) {
            val current = requireNotNull(fit.subsystemByKind) { "${fit.ship.type.name} uses no subsystems" }
            fit.subsystemByKind = valueByEnum { if (it == type.kind) Subsystem(fit, type) else current[it] }
            touched += fit
        }

        override fun fitModule(fit: Fit, type: ModuleType, slotIndex: Int): Module {
            val rack = fit.modules.racks.getValue(type.slotType)
            while (rack.size <= slotIndex) rack.add(null)
            return fit.touch(Module(fit, type, slotIndex)).also { rack[slotIndex] = it }
        }

        override fun removeModule(fit: Fit, slotType: ModuleSlotType, slotIndex: Int) {
            val rack = fit.modules.racks.getValue(slotType)
            if (slotIndex < rack.size) rack[slotIndex] = fit.touch(null)
        }

        override fun rearrangeModules(fit: Fit, slotType: ModuleSlotType, newOrder: (Int) -> Int) {
            val rack = fit.modules.racks.getValue(slotType)
            val moved = arrayOfNulls<Module>(maxOf(rack.size, rack.indices.maxOfOrNull { newOrder(it) + 1 } ?: 0))
            rack.forEachIndexed { index, module -> module?.let { moved[newOrder(index)] = it; it.slotIndex = newOrder(index) } }
            rack.clear()
            rack.addAll(moved)
            touched += fit
        }

        override fun setState(module: Module, state: Module.State) = module.fit.change {
            module.state = when {
                state > Module.State.ONLINE && !module.type.isActivable -> Module.State.ONLINE
                state == Module.State.OVERLOADED && !module.type.canBeOverloaded -> Module.State.ACTIVE
                else -> state
            }
        }

        override fun setCharge(module: Module, chargeType: ChargeType) = module.fit.change { module.loadedCharge = Charge(module, chargeType) }

        override fun removeCharge(module: Module) = module.fit.change { module.loadedCharge = null }

        override fun setSpoolupCycles(module: Module, cycles: Double) {
            val attributes = eveData.attributes
            val perCycle = attributes["damageMultiplierBonusPerCycle"]?.let(module::doubleOf) ?: 0.0
            val max = attributes["damageMultiplierBonusMax"]?.let(module::doubleOf) ?: 0.0
            val maxCycles = if (perCycle > 0) ceil(max / perCycle) else 0.0
            module.spoolupCycles?.state?.apply { base = cycles.coerceIn(0.0, maxCycles); value = base }
            touched += module.fit
        }

        override fun setAdaptationCycles(module: Module, cycles: Int) {
            module.adaptationCycles?.state?.apply { base = cycles.coerceAtLeast(0).toDouble(); value = base }
            touched += module.fit
        }

        override fun addDroneGroup(fit: Fit, type: DroneType, size: Int, index: Int) =
            fit.drones.list.insert(fit, index, DroneGroup(fit, type, size))

        override fun removeDroneGroup(fit: Fit, droneGroup: DroneGroup) = fit.change { fit.drones.list.remove(droneGroup) }

        override fun setSize(droneGroup: DroneGroup, size: Int) = droneGroup.fit.change { droneGroup.size = size }

        override fun setActive(droneGroup: DroneGroup, active: Boolean) = droneGroup.fit.change { droneGroup.active = active }

        override fun addCargoItem(fit: Fit, type: EveItemType, amount: Int, index: Int) =
            fit.cargohold.list.insert(fit, index, CargoItem(fit, type, amount))

        override fun removeCargoItem(fit: Fit, cargoItem: CargoItem) = fit.change { fit.cargohold.list.remove(cargoItem) }

        override fun setAmount(cargoItem: CargoItem, amount: Int) = cargoItem.fit.change { cargoItem.amount = amount }

        override fun fitImplant(fit: Fit, type: ImplantType): Implant {
            val list = fit.implants.list
            list.removeAll { it.type.slot == type.slot }
            return list.insert(fit, list.count { it.type.slot < type.slot }, Implant(fit, type))
        }

        override fun removeImplant(fit: Fit, implant: Implant) = fit.change { fit.implants.list.remove(implant) }

        override fun fitBooster(fit: Fit, type: BoosterType): Booster {
            val list = fit.boosters.list
            list.removeAll { it.type.slot == type.slot }
            return list.insert(fit, list.count { it.type.slot < type.slot }, Booster(fit, type))
        }

        override fun removeBooster(fit: Fit, booster: Booster) = fit.change { fit.boosters.list.remove(booster) }

        override fun setSideEffectActive(booster: Booster, sideEffect: BoosterType.SideEffect, active: Boolean) =
            booster.fit.change {
                booster.activeSideEffects = if (active) booster.activeSideEffects + sideEffect else booster.activeSideEffects - sideEffect
            }

        override fun addEnvironment(fit: Fit, type: EnvironmentType, index: Int) =
            fit.environmentList.insert(fit, index, Environment(fit, type))

        override fun removeEnvironment(fit: Fit, environment: Environment) = fit.change { fit.environmentList.remove(environment) }

        override fun addModuleEffect(fit: Fit, type: ModuleType, index: Int) =
            if (!type.isProjected) null else fit.remoteEffects.moduleList.insert(fit, index, ModuleEffect(fit, Module(fit, type, -1)))

        override fun removeModuleEffect(fit: Fit, effect: ModuleEffect) = fit.change { fit.remoteEffects.moduleList.remove(effect) }

        override fun addDroneEffect(fit: Fit, type: DroneType, size: Int, index: Int) =
            fit.remoteEffects.droneList.insert(fit, index, DroneEffect(fit, DroneGroup(fit, type, size)))

        override fun removeDroneEffect(fit: Fit, effect: DroneEffect) = fit.change { fit.remoteEffects.droneList.remove(effect) }

        override fun addCommandEffect(fit: Fit, source: Fit, index: Int) =
            fit.remoteEffects.commandList.insert(fit, index, RemoteEffect(source, fit))

        override fun removeCommandEffect(fit: Fit, effect: RemoteEffect) = fit.change { fit.remoteEffects.commandList.remove(effect) }

        override fun addHostileEffect(fit: Fit, source: Fit, index: Int) =
            fit.remoteEffects.hostileList.insert(fit, index, RemoteEffect(source, fit))

        override fun removeHostileEffect(fit: Fit, effect: RemoteEffect) = fit.change { fit.remoteEffects.hostileList.remove(effect) }

        override fun addFriendlyEffect(fit: Fit, source: Fit, index: Int) =
            fit.remoteEffects.friendlyList.insert(fit, index, RemoteEffect(source, fit))

        override fun removeFriendlyEffect(fit: Fit, effect: RemoteEffect) = fit.change { fit.remoteEffects.friendlyList.remove(effect) }

        override fun addDamageEffect(fit: Fit, damageType: DamageType, damage: Double, index: Int) =
            fit.remoteEffects.damageList.insert(fit, index, DamageEffect.ExactType(fit, damageType, damage))

        override fun addDamageEffect(fit: Fit, amount: Int, chargeType: ChargeType, index: Int) =
            fit.remoteEffects.damageList.insert(fit, index, DamageEffect.Ammo(fit, chargeType, amount))

        override fun addDamageEffect(fit: Fit, amount: Int, droneType: DroneType, index: Int) =
            fit.remoteEffects.damageList.insert(fit, index, DamageEffect.Drone(fit, droneType, amount))

        override fun addDamageEffect(fit: Fit, amount: Int, source: Fit, index: Int) =
            fit.remoteEffects.damageList.insert(fit, index, DamageEffect.Fit(fit, source, amount))

        override fun removeDamageEffect(fit: Fit, effect: DamageEffect) = fit.change { fit.remoteEffects.damageList.remove(effect) }

        override fun setEnabled(module: Module, enabled: Boolean) = module.fit.change { module.enabled = enabled }

        override fun setEnabled(implant: Implant, enabled: Boolean) = implant.fit.change { implant.enabled = enabled }

        override fun setEnabled(booster: Booster, enabled: Boolean) = booster.fit.change { booster.enabled = enabled }

        override fun setEnabled(environment: Environment, enabled: Boolean) = environment.fit.change { environment.enabled = enabled }

        override fun setEnabled(effect: RemoteEffect, enabled: Boolean) = effect.target.change { effect.enabled = enabled }

        override fun setEnabled(effect: ModuleEffect, enabled: Boolean) = effect.target.change { effect.enabled = enabled }

        override fun setEnabled(effect: DroneEffect, enabled: Boolean) = effect.target.change { effect.enabled = enabled }

        override fun setEnabled(effect: DamageEffect, enabled: Boolean) = effect.target.change { effect.enabled = enabled }
    }
}
