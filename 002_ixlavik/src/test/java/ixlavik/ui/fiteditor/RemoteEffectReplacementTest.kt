/*
 * Tests replacement of remote effects through the undo/redo queue. A drone effect is added, then
 * replaced with a changed size and active flag, and the undo is checked. A damage effect taken
 * from a second fit is then replaced by a fixed-damage effect, and undoing that change is checked.
 * Effects are compared as info values that are rebuilt from the live fit each time.
 */
package ixlavik.ui.fiteditor

import eve.data.DamageType
import ixlavik.IxlavikContext
import ixlavik.fitting.DamageEffect
import ixlavik.storage.StoredFit
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RemoteEffectReplacementTest {

    @Test
    fun `drone and damage effect replacements are performed and undone`(@TempDir home: Path) = runBlocking {
        System.setProperty("ixlavik.home", home.toString())
        IxlavikContext.init()
        val eveData = IxlavikContext.eveData
        val ship = eveData.shipTypes.first { !it.usesSubsystems }
        // Two fits share the hull. Fit B only serves as the source of incoming damage.
        val (a, b) = IxlavikContext.fits.addAll(listOf(StoredFit("A", ship.itemId), StoredFit("B", ship.itemId)))
        val fit = IxlavikContext.fits.engineFitOf(a)
        val queue = FitEditorUndoRedoQueue(this)
        // The lambda rebuilds the info list from the fit's current drone effects on every call,
        // using each effect's position as its index.
        val drones = { fit.remoteEffects.allDrone.mapIndexed { i, effect -> RemoteDroneEffectInfo.of(effect, i) } }

        val added = RemoteDroneEffectInfo(eveData.droneTypes.first(), 2, true, 0)
        // An old value of null means the replacement adds a new effect.
        queue.performAndAppend(DroneEffectReplacement(fit, null, added)).join()
        queue.performAndAppend(DroneEffectReplacement(fit, added, added.copy(size = 5, isActive = false))).join()
        assertEquals(listOf(added.copy(size = 5, isActive = false)), drones())
        queue.undo().join()
        assertEquals(listOf(added), drones())

        val fromFit = DamageEffectInfo(0, fitHandleToLoad = b, amount = 3)
        queue.performAndAppend(DamageEffectReplacement(fit, null, fromFit)).join()
        // An effect loaded from a fit must be a DamageEffect.Fit, and its source must resolve back
        // to the handle of fit B.
        val effect = fit.remoteEffects.incomingDamage.single() as DamageEffect.Fit
        assertEquals(b, IxlavikContext.fits.handleOf(effect.source))
        val exact = DamageEffectInfo(0, enabled = false, damageType = DamageType.EM, damage = 50.0)
        queue.performAndAppend(DamageEffectReplacement(fit, fromFit, exact)).join()
        assertEquals(exact, DamageEffectInfo.of(fit.remoteEffects.incomingDamage.single(), 0))
        // Undo must restore the fit-based effect exactly, including its handle and amount.
        queue.undo().join()
        assertEquals(fromFit, DamageEffectInfo.of(fit.remoteEffects.incomingDamage.single(), 0))
    }
}
