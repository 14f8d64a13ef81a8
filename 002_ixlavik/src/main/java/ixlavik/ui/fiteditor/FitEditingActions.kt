package ixlavik.ui.fiteditor

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.Module

/** An undoable edit made of a block that makes it and one that undoes it. */
internal fun editAction(perform: ModificationScope.() -> Unit, revert: ModificationScope.() -> Unit) =
    object : FitEditingAction() {
        context(FitEditorUndoRedoContext)
        override fun ModificationScope.performEdit() = perform()

        context(FitEditorUndoRedoContext)
        override fun ModificationScope.revertEdit() = revert()
    }

/** Sets a value from [old] to [new] with [set]; null when nothing changes. */
internal fun <T> changeAction(old: T, new: T, set: ModificationScope.(T) -> Unit) =
    if (old == new) null else editAction({ set(new) }, { set(old) })

/** Replaces [old] by [new] (either may be null: an empty slot); null when nothing changes. */
internal fun <T : Any> replacementAction(old: T?, new: T?, remove: ModificationScope.(T) -> Unit, add: ModificationScope.(T) -> Unit) =
    if (old == new) null else editAction({ old?.let { remove(it) }; new?.let { add(it) } }, { new?.let { remove(it) }; old?.let { add(it) } })

/** What a module, drone or cargo slot holds, in that order. */
internal data class ModuleSlot(val type: ModuleType, val state: Module.State? = null, val charge: ChargeType? = null, val enabled: Boolean = true)
internal data class DroneSlot(val type: DroneType, val size: Int, val active: Boolean = true)
internal data class CargoSlot(val type: EveItemType, val amount: Int)

/** What an implant or booster slot holds; [sideEffects] are the active booster side effects. */
internal data class EnhancementSlot(val type: EveItemType, val enabled: Boolean = true, val sideEffects: Set<Int> = emptySet())

internal val Module.slot get() = ModuleSlot(type, state, loadedCharge?.type, enabled)

/** Puts [new] (or nothing) into the module slot. */
internal fun moduleAction(fit: Fit, slotType: ModuleSlotType, index: Int, new: ModuleSlot?) = replacementAction(
    fit.modules.inRack(slotType)[index]?.slot, new,
    remove = { removeModule(fit, slotType, index) },
    add = {
        val module = fitModule(fit, it.type, index)
        it.state?.let { state -> setState(module, state) }
        it.charge?.let { charge -> if (it.type.canLoadCharge(charge)) setCharge(module, charge) }
        if (!it.enabled) setEnabled(module, false)
    }
)

/** Changes something (e.g. the state) of the module in the slot from [old] to [new]. */
internal fun <T> moduleChangeAction(fit: Fit, slotType: ModuleSlotType, index: Int, old: T, new: T, set: ModificationScope.(Module, T) -> Unit) =
    changeAction(old, new) { set(fit.modules.inRack(slotType)[index]!!, it) }

/** Swaps the module slots [index1] and [index2]. */
internal fun swapModulesAction(fit: Fit, slotType: ModuleSlotType, index1: Int, index2: Int): FitEditorUndoRedoAction {
    val swap: ModificationScope.() -> Unit = {
        rearrangeModules(fit, slotType) { if (it == index1) index2 else if (it == index2) index1 else it }
    }
    return editAction(swap, swap)
}

/** Puts [new] (or nothing) into drone slot [index] (maybe the one past the last). */
internal fun droneAction(fit: Fit, index: Int, new: DroneSlot?) = replacementAction(
    fit.drones.all.getOrNull(index)?.let { DroneSlot(it.type, it.size, it.active) }, new,
    remove = { removeDroneGroup(fit, fit.drones.all[index]) },
    add = { setActive(addDroneGroup(fit, it.type, it.size, index), it.active) }
)

/** Puts [new] (or nothing) into cargo slot [index] (maybe the one past the last). */
internal fun cargoAction(fit: Fit, index: Int, new: CargoSlot?) = replacementAction(
    fit.cargohold.contents.getOrNull(index)?.let { CargoSlot(it.type, it.amount) }, new,
    remove = { removeCargoItem(fit, fit.cargohold.contents[index]) },
    add = { addCargoItem(fit, it.type, it.amount, index) }
)

/** Adds [amount] items of [itemType] to a new cargo slot; null for a non-positive amount. */
fun addCargoItemAction(fit: Fit, itemType: EveItemType, amount: Int): FitEditorUndoRedoAction? =
    if (amount <= 0) null else cargoAction(fit, fit.cargohold.contents.size, CargoSlot(itemType, amount))

/** Sets the amount in cargo slot [slotIndex] (0 or less empties it); null when nothing changes. */
fun setCargoAmountAction(fit: Fit, slotIndex: Int, amount: Int): FitEditorUndoRedoAction? =
    if (amount <= 0) cargoAction(fit, slotIndex, null)
    else changeAction(fit.cargohold.contents[slotIndex].amount, amount) { setAmount(fit.cargohold.contents[slotIndex], it) }

internal val Booster.slot
    get() = EnhancementSlot(type, enabled, type.sideEffects.indices.filter { isSideEffectActive(type.sideEffects[it]) }.toSet())

/** Replaces the implant or booster [old] by [new] (either may be null). */
internal fun enhancementAction(fit: Fit, old: EnhancementSlot?, new: EnhancementSlot?) = replacementAction(
    old, new,
    remove = { slot ->
        when (slot.type) {
            is ImplantType -> removeImplant(fit, fit.implants.fitted.first { it.type == slot.type })
            else -> removeBooster(fit, fit.boosters.fitted.first { it.type == slot.type })
        }
    },
    add = { slot ->
        when (val type = slot.type) {
            is ImplantType -> fitImplant(fit, type).let { if (!slot.enabled) setEnabled(it, false) }
            is BoosterType -> fitBooster(fit, type).let { booster ->
                if (!slot.enabled) setEnabled(booster, false)
                type.sideEffects.forEachIndexed { i, sideEffect -> setSideEffectActive(booster, sideEffect, i in slot.sideEffects) }
            }
            else -> Unit
        }
    }
)
