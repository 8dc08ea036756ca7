/*
 * Wraps a socket channel that is already open as a Transport2 and keeps the `connected` property
 * in step with the socket's state. Construction checks that the channel is open. It then
 * subscribes to state changes so that leaving `Events` closes the socket, and starts `pump` on the
 * IO dispatcher, tied to the lifetime. `pump` finishes the connect, waits for it, publishes
 * `Events`, polls until the channel reports it is no longer connected, and then publishes
 * `Disconnected`; errors become a failed state instead. Every text used for the name and log
 * messages comes from the companion, which unpacks its tables once and decodes each entry on first
 * use.
 */
package com.jetbrains.rd.platform.codeWithMe.transport2

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.platform.codeWithMe.settings.common.Settings
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionProperty
import com.jetbrains.rd.platform.codeWithMe.transport.Disconnected
import com.jetbrains.rd.platform.codeWithMe.transport.Events
import com.jetbrains.rd.platform.codeWithMe.transport.FailedState
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

/**
 * Reads and writes through `byteChannel` go straight to this same socket object, so closing the
 * socket here also ends the transport's I/O.
 */
internal class SocketTransport(
  lifetime: Lifetime,
  id: String,
  private val socketChannel: SocketChannel,
) : Transport2 {
  /**
   * Every log message and the `require` message in this class start with this name, so the `id`
   * tells instances apart in logs.
   */
  override val name: String = decode(723899610 + 50789, -723899610 - 44233, INIT_SALT.toInt()) + id
  override val connected: ConnectionProperty = ConnectionProperty()
  override val byteChannel: ByteChannel = socketChannel

  /**
   * This block runs before the one below, so a closed channel fails with IllegalArgumentException
   * before any subscription is made or any coroutine is started.
   */
  init {
    require(socketChannel.isOpen) {
      name + decode(723899610 + 50782, 724030680 - 59594, INIT_SALT.toInt()) + javaClass.simpleName +
        decode(723899610 + 50783, -723899610 - 53128, INIT_SALT.toInt())
    }
  }

  init {
    // `previous` is absent on the first callback, so the socket is closed only on a real
    // transition out of `Events`, for example to `Disconnected` or to a failed state; non-`Events`
    // to non-`Events` does nothing.
    connected.adviseWithPrev(lifetime) { previous, new ->
      if (previous.asNullable is Events && new !is Events) {
        // Cancel pump if there is any active:
        socketChannel.close()
      }
    }

    // Run the pump on the IO dispatcher until the lifetime terminates
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decode(723899610 + 50784, 724030680 - 65246, INIT_SALT.toInt()),
      Settings.softCancellationTimeout.value,
      { socketChannel.close() },
      Dispatchers.IO,
    ) {
      // The failure paths inside `pump` set a failed state and return normally; only cancellation,
      // and errors raised while connected, leave `pump` as exceptions.
      pump()
    }
  }

  /**
   * The suspending `delay` calls let the coroutine be cancelled at each wait. If an error comes
   * while connected, the state becomes `Disconnected` and then a failed state, because the inner
   * handler rethrows into the outer one.
   */
  private suspend fun pump() {
    // Every `decode` call in `pump` passes this salt, and the init blocks pass `INIT_SALT`,
    // because the salt is part of the slot computation in `decode`.
    val salt = PUMP_SALT.toInt()
    // Polling intervals: 10 ms while waiting for the connection, 50 ms once connected. A flag that
    // turns false is therefore seen within about 50 ms plus dispatch time.
    val connectRetryDelay = 10.milliseconds
    val pollDelay = 50.milliseconds
    try {
      LoggerHolder.logger().debug { name + decode(-53869770 - 17353, -53869770 - 27978, salt) }
      try {
        LoggerHolder.logger().trace { name + decode(-53869770 - 17364, -53869770 - 33479, salt) }
        // `runInterruptible` lets cancellation interrupt a blocking `finishConnect`; its boolean
        // result is ignored, because the loop below handles a non-blocking channel that has not
        // finished yet.
        runInterruptible { socketChannel.finishConnect() }
      } catch (t: Throwable) {
        // Any error here, cancellation included, is turned into a failed state, and `pump` returns
        // without reaching the outer handlers.
        LoggerHolder.logger().warn(name + decode(-53869770 - 17363, -53869770 - 1904, salt), t)
        connected.setFailed(FailedState(t))
        return
      }
      LoggerHolder.logger().trace { name + decode(-53869770 - 17366, 53869770 + 33476, salt) }

      // Wait until the connection is established or the channel gets closed
      while (!socketChannel.isConnected && socketChannel.isOpen) {
        // A close from the adviser or from lifetime termination makes `isOpen` false, which ends
        // this wait without a connection.
        delay(connectRetryDelay)
      }
      // Reached when the channel was closed before it connected; this is reported as a failure
      // carrying an IOException rather than as `Disconnected`.
      if (!socketChannel.isOpen) {
        LoggerHolder.logger().trace { name + decode(-53869770 - 17365, -53869770 - 29101, salt) }
        connected.setFailed(FailedState(IOException(decode(-53869770 - 17360, 53869770 + 5533, salt))))
        return
      }

      LoggerHolder.logger().debug { name + decode(-53869770 - 17359, 53869770 + 20838, salt) }
      // From here on, moving `connected` to any other state makes the adviser in init close the
      // socket.
      connected.set(Events)
      LoggerHolder.logger().debug { name + decode(-53869770 - 17362, -53869770 - 7284, salt) }

      try {
        // Only the channel's own connected flag is watched; the loop leaves once that flag turns
        // false.
        while (socketChannel.isConnected) {
          delay(pollDelay)
        }
      } catch (t: Throwable) {
        // `Disconnected` is published before rethrowing, so observers see the end even on
        // cancellation, and the adviser closes the socket because the previous state was `Events`.
        // An error that is not a cancellation then also reaches the final handler and becomes a
        // failed state.
        LoggerHolder.logger().debug { name + decode(-53869770 - 17340, 53869770 + 29668, salt) }
        connected.set(Disconnected)
        throw t
      }
      LoggerHolder.logger().debug { name + decode(-53869770 - 17361, 53869770 + 31131, salt) }
      // Normal end of the connected phase; since the previous state is `Events`, this transition
      // also closes the socket.
      connected.set(Disconnected)
      LoggerHolder.logger().debug { name + decode(-53869770 - 17339, 53869770 + 22212, salt) }
    } catch (ce: CancellationException) {
      // Cancellation is logged and rethrown so the coroutine completes as cancelled; `connected`
      // is not changed on this path.
      LoggerHolder.logger().debug { name + decode(-53869770 - 17342, 53869770 + 8994, salt) }
      throw ce
    } catch (t: Throwable) {
      // Any other error becomes a failed state, and `pump` returns normally.
      LoggerHolder.logger().warn(name + decode(-53869770 - 17341, -53869770 - 26371, salt) + t.message, t)
      connected.setFailed(FailedState(t))
    }
  }

  companion object {
    /**
     * Only the low 32 bits of each salt reach `decode`, through `toInt()`.
     */
    private const val INIT_SALT = 27097672624380L
    private const val PUMP_SALT = 23003790937258L

    /**
     * Both tables have 21 slots; a slot computed by `decode` outside 0..20 throws
     * ArrayIndexOutOfBoundsException.
     */
    private val encodedStrings = arrayOfNulls<String>(21)
    /**
     * Not synchronized: two threads may decode the same slot at the same time, and both then store
     * an equal interned string.
     */
    private val decodedStrings = arrayOfNulls<String>(21)

    // Unpacks two blocks of length-prefixed segments, each masked with its own key
    init {
      // `count` runs across both blocks, so the segments of the second block follow those of the
      // first in `encodedStrings`.
      var count = 0
      // Each triple holds the packed text, the length of its first segment and the block's XOR
      // key.
      for ((packed, firstLength, blockKey) in listOf(Triple("", 8, 45), Triple("", 37, 82))) {
        var segmentLength = firstLength
        // `pos` starts at -1 and is incremented before each read, which skips the one-character
        // length prefix of later segments. Example: first length 8 reads 0..7, `pos` becomes 8,
        // the length is read at 8, and the next segment starts at 9.
        var pos = -1
        while (true) {
          pos++
          val chars = packed.substring(pos, pos + segmentLength).toCharArray()
          for (j in chars.indices) {
            // The mask repeats every 7 characters and is combined with the block key; for j = 0
            // with key 45 the XOR value is 45 xor 42 = 7.
            val positionMask = when (j % 7) {
              0 -> 42
              1 -> 6
              2 -> 101
              3 -> 95
              4 -> 23
              5 -> 1
              else -> 34
            }
            chars[j] = (chars[j].code xor (blockKey xor positionMask)).toChar()
          }
          encodedStrings[count++] = String(chars).intern()
          pos += segmentLength
          // A block ends when `pos` reaches its length; otherwise the character code at `pos`
          // gives the length of the next segment.
          if (pos >= packed.length) break
          segmentLength = packed[pos].code
        }
      }
    }

    // Decodes a string constant on first use and caches it
    private fun decode(id: Int, key: Int, salt: Int): String {
      // The slot index comes only from `id` and `salt`, so the same `id` with another salt reaches
      // another slot.
      val slot = (id xor salt xor 0x33c0) and 0xffff
      if (decodedStrings[slot] == null) {
        // Throws NullPointerException if the init block never filled this slot.
        val chars = encodedStrings[slot]!!.toCharArray()
        // The seed is looked up from the low 8 bits of the segment's first character.
        val seed = when (chars[0].code and 0xff) {
          0 -> 231
          1 -> 56
          2 -> 172
          3 -> 232
          4 -> 67
          5 -> 27
          6 -> 148
          7 -> 135
          8 -> 122
          9 -> 104
          10 -> 142
          11 -> 208
          12 -> 164
          13 -> 52
          14 -> 185
          15 -> 215
          16 -> 83
          17 -> 176
          18 -> 96
          19 -> 58
          20 -> 106
          21 -> 36
          22 -> 192
          23 -> 126
          24 -> 166
          25 -> 57
          26 -> 197
          27 -> 212
          28 -> 250
          29 -> 34
          30 -> 131
          31 -> 45
          32 -> 125
          33 -> 143
          34 -> 247
          35 -> 171
          36 -> 249
          37 -> 28
          38 -> 80
          39 -> 199
          40 -> 5
          41 -> 69
          42 -> 94
          43 -> 60
          44 -> 229
          45 -> 167
          46 -> 242
          47 -> 239
          48 -> 15
          49 -> 4
          50 -> 161
          51 -> 121
          52 -> 222
          53 -> 30
          54 -> 62
          55 -> 86
          56 -> 189
          57 -> 211
          58 -> 123
          59 -> 243
          60 -> 236
          61 -> 22
          62 -> 65
          63 -> 154
          64 -> 129
          65 -> 13
          66 -> 120
          67 -> 203
          68 -> 18
          69 -> 147
          70 -> 21
          71 -> 162
          72 -> 19
          73 -> 127
          74 -> 90
          75 -> 246
          76 -> 87
          77 -> 88
          78 -> 169
          79 -> 42
          80 -> 71
          81 -> 207
          82 -> 132
          83 -> 202
          84 -> 159
          85 -> 20
          86 -> 105
          87 -> 85
          88 -> 251
          89 -> 9
          90 -> 219
          91 -> 100
          92 -> 16
          93 -> 234
          94 -> 181
          95 -> 244
          96 -> 226
          97 -> 193
          98 -> 194
          99 -> 128
          100 -> 97
          101 -> 214
          102 -> 225
          103 -> 221
          104 -> 152
          105 -> 204
          106 -> 54
          107 -> 233
          108 -> 91
          109 -> 44
          110 -> 130
          111 -> 84
          112 -> 73
          113 -> 116
          114 -> 17
          115 -> 7
          116 -> 40
          117 -> 107
          118 -> 153
          119 -> 245
          120 -> 10
          121 -> 144
          122 -> 145
          123 -> 12
          124 -> 25
          125 -> 49
          126 -> 112
          127 -> 47
          128 -> 0
          129 -> 240
          130 -> 11
          131 -> 190
          132 -> 46
          133 -> 157
          134 -> 14
          135 -> 61
          136 -> 187
          137 -> 124
          138 -> 235
          139 -> 139
          140 -> 136
          141 -> 78
          142 -> 117
          143 -> 151
          144 -> 198
          145 -> 113
          146 -> 48
          147 -> 156
          148 -> 1
          149 -> 134
          150 -> 200
          151 -> 230
          152 -> 93
          153 -> 252
          154 -> 178
          155 -> 101
          156 -> 168
          157 -> 205
          158 -> 224
          159 -> 111
          160 -> 138
          161 -> 82
          162 -> 165
          163 -> 59
          164 -> 75
          165 -> 216
          166 -> 70
          167 -> 182
          168 -> 55
          169 -> 23
          170 -> 103
          171 -> 53
          172 -> 109
          173 -> 223
          174 -> 150
          175 -> 206
          176 -> 196
          177 -> 79
          178 -> 254
          179 -> 213
          180 -> 141
          181 -> 41
          182 -> 108
          183 -> 140
          184 -> 114
          185 -> 26
          186 -> 137
          187 -> 99
          188 -> 43
          189 -> 210
          190 -> 155
          191 -> 158
          192 -> 183
          193 -> 118
          194 -> 146
          195 -> 177
          196 -> 63
          197 -> 110
          198 -> 209
          199 -> 31
          200 -> 68
          201 -> 3
          202 -> 95
          203 -> 2
          204 -> 186
          205 -> 38
          206 -> 6
          207 -> 149
          208 -> 24
          209 -> 248
          210 -> 50
          211 -> 238
          212 -> 33
          213 -> 81
          214 -> 173
          215 -> 175
          216 -> 35
          217 -> 253
          218 -> 170
          219 -> 163
          220 -> 227
          221 -> 241
          222 -> 217
          223 -> 237
          224 -> 220
          225 -> 102
          226 -> 98
          227 -> 115
          228 -> 174
          229 -> 228
          230 -> 160
          231 -> 218
          232 -> 29
          233 -> 32
          234 -> 119
          235 -> 39
          236 -> 255
          237 -> 77
          238 -> 66
          239 -> 179
          240 -> 51
          241 -> 133
          242 -> 76
          243 -> 89
          244 -> 37
          245 -> 195
          246 -> 64
          247 -> 72
          248 -> 74
          249 -> 184
          250 -> 180
          251 -> 191
          252 -> 8
          253 -> 201
          254 -> 188
          else -> 92
        }
        // Two 8-bit keys are taken from the low byte and the second byte of `key` xor `salt`, each
        // reduced by the seed modulo 256; a low byte of 10 with seed 27 gives -17 + 256 = 239.
        val mixed = key xor salt
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) oddKey += 256
        // Even and odd positions each keep their own running key. After each character, the key is
        // rotated right by 3 within 8 bits and XORed with the character just decoded; for example
        // 1 rotates to 32 before the XOR.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interning makes repeated calls return the same String instance.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
