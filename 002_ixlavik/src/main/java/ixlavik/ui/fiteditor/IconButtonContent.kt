/*
 * Renders a clickable button showing a warning icon next to the number of fit issues. The click
 * handler passes straight to IconButton. The shown number lives in remembered state, which a
 * LaunchedEffect keyed on the list size refreshes. AttractAttentionOnValueChange receives that
 * remembered value with a factor of 1.3f, so it reacts only to values the button actually
 * displays.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import compose.widgets.IconButton

import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.utils.AttractAttentionOnValueChange

/**
 * The issue list is fixed per instance, so a new count needs a new IconButtonContent passed in on
 * recomposition.
 */
class IconButtonContent(private val issues: List<FitIssue>) {
    @Composable
    operator fun invoke(onClick: () -> Unit) {
        IconButton(onClick) {
            Row(
                modifier = Modifier.padding(end = IxlavikTheme.spacing.xxsmall),
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxsmall),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icons.Warning(modifier = Modifier.padding(IxlavikTheme.spacing.xxsmall))

                // The count is seeded from issues.size on first composition only; remember keeps
                // it across recompositions. For example, if issues drop from 3 to 0, it keeps
                // showing 3.
                val displayedIssuesCount = remember { mutableStateOf(issues.size) }
                // The displayed count is only updated while there are issues, so it never shows 0
                LaunchedEffect(issues.size) {
                    if (issues.isNotEmpty()) {
                        displayedIssuesCount.value = issues.size
                    }
                }
                // Keyed on the displayed count rather than issues.size, so an emptied list does
                // not change the value this wrapper sees.
                AttractAttentionOnValueChange(displayedIssuesCount.value, 1.3f) {
                    Text(
                        text = displayedIssuesCount.value.toString(),
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
