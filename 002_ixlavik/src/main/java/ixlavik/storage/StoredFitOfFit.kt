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

/**
 * The stored form of the engine [fit], named [name]; other fits are referred to by the id
 * [fitIdOf] gives (effects from fits without one are left out). [skillSetId] is kept as given.
 */
fun storedFitOf(fit: Fit, name: String, skillSetId: Int?, fitIdOf: (Fit) -> Int?): StoredFit {
    fun rack(slotType: ModuleSlotType) = fit.modules.inRack(slotType).map { it?.let(::storedModule) }.dropLastWhile { it == null }
    fun remote(effects: List<ixlavik.fitting.RemoteEffect>) = effects.mapNotNull { effect ->
        fitIdOf(effect.source)?.let { StoredRemoteEffect(it, effect.enabled) }
    }
    val effects = fit.remoteEffects
    @Suppress("UNCHECKED_CAST")
    return StoredFit(
        name = name,
        shipTypeId = fit.ship.type.itemId,
        skillSetId = skillSetId,
        securityStatus = fit.ship.pilotSecurityStatus?.value,
        isFlagship = fit.isFlagship,
        tacticalMode = fit.tacticalMode?.let { StoredFit.StoredTacticalMode(it.type) },
        subsystems = fit.subsystemByKind?.let { byKind ->
            valueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem> { StoredFit.StoredSubsystem(byKind[it]?.type ?: return@let null) }
        },
        highSlotRack = rack(ModuleSlotType.HIGH) as List<StoredFit.StoredModule>,
        medSlotRack = rack(ModuleSlotType.MEDIUM) as List<StoredFit.StoredModule>,
        lowSlotRack = rack(ModuleSlotType.LOW) as List<StoredFit.StoredModule>,
        rigs = rack(ModuleSlotType.RIG) as List<StoredFit.StoredModule>,
        droneGroups = fit.drones.all.map { storedDroneGroup(it, it.active) },
        cargoItems = fit.cargohold.contents.map { StoredFit.StoredCargoItem(it.type.itemId, it.amount) },
        implants = fit.implants.fitted.map { StoredFit.StoredImplant(it.type.itemId, it.enabled) },
        boosters = fit.boosters.fitted.map { booster ->
            StoredFit.StoredBooster(booster.type.itemId, booster.enabled,
                booster.type.sideEffects.filter(booster::isSideEffectActive).map { it.penalizedAttribute.id })
        },
        environments = fit.environments.map { StoredFit.StoredEnvironment(it.type.itemId, it.enabled) },
        moduleEffects = effects.allModule.map { storedModule(it.module).copy(enabled = it.enabled && it.module.enabled) },
        droneEffects = effects.allDrone.map { storedDroneGroup(it.droneGroup, it.enabled && it.droneGroup.active) },
        commandEffects = remote(effects.command),
        hostileEffects = remote(effects.hostile),
        friendlyEffects = remote(effects.friendly),
        incomingDamageEffects = effects.incomingDamage.mapNotNull { effect ->
            when (effect) {
                is DamageEffect.ExactType -> StoredDamageEffect.PureDamage(effect.damageType, effect.damage)
                is DamageEffect.Ammo -> StoredDamageEffect.Ammo(effect.chargeType.itemId, effect.amount)
                is DamageEffect.Drone -> StoredDamageEffect.DroneGroup(effect.droneType.itemId, effect.amount)
                is DamageEffect.Fit -> fitIdOf(effect.source)?.let { StoredDamageEffect.Fit(it, effect.amount, effect.enabled) }
            }
        },
    )
}

private fun EveItemType.baseItemId() = mutation?.baseType?.itemId ?: itemId

private fun EveItemType.storedMutation() = mutation?.let { mutation ->
    StoredFit.StoredMutation(mutation.mutaplasmid.id, mutation.mutatedValues.map { (attribute, value) -> attribute.id to value })
}

private fun storedModule(module: Module) = StoredFit.StoredModule(
    itemId = module.type.baseItemId(),
    enabled = module.enabled,
    state = module.state,
    chargeId = module.loadedCharge?.type?.itemId,
    mutation = module.type.storedMutation(),
    extraAttributes = listOfNotNull(
        module.spoolupCycles?.let { SpoolupCyclesExtraAttribute(it.value) },
        module.adaptationCycles?.let { AdaptationCyclesExtraAttribute(it.value) },
    ),
)

private fun storedDroneGroup(droneGroup: DroneGroup, active: Boolean) = StoredFit.StoredDroneGroup(
    droneGroup.type.baseItemId(), droneGroup.size, active, droneGroup.type.storedMutation()
)
