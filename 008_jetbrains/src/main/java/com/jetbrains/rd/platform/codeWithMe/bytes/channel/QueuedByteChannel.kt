/*
 * Lets callers write without waiting on a slow underlying channel. write hands each caller's bytes
 * to an unbounded blocking queue and returns at once, while a daemon thread started in the
 * constructor polls that queue, waits flushDelay, then drains everything queued and sends it in
 * one gathering write. Reads, isOpen and close go straight to the wrapped channel. Both sides
 * share the queue and failResult: a write failure that is not one of the handled closing cases is
 * stored there, which stops the flush loop and makes every later write rethrow it. When the
 * lifetime ends, an executor task joins, interrupts and joins the flush thread again.
 */
package com.jetbrains.rd.platform.codeWithMe.bytes.channel

import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.Logger as RdLogger
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.platform.codeWithMe.socket.NamedChannel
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
 * T must be both a ByteChannel and a GatheringByteChannel so the flush thread can pass the whole
 * drained batch as one array of buffers.
 */
class QueuedByteChannel<T>(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val flushDelay: Duration,
) : NamedChannel, ByteChannel where T : ByteChannel, T : GatheringByteChannel {
  /**
   * The default LinkedBlockingQueue is unbounded, so put does not wait for the flush thread, and
   * memory grows while the underlying channel stalls.
   */
  private val queue: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()

  /**
   * Null while healthy; only recordFailure sets it, and nothing shown clears it.
   */
  private val failResult = AtomicReference<Throwable>()
  private val logPrefix = "${decryptString(-1422228442, -1422208591, 55050018034518L.toInt())}$channelName"

  init {
    // The properties above are declared before this block, so they are already set when the new
    // thread begins running runFlushLoop.
    val flushThread = thread(
      isDaemon = true,
      name = "${decryptString(-1422228447, -1422214538, 55050018034518L.toInt())}$channelName",
      priority = Thread.MAX_PRIORITY,
    ) {
      runFlushLoop()
    }
    // Stopping runs through stopThreadAsync, so lifetime termination does not wait through the
    // thread joins.
    lifetime.onTerminationIfAlive {
      stopThreadAsync(flushThread)
    }
  }

  override val name: String
    get() = logPrefix

  override fun isOpen(): Boolean {
    return channel.isOpen
  }

  /**
   * Only the wrapped channel is closed here; the flush thread keeps running until it is
   * interrupted or a failure is recorded, and later writes fail on the isOpen check.
   */
  override fun close() {
    if (LogProvider.logger().isTraceEnabled) {
      LogProvider.logger().trace("$logPrefix${decryptString(789400626, -789411976, 92199273552711L.toInt())}")
    }

    channel.close()
  }

  override fun read(dst: ByteBuffer): Int {
    return channel.read(dst)
  }

  /**
   * Checks run in a fixed order: a closed channel or dead lifetime throws ClosedChannelException,
   * then a recorded failure is rethrown as the same Throwable, then an empty buffer returns 0
   * without queueing anything.
   */
  override fun write(src: ByteBuffer): Int {
    if (!isOpen || lifetime.isNotAlive) {
      if (LogProvider.logger().isTraceEnabled) {
        LogProvider.logger().trace("$logPrefix${decryptString(1936052265, 1936048968, 47938488911699L.toInt())}$isOpen${decryptString(1936052266, -1936058286, 47938488911699L.toInt())}${lifetime.isAlive}")
      }

      throw ClosedChannelException()
    }

    failResult.get()?.let { error ->
      if (LogProvider.logger().isTraceEnabled) {
        LogProvider.logger().trace("$logPrefix${decryptString(1936052267, 1936043209, 47938488911699L.toInt())}")
      }

      throw error
    }

    val remaining = src.remaining()

    if (remaining <= 0) return 0
    queue.put(ByteBuffer.wrap(src.copyRemaining()))

    if (LogProvider.logger().isTraceEnabled) {
      LogProvider.logger().trace("$logPrefix${decryptString(1936052268, 1936038015, 47938488911699L.toInt())}$remaining${decryptString(1936052269, -1936064149, 47938488911699L.toInt())}")
    }

    // The count is taken before queueing, so a buffer with position 10 and limit 30 reports 20
    // even though nothing has reached the channel yet.
    return remaining
  }

  /**
   * The buffer already taken by poll goes first because it was the queue head, and drainTo then
   * appends the rest in FIFO order, so bytes keep the order in which they were written.
   */
  private fun drainAndWrite(pollResult: ByteBuffer? = null) {
    val byteBuffers = mutableListOf<ByteBuffer>()
    if (pollResult != null) byteBuffers.add(pollResult)
    queue.drainTo(byteBuffers)

    if (byteBuffers.isEmpty()) return

    try {
      val buffers = byteBuffers.toTypedArray()
      if (LogProvider.logger().isTraceEnabled) {
        LogProvider.logger().trace("$logPrefix${decryptString(1625530820, -1625542484, 99194939127481L.toInt())}${byteBuffers.sumOf { it.remaining() }}${decryptString(1625530821, 1625528927, 99194939127481L.toInt())}")
      }

      // A gathering write may send only part of the data, so it repeats until no buffer has bytes
      // left; buffers holds the same objects as byteBuffers, so hasRemaining shows the progress.
      while (byteBuffers.any { it.hasRemaining() }) {
        channel.write(buffers)
      }
    }
    catch (t: ClosedByInterruptException) {
      handleWriteFailure(t, byteBuffers)
    }
    catch (t: InterruptedException) {
      handleWriteFailure(t, byteBuffers)
    }
    catch (t: ClosedChannelException) {
      handleWriteFailure(t, byteBuffers)
    }
    catch (t: NeedsWriteException) {
      handleWriteFailure(t, byteBuffers)
    }
    catch (t: Throwable) {
      recordFailure(t)
      handleWriteFailure(t, byteBuffers)
    }
  }

  private fun stopThreadAsync(thread: Thread) {
    if (LogProvider.logger().isTraceEnabled) {
      LogProvider.logger().trace("$logPrefix${decryptString(807512998, 807533621, 80366620523717L.toInt())}")
    }

    @Suppress("UnstableApiUsage")
    AppExecutorUtil.getAppExecutorService().execute {
      thread.stopThread()
    }
  }

  /**
   * The first join gives the loop up to 500 ms to end by itself, the interrupt wakes a blocked
   * poll or sleep, and the second join waits another 500 ms, so this can take up to about a second
   * before the warning.
   */
  private fun Thread.stopThread() {
    val defaultErrorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger as RdLogger
    try {
      join(TERMINATION_INTERRUPT_TIMEOUT_MILLIS)
      interrupt()
      join(TERMINATION_INTERRUPT_TIMEOUT_MILLIS)
      if (isAlive) {
        LogProvider.logger().warn("$logPrefix${decryptString(1190331235, -1190360716, 88114358686734L.toInt())}")
      }
    }
    catch (e: Throwable) {
      defaultErrorLogger.error("${decryptString(1190331234, -1190343882, 88114358686734L.toInt())}${e.javaClass.name} ${e.message}", e)
    }
  }

  /**
   * Unwritten bytes are not put back in the queue. The channel is closed only if the wrapped
   * channel is still open, so close is not repeated for a channel that is already closed.
   */
  private fun handleWriteFailure(t: Throwable, byteBuffers: List<ByteBuffer>) {
    LogProvider.logger().warn("$logPrefix${decryptString(387135204, -387147141, 112145503920518L.toInt())}", t)
    if (byteBuffers.any { it.hasRemaining() }) {
      LogProvider.logger().warn("$logPrefix${decryptString(387135207, 387143864, 112145503920518L.toInt())}")
    }
    if (!channel.isOpen) return
    LogProvider.logger().info("$logPrefix${decryptString(387135206, -387149643, 112145503920518L.toInt())}")
    close()
  }

  /**
   * A message containing the fixed text, matched case-insensitively, is only logged along with the
   * open state; any other failure is stored, which ends the flush loop and makes write rethrow it.
   */
  private fun recordFailure(t: Throwable) {
    val message = t.message
    if (message != null && message.contains(decryptString(1122597081, 1122587961, 14996903227326L.toInt()), true)) {
      LogProvider.logger().warn("$logPrefix${decryptString(1122597080, -1122594224, 14996903227326L.toInt())}$isOpen")
    }
    else {
      LogProvider.logger().warn("$logPrefix${decryptString(1122597083, -1122571866, 14996903227326L.toInt())}", t)
      failResult.set(t)
    }
  }

  private fun runFlushLoop() {
    LogProvider.logger().debug("${decryptString(-624727978, -624750487, 1598352588594L.toInt())}$channelName${decryptString(-624727975, 624744604, 1598352588594L.toInt())}")
    try {
      while (failResult.get() == null && !Thread.currentThread().isInterrupted) {
        if (LogProvider.logger().isTraceEnabled) LogProvider.logger().trace("$name${decryptString(-624727976, 624730092, 1598352588594L.toInt())}")

        // Waits up to EMPTY_POLL_TIMEOUT_MILLIS; on timeout pollResult is null and drainAndWrite
        // still sends anything that arrived during the sleep.
        val pollResult = queue.poll(EMPTY_POLL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)

        if (LogProvider.logger().isTraceEnabled) LogProvider.logger().trace("$name${decryptString(-624727973, -624724998, 1598352588594L.toInt())}${queue.size}")

        // The pause after the first buffer arrives batches nearby writes: with a 5 ms delay,
        // everything written within those 5 ms goes out in a single gathering write.
        Thread.sleep(flushDelay.toLong(DurationUnit.MILLISECONDS))
        drainAndWrite(pollResult)

        // keep flushing while more data arrives and no failure was recorded
        while (queue.isNotEmpty() && failResult.get() == null) {
          drainAndWrite()
        }
      }
    }
    catch (e: InterruptedException) {
      if (LogProvider.logger().isDebugEnabled) LogProvider.logger().debug("$name${decryptString(-624727974, -624746937, 1598352588594L.toInt())}")
    }
    catch (e: Throwable) {
      LogProvider.logger().error("$name${decryptString(-624727971, 624724537, 1598352588594L.toInt())}${e.message}", e)
    }

    if (LogProvider.logger().isDebugEnabled) LogProvider.logger().debug("$name${decryptString(-624727972, -624744411, 1598352588594L.toInt())}")
  }

  private companion object {
    /**
     * stopThread uses it for both joins, so shutdown waits at most twice this value.
     */
    const val TERMINATION_INTERRUPT_TIMEOUT_MILLIS = 500L
    /**
     * When the queue stays empty, the loop still rechecks failResult and the interrupt flag at
     * least this often.
     */
    const val EMPTY_POLL_TIMEOUT_MILLIS = 1000L

    /**
     * Filled by init below with one entry per slot, and decoded lazily by decryptString.
     */
    private val strings: Array<String?>

    /**
     * Per-slot results of decryptString; a null slot has not been decoded yet.
     */
    private val internedCache: Array<String?>

    // Unpacks the length-prefixed encoded string table
    init {
      val decoded = arrayOfNulls<String>(32)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var chunkLength = 8
      var index = -1
      var lastPart = false
      while (true) {
        index++
        val chars = packed.substring(index, index + chunkLength).toCharArray()
        var position = 0
        do {
          val charKey = when (position % 7) {
            0 -> 30
            1 -> 2
            2 -> 58
            3 -> 93
            4 -> 120
            5 -> 122
            else -> 67
          }
          // Each character is XORed with a value that cycles over seven positions.
          chars[position] = (chars[position].code xor (93 xor charKey)).toChar()
          position++
        } while (position < chars.size)
        decoded[count++] = String(chars).intern()
        index += chunkLength
        if (index < packedLength) {
          // The character that follows each chunk gives the length of the next chunk; the loop's
          // index++ then steps past it.
          chunkLength = packed[index].code
          continue
        }
        // The table is read in two passes; the second one starts with a first chunk of length 55.
        if (lastPart) break
        lastPart = true
        packed = ""
        packedLength = packed.length
        chunkLength = 55
        index = -1
      }
      strings = decoded
      internedCache = arrayOfNulls(32)
    }

    // Decodes a table entry on first use and caches the result
    private fun decryptString(slotMask: Int, cipherMask: Int, key: Int): String {
      // The slot is the low 16 bits of the three values XORed together, and it must fall within
      // the 32 entries of the arrays.
      val slot = (slotMask xor key xor 0xffff9773.toInt()) and 0xffff
      if (internedCache[slot] == null) {
        val chars = strings[slot]!!.toCharArray()
        // The low byte of the first character picks a seed from a fixed 256-entry table.
        val seed = when (chars[0].code and 0xff) {
          0 -> 0; 1 -> 10; 2 -> 61; 3 -> 35; 4 -> 231; 5 -> 94; 6 -> 1; 7 -> 13
          8 -> 139; 9 -> 28; 10 -> 253; 11 -> 207; 12 -> 84; 13 -> 213; 14 -> 126; 15 -> 111
          16 -> 88; 17 -> 73; 18 -> 113; 19 -> 228; 20 -> 181; 21 -> 58; 22 -> 95; 23 -> 211
          24 -> 154; 25 -> 30; 26 -> 123; 27 -> 222; 28 -> 215; 29 -> 252; 30 -> 164; 31 -> 167
          32 -> 89; 33 -> 144; 34 -> 176; 35 -> 44; 36 -> 22; 37 -> 142; 38 -> 101; 39 -> 250
          40 -> 226; 41 -> 100; 42 -> 186; 43 -> 221; 44 -> 248; 45 -> 49; 46 -> 79; 47 -> 173
          48 -> 8; 49 -> 148; 50 -> 143; 51 -> 7; 52 -> 64; 53 -> 33; 54 -> 90; 55 -> 45
          56 -> 32; 57 -> 182; 58 -> 104; 59 -> 92; 60 -> 166; 61 -> 197; 62 -> 40; 63 -> 26
          64 -> 69; 65 -> 151; 66 -> 200; 67 -> 224; 68 -> 227; 69 -> 42; 70 -> 178; 71 -> 244
          72 -> 150; 73 -> 109; 74 -> 159; 75 -> 9; 76 -> 67; 77 -> 70; 78 -> 169; 79 -> 37
          80 -> 47; 81 -> 172; 82 -> 163; 83 -> 78; 84 -> 76; 85 -> 93; 86 -> 220; 87 -> 106
          88 -> 17; 89 -> 108; 90 -> 127; 91 -> 141; 92 -> 98; 93 -> 206; 94 -> 193; 95 -> 23
          96 -> 83; 97 -> 65; 98 -> 190; 99 -> 209; 100 -> 128; 101 -> 192; 102 -> 240; 103 -> 114
          104 -> 74; 105 -> 199; 106 -> 3; 107 -> 232; 108 -> 162; 109 -> 118; 110 -> 31; 111 -> 12
          112 -> 196; 113 -> 237; 114 -> 116; 115 -> 99; 116 -> 241; 117 -> 152; 118 -> 87; 119 -> 75
          120 -> 39; 121 -> 15; 122 -> 217; 123 -> 54; 124 -> 201; 125 -> 129; 126 -> 124; 127 -> 62
          128 -> 63; 129 -> 91; 130 -> 14; 131 -> 234; 132 -> 156; 133 -> 245; 134 -> 34; 135 -> 86
          136 -> 242; 137 -> 145; 138 -> 21; 139 -> 132; 140 -> 68; 141 -> 184; 142 -> 183; 143 -> 175
          144 -> 80; 145 -> 107; 146 -> 97; 147 -> 204; 148 -> 180; 149 -> 161; 150 -> 119; 151 -> 205
          152 -> 135; 153 -> 6; 154 -> 18; 155 -> 117; 156 -> 4; 157 -> 125; 158 -> 27; 159 -> 137
          160 -> 134; 161 -> 102; 162 -> 24; 163 -> 160; 164 -> 155; 165 -> 131; 166 -> 239; 167 -> 25
          168 -> 254; 169 -> 255; 170 -> 153; 171 -> 16; 172 -> 214; 173 -> 208; 174 -> 251; 175 -> 66
          176 -> 194; 177 -> 138; 178 -> 149; 179 -> 188; 180 -> 236; 181 -> 185; 182 -> 120; 183 -> 56
          184 -> 198; 185 -> 52; 186 -> 71; 187 -> 29; 188 -> 130; 189 -> 85; 190 -> 59; 191 -> 81
          192 -> 203; 193 -> 48; 194 -> 216; 195 -> 112; 196 -> 20; 197 -> 103; 198 -> 233; 199 -> 43
          200 -> 223; 201 -> 2; 202 -> 19; 203 -> 212; 204 -> 249; 205 -> 41; 206 -> 189; 207 -> 235
          208 -> 171; 209 -> 202; 210 -> 140; 211 -> 165; 212 -> 191; 213 -> 96; 214 -> 136; 215 -> 5
          216 -> 50; 217 -> 230; 218 -> 51; 219 -> 121; 220 -> 46; 221 -> 133; 222 -> 53; 223 -> 157
          224 -> 219; 225 -> 210; 226 -> 158; 227 -> 77; 228 -> 168; 229 -> 115; 230 -> 170; 231 -> 225
          232 -> 110; 233 -> 60; 234 -> 195; 235 -> 57; 236 -> 105; 237 -> 247; 238 -> 177; 239 -> 146
          240 -> 36; 241 -> 38; 242 -> 72; 243 -> 147; 244 -> 243; 245 -> 174; 246 -> 246; 247 -> 187
          248 -> 122; 249 -> 179; 250 -> 82; 251 -> 11; 252 -> 229; 253 -> 55; 254 -> 238
          else -> 218
        }
        // The low and second bytes of cipherMask XOR key, each minus the seed, become the two
        // starting keys; a low byte of 5 with seed 10 gives -5, which wraps to 251.
        val mask = cipherMask xor key
        var evenKey = (mask and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mask and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each use their own key. After each character, that key is rotated
        // right by 3 bits within a byte and XORed with the decoded character, so each output
        // depends on the ones before it; for example, 0x01 becomes 0x20 before the XOR.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Caching means each slot is decoded only once and the same interned String is returned on
        // later calls.
        internedCache[slot] = String(chars).intern()
      }
      return internedCache[slot]!!
    }
  }
}
