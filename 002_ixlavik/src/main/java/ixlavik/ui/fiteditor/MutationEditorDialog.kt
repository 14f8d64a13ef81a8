/*
 * Lets the user choose a mutaplasmid for a module or drone group and edit each mutated attribute
 * within its range. Every change goes into the fit as an undoable action. mutatedValueInfos takes
 * the base type's value of each attribute, multiplies it by the mutaplasmid's range and clamps the
 * current value into the result. mutatedBy builds the type from those values, and
 * mutationEditorFitType records that type and replaces the item in the fit. Each attribute row
 * keeps its own text and value, and applies them through applyNormalizedTextFieldValue on Enter or
 * focus loss. The dialog finds the edited item again by position before each replacement instead
 * of reusing the item it was given.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import eve.data.Attribute
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ModuleType
import eve.data.Mutaplasmid

import kotlinx.coroutines.launch

import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.ui.widgets.InnerDialog

import java.math.BigDecimal
import java.math.MathContext

import kotlin.jvm.internal.Ref

/** A mutated attribute's [value] and its [valueRange]. */
internal data class MutatedValueInfo(val valueRange: ClosedFloatingPointRange<Double>, val value: Double)

/** The values of [mutatedType] (the base values if null), a mutation of [baseType] by [mutaplasmid]. */
internal fun mutatedValueInfos(baseType: EveItemType, mutaplasmid: Mutaplasmid, mutatedType: EveItemType?) =
    mutaplasmid.attributeRanges.mapValues { (attribute, range) ->
        val base = baseType.attributeValues[attribute] ?: attribute.defaultValue
        /**
         * The bounds are sorted because the products can come out in either order: a base of 100
         * with range 0.8..1.2 gives 80..120, but a base of -10 gives -8 and -12, which sort to
         * -12..-8.
         */
        val (low, high) = listOf(base * range.start, base * range.endInclusive).sorted()
        /**
         * Uses the mutated type's value if it has one, otherwise the base value, and clamps it
         * into the range. Passing null for mutatedType therefore yields the base values.
         */
        MutatedValueInfo(low..high, (mutatedType?.attributeValues?.get(attribute) ?: base).coerceIn(low, high))
    }

/** This type mutated by [mutaplasmid] to the [values]. */
internal fun EveItemType.mutatedBy(mutaplasmid: Mutaplasmid, values: Map<Attribute<*>, MutatedValueInfo>): EveItemType =
    values.mapValues { it.value.value }.let { (this as? ModuleType)?.mutated(mutaplasmid, it) ?: (this as? DroneType)?.mutated(mutaplasmid, it) ?: this }

/** Makes [itemType] the edited type and puts it into the fit, unless [sourceItem] has it. */
internal fun mutationEditorFitType(
    itemType: EveItemType,
    replaceItemInFit: (EveItemType) -> Unit,
    mutatedType: MutableState<EveItemType?>,
    sourceItem: EveItem<*>?,
) {
    // The state is set even when no replacement follows, so the dialog always shows the newest
    // type.
    mutatedType.value = itemType
    // If the item found in the fit already has this type (by equality), no undo action is queued.
    // A null sourceItem always triggers the replacement.
    if (sourceItem?.type != itemType) replaceItemInFit(itemType)
}

/**
 * Rounds to 6 significant digits and drops trailing zeros without exponent notation. For example
 * 1234.56789 becomes "1234.57" and 1200.0 becomes "1200". The rounding also hides the long exact
 * binary expansion that BigDecimal(Double) produces.
 */
private fun Double.toMutatedValueText() = BigDecimal(this).round(MathContext(6)).stripTrailingZeros().toPlainString()

/** Clamps the number typed into [textFieldValue] into [valueRange], writes it back and passes on a change. */
internal fun applyNormalizedTextFieldValue(
    valueRange: ClosedFloatingPointRange<Double>,
    onValueChange: (Double) -> Unit,
    textFieldValue: MutableState<TextFieldValue>,
    valueState: MutableDoubleState,
    attribute: Attribute<*>,
) {
    // Accepts a comma as the decimal separator. A parsed number is passed through the attribute's
    // fromDouble and kept as a Number if that succeeds, then clamped. Blank or unparseable text
    // falls back to the current value.
    val value = textFieldValue.value.text.trim().replace(',', '.').toDoubleOrNull()
        ?.let { (attribute.fromDouble(it) as? Number)?.toDouble() ?: it }?.coerceIn(valueRange) ?: valueState.doubleValue
    // The text is always rewritten, so invalid or out-of-range input snaps back to the normalized
    // value that is shown.
    textFieldValue.value = TextFieldValue(value.toMutatedValueText())
    // The callback runs only when the value actually changes, so pressing Enter on an unchanged
    // field queues no undo action.
    if (value != valueState.doubleValue) {
        valueState.doubleValue = value
        onValueChange(value)
    }
}

/** The undoable edit that gives [item], a module or drone group of [fit], the [type]. */
internal fun replaceItemTypeAction(fit: Fit, item: EveItem<*>, type: EveItemType): FitEditorUndoRedoAction? = when (item) {
    is Module -> moduleAction(fit, item.slotType, item.slotIndex, item.slot.copy(type = type as ModuleType))
    is DroneGroup -> droneAction(fit, fit.drones.all.indexOf(item), DroneSlot(type as DroneType, item.size, item.active))
    else -> null
}

