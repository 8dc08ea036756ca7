/*
 * Checks that a new directory tree can be rebuilt from the blocks of an older local copy plus
 * blocks downloaded from a release folder. The test builds block maps of both trees and finds the
 * missing blocks. It writes each missing block deflated under its hash into a folder read through
 * a file URI. It then runs the create, download and copy tasks in that order on a fork-join pool
 * and compares the output with the new tree byte for byte.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.util.concurrent.ForkJoinPool
import java.util.zip.Deflater
import kotlin.io.path.createTempDirectory
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class BlockMapMergeTest {
  /**
   * Equal seeds give equal blocks, so the same hash shows up in different files and trees.
   */
  private fun block(seed: Int) = Random(seed).nextBytes(BLOCK_SIZE)

  private fun deflate(bytes: ByteArray): ByteArray {
    val deflater = Deflater().apply { setInput(bytes); finish() }
    // Random data does not shrink under deflate, so the output gets 64 bytes of headroom for the
    // single deflate call.
    val out = ByteArray(bytes.size + 64)
    return out.copyOf(deflater.deflate(out)).also { deflater.end() }
  }

  @Test
  fun `a new version is rebuilt from local blocks plus downloaded ones`() {
    val root = createTempDirectory("blockmap").toFile()
    val old = File(root, "old").apply { mkdirs() }
    File(old, "a.bin").writeBytes(block(1) + block(2))
    val new = File(root, "new").apply { mkdirs() }
    File(new, "a.bin").writeBytes(block(1) + block(3) + "tail".toByteArray())
    File(new, "sub").mkdirs()
    File(new, "sub/b.bin").writeBytes(block(2))

    val localDirs = mapOf(old.path to createDirBlockMap(old.path))
    val remoteMap = createDirBlockMap(new.path)
    val localMaps = createLocalBlockMaps(localDirs)
    val missing = remoteMap.fileInfos.associateWith { findRemoteChunks(remoteMap, it, localMaps) }
    assertEquals(2, missing.values.sumOf { it.size }) // block 3 and the tail

    // the release stores each block compressed under its hash
    val release = File(root, "release/v1").apply { mkdirs() }
    val remoteChunks = missing.values.flatten().associate { chunk ->
      val fileInfo = missing.entries.first { chunk in it.value }.key
      val raw = File(new, fileInfo.name).readBytes().copyOfRange(chunk.offset.toInt(), chunk.offset.toInt() + chunk.size)
      val packed = deflate(raw).also { File(release, chunk.hash).writeBytes(it) }
      // In the release chunk list the size is that of the stored deflated block, which NetFileTask
      // compares with the downloaded length.
      chunk.hash to Chunk(chunk.hash, 0, packed.size)
    }
    val releaseGetter = ReleaseGetter(DesiredVersion(File(root, "release").toURI().toString(), "v1"))

    val out = File(root, "out").path
    val pool = ForkJoinPool(2)
    // Every output file must exist at its full size before any task writes into it at an offset.
    remoteMap.fileInfos.forEach { pool.invoke(CreateFileTask(it, out)) }
    missing.filterValues { it.isNotEmpty() }.forEach { (file, chunks) -> pool.invoke(NetFileTask(file, chunks, remoteChunks, releaseGetter, out)) }
    // Runs last and fills the blocks found locally, for example block 1 of a.bin from old/a.bin
    // and block 2 of sub/b.bin from old/a.bin at offset 65536.
    remoteMap.fileInfos.forEach { pool.invoke(CopyChunksFromFileTask(localDirs, remoteMap, localMaps, it, out)) }

    for (name in listOf("a.bin", "sub/b.bin")) {
      assertContentEquals(File(new, name).readBytes(), File(out, name).readBytes(), name)
    }
    root.deleteRecursively()
  }
}
