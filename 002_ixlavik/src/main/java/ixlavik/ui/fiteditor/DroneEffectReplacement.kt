/*
 * Undoable swap of a remote drone effect on a fit, run inside the fitting engine's modification
 * scope. Perform removes the effect found at removed.index and then adds added's drone type and
 * size at added.index. Revert mirrors this with the roles swapped. Removal always runs before the
 * add.
 */
package ixlavik.ui.fiteditor

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

class DroneEffectReplacement(
    private val fit: Fit,
    private val removed: RemoteDroneEffectInfo?,
    private val added: RemoteDroneEffectInfo?,
) : FitEditingAction() {

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() {

        removed?.let {
            val existingEffect = fit.remoteEffects.allDrone[it.index]
            removeDroneEffect(fit, existingEffect)
        }

        added?.let {
            val newEffect = addDroneEffect(fit, it.droneType, it.size, it.index)
            // addDroneEffect receives no active flag, so the recorded active state is applied to
            // the new effect's drone group afterwards.
            setActive(newEffect.droneGroup, it.isActive)
        }
    }

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() {
        added?.let {
            val existingEffect = fit.remoteEffects.allDrone[it.index]
            removeDroneEffect(fit, existingEffect)
        }

        removed?.let {
            val newEffect = addDroneEffect(fit, it.droneType, it.size, it.index)
            setActive(newEffect.droneGroup, it.isActive)
        }
    }
}
