/*
 * Exercises ValueByEnum on a three-constant enum: building from a function of each constant,
 * indexed reads, pair iteration in ordinal order, value mapping, grouping a list by enum key, and
 * a Java serialization round trip that must keep the values.
 */
package eve.data.utils

import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.test.assertEquals

class ValueByEnumTest {
    private enum class Layer { SHIELD, ARMOR, STRUCTURE }

    @Test
    fun `builds, groups, maps, iterates and serializes`() {
        // Ordinals 0, 1 and 2 give 100, 200 and 300, so ARMOR (ordinal 1) reads 200.
        val hp = valueByEnum<Layer, Int> { (it.ordinal + 1) * 100 }
        assertEquals(200, hp[Layer.ARMOR])
        assertEquals(listOf(Layer.SHIELD to 100, Layer.ARMOR to 200, Layer.STRUCTURE to 300), hp.iterator().asSequence().toList())
        assertEquals(listOf("100", "200", "300"), hp.mapValues { it.toString() }.values)
        val grouped = listOf("shield", "armor", "shield").groupByEnum { Layer.valueOf(it.uppercase()) }
        // STRUCTURE matches no string but still gets an empty list, so the groups line up with the
        // constants.
        assertEquals(listOf(listOf("shield", "shield"), listOf("armor"), emptyList()), grouped.values)

        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(hp) }.toByteArray()
        @Suppress("UNCHECKED_CAST")
        val copy = ObjectInputStream(bytes.inputStream()).readObject() as ValueByEnum<Layer, Int>
        assertEquals(hp.values, copy.values)
    }
}
