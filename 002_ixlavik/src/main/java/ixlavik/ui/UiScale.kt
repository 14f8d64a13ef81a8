package ixlavik.ui

import ixlavik.IxlavikContext

/**
 * The factor that scales the default window sizes, read once: the system property
 * `ixlavik.uiScale`, else the `uiScale` setting, else 1.
 */
val applicationUiScale: Float =
    System.getProperty("ixlavik.uiScale")?.toFloatOrNull() ?: IxlavikContext.settings.uiScale ?: 1f
