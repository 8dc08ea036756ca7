/*
 * Reconciles an output directory with a remote release described by block maps. It fetches a size
 * manifest, a compressed directory map and compressed chunk metadata in parallel, checks each
 * against the manifest, and makes sure every listed file exists under the output root. Each remote
 * file is then filled in two stages: first the chunks that no local map can supply are downloaded,
 * then the rest are copied from the scanned local directories. Two thread pools carry this work,
 * each stage is joined before the next starts, and each stage's elapsed time is printed. Message
 * and algorithm strings come from a table that the companion fills once at class load and that
 * decodeString reads and caches per slot.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Holds the inputs for one merge: the local block maps keyed by string, the release to fetch, the
 * output root and the two pool sizes. The defaults give three network threads, ten threads for
 * file creation and five for copying.
 */
class DirMerger(
  private val localDirs: Map<String, DirBlockMap>,
  private val desiredVersion: DesiredVersion,
  private val outputPath: String,
  private val NET_PARALLELISM: Int = 3,
  private val WRITE_PARALLELISM: Int = 5,
) {
  companion object {
    /**
     * Holds at most 18 entries, filled by the init block; a null slot means no entry was unpacked
     * for that position.
     */
    private val stringTable: Array<String?>
    /**
     * Stores the per-slot results of decodeString, indexed the same way as stringTable, so each
     * slot is decoded at most once.
     */
    private val stringCache: Array<String?>

    init {
      val table = arrayOfNulls<String>(18)
      // These seven values are cycled by position within each entry, so character j is XORed with
      // the literal's key XORed with masks[j % 7].
      val masks = intArrayOf(103, 112, 104, 48, 84, 5, 83)
      var count = 0
      // each packed literal holds length-prefixed entries; the first entry's length is given separately
      for ((packed, firstLength, key) in listOf(Triple("", 9, 77), Triple("", 13, 110))) {
        // Every entry after the first is prefixed by one character whose code gives its length;
        // that character is read at the end of the loop.
        var length = firstLength
        var pos = 0
        if (packed.isEmpty()) continue // string table not shipped: entries stay empty
        while (true) {
          val chars = packed.substring(pos, pos + length).toCharArray()
          var j = 0
          do {
            // Example with the shown values: for key 77 and j = 8, the mask index is 1, so the
            // character is XORed with 77 xor 112 = 61.
            chars[j] = (chars[j].code xor (key xor masks[j % 7])).toChar()
            j++
          } while (j < chars.size)
          // count runs across both literals, so the second literal's entries follow the first's.
          // Together they must fit in the 18 slots, or this write throws
          // ArrayIndexOutOfBoundsException. Interning lets equal entries share one instance.
          table[count++] = String(chars).intern()
          pos += length
          // The loop stops when an entry ends exactly at the literal's end. Otherwise the
          // character at pos is the next entry's length and is skipped before the next substring
          // is taken.
          if (pos >= packed.length) break
          length = packed[pos].code
          pos++
        }
      }
      stringTable = table
      stringCache = arrayOfNulls(18)
    }
  }

  /**
   * Runs the whole merge on the calling thread and blocks on each pool in turn. Any failed size,
   * checksum or path check throws RuntimeException and stops the merge before the later stages.
   */
  fun merge() {
    // Keeps the low 32 bits of the literal. Every decodeString call in merge passes this value as
    // its third argument, which feeds both the slot index and the key mixing.
    val stringKey = 44150119684837L.toInt()
    var timeMarker = System.currentTimeMillis()

    // This pool serves the three metadata downloads and later the per-file chunk downloads, so at
    // most NET_PARALLELISM network tasks run at once.
    val netPool = ForkJoinPool(NET_PARALLELISM)

    val releaseGetter = ReleaseGetter(desiredVersion)

    // all three downloads are started before the local scan
    val sizesTask = DownloadFile(decodeString(-2144130706, -2144130775, stringKey), releaseGetter)
    netPool.submit(sizesTask)
    val dirMapTask = DownloadFile(decodeString(-2144130711, 2144123299, stringKey), releaseGetter)
    netPool.submit(dirMapTask)
    val chunkInfoTask = DownloadFile(decodeString(-2144130712, -2144125897, stringKey), releaseGetter)
    netPool.submit(chunkInfoTask)

    // The local scan overlaps the downloads started above; only getSizes, below, waits on the
    // network.
    val localMaps = createLocalBlockMaps(localDirs)

    // Each pair is (unpacked size, packed size). The second value checks the downloaded length,
    // and the first sizes the buffer that decompress writes into.
    val (dirMapSizes, chunkInfoSizes) = getSizes(sizesTask)

    val packedDirMap = dirMapTask.get()
    // Example: a manifest of "100;40;200;80;..." requires the packed directory map to be exactly
    // 40 bytes and gives it a 100-byte output buffer.
    if(packedDirMap.size != dirMapSizes.second) throw RuntimeException(decodeString(-2144130709,-2144113274,stringKey))
    val data = ByteArray(dirMapSizes.first)
    decompress(packedDirMap!!, data)

    // The fileInfos of the remote map drive every later stage: file creation, chunk downloads and
    // local copies all iterate over it.
    val remoteMap = ProtoBuf.decodeFromByteArray(DirBlockMap.serializer(), data)
    val missingChunksByFile = mutableMapOf<FileInfo, List<Chunk>>()
    // This normalized absolute root is used to reject entries whose names climb out of it. For
    // example, the name "../x" normalizes to a sibling of the root, fails startsWith and aborts
    // the merge.
    val outputBase = Paths.get(outputPath).toAbsolutePath().normalize()
    for(file in remoteMap.fileInfos) {
      val targetPath = Paths.get(outputPath, file.name)
      if(!targetPath.toAbsolutePath().normalize().startsWith(outputBase))
        throw RuntimeException("File name outside of output directory: ${file.name}")
      val target = targetPath.toFile()
      // Existing files are left untouched here. Missing ones get their parent directories and an
      // empty file, so the later stages can write into them.
      if(!target.exists()) {
        target.parentFile?.mkdirs()
        target.createNewFile()
      }
      // chunks of this file that have to come from the network
      missingChunksByFile[file] = findRemoteChunks(remoteMap, file, localMaps)
    }

    val packedChunkInfo = chunkInfoTask.get()
    // This is the same length check as for the directory map, made against the second value of the
    // chunk-info pair.
    if(packedChunkInfo.size != chunkInfoSizes.second) throw RuntimeException(decodeString(-2144130710,-2144128093, stringKey))
    val chunkData = ByteArray(chunkInfoSizes.first)
    decompress(packedChunkInfo!!, chunkData)

    // Chunks are indexed by hash for the download tasks; if two entries share a hash, associateBy
    // keeps the later one.
    val remoteChunks = ProtoBuf.decodeFromByteArray(ListSerializer(Chunk.serializer()), chunkData).associateBy { it.hash }

    run {
      val now = System.currentTimeMillis()
      // 1000.toFloat() makes this a float division, so 2500 ms prints 2.5 rather than 2. The
      // marker is reset after printing, so each stage is timed on its own.
      val seconds = (now - timeMarker)/1000.toFloat()
      println("${decodeString(-2144130715,2144125519,stringKey)}$seconds")
      timeMarker = System.currentTimeMillis()
    }
    run {
      // create all output files
      val forkMaker = ForkJoinPool(WRITE_PARALLELISM*2)
      // Uses twice the write parallelism and submits one task per remote file; all of them are
      // joined before the downloads start.
      val tasks = remoteMap.fileInfos.map { forkMaker.submit(CreateFileTask(it, outputPath)) }

      for(task in tasks) {
        task.join()
      }
      val now = System.currentTimeMillis()
      val seconds = (now - timeMarker)/1000.toFloat()
      println("${decodeString(-2144130716,-2144126578,stringKey)}$seconds")
      timeMarker = System.currentTimeMillis()
    }
    run {
      // download the missing chunks for every file that needs any
      val filesToDownload = missingChunksByFile.filterValues{it.isNotEmpty()}
      // Each task gets its file, the list of chunks to fetch, the full hash-to-chunk map and the
      // shared release getter; join, below, rethrows any exception a task throws.
      val tasks = filesToDownload.map { netPool.submit(NetFileTask(it.key, it.value, remoteChunks, releaseGetter, outputPath)) }
      for(task in tasks) {
        task.join()
      }
      val now = System.currentTimeMillis()
      val seconds = (now - timeMarker)/1000.toFloat()
      println("${decodeString(-2144130713,2144127042,stringKey)}$seconds")
      timeMarker = System.currentTimeMillis()
    }
    run {
      // copy the chunks found in local files, in parallel
      val forkMaker = ForkJoinPool(WRITE_PARALLELISM)
      // Runs only after every download has joined, so copies and downloads never overlap. Each
      // task receives all the local maps and the remote map.
      val tasks = remoteMap.fileInfos.map { forkMaker.submit(CopyChunksFromFileTask(localDirs, remoteMap, localMaps, it, outputPath)) }
      for(task in tasks) {
        task.join()
      }

      val now = System.currentTimeMillis()
      val seconds = (now - timeMarker)/1000.toFloat()
      println("${decodeString(-2144130714,-2144140592,stringKey)}$seconds")
    }
  }

  /**
   * Blocks until the sizes download completes, then reads a five-field, ';'-separated UTF-8 text
   * and returns ((dirMap unpacked, dirMap packed), (chunkInfo unpacked, chunkInfo packed)).
   */
  private fun getSizes(sizesTask: DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
    val stringKey = 127216838254395L.toInt()
    val bytes = sizesTask.get()
    val text = String(bytes, StandardCharsets.UTF_8)

    // A trailing separator or an extra field changes the count, so the text must have exactly five
    // fields.
    val data = text.split(';')
    if(data.size != 5)
      throw RuntimeException(decodeString(-93033283,-93029227,stringKey))
    // the fifth field is a checksum over the first four
    val valRaw = data.withIndex().filter { it.index != 4 }.joinToString("") { it.value }
    // Fields 0 to 3 are joined with no separator, hashed with the digest named by the decoded
    // string and Base64-encoded with padding. For example, "100;40;200;80;c" hashes the text
    // "1004020080".
    val digest = MessageDigest.getInstance(decodeString(-93033284,-93049154,stringKey))
    val encoder = Base64.getEncoder()
    val outputBytes = digest.digest(valRaw.toByteArray(Charsets.UTF_8))
    val output = encoder.encodeToString(outputBytes)

    // This is an exact string comparison, so the checksum field must use standard Base64 rather
    // than the URL-safe alphabet.
    if(output != data[4])
      throw RuntimeException(decodeString(-93033310,93049718,stringKey))

    // toInt throws NumberFormatException on any non-decimal field; this can only happen after the
    // checksum has passed.
    return Pair(
      Pair(data[0].toInt(), data[1].toInt()),
      Pair(data[2].toInt(), data[3].toInt())
    )
  }

  // decodes an entry of the string table on first use and caches it
  private fun decodeString(version: Int, seed: Int, index: Int): String {
    // The slot index is the three ints XORed with a constant and cut to 16 bits, so only results
    // below 18 reach a table entry.
    val cipher = (version xor index xor 0x7388) and 0xffff
    // getOrNull also covers indexes past the table's end, so an unmatched index yields an empty
    // result instead of an exception.
    if (stringTable.getOrNull(cipher) == null) return "" // string table not shipped: empty strings

    // The cache is not synchronized; in the shown code every call comes from merge or getSizes on
    // the caller's thread.
    if (stringCache[cipher] == null) {
      val chars = stringTable[cipher]!!.toCharArray()

      var globalCipher: Int

      // The low byte of the stored first character picks a fixed starting value from this 256-way
      // table, with 255 falling through to the else branch.
      when (chars[0].code and 0xff) {
        0 -> globalCipher = 79
        1 -> globalCipher = 41
        2 -> globalCipher = 149
        3 -> globalCipher = 8
        4 -> globalCipher = 152
        5 -> globalCipher = 140
        6 -> globalCipher = 65
        7 -> globalCipher = 102
        8 -> globalCipher = 241
        9 -> globalCipher = 89
        10 -> globalCipher = 212
        11 -> globalCipher = 5
        12 -> globalCipher = 51
        13 -> globalCipher = 55
        14 -> globalCipher = 240
        15 -> globalCipher = 66
        16 -> globalCipher = 144
        17 -> globalCipher = 4
        18 -> globalCipher = 27
        19 -> globalCipher = 185
        20 -> globalCipher = 109
        21 -> globalCipher = 171
        22 -> globalCipher = 174
        23 -> globalCipher = 218
        24 -> globalCipher = 57
        25 -> globalCipher = 213
        26 -> globalCipher = 37
        27 -> globalCipher = 24
        28 -> globalCipher = 31
        29 -> globalCipher = 184
        30 -> globalCipher = 15
        31 -> globalCipher = 135
        32 -> globalCipher = 253
        33 -> globalCipher = 76
        34 -> globalCipher = 81
        35 -> globalCipher = 85
        36 -> globalCipher = 195
        37 -> globalCipher = 88
        38 -> globalCipher = 34
        39 -> globalCipher = 93
        40 -> globalCipher = 32
        41 -> globalCipher = 168
        42 -> globalCipher = 56
        43 -> globalCipher = 197
        44 -> globalCipher = 160
        45 -> globalCipher = 143
        46 -> globalCipher = 126
        47 -> globalCipher = 169
        48 -> globalCipher = 19
        49 -> globalCipher = 70
        50 -> globalCipher = 121
        51 -> globalCipher = 119
        52 -> globalCipher = 50
        53 -> globalCipher = 35
        54 -> globalCipher = 205
        55 -> globalCipher = 145
        56 -> globalCipher = 181
        57 -> globalCipher = 108
        58 -> globalCipher = 133
        59 -> globalCipher = 209
        60 -> globalCipher = 194
        61 -> globalCipher = 211
        62 -> globalCipher = 153
        63 -> globalCipher = 116
        64 -> globalCipher = 128
        65 -> globalCipher = 249
        66 -> globalCipher = 165
        67 -> globalCipher = 105
        68 -> globalCipher = 177
        69 -> globalCipher = 206
        70 -> globalCipher = 248
        71 -> globalCipher = 54
        72 -> globalCipher = 142
        73 -> globalCipher = 170
        74 -> globalCipher = 33
        75 -> globalCipher = 100
        76 -> globalCipher = 130
        77 -> globalCipher = 45
        78 -> globalCipher = 120
        79 -> globalCipher = 227
        80 -> globalCipher = 75
        81 -> globalCipher = 48
        82 -> globalCipher = 207
        83 -> globalCipher = 198
        84 -> globalCipher = 101
        85 -> globalCipher = 0
        86 -> globalCipher = 238
        87 -> globalCipher = 250
        88 -> globalCipher = 104
        89 -> globalCipher = 12
        90 -> globalCipher = 216
        91 -> globalCipher = 18
        92 -> globalCipher = 97
        93 -> globalCipher = 233
        94 -> globalCipher = 74
        95 -> globalCipher = 173
        96 -> globalCipher = 72
        97 -> globalCipher = 73
        98 -> globalCipher = 95
        99 -> globalCipher = 141
        100 -> globalCipher = 117
        101 -> globalCipher = 134
        102 -> globalCipher = 20
        103 -> globalCipher = 162
        104 -> globalCipher = 251
        105 -> globalCipher = 110
        106 -> globalCipher = 26
        107 -> globalCipher = 156
        108 -> globalCipher = 247
        109 -> globalCipher = 245
        110 -> globalCipher = 190
        111 -> globalCipher = 3
        112 -> globalCipher = 43
        113 -> globalCipher = 182
        114 -> globalCipher = 186
        115 -> globalCipher = 87
        116 -> globalCipher = 217
        117 -> globalCipher = 158
        118 -> globalCipher = 201
        119 -> globalCipher = 151
        120 -> globalCipher = 38
        121 -> globalCipher = 188
        122 -> globalCipher = 84
        123 -> globalCipher = 80
        124 -> globalCipher = 114
        125 -> globalCipher = 58
        126 -> globalCipher = 118
        127 -> globalCipher = 163
        128 -> globalCipher = 138
        129 -> globalCipher = 208
        130 -> globalCipher = 112
        131 -> globalCipher = 98
        132 -> globalCipher = 244
        133 -> globalCipher = 21
        134 -> globalCipher = 175
        135 -> globalCipher = 242
        136 -> globalCipher = 196
        137 -> globalCipher = 36
        138 -> globalCipher = 137
        139 -> globalCipher = 40
        140 -> globalCipher = 96
        141 -> globalCipher = 202
        142 -> globalCipher = 106
        143 -> globalCipher = 122
        144 -> globalCipher = 7
        145 -> globalCipher = 246
        146 -> globalCipher = 14
        147 -> globalCipher = 83
        148 -> globalCipher = 49
        149 -> globalCipher = 236
        150 -> globalCipher = 150
        151 -> globalCipher = 255
        152 -> globalCipher = 68
        153 -> globalCipher = 103
        154 -> globalCipher = 210
        155 -> globalCipher = 223
        156 -> globalCipher = 13
        157 -> globalCipher = 17
        158 -> globalCipher = 235
        159 -> globalCipher = 226
        160 -> globalCipher = 148
        161 -> globalCipher = 63
        162 -> globalCipher = 64
        163 -> globalCipher = 222
        164 -> globalCipher = 203
        165 -> globalCipher = 155
        166 -> globalCipher = 200
        167 -> globalCipher = 172
        168 -> globalCipher = 46
        169 -> globalCipher = 6
        170 -> globalCipher = 86
        171 -> globalCipher = 221
        172 -> globalCipher = 52
        173 -> globalCipher = 229
        174 -> globalCipher = 39
        175 -> globalCipher = 59
        176 -> globalCipher = 220
        177 -> globalCipher = 115
        178 -> globalCipher = 252
        179 -> globalCipher = 183
        180 -> globalCipher = 124
        181 -> globalCipher = 99
        182 -> globalCipher = 243
        183 -> globalCipher = 215
        184 -> globalCipher = 225
        185 -> globalCipher = 228
        186 -> globalCipher = 62
        187 -> globalCipher = 60
        188 -> globalCipher = 219
        189 -> globalCipher = 161
        190 -> globalCipher = 147
        191 -> globalCipher = 167
        192 -> globalCipher = 230
        193 -> globalCipher = 132
        194 -> globalCipher = 232
        195 -> globalCipher = 29
        196 -> globalCipher = 82
        197 -> globalCipher = 61
        198 -> globalCipher = 28
        199 -> globalCipher = 125
        200 -> globalCipher = 189
        201 -> globalCipher = 90
        202 -> globalCipher = 178
        203 -> globalCipher = 127
        204 -> globalCipher = 204
        205 -> globalCipher = 16
        206 -> globalCipher = 23
        207 -> globalCipher = 67
        208 -> globalCipher = 2
        209 -> globalCipher = 180
        210 -> globalCipher = 11
        211 -> globalCipher = 191
        212 -> globalCipher = 176
        213 -> globalCipher = 157
        214 -> globalCipher = 9
        215 -> globalCipher = 111
        216 -> globalCipher = 224
        217 -> globalCipher = 30
        218 -> globalCipher = 234
        219 -> globalCipher = 107
        220 -> globalCipher = 71
        221 -> globalCipher = 199
        222 -> globalCipher = 187
        223 -> globalCipher = 159
        224 -> globalCipher = 214
        225 -> globalCipher = 231
        226 -> globalCipher = 44
        227 -> globalCipher = 123
        228 -> globalCipher = 1
        229 -> globalCipher = 92
        230 -> globalCipher = 53
        231 -> globalCipher = 166
        232 -> globalCipher = 69
        233 -> globalCipher = 131
        234 -> globalCipher = 42
        235 -> globalCipher = 22
        236 -> globalCipher = 91
        237 -> globalCipher = 239
        238 -> globalCipher = 136
        239 -> globalCipher = 94
        240 -> globalCipher = 47
        241 -> globalCipher = 25
        242 -> globalCipher = 146
        243 -> globalCipher = 139
        244 -> globalCipher = 179
        245 -> globalCipher = 154
        246 -> globalCipher = 10
        247 -> globalCipher = 164
        248 -> globalCipher = 192
        249 -> globalCipher = 77
        250 -> globalCipher = 193
        251 -> globalCipher = 254
        252 -> globalCipher = 78
        253 -> globalCipher = 129
        254 -> globalCipher = 237
        else -> globalCipher = 113
      }

      val localCipher = globalCipher

      // The two running keys start from the low and high bytes of seed xor index, each minus the
      // table value, modulo 256.
      val mixed = seed xor index
      // Example with arbitrary numbers: if mixed is 0x1234 and the table value is 60, the even key
      // starts at 52 - 60 + 256 = 248 and the odd key at 18 - 60 + 256 = 214.
      var localVal = (mixed and 0xff) - localCipher
      if (localVal < 0) {
        localVal += 256
      }
      var localVal2 = ((mixed and 0xffff) ushr 8) - localCipher
      if (localVal2 < 0) {
        localVal2 += 256
      }

      var flag = 0

      // Even positions use the first key and odd positions the second. After each character, its
      // key is rotated right by three bits within a byte and XORed with the decoded character, so
      // each output depends on all earlier characters of the same parity.
      while (flag < chars.size) {
        val c = chars[flag]

        if (flag % 2 == 0) {
          chars[flag] = (c.code xor localVal).toChar()
          localVal = (((localVal ushr 3) or (localVal shl 5)) xor chars[flag].code) and 0xff
        } else {
          chars[flag] = (c.code xor localVal2).toChar()
          localVal2 = (((localVal2 ushr 3) or (localVal2 shl 5)) xor chars[flag].code) and 0xff
        }

        flag++
      }

      // The result is interned and stored, so later calls for the same slot return this instance
      // without repeating the loop.
      stringCache[cipher] = String(chars).intern()
    }

    // The value is non-null here because the branch above fills any empty cache slot whose table
    // entry exists.
    return stringCache[cipher]!!
  }
}
