/*
 * Wraps an already created NIO SocketChannel as a Transport, exposing it as byteChannel and
 * publishing its connection state through the connected property. The constructor rejects a closed
 * channel and logs every state change. It then hands runLoop to the lifetime helper on
 * Dispatchers.IO, along with a close timeout and a callback that cancels the job and closes the
 * socket. runLoop completes the connect, sets ConnectedState once the socket reports connected,
 * polls until it is no longer connected and then sets ClosedState; errors become FailedState. Log
 * and error texts come from a companion string table that is decoded on first use and cached per
 * index.
 */
package com.jetbrains.rd.platform.codeWithMe.socket

import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.rd.platform.codeWithMe.client.settings.timeouts.ClientServices
import com.jetbrains.rd.platform.codeWithMe.transport.ClosedState
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectedState
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionCounter
import com.jetbrains.rd.platform.codeWithMe.transport.FailedState
import com.jetbrains.rd.platform.codeWithMe.transport.SynchronizedProperty
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The lifetime bounds both the state logging subscription and the background loop, and the socket
 * must already be open when the constructor runs.
 */
internal class SocketConnection(lifetime: Lifetime, name: String, private val socket: SocketChannel) : Transport {

  /**
   * The name is a decoded prefix followed by the caller's name, and runLoop prepends it to each of
   * its log messages.
   */
  override val name: String = "${decodeString(-2147121581, 2147091742, 74459700897897L.toInt())}$name"

  /**
   * Only runLoop writes this property. Normal transitions use set, while failure paths use
   * trySetValue.
   */
  override val connected = SynchronizedProperty<ConnectionCounter>()

  /**
   * Consumers read and write through the same socket object that runLoop polls for isConnected.
   */
  override val byteChannel: ByteChannel = socket

  init {
    // The check runs before the subscription and the launch, so a rejected channel leaves no
    // listener or job behind.
    if (!socket.isOpen) {
      val socketClassName = javaClass.simpleName
      throw IllegalArgumentException(
        "${this.name}${decodeString(-2147121580, 2147119443, 74459700897897L.toInt())}$socketClassName" +
        decodeString(-2147121579, -2147104561, 74459700897897L.toInt()))
    }
    // adviseWithPrev supplies the previous value as an optional (hence asNullable) together with
    // the new one, and each transition is logged at info level.
    connected.adviseWithPrev(lifetime) { prev, new -> SocketLog.logger().info(describeChange(prev.asNullable, new)) }
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(decodeString(-2147121578, 2147106582, 74459700897897L.toInt()),
                                                            ClientServices.socketCloseTimeout().current(),
                                                            { job ->
                                                              job.cancel()
                                                              // The callback cancels the job first and closes only
                                                              // a socket that is still open. Cancellation
                                                              // exceptions are rethrown so they keep propagating,
                                                              // and any other close failure is only logged as a
                                                              // warning.
                                                              if (socket.isOpen) {
                                                                val logger = SocketLog.logger()
                                                                try {
                                                                  socket.close()
                                                                }
                                                                catch (e: ProcessCanceledException) {
                                                                  throw e
                                                                }
                                                                catch (e: CancellationException) {
                                                                  throw e
                                                                }
                                                                catch (e: Throwable) {
                                                                  logger.warn(null, e)
                                                                }
                                                              }
                                                            },
                                                            Dispatchers.IO) {
      // runLoop runs for as long as the launched job lives.
      runLoop()
    }
  }

