package ixlavik.ui.widgets

/** Which dialog button has the focus when the dialog opens. */
enum class DialogInitiallyFocusedButton { None, Confirm }

/** Shows the standard dialogs of a window; see [LocalStandardDialogs]. */
interface StandardDialogs {

    /** Tells of an error. */
    fun showErrorDialog(message: String, title: String? = null, focusConfirmButton: Boolean = true)

    /** Tells something. */
    fun showInfoDialog(message: String, title: String? = null, focusConfirmButton: Boolean = true)

    /** Runs [onConfirm] if the user confirms. */
    fun showConfirmDialog(text: String, confirmText: String, title: String? = null, onConfirm: () -> Unit)
}
