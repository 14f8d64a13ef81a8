/*
 * Checks game-data lookups against known items. It covers types found by id and by name,
 * attributes, slot counts, variations, tactical modes, subsystems, booster side effects, icon
 * resources, market group parents, mutated modules and value formatting. Each test reads from one
 * EveData instance held by the test object.
 */
package eve.data

import eve.data.typeid.isJackdaw
import eve.data.typeid.isTengu
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EveDataTest {
    /**
     * JUnit creates a new test instance for each test method by default, so the data is loaded
     * once per test.
     */
    private val eveData = EveData.load()

    @Test
    fun `finds types by id and by name`() {
        val rifter = eveData.shipType(587)
        assertEquals("Rifter", rifter.name)
        assertEquals(rifter, eveData.shipTypeOrNull("Rifter"))
        assertNull(eveData.shipTypeOrNull(484))  // a module, not a ship
        assertNull(eveData.moduleTypeOrNull("No Such Module"))
        // Looking up an attribute by id throws NoSuchElementException, while looking it up by name
        // returns a nullable value, hence the !! on the next line.
        assertFailsWith<NoSuchElementException> { eveData.attributes[-1] }
        assertEquals(50, eveData.attributes["cpu"]!!.id)
        assertEquals(3, rifter.slotCount(ModuleSlotType.MEDIUM))
        assertEquals(4, rifter.valueOf(eveData.attributes.hiSlots))
        // This is an exact double comparison, so the stored resonance must be exactly 0.5.
        assertEquals(0.5, rifter.valueOf(eveData.attributes.resonance(DefenseLayer.SHIELD, DamageType.EXPLOSIVE)))
        // Each lookup is specific to its kind, so a ship's name yields no cargo item.
        assertNull(eveData.cargoItemTypeOrNull("Rifter"))
        assertEquals("Nanite Repair Paste", eveData.cargoItemTypeOrNull(28668)?.name)
        assertEquals(DamageType.KINETIC, eveData.chargeTypeOrNull("Scourge Light Missile")?.primaryDamageType)
    }

    @Test
    fun `reads variations, modes, subsystems and side effects`() {
        val gyroII = eveData.moduleTypeOrNull("Gyrostabilizer II")!!
        // The list of variations includes the type itself and is expected in the order I, then II.
        assertEquals(listOf("Gyrostabilizer I", "Gyrostabilizer II"), eveData.variationsOf(gyroII).map { it.name })
        assertEquals(2, gyroII.modifiers.size)  // inherited from its parent
        val hardener = eveData.moduleTypeOrNull("Multispectrum Shield Hardener I")!!
        assertEquals(4, hardener.modifiers.size)  // one per damage type
        val jackdaw = eveData.shipTypeOrNull("Jackdaw")!!
        assertTrue(jackdaw.isJackdaw() && jackdaw.hasTacticalModes)
        // Every tactical mode kind must appear as a key, not just some of them.
        assertEquals(TacticalModeType.Kind.entries.toSet(), eveData.tacticalModeTypes(jackdaw).keys)
        val tengu = eveData.shipType(29984)
        assertTrue(tengu.isTengu && tengu.usesSubsystems)
        assertEquals(SubsystemType.Kind.entries.toSet(), eveData.subsystemTypes(tengu).keys)
        assertEquals(4, eveData.boosterTypeOrNull("Standard Blue Pill Booster")!!.sideEffects.size)
        val all = with(eveData) { shipTypes + tacticalModeTypes + environmentTypes + skillTypes + cargoItemTypes }
        // Each icon path is resolved with getResource. A null result means the resource is not on
        // the classpath.
        assertTrue(all.all { javaClass.getResource(it.iconResourcePath()) != null })
        // A group either has no parent, or its parentId names another group in the same list.
        assertTrue(eveData.marketGroups.all { group -> group.parentId == null || eveData.marketGroups.any { it.id == group.parentId } })
    }

    @Test
    fun `mutation keeps the given values`() {
        val web = eveData.moduleTypeOrNull("Stasis Webifier II")!!
        // single() also checks that exactly one mutaplasmid applies to this module.
        val mutaplasmid = eveData.mutaplasmidsMutating(web).single()
        val cpu = eveData.attributes.cpu
        val mutated = web.mutated(mutaplasmid, mapOf(cpu to 99.0))
        assertEquals(99.0, mutated.valueOf(cpu))  // out of range, stored as given
        // Attributes that get no given value keep the base type's value.
        assertEquals(web.valueOf(eveData.attributes.speedFactor), mutated.valueOf(eveData.attributes.speedFactor))
        assertEquals(web, mutated.mutation!!.baseType)
        assertEquals(web.itemId, mutated.itemId)
        // Mutating again with a value for the same attribute still leaves only one stored value.
        assertEquals(1, mutated.mutated(mutaplasmid, mapOf(cpu to 20.0)).mutation!!.mutatedValues.size)
        // The explicit function type selects the asCpu form that takes a Boolean. With true the
        // expected text carries the tf unit; with false it is the bare number, with no decimals
        // for a whole value.
        val format: (Double, Boolean) -> String = ::asCpu
        assertEquals("1,250.5 tf", format(1250.5, true))
        assertEquals("-3", format(-3.0, false))
        // withSign puts a plus sign before positive numbers.
        assertEquals("+3", 3.toString(withSign = true))
    }
}