/** A dialog that mutates [item], a module or drone group of [fit], or reverts it to its base type. */
@Composable
fun MutationEditorDialog(fit: Fit, item: EveItem<*>, undoRedoQueue: FitEditorUndoRedoQueue, onDismiss: () -> Unit) {
    // The lookup happens each time the lambda runs, by rack and slot index for modules or by drone
    // index otherwise. The drone index is captured once: if the group was not found it is -1, and
    // getOrNull then returns null.
    val findItem: () -> EveItem<*>? = remember(item) {
        if (item is Module) ({ fit.modules.inRack(item.slotType)[item.slotIndex] })
        else fit.drones.all.indexOf(item).let { index -> { fit.drones.all.getOrNull(index) } }
    }
    // For an item that is already mutated, the base is the mutation's base type; otherwise it is
    // the item's own type.
    val baseType = remember(item) { item.type.mutation?.baseType ?: item.type }
    // Null while the item is unmutated, which disables Revert and leaves every radio button
    // unselected.
    val mutatedType = remember(item) { mutableStateOf(item.type.takeIf { it.mutation != null }) }
    // Passed to applyMutatedTypeAction together with the new type. The attribute rows are keyed on
    // it, so changing it discards their remembered text and values.
    val mutationChangeKey = remember { mutableIntStateOf(0) }
    // The edited values, with valueRange and value per attribute. While null, the rows derive
    // their values from the current mutated type.
    var values by remember { mutableStateOf<Map<Attribute<*>, MutatedValueInfo>?>(null) }
    // Does nothing if the item is no longer in the fit, or if it is neither a module nor a drone
    // group.
    val replaceItemInFit: (EveItemType) -> Unit = { type ->
        findItem()?.let { replaceItemTypeAction(fit, it, type) }?.let(undoRedoQueue::performAndAppend)
    }
    // Derived from the edited type on each composition; it selects the radio button and decides
    // whether attribute rows are shown.
    val mutaplasmid = mutatedType.value?.mutation?.mutaplasmid
    InnerDialog(
        title = "Mutate ${baseType.name}",
        dismissText = "Close",
        onDismiss = onDismiss,
        extraButtons = {
            OutlinedButton(
                modifier = Modifier.weight(1f),
                enabled = mutatedType.value != null,
                onClick = { replaceItemInFit(baseType); onDismiss() },
            ) { Text("Revert to Base") }
        },
    ) {
        Column {
            // One radio button per mutaplasmid that can mutate the base type. Picking one builds a
            // type from the base values, which mutatedValueInfos yields when given a null type.
            for (choice in IxlavikContext.eveData.mutaplasmidsMutating(baseType)) Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(choice == mutaplasmid, onClick = {
                    val type = baseType.mutatedBy(choice, mutatedValueInfos(baseType, choice, null))
                    applyMutatedTypeAction({ values = it }, type, replaceItemInFit, mutatedType, mutationChangeKey)
                })
                Text(choice.name)
            }
            // The key block throws away the rows' remembered state whenever a different
            // mutaplasmid is applied.
            if (mutaplasmid != null) key(mutationChangeKey.intValue) {
                // Uses the edited map if there is one, otherwise the values read from the current
                // mutated type.
                val infos = values ?: mutatedValueInfos(baseType, mutaplasmid, mutatedType.value)
                // Each edit merges one value into the map, rebuilds the type and passes the
                // currently found item, so an unchanged type is not queued again.
                for ((attribute, info) in infos) MutatedValueRow(attribute, info) { value ->
                    values = infos + (attribute to info.copy(value = value))
                    mutationEditorFitType(baseType.mutatedBy(mutaplasmid, values!!), replaceItemInFit, mutatedType, findItem())
                }
            }
        }
    }
}

/** A mutated attribute's name, value field (applied on Enter or focus loss) and range. */
@Composable
private fun MutatedValueRow(attribute: Attribute<*>, info: MutatedValueInfo, onValueChange: (Double) -> Unit) {
    // The collectors are started once per interaction source. rememberUpdatedState lets them call
    // the newest callback, which captures the newest infos, rather than the one from the first
    // composition.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val change = { value: Double -> currentOnValueChange(value) }
    // Both states are remembered without a key, so a new info alone does not reset them; the
    // dialog's key block does that.
    val valueState = remember { mutableDoubleStateOf(info.value) }
    val textFieldValue = remember { mutableStateOf(TextFieldValue(info.value.toMutatedValueText())) }
    val interactionSource = remember { MutableInteractionSource() }
    val range = info.valueRange
    val apply = { applyNormalizedTextFieldValue(range, change, textFieldValue, valueState, attribute) }
    // Focus-gain events are collected in a child coroutine and focus-loss events in the effect's
    // own coroutine. Both run until the row leaves the composition.
    LaunchedEffect(interactionSource) {
        launch { interactionSource.interactions.collect(NormalizedFocusGainedCollector(textFieldValue)) }
        interactionSource.interactions.collect(NormalizedFocusLostCollector(
            Ref.BooleanRef(), range, change, textFieldValue, valueState, attribute))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(attribute.displayName ?: attribute.name, Modifier.width(200.dp))
        // Typing only changes the text; the value is applied on Enter here, or on focus loss
        // through the collector.
        OutlinedTextField(textFieldValue.value, { textFieldValue.value = it }, Modifier.width(130.dp).onEnter(apply),
            singleLine = true, interactionSource = interactionSource)
        // Shows the allowed range with the same rounding as the value.
        Text(" ${range.start.toMutatedValueText()} – ${range.endInclusive.toMutatedValueText()}")
    }
}
