package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.unit.dp
import androidx.compose.ui.input.key.Key
import compose.input.KeyModifier
import compose.input.KeyShortcut
import compose.input.onMousePress
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Booster
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.Implant
import ixlavik.fitting.Module
import ixlavik.fitting.Module.State.ACTIVE
import ixlavik.fitting.Module.State.OFFLINE
import ixlavik.fitting.Module.State.ONLINE
import ixlavik.fitting.Module.State.OVERLOADED
import ixlavik.isFlagship
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effectcolumn.displayedBoosterEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedSubsystemEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedTacticalModeEffect
import ixlavik.ui.widgets.CheckmarkedRow
import ixlavik.ui.widgets.TextAndTooltip

/**
 * What the rows of one fit editor edit with.
 */
internal class SlotEditing(
    val fit: Fit,
    val queue: FitEditorUndoRedoQueue,
    val rules: TournamentRules.FittingRules,
    val clipboard: Clipboard,
    val windowManager: IxlavikWindowManager,
    val showPriceOverride: (EveItemType) -> Unit,
    val mutate: (EveItem<*>) -> Unit,
) {
    val eveData get() = IxlavikContext.eveData

    fun perform(action: FitEditorUndoRedoAction?) {
        action?.let { queue.performAndAppend(it) }
    }

    /**
     * ←/→ (with [modifiers]): puts the previous/next of [types] in place of [type].
     */
    fun stepActions(types: List<EveItemType>, type: EveItemType, replace: (EveItemType) -> Unit, vararg modifiers: KeyModifier) =
        listOf(-1 to Key.DirectionLeft, 1 to Key.DirectionRight).map { (step, key) ->
            SlotContextAction(displayName = null, shortcut = KeyShortcut(key, *modifiers)) {
                types.getOrNull(types.indexOf(type) + step)?.let(replace)
            }
        }

    /**
     * The actions every slot holding [item] has (only paste for an empty slot): [pool] is what may
     * be pasted, by name.
     */
    fun itemActions(
        item: EveItem<*>?,
        pool: List<EveItemType>,
        replace: (EveItemType) -> Unit,
        clear: () -> Unit,
        inCargo: Boolean = false,
        mutable: Boolean = false,
    ): List<SlotContextAction> {
        val paste = SlotContextAction.pasteFromClipboard(
            clipboard,
            itemFromClipboardText = { _, text -> pool.firstOrNull { it.name.equals(text.trim(), ignoreCase = true) } },
            pasteItem = replace,
        )
        if (item == null) return listOf(paste)
        val type = item.type
        val mutation = if (mutable) listOfNotNull(
            SlotContextAction.mutateItem(type) { mutate(item) },
            SlotContextAction.editMutation(type) { mutate(item) },
            SlotContextAction.revertToBase(type) { replace(type.mutation!!.baseType) },
        ) else emptyList()
        return listOfNotNull(
            SlotContextAction.clear(clear),
            SlotContextAction.cutToClipboard(clipboard, clear) { type.name },
            SlotContextAction.copyToClipboard(clipboard) { type.name },
            paste,
            SlotContextAction.Separator,
            if (inCargo) null else SlotContextAction.addToCargo(queue, fit, type),
        ) + mutation + listOf(
            SlotContextAction.showInfo(windowManager, item),
            SlotContextAction.editItemPriceOverride(type, enabled = true, showPriceOverride),
        ) + stepActions(eveData.variationsOf(type), type, replace)
    }
}

/** An edit that sets something from [enabled] to its opposite. */
private fun toggleAction(enabled: Boolean, set: ModificationScope.(Boolean) -> Unit) =
    editAction({ set(!enabled) }, { set(enabled) })

private fun <T> Iterable<T>.modifierFor(index: Int, first: Modifier) = if (index == 0) first else Modifier

/**
 * The editor's sections for the fit itself, from the tactical mode down to the cargo.
 */
