/*
 * Starts a set of transport creators in parallel and returns the first connection whose delivery
 * check succeeds. Creators are registered into a concurrent list; start launches one coroutine per
 * creator, and each coroutine tries to complete a shared future with its validated handle. The
 * winner gets a framing writer attached to its wire. Losers and failures are counted, and the
 * future fails once that count equals the number of registered creators. Log texts come from a
 * table in the companion object, indexed through computed arguments.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.protocol.wire.DeliveryConfirmed
import com.intellij.platform.split.connection.impl.protocol.wire.TransportWriters
import com.intellij.platform.split.connection.impl.transport.errors.TransportStartException
import com.intellij.platform.split.connection.util.ConnectionCoroutines
import com.intellij.platform.split.connection.util.settings.timeouts.ConnectionSettings
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * The constructor lifetime is stored but not read by start, whose own lifetime parameter shadows
 * it.
 */
class TransportCreatorManager(
  private val lifetime: Lifetime,
) : CreatorRegistry {

  /**
   * A concurrent list, so creators can be added while a start is iterating a snapshot of it.
   */
  private val creators = ContainerUtil.createConcurrentList<TransportCreator>()

  /**
   * Reads the counter in the companion object, so the count covers every manager instance and not
   * just this one.
   */
  val sessionCount: Int get() = sessionCounter.get()

  /**
   * Returns a copy, so callers cannot change the registry through it and later additions do not
   * show up in a copy already taken.
   */
  override val pages: List<TransportCreator>
    get() = creators.toList()

  override fun addCreator(creator: TransportCreator) {
    creators += creator
  }

  /**
   * The parameter shadows the field, so this iterates the argument and adds each creator through
   * addCreator.
   */
  override fun addCreators(creators: List<TransportCreator>) {
    creators.forEach(::addCreator)
  }

  /**
   * Matches on exact type equality and returns an empty list when no creator has that type.
   */
  override fun getCreatorsByType(transportType: TransportType): List<TransportCreator> {
    return creators.filter { it.type == transportType }
  }

  /**
   * Either returns a connection handle or throws. It throws when the registry is empty, when every
   * creator finishes without winning, or when the start timeout elapses first. No path in this
   * method returns null.
   */
  override suspend fun start(lifetime: Lifetime): ConnectionHandle? {
    // Only the low 32 bits of this constant reach decode, through toInt.
    val key = 102031733028152L
    log().info(decode(489939660 - 6359, -489939660 - -4144, key.toInt()) + creators.size)
    if (creators.isEmpty()) {
      throw TransportStartException(decode(489939660 - 6358, -489939660 - -4018, key.toInt()))
    }
    // The race result. CompletableFuture.complete succeeds only once, so only the first validated
    // handle is kept.
    val startRes = CompletableFuture<ConnectionHandle>()
    // A parent for all per-creator lifetimes, so a timeout can stop every creator that is still
    // running at once.
    val creatorsLifetime = lifetime.createNested()
    // Takes a number from the shared counter, so each call is tagged with its own value in the
    // logs.
    val sessionNum = sessionCounter.getAndIncrement()
    val startBeginTitle = decode(489939660 - 6357, -489939660 - 821, key.toInt()) + sessionNum
    // Logs at debug level when the caller's lifetime ends, not when this method returns.
    lifetime.onTermination { logMessage(startBeginTitle) }
    val errorCount = AtomicInteger(0)

    // Iterates a snapshot, so creators added during the start are not launched in this session.
    for (creator in creators.toList()) {
      val creatorStartTitle = decode(489939660 - 6356, 489939660 - 18295, key.toInt()) + creator.type.stringId +
                              decode(489939660 - 6355, 489939660 + 255, key.toInt()) + sessionNum

      log().run {
        if (isDebugEnabled) debug(creatorStartTitle + decode(489939660 - 6354, 489939660 - 16231, key.toInt()) + creator.name, null)
      }

      // Each creator runs in its own coroutine on the shared connection scope, so a slow creator
      // does not hold up the others.
      ConnectionCoroutines.getInstance().coroutineScope.launch(ConnectionCoroutines.dispatcher) {
        val creatorLifetime = creatorsLifetime.createNested()
        try {
          val transportInfo = creator.start(creatorLifetime)
          // A null handle, a failed delivery check and a thrown exception are all handled the same
          // way: they fall through to onCreatorDone.
          if (transportInfo != null && validateTransport(creatorStartTitle, transportInfo)) {
            // A creator that validates after another has already won gets false here. It then also
            // goes to onCreatorDone and is counted like a failure.
            if (startRes.complete(transportInfo)) {
              registerTransport(creatorStartTitle, transportInfo)
              return@launch
            }
          }
        }
        catch (e: Throwable) {
          // a creator that throws is finished like one without a transport
        }
        // Only reached by creators that did not win, so the winner is never counted and its
        // lifetime is not ended here.
        onCreatorDone(errorCount, startRes, startBeginTitle, sessionNum, creatorStartTitle, creator, creatorLifetime)
      }
    }

    val startTimeout = ConnectionSettings.startTimeout.value
    log().info(startBeginTitle + decode(489939660 - 6353, 489939660 - 2727, key.toInt()) + startTimeout +
               decode(489939660 - 6352, 489939660 + 3994, key.toInt()))
    // If every creator fails, await rethrows the TransportStartException from onCreatorDone
    // instead of returning.
    val r = withTimeoutOrNull(startTimeout) {
      startRes.await()
    } ?: run {
      // Ends all creator lifetimes before throwing. error throws IllegalStateException, so
      // execution never continues past this block.
      creatorsLifetime.terminate()
      error(decode(489939660 - 6351, 489939660 + 6404, key.toInt()) + startTimeout)
    }
    log().info(startBeginTitle + decode(489939660 - 6350, 489939660 - 13142, key.toInt()) + r.name)
    return r
  }

  /**
   * Runs only for the winning handle: it builds a writer over the handle's length-delimited
   * framing and subscribes it to the handle's wire.
   */
  private fun registerTransport(creatorStartTitle: String, transportInfo: ConnectionHandle) {
    val key = 84283077799012L
    log().info(creatorStartTitle + decode(-1360375530 + -49242, -1360375530 - 25874, key.toInt()) + transportInfo.name)
    val writer = TransportWriters.create(transportInfo.rdLengthDelimitedFraming)
    transportInfo.rdWire.advise(writer)
  }

  /**
   * Returns true only when confirmDelivery answers within the configured timeout with a
   * DeliveryConfirmed whose delivered flag is set.
   */
  private suspend fun validateTransport(
    creatorStartTitle: String,
    transportInfo: ConnectionHandle,
  ): Boolean {
    val key = 16439639342448L
    val timeout = ConnectionSettings.confirmDeliveryTimeout.value
    log().info(creatorStartTitle + decode(-1495508700 - -26757, -1495508700 - -24705, key.toInt()) + transportInfo.name +
               decode(-1495508700 - -26758, -1495508700 - -15443, key.toInt()) + timeout)
    val confirmRes = withTimeoutOrNull(timeout) {
      transportInfo.rdWire.confirmDelivery().await()
    }
    // Null means the timeout expired before the confirmation future finished.
    if (confirmRes == null) {
      log().run {
        if (isDebugEnabled) debug(creatorStartTitle + decode(-1495508700 - -26759, 1495508700 - 33478, key.toInt()) + timeout, null)
      }
      return false
    }
    // Any other result type is logged as a warning and treated as a failed check.
    if (confirmRes !is DeliveryConfirmed) {
      log().warn(creatorStartTitle + decode(-1495508700 - -26760, -1495508700 - -41955, key.toInt()) + confirmRes)
      return false
    }
    return confirmRes.delivered
  }

  /**
   * Writes nothing unless debug logging is enabled.
   */
  private fun logMessage(s: String) {
    val key = 85759685372834L
    val logger = log()
    if (logger.isDebugEnabled) {
      logger.debug(s + decode(2073396330 - 27886, 2073396330 - 30957, key.toInt()), null)
    }
  }

  /**
   * Records one non-winning creator and ends its lifetime. With three creators that all fail, the
   * third call sees fail equal to 3 and fails the shared future. If one of them had won, the count
   * would stop at 2.
   */
  private fun onCreatorDone(
    errorCount: AtomicInteger,
    startRes: CompletableFuture<ConnectionHandle>,
    startBeginTitle: String,
    sessionNum: Int,
    creatorStartTitle: String,
    creator: TransportCreator,
    creatorLifetime: LifetimeDefinition,
  ) {
    val key = 57722507585745L
    log().run {
      if (isDebugEnabled) debug(creatorStartTitle + decode(-1852936590 - -58780, 1852936590 - 61757, key.toInt()) + creator.name, null)
    }
    // The atomic increment makes exactly one concurrent caller see the final count.
    val fail = errorCount.incrementAndGet()
    creatorLifetime.terminate(true)
    // Compares against the live list size, not the snapshot taken in start.
    if (fail == creators.size) {
      startRes.completeExceptionally(
        TransportStartException(
          startBeginTitle + decode(-1852936590 - -58767, -1852936590 - -58113, key.toInt()) + creators.size +
          decode(-1852936590 - -58766, 1852805520 + 62956, key.toInt()) + sessionNum +
          decode(-1852936590 - -58769, -1852936590 - -38377, key.toInt())
        )
      )
    }
  }

  /**
   * Holds the string tables and the session counter shared by all instances.
   */
  companion object {
    // Strings are kept encoded and decoded lazily on first use.
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Both the encoded and the decoded tables have 27 slots, and decode indexes into them by
      // slot.
      val strings = arrayOfNulls<String>(27)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      // Length of the first chunk. Each later chunk length is read from the character before that
      // chunk.
      var chunkLength = '\u0015'.code
      var position = -1
      // The salt for the first blob. The second pass switches to a different salt.
      var salt = 28
      var lastBlob = false
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          // The per-character mask repeats every 7 positions and is combined with the salt before
          // the XOR.
          val mask = when (index % 7) {
            0 -> 99
            1 -> 104
            2 -> 28
            3 -> 65
            4 -> 50
            5 -> 23
            else -> 2
          }
          chars[index] = (chars[index].code xor (salt xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < blobLength) {
          // each chunk is preceded by its length
          chunkLength = blob[position].code
          continue
        }
        // The loop runs over exactly two blobs. Once the second one is used up, it stops.
        if (lastBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = '\u0015'.code
        position = -1
        salt = 78
        lastBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(27)
    }

    /**
     * Shared by every instance because it lives in the companion object.
     */
    private val sessionCounter = AtomicInteger(0)

    /**
     * Maps the two seeds and key to a table slot and decodes that slot once, caching the result.
     * Later calls with the same slot return the cached string without decoding again.
     */
    private fun decode(slotSeed: Int, shiftSeed: Int, key: Int): String {
      // The slot comes only from slotSeed, key and a fixed constant. shiftSeed affects only how
      // the characters are decoded.
      val slot = (slotSeed xor key xor 0x3cc8) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The first character's low byte selects a shift value from a fixed 256-entry table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 14
          1 -> 212
          2 -> 146
          3 -> 107
          4 -> 151
          5 -> 47
          6 -> 53
          7 -> 103
          8 -> 149
          9 -> 106
          10 -> 75
          11 -> 89
          12 -> 128
          13 -> 91
          14 -> 175
          15 -> 15
          16 -> 177
          17 -> 113
          18 -> 242
          19 -> 88
          20 -> 112
          21 -> 121
          22 -> 180
          23 -> 9
          24 -> 247
          25 -> 148
          26 -> 94
          27 -> 251
          28 -> 184
          29 -> 254
          30 -> 235
          31 -> 134
          32 -> 230
          33 -> 210
          34 -> 41
          35 -> 65
          36 -> 243
          37 -> 244
          38 -> 25
          39 -> 27
          40 -> 123
          41 -> 95
          42 -> 237
          43 -> 108
          44 -> 192
          45 -> 120
          46 -> 10
          47 -> 90
          48 -> 188
          49 -> 168
          50 -> 60
          51 -> 81
          52 -> 43
          53 -> 50
          54 -> 170
          55 -> 111
          56 -> 143
          57 -> 167
          58 -> 159
          59 -> 4
          60 -> 236
          61 -> 2
          62 -> 99
          63 -> 58
          64 -> 157
          65 -> 253
          66 -> 56
          67 -> 127
          68 -> 191
          69 -> 141
          70 -> 105
          71 -> 35
          72 -> 34
          73 -> 190
          74 -> 82
          75 -> 118
          76 -> 250
          77 -> 227
          78 -> 147
          79 -> 57
          80 -> 79
          81 -> 62
          82 -> 154
          83 -> 61
          84 -> 69
          85 -> 241
          86 -> 5
          87 -> 97
          88 -> 196
          89 -> 245
          90 -> 214
          91 -> 229
          92 -> 136
          93 -> 228
          94 -> 73
          95 -> 199
          96 -> 171
          97 -> 189
          98 -> 11
          99 -> 116
          100 -> 44
          101 -> 240
          102 -> 110
          103 -> 84
          104 -> 252
          105 -> 249
          106 -> 76
          107 -> 207
          108 -> 164
          109 -> 169
          110 -> 234
          111 -> 32
          112 -> 30
          113 -> 17
          114 -> 172
          115 -> 115
          116 -> 203
          117 -> 46
          118 -> 40
          119 -> 85
          120 -> 101
          121 -> 220
          122 -> 202
          123 -> 37
          124 -> 8
          125 -> 178
          126 -> 232
          127 -> 217
          128 -> 138
          129 -> 16
          130 -> 51
          131 -> 205
          132 -> 129
          133 -> 39
          134 -> 48
          135 -> 156
          136 -> 6
          137 -> 246
          138 -> 80
          139 -> 124
          140 -> 68
          141 -> 22
          142 -> 152
          143 -> 96
          144 -> 104
          145 -> 100
          146 -> 163
          147 -> 83
          148 -> 67
          149 -> 195
          150 -> 122
          151 -> 42
          152 -> 144
          153 -> 66
          154 -> 117
          155 -> 12
          156 -> 74
          157 -> 98
          158 -> 26
          159 -> 206
          160 -> 221
          161 -> 28
          162 -> 54
          163 -> 31
          164 -> 142
          165 -> 187
          166 -> 215
          167 -> 145
          168 -> 77
          169 -> 201
          170 -> 7
          171 -> 49
          172 -> 194
          173 -> 21
          174 -> 161
          175 -> 3
          176 -> 155
          177 -> 125
          178 -> 231
          179 -> 193
          180 -> 59
          181 -> 186
          182 -> 248
          183 -> 213
          184 -> 13
          185 -> 224
          186 -> 119
          187 -> 24
          188 -> 52
          189 -> 130
          190 -> 233
          191 -> 176
          192 -> 109
          193 -> 33
          194 -> 153
          195 -> 70
          196 -> 160
          197 -> 204
          198 -> 137
          199 -> 197
          200 -> 92
          201 -> 29
          202 -> 131
          203 -> 140
          204 -> 216
          205 -> 218
          206 -> 38
          207 -> 71
          208 -> 179
          209 -> 208
          210 -> 23
          211 -> 181
          212 -> 238
          213 -> 87
          214 -> 211
          215 -> 158
          216 -> 173
          217 -> 132
          218 -> 20
          219 -> 1
          220 -> 150
          221 -> 86
          222 -> 198
          223 -> 255
          224 -> 126
          225 -> 223
          226 -> 183
          227 -> 133
          228 -> 165
          229 -> 239
          230 -> 185
          231 -> 219
          232 -> 19
          233 -> 225
          234 -> 200
          235 -> 209
          236 -> 102
          237 -> 182
          238 -> 36
          239 -> 166
          240 -> 55
          241 -> 135
          242 -> 226
          243 -> 174
          244 -> 72
          245 -> 114
          246 -> 18
          247 -> 93
          248 -> 63
          249 -> 45
          250 -> 162
          251 -> 78
          252 -> 139
          253 -> 64
          254 -> 222
          else -> 0
        }
        // The low byte of this value seeds the even-position key, and the second byte seeds the
        // odd-position key.
        val mixed = shiftSeed xor key
        // The subtraction wraps into 0..255. For example, a low byte of 10 with shift 14 gives -4,
        // which becomes 252.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each use their own running key, so changing one character changes
        // how every later character in its half is decoded.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then XORed with the decoded
            // character. For example, a key of 1 becomes 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // The decoded string is interned and stored, so repeated calls for this slot return the
        // same instance.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
