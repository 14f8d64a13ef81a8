/*
 * Builds the fit editor's sections for command fits, hostile and friendly effects, incoming damage
 * and environments. Each section lists its current effects as rows and ends with a search field
 * that adds new ones. Every add, remove, toggle or replacement is queued on the receiver undo
 * queue as a pair of actions. The actions look effects up again by list index when they run, and
 * re-adds reinsert at that same index. A clipboard action replaces a source fit with a saved fit
 * whose name matches the pasted text.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard

import compose.input.onMousePress

import eve.data.DamageType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ModuleType

import kotlinx.coroutines.launch

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.Module
import ixlavik.fitting.RemoteEffect
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.FitOpener
import ixlavik.ui.Icons

/** The kinds of effects another fit has on a fit, with the engine's calls. */
private enum class RemoteFitEffectKind(
    val title: String,
    val effects: (Fit) -> List<RemoteEffect>,
    val add: ModificationScope.(Fit, Fit, Int) -> RemoteEffect,
    val remove: ModificationScope.(Fit, RemoteEffect) -> Unit,
) {
    /**
     * Each kind pairs its effect list with its add and remove calls. The Int passed to add is the
     * position to insert at, so undo can put an effect back where it was.
     */
    COMMAND("Command Fits", { it.remoteEffects.command }, ModificationScope::addCommandEffect, ModificationScope::removeCommandEffect),
    HOSTILE("Hostile Effects", { it.remoteEffects.hostile }, ModificationScope::addHostileEffect, ModificationScope::removeHostileEffect),
    FRIENDLY("Friendly Effects", { it.remoteEffects.friendly }, ModificationScope::addFriendlyEffect, ModificationScope::removeFriendlyEffect),
}

