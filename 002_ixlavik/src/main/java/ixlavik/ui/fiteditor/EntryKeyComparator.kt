/*
 * Orders map entries by their item-type keys alone, passing them to the wrapped comparator and
 * ignoring the values.
 */
package ixlavik.ui.fiteditor

import eve.data.EveItemType

class EntryKeyComparator<T>(
    private val comparator: Comparator<EveItemType>,
) : Comparator<Map.Entry<EveItemType, T>> {
    override fun compare(
        a: Map.Entry<EveItemType, T>,
        b: Map.Entry<EveItemType, T>,
    ): Int = comparator.compare(a.key, b.key)
}
