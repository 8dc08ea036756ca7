/*
 * Wraps a byte channel so that each write is copied into an in-memory queue and returns at once,
 * while a daemon thread started in the constructor drains the queue and sends the batched buffers
 * to the wrapped channel through gathering writes. Reads, isOpen and close go straight to the
 * wrapped channel. The flusher thread and write() share the queue and a failure slot: a throwable
 * recorded by the flusher stops its loop and is rethrown by later write() calls. When the lifetime
 * terminates, the flusher is given time to finish on the application executor and is then
 * interrupted. The companion object builds a string table and decodes entries from it, with
 * caching, for log text and the thread name.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.observable.api.NamedChannel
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
 * T must be both a ByteChannel and a GatheringByteChannel so the flusher can hand a whole array of
 * queued buffers to one write call; flushIntervalMs is the pause taken after the first buffer of a
 * batch arrives.
 */
class QueuedByteChannel<T>(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val flushIntervalMs: Duration,
) : NamedChannel, ByteChannel where T : ByteChannel, T : GatheringByteChannel {
  /**
   * Unbounded, so put() in write() never waits for space; each element is a private copy that
   * nothing but the flusher touches once queued.
   */
  private val pending: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Set only by recordFailure and never cleared; once set, the flusher loop exits and write()
   * rethrows it.
   */
  private val failure = AtomicReference<Throwable?>()

  override val name: String = decode(1952418720 - 18643, 1952418720 - 4209, 3459791251319L.toInt()) + channelName

  init {
    val flusherThread = thread(isDaemon = true, name = decode(1952418720 - 18646, -1952418720 + 23128, 3459791251319L.toInt()) + channelName, priority = Thread.MAX_PRIORITY) {
      val seed = 32995374274834L.toInt()
      logger.debug(decode(-1435478640 - 39124, -1435478640 - 35505, seed) + channelName + decode(-1435478640 - 39133, 1435478640 + 42936, seed))
      try {
        while (failure.get() == null && !Thread.currentThread().isInterrupted) {
          logger.trace { name + decode(-1435478640 - 39134, -1435478640 - 32973, seed) }

          // The one-second timeout lets the loop recheck its exit condition while idle; a timeout
          // yields null, which drainAndWrite accepts.
          val first = pending.poll(1000, TimeUnit.MILLISECONDS)
          logger.trace { name + decode(-1435478640 - 39135, -1435478640 - 49341, seed) + pending.size }
          // Sleeping after the first buffer lets later writes pile up, so with a 5 ms interval
          // every write made within those 5 ms goes out in the same gathering write.
          Thread.sleep(flushIntervalMs.toLong(DurationUnit.MILLISECONDS))
          drainAndWrite(first)
          // Keeps draining until the queue is empty so a burst is not held back for another poll
          // cycle.
          while (pending.isNotEmpty() && failure.get() == null) {
            drainAndWrite()
          }
        }
      }
      catch (e: InterruptedException) {
        // An interrupt is how joinFlushThread stops this thread, so it is logged as a normal stop.
        logger.debug { name + decode(-1435478640 - 39136, 1435478640 + 54037, seed) }
      }
      catch (t: Throwable) {
        logger.error(name + decode(-1435478640 - 39129, 1435478640 + 29293, seed) + t.message, t)
      }
      logger.debug { name + decode(-1435478640 - 39130, -1435478640 - 45920, seed) }
    }

    lifetime.onTerminationIfAlive {
      stopFlusherAsync(flusherThread)
    }
  }

  override fun isOpen(): Boolean {
    return channel.isOpen
  }

  /**
   * Only closes the wrapped channel; the flusher keeps running until the lifetime ends, and
   * buffers still queued fail in drainAndWrite with ClosedChannelException.
   */
  override fun close() {
    if (logger.isTraceEnabled) {
      logger.trace(name + decode(-938067990 - 57057, -938199060 + 57392, 131031800413366L.toInt()))
    }
    channel.close()
  }

  override fun read(dst: ByteBuffer): Int {
    return channel.read(dst)
  }

  /**
   * Returns the full remaining count as soon as the bytes are queued, before they reach the
   * wrapped channel, so a later delivery failure only shows up in a following write().
   */
  override fun write(src: ByteBuffer): Int {
    val seed = 19112716017981L.toInt()
    if (!isOpen() || lifetime.isNotAlive) {
      if (logger.isTraceEnabled) {
        logger.trace(name + decode(-111540570 - 33305, 111540570 + 14250, seed) + isOpen() + decode(-111540570 - 33304, -111540570 - 25401, seed) + lifetime.isAlive)
      }
      throw ClosedChannelException()
    }
    failure.get()?.let {
      if (logger.isTraceEnabled) {
        logger.trace(name + decode(-111540570 - 33303, 111540570 + 16546, seed))
      }
      throw it
    }

    val size = src.remaining()
    // An empty source is not queued, so the flusher never receives zero-length buffers.
    if (size <= 0) return 0
    // The copy lets the caller reuse src right after the call returns.
    pending.put(ByteBuffer.wrap(src.copyRemaining()))
    if (logger.isTraceEnabled) {
      logger.trace(name + decode(-111540570 - 33310, -111540570 - 8289, seed) + size + decode(-111540570 - 33309, -111540570 - 27897, seed))
    }
    return size
  }

  /**
   * A buffer already taken by poll() goes first and drainTo appends the rest in queue order, which
   * keeps the byte order of the original write() calls.
   */
  private fun drainAndWrite(firstElement: ByteBuffer? = null) {
    val seed = 19867601704204L.toInt()
    val drain = mutableListOf<ByteBuffer>()
    if (firstElement != null) {
      drain.add(firstElement)
    }
    pending.drainTo(drain)
    if (drain.isEmpty()) {
      return
    }
    try {
      val buffers = drain.toTypedArray()
      logger.trace { name + decode(916965720 + 26467, -916965720 - 34292, seed) + drain.sumOf { it.remaining() } + decode(916965720 + 26466, 916965720 + 41633, seed) }
      // A gathering write may accept fewer bytes than offered, so it repeats until every buffer is
      // empty; buffers of 10, 20 and 30 bytes might go out as 25 bytes and then 35.
      while (true) {
        if (drain.none { it.hasRemaining() }) {
          break
        }
        channel.write(buffers)
      }
    }
    catch (e: ClosedByInterruptException) {
      // Closing and interrupt errors are not recorded, so write() does not rethrow them; only the
      // channel gets closed.
      handleWriteFailure(e, drain)
    }
    catch (e: InterruptedException) {
      handleWriteFailure(e, drain)
    }
    catch (e: ClosedChannelException) {
      handleWriteFailure(e, drain)
    }
    catch (e: NeedsWriteException) {
      handleWriteFailure(e, drain)
    }
    catch (t: Throwable) {
      // Recording first makes later write() calls throw this error and ends the flusher loop after
      // this batch.
      recordFailure(t)
      handleWriteFailure(t, drain)
    }
  }

  /**
   * Joining on the executor keeps the lifetime termination callback from blocking for up to a
   * second.
   */
  private fun stopFlusherAsync(flusherThread: Thread) {
    if (logger.isTraceEnabled) {
      logger.trace(name + decode(-436856310 - 21104, 436856310 + 31925, 3724173533747L.toInt()))
    }
    AppExecutorUtil.getAppExecutorService().execute {
      joinFlushThread(flusherThread)
    }
  }

  /**
   * Warns when some buffers still hold unwritten bytes, which are dropped, and closes the channel
   * only if it is still open.
   */
  private fun handleWriteFailure(t: Throwable, buffers: List<ByteBuffer>) {
    val seed = 71578286563648L.toInt()
    logger.warn(name + decode(1638375000 - 6512, -1638375000 - 15121, seed), t)
    val haveData = buffers.any { it.hasRemaining() }
    if (haveData) {
      logger.warn(name + decode(1638375000 - 6509, -1638375000 - 22448, seed))
    }
    if (!isOpen()) {
      return
    }
    logger.info(name + decode(1638375000 - 6510, 1638375000 + 20483, seed))
    close()
  }

  /**
   * A throwable whose message contains the decoded text, ignoring case, is only logged and not
   * recorded, so writes and flushing go on.
   */
  private fun recordFailure(t: Throwable) {
    val seed = 36768278913772L.toInt()
    if (t.message?.contains(decode(936101940 - 16627, 936101940 + 3750, seed), true) == true) {
      logger.warn(name + decode(936101940 - 16628, 936101940 - 8942, seed) + isOpen())
      return
    }
    logger.warn(name + decode(936101940 - 16625, -936101940 - 13, seed), t)
    failure.set(t)
  }

  /**
   * Waits 500 ms for the thread to exit on its own, interrupts it, waits another 500 ms and warns
   * if it is still alive.
   */
  private fun joinFlushThread(flusherThread: Thread) {
    val seed = 124478090409044L.toInt()
    val errorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
    try {
      flusherThread.join(500)
      flusherThread.interrupt()
      flusherThread.join(500)
      if (flusherThread.isAlive) {
        logger.warn(name + decode(-1348186020 - 32361, -1348186020 - 41954, seed))
      }
    }
    catch (t: Throwable) {
      // Errors while joining go to the rd default error logger rather than the channel logger.
      errorLogger.error(decode(-1348186020 - 32362, 1348186020 + 45031, seed) + "${t.javaClass.name} ${t.message}", t)
    }
  }

  companion object {
    /**
     * Looked up through ChannelLog on every access instead of being stored.
     */
    private val logger: Logger
      get() = ChannelLog.getLogger()

    // Per-position masks applied to each encoded segment
    private val SEGMENT_MASKS = intArrayOf(25, 46, 114, 111, 81, 58, 81)

    // Key offsets selected by the low byte of an entry's first char
    private val DECODE_OFFSETS = intArrayOf(
      177, 138, 36, 74, 103, 207, 79, 142, 50, 34, 81, 192, 117, 27, 57, 204,
      168, 234, 86, 225, 165, 164, 100, 16, 1, 210, 18, 252, 19, 233, 111, 182,
      23, 68, 0, 42, 231, 107, 119, 14, 193, 30, 171, 133, 169, 217, 144, 172,
      190, 58, 135, 196, 166, 130, 219, 116, 46, 71, 199, 251, 153, 186, 163, 53,
      206, 76, 113, 191, 203, 255, 70, 2, 91, 26, 212, 95, 235, 73, 202, 35,
      87, 141, 145, 56, 173, 129, 160, 97, 31, 218, 80, 65, 185, 96, 181, 221,
      194, 55, 102, 78, 121, 7, 245, 32, 140, 143, 149, 155, 21, 174, 115, 123,
      99, 137, 195, 101, 62, 93, 29, 72, 246, 59, 4, 146, 66, 6, 224, 222,
      134, 209, 82, 37, 48, 43, 242, 11, 15, 41, 88, 227, 12, 178, 214, 105,
      211, 92, 248, 90, 125, 89, 22, 69, 205, 175, 47, 151, 170, 44, 220, 167,
      176, 127, 83, 249, 126, 49, 229, 161, 250, 128, 154, 150, 122, 183, 253, 136,
      244, 232, 104, 28, 60, 61, 51, 3, 162, 20, 238, 25, 109, 243, 132, 33,
      112, 114, 118, 156, 239, 187, 75, 247, 198, 24, 147, 98, 213, 179, 45, 148,
      254, 10, 17, 228, 216, 106, 67, 52, 223, 158, 120, 39, 180, 237, 38, 77,
      94, 124, 64, 131, 110, 200, 215, 139, 226, 188, 54, 184, 8, 13, 40, 201,
      157, 230, 152, 85, 236, 240, 5, 197, 108, 63, 84, 189, 9, 208, 241, 159,
    )

    /**
     * encodedStrings is filled once in init; decodedStrings is a same-sized cache that decode
     * fills slot by slot.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(32)
      var count = 0
      // Two blobs, each a run of segments where every following segment is prefixed by its length char
      val blobs = arrayOf("", "")
      val blobKeys = intArrayOf(106, 71)
      // The first segment of each blob has no length prefix, so its length comes from here; every
      // later length is read from the char at the segment boundary.
      val firstLengths = intArrayOf(8, 55)
      for (blobIndex in blobs.indices) {
        val blob = blobs[blobIndex]
        var length = firstLengths[blobIndex]
        var start = 0
        while (true) {
          val chars = blob.substring(start, start + length).toCharArray()
          for (j in chars.indices) {
            // Each char is unmasked with the blob key xored with a mask picked by its position
            // modulo 7.
            chars[j] = (chars[j].code xor (blobKeys[blobIndex] xor SEGMENT_MASKS[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          start += length
          if (start >= blob.length) break
          length = blob[start].code
          start++
        }
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(32)
    }

    // Decodes the table entry selected by id and seed once, then serves it from the cache
    private fun decode(id: Int, salt: Int, seed: Int): String {
      // The low 16 bits of id, seed and the constant xored together index the table, so callers
      // must pass id and seed pairs that land on one of the 32 filled slots.
      val slot = (id xor seed xor 0xffffa5b9.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val offset = DECODE_OFFSETS[chars[0].code and 0xff]
        val mixed = salt xor seed
        // Both keys are a byte of salt xor seed minus the offset, wrapped into 0..255; for
        // instance mixed 0x1234 with offset 50 gives evenKey 52 - 50 = 2 and oddKey 18 - 50 + 256
        // = 224.
        var evenKey = (mixed and 0xff) - offset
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
            // The key is rotated right by 3 within a byte and xored with the char just decoded, so
            // each even-position key depends on the previous even-position result; odd positions
            // work the same way with their own key.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Stored interned so later calls with the same slot return the cached string without
        // decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
