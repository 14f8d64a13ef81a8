/*
 * Suggests cargo for a fit and adds the items the user keeps to the cargo hold as one undoable
 * edit. The suggestions are charges the fitted modules can load, plus nanite repair paste when any
 * module can be overloaded. Amounts are computed once per fit. Each suggestion has an include or
 * exclude state in a snapshot map that the list rows toggle. The confirm button adds every
 * included item.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import eve.data.ChargeType
import eve.data.EveItemType

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.widgets.InnerDialog

/** Whether pack for battle adds a suggested item to the cargo. */
enum class SuggestedItemState { INCLUDE, EXCLUDE }

/** Pack for battle's cargo: [reloads] full loads of each charge per module, and paste for overloading. */
class PackForBattleConfiguration(val reloads: Int = 3, val naniteRepairPasteAmount: Int = 50)

/** Includes [item] when checked, excludes it otherwise. */
fun SnapshotStateMap<EveItemType, SuggestedItemState>.itemStateToggle(item: EveItemType): (Boolean) -> Unit =
    { this[item] = if (it) SuggestedItemState.INCLUDE else SuggestedItemState.EXCLUDE }

/** A dialog that adds the included suggested items (charges the modules load, paste for overloading) to the cargo. */
@Composable
fun PackForBattleDialog(
    fit: Fit,
    undoRedoQueue: FitEditorUndoRedoQueue,
    onDismiss: () -> Unit,
    configuration: PackForBattleConfiguration,
) {
    val amounts = remember(fit) {
        val eveData = IxlavikContext.eveData
        val modules = fit.modules.all
        buildMap<EveItemType, Int> {
            for (charge in eveData.chargeTypes) {
                // Charges without a positive volume are skipped, which keeps the division below
                // from dividing by zero.
                val volume = charge.valueOf(eveData.attributes.volume)?.takeIf { it > 0 } ?: continue
                // Each module that takes the charge adds its capacity divided by the volume,
                // rounded down, but at least 1. For example, two modules with capacity 10 and a
                // charge volume of 0.5 give 20 + 20 = 40 rounds, times 3 reloads = 120.
                val loads = modules.filter { it.type.canLoadCharge(charge) }
                    .sumOf { ((it.type.valueOf(eveData.attributes.capacity) ?: 0.0) / volume).toInt().coerceAtLeast(1) }
                if (loads > 0) this[charge] = loads * configuration.reloads
            }
            // Paste is suggested only if some module can be overloaded, and only if the paste type
            // exists in the data.
            if (modules.any { it.type.canBeOverloaded })
                eveData.cargoItemTypeOrNull("Nanite Repair Paste")?.let { this[it] = configuration.naniteRepairPasteAmount }
        }
    }
    val stateByItem = remember(fit) {
        val loaded = fit.modules.all.mapNotNull { it.loadedCharge?.type }
        mutableStateMapOf<EveItemType, SuggestedItemState>().apply {
            // Items that are not charges start included. Charges start included only if some
            // module currently has that charge loaded.
            for (item in amounts.keys) itemStateToggle(item)(item !is ChargeType || item in loaded)
        }
    }
    // Rows are rebuilt from a snapshot of the states on each composition, sorted by group name and
    // then by item name.
    val rows: List<Any> = stateByItem.toMap().entries.sortedWith(EntryKeyComparator(compareBy({ it.group.name }, { it.name })))
    val content = remember(rows) { SuggestedItemContent(rows, stateByItem) }
    // Recomputed on every toggle, so the confirm button is disabled once nothing is included.
    val included = amounts.filterKeys { stateByItem[it] == SuggestedItemState.INCLUDE }.toList()
    // Undo removes the last cargo entry once for each added item. This relies on every
    // addCargoItem call having appended exactly one entry at the end.
    InnerDialog(
        title = "Pack for Battle",
        confirmText = "Add to Cargo",
        confirmEnabled = included.isNotEmpty(),
        onConfirm = {
            undoRedoQueue.performAndAppend(editAction(
                { for ((type, amount) in included) addCargoItem(fit, type, amount) },
                { repeat(included.size) { removeCargoItem(fit, fit.cargohold.contents.last()) } },
            ))
            onDismiss()
        },
        onDismiss = onDismiss,
    ) {
        // Lazy lists have no intrinsic size for the dialog to measure
        LazyColumn(Modifier.size(400.dp, 360.dp)) {
            // Rows are keyed by item id, so a toggled row keeps its identity even though the row
            // list is rebuilt.
            items(
                count = rows.size,
                key = ItemKeyFunction({ ((it as Map.Entry<*, *>).key as EveItemType).itemId }, rows),
                contentType = ItemContentTypeFunction(NullContentType, rows),
            ) { content(this, it) }
        }
    }
}
