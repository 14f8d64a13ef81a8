/*
 * Keeps, as snapshot state, which windows besides the main one are open. The window composables
 * read this state through the composition local that main provides. Each open or close call only
 * changes a field, and recomposition shows or hides the window.
 * rememberWindowStateAndUpdateSettings restores a window's kept bounds from WindowSettings and
 * writes later moves and resizes back. IxlavikWindow wraps every window in the common icon, theme
 * and dialogs.
 */
package ixlavik

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.generated.resources.Res
import ixlavik.generated.resources.window_icon
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.ProvideStandardDialogs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.compose.resources.painterResource

/** The window manager of the application. */
val LocalIxlavikWindowManager = staticCompositionLocalOf<IxlavikWindowManager> { error("No window manager") }

/** Whether a window whose bounds are kept in the settings is open. */
sealed interface SimpleSavedWindowState {
    /**
     * Carries the window settings so the bounds are read and saved under one name. window stays
     * null until something assigns it, and while it is null a second open call raises nothing.
     */
    class Open(val windowSettings: WindowSettings) : SimpleSavedWindowState {
        var window: ComposeWindow? = null
    }

    data object Closed : SimpleSavedWindowState
}

/** Opens and closes the windows other than the main one (snapshot state). */
class IxlavikWindowManager(private val settings: IxlavikSettings) {

    /** A fit shown in a window of its own. */
    class FitWindow(val fitHandle: FitHandle, val fittingRules: TournamentRules.FittingRules?) {
        /**
         * While null, openFitInSecondaryWindow finds the entry but has no window to raise, and
         * leaves the list unchanged.
         */
        var window: ComposeWindow? = null
    }

    /**
     * main composes one window per entry, in list order, so removing an entry closes that window.
     */
    val fitWindows = mutableStateListOf<FitWindow>()
    var doctrinesWindowState: SimpleSavedWindowState by mutableStateOf(SimpleSavedWindowState.Closed)
    /**
     * Also serves as the open flag: showItemInfoWindow sets it and closeItemInfoWindow clears it.
     * Showing a second item replaces the first.
     */
    var itemInfoItem: EveItem<*>? by mutableStateOf(null)
    var marketTreeWindowOpen by mutableStateOf(false)
    var damageGraphFit: Fit? by mutableStateOf(null)
    /**
     * Closing clears only this flag; damageGraphFit keeps the last fit.
     */
    var damageGraphWindowOpen by mutableStateOf(false)
    var settingsWindowOpen by mutableStateOf(false)

    /** The fit selected in the main window. */
    var currentFit: Fit? by mutableStateOf(null)

    /**
     * Keeps at most one window per FitHandle, compared by equals. A repeated request raises the
     * existing window and ignores the new fittingRules.
     */
    fun openFitInSecondaryWindow(fitHandle: FitHandle, fittingRules: TournamentRules.FittingRules? = null) {
        val open = fitWindows.firstOrNull { it.fitHandle == fitHandle }
        if (open != null) open.window?.toFront() else fitWindows += FitWindow(fitHandle, fittingRules)
    }

    fun openDoctrinesWindow() {
        val state = doctrinesWindowState
        // Keeps the same Open object when already open, so its window reference is not lost.
        if (state is SimpleSavedWindowState.Open) state.window?.toFront()
        else doctrinesWindowState = SimpleSavedWindowState.Open(settings.windowSettings("doctrines"))
    }

    fun closeDoctrinesWindow() { doctrinesWindowState = SimpleSavedWindowState.Closed }
    fun showItemInfoWindow(item: EveItem<*>) { itemInfoItem = item }
    fun closeItemInfoWindow() { itemInfoItem = null }
    fun openMarketTreeWindow() { marketTreeWindowOpen = true }
    fun closeMarketTreeWindow() { marketTreeWindowOpen = false }
    fun openDamageGraphWindow(fit: Fit?) { damageGraphFit = fit; damageGraphWindowOpen = true }
    fun closeDamageGraphWindow() { damageGraphWindowOpen = false }
    fun openSettingsWindow() { settingsWindowOpen = true }
    fun closeSettingsWindow() { settingsWindowOpen = false }
}

/** A window state starting at (and keeping) the bounds in [windowSettings], else the defaults. */
@Composable
fun rememberWindowStateAndUpdateSettings(
    windowSettings: WindowSettings,
    defaultPosition: () -> WindowPosition,
    defaultSize: () -> DpSize,
): WindowState {
    // Keyed on the name alone, so the kept bounds are read once per name. A kept bounds list
    // always has four values, so indexes 0 to 3 are in range.
    val state = remember(windowSettings.name) {
        val bounds = windowSettings.bounds
        WindowState(
            position = bounds?.let { WindowPosition(it[0].dp, it[1].dp) } ?: defaultPosition(),
            size = bounds?.let { DpSize(it[2].dp, it[3].dp) } ?: defaultSize(),
        )
    }
    // Runs once per state. The first block ends, by size change or after 3 s, before saving
    // starts, so the shrunken first frame is never saved over the kept size.
    LaunchedEffect(state) {
        // A new window can come out smaller by a guessed frame (X11): set the kept size again once shown
        windowSettings.bounds?.let { DpSize(it[2].dp, it[3].dp) }?.let { size ->
            withTimeoutOrNull(3000) { snapshotFlow { state.size }.first { it != size } }
            // Also runs after a timeout; the size then already equals the kept one.
            state.size = size
        }
        // collectLatest cancels a pending save when another move or resize comes within 500 ms, so
        // a drag writes the file only after it settles.
        snapshotFlow { state.position to state.size }.collectLatest { (position, size) ->
            delay(500)
            // An unspecified position or size is not saved, and the earlier bounds stay.
            if (position.isSpecified && size.isSpecified)
                windowSettings.saveBounds(position.x.value, position.y.value, size.width.value, size.height.value)
        }
    }
    return state
}

/** A window of the program, with its icon, theme and standard dialogs. */
@Composable
fun IxlavikWindow(
    onCloseRequest: () -> Unit,
    state: WindowState,
    title: String,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    Window(onCloseRequest = onCloseRequest, state = state, title = title, icon = painterResource(Res.drawable.window_icon)) {
        // Names the FrameWindowScope receiver so content is invoked on it explicitly inside the
        // nested theme and dialog lambdas.
        val scope = this
        IxlavikTheme {
            ProvideStandardDialogs {
                Surface(Modifier.fillMaxSize()) { scope.content() }
            }
        }
    }
}
