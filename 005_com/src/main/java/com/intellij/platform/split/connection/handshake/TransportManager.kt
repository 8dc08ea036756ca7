/*
 * Keeps a concurrent list of transport endpoints and, when asked, races them to produce the first
 * ready connection. awaitTransport launches one coroutine per registered endpoint on a shared
 * scope, each under its own lifetime nested in a per-call lifetime. The first endpoint whose
 * transport passes checkTransportReady completes a shared CompletableFuture, and onTransportReady
 * then stores a fresh state on it. Endpoints that fail, throw or lose the race go through
 * onCreatorCompleted, which counts them and fails the future once the count reaches the number of
 * endpoints. Log texts come from decryptString, which rebuilds strings from a table built once in
 * the companion and caches them.
 */
package com.intellij.platform.split.connection.handshake

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.common.ConnectionScopes
import com.intellij.platform.split.connection.common.settings.timeouts.ReconnectTimeout
import com.intellij.platform.split.connection.core.state.model.ConnectedTransport
import com.intellij.platform.split.connection.core.state.model.ReadinessResult
import com.intellij.platform.split.connection.core.state.model.TransportStateFactory
import com.intellij.platform.split.connection.core.transport.errors.TransportException
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration

class TransportManager(
  private val lifetime: Lifetime,
) : TransportRegistry {
  companion object {
    /**
     * Built once when the class is initialised; decryptString reads it by slot index.
     */
    private val encryptedStrings: Array<String?> = decodeStringTable()
    /**
     * Lazily filled cache with the same 27 slots as the table; a slot outside 0..26 makes the
     * array access throw.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(27)
    /**
     * Shared by every instance, so each awaitTransport call that gets past the empty check takes
     * an id that is unique across all managers in the process.
     */
    private val creatorCounter = AtomicInteger(0)

    // The table is stored as two blocks of length-prefixed chunks; the first chunk of a block is 21 chars long.
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(27)
      var count = 0
      // Each block carries its own mask, which is combined with a per-position mask for every
      // char.
      for ((data, blockMask) in listOf("" to 64, "" to 111)) {
        // Starting at -1 lets the increment below land on 0 for the first chunk; for later chunks
        // the same increment steps past the length char read at the end of the loop.
        var position = -1
        var chunkLength = 21
        while (true) {
          position++
          val chars = data.substring(position, position + chunkLength).toCharArray()
          var i = 0
          do {
            // The per-position mask repeats every 7 chars, so index 8 uses the same mask as index
            // 1.
            val positionMask = when (i % 7) {
              0 -> 122
              1 -> 41
              2 -> 125
              3 -> 60
              4 -> 21
              5 -> 15
              else -> 127
            }
            chars[i] = (chars[i].code xor (blockMask xor positionMask)).toChar()
            i++
          } while (i < chars.size)
          // Interning lets equal rebuilt strings share one instance.
          table[count++] = String(chars).intern()
          position += chunkLength
          // Stops once the next chunk would start at or past the end of the data; otherwise the
          // char at position gives the length of the next chunk.
          if (position >= data.length) break
          chunkLength = data[position].code
        }
      }
      return table
    }

    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result is used directly as a cache and table index.
      val slot = (index xor seed xor 0x8a4) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first stored char picks a shift from a fixed 256-case table; a byte
        // of 255 falls to the else branch.
        val shift = when (chars[0].code and 0xff) {
          0 -> 104
          1 -> 242
          2 -> 117
          3 -> 38
          4 -> 103
          5 -> 90
          6 -> 24
          7 -> 66
          8 -> 124
          9 -> 118
          10 -> 252
          11 -> 232
          12 -> 114
          13 -> 240
          14 -> 107
          15 -> 50
          16 -> 207
          17 -> 88
          18 -> 233
          19 -> 199
          20 -> 241
          21 -> 72
          22 -> 113
          23 -> 205
          24 -> 105
          25 -> 97
          26 -> 254
          27 -> 41
          28 -> 143
          29 -> 18
          30 -> 22
          31 -> 195
          32 -> 237
          33 -> 135
          34 -> 132
          35 -> 96
          36 -> 216
          37 -> 112
          38 -> 218
          39 -> 10
          40 -> 231
          41 -> 255
          42 -> 164
          43 -> 1
          44 -> 203
          45 -> 147
          46 -> 94
          47 -> 89
          48 -> 162
          49 -> 155
          50 -> 172
          51 -> 142
          52 -> 77
          53 -> 44
          54 -> 80
          55 -> 138
          56 -> 76
          57 -> 19
          58 -> 78
          59 -> 52
          60 -> 133
          61 -> 170
          62 -> 253
          63 -> 247
          64 -> 229
          65 -> 126
          66 -> 227
          67 -> 30
          68 -> 23
          69 -> 14
          70 -> 136
          71 -> 189
          72 -> 28
          73 -> 212
          74 -> 230
          75 -> 119
          76 -> 174
          77 -> 139
          78 -> 152
          79 -> 122
          80 -> 181
          81 -> 226
          82 -> 93
          83 -> 131
          84 -> 56
          85 -> 65
          86 -> 130
          87 -> 129
          88 -> 86
          89 -> 141
          90 -> 183
          91 -> 210
          92 -> 196
          93 -> 75
          94 -> 236
          95 -> 91
          96 -> 49
          97 -> 214
          98 -> 120
          99 -> 166
          100 -> 37
          101 -> 123
          102 -> 3
          103 -> 55
          104 -> 188
          105 -> 4
          106 -> 21
          107 -> 177
          108 -> 109
          109 -> 46
          110 -> 191
          111 -> 223
          112 -> 184
          113 -> 137
          114 -> 198
          115 -> 148
          116 -> 43
          117 -> 185
          118 -> 153
          119 -> 71
          120 -> 225
          121 -> 60
          122 -> 179
          123 -> 31
          124 -> 156
          125 -> 204
          126 -> 144
          127 -> 58
          128 -> 215
          129 -> 15
          130 -> 5
          131 -> 178
          132 -> 140
          133 -> 161
          134 -> 249
          135 -> 32
          136 -> 250
          137 -> 57
          138 -> 53
          139 -> 25
          140 -> 85
          141 -> 193
          142 -> 168
          143 -> 163
          144 -> 108
          145 -> 29
          146 -> 194
          147 -> 175
          148 -> 45
          149 -> 11
          150 -> 238
          151 -> 40
          152 -> 54
          153 -> 146
          154 -> 159
          155 -> 63
          156 -> 35
          157 -> 95
          158 -> 59
          159 -> 51
          160 -> 235
          161 -> 127
          162 -> 73
          163 -> 87
          164 -> 154
          165 -> 220
          166 -> 42
          167 -> 167
          168 -> 26
          169 -> 64
          170 -> 180
          171 -> 101
          172 -> 67
          173 -> 245
          174 -> 134
          175 -> 211
          176 -> 92
          177 -> 82
          178 -> 33
          179 -> 16
          180 -> 217
          181 -> 74
          182 -> 34
          183 -> 165
          184 -> 84
          185 -> 62
          186 -> 151
          187 -> 47
          188 -> 48
          189 -> 239
          190 -> 106
          191 -> 219
          192 -> 173
          193 -> 111
          194 -> 209
          195 -> 145
          196 -> 9
          197 -> 8
          198 -> 6
          199 -> 246
          200 -> 190
          201 -> 100
          202 -> 116
          203 -> 0
          204 -> 222
          205 -> 158
          206 -> 186
          207 -> 182
          208 -> 98
          209 -> 201
          210 -> 160
          211 -> 208
          212 -> 200
          213 -> 13
          214 -> 125
          215 -> 187
          216 -> 79
          217 -> 39
          218 -> 248
          219 -> 99
          220 -> 68
          221 -> 20
          222 -> 171
          223 -> 234
          224 -> 228
          225 -> 102
          226 -> 61
          227 -> 150
          228 -> 149
          229 -> 221
          230 -> 17
          231 -> 2
          232 -> 12
          233 -> 7
          234 -> 27
          235 -> 169
          236 -> 70
          237 -> 115
          238 -> 157
          239 -> 176
          240 -> 243
          241 -> 69
          242 -> 244
          243 -> 81
          244 -> 206
          245 -> 251
          246 -> 121
          247 -> 110
          248 -> 197
          249 -> 192
          250 -> 202
          251 -> 36
          252 -> 224
          253 -> 83
          254 -> 128
          else -> 213
        }
        // The low and high bytes of key xor seed seed two separate running keys, one for even and
        // one for odd positions.
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - shift
        // Wraps the key back into 0..255; a low byte of 10 with a shift of 30 gives -20, then 236.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // After each char its running key is rotated right by 3 within 8 bits and mixed with the
        // decoded char, so every output depends on all earlier chars of the same parity and
        // decoding must run front to back. For example, a key of 1 rotates to 32 before the mix.
        for (i in chars.indices) {
          val c = chars[i]
          if (i % 2 == 0) {
            chars[i] = (c.code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls for the same slot return this cached value without rebuilding it, whatever
        // key and seed they pass.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  /**
   * Counts, over all instances, the awaitTransport calls that passed the empty check.
   */
  val creatorCount: Int
    get() = creatorCounter.get()

  /**
   * A concurrent list, so endpoints can be added while awaitTransport is iterating its snapshot.
   */
  private val transports: ConcurrentList<Endpoint> = ContainerUtil.createConcurrentList()

  /**
   * Returns a copy, so later additions do not show up in it.
   */
  override fun getTransports(): List<Endpoint> = transports.toList()

  override fun addCreator(creator: Endpoint) {
    transports.add(creator)
  }

  override fun addCreators(creators: List<Endpoint>) {
    creators.forEach { addCreator(it) }
  }

  /**
   * Builds a new list that keeps registration order.
   */
  override fun getTransportsByType(transportType: TransportType): List<Endpoint> {
    return transports.filterTo(mutableListOf()) { it.getType() == transportType }
  }

  /**
   * Throws TransportException at once when no endpoint is registered, rethrows the future's
   * failure when every creator finishes without a winner, and throws IllegalStateException when
   * the overall timeout passes first.
   */
  override suspend fun awaitTransport(lifetime: Lifetime): TransportInfo {
    val seed = 89738163285408L.toInt()
    LoggerFactory.logger().info(decryptString(-883411800 - -12377, -883411800 - -4988, seed) + transports.size)
    if (transports.isEmpty()) {
      throw TransportException(decryptString(-883411800 - -12378, 883411800 + 2746, seed))
    }
    // CompletableFuture.complete returns false once the future is done, which is what limits the
    // race to a single winner.
    val completionFuture: CompletableFuture<TransportInfo> = CompletableFuture()
    // Parent of every creator lifetime for this call; terminating it on timeout ends the lifetimes
    // of all creators still running.
    val managerLifetimeDefinition = lifetime.createNested()
    val managerId = creatorCounter.getAndIncrement()
    val managerName = decryptString(-883411800 - -12379, 883411800 - 12942, seed) + managerId
    // Registered on the caller's lifetime rather than the nested one, so it logs when the caller's
    // lifetime ends.
    lifetime.onTermination {
      LoggerFactory.logger().debug {
        managerName + decryptString(1312403910 + (-23743).toChar().code, 1312403910 + (-26248).toChar().code,
                                    77091680443829L.toInt())
      }
    }
    // Local to this call; counts creators that finished without winning.
    val completedCreatorCounter = AtomicInteger(0)
    // Iterates a snapshot taken here, so endpoints added during the call are not launched.
    for (transport in transports.toList()) {
      val transportName = transport.getType().stringId
      val creatorName = decryptString(-883411800 - -12388, 883411800 - 6381, seed) + transportName +
                        decryptString(-883411800 - -12389, -883411800 - -8058, seed) + managerId
      LoggerFactory.logger().debug {
        creatorName + decryptString(-883411800 - -12390, -883411800 - 8489, seed) + transport.getName()
      }
      // The coroutines run on the shared connection scope and are not children of the calling
      // coroutine.
      ConnectionScopes.shared.scopes().coroutineScope().launch(ConnectionScopes.shared.dispatcher()) {
        val creatorLifetimeDefinition = managerLifetimeDefinition.createNested()
        try {
          val transportInfo = transport.createTransport(creatorLifetimeDefinition)
          // Completion is attempted only after readiness passes. A ready transport that loses the
          // race still falls through to onCreatorCompleted, which terminates its lifetime. The
          // winner returns early, so its lifetime stays alive and it is never counted.
          if (checkTransportReady(creatorName, transportInfo) && completionFuture.complete(transportInfo)) {
            onTransportReady(creatorName, transportInfo)
            return@launch
          }
        }
        catch (e: Throwable) {
          // a creator that throws is finished like one without a transport
        }
        onCreatorCompleted(
          completedCreatorCounter,
          completionFuture,
          managerName,
          managerId,
          creatorName,
          transport,
          creatorLifetimeDefinition
        )
      }
    }
    // Bounds the whole wait, including every creator's readiness check.
    val trackedManagerTimeout: Duration = ReconnectTimeout.transportTimeout().getValue()
    LoggerFactory.logger().info(managerName + decryptString(-883411800 - -12391, -883411800 - 11695, seed) +
                                trackedManagerTimeout + decryptString(-883411800 - -12384, -883411800 - -10953, seed))
    // Returns null only on timeout; if all creators failed, await throws the TransportException
    // set by onCreatorCompleted before the timeout is reached.
    val trackedTransport: TransportInfo? = withTimeoutOrNull(trackedManagerTimeout) {
      completionFuture.await()
    }
    if (trackedTransport == null) {
      // Ends the nested lifetime, and with it every creator lifetime, before reporting the
      // timeout.
      managerLifetimeDefinition.terminate()
      throw IllegalStateException(decryptString(-883411800 - -12385, -883411800 - -4602, seed) + trackedManagerTimeout)
    }
    LoggerFactory.logger().info(managerName + decryptString(-883411800 - -12386, 883411800 - 12789, seed) +
                                trackedTransport.getName())
    return trackedTransport
  }

  /**
   * Runs only for the creator whose complete call succeeded; it builds a new state from the
   * transport's descriptor and publishes it through the state property.
   */
  private fun onTransportReady(creatorName: String, transportInfo: TransportInfo) {
    val seed = 108210977725907L.toInt()
    LoggerFactory.logger().info(creatorName + decryptString(-723244260 + -(-10827).toChar().code,
                                                            -723244260 + -(-4833).toChar().code, seed) +
                                transportInfo.getName())
    val state = TransportStateFactory.instance.create(transportInfo.getDescriptor())
    transportInfo.getStateProperty().set(state)
  }

  /**
   * Called for each creator that threw, was not ready, or lost the race. With 3 endpoints that all
   * fail, the third call sees a count of 3 and fails the future. If the first endpoint wins, the
   * other two raise the count only to 2, so nothing more happens.
   */
  private fun onCreatorCompleted(
    completedCreatorCounter: AtomicInteger,
    completionFuture: CompletableFuture<TransportInfo>,
    managerName: String,
    managerId: Int,
    creatorName: String,
    transport: Endpoint,
    creatorLifetimeDefinition: LifetimeDefinition,
  ) {
    val seed = 124368490540238L.toInt()
    LoggerFactory.logger().debug {
      creatorName + decryptString(-877513650 - -(-4049).toChar().code, 877513650 - (-7081).toChar().code, seed) +
      transport.getName()
    }
    val completedCreatorValue = completedCreatorCounter.incrementAndGet()
    // Ends this creator's lifetime before the count check, so a losing transport's lifetime ends
    // whether or not it was the last.
    creatorLifetimeDefinition.terminate(true)
    // Compares against the current list size rather than the snapshot taken in awaitTransport.
    if (completedCreatorValue != transports.size) {
      return
    }
    // Has no effect if a winner has already completed the future.
    completionFuture.completeExceptionally(
      TransportException(
        managerName +
        decryptString(-877513650 - -(-4060).toChar().code, 877513650 - (-11127).toChar().code, seed) +
        transports.size +
        decryptString(-877513650 - -(-4059).toChar().code, 877382580 + (-18277).toChar().code, seed) +
        managerId +
        decryptString(-877513650 - -(-4062).toChar().code, -877382580 + -(-13506).toChar().code, seed)
      )
    )
  }

  /**
   * Returns true only when readiness arrives within the timeout, the result is a
   * ConnectedTransport, and that transport reports itself ready.
   */
  private suspend fun checkTransportReady(creatorName: String, transportInfo: TransportInfo): Boolean {
    val seed = 4636244679706L.toInt()
    val transportIsReadyTimeout: Duration = ReconnectTimeout.readinessTimeout().getValue()
    LoggerFactory.logger().info(creatorName + decryptString(1974962760 + 2663, 1974962760 + 23543, seed) +
                                transportInfo.getName() +
                                decryptString(1974962760 + 2660, -1974962760 - 8105, seed) + transportIsReadyTimeout)

    // A null result means the readiness timeout passed.
    val readyTransport = withTimeoutOrNull<ReadinessResult>(transportIsReadyTimeout) {
      transportInfo.awaitReadiness()
    }

    if (readyTransport == null) {
      LoggerFactory.logger().debug {
        creatorName + decryptString(1974962760 + 2661, -1974962760 - 17473, seed) + transportIsReadyTimeout
      }
      return false
    }
    // Any other readiness result is logged as a warning and treated as not ready.
    if (readyTransport !is ConnectedTransport) {
      LoggerFactory.logger().warn(creatorName + decryptString(1974962760 + 2658, -1974962760 - 7334, seed) +
                                  readyTransport)
      return false
    }

    return readyTransport.isReady()
  }
}
