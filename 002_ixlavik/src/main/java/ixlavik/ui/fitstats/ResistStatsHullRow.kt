/*
 * Adds a "Hull" row by passing the defenses' structure values to ResistsRow, called from a grid
 * row scope.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import ixlavik.fitting.ItemDefenses

internal class ResistStatsHullRow(
    private val defenses: ItemDefenses,
) {
    @Composable
    fun GridScope.GridRowScope.invoke() {
        ResistsRow("Hull", defenses.structure)
    }
}
