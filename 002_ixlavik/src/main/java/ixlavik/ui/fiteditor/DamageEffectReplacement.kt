/*
 * Undoable replacement of one damage effect on targetFit: perform removes `removed` and adds
 * `added`, and revert does the reverse, each inside one modifyAndSave block. A null side makes the
 * action a pure add or a pure removal.
 */
package ixlavik.ui.fiteditor

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.utils.PlainUndoRedoAction

internal class DamageEffectReplacement(
    private val targetFit: Fit,
    private val removed: DamageEffectInfo?,
    private val added: DamageEffectInfo?,
) : PlainUndoRedoAction() {

    override suspend fun plainPerform() {
        // This is null when nothing is added or the added effect has no fit handle; otherwise the
        // fit is looked up before the block opens.
        val loadedFit: Fit? = added?.fitHandleToLoad?.let { fitHandle -> IxlavikContext.fits.engineFitOf(fitHandle) }

        IxlavikContext.fits.modifyAndSave {
            removed?.removeFrom(this, targetFit)
            added?.addTo(this, targetFit, loadedFit)
        }
    }

    override suspend fun plainRevert() {
        val loadedFit: Fit? = removed?.fitHandleToLoad?.let { fitHandle -> IxlavikContext.fits.engineFitOf(fitHandle) }

        IxlavikContext.fits.modifyAndSave {
            added?.removeFrom(this, targetFit)
            removed?.addTo(this, targetFit, loadedFit)
        }
    }
}
