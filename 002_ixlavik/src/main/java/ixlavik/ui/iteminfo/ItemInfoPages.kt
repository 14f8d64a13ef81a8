package ixlavik.ui.iteminfo

import androidx.compose.foundation.layout.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*
import eve.data.*
import ixlavik.IxlavikContext
import ixlavik.fitting.EveItem
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

/** The item's name, icon, group and kind. */
@Composable
internal fun ItemOverview(itemType: EveItemType) = Column {
    Row {
        Icons.EveItemType(itemType)
        Text(itemType.name, style = IxlavikTheme.textStyles.largeHeading)
    }
    Text("Group: ${itemType.group.name} (${itemType.group.categoryName})")
    Text("Kind: ${itemType::class.simpleName?.removeSuffix("Type")}")
    itemType.mutation?.let { Text("Mutated from ${it.baseType.name} by ${it.mutaplasmid.name}") }
}

/** Each attribute of [item]: its name, its value in the fit and its base value where different. */
@Composable
internal fun ItemAttributes(item: EveItem<*>) = Column {
    item.properties.values
        .sortedBy { it.attribute.displayName ?: it.attribute.name }
        .forEach { property ->
            val attribute = property.attribute
            val unit = attribute.unit?.let { " $it" } ?: ""
            val base = (property.baseValue as? Number)?.toDouble()
            Row {
                Text(attribute.displayName ?: attribute.name, Modifier.width(260.dp))
                Text(property.doubleValue.shortText() + unit, fontWeight = FontWeight.Bold)
                if (base != null && base != property.doubleValue) Text(" (base ${base.shortText()}$unit)")
            }
        }
}

private fun Double.shortText() = "%.2f".format(this).trimEnd('0').trimEnd('.')

/** The items under the same variation parent as [itemType], in meta level order. */
@Composable
internal fun ItemVariations(itemType: EveItemType) = Column {
    IxlavikContext.eveData.variationsOf(itemType).forEach {
        Text("${it.name} (meta ${it.metaLevel})", fontWeight = if (it == itemType) FontWeight.Bold else null)
    }
}

/** The skills [itemType] requires with their levels, and the levels of [item]'s fit's skill set. */
@Composable
internal fun ItemSkillRequirements(itemType: EveItemType, item: EveItem<*>) = Column {
    if (itemType.requiredSkills.isEmpty()) Text("No skills required")
    itemType.requiredSkills.forEach { (skillId, level) ->
        val name = IxlavikContext.eveData.skillTypeOrNull(skillId)?.name ?: "Skill $skillId"
        Text("$name: level $level (have ${item.fit.skillSet.levelOf(skillId)})")
    }
}
