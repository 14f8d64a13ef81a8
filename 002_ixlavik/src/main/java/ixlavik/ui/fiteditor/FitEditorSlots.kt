/*
 * Builds the fit editor's sections for the fit's own contents, from the tactical mode down to the
 * cargo. SlotEditing carries the fit, the undo/redo queue, the fitting rules and the section
 * controller, and the section composables are its extensions. Each section lists its rows through
 * ListSection, which looks up the controller's Section by title and hands row 0 the modifier it
 * receives as first. A row turns every pick, toggle or clear into an undo/redo action built from
 * the fit, the slot index and the old and new values, then passes it to perform. The drone, cargo,
 * implant and booster lists end with a null row for adding items, and the item pools come from eve
 * data filtered by the rules.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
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
import ixlavik.LocalIxlavikWindowManager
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

/** What the rows of one fit editor edit with. */
internal class SlotEditing(
    val fit: Fit,
    val queue: FitEditorUndoRedoQueue,
    val rules: TournamentRules.FittingRules,
    val controller: FitEditorController,
    val showPriceOverride: (EveItemType) -> Unit,
    val mutate: (EveItem<*>) -> Unit,
) {
    /**
     * A getter, so the context is read again on each access.
     */
    val eveData get() = IxlavikContext.eveData

    /**
     * A null action is ignored. Any other action is run and appended to the history, which drops
     * undone actions.
     */
    fun perform(action: FitEditorUndoRedoAction?) { action?.let(queue::performAndAppend) }

    /** ←/→ (with [modifiers]): puts the previous/next of [types] in place of [type]. */
    fun stepActions(types: List<EveItemType>, type: EveItemType, replace: (EveItemType) -> Unit, vararg modifiers: KeyModifier) =
        listOf(-1 to Key.DirectionLeft, 1 to Key.DirectionRight).map { (step, key) ->
            SlotContextAction(displayName = null, shortcut = KeyShortcut(key, *modifiers)) {
                // Looks up the current type's index and adds the step. Example: with types [A, B,
                // C] and type B, ← picks A and → picks C. At either end, or for ← when the type is
                // not in the list, getOrNull yields null and nothing happens; for → when the type
                // is missing, indexOf gives -1 and the first type is picked.
                types.getOrNull(types.indexOf(type) + step)?.let(replace)
            }
        }
}

/** The editor's sections for the fit itself, from the tactical mode down to the cargo. */
@Composable
internal fun SlotEditing.LocalSections() {
    val shipType = fit.ship.type
    // One row, whose item may be null when no mode is set.
    if (shipType.hasTacticalModes) ListSection("Tactical Mode", listOf(fit.tacticalMode)) { _, mode, modifier ->
        ChoiceRow(mode, eveData.tacticalModeTypes(shipType).values.toList(), "No tactical mode", modifier, mode?.let { displayedTacticalModeEffect(fit, it) }) {
            setTacticalMode(fit, it as TacticalModeType)
        }
    }
    // One row per subsystem kind, in the kind's entry order. If subsystemByKind is null, every row
    // is empty.
    if (shipType.usesSubsystems) ListSection("Subsystems", SubsystemType.Kind.entries) { _, kind, modifier ->
        val subsystem = fit.subsystemByKind?.get(kind)
        // A kind with no subsystem types for this ship gets an empty option list.
        ChoiceRow(subsystem, eveData.subsystemTypes(shipType)[kind].orEmpty(), "No ${kind.name.lowercase()} subsystem", modifier, subsystem?.let { displayedSubsystemEffect(fit, it) }) {
            setSubsystem(fit, it as SubsystemType)
        }
    }
    ModuleSection(ModuleSlotType.HIGH, "High Slots")
    ModuleSection(ModuleSlotType.MEDIUM, "Medium Slots")
    ModuleSection(ModuleSlotType.LOW, "Low Slots")
    ModuleSection(ModuleSlotType.RIG, "Rigs")
    DroneSection()
    // Implants are filtered by the rules; boosters are offered unfiltered.
    EnhancementSection("Implants", eveData.implantTypes.all.filter(rules::isImplantLegal))
    EnhancementSection("Boosters", eveData.boosterTypes)
    CargoSection()
}

/**
 * The controller's section call creates the Section on first use and returns the same one
 * afterwards. The first modifier goes only to row 0, so selecting the section reaches the first
 * row.
 */
@Composable
private fun <T> SlotEditing.ListSection(title: String, items: List<T>, row: @Composable (index: Int, item: T, modifier: Modifier) -> Unit) =
    EditorSection(title, controller.section(title)) { first ->
        items.forEachIndexed { index, item -> row(index, item, if (index == 0) first else Modifier) }
    }