  private suspend fun runLoop() {
    // The 10 ms interval is used while waiting for the connect to complete; the 50 ms interval is
    // used while watching for a disconnect.
    val connectDelay = 10.toDuration(DurationUnit.MILLISECONDS)
    val pollDelay = 50.toDuration(DurationUnit.MILLISECONDS)
    // The same value is passed as the third argument to every decodeString call in this method.
    val seed = 103114294658524L.toInt()

    try {
      SocketLog.logger().let { log ->
        if (log.isDebugEnabled) log.debug(name + decodeString(719836440 - 10550, -719836440 - -15995, seed), null)
      }

      try {
        SocketLog.logger().let { log ->
          if (log.isTraceEnabled) log.trace(name + decodeString(719836440 - 10539, -719836440 - -836, seed))
        }
        // runInterruptible lets coroutine cancellation interrupt a blocking finishConnect. Any
        // throwable from this block, cancellation included, is logged and published as
        // FailedState, and the method returns without rethrowing.
        runInterruptible {
          socket.finishConnect()
        }
      }
      catch (e: Throwable) {
        SocketLog.logger().warn(name + decodeString(719836440 - 10540, 719836440 - 10017, seed), e)
        connected.trySetValue(FailedState(e))
        return
      }

      SocketLog.logger().let { log ->
        if (log.isTraceEnabled) log.trace(name + decodeString(719836440 - 10537, 719836440 - 10888, seed))
      }

      // The boolean returned by finishConnect is ignored. Instead, this loop waits in 10 ms steps
      // until the socket is either connected or closed.
      while (!socket.isConnected && socket.isOpen) {
        delay(connectDelay)
      }
      // If the wait ended because the socket closed, the state becomes FailedState carrying an
      // IOException.
      if (!socket.isOpen) {
        SocketLog.logger().let { log ->
          if (log.isTraceEnabled) log.trace(name + decodeString(719836440 - 10538, -719836440 - -6481, seed))
        }
        connected.trySetValue(FailedState(IOException(decodeString(719836440 - 10543, -719836440 - -9805, seed))))
        return
      }

      SocketLog.logger().let { log ->
        if (log.isDebugEnabled) log.debug(name + decodeString(719836440 - 10544, -719836440 - -561, seed), null)
      }

      // ConnectedState is set only after isConnected has been observed true.
      connected.set(ConnectedState)

      SocketLog.logger().let { log ->
        if (log.isDebugEnabled) log.debug(name + decodeString(719836440 - 10541, 719836440 - 1916, seed), null)
      }

      try {
        // delay is the cancellation point here. When the job is cancelled, delay throws, the catch
        // below sets ClosedState and rethrows, and the outer CancellationException handler logs
        // and rethrows again.
        while (socket.isConnected) {
          delay(pollDelay)
        }
      }
      catch (e: Throwable) {
        SocketLog.logger().let { log ->
          if (log.isDebugEnabled) log.debug(name + decodeString(719836440 - 10531, -719836440 - -1784, seed), null)
        }
        connected.set(ClosedState)
        throw e
      }

      SocketLog.logger().let { log ->
        if (log.isDebugEnabled) log.debug(name + decodeString(719836440 - 10542, 719836440 + 3766, seed), null)
      }
      // This is reached when isConnected turns false without an exception.
      connected.set(ClosedState)

      SocketLog.logger().let { log ->
        if (log.isDebugEnabled) log.debug(name + decodeString(719836440 - 10532, 719836440 + 9145, seed), null)
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown rather than turned into FailedState, so the coroutine finishes as
      // cancelled.
      SocketLog.logger().let { log ->
        if (log.isDebugEnabled) log.debug(name + decodeString(719836440 - 10529, 719836440 - 2056, seed), null)
      }
      throw e
    }
    catch (e: Throwable) {
      // Any other failure is logged with its message and published as FailedState instead of being
      // rethrown.
      SocketLog.logger().warn(name + decodeString(719836440 - 10530, -719836440 - -7365, seed) + e.message, e)
      connected.trySetValue(FailedState(e))
    }
  }

  private companion object {
    /**
     * The seven values are cycled by position (j % 7) and XORed with the per-blob key to produce
     * each character's mask.
     */
    private val SEGMENT_MASK = intArrayOf(36, 113, 86, 123, 8, 2, 24)

    private val encodedStrings: Array<String?>
    /**
     * The cache has 24 slots, the same size as the encoded table, so every index computed in
     * decodeString must fall in 0..23.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls<String?>(24)

    // Unpacks the encoded string table: each blob holds length-prefixed segments, the first length is given
    init {
      val strings = arrayOfNulls<String?>(24)
      var count = 0
      for ((blob, firstLength, key) in arrayOf(Triple("", 8, 39), Triple("", 7, 115))) {
        var length = firstLength
        var pos = -1
        while (true) {
          pos++
          val chars = blob.substring(pos, pos + length).toCharArray()
          var j = 0
          do {
            // Each character is XORed with the blob key combined with the mask entry for its
            // position.
            chars[j] = (chars[j].code xor (key xor SEGMENT_MASK[j % 7])).toChar()
            j++
          }
          while (j < chars.size)
          strings[count++] = String(chars).intern()
          pos += length
          if (pos >= blob.length) break
          // After each segment, the next character gives the length of the following segment.
          length = blob[pos].code
        }
      }
      encodedStrings = strings
    }

    // Decodes one entry of the string table on first use and caches it
    private fun decodeString(mSeed: Int, mModifier: Int, opcode: Int): String {
      // The index is the low 16 bits of mSeed, opcode and a fixed constant XORed together.
      val index = (mSeed xor opcode xor 0x2e39) and 0xFFFF
      if (decodedStrings[index] == null) {
        val str = encodedStrings[index]!!
        val arr = str.toCharArray()
        // The low byte of the first encoded character selects a TABLE entry, and getOrElse falls
        // back to 20 for an index past the table's end.
        val c = TABLE.getOrElse(arr[0].code and 0xFF, { 20 })
        val p1 = mModifier xor opcode
        // k1 comes from the low byte of mModifier xor opcode and k2 from its second byte, each
        // minus c and wrapped into 0..255. For example, a byte of 10 with c = 30 gives -20 + 256 =
        // 236.
        var k1 = ((p1 and 0xFF) - c).let { if (it < 0) it + 256 else it }
        var k2 = (((p1 and 0xFFFF) ushr 8) - c).let { if (it < 0) it + 256 else it }

        for (i in arr.indices) {
          val c = arr[i]
          // Even positions use k1 and odd positions use k2. After each character, the key is
          // rotated right by 3 within 8 bits and mixed with the decoded character. For example, k
          // = 1 rotates to 32 before the XOR.
          if (i%2 == 0) {
            arr[i] = (c.code xor k1).toChar()
            k1 = (((k1 ushr 3) or (k1 shl 5)) xor arr[i].code) and 0xFF
          } else {
            arr[i] = (c.code xor k2).toChar()
            k2 = (((k2 ushr 3) or (k2 shl 5)) xor arr[i].code) and 0xFF
          }
        }
        // The decoded text is interned and cached, so later calls with the same index skip the
        // decoding.
        decodedStrings[index] = String(arr).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * TABLE is a lookup indexed by a byte value, consulted once per decodeString call to derive
     * the starting offset c.
     */
    private val TABLE = intArrayOf(157, 137, 242, 133, 223, 21, 54, 194, 123, 55, 71, 165, 254, 45, 73, 69, 34,
                                   44, 131, 13, 98, 142, 108, 218, 243, 172, 212, 126, 195, 193, 252, 200, 27, 191,
                                   170, 156, 159, 83, 75, 60, 78, 33, 207, 7, 49, 144, 72, 53, 150, 43, 230, 203, 117,
                                   29, 173, 28, 112, 222, 181, 217, 147, 101, 31, 213, 51, 67, 168, 105, 48, 219, 235,
                                   111, 198, 90, 128, 25, 42, 23, 35, 161, 206, 39, 234, 239, 140, 160, 97, 88, 158,
                                   179, 52, 244, 77, 216, 57, 201, 187, 41, 175, 231, 228, 167, 139, 246, 107, 250,
                                   166, 37, 6, 190, 204, 2, 146, 102, 119, 238, 30, 24, 227, 209, 85, 188, 152, 149,
                                   12, 171, 1, 155, 93, 224, 63, 122, 86, 18, 176, 5, 22, 211, 202, 120, 249, 241, 62,
                                   236, 174, 185, 130, 104, 177, 221, 205, 26, 164, 96, 141, 40, 148, 163, 92, 248,
                                   245, 196, 134, 9, 214, 232, 154, 115, 19, 15, 59, 225, 118, 81, 127, 110, 58, 240,
                                   36, 82, 220, 253, 106, 94, 162, 38, 65, 68, 61, 47, 11, 46, 113, 89, 14, 3, 135,
                                   64, 125, 99, 178, 87, 79, 192, 8, 182, 183, 237, 151, 226, 109, 50, 100, 189, 143,
                                   66, 186, 199, 184, 121, 74, 16, 80, 0, 180, 197, 124, 84, 114, 208, 169, 91, 70, 210,
                                   76, 233, 17, 4, 229, 145, 136, 138, 251, 32, 247, 56, 132, 255, 116, 153, 95, 10,
                                   215, 103, 129)
  }
}
