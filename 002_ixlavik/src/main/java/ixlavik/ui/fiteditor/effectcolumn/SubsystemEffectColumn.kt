package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Subsystem
import ixlavik.ui.widgets.TextAndTooltip

/** The text (first bonus) and tooltip (all bonuses) of [subsystem]; null when unknown. */
@Composable
fun displayedSubsystemEffect(fit: Fit, subsystem: Subsystem): TextAndTooltip? {
    val sources = subsystemEffectSources(subsystem.type.name) ?: return null
    val main = sources.firstNotNullOfOrNull { s -> s.valueText(subsystem, true)?.let { "$it ${s.description}" } }
    return effectTextAndTooltip(sources.mapNotNull { s -> s.valueText(subsystem, false)?.let { "$it ${s.description}" } }, main)
}

/** By name, e.g. "Tengu Core - Electronic Efficiency Gate". */
private fun subsystemEffectSources(name: String) = with(SubsystemEffectSources) {
    when (name.substringAfter(" - ")) {
        "Augmented Graviton Reactor", "Augmented Antimatter Reactor" ->
            listOf(CAPACITOR_CAPACITY_PCT_BONUS, ENERGY_WARFARE_RESISTANCE_BONUS, POWER_OUTPUT_FLAT_BONUS, CPU_OUTPUT_FLAT_BONUS)
        "Electronic Efficiency Gate", "Dissolution Sequencer" ->
            listOf(SENSOR_STRENGTH_BONUS, TARGETING_RANGE_BONUS, SCAN_RESOLUTION_BONUS, MAX_LOCKED_TARGET_BONUS)
        "Supplemental Screening" -> listOf(SHIELD_HITPOINTS_PCT_BONUS, SHIELD_HARDENER_OVERHEAT_BONUS, SHIELD_HITPOINTS_FLAT_BONUS)
        "Augmented Plating" -> listOf(ARMOR_HITPOINTS_PCT_BONUS, ARMOR_HARDENER_OVERHEAT_BONUS, ARMOR_HITPOINTS_FLAT_BONUS)
        "Accelerated Ejection Bay" -> listOf(
            mediumMissileLauncherRofBonus(0), ACCELERATED_EJECTION_BAY_MISSILE_DAMAGE_BONUS,
            MISSILE_EXPLOSION_VELOCITY_BONUS, REDUCTION_IN_MEDIUM_LAUNCHER_FITTING
        )
        "Liquid Crystal Magnifiers" -> listOf(
            MEDIUM_ENERGY_TURRET_DAMAGE_BONUS, MEDIUM_ENERGY_TURRET_ACTIVATION_COST_BONUS,
            MEDIUM_ENERGY_TURRET_OPTIMAL_RANGE_BONUS, REDUCTION_IN_MEDIUM_ENERGY_TURRET_FITTING
        )
        "Chassis Optimization", "Intercalated Nanofibers" -> listOf(MAX_SPEED_BONUS, AGILITY_BONUS)
        else -> null
    }
}

/** A subsystem bonus: [description] and its value's text (null: none), in a cell or not. */
class SubsystemPropertyEffectSource internal constructor(
    val description: String,
    internal val valueText: (Subsystem, Boolean) -> String?,
)

/** A source showing [property] by [format]. */
fun <T : Any> SubsystemPropertyEffectSource(property: (Subsystem) -> AttributeProperty<T>, description: String, format: (T) -> String?) =
    SubsystemPropertyEffectSource(property, description) { value: T, _: Boolean -> format(value) }

/** As above, [format] told whether it is for the cell. */
fun <T : Any> SubsystemPropertyEffectSource(property: (Subsystem) -> AttributeProperty<T>, description: String, format: (T, Boolean) -> String?) =
    SubsystemPropertyEffectSource(description) { subsystem, isCell -> format(property(subsystem).appliedValue(subsystem), isCell) }

/** The value [subsystem] applies: a per-level `subsystemBonus` times the level of its skill. */
@Suppress("UNCHECKED_CAST")
private fun <T : Any> AttributeProperty<T>.appliedValue(subsystem: Subsystem): T {
    val skillId = subsystem.type.requiredSkills.keys.firstOrNull()
    return if (skillId == null || !attribute.name.startsWith("subsystemBonus")) value else (doubleValue * subsystem.fit.skillSet.levelOf(skillId)) as T
}
