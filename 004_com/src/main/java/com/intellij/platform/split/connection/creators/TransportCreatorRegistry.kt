/*
 * Obtains one working transport by racing every registered TransportCreator at once and keeping
 * the first one whose connection passes a handshake. For each call, createTransport launches one
 * coroutine per creator, each under its own nested lifetime. A creator's transport is kept only if
 * verifyTransport reads a RegisteredTransport frame reporting it connected; registerTransport then
 * writes a descriptor frame back, and the creator tries to complete a shared future. Creators that
 * fail, lose the race or throw bump a shared failure counter, and the future fails once that
 * counter reaches the number of creators. The caller waits on the future up to a configured
 * timeout, and the string constants in log and error messages come from a table that the companion
 * object unpacks and decode reads.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.core.config.ConnectionConfig
import com.intellij.platform.split.connection.core.coroutines.connectionContext
import com.intellij.platform.split.connection.core.coroutines.coroutineHost
import com.intellij.platform.split.connection.transport.creation.errors.TransportException
import com.intellij.platform.split.connection.transport.protocol.frames.FrameFactoryHolder
import com.intellij.platform.split.connection.transport.protocol.frames.FrameResult
import com.intellij.platform.split.connection.transport.protocol.frames.RegisteredTransport
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the registered creators and runs them concurrently under the given lifetime.
 */
class TransportCreatorRegistry(private val lifetime: Lifetime) : TransportCreatorProvider {
  /**
   * The list of [TransportCreator]s.
   */
  private val creators: ConcurrentList<TransportCreator> = ContainerUtil.createConcurrentList()

  /**
   * Returns the index the next createTransport call will take, which equals the number of calls
   * across all instances that got past the empty-list check, since idCounter lives in the
   * companion object.
   */
  fun getCounter(): Int = idCounter.get()

  /**
   * Returns a copy, so callers can iterate while other threads add creators.
   */
  override fun getCreators(): List<TransportCreator> = creators.toList()

  override fun addCreator(creator: TransportCreator) {
    creators.add(creator)
  }

  /**
   * The parameter shadows the field, so this walks the given list and adds each entry through
   * addCreator.
   */
  override fun addCreators(creators: List<TransportCreator>) {
    creators.forEach { addCreator(it) }
  }

  /**
   * Matches by exact type and returns a new list; an unknown type yields an empty list.
   */
  override fun findCreators(transportType: TransportType): List<TransportCreator> {
    return creators.filter { it.type == transportType }
  }

