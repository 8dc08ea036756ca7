/*
 * Wraps a byte channel so each write copies the caller's bytes into a queue and returns at once,
 * while a daemon thread sends the queued buffers to the wrapped channel. The thread waits up to a
 * second for a buffer, sleeps for flushDelay, then sends that buffer together with everything
 * queued since in gathering writes. The failure reference is shared between the two sides: the
 * writer thread sets it when a write error is recorded, which ends its loop, and later write calls
 * rethrow it. When the lifetime terminates, a pooled task gives the thread a short grace period
 * and then interrupts it. Reads and close go straight to the wrapped channel, and log texts come
 * from a lazily decoded table indexed by decryptString.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.platform.split.connection.socket.FrameTransport
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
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
import tlschannel.NeedsWriteException

/**
 * This class buffers all data upon write request and delivers it in a single thread with a small delay.
 */
class BufferedWriteChannel<T>(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val flushDelay: Duration
)
  : FrameTransport, ByteChannel
  where T : ByteChannel, T : GatheringByteChannel
{
  // Holds private copies of written bytes in arrival order; the no-argument LinkedBlockingQueue
  // has capacity Integer.MAX_VALUE, so put in write effectively never waits.
  private val queue: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  // Only the catch-all branch of writeBuffers sets this, through recordFailure; interruption and
  // closing exceptions are never stored here.
  private val failure = AtomicReference<Throwable?>()

  // Built once, so every log line carries the same prefix that includes channelName.
  private val displayName = decryptString(484172580 - 55117, -484172580 + 36396, 13279554738904L.toInt()) + channelName + ""

  init {
    // Priority 10 is Thread.MAX_PRIORITY, and the daemon flag keeps this thread from holding the
    // JVM open.
    val thread = thread(isDaemon = true, name = decryptString(484172580 - 55124, -484172580 + 25897, 13279554738904L.toInt()) + channelName, priority = 10) {
      val key = 76664731239708L.toInt()
      LoggerHolder.log.debug(decryptString(435021330 - 53771, -435021330 + 29841, key) + channelName + decryptString(435021330 - 53770, -435021330 + 42405, key))
      val log = LoggerHolder.log

      try {
        while (true) {
          var f = failure.get()
          if (f != null) {
            break
          }

          if (Thread.currentThread().isInterrupted) {
            break
          }

          if (log.isTraceEnabled) {
            log.trace(name + decryptString(435021330 - 53769, -435021330 + 41359, key))
          }
          // Returns null after 1000 ms with nothing queued; writeBuffers skips the null but still
          // drains whatever arrived during the sleep below.
          val buffer = queue.poll(1000, TimeUnit.MILLISECONDS)
          if (log.isTraceEnabled) {
            log.trace(name + decryptString(435021330 - 53768, -435021330 + 54342, key) + queue.size)
          }

          // The pause lets further writes pile up so they leave in one gathering write; with a 5
          // ms delay, every write arriving within those 5 ms joins the polled buffer.
          Thread.sleep(flushDelay.toLong(DurationUnit.MILLISECONDS))

          writeBuffers(buffer)

          // Picks up writes that arrived while the previous blocking write ran, and stops as soon
          // as a failure has been recorded.
          while (queue.isNotEmpty() && this.failure.get() == null) {
            writeBuffers()
          }
        }
      }
      catch (ignored: InterruptedException) {
        // Reached when poll or sleep is interrupted, which is how scheduleFlush normally stops
        // this thread.
        if (log.isDebugEnabled) {
          log.debug(name + decryptString(435021330 - 53767, 435021330 - 27382, key), null as Throwable?)
        }
      }
      catch (t: Throwable) {
        log.error(name + decryptString(435021330 - 53766, 435021330 - 37449, key) + t.message, t)
      }

      if (log.isDebugEnabled) {
        log.debug(name + decryptString(435021330 - 53765, 435021330 - 56985, key), null as Throwable?)
      }
    }

    // Stopping the thread is deferred to the lifetime's end, so data queued before termination
    // still gets a chance to go out.
    lifetime.onTerminationIfAlive {
      scheduleFlush(thread)
    }
  }

  override val name get() = displayName

  override fun isOpen() = channel.isOpen

  override fun close() {
    val log = LoggerHolder.log
    if (log.isTraceEnabled) {
      log.trace(name + decryptString(2071037070 + 49219, -2071037070 - 36817, 100903890572763L.toInt()))
    }

    channel.close()
  }

  override fun read(dst: ByteBuffer): Int {
    return channel.read(dst)
  }

  // Reports every remaining byte as written although the bytes are only queued; the copy lets the
  // caller reuse src immediately.
  override fun write(src: ByteBuffer): Int {
    val key = 87263535378703L.toInt()
    val remaining = src.remaining()
    val log = LoggerHolder.log

    // Closed or terminated channels are rejected before the failure check, so they surface as
    // ClosedChannelException.
    if (!isOpen() || lifetime.isNotAlive) {
      if (log.isTraceEnabled) {
        log.trace(name + decryptString(1610194950 - 65532, 1610063880 + 57916, key) + isOpen() + decryptString(1610194950 - 65533, -1610194950 + 64295, key) + lifetime.isAlive)
      }

      throw ClosedChannelException()
    }

    val f = failure.get()
    if (f != null) {
      if (log.isTraceEnabled) {
        log.trace(name + decryptString(1610194950 - 65534, 1610194950 - 51561, key))
      }

      throw f
    }

    // Placed after both checks, so even an empty write reports a closed channel or a recorded
    // failure.
    if (remaining <= 0) return 0

    queue.put(ByteBuffer.wrap(src.copyRemaining()))
    if (log.isTraceEnabled) {
      log.trace(name + decryptString(1610194950 - 65527, 1610194950 - 41009, key) + remaining + decryptString(1610194950 - 65528, -1610194950 + 51399, key))
    }

    return remaining
  }

  // blocking call
  private fun writeBuffers(firstElement: ByteBuffer? = null) {
    val list = ArrayList<ByteBuffer>()

    if (firstElement != null) {
      list.add(firstElement)
    }

    queue.drainTo(list)
    if (list.isEmpty()) {
      return
    }

    try {
      val buffers = list.toTypedArray()
      val log = LoggerHolder.log

      if (log.isTraceEnabled) {
        val key = 84503935033939L.toInt()
        log.trace(name + decryptString(-453502200 + 6217, -453502200 + 21435, key) + list.sumOf { bb -> bb.remaining() } + decryptString(-453502200 + 6216, 453502200 - 14234, key))
      }

      // A gathering write may be partial; the same array is passed again because each buffer
      // advances its own position, until all are empty.
      while (list.any { it.hasRemaining() }) {
        channel.write(buffers)
      }
    }
    catch (t: ClosedByInterruptException) {
      handleWriteFailure(t, list)
    }
    catch (t: InterruptedException) {
      handleWriteFailure(t, list)
    }
    catch (t: ClosedChannelException) {
      handleWriteFailure(t, list)
    }
    catch (t: NeedsWriteException) {
      handleWriteFailure(t, list)
    }
    catch (t: Throwable) {
      // Recorded before handling so the writer loop sees the failure and stops after this batch.
      recordFailure(t)
      handleWriteFailure(t, list)
    }
  }

  // Runs on the application executor so the terminating caller does not block: it waits 500 ms for
  // pending data, interrupts, waits another 500 ms, and warns if the thread is still alive.
  private fun scheduleFlush(flushThread: Thread) {
    if (LoggerHolder.log.isTraceEnabled) {
      LoggerHolder.log.trace(name + decryptString(1496557260 - 62961, -1496557260 + 63612, 79803290821063L.toInt()))
    }

    val service = AppExecutorUtil.getAppExecutorService()
    service.execute {
      val key = 22014338100045L.toInt()
      val errorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
      try {
        flushThread.join(500)
        flushThread.interrupt()

        flushThread.join(500)
        if (!flushThread.isAlive) {
          return@execute
        }

        LoggerHolder.log.warn(name + decryptString(1664326860 - 41581, 1664195790 + 59361, key))
      }
      catch (t: Throwable) {
        errorLogger.error(decryptString(1664326860 - 41582, 1664326860 - 52298, key) + t.javaClass.name + " " + t.message, t)
      }
    }
  }

  // The extra warning fires only when some buffer still has unsent bytes; the wrapped channel is
  // closed only while it is open, so repeated failures do not close it twice.
  private fun handleWriteFailure(t: Throwable, buffers: List<ByteBuffer>) {
    val key = 108481938481126L.toInt()
    LoggerHolder.log.warn(name + decryptString(345500520 - 7277, -345500520 + 9476, key), t)

    if (buffers.any { it.hasRemaining() }) {
      LoggerHolder.log.warn(name + decryptString(345500520 - 7280, 345500520 + 2742, key))
    }

    if (!isOpen()) return

    LoggerHolder.log.info(name + decryptString(345500520 - 7279, -345500520 + 9172, key))
    close()
  }

  private fun recordFailure(throwable: Throwable) {
    val key = 2796353715982L.toInt()
    val message = throwable.message

    // Errors whose message contains this stored text, ignoring case, are only logged with the open
    // state and never stored, so the writer loop keeps running.
    if (message != null && message.contains(decryptString(-330034260 + 55914, -330034260 + 47434, key), true)) {
      LoggerHolder.log.warn(name + decryptString(-330034260 + 55915, 330034260 - 55224, key) + isOpen())
      return
    }

    LoggerHolder.log.warn(name + decryptString(-330034260 + 55912, -330034260 + 50243, key), throwable)
    failure.set(throwable)
  }
}

