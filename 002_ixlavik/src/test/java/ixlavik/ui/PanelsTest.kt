/*
 * Checks panel texts and helpers against real fits built with SkillSet(emptyMap(), 5). It covers
 * effect texts for boosters, modes and subsystems, resist rows, item info pages, market rows, the
 * order of damage graph charges and missile reach. testFit builds each fit in a fresh engine, so
 * tests don't share fit state.
 */
package ixlavik.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import compose.widgets.SimpleGrid
import eve.data.DamageType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.asCpu
import eve.data.asHitPoints
import eve.data.typeid.isBluePill
import eve.data.typeid.isJackdaw
import eve.data.typeid.isTengu
import ixlavik.IxlavikContext
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.SkillSet
import ixlavik.ui.fiteditor.effectcolumn.displayedBoosterEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedSubsystemEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedTacticalModeEffect
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.graphs.damageGraphCharges
import ixlavik.ui.graphs.reach
import ixlavik.ui.market.EveItemKind
import ixlavik.ui.market.EveItemTypeCell
import kotlin.math.roundToInt
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class PanelsTest {
    private val eveData = IxlavikContext.eveData
    /**
     * The first hull without subsystems, used as testFit's default ship.
     */
    private val ship = eveData.shipTypes.first { !it.usesSubsystems }

    /**
     * A fresh FittingEngine per call. The edit runs inside the same modify, and the new fit is
     * returned.
     */
    private fun testFit(shipType: ShipType = ship, edit: FittingEngine.ModificationScope.(Fit) -> Unit = {}) =
        runBlocking { FittingEngine(eveData).modify { newFit(shipType, SkillSet(emptyMap(), 5)).also { edit(it) } } }

    @Test
    fun `booster, mode and subsystem effect texts`() = runComposeUiTest {
        val booster = testFit { fitBooster(it, eveData.boosterTypes.first { it.isBluePill }) }.boosters.fitted.single()
        val jackdaw = eveData.shipTypes.first { it.isJackdaw() }
        val mode = testFit(jackdaw) { setTacticalMode(it, eveData.tacticalModeTypes(jackdaw).getValue(TacticalModeType.Kind.PROPULSION)) }.tacticalMode!!
        val tengu = eveData.shipTypes.first { it.isTengu }
        val core = eveData.subsystemTypes(tengu).getValue(SubsystemType.Kind.CORE).first()
        val subsystem = testFit(tengu) { setSubsystem(it, core) }.subsystemByKind!![core.kind]!!
        // The texts come from composable functions, so they are captured into this array during
        // composition and checked afterwards.
        val texts = arrayOfNulls<String>(3)
        setContent {
            texts[0] = displayedBoosterEffect(booster.fit, booster)?.text
            texts[1] = displayedTacticalModeEffect(mode.fit, mode)?.text
            texts[2] = displayedSubsystemEffect(subsystem.fit, subsystem)?.text
        }
        // The expected form is a plus sign, a number such as 12.5, a percent sign and then the
        // affected attribute.
        assert(texts[0]!!.matches(Regex("""\+[\d.]+% shield boost amount"""))) { texts[0]!! }
        assert(texts[1]!!.matches(Regex("""\+[\d.]+% max\. velocity"""))) { texts[1]!! }
        // The subsystem text's wording isn't fixed; the test only requires that it exists and is
        // not empty. The core's name serves as the failure message.
        assert(!texts[2].isNullOrEmpty()) { core.name }
    }

    @Test
    fun `resist rows show each resist and the layer HP`() = runComposeUiTest {
        val fit = testFit()
        setContent { IxlavikTheme { FitStats(fit) } }
        val armor = fit.defenses.armor
        // Each resist is shown as a rounded percent, so 0.6 becomes "60%". It is followed by the
        // armor HP in its own format.
        for (text in DamageType.entries.map { "${(armor.resist(it) * 100).roundToInt()}%" } + armor.hp.asHitPoints())
            // onAllNodesWithText is used because the same text can appear in several rows.
            assert(onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) { text }
    }

    @Test
    fun `variations show for modules but not for ships`() {
        // The first non-rig module the ship has a slot for, fitted at index 0.
        val fit = testFit { fitModule(it, eveData.moduleTypes.first { m -> !m.isRig && ship.slotCount(m.slotType) > 0 }, 0) }
        // A page's title is listed when its visible check accepts the item together with its type.
        fun titles(item: EveItem<*>) = ItemInfoPage.AllPages.filter { it.visible(item.type, item) }.map { it.title }
        assertEquals(listOf("Overview", "Attributes", "Skill Requirements"), titles(fit.ship))
        // Modules get a Variations page that ships don't.
        assertEquals(listOf("Overview", "Attributes", "Variations", "Skill Requirements"), titles(fit.modules.all.single()))
    }

    @Test
    fun `a module row shows its name and CPU need`() = runComposeUiTest {
        val module = eveData.moduleTypes.first { !it.isRig }
        val kind = EveItemKind.of(module)
        // The cell needs the grid columns for the module's kind, so it is composed inside a
        // SimpleGrid row.
        setContent { IxlavikTheme { SimpleGrid(kind.columns) { row(0) { EveItemTypeCell(kind, module) } } } }
        onNodeWithText(module.name).assertExists()
        // The CPU column shows the module's CPU value formatted by asCpu.
        onNodeWithText(module.valueOf(eveData.attributes.cpu)!!.asCpu()).assertExists()
    }

    @Test
    fun `damage graph charges are listed by damage type, then name`() {
        val charges = damageGraphCharges(eveData.moduleTypes.filter { it.isTurret || it.isMissileLauncher })
        assert(charges.size > 1)
        // sortedWith is stable, so equality means the list was already ordered by damage type,
        // then name.
        assertEquals(charges.sortedWith(compareBy({ it.primaryDamageType }, { it.name })), charges)
    }

    @Test
    fun `missile reach counts the fit's bonuses to the loaded missile, for every missile`() {
        val jackdaw = eveData.shipTypes.first { it.isJackdaw() }
        val (scourge, inferno) = listOf("Scourge", "Inferno").map { eveData.chargeTypeOrNull("$it Light Missile")!! }
        val launcher = testFit(jackdaw) {
            // The sharpshooter mode is set first; then a launcher that can load Scourge is fitted
            // and loaded with it.
            setTacticalMode(it, eveData.tacticalModeTypes(jackdaw).getValue(TacticalModeType.Kind.SHARPSHOOTER))
            setCharge(fitModule(it, eveData.moduleTypes.first { m -> m.canLoadCharge(scourge) }, 0), scourge)
        }.modules.all.single()
        val loaded = launcher.loadedCharge!!
        val velocity = loaded.property(eveData.attributes.maxVelocity)!!.value
        // The loaded charge is faster than its base type, which shows the fit's bonuses reach the
        // missile.
        assert(velocity > scourge.valueOf(eveData.attributes.maxVelocity)!!)
        val flightTime = loaded.properties.getValue(eveData.attributes["explosionDelay"]!!).doubleValue
        // Reach is speed times explosionDelay divided by 1000; for example, 5000 × 4000 / 1000 =
        // 20000.
        assertEquals(velocity * flightTime / 1000, launcher.reach(scourge).first, 1e-6)
        // Inferno is not loaded, yet it is expected to get the same reach as the loaded Scourge.
        assertEquals(launcher.reach(scourge), launcher.reach(inferno))
    }
}