  /**
   * Suspends until one creator's transport is verified and registered; throws TransportException
   * if the list is empty or every creator fails, and IllegalStateException on timeout.
   */
  override suspend fun createTransport(lifetime: Lifetime): TransportInfo {
    // One key is shared by every decode call in this method.
    val key = 40766990201875L.toInt()
    logger.info("${decode(839372280 - 12687, -839372280 - -3281, key)}${creators.size}")
    // Checked before anything is launched, so an empty registry neither takes an index nor starts
    // coroutines.
    if (creators.isEmpty()) {
      throw TransportException(decode(839372280 - 12686, 839372280 - 14276, key))
    }

    val future: CompletableFuture<TransportInfo> = CompletableFuture()
    // Counts creators that ended without winning; notifyCreatorFinished compares it with the list
    // size.
    val failureCounter = AtomicInteger(0)
    // Parent of every creator lifetime in this call, so terminating it on timeout ends all
    // creators together.
    val lifetimeDefinition = lifetime.createNested()
    // Each call gets a distinct index to tell apart the log lines of concurrent calls.
    val index = idCounter.getAndIncrement()
    val infoAboutCreators = "${decode(839372280 - 12685, 839372280 - 16199, key)}$index"
    lifetime.onTermination {
      logger.debug { "$infoAboutCreators${decode(-260829300 + 57738, -260829300 + 57859, 33526775503231L.toInt())}" }
    }

    // Iterates a snapshot so creators added during the race are not launched for this call.
    for (creator in creators.toList()) {
      val id = "${decode(839372280 - 12692, 839372280 + 1272, key)}${creator.type.stringId}${decode(839372280 - 12691, 839372280 + 10884, key)}$index"
      logger.debug { "$id${decode(839372280 - 12690, 839372280 + 9551, key)}${creator.name}" }
      val creatorLifetime = lifetimeDefinition.createNested()

      // Marks this creator as finished without winning and ends its lifetime. With an unchanged
      // list, the count reaches creators.size only when every creator has called this, because a
      // winner never does. Example: with three creators, the third failure fails the future.
      fun notifyCreatorFinished() {
        logger.debug { "$id${decode(283111200 - 64443, -282980130 - 54822, 87604164909837L.toInt())}${creator.name}" }
        val failure = failureCounter.incrementAndGet()
        creatorLifetime.terminate(true)
        // creators.size is read at this moment, not taken from the snapshot the loop uses.
        if (failure == creators.size) {
          future.completeExceptionally(TransportException(
            "$infoAboutCreators${decode(283111200 - 64438, 283111200 - 63595, 87604164909837L.toInt())}${creators.size}" +
            "${decode(283111200 - 64437, -282980130 - 60526, 87604164909837L.toInt())}$index" +
            decode(283111200 - 64440, 282980130 + 46939, 87604164909837L.toInt())
          ))
        }
      }

      coroutineHost.scope.launch(connectionContext) {
        try {
          val transportInfo = creator(creatorLifetime)
          // Once the parent lifetime has ended, as after a timeout, the result is dropped and no
          // failure is counted.
          if (!lifetimeDefinition.isAlive) {
            return@launch
          }

          // A transport that does not confirm its connection counts as a failure and is not
          // registered.
          if (!verifyTransport(id, transportInfo)) {
            notifyCreatorFinished()
            return@launch
          }

          registerTransport(id, transportInfo)
          // complete returns false when another creator already won or the future already failed.
          // This creator is then counted and its lifetime ended, although its descriptor frame has
          // already been written.
          if (!future.complete(transportInfo)) {
            notifyCreatorFinished()
          }
        }
        catch (throwable: Throwable) {
          // Any throwable from creating, verifying or registering counts as this creator's
          // failure.
          notifyCreatorFinished()
        }
      }
    }

    val timeout = ConnectionConfig.connectionTimeout.value

    logger.info("$infoAboutCreators${decode(839372280 - 12689, -839372280 - 11377, key)}$timeout${decode(839372280 - 12696, 839372280 - 10545, key)}")

    // If the future failed, await rethrows its TransportException; only the timeout produces null
    // here.
    val transportInfo = withTimeoutOrNull(timeout) {
      future.await()
    } ?: run {
      // Ends every creator lifetime before reporting the timeout.
      lifetimeDefinition.terminate()
      throw IllegalStateException("${decode(839372280 - 12695, 839372280 - 11097, key)}$timeout")
    }
    logger.info("$infoAboutCreators${decode(839372280 - 12694, -839372280 - -12092, key)}${transportInfo.name}")
    return transportInfo
  }

  /**
   * Returns true only if the first frame read within the verification timeout is a
   * RegisteredTransport whose connected flag is set; a null result or any other frame type gives
   * false.
   */
  private suspend fun verifyTransport(creatorName: String, transportInfo: TransportInfo): Boolean {
    val key = 63230433261572L.toInt()
    val timeout = ConnectionConfig.transportVerificationTimeout.value
    val message = "$creatorName${decode(75234180 + 54502, -75234180 - 55467, key)}${transportInfo.name}${decode(75234180 + 54501, 75234180 + 51348, key)}$timeout"
    logger.info(message)

    val frame: FrameResult? = withTimeoutOrNull(timeout) {
      // Reads exactly one frame; anything the transport sends before its registration frame makes
      // verification fail.
      return@withTimeoutOrNull transportInfo.connection.readFrame()
    }
    if (frame == null) {
      logger.debug { "$creatorName${decode(75234180 + 54500, 75234180 + 38828, key)}$timeout" }
      return false
    }
    else if (frame is RegisteredTransport) {
      return frame.connected
    }
    else {
      logger.warn("$creatorName${decode(75234180 + 54507, 75234180 + 42532, key)}$frame")
      return false
    }
  }

