/*
 * Checks that fits saved under a temporary home directory survive a reload of IxlavikContext. The
 * saved state includes a fitted module and a hostile effect between two fits. It also checks that
 * deleting the effect's source fit removes the effect from the remaining fit, both in storage and
 * in the engine.
 */
package ixlavik

import eve.data.ModuleSlotType
import ixlavik.storage.StoredFit
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StorageFitsContextTest {

    @Test
    fun `fits, modules and a hostile effect are kept, and deleting the source removes the effect`(@TempDir home: Path) = runBlocking {
        // The home property must be set before init, so that storage goes to the temporary
        // directory.
        System.setProperty("ixlavik.home", home.toString())
        try {
            IxlavikContext.init()
            val eveData = IxlavikContext.eveData
            // A hull without subsystems and with at least one low slot, so the module can go at
            // low-rack index 0.
            val ship = eveData.shipTypes.first { !it.usesSubsystems && it.slotCount(ModuleSlotType.LOW) > 0 }
            val module = eveData.moduleTypes.first { it.slotType == ModuleSlotType.LOW }
            var fits = IxlavikContext.fits
            val (fitA, fitB) = fits.addAll(listOf(StoredFit("A", ship.itemId), StoredFit("B", ship.itemId))).map { fits.engineFitOf(it) }
            fits.modifyAndSave {
                addHostileEffect(fitA, fitB)
                fitModule(fitA, module, 0)
            }

            // Initialising again reloads from disk, so the checks below test what was saved rather
            // than the objects held in memory.
            IxlavikContext.init()
            fits = IxlavikContext.fits
            val reloaded = fits.engineFitOf(fits.handles.single { it.name == "A" })
            // The effect's source fit is mapped back to its handle, to confirm that it points at
            // B.
            assertEquals("B", fits.handleOf(reloaded.remoteEffects.hostile.single().source).name)
            assertEquals(module, reloaded.modules.inRack(ModuleSlotType.LOW)[0]?.type)

            fits.delete(listOf(fits.handles.single { it.name == "B" }))
            IxlavikContext.init()
            val left = IxlavikContext.fits.handles.single()
            // Both the stored fit and its engine fit are checked, so a leftover effect in either
            // one fails the test.
            assertEquals(emptyList(), left.storedFit.hostileEffects)
            assertEquals(emptyList(), IxlavikContext.fits.engineFitOf(left).remoteEffects.hostile)
        } finally {
            // The property is cleared in finally, so a failure does not leave other tests pointed
            // at this directory.
            System.clearProperty("ixlavik.home")
        }
    }
}
