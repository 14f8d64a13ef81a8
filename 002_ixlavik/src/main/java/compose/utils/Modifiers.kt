package compose.utils

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize

/** Tints the element's background while the pointer is over it. */
fun Modifier.highlightOnHover(): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    hoverable(interactionSource)
        .background(if (hovered) LocalContentColor.current.copy(alpha = 0.08f) else Color.Transparent)
}

/**
 * Whether the list item being composed is the selected one; a list provides it around each item
 * so that [bringIntoViewWhenSelectedWithMargins] knows when to act.
 */
val LocalIsSelected = compositionLocalOf { false }

/**
 * Scrolls the element into view, with a margin of half its height above and below, when it
 * becomes selected (see [LocalIsSelected]).
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.bringIntoViewWhenSelectedWithMargins(): Modifier = composed {
    val selected = LocalIsSelected.current
    val requester = remember { BringIntoViewRequester() }
    val size = remember { arrayOf(IntSize.Zero) }
    LaunchedEffect(selected) {
        if (selected) {
            val (width, height) = size[0]
            requester.bringIntoView(Rect(0f, -height / 2f, width.toFloat(), height * 1.5f))
        }
    }
    onSizeChanged { size[0] = it }.bringIntoViewRequester(requester)
}
