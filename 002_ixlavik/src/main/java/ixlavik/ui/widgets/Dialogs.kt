/*
 * Builds modal dialogs in Compose. InnerDialog places an optional title, the caller's content and
 * a row of buttons on a surface inside a Dialog. The Confirmation, Error, Info and
 * ActionInProgress dialogs are presets over it that fix which buttons appear and whether the
 * confirm button takes focus when the dialog opens. ProvideStandardDialogs keeps one nullable
 * state per dialog kind and exposes an object through LocalStandardDialogs whose methods set those
 * states. Each dialog is shown while its state is non-null, and dismissing it clears the state,
 * which removes the dialog from composition.
 */
package ixlavik.ui.widgets

import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import compose.utils.Padding

import ixlavik.ui.IxlavikTheme

/**
 * Only its start and end reach the layouts in this file: the title and button-row copies zero the
 * top and bottom, and InnerDialog's default content padding takes only the sides.
 */
val InnerDialogPadding =
    Padding(
        top = IxlavikTheme.spacing.xlarge,
        bottom = IxlavikTheme.spacing.small,
        start = IxlavikTheme.spacing.horizontalEdgeMargin,
        end = IxlavikTheme.spacing.horizontalEdgeMargin,
    )

/**
 * The title gets only a horizontal inset, so it lines up with the content's default side inset.
 */
private val TitlePadding = InnerDialogPadding.copy(top = 0.dp, bottom = 0.dp)

/**
 * The button row gets the same horizontal-only inset, which keeps the buttons aligned with the
 * title and content edges.
 */
private val ButtonPanelPadding = InnerDialogPadding.copy(top = 0.dp, bottom = 0.dp)

/**
 * A dialog built on [Dialog], with an optional title, the given content and a row of buttons.
 */
