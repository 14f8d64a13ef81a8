/*
 * Rebuilds engine fits from stored fits and keeps the saved list matching the engine. Loading runs
 * in two passes. First each stored fit's ship, modules, drones, cargo and other contents are built
 * inside one engine modification. Then, once every fit exists, effects that come from other fits
 * are applied, looked up in a map from fit id to engine fit. FitsContext holds a snapshot-state
 * list of handles and a map from engine fit to handle. Its add, delete and modify calls change the
 * engine, write each handle's stored fit back from the engine, and save the whole list under a
 * mutex.
 */
package ixlavik

import eve.data.Attribute
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleType
import eve.data.Mutaplasmid
import eve.data.SubsystemType
import eve.data.utils.ValueByEnum
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.fitting.SkillSet
import ixlavik.storage.AdaptationCyclesExtraAttribute
import ixlavik.storage.SpoolupCyclesExtraAttribute
import ixlavik.storage.StoredFit
import ixlavik.storage.readStoredFits
import ixlavik.storage.storedFitOf
import ixlavik.storage.writeStoredFits
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Any FitHandle passed to FitsContext must be a FitHandleImpl, or this cast throws
 * ClassCastException.
 */
private inline val FitHandle.impl: FitHandleImpl
    get() = this as FitHandleImpl

// Looks up an item type by id, reporting unknown ids instead of failing.
private inline fun <T : EveItemType> obtainItemType(itemTypeId: Int, itemTypeName: String, itemById: (Int) -> T?): T? {
    val itemType = itemById(itemTypeId)
    if (itemType == null) {
        System.err.println("Unknown $itemTypeName type id: $itemTypeId")
        // Returning null lets each caller stop with `?: return` or `?: continue`, so a bad id
        // drops only that one item and the rest of the fit still loads.
        return null
    }
    return itemType
}

/**
 * The skill set comes from skillSetId through IxlavikContext; a null id passes a null handle to
 * engineSkillSetOf. The whole fit is built inside one engine.modify call, and the result is null
 * when the ship type id is unknown.
 */
internal suspend fun StoredFit.loadSelfEffects(fittingEngine: FittingEngine): Fit? {
    val skillSetHandle = skillSetId?.let { IxlavikContext.skillSets.handleByIdOrNull(it.toInt()) }
    val skillSet = IxlavikContext.skillSets.engineSkillSetOf(skillSetHandle)
    val eveData = fittingEngine.eveData
    return fittingEngine.modify {
            buildFit(this@loadSelfEffects, eveData, skillSet, this@modify)
        }
}

internal suspend fun StoredFit.loadEffectsFromDependencyFits(
    fit: Fit,
    fittingEngine: FittingEngine,
    fitById: Map<Int, Fit>,
) {
    // Returns early so that no engine modification runs when the fit has nothing that can depend
    // on other fits. Non-fit incoming damage entries also count here, although only the
    // fit-sourced ones are applied in this pass.
    if (commandEffects.isEmpty() &&
            hostileEffects.isEmpty() &&
            friendlyEffects.isEmpty() &&
            incomingDamageEffects.isEmpty()) {
        return
    }
    fittingEngine.modify {
            applyDependencyEffects(this@loadEffectsFromDependencyFits, fitById, fit, this@modify)
        }
}

/**
 * The flag lives in the fit's extras map under "flagship"; a missing key or a non-Boolean value
 * reads as false.
 */
var Fit.isFlagship: Boolean
    get() = extras["flagship"] == true
    internal set(value) {
        extras["flagship"] = value
    }

private fun setTacticalMode(fit: Fit, eveData: EveData, scope: FittingEngine.ModificationScope, storedTacticalMode: StoredFit.StoredTacticalMode) {
    // With an unknown mode id the fit keeps whatever mode the engine gave it.
    val modeType = obtainItemType(storedTacticalMode.itemId, "tactical mode", eveData::tacticalModeTypeOrNull) ?: return
    scope.setTacticalMode(fit, modeType)
}

private fun setSubsystems(fit: Fit, eveData: EveData, scope: FittingEngine.ModificationScope,
                          subsystems: ValueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem>) {
    // Reads an entry for every subsystem kind, so the stored map needs a value for each kind; an
    // unknown id leaves that kind as the engine set it.
    for (key in SubsystemType.Kind.values()) {
        val subsystemType = obtainItemType(subsystems[key].itemId, "subsystem", eveData::subsystemTypeOrNull) ?: continue
        scope.setSubsystem(fit, subsystemType)
    }
}

