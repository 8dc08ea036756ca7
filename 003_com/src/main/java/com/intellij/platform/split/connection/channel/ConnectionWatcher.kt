/*
 * Runs a loop that reads frames from a connection's channel and forwards each one, then shuts the
 * connection down. The loop continues while the coroutine scope is active and the channel is open,
 * passing each frame from readFrameOf to sendFrameOf and stopping when a read returns null. Each
 * listed exception ends the loop with an info log; any other throwable is logged and may also go
 * to sendErrorOf. Afterwards the channel, the frame sender and the error sender are closed in that
 * order, and a failure in one step does not skip the others. Log texts come from decryptString,
 * which decodes a slot of a 16-entry table once and caches it.
 */
package com.intellij.platform.split.connection.channel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException

private class ConnectionWatcher(private val outer: FrameConnection) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val stringKey = 32764790974330L
    FrameConnection.logger.info(outer.name + decryptString(-1514513850 - 17777, 1514513850 + 8377, stringKey.toInt()))

    try {
      // Checking isActive on each pass lets cancellation stop the loop between frames, as well as
      // inside a suspended read.
      while (scope.isActive) {
        if (outer.channel.isOpen) {
          val frame = outer.readFrameOf()
          // A null frame ends the loop normally, so no error is reported for it.
          if (frame == null) {
            FrameConnection.logger.info(outer.name + decryptString(-1514513850 - 17778, 1514513850 + 20397, stringKey.toInt()))
            break
          }
          outer.sendFrameOf(frame)
          continue
        }

        // A closed channel also ends the loop without an exception, and the shutdown steps below
        // still run.
        break
      }
    }
    catch (e: CancellationException) {
      // Kotlin coroutine cancellation throws this exception type, so a cancelled scope ends up
      // here rather than in the general handler.
      FrameConnection.logger.info(outer.name + decryptString(-1514513850 - 17775, 1514513850 + 18308, stringKey.toInt()))
    }
    catch (e: ClosedByInterruptException) {
      FrameConnection.logger.info(outer.name + decryptString(-1514513850 - 17776, -1514513850 - 17835, stringKey.toInt()))
    }
    catch (e: InterruptedException) {
      FrameConnection.logger.info(outer.name + decryptString(-1514513850 - 17781, 1514513850 - 1150, stringKey.toInt()))
    }
    catch (e: ClosedChannelException) {
      // ClosedByInterruptException is a subclass of ClosedChannelException, so its handler must
      // stay above this one or it would never be reached.
      FrameConnection.logger.info(outer.name + decryptString(-1514513850 - 17782, -1514513850 - 18699, stringKey.toInt()))
    }
    catch (e: NeedsReadException) {
      FrameConnection.logger.info(outer.name + decryptString(-1514513850 - 17779, 1514513850 + 21574, stringKey.toInt()))
    }
    catch (e: Throwable) {
      val exceptionMessage: String? = e.message
      FrameConnection.logger.info(outer.name + decryptString(-1514513850 - 17780, -1514513850 - 9855, stringKey.toInt()) + exceptionMessage)
      // A null message counts as reportable. A message that contains the decoded text is logged
      // above but not reported.
      val shouldReport = e.message?.let { !it.contains(decryptString(-1514513850 - 17769, -1514513850 - 6228, stringKey.toInt())) } ?: true
      if (shouldReport) {
        // IOExceptions skip the error-level log but are still passed on through sendErrorOf.
        if (e !is IOException) {
          FrameConnection.logger.error(outer.name + decryptString(-1514513850 - 17770, -1514513850 - 10855, stringKey.toInt()) + e.message, e)
        }
        FrameConnection.logger.info(outer.name + decryptString(-1514513850 - 17767, 1514513850 - 4983, stringKey.toInt()) + e.message)
        outer.sendErrorOf(e)
      }
    }

    // Failures while shutting down are ignored.
    try {
      // The channel's hash code and open state are logged just before it is closed.
      FrameConnection.logger.info(outer.name + decryptString(-1514513850 - 17768, 1514513850 - 842, stringKey.toInt()) +
                                  outer.channel.hashCode() +
                                  decryptString(-1514513850 - 17773, 1514513850 - 7281, stringKey.toInt()) +
                                  outer.channel.isOpen)
      outer.channel.close()
    }
    catch (t: Throwable) {
    }

    // The senders are closed only after the channel, and each close has its own try, so one
    // failure does not stop the next.
    try {
      FrameConnection.logger.info(outer.name + decryptString(-1514513850 - 17774, -1514513850 - -354, stringKey.toInt()))
      outer.frameChannel.sender.close()
    }
    catch (t: Throwable) {
    }

    try {
      FrameConnection.logger.info(outer.name + decryptString(-1514513850 - 17771, -1514513850 - 5416, stringKey.toInt()))
      outer.errorChannel.sender.close()
    }
    catch (t: Throwable) {
    }
  }

  companion object {
    // Start values for the per-string key, chosen by the first character of an encoded string.
    private val KEYS = intArrayOf(
      0x24, 0x73, 0x77, 0xc9, 0x89, 0x04, 0x1e, 0xc1, 0xc6, 0x6e, 0x34, 0x55, 0xb5, 0xcf, 0x1f, 0x4b,
      0x93, 0xd3, 0x53, 0xfd, 0xdb, 0x9d, 0xa8, 0xf3, 0x33, 0x49, 0x1a, 0xf9, 0x84, 0x41, 0x32, 0x2f,
      0x19, 0xa4, 0x10, 0x96, 0xd1, 0x03, 0xbc, 0xb9, 0x86, 0x7d, 0xf5, 0xed, 0x8e, 0xab, 0x27, 0x8f,
      0x07, 0x38, 0x52, 0xa5, 0xb7, 0x97, 0x5b, 0x0b, 0x5f, 0x80, 0xe5, 0x30, 0x1d, 0x9c, 0xf8, 0x83,
      0x79, 0xeb, 0x9e, 0x08, 0x23, 0xe0, 0x1b, 0x3d, 0x2a, 0x3c, 0x75, 0xad, 0x2c, 0xa1, 0x9a, 0xa2,
      0xe1, 0x28, 0x6b, 0x3a, 0x3e, 0x69, 0x5c, 0x2e, 0x8d, 0x36, 0xa3, 0xd4, 0xf1, 0x6d, 0xac, 0xe2,
      0xc4, 0x66, 0x82, 0xd5, 0x14, 0xc0, 0x63, 0xff, 0xcd, 0x17, 0x3b, 0xca, 0xd8, 0x95, 0x4d, 0x85,
      0xee, 0xf4, 0x26, 0x31, 0x7b, 0xc2, 0x57, 0x43, 0xea, 0x13, 0x59, 0x91, 0x65, 0xe4, 0x62, 0x0d,
      0xe8, 0x4a, 0xc7, 0xf0, 0x58, 0xe9, 0xda, 0xb8, 0xfe, 0xde, 0xba, 0x68, 0x44, 0x2d, 0x92, 0x7e,
      0x25, 0x6a, 0x4f, 0xd9, 0xae, 0x40, 0x6f, 0xc5, 0x8a, 0x54, 0x50, 0xc3, 0x20, 0xbd, 0xd0, 0x15,
      0x7f, 0x46, 0xb0, 0xa9, 0x39, 0xb6, 0xc8, 0x45, 0x2b, 0xf2, 0xb3, 0x74, 0x29, 0x09, 0xdc, 0xa0,
      0x5a, 0x9b, 0xcb, 0xdf, 0x4c, 0x0c, 0xa7, 0x56, 0x71, 0x42, 0x11, 0x48, 0x8b, 0x02, 0xb2, 0x9f,
      0x60, 0x0f, 0xcc, 0x00, 0x78, 0xbe, 0xfa, 0x18, 0x12, 0x21, 0xe7, 0x1c, 0x37, 0xd6, 0xd2, 0xb4,
      0xec, 0x35, 0x94, 0x16, 0xa6, 0xe3, 0x64, 0x7c, 0xef, 0x99, 0x51, 0x67, 0x0e, 0x98, 0x06, 0x81,
      0x0a, 0x47, 0x7a, 0xb1, 0x8c, 0xd7, 0x61, 0x5d, 0x4e, 0x01, 0x87, 0x90, 0x05, 0x22, 0xbf, 0xe6,
      0x76, 0x6c, 0x88, 0xaa, 0x70, 0x3f, 0xdd, 0xbb, 0xaf, 0x5e, 0x72, 0xf7, 0xfc, 0xf6, 0xce
    )
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the encoded strings from two length-prefixed blocks.
    init {
      // Sixteen slots, indexed by the slot value that decryptString computes.
      val strings = arrayOfNulls<String>(16)
      var count = 0
      var packed = ""
      var chunkKey = 54
      var chunkLength = '+'.code
      var position = -1
      var lastBlock = false
      while (true) {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // The mask repeats every seven characters and is combined with the block's chunk key.
          // For example, index 0 with chunk key 54 gives 54 xor 45 = 27 as the XOR value.
          val mask = when (index % 7) {
            0 -> 45
            1 -> 1
            2 -> 112
            3 -> 119
            4 -> 45
            5 -> 4
            else -> 105
          }
          chars[index] = (chars[index].code xor (chunkKey xor mask)).toChar()
          index++
        }
        while (index < chars.size)
        strings[count++] = String(chars).intern()
        // The character just after a chunk holds the next chunk's length. This is why position is
        // advanced by one at the top of the loop.
        position += chunkLength
        if (position < packed.length) {
          chunkLength = packed[position].code
          continue
        }
        // A second block with its own key and first length is read once, and then the loop ends.
        if (lastBlock) break
        packed = ""
        chunkKey = 58
        chunkLength = '3'.code
        position = -1
        lastBlock = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(16)
    }

    private fun decryptString(slotSeed: Int, keySeed: Int, key: Int): String {
      // Infix operators here apply from left to right, so the AND with 0xffff runs last.
      val index = slotSeed xor key xor 0x33af and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first encoded character selects the table entry. Any index past the table's end uses
        // 0xfb.
        val tableKey = KEYS.getOrElse(chars[0].code and 0xff) { 0xfb }
        val mixedKey = keySeed xor key
        // The low byte of mixedKey minus the table value, wrapped into 0..255. For example, 0x10
        // minus 0x24 is -20, which becomes 236.
        var ckey1 = (mixedKey and 0xff) - tableKey
        if (ckey1 < 0) ckey1 += 0x100
        // This works the same way for the second byte of mixedKey.
        var ckey2 = (mixedKey and 0xffff ushr 8) - tableKey
        if (ckey2 < 0) ckey2 += 0x100
        // Even and odd positions each use their own running key.
        for (idx in chars.indices) {
          val char = chars[idx]
          if (idx % 2 == 0) {
            chars[idx] = (char.code xor ckey1).toChar()
            // After a rotate-style shift, the decoded character is XORed in and only the low byte
            // is kept. For example, key 0x81 becomes 0x1030, then XOR with 'A' (0x41) and the mask
            // give 0x71.
            ckey1 = ckey1 shl 5 or (ckey1 ushr 3)
            ckey1 = ckey1 xor chars[idx].code and 0xff
          } else {
            chars[idx] = (char.code xor ckey2).toChar()
            ckey2 = ckey2 shl 5 or (ckey2 ushr 3)
            ckey2 = ckey2 xor chars[idx].code and 0xff
          }
        }
        // The decoded text is cached, so later calls for the same slot skip decoding.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
