package compose.utils

import androidx.compose.ui.platform.Clipboard
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

/*
 * Plain, non-suspending text access. Both go to the system clipboard through AWT, as the desktop
 * Clipboard does, so they can be called from ordinary callbacks.
 */

/** Returns the text on the clipboard, or null if it holds none (or cannot be read). */
@Suppress("UnusedReceiverParameter")
fun Clipboard.getText(): String? = runCatching {
    Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
}.getOrNull()

/** Puts the given text on the clipboard. */
@Suppress("UnusedReceiverParameter")
fun Clipboard.setText(text: String) {
    val selection = StringSelection(text)
    Toolkit.getDefaultToolkit().systemClipboard.setContents(selection, selection)
}
