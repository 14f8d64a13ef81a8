/*
 * Works out the effect text and tooltip to show for a fitted booster in the fit editor's effect
 * column. The one composable groups the booster's applied effects by target property and wraps
 * them, with the fit and booster, in a BoosterInfo. It then tests the booster type against a fixed
 * chain of type predicates, and each match picks an ordered list of effect sources. Some booster
 * types merge these sources with a main source, while others use only the listed sources, a few
 * with a leading message. A type that matches no branch gives null, so no effect is shown.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.BoosterType
import eve.data.typeid.isAIR
import eve.data.typeid.isAgencyHardshell
import eve.data.typeid.isAgencyOverclocker
import eve.data.typeid.isAgencyPyrolancea
import eve.data.typeid.isAntipharmakonToxot
import eve.data.typeid.isBluePill
import eve.data.typeid.isCrash
import eve.data.typeid.isDrop
import eve.data.typeid.isExile
import eve.data.typeid.isFrentix
import eve.data.typeid.isMindflood
import eve.data.typeid.isQuafeZeroClassic
import eve.data.typeid.isQuafeZeroGreenApple
import eve.data.typeid.isSoothSayer
import eve.data.typeid.isVeilguard
import eve.data.typeid.isWightstorm
import eve.data.typeid.isWightstormCetana
import eve.data.typeid.isWightstormManasikara
import eve.data.typeid.isWightstormNirvana
import eve.data.typeid.isWightstormRapture
import eve.data.typeid.isWightstormSunyata
import eve.data.typeid.isWightstormVitarka
import eve.data.typeid.isXInstinct
import ixlavik.IxlavikContext
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit
import ixlavik.ui.widgets.TextAndTooltip

/**
 * Returns null both for unrecognised booster types and for a Wightstorm booster that matches none
 * of its six variant checks.
 */
