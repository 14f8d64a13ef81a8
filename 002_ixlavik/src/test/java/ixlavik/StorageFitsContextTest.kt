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
        System.setProperty("ixlavik.home", home.toString())
        try {
            IxlavikContext.init()
            val eveData = IxlavikContext.eveData
            val ship = eveData.shipTypes.first { !it.usesSubsystems && it.slotCount(ModuleSlotType.LOW) > 0 }
            val module = eveData.moduleTypes.first { it.slotType == ModuleSlotType.LOW }
            val (a, b) = IxlavikContext.fits.addAll(listOf(StoredFit("A", ship.itemId), StoredFit("B", ship.itemId)))
            val fitA = IxlavikContext.fits.engineFitOf(a)
            val fitB = IxlavikContext.fits.engineFitOf(b)
            IxlavikContext.fits.modifyAndSave {
                addHostileEffect(fitA, fitB)
                fitModule(fitA, module, 0)
            }

            IxlavikContext.init()
            val fits = IxlavikContext.fits
            val reloaded = fits.engineFitOf(fits.handles.single { it.name == "A" })
            assertEquals("B", fits.handleOf(reloaded.remoteEffects.hostile.single().source).name)
            assertEquals(module, reloaded.modules.inRack(ModuleSlotType.LOW)[0]?.type)

            fits.delete(listOf(fits.handles.single { it.name == "B" }))
            IxlavikContext.init()
            val left = IxlavikContext.fits.handles.single()
            assertEquals(emptyList(), left.storedFit.hostileEffects)
            assertEquals(emptyList(), IxlavikContext.fits.engineFitOf(left).remoteEffects.hostile)
        } finally {
            System.clearProperty("ixlavik.home")
        }
    }
}
