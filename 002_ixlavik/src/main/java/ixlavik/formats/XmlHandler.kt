/*
 * Collects fits and composition data from SAX callbacks, keeping the current fit's state in fields
 * between them. A `fitting` start resets that state, its item children become `FitItem`s, and its
 * end hands all of it to `parseFit` or counts the fit as unparsed. Composition name, note text and
 * ships fill the public fields, which hold the results once parsing has ended.
 */
package ixlavik.formats

import eve.data.EveData
import ixlavik.storage.StoredFit
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/** Reads `<fittings>` or a `<composition>`; fits that can't be read count in [unparsed]. */
internal class XmlHandler(private val eveData: EveData) : DefaultHandler() {

    /**
     * From the `count` attribute; when it is missing or not a number, `readFitsCount` counts what
     * was actually read.
     */
    private var statedCount: Int? = null
    private var fitName = ""
    private var fitId: String? = null
    private var shipTypeName: String? = null
    // null once an item could not be read
    private var fitItems: MutableList<FitItem>? = null
    private var inNote = false

    /**
     * With a stated 12 that number is returned as is; with none, 10 parsed fits and 1 failure give
     * 11.
     */
    val readFitsCount: Int get() = statedCount ?: (fitsAndIds.size + unparsed)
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
                // Matches the element name to the kind ignoring case, so "hardware" gives
                // `Hardware`.
                val fitItem = attributes.asFitItem(FitItem.Kind.entries.first { it.name.equals(qName, ignoreCase = true) })
                // One unreadable item nulls the list, so the fit's later items are dropped and the
                // fit counts as unparsed at its end.
                if (fitItem == null) fitItems = null else fitItems?.add(fitItem)
            }
            "composition" -> compositionName = attributes.getValue("name")
            "ship" -> eveData.shipTypeOrNull(attributes.getValue("shipType") ?: "")?.let {
                compositionShips += CompositionShipData(it.itemId, attributes.getValue("amount")?.toIntOrNull(),
                    attributes.getValue("active").toBoolean(), attributes.getValue("fitId"))
            }
            "note" -> {
                // Each note starts a new builder, so a later note replaces an earlier one.
                compositionNote = StringBuilder()
                inNote = true
            }
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        // The parser may split a note's text over several calls, so each chunk is appended.
        if (inNote) compositionNote?.appendRange(ch, start, start + length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String) {
        when (qName) {
            "note" -> inNote = false
            "fitting" -> {
                // Local copies of the fields allow the null checks below to smart-cast them.
                val shipTypeName = shipTypeName
                val fitItems = fitItems
                // A fitting without a `shipType` element is counted as unparsed.
                val fit = if (fitItems == null || shipTypeName == null) null
                    else eveData.parseFit(fitName, shipTypeName, fitItems)
                if (fit == null) unparsed++ else fitsAndIds += fit to fitId
            }
        }
    }
}
