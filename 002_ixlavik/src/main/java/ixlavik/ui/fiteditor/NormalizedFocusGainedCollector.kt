/*
 * Collects focus interactions from a text field and, on each focus gain, writes back the result of
 * withAllTextSelected on the current value of the shared text field state.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.flow.FlowCollector

import ixlavik.utils.withAllTextSelected

/** Selects all the text in the text field when it gains focus. */
class NormalizedFocusGainedCollector(
    private val textFieldValue: MutableState<TextFieldValue>,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Every other interaction, including focus loss, is ignored.
        when (interaction) {
            is FocusInteraction.Focus -> {
                textFieldValue.value = textFieldValue.value.withAllTextSelected()
            }
        }
    }
}
