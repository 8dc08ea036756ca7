/*
 * Rebuilds a directory at outputPath from a remote description of its files and blocks, reusing
 * data already present in local directories and downloading only what is missing. merge starts
 * three downloads through DownloadFile and ReleaseGetter, and checks the compressed lengths
 * against a record that getSizes validates. It then decompresses and protobuf-decodes the block
 * map and chunk list and runs its phases in a fixed order: name checks, file creation with diff
 * computation, CreateFileTask, NetFileTask, then CopyChunksFromFileTask. Each phase joins every
 * task before the next one starts. The companion supplies messages through decodeString and
 * reaches other methods through invokeHidden.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.codeWithMe.model.MethodResolver
import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.protobuf.ProtoBuf
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinTask

/**
 * localDirs is passed both to createLocalBlockMaps and to every CopyChunksFromFileTask;
 * NET_PARALLELISM sizes the download pool, which is reused for NetFileTask, and WRITE_PARALLELISM
 * sizes the copy pool, with twice that width for CreateFileTask.
 */
class DirMerger(
  private val localDirs: Map<String, DirBlockMap>,
  private val desiredVersion: DesiredVersion,
  private val outputPath: String,
  private val NET_PARALLELISM: Int = 3,
  private val WRITE_PARALLELISM: Int = 5,
) {
  /**
   * Any failed check throws RuntimeException with a decoded message, and no later phase runs after
   * that.
   */
  fun merge() {
    val seed = 71409326040850L

    // The Long read here is the baseline for the first printed figure; each later figure is a
    // difference between two such readings divided by 1000.
    val initialTime = invokeHidden(2799695502472297507L, seed, null, MethodResolver.noArgs()) as Long

    val netTasks = ForkJoinPool(NET_PARALLELISM)
    val releaseGetter = ReleaseGetter(desiredVersion)
    val sizesFile = DownloadFile(decodeString(1199814780 - 25695, -1199814780 - -19888, seed.toInt()), releaseGetter)
    netTasks.submit(sizesFile)
    val dirBlockMap = DownloadFile(decodeString(1199814780 - 25698, 1199814780 - 46177, seed.toInt()), releaseGetter)
    netTasks.submit(dirBlockMap)
    val chunks = DownloadFile(decodeString(1199814780 - 25697, -1199814780 - -29226, seed.toInt()), releaseGetter)
    netTasks.submit(chunks)
    val localDirBlockMaps = createLocalBlockMaps(localDirs)
    // This blocks until the sizes file has arrived, then validates it before either payload is
    // used.
    val sizes = getSizes(sizesFile)
    val dirBlockMapArray = dirBlockMap.get()
    // The downloaded length must equal the second field of the first pair, and the buffer is sized
    // by its first field; for example, a record starting "1200;800" needs 800 bytes and yields a
    // 1200-byte buffer.
    val decompressedDirBlockMap = ByteArray(
      if (dirBlockMapArray.size == sizes.first.second) sizes.first.first
      else throw RuntimeException(decodeString(1199814780 - 25700, 1199814780 - 23728, seed.toInt()))
    )
    decompress(dirBlockMapArray, decompressedDirBlockMap)
    val dirBlockMap0 = ProtoBuf.decodeFromByteArray(DirBlockMap.serializer(), decompressedDirBlockMap)

    val diffs = mutableMapOf<FileInfo, List<Chunk>>()

    // Every name is checked before any file is touched, so a single bad name such as "../x", or a
    // name that resolves to the output root itself, stops the run before anything is created.
    val outputBase = Paths.get(outputPath).toAbsolutePath().normalize()
    for (fileInfo in dirBlockMap0.fileInfos) {
      val targetPath = Paths.get(outputPath, fileInfo.name).toAbsolutePath().normalize()
      if (targetPath == outputBase || !targetPath.startsWith(outputBase)) {
        throw RuntimeException("File name is outside of the output directory: " + fileInfo.name)
      }
    }

    // Missing files are created empty, with their parent directories, so the later tasks find
    // every target path in place.
    for (fileInfo in dirBlockMap0.fileInfos) {
      val file = Paths.get(outputPath, fileInfo.name).toFile()
      if (!file.exists()) {
        file.parentFile?.mkdirs()
        file.createNewFile()
      }

      // The diff lists the chunks that findRemoteChunks decides must be fetched, given the local
      // block maps; an empty list means nothing has to be downloaded for that file.
      diffs[fileInfo] = findRemoteChunks(dirBlockMap0, fileInfo, localDirBlockMaps)
    }

    val chunksArray = chunks.get()
    val decompressedChunks = ByteArray(
      if (chunksArray.size == sizes.second.second) sizes.second.first
      else throw RuntimeException(decodeString(1199814780 - 25699, 1199814780 - 17376, seed.toInt()))
    )
    decompress(chunksArray, decompressedChunks)
    val chunksCompact = ProtoBuf.decodeFromByteArray(ListSerializer(Chunk.serializer()), decompressedChunks)
    // Chunks are indexed by hash; if two chunks share a hash, associateBy keeps the last one.
    val remoteChunks = chunksCompact.associateBy { it.hash }

    println(decodeString(1199814780 - 25702, -1199814780 - -38799, seed.toInt()) + (((invokeHidden(2799695502472297507L, seed, null, MethodResolver.noArgs()) as Long) - initialTime).toFloat() / 1000.0f))

    // create the target files on a pool twice as wide as the write pool
    val covoid = invokeHidden(2799695502472297507L, seed, null, MethodResolver.noArgs()) as Long
    // This pool is sized at twice WRITE_PARALLELISM; all tasks are submitted first and then
    // joined, so every file is handled before any data is fetched.
    val dirTasks = ForkJoinPool(WRITE_PARALLELISM * 2)
    val futures = mutableListOf<ForkJoinTask<*>>()
    for (fileInfo in dirBlockMap0.fileInfos) {
      futures.add(dirTasks.submit(CreateFileTask(fileInfo, outputPath)))
    }
    futures.forEach(ForkJoinTask<*>::join)
    println(decodeString(1199814780 - 25701, 1199814780 - 45500, seed.toInt()) + (((invokeHidden(2799695502472297507L, seed, null, MethodResolver.noArgs()) as Long) - covoid).toFloat() / 1000.0f))

    // Only files with a non-empty diff get a NetFileTask. It runs on the download pool, so at most
    // NET_PARALLELISM of them run at once, and all are joined before copying starts.
    val dataReadMoment = invokeHidden(2799695502472297507L, seed, null, MethodResolver.noArgs()) as Long
    // fetch the missing chunks of each file on the network pool
    diffs
      .filter { it.value.isNotEmpty() }
      .map { (file, fileChunks) -> netTasks.submit(NetFileTask(file, fileChunks, remoteChunks, releaseGetter, outputPath)) }
      .forEach { it.join() }
    println(decodeString(1199814780 - 25704, -1199814780 - -23937, seed.toInt()) + (((invokeHidden(2799695502472297507L, seed, null, MethodResolver.noArgs()) as Long) - dataReadMoment).toFloat() / 1000.0f))

    val dataWriteMoment = invokeHidden(2799695502472297507L, seed, null, MethodResolver.noArgs()) as Long
    // copy the chunks that are available in the local directories
    val fileTasks = ForkJoinPool(WRITE_PARALLELISM)
    // Every file gets a copy task, including those with no remote chunks. This phase starts only
    // after the network phase has fully finished.
    dirBlockMap0.fileInfos.map { fileTasks.submit(CopyChunksFromFileTask(localDirs, dirBlockMap0, localDirBlockMaps, it, outputPath)) }
      .forEach { it.join() }

    println(decodeString(1199814780 - 25703, -1199814780 - -30283, seed.toInt()) + (((invokeHidden(2799695502472297507L, seed, null, MethodResolver.noArgs()) as Long) - dataWriteMoment).toFloat() / 1000.0f))
  }

  /**
   * Returns two (first field, second field) pairs taken from fields 0–1 and 2–3 of a five-field
   * record whose fifth field must match a digest of the first four.
   */
  private fun getSizes(bytesFileTask: DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
    val seed = 73307726414021L
    // The record is read as UTF-8 and split on ';'; any count other than exactly five fields
    // throws.
    val sizes = String(bytesFileTask.get(), StandardCharsets.UTF_8).split(';')
    // The four size fields are joined without separators, so "12;3" and "1;23" produce the same
    // input to the digest.
    val hash =
      (if (sizes.size == 5) sizes[0] + sizes[1] + sizes[2] + sizes[3]
      else throw RuntimeException(decodeString(1224587010 + 48325, 1224587010 + 47715, seed.toInt())))
        .run {
          // The digest bytes come from calling a resolved method on the object returned by the
          // second call, and are then Base64-encoded for a text comparison.
          val encoder = invokeHidden(281027793187343205L, seed, null, MethodResolver.noArgs()) as Base64.Encoder
          val hashFunction = invokeHidden(
            280944952795596207L, seed, null,
            MethodResolver.args(decodeString(1224587010 + 48324, 1224587010 + 26121, seed.toInt()))
          )
          encoder.encodeToString(
            invokeHidden(281133038901633675L, seed, hashFunction, MethodResolver.args(this.toByteArray())) as ByteArray
          )
        }
    // The toInt calls run only after the digest matches; a non-numeric field would then throw
    // NumberFormatException.
    return if (hash == sizes[4])
      Pair(
        Pair(sizes[0].toInt(), sizes[1].toInt()),
        Pair(sizes[2].toInt(), sizes[3].toInt())
      )
    else
      throw RuntimeException(decodeString(1224587010 + 48342, -1224587010 - 45521, seed.toInt()))
  }

  /**
   * stringTable holds the packed entries, and internedTable caches each entry once it has been
   * decoded; both have 18 slots.
   */
  companion object {
    private val stringTable: Array<String?>
    private val internedTable: Array<String?>

    // Fills the string table from the two packed tables; each entry is xor-masked with the table's key.
    init {
      // There are 18 slots, and tableIndex rises by one for each entry read from either table.
      val stringTemp = arrayOfNulls<String>(18)

      var tableIndex = 0
      var table = ""
      var tableLength = table.length
      var numberOfChars = 9
      var strLen = -1
      var funcKey = 99
      var secondTable = false
      while (true) {
        // strLen starts at -1, so this step moves past the length char that comes before each
        // entry.
        strLen++
        val chars = table.substring(strLen, strLen + numberOfChars).toCharArray()
        var suffix = 0
        do {
          val last = when (suffix % 7) {
            0 -> 25
            1 -> 66
            2 -> 62
            3 -> 4
            4 -> 63
            5 -> 122
            else -> 11
          }
          // Each char is xor-ed with the table key combined with a constant that repeats every 7
          // positions.
          chars[suffix] = (chars[suffix].code xor (funcKey xor last)).toChar()
          suffix++
        } while (suffix < chars.size)
        stringTemp[tableIndex++] = String(chars).intern()
        strLen += numberOfChars

        // The char just after an entry gives the length of the next entry; reaching the end of a
        // table ends the loop for that table.
        if (strLen < tableLength) {
          numberOfChars = table[strLen].code
          continue
        }
        if (secondTable) {
          break
        }
        // The second table is read with its own key and starting length; once it is used up, the
        // loop stops.
        table = ""
        tableLength = table.length
        numberOfChars = 13
        strLen = -1
        funcKey = 88
        secondTable = true
      }
      stringTable = stringTemp
      internedTable = arrayOfNulls(18)
    }

    // Decodes and caches the string table entry selected by the given keys.
    private fun decodeString(e: Int, f: Int, g: Int): String {
      // Kotlin evaluates these infix calls from left to right, so the slot is ((g xor e) xor
      // 0x730c) and 0xffff; the g value is shared with the seed-based arguments used in merge.
      val h = g xor e xor 0x730c and 0xffff
      if (internedTable[h] == null) {
        val string = stringTable[h]!!
        val construct = string.toCharArray()
        val element = 0xff
        val resultString =
          when (construct[0].code and element) {
            0 -> 124
            1 -> 43
            2 -> 23
            3 -> 33
            4 -> 191
            5 -> 60
            6 -> 150
            7 -> 197
            8 -> 234
            9 -> 96
            10 -> 90
            11 -> 147
            12 -> 22
            13 -> 210
            14 -> 68
            15 -> 108
            16 -> 221
            17 -> 93
            18 -> 182
            19 -> 44
            20 -> 231
            21 -> 77
            22 -> 228
            23 -> 177
            24 -> 137
            25 -> 109
            26 -> 245
            27 -> 115
            28 -> 209
            29 -> 102
            30 -> 144
            31 -> 119
            32 -> 203
            33 -> 233
            34 -> 128
            35 -> 39
            36 -> 122
            37 -> 49
            38 -> 50
            39 -> 130
            40 -> 253
            41 -> 16
            42 -> 82
            43 -> 54
            44 -> 79
            45 -> 170
            46 -> 89
            47 -> 201
            48 -> 99
            49 -> 76
            50 -> 235
            51 -> 19
            52 -> 224
            53 -> 165
            54 -> 239
            55 -> 159
            56 -> 123
            57 -> 190
            58 -> 100
            59 -> 247
            60 -> 26
            61 -> 225
            62 -> 132
            63 -> 180
            64 -> 121
            65 -> 45
            66 -> 105
            67 -> 25
            68 -> 162
            69 -> 212
            70 -> 172
            71 -> 217
            72 -> 195
            73 -> 207
            74 -> 218
            75 -> 214
            76 -> 70
            77 -> 243
            78 -> 48
            79 -> 118
            80 -> 232
            81 -> 196
            82 -> 145
            83 -> 242
            84 -> 154
            85 -> 142
            86 -> 230
            87 -> 57
            88 -> 12
            89 -> 152
            90 -> 146
            91 -> 237
            92 -> 202
            93 -> 18
            94 -> 63
            95 -> 181
            96 -> 183
            97 -> 110
            98 -> 251
            99 -> 114
            100 -> 149
            101 -> 85
            102 -> 184
            103 -> 30
            104 -> 101
            105 -> 223
            106 -> 24
            107 -> 213
            108 -> 140
            109 -> 21
            110 -> 117
            111 -> 6
            112 -> 176
            113 -> 141
            114 -> 187
            115 -> 27
            116 -> 250
            117 -> 97
            118 -> 106
            119 -> 116
            120 -> 129
            121 -> 164
            122 -> 156
            123 -> 80
            124 -> 41
            125 -> 94
            126 -> 2
            127 -> 59
            128 -> 219
            129 -> 78
            130 -> 252
            131 -> 46
            132 -> 169
            133 -> 92
            134 -> 40
            135 -> 84
            136 -> 179
            137 -> 200
            138 -> 88
            139 -> 125
            140 -> 47
            141 -> 138
            142 -> 29
            143 -> 246
            144 -> 249
            145 -> 66
            146 -> 188
            147 -> 133
            148 -> 52
            149 -> 11
            150 -> 87
            151 -> 83
            152 -> 199
            153 -> 104
            154 -> 15
            155 -> 216
            156 -> 198
            157 -> 226
            158 -> 38
            159 -> 205
            160 -> 160
            161 -> 9
            162 -> 171
            163 -> 81
            164 -> 206
            165 -> 167
            166 -> 175
            167 -> 37
            168 -> 255
            169 -> 71
            170 -> 222
            171 -> 126
            172 -> 67
            173 -> 69
            174 -> 103
            175 -> 238
            176 -> 51
            177 -> 61
            178 -> 254
            179 -> 65
            180 -> 3
            181 -> 32
            182 -> 158
            183 -> 4
            184 -> 107
            185 -> 248
            186 -> 229
            187 -> 5
            188 -> 13
            189 -> 143
            190 -> 75
            191 -> 204
            192 -> 153
            193 -> 193
            194 -> 53
            195 -> 168
            196 -> 166
            197 -> 174
            198 -> 72
            199 -> 20
            200 -> 136
            201 -> 194
            202 -> 227
            203 -> 1
            204 -> 220
            205 -> 95
            206 -> 215
            207 -> 211
            208 -> 178
            209 -> 111
            210 -> 185
            211 -> 163
            212 -> 55
            213 -> 62
            214 -> 139
            215 -> 113
            216 -> 56
            217 -> 236
            218 -> 42
            219 -> 241
            220 -> 8
            221 -> 151
            222 -> 173
            223 -> 189
            224 -> 35
            225 -> 112
            226 -> 134
            227 -> 244
            228 -> 161
            229 -> 186
            230 -> 28
            231 -> 127
            232 -> 86
            233 -> 73
            234 -> 74
            235 -> 7
            236 -> 120
            237 -> 157
            238 -> 64
            239 -> 17
            240 -> 240
            241 -> 14
            242 -> 58
            243 -> 34
            244 -> 31
            245 -> 155
            246 -> 10
            247 -> 208
            248 -> 91
            249 -> 148
            250 -> 135
            251 -> 192
            252 -> 36
            253 -> 131
            254 -> 98
            else -> 0
          }
        val mixedKey = f xor g
        // Both starting keys are a byte of f xor g minus the looked-up value, wrapped into 0–255;
        // for example, a byte of 10 with a value of 20 gives -10, which becomes 246.
        var evenKey = (mixedKey and element) - resultString
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixedKey and 0xffff) ushr 8) - resultString
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate key chains. After each char, its key is rotated
        // right by 3 within 8 bits and xor-ed with the char just decoded; for example, a key of 9
        // rotates to 33 before that xor.
        for (v in construct.indices) {
          if (v % 2 == 0) {
            construct[v] = (construct[v].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor construct[v].code) and element
          } else {
            construct[v] = (construct[v].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor construct[v].code) and element
          }
        }
        // Decoding happens once per slot; later calls return the cached string.
        internedTable[h] = String(construct).intern()
      }
      return internedTable[h]!!
    }

    // Resolves a method by its key and invokes it, rethrowing whatever the target method throws.
    private fun invokeHidden(key: Long, seed: Long, receiver: Any?, args: Array<Any?>): Any? {
      // The method is chosen by key and seed; a null receiver invokes it without an instance.
      val method = MethodResolver.resolve(key, seed)
      try {
        return method.invoke(receiver, *args)
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
  }
}
