/*
 * Shows a window plotting a fit's total weapon DPS against distance for one charge picked from a
 * list. DamageGraphWindow collects the fit's turrets and missile launchers and lists the charges
 * any of them can load. The chosen charge is kept in state and reset whenever that list changes.
 * DamageGraph samples 101 distances from 0 to twice the longest reach and draws the summed dpsAt
 * values as a path. reach and dpsAt work from the charge's raw attributes, scaled by the loaded
 * charge's fitted-to-base ratio so the fit's bonuses carry over to charges that are not loaded.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.drawscope.*
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.*
import eve.data.*
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Module
import ixlavik.ui.IxlavikTheme
import kotlin.math.max
import kotlin.math.pow

/** The damage graph window (while open): its fit's DPS against distance, for a chosen charge. */
@Composable
fun DamageGraphWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    // Returns before composing anything while the window is closed.
    if (!windowManager.damageGraphWindowOpen) return
    val fit = windowManager.damageGraphFit
    IxlavikWindow(
        onCloseRequest = windowManager::closeDamageGraphWindow,
        state = rememberWindowState(size = DpSize(900.dp, 520.dp)),
        title = "Damage Graph" + (fit?.let { " - ${it.ship.type.name}" } ?: ""),
    ) {
        // With no fit, the weapon list is empty, so no charges are listed and the graph reads "No
        // weapons fitted".
        val weapons = fit?.modules?.all.orEmpty().filter { it.type.isTurret || it.type.isMissileLauncher }
        val charges = damageGraphCharges(weapons.map { it.type })
        // Keyed on the charge list: a new list resets the selection to its first charge, or to
        // null when it is empty.
        var chosen by remember(charges) { mutableStateOf(charges.firstOrNull()) }
        Row(Modifier.padding(IxlavikTheme.spacing.edgeMargins)) {
            Column(Modifier.width(240.dp).verticalScroll(rememberScrollState())) {
                charges.forEach { charge ->
                    val selected = if (charge == chosen) IxlavikTheme.colors.selectedItemBackground() else Color.Transparent
                    Text(charge.name, Modifier.fillMaxWidth().background(selected).clickable { chosen = charge }.padding(4.dp))
                }
            }
            DamageGraph(weapons, chosen, Modifier.padding(start = IxlavikTheme.spacing.larger))
        }
    }
}

/** The charges [weaponTypes] load, in the graph's order. */
internal fun damageGraphCharges(weaponTypes: List<ModuleType>): List<ChargeType> =
    IxlavikContext.eveData.chargeTypes.filter { charge -> weaponTypes.any { it.canLoadCharge(charge) } }
        .sortedWith(DamageGraphThenByNameComparator(DamageGraphPrimaryDamageTypeComparator()))

@Composable
private fun DamageGraph(weapons: List<Module>, charge: ChargeType?, modifier: Modifier) = Column(modifier) {
    // Twice the longest optimal + falloff among weapons that load the charge, and at least 2000 m.
    // Example: 10000 m optimal and 5000 m falloff give a 30000 m axis.
    val maxDistance = 2 * max(1000.0, charge?.let { c -> weapons.filter { it.type.canLoadCharge(c) }.maxOf { it.reach(c).run { first + second } } } ?: 0.0)
    // 101 samples; sample k is taken at maxDistance × k / 100, so the last one is at the axis end.
    val dps = if (charge == null) emptyList() else (0..100).map { step -> weapons.sumOf { it.dpsAt(charge, maxDistance * step / 100) } }
    // At least 1, so the division when plotting is safe and an all-zero curve lies on the bottom
    // axis.
    val maxDps = dps.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
    val axisColor = LocalContentColor.current
    val lineColor = MaterialTheme.colors.primary
    Text(when {
        charge != null -> "%.0f DPS".format(maxDps)
        weapons.isEmpty() -> "No weapons fitted"
        else -> "No charges for the fitted weapons"
    })
    Canvas(Modifier.fillMaxWidth().weight(1f)) {
        drawLine(axisColor, Offset(0f, 0f), Offset(0f, size.height))
        drawLine(axisColor, Offset(0f, size.height), Offset(size.width, size.height))
        val path = Path()
        dps.forEachIndexed { step, value ->
            val y = (size.height * (1 - value / maxDps)).toFloat()
            if (step == 0) path.moveTo(0f, y) else path.lineTo(size.width * step / 100, y)
        }
        drawPath(path, lineColor, style = Stroke(2f))
    }
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
        Text("0 m")
        Text(maxDistance.asDistance())
    }
}