// A tactical mode or subsystem row
@Composable
private fun SlotEditing.ChoiceRow(
    item: EveItem<*>?, options: List<EveItemType>, emptyText: String, modifier: Modifier, effect: TextAndTooltip?,
    set: ModificationScope.(EveItemType) -> Unit,
) {
    // The old type is null for an empty row. The remove step is a no-op and the set lambda does
    // the add.
    val replace = { type: EveItemType -> perform(replacementAction(item?.type, type, remove = {}, add = set)) }
    // Only a filled row gets actions: item info plus the ←/→ steps through the options.
    val actions = item?.let { listOf(SlotContextAction.showInfo(LocalIxlavikWindowManager.current, it)) + stepActions(options, it.type, replace) }
    SlotRow(item?.type, item?.type?.name ?: emptyText, modifier, null, effect, actions.orEmpty(), { options.matching(it) }, replace)
}

// A row of [item] from [pool] (null: empty, paste only): its [actions], then every item's
@Composable
private fun SlotEditing.ItemRow(
    item: EveItem<*>?, text: String, modifier: Modifier, pool: List<EveItemType>, replace: (EveItemType) -> Unit, clear: () -> Unit,
    actions: List<SlotContextAction> = emptyList(), stateIcon: (@Composable () -> Unit)? = null, effect: TextAndTooltip? = null,
    inCargo: Boolean = false, mutable: Boolean = false,
) {
    val clipboard = LocalClipboard.current
    // Clipboard text is trimmed and matched against the pool by exact name, ignoring case. Text
    // that matches no pool type gives null.
    val paste = SlotContextAction.pasteFromClipboard(clipboard, { _, name -> pool.firstOrNull { it.name.equals(name.trim(), true) } }, replace)
    // An empty row offers only paste. A filled row gets clear, cut, copy, paste and a separator,
    // then optional entries (listOfNotNull drops nulls): add to cargo unless the row is in the
    // cargo, the mutation actions only when mutable and their factory returns one, info and price
    // override, and then ←/→ through the type's variations.
    val itemActions = if (item == null) listOf(paste) else item.type.let { type ->
        listOfNotNull(
            SlotContextAction.clear(clear),
            SlotContextAction.cutToClipboard(clipboard, clear) { type.name },
            SlotContextAction.copyToClipboard(clipboard) { type.name },
            paste,
            SlotContextAction.Separator,
            if (inCargo) null else SlotContextAction.addToCargo(queue, fit, type),
            SlotContextAction.mutateItem(type) { mutate(item) }?.takeIf { mutable },
            SlotContextAction.editMutation(type) { mutate(item) }?.takeIf { mutable },
            SlotContextAction.revertToBase(type) { replace(type.mutation!!.baseType) }?.takeIf { mutable },
            SlotContextAction.showInfo(LocalIxlavikWindowManager.current, item),
            SlotContextAction.editItemPriceOverride(type, enabled = true, showPriceOverride),
        ) + stepActions(eveData.variationsOf(type), type, replace)
    }
    // The caller's actions come before the item actions, so on a shared shortcut they win
    // SlotRow's first-match lookup.
    SlotRow(item?.type, text, modifier, stateIcon, effect, actions + itemActions, { pool.matching(it) }, replace)
}

/**
 * Example: an overloaded state put onto a type that cannot overload becomes ACTIVE if the type
 * activates, and ONLINE otherwise. ACTIVE on a non-activable type becomes ONLINE, and other states
 * pass through unchanged.
 */
private fun Module.State.coercedFor(type: ModuleType) = when {
    (this == OVERLOADED) && !type.canBeOverloaded -> if (type.isActivable) ACTIVE else ONLINE
    (this == ACTIVE) && !type.isActivable -> ONLINE
    else -> this
}

