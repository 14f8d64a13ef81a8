package ixlavik.fitting

import androidx.compose.runtime.*
import eve.data.*
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

/** The effect of another fit (command, hostile or friendly) on [target]. */
class RemoteEffect internal constructor(val source: Fit, val target: Fit) {
    var enabled by mutableStateOf(true)
        internal set
}

/** A module projected onto [target] by no fit of the program; [module] lives only here. */
class ModuleEffect internal constructor(val target: Fit, val module: Module) {
    var enabled by mutableStateOf(true)
        internal set
}

/** Drones projected onto [target] by no fit of the program. */
class DroneEffect internal constructor(val target: Fit, val droneGroup: DroneGroup) {
    var enabled by mutableStateOf(true)
        internal set
}

/** Damage coming in on [target], which shapes its effective HP. */
sealed class DamageEffect(val target: ixlavik.fitting.Fit) {
    var enabled by mutableStateOf(true)
        internal set

    /** Damage per second by type. */
    abstract val damagePattern: ValueByEnum<DamageType, Double>

    /** Damage of one type. */
    class ExactType internal constructor(target: ixlavik.fitting.Fit, val damageType: DamageType, val damage: Double) :
        DamageEffect(target) {
        override val damagePattern: ValueByEnum<DamageType, Double> = valueByEnum { if (it == damageType) damage else 0.0 }
    }

    /** The damage of [amount] shots of a charge. */
    class Ammo internal constructor(target: ixlavik.fitting.Fit, val chargeType: ChargeType, val amount: Int) : DamageEffect(target) {
        override val damagePattern get() = damageOf(chargeType, amount)
    }

    /** The damage of [amount] drones. */
    class Drone internal constructor(target: ixlavik.fitting.Fit, val droneType: DroneType, val amount: Int) : DamageEffect(target) {
        override val damagePattern get() = damageOf(droneType, amount)
    }

    /** The damage per second of [amount] ships fitted as [source]. */
    class Fit internal constructor(target: ixlavik.fitting.Fit, val source: ixlavik.fitting.Fit, val amount: Int) :
        DamageEffect(target) {
        override val damagePattern: ValueByEnum<DamageType, Double>
            get() = source.damagePerSecond().let { dps -> valueByEnum { dps[it] * amount } }
    }

    protected fun damageOf(type: EveItemType, amount: Int): ValueByEnum<DamageType, Double> {
        val attributes = target.engine.eveData.attributes
        return valueByEnum { (type.attributeValues[attributes.damage(it)] ?: 0.0) * amount }
    }
}
