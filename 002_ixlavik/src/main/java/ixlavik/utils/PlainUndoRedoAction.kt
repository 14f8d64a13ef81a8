package ixlavik.utils

import ixlavik.ui.fiteditor.FitEditorUndoRedoAction
import ixlavik.ui.fiteditor.FitEditorUndoRedoContext

/** An undoable action that does its own work, e.g. one that must load a fit before editing it. */
abstract class PlainUndoRedoAction : FitEditorUndoRedoAction {
    /** Performs the action. */
    abstract suspend fun plainPerform()

    /** Undoes what [plainPerform] did. */
    abstract suspend fun plainRevert()

    final override suspend fun perform(context: FitEditorUndoRedoContext) = plainPerform()

    final override suspend fun revert(context: FitEditorUndoRedoContext) = plainRevert()
}