@Composable
private fun SlotEditing.ModuleSection(slotType: ModuleSlotType, title: String) {
    // Entries are null for empty slots. A rack with no slots produces no section at all.
    val rack = fit.modules.inRack(slotType)
    if (rack.isEmpty()) return
    val shipType = fit.ship.type
    // The pool is recomputed only when the slot type, rules, ship type or flagship status change.
    val moduleTypes = remember(slotType, rules, shipType, fit.isFlagship) {
        eveData.moduleTypes.filter { (it.slotType == slotType) && rules.isModuleLegal(it, shipType, fit.isFlagship) }
    }
    ListSection(title, rack) { index, module, modifier ->
        val charges = module?.type?.let { type ->
            remember(type, rules) { eveData.chargeTypes.filter { type.canLoadCharge(it) && rules.isChargeLegal(it, type) } }
        }.orEmpty()
        val charge = module?.loadedCharge?.type
        // The action records the old and the new charge, and a null new charge is applied as a
        // removal.
        fun changeCharge(new: ChargeType?) = perform(moduleChangeAction(fit, slotType, index, charge, new) { m, c ->
            if (c == null) removeCharge(m) else setCharge(m, c)
        })
        // Does nothing for an empty slot. The target state is coerced to the module's type before
        // the action is built.
        fun changeState(new: Module.State) = module?.let {
            perform(moduleChangeAction(fit, slotType, index, it.state, new.coercedFor(it.type)) { m, s -> setState(m, s) })
        }
        // The pool mixes modules and charges, so the picked type decides what changes. A charge
        // only swaps the charge. A module replaces the slot and keeps the coerced state, the
        // charge and the enabled flag, which defaults to true for an empty slot. Other types are
        // ignored.
        val replace = { type: EveItemType ->
            when (type) {
                is ChargeType -> changeCharge(type)
                is ModuleType -> perform(moduleAction(fit, slotType, index,
                    ModuleSlot(type, module?.state?.coercedFor(type), charge, module?.enabled ?: true)))
                else -> Unit
            }
        }
        // States at or above ACTIVE in Module.State's order go back to ONLINE, and the others go
        // to ACTIVE.
        val togglePrimary = { module?.let { changeState(if (it.state >= ACTIVE) ONLINE else ACTIVE) }; Unit }
        // The text is the module name with any charge shown in angle brackets, or "Empty <slot>
        // slot". Move up and move down are enabled only inside the rack's bounds, and "Remove
        // Charge" and the Shift+←/→ charge steps exist only when a charge is loaded.
        ItemRow(
            module,
            module?.let { it.type.name + (charge?.let { c -> "  ⟨${c.name}⟩" } ?: "") } ?: "Empty ${slotType.name.lowercase()} slot",
            modifier, moduleTypes + charges, replace,
            clear = { perform(moduleAction(fit, slotType, index, null)) },
            actions = if (module == null) emptyList() else listOfNotNull(
                SlotContextAction.togglePrimaryState(togglePrimary),
                SlotContextAction.toggleOnlineState { changeState(if (module.state == OFFLINE) ONLINE else OFFLINE) },
                SlotContextAction.toggleOverloadState { changeState(if (module.state == OVERLOADED) ACTIVE else OVERLOADED) },
                SlotContextAction.moveSlotUp(index > 0) { perform(swapModulesAction(fit, slotType, index, index - 1)) },
                SlotContextAction.moveSlotDown(index < rack.lastIndex) { perform(swapModulesAction(fit, slotType, index, index + 1)) },
                charge?.let { SlotContextAction("Remove Charge", shortcut = null) { changeCharge(null) } },
            ) + charge?.let { stepActions(charges, it, replace, KeyModifier.Shift) }.orEmpty(),  // Shift+←/→ step the charge
            stateIcon = module?.let { { Icons.ModuleState(it.state, Modifier.onMousePress { togglePrimary() }) } },
            mutable = true,
        )
    }
}

@Composable
private fun SlotEditing.DroneSection() {
    // The pool is recomputed only when the rules change.
    val pool = remember(rules) { eveData.droneTypes.filter(rules::isDroneLegal) }
    // The trailing null row is where new drones are added.
    ListSection("Drones", fit.drones.all + null) { index, group, modifier ->
        fun set(new: DroneSlot?) = perform(droneAction(fit, index, new))
        // The group size never drops below 1. Example: size 1 with amount -1 stays 1, while size 3
        // with amount +1 becomes 4. The type and the active flag are kept.
        val addAmount: (Int) -> Unit = { amount -> group?.let { set(DroneSlot(it.type, (it.size + amount).coerceAtLeast(1), it.active)) } }
        val toggle = { group?.let { set(DroneSlot(it.type, it.size, !it.active)) }; Unit }
        // Replacing keeps the group's size and active flag. A new group in the add row starts at
        // size 1 and active. The cast assumes the pool holds only drone types.
        ItemRow(
            group, group?.let { "${it.size}x ${it.type.name}" } ?: "Add drones", modifier, pool,
            replace = { set(DroneSlot(it as DroneType, group?.size ?: 1, group?.active ?: true)) },
            clear = { set(null) },
            actions = if (group == null) emptyList() else listOf(
                SlotContextAction.addOneItem(addAmount = addAmount),
                SlotContextAction.removeOneItem(addAmount = addAmount, enabled = group.size > 1, showInContextMenu = true),
                SlotContextAction.togglePrimaryState(toggle),
            ),
            stateIcon = group?.let { { Icons.ItemEnabledState(it.active, Modifier.onMousePress { toggle() }) } },
            mutable = true,
        )
    }
}

