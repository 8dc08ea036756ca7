/*
 * Copies frames from a connection to its sender until the coroutine scope is no longer active, the
 * channel closes, no frame is returned or an exception ends the loop, and then closes the channel
 * and both queues. watch reads each frame with connection.frame() and passes it to
 * connection.send. Each way out of the loop writes a log message whose text comes from
 * decodeString. A Throwable that no earlier catch handles is also forwarded through sendError,
 * unless its message contains a marker text. The log texts sit in a companion table that the init
 * block fills once; each one is decoded on first use and then cached by its index.
 */
package com.intellij.platform.split.connection.channel

import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException

/**
 * Holds no state of its own: every channel, queue and logger access goes through the wrapped
 * connection.
 */
private class ChannelWatcher(private val connection: FrameConnection) {

  /**
   * Returns normally on every path, including cancellation, because each Throwable is caught here
   * and each cleanup step is wrapped in runCatching.
   */
  suspend fun watch(scope: CoroutineScope) {
    // Only the low 32 bits reach decodeString, through toInt(). Every call must pass this same
    // value, since it feeds both the table index and the decoding key.
    val seed = 113969929670126L

    // The first two arguments are constant expressions, so each call site always resolves to the
    // same table slot and the same decoded text.
    FrameConnection.log.info(connection.name + decodeString(-1322496300 - -10221, -1322496300 - 4780, seed.toInt()))
    try {
      // Both conditions are checked only between frames, so a scope that stops mid-frame still
      // finishes the current frame() or send call.
      while (scope.isActive && connection.channel.isOpen) {
        val frame = connection.frame()
        // A null frame marks the end of the stream. The loop leaves without sending and goes on to
        // the cleanup below.
        if (frame == null) {
          FrameConnection.log.info(connection.name + decodeString(-1322496300 - -10220, -1322496300 - 16583, seed.toInt()))
          break
        }
        // Frames are sent one at a time, in the order they were read. An exception from frame() or
        // send lands in the catches below.
        connection.send(frame)
      }
    }
    catch (e: CancellationException) {
      // Cancellation is logged and absorbed here, so the cleanup below still runs and the caller
      // sees a normal return.
      FrameConnection.log.info(connection.name + decodeString(-1322496300 - -10223, -1322496300 - 15549, seed.toInt()))
    }
    catch (e: ClosedByInterruptException) {
      // ClosedByInterruptException is a subclass of ClosedChannelException, so this catch must
      // stay above that one. Otherwise it would never be reached.
      FrameConnection.log.info(connection.name + decodeString(-1322496300 - -10222, -1322496300 - 13956, seed.toInt()))
    }
    catch (e: InterruptedException) {
      FrameConnection.log.info(connection.name + decodeString(-1322496300 - -10225, -1322496300 - -5648, seed.toInt()))
    }
    catch (e: ClosedChannelException) {
      // The channel was closed while in use. This is treated as an ordinary stop: logged at info
      // level and not forwarded.
      FrameConnection.log.info(connection.name + decodeString(-1322496300 - -10224, 1322496300 + 14087, seed.toInt()))
    }
    catch (e: NeedsReadException) {
      // This exception from the tlschannel library is also treated as an ordinary stop and is not
      // sent through sendError.
      FrameConnection.log.info(connection.name + decodeString(-1322496300 - -10227, 1322496300 - 5110, seed.toInt()))
    }
    catch (throwable: Throwable) {
      // The message is logged before the filter below, so it is recorded even when it will not be
      // forwarded.
      FrameConnection.log.info(connection.name + decodeString(-1322496300 - -10226, -1322496300 - 17712, seed.toInt()) + throwable.message)
      // only errors whose message does not contain the marker are reported and forwarded
      if (throwable.message?.contains(decodeString(-1322496300 - -10229, -1322496300 - -6962, seed.toInt())) != true) {
        // An IOException skips the error-level log but still gets the info log and is still
        // forwarded.
        if (throwable !is IOException) {
          FrameConnection.log.error(connection.name + decodeString(-1322496300 - -10228, 1322496300 + 8638, seed.toInt()) + throwable.message, throwable)
        }
        FrameConnection.log.info(connection.name + decodeString(-1322496300 - -10231, -1322496300 - -6663, seed.toInt()) + throwable.message)
        // The original throwable is forwarded, not a copy, so the receiving side sees its real
        // type and stack trace.
        connection.sendError(throwable)
      }
    }

    // Each cleanup step has its own runCatching, so a failure while closing the channel does not
    // skip closing the two queues.
    runCatching {
      // The hash code and open flag are logged before close(), which records the state the loop
      // left the channel in.
      FrameConnection.log.info(connection.name + decodeString(-1322496300 - -10230, 1322496300 + 9675, seed.toInt()) + connection.channel.hashCode() + decodeString(-1322496300 - -10233, 1322496300 + 20016, seed.toInt()) + connection.channel.isOpen + "")
      connection.channel.close()
    }
    runCatching {
      FrameConnection.log.info(connection.name + decodeString(-1322496300 - -10232, -1322496300 - -4576, seed.toInt()))
      // Closes whatever readFrame() returns. If that call throws, runCatching absorbs the failure
      // and the error queue is still handled.
      connection.frameQueue.readFrame().close()
    }
    runCatching {
      FrameConnection.log.info(connection.name + decodeString(-1322496300 - -10235, -1322496300 - 14485, seed.toInt()))
      connection.errorQueue.readFrame().close()
    }
  }

