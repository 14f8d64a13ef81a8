package compose.utils

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** [PaddingValues] whose sides can be read and copied. */
data class Padding(val top: Dp = 0.dp, val bottom: Dp = 0.dp, val start: Dp = 0.dp, val end: Dp = 0.dp) :
    PaddingValues by PaddingValues(start, top, end, bottom)

/** Empty horizontal space of the given width. */
@Composable
fun HSpacer(width: Dp) = Spacer(Modifier.width(width))
