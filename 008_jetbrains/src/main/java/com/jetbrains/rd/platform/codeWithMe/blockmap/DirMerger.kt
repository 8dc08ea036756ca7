/*
 * Rebuilds a directory under outputPath from a remote block map, taking chunks from local
 * directories where it can and downloading the rest. merge starts three downloads through one
 * ReleaseGetter. It checks a size record against a digest, then decompresses and decodes the block
 * map and the remote chunk list. It then runs three phases in a fixed order, each fully joined
 * before the next starts: create files, fetch chunks over the network, copy chunks from local
 * files. Message strings and the digest algorithm name come from decryptString, which decodes them
 * on first use and caches them.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.protobuf.ProtoBuf
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ForkJoinPool

/**
 * NET_PARALLELISM sizes the pool shared by the downloads and every NetFileTask. WRITE_PARALLELISM
 * sizes both write pools, and the file-creation pool uses twice that value.
 */
class DirMerger(private val localDirs: Map<String, DirBlockMap>,
                private val desiredVersion: DesiredVersion,
                private val outputPath: String,
                private val NET_PARALLELISM: Int = 3,
                private val WRITE_PARALLELISM: Int = 5
) {

  fun merge() {
    // toInt keeps the low 32 bits of key. That value goes to every decryptString call here, where
    // it is xored with the id to pick a table entry.
    val key = 8403796602844L
    var __time__ = System.currentTimeMillis()
    val netPool = ForkJoinPool(NET_PARALLELISM)

    val releaseGetter = ReleaseGetter(desiredVersion)
    // All three downloads are submitted before any local work, so network time overlaps with
    // createLocalBlockMaps and getSizes.
    val bytesFileTask = DownloadFile(decryptString(-1454352720 - 23267, 1454352720 + 23485, key.toInt()), releaseGetter)
    netPool.submit(bytesFileTask)
    val encodedMap = DownloadFile(decryptString(-1454352720 - 23270, -1454352720 - 41881, key.toInt()), releaseGetter)
    netPool.submit(encodedMap)
    val verifyTask = DownloadFile(decryptString(-1454352720 - 23269, -1454352720 - 35259, key.toInt()), releaseGetter)
    netPool.submit(verifyTask)
    val localBlockMaps = createLocalBlockMaps(localDirs)
    // getSizes blocks until bytesFileTask has finished.
    val sizes = getSizes(bytesFileTask)
    // first: (decompressed, compressed) sizes of the block map; second: the same for the chunk list
    val mapSizes = sizes.first
    val chunkSizes = sizes.second

    val encodedCompressed = encodedMap.get()
    // The compressed length must equal the recorded size before anything is decompressed, so the
    // data matches the digest-checked record.
    if (encodedCompressed.size != mapSizes.second) {
      throw RuntimeException(decryptString(-1454352720 - 23272, -1454352720 - 47738, key.toInt()))
    }
    // The output buffer is sized exactly to the recorded decompressed length.
    val encodedDecompressed = ByteArray(mapSizes.first)
    decompress(encodedCompressed, encodedDecompressed)
    val dirBlockMap = ProtoBuf.decodeFromByteArray(DirBlockMap.serializer(), encodedDecompressed)
    val localPaths = mutableMapOf<FileInfo, List<Chunk>>()
    for (fileInfo in dirBlockMap.fileInfos) {
      // Each name is checked before its file is touched, so a single bad entry aborts the merge.
      requireInsideOutputPath(fileInfo.name)
      val file = Paths.get(outputPath, fileInfo.name).toFile()
      // An existing file is left as it is; a missing one is created empty, along with its parent
      // directories.
      if (!file.exists()) {
        file.parentFile?.mkdirs()
        file.createNewFile()
      }
      // The list is stored per FileInfo; later only non-empty lists become network fetch tasks.
      val res = findRemoteChunks(dirBlockMap, fileInfo, localBlockMaps)
      localPaths[fileInfo] = res
    }
    // The chunk list downloaded by verifyTask goes through the same length check and decompression
    // as the block map.
    val chunksCompressed = verifyTask.get()
    if (chunksCompressed.size != chunkSizes.second) {
      throw RuntimeException(decryptString(-1454352720 - 23271, -1454352720 - 49684, key.toInt()))
    }
    val chunksDecompressed = ByteArray(chunkSizes.first)
    decompress(chunksCompressed, chunksDecompressed)

    val remoteChunks = ProtoBuf.decodeFromByteArray(ListSerializer(Chunk.serializer()), chunksDecompressed)
    // Chunks are keyed by hash, so a repeated hash keeps the last chunk seen.
    val chunkMap = mutableMapOf<String, Chunk>()
    for (c in remoteChunks) {
      chunkMap[c.hash] = c
    }
    // Prints a decoded string followed by the elapsed seconds as a float; for example, 2500 ms
    // prints 2.5.
    println(decryptString(-1454352720 - 23274, -1454352720 - 33383, key.toInt()) + (System.currentTimeMillis() - __time__) / 1000f + "")
    __time__ = System.currentTimeMillis()
    // With the default WRITE_PARALLELISM of 5, this pool has 10 threads.
    val writePool = ForkJoinPool(WRITE_PARALLELISM * 2)
    val createTasks = mutableListOf<CreateFileTask>()
    for (fileInfo in dirBlockMap.fileInfos) {
      val task = CreateFileTask(
        fileInfo,
        outputPath
      )
      createTasks.add(task)
      writePool.submit(task)
    }
    // Every CreateFileTask is joined before the fetch phase begins.
    for (task in createTasks) {
      task.join()
    }
    println(decryptString(-1454352720 - 23273, -1454352720 - 35615, key.toInt()) + (System.currentTimeMillis() - __time__) / 1000f + "")
    __time__ = System.currentTimeMillis()

    val fetchTasks = mutableMapOf<FileInfo, List<Chunk>>()
    for ((write, fetch) in localPaths) {
      // Files whose chunk list is empty get no NetFileTask.
      if (fetch.isNotEmpty()) {
        fetchTasks[write] = fetch
      }
    }
    val fetchJoin = mutableListOf<NetFileTask>()
    for ((write, fetch) in fetchTasks) {
      // Fetch tasks reuse netPool, which still holds the three finished downloads.
      val task = NetFileTask(write, fetch, chunkMap, releaseGetter, outputPath)
      netPool.submit(task)
      fetchJoin.add(task)
    }
    for (task in fetchJoin) {
      task.join()
    }
    println(decryptString(-1454352720 - 23276, 1454352720 + 53145, key.toInt()) + (System.currentTimeMillis() - __time__) / 1000f + "")
    __time__ = System.currentTimeMillis()
    // The copy phase runs on a separate pool of WRITE_PARALLELISM threads.
    val writePool2 = ForkJoinPool(WRITE_PARALLELISM)
    val localTasks = mutableListOf<CopyChunksFromFileTask>()
    for (fileInfo in dirBlockMap.fileInfos) {
      // Each file gets its own copy task, which receives every local directory and block map.
      val task = CopyChunksFromFileTask(
        localDirs,
        dirBlockMap,
        localBlockMaps,
        fileInfo,
        outputPath
      )
      writePool2.submit(task)
      localTasks.add(task)
    }
    for (task in localTasks) {
      task.join()
    }
    println(decryptString(-1454352720 - 23275, 1454352720 + 30807, key.toInt()) + (System.currentTimeMillis() - __time__) / 1000f + "")
  }

  /**
   * Both paths are made absolute and normalized, so ".." segments collapse before the comparison.
   * For example, with outputPath "out", the name "../x" normalizes outside "out" and throws. A
   * name such as "." resolves to the base itself and also throws.
   */
  private fun requireInsideOutputPath(name: String) {
    val base = Paths.get(outputPath).toAbsolutePath().normalize()
    val target = Paths.get(outputPath, name).toAbsolutePath().normalize()
    if (target == base || !target.startsWith(base)) {
      throw RuntimeException("File name outside of output directory: $name")
    }
  }

  /**
   * Expects five fields separated by ';': four integers, then the Base64 digest of those four
   * joined with no separator. For example, "10;4;20;8;d" gives the check string "104208" and
   * returns ((10,4),(20,8)). A field that is not an integer makes toInt throw.
   */
  private fun getSizes(bytesFileTask: DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
    val key = 107457453683881L
    val sizeString = String(bytesFileTask.get(), StandardCharsets.UTF_8)
    val split = sizeString.split(';')
    if (split.size != 5) {
      throw RuntimeException(decryptString(1666948260 - 64495, -1666817190 - 64447, key.toInt()))
    }
    val checkString = split[0] + "" + split[1] + "" + split[2] + "" + split[3]
    val base64encoder = Base64.getEncoder()
    val digest = MessageDigest.getInstance(decryptString(1666948260 - 64496, 1666948260 - 58927, key.toInt()))
      .digest(checkString.toByteArray(Charsets.UTF_8))
    if (base64encoder.encodeToString(digest) != split[4]) {
      throw RuntimeException(decryptString(1666948260 - 64506, -1666948260 + 55356, key.toInt()))
    }
    return Pair(Pair(split[0].toInt(), split[1].toInt()), Pair(split[2].toInt(), split[3].toInt()))
  }

  private companion object {
    /**
     * Seven values, cycled by character position while init unpacks each entry.
     */
    private val BLOB_KEYS = intArrayOf(77, 105, 50, 126, 22, 6, 45)

    /**
     * 256 entries, indexed by the low byte of an entry's first character in decryptString.
     */
    private val SUBSTITUTION = intArrayOf(
      210, 172, 27, 34, 177, 207, 102, 66, 212, 5,
      235, 45, 12, 109, 253, 87, 237, 231, 21, 96,
      95, 48, 203, 213, 35, 236, 123, 211, 91, 70,
      174, 233, 136, 197, 217, 61, 50, 39, 7, 244,
      30, 118, 18, 252, 188, 190, 97, 223, 159, 176,
      205, 195, 62, 3, 132, 1, 167, 52, 110, 152,
      82, 153, 10, 158, 184, 151, 194, 43, 9, 129,
      113, 164, 162, 32, 38, 108, 229, 98, 133, 166,
      58, 71, 73, 105, 189, 249, 67, 238, 64, 112,
      14, 147, 60, 125, 199, 169, 196, 209, 157, 170,
      179, 72, 219, 120, 230, 116, 2, 24, 4, 33,
      222, 218, 114, 200, 20, 182, 255, 8, 25, 80,
      124, 139, 165, 6, 63, 155, 242, 140, 145, 31,
      37, 11, 135, 227, 180, 173, 141, 46, 178, 26,
      126, 23, 119, 163, 243, 57, 76, 55, 49, 208,
      216, 206, 77, 88, 19, 78, 161, 56, 42, 156,
      232, 185, 247, 150, 241, 115, 81, 175, 68, 193,
      154, 220, 106, 121, 29, 54, 16, 103, 250, 214,
      47, 251, 128, 130, 51, 65, 17, 224, 246, 131,
      228, 226, 28, 101, 225, 202, 79, 221, 111, 122,
      44, 198, 83, 107, 191, 144, 69, 204, 160, 234,
      94, 146, 85, 41, 74, 99, 142, 168, 127, 254,
      134, 181, 201, 15, 89, 13, 0, 84, 22, 240,
      36, 104, 92, 59, 239, 187, 149, 86, 148, 248,
      143, 245, 117, 138, 186, 93, 215, 53, 171, 75,
      137, 40, 90, 100, 192, 183
    )

    /**
     * DECODED_STRINGS caches decryptString results at the same index as ENCRYPTED_STRINGS and
     * stays null until that index is first decoded.
     */
    private val ENCRYPTED_STRINGS: Array<String>
    private val DECODED_STRINGS: Array<String?>

    /**
     * Each pass reads chunkLength characters after pos and xors each one with blobKey xor
     * BLOB_KEYS[j % 7]. The character right after a chunk gives the next chunk's length. When the
     * first blob runs out, the loop restarts on the second blob with length 13 and key 38, and it
     * stops when that blob ends. At most 18 entries fit.
     */
    init {
      // Two packed blobs; every entry is prefixed by its length and xor-masked with the blob's key
      val strings = arrayOfNulls<String>(18)
      var count = 0
      var data = ""
      var chunkLength = 9
      var pos = -1
      var blobKey = 6
      var secondBlob = false
      while (true) {
        pos++
        val chars = data.substring(pos, pos + chunkLength).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (blobKey xor BLOB_KEYS[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        pos += chunkLength
        if (pos < data.length) {
          chunkLength = data[pos].code
          continue
        }
        if (secondBlob) {
          break
        }
        data = ""
        chunkLength = 13
        pos = -1
        blobKey = 38
        secondBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      ENCRYPTED_STRINGS = strings as Array<String>
      DECODED_STRINGS = arrayOfNulls(18)
    }

    /**
     * The index is id xor key xor 0x5412, cut to 16 bits. The first character selects a shift from
     * SUBSTITUTION. The low byte and the next byte of seed xor key, each minus that shift modulo
     * 256, become the starting keys for even and odd positions. For example, mixed 0x1234 with
     * shift 0x40 gives evenKey 244 and oddKey 210.
     */
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      val index = (id xor key xor 0x5412) and 0xffff
      DECODED_STRINGS[index]?.let { return it }
      val chars = ENCRYPTED_STRINGS[index].toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor key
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
          // Each key is rotated right by 3 within 8 bits and then xored with the character just
          // decoded, so every character depends on all earlier ones at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // Interned results are cached, so each index is decoded once.
      DECODED_STRINGS[index] = result
      return result
    }
  }
}
