/*
 * Lets the user start a fit by typing part of a ship name, lists the saved fits, and deletes the
 * selected fit after confirmation. Typing filters the ship types into a non-focusable suggestion
 * menu. Picking a suggestion, or pressing Enter, builds an empty StoredFit through newStoredFit,
 * stores it in a coroutine and passes the new handle to onSelect. The caller owns the selection:
 * the panel only reads selected and reports clicks through onSelect.
 */
package ixlavik.ui.mainwindow

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.PopupProperties
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.utils.valueByEnum
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.storage.StoredFit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.initialTacticalMode
import ixlavik.ui.widgets.LocalStandardDialogs
import kotlinx.coroutines.launch

/** The saved fits: a new fit by ship name, the list (double-click opens a window), deleting the selected fit. */
@Composable
internal fun SavedFitsPanel(selected: FitHandle?, onSelect: (FitHandle?) -> Unit, modifier: Modifier) {
    val fits = IxlavikContext.fits
    val windowManager = LocalIxlavikWindowManager.current
    val dialogs = LocalStandardDialogs.current
    val scope = rememberCoroutineScope()
    val spacing = IxlavikTheme.spacing
    Column(modifier.padding(spacing.edgeMargins)) {
        var text by remember { mutableStateOf("") }
        // Up to 12 ship types whose names contain the trimmed text, ignoring case, recomputed on
        // each recomposition. Blank text gives none, which also hides the menu.
        val matches = if (text.isBlank()) emptyList()
            else IxlavikContext.eveData.shipTypes.filter { it.name.contains(text.trim(), ignoreCase = true) }.take(12)
        // The text is cleared first, so the suggestion menu closes at once. The fit is added in a
        // coroutine, and the handle that add returns becomes the selection.
        val create = { shipType: ShipType ->
            text = ""
            scope.launch { onSelect(fits.add(newStoredFit(shipType))) }
        }
        Box {
            // The preview handler returns true only for a key-down Enter while there are
            // suggestions. Other keys, and Enter with no suggestion, still reach the field.
            OutlinedTextField(text, { text = it }, label = { Text("New fit: ship name") }, singleLine = true,
                modifier = Modifier.onPreviewKeyEvent { event ->
                    // Enter takes the first suggestion
                    (event.key == Key.Enter && event.type == KeyEventType.KeyDown && matches.isNotEmpty()).also { if (it) create(matches.first()) }
                })
            // The menu is not focusable, so keys keep going to the text field while it shows.
            // Dismissing it clears the text.
            DropdownMenu(matches.isNotEmpty(), { text = "" }, properties = PopupProperties(focusable = false)) {
                for (shipType in matches) DropdownMenuItem({ create(shipType) }) { Text(shipType.name) }
            }
        }
        LazyColumn(Modifier.weight(1f).padding(vertical = spacing.small)) {
            // Rows are keyed by fitId, so each row keeps its identity when fits are added or
            // deleted.
            items(fits.handles, key = { it.fitId }) { handle ->
                val background = if (handle == selected) MaterialTheme.colors.primary.copy(alpha = 0.3f) else Color.Transparent
                Column(
                    Modifier.fillMaxWidth().background(background)
                        .combinedClickable(
                            onDoubleClick = { windowManager.openFitInSecondaryWindow(handle) },
                            onClick = { onSelect(handle) },
                        )
                        .padding(spacing.xxsmall)
                ) {
                    Text(handle.name)
                    // Falls back to "Unknown ship" when the stored ship type id is not in the
                    // loaded data.
                    Text(IxlavikContext.eveData.shipTypeOrNull(handle.shipTypeId)?.name ?: "Unknown ship", style = MaterialTheme.typography.caption)
                }
            }
        }
        // The button shows only while a fit is selected. The fit is deleted in a coroutine, and
        // only after the dialog is confirmed.
        if (selected != null) Button({
            dialogs.showConfirmDialog("Delete the fit \"${selected.name}\"?", "Delete") { scope.launch { fits.delete(listOf(selected)) } }
        }) { Text("Delete") }
    }
}

/** An empty fit of [shipType], with its first tactical mode and subsystems. */
private fun newStoredFit(shipType: ShipType): StoredFit {
    // Only ships that use subsystems get any: one per subsystem kind, taking the first type listed
    // for that kind. getValue throws NoSuchElementException if the ship has no type for some kind.
    val subsystems = if (!shipType.usesSubsystems) null else IxlavikContext.eveData.subsystemTypes(shipType).let { byKind ->
        valueByEnum<SubsystemType.Kind, StoredFit.StoredSubsystem> { StoredFit.StoredSubsystem(byKind.getValue(it).first()) }
    }
    // Stays null when initialTacticalMode gives no mode for the ship.
    val tacticalMode = initialTacticalMode(shipType)?.let { StoredFit.StoredTacticalMode(it) }
    // The new fit is named after its ship type.
    return StoredFit(shipType.name, shipType.itemId, tacticalMode = tacticalMode, subsystems = subsystems)
}
