package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import ixlavik.ui.IxlavikTheme

/** Upward shift of lowercase key names (of the font size). */
const val lowercaseTextShiftMultiplier = 0.1f

/** Upward shift of arrows (of the font size). */
const val arrowsVerticalShiftMultiplier = 0.08f

/** A key as shown; its text moves up by [mult] times the font size. */
class DisplayedKeyShortcut(val text: String, val mult: Float? = null)

/** What a group of keys does. */
class KeyShortcutDescription(val description: String, vararg val keys: DisplayedKeyShortcut) {
    constructor(description: String, key: String) : this(description, DisplayedKeyShortcut(key))
}

/** A tooltip listing keys and what they do. */
@Composable
fun KeyShortcutsTooltip(descriptions: List<KeyShortcutDescription>) {
    val style = IxlavikTheme.textStyles.tooltipRegular
    val fontSize = with(LocalDensity.current) { style.fontSize.toDp() }
    val spacing = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)
    Column(verticalArrangement = spacing) {
        for (description in descriptions) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.width(100.dp), horizontalArrangement = spacing) {
                    for (key in description.keys) {
                        Text(
                            key.text,
                            Modifier
                                .background(IxlavikTheme.colors.fitEditorKeyShortcutsTooltipKeysBackground(), RoundedCornerShape(4.dp))
                                .padding(horizontal = IxlavikTheme.spacing.xsmall)
                                .offset(y = -fontSize * (key.mult ?: 0f)),
                            style = style,
                        )
                    }
                }
                Text(description.description, style = style)
            }
        }
    }
}