// Per-string starting keys, selected by the first stored character.
private val STRING_KEYS = intArrayOf(
  101, 190, 156, 183, 234, 219, 2, 107, 106, 22,
  21, 134, 93, 203, 236, 168, 104, 75, 125, 113,
  67, 66, 154, 116, 170, 137, 49, 255, 160, 208,
  111, 45, 65, 244, 30, 46, 130, 138, 215, 82,
  231, 132, 252, 44, 150, 228, 124, 118, 194, 222,
  68, 225, 188, 88, 80, 58, 16, 161, 173, 254,
  33, 17, 89, 129, 135, 32, 237, 207, 115, 69,
  31, 246, 48, 143, 60, 18, 166, 78, 201, 64,
  76, 5, 63, 185, 177, 184, 243, 204, 142, 238,
  209, 27, 213, 245, 217, 81, 0, 178, 227, 109,
  216, 91, 197, 74, 193, 205, 174, 83, 7, 229,
  147, 146, 148, 39, 79, 218, 20, 149, 102, 59,
  128, 182, 123, 165, 51, 96, 180, 94, 103, 230,
  139, 158, 212, 127, 36, 100, 206, 87, 195, 133,
  11, 163, 4, 6, 199, 23, 221, 223, 40, 249,
  211, 37, 1, 159, 42, 90, 126, 29, 140, 3,
  250, 97, 117, 108, 189, 61, 72, 9, 85, 153,
  233, 164, 8, 34, 120, 214, 121, 57, 251, 53,
  181, 144, 13, 145, 253, 114, 210, 191, 136, 54,
  98, 73, 240, 105, 62, 232, 175, 41, 187, 38,
  226, 24, 169, 35, 14, 10, 220, 84, 95, 47,
  248, 86, 112, 200, 92, 25, 152, 56, 52, 131,
  26, 70, 28, 198, 71, 176, 141, 19, 241, 202,
  196, 157, 171, 162, 151, 55, 192, 119, 172, 186,
  77, 167, 235, 50, 224, 179, 15, 155, 239, 122,
  242, 43, 110, 12, 247, 99
)

