package ixlavik.ui.widgets

import androidx.compose.runtime.Composable

/** A text to show, with the tooltip that explains it, if any. */
class TextAndTooltip(val text: String, val tooltip: (@Composable () -> Unit)?)
