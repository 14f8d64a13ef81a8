package ixlavik.formats

import ixlavik.storage.StoredFit

/**
 * The fits read from an XML file: [predictedSize] as the file states it, the [parsed] fits and the
 * number of fits that could not be read.
 */
class FitsImportResult(val predictedSize: Int, val parsed: List<StoredFit>, val unparsed: Int)

/**
 * A composition read from XML; its ships refer to [fits] by the file's fit ids.
 */
class XmlCompositionsResult(
    val name: String?,
    val note: String?,
    val ships: List<CompositionShipData>,
    val fits: Map<String, StoredFit>,
)

/** A ship of a composition read from XML. */
data class CompositionShipData(val shipTypeId: Int, val amount: Int?, val active: Boolean, val fitId: String?)