  companion object {
    /**
     * Holds 16 slots filled by the init block, indexed by the value decodeString computes.
     */
    private lateinit var encodedStrings: Array<String?>
    /**
     * A cache with the same size as encodedStrings. A null slot means that entry has not been
     * decoded yet.
     */
    private lateinit var decodedStrings: Array<String?>

    /**
     * Walks the buffer as segments. The first segment's length is the starting value of `val`;
     * each later length is the character that follows the previous segment.
     */
    init {
      val data = arrayOfNulls<String>(16)
      var i = 0
      var str = ""
      var len = "".length
      var `val` = '+'.code
      var n = -1
      var mask = 84
      var lastPart = false
      while (true) {
        n++
        val key = str.substring(n, n + `val`).toCharArray()
        var k = 0
        do {
          // The step repeats with a period of 7, so character k is XORed with mask xor step(k %
          // 7).
          val step = when (k % 7) {
            0 -> 2
            1 -> 110
            2 -> 56
            3 -> 15
            4 -> 49
            5 -> 35
            else -> 25
          }
          key[k] = (key[k].code xor (mask xor step)).toChar()
          k++
        } while (k < key.size)
        // Both blocks together must produce no more than 16 segments, or this store goes past the
        // end of the array.
        data[i++] = String(key).intern()
        n += `val`
        // When more characters remain, the character at n gives the next segment's length. The n++
        // at the top of the loop then steps past it.
        if (n < len) {
          `val` = str[n].code
          continue
        }
        // Both arrays are published only after the second block is done. Before that, a
        // decodeString call would fail on the uninitialized lateinit fields.
        if (lastPart) {
          encodedStrings = data
          decodedStrings = arrayOfNulls<String>(16)
          break
        }
        // second block of encoded data, decoded with another mask
        str = ""
        len = "".length
        `val` = '3'.code
        n = -1
        mask = 101
        lastPart = true
      }
    }

    /**
     * The index is the low 16 bits of id xor seed xor 0x3b2f. That result must fall in 0..15,
     * since both arrays have 16 slots.
     */
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      val codeN = (id xor seed xor 0x3b2f) and 0xFFFF
      if (decodedStrings[codeN] == null) {
        val encodeString = encodedStrings[codeN]
        val encodeChars = encodeString!!.toCharArray()
        // The low 8 bits of the first encoded character select the offset `a`. A selector with no
        // branch keeps the default of 0x15.
        val random = encodeChars[0].code and 0xff
        var a = 0x15
        when (random) {
          0x0 -> a = 0xa8
          0x1 -> a = 0xcc
          0x2 -> a = 0x49
          0x3 -> a = 0x32
          0x4 -> a = 0x19
          0x5 -> a = 0x39
          0x6 -> a = 0xe0
          0x7 -> a = 0x6a
          0x8 -> a = 0x84
          0x9 -> a = 0x24
          0xa -> a = 0xf9
          0xb -> a = 0xef
          0xc -> a = 0x4b
          0xd -> a = 0xe8
          0xe -> a = 0x35
          0xf -> a = 0x1e
          0x10 -> a = 0x59
          0x11 -> a = 0x20
          0x12 -> a = 0x29
          0x13 -> a = 0x87
          0x14 -> a = 0x4e
          0x15 -> a = 0x50
          0x16 -> a = 0x74
          0x17 -> a = 0xaa
          0x18 -> a = 0xed
          0x19 -> a = 0xe6
          0x1a -> a = 0xe4
          0x1b -> a = 0x27
          0x1c -> a = 0x8a
          0x1d -> a = 0xd4
          0x1e -> a = 0x4a
          0x1f -> a = 0x34
          0x20 -> a = 0xf4
          0x21 -> a = 0x7d
          0x22 -> a = 0x62
          0x23 -> a = 0xc5
          0x24 -> a = 0xc8
          0x25 -> a = 0x30
          0x26 -> a = 0x26
          0x27 -> a = 0x5e
          0x28 -> a = 0x2f
          0x29 -> a = 0x5b
          0x2a -> a = 0xe1
          0x2b -> a = 0x9d
          0x2c -> a = 0xa7
          0x2d -> a = 0xd9
          0x2e -> a = 0x7c
          0x2f -> a = 0x88
          0x30 -> a = 0xbc
          0x31 -> a = 0xf3
          0x32 -> a = 0xeb
          0x33 -> a = 0xde
          0x34 -> a = 0x68
          0x35 -> a = 0x9c
          0x36 -> a = 0xb8
          0x37 -> a = 0xe5
          0x38 -> a = 0x76
          0x39 -> a = 0x2a
          0x3a -> a = 0xc6
          0x3b -> a = 0x7e
          0x3c -> a = 0x47
          0x3d -> a = 0xab
          0x3e -> a = 0x53
          0x3f -> a = 0x4c
          0x40 -> a = 0xf2
          0x41 -> a = 0x8b
          0x42 -> a = 0x6f
          0x43 -> a = 0x3d
          0x44 -> a = 0x2b
          0x45 -> a = 0x63
          0x46 -> a = 0xbe
          0x47 -> a = 0x97
          0x48 -> a = 0xf5
          0x49 -> a = 0xc3
          0x4a -> a = 0x98
          0x4b -> a = 0xd8
          0x4c -> a = 0xa
          0x4d -> a = 0x82
          0x4e -> a = 0x75
          0x4f -> a = 0x33
          0x50 -> a = 0xd
          0x51 -> a = 0x51
          0x52 -> a = 0xd0
          0x53 -> a = 0x0
          0x54 -> a = 0x45
          0x55 -> a = 0xda
          0x56 -> a = 0xd1
          0x57 -> a = 0x57
          0x58 -> a = 0x5d
          0x59 -> a = 0xcb
          0x5a -> a = 0xad
          0x5b -> a = 0xfb
          0x5c -> a = 0xac
          0x5d -> a = 0x54
          0x5e -> a = 0x42
          0x5f -> a = 0xce
          0x60 -> a = 0xba
          0x61 -> a = 0x58
          0x62 -> a = 0x1f
          0x63 -> a = 0xc9
          0x64 -> a = 0x90
          0x65 -> a = 0x99
          0x66 -> a = 0x1c
          0x67 -> a = 0xdf
          0x68 -> a = 0x5c
          0x69 -> a = 0x22
          0x6a -> a = 0x96
          0x6b -> a = 0x4
          0x6c -> a = 0xfe
          0x6d -> a = 0x12
          0x6e -> a = 0x1
          0x6f -> a = 0x6c
          0x70 -> a = 0x7f
          0x71 -> a = 0x1a
          0x72 -> a = 0x40
          0x73 -> a = 0x78
          0x74 -> a = 0x6e
          0x75 -> a = 0x44
          0x76 -> a = 0x9
          0x77 -> a = 0xb0
          0x78 -> a = 0x55
          0x79 -> a = 0x92
          0x7a -> a = 0xe9
          0x7b -> a = 0xf8
          0x7c -> a = 0xc4
          0x7d -> a = 0x25
          0x7e -> a = 0x43
          0x7f -> a = 0xd2
          0x80 -> a = 0x64
          0x81 -> a = 0x38
          0x82 -> a = 0xa2
          0x83 -> a = 0xd5
          0x84 -> a = 0xd3
          0x85 -> a = 0x52
          0x86 -> a = 0xe
          0x87 -> a = 0x11
          0x88 -> a = 0xb4
          0x89 -> a = 0x3b
          0x8a -> a = 0x79
          0x8b -> a = 0x14
          0x8c -> a = 0x31
          0x8d -> a = 0x2c
          0x8e -> a = 0x85
          0x8f -> a = 0x4d
          0x90 -> a = 0x73
          0x91 -> a = 0xa5
          0x92 -> a = 0x2
          0x93 -> a = 0xf6
          0x94 -> a = 0xa9
          0x95 -> a = 0xa1
          0x96 -> a = 0x2e
          0x97 -> a = 0xfd
          0x98 -> a = 0xc1
          0x99 -> a = 0x13
          0x9a -> a = 0x3f
          0x9b -> a = 0x91
          0x9c -> a = 0x7b
          0x9d -> a = 0x1b
          0x9e -> a = 0x65
          0x9f -> a = 0xdb
          0xa0 -> a = 0x80
          0xa1 -> a = 0xfa
          0xa2 -> a = 0x69
          0xa3 -> a = 0xbf
          0xa4 -> a = 0xd6
          0xa5 -> a = 0x94
          0xa6 -> a = 0xea
          0xa7 -> a = 0xa3
          0xa8 -> a = 0xb2
          0xa9 -> a = 0xb
          0xaa -> a = 0xa6
          0xab -> a = 0xec
          0xac -> a = 0x8d
          0xad -> a = 0x7a
          0xae -> a = 0x16
          0xaf -> a = 0x71
          0xb0 -> a = 0x5
          0xb1 -> a = 0xdd
          0xb2 -> a = 0xbb
          0xb3 -> a = 0x6b
          0xb4 -> a = 0xff
          0xb5 -> a = 0x95
          0xb6 -> a = 0x86
          0xb7 -> a = 0x1d
          0xb8 -> a = 0xb1
          0xb9 -> a = 0x21
          0xba -> a = 0x9a
          0xbb -> a = 0xae
          0xbc -> a = 0x81
          0xbd -> a = 0x60
          0xbe -> a = 0x5f
          0xbf -> a = 0x9b
          0xc0 -> a = 0x28
          0xc1 -> a = 0x18
          0xc2 -> a = 0x8
          0xc3 -> a = 0x4f
          0xc4 -> a = 0x83
          0xc5 -> a = 0xb9
          0xc6 -> a = 0x72
          0xc7 -> a = 0x23
          0xc8 -> a = 0x9e
          0xc9 -> a = 0x9f
          0xca -> a = 0xe2
          0xcb -> a = 0x8e
          0xcc -> a = 0x10
          0xcd -> a = 0x66
          0xce -> a = 0xf0
          0xcf -> a = 0x36
          0xd0 -> a = 0x3e
          0xd1 -> a = 0x3
          0xd2 -> a = 0xb7
          0xd3 -> a = 0x17
          0xd4 -> a = 0xa0
          0xd5 -> a = 0xcd
          0xd6 -> a = 0xb6
          0xd7 -> a = 0xaf
          0xd8 -> a = 0xd7
          0xd9 -> a = 0xf
          0xda -> a = 0xb3
          0xdb -> a = 0x48
          0xdc -> a = 0xc7
          0xdd -> a = 0x41
          0xde -> a = 0xc
          0xdf -> a = 0x93
          0xe0 -> a = 0xc2
          0xe1 -> a = 0x46
          0xe2 -> a = 0xf7
          0xe3 -> a = 0xe3
          0xe4 -> a = 0xbd
          0xe5 -> a = 0x67
          0xe6 -> a = 0x70
          0xe7 -> a = 0xca
          0xe8 -> a = 0x8f
          0xe9 -> a = 0xa4
          0xea -> a = 0x56
          0xeb -> a = 0x3c
          0xec -> a = 0x2d
          0xed -> a = 0xf1
          0xee -> a = 0xfc
          0xef -> a = 0xb5
          0xf0 -> a = 0xdc
          0xf1 -> a = 0x8c
          0xf2 -> a = 0x5a
          0xf3 -> a = 0x89
          0xf4 -> a = 0x6
          0xf5 -> a = 0xe7
          0xf6 -> a = 0x7
          0xf7 -> a = 0x37
          0xf8 -> a = 0xee
          0xf9 -> a = 0x61
          0xfa -> a = 0xcf
          0xfb -> a = 0x3a
          0xfc -> a = 0xc0
          0xfd -> a = 0x6d
          0xfe -> a = 0x77
        }
        // The low byte of mixed seeds the key for even positions, and the next byte seeds the key
        // for odd positions. Each one has `a` subtracted from it modulo 256.
        val mixed = key xor seed
        var detIndex = (mixed and 0xFF) - a
        // Keeps the key in 0..255. For example, a low byte of 0x10 with an `a` of 0x20 gives -16,
        // which becomes 240.
        if (detIndex < 0) detIndex += 256
        var curIndex = ((mixed and 0xFFFF) ushr 8) - a
        if (curIndex < 0) curIndex += 256
        // The first character is decoded as well, because the selector was read from it before
        // this loop changed it.
        for (i in encodeChars.indices) {
          if (0 == i % 2) {
            encodeChars[i] = (encodeChars[i].code xor detIndex).toChar()
            // With detIndex equal to 1, this gives 0x20 | 0 = 0x20. The next line XORs in the
            // just-decoded character and masks to 8 bits, so the key depends on the decoded text
            // so far.
            detIndex = (detIndex shl 5) or (detIndex ushr 3)
            detIndex = (detIndex xor encodeChars[i].code) and 0xFF
          }
          else {
            // Odd positions follow the same update as even ones, but with their own key, so the
            // two streams never affect each other.
            encodeChars[i] = (encodeChars[i].code xor curIndex).toChar()
            curIndex = (curIndex shl 5) or (curIndex ushr 3)
            curIndex = (curIndex xor encodeChars[i].code) and 0xFF
          }
        }
        // The decoded text is cached, so later calls with the same id skip decoding and return the
        // same interned instance.
        decodedStrings[codeN] = String(encodeChars).intern()
      }
      // The slot is never null here, because it was either set just above or filled by an earlier
      // call.
      return decodedStrings[codeN]!!
    }
  }
}
