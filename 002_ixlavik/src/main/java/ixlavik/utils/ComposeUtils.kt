/*
 * Small Compose helpers. The main one pulses its content's scale each time a watched value
 * changes, but not when it is first shown.
 */
package ixlavik.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/** Shows [content], briefly growing it to [scale] whenever [value] changes. */
@Composable
fun AttractAttentionOnValueChange(value: Any?, scale: Float = 1.2f, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val animatable = remember { Animatable(1f) }
    // A plain array, not state, so clearing the flag causes no recomposition. Its only job is to
    // let the first composition pass without a pulse.
    val firstRun = remember { booleanArrayOf(true) }
    // Keyed on value, so a new value cancels any running pulse and starts another from the current
    // scale.
    LaunchedEffect(value) {
        if (!firstRun[0]) {
            // animateTo suspends until it finishes, so the scale rises to the target and then
            // falls back to 1, in that order.
            animatable.animateTo(scale)
            animatable.animateTo(1f)
        }
        firstRun[0] = false
    }
    // Scaling in the graphics layer leaves the measured size unchanged, so neighbouring content
    // does not move.
    Box(modifier.graphicsLayer { scaleX = animatable.value; scaleY = animatable.value }) { content() }
}

/** A horizontal offset. */
fun DpOffsetX(x: Dp) = DpOffset(x, 0.dp)

/** This value with its whole text selected. */
fun TextFieldValue.withAllTextSelected() = copy(selection = TextRange(0, text.length))
