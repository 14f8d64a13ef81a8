/*
 * Describes a fit in a form that Java serialization can write, as in writeStoredFits: ships,
 * modules, charges, drones and other items are kept as item type ids rather than engine objects,
 * and every nested class is Serializable so the whole graph can be written. Racks are lists of
 * module slots, and remote effects and fit-sourced damage point to other stored fits by their fit
 * id. The companion's new builds a fit with no skill set, no security status, no flagship flag and
 * no effects.
 */
package ixlavik.storage

import eve.data.DamageType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.utils.ValueByEnum
import ixlavik.fitting.Module
import java.io.Serializable

/** A fit as kept on disk, by item type ids; racks hold nulls for empty slots. */
data class StoredFit(
    val name: String,
    val shipTypeId: Int,
    val skillSetId: Int? = null,
    val securityStatus: Double? = null,
    val isFlagship: Boolean = false,
    val tacticalMode: StoredTacticalMode? = null,
    val subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>? = null,
    val highSlotRack: List<StoredModule> = emptyList(),
    val medSlotRack: List<StoredModule> = emptyList(),
    val lowSlotRack: List<StoredModule> = emptyList(),
    val rigs: List<StoredModule> = emptyList(),
    val droneGroups: List<StoredDroneGroup> = emptyList(),
    val cargoItems: List<StoredCargoItem> = emptyList(),
    val implants: List<StoredImplant> = emptyList(),
    val boosters: List<StoredBooster> = emptyList(),
    val environments: List<StoredEnvironment> = emptyList(),
    val moduleEffects: List<StoredModule> = emptyList(),
    val droneEffects: List<StoredDroneGroup> = emptyList(),
    val commandEffects: List<StoredRemoteEffect> = emptyList(),
    val hostileEffects: List<StoredRemoteEffect> = emptyList(),
    val friendlyEffects: List<StoredRemoteEffect> = emptyList(),
    val incomingDamageEffects: List<StoredDamageEffect> = emptyList(),
) : Serializable {

    /**
     * A module slot's contents; chargeId is null when no charge is loaded, and extraAttributes are
     * replayed through StoredExtraAttribute.applyTo. For a mutated module, storedFitOf stores the
     * base type's id here and puts the mutation in mutation.
     */
    data class StoredModule(
        val itemId: Int,
        val enabled: Boolean,
        val state: Module.State,
        val chargeId: Int?,
        val mutation: StoredMutation?,
        val extraAttributes: List<StoredExtraAttribute>,
    ) : Serializable

    /**
     * Pairs of attribute id and mutated value, kept in the order the mutation lists them.
     */
    data class StoredMutation(val mutaplasmidId: Int, val attributeIdsAndValues: List<Pair<Int, Double>>) : Serializable

    /**
     * The secondary constructor keeps only the type's item id.
     */
    data class StoredTacticalMode(val itemId: Int) : Serializable { constructor(type: TacticalModeType) : this(type.itemId) }

    /**
     * The secondary constructor keeps only the type's item id.
     */
    data class StoredSubsystem(val itemId: Int) : Serializable { constructor(type: SubsystemType) : this(type.itemId) }

    /**
     * size is the number of drones in the group; itemId and mutation follow the same
     * base-id-plus-mutation split as StoredModule.
     */
    data class StoredDroneGroup(val itemId: Int, val size: Int, val active: Boolean, val mutation: StoredMutation?) : Serializable

    data class StoredCargoItem(val itemId: Int, val amount: Int) : Serializable

    data class StoredImplant(val itemId: Int, val enabled: Boolean) : Serializable

    /**
     * Active side effects are identified by the id of the attribute each one penalizes, not by
     * their position in the booster's list.
     */
    data class StoredBooster(val itemId: Int, val enabled: Boolean, val activeSideEffectPenalizedAttributeIds: List<Int>) : Serializable

    data class StoredEnvironment(val itemId: Int, val enabled: Boolean) : Serializable

    /**
     * fitId is the other fit's id as given by the fitIdOf function passed to storedFitOf.
     */
    data class StoredRemoteEffect(val fitId: Int, val enabled: Boolean) : Serializable

    /**
     * One subclass per kind of engine DamageEffect, so storedFitOf can map each kind by type.
     */
    sealed class StoredDamageEffect : Serializable {
        /**
         * The damage value together with the single damage type it belongs to.
         */
        data class PureDamage(val damageType: DamageType, val damage: Double) : StoredDamageEffect()
        data class Ammo(val chargeItemId: Int, val amount: Int) : StoredDamageEffect()
        data class DroneGroup(val droneItemId: Int, val amount: Int) : StoredDamageEffect()
        /**
         * Fit is the only kind that keeps an enabled flag; the other kinds store none.
         */
        data class Fit(val sourceFitId: Int, val amount: Int, val enabled: Boolean) : StoredDamageEffect()
    }

    companion object {
        /**
         * Arguments are positional, so their order must follow the constructor's: skillSetId and
         * securityStatus are null, isFlagship is false, rigSlotRack fills rigs, and every list
         * after boosters keeps its empty default.
         */
        fun new(
            name: String, shipType: ShipType, tacticalMode: StoredTacticalMode?,
            subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>?, highSlotRack: List<StoredModule>,
            medSlotRack: List<StoredModule>, lowSlotRack: List<StoredModule>, rigSlotRack: List<StoredModule>,
            droneGroups: List<StoredDroneGroup>, cargoItems: List<StoredCargoItem>, implants: List<StoredImplant>,
            boosters: List<StoredBooster>,
        ) = StoredFit(
            name, shipType.itemId, null, null, false, tacticalMode, subsystems, highSlotRack, medSlotRack,
            lowSlotRack, rigSlotRack, droneGroups, cargoItems, implants, boosters,
        )
    }
}
