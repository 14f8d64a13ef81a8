package ixlavik.ui

import ixlavik.IxlavikContext
import ixlavik.ui.graphs.damageGraphCharges
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class DamageGraphChargesTest {
    @Test
    fun `charges are listed by damage type, then name`() {
        val eveData = IxlavikContext.eveData
        val weapons = eveData.moduleTypes.filter { it.isTurret || it.isMissileLauncher }
        val charges = damageGraphCharges(eveData, weapons)
        assert(charges.size > 1)
        assertEquals(charges.sortedWith(compareBy({ it.primaryDamageType }, { it.name })), charges)
    }
}
