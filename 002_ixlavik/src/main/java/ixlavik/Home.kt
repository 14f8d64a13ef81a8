package ixlavik

import java.io.File

/**
 * The folder where the program keeps its files: the system property `ixlavik.home`, by default
 * `~/.ixlavik`. Read on each use, so tests may set the property before starting.
 */
val ixlavikHome: File
    get() = File(System.getProperty("ixlavik.home") ?: File(System.getProperty("user.home"), ".ixlavik").path)
