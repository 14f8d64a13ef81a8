package compose.widgets

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the one selected item of a list (or none), as snapshot state. */
class SingleItemListSelectionModel<T> {

    /** The selected item, or null. */
    var selectedItem: T? by mutableStateOf(null)
        private set

    /** Selects [item] (nothing when null). */
    fun selectItem(item: T?) { selectedItem = item }
}
