/*
 * Reads frames from a channel in a loop inside a coroutine and hands each one to the channel's
 * frame queue. When reading stops, it closes the underlying channel, then the frame queue, then
 * the error queue. Cancellation, interruption, a closed channel and a TLS read request end the
 * loop with only a log line. Any other failure goes to the error queue unless its message contains
 * a marker text. Log texts come from a table in the companion that is decoded on first use and
 * then cached.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException

/**
 * Calling an instance like a function runs the read loop once and then tears down the channel and
 * both queues, so the caller should not reuse the channel afterwards.
 */
internal class CloseCoroutine(private val channel: FrameChannel) {
  suspend operator fun invoke(coroutineScope: CoroutineScope) {
    // The salt is cut to Int by toInt, and every decode call passes that same value, so it feeds
    // both the table index and the key derivation.
    val salt = 61622302281309L
    FrameChannel.LOG.info(channel.name + decode(-1888456560 - -551, 1888456560 + 22982, salt.toInt()))

    // Reads and processes frames until the scope is cancelled, the channel closes or no frame is left
    try {
      while (coroutineScope.isActive) {
        // Checking isOpen before each read lets a channel closed elsewhere end the loop without
        // another readFrame call on it.
        if (!channel.channel.isOpen) {
          break
        }
        val frame = channel.readFrame()
        // A null frame means the stream ended; the loop stops without queuing an error.
        if (frame == null) {
          FrameChannel.LOG.info(channel.name + decode(-1888456560 - -550, -1888456560 - 24357, salt.toInt()))
          break
        }
        channel.enqueueFrame(frame)
      }
    } catch (e: CancellationException) {
      // Coroutine cancellation arrives as this exception type, because the kotlinx
      // CancellationException is an alias of it; it counts as a normal stop.
      FrameChannel.LOG.info(channel.name + decode(-1888456560 - -549, -1888456560 - 11221, salt.toInt()))
    } catch (e: ClosedByInterruptException) {
      FrameChannel.LOG.info(channel.name + decode(-1888456560 - -548, -1888456560 - 19902, salt.toInt()))
    } catch (e: InterruptedException) {
      FrameChannel.LOG.info(channel.name + decode(-1888456560 - -547, -1888456560 - 7611, salt.toInt()))
    } catch (e: ClosedChannelException) {
      FrameChannel.LOG.info(channel.name + decode(-1888456560 - -546, 1888456560 + 20557, salt.toInt()))
    } catch (e: NeedsReadException) {
      FrameChannel.LOG.info(channel.name + decode(-1888456560 - -545, 1888456560 + 5224, salt.toInt()))
    } catch (e: Throwable) {
      // Anything not caught above is logged with its message before it is filtered.
      FrameChannel.LOG.info(channel.name + decode(-1888456560 - -544, -1888456560 - 3188, salt.toInt()) + e.message)
      val message = e.message
      // Errors whose message contains the marker text are not passed on
      val shouldHandle = message == null ||
                         !message.contains(decode(-1888456560 - -559, 1888456560 + 18615, salt.toInt()))
      if (shouldHandle) {
        // Non-IO failures are also logged at error level with the stack trace, while IO failures
        // get only the info line; both kinds reach enqueueError.
        if (e !is IOException) {
          FrameChannel.LOG.error(channel.name + decode(-1888456560 - -558, 1888456560 + 3442, salt.toInt()) + e.message, e)
        }
        FrameChannel.LOG.info(channel.name + decode(-1888456560 - -557, -1888456560 - 26495, salt.toInt()) + e.message)
        channel.enqueueError(e)
      }
    }

    // The three close steps run however the loop ended, and each has its own try, so a failure in
    // one does not skip the next.
    try {
      // The channel's hash and open state are logged just before close, so the log shows which
      // channel was shut and whether it was still open.
      val hash = channel.channel.hashCode()
      val state = channel.channel.isOpen
      FrameChannel.LOG.info("${channel.name}${decode(-1888456560 - -556, -1888456560 - 17971, salt.toInt())}$hash${decode(-1888456560 - -555, -1888456560 - -1282, salt.toInt())}$state")
      channel.channel.close()
    } catch (ignore: Throwable) {
    }

    try {
      FrameChannel.LOG.info(channel.name + decode(-1888456560 - -554, 1888456560 + 21205, salt.toInt()))
      channel.frameQueue.channel.close()
    } catch (ignore: Throwable) {
    }

    try {
      FrameChannel.LOG.info(channel.name + decode(-1888456560 - -553, 1888456560 + 22821, salt.toInt()))
      channel.errorQueue.channel.close()
    } catch (ignore: Throwable) {
    }
  }

