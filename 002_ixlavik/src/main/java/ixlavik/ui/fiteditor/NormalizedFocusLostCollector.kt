/*
 * Tracks a text field's focus in a caller-owned boolean ref and, when focus is lost after having
 * been gained, passes the value range, change callback, text state, value state and attribute to
 * applyNormalizedTextFieldValue.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import eve.data.Attribute

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

/** Applies the text field value when the text field loses focus. */
class NormalizedFocusLostCollector(
    private val hasFocus: Ref.BooleanRef,
    private val valueRange: ClosedFloatingPointRange<Double>,
    private val onValueChange: (Double) -> Unit,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val valueState: MutableDoubleState,
    private val attribute: Attribute<*>,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        when (interaction) {
            is FocusInteraction.Focus -> {
                // Recorded so that a later unfocus knows a focus session actually happened.
                hasFocus.element = true
            }

            is FocusInteraction.Unfocus -> {
                // Apply the value only if the focus was gained before
                if (hasFocus.element) {
                    applyNormalizedTextFieldValue(
                        valueRange,
                        onValueChange,
                        textFieldValue,
                        valueState,
                        attribute,
                    )
                }
                // Reset after every unfocus, so a second Unfocus in a row is skipped.
                hasFocus.element = false
            }
        }
    }
}
