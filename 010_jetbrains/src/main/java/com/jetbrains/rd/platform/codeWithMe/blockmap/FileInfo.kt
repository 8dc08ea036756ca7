package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/** A file of a block map: its name relative to the directory, its size and its blocks in order. */
@Serializable
data class FileInfo(val name: String, val size: Long, val chunks: List<Chunk>)

/**
 * A block: its content hash, where it starts and how long it is. In a file's block list [offset] and [size] are
 * its place in the file; in a release's chunk list [size] is the length of the stored (compressed) block.
 */
@Serializable
data class Chunk(val hash: String, val offset: Long, val size: Int)
