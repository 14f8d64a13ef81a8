/*
 * Renders one row of a lazy composition list as either an inline name editor or a read-only item.
 * The row shows the editor only when its composition equals the state's compositionBeingRenamed,
 * and otherwise shows a hover-highlighted item. Each callback is wrapped so it receives that row's
 * composition.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent

import compose.input.ClickCount
import compose.input.onMousePress
import compose.utils.highlightOnHover

import ixlavik.tournaments.Composition

internal class CompositionsListItemContent(
    private val compositions: List<Composition>,
    private val state: CompositionsListState,
    private val onRenameComposition: (Composition, name: String) -> Unit,
    private val onEditingNameFinished: (Composition) -> Unit,
    private val onShowComposition: (Composition) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must fall within compositions, or the list access throws.
        val comp = compositions[index]

        if (comp == state.compositionBeingRenamed) {
            // Keying remember on the callback and the composition rebuilds the wrapper lambda only
            // when either changes, so recompositions reuse the same instance.
            val onRename = remember(onRenameComposition, comp) { { name: String -> onRenameComposition(comp, name) } }
            CompNameEditor(
                comp,
                Modifier.fillMaxWidth(),
                onRename = onRename,
                onFinishRenaming = remember(onEditingNameFinished, comp) { { onEditingNameFinished(comp) } },
            )
        } else {
            // The pointer event is discarded, and only the composition reaches the callback.
            val onShow = remember(onShowComposition, comp) { { _: PointerEvent -> onShowComposition(comp) } }
            // Double-clicking an item shows the composition
            val mod = Modifier.fillMaxWidth()
                .onMousePress(clickCount = ClickCount.DOUBLE, consumeEvent = true, onPress = onShow)
                .highlightOnHover()
            CompositionListItem(comp, mod)
        }
    }
}
