package ixlavik.ui.widgets

/** Which dialog button has the focus when the dialog opens. */
enum class DialogInitiallyFocusedButton { None, Confirm }

/** Shows the standard dialogs of a window; get it from [LocalStandardDialogs]. */
interface StandardDialogs {

    /** Tells the user about an error. */
    fun showErrorDialog(message: String, title: String? = null, focusConfirmButton: Boolean = true)

    /** Tells the user something. */
    fun showInfoDialog(message: String, title: String? = null, focusConfirmButton: Boolean = true)

    /** Asks the user to confirm; [onConfirm] runs if they do. */
    fun showConfirmDialog(text: String, confirmText: String, title: String? = null, onConfirm: () -> Unit)
}
