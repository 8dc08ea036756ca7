/*
 * Rebuilds a directory under outputPath from a remote release by reusing blocks that already exist
 * in local directories and downloading only the rest. merge first starts three downloads through
 * DownloadFile and ReleaseGetter, then checks and decompresses the file listing and the chunk
 * list. Next it runs three phases, each joined before the next starts: CreateFileTask for every
 * file, NetFileTask for files with remote chunks, and CopyChunksFromFileTask for every file.
 * getSizes validates the sizes the other steps depend on, and the companion object decodes and
 * caches every message string.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.codeWithMe.model.ModelReflection
import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress

import java.lang.reflect.InvocationTargetException
import java.nio.file.Paths
import java.util.Base64
import java.util.concurrent.ForkJoinPool

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * The two parallelism values size the pools made in merge: one pool serves both downloads and
 * network writes, and file creation and local copying get their own.
 */
class DirMerger(
  private val localDirs: Map<String, DirBlockMap>,
  private val desiredVersion: DesiredVersion,
  private val outputPath: String,
  private val NET_PARALLELISM: Int = 3,
  private val WRITE_PARALLELISM: Int = 5,
) {

  fun merge() {
    // Passed to every reflective lookup in merge and, truncated with toInt, to every decryptString
    // call.
    val key = 863958121424L
    // Method calls are resolved reflectively through ModelReflection
    val timeStart = try {
      // The same reflective call is repeated before and after each phase, and each printed figure
      // is a difference of two results divided by 1000.0f.
      ModelReflection.resolveMethod(-5015627889030509117L, key).invoke(null, *ModelReflection.noArguments()) as Long
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // The three file downloads are submitted here, and NetFileTask later runs on the same pool.
    val pool = ForkJoinPool(NET_PARALLELISM)
    val releaseGetter = ReleaseGetter(desiredVersion)
    val metaFileTask = DownloadFile(decryptString(669704796, -669680076, key.toInt()), releaseGetter).also { pool.submit(it) }
    val dirInfoFileTask = DownloadFile(decryptString(669704795, 669703914, key.toInt()), releaseGetter).also { pool.submit(it) }
    val resourceFileTask = DownloadFile(decryptString(669704794, -669680253, key.toInt()), releaseGetter).also { pool.submit(it) }

    // Runs on the calling thread while the downloads are still in progress.
    val localChunkMaps = createLocalBlockMaps(localDirs)

    // Blocks until the meta file arrives; the first pair describes the listing file and the second
    // the resource file.
    val (dirInfoCompressedSizes, resourceSizes) = getSizes(metaFileTask)

    val dirInfoBytesCompressed = dirInfoFileTask.get()

    // The buffer is sized from the meta file only when the downloaded length matches the expected
    // compressed size; any mismatch throws before decompression.
    val dirInfoBytes = ByteArray (
            if (dirInfoBytesCompressed.size == dirInfoCompressedSizes.second) {
              dirInfoCompressedSizes.first
            } else {
              throw RuntimeException(decryptString(669704793, -669694378, key.toInt()))
            }
    )

    decompress(dirInfoBytesCompressed, dirInfoBytes)

    // The remote listing is decoded with the same DirBlockMap protobuf schema used for local block
    // maps.
    val dirInfo = ProtoBuf.decodeFromByteArray(DirBlockMap.serializer(), dirInfoBytes)

    val fileName2Chunks = mutableMapOf<FileInfo, List<Chunk>>()

    // Normalizing both sides means a name such as "a/../../x" resolves to a path outside
    // outputBase and is rejected before any file is created.
    val outputBase = Paths.get(outputPath).toAbsolutePath().normalize()

    dirInfo.fileInfos.forEach {
      val target = Paths.get(outputPath, it.name)
      if (!target.toAbsolutePath().normalize().startsWith(outputBase)) {
        throw RuntimeException("File name points outside the output folder: " + it.name)
      }
      val file = target.toFile()
      // Missing files and their parent folders are created empty, and existing files are left as
      // they are.
      if (!file.exists()) {
        file.parentFile?.mkdirs()
        file.createNewFile()
      }
      // Keyed by FileInfo, so files are only looked up by that key later.
      fileName2Chunks[it] = findRemoteChunks(dirInfo, it, localChunkMaps)
    }

    val resourceBytesCompressed = resourceFileTask.get()

    val resourceBytes = ByteArray (
            if (resourceBytesCompressed.size == resourceSizes.second) {
              resourceSizes.first
            } else {
              throw RuntimeException(decryptString(669704792, 669680052, key.toInt()))
            }
    )

    decompress(resourceBytesCompressed, resourceBytes)

    // If two chunks share a hash, associateBy keeps the last one.
    val resourceChunks2Info = ProtoBuf.decodeFromByteArray(ListSerializer(Chunk.serializer()), resourceBytes).associateBy { it.hash }

    var timeNow = try {
      ModelReflection.resolveMethod(-5015627889030509117L, key).invoke(null, *ModelReflection.noArguments()) as Long
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    println(decryptString(669704791, -669706847, key.toInt()) + (timeNow - timeStart) / 1000.0f + "")

    var lastTimeNow = try {
      ModelReflection.resolveMethod(-5015627889030509117L, key).invoke(null, *ModelReflection.noArguments()) as Long
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }

    val writeFileInfoPool = ForkJoinPool(WRITE_PARALLELISM*2)

    // Every target file is created before any chunk is written, because all of these tasks are
    // joined before the network phase starts.
    val tasks = dirInfo.fileInfos.map { writeFileInfoPool.submit(CreateFileTask(it, outputPath)) }
    tasks.forEach { it.join() }

    timeNow = try {
      ModelReflection.resolveMethod(-5015627889030509117L, key).invoke(null, *ModelReflection.noArguments()) as Long
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    println(decryptString(669704790, 669702593, key.toInt()) + (timeNow - lastTimeNow) / 1000.0f + "")

    lastTimeNow = try {
      ModelReflection.resolveMethod(-5015627889030509117L, key).invoke(null, *ModelReflection.noArguments()) as Long
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }

    // Files whose chunks were all found locally are skipped in this phase.
    fileName2Chunks.filter { it.value.isNotEmpty() }.map { (fileInfo, chunks) ->
        pool.submit(NetFileTask(fileInfo, chunks, resourceChunks2Info, releaseGetter, outputPath))
    }.forEach { it.join() }

    timeNow = try {
      ModelReflection.resolveMethod(-5015627889030509117L, key).invoke(null, *ModelReflection.noArguments()) as Long
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    println(decryptString(669704789, 669698450, key.toInt()) + (timeNow - lastTimeNow) / 1000.0f + "")

    lastTimeNow = try {
      ModelReflection.resolveMethod(-5015627889030509117L, key).invoke(null, *ModelReflection.noArguments()) as Long
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }

    val copyChunkPool = ForkJoinPool(WRITE_PARALLELISM)

    // Runs only after all network writes have been joined, so local copying and downloading never
    // overlap for the same file.
    dirInfo.fileInfos.map { copyChunkPool.submit(CopyChunksFromFileTask(localDirs, dirInfo, localChunkMaps, it, outputPath)) }.forEach { it.join() }

    timeNow = try {
      ModelReflection.resolveMethod(-5015627889030509117L, key).invoke(null, *ModelReflection.noArguments()) as Long
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    println(decryptString(669704788, 669683347, key.toInt()) + (timeNow - lastTimeNow) / 1000.0f + "")
  }

  // The meta file holds four sizes and a signature over them, separated by ';'
  private fun getSizes(bytesFileTask: DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
    val key = 65047913920159L
    // get blocks until the download finishes, and the bytes are then decoded as text.
    bytesFileTask.get().decodeToString()
            .split(";").let {
              // Exactly five fields are required; any other count throws.
              if (it.size != 5) {
                throw RuntimeException(decryptString(634203934, 634198941, key.toInt()))
              }
              // The four size fields are joined without separators before hashing, so the hash
              // covers only their concatenated digits.
              val aoba = it[0] + it[1] + it[2] + it[3]
              val encoder = try {
                ModelReflection.resolveMethod(8427273303683982220L, key).invoke(null, *ModelReflection.noArguments()) as Base64.Encoder
              } catch (e: InvocationTargetException) {
                throw e.targetException
              }
              val digester = try {
                ModelReflection.resolveMethod(8427304813953330955L, key)
                        .invoke(null, *ModelReflection.argumentsOf(decryptString(634203935, -634221947, key.toInt())))
              } catch (e: InvocationTargetException) {
                throw e.targetException
              }
              val digest = try {
                ModelReflection.resolveMethod(8426857438031548052L, key)
                        .invoke(digester, *ModelReflection.argumentsOf(aoba.toByteArray())) as ByteArray
              } catch (e: InvocationTargetException) {
                throw e.targetException
              }
              // The hash is encoded with the Base64 encoder and compared with the fifth field. For
              // "100;40;200;80;h", the text "1004020080" is hashed, and the result is
              // ((100,40),(200,80)) only if the encoded hash equals h.
              val sign = if (encoder.encodeToString(digest) == it[4]) {
                it[0].toInt()
              } else {
                throw RuntimeException(decryptString(634203905, 634218935, key.toInt()))
              }
      // A field that is not a valid integer makes toInt throw NumberFormatException.
      return Pair(
              Pair(sign, it[1].toInt()),
              Pair(it[2].toInt(), it[3].toInt())
      )
    }
  }

  // Strings are stored encrypted and decoded on first use
  private companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    /**
     * decryptString indexes this table by the low byte of a string's first character, so it needs
     * 256 entries.
     */
    private val keyOffsets = intArrayOf(
      149, 223, 173, 87, 70, 151, 162, 230, 24, 224, 240, 94, 145, 95, 46, 183,
      133, 182, 222, 138, 217, 43, 231, 85, 176, 229, 203, 186, 199, 9, 122, 200,
      204, 0, 213, 101, 128, 1, 157, 23, 140, 154, 181, 107, 167, 28, 73, 30,
      227, 15, 54, 179, 219, 13, 57, 60, 81, 175, 251, 45, 129, 8, 63, 210,
      126, 12, 82, 71, 117, 83, 5, 163, 131, 241, 21, 170, 123, 18, 93, 39,
      27, 139, 206, 246, 146, 174, 116, 160, 17, 137, 72, 197, 40, 225, 125, 100,
      233, 120, 252, 156, 102, 115, 198, 143, 97, 119, 245, 132, 247, 235, 114, 255,
      79, 112, 41, 254, 76, 2, 250, 201, 189, 209, 178, 148, 130, 61, 29, 96,
      22, 237, 172, 205, 124, 212, 191, 221, 103, 44, 166, 253, 66, 136, 158, 152,
      78, 121, 244, 141, 84, 58, 35, 77, 6, 109, 185, 208, 188, 75, 184, 32,
      65, 25, 59, 3, 190, 187, 62, 215, 7, 91, 99, 67, 68, 90, 127, 165,
      10, 207, 239, 69, 104, 88, 236, 51, 194, 226, 52, 16, 228, 105, 110, 150,
      155, 108, 11, 144, 56, 19, 147, 134, 238, 248, 92, 168, 171, 234, 50, 216,
      98, 242, 177, 42, 202, 164, 135, 195, 20, 153, 49, 159, 192, 55, 86, 193,
      36, 74, 34, 243, 111, 214, 4, 232, 180, 113, 161, 211, 118, 169, 196, 142,
      33, 64, 106, 220, 249, 80, 48, 218, 53, 31, 38, 89, 47, 37, 14, 26,
    )

    /**
     * Splits the sources into 18 segments, each decoded by XOR with mask xor a salt that cycles
     * over seven values by position. The first source uses mask 119 with a first segment of 9
     * characters, and the second uses mask 36 with 13. The loop ends after the second source is
     * exhausted.
     */
    init {
      val strings = arrayOfNulls<String>(18)
      var count = 0
      var source = ""
      var sourceLength = source.length
      var segmentLength = 9
      var position = -1
      var mask = 119
      var lastSource = false
      while (true) {
        position++
        val chars = source.substring(position, position + segmentLength).toCharArray()
        for (i in chars.indices) {
          val salt = when (i % 7) {
            0 -> 86
            1 -> 73
            2 -> 78
            3 -> 116
            4 -> 116
            5 -> 30
            else -> 65
          }
          chars[i] = (chars[i].code xor (mask xor salt)).toChar()
        }
        // Each decoded segment takes the next slot, so the slot order follows the order of the
        // sources.
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < sourceLength) {
          // Each segment is preceded by its length
          segmentLength = source[position].code
          continue
        }
        if (lastSource) {
          break
        }
        source = ""
        sourceLength = source.length
        segmentLength = 13
        position = -1
        mask = 36
        lastSource = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(18)
    }

    /**
     * The slot comes from id, key and a constant, and it must fall within the 18 cached entries.
     * Each result is computed once and then returned from decryptedStrings.
     */
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      val slot = (id xor key xor 0x598f) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val offset = keyOffsets[chars[0].code and 0xff]
        val mixed = seed xor key
        // The even and odd keys come from the low and high bytes of seed xor key, minus the table
        // offset and wrapped into 0..255. For example, a byte of 5 with offset 10 gives -5, which
        // becomes 251.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Each key is rotated right by 3 within eight bits and then XORed with the decoded
            // character. For example, key 9 becomes (1 or 288) and 0xff = 33 before that XOR, so
            // every character affects the key for the next character at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
