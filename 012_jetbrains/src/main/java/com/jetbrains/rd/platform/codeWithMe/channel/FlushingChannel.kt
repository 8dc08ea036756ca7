/*
 * Wraps a byte channel so that `write` queues a buffer and returns at once, while a daemon thread
 * drains the queue and pushes the queued buffers to the underlying channel in gathering writes.
 * The writer path and the flush thread share two things: the `pending` queue and the `failure`
 * reference. A failure stored by the flush thread makes every later `write` rethrow it. When the
 * lifetime terminates, a task on the application executor joins the flush thread, interrupts it
 * and joins it again; the interrupt makes the thread do one last drain. Write failures are logged
 * and close the channel if it is still open.
 */
package com.jetbrains.rd.platform.codeWithMe.channel

import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.codeWithMe.transport2.ChannelLifecycle
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.getLogger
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
import kotlin.text.contains
import tlschannel.NeedsWriteException

/**
 * The type bound lets `doFlush` hand a whole array of buffers to one gathering write; `timeout` is
 * how many milliseconds each poll waits before the flush loop checks its exit conditions again.
 */
class FlushingChannel<T> private constructor(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val timeout: Long
) : ChannelLifecycle, ByteChannel where T : ByteChannel, T : GatheringByteChannel {

  /**
   * Filled by `write` and emptied only by `doFlush`. A `LinkedBlockingQueue` made with no capacity
   * argument is bounded at `Integer.MAX_VALUE`, so `put` effectively never waits for space.
   */
  private val pending: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Holds a flush error that `recordFailure` chose to keep. While it is non-null the flush loop
   * stops and `write` throws it.
   */
  private val failure = AtomicReference<Throwable>()
  private val threadName = decodeString(-1349234580 + 54779, 1349103510 + 57434, 32338157937980L.toInt()) + channelName

  init {
    val flushThread = thread(
      isDaemon = true,
      name = decodeString(-1349234580 + 54772, -1349234580 + 64634, 32338157937980L.toInt()) + channelName,
      priority = 10
    ) {
      try {
        // A timed-out poll yields null, and `doFlush(null)` still drains whatever arrived
        // meanwhile or returns early if nothing did. The loop exits after the underlying channel
        // closes or a failure is stored.
        while (isOpen && failure.get() == null) {
          doFlush(pending.poll(timeout, TimeUnit.MILLISECONDS))
        }
      }
      catch (ignore: InterruptedException) {
        // interrupted on termination: write out what is still queued
        doFlush()
      }
    }

    // Stopping is deferred to lifetime termination; the stop task itself is handed off by
    // `launchFlusher`.
    lifetime.onTerminationIfAlive {
      launchFlusher(flushThread)
    }
  }

  override fun getName() = threadName

  override fun isOpen() = channel.isOpen
  /**
   * Only the underlying channel is closed; the flush loop sees `isOpen` false at its next check
   * and exits.
   */
  override fun close() {
    val salt = 58570038098754L.toInt()
    val log = LogHolder.logger()
    if (log.isTraceEnabled) {
      log.trace(decodeString(430958160 - 44596, -430958160 + 57629, salt) + channelName +
                decodeString(430958160 - 44595, -430958160 + 56591, salt))
    }
    channel.close()
  }

  override fun read(dst: ByteBuffer) = channel.read(dst)

  /**
   * Returns the byte count as soon as the data is queued, before any of it reaches the channel.
   * For example, a `src` with position 10 and limit 30 queues 20 bytes and returns 20.
   */
  override fun write(src: ByteBuffer): Int {
    val salt = 53832533805347L.toInt()
    // A closed channel or a terminated lifetime is reported as `ClosedChannelException`, whether
    // or not a failure was stored.
    if (!isOpen || lifetime.isNotAlive) {
      val log = LogHolder.logger()
      if (log.isTraceEnabled) {
        log.trace(decodeString(586276110 - 21149, -586276110 + 7000, salt) + channelName +
                  decodeString(586276110 - 21150, -586276110 + 23431, salt) + isOpen +
                  decodeString(586276110 - 21143, -586276110 + 15348, salt) + lifetime.isAlive)
      }
      throw ClosedChannelException()
    }

    // Each call rethrows the same stored throwable instance.
    failure.get()?.let { fail ->
      val log = LogHolder.logger()
      if (log.isTraceEnabled) {
        log.trace(decodeString(586276110 - 21149, -586276110 + 7000, salt) + channelName +
                  decodeString(586276110 - 21144, -586276110 + 626, salt))
      }
      throw fail
    }

    val remaining = src.remaining()
    if (remaining > 0) {
      // `ByteBuffer.wrap` of an array gives position 0 and limit equal to the array length, so the
      // flush thread sees exactly the bytes returned by `copyRemaining`.
      pending.put(ByteBuffer.wrap(src.copyRemaining()))
    }
    else {
      // An empty buffer queues nothing and returns 0.
      return 0
    }

    val log = LogHolder.logger()
    if (log.isTraceEnabled) {
      log.trace(decodeString(586276110 - 21149, -586276110 + 7000, salt) + channelName +
                decodeString(586276110 - 21145, 586276110 + 813, salt) + remaining +
                decodeString(586276110 - 21146, 586276110 - 14975, salt))
    }

    return remaining
  }

  /**
   * `firstElement` is the buffer the loop already took with `poll`. It goes first and `drainTo`
   * appends the rest in FIFO order, so bytes keep the order in which `write` was called.
   */
  private fun doFlush(firstElement: ByteBuffer? = null) {
    val salt = 121784642877047L.toInt()
    // This local list shadows the field; `this.pending` on the drain line means the queue.
    val pending = arrayListOf<ByteBuffer>()
    if (firstElement != null) {
      pending += firstElement
    }
    this.pending.drainTo(pending)
    if (pending.isEmpty()) {
      return
    }

    try {
      val array = pending.toTypedArray()

      val log = LogHolder.logger()
      if (log.isTraceEnabled) {
        log.trace(decodeString(-845139360 - 64827, 845139360 + 45950, salt) + channelName +
                  decodeString(-845139360 - 64801, 845139360 + 60248, salt) + pending.sumBy { it.remaining() } +
                  decodeString(-845139360 - 64802, 845139360 + 48585, salt))
      }

      // A gathering write may send only part of the data. The array holds the same buffer objects
      // as the list, so their positions advance and the loop repeats until none has bytes left.
      // Example: buffers of 5 and 7 bytes, first write sends 8; the second buffer has 4 left, so
      // it loops once more.
      while (pending.any { it.hasRemaining() }) {
        (channel as GatheringByteChannel).write(array)
      }

    }
    catch (throwable: ClosedByInterruptException) {
      // Interruption and closed-channel errors are not stored in `failure`; they only go through
      // `onWriteFailure`, so later writers get `ClosedChannelException` once the channel is
      // closed.
      onWriteFailure(throwable, pending)
    }
    catch (throwable: InterruptedException) {
      onWriteFailure(throwable, pending)
    }
    catch (throwable: ClosedChannelException) {
      onWriteFailure(throwable, pending)
    }
    catch (throwable: NeedsWriteException) {
      onWriteFailure(throwable, pending)
    }
    catch (throwable: Throwable) {
      // Any other throwable may be stored first, making later `write` calls rethrow it.
      recordFailure(throwable)
      onWriteFailure(throwable, pending)
    }
  }

  companion object {
    // per-position masks of the packed string blocks
    private val CHUNK_MASKS = intArrayOf(111, 38, 105, 33, 32, 107, 119)

    // start offset of a string's key stream, chosen by its first character
    private val KEY_SHIFTS = intArrayOf(
      228, 81, 205, 80, 248, 46, 177, 141, 220, 147, 34, 251, 57, 132, 131, 245,
      188, 191, 72, 39, 185, 180, 90, 199, 114, 166, 20, 164, 36, 8, 216, 25,
      116, 109, 218, 165, 238, 2, 181, 239, 17, 175, 53, 76, 101, 197, 13, 113,
      198, 200, 124, 106, 47, 201, 82, 202, 242, 21, 45, 237, 203, 11, 43, 35,
      223, 31, 173, 27, 71, 128, 235, 62, 255, 225, 138, 94, 137, 85, 9, 87,
      224, 192, 221, 186, 250, 5, 226, 88, 15, 247, 215, 29, 159, 253, 155, 179,
      10, 22, 172, 244, 83, 209, 111, 66, 7, 37, 89, 56, 236, 178, 48, 140,
      19, 92, 102, 187, 91, 190, 33, 241, 69, 86, 227, 16, 232, 98, 206, 3,
      49, 115, 63, 150, 51, 151, 118, 184, 12, 163, 67, 23, 28, 249, 212, 207,
      95, 169, 79, 230, 4, 125, 52, 158, 211, 196, 14, 195, 100, 97, 65, 75,
      161, 50, 42, 145, 160, 93, 55, 148, 143, 64, 130, 107, 136, 189, 120, 103,
      38, 142, 154, 139, 170, 246, 167, 99, 153, 213, 78, 144, 152, 119, 146, 168,
      133, 194, 112, 176, 0, 122, 105, 234, 157, 18, 59, 254, 110, 104, 214, 222,
      68, 162, 210, 54, 70, 240, 32, 156, 30, 171, 84, 174, 193, 60, 243, 44,
      135, 127, 233, 41, 183, 252, 129, 134, 208, 231, 26, 73, 121, 6, 219, 229,
      204, 182, 24, 217, 74, 61, 108, 1, 77, 117, 123, 126, 40, 96, 149, 58
    )

    private val encodedStrings: Array<String?>
    private val decodedStrings = arrayOfNulls<String>(30)

    /**
     * Each block is read chunk by chunk. The first chunk has a fixed length, and each later length
     * is the code of the char right after the previous chunk. Every char is XORed with the block
     * key combined with a mask picked by its index modulo 7.
     */
    init {
      // two blocks of length-prefixed chunks; the first chunk of each block has a fixed length
      val strings = arrayOfNulls<String>(30)
      // `count` runs across both blocks, so the second block's strings take the slots after the
      // first block's.
      var count = 0
      for ((blob, firstLength, blockKey) in arrayOf(Triple("", 8, 95), Triple("", 20, 61))) {
        var length = firstLength
        // Starting at -1 lets the first chunk begin at 0; each later increment steps past the
        // length char.
        var pos = -1
        while (true) {
          pos++
          val chars = blob.substring(pos, pos + length).toCharArray()
          var index = 0
          do {
            chars[index] = (chars[index].code xor (blockKey xor CHUNK_MASKS[index % 7])).toChar()
            index++
          } while (index < chars.size)
          strings[count++] = String(chars).intern()
          pos += length
          if (pos >= blob.length) {
            break
          }
          length = blob[pos].code
        }
      }
      encodedStrings = strings
    }

    // decodes an encoded string on first use and caches it per slot
    private fun decodeString(id: Int, keyBits: Int, salt: Int): String {
      // Only the low 16 bits of `id` XOR `salt` XOR the constant form the slot, and it must be
      // below 30 to index both arrays.
      val slot = (id xor salt xor 0xffff8358.toInt()) and 0xffff
      // A cached slot is returned without decoding again.
      decodedStrings[slot]?.let { return it }

      val chars = encodedStrings[slot]!!.toCharArray()
      // The shift is looked up by the low byte of the first encoded char.
      val shift = KEY_SHIFTS[chars[0].code and 0xff]
      val key = keyBits xor salt
      // The even key is the low byte of `key` minus `shift`, and the odd key is the next byte
      // minus `shift`; each wraps into 0..255. For example, a low byte of 10 with shift 20 gives
      // -10 + 256 = 246.
      var evenKey = (key and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((key and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          // The key rotates right by 3 within 8 bits and then mixes in the decoded char, so each
          // char depends on all earlier chars of the same parity. Example: key 1 rotates to 32.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }

    /**
     * The first join gives the thread up to 500 ms to finish on its own. The interrupt then wakes
     * a blocked `poll` so the thread's catch block runs a final flush, and the second join waits
     * up to 500 ms more. A thread still alive after that is only warned about, and errors here are
     * logged, not thrown.
     */
    private fun stopFlusher(thread: Thread, owner: FlushingChannel<*>) {
      val salt = 8419918310358L.toInt()
      try {
        thread.run {
          join(500)
          interrupt()
          join(500)

          if (isAlive) {
            LogHolder.logger().warn(decodeString(-1782420930 + 32326, 1782420930 - 14595, salt) + owner.channelName +
                                    decodeString(-1782420930 + 32343, 1782420930 - 30506, salt))
          }
        }
      }
      catch (e: Throwable) {
        getLogger(decodeString(-1782420930 + 32340, -1782420930 + 15530, salt))
          .log(LogLevel.Error, decodeString(-1782420930 + 32341, 1782420930 - 14790, salt), e)
      }
    }
  }

  /**
   * The stop sequence runs on the application executor, so the termination callback does not block
   * for up to a second of joins.
   */
  private fun launchFlusher(flushThread: Thread) {
    val salt = 111524169717355L.toInt()
    val log = LogHolder.logger()
    if (log.isTraceEnabled) {
      log.trace(decodeString(-1048953210 + 22195, 1048953210 - 41080, salt) + channelName +
                decodeString(-1048953210 + 22171, -1048953210 + 41728, salt))
    }

    AppExecutorUtil.getAppExecutorService().execute {
      stopFlusher(flushThread, this@FlushingChannel)
    }
  }

  /**
   * Logs the error and adds a second warning if any buffer still holds unsent bytes. It closes the
   * channel only if it is still open, which ends the flush loop and makes `write` throw.
   */
  private fun onWriteFailure(t: Throwable, buffers: List<ByteBuffer>) {
    val salt = 136413119283835L.toInt()
    LogHolder.logger().warn(decodeString(-663083130 + 55715, 662952060 + 56470, salt) + channelName +
                            decodeString(-663083130 + 55722, 662952060 + 50527, salt), t)

    val pending = buffers.any { it.hasRemaining() }
    if (pending) {
      LogHolder.logger().warn(decodeString(-663083130 + 55715, 662952060 + 56470, salt) + channelName +
                              decodeString(-663083130 + 55729, 663083130 - 57787, salt))
    }

    if (!isOpen) {
      return
    }

    LogHolder.logger().info(decodeString(-663083130 + 55715, 662952060 + 56470, salt) + channelName +
                            decodeString(-663083130 + 55728, 662952060 + 56819, salt))
    close()
  }

  /**
   * A throwable whose message contains the decoded text, ignoring case, is only logged together
   * with the open state. A null message counts as no match, and any other throwable is stored so
   * later writes rethrow it.
   */
  private fun recordFailure(t: Throwable) {
    val salt = 87084493618304L.toInt()
    if (t.message?.contains(decodeString(263319630 - 45184, -263319630 + 50234, salt), ignoreCase = true) ?: false) {
      LogHolder.logger().warn(decodeString(263319630 - 45180, -263319630 + 31799, salt) + channelName +
                              decodeString(263319630 - 45183, -263319630 + 54365, salt) + isOpen)
      return
    }

    LogHolder.logger().warn(decodeString(263319630 - 45180, -263319630 + 31799, salt) + channelName +
                            decodeString(263319630 - 45198, 263319630 - 30177, salt), t)
    failure.set(t)
  }
}
