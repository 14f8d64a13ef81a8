/*
 * Converts an engine fit into a StoredFit, reading each part of the fit and replacing engine
 * objects with item type ids. Other fits are referred to through the fitIdOf callback, and any
 * remote effect or fit damage whose source gets no id is dropped with mapNotNull. The private
 * helpers split a mutated item type into its base id plus a StoredMutation; modules and drone
 * groups, both local and remote, use the same helpers. The enabled and active flags of remote
 * module and drone effects merge the effect's flag with the item's own.
 */
package ixlavik.storage

import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.SubsystemType
import eve.data.utils.valueByEnum
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.isFlagship
import ixlavik.storage.StoredFit.StoredDamageEffect
import ixlavik.storage.StoredFit.StoredRemoteEffect

/** The stored form of the engine [fit]; other fits are referred to by [fitIdOf] (effects of fits without an id are dropped). */
@Suppress("UNCHECKED_CAST")
fun storedFitOf(fit: Fit, name: String, skillSetId: Int?, fitIdOf: (Fit) -> Int?): StoredFit {
    // inRack yields one entry per slot, with null for an empty one; only trailing nulls are
    // dropped, so slots [A, null, B, null, null] are stored as [A, null, B] and B keeps its index.
    fun rack(slotType: ModuleSlotType) =
        fit.modules.inRack(slotType).map { it?.let(::storedModule) }.dropLastWhile { it == null } as List<StoredFit.StoredModule>
    // Effects whose source fit has no id are left out.
    fun remote(effects: List<ixlavik.fitting.RemoteEffect>) = effects.mapNotNull { effect ->
        fitIdOf(effect.source)?.let { StoredRemoteEffect(it, effect.enabled) }
    }
    val effects = fit.remoteEffects
    // Positional arguments must follow StoredFit's constructor order. For subsystems, if any kind
    // lacks a subsystem, return@let makes the whole subsystems value null. A remote module counts
    // as enabled only when both the effect and the module are enabled, and a remote drone group
    // only when the effect is enabled and the group is active.
    return StoredFit(
        name, fit.ship.type.itemId, skillSetId, fit.ship.pilotSecurityStatus?.value, fit.isFlagship,
        fit.tacticalMode?.let { StoredFit.StoredTacticalMode(it.type) },
        fit.subsystemByKind?.let { byKind ->
            valueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem> { StoredFit.StoredSubsystem(byKind[it]?.type ?: return@let null) }
        },
        rack(ModuleSlotType.HIGH), rack(ModuleSlotType.MEDIUM), rack(ModuleSlotType.LOW), rack(ModuleSlotType.RIG),
        fit.drones.all.map { storedDroneGroup(it, it.active) },
        fit.cargohold.contents.map { StoredFit.StoredCargoItem(it.type.itemId, it.amount) },
        fit.implants.fitted.map { StoredFit.StoredImplant(it.type.itemId, it.enabled) },
        fit.boosters.fitted.map { booster ->
            StoredFit.StoredBooster(booster.type.itemId, booster.enabled,
                booster.type.sideEffects.filter(booster::isSideEffectActive).map { it.penalizedAttribute.id })
        },
        fit.environments.map { StoredFit.StoredEnvironment(it.type.itemId, it.enabled) },
        effects.allModule.map { storedModule(it.module).copy(enabled = it.enabled && it.module.enabled) },
        effects.allDrone.map { storedDroneGroup(it.droneGroup, it.enabled && it.droneGroup.active) },
        remote(effects.command), remote(effects.hostile), remote(effects.friendly),
        effects.incomingDamage.mapNotNull { effect ->
            when (effect) {
                is DamageEffect.ExactType -> StoredDamageEffect.PureDamage(effect.damageType, effect.damage)
                is DamageEffect.Ammo -> StoredDamageEffect.Ammo(effect.chargeType.itemId, effect.amount)
                is DamageEffect.Drone -> StoredDamageEffect.DroneGroup(effect.droneType.itemId, effect.amount)
                is DamageEffect.Fit -> fitIdOf(effect.source)?.let { StoredDamageEffect.Fit(it, effect.amount, effect.enabled) }
            }
        },
    )
}

/**
 * A mutated type is stored by its base type's id, since the mutation is kept separately.
 */
private fun EveItemType.baseItemId() = mutation?.baseType?.itemId ?: itemId

/**
 * Null for an unmutated type; otherwise the mutaplasmid id and each mutated attribute's id with
 * its value.
 */
private fun EveItemType.storedMutation() = mutation?.let { mutation ->
    StoredFit.StoredMutation(mutation.mutaplasmid.id, mutation.mutatedValues.map { (attribute, value) -> attribute.id to value })
}

/**
 * Only the extra attributes the module has are kept, so a module without spool-up or adaptation
 * cycles stores an empty list.
 */
private fun storedModule(module: Module) = StoredFit.StoredModule(
    module.type.baseItemId(), module.enabled, module.state, module.loadedCharge?.type?.itemId, module.type.storedMutation(),
    listOfNotNull(
        module.spoolupCycles?.let { SpoolupCyclesExtraAttribute(it.value) },
        module.adaptationCycles?.let { AdaptationCyclesExtraAttribute(it.value) },
    ),
)

/**
 * active is passed in so that local groups can keep their own flag while remote drone effects
 * combine it with the effect's.
 */
private fun storedDroneGroup(droneGroup: DroneGroup, active: Boolean) = StoredFit.StoredDroneGroup(
    droneGroup.type.baseItemId(), droneGroup.size, active, droneGroup.type.storedMutation()
)
