package ixlavik.storage

import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import java.io.Serializable

/** A stored module setting other than its type, state or charge. */
sealed interface StoredExtraAttribute : Serializable {
    fun applyTo(scope: FittingEngine.ModificationScope, module: Module)
}

/** A module's spool-up cycles; [MAX] asks for the most allowed. */
data class SpoolupCyclesExtraAttribute(val value: Double) : StoredExtraAttribute {
    override fun applyTo(scope: FittingEngine.ModificationScope, module: Module) = scope.setSpoolupCycles(module, value)

    companion object { val MAX = SpoolupCyclesExtraAttribute(Double.MAX_VALUE) }
}

/** A module's adaptation cycles; [MAX] asks for the most allowed. */
data class AdaptationCyclesExtraAttribute(val value: Int) : StoredExtraAttribute {
    override fun applyTo(scope: FittingEngine.ModificationScope, module: Module) = scope.setAdaptationCycles(module, value)

    companion object { val MAX = AdaptationCyclesExtraAttribute(Int.MAX_VALUE) }
}
