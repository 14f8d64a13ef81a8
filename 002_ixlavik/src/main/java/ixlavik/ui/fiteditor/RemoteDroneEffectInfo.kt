package ixlavik.ui.fiteditor

import eve.data.DroneType

import ixlavik.fitting.DroneEffect

/**
 * What a remote drone effect is, enough to add it again at [index] in the fit's drone effects.
 */
data class RemoteDroneEffectInfo(
    val droneType: DroneType,
    val size: Int,
    val isActive: Boolean,
    val index: Int,
) {
    companion object {
        /** The info of [effect], which is at [index] in its fit's drone effects. */
        fun of(effect: DroneEffect, index: Int) =
            RemoteDroneEffectInfo(effect.droneGroup.type, effect.droneGroup.size, effect.droneGroup.active, index)
    }
}