/** The fit editor's sections for command fits, hostile and friendly effects, incoming damage and environment. */
@Composable
fun RemoteEffectSections(
    fit: Fit,
    undoRedoQueue: FitEditorUndoRedoQueue,
    fittingRules: TournamentRules.FittingRules,
    controller: FitEditorController,
) = with(undoRedoQueue) {
    val windowManager = LocalIxlavikWindowManager.current
    // Binds this editor's fitting rules into every fit opened from these sections.
    val fitOpener = object : FitOpener {
        override fun openFitInSecondaryWindow(fitHandle: FitHandle) = windowManager.openFitInSecondaryWindow(fitHandle, fittingRules)
    }
    val coroutineScope = rememberCoroutineScope()
    val fits = IxlavikContext.fits
    val eveData = IxlavikContext.eveData
    // Offers other saved fits, excluding this fit and any fit whose ship type is missing from the
    // data.
    val otherFits = fits.handles.filter { it != fits.handleOf(fit) && eveData.shipTypeOrNull(it.shipTypeId) != null }
    // Remembered without a key, so these lists are built once for the lifetime of the composition.
    val projectedTypes = remember { eveData.moduleTypes.filter { it.isProjected } + eveData.droneTypes }
    val damageSources = remember { DamageType.entries + eveData.chargeTypes.filter { it.primaryDamageType != null } + eveData.droneTypes }
    // Fit handles show their names and damage types are suffixed with " damage"; everything else
    // uses toString.
    val name = { item: Any -> if (item is FitHandle) item.name else if (item is DamageType) "${item.displayName} damage" else item.toString() }
    val openFit = { source: Fit -> listOf(SlotContextAction.openFit(fitOpener, source)) }
    val clipboard = LocalClipboard.current
    // Pastes a saved fit by its name
    val pasteFit = { replace: (Fit) -> Unit ->
        SlotContextAction.pasteFromClipboard(coroutineScope, clipboard,
            { _, text -> fits.handles.firstOrNull { it.name == text.trim() }?.let { fits.engineFitOfOrNull(it) } }, replace)
    }

    // Builds one section per kind, in the enum's order.
    for (kind in RemoteFitEffectKind.entries) RemoteSection(controller, kind.title) {
        // The lambdas read kind.effects(fit)[index] when they run instead of using the captured
        // effect, so they act on whatever effect sits at that position when they are done or
        // undone.
        kind.effects(fit).forEachIndexed { index, effect ->
            val source = effect.source
            RemoteEffectRow(source.ship.type, fits.handleOf(source).name, effect.enabled, { setEnabled(kind.effects(fit)[index], it) },
                { kind.remove(this, fit, kind.effects(fit)[index]) }, { kind.add(this, fit, source, index) },
                openFit(source) + pasteFit { pasted ->
                    fun put(put: Fit): ModificationScope.() -> Unit = { kind.remove(this, fit, kind.effects(fit)[index]); kind.add(this, fit, put, index) }
                    // Pasting removes the effect at this index and adds the pasted fit in its
                    // place. Undo does the same with the original source.
                    performAndAppend(editAction(put(pasted), put(source)))
                })
        }
        // The command section offers only fits. Hostile and friendly sections also list and offer
        // projected modules and drones.
        val isCommand = kind == RemoteFitEffectKind.COMMAND
        if (!isCommand) ProjectedRows(fit, kind == RemoteFitEffectKind.HOSTILE)
        RemoteItemSelector(if (isCommand) "Add fit" else "Add fit, module or drone", if (isCommand) otherFits else otherFits + projectedTypes, name) {
            when (it) {
                is FitHandle -> coroutineScope.launch {
                    // The engine fit is fetched inside the coroutine, and the undo action is
                    // queued once it is available.
                    val source = fits.engineFitOf(it)
                    // The index is the list size, so the effect is appended, and undo removes
                    // whatever is at that index.
                    val index = kind.effects(fit).size
                    performAndAppend(editAction({ kind.add(this, fit, source, index) }, { kind.remove(this, fit, kind.effects(fit)[index]) }))
                }
                is ModuleType -> {
                    // Module effects share one list across hostile and friendly, so the index is
                    // taken from the full list.
                    val index = fit.remoteEffects.allModule.size
                    performAndAppend(editAction({ addModuleEffect(fit, it, index) }, { removeModuleEffect(fit, fit.remoteEffects.allModule[index]) }))
                }
                is DroneType -> performAndAppend(DroneEffectReplacement(fit, null, RemoteDroneEffectInfo(it, 1, true, fit.remoteEffects.allDrone.size)))
            }
        }
    }

    // Incoming damage rows come from DamageEffectInfo, which holds the damage type, item or fit
    // and its amount.
    RemoteSection(controller, "Incoming Damage") {
        fit.remoteEffects.incomingDamage.forEachIndexed { index, effect ->
            val info = DamageEffectInfo.of(effect, index)
            // An exact damage-type entry edits its damage value in the amount field; other entries
            // edit an item count.
            val exact = info.damageType != null
            val source = (effect as? DamageEffect.Fit)?.source
            // The name comes from the damage type, then the item type, then the fit to load; the
            // last one is asserted to be non-null.
            RemoteEffectRow(info.itemType ?: source?.ship?.type, name(info.damageType ?: info.itemType ?: info.fitHandleToLoad!!),
                effect.enabled, { setEnabled(fit.remoteEffects.incomingDamage[index], it) }, { info.removeFrom(this, fit) },
                { info.addTo(this, fit, source) }, source?.let(openFit) ?: emptyList()) {
                RemoteAmountField(if (exact) info.damage else info.amount.toDouble()) {
                    // A new value replaces the whole info as one undoable replacement. Non-exact
                    // amounts are truncated to Int.
                    performAndAppend(DamageEffectReplacement(fit, info, if (exact) info.copy(damage = it) else info.copy(amount = it.toInt())))
                }
            }
        }
        RemoteItemSelector("Add damage type, ammo, drone or fit", damageSources + otherFits, name) {
            // A new entry takes the next index. A plain damage type starts at 100.0 damage.
            val added = DamageEffectInfo(fit.remoteEffects.incomingDamage.size)
            performAndAppend(DamageEffectReplacement(fit, null, when (it) {
                is DamageType -> added.copy(damageType = it, damage = 100.0)
                is FitHandle -> added.copy(fitHandleToLoad = it)
                else -> added.copy(itemType = it as EveItemType)
            }))
        }
    }

    // Environment rows follow the same index-based add and remove pattern as the other sections.
    RemoteSection(controller, "Environment") {
        fit.environments.forEachIndexed { index, environment ->
            val type = environment.type
            RemoteEffectRow(type, type.name, environment.enabled, { setEnabled(fit.environments[index], it) },
                { removeEnvironment(fit, fit.environments[index]) }, { addEnvironment(fit, type, index) })
        }
        RemoteItemSelector("Add environment", eveData.environmentTypes, name) {
            // Appended at the end; undo removes the environment now at that index.
            val index = fit.environments.size
            performAndAppend(editAction({ addEnvironment(fit, it, index) }, { removeEnvironment(fit, fit.environments[index]) }))
        }
    }
}

