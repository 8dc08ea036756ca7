/*
 * Wraps an already open SocketChannel as a Connection and publishes its lifecycle through the
 * observable `connected` property. The constructor checks the channel, logs every state change,
 * and starts `run` on the IO dispatcher, tied to the given lifetime. `run` finishes a pending
 * connect and polls until the channel is connected or closed. It then publishes Connected and
 * polls until the link drops, ending with ConnectionError or a ConnectionFailure. `closeChannel`
 * cancels that job and closes the channel, and log and error texts come from a static table
 * decoded on demand by `decodeString`.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.config.settings.ConnectionSettings
import com.intellij.platform.split.connection.core.Connected
import com.intellij.platform.split.connection.property.ConnectionError
import com.intellij.platform.split.connection.property.ConnectionFailure
import com.intellij.platform.split.connection.core.ConnectionState
import com.intellij.platform.split.connection.property.ObservableProperty
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

/**
 * The lifetime bounds both the state-logging subscription and the background job, and the channel
 * is closed by `closeChannel` with that job.
 */
internal class SocketConnection(lifetime: Lifetime,
                                name: String,
                                private val channel: SocketChannel,
) : Connection {
  /**
   * A decoded prefix followed by the caller's name, which starts every log message of this
   * connection.
   */
  override val name: String =
    decodeString(884853570 - (-4602).toChar().code, -884853570 - -(-7481).toChar().code, 6922602493824L.toInt()) + name

  /**
   * Written only by `run`: Connected once the connect completes, then ConnectionError or a
   * failure.
   */
  override val connected: ObservableProperty = ObservableProperty()

  /**
   * The same socket channel that `run` monitors, exposed as a plain ByteChannel for reads and
   * writes.
   */
  override val byteChannel: ByteChannel = channel

  init {
    val key = 6922602493824L.toInt()
    // Construction fails with IllegalArgumentException if the channel is already closed, before
    // any subscription or job is created.
    require(channel.isOpen) {
      this.name + decodeString(884853570 - (-4601).toChar().code, 884722500 + (-6348).toChar().code, key) +
      javaClass.simpleName + decodeString(884853570 - (-4600).toChar().code, 884853570 - (-11211).toChar().code, key)
    }
    // adviseWithPrev passes the previous value as a Maybe, which is empty on the first
    // notification.
    connected.adviseWithPrev(lifetime) { previous, current ->
      logStateChange(this, previous, current)
    }

    // The configured connection timeout is handed to the launch helper together with a callback
    // that receives the launched job and passes it to closeChannel.
    val timeout = ConnectionSettings.getINSTANCE().getCONNECTION_TIMEOUT()
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decodeString(884853570 - (-4599).toChar().code, -884722500 + -(-1710).toChar().code, key),
      timeout,
      { job -> closeChannel(this, job) },
      Dispatchers.IO,
    ) {
      // The qualifier ensures that this class's suspend `run` is called from inside the launched
      // coroutine's lambda.
      this@SocketConnection.run()
    }
  }

  /**
   * Per java.nio, this returns false while a non-blocking connect is still pending and true once
   * it is established, and it throws if the connect failed.
   */
  private fun completeConnect(): Boolean {
    return channel.finishConnect()
  }

  private suspend fun run() {
    val key = 8069327743833L.toInt()

    // `timeout` is the 10 ms poll interval while the connect is pending, and `poll` is the 50 ms
    // interval while connected.
    val timeout = 10.milliseconds
    val poll = 50.milliseconds

    try {
      try {
        logger().debug { name + decodeString(915786090 + 14455, 915786090 + 19074, key) }
        logger().trace { name + decodeString(915786090 + 14468, -915786090 + -(-18981).toChar().code, key) }
        // runInterruptible lets cancellation interrupt a blocking finishConnect. Any throwable
        // here, cancellation included, is published as a ConnectionFailure and ends `run`.
        runInterruptible { completeConnect() }
      }
      catch (e: Throwable) {
        logger().warn(name + decodeString(915786090 + 14469, 915786090 + (-24913).toChar().code, key), e)
        connected.setFailed(ConnectionFailure(e))
        return
      }
      logger().trace { name + decodeString(915786090 + 14466, 915786090 + 17504, key) }

      // wait until the pending connect completes or the channel gets closed
      while (!channel.isConnected && channel.isOpen) {
        delay(timeout)
      }
      // A channel closed before it connected is reported as a failure wrapping an IOException.
      if (!channel.isOpen) {
        logger().trace { name + decodeString(915786090 + 14467, -915786090 - 16698, key) }
        connected.setFailed(ConnectionFailure(IOException(decodeString(915786090 + 14464, 915786090 + (-28355).toChar().code, key))))
        return
      }

      logger().debug { name + decodeString(915786090 + 14465, 915786090 + 30623, key) }
      // Connected is published only after isConnected became true while the channel was still
      // open.
      connected.set(Connected)
      logger().debug { name + decodeString(915786090 + 14462, -915786090 - 24477, key) }

      // watch the established connection until it drops
      try {
        // Exits once isConnected reports false. delay throws CancellationException when the job is
        // cancelled.
        while (channel.isConnected) {
          delay(poll)
        }
      }
      catch (e: Throwable) {
        logger().debug { name + decodeString(915786090 + 14476, 915786090 + 25958, key) }
        connected.set(ConnectionError)
        throw e
      }
      logger().debug { name + decodeString(915786090 + 14463, 915786090 + 31015, key) }
      // A normal exit from the watch loop means the channel stopped reporting connected.
      connected.set(ConnectionError)
      logger().debug { name + decodeString(915786090 + 14477, -915786090 - 32299, key) }
    }
    catch (e: CancellationException) {
      logger().debug { name + decodeString(915786090 + 14474, 915786090 + 14650, key) }
      throw e
    }
    catch (e: Throwable) {
      // Catches errors outside the connect step, such as a non-cancellation throwable rethrown
      // from the watch loop.
      logger().warn(name + decodeString(915786090 + 14475, 915786090 + (-30640).toChar().code, key) + e.message, e)
      connected.setFailed(ConnectionFailure(e))
    }
  }

  companion object {
    /**
     * Holds the 24 encoded entries, and stringCache holds their decoded forms by the same index.
     */
    private val stringTable: Array<String?>
    private val stringCache: Array<String?>

    // builds the encoded string table from length-prefixed segments
    init {
      // Walks `data` segment by segment, with each segment's length read from the char just before
      // it, and unmasks every char into the next table slot. A second pass repeats this with a
      // different pass mask and first length.
      val table = arrayOfNulls<String>(24)
      var count = 0
      var data = ""
      var length = "".length
      var segmentLength = 8
      var position = -1
      var passMask = 26
      var lastPass = false
      while (true) {
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var k = 0
        do {
          // The mask cycles with period 7 over positions within a segment and is XORed with the
          // current pass mask.
          val mask = when (k % 7) {
            0 -> 79
            1 -> 56
            2 -> 46
            3 -> 43
            4 -> 64
            5 -> 21
            else -> 77
          }
          chars[k] = (chars[k].code xor (passMask xor mask)).toChar()
          k++
        } while (k < chars.size)
        table[count++] = String(chars).intern()
        // Afterward `position` points at the next length char, which the `position++` at the top
        // of the loop skips.
        position += segmentLength
        if (position < length) {
          segmentLength = data[position].code
          continue
        }
        // The second pass ends the loop.
        if (lastPass) {
          break
        }
        data = ""
        length = "".length
        segmentLength = 7
        position = -1
        passMask = 93
        lastPass = true
      }
      stringTable = table
      stringCache = arrayOfNulls(24)
    }

    // decodes and caches an entry of the string table
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits form the index, which must fall within the table's 24 slots.
      val index = (id xor key xor 0xffffeabf.toInt()) and 0xffff
      if (stringCache[index] == null) {
        val chars = stringTable[index]!!.toCharArray()
        // The shift comes from a 256-entry permutation keyed by the low byte of the entry's first
        // char.
        val shift = when (chars[0].code and 0xff) {
          0 -> 2; 1 -> 114; 2 -> 118; 3 -> 30; 4 -> 158; 5 -> 122; 6 -> 69; 7 -> 152
          8 -> 167; 9 -> 212; 10 -> 192; 11 -> 205; 12 -> 162; 13 -> 38; 14 -> 255; 15 -> 190
          16 -> 201; 17 -> 15; 18 -> 239; 19 -> 197; 20 -> 126; 21 -> 87; 22 -> 230; 23 -> 85
          24 -> 164; 25 -> 194; 26 -> 104; 27 -> 142; 28 -> 86; 29 -> 20; 30 -> 189; 31 -> 78
          32 -> 14; 33 -> 49; 34 -> 31; 35 -> 57; 36 -> 108; 37 -> 180; 38 -> 92; 39 -> 236
          40 -> 166; 41 -> 105; 42 -> 220; 43 -> 106; 44 -> 88; 45 -> 157; 46 -> 253; 47 -> 203
          48 -> 184; 49 -> 99; 50 -> 147; 51 -> 200; 52 -> 219; 53 -> 63; 54 -> 146; 55 -> 80
          56 -> 154; 57 -> 214; 58 -> 89; 59 -> 26; 60 -> 123; 61 -> 34; 62 -> 193; 63 -> 168
          64 -> 68; 65 -> 187; 66 -> 252; 67 -> 208; 68 -> 55; 69 -> 131; 70 -> 82; 71 -> 171
          72 -> 148; 73 -> 91; 74 -> 113; 75 -> 98; 76 -> 90; 77 -> 149; 78 -> 119; 79 -> 232
          80 -> 4; 81 -> 97; 82 -> 245; 83 -> 35; 84 -> 7; 85 -> 47; 86 -> 83; 87 -> 218
          88 -> 242; 89 -> 169; 90 -> 225; 91 -> 198; 92 -> 223; 93 -> 207; 94 -> 3; 95 -> 140
          96 -> 65; 97 -> 210; 98 -> 101; 99 -> 21; 100 -> 110; 101 -> 81; 102 -> 195; 103 -> 231
          104 -> 73; 105 -> 165; 106 -> 12; 107 -> 128; 108 -> 54; 109 -> 72; 110 -> 153; 111 -> 66
          112 -> 174; 113 -> 59; 114 -> 22; 115 -> 175; 116 -> 133; 117 -> 112; 118 -> 216; 119 -> 43
          120 -> 39; 121 -> 95; 122 -> 181; 123 -> 250; 124 -> 156; 125 -> 40; 126 -> 221; 127 -> 37
          128 -> 202; 129 -> 145; 130 -> 243; 131 -> 135; 132 -> 191; 133 -> 233; 134 -> 138; 135 -> 125
          136 -> 172; 137 -> 240; 138 -> 217; 139 -> 64; 140 -> 244; 141 -> 234; 142 -> 24; 143 -> 41
          144 -> 51; 145 -> 229; 146 -> 215; 147 -> 248; 148 -> 121; 149 -> 163; 150 -> 8; 151 -> 9
          152 -> 237; 153 -> 84; 154 -> 226; 155 -> 32; 156 -> 48; 157 -> 179; 158 -> 132; 159 -> 10
          160 -> 127; 161 -> 188; 162 -> 11; 163 -> 50; 164 -> 5; 165 -> 235; 166 -> 185; 167 -> 62
          168 -> 228; 169 -> 204; 170 -> 56; 171 -> 134; 172 -> 143; 173 -> 58; 174 -> 107; 175 -> 120
          176 -> 160; 177 -> 116; 178 -> 249; 179 -> 173; 180 -> 241; 181 -> 115; 182 -> 71; 183 -> 141
          184 -> 13; 185 -> 136; 186 -> 196; 187 -> 23; 188 -> 137; 189 -> 178; 190 -> 1; 191 -> 206
          192 -> 53; 193 -> 150; 194 -> 129; 195 -> 109; 196 -> 254; 197 -> 42; 198 -> 186; 199 -> 227
          200 -> 117; 201 -> 199; 202 -> 19; 203 -> 77; 204 -> 36; 205 -> 176; 206 -> 209; 207 -> 155
          208 -> 46; 209 -> 100; 210 -> 96; 211 -> 74; 212 -> 17; 213 -> 16; 214 -> 177; 215 -> 124
          216 -> 70; 217 -> 130; 218 -> 102; 219 -> 44; 220 -> 151; 221 -> 0; 222 -> 33; 223 -> 238
          224 -> 6; 225 -> 247; 226 -> 29; 227 -> 61; 228 -> 161; 229 -> 94; 230 -> 18; 231 -> 52
          232 -> 224; 233 -> 25; 234 -> 76; 235 -> 211; 236 -> 246; 237 -> 27; 238 -> 79; 239 -> 222
          240 -> 103; 241 -> 213; 242 -> 67; 243 -> 183; 244 -> 28; 245 -> 75; 246 -> 182; 247 -> 251
          248 -> 159; 249 -> 93; 250 -> 170; 251 -> 139; 252 -> 60; 253 -> 144; 254 -> 111
          else -> 45
        }
        // The low byte of seed xor key seeds the even positions and the next byte seeds the odd
        // ones, each minus shift modulo 256. For example, a low byte of 10 with shift 20 gives -10
        // + 256 = 246.
        val mixed = seed xor key
        var even = (mixed and 0xff) - shift
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            // The key byte rotates right by 3 within 8 bits and mixes with the char just decoded,
            // so each char depends on the previous char of the same parity.
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Once cached, later calls with the same index return the interned string without decoding
        // again.
        stringCache[index] = String(chars).intern()
      }
      return stringCache[index]!!
    }

    private fun logStateChange(connection: SocketConnection, previous: Maybe<ConnectionState>, current: ConnectionState) {
      // `previous` is null on the first notification, and describeStateChange builds the logged
      // text.
      logger().info(connection.describeStateChange(previous.asNullable, current))
    }

    private fun closeChannel(connection: SocketConnection, job: Job) {
      // The job is cancelled first so `run` stops polling, and the close is skipped if the channel
      // is already closed.
      job.cancel(cause = null)
      if (connection.channel.isOpen) {
        try {
          connection.channel.close()
        }
        catch (e: ProcessCanceledException) {
          throw e
        }
        catch (e: CancellationException) {
          throw e
        }
        catch (e: Throwable) {
          logger().warn(null, e)
        }
      }
    }
  }
}
