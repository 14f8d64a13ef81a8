package eve.data

import org.w3c.dom.Element
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads the data file: `<attr>` elements first, then in document order `<category>` groups, `<defaults kind=...>`
 * (values every type of that kind starts with), `<mods id=...>` (modifiers that types take with
 * `use=...` when they carry the source attribute), nested `<market>` groups holding the types, the
 * types themselves, and `<mutaplasmid>`s. A type with `parent` starts from that (earlier) type's
 * group, market group, values, modifiers, skills and module traits, and is its variation; `like`
 * copies the same without making a variation. Values are written `a="name=value ..."`; in names of
 * values and modifier attributes `*` stands for each damage type.
 */
internal fun loadEveData(input: InputStream): EveData {
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).documentElement
    return EveDataLoader(root).run { load(root, null); EveData(attributes, marketGroups, mutaplasmids, types.values.toList()) }
}

private fun Element.str(name: String) = getAttribute(name).ifEmpty { null }
private fun Element.int(name: String) = str(name)?.toInt()
private fun Element.children() =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
private fun String?.words() = this?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList()

private class EveDataLoader(root: Element) {
    val attributes = Attributes(root.children().filter { it.tagName == "attr" }.map { e ->
        val fromDouble: (Double) -> Any = when (e.str("type")) {
            "int" -> { v -> v.toInt() }
            "boolean" -> { v -> v != 0.0 }
            else -> { v -> v }
        }
        Attribute(e.int("id")!!, e.str("name")!!, e.str("displayName"), e.str("unit"),
            e.str("highIsGood") != "false", e.str("stackable") != "false", e.str("default")?.toDouble() ?: 0.0, fromDouble)
    })
    val marketGroups = mutableListOf<MarketGroup>()
    val mutaplasmids = mutableListOf<Mutaplasmid>()
    val types = LinkedHashMap<Int, EveItemType>()
    private val groups = HashMap<Int, TypeGroup>()
    private val defaults = HashMap<String, Map<Attribute<*>, Double>>()
    private val templates = HashMap<String, List<Element>>()

    fun load(parent: Element, marketGroupId: Int?) {
        for (e in parent.children()) when (e.tagName) {
            "attr" -> {}
            "category" -> e.children().forEach { groups[it.int("id")!!] = TypeGroup(it.int("id")!!, it.str("name")!!, e.str("name")!!) }
            "defaults" -> defaults[e.str("kind")!!] = values(e.str("a"))
            "mods" -> templates[e.str("id")!!] = e.children()
            "market" -> MarketGroup(e.int("id")!!, e.str("name")!!, marketGroupId).also {
                marketGroups += it
                load(e, it.id)
            }
            "mutaplasmid" -> mutaplasmids += Mutaplasmid(e.int("id")!!, e.str("name")!!,
                e.str("types").words().map { it.toInt() }.toSet(),
                e.str("ranges").words().flatMap { pair ->
                    val (name, range) = pair.split('=')
                    val (low, high) = range.split(':').map { it.toDouble() }
                    keys(name).map { attribute(name.expand(it)) to low..high }
                }.toMap())
            else -> type(e, marketGroupId).let { types[it.itemId] = it }
        }
    }

    private fun attribute(name: String) = attributes[name] ?: error("Unknown attribute $name")

    private fun values(text: String?): Map<Attribute<*>, Double> = text.words().flatMap {
        val (name, value) = it.split('=')
        keys(name).map { key -> attribute(name.expand(key)) to value.toDouble() }
    }.toMap()

    private fun keys(vararg names: String) = if (names.any { '*' in it }) DamageType.entries.map { it.key } else listOf(null)

    private fun String.expand(key: String?) = when {
        key == null -> this
        startsWith("*") -> key + drop(1)
        else -> replace("*", key.replaceFirstChar { it.uppercase() })
    }

    private fun modifiers(e: Element): List<ItemModifier> {
        val attr = e.str("attr")!!
        val src = e.str("src")!!
        return keys(attr, src).map { key ->
            ItemModifier(ModifierTarget.valueOf(e.str("target") ?: "SHIP"), e.int("group"), e.int("skill"),
                attribute(attr.expand(key)), ModifierOperation.valueOf(e.str("op") ?: "POST_PERCENT"),
                attribute(src.expand(key)), ModifierActivation.valueOf(e.str("when") ?: "ALWAYS"),
                e.str("penalized") == "true", e.str("perLevel") == "true")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun type(e: Element, marketGroupId: Int?): EveItemType {
        val id = e.int("id")!!
        val parent = (e.int("parent") ?: e.int("like"))?.let { types.getValue(it) }
        val p = parent?.info
        val values = defaults[e.tagName].orEmpty() + p?.attributeValues.orEmpty() + values(e.str("a"))
        val template = e.str("use")?.let { templates.getValue(it) }.orEmpty()
            .flatMap(::modifiers).filter { it.sourceAttribute in values }
        val mods = p?.modifiers.orEmpty() + template + e.children().filter { it.tagName == "mod" }.flatMap(::modifiers)
        val skills = p?.requiredSkills.orEmpty() + e.str("skills").words().associate {
            val (skill, level) = it.split(':')
            skill.toInt() to level.toInt()
        }
        val info = TypeInfo(id, e.str("name")!!, e.int("group")?.let { groups.getValue(it) } ?: p!!.group,
            marketGroupId ?: p?.marketGroupId, values, mods, skills, e.int("meta") ?: p?.metaLevel ?: 0,
            e.int("parent")?.let { p!!.variationParentTypeId } ?: id)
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
            "booster" -> BoosterType(info, e.int("slot")!!, e.children().filter { it.tagName == "side" }
                .flatMap(::modifiers).map { BoosterType.SideEffect(it.sourceAttribute as Attribute<Double>, it) })
            "subsystem" -> SubsystemType(info, SubsystemType.Kind.valueOf(e.str("kind")!!), e.int("ship")!!)
            "mode" -> TacticalModeType(info, TacticalModeType.Kind.valueOf(e.str("kind")!!), e.int("ship")!!)
            "environment" -> EnvironmentType(info)
            "misc" -> MiscItemType(info)
            "skill" -> SkillType(info)
            else -> error("Unknown element ${e.tagName}")
        }
    }
}
