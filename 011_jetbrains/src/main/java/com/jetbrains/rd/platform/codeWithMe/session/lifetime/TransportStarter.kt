/*
 * Starts every registered transport creator at once and returns the first transport that connects
 * and answers with a ready frame within the configured timeouts. Creators are kept in a concurrent
 * list. awaitTransport snapshots that list, gives each creator a nested lifetime under one
 * per-wait lifetime, and runs each connection in its own coroutine. The first creator to pass the
 * ready check completes a shared future; creators that succeed after it are shut down, and when
 * every creator has finished without success the future fails. The companion numbers each wait
 * from a counter shared by all instances and decodes the log and error texts from a string table
 * on demand.
 */
package com.jetbrains.rd.platform.codeWithMe.session.lifetime

import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.platform.codeWithMe.common.coroutines.CoroutineScopes
import com.jetbrains.rd.platform.codeWithMe.common.settings.ConnectionTimeouts
import com.jetbrains.rd.platform.codeWithMe.transport.channel.frames.FrameFactory
import com.jetbrains.rd.platform.codeWithMe.transport.channel.frames.ReadyTransport
import com.jetbrains.rd.platform.codeWithMe.transport.core.SessionIdProvider
import com.jetbrains.rd.platform.codeWithMe.transport.core.errors.TransportCreationException
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.bracket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class TransportStarter(private val lifetime: Lifetime) : TransportCreatorRegistry {
  /**
   * Concurrent list so creators can be added while a wait iterates over its own snapshot of the
   * list.
   */
  private val creators: ConcurrentList<Endpoint> = ContainerUtil.createConcurrentList<Endpoint>()
  /**
   * Reads the shared companion counter, so it reports how many waits have started across all
   * instances, not only this one.
   */
  val counter: Int
    get() = Companion.counter.get()

  override fun getCreators(): List<Endpoint> {
    // Returns a copy, so callers never see later additions or change the registry through the
    // result.
    return creators.toList()
  }

  override fun addCreator(creator: Endpoint) {
    creators.add(creator)
  }

  override fun addCreators(creators: List<Endpoint>) {
    for (creator in creators) {
      addCreator(creator)
    }
  }

  override fun getCreatorsOf(transportType: SessionIdProvider): List<Endpoint> {
    return creators.filter {
      // Matches by reference identity (===), so only the same SessionIdProvider instance matches,
      // not an equal one.
      it.type() === transportType
    }
  }

  /**
   * Throws when no creators are registered. It also throws when no creator succeeds before the
   * transport timeout, or when every creator fails. Otherwise it returns the first ready transport
   * and leaves its lifetime alive under the given lifetime.
   */
  override suspend fun awaitTransport(lifetime: Lifetime): TransportInfo {
    // toInt keeps only the low 32 bits of the Long; the result is passed as the key to every
    // decrypt call in this method.
    val stringKey = 8313692563409L.toInt()
    logger.info(decrypt(1364176560 - 51333, 1364176560 - 62148, stringKey) + creators.size)
    if (creators.isEmpty()) {
      throw TransportCreationException(
        message = decrypt(1364176560 - 51336, 1364176560 - 46645, stringKey),
      )
    }
    // Shared by all creator coroutines: the first complete wins and later complete calls return
    // false. completeExceptionally after a success has no effect.
    val waitTransportFuture: CompletableFuture<TransportInfo> = CompletableFuture()
    // Parent of every creator lifetime in this wait; terminating it stops all creators still
    // running.
    val currentCreatorLifetime = lifetime.createNested()
    // getAndIncrement gives each wait a distinct number, used only to tag log and error texts.
    val waitTransportNumber = Companion.counter.getAndIncrement()
    val randomWaitTransport = decrypt(1364176560 - 51335, 1364176560 - 61857, stringKey) + waitTransportNumber
    // Counts creators that have finished, whether they failed, were not ready, or their bracket
    // was closed; compared against creators.size in onCreatorDone.
    val waitingTransportCount = AtomicInteger(0)
    // Only logs; the creator lifetimes end through the nesting under currentCreatorLifetime.
    lifetime.onTermination {
      if (logger.isDebugEnabled) {
        logger.debug(randomWaitTransport + decrypt(462546030 - 40973, -462546030 + 36020, 120567859414408L.toInt()), null)
      }
    }
    // Iterates a snapshot, so a creator added during the wait is not started by this call.
    for (creator in creators.toList()) {
      val clientSessionId = creator.type().id()
      val randomCreatorLifetime =
        decrypt(1364176560 - 51338, -1364176560 + 62320, stringKey) + clientSessionId +
        decrypt(1364176560 - 51337, -1364176560 + 45380, stringKey) + waitTransportNumber
      // Each creator gets its own nested lifetime, so one creator can be terminated without
      // affecting the others.
      val creatorLifetime = currentCreatorLifetime.createNested()

      // Marks this creator as finished; after the last one, fails the pending wait.
      fun onCreatorDone() {
        val doneStringKey = 59312901095650L.toInt()
        if (logger.isDebugEnabled) {
          logger.debug(randomCreatorLifetime + decrypt(597285990 - 39772, -597285990 + 38694, doneStringKey) + creator.name, null)
        }
        // Incremented before the size check, so only the call that reaches the total fails the
        // future; earlier calls return.
        val doneCount = waitingTransportCount.incrementAndGet()
        // Ends this creator's connection work and anything bound to its lifetime before the count
        // is checked.
        creatorLifetime.terminate(true)
        if (doneCount != creators.size) {
          return
        }
        // If a transport already completed the future, this has no effect. That matters because
        // the winner's own closing action also counts toward the total.
        waitTransportFuture.completeExceptionally(
          TransportCreationException(
            randomWaitTransport + decrypt(597285990 - 39777, -597285990 + 37627, doneStringKey) + creators.size +
            decrypt(597285990 - 39778, -597285990 + 36412, doneStringKey) + waitTransportNumber +
            decrypt(597285990 - 39775, 597285990 - 50328, doneStringKey),
          ),
        )
      }

      if (logger.isDebugEnabled) {
        logger.debug(randomCreatorLifetime + decrypt(1364176560 - 51340, -1364176560 + 61826, stringKey) + creator.name, null)
      }
      // Runs the connection off the caller's coroutine; awaitTransport does not wait for these
      // jobs, only for the future.
      CoroutineScopes.scope().scope().launch(CoroutineScopes.dispatcher()) {
        try {
          val transportInfo = creator.doConnection(creatorLifetime, randomCreatorLifetime)
          // False on ready timeout, on an unexpected frame, or on a ready frame whose isReady is
          // false.
          val awaitReady = awaitReady(randomCreatorLifetime, transportInfo)
          if (awaitReady) {
            // The opening block runs the hand-off, and onCreatorDone is paired with it as the
            // closing action tied to currentCreatorLifetime.
            currentCreatorLifetime.bracket({
                                             // The wait may already have timed out or been
                                             // cancelled while this creator was connecting; then
                                             // no frame is sent.
                                             if (!currentCreatorLifetime.isAlive) {
                                               return@bracket
                                             }

                                             registerTransport(randomCreatorLifetime, transportInfo)

                                             // Sending can take long enough for the wait to end
                                             // meanwhile, so the lifetime is checked again before
                                             // claiming the future.
                                             if (!currentCreatorLifetime.isAlive) {
                                               return@bracket
                                             }

                                             // Another creator won first, so this one's lifetime
                                             // is terminated to release its transport.
                                             if (!waitTransportFuture.complete(transportInfo)) creatorLifetime.terminate(true)
                                           }) {
              onCreatorDone()
            }
          }
          else {
            onCreatorDone()
          }
        }
        catch (ex: Throwable) {
          // Cancellation comes from a terminated lifetime or scope and is not counted as a
          // failure. So cancelled creators never make the future fail, and the timeout handles
          // that case.
          if (ex !is CancellationException) {
            onCreatorDone()
          }
        }
      }
    }
    // Upper bound for the whole wait, separate from the per-creator ready timeout used in
    // awaitReady.
    val connectionTimeout = ConnectionTimeouts.transport().toKotlin()
    logger.info(randomWaitTransport + decrypt(1364176560 - 51339, -1364176560 + 45920, stringKey) + connectionTimeout +
                decrypt(1364176560 - 51342, 1364176560 - 45663, stringKey))
    // Without a transport (timeout, every creator failed, wait cancelled) the creators and their transports end here
    val transport = try {
      // withTimeoutOrNull returns null on timeout, which is turned into an IllegalStateException
      // that names the timeout.
      withTimeoutOrNull(connectionTimeout) {
        waitTransportFuture.await()
      } ?: throw IllegalStateException(decrypt(1364176560 - 51341, -1364045490 - 55181, stringKey) + connectionTimeout)
    }
    catch (ex: Throwable) {
      // Covers timeout, failure of all creators and cancellation of the caller. In each case,
      // every creator still connecting and any transport already opened are stopped before
      // rethrowing.
      currentCreatorLifetime.terminate(true)
      throw ex
    }
    logger.info(randomWaitTransport + decrypt(1364176560 - 51344, 1364176560 - 64401, stringKey) + transport.name)
    return transport
  }

  private fun registerTransport(creatorName: String, transportInfo: TransportInfo) {
    logger.info(creatorName + decrypt(-647485800 + 11195, -647485800 + 1004, 92999574328252L.toInt()) + transportInfo.name)
    val readyCheck = FrameFactory.create(transportInfo.descriptor)
    // Sends a frame built from the transport's descriptor as its first outgoing message after the
    // ready check passed.
    transportInfo.transport.send(readyCheck)
  }

  /**
   * Waits up to the ready timeout for the first frame from the transport. It returns true only if
   * that frame is a ReadyTransport whose isReady is true.
   */
  private suspend fun awaitReady(creatorName: String, transportInfo: TransportInfo): Boolean {
    val stringKey = 36808680469889L.toInt()
    val connectionWaitTimeout = ConnectionTimeouts.ready().toKotlin()
    logger.info(creatorName + decrypt(-810667950 - 64483, 810667950 + 48625, stringKey) + transportInfo.name +
                decrypt(-810667950 - 64486, 810799020 - 60566, stringKey) + connectionWaitTimeout)
    val transportReady = withTimeoutOrNull(connectionWaitTimeout) {
      // Only the first received frame is examined; any other frame makes the check fail instead of
      // being skipped.
      transportInfo.transport.receive()
    }
    if (transportReady == null) {
      if (logger.isDebugEnabled) {
        logger.debug(creatorName + decrypt(-810667950 - 64485, 810667950 + 49520, stringKey) + connectionWaitTimeout, null)
      }
      return false
    }
    else if (transportReady !is ReadyTransport) {
      logger.warn(creatorName + decrypt(-810667950 - 64488, 810667950 + 58581, stringKey) + transportReady)
      return false
    }
    else {
      return transportReady.isReady
    }
  }

  companion object {
    // Encrypted string table and the entries decoded from it so far.
    private val encryptedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // The table has 27 slots; count is the next slot to fill.
      val strings = arrayOfNulls<String>(27)
      var count = 0
      var blob = ""
      var length = blob.length
      var chunkLength = 21
      var position = -1
      var charKey = 120
      var lastBlob = false
      // Walks the blob in chunks. position starts at -1 and is incremented first, so each chunk
      // begins after the length character that precedes it. The first chunk is 21 characters long.
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var i = 0
        do {
          // Seven-value mask cycle by character index, combined with charKey before XOR with the
          // stored character.
          val mask = when (i % 7) {
            0 -> 109
            1 -> 5
            2 -> 113
            3 -> 103
            4 -> 82
            5 -> 118
            else -> 37
          }
          chars[i] = (chars[i].code xor (charKey xor mask)).toChar()
          i++
        } while (i < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          // The character right after a chunk holds the next chunk's length as its char code.
          chunkLength = blob[position].code
          continue
        }
        if (lastBlob) {
          break
        }
        // After the first blob, a second one is decoded with charKey 108, and lastBlob ends the
        // loop after it.
        blob = ""
        length = blob.length
        chunkLength = 21
        position = -1
        charKey = 108
        lastBlob = true
      }
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(27)
    }

    private val counter = AtomicInteger(0)

    // Decodes one entry of the encrypted string table and caches it.
    private fun decrypt(id: Int, salt: Int, key: Int): String {
      // Maps id, key and the constant to a slot; and 0xffff keeps the result in 16 bits before it
      // indexes the 27-slot tables.
      val index = (id xor key xor 0xffffc1ff.toInt()) and 0xffff
      // Decoded lazily; once an entry is stored, later calls return it without decoding again.
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // A 256-entry substitution on the low byte of the first character picks the shift; 255
        // falls to the else branch.
        val shift = when (chars[0].code and 0xff) {
          0 -> 124
          1 -> 113
          2 -> 50
          3 -> 97
          4 -> 126
          5 -> 146
          6 -> 14
          7 -> 183
          8 -> 236
          9 -> 91
          10 -> 130
          11 -> 216
          12 -> 16
          13 -> 243
          14 -> 118
          15 -> 231
          16 -> 77
          17 -> 48
          18 -> 23
          19 -> 239
          20 -> 248
          21 -> 227
          22 -> 58
          23 -> 233
          24 -> 46
          25 -> 226
          26 -> 42
          27 -> 182
          28 -> 240
          29 -> 99
          30 -> 79
          31 -> 140
          32 -> 53
          33 -> 125
          34 -> 247
          35 -> 158
          36 -> 32
          37 -> 190
          38 -> 200
          39 -> 98
          40 -> 180
          41 -> 186
          42 -> 147
          43 -> 107
          44 -> 112
          45 -> 87
          46 -> 6
          47 -> 172
          48 -> 122
          49 -> 70
          50 -> 132
          51 -> 235
          52 -> 2
          53 -> 37
          54 -> 234
          55 -> 141
          56 -> 60
          57 -> 164
          58 -> 80
          59 -> 169
          60 -> 155
          61 -> 185
          62 -> 55
          63 -> 192
          64 -> 33
          65 -> 90
          66 -> 177
          67 -> 152
          68 -> 20
          69 -> 202
          70 -> 10
          71 -> 253
          72 -> 35
          73 -> 13
          74 -> 56
          75 -> 136
          76 -> 250
          77 -> 86
          78 -> 41
          79 -> 171
          80 -> 138
          81 -> 34
          82 -> 119
          83 -> 54
          84 -> 49
          85 -> 72
          86 -> 244
          87 -> 5
          88 -> 116
          89 -> 129
          90 -> 134
          91 -> 246
          92 -> 170
          93 -> 187
          94 -> 218
          95 -> 228
          96 -> 8
          97 -> 238
          98 -> 76
          99 -> 110
          100 -> 62
          101 -> 114
          102 -> 89
          103 -> 212
          104 -> 57
          105 -> 249
          106 -> 219
          107 -> 176
          108 -> 131
          109 -> 120
          110 -> 83
          111 -> 127
          112 -> 201
          113 -> 45
          114 -> 43
          115 -> 153
          116 -> 117
          117 -> 28
          118 -> 230
          119 -> 181
          120 -> 198
          121 -> 203
          122 -> 217
          123 -> 18
          124 -> 52
          125 -> 162
          126 -> 214
          127 -> 188
          128 -> 255
          129 -> 17
          130 -> 109
          131 -> 7
          132 -> 29
          133 -> 68
          134 -> 137
          135 -> 95
          136 -> 168
          137 -> 159
          138 -> 157
          139 -> 88
          140 -> 74
          141 -> 232
          142 -> 151
          143 -> 207
          144 -> 24
          145 -> 11
          146 -> 39
          147 -> 101
          148 -> 92
          149 -> 166
          150 -> 139
          151 -> 174
          152 -> 213
          153 -> 209
          154 -> 93
          155 -> 142
          156 -> 133
          157 -> 21
          158 -> 123
          159 -> 51
          160 -> 105
          161 -> 196
          162 -> 210
          163 -> 167
          164 -> 204
          165 -> 73
          166 -> 254
          167 -> 143
          168 -> 15
          169 -> 165
          170 -> 206
          171 -> 251
          172 -> 100
          173 -> 85
          174 -> 44
          175 -> 224
          176 -> 22
          177 -> 102
          178 -> 195
          179 -> 245
          180 -> 154
          181 -> 225
          182 -> 221
          183 -> 25
          184 -> 0
          185 -> 223
          186 -> 191
          187 -> 220
          188 -> 189
          189 -> 61
          190 -> 150
          191 -> 149
          192 -> 9
          193 -> 65
          194 -> 3
          195 -> 31
          196 -> 78
          197 -> 145
          198 -> 27
          199 -> 12
          200 -> 121
          201 -> 160
          202 -> 64
          203 -> 108
          204 -> 241
          205 -> 193
          206 -> 30
          207 -> 156
          208 -> 148
          209 -> 205
          210 -> 208
          211 -> 179
          212 -> 81
          213 -> 19
          214 -> 197
          215 -> 1
          216 -> 63
          217 -> 59
          218 -> 84
          219 -> 71
          220 -> 178
          221 -> 75
          222 -> 175
          223 -> 222
          224 -> 184
          225 -> 229
          226 -> 82
          227 -> 38
          228 -> 252
          229 -> 47
          230 -> 215
          231 -> 242
          232 -> 94
          233 -> 173
          234 -> 211
          235 -> 66
          236 -> 4
          237 -> 115
          238 -> 163
          239 -> 36
          240 -> 237
          241 -> 144
          242 -> 106
          243 -> 104
          244 -> 194
          245 -> 135
          246 -> 128
          247 -> 96
          248 -> 26
          249 -> 69
          250 -> 111
          251 -> 161
          252 -> 103
          253 -> 40
          254 -> 199
          else -> 67
        }
        // salt xor key gives two 8-bit starting keys: the low byte for even positions and the
        // second byte for odd positions.
        val mixed = salt xor key
        // Subtracting the shift can go negative and is wrapped back into 0..255. For example, a
        // low byte of 10 and a shift of 50 give -40, which becomes 216.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions form two independent chains, each with its own running key.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the key right by three bits within a byte, then mixes in the character just
            // decoded; for example, 8 rotates to 1. Each key therefore depends on the decoded text
            // before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // intern returns the canonical instance, so repeated decodes of the same text share one
        // string.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
