package ixlavik.ui

import ixlavik.IxlavikContext
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.typeid.isBluePill
import eve.data.typeid.isJackdaw
import eve.data.typeid.isTengu
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import ixlavik.ui.fiteditor.effectcolumn.displayedBoosterEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedSubsystemEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedTacticalModeEffect
import ixlavik.ui.widgets.TextAndTooltip
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

internal fun testFit(shipType: ShipType, edit: FittingEngine.ModificationScope.(Fit) -> Unit = {}): Fit = runBlocking {
    FittingEngine(IxlavikContext.eveData).modify { newFit(shipType, SkillSet(emptyMap(), 5)).also { edit(it) } }
}

@OptIn(ExperimentalTestApi::class)
class EffectColumnTest {
    private val eveData = IxlavikContext.eveData

    private fun textOf(effect: @Composable () -> TextAndTooltip?): String? {
        var text: String? = null
        runComposeUiTest { setContent { text = effect()?.text } }
        return text
    }

    @Test
    fun `booster, mode and subsystem effect texts`() {
        val boosterType = eveData.boosterTypes.first { it.isBluePill }
        val boosterFit = testFit(eveData.shipTypes.first { !it.usesSubsystems }) { fitBooster(it, boosterType) }
        val text = textOf { displayedBoosterEffect(boosterFit, boosterFit.boosters.fitted.single()) }
        assert(text!!.matches(Regex("""\+[\d.]+% shield boost amount"""))) { text }

        val jackdaw = eveData.shipTypes.first { it.isJackdaw() }
        val modeFit = testFit(jackdaw) { setTacticalMode(it, eveData.tacticalModeTypes(jackdaw).getValue(TacticalModeType.Kind.PROPULSION)) }
        val modeText = textOf { displayedTacticalModeEffect(modeFit, modeFit.tacticalMode!!) }!!
        assert(modeText.matches(Regex("""\+[\d.]+% max\. velocity"""))) { modeText }

        val tengu = eveData.shipTypes.first { it.isTengu }
        val core = eveData.subsystemTypes(tengu).getValue(SubsystemType.Kind.CORE).first()
        val subsystemFit = testFit(tengu) { setSubsystem(it, core) }
        val subsystemText = textOf { displayedSubsystemEffect(subsystemFit, subsystemFit.subsystemByKind!![core.kind]!!) }
        assert(!subsystemText.isNullOrEmpty()) { core.name }
    }
}