@Composable
internal fun SlotEditing.LocalSections(controller: FitEditorController) {
    val shipType = fit.ship.type
    if (shipType.hasTacticalModes) TacticalModeSection(controller.tacticalMode)
    if (shipType.usesSubsystems) SubsystemSection(controller.subsystems())
    ModuleSection(ModuleSlotType.HIGH, "High Slots", controller.highSlots)
    ModuleSection(ModuleSlotType.MEDIUM, "Medium Slots", controller.mediumSlots)
    ModuleSection(ModuleSlotType.LOW, "Low Slots", controller.lowSlots)
    ModuleSection(ModuleSlotType.RIG, "Rigs", controller.rigs)
    DroneSection(controller.drones)
    EnhancementSection("Implants", controller.implants, eveData.implantTypes.all.filter(rules::isImplantLegal))
    EnhancementSection("Boosters", controller.boosters, eveData.boosterTypes)
    CargoSection(controller.cargo())
}

/**
 * A row holding one of [options] (a tactical mode or a subsystem), which [set] puts in the fit.
 */
@Composable
private fun SlotEditing.ChoiceRow(
    item: EveItem<*>?,
    options: List<EveItemType>,
    emptyText: String,
    modifier: Modifier,
    effect: TextAndTooltip?,
    set: ModificationScope.(EveItemType) -> Unit,
) {
    val replace = { type: EveItemType -> perform(replacementAction(item?.type, type, remove = {}, add = set)) }
    SlotRow(
        itemType = item?.type,
        text = item?.type?.name ?: emptyText,
        modifier = modifier,
        effect = effect,
        actions = item?.let { listOf(SlotContextAction.showInfo(windowManager, it)) + stepActions(options, it.type, replace) }.orEmpty(),
        suggestions = { options.matching(it) },
        onPick = replace,
    )
}

@Composable
private fun SlotEditing.TacticalModeSection(section: Section) {
    val mode = fit.tacticalMode
    EditorSection("Tactical Mode", section) { first ->
        val modes = eveData.tacticalModeTypes(fit.ship.type).values.toList()
        ChoiceRow(mode, modes, "No tactical mode", first, mode?.let { displayedTacticalModeEffect(fit, it) }) {
            setTacticalMode(fit, it as TacticalModeType)
        }
    }
}

@Composable
private fun SlotEditing.SubsystemSection(section: Section) {
    val typesByKind = eveData.subsystemTypes(fit.ship.type)
    EditorSection("Subsystems", section) { first ->
        SubsystemType.Kind.entries.forEachIndexed { index, kind ->
            val subsystem = fit.subsystemByKind?.get(kind)
            val options = typesByKind[kind].orEmpty()
            val effect = subsystem?.let { displayedSubsystemEffect(fit, it) }
            ChoiceRow(subsystem, options, "No ${kind.name.lowercase()} subsystem", options.modifierFor(index, first), effect) {
                setSubsystem(fit, it as SubsystemType)
            }
        }
    }
}

/** [this] state, as close as [type] can be in it. */
private fun Module.State.coercedFor(type: ModuleType) = when {
    (this == OVERLOADED) && !type.canBeOverloaded -> if (type.isActivable) ACTIVE else ONLINE
    (this == ACTIVE) && !type.isActivable -> ONLINE
    else -> this
}

@Composable
private fun SlotEditing.ModuleSection(slotType: ModuleSlotType, title: String, section: Section) {
    val rack = fit.modules.inRack(slotType)
    if (rack.isEmpty()) return
    val shipType = fit.ship.type
    val moduleTypes = remember(slotType, rules, shipType, fit.isFlagship) {
        eveData.moduleTypes.filter { (it.slotType == slotType) && rules.isModuleLegal(it, shipType, fit.isFlagship) }
    }
    EditorSection(title, section) { first ->
        rack.forEachIndexed { index, module ->
            ModuleRow(slotType, index, module, rack.lastIndex, moduleTypes, rack.modifierFor(index, first))
        }
    }
}

