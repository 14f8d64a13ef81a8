/*
 * Tests undo and redo of fit edits in two ways. The first drives the Compose editor: it types a
 * module name into an empty high slot, removes the module with Delete, and brings it back with the
 * platform undo shortcut. The second calls FitEditorUndoRedoQueue directly with module, swap and
 * cargo actions. Each test first calls newFit, which points storage at a fresh JUnit temp
 * directory. When several queue calls are made in a row, only the last one is joined before the
 * fit is checked.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs
import eve.data.ModuleSlotType.HIGH
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.storage.StoredFit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class FitEditorUndoRedoTest {

    private val eveData get() = IxlavikContext.eveData

    private suspend fun newFit(home: File): Fit {
        // The home property must be set before IxlavikContext.init(), so that each test's fits are
        // stored in its own temp directory.
        System.setProperty("ixlavik.home", home.path)
        IxlavikContext.init()
        // At least two high slots are needed because the queue test later swaps slots 0 and 1.
        val shipType = eveData.shipTypes.first { it.slotCount(HIGH) >= 2 && !it.usesSubsystems && !it.hasTacticalModes }
        return IxlavikContext.fits.engineFitOf(IxlavikContext.fits.add(StoredFit("Test", shipType.itemId)))
    }

    @Test
    fun typedNameFitsAModuleAndKeysClearAndUndo(@TempDir home: File) = runComposeUiTest {
        val fit = runBlocking { newFit(home) }
        val moduleType = eveData.moduleTypes.first { it.slotType == HIGH }
        setContent {
            CompositionLocalProvider(LocalIxlavikWindowManager provides IxlavikWindowManager(IxlavikContext.settings)) {
                IxlavikTheme { FitEditor(IxlavikContext.fits.handleOf(fit)) }
            }
        }
        // A double click on the first empty high slot opens a focused text field, which the next
        // two lines find through its set-text action and focus.
        onAllNodesWithText("Empty high slot", substring = true)[0].performMouseInput { doubleClick() }
        onNode(hasSetTextAction() and isFocused()).performTextInput(moduleType.name)
        onNode(hasSetTextAction() and isFocused()).performKeyInput { pressKey(Key.Enter) }
        // The editor applies the fitting asynchronously, so the test polls until slot 0 holds the
        // typed module.
        waitUntil { fit.modules.inRack(HIGH)[0]?.type == moduleType }
        onAllNodesWithText(moduleType.name, substring = true)[0].performKeyInput { pressKey(Key.Delete) }
        waitUntil { fit.modules.inRack(HIGH)[0] == null }
        // Undo is Cmd+Z on macOS and Ctrl+Z elsewhere. It should restore the module that Delete
        // removed.
        onAllNodesWithText("Empty high slot", substring = true)[0].performKeyInput { withKeyDown(if (hostOs == OS.MacOS) Key.MetaLeft else Key.CtrlLeft) { pressKey(Key.Z) } }
        waitUntil { fit.modules.inRack(HIGH)[0]?.type == moduleType }
    }

    @Test
    fun editsAreUndoneAndRedone(@TempDir home: File) = runBlocking {
        val fit = newFit(home)
        val queue = FitEditorUndoRedoQueue(this)
        fun highSlotTypes() = fit.modules.inRack(HIGH).map { it?.type }

        // Fitting a module, then moving it down one slot
        val moduleType = eveData.moduleTypes.first { it.slotType == HIGH }
        queue.performAndAppend(moduleAction(fit, HIGH, 0, ModuleSlot(moduleType))!!)
        queue.performAndAppend(swapModulesAction(fit, HIGH, 0, 1))
        // Both undos are queued back to back, and only the second is joined. This undoes the swap
        // and then the fitting, which leaves every high slot empty.
        queue.undo()
        queue.undo().join()
        assertEquals(emptyList(), highSlotTypes().filterNotNull())
        queue.redo()
        queue.redo().join()
        // After both redos the module is back, but moved down one slot: slot 0 is empty and slot 1
        // holds it.
        assertEquals(listOf(null, moduleType), highSlotTypes().take(2))

        // Adding to cargo twice gives one slot with amount 2; a new edit drops the redo history
        val cargoType = eveData.cargoItemTypes.first()
        repeat(2) {
            SlotContextAction.addToCargo(queue, fit, cargoType).action()
            queue.redo().join()  // only waits for the addition
        }
        fun cargo() = fit.cargohold.contents.map { it.type to it.amount }
        assertEquals(listOf(cargoType to 2), cargo())
        // Two additions leave the amount at 2, so the test expects null when asking to set it to
        // that same 2.
        assertNull(setCargoAmountAction(fit, 0, 2))
        queue.undo().join()
        // After the undo the stack holds 1 of the item. Adding 3 more creates a second entry
        // instead of merging, and the new edit clears the redo history.
        queue.performAndAppend(addCargoItemAction(fit, cargoType, 3)!!).join()
        assertEquals(false, queue.canRedo)
        assertEquals(listOf(cargoType to 1, cargoType to 3), cargo())
    }
}
