/*
 * Builds the main window, the per-fit windows and the XML import and export actions. MainWindow
 * keeps the selected FitHandle in state and ignores it once the handle leaves the fit list. It
 * pushes the matching engine fit into the window manager's currentFit and shows the saved-fits
 * panel next to the editor and stats of the selection. FitWindow shows one handle in its own
 * window and removes itself from the manager's fitWindows when closed or when its handle is gone.
 * File menu items open the AWT file dialog directly. Imports then read in a coroutine off the main
 * thread, while exports write on the calling thread.
 */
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
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.WindowPosition
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.formats.loadFitsFromXml
import ixlavik.formats.writeFitsToXml
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.tournaments.EverythingIsAllowed
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.StandardDialogs
import java.awt.FileDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The main window: the menu, the saved fits, and the selected fit's editor and stats. */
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
        // Holds the raw selection; the line below drops it once the handle is no longer among the
        // saved fits.
        var selected: FitHandle? by remember { mutableStateOf(null) }
        val selectedHandle = selected?.takeIf { it in fits.handles }
        // Re-runs on each selection change. No selection sets currentFit to null; otherwise it is
        // the engine fit, or null when none is found.
        LaunchedEffect(selectedHandle) {
            windowManager.currentFit = selectedHandle?.let { fits.engineFitOfOrNull(it) }
        }
        MenuBar {
            Menu("File") {
                // The modal file dialog must not run inside a coroutine: its event loop re-enters the dispatcher
                Item("Import Fits from XML…", onClick = { chooseFile(window, "Import Fits", FileDialog.LOAD)?.let { scope.launch { importFits(it, dialogs) } } })
                Item("Export Fits to XML…", onClick = { exportFits(window, dialogs, fits.handles) })
                // Enabled only with a selection, so the exported list holds exactly that one
                // handle.
                Item("Export Selected Fit to XML…", enabled = selectedHandle != null, onClick = { exportFits(window, dialogs, listOfNotNull(selectedHandle)) })
            }
            Menu("Window") {
                Item("Market Tree", onClick = windowManager::openMarketTreeWindow)
                Item("Doctrines", onClick = windowManager::openDoctrinesWindow)
                // Passes whatever fit is current at click time, which may be null; the graph
                // window then shows no weapons.
                Item("Damage Graph", onClick = { windowManager.openDamageGraphWindow(windowManager.currentFit) })
                Item("Settings", onClick = windowManager::openSettingsWindow)
            }
        }
        Row(Modifier.fillMaxSize()) {
            SavedFitsPanel(selectedHandle, { selected = it }, Modifier.width(IxlavikTheme.sizes.savedFitsPanelWidth).fillMaxHeight())
            // Keyed on the handle, so switching fits discards the editor's remembered state
            // instead of reusing it for another fit.
            if (selectedHandle != null) key(selectedHandle) {
                FitEditorWithStats(selectedHandle, null, Modifier.weight(1f))
            }
        }
    }
}

/** A saved fit in a window of its own; it closes when the fit is deleted. */
@Composable
fun FitWindow(fitWindow: IxlavikWindowManager.FitWindow) {
    val windowManager = LocalIxlavikWindowManager.current
    val handle = fitWindow.fitHandle
    if (handle !in IxlavikContext.fits.handles) {
        // Removal happens in an effect, not during composition; nothing else is composed for a
        // deleted fit.
        LaunchedEffect(Unit) { windowManager.fitWindows.remove(fitWindow) }
        return
    }
    val state = rememberWindowStateAndUpdateSettings(
        IxlavikContext.settings.windowSettings("fit"),
        { WindowPosition.PlatformDefault },
        { IxlavikTheme.sizes.fitWindowDefaultSize },
    )
    IxlavikWindow(onCloseRequest = { windowManager.fitWindows.remove(fitWindow) }, state = state, title = handle.name) {
        FitEditorWithStats(handle, fitWindow.fittingRules)
        // Hands the created AWT window to the FitWindow entry once it exists.
        LaunchedEffect(window) { fitWindow.window = window }
    }
}

@Composable
private fun FitEditorWithStats(fitHandle: FitHandle, fittingRules: TournamentRules.FittingRules?, modifier: Modifier = Modifier) {
    // Starts as null and is keyed on the handle, so the stats appear only after the engine fit has
    // been looked up.
    val fit: Fit? by produceState<Fit?>(null, fitHandle) { value = IxlavikContext.fits.engineFitOfOrNull(fitHandle) }
    Row(modifier) {
        // Windows without tournament rules edit with EverythingIsAllowed.
        FitEditor(fitHandle, fittingRules ?: EverythingIsAllowed, Modifier.weight(1f).fillMaxHeight())
        fit?.let { FitStats(it, Modifier.width(IxlavikTheme.sizes.fitStatsPanelWidth).fillMaxHeight()) }
    }
}

private fun chooseFile(window: ComposeWindow, title: String, mode: Int): File? {
    // Save dialogs suggest "fits.xml". Making the modal dialog visible blocks until the user
    // closes it.
    val dialog = FileDialog(window, title, mode).apply { if (mode == FileDialog.SAVE) file = "fits.xml"; isVisible = true }
    // A null file means the dialog was cancelled; otherwise the directory and file name are
    // joined.
    return dialog.file?.let { File(dialog.directory, it) }
}

/** Imports the fits of the XML [file], telling how many could not be read. */
private suspend fun importFits(file: File, dialogs: StandardDialogs) {
    // Any exception while opening or parsing ends the import with an error dialog, before any fit
    // is added.
    val result = try {
        withContext(Dispatchers.IO) { file.reader().use { loadFitsFromXml(IxlavikContext.eveData, it) } }
    } catch (e: Exception) {
        return dialogs.showErrorDialog("Could not read ${file.name}: ${e.message}")
    }
    // Only the parsed fits are added; result.unparsed is a count, reported in the dialog below.
    IxlavikContext.fits.addAll(result.parsed)
    dialogs.showInfoDialog("Imported ${result.parsed.size} fits; ${result.unparsed} could not be read.")
}

private fun exportFits(window: ComposeWindow, dialogs: StandardDialogs, handles: List<FitHandle>) {
    val file = chooseFile(window, "Export Fits", FileDialog.SAVE) ?: return
    // Exports each handle's stored fit.
    val fits = handles.map { it.storedFit }
    try {
        // Writes on the calling thread; any failure while opening or writing shows an error dialog
        // instead of the success count.
        file.writer().use { writeFitsToXml(IxlavikContext.eveData, fits, it) }
        dialogs.showInfoDialog("Exported ${fits.size} fits.")
    } catch (e: Exception) {
        dialogs.showErrorDialog("Could not write ${file.name}: ${e.message}")
    }
}
