/*
 * Shows a window for doctrines by reusing the tournament window content with a fixed descriptor
 * whose rules pair doctrine composition rules with fitting rules that accept everything. The
 * window renders only while the manager's saved state is open. The extension functions recognise
 * doctrine tournaments by comparing their rules against that same shared rules instance.
 */
package ixlavik.tournaments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.WindowPosition
import ixlavik.LocalIxlavikWindowManager
import ixlavik.SimpleSavedWindowState
import ixlavik.IxlavikWindow
import ixlavik.IxlavikWindowManager
import ixlavik.generated.resources.Res
import ixlavik.generated.resources.doctrine
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tournaments.TournamentWindowContent

/**
 * Single shared instance: isDoctrines compares rules with ==, so a tournament counts as doctrines
 * only when its rules equal this value.
 */
private val DoctrineRules: TournamentRules = TournamentRules(
    compositionRules = DoctrineCompositionRules,
    fittingRules = EverythingIsAllowed,
)

@Composable
fun DoctrinesWindow() {

    val windowManager: IxlavikWindowManager =
        LocalIxlavikWindowManager.current

    // Any state other than Open, null included, makes the composable return early, so no window is
    // shown.
    val state = windowManager.doctrinesWindowState as? SimpleSavedWindowState.Open ?: return

    val windowState = rememberWindowStateAndUpdateSettings(
        state.windowSettings,
        { WindowPosition.PlatformDefault },
        { IxlavikTheme.sizes.doctrinesWindowDefaultSize },
    )

    IxlavikWindow(
        onCloseRequest = windowManager::closeDoctrinesWindow,
        state = windowState,
        title = "Doctrines",
    ) {
        TournamentWindowContent(
            tournamentDescriptor = DoctrinesTournamentDescriptor,
        )
        // Let the saved window state know which window it belongs to
        LaunchedEffect(state, window) {
            state.window = window
        }
    }
}

private val DoctrinesTournamentDescriptor = TournamentDescriptor(
    id = "doctrines",
    theme = "Doctrines",
    name = "Doctrines",
    image = Res.drawable.doctrine,
    tableOptions = null,
    tournamentRulesProvider = { DoctrineRules },
    fittingTheme = "Doctrines",
)

fun Tournament.isDoctrines(): Boolean =
    rules == DoctrineRules

fun Composition.isDoctrine(): Boolean =
    tournament.isDoctrines()
