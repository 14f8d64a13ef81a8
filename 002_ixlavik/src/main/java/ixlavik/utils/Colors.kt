package ixlavik.utils

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** [color] moved towards black by [fraction]. */
fun darker(color: Color, fraction: Float) = lighter(color, -fraction)

/** [color] moved towards white by [fraction] (towards black if negative). */
fun lighter(color: Color, fraction: Float): Color {
    fun move(c: Float) = c + (if (fraction < 0) c else 1 - c) * fraction
    return Color(move(color.red), move(color.green), move(color.blue), color.alpha)
}

/** Whether the operating system uses a dark theme. */
@Composable
fun isSystemThemeDark(): Boolean = isSystemInDarkTheme()