  companion object {
    // Per-position masks for unpacking the encoded string table
    private val CHUNK_MASKS = intArrayOf(59, 116, 91, 51, 97, 112, 58)

    // Substitution table selected by the first character of an encoded string
    private val SHIFT_TABLE = intArrayOf(
      137, 112, 10, 147, 181, 114, 217, 202, 188, 42,
      57, 35, 87, 92, 9, 26, 189, 20, 15, 184,
      115, 78, 116, 73, 201, 250, 82, 220, 47, 154,
      227, 170, 152, 157, 39, 127, 38, 79, 75, 179,
      21, 191, 90, 61, 102, 3, 190, 183, 124, 50,
      251, 128, 224, 141, 11, 215, 209, 158, 101, 43,
      107, 34, 153, 70, 25, 161, 111, 233, 239, 123,
      171, 195, 2, 106, 221, 225, 66, 83, 109, 218,
      62, 167, 213, 139, 105, 100, 162, 16, 160, 203,
      45, 140, 74, 146, 7, 247, 148, 165, 77, 243,
      207, 13, 80, 117, 110, 197, 120, 89, 235, 12,
      178, 230, 252, 246, 19, 56, 65, 51, 138, 52,
      211, 231, 136, 46, 48, 103, 81, 155, 24, 113,
      4, 143, 185, 192, 236, 17, 212, 86, 163, 95,
      129, 64, 18, 172, 23, 169, 98, 194, 96, 244,
      104, 223, 180, 193, 196, 226, 99, 156, 94, 182,
      49, 204, 234, 0, 208, 245, 151, 144, 222, 142,
      76, 145, 255, 69, 67, 59, 119, 88, 33, 60,
      126, 29, 41, 228, 199, 63, 175, 249, 166, 206,
      121, 40, 5, 32, 186, 85, 132, 37, 242, 6,
      22, 159, 30, 122, 174, 1, 14, 232, 240, 241,
      214, 173, 176, 93, 248, 68, 53, 8, 58, 237,
      198, 54, 108, 133, 125, 118, 36, 200, 31, 27,
      229, 55, 164, 177, 84, 253, 131, 150, 28, 130,
      134, 135, 71, 72, 205, 238, 216, 187, 219, 168,
      97, 149, 210, 254, 91, 44
    )

    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    /**
     * Both sections fill one 16-slot array, and count keeps running across them, so the second
     * section's strings follow the first; the sections use chunk keys 59 and 89.
     */
    init {
      // Both sections are length-prefixed chunks; the first chunk length of each section is fixed
      val strings = arrayOfNulls<String>(16)
      var count = 0
      var data = ""
      var chunkLength = '+'.code
      var offset = 0
      while (true) {
        strings[count++] = decodeChunk(data.substring(offset, offset + chunkLength), 59)
        offset += chunkLength
        if (offset >= data.length) break
        // The character after each chunk gives the next chunk's length and is skipped before that
        // chunk is read.
        chunkLength = data[offset].code
        offset++
      }
      data = ""
      chunkLength = '3'.code
      offset = 0
      while (true) {
        strings[count++] = decodeChunk(data.substring(offset, offset + chunkLength), 89)
        offset += chunkLength
        if (offset >= data.length) break
        chunkLength = data[offset].code
        offset++
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(16)
    }

    /**
     * Each character is XORed with the key combined with the mask at its index modulo 7, and the
     * result is interned.
     */
    private fun decodeChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Decodes a string of the table once and caches the result
    private fun decode(id: Int, seed: Int, salt: Int): String {
      // The index is cut to 16 bits, but only 0 to 15 fit the tables; any other value throws an
      // index exception.
      val index = (id xor salt xor 0x7cea) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first character picks a shift from the 256-entry table, so any byte
        // value has an entry.
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = seed xor salt
        // For example, if the low byte of mixed is 10 and the shift is 20, then 10 − 20 = −10, and
        // adding 256 gives 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by three bits inside one byte, then XORed with the decoded
            // character; for example 0x01 becomes 0x20 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
