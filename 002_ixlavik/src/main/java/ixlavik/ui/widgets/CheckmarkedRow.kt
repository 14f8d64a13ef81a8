/*
 * Draws a row that acts as one toggle. The row's toggleable modifier turns each click anywhere on
 * it into an onCheckedChange call, and the checkbox only shows the current checked value.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ixlavik.ui.IxlavikTheme

/** A row starting with a checkbox; clicking anywhere in it toggles the checkbox. */
@Composable
fun CheckmarkedRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    Row(modifier.toggleable(checked, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        // The null onCheckedChange keeps the checkbox from handling clicks itself. Each click
        // therefore toggles once, through the row, instead of twice.
        Checkbox(checked, null, colors = IxlavikTheme.colors.checkboxColors())
        content()
    }
