/*
 * Reads frames from a FrameChannel and hands each one to its sendFrame until the coroutine scope
 * stops, the socket closes, readFrame returns null or an exception ends the loop. It then closes
 * the main channel, the frame channel and the error channel in turn. Only the catch-all branch can
 * report a failure through sendError, and only when the exception message lacks one decoded marker
 * text. Log text comes from decodeString, which decodes entries of a companion table built at
 * class initialisation and caches each result.
 */
package com.intellij.platform.split.connection.channel

import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException

private class ConnectionCloser(private val channel: FrameChannel) {
  suspend fun run(scope: CoroutineScope) {
    // Read & Process Frames until got Error or Empty
    logger.info(channel.name + decodeString(-1775605290 - 14334, -1775605290 - 10804, KEY))
    // Both checks run before every read, so a channel that is already closed skips straight to the
    // closing steps.
    value@while (scope.isActive && channel.channel.isOpen) {
      try {
        val msg = channel.readFrame()
        // A null frame counts as a normal end, so no error is sent.
        if (msg == null) {
          logger.info(channel.name + decodeString(-1775605290 - 14333, -1775605290 - 12740, KEY))
          break@value
        }
        channel.sendFrame(msg)
      }
      catch (e: CancellationException) {
        // This branch and the four after it only log and stop, and none of them calls sendError.
        logger.info(channel.name + decodeString(-1775605290 - 14332, -1775605290 - 6618, KEY))
        break@value
      }
      catch (e: ClosedByInterruptException) {
        logger.info(channel.name + decodeString(-1775605290 - 14331, -1775605290 - 14598, KEY))
        break@value
      }
      catch (e: InterruptedException) {
        logger.info(channel.name + decodeString(-1775605290 - 14330, 1775605290 + 2299, KEY))
        break@value
      }
      catch (e: ClosedChannelException) {
        logger.info(channel.name + decodeString(-1775605290 - 14329, 1775605290 + 3243, KEY))
        break@value
      }
      catch (e: NeedsReadException) {
        logger.info(channel.name + decodeString(-1775605290 - 14328, -1775605290 - -5448, KEY))
        break@value
      }
      catch (e: Throwable) {
        // For a null message, the safe call yields null, which is not true, so the error is still
        // sent. Only IOExceptions skip logger.error, and every path here ends the loop.
        logger.info(channel.name + decodeString(-1775605290 - 14327, 1775605290 + 19361, KEY) + e.message)
        if (e.message?.contains(decodeString(-1775605290 - 14342, 1775605290 - 1596, KEY)) != true) {
          if (e !is IOException) {
            logger.error(channel.name + decodeString(-1775605290 - 14341, 1775605290 + 26368, KEY) + e.message, e)
          }
          logger.info(channel.name + decodeString(-1775605290 - 14340, -1775605290 - 1386, KEY) + e.message)
          channel.sendError(e)
        }
        break@value
      }
    }

    // Ensure socket is closed
    try {
      // Logs the channel's hash and open state before closing it. Any close failure is swallowed
      // so that the other two closes still run.
      channel.channel.also {
        logger.info(channel.name + decodeString(-1775605290 - 14339, -1775605290 - 8342, KEY) + it.hashCode() +
                    decodeString(-1775605290 - 14338, 1775605290 + 19023, KEY) + it.isOpen)
      }.close()
    }
    catch (e: Throwable) {
    }

    // Each close has its own try, so one failure cannot stop the later closes.
    try {
      logger.info(channel.name + decodeString(-1775605290 - 14337, -1775605290 - 1496, KEY))
      channel.frameChannel.channel.close()
    }
    catch (e: Throwable) {
    }

    try {
      logger.info(channel.name + decodeString(-1775605290 - 14336, -1775605290 - 1165, KEY))
      channel.errorChannel.channel.close()
    }
    catch (e: Throwable) {
    }
  }

