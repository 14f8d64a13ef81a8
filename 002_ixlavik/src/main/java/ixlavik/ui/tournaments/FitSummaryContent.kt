/*
 * Composable that produces a text summary of a fit's utilities.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit

internal class FitSummaryContent(val fit: Fit?): @Composable () -> String {

	/**
	 * Requires a non-null fit; a null fit throws here.
	 */
	@Composable
	override fun invoke(): String = fitUtilitiesSummary(fit!!)
}
