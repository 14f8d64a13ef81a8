/*
 * Checks the XML fit format in two ways. First, fits holding every item kind must read back equal
 * after being written. Second, fittings that can't be read must be counted.
 */
package ixlavik

import eve.data.ModuleSlotType
import ixlavik.formats.importedState
import ixlavik.formats.loadFitsFromXml
import ixlavik.formats.writeFitsToXml
import ixlavik.storage.StoredFit
import java.io.StringReader
import java.io.StringWriter
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class XmlFitsTest {

    private val eveData = IxlavikContext.eveData
    /**
     * A plain hull with high slots keeps the round trip free of subsystem and tactical mode
     * handling.
     */
    private val ship = eveData.shipTypes.first {
        !it.usesSubsystems && !it.hasTacticalModes && it.slotCount(ModuleSlotType.HIGH) > 0
    }
    private val highModule = eveData.moduleTypes.first { it.slotType == ModuleSlotType.HIGH }

    @Test
    fun `written fits read back equal`() {
        // One module, drone group, implant and booster each, so every list the writer handles is
        // non-empty.
        val fit = StoredFit(
            "Round trip", ship.itemId,
            highSlotRack = listOf(StoredFit.StoredModule(highModule.itemId, true, highModule.importedState(), null, null, emptyList())),
            droneGroups = listOf(StoredFit.StoredDroneGroup(eveData.droneTypes.first().itemId, 2, true, null)),
            implants = listOf(StoredFit.StoredImplant(eveData.implantTypes.all.first().itemId, true)),
            boosters = listOf(StoredFit.StoredBooster(eveData.boosterTypes.first().itemId, true, emptyList())),
        )
        // A second fit that differs only in name checks that several fittings in one document stay
        // separate and in order.
        val fits = listOf(fit, fit.copy(name = "Second"))
        val xml = StringWriter().also { writeFitsToXml(eveData, fits, it) }.toString()
        val result = loadFitsFromXml(eveData, StringReader(xml))
        // Equality of the whole list means every field read back exactly as it was written.
        assertEquals(fits, result.parsed)
        assertEquals(0, result.unparsed)
    }

    @Test
    fun `fits with an unknown ship or a module in a wrong or missing slot are counted as unparsed`() {
        // Four fittings: one with an unknown hull, one with a high module in a low slot, one with
        // a slot index the hull lacks, and one valid fit.
        val xml = """
            <fittings count="4">
              <fitting name="unknown"><shipType value="No Such Ship"/></fitting>
              <fitting name="wrong slot"><shipType value="${ship.name}"/><hardware slot="low slot 0" type="${highModule.name}"/></fitting>
              <fitting name="no such slot"><shipType value="${ship.name}"/><hardware slot="hi slot 99" type="${highModule.name}"/></fitting>
              <fitting name="good"><shipType value="${ship.name}"/><hardware slot="hi slot 1" type="${highModule.name}"/></fitting>
            </fittings>
        """.trimIndent()
        val result = loadFitsFromXml(eveData, StringReader(xml))
        // predictedSize matches the count attribute of 4, even though only one fitting parses.
        assertEquals(4, result.predictedSize)
        assertEquals(listOf("good"), result.parsed.map { it.name })
        // "hi slot 1" lands at index 1 of the high rack, so slot numbers map directly to rack
        // indices.
        assertEquals(highModule.itemId, result.parsed.single().highSlotRack[1].itemId)
        // Each bad fitting adds one to unparsed: 4 fittings minus 1 parsed leaves 3.
        assertEquals(3, result.unparsed)
    }
}
