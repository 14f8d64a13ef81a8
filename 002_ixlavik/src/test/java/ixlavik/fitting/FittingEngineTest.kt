/*
 * Checks the fitting engine's results on small fits: CPU and power use, an afterburner's speed
 * change, a booster and its side effect, a tactical mode and a hostile web. Each test edits fits
 * through engine.modify and then reads values from the fit. The effects lists are also checked, so
 * that each change traces back to its source.
 */
package ixlavik.fitting

import eve.data.EveData
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FittingEngineTest {
    private val eveData = EveData.load()
    private val attributes = eveData.attributes
    private val engine = FittingEngine(eveData)
    /**
     * A SkillSet with no explicit levels and 5 as its other argument. The CPU total below depends
     * on CPU Management being at V.
     */
    private val allV = SkillSet(emptyMap(), 5)

    private fun module(name: String) = eveData.moduleTypeOrNull(name)!!
    /**
     * modify suspends, so this helper blocks on it and returns the fit that newFit made.
     */
    private fun newFit(shipName: String) = runBlocking { engine.modify { newFit(eveData.shipTypeOrNull(shipName)!!, allV) } }

    @Test
    fun cpuAndPowerUsedAreTheOnlineModulesNeedsAgainstTheShipOutput() = runBlocking {
        val fit = newFit("Rifter")
        engine.modify {
            fitModule(fit, module("125mm Gatling AutoCannon I"), 0)
            fitModule(fit, module("1MN Afterburner I"), 0)
            // Each of the three modules is fitted at index 0. The third is set offline, so only
            // two count toward CPU and power use.
            setState(fitModule(fit, module("Damage Control I"), 0), Module.State.OFFLINE)
        }
        val online = fit.modules.all.filter { it.state >= Module.State.ONLINE }
        assertEquals(2, online.size)
        // Used CPU and used power are the sums over the online modules only.
        assertEquals(online.sumOf { it.property(attributes.cpu)!!.value }, fit.fitting.cpu.used)
        assertEquals(online.sumOf { it.property(attributes.power)!!.value }, fit.fitting.power.used)
        // CPU Management V: +25% on the hull's 130 tf.
        assertEquals(162.5, fit.fitting.cpu.total, 1e-9)
        // The power total is compared with the ship's own power output property, not with a fixed
        // number.
        assertEquals(fit.ship.property(attributes.powerOutput)!!.value, fit.fitting.power.total)
    }

    @Test
    fun activatingAModuleChangesTheShipAndRecordsTheEffect() = runBlocking {
        val fit = newFit("Rifter")
        val afterburner = engine.modify {
            // The afterburner is put online first, so the baseline speed is with it fitted but not
            // yet active.
            fitModule(fit, module("1MN Afterburner I"), 0).also { setState(it, Module.State.ONLINE) }
        }
        val online = fit.maxVelocity
        engine.modify { setState(afterburner, Module.State.ACTIVE) }
        // Activation multiplies speed by 2.125; for example, a baseline of 400 becomes 850.
        assertEquals(online * 2.125, fit.maxVelocity, 1e-9)
        // The ship's speed property must list the afterburner among the sources of its effects.
        assertTrue(fit.ship.property(attributes.maxVelocity)!!.effects.any { it.source == afterburner })
    }

    @Test
    fun boosterAndItsSideEffectApplyWhenEnabledAndActive() = runBlocking {
        val fit = newFit("Merlin")
        val shieldBooster = engine.modify { fitModule(fit, module("Small Shield Booster I"), 0) }
        // A lambda rereads the property each time, because its value changes after every modify.
        val bonus = { shieldBooster.property(attributes.shieldBonus)!! }
        val baseBonus = bonus().value
        val baseCapacity = fit.defenses.shield.hp
        val booster = engine.modify { fitBooster(fit, eveData.boosterTypeOrNull("Standard Blue Pill Booster")!!) }
        assertEquals(baseBonus * 1.25, bonus().value, 1e-9)
        assertTrue(bonus().effects.any { it.source == booster })
        // Before the side effect is switched on, the shield capacity is unchanged.
        assertEquals(baseCapacity, fit.defenses.shield.hp, 1e-9)
        val sideEffect = booster.type.sideEffects.first { it.penalizedAttribute.name == "boosterShieldCapacityPenalty" }
        engine.modify { setSideEffectActive(booster, sideEffect, true) }
        // With the side effect active, capacity falls to 85%; for example, 1000 HP becomes 850.
        assertEquals(baseCapacity * 0.85, fit.defenses.shield.hp, 1e-9)
        engine.modify { setEnabled(booster, false) }
        // Disabling the booster removes both its bonus and its side-effect penalty.
        assertEquals(baseBonus, bonus().value, 1e-9)
        assertEquals(baseCapacity, fit.defenses.shield.hp, 1e-9)
    }

    @Test
    fun tacticalModeChangesTheShip() = runBlocking {
        val fit = newFit("Jackdaw")
        val before = fit.maxVelocity
        val mode = engine.modify {
            setTacticalMode(fit, eveData.tacticalModeTypeOrNull("Jackdaw Propulsion Mode")!!)
            // modify returns the block's last value, here the mode now set on the fit.
            fit.tacticalMode!!
        }
        // The mode's speed change is checked by dividing by 0.75; for example, a speed of 300
        // before the mode becomes 400.
        assertEquals(before / 0.75, fit.maxVelocity, 1e-9)
        assertTrue(fit.ship.property(attributes.maxVelocity)!!.effects.any { it.source == mode })
    }

    @Test
    fun hostileWebSlowsTheTargetUntilDisabled() = runBlocking {
        val target = newFit("Rifter")
        val hostile = newFit("Rifter")
        val free = target.maxVelocity
        val effect = engine.modify {
            fitModule(hostile, module("Stasis Webifier I"), 0)
            // addHostileEffect is the block's last value, so effect holds it for disabling later.
            addHostileEffect(target, hostile)
        }
        // One web halves the target's speed; for example, 400 becomes 200.
        assertEquals(free * 0.5, target.maxVelocity, 1e-9)
        engine.modify { setEnabled(effect, false) }
        // Disabling the effect restores the unwebbed speed without removing the effect.
        assertEquals(free, target.maxVelocity, 1e-9)
    }
}