private fun <T : EveItemType> mutatedWith(baseType: T, eveData: EveData, mutation: StoredFit.StoredMutation?,
                                          mutated: (T, Mutaplasmid, Map<Attribute<*>, Double>) -> T): T {
    // With no mutation the base type is used as is. Otherwise the stored attribute ids are turned
    // into Attribute objects before mutating; if an id repeats, associate keeps the last value.
    if (mutation == null) {
        return baseType
    }
    val mutaplasmid = eveData.mutaplasmid(mutation.mutaplasmidId)
    val attributeIdsAndValues = mutation.attributeIdsAndValues.associate {
        (attributeId, value) -> eveData.attributes[attributeId] to value
    }
    return mutated(baseType, mutaplasmid, attributeIdsAndValues)
}

private fun moduleType(storedModule: StoredFit.StoredModule, eveData: EveData): ModuleType? {
    val baseType = obtainItemType(storedModule.itemId, "module", eveData::moduleTypeOrNull) ?: return null
    // Unknown base ids give null, and the caller then skips the module.
    return mutatedWith(baseType, eveData, storedModule.mutation, ModuleType::mutated)
}

private fun configureFrom(fitModule: Module, scope: FittingEngine.ModificationScope,
                          eveData: EveData, module: StoredFit.StoredModule) {
    // An unknown charge id is logged and the module is still fitted, just without a charge.
    val chargeType = module.chargeId?.let { chargeTypeId ->
        eveData.chargeTypeOrNull(chargeTypeId).also { chargeType ->
            if (chargeType == null) {
                System.err.println("Unknown charge type id: $chargeTypeId")
            }
        }
    }
    // Enabled, state and charge are set before the extra attributes, which are applied last on top
    // of them.
    scope.setEnabled(fitModule, module.enabled)
    scope.setState(fitModule, module.state)
    if (chargeType != null) {
        scope.setCharge(fitModule, chargeType)
    }
    var extraAttributes = module.extraAttributes
    // A module that has spool-up or adaptation cycles but no stored value for them gets the MAX
    // value. For example, a module whose spoolupCycles is non-null and whose stored extras are
    // empty gets SpoolupCyclesExtraAttribute.MAX applied.
    if (fitModule.spoolupCycles != null) {
        if (extraAttributes.none { it is SpoolupCyclesExtraAttribute }) {
            extraAttributes = extraAttributes + SpoolupCyclesExtraAttribute.MAX
        }
    }
    if (fitModule.adaptationCycles != null) {
        if (extraAttributes.none { it is AdaptationCyclesExtraAttribute }) {
            extraAttributes = extraAttributes + AdaptationCyclesExtraAttribute.MAX
        }
    }
    for (extraAttribute in extraAttributes) {
        extraAttribute.applyTo(scope, fitModule)
    }
}

private fun addRack(
    fit: Fit, scope: FittingEngine.ModificationScope, eveData: EveData,
    modules: List<StoredFit.StoredModule?>) {
    // The list index is the slot position. Null entries are empty slots, but they still use up an
    // index, so a rack stored as [A, null, B] fits B at slot 2.
    modules.forEachIndexed { index, module ->
        if (module == null) {
            return@forEachIndexed
        }
        val baseType = moduleType(module, eveData) ?: return@forEachIndexed
        configureFrom(scope.fitModule(fit, baseType, index), scope, eveData, module)
    }
}

private fun droneType(storedDroneGroup: StoredFit.StoredDroneGroup, eveData: EveData): DroneType? {
    val baseType = obtainItemType(storedDroneGroup.itemId, "drone", eveData::droneTypeOrNull) ?: return null
    return mutatedWith(baseType, eveData, storedDroneGroup.mutation, DroneType::mutated)
}

private fun addDroneGroup(
    fit: Fit, scope: FittingEngine.ModificationScope, eveData: EveData,
    droneGroup: StoredFit.StoredDroneGroup
) {
    val baseType = droneType(droneGroup, eveData) ?: return
    // The stored size is the number of drones in the group; the active flag is set after the group
    // is added.
    val fitDroneGroup = scope.addDroneGroup(fit, baseType, droneGroup.size)
    scope.setActive(fitDroneGroup, droneGroup.active)
}

private fun addCargoItem(fit: Fit, eveData: EveData, scope: FittingEngine.ModificationScope, cargoItem: StoredFit.StoredCargoItem) {
    val itemType = obtainItemType(cargoItem.itemId, "cargo item", eveData::cargoItemTypeOrNull) ?: return
    scope.addCargoItem(fit, itemType, cargoItem.amount)
}

