package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import ixlavik.ui.widgets.TextAndTooltip
import kotlin.math.abs

/** [text] (or the first line) with a tooltip of every (value, description) line; null without lines or text. */
internal fun effectTextAndTooltip(lines: List<Pair<String, String>>, text: String? = null): TextAndTooltip? {
    val first = lines.firstOrNull() ?: return text?.let { TextAndTooltip(it, null) }
    return TextAndTooltip(text ?: "${first.first} ${first.second}") {
        Column { lines.forEach { Text("${it.first} ${it.second}") } }
    }
}

/** [value] in percent with its sign, e.g. "+10%". */
internal fun signedPercent(value: Double): String = "%+.1f%%".format(value).replace(".0%", "%")

/** A percentage, or null when zero; rounded in a cell; without sign unless [respectPenalty]. */
fun asStandardPercentageNullIfZero(value: Double, isCellDisplay: Boolean, respectPenalty: Boolean): String? {
    if (value == 0.0) return null
    val shown = if (isCellDisplay) Math.round(value).toDouble() else value
    return if (respectPenalty) signedPercent(shown) else signedPercent(abs(shown)).drop(1)
}
