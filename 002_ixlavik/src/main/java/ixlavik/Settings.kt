package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Properties

/** How the program is coloured; System follows the system's theme. */
enum class ColorThemeStyle { Light, Dark, System }

/** The user's settings, saved to the properties [file] on every change. */
class IxlavikSettings(private val file: File) {

    private val properties = Properties().apply { if (file.exists()) file.reader().use(::load) }

    private var theme by mutableStateOf(ColorThemeStyle.entries.firstOrNull { it.name == get("theme") } ?: ColorThemeStyle.System)

    private var prices by mutableStateOf(
        properties.stringPropertyNames().filter { it.startsWith("price.") }
            .associate { it.removePrefix("price.").toInt() to get(it)!!.toDouble() }
    )

    /** The colour theme (snapshot state). */
    var colorThemeStyle: ColorThemeStyle
        get() = theme
        set(value) {
            theme = value
            save("theme" to value.name)
        }

    /** Prices the user set, by item type id (snapshot state). */
    var priceOverrides: Map<Int, Double>
        get() = prices
        set(value) {
            prices = value
            properties.keys.removeIf { (it as String).startsWith("price.") }
            save(*value.map { (id, price) -> "price.$id" to price.toString() }.toTypedArray())
        }

    fun windowSettings(name: String) = WindowSettings(name, this)

    internal fun get(key: String): String? = properties.getProperty(key)

    @Synchronized
    internal fun save(vararg values: Pair<String, String>) {
        properties.putAll(values)
        file.parentFile.mkdirs()
        file.writer().use { properties.store(it, null) }
    }
}

/** A window's bounds (in dp), kept under its [name] in the settings. */
class WindowSettings(val name: String, private val settings: IxlavikSettings) {

    /** x, y, width and height, or null when never kept. */
    val bounds: List<Float>?
        get() = settings.get("window.$name.bounds")?.split(',')?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.size == 4 }

    fun saveBounds(x: Float, y: Float, width: Float, height: Float) = settings.save("window.$name.bounds" to "$x,$y,$width,$height")
}
