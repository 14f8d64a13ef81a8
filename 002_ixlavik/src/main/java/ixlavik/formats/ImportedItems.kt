package ixlavik.formats

import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleType
import ixlavik.fitting.Module
import ixlavik.storage.StoredExtraAttribute

/** For an "Abyssal ..." item named without its mutation, a mutable item whose name holds the rest. */
fun EveData.abyssalItemReplacement(name: String): EveItemType? {
    if (!name.startsWith("Abyssal ")) return null
    val rest = name.removePrefix("Abyssal ")
    return mutaplasmids.flatMap { it.targetTypeIds }.mapNotNull { itemTypeOrNull(it) }.firstOrNull { rest in it.name }
}

fun ModuleType.importedState(): Module.State = if (isActivable) Module.State.ACTIVE else Module.State.ONLINE

/** None: the loader adds the spool-up and adaptation maxima. */
@Suppress("UnusedReceiverParameter")
fun ModuleType.importedExtraAttributes(): List<StoredExtraAttribute> = emptyList()
