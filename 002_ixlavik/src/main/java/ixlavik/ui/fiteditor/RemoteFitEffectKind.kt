package ixlavik.ui.fiteditor

import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.fitting.RemoteEffect

/** An edit that sets the enabled state of the effect that [setEnabled] finds, from `!enabled` to [enabled]. */
internal fun remoteEnabledEdit(enabled: Boolean, setEnabled: ModificationScope.(Boolean) -> Unit) =
    editAction({ setEnabled(enabled) }, { setEnabled(!enabled) })

/** The three kinds of effects another fit has on a fit, with the engine's calls for each. */
internal enum class RemoteFitEffectKind(
    val title: String,
    val effects: (Fit) -> List<RemoteEffect>,
    private val add: ModificationScope.(Fit, Fit, Int) -> RemoteEffect,
    private val remove: ModificationScope.(Fit, RemoteEffect) -> Unit,
) {
    COMMAND("Command Fits", { it.remoteEffects.command }, ModificationScope::addCommandEffect, ModificationScope::removeCommandEffect),
    HOSTILE("Hostile Effects", { it.remoteEffects.hostile }, ModificationScope::addHostileEffect, ModificationScope::removeHostileEffect),
    FRIENDLY("Friendly Effects", { it.remoteEffects.friendly }, ModificationScope::addFriendlyEffect, ModificationScope::removeFriendlyEffect);

    /** The edit that adds the effect of [source] on [fit]. */
    fun addEdit(fit: Fit, source: Fit): FitEditingAction {
        val index = effects(fit).size
        return editAction({ add(fit, source, index) }, { remove(fit, effects(fit)[index]) })
    }

    /** The edit that removes the effect at [index] from [fit]. */
    fun removeEdit(fit: Fit, index: Int): FitEditingAction {
        val effect = effects(fit)[index]
        return editAction({ remove(fit, effects(fit)[index]) }, {
            add(fit, effect.source, index).let { if (!effect.enabled) setEnabled(it, false) }
        })
    }

    /** The edit that enables or disables the effect at [index] on [fit]. */
    fun enabledEdit(fit: Fit, index: Int, enabled: Boolean) =
        remoteEnabledEdit(enabled) { setEnabled(effects(fit)[index], it) }
}
