package ixlavik

import ixlavik.storage.StoredFit

/** A saved fit; its values follow the saved fit (snapshot state). */
interface FitHandle {
    val fitId: Int
    val name: String
    val shipTypeId: Int
    val storedFit: StoredFit
}
