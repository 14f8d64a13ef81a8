package eve.data

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Formats with grouping, at most [decimals] decimals, a "+" for non-negative values if [withSign], then [unit]. */
private fun Double.format(unit: String, withSign: Boolean, decimals: Int = 2): String {
    val pattern = if (decimals == 0) "#,##0" else "#,##0." + "#".repeat(decimals)
    val format = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US))
    if (withSign) format.positivePrefix = "+"
    return format.format(this) + unit
}

/** E.g. "12.5 tf". */
fun Double.asCpu(withSign: Boolean = false) = format(" tf", withSign)

/** [value] as by [Double.asCpu], with the unit only if [withUnits] (for `::asCpu`). */
@JvmName("formatCpu")
fun asCpu(value: Double, withUnits: Boolean) = if (withUnits) value.asCpu() else value.format("", false)

/** E.g. "41 MW". */
fun Double.asPower(withSign: Boolean = false) = format(" MW", withSign)

/** [value] as by [Double.asPower], with the unit only if [withUnits] (for `::asPower`). */
@JvmName("formatPower")
fun asPower(value: Double, withUnits: Boolean) = if (withUnits) value.asPower() else value.format("", false)

/** E.g. "250 GJ". */
fun Double.asCapacitorEnergy(withSign: Boolean = false) = format(" GJ", withSign, decimals = 1)

/** E.g. "1,250 HP", or "1,250 EHP" with [ehp]. */
fun Double.asHitPoints(ehp: Boolean = false, withSign: Boolean = false) =
    format(if (ehp) " EHP" else " HP", withSign, decimals = 0)

/** E.g. "35 m". */
fun Double.asSignatureRadius(withSign: Boolean = false) = format(" m", withSign, decimals = 1)

/** E.g. "5 m³". */
fun Double.asVolume(withSign: Boolean = false) = format(" m³", withSign)

/** E.g. "25 Mbit/s". */
fun Double.asDroneBandwidth(withSign: Boolean = false) = format(" Mbit/s", withSign)

/** E.g. "25 m³". */
fun Int.asDroneCapacity(withSign: Boolean = false) = toDouble().format(" m³", withSign)

/** In meters below 10 km, e.g. "850 m", else in km, e.g. "24.5 km". */
fun Double.asDistance(withSign: Boolean = false) =
    if (kotlin.math.abs(this) < 10_000) format(" m", withSign, decimals = 0) else (this / 1000).format(" km", withSign, decimals = 1)

/** E.g. "350 m/s". */
fun Double.asSpeed(withSign: Boolean = false) = format(" m/s", withSign, decimals = 1)

/** Milliseconds as seconds, e.g. 2500.0 -> "2.5 s". */
fun Double.millisAsTimeSec() = (this / 1000).format(" s", false)

/** With a "+" before non-negative values if [withSign]. */
fun Int.toString(withSign: Boolean) = if (withSign && this >= 0) "+$this" else toString()
