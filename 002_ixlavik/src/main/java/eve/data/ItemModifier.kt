package eve.data

/**
 * What a modifier changes, seen from its source: the ship it is fitted to, itself, its charge (or,
 * with a group or skill filter, the fit's charges that match), the fit's modules or drones, the
 * projected target's ship or modules, or the ships of the fleet (command bursts).
 */
enum class ModifierTarget { SHIP, SELF, CHARGE, MODULES, DRONES, PROJECTED_SHIP, PROJECTED_MODULES, FLEET_SHIP }

/** How the source value changes the target value; the engine applies them in this order. */
enum class ModifierOperation { PRE_ASSIGN, PRE_MUL, PRE_DIV, MOD_ADD, MOD_SUB, POST_MUL, POST_DIV, POST_PERCENT, POST_ASSIGN }

/** The state the source must be in (at least) for the modifier to apply. */
enum class ModifierActivation { ALWAYS, ONLINE, ACTIVE, OVERLOADED }

/**
 * How one item changes an attribute of others. [groupId] and [requiredSkillId] narrow the targets to
 * items of that group or requiring that skill. With [perSkillLevel], the source value is multiplied by
 * the pilot's level of a skill: the source itself when it is a skill, otherwise the first required
 * skill of the source's type (e.g. a ship's hull skill).
 */
class ItemModifier(
    val target: ModifierTarget,
    val groupId: Int?,
    val requiredSkillId: Int?,
    val targetAttribute: Attribute<*>,
    val operation: ModifierOperation,
    val sourceAttribute: Attribute<*>,
    val activation: ModifierActivation,
    val stackingPenalized: Boolean,
    val perSkillLevel: Boolean = false,
)
