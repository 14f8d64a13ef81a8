/*
 * Shows one line of summary text in a grid cell, aligned through the cell to the start edge and
 * centered vertically, with a small leading inset.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import compose.widgets.GridScope

import ixlavik.ui.IxlavikTheme

internal class ResistRowSummaryCell(
    private val text: String,
    private val cell: GridScope.GridCellScope,
) {
    @Composable
    operator fun invoke() {
        // Text is held to one line and cut with an ellipsis, so long values cannot make the row
        // taller.
        Text(
            modifier = cell.align(
                modifier = Modifier.padding(start = IxlavikTheme.spacing.xsmall),
                alignment = Alignment.CenterStart,
            ),
            text = text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
