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

/** How much lowercase key names are moved up, as a fraction of the font size, to look centred. */
const val lowercaseTextShiftMultiplier = 0.1f

/** How much arrow glyphs are moved up, as a fraction of the font size. */
const val arrowsVerticalShiftMultiplier = 0.08f

/** A key as shown to the user; its text is moved up by [mult] times the font size, if given. */
class DisplayedKeyShortcut(val text: String, val mult: Float? = null)

/** What a group of keys does. */
class KeyShortcutDescription(val description: String, vararg val keys: DisplayedKeyShortcut) {

    /** A description with a single key shown as [key]. */
    constructor(description: String, key: String) : this(description, DisplayedKeyShortcut(key))
}

/** A tooltip listing keys and what they do, one line each. */
@Composable
fun KeyShortcutsTooltip(descriptions: List<KeyShortcutDescription>) {
    val style = IxlavikTheme.textStyles.tooltipRegular
    val fontSize = with(LocalDensity.current) { style.fontSize.toDp() }
    Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)) {
        for (description in descriptions) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.width(100.dp), horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall)) {
                    for (key in description.keys) {
                        Text(
                            text = key.text,
                            style = style,
                            modifier = Modifier
                                .background(
                                    IxlavikTheme.colors.fitEditorKeyShortcutsTooltipKeysBackground(),
                                    RoundedCornerShape(4.dp)
                                )
                                .padding(horizontal = IxlavikTheme.spacing.xsmall)
                                .offset(y = -fontSize * (key.mult ?: 0f)),
                        )
                    }
                }
                Text(description.description, style = style)
            }
        }
    }
}
