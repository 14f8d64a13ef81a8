/*
 * UI tests of windows and dialogs, run against real saved data in a temporary home. The start
 * helper saves Rifter fits, applies edits, and reloads the context the way the program starts. It
 * then composes the given content inside the window manager, theme and standard dialog providers.
 * The tests drive the UI through semantics nodes and wait for the fitting engine or the settings
 * to catch up.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.unit.dp
import eve.data.ModuleSlotType.MEDIUM
import ixlavik.ColorThemeStyle
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.IxlavikContext
import ixlavik.IxlavikContext.eveData
import ixlavik.IxlavikContext.fits
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.storage.StoredFit
import ixlavik.ui.fiteditor.*
import ixlavik.ui.mainwindow.SavedFitsPanel
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.ProvideStandardDialogs
import java.io.File
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class MainWindowTest {
    /** Saves Rifter fits [names], starts as the program does, composes [content] as its windows do. */
    private fun ComposeUiTest.start(
        home: File, vararg names: String, edit: FittingEngine.ModificationScope.(Fit) -> Unit = {}, content: @Composable (List<Fit>) -> Unit,
    ) = runBlocking {
        // Set before init, so every file goes to the test's temporary directory.
        System.setProperty("ixlavik.home", home.path)
        IxlavikContext.init()
        val added = fits.run { addAll(names.map { StoredFit(it, eveData.shipTypeOrNull("Rifter")!!.itemId) }).map { engineFitOf(it) } }
        // All edits run inside one modifyAndSave, so they are saved before the reload.
        fits.modifyAndSave { added.forEach { edit(it) } }
        // The second init reloads from disk, so the UI shows the fits as saved rather than the
        // objects just built.
        IxlavikContext.init()
        val loaded = fits.handles.map { fits.engineFitOf(it) }
        setContent {
            // These providers supply the composition locals the windows read. Without them,
            // content that reads the window manager, the theme or the dialogs can't compose.
            CompositionLocalProvider(LocalIxlavikWindowManager provides IxlavikWindowManager(IxlavikContext.settings)) {
                IxlavikTheme { ProvideStandardDialogs { content(loaded) } }
            }
        }
        // runBlocking returns the reloaded fits, so tests can edit the same objects that the UI
        // shows.
        loaded
    }

    @Test
    fun `the main window lists the saved fits`(@TempDir home: File) = runComposeUiTest {
        start(home, "Alpha", "Beta") { SavedFitsPanel(null, {}, Modifier) }
        onNodeWithText("Alpha").assertExists()
        onNodeWithText("Beta").assertExists()
    }

    @Test
    fun `the issue count, then the fit looks good checkmark`(@TempDir home: File) = runComposeUiTest {
        // Three hardeners and two disintegrators make a fit whose issue count is expected to read
        // 1.
        val fit = start(home, "R", edit = { fit ->
            for (i in 0..2) fitModule(fit, eveData.moduleTypeOrNull("Multispectrum Shield Hardener II")!!, i)
            for (i in 0..1) fitModule(fit, eveData.moduleTypeOrNull("Light Entropic Disintegrator I")!!, i)
        }) { FitEditor(fits.handleOf(it.single())) }.single()
        // Clicking the issue count is expected to show a message that contains "CPU: ".
        onNodeWithText("1").performClick()
        onNodeWithText("CPU: ", substring = true).assertExists()
        // Removing the medium module at index 0 is expected to clear the issue, so the "1"
        // disappears.
        runBlocking { fits.modifyAndSave { removeModule(fit, MEDIUM, 0) } }
        waitUntil { onAllNodesWithText("1").fetchSemanticsNodes().isEmpty() }
        // The checkmark has no semantics: hover it for its tooltip
        val y = onNodeWithText("Pack for Battle").fetchSemanticsNode().boundsInRoot.center.y
        onRoot().performMouseInput { moveTo(Offset(12.dp.toPx(), y)) }
        // The tooltip appears only after the hover, so the test waits instead of asserting at
        // once.
        waitUntil { onAllNodesWithText("Fit looks good").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `pack for battle adds only the checked items to the cargo`(@TempDir home: File) = runComposeUiTest {
        val ammo = eveData.chargeTypeOrNull("EMP S")!!
        val fit = start(home, "R", edit = { setCharge(fitModule(it, eveData.moduleTypeOrNull("125mm Gatling AutoCannon II")!!, 0), ammo) }) {
            val scope = rememberCoroutineScope()
            // The undo queue is remembered, so recomposition keeps the same queue and coroutine
            // scope.
            PackForBattleDialog(it.single(), remember { FitEditorUndoRedoQueue(scope) }, {}, PackForBattleConfiguration())
        }.single()
        // Other ammo for the gun starts unchecked.
        onNodeWithText("Phased Plasma S").assertIsOff()
        // Repair paste starts checked, and clicking it unchecks it. That leaves only the loaded
        // ammo checked.
        onNodeWithText("Nanite Repair Paste").assertIsOn().performClick().assertIsOff()
        onNodeWithText("Add to Cargo").performClick()
        // The cargo is not filled by the time the click returns, so the test waits for it.
        waitUntil { fit.cargohold.contents.isNotEmpty() }
        // Only the loaded charge ends up in the cargo.
        assertEquals(listOf(ammo), fit.cargohold.contents.map { it.type })
    }

    @Test
    fun `the chosen colour theme is kept and applied`(@TempDir home: File) = runComposeUiTest {
        System.setProperty("ixlavik.home", home.path)
        runBlocking { IxlavikContext.init() }
        // The theme is set before start, which runs init twice. The assertion below checks that
        // the choice survived.
        IxlavikContext.settings.colorThemeStyle = ColorThemeStyle.Dark
        var light: List<Boolean>? = null
        // On every composition, the lambda records whether both the app's colours and Material's
        // colours are light.
        start(home) { light = listOf(IxlavikTheme.colors.base().isLight, MaterialTheme.colors.isLight) }
        assertEquals(ColorThemeStyle.Dark, IxlavikContext.settings.colorThemeStyle)
        waitUntil { light == listOf(false, false) }
        IxlavikContext.settings.colorThemeStyle = ColorThemeStyle.Light
        // Changing the setting recomposes the running content with light colours, without a
        // restart.
        waitUntil { light == listOf(true, true) }
    }

    @Test
    fun `the confirm and error dialogs close on their buttons`(@TempDir home: File) = runComposeUiTest {
        var confirmed = false
        start(home) {
            val dialogs = LocalStandardDialogs.current
            Column {
                // A confirm dialog whose confirm button reads "Do it"; its callback sets
                // confirmed.
                Button({ dialogs.showConfirmDialog("Really?", "Do it") { confirmed = true } }) { Text("Ask") }
                Button({ dialogs.showErrorDialog("Broken") }) { Text("Fail") }
            }
        }
        onNodeWithText("Ask").performClick()
        onNodeWithText("Do it").performClick()
        // The dialog closes after confirming, so the test waits for its text to vanish.
        waitUntil { onAllNodesWithText("Really?").fetchSemanticsNodes().isEmpty() }
        assert(confirmed)
        onNodeWithText("Fail").performClick()
        onNodeWithText("Broken").assertExists()
        onNodeWithText("Close").performClick()
        // The error dialog's Close button dismisses it.
        waitUntil { onAllNodesWithText("Broken").fetchSemanticsNodes().isEmpty() }
    }
}
