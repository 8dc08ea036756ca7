/*
 * Decouples writers from a byte channel. `write` copies each buffer into a queue and returns at
 * once, while a daemon thread started in the constructor waits `flushInterval` so more data can
 * gather, then pushes everything queued through gathering writes. Reads, `isOpen` and `close` go
 * straight to the wrapped channel. The two sides share the pending queue and the error reference:
 * a failure stored by the flush thread makes later writes throw it and ends the loop, and a failed
 * flush closes the channel so later writes throw `ClosedChannelException`. When the lifetime ends,
 * the worker is joined and interrupted on the application executor.
 */
package com.jetbrains.rd.platform.codeWithMe.queued

import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.codeWithMe.net.channel.Connection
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
 * `T` must be both a `ByteChannel` and a `GatheringByteChannel` so that `flush` can hand a whole
 * batch to a single `write(Array)` call.
 */
class QueuedChannel<T>(
  private val lifetime: Lifetime,
  private val label: String,
  private val channel: T,
  private val flushInterval: Duration
) : Connection, ByteChannel
  where T : ByteChannel, T : GatheringByteChannel {

  // Copies of written bytes wait here in write order until the flush thread drains them.
  private val pending: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  // Holds the first non-ignorable flush failure; once set, `write` rethrows it and `runFlushLoop`
  // stops.
  private val error = AtomicReference<Throwable>()

  // Every log line below starts with this name, so it needs `label` and is built before the worker
  // thread starts.
  override val name: String = decryptString(1834455720 + 22135, 1834455720 + 6204, 30388728092305L.toInt()) + label

  init {
    // `pending`, `error` and `name` are declared above this block, so they are initialized before
    // the worker can touch them.
    val worker = thread(
      name = decryptString(1834455720 + 22128, -1834455720 - 20255, 30388728092305L.toInt()) + label,
      isDaemon = true,
      priority = Thread.MAX_PRIORITY
    ) {
      runFlushLoop()
    }
    // Shutdown of the worker is queued on another thread, so lifetime termination is not blocked
    // by the joins.
    lifetime.onTerminationIfAlive { terminateThread(worker) }
  }

  override fun isOpen(): Boolean {
    return channel.isOpen
  }

  override fun close() {
    val logger = ChannelLog.logger()
    if (logger.isTraceEnabled) {
      logger.trace(name + decryptString(-679729020 - 25446, 679729020 + 42655, 5428158921365L.toInt()))
    }
    channel.close()
  }

  override fun read(dst: ByteBuffer): Int {
    return channel.read(dst)
  }

  override fun write(src: ByteBuffer): Int {
    val key = 63957741916476L.toInt()
    // Closed channel or dead lifetime is checked first, so a write after shutdown fails even if
    // nothing was ever queued.
    if (!isOpen() || lifetime.isNotAlive) {
      ChannelLog.logger().also {
        if (it.isTraceEnabled) it.trace(name + decryptString(1383968130 - 48842, -1383968130 + 45551, key) + isOpen() + decryptString(1383968130 - 48839, 1383968130 - 46967, key) + lifetime.isAlive)
      }
      throw ClosedChannelException()
    }
    error.get()?.let {
      ChannelLog.logger().also { logger ->
        if (logger.isTraceEnabled) logger.trace(name + decryptString(1383968130 - 48840, -1383837060 - 55242, key))
      }
      throw it
    }
    // For example, 10 remaining bytes queue a 10-byte copy and return 10; an empty buffer returns
    // 0 and queues nothing.
    val total = src.remaining()
    if (total <= 0) return 0
    // The bytes are copied so the caller may reuse `src` as soon as this returns.
    val encoded = src.copyRemaining()
    // The queue is created without a capacity, so `put` does not wait for the flush thread.
    pending.put(ByteBuffer.wrap(encoded))
    return ChannelLog.logger().also {
      if (it.isTraceEnabled) it.trace(name + decryptString(1383968130 - 48837, 1383968130 - 62462, key) + total + decryptString(1383968130 - 48838, 1383968130 - 56562, key))
    }.let { total }
  }

  // `e` is the buffer already taken by `poll` in `runFlushLoop`; it goes first so the write order
  // is kept ahead of the drained rest.
  private fun flush(e: ByteBuffer? = null) {
    val key = 124278595798410L.toInt()
    val list = arrayListOf<ByteBuffer>()
    if (e != null) {
      list.add(e)
    }
    pending.drainTo(list)
    // A `poll` that timed out with an empty queue ends here without touching the channel.
    if (list.isEmpty()) return

    try {
      // The array holds the same buffer objects as `list`, so positions advanced by the channel
      // are seen by the `hasRemaining` check.
      val buffers = list.toTypedArray()
      ChannelLog.logger().also {
        if (it.isTraceEnabled) it.trace(name + decryptString(-577887630 + 22423, 577887630 - 1606, key) + list.sumOf { buffer -> buffer.remaining() } + decryptString(-577887630 + 22422, -577887630 + 1089, key))
      }
      // a gathering write may consume only part of the buffers
      while (list.any { it.hasRemaining() }) {
        // Each pass writes from wherever the previous pass stopped, looping until every buffer is
        // empty.
        channel.write(buffers)
      }
    } catch (t: ClosedByInterruptException) {
      handleWriteFailure(t, list)
    } catch (t: InterruptedException) {
      handleWriteFailure(t, list)
    } catch (t: ClosedChannelException) {
      handleWriteFailure(t, list)
    } catch (t: NeedsWriteException) {
      handleWriteFailure(t, list)
    } catch (t: Throwable) {
      // Only failures outside the closing, interrupt and needs-write cases above are recorded, so
      // only they can stop later writes through `error`.
      recordFailure(t)
      handleWriteFailure(t, list)
    }
  }

  // Logs at trace level and runs `joinThread` on the shared application executor.
  private fun scheduleShutdown(t: Thread) {
    ChannelLog.logger().also {
      if (it.isTraceEnabled) it.trace(name + decryptString(1416604560 + 51283, 1416604560 + 50023, 3785282833534L.toInt()))
    }
    AppExecutorUtil.getAppExecutorService().execute { joinThread(t) }
  }

  private fun terminateThread(t: Thread) = scheduleShutdown(t)

  private fun joinThread(thread: Thread) {
    val key = 32325656399235L.toInt()
    val logger = RdDefaultErrorLoggerHolder.defaultErrorLogger
    try {
      // The worker gets 500 ms to finish, is then interrupted, and gets another 500 ms; if it is
      // still alive after that, only a warning is logged.
      thread.join(500)
      thread.interrupt()
      thread.join(500)
      if (thread.isAlive) {
        ChannelLog.logger().warn(name + decryptString(1732483260 + 55636, -1732483260 - 39500, key))
      }
    } catch (t: Throwable) {
      logger.error(decryptString(1732483260 + 55637, -1732483260 - 45803, key) + (t.javaClass.name + " " + t.message), t)
    }
  }

  // Bytes left in `buffers` are not re-queued; their loss is only logged before the channel is
  // closed.
  private fun handleWriteFailure(t: Throwable, buffers: List<ByteBuffer>) {
    val key = 25379067394068L.toInt()
    ChannelLog.logger().warn(name + decryptString(105642420 - 12844, -105642420 + 23096, key), t)

    val anyRemaining = buffers.any { it.hasRemaining() }
    if (anyRemaining) {
      ChannelLog.logger().warn(name + decryptString(105642420 - 12841, -105642420 + 5590, key))
    }

    // Closing only when still open avoids a second close and its trace log after the channel was
    // already shut.
    if (!isOpen()) return

    ChannelLog.logger().info(name + decryptString(105642420 - 12842, -105642420 + 8127, key))
    close()
  }

  private fun recordFailure(t: Throwable) {
    val key = 84715386165201L.toInt()
    // A failure whose message contains the decoded text, in any letter case, counts as ignorable;
    // a null message never matches.
    val ignorable = t.message?.contains(decryptString(1451207040 + 16072, 1451207040 - 8348, key), ignoreCase = true) == true

    // matching failures are only logged and do not fail further writes
    if (ignorable) {
      ChannelLog.logger().warn(name + decryptString(1451207040 + 16073, 1451207040 - 4392, key) + isOpen())
      return
    }

    ChannelLog.logger().warn(name + decryptString(1451207040 + 16074, 1451207040 - 8717, key), t)
    // Storing the failure both ends `runFlushLoop` after the current batch and makes every later
    // `write` throw this throwable.
    error.set(t)
  }

  // Runs on the worker thread until an error is stored, the thread is interrupted, or an
  // unexpected throwable escapes.
  private fun runFlushLoop() {
    val key = 49591389568581L.toInt()
    ChannelLog.logger().debug(decryptString(1697094360 + 59143, -1697225430 + 54466, key) + label + decryptString(1697094360 + 59128, 1697225430 - 62039, key))
    try {
      var e: Throwable? = error.get()
      while (e == null && !Thread.currentThread().isInterrupted) {
        ChannelLog.logger().also { if (it.isTraceEnabled) it.trace(name + decryptString(1697094360 + 59129, 1697094360 + 62396, key)) }
        // Waits at most one second for data, so the loop rechecks `error` and the interrupt flag
        // at least that often even when idle.
        val first = pending.poll(1000, TimeUnit.MILLISECONDS)
        ChannelLog.logger().also { if (it.isTraceEnabled) it.trace(name + decryptString(1697094360 + 59130, -1697094360 - 64833, key) + pending.size) }
        // Sleeping after the first buffer arrives lets further writes join the same gathering
        // write.
        Thread.sleep(flushInterval.toLong(DurationUnit.MILLISECONDS))
        flush(first)
        // Keeps draining batches that arrived during the previous write, but stops as soon as a
        // failure has been stored.
        while (pending.isNotEmpty() && error.get() == null) {
          flush()
        }
        e = error.get()
      }
    } catch (t: InterruptedException) {
      ChannelLog.logger().also {
        if (it.isDebugEnabled) it.debug(name + decryptString(1697094360 + 59131, -1697094360 - 62214, key), null)
      }
    } catch (t: Throwable) {
      ChannelLog.logger().error(name + decryptString(1697094360 + 59132, -1697225430 + 55103, key) + t.message, t)
    }
    ChannelLog.logger().also {
      if (it.isDebugEnabled) it.debug(name + decryptString(1697094360 + 59133, 1697225430 - 44070, key), null)
    }
  }

  // --- String decoding helpers ---
  companion object {
    /**
     * Caches decoded results by table index, so each entry is decoded once.
     */
    private val internCache = kotlin.arrayOfNulls<String?>(32)

    // encoded strings, unpacked from the packed data below
    private val stringTable: Array<String?>

    // per-position mask used while unpacking the string table
    private val chunkSalt = intArrayOf(113, 63, 13, 92, 103, 29, 22)

    /**
     * Unpacks the string table: reads `chunkLength` characters after `pos`, unmasks them, stores
     * the result, then takes the next character as the following chunk's length.
     */
    init {
      val table = arrayOfNulls<String>(32)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 8
      var pos = -1
      var mask = 25
      var secondPart = false
      // each chunk is preceded by a character holding its length
      while (length > 0) {
        pos++
        val chars = data.substring(pos, pos + chunkLength).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with `mask` XOR a salt picked by position modulo 7; for
          // example, `mask` 25 and position 0 give 25 xor 113 = 104.
          chars[j] = (chars[j].code xor (mask xor chunkSalt[j % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        pos += chunkLength
        // A remaining character means another chunk follows in the same data.
        if (pos < length) {
          chunkLength = data[pos].code
          continue
        }
        // After the first data is used up, the loop switches once to the second data with a first
        // chunk length of 55 and a mask of 71, then stops.
        if (secondPart) break
        data = ""
        length = data.length
        chunkLength = 55
        pos = -1
        mask = 71
        secondPart = true
      }
      stringTable = table
    }

    /**
     * `indexPart` selects the table entry and `maskPart` seeds the two rolling bytes; `key` is
     * XORed into both, so callers pass matching triples.
     */
    private fun decryptString(indexPart: Int, maskPart: Int, key: Int): String {
      val mix = 0x3f8d
      // The index is cut to 16 bits, but only 32 slots exist; any index beyond them finds neither
      // a cache entry nor a table entry and returns an empty string.
      val index = ((indexPart xor key) xor mix) and 0xffff
      internCache.getOrNull(index)?.let { return it }

      val chars = (stringTable.getOrNull(index) ?: return "").toCharArray()
      val siteValue = keys[chars[0].code and 0xff]
      val seed = maskPart xor key
      // The low and high bytes of the seed each lose `siteValue` modulo 256; for example, 5 − 20 =
      // −15 becomes 241.
      var lo = (seed and 0xff) - siteValue
      if (lo < 0) lo += 256
      var hi = ((seed and 0xffff) ushr 8) - siteValue
      if (hi < 0) hi += 256

      // Even positions use the low rolling byte and odd positions the high one.
      for (i in chars.indices) {
        val ch = chars[i]
        if (i % 2 == 0) {
          chars[i] = (ch.code xor lo).toChar()
          // Each rolling byte is rotated right by 3 within 8 bits, then mixed with the decoded
          // character; for example, 241 rotates to 62 before the XOR.
          lo = (((lo ushr 3) or (lo shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (ch.code xor hi).toChar()
          hi = (((hi ushr 3) or (hi shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      internCache[index] = result
      return result
    }

    // key byte selected by the first character of an encoded string
    private val keys = intArrayOf(
      246, 88, 122, 5, 212, 192, 101, 180, 61, 103, 6, 184, 198, 208, 223, 241,
      84, 217, 134, 247, 86, 12, 202, 222, 67, 15, 74, 171, 111, 8, 173, 39,
      117, 145, 9, 206, 248, 99, 108, 203, 58, 128, 36, 65, 38, 141, 76, 209,
      34, 72, 126, 239, 194, 49, 1, 254, 168, 238, 129, 27, 220, 115, 70, 68,
      155, 234, 148, 237, 150, 119, 45, 92, 59, 64, 98, 90, 104, 102, 18, 170,
      153, 207, 236, 219, 137, 121, 71, 110, 33, 7, 32, 135, 43, 23, 250, 82,
      244, 226, 97, 144, 251, 14, 136, 252, 230, 151, 133, 146, 118, 30, 235, 221,
      29, 124, 48, 91, 112, 161, 54, 96, 131, 113, 40, 78, 233, 114, 77, 3,
      243, 50, 232, 169, 44, 172, 149, 125, 245, 116, 195, 143, 139, 176, 174, 21,
      199, 105, 215, 17, 100, 229, 140, 211, 22, 60, 188, 63, 53, 157, 0, 152,
      205, 210, 16, 147, 10, 196, 87, 179, 249, 156, 13, 41, 2, 106, 80, 94,
      93, 160, 175, 55, 197, 51, 47, 185, 163, 95, 193, 191, 46, 182, 231, 89,
      162, 216, 42, 73, 138, 120, 28, 130, 37, 56, 81, 19, 57, 255, 79, 75,
      242, 187, 85, 127, 11, 62, 213, 240, 83, 189, 190, 31, 69, 181, 165, 52,
      164, 166, 4, 158, 107, 227, 24, 25, 26, 154, 109, 204, 186, 214, 218, 167,
      183, 35, 123, 159, 142, 132, 178, 177, 225, 201, 200, 224, 228, 66, 20, 253
    )
  }
}
