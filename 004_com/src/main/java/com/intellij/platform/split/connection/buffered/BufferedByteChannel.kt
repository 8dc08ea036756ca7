/*
 * Batches outgoing bytes for a gathering channel: write() queues each caller's remaining bytes and
 * returns at once. A dedicated flush thread takes them off the queue, waits the flush delay,
 * drains whatever else has piled up and pushes the whole batch to the wrapped channel with
 * gathering writes. Reads and isOpen pass straight through. The queue and the error reference are
 * the state shared between callers and the flush thread, and an error the flush side records ends
 * its loop and is rethrown to later writers. Lifetime termination stops the thread from a pool
 * task, and the companion supplies log and thread-name text through decryptString.
 */
package com.intellij.platform.split.connection.buffered

import com.intellij.platform.split.connection.session.NamedConnection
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
 * A `ByteChannel` wrapper with buffered write behavior.
 *
 * Writes are copied into a queue and a daemon thread flushes them to the underlying channel,
 * waiting [flushDelay] before each flush so that small writes are batched together.
 * The flush thread is stopped when [lifetime] terminates.
 */
internal class BufferedByteChannel<T>(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val flushDelay: Duration,
) : NamedConnection, ByteChannel where T: ByteChannel, T: GatheringByteChannel {

  /**
   * Unbounded queue, so put() in write() never waits for space; callers of write() fill it and
   * only the flush thread empties it, through poll() and drainTo().
   */
  private val pendingBuffers: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Set only by handleError on the flush thread and never cleared; once non-null the flush loop
   * exits and later write() calls on an open channel throw it.
   */
  private val error = AtomicReference<Throwable?>()

  /**
   * Prefix for this instance's log lines, built once from the string table plus the channel name.
   */
  override val name = decryptString(858115290 + 5217, 858115290 - 18923, 135763058129003L.toInt()) + channelName

  init {
    // Runs as a daemon at maximum priority so it never keeps the JVM alive; the reference is kept
    // only to hand to stopFlushThread.
    val flushThread = thread(
      isDaemon = true,
      start = true,
      name = decryptString(858115290 + 5218, 858115290 + 5439, 135763058129003L.toInt()) + channelName,
      priority = 10
    ) {
      val key = 123948325928978L.toInt()
      logger().debug(decryptString(135264240 - 24218, -135264240 - -17380, key) + channelName +
        decryptString(135264240 - 24215, -135264240 - 381, key))
      try {
        // The loop ends when an error has been recorded or the interrupt flag is set; an interrupt
        // during poll or sleep instead throws InterruptedException to the catch below.
        while (error.get() == null && !Thread.currentThread().isInterrupted) {
          if (logger().isTraceEnabled) logger().trace(name + decryptString(135264240 - 24216, 135264240 - 6393, key))
          // Bounded wait returns null after a second with nothing queued, so the loop conditions
          // are re-checked at least that often.
          val bufferElement = pendingBuffers.poll(1000, TimeUnit.MILLISECONDS)
          if (logger().isTraceEnabled) {
            logger().trace(name + decryptString(135264240 - 24213, 135264240 - 9554, key) + pendingBuffers.size)
          }
          // A write that wakes the poll is held for flushDelay, giving later writes that window to
          // join the same batch; the sleep also runs after a timed-out poll, so an idle loop
          // cycles about every 1000 ms plus flushDelay.
          Thread.sleep(flushDelay.toLong(DurationUnit.MILLISECONDS))
          // The polled buffer goes first so it precedes everything drained after it, keeping byte
          // order; a null element just means drain the queue.
          writePending(bufferElement = bufferElement)
          // keep flushing while more writes are queued and no error has been recorded
          while (pendingBuffers.isNotEmpty() && error.get() == null) {
            writePending()
          }
        }
      } catch (e: InterruptedException) {
        // Normal exit when stopFlushThread interrupts the thread while it sleeps or polls.
        if (logger().isDebugEnabled) {
          logger().debug(name + decryptString(135264240 - 24214, -135264240 - -14438, key), null)
        }
      } catch (e: Throwable) {
        // Any other throwable ends the thread; it is logged but not stored in error.
        logger().error(name + decryptString(135264240 - 24211, 135264240 - 14143, key) + e.message, e)
      }
      if (logger().isDebugEnabled) {
        logger().debug(name + decryptString(135264240 - 24212, -135264240 - -9153, key), null)
      }
    }
    // Stops the thread when the lifetime ends; write() separately rejects calls once the lifetime
    // is no longer alive.
    lifetime.onTerminationIfAlive {
      stopFlushThread(flushThread)
    }
  }

  override fun isOpen(): Boolean {
    return channel.isOpen
  }

  /**
   * Closes only the wrapped channel; the flush thread keeps running until the lifetime ends, and a
   * later flush that fails with ClosedChannelException goes to handleWriteFailure, which skips
   * closing because isOpen is false.
   */
  override fun close() {
    if (logger().isTraceEnabled) {
      logger().trace(name + decryptString(1774425660 + (-14993).toChar().code, 1774425660 + (-23678).toChar().code,
                                          139279719973630L.toInt()))
    }
    channel.close()
  }

  /**
   * Reads are not buffered and run on the caller's thread directly against the wrapped channel.
   */
  override fun read(dst: ByteBuffer): Int {
    return channel.read(dst)
  }

  override fun write(src: ByteBuffer): Int {
    val key = 73866133127552L.toInt()
    // A closed channel or dead lifetime is reported as ClosedChannelException before any stored
    // flush error is considered.
    if (!isOpen || lifetime.isNotAlive) {
      if (logger().isTraceEnabled) {
        logger().trace(name + decryptString(-1285534560 - 29638, -1285534560 + -(-29092).toChar().code, key) + isOpen +
                       decryptString(-1285534560 - 29639, 1285534560 + (-19508).toChar().code, key) + lifetime.isAlive)
      }
      throw ClosedChannelException()
    }

    val thr = error.get()
    if (thr != null) {
      if (logger().isTraceEnabled) {
        logger().trace(name + decryptString(-1285534560 - 29640, -1285534560 + -(-21587).toChar().code, key))
      }
      // Rethrows the very throwable the flush thread caught, so its stack trace points into
      // writePending, not into this call.
      throw thr
    }

    val remaining = src.remaining()
    // An empty source returns 0 and enqueues nothing.
    if (remaining <= 0) {
      return 0
    }
    // Enqueues a new buffer wrapping the result of copyRemaining; the return value counts the
    // bytes as written although they are only queued, e.g. a source with 100 bytes left returns
    // 100 before any byte reaches the channel.
    pendingBuffers.put(ByteBuffer.wrap(src.copyRemaining()))
    if (logger().isTraceEnabled) {
      logger().trace(name + decryptString(-1285534560 - 29633, 1285534560 + 31785, key) + remaining +
                     decryptString(-1285534560 - 29634, -1285534560 + -(-14682).toChar().code, key))
    }
    return remaining
  }

  @Throws(Throwable::class)
  private fun writePending(bufferElement: ByteBuffer? = null) {
    val key = 136889179523817L.toInt()
    // Collects the polled buffer and everything currently queued, in queue order, into one batch.
    val buffers = mutableListOf<ByteBuffer>()
    bufferElement?.let { buffers.add(it) }
    pendingBuffers.drainTo(buffers)
    // Returns with nothing to do when the poll timed out and the queue was empty.
    if (buffers.isEmpty()) return else {
      try {
        if (logger().isTraceEnabled) {
          logger().trace(name + decryptString(18087660 + (-11064).toChar().code, 18087660 + (-7101).toChar().code, key) +
                         buffers.sumOf { it.remaining() } +
                         decryptString(18087660 + (-11063).toChar().code, 18087660 + (-8653).toChar().code, key))
        }
        // A gathering write may take only part of the batch, so it repeats until every buffer is
        // exhausted; buffers already empty are passed again but add no bytes.
        while (buffers.any { it.hasRemaining() }) {
          channel.write(buffers.toTypedArray())
        }
      } catch (e: ClosedByInterruptException) {
        handleWriteFailure(e, buffers)
      } catch (e: InterruptedException) {
        handleWriteFailure(e, buffers)
      } catch (e: ClosedChannelException) {
        handleWriteFailure(e, buffers)
      } catch (e: NeedsWriteException) {
        handleWriteFailure(e, buffers)
      } catch (e: Throwable) {
        // Only other throwables go through handleError, which may store the error and so stop the
        // flush loop and fail later writes.
        handleError(e)
        handleWriteFailure(e, buffers)
      }
    }
  }

  private fun handleError(e: Throwable) {
    val key = 77362967198223L.toInt()
    // A message containing the table string, matched ignoring case, is only warned about and not
    // stored, so it never stops the loop; handleWriteFailure still closes the channel afterwards.
    if (e.message?.contains(decryptString(-2016249810 - 21734, -2016249810 - 25188, key), true) == true) {
      val isOpen = isOpen
      logger().warn(name + decryptString(-2016249810 - 21733, 2016249810 + 28111, key) + isOpen)
      return
    }
    logger().warn(name + decryptString(-2016249810 - 21732, -2016249810 - 5802, key), e)
    error.set(e)
  }

  private fun handleWriteFailure(e: Throwable, buffers: List<ByteBuffer>) {
    val key = 58240490424916L.toInt()
    logger().warn(name + decryptString(-733860930 - 22696, -733860930 - 27129, key), e)
    // Buffers still holding bytes are logged as unsent and then dropped with the list; nothing
    // re-queues them.
    val remaining = buffers.any { it.hasRemaining() }
    if (remaining) {
      logger().warn(name + decryptString(-733860930 - 22697, -733860930 + -(-31310).toChar().code, key))
    }
    // Skips closing when the channel is already closed, for example after an explicit close().
    if (!isOpen) {
      return
    }
    logger().info(name + decryptString(-733860930 - 22698, -733860930 - 13357, key))
    close()
  }

  private fun stopFlushThread(thread: Thread) {
    if (logger().isTraceEnabled) {
      logger().trace(name + decryptString(1310831070 + 20738, -1310831070 + -(-14780).toChar().code, 61472556030883L.toInt()))
    }
    // Runs on the shared app executor so lifetime termination does not block for the up to one
    // second of joins.
    AppExecutorUtil.getAppExecutorService().execute {
      val key = 47264942693L.toInt()
      val errorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
      try {
        // The first join gives the loop 500 ms to end on its own, which it does only after a
        // recorded error; the interrupt then wakes poll or sleep, and the second join waits for
        // that exit.
        thread.join(500)
        thread.interrupt()
        thread.join(500)
        if (thread.isAlive) logger().warn(name + decryptString(-20315850 - -20978, -20315850 - -807, key))
      } catch (throwable: Throwable) {
        val thrType = throwable::class.java.name
        val thrMsg = throwable.message
        errorLogger.error(decryptString(-20315850 - -20979, 20315850 - 2090, key) + "$thrType $thrMsg", throwable)
      }
    }
  }

  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // The string table is read from two sources, each split into length-prefixed chunks.
    init {
      // Both tables hold 32 slots, so decryptString can only use slot values 0 to 31.
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var source = ""
      var length = source.length
      var chunkLength = 8
      var offset = -1
      var seed = 26
      var lastSource = false
      while (true) {
        // Skips the length character before each chunk; at the start of a source offset becomes 0
        // and the preset chunkLength is used.
        offset++
        val chars = source.substring(offset, offset + chunkLength).toCharArray()
        for (i in chars.indices) {
          // Each character is XORed with seed XOR a mask that cycles with period 7 over its
          // position in the chunk.
          val mask = when (i % 7) {
            0 -> 67
            1 -> 67
            2 -> 33
            3 -> 114
            4 -> 70
            5 -> 114
            else -> 27
          }
          chars[i] = (chars[i].code xor (seed xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // While characters remain, the one at offset gives the next chunk's length.
        if (offset < length) {
          chunkLength = source[offset].code
          continue
        }
        // After the second source the loop ends; otherwise it switches to the second source with
        // its own first-chunk length and seed.
        if (lastSource) break
        source = ""
        length = source.length
        chunkLength = 55
        offset = -1
        seed = 16
        lastSource = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(32)
    }

    // Decodes an entry of the string table on first use and caches the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Slot is index XOR key XOR a constant, kept to the low 16 bits; call sites must combine
      // their arguments to land inside the 32-entry tables.
      val slot = (index xor key xor 0xffff9953.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // Shift is chosen by the low byte of the first encoded character through a fixed 256-entry
        // table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 220; 1 -> 40; 2 -> 39; 3 -> 175; 4 -> 140; 5 -> 228; 6 -> 84; 7 -> 152
          8 -> 223; 9 -> 165; 10 -> 49; 11 -> 93; 12 -> 118; 13 -> 81; 14 -> 226; 15 -> 122
          16 -> 144; 17 -> 83; 18 -> 17; 19 -> 74; 20 -> 216; 21 -> 246; 22 -> 242; 23 -> 95
          24 -> 25; 25 -> 101; 26 -> 192; 27 -> 241; 28 -> 239; 29 -> 174; 30 -> 46; 31 -> 18
          32 -> 197; 33 -> 37; 34 -> 28; 35 -> 97; 36 -> 106; 37 -> 33; 38 -> 244; 39 -> 14
          40 -> 240; 41 -> 0; 42 -> 12; 43 -> 133; 44 -> 42; 45 -> 255; 46 -> 162; 47 -> 75
          48 -> 34; 49 -> 24; 50 -> 147; 51 -> 141; 52 -> 190; 53 -> 128; 54 -> 78; 55 -> 224
          56 -> 136; 57 -> 186; 58 -> 168; 59 -> 145; 60 -> 79; 61 -> 129; 62 -> 64; 63 -> 137
          64 -> 80; 65 -> 2; 66 -> 9; 67 -> 4; 68 -> 86; 69 -> 48; 70 -> 10; 71 -> 170
          72 -> 142; 73 -> 207; 74 -> 7; 75 -> 218; 76 -> 199; 77 -> 94; 78 -> 100; 79 -> 188
          80 -> 253; 81 -> 1; 82 -> 237; 83 -> 238; 84 -> 194; 85 -> 66; 86 -> 187; 87 -> 44
          88 -> 41; 89 -> 19; 90 -> 126; 91 -> 69; 92 -> 117; 93 -> 88; 94 -> 103; 95 -> 227
          96 -> 105; 97 -> 178; 98 -> 221; 99 -> 173; 100 -> 123; 101 -> 53; 102 -> 251; 103 -> 149
          104 -> 112; 105 -> 161; 106 -> 164; 107 -> 27; 108 -> 63; 109 -> 104; 110 -> 23; 111 -> 231
          112 -> 193; 113 -> 235; 114 -> 204; 115 -> 32; 116 -> 50; 117 -> 45; 118 -> 150; 119 -> 43
          120 -> 57; 121 -> 160; 122 -> 70; 123 -> 124; 124 -> 153; 125 -> 148; 126 -> 217; 127 -> 130
          128 -> 35; 129 -> 132; 130 -> 146; 131 -> 89; 132 -> 247; 133 -> 151; 134 -> 167; 135 -> 234
          136 -> 6; 137 -> 201; 138 -> 29; 139 -> 72; 140 -> 182; 141 -> 203; 142 -> 229; 143 -> 82
          144 -> 120; 145 -> 252; 146 -> 200; 147 -> 31; 148 -> 154; 149 -> 99; 150 -> 225; 151 -> 98
          152 -> 77; 153 -> 254; 154 -> 209; 155 -> 114; 156 -> 156; 157 -> 76; 158 -> 205; 159 -> 177
          160 -> 134; 161 -> 3; 162 -> 169; 163 -> 5; 164 -> 62; 165 -> 195; 166 -> 248; 167 -> 36
          168 -> 61; 169 -> 176; 170 -> 58; 171 -> 111; 172 -> 102; 173 -> 21; 174 -> 56; 175 -> 13
          176 -> 121; 177 -> 210; 178 -> 243; 179 -> 138; 180 -> 230; 181 -> 8; 182 -> 85; 183 -> 163
          184 -> 181; 185 -> 211; 186 -> 119; 187 -> 15; 188 -> 202; 189 -> 92; 190 -> 215; 191 -> 139
          192 -> 52; 193 -> 127; 194 -> 73; 195 -> 184; 196 -> 116; 197 -> 71; 198 -> 87; 199 -> 155
          200 -> 208; 201 -> 143; 202 -> 30; 203 -> 109; 204 -> 26; 205 -> 108; 206 -> 135; 207 -> 68
          208 -> 157; 209 -> 158; 210 -> 222; 211 -> 11; 212 -> 55; 213 -> 172; 214 -> 16; 215 -> 171
          216 -> 183; 217 -> 236; 218 -> 159; 219 -> 212; 220 -> 96; 221 -> 185; 222 -> 191; 223 -> 60
          224 -> 166; 225 -> 91; 226 -> 249; 227 -> 214; 228 -> 65; 229 -> 59; 230 -> 206; 231 -> 22
          232 -> 233; 233 -> 213; 234 -> 250; 235 -> 180; 236 -> 245; 237 -> 107; 238 -> 131; 239 -> 67
          240 -> 38; 241 -> 115; 242 -> 110; 243 -> 113; 244 -> 219; 245 -> 51; 246 -> 20; 247 -> 198
          248 -> 54; 249 -> 47; 250 -> 179; 251 -> 90; 252 -> 189; 253 -> 125; 254 -> 232; else -> 196
        }
        val mixed = seed xor key
        // Low byte of seed XOR key, less the shift, wrapped into 0..255; e.g. low byte 16 with
        // shift 40 gives -24, then 232.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Same for the second byte, so even and odd positions start from separate keys.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right three bits within a byte, then mixes in the decoded character,
            // so each output depends on all earlier ones of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached per slot only: later calls with the same slot return this value whatever seed and
        // key they pass.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