  private companion object {
    // Key shared by all call sites of decodeString
    private val KEY = 92112387977248L.toInt()

    /**
     * Cycled with period 7 by character position during init.
     */
    private val SEGMENT_MASKS = intArrayOf(19, 29, 97, 84, 52, 77, 118)

    /**
     * Indexed by the low byte of an encoded string's first char. Its 256 entries cover every byte
     * value.
     */
    private val DECODE_SEEDS = intArrayOf(
      83, 174, 50, 155, 20, 120, 163, 125, 3, 102, 9, 231, 227, 214, 71, 221,
      28, 90, 164, 122, 78, 94, 186, 137, 118, 229, 202, 55, 26, 77, 191, 141,
      225, 165, 126, 43, 131, 23, 185, 106, 38, 34, 197, 116, 17, 114, 112, 92,
      61, 57, 198, 208, 56, 254, 244, 37, 95, 140, 24, 204, 156, 213, 247, 205,
      33, 148, 124, 184, 80, 60, 133, 76, 173, 139, 228, 238, 16, 201, 30, 11,
      96, 250, 226, 21, 12, 237, 196, 113, 110, 215, 161, 171, 49, 152, 246, 150,
      8, 42, 154, 31, 218, 47, 93, 54, 177, 85, 217, 79, 187, 58, 145, 22,
      25, 252, 4, 88, 234, 181, 159, 52, 62, 216, 248, 29, 230, 134, 153, 195,
      82, 192, 224, 104, 63, 212, 132, 199, 67, 91, 35, 45, 69, 40, 108, 251,
      68, 189, 210, 183, 241, 157, 158, 175, 6, 168, 2, 239, 136, 72, 209, 193,
      172, 203, 109, 84, 101, 223, 206, 107, 53, 39, 87, 27, 222, 86, 48, 249,
      194, 64, 135, 1, 240, 151, 188, 242, 7, 115, 219, 169, 66, 14, 182, 0,
      128, 207, 253, 36, 146, 103, 51, 138, 74, 65, 233, 18, 211, 200, 70, 130,
      73, 243, 179, 119, 98, 59, 232, 142, 121, 235, 170, 245, 123, 10, 99, 127,
      89, 144, 44, 111, 167, 166, 117, 5, 97, 220, 176, 236, 255, 81, 162, 46,
      147, 100, 143, 105, 19, 75, 32, 15, 178, 13, 41, 160, 149, 129, 180, 190
    )

    /**
     * decodeString must produce an index in 0..15 for these arrays.
     */
    private val encodedStrings = arrayOfNulls<String>(16)
    private val decodedStrings = arrayOfNulls<String>(16)

    init {
      var count = 0
      // Each blob holds length-prefixed segments; the first segment's length is given separately
      for ((blob, firstLength, key) in listOf(Triple("", '+', 37), Triple("", '3', 61))) {
        var pos = 0
        var length = firstLength.code
        while (true) {
          val chars = blob.substring(pos, pos + length).toCharArray()
          for (i in chars.indices) {
            // Each char is XORed with the blob's key combined with the mask for its position.
            chars[i] = (chars[i].code xor (key xor SEGMENT_MASKS[i % 7])).toChar()
          }
          encodedStrings[count++] = String(chars).intern()
          pos += length
          if (pos >= blob.length) break
          // After a segment, one char gives the next segment's length and is skipped. The loop
          // stops once pos reaches the blob's end.
          length = blob[pos].code
          pos++
        }
      }
    }

    private fun decodeString(id: Int, salt: Int, key: Int): String {
      // Only the low 16 bits of the index are kept.
      val index = (id xor key xor 0x1f8) and 0xffff
      // Decoding happens once per index. Later calls return the cached string whatever salt they
      // pass.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val seed = DECODE_SEEDS[chars[0].code and 0xff]
        val mixed = salt xor key
        // Two starting masks come from the low byte and the second byte of salt xor key, each
        // minus the seed and wrapped into 0..255. For example, 10 - 20 = -10 becomes 246.
        var evenMask = (mixed and 0xff) - seed
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - seed
        if (oddMask < 0) {
          oddMask += 256
        }
        // Even and odd positions use separate masks. After each char, its mask is rotated right by
        // 3 within 8 bits and XORed with the decoded char, so each output depends on the earlier
        // chars of the same parity. For example, a mask of 1 rotates to 32.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            evenMask = ((evenMask ushr 3 or (evenMask shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = ((oddMask ushr 3 or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
