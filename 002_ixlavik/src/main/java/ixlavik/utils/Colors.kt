package ixlavik.utils

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** [color] moved towards black by [fraction] (0 leaves it, 1 makes it black); alpha is kept. */
fun darker(color: Color, fraction: Float): Color =
    Color(color.red * (1 - fraction), color.green * (1 - fraction), color.blue * (1 - fraction), color.alpha)

/** [color] moved towards white by [fraction] (0 leaves it, 1 makes it white); alpha is kept. */
fun lighter(color: Color, fraction: Float): Color = Color(
    color.red + (1 - color.red) * fraction,
    color.green + (1 - color.green) * fraction,
    color.blue + (1 - color.blue) * fraction,
    color.alpha
)

/** Whether the operating system uses a dark theme. */
@Composable
fun isSystemThemeDark(): Boolean = isSystemInDarkTheme()