@Composable
private fun SlotEditing.ModuleRow(
    slotType: ModuleSlotType,
    index: Int,
    module: Module?,
    lastIndex: Int,
    moduleTypes: List<ModuleType>,
    modifier: Modifier,
) {
    val charges = module?.type?.let { type ->
        remember(type, rules) { eveData.chargeTypes.filter { type.canLoadCharge(it) && rules.isChargeLegal(it, type) } }
    }.orEmpty()
    val charge = module?.loadedCharge?.type
    fun changeCharge(new: ChargeType?) = perform(moduleChangeAction(fit, slotType, index, charge, new) { m, c ->
        if (c == null) removeCharge(m) else setCharge(m, c)
    })
    fun changeState(new: Module.State) = module?.let {
        perform(moduleChangeAction(fit, slotType, index, it.state, new.coercedFor(it.type)) { m, s -> setState(m, s) })
    }
    val replace = { type: EveItemType ->
        when (type) {
            is ChargeType -> changeCharge(type)
            is ModuleType -> perform(moduleAction(fit, slotType, index,
                ModuleSlot(type, module?.state?.coercedFor(type), charge, module?.enabled ?: true)))
            else -> Unit
        }
    }
    val pool = moduleTypes + charges
    val togglePrimary = {
        module?.let { changeState(if ((it.state == ACTIVE) || (it.state == OVERLOADED)) ONLINE else ACTIVE) }
        Unit
    }
    val actions = if (module == null) itemActions(null, pool, replace, {}) else listOfNotNull(
        SlotContextAction.togglePrimaryState(togglePrimary),
        SlotContextAction.toggleOnlineState { changeState(if (module.state == OFFLINE) ONLINE else OFFLINE) },
        SlotContextAction.toggleOverloadState { changeState(if (module.state == OVERLOADED) ACTIVE else OVERLOADED) },
        SlotContextAction.moveSlotUp(index > 0) { perform(swapModulesAction(fit, slotType, index, index - 1)) },
        SlotContextAction.moveSlotDown(index < lastIndex) { perform(swapModulesAction(fit, slotType, index, index + 1)) },
        charge?.let { SlotContextAction("Remove Charge", shortcut = null) { changeCharge(null) } },
    ) + itemActions(module, pool, replace, clear = { perform(moduleAction(fit, slotType, index, null)) }, mutable = true) +
        (charge?.let { stepActions(charges, it, replace, KeyModifier.Shift) }.orEmpty())  // Shift+←/→ step the charge
    SlotRow(
        itemType = module?.type,
        text = module?.let { it.type.name + (charge?.let { c -> "  ⟨${c.name}⟩" } ?: "") } ?: "Empty ${slotType.name.lowercase()} slot",
        modifier = modifier,
        stateIcon = module?.let { { Icons.ModuleState(it.state, Modifier.onMousePress { togglePrimary() }) } },
        actions = actions,
        suggestions = { pool.matching(it) },
        onPick = replace,
    )
}

@Composable
private fun SlotEditing.DroneSection(section: Section) {
    val pool = remember(rules) { eveData.droneTypes.filter(rules::isDroneLegal) }
    val drones = fit.drones.all
    EditorSection("Drones", section) { first ->
        (drones + null).forEachIndexed { index, group ->
            fun set(new: DroneSlot?) = perform(droneAction(fit, index, new))
            val replace = { type: EveItemType -> set(DroneSlot(type as DroneType, group?.size ?: 1, group?.active ?: true)) }
            val addAmount: (Int) -> Unit = { amount -> group?.let { set(DroneSlot(it.type, (it.size + amount).coerceAtLeast(1), it.active)) } }
            val toggle = { group?.let { set(DroneSlot(it.type, it.size, !it.active)) }; Unit }
            SlotRow(
                itemType = group?.type,
                text = group?.let { "${it.size}x ${it.type.name}" } ?: "Add drones",
                modifier = drones.modifierFor(index, first),
                stateIcon = group?.let { { Icons.ItemEnabledState(it.active, Modifier.onMousePress { toggle() }) } },
                actions = (if (group == null) emptyList() else listOf(
                    SlotContextAction.addOneItem(addAmount = addAmount),
                    SlotContextAction.removeOneItem(addAmount = addAmount, enabled = group.size > 1, showInContextMenu = true),
                    SlotContextAction.togglePrimaryState(toggle),
                )) + itemActions(group, pool, replace, clear = { set(null) }, mutable = true),
                suggestions = { pool.matching(it) },
                onPick = replace,
            )
        }
    }
}

