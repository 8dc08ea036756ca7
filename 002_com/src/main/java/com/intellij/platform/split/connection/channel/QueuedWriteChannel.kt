/*
 * Wraps a byte channel so that writes return at once and the bytes go out on a dedicated flush
 * thread. write() copies each caller buffer into a blocking queue and reports it as fully written.
 * The flush thread waits for the first buffer, sleeps for flushTimeout so more writes can pile up,
 * then drains the whole queue into one gathering write. A non-benign write failure is stored in
 * pendingError, which stops the flush loop and makes every later write() rethrow it. When the
 * lifetime ends, the thread is joined and interrupted from the application executor; reads and
 * close go straight to the wrapped channel.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.socket.Transport2
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import tlschannel.NeedsWriteException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * A wrapper for the [ByteChannel] that implements asynchronous/queued flushing mechanism.
 *
 * The [QueuedWriteChannel] wraps the provided [ByteChannel], queues the written bytes and writes them to it from a separate flush thread.
 */
class QueuedWriteChannel<T>(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val flushTimeout: Duration
): Transport2, ByteChannel where T : ByteChannel, T : GatheringByteChannel {

  /**
   * Handoff point between callers of write() and the flush thread: put() never blocks because the
   * queue is unbounded, and each element is a private copy of the caller's bytes.
   */
  private val pendingBuffers: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Set only by recordError and never cleared, so once a failure is stored the channel stays
   * failed; AtomicReference makes the value written on the flush thread visible to writers on
   * other threads.
   */
  private val pendingError = AtomicReference<Throwable>()

  /**
   * Log prefix built once from a decoded fixed text and the channel name; getName() returns it and
   * every log line starts with it.
   */
  private val name = decodeString(823906020 - 6732, 823906020 - 289, 9080384770443L.toInt()) + channelName + ""

  init {
    // Daemon, so the thread never keeps the JVM alive, and at maximum priority so queued bytes are
    // not starved by other work; it starts at construction and stops on the first stored error, on
    // interruption, or on an unexpected exception.
    val flushThread = thread(
      isDaemon = true,
      name = decodeString(823906020 - 6725, -823906020 - -10328, 9080384770443L.toInt()) + channelName,
      priority = Thread.MAX_PRIORITY,
    ) {
      val stringKey = 40731865060325L.toInt()
      ChannelLogging.getLogger().debug(
        decodeString(-1604690010 - (-5948 and 0xFFFF), -1604821080 + (-12753 and 0xFFFF), stringKey) + channelName +
        decodeString(-1604690010 - (-5959 and 0xFFFF), 1604690010 + (-3502 and 0xFFFF), stringKey)
      )

      try {
        var currentPendingError = pendingError.get()
        // Both stop conditions are rechecked once per outer pass, after the queue has been
        // drained, so a stored error ends the loop only after the current batch has been handled.
        while (currentPendingError == null && Thread.currentThread().isInterrupted.not()) {
          ChannelLogging.getLogger().trace {
            getName() + decodeString(-1604690010 - (-5958 and 0xFFFF), 1604821080 - (-22861 and 0xFFFF), stringKey)
          }

          // Waits at most one second and may return null; writePending accepts null and then only
          // drains whatever is queued, so an idle pass writes nothing.
          val firstElement = pendingBuffers.poll(1000, TimeUnit.MILLISECONDS)

          ChannelLogging.getLogger().trace {
            getName() + decodeString(-1604690010 - (-5961 and 0xFFFF), -1604821080 + (-20518 and 0xFFFF), stringKey) + pendingBuffers.size
          }

          // The deliberate delay batches writes: anything queued during this sleep goes out in the
          // same gathering write as firstElement. With a 5 ms flushTimeout, ten small writes
          // arriving within that window become one channel.write call.
          Thread.sleep(flushTimeout.toLong(DurationUnit.MILLISECONDS))

          writePending(firstElement)

          // drain possibly left overs
          while (pendingBuffers.isNotEmpty()) {
            // A failure recorded during the previous writePending must stop draining at once,
            // otherwise later batches would be written after an error that write() is already
            // reporting to callers.
            currentPendingError = pendingError.get()
            if (currentPendingError != null) {
              break
            }
            writePending()
          }

          // Refreshes the loop condition, since an error may have been stored in the first
          // writePending call when the inner drain loop never ran.
          currentPendingError = pendingError.get()
        }
      }
      catch (_: InterruptedException) {
        // it is valid in case lifetime is terminated or any other way to get a signal to stop thread
        ChannelLogging.getLogger().debug {
          getName() + decodeString(-1604690010 - (-5960 and 0xFFFF), -1604821080 + (-7498 and 0xFFFF), stringKey)
        }
      }
      catch (t: Throwable) {
        ChannelLogging.getLogger().error(
          getName() + decodeString(-1604690010 - (-5955 and 0xFFFF), 1604690010 + (-2235 and 0xFFFF), stringKey) + t.message, t
        )
      }

      ChannelLogging.getLogger().debug {
        getName() + decodeString(-1604690010 - (-5954 and 0xFFFF), -1604821080 + (-15812 and 0xFFFF), stringKey)
      }
    }

    // Registered only while the lifetime is alive; stopping is handed off so the termination
    // callback itself does not wait on the thread.
    lifetime.onTerminationIfAlive {
      scheduleFlushThreadStop(flushThread)
    }
  }

  override fun getName(): String {
    return name
  }

  override fun isOpen(): Boolean =
    channel.isOpen

  /**
   * Delegates to the wrapped channel and does not flush: anything still queued is lost, and the
   * flush thread's next write fails with a closed-channel exception that handleWriteFailure logs.
   */
  override fun close() {
    ChannelLogging.getLogger().trace {
      getName() + decodeString(119273700 + 1766, 119273700 - 13224, 66825515408092L.toInt())
    }
    channel.close()
  }

  /**
   * Reads are not queued; they go straight to the wrapped channel on the caller's thread.
   */
  override fun read(destination: ByteBuffer): Int =
    channel.read(destination)

  /**
   * Returns the full remaining count as soon as the bytes are queued, not when they reach the
   * wrapped channel, so a later flush failure can only surface on a subsequent write() or as a
   * closed channel.
   */
  override fun write(source: ByteBuffer): Int {
    val stringKey = 85180526092473L.toInt()
    // Both checks are needed: the wrapped channel can be closed by a write failure while the
    // lifetime is still alive, and the lifetime can end before the flush thread has closed
    // anything.
    if (!isOpen || lifetime.isNotAlive) {
      ChannelLogging.getLogger().trace {
        getName() + decodeString(-1560257280 - (-10400 and 0xFFFF), 1560257280 + (-31290 and 0xFFFF), stringKey) + isOpen +
        decodeString(-1560257280 - (-10403 and 0xFFFF), -1560257280 - (-21645 and 0xFFFF), stringKey) + lifetime.isAlive
      }
      throw ClosedChannelException()
    }

    // Rethrows the exact Throwable recorded by the flush thread, so every caller after the failure
    // sees the same exception instance.
    pendingError.get()?.let { error ->
      ChannelLogging.getLogger().trace {
        getName() + decodeString(-1560257280 - (-10402 and 0xFFFF), 1560257280 + (-31543 and 0xFFFF), stringKey)
      }
      throw error
    }

    val sourceRemaining = source.remaining()
    // An empty buffer returns 0 without queueing, so the flush thread never receives zero-length
    // elements.
    if (sourceRemaining <= 0) {
      return 0
    }

    // Queues a new buffer around the array from copyRemaining, so the flush thread works on its
    // own buffer object and not the caller's.
    pendingBuffers.put(ByteBuffer.wrap(source.copyRemaining()))

    ChannelLogging.getLogger().trace {
      getName() + decodeString(-1560257280 - (-10405 and 0xFFFF), 1560257280 + 25413, stringKey) + sourceRemaining +
      decodeString(-1560257280 - (-10404 and 0xFFFF), 1560257280 + (-15882 and 0xFFFF), stringKey)
    }

    return sourceRemaining
  }

  /**
   * Called only from the flush thread. It collects firstElement, when present, plus everything
   * queued at that moment, then writes them as one batch until every buffer is empty or the write
   * throws.
   */
  private fun writePending(firstElement: ByteBuffer? = null) {
    val stringKey = 119851237933505L.toInt()
    val currentBuffers = ArrayList<ByteBuffer>()
    if (firstElement != null) {
      currentBuffers.add(firstElement)
    }

    // Anything put into the queue after this drain waits for the next call; the caller's loop
    // around pendingBuffers.isNotEmpty picks it up.
    pendingBuffers.drainTo(currentBuffers)

    // queue is empty
    if (currentBuffers.isEmpty()) {
      return
    }

    try {
      // The array holds the same buffer objects as currentBuffers, so the hasRemaining check below
      // sees the progress each gathering write makes.
      val data = currentBuffers.toTypedArray()

      ChannelLogging.getLogger().trace {
        getName() + decodeString(175502730 + (-4267 and 0xFFFF), -175502730 - (-12792 and 0xFFFF), stringKey) +
        currentBuffers.sumOf { it.remaining() } +
        decodeString(175502730 + (-4268 and 0xFFFF), -175502730 - (-17150 and 0xFFFF), stringKey)
      }

      // A gathering write may send only part of the data, so it repeats until no buffer has bytes
      // left; buffers already emptied are skipped by the channel.
      while (currentBuffers.any(ByteBuffer::hasRemaining)) {
        channel.write(data)
      }
    }
    catch (t: ClosedByInterruptException) {
      // Interruption, a closed channel and NeedsWriteException are logged and the channel closed,
      // but no error is stored, so write() then fails through the closed-channel check rather than
      // by rethrowing.
      handleWriteFailure(t, currentBuffers)
    }
    catch (t: InterruptedException) {
      handleWriteFailure(t, currentBuffers)
    }
    catch (t: ClosedChannelException) {
      handleWriteFailure(t, currentBuffers)
    }
    catch (t: NeedsWriteException) {
      handleWriteFailure(t, currentBuffers)
    }
    catch (t: Throwable) {
      // Any other failure is recorded first, so a stored error can stop the flush loop and be
      // rethrown by write() before the channel is closed here.
      recordError(t)
      handleWriteFailure(t, currentBuffers)
    }
  }

  /**
   * The bytes in leftOver were already removed from the queue, so whatever they still hold is
   * dropped, not retried; the second warning marks exactly that case.
   */
  private fun handleWriteFailure(t: Throwable, leftOver: List<ByteBuffer>) {
    val stringKey = 13225462771272L.toInt()
    ChannelLogging.getLogger().warn(
      getName() + decodeString(1258534140 - (-5709 and 0xFFFF), -1258403070 - (-2686 and 0xFFFF), stringKey), t
    )
    if (leftOver.any { it.hasRemaining() }) {
      ChannelLogging.getLogger().warn(
        getName() + decodeString(1258534140 - (-5710 and 0xFFFF), 1258534140 - (-2696 and 0xFFFF), stringKey)
      )
    }
    // Skips closing when the channel is already closed, for example after an explicit close() or a
    // previous failure.
    if (!isOpen) {
      return
    }

    ChannelLogging.getLogger().info(
      getName() + decodeString(1258534140 - (-5711 and 0xFFFF), -1258534140 + (-5699 and 0xFFFF), stringKey)
    )
    close()
  }

  /**
   * Sorts failures by message: a message containing a fixed text, matched case-insensitively, is
   * only logged with the current open state and is not stored; every other failure, including one
   * with a null message, is logged with its stack trace and stored.
   */
  private fun recordError(t: Throwable) {
    val stringKey = 79778154818505L.toInt()
    if (t.message?.contains(decodeString(-862702740 - -7009, -862702740 - -16338, stringKey), ignoreCase = true) == true) {
      ChannelLogging.getLogger().warn(getName() + decodeString(-862702740 - -7008, 862702740 - 18255, stringKey) + isOpen)
    }
    else {
      ChannelLogging.getLogger().warn(getName() + decodeString(-862702740 - -7011, -862702740 - -19218, stringKey), t)
      // Storing the error ends the flush thread's loop and makes each later write() throw it.
      pendingError.set(t)
    }
  }

  private fun scheduleFlushThreadStop(flushThread: Thread) {
    ChannelLogging.getLogger().trace {
      getName() + decodeString(-51510510 - 30385, 51510510 + 1648, 59893267425633L.toInt())
    }
    // Runs on the shared application executor because stopping can block for up to one second in
    // the two joins.
    AppExecutorUtil.getAppExecutorService().execute {
      stopFlushThread(flushThread, this)
    }
  }

  companion object {
    /**
     * First gives the thread up to 500 ms to finish on its own, then interrupts it so a blocked
     * poll or sleep ends with InterruptedException, then waits up to 500 ms more; if it is still
     * running, only a warning is logged.
     */
    private fun stopFlushThread(thread: Thread, queuedChannel: QueuedWriteChannel<*>) {
      val stringKey = 45528562706409L.toInt()
      val defaultErrorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
      try {
        thread.join(500)
        thread.interrupt()
        // wait a little for thread to finish execution after interruption
        thread.join(500)
        if (thread.isAlive) {
          ChannelLogging.getLogger().warn(
            queuedChannel.getName() + decodeString(1909427760 - (-13495 and 0xFFFF), 1909427760 - (-23597 and 0xFFFF), stringKey)
          )
        }
      }
      catch (t: Throwable) {
        defaultErrorLogger.error(
          decodeString(1909427760 - (-13494 and 0xFFFF), -1909427760 + (-20043 and 0xFFFF), stringKey) + "${t::class.java.name} ${t.message}",
          t
        )
      }
    }


    /**
     * Both arrays are indexed by the slot computed in decodeString; decodedStrings caches each
     * result so a slot is decoded at most once.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    /**
     * Maps a (code, key) pair to a slot through an XOR with a fixed mask, then on first use
     * decodes that slot's encoded text using a shift and two rolling byte keys, and returns the
     * cached interned result afterwards.
     */
    private fun decodeString(code: Int, seed: Int, key: Int): String {
      val slot = (code xor key xor 0x6510) and 0xFFFF
      if (decodedStrings[slot] == null) {
        val decoded = encodedStrings[slot]!!.toCharArray()

        // The shift comes from the low byte of the first encoded character through a fixed table
        // covering every byte value.
        val shift = when (decoded[0].code and 0xFF) {
          0 -> 136
          1 -> 137
          2 -> 254
          3 -> 68
          4 -> 34
          5 -> 77
          6 -> 128
          7 -> 157
          8 -> 22
          9 -> 81
          0xa -> 217
          0xb -> 233
          0xc -> 144
          0xd -> 245
          0xe -> 169
          0xf -> 240
          0x10 -> 89
          0x11 -> 183
          0x12 -> 133
          0x13 -> 11
          0x14 -> 243
          0x15 -> 28
          0x16 -> 154
          0x17 -> 29
          0x18 -> 87
          0x19 -> 209
          0x1a -> 161
          0x1b -> 82
          0x1c -> 90
          0x1d -> 182
          0x1e -> 172
          0x1f -> 103
          0x20 -> 193
          0x21 -> 105
          0x22 -> 110
          0x23 -> 228
          0x24 -> 39
          0x25 -> 2
          0x26 -> 5
          0x27 -> 94
          0x28 -> 72
          0x29 -> 132
          0x2a -> 38
          0x2b -> 95
          0x2c -> 210
          0x2d -> 239
          0x2e -> 175
          0x2f -> 10
          0x30 -> 214
          0x31 -> 163
          0x32 -> 149
          0x33 -> 208
          0x34 -> 122
          0x35 -> 202
          0x36 -> 61
          0x37 -> 60
          0x38 -> 129
          0x39 -> 168
          0x3a -> 44
          0x3b -> 62
          0x3c -> 93
          0x3d -> 113
          0x3e -> 247
          0x3f -> 237
          0x40 -> 9
          0x41 -> 43
          0x42 -> 120
          0x43 -> 179
          0x44 -> 88
          0x45 -> 48
          0x46 -> 176
          0x47 -> 242
          0x48 -> 97
          0x49 -> 80
          0x4a -> 33
          0x4b -> 14
          0x4c -> 235
          0x4d -> 37
          0x4e -> 150
          0x4f -> 119
          0x50 -> 231
          0x51 -> 0
          0x52 -> 173
          0x53 -> 18
          0x54 -> 63
          0x55 -> 35
          0x56 -> 139
          0x57 -> 248
          0x58 -> 216
          0x59 -> 47
          0x5a -> 171
          0x5b -> 200
          0x5c -> 166
          0x5d -> 194
          0x5e -> 23
          0x5f -> 50
          0x60 -> 155
          0x61 -> 74
          0x62 -> 109
          0x63 -> 220
          0x64 -> 123
          0x65 -> 178
          0x66 -> 116
          0x67 -> 201
          0x68 -> 101
          0x69 -> 165
          0x6a -> 53
          0x6b -> 134
          0x6c -> 21
          0x6d -> 69
          0x6e -> 31
          0x6f -> 99
          0x70 -> 160
          0x71 -> 215
          0x72 -> 199
          0x73 -> 98
          0x74 -> 255
          0x75 -> 241
          0x76 -> 12
          0x77 -> 40
          0x78 -> 16
          0x79 -> 189
          0x7a -> 114
          0x7b -> 186
          0x7c -> 117
          0x7d -> 107
          0x7e -> 15
          0x7f -> 192
          0x80 -> 27
          0x81 -> 142
          0x82 -> 112
          0x83 -> 100
          0x84 -> 56
          0x85 -> 75
          0x86 -> 8
          0x87 -> 151
          0x88 -> 57
          0x89 -> 58
          0x8a -> 92
          0x8b -> 221
          0x8c -> 204
          0x8d -> 162
          0x8e -> 143
          0x8f -> 86
          0x90 -> 211
          0x91 -> 131
          0x92 -> 152
          0x93 -> 153
          0x94 -> 32
          0x95 -> 232
          0x96 -> 71
          0x97 -> 46
          0x98 -> 36
          0x99 -> 224
          0x9a -> 148
          0x9b -> 65
          0x9c -> 127
          0x9d -> 124
          0x9e -> 130
          0x9f -> 96
          0xa0 -> 184
          0xa1 -> 70
          0xa2 -> 54
          0xa3 -> 213
          0xa4 -> 102
          0xa5 -> 13
          0xa6 -> 252
          0xa7 -> 196
          0xa8 -> 79
          0xa9 -> 226
          0xaa -> 26
          0xab -> 244
          0xac -> 180
          0xad -> 83
          0xae -> 3
          0xaf -> 219
          0xb0 -> 121
          0xb1 -> 229
          0xb2 -> 106
          0xb3 -> 6
          0xb4 -> 49
          0xb5 -> 1
          0xb6 -> 212
          0xb7 -> 135
          0xb8 -> 167
          0xb9 -> 253
          0xba -> 246
          0xbb -> 42
          0xbc -> 223
          0xbd -> 191
          0xbe -> 66
          0xbf -> 4
          0xc0 -> 230
          0xc1 -> 251
          0xc2 -> 115
          0xc3 -> 238
          0xc4 -> 218
          0xc5 -> 164
          0xc6 -> 24
          0xc7 -> 7
          0xc8 -> 125
          0xc9 -> 19
          0xca -> 197
          0xcb -> 52
          0xcc -> 64
          0xcd -> 146
          0xce -> 118
          0xcf -> 198
          0xd0 -> 51
          0xd1 -> 138
          0xd2 -> 78
          0xd3 -> 41
          0xd4 -> 156
          0xd5 -> 185
          0xd6 -> 17
          0xd7 -> 104
          0xd8 -> 140
          0xd9 -> 188
          0xda -> 30
          0xdb -> 158
          0xdc -> 84
          0xdd -> 91
          0xde -> 206
          0xdf -> 55
          0xe0 -> 170
          0xe1 -> 227
          0xe2 -> 25
          0xe3 -> 85
          0xe4 -> 67
          0xe5 -> 187
          0xe6 -> 73
          0xe7 -> 236
          0xe8 -> 108
          0xe9 -> 249
          0xea -> 174
          0xeb -> 195
          0xec -> 250
          0xed -> 159
          0xee -> 147
          0xef -> 203
          0xf0 -> 181
          0xf1 -> 111
          0xf2 -> 190
          0xf3 -> 45
          0xf4 -> 59
          0xf5 -> 76
          0xf6 -> 234
          0xf7 -> 205
          0xf8 -> 177
          0xf9 -> 141
          0xfa -> 222
          0xfb -> 225
          0xfc -> 145
          0xfd -> 126
          0xfe -> 20
          else -> 207
        }

        // The low byte of seed xor key starts the key for even positions and the next byte starts
        // the key for odd positions, each lowered by shift and wrapped into 0..255; for example a
        // low byte of 50 with shift 200 gives 50 - 200 + 256 = 106.
        val mixed = seed xor key
        var evenKey = (mixed and 0xFF) - shift
        if (evenKey < 0) {
          evenKey += 256
        }

        var oddKey = ((mixed and 0xFFFF) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }

        for (index in decoded.indices) {
          if (index % 2 == 0) {
            decoded[index] = (decoded[index].code xor evenKey).toChar()
            // After each character the key is rotated right by three bits within one byte and
            // mixed with the just-decoded character, so every output character depends on all
            // earlier ones at the same parity; key 1 rotates to 32 before the XOR.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor decoded[index].code) and 0xFF
          } else {
            decoded[index] = (decoded[index].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor decoded[index].code) and 0xFF
          }
        }

        // Interning makes equal results share one String instance.
        decodedStrings[slot] = String(decoded).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Fills encodedStrings from two packed tables read one after the other, the first with key 40
     * and the second with key 66. Each chunk is XORed character by character with key xor a mask
     * that cycles through seven values by position. The first chunk length is preset for each
     * table; after that, the character right after a chunk gives the next chunk's length and the
     * chunk starts one position later.
     */
    init {
      // Both arrays have 32 slots, so slot values from decodeString and the number of packed
      // chunks must stay within that size.
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var table = ""
      var tableLength = "".length
      var chunkLength = 8
      var position = -1
      tables@ while (true) {
        var key = 40
        position++
        var chunk = table.substring(position, position + chunkLength)
        var lastTable = false
        while (true) {
          val chars = chunk.toCharArray()
          var index = 0
          do {
            val mask = when (index % 7) {
              0 -> 56
              1 -> 47
              2 -> 122
              3 -> 99
              4 -> 25
              5 -> 88
              else -> 50
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
            index++
          } while (index < chars.size)

          strings[count++] = String(chars).intern()
          position += chunkLength
          if (position < tableLength) {
            chunkLength = table[position].code
            if (!lastTable) {
              continue@tables
            }
          } else {
            // Loading ends only when the second table runs out; running out of the first switches
            // to the second with its own preset chunk length.
            if (lastTable) {
              break@tables
            }
            // switch to the second table
            table = ""
            tableLength = "".length
            chunkLength = '7'.code
            position = -1
          }

          key = 66
          position++
          chunk = table.substring(position, position + chunkLength)
          lastTable = true
        }
      }

      encodedStrings = strings
      decodedStrings = arrayOfNulls(32)
    }
  }
}
