package eve.data

/** Something shown with an icon from the resources. */
interface EveObjectWithIcon {
    /** E.g. "/icons/module.png", or null when there is none. */
    fun iconResourcePath(): String?
}

/** A type that has variations (e.g. "... I" and "... II") under one parent type. */
interface HasVariationParent {
    /** The parent's type id; the type's own id when it is the parent. */
    val variationParentTypeId: Int
}

/** The game's group of a type, with the name of its category. */
class TypeGroup(val id: Int, val name: String, val categoryName: String)

/** A node of the market tree. */
class MarketGroup(val id: Int, val name: String, val parentId: Int?)

/** The values common to every type (a mutated copy is one [copy] away). */
internal data class TypeInfo(
    val itemId: Int,
    val name: String,
    val group: TypeGroup,
    val marketGroupId: Int?,
    val attributeValues: Map<Attribute<*>, Double>,
    val modifiers: List<ItemModifier>,
    val requiredSkills: Map<Int, Int>,
    val metaLevel: Int,
    val variationParentTypeId: Int,
    val mutation: Mutation? = null,
)

/** A type of item of the game's static data. */
abstract class EveItemType internal constructor(internal val info: TypeInfo, private val iconName: String) :
    EveObjectWithIcon {
    val itemId get() = info.itemId
    val name get() = info.name
    val group get() = info.group
    val marketGroupId get() = info.marketGroupId

    /** The base values of the type's attributes, already mutated where [mutation] is not null. */
    val attributeValues get() = info.attributeValues
    val modifiers get() = info.modifiers

    /** Skill type id to the level required. */
    val requiredSkills get() = info.requiredSkills
    val metaLevel get() = info.metaLevel
    val mutation get() = info.mutation

    fun <T : Any> valueOf(attribute: Attribute<T>): T? = attributeValues[attribute]?.let(attribute.fromDouble)

    override fun iconResourcePath() = "/icons/$iconName.png"

    override fun toString() = name
}

/** The mutation of [baseType] by [mutaplasmid] into a type with the given attribute values. */
class Mutation(val mutaplasmid: Mutaplasmid, val baseType: EveItemType, val mutatedValues: Map<Attribute<*>, Double>)

/** Mutates the types in [targetTypeIds]; [attributeRanges] are the multiplier ranges of the base values. */
class Mutaplasmid(
    val id: Int,
    val name: String,
    val targetTypeIds: Set<Int>,
    val attributeRanges: Map<Attribute<*>, ClosedFloatingPointRange<Double>>,
)

/** The info of a type mutated by [mutaplasmid] with [values] (stored as given). */
internal fun EveItemType.mutatedInfo(mutaplasmid: Mutaplasmid, values: Map<Attribute<*>, Double>): TypeInfo {
    val base = mutation?.baseType ?: this
    return base.info.copy(
        attributeValues = base.attributeValues + values,
        mutation = Mutation(mutaplasmid, base, values),
    )
}
