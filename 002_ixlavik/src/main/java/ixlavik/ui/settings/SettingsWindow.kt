/*
 * Shows the settings window, while the window manager marks it open, with one radio button per
 * ColorThemeStyle entry. Its window state is tied to the "settings" window entry in the settings,
 * with the platform's default position and the theme's default size supplied as lambdas.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.WindowPosition
import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.IxlavikTheme

/** The settings window, where the colour theme is chosen. */
@Composable
fun SettingsWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    if (!windowManager.settingsWindowOpen) return
    val settings = IxlavikContext.settings
    val state = rememberWindowStateAndUpdateSettings(
        settings.windowSettings("settings"),
        { WindowPosition.PlatformDefault },
        { IxlavikTheme.sizes.settingsWindowDefaultSize },
    )
    IxlavikWindow(onCloseRequest = windowManager::closeSettingsWindow, state = state, title = "Settings") {
        Column(Modifier.padding(IxlavikTheme.spacing.edgeMargins)) {
            Text("Colour theme", style = MaterialTheme.typography.h6)
            for (style in ColorThemeStyle.entries) Row(verticalAlignment = Alignment.CenterVertically) {
                // The checked state is read from the settings, and a click writes the style
                // straight back to them, so the buttons follow the stored value.
                RadioButton(settings.colorThemeStyle == style, { settings.colorThemeStyle = style })
                Text(style.name)
            }
        }
    }
}
