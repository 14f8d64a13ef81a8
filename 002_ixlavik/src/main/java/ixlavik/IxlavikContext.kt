/*
 * Holds what the whole program shares. The game data loads lazily on first use. Settings, fits and
 * compositions are set by init, which must finish before fits or compositions are read, because
 * both are lateinit.
 */
package ixlavik

import eve.data.EveData
import ixlavik.tournaments.Compositions
import java.io.File

/** What the whole program shares; [init] loads settings, fits and compositions from [ixlavikHome]. */
object IxlavikContext {

    val eveData: EveData by lazy { EveData.load() }

    var settings = loadSettings()
        private set

    val skillSets = SkillSets()

    lateinit var fits: FitsContext
        private set

    lateinit var compositions: Compositions
        private set

    private fun loadSettings() = IxlavikSettings(File(ixlavikHome, "settings.properties"))

    suspend fun init() {
        settings = loadSettings()
        // load runs before the assignment, so fits is set only once loading has finished.
        fits = FitsContext(eveData).also { it.load() }
        compositions = Compositions()
    }
}
