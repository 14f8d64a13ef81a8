/*
 * Draws one row of the fit editor and the pop-ups it opens. SlotRow shows a state icon, the item
 * icon, the row text and an optional effect text, and while focused it handles a key in a fixed
 * order: the edit keys first, then the first enabled action whose shortcut matches, then ↑/↓ to
 * move focus. Editing swaps the text for ItemNameField, which recomputes suggestions as the text
 * changes and reports a pick or a cancel back to SlotRow; SlotRow then ends editing and refocuses
 * the row. The context menu lists only the actions that have a display name.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import compose.input.ClickCount
import compose.input.onMousePress
import compose.input.onOpenContextMenuGesture
import compose.utils.HSpacer
import eve.data.EveItemType
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.TextAndTooltip

/**
 * Tints with the primary color at 25% alpha when on, and is transparent otherwise; used both for
 * the focused row and for the highlighted suggestion.
 */
@Composable
private fun Modifier.highlighted(on: Boolean) = background(if (on) MaterialTheme.colors.primary.copy(alpha = 0.25f) else Color.Transparent)

/** The items whose names contain [text] (those starting with it first), at most 20. */
internal fun <T : EveItemType> List<T>.matching(text: String): List<T> = text.trim().let { query ->
    if (query.isEmpty()) emptyList()
    else filter { it.name.contains(query, ignoreCase = true) }.sortedBy { !it.name.startsWith(query, ignoreCase = true) }.take(20)
}

