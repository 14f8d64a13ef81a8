/*
 * Defines the tabs of an item info view. Each page pairs a title with a predicate that decides,
 * from the item type and fitted item, whether the page applies, and with the composable that
 * renders it. The companion holds the predefined pages and lists them in AllPages.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable

import eve.data.EveItemType
import eve.data.HasVariationParent

import ixlavik.fitting.EveItem
import ixlavik.ui.iteminfo.ItemAttributes
import ixlavik.ui.iteminfo.ItemOverview
import ixlavik.ui.iteminfo.ItemSkillRequirements
import ixlavik.ui.iteminfo.ItemVariations

/**
 * visible defaults to always true, so a page is hidden only when it supplies its own predicate.
 */
class ItemInfoPage(
    val title: String,
    val visible: (itemType: EveItemType, item: EveItem<*>) -> Boolean = { _, _ -> true },
    val content: @Composable (itemType: EveItemType, item: EveItem<*>) -> Unit,
) {
    companion object {
        val Overview =
            ItemInfoPage(
                title = "Overview",
            ) { itemType, item ->
                ItemOverview(itemType)
            }

        val Attributes =
            ItemInfoPage(
                title = "Attributes",
            ) { itemType, item ->
                ItemAttributes(item)
            }

        /**
         * Offered only for item types that implement HasVariationParent.
         */
        val Variations =
            ItemInfoPage(
                title = "Variations",
                visible = { itemType, _ -> itemType is HasVariationParent },
            ) { itemType, item ->
                ItemVariations(itemType)
            }

        val SkillRequirements =
            ItemInfoPage(
                title = "Skill Requirements",
            ) { itemType, item ->
                ItemSkillRequirements(itemType, item)
            }

        /**
         * A page defined above is part of this list only if it is added here, and the list keeps
         * the order written.
         */
        val AllPages =
            listOf(
                Overview,
                Attributes,
                Variations,
                SkillRequirements,
            )
    }
}
