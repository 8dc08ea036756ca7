/*
 * SocketConnection wraps an already open SocketChannel as a SocketEndpoint and publishes its
 * progress through the connected property. The constructor checks the channel, subscribes a logger
 * to every state change, and starts monitorConnection on the IO dispatcher for as long as the
 * lifetime lives. When the lifetime ends, closeSocket cancels that job and closes the channel. The
 * monitor finishes the connect, waits for the connected flag, publishes ConnectedState, then polls
 * until the flag drops and publishes DisconnectedState, turning failures into ConnectionError. Log
 * and error texts come from a string table in the companion, decoded on first use by decode.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.config.settings.ConnectionSettings
import com.intellij.platform.split.connection.transport.ConnectedState
import com.intellij.platform.split.connection.transport.ConnectionError
import com.intellij.platform.split.connection.transport.ConnectionState
import com.intellij.platform.split.connection.transport.DisconnectedState
import com.intellij.platform.split.connection.transport.ObservableProperty
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlin.time.Duration.Companion.milliseconds

/**
 * [SocketChannel] transport connection.
 */
class SocketConnection(
  lifetime: Lifetime,
  suffix: String,
  private val socket: SocketChannel,
) : SocketEndpoint {
  /**
   * The name is a decoded prefix plus the caller's suffix, and every log line of this class starts
   * with it.
   */
  override val name: String = decode(-1674352195, -1674372517, 18177975954105L.toInt()) + suffix
  override val connected: ObservableProperty = ObservableProperty()

  /**
   * Reads and writes go straight to the socket itself, which is the same channel closeSocket later
   * closes.
   */
  override val byteChannel: ByteChannel
    get() = socket

  init {
    val seed = 18177975954105L.toInt()
    // Fails with IllegalArgumentException for a closed channel before any listener or job is set
    // up.
    require(socket.isOpen) {
      name + decode(-1674352198, 1674350943, seed) + javaClass.simpleName + decode(-1674352197, -1674359930, seed)
    }

    // The previous value is passed as null when there is none, so the first published state is
    // logged too.
    connected.adviseWithPrev(lifetime) { maybe, new ->
      logConnectionState(maybe.asNullable, new)
    }

    // When the lifetime terminates, closeSocket is handed the monitoring job, and the wait for
    // that job is bounded by the configured termination timeout.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(decode(-1674352200, -1674377907, seed),
                                                            ConnectionSettings.terminationTimeout().value(),
                                                            ::closeSocket,
                                                            Dispatchers.IO) { monitorConnection() }
  }

  private suspend fun monitorConnection() {
    val seed = 103706286216335L.toInt()
    // The 10 ms poll applies while the connect is pending; the 50 ms one applies while connected,
    // so a dropped flag is seen up to about 50 ms late.
    val pollInterval = 10.milliseconds
    val keepAliveInterval = 50.milliseconds
    try {
      LOG.debug { name + decode(-5892209, 5896488, seed) }
      try {
        LOG.trace { name + decode(-5892224, 5892419, seed) }
        // runInterruptible runs the blocking finishConnect so that cancelling the coroutine
        // interrupts the thread instead of waiting on it.
        runInterruptible {
          socket.finishConnect()
        }
      }
      catch (t: Throwable) {
        LOG.warn(name + decode(-5892223, 5880008, seed), t)
        // A failed finishConnect ends monitoring here with ConnectionError and never reaches
        // ConnectedState.
        connected.trySetValue(ConnectionError(t))
        return
      }
      LOG.trace { name + decode(-5892222, 5881921, seed) }
      // finishConnect may complete without the channel being connected yet, so this waits for the
      // flag and stops early if the channel is closed meanwhile.
      while (!socket.isConnected && socket.isOpen) {
        delay(pollInterval)
      }
      if (!socket.isOpen) {
        LOG.trace { name + decode(-5892221, 5868729, seed) }
        // The channel was closed before the connection completed, which is reported as an
        // IOException wrapped in ConnectionError.
        connected.trySetValue(ConnectionError(IOException(decode(-5892220, 5878387, seed))))
        return
      }
      LOG.debug { name + decode(-5892219, 5889892, seed) }
      connected.set(ConnectedState)
      LOG.debug { name + decode(-5892218, 5875486, seed) }
      try {
        // This loop ends only when isConnected turns false; a cancellation during delay is thrown
        // into the catch below.
        while (socket.isConnected) {
          delay(keepAliveInterval)
        }
      }
      catch (t: Throwable) {
        LOG.debug { name + decode(-5892200, 5894720, seed) }
        // DisconnectedState is published before rethrowing, so observers are not left with
        // ConnectedState after cancellation.
        connected.set(DisconnectedState)
        throw t
      }
      LOG.debug { name + decode(-5892217, -5897996, seed) }
      connected.set(DisconnectedState)
      LOG.debug { name + decode(-5892199, 5879094, seed) }
    }
    catch (e: CancellationException) {
      LOG.debug { name + decode(-5892198, 5867196, seed) }
      throw e
    }
    catch (t: Throwable) {
      LOG.warn(name + decode(-5892197, -5866916, seed) + t.message, t)
      connected.trySetValue(ConnectionError(t))
    }
  }

  private fun logConnectionState(previous: ConnectionState?, new: ConnectionState) {
    LOG.info(describeStateChange(previous, new))
  }

  /**
   * The job is cancelled before the socket is closed so the monitor stops polling; close failures
   * are only logged, except cancellations, which propagate.
   */
  private fun closeSocket(job: Job) {
    job.cancel()
    if (socket.isOpen()) {
      try {
        socket.close()
      }
      catch (e: ProcessCanceledException) {
        throw e
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (t: Throwable) {
        LOG.warn(null, t)
      }
    }
  }

  companion object {
    /**
     * Seven values, cycled by character index modulo 7 while unpacking the table.
     */
    private val CHUNK_MASKS = intArrayOf(2, 49, 15, 56, 24, 55, 119)

    /**
     * A 256-entry table indexed by the low byte of an entry's first character; the value read is
     * the shift subtracted from both decode keys.
     */
    private val SUBSTITUTION = intArrayOf(
      134, 28, 210, 172, 193, 194, 147, 18, 24, 181, 106, 214, 246, 196, 227, 145,
      91, 32, 21, 60, 39, 232, 235, 116, 96, 121, 198, 22, 102, 2, 42, 239,
      230, 56, 189, 50, 151, 58, 175, 4, 78, 141, 88, 41, 118, 222, 115, 201,
      6, 229, 43, 46, 228, 38, 173, 117, 148, 167, 74, 138, 3, 15, 254, 109,
      85, 207, 25, 128, 110, 248, 156, 51, 100, 72, 237, 99, 54, 255, 83, 251,
      26, 123, 219, 49, 240, 133, 29, 40, 107, 44, 45, 191, 250, 111, 19, 79,
      47, 76, 105, 202, 162, 149, 143, 245, 65, 158, 233, 95, 206, 142, 204, 93,
      249, 11, 131, 59, 179, 247, 62, 137, 36, 188, 119, 153, 253, 104, 177, 218,
      155, 8, 209, 0, 53, 1, 55, 243, 67, 20, 200, 86, 208, 130, 81, 159,
      215, 168, 89, 37, 31, 180, 16, 197, 205, 12, 190, 127, 165, 171, 27, 13,
      241, 178, 34, 70, 144, 80, 211, 221, 234, 160, 52, 161, 125, 112, 126, 152,
      252, 64, 223, 122, 35, 169, 166, 84, 192, 203, 87, 224, 77, 63, 17, 140,
      170, 182, 135, 213, 164, 94, 103, 163, 23, 238, 184, 69, 120, 185, 66, 154,
      195, 244, 199, 186, 216, 92, 68, 176, 108, 220, 242, 150, 82, 217, 146, 114,
      113, 231, 61, 225, 71, 10, 75, 57, 139, 124, 48, 212, 14, 174, 73, 33,
      226, 101, 157, 9, 98, 132, 187, 7, 183, 129, 30, 236, 90, 136, 97, 5,
    )

    /**
     * Both arrays have 24 slots; the encoded one is filled in init, and the decoded one starts
     * empty and serves as a cache.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Unpacks the length-prefixed string table in two passes with different masks.
      val strings = arrayOfNulls<String>(24)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var offset = -1
      var mask = 22
      var lastPass = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var i = 0
        do {
          // Each character is XORed with the pass mask combined with CHUNK_MASKS[i % 7]; the first
          // pass uses mask 22 and the second uses 63.
          chars[i] = (chars[i].code xor (mask xor CHUNK_MASKS[i % 7])).toChar()
          i++
        }
        while (i < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < dataLength) {
          // The character after a chunk gives the next chunk's length, and the offset++ at the top
          // of the loop steps past it.
          chunkLength = data[offset].code
          continue
        }
        if (lastPass) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = 7
        offset = -1
        mask = 63
        lastPass = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(24)
    }

    // Decodes an entry of the string table on first use and caches it.
    private fun decode(id: Int, key: Int, seed: Int): String {
      // Only the low 16 bits of id ^ seed ^ constant are kept, and the result must fall in 0..23
      // or the array access fails.
      val slot = (id xor seed xor 0xffffc307.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = SUBSTITUTION[chars[0].code and 0xff]
        val mixed = key xor seed
        // A negative result wraps into 0..255; for example, a low byte of 10 with a shift of 30
        // gives -20 + 256 = 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each character, its key is rotated right
        // by 3 within 8 bits and XORed with the decoded character (key 1 becomes 32 before the
        // XOR), so decoding must run front to back.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls for the same slot return the cached string without decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
