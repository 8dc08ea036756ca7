/*
 * Wraps an already opened SocketChannel as a Connection and reports its lifecycle through the
 * connected property. A coroutine under the given lifetime completes a pending connect, publishes
 * Connected, then polls until the channel stops reporting connected. It publishes Disconnected at
 * that point, or ConnectionFailed when connecting fails. When the lifetime terminates, the monitor
 * job is cancelled and the channel is closed if it is still open. Log and error texts come from a
 * companion table: the static initializer unmasks it into slots, and decodeString decodes each
 * slot lazily on first use.
 */
package com.jetbrains.rd.platform.codeWithMe.transport

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.rd.platform.codeWithMe.settings.connection.timeouts.ConnectionTimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.transport.Connected
import com.jetbrains.rd.platform.codeWithMe.property.ConnectionFailed
import com.jetbrains.rd.platform.codeWithMe.property.Disconnected
import com.jetbrains.rd.platform.codeWithMe.property.LockedProperty
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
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
 * Constructing an instance starts the monitor coroutine at once; the caller's lifetime bounds both
 * the monitor and the state-change logging.
 */
class SocketTransport(lifetime: Lifetime, name: String, private val channel: SocketChannel) : Connection {
  /**
   * The display name is the caller's name with a decoded table entry in front, and every log
   * message in runMonitorLoop starts with it.
   */
  override val name: String = decodeString(1846776300 - (-32017).toChar().code, -1846776300 - -14214, 37368663694650L.toInt()) + name + ""
  /**
   * runMonitorLoop uses set for the Connected and Disconnected transitions and setFinal for
   * failure outcomes.
   */
  override val connected: LockedProperty = LockedProperty()
  override val byteChannel: ByteChannel = channel

