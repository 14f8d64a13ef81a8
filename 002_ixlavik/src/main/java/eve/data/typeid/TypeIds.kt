/*
 * Tells particular ship and booster types apart: ships by comparing itemId with one fixed type id
 * each, boosters by looking for text in the name, so that one check covers every grade of a
 * family. Each check reads only the receiver's id or name and keeps no state.
 */
package eve.data.typeid

import eve.data.BoosterType
import eve.data.ShipType

// Ships, by the game's type ids.
fun ShipType.isJackdaw() = itemId == 34828
/**
 * The functions and properties alike are true for exactly one type id each.
 */
fun ShipType.isConfessor() = itemId == 34317
fun ShipType.isSvipul() = itemId == 34562
fun ShipType.isHecate() = itemId == 35683
fun ShipType.isSkua() = itemId == 49711
fun ShipType.isAnhinga() = itemId == 87394
val ShipType.isTengu get() = itemId == 29984
val ShipType.isLegion get() = itemId == 29986
val ShipType.isLoki get() = itemId == 29990
val ShipType.isProteus get() = itemId == 29988

// Boosters, by the name their family shares across its grades (Synth, Standard, Improved, Strong...).
private fun BoosterType.named(part: String) = name.contains(part)
/**
 * Matching is case-sensitive and the text may stand anywhere in the name, so a name such as
 * "Standard Blue Pill Booster" passes.
 */
val BoosterType.isBluePill get() = named("Blue Pill")
val BoosterType.isExile get() = named("Exile Booster")
val BoosterType.isMindflood get() = named("Mindflood")
val BoosterType.isXInstinct get() = named("X-Instinct")
val BoosterType.isDrop get() = named("Drop Booster")
val BoosterType.isFrentix get() = named("Frentix")
val BoosterType.isSoothSayer get() = named("Sooth Sayer")
val BoosterType.isCrash get() = named("Crash Booster")
val BoosterType.isAgencyHardshell get() = named("Agency 'Hardshell'")
val BoosterType.isAgencyOverclocker get() = named("Agency 'Overclocker'")
val BoosterType.isAgencyPyrolancea get() = named("Agency 'Pyrolancea'")
val BoosterType.isQuafeZeroClassic get() = named("Quafe Zero Classic")
val BoosterType.isQuafeZeroGreenApple get() = named("Quafe Zero Green Apple")
val BoosterType.isAntipharmakonToxot get() = named("Antipharmakon Toxot")
val BoosterType.isVeilguard get() = named("Veilguard")
/**
 * These two need the name to begin with the text, while the six checks below accept their family
 * name anywhere in it.
 */
val BoosterType.isAIR get() = name.startsWith("AIR ")
val BoosterType.isWightstorm get() = name.startsWith("Wightstorm")
val BoosterType.isWightstormCetana get() = named("Wightstorm Cetana")
val BoosterType.isWightstormManasikara get() = named("Wightstorm Manasikara")
val BoosterType.isWightstormNirvana get() = named("Wightstorm Nirvana")
val BoosterType.isWightstormRapture get() = named("Wightstorm Rapture")
val BoosterType.isWightstormSunyata get() = named("Wightstorm Sunyata")
val BoosterType.isWightstormVitarka get() = named("Wightstorm Vitarka")
