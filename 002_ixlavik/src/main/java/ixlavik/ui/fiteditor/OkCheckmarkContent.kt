/*
 * Shows an OK checkmark icon carrying a "Fit looks good" tooltip, placed where the constructor's
 * placement says.
 */
package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import compose.utils.EasyTooltipPlacement

import ixlavik.ui.Icons
import ixlavik.ui.tooltip

class OkCheckmarkContent(private val tooltipPlacement: EasyTooltipPlacement.Element) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Icons.OkCheckmark(
            modifier = Modifier.tooltip(
                "Fit looks good",
                placement = tooltipPlacement
            )
        )
    }
}
