package ixlavik

import java.io.File

/** The folder of the kept files: the system property `ixlavik.home`, by default `~/.ixlavik`. */
val ixlavikHome: File
    get() = File(System.getProperty("ixlavik.home") ?: File(System.getProperty("user.home"), ".ixlavik").path)
