/*
 * Describes how a booster's effects appear in the effect column. A BoosterEffectSource picks out
 * one attribute change, or one of the booster's own values, and formats it, usually as a signed
 * percentage. The two objects list the sources. BoosterInfo joins their texts into a cell text
 * with a tooltip, preferring the sources that appliedEffectsByTargetProperty shows to actually
 * change something in the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import eve.data.ModifierOperation.*
import eve.data.ModifierTarget
import eve.data.ModifierTarget.*
import eve.data.millisAsTimeSec
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Booster
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.ui.widgets.TextAndTooltip

/** A booster's change to [attributeName] (of [target] items), or its own value by [ownFormat]. */
class BoosterEffectSource internal constructor(
    val description: String,
    internal val attributeName: String,
    private val target: ModifierTarget? = null,
    private val ownFormat: ((Double) -> String)? = null,
) {
    /**
     * Returns null when the booster has no matching modifier or source value, or when the
     * resulting percentage is zero.
     */
    internal fun valueText(booster: Booster): String? {
        // With ownFormat, the booster's own property with this attribute name is formatted
        // directly and no modifier is consulted.
        if (ownFormat != null) return booster.properties.entries.firstOrNull { it.key.name == attributeName }?.value?.doubleValue?.let(ownFormat)
        val type = booster.type
        // Searches the booster type's modifiers plus those of its active side effects, taking the
        // first that targets the attribute and, if a target is set, that target.
        val modifier = (type.modifiers + type.sideEffects.filter { booster.isSideEffectActive(it) }.map { it.modifier })
            .firstOrNull { it.targetAttribute.name == attributeName && (target == null || it.target == target) } ?: return null
        // The size of the change is the booster's value of the modifier's source attribute.
        val value = booster.properties[modifier.sourceAttribute]?.doubleValue ?: return null
        // Converts to a percentage. POST_PERCENT 10 stays 10 and gives "+10%". A multiplier of 1.1
        // gives (1.1 - 1) * 100, about 10, so "+10%". A divisor of 2 gives (0.5 - 1) * 100 = -50,
        // so "-50%". Other operations return the raw signed value, such as "+5.0", even when it is
        // zero.
        return when (modifier.operation) {
            POST_PERCENT -> value
            PRE_MUL, POST_MUL -> (value - 1) * 100
            PRE_DIV, POST_DIV -> (1 / value - 1) * 100
            else -> return "%+.1f".format(value)
        }.takeIf { it != 0.0 }?.let(::signedPercent)
    }
}

/**
 * Builds a source that reads a modifier rather than one of the booster's own values.
 */
private fun source(description: String, attributeName: String, target: ModifierTarget? = null) =
    BoosterEffectSource(description, attributeName, target)

/** The effect sources only boosters have. */
object BoosterEffectSources {
    // The booster's duration, formatted from milliseconds as a time.
    val DURATION = BoosterEffectSource("duration", "boosterDuration", ownFormat = { it.millisAsTimeSec() })
    // The chance is a fraction, so 0.3 is shown as "30%".
    val SIDE_EFFECT_CHANCE = BoosterEffectSource("side effect chance", "boosterEffectChance1", ownFormat = { "%.0f%%".format(it * 100) })
    val STABILIZED_CLOAK_DURATION = source("stabilized cloak duration", "stabilizeCloakDuration")
    val SCAN_TIME_EFFECT = source("scan time", "scanDurationBonus")
    val SCAN_DEVIATION_EFFECT = source("scan deviation", "baseMaxScanDeviation")
    val SCAN_SENSOR_STRENGTH_EFFECT = source("scan probe strength", "baseSensorStrength")
    // Restricted to modifiers targeting modules, so other modifiers of maxRange do not match.
    val MINING_LASER_OPTIMAL_RANGE = source("mining laser optimal range", "maxRange", MODULES)
    val MINING_AMOUNT = source("mining amount", "miningAmount")
    val SHIELD_BOOSTER_DURATION = source("shield booster duration", "duration")
    val ARMOR_REPAIRER_DURATION = source("armor repairer duration", "duration")
    val AFTERBURNER_SPEED_FACTOR_BONUS = source("afterburner speed", "speedFactor")
    val ENERGY_WEAPONS_TRACKING_SPEED = source("energy turret tracking speed", "trackingSpeed")
    val HEAT_DAMAGE = source("heat damage", "heatDamage")
    val ENERGY_WEAPONS_DAMAGE = source("energy turret damage", "damageMultiplier")
}

