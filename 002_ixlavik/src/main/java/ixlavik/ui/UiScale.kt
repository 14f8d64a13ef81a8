package ixlavik.ui

/** The factor of the default window sizes: the system property `ixlavik.uiScale`, else 1. */
val applicationUiScale: Float = System.getProperty("ixlavik.uiScale")?.toFloatOrNull() ?: 1f
