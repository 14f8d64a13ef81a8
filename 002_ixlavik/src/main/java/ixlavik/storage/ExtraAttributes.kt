package ixlavik.storage

import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import java.io.Serializable

/**
 * A stored module setting that is not its type, state or charge.
 */
sealed interface StoredExtraAttribute : Serializable {
    /** Sets this value on [module]. */
    fun applyTo(scope: FittingEngine.ModificationScope, module: Module)
}

/** The spool-up cycles of a spooling module; [MAX] asks for the most the engine allows. */
data class SpoolupCyclesExtraAttribute(val value: Double) : StoredExtraAttribute {
    override fun applyTo(scope: FittingEngine.ModificationScope, module: Module) = scope.setSpoolupCycles(module, value)

    companion object {
        val MAX = SpoolupCyclesExtraAttribute(Double.MAX_VALUE)
    }
}

/** The adaptation cycles of an adapting module; [MAX] asks for the most the engine allows. */
data class AdaptationCyclesExtraAttribute(val value: Int) : StoredExtraAttribute {
    override fun applyTo(scope: FittingEngine.ModificationScope, module: Module) = scope.setAdaptationCycles(module, value)

    companion object {
        val MAX = AdaptationCyclesExtraAttribute(Int.MAX_VALUE)
    }
}
