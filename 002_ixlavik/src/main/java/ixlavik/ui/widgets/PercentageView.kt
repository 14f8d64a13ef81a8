/*
 * Draws a horizontal bar whose filled part grows from the left with the value, behind a centred
 * percentage label. The label's height is fixed to a set number of text lines, and its text and
 * shadow use the colours passed in.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.style.TextAlign

import ixlavik.ui.IxlavikTheme

import kotlin.math.roundToInt

/** The colors of a [PercentageView]. */
class PercentageViewColors(val text: Color, val textShadow: Color, val filled: Color, val unfilled: Color)

/** A bar filled to [value] (0 to 1) with the percentage on it, [boxHeightLines] lines tall. */
@Composable
fun PercentageView(value: Float, boxHeightLines: Int = 1, colors: PercentageViewColors, modifier: Modifier = Modifier) = Box(
    modifier.drawBehind {
        /**
         * The unfilled colour covers the whole box first, so the filled part can be painted over
         * it.
         */
        drawRect(colors.unfilled)
        /**
         * The filled width is clamped to the box. A value of 0.3 on a 200 px box fills 60 px, and
         * a value of 1.4 fills all 200 px.
         */
        drawRect(colors.filled, Offset.Zero, Size(size.width * value.coerceIn(0f, 1f), size.height))
    },
    Alignment.Center,
) {
    // The label uses the unclamped value, so 1.4 reads "140%" while the bar is merely full. Equal
    // minLines and maxLines fix the label's height to boxHeightLines lines.
    Text(
        "${(value * 100).roundToInt()}%",
        style = IxlavikTheme.textStyles.percentageView.copy(color = colors.text, shadow = Shadow(colors.textShadow, blurRadius = 2f)),
        textAlign = TextAlign.Center,
        minLines = boxHeightLines,
        maxLines = boxHeightLines,
    )
}
