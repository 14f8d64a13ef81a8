/*
 * Builds a tournament's window: its compositions with New, Rename, Delete, Import and Export
 * actions on the left, and the shown composition's CompositionGrid on the right. Selected and
 * shown are kept apart: pressing a list item only selects it, the list content's onShowComposition
 * only shows it, and New and Import do both. CompositionsListState also marks the composition
 * being renamed, which New sets at once so a new composition opens for naming. Import and export
 * use XML files chosen through a Swing file chooser, and failures are reported in an error dialog.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import compose.input.onMousePress
import ixlavik.IxlavikContext
import ixlavik.formats.loadCompositionFromXml
import ixlavik.formats.writeCompositionToXml
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.utils.withAllTextSelected
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.launch

/** The composition being renamed and the selected one in the compositions list. */
internal class CompositionsListState {
    var compositionBeingRenamed: Composition? by mutableStateOf(null)
    var selected: Composition? by mutableStateOf(null)
}

/** A tournament's window: its compositions on the left, the shown one on the right. */
@Composable
fun TournamentWindowContent(tournamentDescriptor: TournamentDescriptor) {
    // A new Tournament is built only when the descriptor changes.
    val tournament = remember(tournamentDescriptor) { Tournament(tournamentDescriptor) }
    val store = IxlavikContext.compositions
    val compositions = store.of(tournament)
    val state = remember { CompositionsListState() }
    var shown by remember { mutableStateOf<Composition?>(null) }
    val dialogs = LocalStandardDialogs.current
    val coroutineScope = rememberCoroutineScope()
    val selected = state.selected
    val show = { comp: Composition -> state.selected = comp; shown = comp }

    @Composable
    fun Action(text: String, enabled: Boolean = true, onClick: () -> Unit) = TextButton(onClick, enabled = enabled) { Text(text) }

    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(IxlavikTheme.sizes.compositionListWidth).fillMaxHeight().padding(8.dp)) {
            Row {
                // The new composition is selected, shown and put into rename mode.
                Action("New") { state.compositionBeingRenamed = store.add(tournament, "New composition").also(show) }
                Action("Rename", selected != null) { state.compositionBeingRenamed = selected }
                Action("Delete", selected != null) {
                    // selected is captured at click time. After confirmation that composition is
                    // deleted and the selection cleared, while shown is hidden by the membership
                    // check further down.
                    dialogs.showConfirmDialog("Delete the composition \"${selected!!.name}\"?", "Delete") {
                        store.delete(selected)
                        state.selected = null
                    }
                }
            }
            Row {
                Action("Import…") {
                    // The file dialog runs before any coroutine starts; cancelling it returns
                    // without doing anything.
                    val file = chooseXmlFile(false) ?: return@Action
                    coroutineScope.launch {
                        // Reading, parsing, storing and showing run inside one runCatching, so a
                        // failure at any step ends in the error dialog and nothing is shown.
                        runCatching { show(store.import(tournament, file.reader().use { loadCompositionFromXml(IxlavikContext.eveData, it) })) }
                            .onFailure { dialogs.showErrorDialog("Could not read the composition: ${it.message}") }
                    }
                }
                Action("Export…", selected != null) {
                    val file = chooseXmlFile(true, "${selected!!.name}.xml") ?: return@Action
                    // Writes synchronously, passing the fit store along with the composition.
                    runCatching { file.writer().use { writeCompositionToXml(IxlavikContext.eveData, selected, IxlavikContext.fits, it) } }
                        .onFailure { dialogs.showErrorDialog("Could not write ${file.name}: ${it.message}") }
                }
            }
            val content = CompositionsListItemContent(compositions, state, onRenameComposition = { comp, name -> store.update(comp) { this.name = name } },
                onEditingNameFinished = { state.compositionBeingRenamed = null }, onShowComposition = { shown = it })
            LazyColumn(Modifier.weight(1f)) {
                items(compositions.size) { index ->
                    val comp = compositions[index]
                    val background = if (comp == selected) IxlavikTheme.colors.selectedItemBackground() else Color.Transparent
                    // Pressing an item selects it; the list content draws the item, either as its
                    // name or as the name editor.
                    Box(Modifier.background(background).onMousePress { state.selected = comp }) { with(content) { invoke(index) } }
                }
            }
        }
        // The grid shows only while the shown composition is still among the tournament's
        // compositions, so deleting it removes the grid.
        shown?.takeIf { it in compositions }?.let { CompositionGrid(it, Modifier.weight(1f)) }
    }
}

/**
 * Returns the chosen file only when the dialog is approved; cancelling gives null. name only
 * pre-fills the file field.
 */
private fun chooseXmlFile(save: Boolean, name: String? = null): File? = JFileChooser().run {
    fileFilter = FileNameExtensionFilter("XML files", "xml")
    name?.let { selectedFile = File(it) }
    val result = if (save) showSaveDialog(null) else showOpenDialog(null)
    if (result == JFileChooser.APPROVE_OPTION) selectedFile else null
}

/** A list item showing the composition's name. */
@Composable
internal fun CompositionListItem(comp: Composition, modifier: Modifier) {
    Box(modifier.height(IxlavikTheme.sizes.compositionListItemHeight).padding(horizontal = 8.dp), Alignment.CenterStart) {
        Text(comp.name, maxLines = 1)
    }
}

/** Edits the composition's name; Enter renames, Escape cancels. */
@Composable
internal fun CompNameEditor(comp: Composition, modifier: Modifier, onRename: (String) -> Unit, onFinishRenaming: () -> Unit) {
    // Starts with the whole name selected, so typing replaces it.
    var value by remember { mutableStateOf(TextFieldValue(comp.name).withAllTextSelected()) }
    val focusRequester = remember { FocusRequester() }
    TextField(value, { value = it }, modifier.focusRequester(focusRequester).onPreviewKeyEvent {
        val enter = it.key == Key.Enter
        // The name is trimmed before renaming. Blank text is not applied, but Enter still ends
        // editing.
        if (enter && value.text.isNotBlank()) onRename(value.text.trim())
        if (enter || (it.key == Key.Escape)) onFinishRenaming()
        // Returning true consumes Enter and Escape, so the field does not act on them.
        enter || (it.key == Key.Escape)
    }, singleLine = true)
    // Focus is requested once, when the editor first enters composition.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}
