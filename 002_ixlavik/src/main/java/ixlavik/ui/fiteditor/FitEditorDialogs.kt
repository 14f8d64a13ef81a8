package ixlavik.ui.fiteditor

import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import eve.data.EveItemType
import ixlavik.IxlavikContext
import ixlavik.ui.widgets.InnerDialog

/**
 * Edits the price kept for [itemType]; an empty text removes it.
 */
@Composable
internal fun PriceOverrideDialog(itemType: EveItemType, onDismiss: () -> Unit) {
    val settings = IxlavikContext.settings
    var text by remember { mutableStateOf(settings.priceOverrides[itemType.itemId]?.toString() ?: "") }
    val price = text.trim().toDoubleOrNull()
    InnerDialog(
        title = "Price of ${itemType.name}",
        confirmText = "Save",
        confirmEnabled = text.isBlank() || (price != null && price >= 0),
        onConfirm = {
            settings.priceOverrides = if (price == null) settings.priceOverrides - itemType.itemId
                else settings.priceOverrides + (itemType.itemId to price)
            onDismiss()
        },
        onDismiss = onDismiss,
    ) {
        TextField(text, { text = it }, placeholder = { Text("No override (ISK)") }, singleLine = true)
    }
}
