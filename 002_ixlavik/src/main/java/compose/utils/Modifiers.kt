package compose.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color

/** Tints the element's background while the pointer is over it. */
fun Modifier.highlightOnHover(): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    hoverable(interactionSource)
        .background(if (hovered) LocalContentColor.current.copy(alpha = 0.08f) else Color.Transparent)
}

/** Leaves the element as is: no list tells its rows that they are selected. */
fun Modifier.bringIntoViewWhenSelectedWithMargins(): Modifier = this