private fun addImplant(fit: Fit, eveData: EveData, scope: FittingEngine.ModificationScope, implant: StoredFit.StoredImplant) {
    // Implants are looked up through implantTypes.getOrNull rather than a dedicated lookup on
    // EveData.
    val implantType = obtainItemType(implant.itemId, "implant", eveData.implantTypes::getOrNull) ?: return
    val fitImplant = scope.fitImplant(fit, implantType)
    scope.setEnabled(fitImplant, implant.enabled)
}

private fun addBooster(fit: Fit, eveData: EveData, scope: FittingEngine.ModificationScope, booster: StoredFit.StoredBooster) {
    val boosterType = obtainItemType(booster.itemId, "booster", eveData::boosterTypeOrNull) ?: return
    val fitBooster = scope.fitBooster(fit, boosterType)
    scope.setEnabled(fitBooster, booster.enabled)
    // Iterates the side effects of the fitted type. Each one is active only if its penalized
    // attribute id is in the stored set; ids not in the set leave it inactive.
    for (sideEffect in fitBooster.type.sideEffects) {
        scope.setSideEffectActive(fitBooster, sideEffect,
                sideEffect.penalizedAttribute.id in booster.activeSideEffectPenalizedAttributeIds)
    }
}

private fun addEnvironment(fit: Fit, eveData: EveData, scope: FittingEngine.ModificationScope, environment: StoredFit.StoredEnvironment) {
    val envType = obtainItemType(environment.itemId, "environment", eveData::environmentTypeOrNull) ?: return
    val fitEnvironment = scope.addEnvironment(fit, envType)
    scope.setEnabled(fitEnvironment, environment.enabled)
}

private fun addModuleEffect(fit: Fit, scope: FittingEngine.ModificationScope, eveData: EveData,
                            module: StoredFit.StoredModule) {
    val baseType = moduleType(module, eveData) ?: return
    // The engine may refuse a module as a remote effect and return null; that module is then
    // skipped.
    val moduleEffect = scope.addModuleEffect(fit, baseType) ?: return
    configureFrom(moduleEffect.module, scope, eveData, module)
}

private fun addDroneEffect(fit: Fit, scope: FittingEngine.ModificationScope, eveData: EveData,
                           storedDroneGroup: StoredFit.StoredDroneGroup) {
    val baseType = droneType(storedDroneGroup, eveData) ?: return
    val droneEffect = scope.addDroneEffect(fit, baseType, storedDroneGroup.size)
    scope.setActive(droneEffect.droneGroup, storedDroneGroup.active)
}

private fun addNonFitIncomingDamageEffect(fit: Fit, scope: FittingEngine.ModificationScope,
                                          eveData: EveData, effect: StoredFit.StoredDamageEffect) {
    // Only effects with no source fit are added here, during the first pass. Fit-sourced damage
    // needs the other fit to exist already, so applyDependencyEffects adds it later.
    when (effect) {
        is StoredFit.StoredDamageEffect.PureDamage ->
            scope.addDamageEffect(fit, effect.damageType, effect.damage)
        is StoredFit.StoredDamageEffect.Ammo -> {
            val charge = obtainItemType(effect.chargeItemId, "charge", eveData::chargeTypeOrNull) ?: return
            scope.addDamageEffect(fit, effect.amount, charge)
        }
        is StoredFit.StoredDamageEffect.DroneGroup -> {
            val drone = obtainItemType(effect.droneItemId, "drone", eveData::droneTypeOrNull) ?: return
            scope.addDamageEffect(fit, effect.amount, drone)
        }
        is StoredFit.StoredDamageEffect.Fit -> Unit // handled elsewhere
    }
}

