/*
 * Wraps an already-created socket channel as a Connection and publishes its lifecycle through a
 * thread-safe state property. On construction it subscribes a logger to every state change and
 * starts a background task on the IO dispatcher, tied to the given lifetime. The task finishes the
 * connect, waits until the channel is connected, publishes ConnectedState, then polls until the
 * channel disconnects and publishes ClosedState. Any failure along the way publishes FailedState.
 * When the lifetime ends, the task is cancelled and the channel closed, and log texts come from a
 * lazily decoded table in the companion object.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.counter.ClosedState
import com.intellij.platform.split.connection.counter.ConnectedState
import com.intellij.platform.split.connection.counter.ConnectionCounter
import com.intellij.platform.split.connection.counter.FailedState
import com.intellij.platform.split.connection.counter.ThreadSafeProperty
import com.intellij.platform.split.connection.settings.timeouts.ConnectionTimeouts
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.Maybe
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
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class SocketConnection(
  lifetime: Lifetime,
  channelName: String,
  private val socketChannel: SocketChannel,
) : Connection {

  /**
   * The name prefixes every log message written by connect, so the channel name identifies which
   * connection a log line belongs to.
   */
  override val name: String = decodeString(-1267679158, 1267685917, CONSTRUCTOR_KEY) + channelName + ""

  /**
   * Written only by connect, with set on the normal transitions and setSafe on the failure paths.
   */
  override val connected: ThreadSafeProperty = ThreadSafeProperty()

  /**
   * Exposes the same SocketChannel object, so reads and writes by users go straight to the socket
   * that connect is watching.
   */
  override val byteChannel: ByteChannel = socketChannel

  init {
    // The open-channel precondition is checked only when Debug.isFlagOne() is true; otherwise a
    // closed channel makes finishConnect throw inside connect, which then publishes FailedState.
    if (Debug.isFlagOne()) {
      require(socketChannel.isOpen) {
        name + decodeString(-1267679155, -1267691263, CONSTRUCTOR_KEY) + javaClass.simpleName +
        decodeString(-1267679156, -1267664908, CONSTRUCTOR_KEY)
      }
    }

    // Subscribed before the task is launched, so the first state transition is already logged, and
    // the subscription ends with the lifetime.
    connected.adviseWithPrev(lifetime, ::logConnectionState)
    // Runs connect on Dispatchers.IO, passing the default close timeout and closeOnCancel as the
    // handler given the task's job on termination.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decodeString(-1267679153, 1267670570, CONSTRUCTOR_KEY),
      ConnectionTimeouts.Default.closeTimeout().current(),
      ::closeOnCancel,
      Dispatchers.IO,
    ) {
      connect()
    }
  }

  private fun logConnectionState(previous: Maybe<ConnectionCounter>, current: ConnectionCounter) {
    Log.get().info(describeStateChange(previous.asNullable, current))
  }

  /**
   * Closing the channel as well as cancelling the job makes isOpen and isConnected false, which
   * also ends both polling loops in connect.
   */
  private fun closeOnCancel(job: Job) {
    job.cancel()
    closeNoException()
  }

  /**
   * The boolean result is ignored by connect, which polls isConnected instead to learn when the
   * connect is done.
   */
  private fun finishConnect(): Boolean {
    return socketChannel.finishConnect()
  }

  /**
   * Closing an already closed channel is skipped; both cancellation types are rethrown so
   * cancellation still propagates, while any other close error is only logged.
   */
  private fun closeNoException() {
    if (!isSocketChannelOpen) {
      return
    }

    try {
      socketChannel.close()
    }
    catch (c: ProcessCanceledException) {
      throw c
    }
    catch (c: kotlinx.coroutines.CancellationException) {
      throw c
    }
    catch (t: Throwable) {
      Log.get().warn(null, t)
    }
  }

  private val isSocketChannelOpen: Boolean
    get() = socketChannel.isOpen

  private suspend fun connect() {
    // A pending connect is checked every 10 ms, a live connection every 50 ms, so a disconnect is
    // noticed within about 50 ms.
    val connectPollDelay = 10.toDuration(DurationUnit.MILLISECONDS)
    val connectedCheckDelay = 50.toDuration(DurationUnit.MILLISECONDS)
    try {
      if (Log.get().isDebugEnabled) {
        Log.get().debug(name + decodeString(680850762, 680838243, CONNECT_KEY), null)
      }
      try {
        if (Log.get().isTraceEnabled) {
          Log.get().trace(name + decodeString(680850757, -680831644, CONNECT_KEY))
        }
        // runInterruptible lets coroutine cancellation interrupt a finishConnect call that blocks
        // the thread.
        runInterruptible { finishConnect() }
      }
      catch (t: Throwable) {
        // A failed finishConnect publishes FailedState with the cause and ends the task without
        // waiting for a connection.
        Log.get().warn(name + decodeString(680850756, 680853187, CONNECT_KEY), t)
        connected.setSafe(FailedState(t))
        return
      }
      if (Log.get().isTraceEnabled) {
        Log.get().trace(name + decodeString(680850759, 680824910, CONNECT_KEY))
      }

      // wait until the channel is connected or gets closed
      while (!socketChannel.isConnected && socketChannel.isOpen) {
        delay(connectPollDelay)
      }
      // The loop above exits either connected or closed; a closed channel is reported as
      // FailedState wrapping a new IOException.
      if (!socketChannel.isOpen) {
        if (Log.get().isTraceEnabled) {
          Log.get().trace(name + decodeString(680850758, -680822683, CONNECT_KEY))
        }
        connected.setSafe(FailedState(IOException(decodeString(680850753, -680829034, CONNECT_KEY))))
        return
      }

      if (Log.get().isDebugEnabled) {
        Log.get().debug(name + decodeString(680850752, 680853452, CONNECT_KEY), null)
      }
      // ConnectedState is set only after isConnected has been observed true.
      connected.set(ConnectedState)
      if (Log.get().isDebugEnabled) {
        Log.get().debug(name + decodeString(680850755, -680844043, CONNECT_KEY), null)
      }

      // poll until the channel is no longer connected
      try {
        while (socketChannel.isConnected) {
          delay(connectedCheckDelay)
        }
      }
      catch (t: Throwable) {
        // Cancellation raised by delay lands here; ClosedState is published before rethrowing so
        // subscribers see the close even when the task is cancelled.
        if (Log.get().isDebugEnabled) {
          Log.get().debug(name + decodeString(680850781, 680840427, CONNECT_KEY), null)
        }
        connected.set(ClosedState)
        throw t
      }
      if (Log.get().isDebugEnabled) {
        Log.get().debug(name + decodeString(680850754, -680826327, CONNECT_KEY), null)
      }
      // Reached when the channel stops being connected without an exception.
      connected.set(ClosedState)
      if (Log.get().isDebugEnabled) {
        Log.get().debug(name + decodeString(680850780, 680847461, CONNECT_KEY), null)
      }
    }
    catch (e: CancellationException) {
      // Cancellation is logged and rethrown so the launching scope sees the task as cancelled
      // rather than failed.
      if (Log.get().isDebugEnabled) {
        Log.get().debug(name + decodeString(680850783, 680821687, CONNECT_KEY), null)
      }
      throw e
    }
    catch (t: Throwable) {
      // Any other error is logged with its message and published as FailedState.
      Log.get().warn(name + decodeString(680850782, -680842052, CONNECT_KEY) + t.message, t)
      connected.setSafe(FailedState(t))
    }
  }

  private companion object {
    /**
     * Each key is XORed with a string id to pick a table slot and with the seed to derive the
     * character keys in decodeString.
     */
    private val CONSTRUCTOR_KEY: Int = 44471359052740L.toInt()

    private val CONNECT_KEY: Int = 82999562153664L.toInt()

    /**
     * Cycled by character position modulo 7 when the blobs are split into table entries.
     */
    private val BLOB_KEYS: IntArray = intArrayOf(84, 84, 96, 119, 96, 10, 40)

    /**
     * Holds 256 entries, indexed by the low byte of an entry's first character, giving the shift
     * subtracted from both character keys.
     */
    private val SUBSTITUTION: IntArray = intArrayOf(
      115, 44, 209, 182, 146, 147, 112, 185, 162, 10,
      211, 92, 33, 124, 21, 69, 60, 244, 184, 91,
      84, 86, 109, 213, 240, 158, 79, 87, 1, 24,
      143, 35, 123, 131, 167, 61, 43, 242, 202, 214,
      198, 55, 241, 102, 15, 142, 178, 16, 187, 72,
      176, 26, 201, 93, 172, 145, 75, 205, 5, 28,
      20, 4, 9, 103, 101, 57, 88, 45, 212, 80,
      235, 225, 207, 230, 40, 106, 53, 226, 94, 252,
      174, 76, 150, 32, 251, 195, 14, 206, 74, 179,
      208, 197, 117, 183, 95, 200, 39, 130, 151, 237,
      224, 168, 220, 149, 194, 196, 159, 71, 236, 27,
      190, 50, 255, 188, 78, 85, 156, 62, 173, 155,
      204, 116, 47, 234, 221, 134, 66, 210, 128, 8,
      73, 166, 165, 97, 136, 54, 229, 64, 139, 22,
      41, 219, 98, 154, 25, 141, 38, 17, 110, 148,
      163, 63, 243, 59, 239, 144, 111, 52, 231, 254,
      7, 3, 34, 99, 48, 135, 126, 153, 96, 67,
      100, 2, 6, 107, 238, 68, 193, 125, 175, 138,
      203, 177, 249, 181, 228, 137, 169, 171, 216, 108,
      37, 189, 31, 118, 223, 227, 104, 127, 11, 160,
      120, 114, 217, 186, 0, 105, 191, 215, 113, 56,
      218, 250, 19, 81, 180, 70, 122, 245, 192, 140,
      46, 90, 82, 58, 42, 129, 77, 89, 18, 30,
      121, 161, 65, 29, 248, 51, 233, 170, 12, 23,
      83, 253, 199, 246, 164, 119, 132, 157, 36, 222,
      13, 247, 133, 49, 232, 152,
    )

    private val ENCODED_STRINGS: Array<String?> = loadEncodedStrings()

    /**
     * Cache of decoded texts; a null slot means the entry has not been decoded yet.
     */
    private val DECODED_STRINGS: Array<String?> = arrayOfNulls(24)

    // Splits the length-prefixed blobs into the encoded string table.
    private fun loadEncodedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(24)
      var count = 0
      // Each blob starts with a chunk of the given first length; every later chunk is preceded by
      // one character whose code is that chunk's length.
      for ((blob, firstLength, key) in listOf(Triple("", 8, 98), Triple("", 7, 105))) {
        var length = firstLength
        var index = 0
        while (true) {
          val chars = blob.substring(index, index + length).toCharArray()
          var position = 0
          do {
            // Each character is XORed with the blob key combined with BLOB_KEYS[position % 7].
            chars[position] = (chars[position].code xor (key xor BLOB_KEYS[position % 7])).toChar()
            position++
          }
          while (position < chars.size)
          strings[count++] = String(chars).intern()
          index += length
          if (index >= blob.length) {
            break
          }
          length = blob[index].code
          index++
        }
      }
      return strings
    }

    // Decodes an entry of the string table on first use and caches the result.
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of id, key and the constant combined are kept, and the result must
      // fall within the 24 table slots.
      val index = (id xor key xor 0xffffdb8d.toInt()) and 0xffff
      if (DECODED_STRINGS[index] == null) {
        val chars = ENCODED_STRINGS[index]!!.toCharArray()
        val shift = SUBSTITUTION[chars[0].code and 0xff]
        val mixed = seed xor key
        // Keys wrap into 0..255: for example a low byte of 5 with a shift of 20 gives -15, and
        // adding 256 yields 241.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key is rotated right by 3 within one byte and mixed with the decoded character,
            // so characters must be decoded strictly in order.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same slot return the stored string without
        // decoding again.
        DECODED_STRINGS[index] = String(chars).intern()
      }
      return DECODED_STRINGS[index]!!
    }
  }
}
