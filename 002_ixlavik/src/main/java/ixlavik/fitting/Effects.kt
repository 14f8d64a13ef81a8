package ixlavik.fitting

import androidx.compose.runtime.*
import eve.data.*
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

/** An effect on [target] that can be disabled. */
abstract class TargetEffect internal constructor(val target: Fit) {
    var enabled by mutableStateOf(true)
        internal set
}

/** The effect of another fit (command, hostile or friendly) on [target]. */
class RemoteEffect internal constructor(val source: Fit, target: Fit) : TargetEffect(target)

/** A module projected onto [target] by no fit. */
class ModuleEffect internal constructor(target: Fit, val module: Module) : TargetEffect(target)

/** Drones projected onto [target] by no fit. */
class DroneEffect internal constructor(target: Fit, val droneGroup: DroneGroup) : TargetEffect(target)

/** Damage coming in on [target]. */
sealed class DamageEffect(target: ixlavik.fitting.Fit) : TargetEffect(target) {
    /** Damage per second by type. */
    abstract val damagePattern: ValueByEnum<DamageType, Double>

    class ExactType internal constructor(target: ixlavik.fitting.Fit, val damageType: DamageType, val damage: Double) :
        DamageEffect(target) {
        override val damagePattern: ValueByEnum<DamageType, Double> = valueByEnum { if (it == damageType) damage else 0.0 }
    }

    class Ammo internal constructor(target: ixlavik.fitting.Fit, val chargeType: ChargeType, val amount: Int) : DamageEffect(target) {
        override val damagePattern get() = damageOf(chargeType, amount)
    }

    class Drone internal constructor(target: ixlavik.fitting.Fit, val droneType: DroneType, val amount: Int) : DamageEffect(target) {
        override val damagePattern get() = damageOf(droneType, amount)
    }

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