private fun buildFit(storedFit: StoredFit, eveData: EveData, skillSet: SkillSet,
                     scope: FittingEngine.ModificationScope): Fit? {
    // An unknown ship id makes the whole fit unloadable; the caller then keeps the handle with a
    // null fit.
    val shipType = obtainItemType(storedFit.shipTypeId, "ship", eveData::shipTypeOrNull) ?: return null

    val fit = scope.newFit(shipType, skillSet)

    // Security status is set only when the ship tracks one; a missing stored value becomes 0.0.
    if (fit.ship.pilotSecurityStatus != null) {
        fit.ship.setPilotSecurityStatus(scope, storedFit.securityStatus?.toDouble() ?: 0.0)
    }
    fit.isFlagship = storedFit.isFlagship
    // A stored mode or subsystem set is ignored when the ship type has no use for it.
    if (shipType.hasTacticalModes && storedFit.tacticalMode != null) {
        setTacticalMode(fit, eveData, scope, storedFit.tacticalMode)
    }
    if (shipType.usesSubsystems && storedFit.subsystems != null) {
        setSubsystems(fit, eveData, scope, storedFit.subsystems)
    }

    // Racks are filled in the order high, medium, low, then rigs. After the racks come drones,
    // cargo, implants, boosters, environments and remote module and drone effects.
    addRack(fit, scope, eveData, storedFit.highSlotRack)
    addRack(fit, scope, eveData, storedFit.medSlotRack)
    addRack(fit, scope, eveData, storedFit.lowSlotRack)
    addRack(fit, scope, eveData, storedFit.rigs)

    for (droneGroup in storedFit.droneGroups) {
        addDroneGroup(fit, scope, eveData, droneGroup)
    }

    for (cargoItem in storedFit.cargoItems) {
        addCargoItem(fit, eveData, scope, cargoItem)
    }

    for (implant in storedFit.implants) {
        addImplant(fit, eveData, scope, implant)
    }

    for (booster in storedFit.boosters) {
        addBooster(fit, eveData, scope, booster)
    }

    for (environment in storedFit.environments) {
        addEnvironment(fit, eveData, scope, environment)
    }

    for (module in storedFit.moduleEffects) {
        addModuleEffect(fit, scope, eveData, module)
    }

    for (droneGroup in storedFit.droneEffects) {
        addDroneEffect(fit, scope, eveData, droneGroup)
    }

    for (effect in storedFit.incomingDamageEffects) {
        addNonFitIncomingDamageEffect(fit, scope, eveData, effect)
    }

    return fit
}

private fun applyDependencyEffects(
    storedFit: StoredFit,
    fitById: Map<Int, Fit>,
    fit: Fit,
    scope: FittingEngine.ModificationScope,
) {
    // A source fit missing from fitById, because it was deleted or could not be loaded, is skipped
    // silently. The other effects still apply.
    for (storedCommandEffect in storedFit.commandEffects) {
        val commandingFit = fitById[storedCommandEffect.fitId] ?: continue
        val effect = scope.addCommandEffect(fit, commandingFit)
        scope.setEnabled(effect, storedCommandEffect.enabled)
    }
    for (storedHostileEffect in storedFit.hostileEffects) {
        val hostileFit = fitById[storedHostileEffect.fitId] ?: continue
        val effect = scope.addHostileEffect(fit, hostileFit)
        scope.setEnabled(effect, storedHostileEffect.enabled)
    }
    for (storedFriendlyEffect in storedFit.friendlyEffects) {
        val friendlyFit = fitById[storedFriendlyEffect.fitId] ?: continue
        val effect = scope.addFriendlyEffect(fit, friendlyFit)
        scope.setEnabled(effect, storedFriendlyEffect.enabled)
    }
    // The index passed to the engine is the entry's position in the full incomingDamageEffects
    // list, non-fit entries included. For example, a fit-sourced entry stored third is added with
    // index 2.
    storedFit.incomingDamageEffects.forEachIndexed { index, storedIncomingDamageEffect ->
        if (storedIncomingDamageEffect is StoredFit.StoredDamageEffect.Fit) {
            val damagingFit = fitById[storedIncomingDamageEffect.sourceFitId] ?: return@forEachIndexed
            val effect = scope.addDamageEffect(fit, storedIncomingDamageEffect.amount, damagingFit, index)
            scope.setEnabled(effect, storedIncomingDamageEffect.enabled)
        }
    }
}

/** A saved fit's handle; [fit] is null when its ship type is unknown. */
internal class FitHandleImpl(override val fitId: Int, storedFit: StoredFit, var fit: Fit?) : FitHandle {
    /**
     * Held in Compose state, so readers of name and shipTypeId see a new value whenever storedFit
     * is replaced.
     */
    override var storedFit: StoredFit by mutableStateOf(storedFit)
    override val name: String get() = storedFit.name
    override val shipTypeId: Int get() = storedFit.shipTypeId
}

/** The saved fits, kept in `fits.dat` in [ixlavikHome], and their engine fits. */
class FitsContext(eveData: EveData) {

    val engine = FittingEngine(eveData)
    /**
     * Snapshot-state list in saved order; it holds handles whose fit failed to load as well.
     */
    private val handleList = mutableStateListOf<FitHandleImpl>()
    /**
     * Only handles with a non-null engine fit have an entry here; it maps engine fits back to
     * saved fit ids when fits are written out.
     */
    private val handleByFit = mutableMapOf<Fit, FitHandleImpl>()
    /**
     * Keeps file writes from overlapping when several saves run at once.
     */
    private val mutex = Mutex()
    /**
     * Built again on each access, so it follows the current ixlavikHome.
     */
    private val file get() = File(ixlavikHome, "fits.dat")

