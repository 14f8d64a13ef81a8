package ixlavik.formats

/** One item of an XML fit, by names as the file gives them. */
data class FitItem(
    val kind: Kind,
    val type: String,
    val slot: String?,
    val quantity: Int?,
    val baseType: String?,
    val mutaplasmid: String?,
    val mutatedAttrs: String?,
) {
    enum class Kind { Hardware, Implant, Booster }
}
