/*
 * Adds a "Shield" row by passing the defenses' shield values to ResistsRow, called from a grid row
 * scope.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import ixlavik.fitting.ItemDefenses

internal class ResistStatsShieldRow(
    private val defenses: ItemDefenses,
) {
    @Composable
    fun GridScope.GridRowScope.invoke() {
        ResistsRow("Shield", defenses.shield)
    }
}
