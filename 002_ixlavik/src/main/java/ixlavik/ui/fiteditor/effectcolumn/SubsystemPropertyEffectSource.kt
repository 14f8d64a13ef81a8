package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Subsystem

/** A subsystem bonus: its [description] and its value's text (null: none) for a subsystem, in a cell or not. */
class SubsystemPropertyEffectSource internal constructor(
    val description: String,
    internal val valueText: (Subsystem, Boolean) -> String?,
)

/** A source showing a Double [property] by [format]. */
@JvmName("doubleSource")
fun SubsystemPropertyEffectSource(property: (Subsystem) -> AttributeProperty<Double>, description: String, format: (Double) -> String?) =
    SubsystemPropertyEffectSource(description) { subsystem, _ -> format(property(subsystem).value) }

/** A source showing an Int [property] by [format]. */
@JvmName("intSource")
fun SubsystemPropertyEffectSource(property: (Subsystem) -> AttributeProperty<Int>, description: String, format: (Int) -> String?) =
    SubsystemPropertyEffectSource(description) { subsystem, _ -> format(property(subsystem).value) }

/** A source showing a Double [property] by [format], told whether it is for the cell. */
@JvmName("cellSource")
fun SubsystemPropertyEffectSource(
    property: (Subsystem) -> AttributeProperty<Double>,
    description: String,
    format: (Double, Boolean) -> String?,
) = SubsystemPropertyEffectSource(description) { subsystem, isCell -> format(property(subsystem).value, isCell) }