/**
 * A getter, so each use reads the current eveData attributes.
 */
private val attributes get() = IxlavikContext.eveData.attributes

/** Optimal range and falloff; for a launcher, the missile's range and 0. */
internal fun Module.reach(charge: ChargeType): Pair<Double, Double> {
    if (type.isMissileLauncher) {
        // The flight time is divided by 1000 below, which takes it as milliseconds. Example: 4000
        // m/s × 5000 ms / 1000 = 20000 m of range.
        val flightTime = attributes["explosionDelay"]?.let { fitValueOf(charge, it) } ?: 0.0
        return (fitValueOf(charge, attributes.maxVelocity) * flightTime / 1000) to 0.0
    }
    // Turrets use the module's fitted optimal and falloff; a missing attribute counts as 0.
    return (property(attributes.maxRange)?.value ?: 0.0) to (property(attributes.falloff)?.value ?: 0.0)
}

/** [charge]'s value of [attribute], scaled as the fit's bonuses scale the loaded charge's value. */
private fun Module.fitValueOf(charge: ChargeType, attribute: Attribute<*>): Double {
    // scale is the loaded charge's fitted value divided by its base value. Example: base 3000 and
    // fitted 3750 give 1.25, so a charge with 4000 gets 5000.
    val scale = loadedCharge?.let { loaded -> loaded.properties[attribute]?.doubleValue?.div(loaded.type.attributeValues[attribute] ?: 0.0) }
    // No loaded charge, a base of 0 (infinite or NaN ratio) or a non-positive ratio all fall back
    // to a scale of 1.
    return (charge.attributeValues[attribute] ?: 0.0) * (scale?.takeIf { it.isFinite() && it > 0 } ?: 1.0)
}

/**
 * Unmodified volley: the sum of the base damage over every damage type, with missing values
 * counting as 0.
 */
private fun ChargeType.damage() = DamageType.entries.sumOf { valueOf(attributes.damage(it)) ?: 0.0 }

private fun Module.dpsAt(charge: ChargeType, distance: Double): Double {
    // The module's fitted speed taken as milliseconds per cycle; the zero check below prevents
    // dividing by zero.
    val cycleSeconds = (property(attributes.speed)?.value ?: 0.0) / 1000
    if (!type.canLoadCharge(charge) || cycleSeconds <= 0) return 0.0
    // The fit's bonuses to the loaded charge's damage (e.g. from skills) count for the other charges too
    val scale = loadedCharge?.let { loaded ->
        DamageType.entries.sumOf { loaded.property(attributes.damage(it))?.value ?: 0.0 } / loaded.type.damage()
    }?.takeIf { it.isFinite() && it > 0 } ?: 1.0
    // One cycle's damage: raw charge damage × fit scale × the module's damage multiplier, or 1
    // without one.
    val volley = charge.damage() * scale * (property(attributes.damageMultiplier)?.value ?: 1.0)
    val (optimal, falloff) = reach(charge)
    // Full damage within optimal. Missiles do nothing past their range. Turrets drop as 0.5^(((d −
    // optimal)/falloff)²): one falloff out gives 0.5, two give 0.0625.
    return volley / cycleSeconds * when {
        distance <= optimal -> 1.0
        type.isMissileLauncher || falloff <= 0 -> 0.0
        else -> 0.5.pow(((distance - optimal) / falloff).pow(2))
    }
}
