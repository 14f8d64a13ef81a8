package ixlavik.ui

import ixlavik.IxlavikContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import compose.widgets.SimpleGrid
import eve.data.asCpu
import eve.data.ModuleType
import ixlavik.ui.market.EveItemKind
import ixlavik.ui.market.EveItemTypeCell
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class MarketGroupTest {
    @Test
    fun `a module row shows its name and CPU need`() = runComposeUiTest {
        val eveData = IxlavikContext.eveData
        val module = eveData.marketGroups.flatMap { eveData.itemTypesInMarketGroup(it) }.filterIsInstance<ModuleType>().first { !it.isRig }
        val kind = EveItemKind.of(module)
        setContent { IxlavikTheme { SimpleGrid(kind.columns) { row(0) { EveItemTypeCell(kind, module) } } } }
        onNodeWithText(module.name).assertExists()
        onNodeWithText(module.valueOf(eveData.attributes.cpu)!!.asCpu()).assertExists()
    }
}
