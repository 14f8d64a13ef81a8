package ixlavik.ui

import ixlavik.IxlavikContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import eve.data.DamageType
import eve.data.asHitPoints
import ixlavik.ui.fitstats.FitStats
import kotlin.math.roundToInt
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class FitStatsTest {
    @Test
    fun `resist rows show each resist and the layer HP`() = runComposeUiTest {
        val fit = testFit(IxlavikContext.eveData.shipTypes.first { !it.usesSubsystems })
        setContent { IxlavikTheme { FitStats(fit) } }
        val armor = fit.defenses.armor
        val texts = DamageType.entries.map { "${(armor.resist(it) * 100).roundToInt()}%" } + armor.hp.asHitPoints()
        for (text in texts) assertTrue(onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty(), text)
    }
}
