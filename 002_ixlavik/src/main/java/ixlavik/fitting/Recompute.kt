/*
 * Recomputes every property of a fit's items in two phases. First, `aim` files each modifier in
 * force under its target item and attribute. Sources are the fit's own items and skills, remote
 * modules, enabled projectors and enabled command sources. Then `valueOf` evaluates one attribute
 * at a time, recursing into the source attributes that give each magnitude and memoizing results.
 * A pending set breaks modifier loops. The last loop writes base, value and effects into each
 * property state, while `applied` and `stacked` combine the terms of one operation.
 */
package ixlavik.fitting

import eve.data.*
import eve.data.ModifierOperation.*
import eve.data.ModifierTarget.*
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

/** A modifier of [source] aimed at one item; its magnitude is scaled by [factor]. */
private class Aimed(val source: EveItem<*>, val modifier: ItemModifier, val factor: Double)

/**
 * An item matches when it has the target attribute, is in the modifier's group if one is set, and
 * needs the modifier's skill directly or through any chain of prerequisites.
 */
private fun EveItem<*>.matches(modifier: ItemModifier) = modifier.targetAttribute in type.attributeValues &&
    (modifier.groupId == null || modifier.groupId == type.group.id) &&
    (modifier.requiredSkillId == null || fit.engine.eveData.requires(type.requiredSkills.keys, modifier.requiredSkillId))

/** Whether [skills], or the skills they require, include [skillId]. */
private fun EveData.requires(skills: Set<Int>, skillId: Int): Boolean =
    skillId in skills || skills.any { requires(skillTypeOrNull(it)?.requiredSkills?.keys.orEmpty(), skillId) }

/**
 * Each module is followed by its loaded charge, if it has one.
 */
private fun Fit.fittedItems(): List<EveItem<*>> = modules.all.flatMap { listOfNotNull(it, it.loadedCharge) }

/** The charge of [source], or with a filter, the fit's matching charges. */
private fun Fit.chargeTargets(source: EveItem<*>, modifier: ItemModifier): List<EveItem<*>> =
    if (modifier.groupId == null && modifier.requiredSkillId == null) listOfNotNull((source as? Module)?.loadedCharge)
    else modules.all.mapNotNull { it.loadedCharge }.filter { it.matches(modifier) }

/** The skill level when [modifier] counts per level, else 1. */
private fun levelFactor(source: EveItem<*>, modifier: ItemModifier): Double {
    // For a skill the factor is its own level; for anything else it is the level of the first
    // required skill. A per-level modifier from a skill at level 4 with magnitude 5 thus counts as
    // 20.
    if (!modifier.perSkillLevel) return 1.0
    val skillId = if (source is Skill) source.type.itemId else source.type.requiredSkills.keys.firstOrNull() ?: return 1.0
    return source.fit.skillSet.levelOf(skillId).toDouble()
}

