/*
 * Forwards frames over one FrameTransport and then shuts it down. run passes each frame from
 * readFrameOf to sendFrameOf until the scope stops being active, the channel closes or no frame
 * comes back. Each way out through an exception is logged, and unexpected failures also go to
 * sendErrorOf. After that, run closes the channel, then incoming, then errors. Log texts come from
 * a companion table that the init block fills; decodeString turns each entry into readable text on
 * first use and caches it.
 */
package com.jetbrains.rd.platform.codeWithMe.queued

import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException

class SessionCloser(private val transport: FrameTransport) {

  companion object {
    /**
     * Both arrays share one slot index; encryptedStrings[slot] is null-asserted, so decoding a
     * slot that the init block never filled throws.
     */
    private val encryptedStrings = arrayOfNulls<String>(16)
    private val decodedStrings = arrayOfNulls<String>(16)
    private val INIT_SALT = intArrayOf(13, 49, 56, 101, 104, 24, 38)
    private val KEY_TABLE = intArrayOf(
      137, 105, 50, 10, 168, 206, 183, 225, 79, 1, 156, 214, 195, 30, 90, 169,
      128, 146, 251, 207, 205, 36, 190, 95, 123, 227, 136, 230, 171, 78, 52, 44,
      217, 144, 4, 125, 19, 226, 150, 6, 178, 61, 215, 27, 242, 157, 203, 143,
      51, 110, 57, 89, 170, 174, 153, 68, 91, 7, 152, 149, 12, 117, 69, 134,
      18, 160, 181, 209, 94, 102, 112, 31, 235, 161, 39, 72, 53, 56, 216, 210,
      208, 77, 220, 32, 120, 62, 187, 24, 252, 121, 82, 99, 45, 58, 49, 129,
      229, 23, 122, 241, 196, 96, 164, 192, 162, 213, 25, 67, 246, 103, 54, 59,
      232, 175, 0, 249, 148, 84, 185, 228, 244, 236, 211, 92, 20, 219, 98, 197,
      111, 73, 108, 151, 240, 245, 186, 234, 55, 63, 34, 2, 13, 184, 42, 223,
      8, 173, 118, 119, 243, 200, 238, 247, 70, 64, 177, 80, 239, 100, 74, 93,
      46, 60, 250, 218, 180, 221, 133, 142, 231, 66, 101, 47, 139, 9, 3, 71,
      28, 26, 22, 87, 5, 86, 201, 202, 255, 191, 193, 76, 109, 107, 155, 114,
      188, 75, 37, 97, 189, 130, 166, 85, 83, 165, 38, 41, 126, 172, 163, 248,
      204, 254, 33, 224, 65, 21, 104, 179, 145, 132, 237, 131, 199, 106, 253, 116,
      43, 17, 135, 40, 127, 113, 198, 124, 88, 15, 138, 212, 194, 141, 115, 29,
      147, 14, 11, 167, 48, 222, 154, 182, 81, 176, 159, 233, 35, 140, 16, 158
    )

    // Each packed blob holds length-prefixed entries; the first entry's length is given separately.
    init {
      var count = 0
      for ((blob, firstLength, key) in listOf(Triple("", 43, 90), Triple("", 51, 56))) {
        var length = firstLength
        var pos = 0
        while (true) {
          val chars = blob.substring(pos, pos + length).toCharArray()
          for (j in chars.indices) {
            // Each character is XORed with key mixed with INIT_SALT, and the salt repeats every
            // seven characters; one running count places the entries from both blobs in order.
            chars[j] = (chars[j].code xor (key xor INIT_SALT[j % 7])).toChar()
          }
          encryptedStrings[count++] = String(chars).intern()
          pos += length
          if (pos >= blob.length) break
          length = blob[pos].code
          pos++
        }
      }
    }

    // Decodes a stored string on first use and caches the result.
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot is masked to 16 bits but must fall within the 16 array entries, or the lookup
      // throws.
      val slot = (index xor key xor 0x22e0) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first stored character picks an offset, which is subtracted from both
      // the even-position and odd-position keys.
      val offset = KEY_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - offset
      // This wraps the key back into 0..255; for example, a low byte of 10 with an offset of 200
      // gives -190, and adding 256 gives 66.
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by three within eight bits and then mixed with the character
          // just produced, so each output depends on every earlier one of the same parity; a key
          // of 1 rotates to 32.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }

  suspend fun run(scope: CoroutineScope) {
    // toInt keeps only the low 32 bits of the literal, and every decodeString call in run uses
    // this value.
    val stringKey = 50088740552539L.toInt()
    try {
      logger.info(transport.name + decodeString(831901290 + (-28847 and 0xffff), -831901290 - 21746, stringKey))
      while (scope.isActive) {
        if (!transport.channel.isOpen) {
          break
        }
        // A null frame ends the loop normally, without going through any catch.
        val frame = readFrameOf(transport)
        if (frame == null) {
          logger.info(transport.name + decodeString(831901290 + (-28848 and 0xffff), -831901290 - 21826, stringKey))
          break
        }
        sendFrameOf(transport, frame)
      }
    }
    catch (ignored: CancellationException) {
      logger.info(transport.name + decodeString(831901290 + (-28849 and 0xffff), 831901290 + (-20568 and 0xffff), stringKey))
    }
    catch (ignored: ClosedByInterruptException) {
      logger.info(transport.name + decodeString(831901290 + (-28850 and 0xffff), -831901290 - 23448, stringKey))
    }
    catch (ignored: InterruptedException) {
      logger.info(transport.name + decodeString(831901290 + (-28843 and 0xffff), -831901290 - 22447, stringKey))
    }
    catch (ignored: ClosedChannelException) {
      logger.info(transport.name + decodeString(831901290 + (-28844 and 0xffff), -831901290 - 24026, stringKey))
    }
    catch (timed: NeedsReadException) {
      logger.info(transport.name + decodeString(831901290 + (-28845 and 0xffff), 831901290 + 18145, stringKey))
    }
    catch (terminate: Throwable) {
      logger.info(transport.name + decodeString(831901290 + (-28846 and 0xffff), 831901290 + (-21970 and 0xffff), stringKey) + terminate.message)
      // A failure whose message contains one stored string is only logged. Others are passed to
      // sendErrorOf, and any that is not an IOException is also logged as an error with its stack
      // trace.
      if (terminate.message?.contains(decodeString(831901290 + (-28855 and 0xffff), 831901290 + 30553, stringKey)) != true) {
        if (terminate !is IOException) {
          logger.error(transport.name + decodeString(831901290 + (-28856 and 0xffff), -831901290 - 20727, stringKey) + terminate.message, terminate)
        }
        logger.info(transport.name + decodeString(831901290 + (-28857 and 0xffff), -831901290 - 15376, stringKey) + terminate.message)
        sendErrorOf(transport, terminate)
      }
    }

    // Each close sits in its own try, so a failure in one still lets the later ones run; those
    // failures are dropped without logging.
    try {
      val channelHash = transport.channel.hashCode()
      logger.info(transport.name + decodeString(831901290 + (-28858 and 0xffff), -831901290 + -(-32271 and 0xffff), stringKey) + channelHash +
                  decodeString(831901290 + (-28851 and 0xffff), -831901290 - 24069, stringKey) + transport.channel.isOpen)
      transport.channel.close()
    }
    catch (_: Throwable) {
    }

    try {
      logger.info(transport.name + decodeString(831901290 + (-28852 and 0xffff), 831901290 + (-28830 and 0xffff), stringKey))
      transport.incoming.close()
    }
    catch (_: Throwable) {
    }

    try {
      logger.info(transport.name + decodeString(831901290 + (-28853 and 0xffff), -831901290 - 14029, stringKey))
      transport.errors.close()
    }
    catch (_: Throwable) {
    }
  }
}