  init {
    // A closed channel fails construction with an IllegalArgumentException whose message is built
    // from the name and the class name.
    require(channel.isOpen) {
      this.name + decodeString(1846776300 - (-32014).toChar().code, -1846776300 - -(-31556).toChar().code, 37368663694650L.toInt()) +
        javaClass.simpleName + decodeString(1846776300 - (-32015).toChar().code, 1846776300 - 14527, 37368663694650L.toInt())
    }
    // prev is converted with asNullable so the first notification, which may have no previous
    // value, can still be formatted.
    connected.adviseWithPrev(lifetime) { prev, current ->
      SecondaryLogHolder.logger.info(formatStateChange(prev.asNullable, current))
    }
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decodeString(1846776300 - (-32012).toChar().code, 1846776300 - 25050, 37368663694650L.toInt()),
      ConnectionTimeoutSettings.getInstance().ensureCloseChannelSoftTimeout,
      { job: Job ->
        job.cancel()
        // Closing is skipped for an already closed channel; cancellation exceptions from close are
        // rethrown so they propagate, while any other close failure is only logged as a warning.
        if (channel.isOpen) {
          val logger = SecondaryLogHolder.logger
          try {
            channel.close()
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
      Dispatchers.IO
    ) {
      // The monitor runs on Dispatchers.IO because finishConnect may block the thread.
      runMonitorLoop()
    }
  }

  /**
   * Returns after publishing ConnectionFailed when finishConnect throws or the channel closes
   * before connecting; otherwise publishes Connected, then Disconnected once polling ends.
   */
  private suspend fun runMonitorLoop() {
    val key = 125796545214800L
    // The pending connect is checked every 10 ms, and an established connection every 50 ms.
    val DELAY = 10.milliseconds
    val POLLING_DELAY = 50.milliseconds
    try {
      SecondaryLogHolder.logger.debug { name + decodeString(-1248048540 - 24529, -1248048540 + -(-19062).toChar().code, key.toInt()) }
      try {
        SecondaryLogHolder.logger.trace { name + decodeString(-1248048540 - 24520, 1248048540 + (-29212).toChar().code, key.toInt()) }
        // runInterruptible lets coroutine cancellation interrupt a blocked finishConnect; any
        // throwable here, cancellation included, ends the monitor as ConnectionFailed without
        // being rethrown.
        runInterruptible { channel.finishConnect() }
      }
      catch (e: Throwable) {
        SecondaryLogHolder.logger.warn(name + decodeString(-1248048540 - 24519, -1248048540 - 27854, key.toInt()), e)
        connected.setFinal(ConnectionFailed(e))
        return
      }
      SecondaryLogHolder.logger.trace { name + decodeString(-1248048540 - 24518, 1248048540 + (-15430).toChar().code, key.toInt()) }

      // Wait until the pending connect completes or the channel gets closed.
      while (!channel.isConnected && channel.isOpen) {
        delay(DELAY)
      }
      // The wait loop exits either connected or closed, and the closed case becomes a failure
      // carrying a new IOException.
      if (!channel.isOpen) {
        SecondaryLogHolder.logger.trace { name + decodeString(-1248048540 - 24517, -1248048540 + -(-30516).toChar().code, key.toInt()) }
        connected.setFinal(ConnectionFailed(IOException(decodeString(-1248048540 - 24524, -1248048540 - 27116, key.toInt()))))
        return
      }

      SecondaryLogHolder.logger.debug { name + decodeString(-1248048540 - 24523, 1248048540 + (-26598).toChar().code, key.toInt()) }
      connected.set(Connected)
      SecondaryLogHolder.logger.debug { name + decodeString(-1248048540 - 24522, 1248048540 + 31588, key.toInt()) }

      try {
        // This loop exits normally only when isConnected reports false.
        while (channel.isConnected) {
          delay(POLLING_DELAY)
        }
      }
      catch (e: Throwable) {
        SecondaryLogHolder.logger.debug { name + decodeString(-1248048540 - 24544, 1248048540 + (-17097).toChar().code, key.toInt()) }
        connected.set(Disconnected)
        // Disconnected is published before rethrowing, so observers see the state change even when
        // polling is cancelled; the outer catch then logs and rethrows the exception again.
        throw e
      }
      SecondaryLogHolder.logger.debug { name + decodeString(-1248048540 - 24521, -1248048540 + -(-27422).toChar().code, key.toInt()) }
      connected.set(Disconnected)
      SecondaryLogHolder.logger.debug { name + decodeString(-1248048540 - 24543, 1248048540 + (-15556).toChar().code, key.toInt()) }
    }
    catch (e: CancellationException) {
      // Other cancellations are rethrown without setting a state, so a cancel during the connect
      // wait leaves connected unchanged.
      SecondaryLogHolder.logger.debug { name + decodeString(-1248048540 - 24542, -1248048540 + -(-30041).toChar().code, key.toInt()) }
      throw e
    }
    catch (e: Throwable) {
      // Any other failure is logged with its message and finalized as ConnectionFailed instead of
      // propagating out of the coroutine.
      SecondaryLogHolder.logger.warn(name + decodeString(-1248048540 - 24541, 1248048540 + 21883, key.toInt()) + e.message, e)
      connected.setFinal(ConnectionFailed(e))
    }
  }

  companion object {
    /**
     * Holds 256 offsets indexed by the low byte of an entry's first character; the chosen offset
     * is subtracted from both decode keys.
     */
    private val decodeOffsets = intArrayOf(
      80, 94, 203, 201, 145, 124, 162, 165, 213, 119,
      62, 252, 185, 231, 212, 208, 240, 110, 77, 33,
      71, 118, 75, 2, 85, 69, 29, 137, 232, 144,
      206, 135, 113, 161, 154, 9, 95, 229, 249, 210,
      82, 242, 245, 176, 141, 127, 167, 227, 102, 17,
      79, 63, 51, 54, 237, 170, 76, 171, 205, 155,
      101, 117, 3, 175, 226, 61, 72, 186, 105, 166,
      183, 199, 13, 86, 236, 7, 189, 169, 114, 142,
      46, 219, 188, 159, 178, 111, 120, 221, 92, 134,
      136, 247, 15, 5, 45, 211, 168, 26, 225, 195,
      73, 215, 40, 16, 28, 216, 43, 125, 126, 10,
      36, 57, 214, 129, 131, 244, 22, 153, 197, 53,
      20, 6, 177, 241, 146, 190, 132, 139, 48, 108,
      19, 58, 130, 97, 187, 68, 151, 200, 238, 100,
      41, 18, 56, 32, 157, 233, 209, 47, 1, 239,
      143, 198, 191, 42, 224, 202, 180, 196, 158, 194,
      128, 37, 204, 148, 218, 116, 104, 140, 149, 115,
      98, 89, 255, 122, 4, 230, 39, 234, 112, 27,
      35, 65, 30, 147, 21, 109, 88, 254, 150, 23,
      38, 50, 81, 25, 181, 250, 251, 12, 164, 106,
      31, 55, 217, 84, 207, 163, 11, 34, 64, 123,
      70, 156, 235, 248, 222, 184, 160, 121, 174, 87,
      14, 60, 253, 246, 193, 44, 66, 49, 67, 152,
      138, 220, 8, 179, 173, 182, 74, 243, 223, 228,
      91, 83, 172, 52, 192, 59, 96, 78, 0, 103,
      133, 99, 24, 93, 107, 90
    )

    /**
     * Holds the masked entries produced by the static initializer, indexed by slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * A lazily filled cache parallel to encryptedStrings, where a null slot means the entry is not
     * yet decoded.
     */
    private val decodedStrings: Array<String?>

    init {
      // Splits the two length-prefixed sources into table entries, unmasking each chunk.
      val strings = arrayOfNulls<String>(24)
      var count = 0
      var source = ""
      var sourceLength = "".length
      var chunkLength = 8
      var pos = -1
      var mask = 100
      var secondSource = false
      // After the first chunk, each chunk is preceded by one character whose code gives its
      // length; pos lands on that character, and the pos++ at the top of the loop skips it.
      while (true) {
        pos++
        val chars = source.substring(pos, pos + chunkLength).toCharArray()
        var j = 0
        do {
          val salt = when (j % 7) {
            0 -> 40
            1 -> 101
            2 -> 20
            3 -> 9
            4 -> 13
            5 -> 78
            else -> 27
          }
          // The XOR value combines mask with a salt that cycles over the chunk position with
          // period 7; for example, mask 100 at j = 1 gives 100 xor 101 = 1.
          chars[j] = (chars[j].code xor (mask xor salt)).toChar()
          j++
        } while (j < chars.size)
        // intern makes equal entries share one String instance.
        strings[count++] = String(chars).intern()
        pos += chunkLength
        if (pos < sourceLength) {
          chunkLength = source[pos].code
          continue
        }
        // When the first source is used up, the state is reset with the second source's own chunk
        // length and mask, and the loop breaks after the second source.
        if (secondSource) {
          break
        }
        source = ""
        sourceLength = "".length
        chunkLength = 7
        pos = -1
        mask = 86
        secondSource = true
      }
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(24)
    }

    // Decodes the table entry selected by the given keys once and caches the result.
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index xor key xor a fixed constant, and it must fall within
      // the 24 entries or the array access throws.
      val slot = (index xor key xor 0xffffd3c4.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val offset = decodeOffsets[chars[0].code and 0xff]
        val mixed = seed xor key
        // evenKey takes the low byte of seed xor key and oddKey the next byte, each minus the
        // offset and wrapped into 0..255; for example, byte 10 with offset 30 gives 10 - 30 + 256
        // = 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys. After each XOR, the key is rotated
        // right by 3 within 8 bits and mixed with the decoded character, so each character depends
        // on the earlier ones of the same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The decoded text is cached, so later calls that reach the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
