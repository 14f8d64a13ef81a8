/*
 * Checks tournament compositions: which slots are shown, that compositions persist, and an XML
 * round trip that keeps a linked fit. All tests share one temporary home, set up before any test
 * instance is built.
 */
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

    /**
     * A test tournament whose rules factory returns doctrine composition rules with everything
     * allowed.
     */
    private val tournament = Tournament(
        TournamentDescriptor("test", "", "", Res.drawable.doctrine, null, { TournamentRules(DoctrineCompositionRules, EverythingIsAllowed) }, "")
    )
    private val compositions = IxlavikContext.compositions
    /**
     * Only plain hulls are used, avoiding subsystems and tactical modes.
     */
    private val types = IxlavikContext.eveData.shipTypes.filter { !it.usesSubsystems && !it.hasTacticalModes }

    @Test
    fun slotsShowEveryShipThenAnEmptySlot() {
        // The middle null is an empty slot between two ships.
        val ships = listOf(Composition.Ship(types[0], 3, true, null), null, Composition.Ship(types[1], null, false, null))
        val comp = compositions.add(tournament, "Slots")
        // Two trailing nulls are stored as well, giving 3 + 2 = 5 entries.
        compositions.update(comp) { this.ships = ships + null + null }
        // The visible slots are the entries up to the last ship plus one empty slot. That is 4 of
        // the 5 entries, with the inner null kept.
        assertEquals(ships + null, List(comp.visibleSlotCount) { comp[it] })
        // Kept across restarts
        assertEquals(ships, Compositions().of(tournament).single { it.name == "Slots" }.ships)
    }

    @Test
    fun compositionXmlRoundTrip() = runBlocking {
        // fits.add returns a handle, and the first ship links to that handle's fitId.
        val fit = IxlavikContext.fits.add(StoredFit(name = "Tackle", shipTypeId = types[0].itemId))
        val ships = listOf(Composition.Ship(types[0], 5, true, fit.fitId), Composition.Ship(types[1], null, false, null))
        val comp = compositions.add(tournament, "Round trip", "Bring scripts", ships)
        // The fit store is passed in, so the linked fit can be written together with the
        // composition.
        val xml = StringWriter().also { writeCompositionToXml(IxlavikContext.eveData, comp, IxlavikContext.fits, it) }.toString()
        val imported = compositions.import(tournament, loadCompositionFromXml(IxlavikContext.eveData, StringReader(xml)))
        assertEquals(listOf(comp.name, comp.note), listOf(imported.name, imported.note))
        // Fit ids are cleared before comparing, because the link itself is checked by fit name on
        // the next line.
        assertEquals(ships.map { it.copy(fitId = null) }, imported.ships.map { it?.copy(fitId = null) })
        // The first ship's fit resolves to the Tackle fit, and the second ship has no fit.
        assertEquals(listOf("Tackle", null), imported.ships.map { s -> s?.fitId?.let { IxlavikContext.fits.handleById(it)!!.name } })
    }
}
