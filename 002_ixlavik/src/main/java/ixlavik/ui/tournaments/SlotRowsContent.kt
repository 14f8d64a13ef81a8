/*
 * Composes one grid row per visible composition slot: a ship row for an occupied slot and an empty
 * row otherwise. Each row reads its cost and illegality reason from state lists indexed by slot.
 * The slot index is provided as the local row index for the cells nested inside.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import compose.widgets.GridScope
import compose.widgets.localRowIndex
import ixlavik.tournaments.Composition

internal class SlotRowsContent(
	val composition: Composition,
	val selectionModel: CompositionShipsSelectionModel,
	val shipsCost: State<List<Int>?>,
	val shipsIllegalityReason: State<List<String?>>
) : @Composable (GridScope) -> Unit {

	@Composable
	override fun invoke(gridScope: GridScope) {
		val visibleSlotCount = composition.visibleSlotCount
		for (slot in 0..<visibleSlotCount) {
			// Remembered per composition, slot and selection model, so recompositions reuse the
			// same actions object.
			val cellActions =
				remember(composition, slot, selectionModel) {
					ShipSlotActions(
						composition,
						slot,
						selectionModel
					)
				}
			val ship: Composition.Ship? = composition[slot]
			CompositionLocalProvider(localRowIndex provides slot) {
				if (ship != null) {
					// Cost is null when the whole cost list is null. Otherwise both lists need an
					// entry for every visible slot.
					ShipSlotRow(
						scope = gridScope,
						composition = composition,
						row = slot,
						ship = ship,
						cost = shipsCost.value?.get(slot),
						illegalityReason = shipsIllegalityReason.value[slot],
						selectionModel = selectionModel,
						cellActions = cellActions,
					)
				} else {
					EmptyShipSlotRow(
						scope = gridScope,
						composition = composition,
						row = slot,
						selectionModel = selectionModel,
						cellActions = cellActions,
					)
				}
			}
		}
	}
}
