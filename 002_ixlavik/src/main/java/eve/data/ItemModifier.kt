package eve.data

/** What a modifier changes, seen from its source (CHARGE: its charge, or with a filter the fit's charges). */
enum class ModifierTarget { SHIP, SELF, CHARGE, MODULES, DRONES, PROJECTED_SHIP, PROJECTED_MODULES, FLEET_SHIP }

/** How the source value changes the target value; the engine applies them in this order. */
enum class ModifierOperation { PRE_ASSIGN, PRE_MUL, PRE_DIV, MOD_ADD, MOD_SUB, POST_MUL, POST_DIV, POST_PERCENT, POST_ASSIGN }

/** The state the source must be in (at least) for the modifier to apply. */
enum class ModifierActivation { ALWAYS, ONLINE, ACTIVE, OVERLOADED }

/**
 * How one item changes an attribute of others, narrowed by [groupId] and [requiredSkillId]; with
 * [perSkillLevel] the value is multiplied by the level of the source skill (or its first required skill).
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
