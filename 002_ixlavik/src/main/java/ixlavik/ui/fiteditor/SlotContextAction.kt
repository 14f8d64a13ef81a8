/*
 * Builds the entries of a fit-editor slot's context menu and keyboard bindings: each
 * SlotContextAction pairs an optional label and icon, an enabled flag and zero or more key
 * shortcuts with a callback. The companion object holds factories for the standard slot
 * operations, which the editor combines per slot. Most factories only wrap caller-supplied
 * lambdas. Others do work when invoked: the clipboard ones exchange text with a Compose Clipboard,
 * addToCargo edits the fit through the undo/redo queue, and the paste, mutation and open-fit ones
 * read the global IxlavikContext. Actions with a null display name still carry shortcuts;
 * removeOneItem produces one when showInContextMenu is false.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.unit.dp

import compose.input.KeyShortcut
import compose.utils.getText
import compose.utils.setText

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.SubsystemType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.painterResource

import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.generated.resources.Mutaplasmid
import ixlavik.generated.resources.Res
import ixlavik.generated.resources.triangle
import ixlavik.ui.FitOpener

/**
 * A single slot operation; displayName may be null (see removeOneItem), and action runs with no
 * arguments, so every input it needs is captured when the factory builds it.
 */
class SlotContextAction(
    val displayName: String?,
    val enabled: Boolean = true,
    val icon: (@Composable () -> Unit)? = null,
    val shortcuts: Collection<KeyShortcut> = emptyList(),
    val action: () -> Unit,
) {
    /**
     * Convenience form for at most one shortcut: a non-null shortcut becomes a one-element list
     * and null becomes an empty list. Callers pick it by naming the argument shortcut instead of
     * shortcuts.
     */
    constructor(
        displayName: String?,
        enabled: Boolean = true,
        icon: (@Composable () -> Unit)? = null,
        shortcut: KeyShortcut?,
        action: () -> Unit,
    ) : this(displayName, enabled, icon, shortcut?.let { listOf(it) } ?: emptyList(), action)

    companion object {
        // A shared marker entry with an empty (not null) label, no shortcuts and a no-op action.
        val Separator = SlotContextAction("", shortcut = null, action = {})

        fun clear(
            action: () -> Unit,
        ): SlotContextAction = SlotContextAction(
            displayName = "Remove",
            icon = { Icon(Icons.Default.Clear, contentDescription = null) },
            shortcuts = FitEditorKeyShortcuts.clearSlot,
            action = action,
        )

        // Adapts an amount-based callback by always passing +1.
        fun addOneItem(
            addAmount: (amount: Int) -> Unit,
        ): SlotContextAction = SlotContextAction(
            displayName = "Add Another",
            icon = { Icon(Icons.Default.Add, contentDescription = null) },
            shortcuts = FitEditorKeyShortcuts.addOneItem,
            action = { addAmount(1) },
        )

        // Passes -1 to the same amount callback; when showInContextMenu is false only the label is
        // dropped and the Remove icon is still set, unlike the no-argument overload below.
        fun removeOneItem(
            addAmount: (amount: Int) -> Unit,
            enabled: Boolean = true,
            showInContextMenu: Boolean,
        ): SlotContextAction = SlotContextAction(
            displayName = if (showInContextMenu) "Remove One" else null,
            enabled = enabled,
            icon = { Icon(Icons.Default.Remove, contentDescription = null) },
            shortcuts = FitEditorKeyShortcuts.removeOneItem,
            action = { addAmount(-1) },
        )

        // Same label, icon and shortcuts as the amount-based overload, but the caller's lambda is
        // used directly as the action.
        fun addOneItem(
            addOne: () -> Unit,
        ): SlotContextAction = SlotContextAction(
            displayName = "Add Another",
            icon = { Icon(Icons.Default.Add, contentDescription = null) },
            shortcuts = FitEditorKeyShortcuts.addOneItem,
            action = addOne,
        )

        // Hides both label and icon when showInContextMenu is false, leaving an entry reachable
        // only through its shortcuts; enabled still applies either way.
        fun removeOneItem(
            removeOne: () -> Unit,
            enabled: Boolean = true,
            showInContextMenu: Boolean,
        ): SlotContextAction = SlotContextAction(
            displayName = if (showInContextMenu) "Remove One" else null,
            enabled = enabled,
            icon = if (showInContextMenu) {
                { Icon(Icons.Default.Remove, contentDescription = null) }
            } else {
                null
            },
            shortcuts = FitEditorKeyShortcuts.removeOneItem,
            action = removeOne,
        )

        // Keyboard-only toggle: no label or icon, bound to the toggleItemEnabled shortcut
        // collection.
        fun toggleEnabledState(
            action: () -> Unit,
        ): SlotContextAction = SlotContextAction(
            displayName = null,
            icon = null,
            shortcuts = FitEditorKeyShortcuts.toggleItemEnabled,
            action = action,
        )

        // Keyboard-only toggle bound to the toggleItemPrimaryState shortcut collection.
        fun togglePrimaryState(
            action: () -> Unit,
        ): SlotContextAction = SlotContextAction(
            displayName = null,
            icon = null,
            shortcuts = FitEditorKeyShortcuts.toggleItemPrimaryState,
            action = action,
        )

        // Keyboard-only toggle that goes through the single-shortcut constructor, so a null
        // toggleItemOnline would leave it with no shortcut at all.
        fun toggleOnlineState(
            action: () -> Unit,
        ): SlotContextAction = SlotContextAction(
            displayName = null,
            icon = null,
            shortcut = FitEditorKeyShortcuts.toggleItemOnline,
            action = action,
        )

        // Same pattern as toggleOnlineState, with the toggleItemOverheated shortcut.
        fun toggleOverloadState(
            action: () -> Unit,
        ): SlotContextAction = SlotContextAction(
            displayName = null,
            icon = null,
            shortcut = FitEditorKeyShortcuts.toggleItemOverheated,
            action = action,
        )

        // Draws the triangle drawable as-is for "up"; enabled lets callers grey it out, for
        // example when the slot cannot move further.
        fun moveSlotUp(enabled: Boolean, action: () -> Unit): SlotContextAction {
            return SlotContextAction(
                displayName = "Move up",
                enabled = enabled,
                icon = {
                    Image(
                        painter = painterResource(Res.drawable.triangle),
                        contentDescription = null,
                    )
                },
                shortcut = FitEditorKeyShortcuts.moveSlotUpKey,
                action = action,
            )
        }

        // Reuses the same triangle drawable but mirrors it vertically with scaleY = -1 so it
        // points down, and fixes its width at 16dp.
        fun moveSlotDown(enabled: Boolean, action: () -> Unit): SlotContextAction {
            return SlotContextAction(
                displayName = "Move down",
                enabled = enabled,
                icon = {
                    Image(
                        painter = painterResource(Res.drawable.triangle),
                        contentDescription = null,
                        modifier = Modifier
                            .width(16.dp)
                            .scale(scaleX = 1.0f, scaleY = -1.0f),
                    )
                },
                shortcut = FitEditorKeyShortcuts.moveSlotDownKey,
                action = action,
            )
        }

        // clipboardText is a lambda so the text is built when the action fires, not when the menu
        // is built.
        fun cutToClipboard(
            clipboard: Clipboard,
            clearAction: () -> Unit,
            clipboardText: () -> String,
        ): SlotContextAction {
            // The text is read and written before clearAction runs, so clipboardText still sees
            // the item in the slot; reversing the two calls would copy the state after removal.
            return SlotContextAction(
                displayName = "Cut",
                icon = { Icon(Icons.Default.Edit, contentDescription = null) },
                shortcut = FitEditorKeyShortcuts.cutItemToClipboard,
                action = {
                    clipboard.setText(clipboardText())
                    clearAction()
                },
            )
        }

        // Like cutToClipboard but leaves the slot untouched.
        fun copyToClipboard(
            clipboard: Clipboard,
            clipboardText: () -> String,
        ): SlotContextAction {
            return SlotContextAction(
                displayName = "Copy",
                icon = {
                    Icon(Icons.Default.Edit, contentDescription = null)
                },
                shortcut = FitEditorKeyShortcuts.copyItemToClipboard,
                action = {
                    clipboard.setText(clipboardText())
                },
            )
        }

        // Generic over T so each slot kind supplies its own parser and its own way of placing the
        // parsed value.
        fun <T> pasteFromClipboard(
            clipboard: Clipboard,
            itemFromClipboardText: (eveData: EveData, text: String) -> T?,
            pasteItem: (item: T) -> Unit,
        ): SlotContextAction {
            // Nothing happens when the clipboard has no text or when the parser returns null;
            // pasteItem only sees a successfully parsed value.
            return SlotContextAction(
                displayName = "Paste",
                icon = { Icon(Icons.Default.Edit, contentDescription = null) },
                shortcut = FitEditorKeyShortcuts.pasteItemFromClipboard,
                action = {
                    clipboard.getText()?.let { text ->
                        val itemType = itemFromClipboardText(IxlavikContext.eveData, text) ?: return@let
                        pasteItem(itemType)
                    }
                },
            )
        }

        // Variant for parsers that must suspend; the action itself returns at once and the work
        // runs in coroutineScope.
        @Suppress("AssignedValueIsNeverRead")
        fun <T> pasteFromClipboard(
            coroutineScope: CoroutineScope,
            clipboard: Clipboard,
            itemFromClipboardText: suspend (eveData: EveData, text: String) -> T?,
            pasteItem: (item: T) -> Unit,
        ): SlotContextAction {
            return SlotContextAction(
                displayName = "Paste",
                icon = { Icon(Icons.Default.Edit, contentDescription = null) },
                shortcut = FitEditorKeyShortcuts.pasteItemFromClipboard,
                action = {
                    coroutineScope.launch {
                        // Reading the clipboard and parsing both happen inside the launched
                        // coroutine, so a failed or null result again just skips pasteItem.
                        clipboard.getText()?.let { text ->
                            val itemType = itemFromClipboardText(IxlavikContext.eveData, text) ?: return@let
                            pasteItem(itemType)
                        }
                    }
                },
            )
        }

        // Cargo changes go through undoRedoQueue rather than editing fit directly, so the addition
        // can be undone.
        fun addToCargo(
            undoRedoQueue: FitEditorUndoRedoQueue,
            fit: Fit,
            itemType: EveItemType,
            amount: Int = 1,
        ): SlotContextAction {
            return SlotContextAction(
                displayName = "Add to Cargo",
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                shortcut = FitEditorKeyShortcuts.addToCargohold,
                action = {
                    // Add to the last cargo slot holding the same type, or to a new slot if there is none
                    val cargoItems = fit.cargohold.contents
                    val existingItemSlotIndex = cargoItems.indexOfLast { it.type == itemType }
                    val existingItem = if (existingItemSlotIndex == -1) {
                        null
                    } else {
                        cargoItems[existingItemSlotIndex]
                    }

                    val action = if (existingItem == null) {
                        addCargoItemAction(fit, itemType, amount)
                    } else {
                        setCargoAmountAction(fit, existingItemSlotIndex, existingItem.amount + amount)
                    }

                    action?.let { undoRedoQueue.performAndAppend(it) }
                },
            )
        }

        // Returns null for an item that already carries a mutation, so a type never gets both this
        // entry and editMutation.
        fun mutateItem(
            itemType: EveItemType,
            openMutationEditWindow: () -> Unit,
        ): SlotContextAction? {
            // For unmutated types the entry is still returned, but disabled when eveData lists no
            // mutaplasmids for the type.
            if (itemType.mutation != null) return null

            return SlotContextAction(
                displayName = "Mutate",
                enabled = IxlavikContext.eveData.mutaplasmidsMutating(itemType).isNotEmpty(),
                icon = {
                    Icon(
                        painter = painterResource(Res.drawable.Mutaplasmid),
                        contentDescription = null,
                    )
                },
                shortcut = FitEditorKeyShortcuts.mutate,
                action = openMutationEditWindow,
            )
        }

        // The counterpart of mutateItem: only mutated types get it, and it reuses the same mutate
        // shortcut and window callback.
        fun editMutation(
            itemType: EveItemType,
            openMutationEditWindow: () -> Unit,
        ): SlotContextAction? {
            if (itemType.mutation == null) return null

            return SlotContextAction(
                displayName = "Edit Mutation",
                icon = {
                    Icon(
                        painter = painterResource(Res.drawable.Mutaplasmid),
                        contentDescription = null,
                    )
                },
                shortcut = FitEditorKeyShortcuts.mutate,
                action = openMutationEditWindow,
            )
        }

        // Offered only for mutated types; the caller's action does the actual revert.
        fun revertToBase(
            itemType: EveItemType,
            action: () -> Unit,
        ): SlotContextAction? {
            if (itemType.mutation == null) return null

            return SlotContextAction(
                displayName = "Revert to Base",
                icon = { Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = null) },
                shortcut = FitEditorKeyShortcuts.revertToBase,
                action = action,
            )
        }

        // The label follows the item's runtime type, checked in order: a ModuleType with isRig
        // gives "Rig Info", other modules "Module Info", and any type not listed falls through to
        // "Item Info".
        fun showInfo(windowManager: IxlavikWindowManager, item: EveItem<*>): SlotContextAction {
            val type = item.type
            val title = (when (type) {
                is ModuleType -> if (type.isRig) "Rig" else "Module"
                is DroneType -> "Drone"
                is BoosterType -> "Booster"
                is ImplantType -> "Implant"
                is ChargeType -> "Charge"
                is SubsystemType -> "Subsystem"
                else -> "Item"
            }) + " Info"
            return SlotContextAction(
                displayName = title,
                icon = { Icon(Icons.Default.Info, contentDescription = null) },
                shortcut = FitEditorKeyShortcuts.itemInfo,
                action = {
                    windowManager.showItemInfoWindow(item)
                },
            )
        }

        // Has no shortcut, so it is reachable only from the menu; the dialog callback receives the
        // itemType captured here.
        fun editItemPriceOverride(
            itemType: EveItemType,
            enabled: Boolean,
            showPriceOverrideDialog: (itemType: EveItemType) -> Unit,
        ): SlotContextAction {
            return SlotContextAction(
                displayName = "Edit Price Override",
                enabled = enabled,
                icon = {
                    Icon(Icons.Default.Edit, contentDescription = null)
                },
                shortcut = null,
                action = { showPriceOverrideDialog(itemType) },
            )
        }

        // The fit handle is looked up in IxlavikContext.fits when the action fires, not when the
        // entry is built.
        fun openFit(fitOpener: FitOpener, fit: Fit): SlotContextAction {
            return SlotContextAction(
                displayName = "Open in Window",
                icon = { Icon(Icons.AutoMirrored.Default.OpenInNew, contentDescription = null) },
                shortcut = FitEditorKeyShortcuts.openRemoteEffectSource,
                action = {
                    val fitHandle = IxlavikContext.fits.handleOf(fit)
                    fitOpener.openFitInSecondaryWindow(fitHandle)
                },
            )
        }
    }
}
