/*
 * Tests mutation editing. The first test checks how typed attribute text is turned into a value:
 * it is clamped to the allowed range, written back in normalized form, and reported through the
 * change callback only when it parses. The second test fits a mutable medium-slot module, replaces
 * it with a mutated type whose attributes are all at their maximums, and then replaces it again
 * with the base type.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import eve.data.Attribute
import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.storage.StoredFit
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MutationEditingTest {

    @Test
    fun `a typed out-of-range value is clamped and written back normalized`() {
        val attribute = Attribute(1, "maxRange", null, "m", true, false, 0.0) { it }
        // The text has surrounding spaces and a comma separator, and it lies above the 80..120
        // range, so it is clamped to 120.
        val text = mutableStateOf(TextFieldValue(" 1000,5 "))
        val value = mutableDoubleStateOf(100.0)
        val changes = mutableListOf<Double>()
        applyNormalizedTextFieldValue(80.0..120.0, { changes += it }, text, value, attribute)
        assertEquals(120.0, value.doubleValue)
        assertEquals("120", text.value.text)

        // Text that does not parse is replaced by the last normalized text. No second value
        // reaches the change callback.
        text.value = TextFieldValue("not a number")
        applyNormalizedTextFieldValue(80.0..120.0, { changes += it }, text, value, attribute)
        assertEquals("120", text.value.text)
        assertEquals(listOf(120.0), changes)
    }

    @Test
    fun `a module is mutated, then reverted to its base type`(@TempDir home: Path) = runBlocking {
        System.setProperty("ixlavik.home", home.toString())
        IxlavikContext.init()
        val eveData = IxlavikContext.eveData
        // The base module must be a medium-slot type that at least one mutaplasmid can mutate.
        val base = eveData.moduleTypes.first { it.slotType == ModuleSlotType.MEDIUM && eveData.mutaplasmidsMutating(it).isNotEmpty() }
        val ship = eveData.shipTypes.first { !it.usesSubsystems && it.slotCount(ModuleSlotType.MEDIUM) > 0 }
        val fit = IxlavikContext.fits.engineFitOf(IxlavikContext.fits.add(StoredFit("A", ship.itemId)))
        val queue = FitEditorUndoRedoQueue(this)
        // The module is fitted into medium slot 0 inside modifyAndSave, so the change is
        // persisted.
        val module = IxlavikContext.fits.modifyAndSave { fitModule(fit, base, 0) }
        val mutaplasmid = eveData.mutaplasmidsMutating(base).first()
        // Each mutated attribute is set to the upper end of its allowed range, which gives exact
        // values to compare afterwards.
        val values = mutatedValueInfos(base, mutaplasmid, null).mapValues { it.value.copy(value = it.value.valueRange.endInclusive) }

        queue.performAndAppend(replaceItemTypeAction(fit, module, base.mutatedBy(mutaplasmid, values))!!).join()
        val mutated = fit.modules.inRack(ModuleSlotType.MEDIUM)[0]!!
        // The mutated type must record the unmutated module as its base and carry exactly the
        // chosen attribute values.
        assertEquals(base, assertNotNull(mutated.type.mutation).baseType)
        for ((attribute, info) in values)
            assertEquals(info.value, mutated.type.attributeValues[attribute])

        // Replacing the mutated module with its base type undoes the mutation through the same
        // replacement action.
        queue.performAndAppend(replaceItemTypeAction(fit, mutated, base)!!).join()
        assertEquals(base, fit.modules.inRack(ModuleSlotType.MEDIUM)[0]?.type)
    }
}
