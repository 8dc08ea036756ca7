/*
 * Wraps an already-open SocketChannel as a connection handle whose `connected` property follows
 * the connection's life. The constructor logs every state change and starts `receiveLoop` on the
 * IO dispatcher, bound to the given lifetime. When the lifetime ends, the loop's job is cancelled
 * and the channel is closed. `receiveLoop` finishes the connect, waits until the socket is
 * connected, publishes ConnectedState, then polls until the socket drops and publishes
 * CompletedState; failures become ErrorState. The log texts and the name prefix come from
 * `decryptString`, which unmasks strings packed in the companion and caches them by index.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.property.CompletedState
import com.intellij.platform.split.connection.property.ConnectedState
import com.intellij.platform.split.connection.property.ErrorState
import com.intellij.platform.split.connection.property.SynchronizedProperty
import com.intellij.platform.split.connection.settings.timeouts.ConnectionTimeouts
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

class SocketConnection(
  lifetime: Lifetime,
  name: String,
  private val channel: SocketChannel,
) : ConnectionHandle {
  /**
   * The given name gets a fixed prefix, and every log line from this class starts with the result.
   */
  override val name: String = decryptString(-698603100 - 30373, 698603100 + 37879, 19233562175432L.toInt()) + name + ""
  override val connected: SynchronizedProperty = SynchronizedProperty()
  /**
   * This is the same channel object, so reads and writes through `byteChannel` use the socket that
   * `receiveLoop` watches, and closing one closes both.
   */
  override val byteChannel: ByteChannel = channel

  init {
    val key = 19233562175432L
    // Construction fails with IllegalArgumentException if the channel is already closed; the
    // message is only built on failure.
    require(channel.isOpen) {
      this.name + decryptString(-698603100 - 30380, 698603100 + 22100, key.toInt()) +
      this::class.java.simpleName + decryptString(-698603100 - 30379, 698603100 + 35694, key.toInt())
    }

    // Each transition is logged with its previous value, which is passed through `asNullable`
    // before formatting.
    connected.adviseWithPrev(lifetime) { prev, current ->
      logger().info(describeTransition(prev.asNullable, current))
    }

    // The termination action cancels the loop's job first and then closes the channel. Closing
    // makes `isOpen` and `isConnected` false, which ends either wait loop in `receiveLoop` if
    // cancellation has not already done so.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decryptString(-698603100 - 30378, -698603100 - 35336, key.toInt()),
      ConnectionTimeouts.softCancellationTimeout().value,
      { job ->
        job.cancel()
        if (channel.isOpen) {
          val logger = logger()
          try {
            channel.close()
          }
          catch (e: ProcessCanceledException) {
            // Cancellation from the close is rethrown rather than logged, so it keeps propagating.
            throw e
          }
          catch (e: CancellationException) {
            throw e
          }
          catch (e: Throwable) {
            // Any other failure while closing is only logged as a warning, so shutdown carries on.
            logger.warn(null, e)
          }
        }
      },
      Dispatchers.IO,
    ) {
      receiveLoop()
    }
  }

  private suspend fun receiveLoop() {
    val key = 132794306556389L
    // The connect wait rechecks every 10 ms, and the live poll rechecks every 50 ms, so a
    // connection that lasts one second is checked about 20 times.
    val reconnectDelay = 10.milliseconds
    val pollDelay = 50.milliseconds

    try {
      logger().debug { name + decryptString(1787270520 + 20318, -1787270520 - 5231, key.toInt()) }

      try {
        logger().trace { name + decryptString(1787270520 + 20321, -1787270520 - 21681, key.toInt()) }
        // `runInterruptible` lets cancellation interrupt a blocking `finishConnect`. Any throwable
        // here, including one for a connect that was never started, ends the loop with ErrorState
        // before ConnectedState is ever set.
        runInterruptible { channel.finishConnect() }
      }
      catch (t: Throwable) {
        logger().warn(name + decryptString(1787270520 + 20320, 1787270520 + 13275, key.toInt()), t)
        connected.trySet(ErrorState(t))
        return
      }
      logger().trace { name + decryptString(1787270520 + 20323, -1787270520 - 6147, key.toInt()) }

      // wait until the connect completes or the channel gets closed
      while (!channel.isConnected && channel.isOpen) {
        // `delay` is cancellable, so the termination action can break this wait.
        delay(reconnectDelay)
      }

      // The loop above exits either connected or closed, and a closed channel is reported as
      // ErrorState wrapping a new IOException.
      if (!channel.isOpen) {
        logger().trace { name + decryptString(1787270520 + 20322, 1787270520 + 22393, key.toInt()) }
        connected.trySet(ErrorState(IOException(decryptString(1787270520 + 20325, -1787270520 - 17891, key.toInt()))))
        return
      }

      logger().debug { name + decryptString(1787270520 + 20324, 1787270520 + 6481, key.toInt()) }
      connected.set(ConnectedState)
      logger().debug { name + decryptString(1787270520 + 20327, -1787270520 - 13804, key.toInt()) }

      // poll until the connection goes away
      try {
        // The state stays ConnectedState until `isConnected` reads false, for example after the
        // termination action closes the channel.
        while (channel.isConnected) {
          delay(pollDelay)
        }
      }
      catch (t: Throwable) {
        // Cancellation inside `delay` lands here, so observers still see CompletedState before the
        // exception moves to the outer handlers.
        logger().debug { name + decryptString(1787270520 + 20297, 1787270520 + 5168, key.toInt()) }
        connected.set(CompletedState)
        throw t
      }
      logger().debug { name + decryptString(1787270520 + 20326, 1787270520 + 25340, key.toInt()) }
      connected.set(CompletedState)
      logger().debug { name + decryptString(1787270520 + 20296, 1787270520 + 20468, key.toInt()) }
    }
    catch (t: CancellationException) {
      logger().debug { name + decryptString(1787270520 + 20299, 1787270520 + 25714, key.toInt()) }
      throw t
    }
    catch (t: Throwable) {
      logger().warn(name + decryptString(1787270520 + 20298, -1787270520 + 3399, key.toInt()) + t.message, t)
      connected.trySet(ErrorState(t))
    }
  }

  // Strings are stored encrypted and decrypted on first use.
  companion object {
    /**
     * Each unpacked character is XORed with the call's key and with the entry at its index mod 7,
     * so index 8 uses 77.
     */
    private val CHUNK_MASKS = intArrayOf(60, 77, 58, 11, 92, 22, 53)

    /**
     * There are 256 entries, indexed by the low byte of an encrypted string's first character.
     */
    private val SHIFTS = intArrayOf(
      5, 18, 52, 31, 9, 239, 107, 230, 33, 48, 191, 145, 138, 82, 3, 237,
      210, 195, 20, 227, 126, 43, 220, 196, 84, 139, 87, 202, 71, 166, 136, 58,
      225, 12, 101, 134, 80, 75, 83, 223, 204, 161, 7, 35, 11, 244, 198, 181,
      90, 143, 189, 251, 254, 89, 17, 63, 65, 112, 66, 91, 238, 21, 178, 231,
      94, 121, 147, 103, 106, 120, 246, 54, 115, 6, 124, 72, 252, 123, 135, 59,
      110, 160, 122, 24, 97, 100, 253, 193, 179, 16, 39, 129, 142, 212, 219, 215,
      185, 144, 232, 150, 132, 53, 79, 226, 13, 34, 46, 22, 148, 2, 159, 184,
      164, 114, 152, 125, 188, 233, 77, 213, 173, 137, 206, 61, 70, 26, 62, 222,
      4, 176, 27, 140, 113, 190, 250, 208, 45, 117, 10, 130, 146, 73, 28, 158,
      169, 102, 228, 241, 255, 200, 247, 64, 153, 74, 245, 92, 109, 23, 180, 163,
      116, 118, 248, 224, 127, 47, 235, 96, 234, 197, 88, 131, 60, 209, 105, 51,
      37, 108, 217, 211, 29, 157, 214, 201, 207, 44, 32, 242, 165, 133, 182, 56,
      0, 192, 167, 49, 40, 38, 218, 149, 172, 128, 171, 50, 174, 1, 119, 67,
      69, 30, 194, 156, 216, 183, 15, 177, 14, 170, 203, 205, 240, 41, 236, 111,
      57, 76, 25, 243, 151, 68, 229, 8, 86, 55, 104, 19, 141, 99, 221, 199,
      168, 249, 155, 36, 98, 186, 187, 85, 162, 93, 81, 175, 95, 42, 154, 78,
    )

    /**
     * There are 24 slots in both arrays, and the slot index picks the same string in each;
     * `decryptedStrings` starts empty and fills lazily.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(24)
      val count = unpackStrings("", 8, 51, strings, 0)
      // The second call starts writing at the slot count returned by the first, so its chunks
      // follow without overlap.
      unpackStrings("", 7, 17, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(24)
    }

    // Splits length-prefixed chunks out of the data and unmasks each of them.
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        if (position >= data.length) {
          return count
        }
        length = data[position].code
        position++
      }
    }

    private fun decryptString(first: Int, second: Int, key: Int): String {
      // Only the low 16 bits survive the mask, and the result must be below 24 to address a slot.
      val index = (first xor key xor 0xffff9534.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = SHIFTS[chars[0].code and 0xff]
        val mixed = second xor key
        // Both starting keys are wrapped into 0..255: a low byte of 10 with a shift of 20 gives
        // -10 + 256 = 246.
        var even = (mixed and 0xff) - shift
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor even).toChar()
            // The running key is rotated right by 3 within 8 bits and mixed with the character
            // just decoded. This makes each character depend on earlier ones of the same parity,
            // so decoding must run front to back.
            even = (((even ushr 3) or (even shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The decoded text is cached in its slot, so later calls with the same index skip the
        // decoding loop.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
