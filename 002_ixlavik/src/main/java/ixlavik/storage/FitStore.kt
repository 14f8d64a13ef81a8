package ixlavik.storage

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** The (fit id, fit) pairs kept in [file], in saved order. */
@Suppress("UNCHECKED_CAST")
fun readStoredFits(file: File): List<Pair<Int, StoredFit>> =
    if (!file.exists()) emptyList()
    else ObjectInputStream(file.inputStream().buffered()).use { it.readObject() as List<Pair<Int, StoredFit>> }

fun writeStoredFits(file: File, fits: List<Pair<Int, StoredFit>>) {
    file.parentFile.mkdirs()
    ObjectOutputStream(file.outputStream().buffered()).use { it.writeObject(ArrayList(fits)) }
}