@Composable
fun displayedBoosterEffect(
  fit: Fit,
  booster: Booster,
): TextAndTooltip? {
  // The grouped effects are computed once and handed to BoosterInfo, so every branch below works
  // from the same data.
  val appliedEffects = appliedEffectsByTargetProperty(booster)
  val boosterType: BoosterType = booster.type
  val boosterInfo = BoosterInfo(fit, appliedEffects, booster)
  // The booster identification and the effect sources are resolved in the context of the eve data and source objects
  return with(IxlavikContext.eveData) {
    with(BoosterEffectSources) {
      with(CommonEffectSources) {
        // The first matching predicate wins, so a booster type that satisfies two predicates gets
        // only the earlier branch.
        when {
          // This branch and the next seven share a layout: the primary bonus first, then DURATION
          // and SIDE_EFFECT_CHANCE, then four side-effect sources, which suggests the list order
          // is the order shown.
          boosterType.isBluePill -> boosterInfo.withMergedMainSource(SHIELD_BOOST_AMOUNT, DURATION, SIDE_EFFECT_CHANCE, SHIELD_HP, TURRET_OPTIMAL_RANGE, CAPACITOR_CAPACITY, MISSILE_EXPLOSION_VELOCITY)
          boosterType.isExile -> boosterInfo.withMergedMainSource(ARMOR_REPAIR_AMOUNT, DURATION, SIDE_EFFECT_CHANCE, ARMOR_HP, CAPACITOR_CAPACITY, TURRET_TRACKING_SPEED, MISSILE_EXPLOSION_RADIUS)
          boosterType.isMindflood -> boosterInfo.withMergedMainSource(CAPACITOR_CAPACITY, DURATION, SIDE_EFFECT_CHANCE, ARMOR_REPAIR_AMOUNT, TURRET_OPTIMAL_RANGE, MISSILE_EXPLOSION_RADIUS, SHIELD_BOOST_AMOUNT)
          boosterType.isXInstinct -> boosterInfo.withMergedMainSource(SIGNATURE_RADIUS, DURATION, SIDE_EFFECT_CHANCE, ARMOR_HP, SHIELD_HP, TURRET_FALLOFF, MISSILE_VELOCITY)
          boosterType.isDrop -> boosterInfo.withMergedMainSource(TURRET_TRACKING_SPEED, DURATION, SIDE_EFFECT_CHANCE, ARMOR_REPAIR_AMOUNT, SHIELD_HP, TURRET_FALLOFF, MAX_VELOCITY)
          boosterType.isFrentix -> boosterInfo.withMergedMainSource(TURRET_OPTIMAL_RANGE, DURATION, SIDE_EFFECT_CHANCE, ARMOR_HP, MAX_VELOCITY, TURRET_TRACKING_SPEED, SHIELD_BOOST_AMOUNT)
          boosterType.isSoothSayer -> boosterInfo.withMergedMainSource(TURRET_FALLOFF, DURATION, SIDE_EFFECT_CHANCE, ARMOR_REPAIR_AMOUNT, SHIELD_HP, TURRET_OPTIMAL_RANGE, MAX_VELOCITY)
          boosterType.isCrash -> boosterInfo.withMergedMainSource(MISSILE_EXPLOSION_RADIUS, DURATION, SIDE_EFFECT_CHANCE, ARMOR_HP, MAX_VELOCITY, MISSILE_VELOCITY, SHIELD_BOOST_AMOUNT)
          // The leading string is given alongside sources for armor repair and shield boost
          // amounts, the kinds of modules the message names.
          boosterType.isAgencyHardshell -> boosterInfo.withoutMainSource(
            "No armor repairers or shield boosters fitted",
            ARMOR_REPAIR_AMOUNT, SHIELD_BOOST_AMOUNT, DURATION,
          )
          boosterType.isAgencyOverclocker -> boosterInfo.withMergedMainSource(MAX_VELOCITY, DURATION)
          boosterType.isAgencyPyrolancea -> boosterInfo.withoutMainSource(
            "No turrets or missile launchers fitted",
            TURRET_DAMAGE, MISSILE_DAMAGE, DURATION,
          )
          // Both Quafe Zero branches use only their listed sources and pass no message.
          boosterType.isQuafeZeroClassic -> boosterInfo.withoutMainSource(MAX_VELOCITY, SCAN_RESOLUTION, DURATION)
          boosterType.isQuafeZeroGreenApple -> boosterInfo.withoutMainSource(INERTIA_MODIFIER, CAPACITOR_RECHARGE_TIME, DURATION)
          boosterType.isAntipharmakonToxot -> boosterInfo.withMergedMainSource(MISSILE_FLIGHT_TIME, DURATION)
          boosterType.isVeilguard -> boosterInfo.withMergedMainSource(STABILIZED_CLOAK_DURATION, DURATION)
          // This branch passes sixteen sources, the longest list in this function, ending with
          // DURATION like most others.
          boosterType.isAIR -> boosterInfo.withoutMainSource(
            INERTIA_MODIFIER, SCAN_TIME_EFFECT, SCAN_DEVIATION_EFFECT,
            SCAN_SENSOR_STRENGTH_EFFECT, ARMOR_REPAIR_AMOUNT, SHIELD_BOOST_AMOUNT,
            MINING_LASER_OPTIMAL_RANGE, MINING_AMOUNT, SHIELD_HP, MAX_VELOCITY,
            CAPACITOR_RECHARGE_TIME, TURRET_DAMAGE, MISSILE_DAMAGE,
            SHIELD_BOOSTER_DURATION, ARMOR_REPAIRER_DURATION, DURATION,
          )
          // The inner when is reached only once isWightstorm holds, and its own else returns null
          // instead of going on to the outer else. Each variant uses exactly one source and,
          // unlike most other branches, omits DURATION.
          boosterType.isWightstorm -> when {
            boosterType.isWightstormCetana -> boosterInfo.withMergedMainSource(AFTERBURNER_SPEED_FACTOR_BONUS)
            boosterType.isWightstormManasikara -> boosterInfo.withMergedMainSource(ENERGY_WEAPONS_TRACKING_SPEED)
            boosterType.isWightstormNirvana -> boosterInfo.withMergedMainSource(SHIELD_HP)
            boosterType.isWightstormRapture -> boosterInfo.withMergedMainSource(CAPACITOR_RECHARGE_TIME)
            boosterType.isWightstormSunyata -> boosterInfo.withMergedMainSource(HEAT_DAMAGE)
            boosterType.isWightstormVitarka -> boosterInfo.withMergedMainSource(ENERGY_WEAPONS_DAMAGE)
            else -> null
          }
          else -> null
        }
      }
    }
  }
}
