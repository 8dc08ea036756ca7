/*
 * Wraps an already open SocketChannel as a SplitConnection and tracks its life in the `connected`
 * property. Construction checks that the channel is open, logs every state change, and starts
 * runSession on the IO dispatcher under the lifetime, with closeChannel as the soft-termination
 * handler. runSession finishes the connect and waits for the socket to connect. It then holds
 * ClosingState while the socket stays connected, and sets ClosedState, or FailedState on errors.
 * Log text and the name prefix come from a companion table of encoded strings that is decoded on
 * first use and cached.
 */
package com.intellij.platform.split.connection.api

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.core.config.timeouts.ReconnectTimeout
import com.intellij.platform.split.connection.observable.ClosedState
import com.intellij.platform.split.connection.observable.ClosingState
import com.intellij.platform.split.connection.observable.ConnectionGuard
import com.intellij.platform.split.connection.observable.FailedState
import com.intellij.platform.split.connection.observable.ObservableProperty
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds

internal class SocketConnection(
  lifetime: Lifetime,
  id: String,
  private val channel: SocketChannel,
) : SplitConnection {
  /**
   * The decoded prefix is followed by the id, and every log line in runSession starts with this
   * name.
   */
  override val name: String = buildString { append(decrypt(80158268, 80158636, 83721877674123L.toInt())).append(id) }
  override val connected: ObservableProperty<ConnectionGuard> = ObservableProperty()
  /**
   * This is the same SocketChannel object, so consumers read and write the socket that runSession
   * watches and closeChannel closes.
   */
  override val byteChannel: ByteChannel = channel

  init {
    // A closed channel fails construction with IllegalArgumentException before any listener or
    // coroutine is set up.
    require(channel.isOpen) {
      name + decrypt(80158267, 80161241, 83721877674123L.toInt()) + javaClass.simpleName +
      decrypt(80158266, -80162370, 83721877674123L.toInt())
    }
    // The listener is bound to the lifetime, so transitions are logged only while it lasts.
    connected.adviseWithPrev(lifetime) { prev, next ->
      log.info(describeStateChange(prev.asNullable, next))
    }

    // The session runs on Dispatchers.IO. closeChannel is passed as the soft-termination callback,
    // with ReconnectTimeout as the timeout value.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      name = decrypt(80158265, 80177656, 83721877674123L.toInt()),
      timeout = ReconnectTimeout.value,
      dispatcher = Dispatchers.IO,
      onSoftTermination = ::closeChannel,
      action = { runSession() }
    )
  }

  /**
   * This method never throws except on cancellation. Failures end as FailedState, and a normal end
   * or a cancellation while connected ends as ClosedState.
   */
  internal suspend fun runSession() {
    val seed = 86561901109006L.toInt()
    try {
      // reconnectDelay paces polling while the connect is pending; pollDelay paces polling while
      // connected.
      val reconnectDelay = 10.milliseconds
      val pollDelay = 50.milliseconds
      log.debug { name + decrypt(1130207677, -1130225624, seed) }
      try {
        log.trace { name + decrypt(1130207666, 1130233535, seed) }
        // runInterruptible lets cancellation interrupt a blocking finishConnect. Any throwable
        // here is logged and turned into FailedState, and the method returns normally.
        runInterruptible(block = ::finishConnect)
      }
      catch (t: Throwable) {
        log.warn(name + decrypt(1130207667, 1130212704, seed), t)
        connected.trySet(FailedState(t))
        return
      }
      log.trace { name + decrypt(1130207664, 1130230329, seed) }
      // wait until a pending connection is established or the channel gets closed
      while (!channel.isConnected && channel.isOpen) {
        delay(reconnectDelay)
      }
      // If the channel was closed before it connected, the session reports FailedState with an
      // IOException instead of ever reaching ClosingState.
      if (!channel.isOpen) {
        log.trace { name + decrypt(1130207665, 1130207009, seed) }
        connected.trySet(FailedState(IOException(decrypt(1130207670, -1130209407, seed))))
        return
      }
      log.debug { name + decrypt(1130207671, 1130207426, seed) }
      // From here until the socket stops being connected, the state stays ClosingState.
      connected.set(ClosingState)
      log.debug { name + decrypt(1130207668, -1130209816, seed) }
      try {
        // The loop ends once isConnected turns false, for example after closeChannel closes the
        // channel.
        while (channel.isConnected) {
          delay(pollDelay)
        }
      }
      catch (t: Throwable) {
        log.debug { name + decrypt(1130207658, 1130202565, seed) }
        // A cancellation during the delay lands here, so ClosedState is still published before the
        // exception is rethrown.
        connected.set(ClosedState)
        throw t
      }
      log.debug { name + decrypt(1130207669, 1130217725, seed) }
      connected.set(ClosedState)
      log.debug { name + decrypt(1130207659, 1130219329, seed) }
    } catch (ce: CancellationException) {
      log.debug { name + decrypt(1130207656, 1130230623, seed) }
      // The exception is rethrown so the coroutine completes as cancelled. The state was already
      // updated by the inner handlers.
      throw ce
    } catch (t: Throwable) {
      // Any other failure is logged with its message, becomes FailedState, and is not rethrown.
      log.warn(name + decrypt(1130207657, -1130226009, seed) + t.message, t)
      connected.trySet(FailedState(t))
    }
  }

  /**
   * This blocks in blocking mode. In non-blocking mode it returns false while the connect is
   * pending, which the wait loop handles.
   */
  private fun finishConnect() = channel.finishConnect()

  /**
   * The job is cancelled first so runSession's loops stop. A failure to close is logged and
   * swallowed, but cancellation exceptions propagate.
   */
  private fun closeChannel(job: Job) {
    job.cancel()
    if (channel.isOpen) {
      try {
        channel.close()
      } catch (pc: ProcessCanceledException) {
        throw pc
      } catch (ce: CancellationException) {
        throw ce
      } catch (t : Throwable) {
        log.warn(null, t)
      }
    }
  }

  companion object {
    /**
     * Holds 24 encoded entries filled by unpack. decryptedStrings is a cache of the same size,
     * filled slot by slot by decrypt.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(24)
      // The second unpack call continues at the index returned by the first, so both chunk runs
      // share one array.
      val count = unpack("", 8, 16, strings, 0)
      unpack("", 7, 112, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(24)
    }

    // Splits a packed blob into length-prefixed chunks and unmasks each of them.
    private fun unpack(blob: String, firstLength: Int, blobKey: Int, target: Array<String?>, start: Int): Int {
      // position starts at -1 so the first increment lands on 0. Each later chunk's length is read
      // from the char right after the previous chunk.
      var count = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          // The mask cycles every 7 chars and is combined with blobKey. For example, the char at
          // index 9 uses the mask for 9 % 7 = 2.
          val mask = when (index % 7) {
            0 -> 89; 1 -> 49; 2 -> 126; 3 -> 9; 4 -> 97; 5 -> 49
            else -> 101
          }
          chars[index] = (chars[index].code xor (blobKey xor mask)).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        // The method returns the next free index in target, which the caller uses as the next
        // start.
        if (position >= blob.length) {
          return count
        }
        length = blob[position].code
      }
    }

    // Decodes and caches an entry of the string table.
    private fun decrypt(index: Int, key: Int, seed: Int): String {
      // The slot is derived from index and seed and masked to 16 bits. A cache hit returns the
      // earlier decoded instance without decoding again.
      val slot = (index xor seed xor 0x46b4) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the entry's first char selects the shift from a fixed 256-entry table.
      val shift = when (chars[0].code and 0xff) {
        0 -> 40; 1 -> 189; 2 -> 116; 3 -> 177; 4 -> 2; 5 -> 86; 6 -> 113; 7 -> 8
        8 -> 24; 9 -> 234; 10 -> 11; 11 -> 45; 12 -> 38; 13 -> 185; 14 -> 120; 15 -> 164
        16 -> 98; 17 -> 208; 18 -> 13; 19 -> 101; 20 -> 81; 21 -> 181; 22 -> 17; 23 -> 122
        24 -> 121; 25 -> 252; 26 -> 182; 27 -> 157; 28 -> 147; 29 -> 250; 30 -> 233; 31 -> 196
        32 -> 171; 33 -> 28; 34 -> 144; 35 -> 205; 36 -> 229; 37 -> 4; 38 -> 89; 39 -> 103
        40 -> 71; 41 -> 221; 42 -> 97; 43 -> 197; 44 -> 37; 45 -> 85; 46 -> 93; 47 -> 128
        48 -> 180; 49 -> 222; 50 -> 108; 51 -> 66; 52 -> 158; 53 -> 117; 54 -> 9; 55 -> 123
        56 -> 183; 57 -> 134; 58 -> 150; 59 -> 219; 60 -> 175; 61 -> 53; 62 -> 169; 63 -> 7
        64 -> 5; 65 -> 195; 66 -> 199; 67 -> 47; 68 -> 50; 69 -> 225; 70 -> 194; 71 -> 174
        72 -> 156; 73 -> 162; 74 -> 193; 75 -> 83; 76 -> 132; 77 -> 119; 78 -> 25; 79 -> 48
        80 -> 217; 81 -> 77; 82 -> 91; 83 -> 210; 84 -> 154; 85 -> 142; 86 -> 65; 87 -> 148
        88 -> 61; 89 -> 111; 90 -> 251; 91 -> 32; 92 -> 118; 93 -> 92; 94 -> 0; 95 -> 254
        96 -> 141; 97 -> 184; 98 -> 3; 99 -> 54; 100 -> 191; 101 -> 57; 102 -> 204; 103 -> 56
        104 -> 198; 105 -> 206; 106 -> 216; 107 -> 218; 108 -> 126; 109 -> 166; 110 -> 6; 111 -> 172
        112 -> 60; 113 -> 255; 114 -> 146; 115 -> 224; 116 -> 62; 117 -> 59; 118 -> 232; 119 -> 106
        120 -> 43; 121 -> 244; 122 -> 79; 123 -> 238; 124 -> 228; 125 -> 70; 126 -> 140; 127 -> 21
        128 -> 186; 129 -> 19; 130 -> 240; 131 -> 143; 132 -> 231; 133 -> 165; 134 -> 145; 135 -> 200
        136 -> 76; 137 -> 107; 138 -> 163; 139 -> 246; 140 -> 137; 141 -> 49; 142 -> 161; 143 -> 27
        144 -> 75; 145 -> 52; 146 -> 149; 147 -> 241; 148 -> 73; 149 -> 36; 150 -> 110; 151 -> 78
        152 -> 44; 153 -> 58; 154 -> 112; 155 -> 30; 156 -> 104; 157 -> 237; 158 -> 39; 159 -> 168
        160 -> 248; 161 -> 253; 162 -> 236; 163 -> 209; 164 -> 176; 165 -> 220; 166 -> 214; 167 -> 192
        168 -> 68; 169 -> 88; 170 -> 239; 171 -> 34; 172 -> 15; 173 -> 211; 174 -> 138; 175 -> 63
        176 -> 129; 177 -> 41; 178 -> 22; 179 -> 139; 180 -> 100; 181 -> 64; 182 -> 187; 183 -> 153
        184 -> 227; 185 -> 215; 186 -> 1; 187 -> 188; 188 -> 31; 189 -> 105; 190 -> 102; 191 -> 18
        192 -> 14; 193 -> 213; 194 -> 72; 195 -> 223; 196 -> 167; 197 -> 131; 198 -> 10; 199 -> 212
        200 -> 249; 201 -> 201; 202 -> 84; 203 -> 179; 204 -> 55; 205 -> 96; 206 -> 202; 207 -> 135
        208 -> 94; 209 -> 207; 210 -> 109; 211 -> 35; 212 -> 20; 213 -> 230; 214 -> 226; 215 -> 127
        216 -> 42; 217 -> 151; 218 -> 170; 219 -> 82; 220 -> 29; 221 -> 173; 222 -> 33; 223 -> 243
        224 -> 242; 225 -> 136; 226 -> 124; 227 -> 190; 228 -> 69; 229 -> 235; 230 -> 74; 231 -> 114
        232 -> 23; 233 -> 80; 234 -> 178; 235 -> 152; 236 -> 26; 237 -> 125; 238 -> 16; 239 -> 95
        240 -> 247; 241 -> 115; 242 -> 90; 243 -> 99; 244 -> 51; 245 -> 155; 246 -> 130; 247 -> 245
        248 -> 160; 249 -> 46; 250 -> 87; 251 -> 133; 252 -> 67; 253 -> 12; 254 -> 203
        else -> 159
      }
      val mixedKey = key xor seed
      // Two 8-bit keys are taken from the low byte and the second byte of key xor seed, each
      // reduced by the shift and wrapped into 0..255. For example, a low byte of 10 with a shift
      // of 40 gives -30, which becomes 226.
      var evenKey = (mixedKey and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even positions use evenKey and odd positions use oddKey. After each char, its key is
      // rotated right 3 bits within 8 bits and xored with the decoded char, so each char depends
      // on the earlier chars of the same parity.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // The interned result is stored in the cache, so later calls for this slot return the same
      // instance.
      val decoded = String(chars).intern()
      decryptedStrings[slot] = decoded
      return decoded
    }
  }
}
