/*
 * Builds an EveData from the XML data file in a single walk over the parsed document. The loader's
 * constructor reads the attributes first, because every later step resolves attribute names
 * through them. load then visits the children in document order. It records categories, per-kind
 * defaults and modifier templates, recurses into market groups, and turns every other element into
 * an item type. A type reads its parent or like type, and the defaults, templates and categories,
 * from what was read before it, so those must come earlier in the file.
 */
package eve.data

import org.w3c.dom.Element
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads the data file. `<attrs>` lines are `id name [unit|- [display name]]`; `<category>` lines
 * `groupId name`; `<defaults kind=...>` values and `<mods kind=...>` modifiers go to every type of
 * that kind (the mods when the type has their source); `<market>` groups nest and hold the types;
 * a type with `parent` (a variation) or `like` starts from that type. Values are `a="name=value ..."`,
 * a type's text holds its modifier lines `attr src [TARGET] [gGroup] [sSkill] [OP] [WHEN] [pen] [lvl]
 * [side]`; in names `*` stands for each damage type.
 */
internal fun loadEveData(input: InputStream): EveData {
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).documentElement
    // load starts at the root with no market group. The LinkedHashMap keeps types in file order,
    // and a repeated id replaces the earlier type.
    return EveDataLoader(root).run { load(root, null); EveData(attributes, marketGroups, mutaplasmids, types.values.toList()) }
}

/**
 * DOM returns an empty string for a missing attribute, so an absent attribute and an empty one
 * both read as null.
 */
private fun Element.str(name: String) = getAttribute(name).ifEmpty { null }
private fun Element.int(name: String) = str(name)?.toInt()
/**
 * Only element children are kept; text and comment nodes are dropped.
 */
private fun Element.children() =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
private fun Element.lines() = textContent.lines().map { it.trim() }.filter { it.isNotEmpty() }
private fun String?.words() = this?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList()

private class EveDataLoader(root: Element) {
    // Every attribute gets highIsGood and stackable set to true. Attributes in an int block
    // convert values with toInt, which truncates.
    val attributes = Attributes(root.children().filter { it.tagName == "attrs" }.flatMap { e ->
        val fromDouble: (Double) -> Any = if (e.str("type") == "int") { v -> v.toInt() } else { v -> v }
        e.lines().map { line ->
            val (id, name, unit, displayName) = line.split(' ', limit = 4) + listOf(null, null)
            // Without a display name, the camelCase name is split into words. For example,
            // maxVelocity becomes "Max velocity".
            Attribute(id!!.toInt(), name!!, displayName ?: name.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ").lowercase()
                .replaceFirstChar { it.uppercase() }, unit?.takeIf { it != "-" }, true, true, e.str("default")?.toDouble() ?: 0.0, fromDouble)
        }
    })
    val marketGroups = mutableListOf<MarketGroup>()
    val mutaplasmids = mutableListOf<Mutaplasmid>()
    val types = LinkedHashMap<Int, EveItemType>()
    private val groups = HashMap<Int, TypeGroup>()
    private val defaults = HashMap<String, Map<Attribute<*>, Double>>()
    private val templates = HashMap<String, List<String>>()

    // Market elements recurse with their own id, so each type gets its innermost market group.
    fun load(parent: Element, marketGroupId: Int?) {
        for (e in parent.children()) when (e.tagName) {
            "attrs" -> {}
            "category" -> e.lines().map { it.split(' ', limit = 2) }.forEach { (id, name) ->
                groups[id.toInt()] = TypeGroup(id.toInt(), name, e.str("name")!!)
            }
            "defaults" -> defaults[e.str("kind")!!] = values(e.str("a"))
            "mods" -> templates[e.str("kind")!!] = e.lines()
            "market" -> MarketGroup(e.int("id")!!, e.str("name")!!, marketGroupId).also {
                marketGroups += it
                load(e, it.id)
            }
            "mutaplasmid" -> mutaplasmids += Mutaplasmid(e.int("id")!!, e.str("name")!!,
                e.str("types").words().map { it.toInt() }.toSet(),
                e.str("ranges").words().flatMap { pair ->
                    val (name, range) = pair.split('=')
                    val (low, high) = range.split(':').map { it.toDouble() }
                    // Each low:high pair becomes a closed range. For example,
                    // "*DamageResonance=0.8:1.2" gives all four resonances 0.8..1.2.
                    keys(name).map { attribute(name.expand(it)) to low..high }
                }.toMap())
            else -> type(e, marketGroupId).let { types[it.itemId] = it }
        }
    }

    private fun attribute(name: String) = attributes[name] ?: error("Unknown attribute $name")

    // Parses "name=value ..." pairs. A starred name gives one entry per damage type, all with the
    // same value.
    private fun values(text: String?): Map<Attribute<*>, Double> = text.words().flatMap {
        val (name, value) = it.split('=')
        keys(name).map { key -> attribute(name.expand(key)) to value.toDouble() }
    }.toMap()

    // Returns the four lowercase damage keys when any name contains *, otherwise a single null
    // meaning no expansion.
    private fun keys(vararg names: String) = if (names.any { '*' in it }) DamageType.entries.map { it.key } else listOf(null)

    // A leading * takes the lowercase key and an inner * the capitalized key. For example, *Damage
    // becomes emDamage and shield*DamageResonance becomes shieldEmDamageResonance.
    private fun String.expand(key: String?) = when {
        key == null -> this
        startsWith("*") -> key + drop(1)
        else -> replace("*", key.replaceFirstChar { it.uppercase() })
    }

    private fun modifiers(line: String): List<ItemModifier> {
        val w = line.split(' ')
        val (attr, src) = w
        // Picks the first enum constant whose name is one of the line's words, or the default when
        // none is.
        fun <E : Enum<E>> pick(entries: List<E>, default: E) = entries.firstOrNull { it.name in w } ?: default
        // The g and s ids are a letter followed by a digit, searched from the third word on. For
        // example, g123 gives 123.
        fun id(prefix: Char) = w.drop(2).firstOrNull { it[0] == prefix && it[1].isDigit() }?.drop(1)?.toInt()
        // attr and src expand with the same key, so a starred line pairs each damage type's target
        // attribute with its own source attribute.
        return keys(attr, src).map { key ->
            ItemModifier(pick(ModifierTarget.entries, ModifierTarget.SHIP), id('g'), id('s'), attribute(attr.expand(key)),
                pick(ModifierOperation.entries, ModifierOperation.POST_PERCENT), attribute(src.expand(key)),
                pick(ModifierActivation.entries, ModifierActivation.ALWAYS), "pen" in w, "lvl" in w)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun type(e: Element, marketGroupId: Int?): EveItemType {
        val id = e.int("id")!!
        // parent and like both start from an earlier type. getValue throws if that type has not
        // been read yet.
        val parent = (e.int("parent") ?: e.int("like"))?.let { types.getValue(it) }
        val p = parent?.info
        // The right-hand map wins in +, so the element's own values override the parent's, and the
        // parent's override the kind's defaults.
        val values = defaults[e.tagName].orEmpty() + p?.attributeValues.orEmpty() + values(e.str("a"))
        // Lines ending in " side" are kept apart and become booster side effects, not ordinary
        // modifiers.
        val (sides, own) = e.lines().partition { it.endsWith(" side") }
        // A template modifier is kept only when its source attribute has a value on this type.
        val mods = p?.modifiers.orEmpty() + templates[e.tagName].orEmpty().flatMap(::modifiers)
            .filter { it.sourceAttribute in values } + own.flatMap(::modifiers)
        // Each "id:level" entry adds a required skill or overrides the parent's level for that
        // skill.
        val skills = p?.requiredSkills.orEmpty() + e.str("skills").words().associate {
            val (skill, level) = it.split(':')
            skill.toInt() to level.toInt()
        }
        // Fields the element leaves out come from the parent, so a type needs a group or a parent.
        // Only a parent passes on its variationParentTypeId. A like type, or a type with neither,
        // uses its own id.
        val info = TypeInfo(id, e.str("name")!!, e.int("group")?.let { groups.getValue(it) } ?: p!!.group,
            marketGroupId ?: p?.marketGroupId, values, mods, skills, e.int("meta") ?: p?.metaLevel ?: 0,
            e.int("parent")?.let { p!!.variationParentTypeId } ?: id)
        // The tag picks the kind, and an unknown tag fails the load. A charge's damage type is the
        // one with the largest positive damage, the first in enum order on a tie, and null when it
        // deals none.
        return when (e.tagName) {
            "ship" -> ShipType(info, listOf(attributes.hiSlots, attributes.medSlots, attributes.lowSlots, attributes.rigSlots)
                .map { values[it]?.toInt() ?: 0 })
            "module" -> (parent as ModuleType?).let { pm ->
                ModuleType(info, e.str("slot")?.let(ModuleSlotType::valueOf) ?: pm!!.slotType,
                    e.str("flags")?.words()?.toSet() ?: pm?.flags.orEmpty(),
                    e.str("charges")?.words()?.map { it.toInt() }?.toSet() ?: pm?.chargeGroupIds.orEmpty())
            }
            "charge" -> ChargeType(info, DamageType.entries.filter { (values[attributes.damage(it)] ?: 0.0) > 0 }
                .maxByOrNull { values.getValue(attributes.damage(it)) })
            "drone" -> DroneType(info)
            "implant" -> ImplantType(info, e.int("slot")!!)
            "booster" -> BoosterType(info, e.int("slot")!!, sides.flatMap(::modifiers)
                .map { BoosterType.SideEffect(it.sourceAttribute as Attribute<Double>, it) })
            "subsystem" -> SubsystemType(info, SubsystemType.Kind.valueOf(e.str("kind")!!), e.int("ship")!!)
            "mode" -> TacticalModeType(info, TacticalModeType.Kind.valueOf(e.str("kind")!!), e.int("ship")!!)
            "environment" -> EnvironmentType(info)
            "misc" -> MiscItemType(info)
            "skill" -> SkillType(info)
            else -> error("Unknown element ${e.tagName}")
        }
    }
}
