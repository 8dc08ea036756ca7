package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Paths
import java.util.concurrent.RecursiveAction

/** Where a block lies locally: the file holding it and the block within that file. */
data class LocalChunk(val file: File, val chunk: Chunk)

/** Indexes the blocks of all local directories by hash. */
fun createLocalBlockMaps(localDirs: Map<String, DirBlockMap>): Map<String, LocalChunk> {
  val result = HashMap<String, LocalChunk>()
  for ((dir, blockMap) in localDirs) {
    for (fileInfo in blockMap.fileInfos) {
      for (chunk in fileInfo.chunks) {
        result.putIfAbsent(chunk.hash, LocalChunk(File(dir, fileInfo.name), chunk))
      }
    }
  }
  return result
}

/** The blocks of [file] that no local directory holds, so they have to be downloaded. */
fun findRemoteChunks(remoteMap: DirBlockMap, file: FileInfo, localMaps: Map<String, LocalChunk>): List<Chunk> =
  file.chunks.filter { it.hash !in localMaps }

private fun writeAt(output: File, offset: Long, bytes: ByteArray, length: Int = bytes.size) {
  RandomAccessFile(output, "rw").use {
    it.seek(offset)
    it.write(bytes, 0, length)
  }
}

/** Creates the output file of [fileInfo] with its final size. */
class CreateFileTask(private val fileInfo: FileInfo, private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    val file = Paths.get(outputPath, fileInfo.name).toFile()
    file.parentFile?.mkdirs()
    RandomAccessFile(file, "rw").use { it.setLength(fileInfo.size) }
  }
}

/** Downloads the [missing] blocks of [fileInfo] (stored compressed under their hash) and writes them in place. */
class NetFileTask(private val fileInfo: FileInfo,
                  private val missing: List<Chunk>,
                  private val remoteChunks: Map<String, Chunk>,
                  private val releaseGetter: ReleaseGetter,
                  private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    val output = Paths.get(outputPath, fileInfo.name).toFile()
    for (chunk in missing) {
      val stored = remoteChunks[chunk.hash] ?: throw RuntimeException("Release has no block ${chunk.hash} of ${fileInfo.name}")
      val packed = releaseGetter.get(chunk.hash)
      if (packed.size != stored.size) throw RuntimeException("Block ${chunk.hash} has a wrong size")
      val bytes = ByteArray(chunk.size)
      decompress(packed, bytes)
      writeAt(output, chunk.offset, bytes)
    }
  }
}

/** Copies the blocks of [fileInfo] that local directories hold into the output file. */
class CopyChunksFromFileTask(private val localDirs: Map<String, DirBlockMap>,
                             private val remoteMap: DirBlockMap,
                             private val localMaps: Map<String, LocalChunk>,
                             private val fileInfo: FileInfo,
                             private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    val output = Paths.get(outputPath, fileInfo.name).toFile()
    val buffer = ByteArray(BLOCK_SIZE)
    for (chunk in fileInfo.chunks) {
      val local = localMaps[chunk.hash] ?: continue
      RandomAccessFile(local.file, "r").use {
        it.seek(local.chunk.offset)
        it.readFully(buffer, 0, local.chunk.size)
      }
      writeAt(output, chunk.offset, buffer, chunk.size)
    }
  }
}
