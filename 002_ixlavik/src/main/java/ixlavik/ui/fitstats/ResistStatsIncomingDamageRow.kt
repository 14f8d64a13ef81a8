/*
 * Adds the incoming-damage row, handing the whole fit to IncomingDamageRow instead of one defense
 * layer.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import ixlavik.fitting.Fit

internal class ResistStatsIncomingDamageRow(
    private val fit: Fit,
) {
    @Composable
    fun GridScope.GridRowScope.invoke() {
        IncomingDamageRow(fit)
    }
}
