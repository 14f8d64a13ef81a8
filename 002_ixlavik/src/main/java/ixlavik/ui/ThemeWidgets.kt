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
import compose.utils.TooltipDecorator
import compose.utils.TooltipHost
import compose.utils.easyTooltip

import eve.data.ImplantType

/**
 * The application's theme: Material colors of the chosen palette, its text selection colors and
 * default text style, and a host for the tooltips of [content].
 */
@Composable
fun IxlavikTheme(content: @Composable () -> Unit) {
    MaterialTheme(colors = IxlavikTheme.colors.base().asMaterialColors()) {
        CompositionLocalProvider(LocalTextSelectionColors provides IxlavikTheme.colors.textSelection()) {
            ProvideTextStyle(IxlavikTheme.textStyles.default) {
                TooltipHost(IxlavikTheme.tooltipHostProperties, content)
            }
        }
    }
}

/** Frames a tooltip: the tooltip background with a thin border, padding and a maximum width. */
val TooltipHostPropertiesDecorator: TooltipDecorator = { content ->
    Surface(
        color = IxlavikTheme.colors.tooltipBackground(),
        shape = IxlavikTheme.eveTypeRenderingClip,
        elevation = 4.dp,
        modifier = Modifier
            .widthIn(max = IxlavikTheme.sizes.maxTooltipWidth)
            .border(1.dp, IxlavikTheme.colors.tooltipBorder(), IxlavikTheme.eveTypeRenderingClip),
    ) {
        ProvideTextStyle(IxlavikTheme.textStyles.tooltipRegular) {
            Box(Modifier.padding(IxlavikTheme.spacing.tooltipContentPadding)) {
                content()
            }
        }
    }
}

/** Shows [tooltip] when the pointer rests on the element. */
fun Modifier.tooltip(
    tooltip: @Composable () -> Unit,
    placement: EasyTooltipPlacement = EasyTooltipPlacement.Pointer(),
    delayMillis: Int = IxlavikTheme.DefaultTooltipDelay,
): Modifier = easyTooltip(tooltip, placement, delayMillis)

/** Shows [text] in a tooltip when the pointer rests on the element. */
fun Modifier.tooltip(
    text: String,
    placement: EasyTooltipPlacement = EasyTooltipPlacement.Pointer(),
    delayMillis: Int = IxlavikTheme.DefaultTooltipDelay,
): Modifier = tooltip({ Text(text) }, placement, delayMillis)

/**
 * The implant's name without its maker's prefix, e.g. "Shield Upgrades SU-603" for
 * "Zainou 'Gnome' Shield Upgrades SU-603"; names without a quoted nickname are kept.
 */
fun ImplantType.shortName(): String = name.substringAfterLast("' ", name)
