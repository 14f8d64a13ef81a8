/*
 * Declares lazily built DrawableResource handles for the app's icons and images as extension
 * properties on Res.drawable, plus a function that copies all of them into a caller's map keyed by
 * plain name. Each handle pairs an id of the form "drawable:<name>" with exactly one file under
 * the composeResources folder, so there are no density, theme or locale variants. The file-level
 * opt-in lets every declaration use the library's internal resource constructors without its own
 * annotation. Nothing is built until a property or the collector is first read.
 */
@file:OptIn(InternalResourceApi::class)

package ixlavik.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/ixlavik.generated.resources/"

/**
 * Every property has the same shape. `by lazy` builds the handle on first read and returns that
 * same instance afterwards; the default synchronized lazy means concurrent first reads still get
 * one object. The single ResourceItem has an empty qualifier set, which makes it the fallback for
 * every environment. Its -1 offset and -1 size tell the library to read the whole file rather than
 * a byte range.
 */
internal val Res.drawable.add_to_cargo: DrawableResource by lazy {
    // The id joins the resource type and the name with a colon, for example
    // "drawable:add_to_cargo". It must differ from every other drawable id here, and the path
    // beside it must name an asset that ships under that folder, or reading the resource fails at
    // load time.
    DrawableResource("drawable:add_to_cargo", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/add_to_cargo.xml", -1, -1),
    ))
  }

/**
 * This entry points at a .png, so it decodes as a bitmap image, whereas .xml entries such as
 * add_to_cargo hold vector drawables.
 */
internal val Res.drawable.atxxi: DrawableResource by lazy {
    DrawableResource("drawable:atxxi", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/atxxi.png", -1, -1),
    ))
  }

internal val Res.drawable.copy_with_options: DrawableResource by lazy {
    DrawableResource("drawable:copy_with_options", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/copy_with_options.xml", -1, -1),
    ))
  }

internal val Res.drawable.delete: DrawableResource by lazy {
    DrawableResource("drawable:delete", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/delete.xml", -1, -1),
    ))
  }

/**
 * The four dmg_ entries are separate resources with separate files and nothing links them, so
 * adding or renaming one means editing both its property and its collector line.
 */
internal val Res.drawable.dmg_em: DrawableResource by lazy {
    DrawableResource("drawable:dmg_em", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/dmg_em.png", -1, -1),
    ))
  }

internal val Res.drawable.dmg_explosive: DrawableResource by lazy {
    DrawableResource("drawable:dmg_explosive", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/dmg_explosive.png", -1, -1),
    ))
  }

internal val Res.drawable.dmg_kinetic: DrawableResource by lazy {
    DrawableResource("drawable:dmg_kinetic", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/dmg_kinetic.png", -1, -1),
    ))
  }

internal val Res.drawable.dmg_thermal: DrawableResource by lazy {
    DrawableResource("drawable:dmg_thermal", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/dmg_thermal.png", -1, -1),
    ))
  }

internal val Res.drawable.doctrine: DrawableResource by lazy {
    DrawableResource("drawable:doctrine", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/doctrine.png", -1, -1),
    ))
  }

internal val Res.drawable.duplicate: DrawableResource by lazy {
    DrawableResource("drawable:duplicate", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/duplicate.xml", -1, -1),
    ))
  }

internal val Res.drawable.item_active: DrawableResource by lazy {
    DrawableResource("drawable:item_active", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/item_active.xml", -1, -1),
    ))
  }

internal val Res.drawable.item_offline: DrawableResource by lazy {
    DrawableResource("drawable:item_offline", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/item_offline.xml", -1, -1),
    ))
  }

internal val Res.drawable.item_online: DrawableResource by lazy {
    DrawableResource("drawable:item_online", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/item_online.xml", -1, -1),
    ))
  }

internal val Res.drawable.item_overloaded: DrawableResource by lazy {
    DrawableResource("drawable:item_overloaded", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/item_overloaded.xml", -1, -1),
    ))
  }

internal val Res.drawable.minus_one: DrawableResource by lazy {
    DrawableResource("drawable:minus_one", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/minus_one.xml", -1, -1),
    ))
  }

internal val Res.drawable.optimize: DrawableResource by lazy {
    DrawableResource("drawable:optimize", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/optimize.xml", -1, -1),
    ))
  }

internal val Res.drawable.pack_for_battle: DrawableResource by lazy {
    DrawableResource("drawable:pack_for_battle", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/pack_for_battle.xml", -1, -1),
    ))
  }

internal val Res.drawable.plus_one: DrawableResource by lazy {
    DrawableResource("drawable:plus_one", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/plus_one.xml", -1, -1),
    ))
  }

internal val Res.drawable.slot_drone: DrawableResource by lazy {
    DrawableResource("drawable:slot_drone", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/slot_drone.png", -1, -1),
    ))
  }

internal val Res.drawable.slot_high: DrawableResource by lazy {
    DrawableResource("drawable:slot_high", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/slot_high.png", -1, -1),
    ))
  }

