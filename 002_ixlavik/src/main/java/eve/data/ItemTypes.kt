package eve.data

/** The kinds of module slots, with the most slots of a kind any ship has. */
enum class ModuleSlotType(val maxSlotCount: Int) { HIGH(8), MEDIUM(8), LOW(8), RIG(3) }

class ShipType internal constructor(info: TypeInfo, private val slotCounts: List<Int>) : EveItemType(info, "ship") {
    /** Tactical destroyers (group 1305) switch between three modes. */
    val hasTacticalModes get() = group.id == 1305

    /** Strategic cruisers (group 963) fit one subsystem of each kind. */
    val usesSubsystems get() = group.id == 963

    /** Before subsystems. */
    fun slotCount(slotType: ModuleSlotType): Int = slotCounts[slotType.ordinal]
}

class ModuleType internal constructor(
    info: TypeInfo,
    val slotType: ModuleSlotType,
    internal val flags: Set<String>,
    internal val chargeGroupIds: Set<Int>,
) : EveItemType(info, "module"), HasVariationParent {
    override val variationParentTypeId get() = info.variationParentTypeId
    val isRig get() = slotType == ModuleSlotType.RIG
    val isActivable get() = "active" in flags
    val canBeOverloaded get() = "overload" in flags

    /** A remote effect module. */
    val isProjected get() = "projected" in flags
    val isTurret get() = "turret" in flags
    val isMissileLauncher get() = "launcher" in flags
    val spoolsUp get() = "spool" in flags
    val adapts get() = "adapt" in flags

    fun canLoadCharge(chargeType: ChargeType) = chargeType.group.id in chargeGroupIds

    /** This type's base mutated by [mutaplasmid], with [values] as given (callers clamp them). */
    fun mutated(mutaplasmid: Mutaplasmid, values: Map<Attribute<*>, Double>) =
        ModuleType(mutatedInfo(mutaplasmid, values), slotType, flags, chargeGroupIds)
}

class ChargeType internal constructor(info: TypeInfo, val primaryDamageType: DamageType?) :
    EveItemType(info, "charge"), HasVariationParent {
    override val variationParentTypeId get() = info.variationParentTypeId
}

class DroneType internal constructor(info: TypeInfo) : EveItemType(info, "drone"), HasVariationParent {
    override val variationParentTypeId get() = info.variationParentTypeId

    /** This type's base mutated by [mutaplasmid], with [values] as given (callers clamp them). */
    fun mutated(mutaplasmid: Mutaplasmid, values: Map<Attribute<*>, Double>) = DroneType(mutatedInfo(mutaplasmid, values))
}

class ImplantType internal constructor(info: TypeInfo, val slot: Int) : EveItemType(info, "implant")

class BoosterType internal constructor(info: TypeInfo, val slot: Int, val sideEffects: List<SideEffect>) :
    EveItemType(info, "booster") {
    /** A side effect that may come with the booster: [modifier] takes its value from [penalizedAttribute]. */
    class SideEffect(val penalizedAttribute: Attribute<Double>, val modifier: ItemModifier)
}

class SubsystemType internal constructor(info: TypeInfo, val kind: Kind, val shipTypeId: Int) :
    EveItemType(info, "subsystem") {
    enum class Kind { CORE, DEFENSIVE, OFFENSIVE, PROPULSION }
}

class TacticalModeType internal constructor(info: TypeInfo, val kind: Kind, val shipTypeId: Int) :
    EveItemType(info, "mode") {
    enum class Kind { DEFENSE, SHARPSHOOTER, PROPULSION }
}

class EnvironmentType internal constructor(info: TypeInfo) : EveItemType(info, "environment")

/** A type that only goes to the cargo hold. */
class MiscItemType internal constructor(info: TypeInfo) : EveItemType(info, "misc")

class SkillType internal constructor(info: TypeInfo) : EveItemType(info, "skill")
