package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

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
import ixlavik.fitting.Module
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.FitOpener
import ixlavik.ui.Icons

/**
 * The fit editor's sections below the fit's own items: command fits, hostile effects, friendly
 * effects, incoming damage and environment. Fits opened from them use [fittingRules]; the
 * [controller]'s section selection keys focus the sections.
 */
@Composable
fun RemoteEffectSections(
    fit: Fit,
    undoRedoQueue: FitEditorUndoRedoQueue,
    fittingRules: TournamentRules.FittingRules,
    controller: FitEditorController,
) {
    val windowManager = LocalIxlavikWindowManager.current
    val fitOpener = object : FitOpener {
        override fun openFitInSecondaryWindow(fitHandle: FitHandle) = windowManager.openFitInSecondaryWindow(fitHandle, fittingRules)
    }
    val coroutineScope = rememberCoroutineScope()
    val perform = { action: FitEditorUndoRedoAction -> undoRedoQueue.performAndAppend(action); Unit }
    val fits = IxlavikContext.fits
    val otherFits = fits.handles.filter { it != fits.handleOf(fit) }
    val eveData = IxlavikContext.eveData
    val projectedTypes = remember { eveData.moduleTypes.filter { it.isProjected } + eveData.droneTypes }
    val damageSources = remember { DamageType.entries + eveData.chargeTypes.filter { it.primaryDamageType != null } + eveData.droneTypes }
    val name = { item: Any -> if (item is FitHandle) item.name else if (item is DamageType) "${item.displayName} damage" else item.toString() }
    val openFit = { source: Fit -> listOf(SlotContextAction.openFit(fitOpener, source)) }

    for (kind in RemoteFitEffectKind.entries) RemoteSection(controller.section(kind.title), kind.title) {
        kind.effects(fit).forEachIndexed { index, effect ->
            RemoteEffectRow(
                itemType = effect.source.ship.type,
                text = fits.handleOf(effect.source).name,
                enabled = effect.enabled,
                onEnabledChange = { perform(kind.enabledEdit(fit, index, it)) },
                onRemove = { perform(kind.removeEdit(fit, index)) },
                actions = openFit(effect.source),
            )
        }
        if (kind != RemoteFitEffectKind.COMMAND) {
            RemoteModuleEffectRows(fit, kind == RemoteFitEffectKind.HOSTILE, perform)
            RemoteDroneEffectRows(fit, kind == RemoteFitEffectKind.HOSTILE, perform)
        }
        val isCommand = kind == RemoteFitEffectKind.COMMAND
        RemoteItemSelector(if (isCommand) "Add fit" else "Add fit, module or drone", if (isCommand) otherFits else otherFits + projectedTypes, name) {
            when (it) {
                is FitHandle -> coroutineScope.launch { perform(kind.addEdit(fit, fits.engineFitOf(it))) }
                is ModuleType -> {
                    val index = fit.remoteEffects.allModule.size
                    perform(editAction({ addModuleEffect(fit, it, index) }, { removeModuleEffect(fit, fit.remoteEffects.allModule[index]) }))
                }
                is DroneType -> perform(DroneEffectReplacement(fit, null, RemoteDroneEffectInfo(it, 1, true, fit.remoteEffects.allDrone.size)))
            }
        }
    }

    RemoteSection(controller.incomingDamage, "Incoming Damage") {
        fit.remoteEffects.incomingDamage.forEachIndexed { index, effect ->
            val info = DamageEffectInfo.of(effect, index)
            val replaceBy = { added: DamageEffectInfo? -> perform(DamageEffectReplacement(fit, info, added)) }
            val source = (effect as? DamageEffect.Fit)?.source
            RemoteEffectRow(
                itemType = info.itemType ?: source?.ship?.type,
                text = name(info.damageType ?: info.itemType ?: info.fitHandleToLoad!!),
                enabled = effect.enabled,
                onEnabledChange = { replaceBy(info.copy(enabled = it)) },
                onRemove = { replaceBy(null) },
                actions = source?.let(openFit) ?: emptyList(),
            ) {
                if (info.damageType != null)
                    RemoteAmountField(info.damage) { replaceBy(info.copy(damage = it)) }
                else
                    RemoteAmountField(info.amount.toDouble()) { replaceBy(info.copy(amount = it.toInt())) }
            }
        }
        RemoteItemSelector("Add damage type, ammo, drone or fit", damageSources + otherFits, name) {
            val added = DamageEffectInfo(fit.remoteEffects.incomingDamage.size)
            perform(DamageEffectReplacement(fit, null, when (it) {
                is DamageType -> added.copy(damageType = it, damage = 100.0)
                is FitHandle -> added.copy(fitHandleToLoad = it)
                else -> added.copy(itemType = it as EveItemType)
            }))
        }
    }

    RemoteSection(controller.environmentEffects(), "Environment") {
        fit.environments.forEachIndexed { index, environment ->
            val type = environment.type
            RemoteEffectRow(
                itemType = type,
                text = type.name,
                enabled = environment.enabled,
                onEnabledChange = { perform(remoteEnabledEdit(it) { setEnabled(fit.environments[index], it) }) },
                onRemove = {
                    perform(editAction({ removeEnvironment(fit, fit.environments[index]) }, {
                        addEnvironment(fit, type, index).let { if (!environment.enabled) setEnabled(it, false) }
                    }))
                },
            )
        }
        RemoteItemSelector("Add environment", eveData.environmentTypes, name) {
            val index = fit.environments.size
            perform(editAction({ addEnvironment(fit, it, index) }, { removeEnvironment(fit, fit.environments[index]) }))
        }
    }
}

