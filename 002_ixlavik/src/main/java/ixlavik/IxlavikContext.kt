package ixlavik

import eve.data.EveData
import ixlavik.tournaments.Compositions
import java.io.File

/**
 * What the whole program shares. [init] (suspending; `main` and tests call it in `runBlocking`)
 * loads the settings, the saved fits and the compositions from [ixlavikHome]; the EVE data and the
 * settings are also loaded on first use without it.
 */
object IxlavikContext {

    val eveData: EveData by lazy { EveData.load() }

    private var loadedSettings: IxlavikSettings? = null

    val settings: IxlavikSettings
        get() = loadedSettings ?: IxlavikSettings(File(ixlavikHome, "settings.properties")).also { loadedSettings = it }

    val skillSets = SkillSets()

    lateinit var fits: FitsContext
        private set

    lateinit var compositions: Compositions
        private set

    suspend fun init() {
        loadedSettings = null
        fits = FitsContext(eveData).also { it.load() }
        compositions = Compositions()
    }
}