/** A fit editor slot; Enter, F2 or a double click edits it by name among [suggestions] (null: not editable). */
@Composable
internal fun SlotRow(
    itemType: EveItemType?, text: String, modifier: Modifier = Modifier, stateIcon: (@Composable () -> Unit)? = null,
    effect: TextAndTooltip? = null, actions: List<SlotContextAction> = emptyList(),
    suggestions: ((String) -> List<EveItemType>)? = null, onPick: (EveItemType) -> Unit = {},
) {
    // True while ItemNameField replaces the text; it is only set when suggestions is non-null.
    var editing by remember { mutableStateOf(false) }
    var menuShown by remember { mutableStateOf(false) }
    // Uses hasFocus, so the row stays highlighted while its child name field holds focus.
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Refocusing the row after editing keeps its key shortcuts working; otherwise focus would be
    // left nowhere when the field leaves the composition.
    val stopEditing: () -> Unit = { editing = false; focusRequester.requestFocus() }
    // onFocusChanged and focusRequester come before focusable() so that they observe and drive the
    // focus target it creates.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IxlavikTheme.sizes.fitEditorSlotRowHeight + 4.dp)
            .highlighted(focused)
            .onFocusChanged { focused = it.hasFocus }
            .focusRequester(focusRequester)
            .onKeyEvent { event ->
                if (editing || event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Without suggestions, Enter and F2 are not edit keys and fall through to the
                // actions. Keys are ignored while editing so that the field receives them.
                if ((suggestions != null) && (event.key == Key.Enter || event.key == Key.F2)) {
                    editing = true
                    return@onKeyEvent true
                }
                // The first match wins, so the order of actions settles clashes. A disabled action
                // is skipped, which lets a later action with the same key take it.
                val action = actions.firstOrNull { action -> action.enabled && action.shortcuts.any { it.matches(event) } }
                    ?: return@onKeyEvent when (event.key) {  // ↑/↓ move to the row above/below
                        // moveFocus reports whether focus moved, so at the first or last row the
                        // key is left unconsumed.
                        Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
                        Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down)
                        else -> false
                    }
                action.action()
                true
            }
            .focusable()
            .onMousePress { focusRequester.requestFocus() }
            .onMousePress(ClickCount.DOUBLE) { if (suggestions != null) editing = true }
            .onOpenContextMenuGesture {
                // The row is focused first so that the menu's actions apply to the highlighted
                // row. The menu opens only if an action has a name; nameless ones, such as the ←/→
                // steps, are keyboard-only.
                focusRequester.requestFocus()
                menuShown = actions.any { it.displayName != null }
            }
            .padding(horizontal = IxlavikTheme.spacing.xxsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed width (icon size plus 6dp) keeps item icons and names aligned whether or not a
        // state icon is given.
        Box(Modifier.width(IxlavikTheme.sizes.itemStateIconSize + 6.dp)) { stateIcon?.invoke() }
        Box(Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall)) { if (itemType != null) Icons.EveItemType(itemType, Modifier.matchParentSize()) }
        HSpacer(IxlavikTheme.spacing.small)
        // The weighted box takes the remaining width, which pushes the effect text to the right
        // end.
        Box(Modifier.weight(1f)) {
            if (editing && suggestions != null) {
                // The field starts from the current item's name, or is empty for an empty slot. A
                // pick ends editing before onPick runs.
                ItemNameField(itemType?.name ?: "", suggestions, onPick = { stopEditing(); onPick(it) }, onCancel = stopEditing)
            } else {
                // Rows without an item show their text at half alpha.
                val alpha = if (itemType == null) 0.5f else 1f
                Text(text, color = LocalContentColor.current.copy(alpha = alpha), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Placing the menu in the name box anchors the dropdown there.
            SlotContextMenu(menuShown, actions, onDismiss = { menuShown = false })
        }
        if (effect != null) {
            // A tooltip is attached only when the effect has one.
            val tooltip = effect.tooltip?.let { Modifier.tooltip(it) } ?: Modifier
            Text(effect.text, Modifier.padding(start = IxlavikTheme.spacing.small).then(tooltip), maxLines = 1)
        }
    }
}

@Composable
private fun SlotContextMenu(shown: Boolean, actions: List<SlotContextAction>, onDismiss: () -> Unit) {
    DropdownMenu(expanded = shown, onDismissRequest = onDismiss) {
        for (action in actions) {
            // The separator is recognized by identity, not equality.
            if (action === SlotContextAction.Separator) {
                Divider()
                continue
            }
            // Nameless actions are keyboard-only and get no menu entry.
            val name = action.displayName ?: continue
            // The menu closes before the action runs. A disabled action is still listed, but it
            // cannot be clicked.
            DropdownMenuItem({ onDismiss(); action.action() }, Modifier.height(30.dp), action.enabled) {
                Box(Modifier.size(IxlavikTheme.sizes.menuItemIconSize)) { action.icon?.invoke() }
                HSpacer(IxlavikTheme.spacing.small)
                Text(name, style = IxlavikTheme.textStyles.menuItem)
            }
        }
    }
}

/** The field where an item is typed by name: Enter picks the highlighted suggestion, Escape cancels. */
@Composable
private fun ItemNameField(initialText: String, suggestions: (String) -> List<EveItemType>, onPick: (EveItemType) -> Unit, onCancel: () -> Unit) {
    // The whole initial text starts selected, so the first keystroke replaces the old name.
    var value by remember { mutableStateOf(TextFieldValue(initialText, TextRange(0, initialText.length))) }
    // This indexes into matches and is reset to 0 on every text change.
    var highlighted by remember { mutableIntStateOf(0) }
    // Keyed on the text only, so moving the cursor or the selection does not re-query suggestions.
    val matches = remember(value.text) { suggestions(value.text) }
    val focusRequester = remember { FocusRequester() }
    // Runs once on entry, so the field takes focus as soon as editing starts.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    BasicTextField(
        value = value,
        onValueChange = { value = it; highlighted = 0 },
        singleLine = true,
        textStyle = IxlavikTheme.textStyles.default.copy(color = LocalContentColor.current),
        cursorBrush = SolidColor(LocalContentColor.current),
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // This is a preview handler, so these keys are seen before the text field handles
                // them, for example before the arrows move the cursor.
                when (event.key) {
                    Key.Escape -> onCancel()
                    // With no match at the highlighted index, which includes blank text, Enter
                    // cancels instead of picking.
                    Key.Enter -> matches.getOrNull(highlighted)?.let(onPick) ?: onCancel()
                    // Clamped to the last match. With no matches lastIndex is -1, and
                    // coerceAtLeast(0) keeps the index at 0. Example: with 3 matches, pressing ↓
                    // at index 2 stays at 2.
                    Key.DirectionDown -> highlighted = (highlighted + 1).coerceAtMost(matches.lastIndex.coerceAtLeast(0))
                    Key.DirectionUp -> highlighted = (highlighted - 1).coerceAtLeast(0)
                    else -> return@onPreviewKeyEvent false
                }
                // Only the four handled keys are consumed. All others reach the text field.
                true
            },
    )
    // A non-focusable popup leaves keyboard focus in the field. It shows whenever there are
    // matches, and dismissing it cancels editing.
    DropdownMenu(
        expanded = matches.isNotEmpty(),
        onDismissRequest = onCancel,
        properties = PopupProperties(focusable = false),
        modifier = Modifier.heightIn(max = IxlavikTheme.sizes.itemSelectorSuggestionDropdownMaxHeight),
    ) {
        matches.forEachIndexed { index, itemType ->
            DropdownMenuItem({ onPick(itemType) }, Modifier.height(30.dp).width(560.dp).highlighted(index == highlighted)) {
                Icons.EveItemType(itemType, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))
                HSpacer(IxlavikTheme.spacing.small)
                Text(itemType.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
