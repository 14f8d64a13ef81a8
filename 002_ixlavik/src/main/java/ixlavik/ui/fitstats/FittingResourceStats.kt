/*
 * Shows a fit's CPU and power as a three-column grid: a caption, a bar filled to the used
 * fraction, and the remaining amount. FittingResourceStats builds one row per resource and hands
 * ResourceRow the resource, its theme colors and a formatter. ResourceRow derives the fraction and
 * remainder from used and total, and fills the three cells. The bar's tooltip shows used over
 * total.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.utils.EasyTooltipPlacement
import compose.widgets.GridScope
import compose.widgets.SimpleGrid

import eve.data.asCpu
import eve.data.asPower

import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.PercentageView
import ixlavik.ui.widgets.PercentageViewColors
import ixlavik.utils.AttractAttentionOnValueChange
import ixlavik.utils.DpOffsetX

@Composable
fun FittingResourceStats(fit: Fit) {
    SimpleGrid(
        columns = listOf(
            IxlavikTheme.sizes.fitStatsCaptionColumnWidth,
            IxlavikTheme.sizes.fitStatsPercentageViewWidth,
            Dp.Unspecified
        ),
        rowModifier = Modifier.padding(bottom = 6.dp),
        columnVerticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(end = 4.dp)
            .fillMaxWidth()
    ) {
        row(0) {
            ResourceRow(
                resourceName = "CPU",
                resource = fit.fitting.cpu,
                colors = IxlavikTheme.colors.cpuIndicatorColors(),
                valueToString = ::asCpu
            )
        }
        // The last row passes its own zero bottom padding in place of the grid-wide 6.dp row
        // padding.
        row(1, Modifier.padding(bottom = 0.dp)) {
            ResourceRow(
                resourceName = "Power",
                resource = fit.fitting.power,
                colors = IxlavikTheme.colors.powerIndicatorColors(),
                valueToString = ::asPower
            )
        }
    }
}

@Composable
private fun GridScope.GridRowScope.ResourceRow(
    resourceName: String,
    resource: Fit.Resource<Double>,
    colors: PercentageViewColors,
    valueToString: (Double, Boolean) -> String
) {
    val used = resource.used
    val total = resource.total
    // A zero total yields 0 rather than NaN or infinity. Otherwise the ratio is not clamped, so
    // used 50 of total 40 gives 1.25.
    val usedFraction = if (total == 0.0) 0.0 else (used / total)
    cell(0, modifier = Modifier.padding(end = IxlavikTheme.spacing.xsmall)) {
        Text(
            resourceName,
            style = IxlavikTheme.textStyles.caption,
            modifier = Modifier.align(Alignment.CenterEnd)
        )
    }
    cell(1) {
        // The tooltip formats used with false and total with true as the formatter's second
        // argument.
        ResourcePercentageView(
            usedFraction.toFloat(),
            colors,
            Modifier
                .fillMaxWidth()
                .tooltip(
                    tooltip = {
                        Text("${valueToString(used, false)} / ${valueToString(total, true)}")
                    },
                    placement =
                        EasyTooltipPlacement.ElementCenterEnd(
                            DpOffsetX(IxlavikTheme.spacing.xxxsmall)
                        )
                )
        )
    }
    cell(2) {
        // Goes negative when the fit is over its limit, for example 40 - 50 = -10.
        val remaining = total - used
        // Keyed on the remaining value, so the text is flagged whenever the remainder changes.
        AttractAttentionOnValueChange(
            remaining,
            modifier = Modifier.align(Alignment.CenterStart)
        ) {
            Text(valueToString(remaining, true))
        }
    }
}

@Composable
private fun ResourcePercentageView(
    value: Float,
    colors: PercentageViewColors,
    modifier: Modifier = Modifier
) {
    // Fixes the bar to a height of one line so that both rows match.
    PercentageView(
        value,
        boxHeightLines = 1,
        colors = colors,
        modifier = modifier
    )
}
