package ixlavik.storage

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Reads the fits kept in [file] as (fit id, fit) pairs, in saved order; none if it does not exist.
 */
fun readStoredFits(file: File): List<Pair<Int, StoredFit>> {
    if (!file.exists()) return emptyList()
    return ObjectInputStream(file.inputStream().buffered()).use {
        @Suppress("UNCHECKED_CAST")
        it.readObject() as List<Pair<Int, StoredFit>>
    }
}

/**
 * Writes [fits] to [file], through a temporary file so that a failed write keeps the old one.
 */
fun writeStoredFits(file: File, fits: List<Pair<Int, StoredFit>>) {
    file.parentFile.mkdirs()
    val temp = File(file.parentFile, file.name + ".tmp")
    ObjectOutputStream(temp.outputStream().buffered()).use { it.writeObject(ArrayList(fits)) }
    if (!temp.renameTo(file)) {
        temp.copyTo(file, overwrite = true)
        temp.delete()
    }
}
