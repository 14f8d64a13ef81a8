package ixlavik.ui.graphs

import eve.data.ChargeType

/**
 * Comparator for sorting charge types by their primary damage type.
 * Charge types that have equal primary damage types are compared as equal (0).
 */
class DamageGraphPrimaryDamageTypeComparator : Comparator<ChargeType> {

    override fun compare(a: ChargeType, b: ChargeType): Int {
        // Relies on the natural order of the damage type, so charges differing only in name
        // compare as 0; pair with a tie-breaker for a total order.
        return compareValues(a.primaryDamageType, b.primaryDamageType)
    }

}
