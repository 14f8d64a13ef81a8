package ixlavik.formats

import eve.data.EveData
import ixlavik.storage.StoredFit
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads a `<fittings>` file, or a `<composition>` with its ships, note and fittings; a fit with an
 * item that can't be read counts in [unparsed].
 */
internal class XmlHandler(private val eveData: EveData) : DefaultHandler() {

    private var statedCount: Int? = null
    private var fitsSeen = 0
    private var fitName = ""
    private var fitId: String? = null
    private var shipTypeName: String? = null
    // The fit's items; null once one could not be read
    private var fitItems: MutableList<FitItem>? = null
    private var inNote = false

    /** The number of fits the file states, or else the number seen. */
    val readFitsCount: Int get() = statedCount ?: fitsSeen
    val fitsAndIds = mutableListOf<Pair<StoredFit, String?>>()
    var unparsed = 0
    var compositionName: String? = null
    var compositionNote: StringBuilder? = null
    val compositionShips = mutableListOf<CompositionShipData>()

    override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
        when (qName) {
            "fittings" -> statedCount = attributes.getValue("count")?.toIntOrNull()
            "fitting" -> {
                fitName = attributes.getValue("name") ?: ""
                fitId = attributes.getValue("fitId")
                shipTypeName = null
                fitItems = mutableListOf()
            }
            "shipType" -> shipTypeName = attributes.getValue("value")
            "hardware", "implant", "booster" -> {
                val fitItem = attributes.asFitItem(FitItem.Kind.entries.first { it.name.equals(qName, ignoreCase = true) })
                if (fitItem == null) fitItems = null else fitItems?.add(fitItem)
            }
            "composition" -> compositionName = attributes.getValue("name")
            "ship" -> eveData.shipTypeOrNull(attributes.getValue("shipType") ?: "")?.let { shipType ->
                compositionShips += CompositionShipData(
                    shipType.itemId,
                    attributes.getValue("amount")?.toIntOrNull(),
                    attributes.getValue("active").toBoolean(),
                    attributes.getValue("fitId"),
                )
            }
            "note" -> {
                compositionNote = StringBuilder()
                inNote = true
            }
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        if (inNote) compositionNote?.appendRange(ch, start, start + length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String) {
        when (qName) {
            "note" -> inNote = false
            "fitting" -> {
                fitsSeen++
                val shipTypeName = shipTypeName
                val fitItems = fitItems
                // An item in a slot past the rack's end throws; the fit is then unreadable too.
                val fit = if (fitItems != null && shipTypeName != null)
                    runCatching { eveData.parseFit(fitName, shipTypeName, fitItems) }.getOrNull()
                else null
                if (fit == null) unparsed++ else fitsAndIds += fit to fitId
            }
        }
    }
}
