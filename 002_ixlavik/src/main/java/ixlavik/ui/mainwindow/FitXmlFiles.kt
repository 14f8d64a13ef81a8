package ixlavik.ui.mainwindow

import androidx.compose.ui.awt.ComposeWindow
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.formats.loadFitsFromXml
import ixlavik.formats.writeFitsToXml
import ixlavik.ui.widgets.StandardDialogs
import java.awt.FileDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun chooseFile(window: ComposeWindow, title: String, mode: Int): File? {
    val dialog = FileDialog(window, title, mode)
    if (mode == FileDialog.SAVE) dialog.file = "fits.xml"
    dialog.isVisible = true
    return dialog.file?.let { File(dialog.directory, it) }
}

/**
 * Imports the fits of an XML file the user chooses, telling how many were imported and how many
 * could not be read.
 */
internal suspend fun importFitsFromXml(window: ComposeWindow, dialogs: StandardDialogs) {
    val file = chooseFile(window, "Import Fits from XML", FileDialog.LOAD) ?: return
    val result = try {
        withContext(Dispatchers.IO) { file.reader().use { loadFitsFromXml(IxlavikContext.eveData, it) } }
    } catch (e: Exception) {
        dialogs.showErrorDialog("Could not read ${file.name}: ${e.message}", "Import Failed")
        return
    }
    IxlavikContext.fits.addAll(result.parsed)
    val unreadable = if (result.unparsed > 0) "\n${result.unparsed} could not be read." else ""
    dialogs.showInfoDialog("Imported ${result.parsed.size} fits.$unreadable", "Fits Imported")
}

/** Exports the fits of [handles] to an XML file the user chooses. */
internal fun exportFitsToXml(window: ComposeWindow, dialogs: StandardDialogs, handles: List<FitHandle>) {
    val file = chooseFile(window, "Export Fits to XML", FileDialog.SAVE) ?: return
    try {
        file.writer().use { writeFitsToXml(IxlavikContext.eveData, handles.map { it.storedFit }, it) }
        dialogs.showInfoDialog("Exported ${handles.size} fits to ${file.name}.", "Fits Exported")
    } catch (e: Exception) {
        dialogs.showErrorDialog("Could not write ${file.name}: ${e.message}", "Export Failed")
    }
}
