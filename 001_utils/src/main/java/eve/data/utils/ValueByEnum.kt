/*
 * Stores one value per enum constant in an array indexed by ordinal, with reified helpers that
 * build, transform, group into, map and iterate such containers by walking enumValues in
 * declaration order. All the helpers assume the array length equals the constant count of K.
 */
package eve.data.utils

/** Holds one value per constant of [K], stored by ordinal. */
public class ValueByEnum<K : Enum<K>, out V>(private val valueByOrdinal: Array<out V>) : java.io.Serializable {
    public val values: List<V> get() = valueByOrdinal.asList()

    public operator fun get(key: K): V = valueByOrdinal[key.ordinal]
}

public inline fun <reified K : Enum<K>, reified V> valueByEnum(value: (K) -> V): ValueByEnum<K, V> {
    val enumValues = enumValues<K>()
    return ValueByEnum(Array(enumValues.size) { value(enumValues[it]) })
}

public inline fun <reified K : Enum<K>, V, reified R> ValueByEnum<in K, V>.mapValues(transform: (V) -> R): ValueByEnum<K, R> {
    val enumValues = enumValues<K>()
    // Reads through get with each constant of K, so the result has one slot per constant of K.
    return ValueByEnum(Array(enumValues.size) { transform(this[enumValues[it]]) })
}

public inline fun <reified K : Enum<K>, V> ValueByEnum<K, V>.asMap(): Map<K, V> {
    return enumValues<K>().associateWith { this[it] }
}

public inline fun <T, reified K : Enum<K>> Iterable<T>.groupByEnum(keySelector: (T) -> K): ValueByEnum<K, List<T>> {
    val enumValues = enumValues<K>()
    // Each constant gets its own list, so constants that no element selects end up with an empty
    // list.
    val destination = ValueByEnum<K, MutableList<T>>(Array(enumValues.size) { mutableListOf() })
    for (element in this) {
        val key = keySelector(element)
        destination[key].add(element)
    }
    return destination
}

public inline fun <reified K : Enum<K>, V> ValueByEnum<K, V>.forEach(block: (key: K, value: V) -> Unit) {
    for (key in enumValues<K>()) {
        block(key, this[key])
    }
}

public inline operator fun <reified K : Enum<K>, V> ValueByEnum<K, V>.iterator(): Iterator<Pair<K, V>> = iterator {
    val enumValues = enumValues<K>()
    for (i in enumValues.indices) {
        // Pairs by index, which works because constant i has ordinal i.
        yield(enumValues[i] to values[i])
    }
}
