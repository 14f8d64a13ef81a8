/*
 * Renders a dragged ship's grid cell as plain text showing only the ship type's name.
 */
package ixlavik.ui.tournaments

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.tournaments.Composition

internal class DraggedShipCellContent(val ship: Composition.Ship) :
		@Composable (GridScope.GridCellScope) -> Unit {

	@Composable
	override fun invoke(cellScope: GridScope.GridCellScope) {
		Text(ship.shipType.name)
	}
}
