/*
 * Keeps a DirBlockMap index for each registered directory under a storage root, one subdirectory
 * per directory, named from getPathHash. Each subdirectory holds the protobuf-encoded map and a
 * sibling file holding the directory's path as text. register reuses a stored map only while it is
 * newer than everything under the directory, and otherwise rebuilds and rewrites it. get only
 * decodes a stored map, and getAllIndexes reads the recorded paths back and registers each one
 * again. File names and error messages come from a companion string table that is decoded on first
 * use and then cached.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

class IndexManager(private val storagePath: String) {

    /**
     * Creating the root here lets getAllIndexes list it even before anything has been registered.
     */
    init {
        val path = Paths.get(storagePath)
        if (Files.notExists(path)) {
            Files.createDirectories(path)
        }
    }

    /**
     * isBlockMapExists may delete a stale index file as a side effect, so the rebuild below starts
     * with no index file for this hash.
     */
    fun register(dir: String): DirBlockMap {
        // Check whether BlockMap for this directory exists
        if (isBlockMapExists(dir)) {
            return get(dir)
        }

        val dirPath = Paths.get(dir)
        if (Files.notExists(dirPath)) {
            // Fails only when the directory itself is missing, and the message embeds the given
            // path.
            throw RuntimeException(
                decryptString(943048650 - 11582, 943048650 - 15445, 95005619642133L.toInt()) + dir +
                    decryptString(943048650 - 11579, 943048650 - 17323, 95005619642133L.toInt())
            )
        }

        val indexes = createDirBlockMap(dir)
        val pathToIndex = getPathToIndex(dir)

        // The parent is the per-hash subdirectory, which is created on the first registration of
        // this path.
        if (!Files.exists(pathToIndex.parent)) {
            Files.createDirectories(pathToIndex.parent)
        }

        if (Files.notExists(pathToIndex)) {
            Files.createFile(pathToIndex)
        }

        // newOutputStream truncates by default, so a rebuilt map fully replaces the old bytes.
        Files.newOutputStream(pathToIndex).buffered().use {
            it.write(ProtoBuf.encodeToByteArray(indexes))
        }

        val dirKeyPath = pathToIndex.resolveSibling(
            decryptString(943048650 - 11589, -943048650 - -7457, 95005619642133L.toInt())
        )
        if (Files.notExists(dirKeyPath)) {
            Files.createFile(dirKeyPath)
        }
        // Writes the path as UTF-8, which decodeToString in getAllIndexes reads back, so a hash
        // directory can be mapped back to its source path.
        Files.newOutputStream(dirKeyPath).use {
            it.write(dir.encodeToByteArray())
        }

        return indexes
    }

    /**
     * associateWith keeps one entry per distinct path, so a path listed twice is registered twice
     * but appears once.
     */
    fun register(dirs: List<String>): Map<String, DirBlockMap> =
        dirs.associateWith { register(it) }

    /**
     * Does not rebuild anything: after the directory changes, the freshness check deletes the
     * stale file and this throws instead.
     */
    fun get(dir: String): DirBlockMap {
        if (!isBlockMapExists(dir)) {
            throw RuntimeException(
                decryptString(2010744870 - 15200, 2010744870 - 3148, 137187561113929L.toInt()) + dir
            )
        }

        val blockMapPath = getPathToIndex(dir)

        val bytes = blockMapPath.toFile().inputStream().use { it.readAllBytes() }
        return ProtoBuf.decodeFromByteArray<DirBlockMap>(bytes)
    }

    /**
     * Every entry of the root is treated as a hash directory with a path file, and register
     * rebuilds any whose directory changed since.
     */
    fun getAllIndexes(): Map<String, DirBlockMap> =
        File(storagePath).list()!!.map { dir ->
            // Each index directory keeps the original directory path in its key file
            val keyFile = File(
                File(storagePath, dir),
                decryptString(943048650 - 11589, -943048650 - -7457, 95005619642133L.toInt())
            )
            val keyBytes = keyFile.inputStream().use {
                it.readAllBytes()
            }
            val key = keyBytes.decodeToString()

            key to register(key)
        }.toMap()

    /**
     * walkTopDown includes the directory itself. For example, an index file stamped 100 and a file
     * stamped 105 mean the index is deleted. Equal times count as fresh.
     */
    private fun isBlockMapExists(dir: String): Boolean {
        val blockMapPath = getPathToIndex(dir)

        if (!Files.exists(blockMapPath)) return false

        val blockMapLastModificationTime = Files.getLastModifiedTime(blockMapPath)
        val dirHasModificationsAfterBlockMap = File(dir)
            .walkTopDown()
            .map { Files.getLastModifiedTime(it.toPath()) }
            .any { it > blockMapLastModificationTime }

        if (dirHasModificationsAfterBlockMap) {
            Files.delete(blockMapPath)
            return false
        }

        return true
    }

    /**
     * Result is storagePath/hash/<table name>, so paths with equal hashes share one index.
     */
    private fun getPathToIndex(dir: String): Path {
        val hash = getPathHash(dir)

        return Paths.get(storagePath, hash).resolve(
            decryptString(-2061811306, 2061812914, 132042412721171L.toInt())
        )
    }

    private companion object {
        // Per-position masks used when unpacking the encoded string table
        private val SEGMENT_MASK = intArrayOf(92, 66, 120, 95, 65, 44, 1)

        // Substitution table selected by the first character of an encoded string
        private val SHIFT_TABLE = intArrayOf(
            194, 27, 192, 37, 234, 205, 169, 107, 0, 173,
            99, 33, 64, 216, 151, 255, 245, 186, 141, 82,
            103, 233, 122, 189, 177, 238, 118, 147, 164, 249,
            150, 87, 222, 89, 85, 185, 120, 7, 201, 101,
            19, 25, 2, 44, 73, 43, 57, 63, 220, 138,
            95, 8, 146, 206, 219, 168, 191, 248, 21, 46,
            52, 253, 109, 160, 154, 166, 49, 124, 16, 218,
            60, 172, 179, 18, 112, 12, 162, 42, 224, 45,
            251, 113, 39, 170, 29, 61, 74, 231, 92, 9,
            127, 140, 128, 156, 56, 76, 48, 4, 165, 126,
            70, 55, 13, 96, 71, 199, 81, 214, 221, 54,
            232, 114, 104, 203, 239, 223, 182, 204, 105, 200,
            176, 229, 143, 174, 62, 152, 28, 110, 47, 24,
            167, 69, 244, 246, 159, 242, 14, 10, 130, 100,
            235, 78, 149, 115, 210, 80, 243, 215, 241, 116,
            35, 129, 83, 137, 163, 240, 184, 68, 237, 197,
            93, 102, 90, 121, 195, 65, 23, 134, 119, 75,
            144, 97, 198, 117, 30, 196, 252, 84, 136, 145,
            236, 190, 187, 41, 208, 31, 66, 139, 50, 91,
            58, 161, 175, 59, 153, 51, 188, 111, 250, 133,
            171, 211, 98, 88, 5, 228, 180, 15, 193, 108,
            53, 202, 38, 131, 17, 181, 225, 157, 36, 40,
            3, 135, 125, 207, 106, 22, 86, 77, 6, 212,
            142, 158, 1, 67, 155, 209, 148, 254, 226, 213,
            79, 32, 178, 132, 11, 227, 247, 34, 123, 26,
            183, 20, 94, 72, 230, 217
        )

        /**
         * Parallel arrays of 27 slots, where an encoded entry and its decoded, cached form share
         * an index.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        /**
         * Each decodeSegment call returns the next free slot, so segments fill the table in order.
         */
        init {
            val strings = arrayOfNulls<String>(27)
            var count = decodeSegment("", '\u000b'.code, 77, strings, 0)
            count = decodeSegment("", '\u000f'.code, 54, strings, count)
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(27)
        }

        // Splits a length-prefixed segment into entries and unmasks each one
        private fun decodeSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                val chars = data.substring(offset, offset + length).toCharArray()
                for (j in chars.indices) {
                    // Each char is XORed with the segment key and a mask that repeats every seven
                    // positions.
                    chars[j] = (chars[j].code xor (key xor SEGMENT_MASK[j % 7])).toChar()
                }
                target[count++] = String(chars).intern()
                offset += length
                if (offset >= data.length) return count
                // After an entry, the next char gives the length of the following entry.
                length = data[offset].code
                offset++
            }
        }

        // Decodes a table entry on first use and caches the result
        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // Only the low 16 bits of index xor key xor 0x459c choose the slot, which must fall
            // within the 27 entries.
            val slot = (index xor key xor 0x459c) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The low byte of the first encoded char picks a shift that is subtracted from
                // both running keys.
                val shift = SHIFT_TABLE[chars[0].code and 0xff]
                val mixed = seed xor key
                // Even positions start from the low byte of seed xor key and odd positions from
                // its second byte, wrapped into 0..255. For example, 10 minus a shift of 30 gives
                // -20, which becomes 236.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // The key is rotated right by three within eight bits and mixed with the
                        // char just decoded, so each char depends on the previous one of the same
                        // parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Later calls for this slot return the cached string without using seed or key
                // again.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
