package ixlavik.tournaments

import ixlavik.IxlavikContext
import ixlavik.formats.loadCompositionFromXml
import ixlavik.formats.writeCompositionToXml
import ixlavik.generated.resources.Res
import ixlavik.generated.resources.doctrine
import ixlavik.storage.StoredFit
import java.io.StringReader
import java.io.StringWriter
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class CompositionsTest {

    companion object {
        @JvmStatic
        @BeforeAll
        fun init() = runBlocking {
            System.setProperty("ixlavik.home", createTempDirectory("ixlavik").toString())
            IxlavikContext.init()
        }
    }

    private val tournament = Tournament(
        TournamentDescriptor(
            "test", "Test", "Test", Res.drawable.doctrine, null,
            { TournamentRules(DoctrineCompositionRules, EverythingIsAllowed) }, "Test",
        )
    )

    private val shipTypes = IxlavikContext.eveData.shipTypes.filter { !it.usesSubsystems && !it.hasTacticalModes }

    @Test
    fun slotsShowEveryShipThenAnEmptySlot() {
        val compositions = IxlavikContext.compositions
        val first = Composition.Ship(shipTypes[0], 3, true, null)
        val second = Composition.Ship(shipTypes[1], null, false, null)
        val comp = compositions.add(tournament, "Slots")
        compositions.update(comp, listOf(first, null, second, null, null))
        assertEquals(4, comp.visibleSlotCount)
        assertEquals(listOf(first, null, second, null), (0 until comp.visibleSlotCount).map { comp[it] })

        // Kept across restarts
        val reloaded = Compositions().of(tournament).single { it.name == "Slots" }
        assertEquals(comp.ships, reloaded.ships)
    }

    @Test
    fun compositionXmlRoundTrip() = runBlocking {
        val compositions = IxlavikContext.compositions
        val fit = IxlavikContext.fits.add(StoredFit(name = "Tackle", shipTypeId = shipTypes[0].itemId))
        val ships = listOf(
            Composition.Ship(shipTypes[0], 5, true, fit.fitId),
            Composition.Ship(shipTypes[1], null, false, null),
        )
        val comp = compositions.add(tournament, "Round trip", "Bring scripts", ships)
        val xml = StringWriter().also { writeCompositionToXml(IxlavikContext.eveData, comp, IxlavikContext.fits, it) }.toString()

        val imported = compositions.import(tournament, loadCompositionFromXml(IxlavikContext.eveData, StringReader(xml)))
        assertEquals(comp.name, imported.name)
        assertEquals(comp.note, imported.note)
        assertEquals(ships.map { it.copy(fitId = null) }, imported.ships.map { it?.copy(fitId = null) })
        val importedFit = IxlavikContext.fits.handleById(imported[0]!!.fitId!!)!!
        assertEquals(listOf("Tackle", shipTypes[0].itemId), listOf(importedFit.name, importedFit.shipTypeId))
        assertNull(imported[1]!!.fitId)
    }
}
