package eve.data

/** The four kinds of damage, in the game's order. */
enum class DamageType(val displayName: String) {
    EM("EM"), THERMAL("Thermal"), KINETIC("Kinetic"), EXPLOSIVE("Explosive");

    /** The word used in attribute names, e.g. "em" in "emDamage" and "Em" in "shieldEmDamageResonance". */
    internal val key: String get() = name.lowercase()
}

/** The three layers of a ship's hit points. */
enum class DefenseLayer { SHIELD, ARMOR, STRUCTURE }

/** An attribute of the game's static data; values are doubles, read as [T] through [fromDouble]. */
class Attribute<T : Any>(
    val id: Int,
    val name: String,
    val displayName: String?,
    val unit: String?,
    val highIsGood: Boolean,
    val stackable: Boolean,
    val defaultValue: Double,
    val fromDouble: (Double) -> T,
) {
    override fun toString() = name
}

/** All the attributes, by id and by name; typed ones by the game's names (a missing one fails the loading). */
@Suppress("UNCHECKED_CAST")
class Attributes internal constructor(private val all: List<Attribute<*>>) : Iterable<Attribute<*>> {
    private val byId = all.associateBy { it.id }
    private val byName = all.associateBy { it.name }

    override fun iterator() = all.iterator()

    /** Throws for an unknown id. */
    operator fun get(id: Int): Attribute<*> = byId[id] ?: throw NoSuchElementException("No attribute with id $id")

    operator fun get(name: String): Attribute<*>? = byName[name]

    private fun d(name: String) = (get(name) ?: error("Missing attribute $name")) as Attribute<Double>
    private fun i(name: String) = (get(name) ?: error("Missing attribute $name")) as Attribute<Int>

    val cpu = d("cpu"); val power = d("power"); val cpuOutput = d("cpuOutput"); val powerOutput = d("powerOutput")
    val upgradeCost = d("upgradeCost"); val upgradeCapacity = d("upgradeCapacity")
    val droneBandwidth = d("droneBandwidth"); val droneBandwidthUsed = d("droneBandwidthUsed")
    val volume = d("volume"); val capacity = d("capacity"); val maxVelocity = d("maxVelocity")
    val shieldCapacity = d("shieldCapacity"); val armorHP = d("armorHP"); val hp = d("hp")
    /** Rate of fire: the time between shots, in milliseconds. */
    val speed = d("speed")
    val damageMultiplier = d("damageMultiplier"); val maxRange = d("maxRange"); val falloff = d("falloff")
    /** Cycle time of an active module, in milliseconds. */
    val duration = d("duration")
    val shieldBonus = d("shieldBonus"); val armorDamageAmount = d("armorDamageAmount")
    val structureDamageAmount = d("structureDamageAmount"); val capacitorBonus = d("capacitorBonus")
    val speedFactor = d("speedFactor")
    /** The pilot's security status, an attribute of the ship. */
    val securityStatus = d("pilotSecurityStatus")
    val hiSlots = i("hiSlots"); val medSlots = i("medSlots"); val lowSlots = i("lowSlots"); val rigSlots = i("rigSlots")
    val turretSlotsLeft = i("turretSlotsLeft"); val launcherSlotsLeft = i("launcherSlotsLeft")

    /** E.g. shieldEmDamageResonance, armorKineticDamageResonance, or emDamageResonance for the hull. */
    fun resonance(layer: DefenseLayer, damageType: DamageType): Attribute<Double> = d(
        if (layer == DefenseLayer.STRUCTURE) damageType.key + "DamageResonance"
        else layer.name.lowercase() + damageType.key.replaceFirstChar { it.uppercase() } + "DamageResonance"
    )

    /** E.g. emDamage. */
    fun damage(damageType: DamageType): Attribute<Double> = d(damageType.key + "Damage")
}
