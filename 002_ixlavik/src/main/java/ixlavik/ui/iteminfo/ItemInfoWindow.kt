/*
 * Provides the item info window and the sections it can show. ItemInfoWindow reads the window
 * manager's itemInfoItem and keeps only the pages of ItemInfoPage.AllPages whose visible check
 * passes for that type and item. It shows the selected page in a scrolling box under a tab row,
 * and the selected index goes back to 0 whenever the item changes. The other composables build
 * sections from the item type, its fitted properties and the fit's skill levels.
 */
package ixlavik.ui.iteminfo

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.*
import eve.data.*
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.EveItem
import ixlavik.ui.Icons
import ixlavik.ui.ItemInfoPage
import ixlavik.ui.IxlavikTheme

/** The item's name, icon, group and kind. */
@Composable
internal fun ItemOverview(itemType: EveItemType) = Column {
    Row {
        Icons.EveItemType(itemType)
        Text(itemType.name, style = IxlavikTheme.textStyles.largeHeading)
    }
    Text("Group: ${itemType.group.name} (${itemType.group.categoryName})")
    // The runtime class name minus a trailing "Type", so a class named ModuleType shows as
    // "Module".
    Text("Kind: ${itemType::class.simpleName?.removeSuffix("Type")}")
    itemType.mutation?.let { Text("Mutated from ${it.baseType.name} by ${it.mutaplasmid.name}") }
}

/** [item]'s attributes: value in the fit, and base value where different. */
@Composable
internal fun ItemAttributes(item: EveItem<*>) = Column {
    // Sorted by the shown name, which is the display name or else the raw attribute name.
    item.properties.values.map { (it.attribute.displayName ?: it.attribute.name) to it }.sortedBy { it.first }.forEach { (name, property) ->
        val unit = property.attribute.unit?.let { " $it" } ?: ""
        // Non-numeric base values become null, so no base is shown for them.
        val base = (property.baseValue as? Number)?.toDouble()
        Row {
            Text(name, Modifier.width(260.dp))
            Text(property.doubleValue.shortText() + unit, fontWeight = FontWeight.Bold)
            // Compares exactly: any difference between fitted and base value shows the base.
            if (base != null && base != property.doubleValue) Text(" (base ${base.shortText()}$unit)")
        }
    }
}

/**
 * Two decimals with trailing zeros and then the dot trimmed: 12.50 → "12.5", 3.00 → "3".
 */
private fun Double.shortText() = "%.2f".format(this).trimEnd('0').trimEnd('.')

/** The variations of [itemType], by meta level. */
@Composable
internal fun ItemVariations(itemType: EveItemType) = Column {
    IxlavikContext.eveData.variationsOf(itemType).forEach {
        Text("${it.name} (meta ${it.metaLevel})", fontWeight = if (it == itemType) FontWeight.Bold else null)
    }
}

/** The skills [itemType] requires, and the levels [item]'s fit has. */
@Composable
internal fun ItemSkillRequirements(itemType: EveItemType, item: EveItem<*>) = Column {
    // When the type requires no skills, only this message appears, since the loop below has
    // nothing to list.
    if (itemType.requiredSkills.isEmpty()) Text("No skills required")
    itemType.requiredSkills.forEach { (skillId, level) ->
        val name = IxlavikContext.eveData.skillTypeOrNull(skillId)?.name ?: "Skill $skillId"
        Text("$name: level $level (have ${item.fit.skillSet.levelOf(skillId)})")
    }
}

/** The window of the window manager's `itemInfoItem`, with a tab per visible page. */
@Composable
fun ItemInfoWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    // No item means no window is composed.
    val item = windowManager.itemInfoItem ?: return
    val itemType = item.type
    IxlavikWindow(
        onCloseRequest = windowManager::closeItemInfoWindow,
        state = rememberWindowState(size = DpSize(600.dp, 640.dp)),
        title = itemType.name,
    ) {
        val pages = ItemInfoPage.AllPages.filter { it.visible(itemType, item) }
        // Keyed on the item, so opening a different item starts at the first visible tab.
        var selected by remember(item) { mutableStateOf(0) }
        Column {
            TabRow(selectedTabIndex = selected) {
                pages.forEachIndexed { index, page ->
                    Tab(selected = index == selected, onClick = { selected = index }, text = { Text(page.title) })
                }
            }
            Box(Modifier.padding(IxlavikTheme.spacing.edgeMargins).verticalScroll(rememberScrollState())) {
                pages[selected].content(itemType, item)
            }
        }
    }
}