/** The [section] titled [title], whose selection focuses its first row. */
@Composable
private fun RemoteSection(section: Section, title: String, content: @Composable () -> Unit) =
    EditorSection(title, section) { firstRow -> Column(firstRow) { content() } }

/** Whether a projected module or drone type helps its target (remote repairs, logistic drones, ...). */
private fun EveItemType.isFriendlyEffect() = "Remote" in group.name || "Logistic" in group.name

/** The rows of the fit's projected module effects that are [hostile] or not. */
@Composable
private fun RemoteModuleEffectRows(fit: Fit, hostile: Boolean, perform: (FitEditorUndoRedoAction) -> Unit) {
    fit.remoteEffects.allModule.forEachIndexed { index, effect ->
        val type = effect.module.type
        val state = effect.module.state
        if (type.isFriendlyEffect() == hostile) return@forEachIndexed
        fun effectAt() = fit.remoteEffects.allModule[index]
        val next = when (state) {
            Module.State.ACTIVE -> if (type.canBeOverloaded) Module.State.OVERLOADED else Module.State.ONLINE
            Module.State.OVERLOADED -> Module.State.ONLINE
            else -> Module.State.ACTIVE
        }
        val cycleState = { perform(editAction({ setState(effectAt().module, next) }, { setState(effectAt().module, state) })) }
        RemoteEffectRow(
            itemType = type,
            text = type.name,
            enabled = effect.enabled,
            onEnabledChange = { perform(remoteEnabledEdit(it) { setEnabled(effectAt(), it) }) },
            onRemove = {
                perform(editAction({ removeModuleEffect(fit, effectAt()) }, {
                    addModuleEffect(fit, type, index)?.let {
                        setState(it.module, state)
                        if (!effect.enabled) setEnabled(it, false)
                    }
                }))
            },
            actions = listOf(SlotContextAction.togglePrimaryState(cycleState)),
        ) {
            Icons.ModuleState(state, Modifier.onMousePress { cycleState() })
        }
    }
}

/** The rows of the fit's drone effects that are [hostile] or not. */
@Composable
private fun RemoteDroneEffectRows(fit: Fit, hostile: Boolean, perform: (FitEditorUndoRedoAction) -> Unit) {
    fit.remoteEffects.allDrone.forEachIndexed { index, effect ->
        val info = RemoteDroneEffectInfo.of(effect, index)
        if (info.droneType.isFriendlyEffect() == hostile) return@forEachIndexed
        val replaceBy = { added: RemoteDroneEffectInfo? -> perform(DroneEffectReplacement(fit, info, added)) }
        val toggleActive = { replaceBy(info.copy(isActive = !info.isActive)) }
        val addAmount = { amount: Int -> replaceBy(info.copy(size = info.size + amount)) }
        RemoteEffectRow(
            itemType = info.droneType,
            text = info.droneType.name,
            enabled = effect.enabled,
            onEnabledChange = { perform(remoteEnabledEdit(it) { setEnabled(fit.remoteEffects.allDrone[index], it) }) },
            onRemove = { replaceBy(null) },
            actions = listOf(
                SlotContextAction.togglePrimaryState(toggleActive),
                SlotContextAction.addOneItem(addAmount = addAmount),
                SlotContextAction.removeOneItem(addAmount = addAmount, enabled = info.size > 1, showInContextMenu = true),
            ),
        ) {
            Icons.ItemEnabledState(info.isActive, Modifier.onMousePress { toggleActive() })
            RemoteAmountField(info.size.toDouble()) { replaceBy(info.copy(size = it.toInt())) }
        }
    }
}
