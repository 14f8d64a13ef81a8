package ixlavik.tournaments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.ShipType
import ixlavik.IxlavikContext
import ixlavik.formats.XmlCompositionsResult
import ixlavik.ixlavikHome
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** A tournament's composition: its ships by slot (null for an empty slot); changed by [Compositions.update]. */
class Composition internal constructor(val tournament: Tournament, name: String, note: String, ships: List<Ship?>) {
    var name by mutableStateOf(name)
        internal set
    var note by mutableStateOf(note)
        internal set
    var ships by mutableStateOf(ships)
        internal set

    /** The ships' slots, then an empty one to add a ship. */
    val visibleSlotCount get() = ships.size + 1

    operator fun get(slot: Int): Ship? = ships.getOrNull(slot)

    /** A composition's ship; [fitId] refers to a saved fit. */
    data class Ship(val shipType: ShipType, val amount: Int?, val active: Boolean, val fitId: Int?)
}

/** Every tournament's compositions, kept in one file per tournament, saved on every change. */
class Compositions {

    private val byTournamentId = mutableMapOf<String, MutableList<Composition>>()

    /** The compositions of [tournament], read from its file the first time. */
    @Suppress("UNCHECKED_CAST")
    fun of(tournament: Tournament) = byTournamentId.getOrPut(tournament.descriptor.id) {
        val file = fileOf(tournament)
        val stored = if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() as List<List<*>> } else emptyList()
        stored.mapTo(mutableStateListOf()) { (name, note, ships) ->
            Composition(tournament, name as String, note as String, (ships as List<List<*>?>).map { s ->
                s?.let { (id, amount, active, fitId) ->
                    IxlavikContext.eveData.shipTypeOrNull(id as Int)?.let { Composition.Ship(it, amount as Int?, active as Boolean, fitId as Int?) }
                }
            })
        }
    }

    private fun fileOf(tournament: Tournament) = File(ixlavikHome, "compositions-${tournament.descriptor.id}.bin")

    private fun save(tournament: Tournament) {
        ixlavikHome.mkdirs()
        ObjectOutputStream(fileOf(tournament).outputStream()).use { out ->
            out.writeObject(of(tournament).map { c -> listOf(c.name, c.note, c.ships.map { it?.run { listOf(shipType.itemId, amount, active, fitId) } }) })
        }
    }

    /** Adds a composition to [tournament] and returns it. */
    fun add(tournament: Tournament, name: String, note: String = "", ships: List<Composition.Ship?> = emptyList()) =
        Composition(tournament, name, note, ships).also {
            of(tournament).add(it)
            save(tournament)
        }

    /** Applies [change] to [composition] (then drops its trailing empty slots) and saves it. */
    fun update(composition: Composition, change: Composition.() -> Unit) {
        composition.change()
        composition.ships = composition.ships.dropLastWhile { it == null }
        save(composition.tournament)
    }

    fun delete(composition: Composition) {
        of(composition.tournament).remove(composition)
        save(composition.tournament)
    }

    /** Adds a composition read from XML to [tournament], adding its fits to the saved fits. */
    suspend fun import(tournament: Tournament, xml: XmlCompositionsResult): Composition {
        val fitIds = xml.fits.keys.zip(IxlavikContext.fits.addAll(xml.fits.values.toList()).map { it.fitId }).toMap()
        val ships = xml.ships.map { s ->
            IxlavikContext.eveData.shipTypeOrNull(s.shipTypeId)?.let { Composition.Ship(it, s.amount, s.active, fitIds[s.fitId]) }
        }
        return add(tournament, xml.name ?: "Imported", xml.note ?: "", ships)
    }
}
