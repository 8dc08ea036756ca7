/*
 * Rebuilds a directory under outputPath from a remote release, reusing chunks already present in
 * local directories and downloading only the rest. merge downloads three resources on one pool: a
 * sizes record that getSizes checks against a digest, a compressed block map describing each file,
 * and a compressed chunk list. It then runs three stages, each on its own ForkJoinPool and fully
 * joined before the next begins: create empty files, fetch missing chunks with NetFileTask, and
 * copy local chunks with CopyChunksFromFileTask. Check and progress messages come from
 * decryptString, which resolves them lazily from a table built in the companion init.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinTask

/**
 * NET_PARALLELISM sizes the pool used by both the initial downloads and the later network tasks;
 * WRITE_PARALLELISM sizes the copy pool, and twice that value sizes the file-creation pool.
 */
class DirMerger(private val localDirs: Map<String, DirBlockMap>,
                private val desiredVersion: DesiredVersion,
                private val outputPath: String,
                private val NET_PARALLELISM: Int = 3,
                private val WRITE_PARALLELISM: Int = 5) {
  fun merge() {
    val startTime = System.currentTimeMillis()

    val pool = ForkJoinPool(NET_PARALLELISM)
    val releaseGetter = ReleaseGetter(desiredVersion)

    // All three downloads are submitted before any get, so they run while createLocalBlockMaps
    // works on the calling thread.
    val sizesTask = DownloadFile(decryptString(-655265055, -655279356, 655283032), releaseGetter)
    pool.submit(sizesTask)
    val mapBytesTask = DownloadFile(decryptString(-655265050, -655293117, 655283032), releaseGetter)
    pool.submit(mapBytesTask)
    val blocksTask = DownloadFile(decryptString(-655265049, 655284942, 655283032), releaseGetter)
    pool.submit(blocksTask)

    val createLocalBlockMaps = createLocalBlockMaps(localDirs)
    // Blocks until the sizes download ends; the first pair describes the map and the second the
    // blocks, each as (unpacked size, downloaded size).
    val totalConfs = getSizes(sizesTask)

    val srcMap = mapBytesTask.get().let {
      // The downloaded length must match the declared size before decompressing; the output buffer
      // is sized from the declared unpacked size.
      if (it.size != totalConfs.first.second) {
        throw RuntimeException(decryptString(-655265052, 655289029, 655283032))
      }
      val unzipped = ByteArray(totalConfs.first.first)
      decompress(it, unzipped)
      unzipped
    }.let {
      ProtoBuf.decodeFromByteArray<DirBlockMap>(it)
    }

    // Maps each remote file to the chunks that no local block map supplies; the file is created
    // empty first, after the path check, so later tasks can open it.
    val remoteChunksByFile = srcMap.fileInfos.associateWith {
      // Rejects names that normalize outside outputPath before anything is created on disk.
      checkInsideOutput(it.name)
      Paths.get(outputPath, it.name).toFile().let { fi ->
        if (!fi.exists()) {
          fi.parentFile?.mkdirs()
          fi.createNewFile()
        }
      }

      val needCopy = findRemoteChunks(srcMap, it, createLocalBlockMaps)
      needCopy
    }

    val srcBlocks = blocksTask.get().let {
      if (it.size != totalConfs.second.second) {
        throw RuntimeException(decryptString(-655265051, 655279965, 655283032))
      }
      val unzipped = ByteArray(totalConfs.second.first)
      decompress(it, unzipped)
      unzipped
    }.let {
      (ProtoBuf.decodeFromByteArray<List<Chunk>>(it)).associateBy { chunk -> chunk.hash }
    }

    // Elapsed milliseconds are printed as seconds, so 2500 ms prints 2.5.
    println("${decryptString(-655265046, -655268706, 655283032)}${(System.currentTimeMillis() - startTime).toFloat() / 1000}")

    var tThen = System.currentTimeMillis()

    val createFileTasks = mutableListOf<ForkJoinTask<*>>()
    val pool2 = ForkJoinPool(WRITE_PARALLELISM * 2)
    srcMap.fileInfos.forEach {
      CreateFileTask(it, outputPath).let { task ->
        createFileTasks.add(pool2.submit(task))
      }
    }
    // Every file must exist before network tasks write into it; join also rethrows the first
    // failure found.
    createFileTasks.forEach { it.join() }

    println("${decryptString(-655265045, -655293162, 655283032)}${(System.currentTimeMillis() - tThen).toFloat() / 1000}")

    tThen = System.currentTimeMillis()

    // Files with no missing chunks get no network task; these tasks reuse the first pool.
    val netTasks = remoteChunksByFile.filter { it.value.isNotEmpty() }.map {
      val needDownloadChunks = it.value
      val task = NetFileTask(it.key, needDownloadChunks, srcBlocks, releaseGetter, outputPath)
      pool.submit(task)
    }
    netTasks.forEach { it.join() }

    println("${decryptString(-655265048, -655292546, 655283032)}${(System.currentTimeMillis() - tThen).toFloat() / 1000}")

    tThen = System.currentTimeMillis()

    val writeTasks = mutableListOf<ForkJoinTask<*>>()
    val pool3 = ForkJoinPool(WRITE_PARALLELISM)
    // The copy stage runs for every file, after all downloads have finished.
    srcMap.fileInfos.forEach {
      val task = CopyChunksFromFileTask(localDirs, srcMap, createLocalBlockMaps, it, outputPath)
      writeTasks.add(pool3.submit(task))
    }
    writeTasks.forEach { it.join() }

    println("${decryptString(-655265047, -655262482, 655283032)}${(System.currentTimeMillis() - tThen).toFloat() / 1000}")
  }

  private fun checkInsideOutput(name: String) {
    // Both paths are absolute and normalized, so for outputPath "out" the name "a/../../b"
    // resolves beside out, fails startsWith and throws.
    val base = Paths.get(outputPath).toAbsolutePath().normalize()
    val target = base.resolve(name).normalize()
    if (!target.startsWith(base)) {
      throw RuntimeException("File $name is outside of $outputPath")
    }
  }

  private fun getSizes(
    bytesFileTask: DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
    /*
    Sizes are stored as mapSize;mapResponseSize;blocksSize;blocksResponseSize;hash
    where hash is the Base64 digest of the first four parts joined together
    */
    val bytes = bytesFileTask.get()
    // Exactly five fields are required; any other count throws before hashing.
    val parts = String(bytes, StandardCharsets.UTF_8).split(';')
    if (parts.size != 5) {
      throw RuntimeException(decryptString(870494129, -870500182, -870511099))
    }
    // Fields are joined without separators, so "10;4;20;8;h" hashes "104208".
    val macContent = "${parts[0]}${parts[1]}${parts[2]}${parts[3]}"
    val encoder = Base64.getEncoder()
    val digest = MessageDigest.getInstance(decryptString(870494128, 870502549, -870511099))
    val mac = encoder.encodeToString(digest.digest(macContent.toByteArray(Charsets.UTF_8)))

    val expectedMac = parts[4]
    if (mac != expectedMac) {
      throw RuntimeException(decryptString(870494126, 870490227, -870511099))
    }
    // toInt throws NumberFormatException if a field that passed the digest check is not an
    // integer.
    return (parts[0].toInt() to parts[1].toInt()) to (parts[2].toInt() to parts[3].toInt())
  }

  companion object {
    /**
     * Cycled by character index modulo 7 when unpacking the table in init.
     */
    private val UNPACK_KEYS = intArrayOf(46, 68, 110, 104, 23, 28, 125)

    /**
     * Indexed by the low byte of an entry's first character to get the shift subtracted from both
     * keys in decryptString.
     */
    private val SEED_TABLE = intArrayOf(
      112, 129, 188, 59, 27, 25, 244, 33, 189, 135,
      164, 245, 206, 194, 246, 106, 240, 1, 74, 242,
      133, 2, 4, 117, 172, 121, 82, 219, 208, 38,
      168, 46, 222, 225, 31, 251, 220, 201, 111, 136,
      8, 197, 12, 184, 71, 85, 70, 73, 140, 95,
      58, 101, 237, 60, 108, 34, 5, 153, 104, 19,
      53, 166, 123, 32, 84, 109, 143, 126, 94, 230,
      214, 3, 174, 63, 132, 200, 89, 150, 149, 75,
      40, 204, 22, 248, 13, 147, 180, 56, 231, 9,
      233, 44, 199, 175, 96, 229, 236, 103, 0, 120,
      252, 154, 185, 203, 14, 162, 90, 77, 205, 142,
      202, 227, 115, 23, 86, 212, 161, 78, 239, 10,
      29, 186, 55, 118, 24, 159, 122, 187, 160, 51,
      171, 241, 178, 250, 249, 11, 177, 50, 49, 134,
      138, 99, 179, 139, 193, 156, 131, 146, 68, 190,
      209, 125, 18, 196, 124, 127, 100, 48, 97, 54,
      247, 215, 141, 243, 42, 36, 80, 110, 223, 30,
      182, 234, 92, 183, 52, 151, 98, 102, 253, 105,
      255, 119, 41, 76, 88, 167, 158, 218, 21, 26,
      57, 67, 130, 207, 165, 20, 47, 232, 6, 148,
      79, 37, 7, 62, 191, 17, 91, 64, 213, 137,
      173, 170, 254, 28, 152, 238, 107, 221, 61, 93,
      145, 43, 217, 211, 192, 176, 144, 65, 113, 114,
      181, 72, 235, 228, 16, 15, 116, 157, 216, 163,
      45, 35, 226, 155, 224, 69, 169, 87, 81, 39,
      195, 83, 66, 210, 198, 128)

    /**
     * Both arrays share one index; decryptedStrings starts empty and caches each result the first
     * time it is requested.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the length-prefixed string table; each entry is decrypted on first use
    init {
      val strings = arrayOfNulls<String>(18)
      var count = 0
      // Each source holds segments: the first has the given fixed length, and each later one is
      // preceded by a character whose code is its length; every character is xored with seed xor
      // UNPACK_KEYS[j % 7].
      for ((data, firstLength, seed) in listOf(Triple("", 9, 95), Triple("", 13, 114))) {
        var position = 0
        var length = firstLength
        while (true) {
          val chars = data.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (seed xor UNPACK_KEYS[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += length
          // Stops once the read position reaches the end of the source.
          if (position >= data.length) break
          length = data[position].code
          position++
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(18)
    }

    private fun decryptString(id: Int, salt: Int, key: Int): String {
      // Only the low 16 bits of id xor key xor the constant are kept, and the result must fall
      // inside the 18-entry table.
      val index = (id xor key xor 0xffffa1ba.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      val shift = SEED_TABLE[chars[0].code and 0xff]
      val mixed = salt xor key
      // The low byte of salt xor key gives the even key and the next byte the odd key, each minus
      // the shift and wrapped into 0..255; for example, 10 minus 30 becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys; after each character its key is rotated right by
      // 3 within 8 bits and xored with the decoded character, so each output depends on earlier
      // characters of the same parity.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Cached so that later calls with the same index return without decoding again.
      decryptedStrings[index] = result
      return result
    }
  }
}
