/*
 * Runs a connection's frame-forwarding loop, then shuts the connection down. invoke reads frames
 * from a FrameTransport with readFrame and hands each to sendFrame. It stops when the scope stops,
 * the channel closes or no frame is returned. It then closes the transport's channel, outgoing
 * channel and error channel in that order. Cancellation, interrupt, closed-channel and
 * NeedsReadException failures are only logged. Other failures can be forwarded through sendError.
 * The log texts come from the companion's decode, which caches each result by slot.
 */
package com.intellij.platform.split.connection.buffered

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException

internal class ConnectionCloser(
  private val transport: FrameTransport,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    val stringSeed = 22853704278143L

    FrameTransport.logger.info(transport.name + decode(-183366930 - -(-705).toChar().code, -183366930 - -(-1349).toChar().code, stringSeed.toInt()))

    // Read and process frames until the scope is cancelled, the channel closes or no frame is left
    try {
      // Both checks run before every read, so a cancellation or a close from elsewhere ends the
      // loop after the current frame is sent.
      while (scope.isActive && transport.channel.isOpen) {
        val frame = transport.readFrame()
        // A null frame ends the loop without an error, and the closing steps below still run.
        if (frame == null) {
          FrameTransport.logger.info(transport.name + decode(-183366930 - -(-706).toChar().code, -183235860 + -(-21432).toChar().code, stringSeed.toInt()))
          break
        }
        transport.sendFrame(frame)
      }
    }
    catch (e: CancellationException) {
      // Cancellation is caught before the generic handler, so it is not reported as an error or
      // sent through sendError.
      FrameTransport.logger.info(transport.name + decode(-183366930 - -(-703).toChar().code, -183366930 - -(-701).toChar().code, stringSeed.toInt()))
    }
    catch (e: ClosedByInterruptException) {
      // ClosedByInterruptException is a subclass of ClosedChannelException, so this clause must
      // stay ahead of that one to get its own log line.
      FrameTransport.logger.info(transport.name + decode(-183366930 - -(-704).toChar().code, -183235860 + -(-14648).toChar().code, stringSeed.toInt()))
    }
    catch (e: InterruptedException) {
      FrameTransport.logger.info(transport.name + decode(-183366930 - -(-709).toChar().code, 183235860 + (-14652).toChar().code, stringSeed.toInt()))
    }
    catch (e: ClosedChannelException) {
      FrameTransport.logger.info(transport.name + decode(-183366930 - -(-710).toChar().code, 183235860 + (-875).toChar().code, stringSeed.toInt()))
    }
    catch (e: NeedsReadException) {
      FrameTransport.logger.info(transport.name + decode(-183366930 - -(-707).toChar().code, -183366930 - -(-2216).toChar().code, stringSeed.toInt()))
    }
    catch (e: Throwable) {
      FrameTransport.logger.info(transport.name + decode(-183366930 - -(-708).toChar().code, -183235860 + -(-28604).toChar().code, stringSeed.toInt()) + e.message)
      // A null message is always handled. Otherwise the error is skipped only when its message
      // contains the decoded text.
      val message = e.message
      val shouldHandle = if (message != null) {
        !message.contains(decode(-183366930 - -(-713).toChar().code, -183235860 + -(-28102).toChar().code, stringSeed.toInt()))
      }
      else {
        true
      }
      if (shouldHandle) {
        // IOExceptions skip the error log with a stack trace but still reach sendError.
        if (e !is IOException) {
          FrameTransport.logger.error(transport.name + decode(-183366930 - -(-714).toChar().code, -183235860 + -(-26906).toChar().code, stringSeed.toInt()) + e.message, e)
        }
        FrameTransport.logger.info(transport.name + decode(-183366930 - -(-711).toChar().code, 183235860 + (-25397).toChar().code, stringSeed.toInt()) + e.message)
        transport.sendError(e)
      }
    }

    // Each close has its own try that swallows any throwable, so a failure in one never stops the
    // later ones.
    try {
      FrameTransport.logger.info(transport.name + decode(-183366930 - -(-712).toChar().code, 183235860 + (-18388).toChar().code, stringSeed.toInt()) + transport.channel.hashCode() + decode(-183366930 - -(-717).toChar().code, 183235860 + (-3507).toChar().code, stringSeed.toInt()) + transport.channel.isOpen + "")
      transport.channel.close()
    }
    catch (_: Throwable) {
    }

    try {
      FrameTransport.logger.info(transport.name + decode(-183366930 - -(-718).toChar().code, 183235860 + (-11673).toChar().code, stringSeed.toInt()))
      transport.outgoing.channel.close(null)
    }
    catch (_: Throwable) {
    }

    try {
      FrameTransport.logger.info(transport.name + decode(-183366930 - -(-715).toChar().code, 183235860 + (-5321).toChar().code, stringSeed.toInt()))
      transport.errorChannel.channel.close(null)
    }
    catch (_: Throwable) {
    }
  }

  companion object {
    /**
     * XOR keys applied by character position modulo 7 while unpacking.
     */
    private val KEYS = intArrayOf(27, 36, 39, 126, 12, 24, 41)

    // Substitution table for the first character of an encoded string; index 255 maps to 2
    private val TABLE = intArrayOf(
      6, 210, 128, 240, 136, 242, 68, 103, 165, 237,
      179, 137, 5, 213, 195, 141, 204, 91, 41, 30,
      11, 214, 79, 23, 117, 54, 133, 10, 82, 66,
      160, 61, 168, 101, 12, 245, 232, 118, 106, 36,
      63, 186, 147, 209, 7, 146, 221, 39, 16, 250,
      153, 205, 99, 9, 90, 167, 156, 149, 190, 94,
      166, 248, 142, 0, 19, 14, 215, 143, 150, 71,
      225, 138, 85, 238, 202, 180, 52, 223, 211, 249,
      47, 96, 45, 208, 34, 122, 44, 125, 171, 233,
      219, 174, 187, 72, 58, 199, 98, 254, 60, 152,
      4, 89, 170, 27, 191, 108, 22, 21, 92, 236,
      196, 3, 69, 49, 127, 177, 110, 235, 53, 155,
      197, 86, 218, 185, 15, 43, 93, 25, 24, 164,
      20, 78, 159, 158, 18, 75, 77, 145, 224, 154,
      216, 176, 116, 131, 135, 201, 157, 17, 120, 161,
      230, 194, 181, 140, 126, 182, 67, 251, 1, 102,
      134, 188, 200, 113, 64, 129, 148, 114, 48, 123,
      132, 35, 13, 169, 51, 234, 253, 243, 203, 246,
      212, 55, 163, 207, 31, 172, 144, 193, 226, 38,
      80, 8, 252, 42, 111, 229, 198, 121, 73, 162,
      76, 192, 100, 239, 184, 241, 206, 65, 57, 74,
      84, 228, 227, 112, 107, 130, 222, 183, 56, 105,
      33, 26, 151, 220, 173, 119, 70, 97, 175, 189,
      37, 247, 104, 59, 83, 28, 115, 255, 178, 231,
      87, 217, 88, 46, 40, 81, 95, 32, 244, 139,
      29, 109, 62, 124, 50, 2,
    )

    private val encoded: Array<String?>
    /**
     * One cache entry per slot, so each slot is decoded only on its first request.
     */
    private val decoded = arrayOfNulls<String>(16)

    // Unpacks the length-prefixed string blocks, the first with seed 41 and the second with seed 1
    init {
      val unpacked = arrayOfNulls<String>(16)
      var count = 0
      var packed = ""
      var length = '+'.code
      var seed = 41
      var index = -1
      while (true) {
        index++
        val chars = packed.substring(index, index + length).toCharArray()
        var position = 0
        do {
          // Each character is XORed with the block seed combined with KEYS[position % 7]. For
          // example, position 8 uses KEYS[1].
          chars[position] = (chars[position].code xor (seed xor KEYS[position % 7])).toChar()
          position++
        }
        while (position < chars.size)
        unpacked[count++] = String(chars).intern()
        index += length
        // The character right after a chunk gives the next chunk's length. When a block runs out,
        // the seed 1 block starts, and after it the loop ends.
        if (index < packed.length) {
          length = packed[index].code
          continue
        }
        if (seed == 1) {
          break
        }
        packed = ""
        length = '3'.code
        seed = 1
        index = -1
      }
      encoded = unpacked
    }

    // Decodes and caches the string selected by the given keys
    private fun decode(first: Int, second: Int, seed: Int): String {
      // Only the low 16 bits pick the slot, and the result must be below 16 to index both arrays.
      val slot = (first xor seed xor 0xffffe852.toInt()) and 0xffff
      if (decoded[slot] == null) {
        val chars = encoded[slot]!!.toCharArray()
        // The first character, masked to a byte, picks a shift from TABLE's 256 entries.
        val shift = TABLE[chars[0].code and 0xff]
        val mixed = second xor seed
        // Bits 0 to 7 of second xor seed give low, and bits 8 to 15 give high. Each is reduced by
        // the shift and wrapped into 0..255, so 10 minus 20 gives 246.
        var low = (mixed and 0xff) - shift
        if (low < 0) {
          low += 256
        }
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        // Even positions use low and odd positions use high, so the two keys advance separately.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor low).toChar()
            // The key is rotated right by three bits within the byte, then XORed with the
            // character just produced. For key 1, the rotation gives 32.
            low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls for this slot return the cached string without decoding again.
        decoded[slot] = String(chars).intern()
      }
      return decoded[slot]!!
    }
  }
}
