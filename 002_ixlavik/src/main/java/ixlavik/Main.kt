/*
 * Starts the program. Loading finishes, blocking, before any window is composed. One window
 * manager, handed to every window through a composition local, then decides which of the other
 * windows appear next to the main one.
 */
package ixlavik

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.window.application
import ixlavik.tournaments.DoctrinesWindow
import ixlavik.ui.graphs.DamageGraphWindow
import ixlavik.ui.iteminfo.ItemInfoWindow
import ixlavik.ui.mainwindow.FitWindow
import ixlavik.ui.mainwindow.MainWindow
import ixlavik.ui.market.MarketTreeWindow
import ixlavik.ui.settings.SettingsWindow
import kotlinx.coroutines.runBlocking

/** Loads the data and saved fits, then shows the main window and the others the user opens. */
fun main() {
    // Blocking here makes the lateinit fields of IxlavikContext set before any window code can
    // read them.
    runBlocking { IxlavikContext.init() }
    application {
        val windowManager = remember { IxlavikWindowManager(IxlavikContext.settings) }
        CompositionLocalProvider(LocalIxlavikWindowManager provides windowManager) {
            MainWindow(onCloseRequest = ::exitApplication)
            // key ties each window's composition to its FitWindow object, so closing one fit
            // window does not move another's state.
            for (fitWindow in windowManager.fitWindows) key(fitWindow) { FitWindow(fitWindow) }
            SettingsWindow()
            DoctrinesWindow()
            ItemInfoWindow()
            MarketTreeWindow()
            DamageGraphWindow()
        }
    }
}