/** Recomputes every property of the fit's items from their bases and all modifiers in force on them. */
internal fun Fit.recompute() {
    // Maps target item to attribute to its modifier entries; the same entry may appear several
    // times, and each copy counts as its own term.
    val aimed = HashMap<EveItem<*>, HashMap<Attribute<*>, MutableList<Aimed>>>()
    fun aim(source: EveItem<*>, vararg kinds: ModifierTarget) {
        // The caller's kinds pick which of the source's modifiers to aim, so each group of sources
        // below acts only in the roles listed for it.
        for (modifier in source.modifiersInForce()) if (modifier.target in kinds) {
            val targets = when (modifier.target) {
                SHIP, PROJECTED_SHIP, FLEET_SHIP -> listOf(ship)
                SELF -> listOf(source)
                CHARGE -> chargeTargets(source, modifier)
                MODULES, PROJECTED_MODULES -> modules.all.filter { it.matches(modifier) }
                DRONES -> drones.all.filter { it.matches(modifier) }
            }
            // A drone group projects once per drone, so a group of 5 adds 5 equal terms, each
            // stacking-penalized if the modifier says so.
            val times = if (source is DroneGroup && modifier.target in listOf(PROJECTED_SHIP, PROJECTED_MODULES)) source.size else 1
            // The level factor is computed once per modifier and shared by all its targets.
            val applied = Aimed(source, modifier, levelFactor(source, modifier))
            for (target in targets) repeat(times) {
                aimed.getOrPut(target, ::HashMap).getOrPut(modifier.targetAttribute, ::ArrayList).add(applied)
            }
        }
    }
    val own = listOf(ship) + fittedItems() + drones.all + implants.fitted + boosters.fitted + listOfNotNull(tacticalMode) +
        subsystemByKind?.values.orEmpty().filterNotNull() + environments
    for (source in own + skills) aim(source, SHIP, SELF, CHARGE, MODULES, DRONES)
    val remoteModules = remoteEffects.allModule.flatMap { listOfNotNull(it.module, it.module.loadedCharge) }
    // Remote modules and their charges apply their self and charge modifiers even when disabled,
    // so their own values are computed; they only project onto this fit when enabled.
    for (source in remoteModules) aim(source, SELF, CHARGE)
    val projectors = remoteEffects.allModule.filter { it.enabled }.flatMap { listOfNotNull(it.module, it.module.loadedCharge) } +
        remoteEffects.allDrone.filter { it.enabled }.map { it.droneGroup } +
        (remoteEffects.hostile + remoteEffects.friendly).filter { it.enabled }.flatMap { it.source.fittedItems() + it.source.drones.all }
    for (source in projectors) aim(source, PROJECTED_SHIP, PROJECTED_MODULES)
    for (effect in remoteEffects.command) if (effect.enabled) effect.source.fittedItems().forEach { aim(it, FLEET_SHIP) }

    // Only items in this set are recomputed; any other source, such as an item of a projecting
    // fit, is read through `doubleOf` as it stands.
    val items = (own + cargohold.contents + remoteModules + remoteEffects.allDrone.map { it.droneGroup }).toHashSet()
    // Memo of value and applied effects per item and attribute; pending holds the keys whose
    // evaluation is still in progress.
    val computed = HashMap<Pair<EveItem<*>, Attribute<*>>, Pair<Double, List<AppliedEffect>>>()
    val pending = HashSet<Pair<EveItem<*>, Attribute<*>>>()
    fun valueOf(item: EveItem<*>, attribute: Attribute<*>): Double {
        if (item !in items) return item.doubleOf(attribute)
        val key = item to attribute
        computed[key]?.let { return it.first }
        if (!pending.add(key)) return item.baseOf(attribute)  // a loop of modifiers: cut it at the base
        val all = aimed[item]?.get(attribute).orEmpty()
        val effects = ArrayList<AppliedEffect>()
        var value = item.baseOf(attribute)
        // Operations run in enum declaration order, and each result feeds the next, so reordering
        // the enum changes every computed value.
        for (operation in ModifierOperation.entries) {
            val terms = all.filter { it.modifier.operation == operation }.map {
                // The magnitude is the source's own recomputed attribute times the level factor,
                // which may recurse into other items.
                val magnitude = valueOf(it.source, it.modifier.sourceAttribute) * it.factor
                AppliedEffect(it.source, operation, magnitude, it.modifier.stackingPenalized)
            }
            if (terms.isNotEmpty()) value = applied(operation, value, terms)
            effects += terms
        }
        computed[key] = value to effects
        return value
    }
    for (item in items) {
        // Attributes that are only aimed at are included too, so a modifier can create a property
        // the item did not have.
        for (attribute in item.properties.keys + aimed[item]?.keys.orEmpty()) {
            val value = valueOf(item, attribute)
            item.propertyOrCreate(attribute).state.apply {
                base = item.baseOf(attribute)
                this.value = value
                effects = computed[item to attribute]?.second.orEmpty()
            }
        }
    }
}

/**
 * Assignments take the last term's magnitude, so aiming order decides which wins, while additions
 * and subtractions sum their terms. The other operations multiply: a division uses the reciprocal,
 * with a zero divisor ignored, and a percent becomes 1 + m/100. Unpenalized factors multiply as
 * they are. Penalized ones are split into boosts and reductions, each penalized separately, and
 * factors of exactly 1 are dropped. Two penalized 10% boosts give 1.1 × (1 + 0.1·exp(-(1/2.67)²))
 * ≈ 1.1 × 1.087 ≈ 1.196.
 */
private fun applied(operation: ModifierOperation, value: Double, terms: List<AppliedEffect>): Double = when (operation) {
    PRE_ASSIGN, POST_ASSIGN -> terms.last().magnitude
    MOD_ADD -> value + terms.sumOf { it.magnitude }
    MOD_SUB -> value - terms.sumOf { it.magnitude }
    else -> {
        fun factor(term: AppliedEffect) = when (operation) {
            PRE_DIV, POST_DIV -> if (term.magnitude == 0.0) 1.0 else 1 / term.magnitude
            POST_PERCENT -> 1 + term.magnitude / 100
            else -> term.magnitude
        }
        val (penalized, free) = terms.partition { it.stackingPenalized }
        val factors = penalized.map(::factor)
        value * free.fold(1.0) { product, term -> product * factor(term) } *
            stacked(factors.filter { it > 1 }) * stacked(factors.filter { it < 1 })
    }
}

/** The product of [factors] with stacking penalty: the i-th strongest counts exp(-(i/2.67)²). */
private fun stacked(factors: List<Double>) = factors.sortedByDescending { abs(it - 1) }
    .foldIndexed(1.0) { i, product, factor -> product * (1 + (factor - 1) * exp(-(i / 2.67).pow(2))) }
