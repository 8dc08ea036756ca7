/*
 * Builds, saves and loads a DirBlockMap for each directory. Each one lives under storagePath in a
 * subfolder named by getPathHash of the directory, as a ProtoBuf-encoded index.txt next to a
 * dir_info.txt that holds the directory path as text. register returns a fresh stored map, or
 * builds and writes a new one, while get only reads and throws when no fresh index exists. Both
 * check freshness by comparing modification times, and that check can delete the index file.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class IndexManager(private val storagePath: String) {
    /**
     * Creating the storage root here means getAllIndexes can list it even before any register
     * call.
     */
    init {
        val storage = Paths.get(storagePath)
        if (storage.notExists()) {
            storage.createDirectories()
        }
    }

    fun register(dirs: List<String>): Map<String, DirBlockMap> = dirs.associateWith { dir ->
       register(dir)
    }

    fun register(dir: String): DirBlockMap {
        // The freshness check here has already deleted a stale index, so the code below rebuilds
        // it.
        if (isBlockMapExists(dir)) return get(dir)
        if (Paths.get(dir).notExists()) {
            throw RuntimeException("Given path $dir does not exists")
        }

        val dirBlockMap = createDirBlockMap(dir)
        val pathToIndex = getPathToIndex(dir)

        if (!pathToIndex.parent.exists()) {
            pathToIndex.parent.createDirectories()
        }
        if (pathToIndex.notExists()) {
            pathToIndex.createFile()
        }
        pathToIndex.outputStream().buffered().use {
            it.write(ProtoBuf.encodeToByteArray(dirBlockMap))
        }

        // getAllIndexes reads this file to map a storage subfolder back to its source directory,
        // since the folder name is only the getPathHash key.
        val pathToDirInfo = pathToIndex.parent.resolve("dir_info.txt")
        if (pathToDirInfo.notExists()) {
            pathToDirInfo.createFile()
        }
        pathToDirInfo.outputStream().use {
            it.write(dir.encodeToByteArray())
        }

        return dirBlockMap
    }

    fun get(dir: String): DirBlockMap {
        if (!isBlockMapExists(dir)) {
            throw RuntimeException("No index build for dir $dir")
        }
        val pathToIndex = getPathToIndex(dir)
        val read = pathToIndex.toFile().inputStream().use { it.readAllBytes() }
        return ProtoBuf.decodeFromByteArray(read)
    }

    fun getAllIndexes(): Map<String, DirBlockMap> {
        val pathsToIndexes = File(storagePath).list()

        // If list() returns null because storagePath cannot be listed, the !! throws.
        return pathsToIndexes?.map { path ->
            val dirInfo = File(File(storagePath, path), "dir_info.txt").inputStream().use { it.readAllBytes() }.toString(StandardCharsets.UTF_8)
            // Going through register rather than get rebuilds stale indexes, and throws when the
            // recorded directory no longer exists.
            dirInfo to register(dirInfo)
        }!!.toMap()
    }

    // An index is stale (and gets deleted) once any file under dir was modified after it.
    private fun isBlockMapExists(dir: String): Boolean {
        val indexPath = getPathToIndex(dir)
        if (!indexPath.exists()) return false

        val indexLastChange = indexPath.getLastModifiedTime()
        // walkTopDown also yields dir itself, so its own timestamp counts, and the lazy sequence
        // lets any stop at the first newer file.
        val filesLastChange = File(dir).walkTopDown().map { it.toPath().getLastModifiedTime() }

        if (filesLastChange.any { it > indexLastChange }) {
            indexPath.deleteExisting()
            return false
        }
        return true
    }

    private fun getPathToIndex(dir: String): Path {
        val pathHash = getPathHash(dir)
        return Paths.get(storagePath, pathHash).resolve("index.txt")
    }
}
