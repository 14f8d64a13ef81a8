/*
 * Holds the loaded static data and answers lookups on it. The constructor splits the single type
 * list into per-kind lists once and builds id and name maps over all types. Each typed lookup goes
 * through those maps and returns null when the entry is missing or belongs to another kind. Other
 * queries scan the lists: tactical modes and subsystems by owning ship, variations by shared
 * parent, types by market group, and mutaplasmids by target type.
 */
package eve.data

/** The program's sample of the game's static data; type ids and names are unique across kinds. */
class EveData internal constructor(
    val attributes: Attributes,
    val marketGroups: List<MarketGroup>,
    val mutaplasmids: List<Mutaplasmid>,
    private val types: List<EveItemType>,
) {
    val shipTypes = types.filterIsInstance<ShipType>()
    val moduleTypes = types.filterIsInstance<ModuleType>()
    val chargeTypes = types.filterIsInstance<ChargeType>()
    val droneTypes = types.filterIsInstance<DroneType>()
    val subsystemTypes = types.filterIsInstance<SubsystemType>()
    val tacticalModeTypes = types.filterIsInstance<TacticalModeType>()
    val boosterTypes = types.filterIsInstance<BoosterType>()
    val environmentTypes = types.filterIsInstance<EnvironmentType>()
    val skillTypes = types.filterIsInstance<SkillType>()
    val implantTypes = ImplantTypes(types.filterIsInstance<ImplantType>())

    /** Every type that may go to the cargo hold. */
    val cargoItemTypes: List<EveItemType> = types.filter { it.isCargo() }

    /**
     * associateBy keeps the last type for a repeated id or name, so these maps rely on both being
     * unique.
     */
    private val byId = types.associateBy { it.itemId }
    private val byName = types.associateBy { it.name }

    private fun EveItemType.isCargo() = this !is ShipType && this !is TacticalModeType && this !is EnvironmentType && this !is SkillType

    /**
     * The safe cast turns an entry of another kind into null. For example, find<ShipType> with a
     * module's id gives null rather than throwing.
     */
    private inline fun <reified T : EveItemType> find(id: Int) = byId[id] as? T
    private inline fun <reified T : EveItemType> find(name: String) = byName[name] as? T

    /** Throws for an unknown id. */
    fun shipType(id: Int) = shipTypeOrNull(id) ?: throw NoSuchElementException("No ship type $id")
    fun shipTypeOrNull(id: Int) = find<ShipType>(id)
    fun shipTypeOrNull(name: String) = find<ShipType>(name)
    fun moduleTypeOrNull(id: Int) = find<ModuleType>(id)
    fun moduleTypeOrNull(name: String) = find<ModuleType>(name)
    fun chargeTypeOrNull(id: Int) = find<ChargeType>(id)
    fun chargeTypeOrNull(name: String) = find<ChargeType>(name)
    fun droneTypeOrNull(id: Int) = find<DroneType>(id)
    fun droneTypeOrNull(name: String) = find<DroneType>(name)
    fun subsystemTypeOrNull(id: Int) = find<SubsystemType>(id)
    fun subsystemTypeOrNull(name: String) = find<SubsystemType>(name)
    fun tacticalModeTypeOrNull(id: Int) = find<TacticalModeType>(id)
    fun tacticalModeTypeOrNull(name: String) = find<TacticalModeType>(name)
    fun boosterTypeOrNull(id: Int) = find<BoosterType>(id)
    fun boosterTypeOrNull(name: String) = find<BoosterType>(name)
    fun environmentTypeOrNull(id: Int) = find<EnvironmentType>(id)
    fun skillTypeOrNull(id: Int) = find<SkillType>(id)
    fun itemTypeOrNull(id: Int) = find<EveItemType>(id)
    /**
     * Cargo lookups use the all-type maps, then reject ships, tactical modes, environments and
     * skills.
     */
    fun cargoItemTypeOrNull(id: Int) = byId[id]?.takeIf { it.isCargo() }
    fun cargoItemTypeOrNull(name: String) = byName[name]?.takeIf { it.isCargo() }

    /**
     * associateBy keeps one mode per kind. A later mode of the same kind for the same ship
     * replaces the earlier one.
     */
    fun tacticalModeTypes(shipType: ShipType): Map<TacticalModeType.Kind, TacticalModeType> =
        tacticalModeTypes.filter { it.shipTypeId == shipType.itemId }.associateBy { it.kind }

    fun subsystemTypes(shipType: ShipType): Map<SubsystemType.Kind, List<SubsystemType>> =
        subsystemTypes.filter { it.shipTypeId == shipType.itemId }.groupBy { it.kind }

    /** The types under the same variation parent, by meta level; just [itemType] when it has none. */
    fun variationsOf(itemType: EveItemType): List<EveItemType> {
        // A type without a variation parent id is its own only variation.
        val parentId = (itemType as? HasVariationParent)?.variationParentTypeId ?: return listOf(itemType)
        // itemType is in the result when it is among the types. ifEmpty returns it alone when no
        // loaded type shares the parent.
        return types.filter { it is HasVariationParent && it.variationParentTypeId == parentId }
            .sortedBy { it.metaLevel }
            .ifEmpty { listOf(itemType) }
    }

    fun itemTypesInMarketGroup(marketGroup: MarketGroup) = types.filter { it.marketGroupId == marketGroup.id }

    /** Throws for an unknown id. */
    fun mutaplasmid(id: Int) = mutaplasmids.firstOrNull { it.id == id } ?: throw NoSuchElementException("No mutaplasmid $id")
    fun mutaplasmidOrNull(name: String) = mutaplasmids.firstOrNull { it.name == name }

    /** The mutaplasmids that can mutate [itemType] (or its base type, when it is mutated already). */
    fun mutaplasmidsMutating(itemType: EveItemType): List<Mutaplasmid> {
        // A mutated item is matched by its base type's id, so it finds the same mutaplasmids as
        // the unmutated type.
        val typeId = (itemType.mutation?.baseType ?: itemType).itemId
        return mutaplasmids.filter { typeId in it.targetTypeIds }
    }

    /**
     * The !! throws when the resource is absent from the classpath, and use closes the stream once
     * parsing ends.
     */
    companion object {
        /** Reads the resource `/eve_data.xml`. */
        fun load(): EveData = EveData::class.java.getResourceAsStream("/eve_data.xml")!!.use { loadEveData(it) }
    }
}

/** The implant types, by id and by name. */
class ImplantTypes internal constructor(val all: List<ImplantType>) {
    /**
     * As in EveData, a repeated id or name keeps the last implant.
     */
    private val byId = all.associateBy { it.itemId }
    private val byName = all.associateBy { it.name }

    fun getOrNull(id: Int) = byId[id]
    fun getOrNull(name: String) = byName[name]
}
