package ixlavik.tournaments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import eve.data.ShipType
import ixlavik.IxlavikContext
import ixlavik.formats.XmlCompositionsResult
import ixlavik.ixlavikHome
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * A tournament's composition: its ships by slot (a slot may be empty); its properties are
 * snapshot state, changed only through [Compositions].
 */
class Composition internal constructor(
    val tournament: Tournament,
    name: String,
    note: String,
    ships: List<Ship?>,
) {
    var name: String by mutableStateOf(name)
        internal set
    var note: String by mutableStateOf(note)
        internal set
    var ships: List<Ship?> by mutableStateOf(ships)
        internal set

    /**
     * The slots shown: those of the ships, then an empty one to add a ship.
     */
    val visibleSlotCount: Int
        get() = ships.size + 1

    operator fun get(slot: Int): Ship? = ships.getOrNull(slot)

    /**
     * A ship of a composition; [fitId] refers to a saved fit.
     */
    data class Ship(val shipType: ShipType, val amount: Int?, val active: Boolean, val fitId: Int?)
}

/**
 * Every tournament's compositions, each tournament's kept in its own file in [folder] and saved on
 * every change.
 */
class Compositions(private val folder: File = ixlavikHome) {

    private val byTournamentId = mutableMapOf<String, SnapshotStateList<Composition>>()

    /**
     * The compositions of [tournament], read from its file the first time.
     */
    fun of(tournament: Tournament): List<Composition> = listFor(tournament)

    private fun listFor(tournament: Tournament) = byTournamentId.getOrPut(tournament.descriptor.id) {
        val file = fileOf(tournament)
        val stored = if (file.exists())
            ObjectInputStream(file.inputStream().buffered()).use { @Suppress("UNCHECKED_CAST") (it.readObject() as List<StoredComposition>) }
        else
            emptyList()
        val eveData = IxlavikContext.eveData
        stored.mapTo(mutableStateListOf()) { comp ->
            Composition(tournament, comp.name, comp.note, comp.ships.map { ship ->
                ship?.let { s -> eveData.shipTypeOrNull(s.shipTypeId)?.let { Composition.Ship(it, s.amount, s.active, s.fitId) } }
            })
        }
    }

    private fun fileOf(tournament: Tournament) = File(folder, "compositions-${tournament.descriptor.id}.bin")

    private fun save(tournament: Tournament) {
        val stored = listFor(tournament).map { comp ->
            StoredComposition(comp.name, comp.note, comp.ships.map { ship ->
                ship?.run { StoredShip(shipType.itemId, amount, active, fitId) }
            })
        }
        folder.mkdirs()
        ObjectOutputStream(fileOf(tournament).outputStream().buffered()).use { it.writeObject(ArrayList(stored)) }
    }

    /**
     * Adds a composition to [tournament] and returns it.
     */
    fun add(
        tournament: Tournament,
        name: String,
        note: String = "",
        ships: List<Composition.Ship?> = emptyList(),
    ): Composition = Composition(tournament, name, note, ships).also {
        listFor(tournament).add(it)
        save(tournament)
    }

    fun rename(composition: Composition, name: String) {
        composition.name = name
        save(composition.tournament)
    }

    /**
     * Sets the [ships] (empty trailing slots dropped) and the [note] of [composition].
     */
    fun update(composition: Composition, ships: List<Composition.Ship?> = composition.ships, note: String = composition.note) {
        composition.ships = ships.dropLastWhile { it == null }
        composition.note = note
        save(composition.tournament)
    }

    fun delete(composition: Composition) {
        listFor(composition.tournament).remove(composition)
        save(composition.tournament)
    }

    /**
     * Adds a composition read from XML to [tournament]; its fits are added to the saved fits and
     * its ships refer to them.
     */
    suspend fun import(tournament: Tournament, xml: XmlCompositionsResult): Composition {
        val fitIds = xml.fits.keys.zip(IxlavikContext.fits.addAll(xml.fits.values.toList()).map { it.fitId }).toMap()
        val eveData = IxlavikContext.eveData
        val ships = xml.ships.map { ship ->
            eveData.shipTypeOrNull(ship.shipTypeId)?.let { Composition.Ship(it, ship.amount, ship.active, fitIds[ship.fitId]) }
        }
        return add(tournament, xml.name ?: "Imported", xml.note ?: "", ships)
    }
}

private class StoredComposition(val name: String, val note: String, val ships: List<StoredShip?>) : Serializable

private class StoredShip(val shipTypeId: Int, val amount: Int?, val active: Boolean, val fitId: Int?) : Serializable
