package ixlavik.formats

import ixlavik.storage.StoredFit

/** The fits read from XML; [predictedSize] is the count the file states. */
class FitsImportResult(val predictedSize: Int, val parsed: List<StoredFit>, val unparsed: Int)

/** A composition read from XML; its ships refer to [fits] by the file's fit ids. */
class XmlCompositionsResult(val name: String?, val note: String?, val ships: List<CompositionShipData>, val fits: Map<String, StoredFit>)

data class CompositionShipData(val shipTypeId: Int, val amount: Int?, val active: Boolean, val fitId: String?)
