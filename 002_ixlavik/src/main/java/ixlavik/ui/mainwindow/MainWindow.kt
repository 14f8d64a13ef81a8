package ixlavik.ui.mainwindow

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.WindowPosition
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.tournaments.EverythingIsAllowed
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.widgets.LocalStandardDialogs
import kotlinx.coroutines.launch

/**
 * The main window: the menu, the saved fits, and the editor and stats of the selected fit.
 */
@Composable
fun MainWindow(onCloseRequest: () -> Unit) {
    val windowManager = LocalIxlavikWindowManager.current
    val state = rememberWindowStateAndUpdateSettings(
        IxlavikContext.settings.windowSettings("main"),
        { WindowPosition(Alignment.Center) },
        { IxlavikTheme.sizes.mainWindowDefaultSize },
    )
    IxlavikWindow(onCloseRequest = onCloseRequest, state = state, title = "Ixlavik") {
        val fits = IxlavikContext.fits
        val dialogs = LocalStandardDialogs.current
        val scope = rememberCoroutineScope()
        var selected: FitHandle? by remember { mutableStateOf(null) }
        val selectedHandle = selected?.takeIf { it in fits.handles }
        LaunchedEffect(selectedHandle) {
            windowManager.currentFit = selectedHandle?.let { fits.engineFitOfOrNull(it) }
        }
        MenuBar {
            Menu("File") {
                Item("Import Fits from XML…", onClick = { scope.launch { importFitsFromXml(window, dialogs) } })
                Item("Export All Fits to XML…", onClick = { exportFitsToXml(window, dialogs, fits.handles) })
                Item("Export Selected Fit to XML…", enabled = selectedHandle != null, onClick = {
                    exportFitsToXml(window, dialogs, listOfNotNull(selectedHandle))
                })
                Separator()
                Item("Quit", onClick = onCloseRequest)
            }
            Menu("Window") {
                Item("Market Tree", onClick = windowManager::openMarketTreeWindow)
                Item("Doctrines", onClick = windowManager::openDoctrinesWindow)
                Item("Damage Graph", onClick = { windowManager.openDamageGraphWindow(windowManager.currentFit) })
                Item("Settings", onClick = windowManager::openSettingsWindow)
            }
        }
        Row(Modifier.fillMaxSize()) {
            SavedFitsPanel(selectedHandle, { selected = it }, Modifier.width(IxlavikTheme.sizes.savedFitsPanelWidth).fillMaxHeight())
            if (selectedHandle != null) key(selectedHandle) {
                FitEditorWithStats(selectedHandle, null, Modifier.weight(1f))
            }
        }
    }
}

/**
 * A saved fit in a window of its own; it closes when the fit is deleted.
 */
@Composable
fun FitWindow(fitWindow: IxlavikWindowManager.FitWindow) {
    val windowManager = LocalIxlavikWindowManager.current
    val handle = fitWindow.fitHandle
    if (handle !in IxlavikContext.fits.handles) {
        LaunchedEffect(Unit) { windowManager.closeFitWindow(fitWindow) }
        return
    }
    val state = rememberWindowStateAndUpdateSettings(
        IxlavikContext.settings.windowSettings("fit"),
        { WindowPosition.PlatformDefault },
        { IxlavikTheme.sizes.fitWindowDefaultSize },
    )
    IxlavikWindow(onCloseRequest = { windowManager.closeFitWindow(fitWindow) }, state = state, title = handle.name) {
        LaunchedEffect(window) { fitWindow.window = window }
        FitEditorWithStats(handle, fitWindow.fittingRules)
    }
}

@Composable
private fun FitEditorWithStats(fitHandle: FitHandle, fittingRules: TournamentRules.FittingRules?, modifier: Modifier = Modifier) {
    val fit: Fit? by produceState<Fit?>(null, fitHandle) { value = IxlavikContext.fits.engineFitOfOrNull(fitHandle) }
    Row(modifier) {
        FitEditor(fitHandle, fittingRules ?: EverythingIsAllowed, Modifier.weight(1f).fillMaxHeight())
        fit?.let { FitStats(it, Modifier.width(IxlavikTheme.sizes.fitStatsPanelWidth).fillMaxHeight()) }
    }
}
