/*
 * Renders one lazy-list row of suggested items: the entry at an index supplies an item type and
 * its state, shown as a checkmarked row with icon and name whose check change calls a toggle built
 * from the shared state map.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import compose.utils.HSpacer

import eve.data.EveItemType
import eve.data.ImplantType

import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.shortName
import ixlavik.ui.widgets.CheckmarkedRow

/**
 * The composable content for a row of a suggested item.
 */
class SuggestedItemContent(
    private val items: List<Any>,
    private val stateByItem: SnapshotStateMap<EveItemType, SuggestedItemState>,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast checks only for Map.Entry, so items must hold entries keyed by EveItemType with
        // SuggestedItemState values.
        val entry = items[index] as Map.Entry<EveItemType, SuggestedItemState>
        val item = entry.key
        val state = entry.value
        // Only INCLUDE shows as checked, and the toggle is remembered per item, so it is rebuilt
        // only when the row's item changes.
        CheckmarkedRow(
            checked = state == SuggestedItemState.INCLUDE,
            onCheckedChange = remember(item) { stateByItem.itemStateToggle(item) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icons.EveItemType(item, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
            HSpacer(IxlavikTheme.spacing.xxxsmall)
            // Implant types show their short name and other types their full name, on one line
            // that ends in an ellipsis when cut.
            Text(
                text = if (item is ImplantType) item.shortName() else item.name,
                style = LocalTextStyle.current,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