/** The section titled [title]. */
@Composable
private fun RemoteSection(controller: FitEditorController, title: String, content: @Composable () -> Unit) =
    EditorSection(title, controller.section(title)) { firstRow -> Column(firstRow) { content() } }

/** The rows of the fit's projected modules and drones that are [hostile], or friendly (repairs, logistics). */
@Composable
private fun FitEditorUndoRedoQueue.ProjectedRows(fit: Fit, hostile: Boolean) {
    // An item counts as friendly when its group name contains "Remote" or "Logistic". For example,
    // a group named "Remote Armor Repairer" is shown in the friendly list because hostile is
    // false, and it is hidden from the hostile list.
    fun EveItemType.isShown() = ("Remote" in group.name || "Logistic" in group.name) != hostile
    fit.remoteEffects.allModule.forEachIndexed { index, effect ->
        val type = effect.module.type
        val state = effect.module.state
        if (!type.isShown()) return@forEachIndexed
        fun effectAt() = fit.remoteEffects.allModule[index]
        // The click cycle goes ACTIVE to OVERLOADED (or to ONLINE if the module cannot be
        // overloaded), OVERLOADED to ONLINE, and any other state to ACTIVE.
        val next = when (state) {
            Module.State.ACTIVE -> if (type.canBeOverloaded) Module.State.OVERLOADED else Module.State.ONLINE
            Module.State.OVERLOADED -> Module.State.ONLINE
            else -> Module.State.ACTIVE
        }
        // Undo restores the state captured in this composition.
        val cycleState: () -> Unit = { performAndAppend(editAction({ setState(effectAt().module, next) }, { setState(effectAt().module, state) })) }
        // Re-adding restores the module's earlier state, but only if the add returned an effect.
        RemoteEffectRow(type, type.name, effect.enabled, { setEnabled(effectAt(), it) }, { removeModuleEffect(fit, effectAt()) },
            { addModuleEffect(fit, type, index)?.let { setState(it.module, state) } }, listOf(SlotContextAction.togglePrimaryState(cycleState))) {
            Icons.ModuleState(state, Modifier.onMousePress { cycleState() })
        }
    }
    fit.remoteEffects.allDrone.forEachIndexed { index, effect ->
        val info = RemoteDroneEffectInfo.of(effect, index)
        if (!info.droneType.isShown()) return@forEachIndexed
        // Every drone change replaces the whole effect info, from this info to the new one, as one
        // undoable step.
        val replaceBy: (RemoteDroneEffectInfo?) -> Unit = { performAndAppend(DroneEffectReplacement(fit, info, it)) }
        val toggleActive = { replaceBy(info.copy(isActive = !info.isActive)) }
        // Drives the add-one and remove-one actions. Removing is disabled at size 1, so the
        // context menu never takes the group below one drone.
        val addAmount = { amount: Int -> replaceBy(info.copy(size = info.size + amount)) }
        fun effectAt() = fit.remoteEffects.allDrone[index]
        RemoteEffectRow(info.droneType, info.droneType.name, effect.enabled, { setEnabled(effectAt(), it) }, { removeDroneEffect(fit, effectAt()) },
            { setActive(addDroneEffect(fit, info.droneType, info.size, index).droneGroup, info.isActive) }, listOf(
                SlotContextAction.togglePrimaryState(toggleActive),
                SlotContextAction.addOneItem(addAmount = addAmount),
                SlotContextAction.removeOneItem(addAmount = addAmount, enabled = info.size > 1, showInContextMenu = true),
            )) {
            Icons.ItemEnabledState(info.isActive, Modifier.onMousePress { toggleActive() })
            // Typed amounts are truncated to Int.
            RemoteAmountField(info.size.toDouble()) { replaceBy(info.copy(size = it.toInt())) }
        }
    }
}
