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

/** An action of a [FitEditorUndoRedoQueue]: a [FitEditingAction] or an [ixlavik.utils.PlainUndoRedoAction]. */
interface FitEditorUndoRedoAction {
    /** Performs (or re-performs) the action. */
    suspend fun perform(context: FitEditorUndoRedoContext)

    /** Undoes the action. */
    suspend fun revert(context: FitEditorUndoRedoContext)
}

/** What the actions of one fit editor's queue are performed in. */
class FitEditorUndoRedoContext

/** An edit of the engine's fits; it keeps indices and types, not engine items, which undo/redo replace. */
abstract class FitEditingAction : FitEditorUndoRedoAction {
    /** Makes the edit. */
    context(FitEditorUndoRedoContext)
    abstract fun FittingEngine.ModificationScope.performEdit()

    /** Undoes the edit. */
    context(FitEditorUndoRedoContext)
    abstract fun FittingEngine.ModificationScope.revertEdit()

    override suspend fun perform(context: FitEditorUndoRedoContext) = IxlavikContext.fits.modifyAndSave { with(context) { performEdit() } }

    override suspend fun revert(context: FitEditorUndoRedoContext) = IxlavikContext.fits.modifyAndSave { with(context) { revertEdit() } }
}

/** The undo/redo history of one fit editor; the returned jobs run in [coroutineScope], in call order. */
class FitEditorUndoRedoQueue(private val coroutineScope: CoroutineScope) {
    private val context = FitEditorUndoRedoContext()
    private val actions = mutableStateListOf<FitEditorUndoRedoAction>()
    private var nextIndex by mutableIntStateOf(0)
    private val mutex = Mutex()

    /** Whether there is an action to undo (snapshot state). */
    val canUndo get() = nextIndex > 0

    /** Whether there is an undone action to redo (snapshot state). */
    val canRedo get() = nextIndex < actions.size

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

    /** Performs the action and appends it to the history, dropping the undone actions. */
    fun performAndAppend(action: FitEditorUndoRedoAction): Job = serially {
        action.perform(context)
        while (actions.size > nextIndex) actions.removeAt(actions.lastIndex)
        actions.add(action)
        nextIndex = actions.size
    }

    /** Reverts the last performed action, if any. */
    fun undo(): Job = serially {
        if (canUndo) {
            actions[nextIndex - 1].revert(context)
            nextIndex--
        }
    }

    /** Performs again the last undone action, if any. */
    fun redo(): Job = serially {
        if (canRedo) {
            actions[nextIndex].perform(context)
            nextIndex++
        }
    }
}