@Composable
internal fun InnerDialog(
    title: String? = null,
    confirmText: String? = null,
    dismissText: String? = "Cancel",
    onConfirm: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = Padding(start = InnerDialogPadding.start, end = InnerDialogPadding.end),
    initiallyFocusedButton: DialogInitiallyFocusedButton = DialogInitiallyFocusedButton.None,
    extraButtons: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Clicking outside is ignored. Other dismiss requests, such as the back press the library
    // allows by default, still go to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                dismissOnClickOutside = false,
                scrimColor = IxlavikTheme.colors.innerDialogScrim(),
            ),
    ) {
        // IntrinsicSize.Max sizes the surface to its widest child's maximum intrinsic width, which
        // gives the weighted buttons a bounded width to share. The caller's modifier is chained
        // after it.
        Surface(
            modifier = Modifier.width(IntrinsicSize.Max).then(modifier),
            shape = IxlavikTheme.dialogShape,
            elevation = 6.dp,
        ) {
            // The requester is remembered so that the one attached to the confirm button is the
            // same one the focus effect below uses across recompositions.
            val confirmFocusRequester = remember { FocusRequester() }
            // This repeats the condition that composes the confirm button. The focus effect runs
            // only when it holds, so it never targets a requester that no button carries.
            val hasConfirmButton = (onConfirm != null) && (confirmText != null)

            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null title composes no Text at all, rather than an empty line.
                if (title != null) {
                    Text(
                        text = title,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(TitlePadding),
                    )
                }

                // The default contentPadding pads only the sides, so the content sits directly
                // under the title or at the top of the surface.
                Box(
                    modifier = Modifier.padding(contentPadding),
                ) {
                    content()
                }

                // In a left-to-right layout the buttons appear in this order: dismiss, then any
                // extras, then confirm, with a small gap between neighbours.
                Row(
                    modifier = Modifier.padding(ButtonPanelPadding),
                    horizontalArrangement = Arrangement.spacedBy(space = IxlavikTheme.spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null dismissText drops the dismiss button. ErrorDialog and InfoDialog pass
                    // null, so their only built-in button is Close.
                    if (dismissText != null) {
                        OutlinedButton(
                            modifier = Modifier.weight(1f),
                            onClick = onDismiss,
                        ) {
                            // The weighted buttons share the row equally, so a long label is cut
                            // to one line with an ellipsis instead of wrapping.
                            Text(text = dismissText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }

                    // The extras are invoked with the row as receiver, so they can use weight like
                    // the built-in buttons. They sit between dismiss and confirm.
                    extraButtons?.invoke(this)

                    // Both values are needed. If either is null, no confirm button is composed and
                    // only the dismiss button and extras remain.
                    if ((onConfirm != null) && (confirmText != null)) {
                        Button(
                            modifier = Modifier.weight(1f).focusRequester(confirmFocusRequester),
                            onClick = onConfirm,
                            enabled = confirmEnabled,
                        ) {
                            Text(text = confirmText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }

            // Move the focus to the confirm button when the dialog opens, if requested
            if (hasConfirmButton && (initiallyFocusedButton == DialogInitiallyFocusedButton.Confirm)) {
                // A Unit key starts the effect once, when this branch enters composition, after
                // the button's focus modifier is attached. Later recompositions do not request
                // focus again.
                LaunchedEffect(Unit) {
                    confirmFocusRequester.requestFocus()
                }
            }
        }
    }
}

/**
 * The confirm button takes focus on open. Confirming does not close the dialog here; it closes
 * only when the caller stops composing it.
 */
@Composable
internal fun ConfirmationDialog(
    title: String? = null,
    text: String,
    confirmText: String,
    dismissText: String? = "Cancel",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    InnerDialog(
        title = title,
        confirmText = confirmText,
        dismissText = dismissText,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
    ) {
        // SelectionContainer lets the user select and copy the message text.
        SelectionContainer {
            Text(text = text)
        }
    }
}

/**
 * There is a single Close button, and both the confirm and dismiss paths call onDismiss, so Close
 * and a back press behave the same.
 */
@Composable
internal fun ErrorDialog(
    title: String? = null,
    text: String,
    onDismiss: () -> Unit,
    focusConfirmButton: Boolean = true,
) {
    InnerDialog(
        title = title,
        confirmText = "Close",
        dismissText = null,
        onConfirm = onDismiss,
        onDismiss = onDismiss,
        initiallyFocusedButton =
            if (focusConfirmButton) {
                DialogInitiallyFocusedButton.Confirm
            } else {
                DialogInitiallyFocusedButton.None
            },
    ) {
        SelectionContainer {
            Text(text = text)
        }
    }
}

/**
 * Works like ErrorDialog but also forwards a modifier and extra buttons, which appear to the left
 * of Close.
 */
@Composable
internal fun InfoDialog(
    title: String? = null,
    text: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    focusConfirmButton: Boolean = true,
    extraButtons: (@Composable RowScope.() -> Unit)? = null,
) {
    InnerDialog(
        title = title,
        confirmText = "Close",
        dismissText = null,
        onConfirm = onDismiss,
        onDismiss = onDismiss,
        modifier = modifier,
        initiallyFocusedButton =
            if (focusConfirmButton) {
                DialogInitiallyFocusedButton.Confirm
            } else {
                DialogInitiallyFocusedButton.None
            },
        extraButtons = extraButtons,
    ) {
        SelectionContainer {
            Text(text = text)
        }
    }
}

/**
 * Both the button and a dismiss request call onStopAction. With stopActionText null no button is
 * shown, but a back press still stops the action.
 */
@Composable
internal fun ActionInProgressDialog(
    title: String? = null,
    text: String,
    stopActionText: String? = "Cancel",
    onStopAction: () -> Unit,
) {
    InnerDialog(
        title = title,
        confirmText = stopActionText,
        dismissText = null,
        onConfirm = onStopAction,
        onDismiss = onStopAction,
        initiallyFocusedButton = DialogInitiallyFocusedButton.Confirm,
    ) {
        // The width is clamped to between 200 and 400 dp. For example, a short "Saving" message
        // still gets a 200 dp dialog, while long text wraps at 400 dp.
        Text(text = text, modifier = Modifier.widthIn(min = 200.dp, max = 400.dp))
    }
}

/**
 * Provides the [StandardDialogs] installed by [ProvideStandardDialogs].
 */
val LocalStandardDialogs =
    compositionLocalOf<StandardDialogs> {
        // Reading the local outside ProvideStandardDialogs throws IllegalStateException with this
        // message.
        error("No StandardDialogs provided")
    }

/**
 * The dialogs are composed after the content, as its siblings. Each kind holds at most one dialog,
 * but all three kinds can be visible at once.
 */
@Composable
fun ProvideStandardDialogs(content: @Composable () -> Unit) {
    // This state is shared by error and info dialogs. The two are kept in separate variables, so
    // one never replaces the other.
    data class DialogState(
        val title: String?,
        val message: String,
        val focusConfirmButton: Boolean = true,
    )

    data class ConfirmDialogState(
        val title: String?,
        val message: String,
        val confirmText: String,
        val onConfirm: () -> Unit,
    )

    // A null value means the dialog is hidden. Assigning a value shows the dialog on the next
    // recomposition.
    var errorDialogState by remember { mutableStateOf<DialogState?>(null) }
    var infoDialogState by remember { mutableStateOf<DialogState?>(null) }
    var confirmDialogState by remember { mutableStateOf<ConfirmDialogState?>(null) }

    // Remembered with no keys, the object is built once for the provider's lifetime. It writes
    // through the remembered delegated states, so every call triggers recomposition. Its stable
    // identity keeps readers of the local from recomposing.
    val standardDialogs =
        remember {
            object : StandardDialogs {
                override fun showErrorDialog(
                    message: String,
                    title: String?,
                    focusConfirmButton: Boolean,
                ) {
                    // A second call while an error dialog is open replaces its title and message,
                    // so only the latest one is shown.
                    errorDialogState =
                        DialogState(
                            title = title,
                            message = message,
                            focusConfirmButton = focusConfirmButton,
                        )
                }

                override fun showInfoDialog(
                    message: String,
                    title: String?,
                    focusConfirmButton: Boolean,
                ) {
                    infoDialogState =
                        DialogState(
                            title = title,
                            message = message,
                            focusConfirmButton = focusConfirmButton,
                        )
                }

                override fun showConfirmDialog(
                    text: String,
                    confirmText: String,
                    title: String?,
                    onConfirm: () -> Unit,
                ) {
                    // The callback is stored, not run. It runs only if the user confirms.
                    confirmDialogState =
                        ConfirmDialogState(
                            title = title,
                            message = text,
                            confirmText = confirmText,
                            onConfirm = onConfirm,
                        )
                }
            }
        }

    // Only the content sees the provided object. The dialogs below are driven directly by the
    // state variables.
    CompositionLocalProvider(LocalStandardDialogs provides standardDialogs) {
        content()
    }

    // Close and a back press both set the state to null, which removes the dialog.
    errorDialogState?.let { dialog ->
        ErrorDialog(
            title = dialog.title,
            text = dialog.message,
            onDismiss = { errorDialogState = null },
            focusConfirmButton = dialog.focusConfirmButton,
        )
    }

    infoDialogState?.let { dialog ->
        InfoDialog(
            title = dialog.title,
            text = dialog.message,
            onDismiss = { infoDialogState = null },
            focusConfirmButton = dialog.focusConfirmButton,
        )
    }

    // Confirming runs the caller's callback first and then clears the state. Dismissing clears the
    // state without calling the callback.
    confirmDialogState?.let { dialog ->
        ConfirmationDialog(
            title = dialog.title,
            text = dialog.message,
            confirmText = dialog.confirmText,
            onConfirm = { dialog.onConfirm(); confirmDialogState = null },
            onDismiss = { confirmDialogState = null },
        )
    }
}
