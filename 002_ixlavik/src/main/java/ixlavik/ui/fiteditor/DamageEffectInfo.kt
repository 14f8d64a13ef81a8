/*
 * Snapshots of remote drone effects and incoming damage effects, holding enough to remove such an
 * effect and add it again at the same position. DamageEffectInfo.of records an engine damage
 * effect and its index, filling only the fields for its kind; removeFrom removes the effect found
 * at that index, and addTo rebuilds it through the modification scope, then restores its enabled
 * flag.
 */
package ixlavik.ui.fiteditor

import eve.data.ChargeType
import eve.data.DamageType
import eve.data.DroneType
import eve.data.EveItemType

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.DroneEffect
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

/** A remote drone effect, enough to add it again at [index] in the fit's drone effects. */
data class RemoteDroneEffectInfo(val droneType: DroneType, val size: Int, val isActive: Boolean, val index: Int) {
    companion object {
        /**
         * Reads the type, size and active flag of the drone group behind the effect.
         */
        fun of(effect: DroneEffect, index: Int) = with(effect.droneGroup) { RemoteDroneEffectInfo(type, size, active, index) }
    }
}

/** Incoming damage at [index]: [damage] per second of [damageType], or [amount] of [itemType] or [fitHandleToLoad]. */
internal data class DamageEffectInfo(
    val index: Int,
    val enabled: Boolean = true,
    val damageType: DamageType? = null,
    val damage: Double = 0.0,
    val itemType: EveItemType? = null,
    val amount: Int = 1,
    val fitHandleToLoad: FitHandle? = null,
) {
    /**
     * The effect is looked up by index, so the fit's incoming damage list must still hold it at
     * that position.
     */
    fun removeFrom(scope: FittingEngine.ModificationScope, fit: Fit) =
        scope.removeDamageEffect(fit, fit.remoteEffects.incomingDamage[index])

    /** Adds the effect to [fit]; [loadedFit] is the engine fit of [fitHandleToLoad]. */
    fun addTo(scope: FittingEngine.ModificationScope, fit: Fit, loadedFit: Fit?) = with(scope) {
        // The first matching case wins: a loaded fit, then a charge, then a drone, and otherwise
        // exact damage, which needs damageType to be set. An info made from a DamageEffect.Fit has
        // no itemType, so with its fit loaded it takes the first branch.
        val effect = when {
            loadedFit != null -> addDamageEffect(fit, amount, loadedFit, index)
            itemType is ChargeType -> addDamageEffect(fit, amount, itemType, index)
            itemType is DroneType -> addDamageEffect(fit, amount, itemType, index)
            else -> addDamageEffect(fit, damageType!!, damage, index)
        }
        // The effect is added in its default state, then disabled afterwards if it was disabled
        // when recorded.
        if (!enabled) setEnabled(effect, false)
    }

    companion object {
        /**
         * Starts from the index and enabled flag; each kind copies in only its own fields, so the
         * others keep their defaults (amount 1, damage 0.0, nulls).
         */
        fun of(effect: DamageEffect, index: Int) = DamageEffectInfo(index, effect.enabled).run {
            // Used as an expression, the when must cover every DamageEffect kind.
            when (effect) {
                is DamageEffect.ExactType -> copy(damageType = effect.damageType, damage = effect.damage)
                is DamageEffect.Ammo -> copy(itemType = effect.chargeType, amount = effect.amount)
                is DamageEffect.Drone -> copy(itemType = effect.droneType, amount = effect.amount)
                is DamageEffect.Fit -> copy(fitHandleToLoad = IxlavikContext.fits.handleOf(effect.source), amount = effect.amount)
            }
        }
    }
}
