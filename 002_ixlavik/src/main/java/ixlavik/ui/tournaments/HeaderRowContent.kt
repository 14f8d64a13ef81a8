/*
 * Composes the composition grid's header row, labelling columns by index from 0 to 7 and leaving
 * the first two blank.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import compose.widgets.HeaderRowScope
import compose.widgets.TextCell
import ixlavik.tournaments.PointsCompositionRules
import ixlavik.tournaments.Tournament
import ixlavik.tournaments.isDoctrines

internal class HeaderRowContent(
	val scope: HeaderRowScope,
	val tournament: Tournament
) : @Composable () -> Unit {

	@Composable
	override fun invoke() {
		// Cells are addressed by their column index
		scope.EmptyCell(0)
		scope.EmptyCell(1)
		scope.TextCell(2, "Ship")
		// Doctrines tournaments leave column 3 blank. Otherwise the label depends on the rules
		// type.
		if (tournament.isDoctrines()) {
			scope.EmptyCell(3)
		} else {
			// Points composition rules get the label "Cost" and any other rules get "Points",
			// padded like the cost column.
			scope.TextCell(
				3,
				if (tournament.rules.compositionRules is PointsCompositionRules)
					"Cost"
				else
					"Points",
				modifier = COST_COLUMN_PADDING_MODIFIER
			)
		}
		scope.TextCell(4, "Fit")
		scope.TextCell(
			5,
			"EHP"
		)
		scope.TextCell(
			6,
			"Active Tank"
		)
		scope.TextCell(7, "DPS")
	}
}