@Composable
private fun SlotEditing.CargoSection() {
    val pool = remember(rules) { eveData.cargoItemTypes.filter(rules::isCargoItemLegal) }
    // The trailing null row is where new cargo items are added.
    ListSection("Cargo", fit.cargohold.contents + null) { index, item, modifier ->
        fun setAmount(amount: Int) = perform(setCargoAmountAction(fit, index, amount))
        // The add row adds one unit of the picked type. A filled row swaps the type and keeps the
        // amount. Clear sets the amount to 0. Remove-one is enabled only above 1, so that action
        // never empties the slot, and it is not listed in the context menu.
        ItemRow(
            item, item?.let { "${it.amount}x ${it.type.name}" } ?: "Add to cargo", modifier, pool,
            replace = { perform(if (item == null) addCargoItemAction(fit, it, 1) else cargoAction(fit, index, CargoSlot(it, item.amount))) },
            clear = { setAmount(0) },
            actions = if (item == null) emptyList() else listOf(
                SlotContextAction.addOneItem(addOne = { setAmount(item.amount + 1) }),
                SlotContextAction.removeOneItem(removeOne = { setAmount(item.amount - 1) }, enabled = item.amount > 1, showInContextMenu = false),
            ),
            inCargo = true,
        )
    }
}

@Composable
private fun SlotEditing.EnhancementSection(title: String, pool: List<EveItemType>) {
    // Any title other than "Implants" shows the boosters.
    val items = if (title == "Implants") fit.implants.fitted else fit.boosters.fitted
    ListSection(title, items + null) { _, item, modifier ->
        val booster = item as? Booster
        // The enabled flag comes from the implant or the booster, and is true for the empty row.
        val enabled = (item as? Implant)?.enabled ?: booster?.enabled ?: true
        // A booster supplies its own slot. An implant gets a new slot built from its type and
        // enabled flag, and the empty row gets null.
        val old = booster?.slot ?: item?.let { EnhancementSlot(it.type, enabled) }
        // Looks up the fitted item by type when the action runs, not when the row is built, since
        // undo and redo replace engine items. first throws if no fitted item has that type.
        fun find(type: EveItemType) = (fit.implants.fitted + fit.boosters.fitted).first { it.type == type }
        // The cast assumes every type here is an implant or a booster type.
        val slotOf = { t: EveItemType -> (t as? ImplantType)?.slot ?: (t as BoosterType).slot }
        val toggle = {
            perform(item?.let {
                // The lookup happens inside the edit, so each perform or revert finds the item
                // that is fitted at that moment.
                changeAction(enabled, !enabled) { value ->
                    val found = find(it.type)
                    if (found is Implant) setEnabled(found, value) else setEnabled(found as Booster, value)
                }
            })
        }
        // The placeholder text is "Add implant" or "Add booster", made by dropping the title's
        // final "s".
        ItemRow(
            item, item?.type?.name ?: "Add ${title.lowercase().dropLast(1)}", modifier, pool,
            replace = { type ->
                val occupant = items.firstOrNull { slotOf(it.type) == slotOf(type) }?.type?.takeIf { it != item?.type }
                perform(enhancementAction(fit, occupant?.let { EnhancementSlot(it) } ?: old, EnhancementSlot(type)))
            },
            clear = { perform(enhancementAction(fit, old, null)) },
            actions = listOfNotNull(item?.let { SlotContextAction.toggleEnabledState(toggle) }),
            stateIcon = item?.let { { Icons.ItemEnabledState(enabled, Modifier.onMousePress { toggle() }) } },
            effect = booster?.let { displayedBoosterEffect(fit, it) },
        )
        // Each booster's side effects get an indented row of checkboxes under it.
        if (booster != null) Row(Modifier.padding(start = 56.dp)) {
            for (sideEffect in booster.type.sideEffects) {
                val active = booster.isSideEffectActive(sideEffect)
                // Toggling records the old and new flag, and it looks the booster up again by type
                // when the action runs.
                CheckmarkedRow(active, onCheckedChange = {
                    perform(changeAction(active, !active) { value -> setSideEffectActive(find(booster.type) as Booster, sideEffect, value) })
                }) {
                    // The label is the target attribute's display name, falling back to its name.
                    val attribute = sideEffect.modifier.targetAttribute
                    Text(attribute.displayName ?: attribute.name, Modifier.padding(end = IxlavikTheme.spacing.small), style = IxlavikTheme.textStyles.sideEffectWidget)
                }
            }
        }
    }
}