    /** The saved fits, in saved order (snapshot state). */
    val handles: List<FitHandle> get() = handleList

    /**
     * Handles with no engine fit are left out, so effects from them are never applied.
     */
    private fun fitById() = handleList.mapNotNull { h -> h.fit?.let { h.fitId to it } }.toMap()

    /** Loads the saved fits into the engine, then their effects on each other. */
    internal suspend fun load() {
        // Every fit is built before any dependency effects, so a fit that references a fit later
        // in the file still finds it.
        val loaded = readStoredFits(file).map { (id, storedFit) -> FitHandleImpl(id, storedFit, storedFit.loadSelfEffects(engine)) }
        loaded.forEach { h -> h.fit?.let { handleByFit[it] = h } }
        // The handles must be in handleList before fitById() is called, because fitById() reads
        // that list.
        handleList.addAll(loaded)
        val fitById = fitById()
        for (h in loaded) h.storedFit.loadEffectsFromDependencyFits(h.fit ?: continue, engine, fitById)
    }

    /**
     * A linear search over the handle list; it returns null for an unknown id.
     */
    fun handleById(fitId: Int): FitHandle? = handleList.firstOrNull { it.fitId == fitId }

    /**
     * Throws for an engine fit that was never registered, including one whose handle has been
     * deleted.
     */
    fun handleOf(fit: Fit): FitHandle = handleByFit[fit] ?: error("No saved fit for $fit")

    /**
     * Throws when the handle's ship type was unknown at load time and so it has no engine fit.
     */
    suspend fun engineFitOf(handle: FitHandle): Fit = engineFitOfOrNull(handle) ?: error("Fit ${handle.name} can't be loaded")

    suspend fun engineFitOfOrNull(handle: FitHandle): Fit? = handle.impl.fit

    suspend fun add(storedFit: StoredFit): FitHandle = addAll(listOf(storedFit)).single()

    suspend fun addAll(storedFits: List<StoredFit>): List<FitHandle> {
        // The map is taken once before the loop, so fits added in the same batch can reference
        // only fits that already existed, not each other.
        val fitById = fitById()
        val added = storedFits.map { storedFit ->
            val fit = storedFit.loadSelfEffects(engine)?.also { storedFit.loadEffectsFromDependencyFits(it, engine, fitById) }
            // Ids are worked out per item after earlier items are added. With an existing maximum
            // of 7, a batch of two gets 8 and 9; an empty list starts at 1.
            val id = (handleList.maxOfOrNull { it.fitId } ?: 0) + 1
            // Kept as the engine has it (lists read from XML can't be serialized)
            val kept = fit?.let { storedFitOf(it, storedFit.name, storedFit.skillSetId) { other -> handleByFit[other]?.fitId } }
            // When the fit loaded, the stored data is rebuilt from the engine fit, with references
            // to other fits turned into their fit ids. When it did not load, the given stored fit
            // is kept as is.
            FitHandleImpl(id, kept ?: storedFit, fit).also { h ->
                fit?.let { handleByFit[it] = h }
                handleList.add(h)
            }
        }
        // Saves once for the whole batch, after all handles are added.
        save()
        return added
    }

    /** Deletes the fits; the engine drops the effects other fits have from them. */
    suspend fun delete(handles: Collection<FitHandle>) {
        // The handles are turned into a set, so a repeated handle is removed only once.
        val deleted = handles.map { it.impl }.toSet()
        modifyAndSave {
            // The map entries are removed inside the block, before modifyAndSave rewrites the
            // remaining fits. References to deleted fits then map to null, and the deleted handles
            // are no longer in the list to be rewritten.
            for (h in deleted) h.fit?.let { removeFit(it); handleByFit.remove(it) }
            handleList.removeAll(deleted)
        }
    }

    /** Modifies the engine with [block], then keeps every saved fit as the engine has it. */
    suspend fun <T> modifyAndSave(block: FittingEngine.ModificationScope.() -> T): T {
        // After the block runs, every handle with an engine fit is written again from the engine,
        // keeping its name and skill set id. Handles with no engine fit keep their old stored
        // data.
        val result = engine.modify(block)
        for (h in handleList) {
            h.storedFit = storedFitOf(h.fit ?: continue, h.name, h.storedFit.skillSetId) { handleByFit[it]?.fitId }
        }
        save()
        return result
    }

    private suspend fun save() {
        // The list is copied before the lock is taken; the write itself runs on the IO dispatcher
        // while holding the mutex.
        val fits = handleList.map { it.fitId to it.storedFit }
        mutex.withLock { withContext(Dispatchers.IO) { writeStoredFits(file, fits) } }
    }
}