/**
 * Cycled by character position (index % 7) and combined with the per-call key in unpackStrings.
 */
private val CHUNK_MASKS = intArrayOf(45, 26, 93, 4, 77, 72, 44)

/**
 * The second unpack continues at the slot index returned by the first, so both fill one 32-slot
 * table without overlap.
 */
private val ENCODED_STRINGS: Array<String?> = arrayOfNulls<String>(32).also { strings ->
  val count = unpackStrings("", 8, 52, strings, 0)
  unpackStrings("", 55, 79, strings, count)
}

/**
 * Parallel cache of decoded texts, filled on first lookup of each index.
 */
private val DECODED_STRINGS = arrayOfNulls<String>(32)

// Splits a blob of length-prefixed chunks into the table starting at [start]; returns the next free index.
private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
  var count = start
  var offset = 0
  var length = firstLength
  while (true) {
    // The first chunk's length is firstLength; each later chunk's length is the single character
    // stored just before it.
    val chars = blob.substring(offset, offset + length).toCharArray()
    for (index in chars.indices) {
      chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
    }
    target[count++] = String(chars).intern()
    offset += length
    if (offset >= blob.length) return count
    length = blob[offset].code
    offset++
  }
}

// Returns the table entry selected by the arguments, decoding it on first use.
private fun decryptString(selector: Int, seed: Int, key: Int): String {
  // Only the low 16 bits of selector xor key xor the fixed constant select the slot.
  val index = (selector xor key xor 0xffff910c.toInt()) and 0xffff
  if (DECODED_STRINGS[index] == null) {
    val chars = ENCODED_STRINGS[index]!!.toCharArray()
    // The low byte of the first stored character picks the shift applied to both running keys.
    val shift = STRING_KEYS[chars[0].code and 0xff]
    val mixed = seed xor key
    // Even positions start from the low byte of seed xor key and odd positions from its second
    // byte, each wrapped back into 0..255 after the shift.
    var even = (mixed and 0xff) - shift
    if (even < 0) {
      even += 256
    }
    var odd = ((mixed and 0xffff) ushr 8) - shift
    if (odd < 0) {
      odd += 256
    }
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor even).toChar()
        // Rotates the key right by 3 within a byte and mixes in the decoded character: for even =
        // 1 the rotation gives 32, and a decoded 'A' (65) makes the next even key 97.
        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor odd).toChar()
        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Interned and cached, so later calls with the same index return the stored instance without
    // decoding again.
    DECODED_STRINGS[index] = String(chars).intern()
  }
  return DECODED_STRINGS[index]!!
}
