package ixlavik.formats

/**
 * One item of a fit as the XML names it: its type name, slot name, quantity and mutation.
 */
data class FitItem(
    val kind: Kind,
    val type: String,
    val slot: String?,
    val quantity: Int?,
    val baseType: String?,
    val mutaplasmid: String?,
    val mutatedAttrs: String?,
) {
    /** The element the item came from. */
    enum class Kind { Hardware, Implant, Booster }
}
