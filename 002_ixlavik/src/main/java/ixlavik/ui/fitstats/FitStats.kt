/*
 * Lays out the fit stats panel. It shows the fitting resource stats, then a grid of shield, armor
 * and hull resist rows plus an incoming-damage row, then text lines for EHP, active tank, DPS and
 * max velocity. The grid has a caption column, one column per DamageType and a last column of
 * unspecified width for the summary. PercentagesRow fills one grid row using those column indices.
 * ResistsRow and IncomingDamageRow feed it a fraction per damage type and a summary string.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.unit.*
import compose.widgets.*
import eve.data.*
import ixlavik.fitting.Fit
import ixlavik.fitting.ItemDefense
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.PercentageView

/** The stats panel of [fit]: fitting resources, resists, incoming damage, EHP, tank, DPS and speed. */
@Composable
fun FitStats(fit: Fit, modifier: Modifier = Modifier) {
    Column(modifier.padding(IxlavikTheme.spacing.edgeMargins)) {
        FittingResourceStats(fit)
        val defenses = fit.defenses
        // The column count is the number of damage types + 2. Cells below address columns by
        // index, so a damage type's ordinal + 1 lines up with its header icon.
        SimpleGrid(
            columns = listOf(IxlavikTheme.sizes.fitStatsCaptionColumnWidth) +
                DamageType.entries.map { IxlavikTheme.sizes.fitStatsPercentageViewWidth - 8.dp } + Dp.Unspecified, // room for the HP
            rowModifier = Modifier.padding(vertical = 3.dp),
            columnVerticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(vertical = IxlavikTheme.spacing.large).fillMaxWidth()
        ) {
            // Row 0 is a header row: its caption cell stays empty and only the damage type icons
            // are placed.
            row(0) {
                DamageType.entries.forEach { cell(it.ordinal + 1) { Icons.DamageType(it, Modifier.size(16.dp).align(Alignment.Center)) } }
            }
            row(1) { with(ResistStatsShieldRow(defenses)) { invoke() } }
            row(2) { with(ResistStatsArmorRow(defenses)) { invoke() } }
            row(3) { with(ResistStatsHullRow(defenses)) { invoke() } }
            row(4) { with(ResistStatsIncomingDamageRow(fit)) { invoke() } }
        }
        Text("Effective HP: ${defenses.ehp.asHitPoints(ehp = true)}")
        Text("Active tank: ${fit.activeTank.asHitPoints()}/s")
        Text("DPS: ${"%.1f".format(fit.dps)}")
        Text("Max. velocity: ${fit.maxVelocity.asSpeed()}")
    }
}

@Composable
private fun GridScope.GridRowScope.PercentagesRow(name: String, values: (DamageType) -> Double, summary: String) {
    cell(0) { Text(name, style = IxlavikTheme.textStyles.caption, modifier = Modifier.align(Alignment.CenterEnd)) }
    DamageType.entries.forEach { damageType ->
        cell(damageType.ordinal + 1, Modifier.padding(start = 4.dp)) {
            // values gives a fraction per damage type; it goes to PercentageView as a Float,
            // colored by that damage type.
            PercentageView(values(damageType).toFloat(), colors = IxlavikTheme.colors.resistanceIndicatorColors(damageType), modifier = Modifier.fillMaxWidth())
        }
    }
    // The summary goes in the last column, index = number of damage types + 1.
    cell(DamageType.entries.size + 1) { ResistRowSummaryCell(summary, this)() }
}

/** The resists of [defense] against each damage type, and its HP. */
@Composable
internal fun GridScope.GridRowScope.ResistsRow(name: String, defense: ItemDefense) =
    PercentagesRow(name, defense::resist, defense.hp.asHitPoints())

/** Each damage type's share of [fit]'s incoming damage; even and "none" without any. */
@Composable
internal fun GridScope.GridRowScope.IncomingDamageRow(fit: Fit) {
    val pattern = fit.remoteEffects.incomingDamagePattern
    // With no pattern, every damage type shows 0.25 and the summary reads "none"; otherwise each
    // type shows its share from the pattern, 0.25 when the pattern lacks that type.
    PercentagesRow("Damage", { pattern?.get(it) ?: 0.25 }, if (pattern == null) "none" else "incoming")
}