/** The effect sources boosters share with other items. */
object CommonEffectSources {
    val SHIELD_BOOST_AMOUNT = source("shield boost amount", "shieldBonus")
    val ARMOR_REPAIR_AMOUNT = source("armor repair amount", "armorDamageAmount")
    val SHIELD_HP = source("shield HP", "shieldCapacity")
    val ARMOR_HP = source("armor HP", "armorHP")
    val CAPACITOR_CAPACITY = source("capacitor capacity", "capacitorCapacity")
    val CAPACITOR_RECHARGE_TIME = source("capacitor recharge time", "rechargeRate")
    val TURRET_OPTIMAL_RANGE = source("turret optimal range", "maxRange")
    val TURRET_FALLOFF = source("turret falloff", "falloff")
    val TURRET_TRACKING_SPEED = source("turret tracking speed", "trackingSpeed")
    val TURRET_DAMAGE = source("turret damage", "damageMultiplier")
    /**
     * Matches the modifier of the EM damage attribute on charges.
     */
    val MISSILE_DAMAGE = source("missile damage", "emDamage", CHARGE)
    val MISSILE_EXPLOSION_VELOCITY = source("missile explosion velocity", "aoeVelocity")
    val MISSILE_EXPLOSION_RADIUS = source("missile explosion radius", "aoeCloudSize")
    /**
     * The same attribute name as MAX_VELOCITY, told apart by target: charges here and the ship
     * there.
     */
    val MISSILE_VELOCITY = source("missile velocity", "maxVelocity", CHARGE)
    val MISSILE_FLIGHT_TIME = source("missile flight time", "explosionDelay")
    val MAX_VELOCITY = source("max. velocity", "maxVelocity", SHIP)
    val SIGNATURE_RADIUS = source("signature radius", "signatureRadius")
    val SCAN_RESOLUTION = source("scan resolution", "scanResolution")
    val INERTIA_MODIFIER = source("inertia modifier", "agility")
}

/** The effect column of [booster], given the [appliedEffects] it makes. */
class BoosterInfo(fit: Fit, private val appliedEffects: Map<AttributeProperty<*>, List<AppliedEffect>>, private val booster: Booster) {
    /**
     * Pairs each source's value with its description, such as "+10% shield HP", and skips sources
     * without a value.
     */
    private fun lines(sources: List<BoosterEffectSource>) =
        sources.mapNotNull { s -> s.valueText(booster)?.let { "$it ${s.description}" } }

    /** The first source's value as text; every source's value in the tooltip. */
    fun withMergedMainSource(vararg sources: BoosterEffectSource) = effectTextAndTooltip(lines(sources.asList()))

    /** The values of the sources that change the fit, else [text]; all in the tooltip. */
    fun withoutMainSource(text: String, vararg sources: BoosterEffectSource) = affectedText(text, sources.asList())

    /** As the other [withoutMainSource], falling back to the first source's value. */
    fun withoutMainSource(vararg sources: BoosterEffectSource) = affectedText(null, sources.asList())

    /**
     * The cell shows only the values of sources whose attribute the booster actually changes on
     * some property in the fit. If there are none it shows text, and if text is null, the first
     * line. The tooltip always lists every source with a value.
     */
    private fun affectedText(text: String?, sources: List<BoosterEffectSource>) = run {
        val shown = lines(sources.filter { s -> appliedEffects.keys.any { it.attribute.name == s.attributeName } }).joinToString()
        effectTextAndTooltip(lines(sources), shown.ifEmpty { text })
    }
}

/** The effects [booster] applies in its fit, by the property they change. */
fun appliedEffectsByTargetProperty(booster: Booster): Map<AttributeProperty<*>, List<AppliedEffect>> = with(booster.fit) {
    // The items searched are the ship, its modules, their loaded charges and its drones.
    val items: List<EveItem<*>> = listOf(ship) + modules.all + modules.all.mapNotNull { it.loadedCharge } + drones.all
    // Keeps only properties that have at least one effect whose source is this booster.
    items.flatMap { it.properties.values }.associateWith { p -> p.effects.filter { it.source == booster } }.filterValues { it.isNotEmpty() }
}

/** [text] (or the first line) with a tooltip of every line; null without lines or text. */
internal fun effectTextAndTooltip(lines: List<String>, text: String? = null): TextAndTooltip? {
    // Without any lines, there is no tooltip, and the result is null unless text is given.
    val first = lines.firstOrNull() ?: return text?.let { TextAndTooltip(it, null) }
    // The tooltip lists every line, including the one shown in the cell.
    return TextAndTooltip(text ?: first) { Column { lines.forEach { Text(it) } } }
}

/** [value] in percent with its sign, e.g. "+10%". */
internal fun signedPercent(value: Double): String = "%+.1f%%".format(value).replace(".0%", "%")

/** A signed percentage (rounded in a cell), or null when zero; callers always [respectPenalty]. */
fun asStandardPercentageNullIfZero(value: Double, isCellDisplay: Boolean, respectPenalty: Boolean): String? =
    if (value == 0.0) null else signedPercent(if (isCellDisplay) Math.round(value).toDouble() else value)
