package ixlavik.formats

import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleType
import ixlavik.fitting.Module
import ixlavik.storage.StoredExtraAttribute

/**
 * For a mutated ("Abyssal ...") item named without its mutation, an item it could have been made
 * from: one a mutaplasmid mutates whose name holds the rest of [name].
 */
fun EveData.abyssalItemReplacement(name: String): EveItemType? {
    if (!name.startsWith("Abyssal ")) return null
    val rest = name.removePrefix("Abyssal ")
    return mutaplasmids.flatMap { it.targetTypeIds }.mapNotNull { itemTypeOrNull(it) }.firstOrNull { rest in it.name }
}

/** The state an imported module starts in. */
fun ModuleType.importedState(): Module.State = if (isActivable) Module.State.ACTIVE else Module.State.ONLINE

/** The extra attributes of an imported module; the loader adds the spool-up and adaptation maxima. */
@Suppress("UnusedReceiverParameter")
fun ModuleType.importedExtraAttributes(): List<StoredExtraAttribute> = emptyList()
