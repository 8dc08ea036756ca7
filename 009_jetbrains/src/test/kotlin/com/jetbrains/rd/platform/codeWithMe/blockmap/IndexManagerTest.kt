/*
 * Tests IndexManager's per-directory chunk indexes, which are stored in a separate directory.
 * Registering a directory builds and saves an index, and a second manager on the same storage
 * reads it back. A later modification time on a file makes get throw, while getAllIndexes rebuilds
 * the stale index.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class IndexManagerTest {
  @Test
  fun `registered index is stored and read back, and dropped once a file changes`() {
    val dir = Files.createTempDirectory("dir")
    val file = dir.resolve("a.bin")
    Files.write(file, ByteArray(70_000) { it.toByte() })
    val storage = Files.createTempDirectory("indexes").toString()
    val manager = IndexManager(storage)

    val map = manager.register(dir.toString())
    // The 70,000 bytes split into one full chunk of 65,536 bytes and a remainder of 70,000 −
    // 65,536 = 4,464.
    assertEquals(listOf(65_536, 4_464), map.fileInfos.single().chunks.map { it.size })
    assertEquals(mapOf(dir.toString() to map), IndexManager(storage).getAllIndexes())

    // Moving the modification time one minute ahead marks the file as changed since it was
    // indexed.
    Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 60_000))
    assertFailsWith<RuntimeException> { manager.get(dir.toString()) }
  }

  @Test
  fun `listing all indexes rebuilds a stale one instead of failing`() {
    val dir = Files.createTempDirectory("dir")
    val file = dir.resolve("a.bin")
    Files.write(file, ByteArray(10))
    val manager = IndexManager(Files.createTempDirectory("indexes").toString())
    manager.register(dir.toString())

    Files.write(file, ByteArray(20))
    Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 60_000))
    // The rebuilt index sees the new 20-byte content as a single chunk.
    assertEquals(listOf(20), manager.getAllIndexes().getValue(dir.toString()).fileInfos.single().chunks.map { it.size })
  }
}
