package ixlavik.ui

import ixlavik.IxlavikContext
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class ItemInfoPagesTest {
    @Test
    fun `variations show for modules but not for ships`() {
        val eveData = IxlavikContext.eveData
        val ship = eveData.shipTypes.first { !it.usesSubsystems }
        val fit = testFit(ship) { fitModule(it, eveData.moduleTypes.first { m -> !m.isRig && ship.slotCount(m.slotType) > 0 }, 0) }
        fun titles(item: ixlavik.fitting.EveItem<*>) =
            ItemInfoPage.AllPages.filter { it.visible(item.type, item) }.map { it.title }
        assertEquals(listOf("Overview", "Attributes", "Skill Requirements"), titles(fit.ship))
        assertEquals(listOf("Overview", "Attributes", "Variations", "Skill Requirements"), titles(fit.modules.all.single()))
    }
}
