package ixlavik.ui

import ixlavik.FitHandle

/** Opens a saved fit in a window of its own. */
interface FitOpener {
    fun openFitInSecondaryWindow(fitHandle: FitHandle)
}
