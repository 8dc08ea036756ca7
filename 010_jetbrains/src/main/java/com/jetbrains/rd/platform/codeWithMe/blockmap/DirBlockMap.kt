package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.Serializable

/** Block map of a directory: every regular file under it, cut into blocks with their hashes. */
@Serializable
data class DirBlockMap(val fileInfos: List<FileInfo>)

/** Length of the blocks files are cut into; the last block of a file may be shorter. */
const val BLOCK_SIZE = 64 * 1024

/** Builds the block map of [dir]; file names are relative to it and use '/' as separator. */
fun createDirBlockMap(dir: String): DirBlockMap {
  val root = File(dir)
  val files = root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.map { file ->
    val chunks = mutableListOf<Chunk>()
    file.inputStream().buffered().use { input ->
      val buffer = ByteArray(BLOCK_SIZE)
      var offset = 0L
      while (true) {
        val read = input.readNBytes(buffer, 0, BLOCK_SIZE)
        if (read <= 0) break
        chunks.add(Chunk(hashOf(buffer, read), offset, read))
        offset += read
      }
    }
    FileInfo(file.relativeTo(root).invariantSeparatorsPath, file.length(), chunks)
  }
  return DirBlockMap(files.toList())
}

/** Name of the index folder of [dir]: the hash of its absolute normalized path. */
fun getPathHash(dir: String): String =
  hashOf(File(dir).absoluteFile.normalize().path.toByteArray(Charsets.UTF_8))

private fun hashOf(bytes: ByteArray, length: Int = bytes.size): String {
  val digest = MessageDigest.getInstance("SHA-256")
  digest.update(bytes, 0, length)
  return Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest())
}