@Composable
private fun SlotEditing.CargoSection(section: Section) {
    val pool = remember(rules) { eveData.cargoItemTypes.filter(rules::isCargoItemLegal) }
    val contents = fit.cargohold.contents
    EditorSection("Cargo", section) { first ->
        (contents + null).forEachIndexed { index, item ->
            val replace = { type: EveItemType ->
                perform(if (item == null) addCargoItemAction(fit, type, 1) else cargoAction(fit, index, CargoSlot(type, item.amount)))
            }
            SlotRow(
                itemType = item?.type,
                text = item?.let { "${it.amount}x ${it.type.name}" } ?: "Add to cargo",
                modifier = contents.modifierFor(index, first),
                actions = (if (item == null) emptyList() else listOf(
                    SlotContextAction.addOneItem(addOne = { perform(setCargoAmountAction(fit, index, item.amount + 1)) }),
                    SlotContextAction.removeOneItem(
                        removeOne = { perform(setCargoAmountAction(fit, index, item.amount - 1)) },
                        enabled = item.amount > 1,
                        showInContextMenu = false,
                    ),
                )) + itemActions(item, pool, replace, clear = { perform(cargoAction(fit, index, null)) }, inCargo = true),
                suggestions = { pool.matching(it) },
                onPick = replace,
            )
        }
    }
}

/**
 * The implants or the boosters (with their side effects), whichever [pool] holds.
 */
@Composable
private fun SlotEditing.EnhancementSection(title: String, section: Section, pool: List<EveItemType>) {
    val items = if (title == "Implants") fit.implants.fitted else fit.boosters.fitted
    EditorSection(title, section) { first ->
        (items + null).forEachIndexed { index, item ->
            val booster = item as? Booster
            val enabled = (item as? Implant)?.enabled ?: booster?.enabled ?: true
            val old = booster?.slot ?: item?.let { EnhancementSlot(it.type, enabled) }
            fun find(type: EveItemType) = (fit.implants.fitted + fit.boosters.fitted).first { it.type == type }
            val replace = { type: EveItemType ->
                val slotOf = { t: EveItemType -> (t as? ImplantType)?.slot ?: (t as BoosterType).slot }
                val occupant = items.firstOrNull { slotOf(it.type) == slotOf(type) }?.type?.takeIf { it != item?.type }
                perform(enhancementAction(fit, occupant?.let { EnhancementSlot(it) } ?: old, EnhancementSlot(type)))
            }
            val toggle = {
                item?.let {
                    perform(toggleAction(enabled) { value ->
                        val found = find(it.type)
                        if (found is Implant) setEnabled(found, value) else setEnabled(found as Booster, value)
                    })
                }
                Unit
            }
            SlotRow(
                itemType = item?.type,
                text = item?.type?.name ?: "Add ${title.lowercase().dropLast(1)}",
                modifier = items.modifierFor(index, first),
                stateIcon = item?.let { { Icons.ItemEnabledState(enabled, Modifier.onMousePress { toggle() }) } },
                effect = booster?.let { displayedBoosterEffect(fit, it) },
                actions = listOfNotNull(item?.let { SlotContextAction.toggleEnabledState(toggle) }) +
                    itemActions(item, pool, replace, clear = { perform(enhancementAction(fit, old, null)) }),
                suggestions = { pool.matching(it) },
                onPick = replace,
            )
            if (booster != null) Row(Modifier.padding(start = 56.dp)) {
                for (sideEffect in booster.type.sideEffects) {
                    val active = booster.isSideEffectActive(sideEffect)
                    CheckmarkedRow(active, onCheckedChange = {
                        perform(toggleAction(active) { value ->
                            setSideEffectActive(find(booster.type) as Booster, sideEffect, value)
                        })
                    }) {
                        Text(
                            sideEffect.penalizedAttribute.displayName ?: sideEffect.penalizedAttribute.name,
                            style = IxlavikTheme.textStyles.sideEffectWidget,
                            modifier = Modifier.padding(end = IxlavikTheme.spacing.small),
                        )
                    }
                }
            }
        }
    }
}
