package ixlavik.ui.fiteditor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import ixlavik.IxlavikContext
import ixlavik.fitting.FittingEngine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * An action that [FitEditorUndoRedoQueue] can perform, undo and redo: a [FitEditingAction] or an
 * [ixlavik.utils.PlainUndoRedoAction].
 */
interface FitEditorUndoRedoAction {

    /**
     * Performs (or re-performs) the action.
     */
    suspend fun perform(context: FitEditorUndoRedoContext)

    /**
     * Undoes the action.
     */
    suspend fun revert(context: FitEditorUndoRedoContext)
}

/**
 * What the actions of one fit editor's queue are performed in.
 */
class FitEditorUndoRedoContext

/**
 * An edit of the engine's fits, performed and reverted in one [ixlavik.FitsContext.modifyAndSave].
 * Actions must keep indices and types, never engine items, which are replaced by undo/redo.
 */
abstract class FitEditingAction : FitEditorUndoRedoAction {

    /**
     * Makes the edit.
     */
    context(FitEditorUndoRedoContext)
    abstract fun FittingEngine.ModificationScope.performEdit()

    /**
     * Undoes the edit.
     */
    context(FitEditorUndoRedoContext)
    abstract fun FittingEngine.ModificationScope.revertEdit()

    override suspend fun perform(context: FitEditorUndoRedoContext) {
        IxlavikContext.fits.modifyAndSave { with(context) { performEdit() } }
    }

    override suspend fun revert(context: FitEditorUndoRedoContext) {
        IxlavikContext.fits.modifyAndSave { with(context) { revertEdit() } }
    }
}

/**
 * The undo/redo history of one fit editor. The calls return at once: the work runs in
 * [coroutineScope], one action after another in call order; join the returned job to wait for it.
 */
class FitEditorUndoRedoQueue(
    private val coroutineScope: CoroutineScope,
    private val context: FitEditorUndoRedoContext = FitEditorUndoRedoContext(),
) {

    private val actions = mutableStateListOf<FitEditorUndoRedoAction>()
    private var nextIndex by mutableIntStateOf(0)
    private val mutex = Mutex()

    /**
     * Whether there is an action to undo (snapshot state).
     */
    val canUndo: Boolean
        get() = nextIndex > 0

    /**
     * Whether there is an undone action to redo (snapshot state).
     */
    val canRedo: Boolean
        get() = nextIndex < actions.size

    // An action that fails is reported and left out of the history
    private fun serially(block: suspend () -> Unit): Job = coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
        mutex.withLock {
            try {
                block()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                e.printStackTrace()
            }
        }
    }

    /**
     * Performs the action and appends it to the history, dropping the undone actions.
     */
    fun performAndAppend(action: FitEditorUndoRedoAction): Job = serially {
        action.perform(context)
        while (actions.size > nextIndex) actions.removeAt(actions.lastIndex)
        actions.add(action)
        nextIndex = actions.size
    }

    /**
     * Reverts the last performed action, if any.
     */
    fun undo(): Job = serially {
        if (canUndo) {
            actions[nextIndex - 1].revert(context)
            nextIndex--
        }
    }

    /**
     * Performs again the last undone action, if any.
     */
    fun redo(): Job = serially {
        if (canRedo) {
            actions[nextIndex].perform(context)
            nextIndex++
        }
    }
}