/**
 * A _thin entry is its own resource with its own file, not a qualifier variant of slot_high, so
 * the caller decides whether to use slot_high or slot_high_thin.
 */
internal val Res.drawable.slot_high_thin: DrawableResource by lazy {
    DrawableResource("drawable:slot_high_thin", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/slot_high_thin.png", -1, -1),
    ))
  }

internal val Res.drawable.slot_low: DrawableResource by lazy {
    DrawableResource("drawable:slot_low", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/slot_low.png", -1, -1),
    ))
  }

internal val Res.drawable.slot_low_thin: DrawableResource by lazy {
    DrawableResource("drawable:slot_low_thin", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/slot_low_thin.png", -1, -1),
    ))
  }

internal val Res.drawable.slot_medium: DrawableResource by lazy {
    DrawableResource("drawable:slot_medium", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/slot_medium.png", -1, -1),
    ))
  }

internal val Res.drawable.slot_medium_thin: DrawableResource by lazy {
    DrawableResource("drawable:slot_medium_thin", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/slot_medium_thin.png", -1, -1),
    ))
  }

internal val Res.drawable.slot_rig: DrawableResource by lazy {
    DrawableResource("drawable:slot_rig", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/slot_rig.png", -1, -1),
    ))
  }

internal val Res.drawable.slot_rig_thin: DrawableResource by lazy {
    DrawableResource("drawable:slot_rig_thin", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/slot_rig_thin.png", -1, -1),
    ))
  }

internal val Res.drawable.spoolup_cycles: DrawableResource by lazy {
    DrawableResource("drawable:spoolup_cycles", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/spoolup_cycles.xml", -1, -1),
    ))
  }

internal val Res.drawable.window_icon: DrawableResource by lazy {
    DrawableResource("drawable:window_icon", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/window_icon.png", -1, -1),
    ))
  }

/**
 * The id, path and property all keep the capital M, so every lookup by name, whether through this
 * property or the collector's key, must use the same case.
 */
internal val Res.drawable.Mutaplasmid: DrawableResource by lazy {
    DrawableResource("drawable:Mutaplasmid", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/Mutaplasmid.xml", -1, -1),
    ))
  }

internal val Res.drawable.triangle: DrawableResource by lazy {
    DrawableResource("drawable:triangle", setOf(
      ResourceItem(setOf(), "composeResources/ixlavik.generated.resources/drawable/triangle.xml", -1, -1),
    ))
  }

/**
 * Fills the caller's map with one entry for each property above, keyed by the bare name without
 * the "drawable:" prefix. Reading each property here forces its lazy initializer, so all 31
 * handles exist after the call. `put` overwrites any entry the map already holds under the same
 * key and removes nothing, so a second call leaves the map's content unchanged.
 */
@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each key equals the name part of the resource id it stores, for example "add_to_cargo" for
  // "drawable:add_to_cargo". No code checks this, so keep the two in step when renaming.
  map.put("add_to_cargo", Res.drawable.add_to_cargo)
  map.put("atxxi", Res.drawable.atxxi)
  map.put("copy_with_options", Res.drawable.copy_with_options)
  map.put("delete", Res.drawable.delete)
  map.put("dmg_em", Res.drawable.dmg_em)
  map.put("dmg_explosive", Res.drawable.dmg_explosive)
  map.put("dmg_kinetic", Res.drawable.dmg_kinetic)
  map.put("dmg_thermal", Res.drawable.dmg_thermal)
  map.put("doctrine", Res.drawable.doctrine)
  map.put("duplicate", Res.drawable.duplicate)
  map.put("item_active", Res.drawable.item_active)
  map.put("item_offline", Res.drawable.item_offline)
  map.put("item_online", Res.drawable.item_online)
  map.put("item_overloaded", Res.drawable.item_overloaded)
  map.put("minus_one", Res.drawable.minus_one)
  map.put("optimize", Res.drawable.optimize)
  map.put("pack_for_battle", Res.drawable.pack_for_battle)
  map.put("plus_one", Res.drawable.plus_one)
  map.put("slot_drone", Res.drawable.slot_drone)
  map.put("slot_high", Res.drawable.slot_high)
  map.put("slot_high_thin", Res.drawable.slot_high_thin)
  map.put("slot_low", Res.drawable.slot_low)
  map.put("slot_low_thin", Res.drawable.slot_low_thin)
  map.put("slot_medium", Res.drawable.slot_medium)
  map.put("slot_medium_thin", Res.drawable.slot_medium_thin)
  map.put("slot_rig", Res.drawable.slot_rig)
  map.put("slot_rig_thin", Res.drawable.slot_rig_thin)
  map.put("spoolup_cycles", Res.drawable.spoolup_cycles)
  map.put("window_icon", Res.drawable.window_icon)
  map.put("Mutaplasmid", Res.drawable.Mutaplasmid)
  // A drawable added above without a matching put here can still be used through its property, but
  // it will be absent from any map this function fills.
  map.put("triangle", Res.drawable.triangle)
}
