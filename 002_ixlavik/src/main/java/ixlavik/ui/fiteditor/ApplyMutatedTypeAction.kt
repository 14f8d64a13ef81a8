/*
 * Switches the mutation editor to a chosen item type with no source item, then clears the mutated
 * attribute values and bumps a change counter.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import eve.data.Attribute
import eve.data.EveItemType

internal fun applyMutatedTypeAction(
    setMutatedAttributeValues: (Map<Attribute<*>, MutatedValueInfo>?) -> Unit,
    itemType: EveItemType,
    replaceItemInFit: (EveItemType) -> Unit,
    mutatedType: MutableState<EveItemType?>,
    mutationChangeKey: MutableIntState,
) {
    mutationEditorFitType(
        itemType = itemType,
        replaceItemInFit = replaceItemInFit,
        mutatedType = mutatedType,
        sourceItem = null,
    )
    setMutatedAttributeValues(null)
    // A new counter value lets anything reading this key notice the change.
    mutationChangeKey.intValue++
}
