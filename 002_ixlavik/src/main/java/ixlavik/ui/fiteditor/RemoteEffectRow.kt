/*
 * Provides shared widgets for the fit editor's remote effect sections. There is an Enter-key
 * modifier, a row whose state icon and context menu toggle or clear an effect as undoable edits,
 * and an amount field that commits on Enter or focus loss. There is also a search field that
 * suggests matching items in a dropdown. Undoable edits go through the receiver
 * FitEditorUndoRedoQueue.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

import compose.input.onMousePress

import eve.data.EveItemType

import ixlavik.fitting.FittingEngine.ModificationScope
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

/** Runs [action] when Enter is pressed. */
internal fun Modifier.onEnter(action: () -> Unit) = onPreviewKeyEvent {
    (it.key == Key.Enter).also { isEnter -> if (isEnter && it.type == KeyEventType.KeyDown) action() }
}

/** A remote or other section's row: its state icon toggles [enabled]; [remove] is undone by [readd]. */
@Composable
internal fun FitEditorUndoRedoQueue.RemoteEffectRow(
    itemType: EveItemType?,
    text: String,
    enabled: Boolean,
    setEnabled: ModificationScope.(Boolean) -> Unit,
    remove: ModificationScope.() -> Unit,
    readd: ModificationScope.() -> Unit,
    actions: List<SlotContextAction> = emptyList(),
    extras: @Composable RowScope.() -> Unit = {},
) {
    // Undo sets the enabled flag captured at this composition, not the inverse of the new value.
    val toggle: () -> Unit = { performAndAppend(editAction({ setEnabled(!enabled) }, { setEnabled(enabled) })) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The row's actions are the caller's actions plus toggle and clear. Undoing a clear
        // re-adds the effect and then restores its earlier enabled flag.
        SlotRow(
            itemType = itemType,
            text = text,
            modifier = Modifier.weight(1f),
            stateIcon = { Icons.ItemEnabledState(enabled, Modifier.onMousePress { toggle() }) },
            actions = actions + SlotContextAction.toggleEnabledState(toggle) +
                SlotContextAction.clear { performAndAppend(editAction(remove) { readd(); setEnabled(enabled) }) },
        )
        // Caller-supplied widgets such as amount fields or state icons follow the slot row.
        extras()
    }
}

/** A number field passing a typed positive number other than [value] to [onCommit] on Enter or focus loss. */
@Composable
internal fun RemoteAmountField(value: Double, onCommit: (Double) -> Unit) {
    // Shows the number without trailing zeros or an exponent: 2.50 becomes "2.5" and 100.0 becomes
    // "100".
    val shown = value.toBigDecimal().stripTrailingZeros().toPlainString()
    // The typed text resets whenever the value shown from outside changes.
    var text by remember(shown) { mutableStateOf(shown) }
    // Only a positive number different from the current value is committed. Otherwise, including
    // for unparseable text, the field reverts to the shown value.
    val commit = { text.toDoubleOrNull()?.takeIf { it > 0 && it != value }?.let(onCommit) ?: run { text = shown } }
    Text("× ")
    // Every edit is trimmed, so spaces can never stay in the text.
    BasicTextField(text, { text = it.trim() }, Modifier.width(60.dp).onFocusChanged { if (!it.isFocused) commit() }.onEnter(commit),
        singleLine = true, textStyle = LocalTextStyle.current.copy(color = LocalContentColor.current),
        cursorBrush = SolidColor(LocalContentColor.current))
}

/** A text field that lists the [items] whose [name] holds the typed text; a click, or Enter on an exact name, picks one. */
@Composable
internal fun <T> RemoteItemSelector(hint: String, items: List<T>, name: (T) -> String, onSelect: (T) -> Unit) {
    var text by remember { mutableStateOf("") }
    val query = text.trim()
    // A blank query shows no suggestions. Otherwise the list holds up to 30 items whose names
    // contain the query, ignoring case.
    val suggestions = if (query.isEmpty()) emptyList() else items.filter { name(it).contains(query, ignoreCase = true) }.take(30)
    // Clearing the text also empties the suggestions, which closes the dropdown.
    val select = { item: T -> text = ""; onSelect(item) }
    Box {
        // Enter selects the first item whose whole name equals the query, ignoring case. A partial
        // match does nothing.
        TextField(text, { text = it }, Modifier.width(360.dp).onEnter {
            items.firstOrNull { name(it).equals(query, ignoreCase = true) }?.let(select)
        }, placeholder = { Text(hint) }, singleLine = true)
        // The popup does not take focus, so typing continues in the field while suggestions are
        // shown. Dismissing the popup clears the query.
        DropdownMenu(
            expanded = suggestions.isNotEmpty(),
            onDismissRequest = { text = "" },
            properties = PopupProperties(focusable = false),
            modifier = Modifier.heightIn(max = IxlavikTheme.sizes.itemSelectorSuggestionDropdownMaxHeight),
        ) {
            for (item in suggestions)
                DropdownMenuItem(onClick = { select(item) }) { Text(name(item)) }
        }
    }
}