  /**
   * Answers a verified transport by writing a descriptor frame built from its type on the same
   * connection.
   */
  private fun registerTransport(creatorName: String, transportInfo: TransportInfo) {
    logger.info("$creatorName${decode(-261222510 - 59006, -261222510 - 58918, 114946471002491L.toInt())}${transportInfo.name}")
    val descriptor = FrameFactoryHolder.create(transportInfo.type)
    transportInfo.connection.writeFrame(descriptor)
  }

  companion object {
    /**
     * Encoded strings indexed by slot, filled once when the companion object is initialized.
     */
    private val encodedStrings: Array<String?>

    // Unpacks the string table used by decode().
    init {
      // The table has 27 slots, and slots are filled in the order segments are read from the
      // blobs.
      val strings = arrayOfNulls<String>(27)
      var count = 0
      // Each blob is paired with its own key, which enters the per-character XOR below.
      for ((blob, blobKey) in arrayOf("" to 9, "" to 11)) {
        // The first segment of a blob is 21 characters long; every later segment's length is the
        // code of the character that follows the previous segment, and offset++ then skips that
        // length character.
        var segmentLength = 21
        var offset = -1
        do {
          offset++
          val chars = blob.substring(offset, offset + segmentLength).toCharArray()
          for (j in chars.indices) {
            // The mix value cycles with period 7 over positions within a segment, so characters 0
            // and 7 use the same mask.
            val mix = when (j % 7) {
              0 -> 11
              1 -> 13
              2 -> 50
              3 -> 35
              4 -> 56
              5 -> 85
              else -> 22
            }
            chars[j] = (chars[j].code xor (blobKey xor mix)).toChar()
          }
          strings[count++] = String(chars).intern()
          offset += segmentLength
          // The loop stops when a segment ends exactly at the blob's end.
          val more = offset < blob.length
          if (more) {
            segmentLength = blob[offset].code
          }
        } while (more)
      }
      encodedStrings = strings
    }

    /**
     * Cache of decoded strings, parallel to encodedStrings, so each slot is decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(27)

    /**
     * The counter of the creator entries. Used to generate unique identifiers for them for debugging purposes.
     */
    private val idCounter = AtomicInteger(0)

    // Decodes one of the packed string constants and caches the result.
    private fun decode(index: Int, seed: Int, key: Int): String {
      // The slot is the index XOR the key and a fixed mask, kept to 16 bits; it must fall within
      // the 27-slot table.
      val slot = (index xor key xor 0xffffa87f.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded character chooses the shift from this 256-entry table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 218
          1 -> 217
          2 -> 69
          3 -> 206
          4 -> 219
          5 -> 148
          6 -> 184
          7 -> 142
          8 -> 11
          9 -> 136
          10 -> 48
          11 -> 110
          12 -> 83
          13 -> 17
          14 -> 91
          15 -> 224
          16 -> 227
          17 -> 46
          18 -> 197
          19 -> 252
          20 -> 234
          21 -> 154
          22 -> 150
          23 -> 168
          24 -> 16
          25 -> 96
          26 -> 47
          27 -> 113
          28 -> 74
          29 -> 22
          30 -> 19
          31 -> 121
          32 -> 155
          33 -> 186
          34 -> 128
          35 -> 212
          36 -> 244
          37 -> 146
          38 -> 82
          39 -> 63
          40 -> 243
          41 -> 203
          42 -> 125
          43 -> 114
          44 -> 210
          45 -> 18
          46 -> 45
          47 -> 98
          48 -> 193
          49 -> 54
          50 -> 27
          51 -> 30
          52 -> 3
          53 -> 64
          54 -> 215
          55 -> 35
          56 -> 13
          57 -> 123
          58 -> 200
          59 -> 105
          60 -> 144
          61 -> 151
          62 -> 38
          63 -> 65
          64 -> 241
          65 -> 41
          66 -> 166
          67 -> 162
          68 -> 85
          69 -> 61
          70 -> 228
          71 -> 51
          72 -> 198
          73 -> 173
          74 -> 115
          75 -> 176
          76 -> 71
          77 -> 137
          78 -> 232
          79 -> 28
          80 -> 149
          81 -> 229
          82 -> 124
          83 -> 127
          84 -> 249
          85 -> 201
          86 -> 32
          87 -> 230
          88 -> 179
          89 -> 129
          90 -> 108
          91 -> 36
          92 -> 58
          93 -> 207
          94 -> 122
          95 -> 174
          96 -> 133
          97 -> 175
          98 -> 239
          99 -> 147
          100 -> 164
          101 -> 223
          102 -> 37
          103 -> 140
          104 -> 15
          105 -> 100
          106 -> 87
          107 -> 31
          108 -> 152
          109 -> 10
          110 -> 181
          111 -> 81
          112 -> 132
          113 -> 34
          114 -> 20
          115 -> 1
          116 -> 130
          117 -> 255
          118 -> 0
          119 -> 192
          120 -> 182
          121 -> 242
          122 -> 43
          123 -> 26
          124 -> 107
          125 -> 67
          126 -> 233
          127 -> 39
          128 -> 248
          129 -> 159
          130 -> 44
          131 -> 70
          132 -> 135
          133 -> 75
          134 -> 225
          135 -> 102
          136 -> 131
          137 -> 24
          138 -> 187
          139 -> 134
          140 -> 250
          141 -> 216
          142 -> 14
          143 -> 226
          144 -> 33
          145 -> 78
          146 -> 238
          147 -> 177
          148 -> 79
          149 -> 2
          150 -> 205
          151 -> 104
          152 -> 170
          153 -> 211
          154 -> 141
          155 -> 199
          156 -> 5
          157 -> 222
          158 -> 191
          159 -> 106
          160 -> 167
          161 -> 68
          162 -> 40
          163 -> 138
          164 -> 93
          165 -> 171
          166 -> 86
          167 -> 247
          168 -> 190
          169 -> 163
          170 -> 101
          171 -> 50
          172 -> 145
          173 -> 57
          174 -> 160
          175 -> 84
          176 -> 90
          177 -> 111
          178 -> 221
          179 -> 95
          180 -> 153
          181 -> 178
          182 -> 245
          183 -> 253
          184 -> 9
          185 -> 246
          186 -> 220
          187 -> 213
          188 -> 194
          189 -> 60
          190 -> 97
          191 -> 56
          192 -> 202
          193 -> 7
          194 -> 189
          195 -> 76
          196 -> 196
          197 -> 235
          198 -> 25
          199 -> 116
          200 -> 42
          201 -> 236
          202 -> 126
          203 -> 88
          204 -> 8
          205 -> 204
          206 -> 231
          207 -> 139
          208 -> 59
          209 -> 89
          210 -> 4
          211 -> 143
          212 -> 49
          213 -> 73
          214 -> 66
          215 -> 29
          216 -> 183
          217 -> 62
          218 -> 158
          219 -> 119
          220 -> 185
          221 -> 55
          222 -> 240
          223 -> 195
          224 -> 118
          225 -> 109
          226 -> 53
          227 -> 161
          228 -> 21
          229 -> 214
          230 -> 156
          231 -> 169
          232 -> 92
          233 -> 77
          234 -> 6
          235 -> 12
          236 -> 172
          237 -> 80
          238 -> 112
          239 -> 165
          240 -> 251
          241 -> 208
          242 -> 237
          243 -> 254
          244 -> 99
          245 -> 180
          246 -> 120
          247 -> 23
          248 -> 103
          249 -> 52
          250 -> 94
          251 -> 188
          252 -> 157
          253 -> 209
          254 -> 72
          else -> 117
        }
        // The low and high bytes of seed XOR key, each minus the shift, seed the even and odd
        // positions. Subtraction wraps into 0..255, so a byte of 0x10 with a shift of 0x20 gives
        // 16 − 32 + 256 = 240.
        val mixed = seed xor key
        var low = (mixed and 0xff) - shift
        if (low < 0) {
          low += 256
        }
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        // Each decoded character feeds the next mask for its parity. The running byte is rotated
        // right by 3 within 8 bits and XORed with the decoded code, so 0x01 rotates to 0x20 before
        // the XOR.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor low).toChar()
            low = (((low ushr 3) or (low shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same slot return the same instance.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
