package compose.widgets

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the one selected item of a list (or none), as snapshot state. */
class SingleItemListSelectionModel<T>(initialSelection: T? = null) {

    /** The selected item, or null. */
    var selectedItem: T? by mutableStateOf(initialSelection)
        private set

    /** Selects [item], or nothing when it is null. */
    fun selectItem(item: T?) {
        selectedItem = item
    }

    /** Whether [item] is the selected one. */
    fun isSelected(item: T) = selectedItem == item
}
