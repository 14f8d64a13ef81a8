package ixlavik.ui.fiteditor

import eve.data.ChargeType
import eve.data.DamageType
import eve.data.DroneType
import eve.data.EveItemType

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.DamageEffect
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

/**
 * An incoming damage effect at [index] of a fit's incoming damage: [damage] per second of
 * [damageType], or [amount] of [itemType] (a charge or drone type) or of the fit [fitHandleToLoad].
 */
internal data class DamageEffectInfo(
    val index: Int,
    val enabled: Boolean = true,
    val damageType: DamageType? = null,
    val damage: Double = 0.0,
    val itemType: EveItemType? = null,
    val amount: Int = 1,
    val fitHandleToLoad: FitHandle? = null,
) {

    fun removeFrom(scope: FittingEngine.ModificationScope, fit: Fit) =
        scope.removeDamageEffect(fit, fit.remoteEffects.incomingDamage[index])

    /** Adds the effect to [fit]; [loadedFit] is the engine fit of [fitHandleToLoad]. */
    fun addTo(scope: FittingEngine.ModificationScope, fit: Fit, loadedFit: Fit?) = with(scope) {
        val effect = when {
            loadedFit != null -> addDamageEffect(fit, amount, loadedFit, index)
            itemType is ChargeType -> addDamageEffect(fit, amount, itemType, index)
            itemType is DroneType -> addDamageEffect(fit, amount, itemType, index)
            else -> addDamageEffect(fit, damageType!!, damage, index)
        }
        if (!enabled) setEnabled(effect, false)
    }

    companion object {
        fun of(effect: DamageEffect, index: Int) = DamageEffectInfo(index, effect.enabled).run {
            when (effect) {
                is DamageEffect.ExactType -> copy(damageType = effect.damageType, damage = effect.damage)
                is DamageEffect.Ammo -> copy(itemType = effect.chargeType, amount = effect.amount)
                is DamageEffect.Drone -> copy(itemType = effect.droneType, amount = effect.amount)
                is DamageEffect.Fit -> copy(fitHandleToLoad = IxlavikContext.fits.handleOf(effect.source), amount = effect.amount)
            }
        }
    }
}
