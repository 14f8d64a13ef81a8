/*
 * Sets up the application's look and its tooltips. IxlavikTheme nests the Material colors, the
 * text selection colors, the default text style and a tooltip host around its content. Each
 * tooltip is framed by TooltipHostPropertiesDecorator, and the tooltip modifiers show one after
 * the theme's default delay. shortName cuts an implant name down to the text after its last quoted
 * nickname.
 */
package ixlavik.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import compose.utils.EasyTooltipPlacement
import compose.utils.TooltipHost
import compose.utils.easyTooltip

import eve.data.ImplantType

/** The application's theme, with a host for the tooltips of [content]. */
@Composable
fun IxlavikTheme(content: @Composable () -> Unit) {
    // Material components take their colors from the theme's base palette.
    MaterialTheme(colors = IxlavikTheme.colors.base().asMaterialColors()) {
        // Selected text uses the theme's selection colors rather than Material's.
        CompositionLocalProvider(LocalTextSelectionColors provides IxlavikTheme.colors.textSelection()) {
            // Text below that sets no style of its own gets the default style.
            ProvideTextStyle(IxlavikTheme.textStyles.default) {
                // The tooltip host sits innermost, so it and the content see the colors and text
                // style provided above.
                TooltipHost(IxlavikTheme.tooltipHostProperties, content)
            }
        }
    }
}

/** Frames a tooltip. */
val TooltipHostPropertiesDecorator: @Composable (@Composable () -> Unit) -> Unit = { content ->
    val shape = IxlavikTheme.eveTypeRenderingClip
    Surface(
        Modifier.widthIn(max = IxlavikTheme.sizes.maxTooltipWidth).border(1.dp, IxlavikTheme.colors.tooltipBorder(), shape),
        shape,
        IxlavikTheme.colors.tooltipBackground(),
        IxlavikTheme.colors.base().content,
        elevation = 4.dp,
    ) {
        // Tooltip text gets its own style and padding, inside a surface whose width is capped at
        // maxTooltipWidth.
        ProvideTextStyle(IxlavikTheme.textStyles.tooltipRegular) { Box(Modifier.padding(IxlavikTheme.spacing.tooltipContentPadding)) { content() } }
    }
}

/** Shows [tooltip] when the pointer rests on the element. */
fun Modifier.tooltip(tooltip: @Composable () -> Unit, placement: EasyTooltipPlacement = EasyTooltipPlacement.Pointer()) =
    easyTooltip(tooltip, placement, IxlavikTheme.DefaultTooltipDelay)

/** Shows [text] as a tooltip. */
fun Modifier.tooltip(text: String, placement: EasyTooltipPlacement = EasyTooltipPlacement.Pointer()) = tooltip({ Text(text) }, placement)

/** The implant's name after its quoted nickname, if any. */
fun ImplantType.shortName(): String = name.substringAfterLast("' ", name)
