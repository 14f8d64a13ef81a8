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
 * What an incoming damage effect is, enough to remove it from and add it again at [index] in the
 * fit's incoming damage: pure [damage] of [damageType], or [amount] of [itemType] (a charge or a
 * drone type), or [amount] of the fit [fitHandleToLoad].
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

    /** Removes the effect at [index] from [fit]. */
    fun removeFrom(scope: FittingEngine.ModificationScope, fit: Fit) {
        scope.removeDamageEffect(fit, fit.remoteEffects.incomingDamage[index])
    }

    /** Adds the effect to [fit]; [loadedFit] is the engine fit of [fitHandleToLoad]. */
    fun addTo(scope: FittingEngine.ModificationScope, fit: Fit, loadedFit: Fit?) = with(scope) {
        val effect = when {
            loadedFit != null -> addDamageEffect(fit, amount, loadedFit, index)
            itemType is ChargeType -> addDamageEffect(fit, amount, itemType, index)
            itemType is DroneType -> addDamageEffect(fit, amount, itemType, index)
            else -> addDamageEffect(fit, damageType!!, damage, index)
        }
        if (!enabled)
            setEnabled(effect, false)
    }

    companion object {
        /** The info of [effect], which is at [index] in its fit's incoming damage. */
        fun of(effect: DamageEffect, index: Int): DamageEffectInfo {
            val info = DamageEffectInfo(index, effect.enabled)
            return when (effect) {
                is DamageEffect.ExactType -> info.copy(damageType = effect.damageType, damage = effect.damage)
                is DamageEffect.Ammo -> info.copy(itemType = effect.chargeType, amount = effect.amount)
                is DamageEffect.Drone -> info.copy(itemType = effect.droneType, amount = effect.amount)
                is DamageEffect.Fit ->
                    info.copy(fitHandleToLoad = IxlavikContext.fits.handleOf(effect.source), amount = effect.amount)
            }
        }
    }
}
