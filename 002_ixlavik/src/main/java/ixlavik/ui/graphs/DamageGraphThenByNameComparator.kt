package ixlavik.ui.graphs

import eve.data.ChargeType

/**
 * Comparator for sorting charge types, first by comparing them using a provided additional
 * comparator, and then comparing by name for tie-breaking.
 */
class DamageGraphThenByNameComparator(
    private val previous: Comparator<ChargeType>
) : Comparator<ChargeType> {

    override fun compare(a: ChargeType, b: ChargeType): Int {
        // Name decides only when previous returns 0; the combined comparator is rebuilt on every
        // call.
        return previous.thenBy { it.name }.compare(a, b)
    }

}
