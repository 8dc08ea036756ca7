/*
 * Wraps a byte channel that supports gathering writes, so writers only queue copies of their bytes
 * while a daemon thread writes them out in batches; reads, close and the open check go straight to
 * the wrapped channel. write() checks that the channel is open, the lifetime is alive and no
 * failure is stored, then enqueues a copy and reports the bytes as written. The flush thread takes
 * the first buffer, sleeps for the flush interval so more writes can pile up, then drains the
 * queue into one gathering write. A write failure closes the wrapped channel; failures other than
 * a few closing and interrupt types are stored, which ends the loop and makes later writes throw.
 * When the lifetime ends, a pooled task joins, interrupts and joins the thread again.
 */
package com.intellij.platform.split.connection.buffered

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.socket.SplitChannel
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
 * T must be both a ByteChannel and a GatheringByteChannel, because flush writes a whole array of
 * buffers in one call.
 */
internal class BufferedChannel<T>(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val flushIntervalMillis: Duration,
) : SplitChannel, ByteChannel where T : ByteChannel, T : GatheringByteChannel {
  /**
   * Unbounded queue, so put() in write never waits for space; it is filled by callers of write and
   * drained only by the flush thread.
   */
  private val pendingBuffers: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Holds the first stored write failure; once it is set, the flush loop stops and every later
   * write rethrows it.
   */
  private val failure: AtomicReference<Throwable?> = AtomicReference()
  override val name: String = decrypt(-1663236989, -1663219422, 5860967133630L.toInt()) + channelName + ""

  init {
    // A daemon thread does not keep the JVM running; it is stopped through scheduleFlusher when
    // the lifetime ends.
    val flushThread = thread(isDaemon = true, name = decrypt(-1663236988, -1663210565, 5860967133630L.toInt()) + channelName,
                             priority = Thread.MAX_PRIORITY) {
      val key = 53166871090844L.toInt()
      LOG.debug(decrypt(-529062987, -529065624, key) + channelName + decrypt(-529062982, 529057157, key))
      try {
        // Keep flushing queued buffers until a failure is recorded or the thread is interrupted
        while (failure.get() == null && !Thread.currentThread().isInterrupted) {
          LOG.trace { name + decrypt(-529062981, 529066570, key) }
          // Waits at most one second, so a null result is possible; flush(null) then only drains
          // the queue and returns early if it is still empty.
          val buffer = pendingBuffers.poll(1000L, TimeUnit.MILLISECONDS)
          LOG.trace { name + decrypt(-529062984, -529046983, key) + pendingBuffers.size }
          // The pause after the first buffer arrives lets more writes queue up, so the drain below
          // sends them in a single gathering write.
          Thread.sleep(flushIntervalMillis.toLong(DurationUnit.MILLISECONDS))
          flush(buffer)
          // Writes that arrived during the last flush are sent at once, without another poll and
          // pause.
          while (!pendingBuffers.isEmpty() && failure.get() == null) {
            flush()
          }
        }
      }
      catch (e: InterruptedException) {
        // poll or sleep throws this after scheduleFlusher interrupts the thread, which is the
        // normal way the loop ends.
        LOG.debug { name + decrypt(-529062983, 529041721, key) }
      }
      catch (e: Throwable) {
        LOG.error(name + decrypt(-529062978, 529040342, key) + e.message, e)
      }
      LOG.debug { name + decrypt(-529062977, 529040845, key) }
    }

    // Runs only if the lifetime is still alive at registration; otherwise no flusher shutdown is
    // scheduled.
    this.lifetime.onTerminationIfAlive {
      scheduleFlusher(flushThread)
    }
  }

  override fun isOpen(): Boolean {
    return channel.isOpen
  }

  override fun close() {
    LOG.trace { name + decrypt(-720971323, 720971575, 121929105599741L.toInt()) }
    channel.close()
  }

  override fun read(dst: ByteBuffer): Int {
    return channel.read(dst)
  }

  /**
   * Returns before any bytes reach the wrapped channel, so a positive count means only that the
   * bytes were queued.
   */
  override fun write(src: ByteBuffer): Int {
    val key = 60659469953717L.toInt()
    // Both the channel state and the lifetime are checked, so writes are refused after close() or
    // after the lifetime ends, even if the thread still drains.
    val active = isOpen() && !lifetime.isNotAlive
    if (!active) {
      LOG.trace {
        name + decrypt(1646829442, -1646837933, key) + isOpen() + decrypt(1646829441, 1646825271, key) + lifetime.isAlive
      }
      throw ClosedChannelException()
    }
    val errorDetected = failure.get()
    if (errorDetected != null) {
      LOG.trace { name + decrypt(1646829440, -1646838338, key) }
      throw errorDetected
    }

    val remaining = src.remaining()
    return if (remaining > 0) {
      // A copy is queued, so the caller may reuse src once write returns.
      pendingBuffers.put(ByteBuffer.wrap(copyRemaining(src)))
      LOG.trace { name + decrypt(1646829447, 1646825739, key) + remaining + decrypt(1646829446, 1646837558, key) }
      remaining
    }
    else {
      // An empty source queues nothing, which keeps zero-length buffers out of the flush batches.
      0
    }
  }

  /**
   * firstElement is the buffer the flush thread already took off the queue; it is placed first so
   * queue order is kept in the batch.
   */
  private fun flush(firstElement: ByteBuffer? = null) {
    val key = 87320941388633L.toInt()
    val buffers: MutableList<ByteBuffer> = mutableListOf()
    if (firstElement != null) {
      buffers.add(firstElement)
    }

    pendingBuffers.drainTo(buffers)

    if (buffers.isEmpty()) {
      return
    }

    try {
      // The array holds the same buffer objects as the list, so the loop condition below sees how
      // far each write got.
      val bulkWrite = buffers.toTypedArray()
      LOG.trace {
        name + decrypt(-38709655, 38704993, key) + buffers.sumOf { it.remaining() } + decrypt(-38709656, 38730375, key)
      }

      // A gathering write may write only part of the data; calls repeat until every buffer has no
      // remaining bytes.
      while (buffers.any { it.hasRemaining() }) {
        channel.write(bulkWrite)
      }
    }
    catch (e: ClosedByInterruptException) {
      // These closing and interrupt types close the wrapped channel without storing a failure, so
      // write() later fails on the closed check instead.
      handleWriteFailure(e, buffers)
    }
    catch (e: InterruptedException) {
      handleWriteFailure(e, buffers)
    }
    catch (e: ClosedChannelException) {
      handleWriteFailure(e, buffers)
    }
    catch (e: NeedsWriteException) {
      handleWriteFailure(e, buffers)
    }
    catch (e: Throwable) {
      // Any other error is offered to recordFailure first, which may store it before the channel
      // is closed.
      recordFailure(e)
      handleWriteFailure(e, buffers)
    }
  }

  /**
   * Gives the thread up to 500 ms to finish flushing, then interrupts it and waits up to 500 ms
   * more, warning if it is still alive; this runs on the application pool, not on the lifetime's
   * termination path.
   */
  private fun scheduleFlusher(flushThread: Thread) {
    LOG.trace { name + decrypt(-1068613392, -1068611807, 53230756066782L.toInt()) }
    AppExecutorUtil.getAppExecutorService().execute {
      val errorLogger = RdDefaultErrorLoggerHolder.getDefaultErrorLogger()
      try {
        flushThread.join(500L)
        flushThread.interrupt()
        flushThread.join(500L)
        if (flushThread.isAlive) {
          LOG.warn(name + decrypt(1398516573, 1398533362, 79642977083005L.toInt()))
        }
      }
      catch (e: Throwable) {
        errorLogger.error(decrypt(1398516572, -1398507370, 79642977083005L.toInt()) + e.javaClass.name + " " + e.message + "", e)
      }
    }
  }

  /**
   * Logs the error, warns if some buffers still hold unsent bytes, and closes the wrapped channel
   * only if it is still open.
   */
  private fun handleWriteFailure(t: Throwable, buffers: List<ByteBuffer>) {
    val key = 101294714279695L.toInt()
    LOG.warn(name + decrypt(-2089393632, -2089397481, key), t)
    if (buffers.any { it.hasRemaining() }) {
      LOG.warn(name + decrypt(-2089393629, -2089394258, key))
    }

    if (isOpen()) {
      LOG.info(name + decrypt(-2089393630, -2089406532, key))
    }
    else {
      // nothing to do here, the channel is already closed
      return
    }

    close()
  }

  private fun recordFailure(t: Throwable) {
    val key = 87981666387233L.toInt()
    // A message that contains a certain text, matched case-insensitively, is only logged; the
    // failure is not stored, so the flush loop goes on.
    if (t.message?.contains(decrypt(-738660341, -738673730, key), ignoreCase = true) == true) {
      LOG.warn(name + decrypt(-738660342, -738663394, key) + isOpen())
    }
    else {
      LOG.warn(name + decrypt(-738660343, 738666350, key), t)
      failure.set(t)
    }
  }

  companion object {
    // String constants are kept encoded and decoded on first use
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // Room for 32 strings; decrypt() indexes this array and the cache with the same slot
      // numbers.
      val strings = arrayOfNulls<String>(32)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var position = -1
      var mask = 105
      var lastPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          // A seven-entry cycle of values, each combined with the current mask and XORed onto one
          // char of the chunk.
          val tableKey = when (j % 7) {
            0 -> 77; 1 -> 9; 2 -> 21; 3 -> 78; 4 -> 37; 5 -> 32
            else -> 102
          }
          chars[j] = (chars[j].code xor (mask xor tableKey)).toChar()
          j++
        }
        while (j < chars.size)
        strings[count++] = String(chars).intern()
        // After the first chunk, each chunk length comes from the char that follows the previous
        // chunk.
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (lastPart) {
          break
        }
        // When the first run of data is used up, a second run starts with a new mask and a new
        // first chunk length; lastPart makes the loop end after it.
        data = ""
        dataLength = data.length
        chunkLength = '7'.code
        position = -1
        mask = 19
        lastPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(32)
    }

    /**
     * Returns the string for one slot, decoding it once and caching the result in
     * decryptedStrings.
     */
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // id, key and a constant are XORed and cut to 16 bits; callers must pass values whose result
      // is below 32.
      val slot = (id xor key xor 0x353e) and 0xffff
      val cached = decryptedStrings[slot]
      if (cached != null) {
        return cached
      }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first char of the stored string picks a shift from this table, and the shift lowers
      // both starting masks.
      val shift = when (chars[0].code and 0xff) {
        0 -> 190; 1 -> 208; 2 -> 243; 3 -> 247; 4 -> 236; 5 -> 215; 6 -> 141; 7 -> 34; 8 -> 248; 9 -> 98
        10 -> 84; 11 -> 37; 12 -> 195; 13 -> 115; 14 -> 105; 15 -> 38; 16 -> 75; 17 -> 245; 18 -> 151; 19 -> 33
        20 -> 11; 21 -> 95; 22 -> 114; 23 -> 163; 24 -> 220; 25 -> 30; 26 -> 125; 27 -> 223; 28 -> 106; 29 -> 87
        30 -> 104; 31 -> 140; 32 -> 116; 33 -> 15; 34 -> 118; 35 -> 187; 36 -> 19; 37 -> 31; 38 -> 21; 39 -> 166
        40 -> 112; 41 -> 227; 42 -> 55; 43 -> 85; 44 -> 111; 45 -> 123; 46 -> 17; 47 -> 59; 48 -> 237; 49 -> 136
        50 -> 225; 51 -> 250; 52 -> 130; 53 -> 224; 54 -> 135; 55 -> 188; 56 -> 211; 57 -> 79; 58 -> 108; 59 -> 72
        60 -> 53; 61 -> 121; 62 -> 1; 63 -> 48; 64 -> 83; 65 -> 216; 66 -> 20; 67 -> 25; 68 -> 233; 69 -> 241
        70 -> 71; 71 -> 234; 72 -> 97; 73 -> 126; 74 -> 40; 75 -> 201; 76 -> 175; 77 -> 142; 78 -> 51; 79 -> 191
        80 -> 242; 81 -> 10; 82 -> 26; 83 -> 165; 84 -> 176; 85 -> 132; 86 -> 39; 87 -> 12; 88 -> 138; 89 -> 7
        90 -> 57; 91 -> 29; 92 -> 137; 93 -> 210; 94 -> 128; 95 -> 251; 96 -> 199; 97 -> 239; 98 -> 202; 99 -> 204
        100 -> 174; 101 -> 164; 102 -> 229; 103 -> 159; 104 -> 77; 105 -> 181; 106 -> 219; 107 -> 100; 108 -> 44; 109 -> 113
        110 -> 192; 111 -> 73; 112 -> 198; 113 -> 86; 114 -> 62; 115 -> 162; 116 -> 90; 117 -> 254; 118 -> 240; 119 -> 150
        120 -> 133; 121 -> 231; 122 -> 179; 123 -> 222; 124 -> 178; 125 -> 89; 126 -> 2; 127 -> 209; 128 -> 50; 129 -> 253
        130 -> 117; 131 -> 47; 132 -> 23; 133 -> 65; 134 -> 13; 135 -> 35; 136 -> 156; 137 -> 8; 138 -> 139; 139 -> 127
        140 -> 28; 141 -> 27; 142 -> 6; 143 -> 218; 144 -> 213; 145 -> 134; 146 -> 149; 147 -> 196; 148 -> 186; 149 -> 74
        150 -> 193; 151 -> 102; 152 -> 103; 153 -> 0; 154 -> 96; 155 -> 160; 156 -> 129; 157 -> 93; 158 -> 182; 159 -> 144
        160 -> 155; 161 -> 255; 162 -> 66; 163 -> 148; 164 -> 161; 165 -> 131; 166 -> 230; 167 -> 168; 168 -> 124; 169 -> 94
        170 -> 120; 171 -> 22; 172 -> 157; 173 -> 3; 174 -> 61; 175 -> 177; 176 -> 24; 177 -> 69; 178 -> 197; 179 -> 88
        180 -> 183; 181 -> 67; 182 -> 153; 183 -> 206; 184 -> 203; 185 -> 167; 186 -> 81; 187 -> 60; 188 -> 70; 189 -> 109
        190 -> 122; 191 -> 63; 192 -> 212; 193 -> 42; 194 -> 32; 195 -> 54; 196 -> 154; 197 -> 173; 198 -> 82; 199 -> 172
        200 -> 145; 201 -> 184; 202 -> 205; 203 -> 16; 204 -> 238; 205 -> 99; 206 -> 147; 207 -> 207; 208 -> 146; 209 -> 110
        210 -> 45; 211 -> 14; 212 -> 228; 213 -> 101; 214 -> 200; 215 -> 143; 216 -> 80; 217 -> 58; 218 -> 221; 219 -> 170
        220 -> 78; 221 -> 235; 222 -> 232; 223 -> 4; 224 -> 91; 225 -> 41; 226 -> 9; 227 -> 249; 228 -> 214; 229 -> 5
        230 -> 171; 231 -> 169; 232 -> 52; 233 -> 43; 234 -> 158; 235 -> 18; 236 -> 217; 237 -> 107; 238 -> 119; 239 -> 92
        240 -> 46; 241 -> 244; 242 -> 189; 243 -> 226; 244 -> 194; 245 -> 56; 246 -> 64; 247 -> 68; 248 -> 180; 249 -> 152
        250 -> 49; 251 -> 246; 252 -> 185; 253 -> 252; 254 -> 76
        else -> 36
      }
      val mixed = seed xor key
      // The low byte of seed xor key, minus the shift, wrapped into 0..255: a low byte of 10 and a
      // shift of 30 give -20, then 236.
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) {
        evenMask += 256
      }
      // Same as above for the second byte, used for odd char indices.
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) {
        oddMask += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          // The mask is rotated right by three bits within one byte and XORed with the char just
          // decoded: 9 becomes 1 or 32, which is 33, before the XOR.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Stored strings are interned and cached, so each slot is decoded at most once unless two
      // threads race on the first call.
      val decrypted = String(chars).intern()
      decryptedStrings[slot] = decrypted
      return decrypted
    }
  }
}
