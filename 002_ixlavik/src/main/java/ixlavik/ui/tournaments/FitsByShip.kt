/*
 * Builds a ship-to-fit map by resolving each ship's fit handle from the state's current value to
 * its engine fit.
 */
package ixlavik.ui.tournaments

import androidx.compose.runtime.State
import ixlavik.FitHandle
import ixlavik.FitsContext
import ixlavik.fitting.Fit
import ixlavik.tournaments.Composition

suspend fun fitsByShip(
	fits: FitsContext,
	fitHandleByShip: State<Map<Composition.Ship, FitHandle>>
): Map<Composition.Ship, Fit> = buildMap {
	fitHandleByShip.value.forEach { (ship, fitHandle) ->
		val fit: Fit? = fits.engineFitOfOrNull(fitHandle)
		// Ships whose handle has no engine fit are left out.
		if (fit != null) {
			put(ship, fit)
		}
	}
}
