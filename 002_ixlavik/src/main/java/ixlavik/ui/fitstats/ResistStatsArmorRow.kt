/*
 * Adds an "Armor" row by passing the defenses' armor values to ResistsRow, called from a grid row
 * scope.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import ixlavik.fitting.ItemDefenses

internal class ResistStatsArmorRow(
    private val defenses: ItemDefenses,
) {
    @Composable
    fun GridScope.GridRowScope.invoke() {
        ResistsRow("Armor", defenses.armor)
    }
}
