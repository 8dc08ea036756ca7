/*
 * Wraps a byte channel so that writes return at once. write copies the caller's remaining bytes
 * into a queue, and a daemon flush thread started in init drains that queue and sends the buffers
 * to the wrapped channel with gathering writes. Reads, isOpen and close go straight to the wrapped
 * channel. Writer threads and the flush thread share the queue and the failure reference, and a
 * recorded failure makes later writes rethrow it and ends the flush loop. When the lifetime
 * terminates, a task on the application executor joins and then interrupts the flush thread.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.socket.Connection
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
 * T must be both a ByteChannel and a GatheringByteChannel so the flush thread can hand a whole
 * array of queued buffers to one write call. pollInterval is a pause the flush loop takes after
 * every poll and before writing, so writes made during it go out in the same batch.
 */
internal class BufferedAsyncChannel<T>(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val pollInterval: Duration
) : Connection, ByteChannel where T : ByteChannel, T : GatheringByteChannel {

  /**
   * Unbounded FIFO of private copies passed from writer threads to the flush thread, so put never
   * waits for capacity and queued bytes are limited only by memory.
   */
  private val pendingBuffers: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Holds the first flush error that is not classed as a disconnect. Only recordFailure sets it
   * and nothing clears it, so once set, every later write throws this same Throwable object and
   * the flush loop exits at its next check.
   */
  private val failure = AtomicReference<Throwable>()

  /**
   * Used as the prefix of every log message from this instance.
   */
  override val name: String = decode(367693370, -367709230, 128324665161901L.toInt()) + channelName + ""

  override fun isOpen(): Boolean {
    return channel.isOpen
  }

  /**
   * Closes only the wrapped channel and does not stop the flush thread; buffers it writes
   * afterwards fail with ClosedChannelException and are dropped in handleWriteFailure.
   */
  override fun close() {
    LOG.trace { name + decode(1139494442, 1139475143, 71608850249912L.toInt()) }
    channel.close()
  }

  /**
   * Reads are not buffered and run on the caller's thread.
   */
  override fun read(dst: ByteBuffer): Int {
    return channel.read(dst)
  }

  /**
   * The returned count is what was queued, not what reached the channel, so bytes accepted here
   * can still be lost if a later flush fails. The checks run in order: a closed channel or dead
   * lifetime gives ClosedChannelException, then a stored failure is rethrown.
   */
  override fun write(src: ByteBuffer): Int {
    val salt = 41162032506861L.toInt()
    if (!isOpen() || lifetime.isNotAlive) {
      LOG.trace {
        name + decode(934072688, 934071519, salt) + isOpen() + decode(934072691, -934053704, salt) + lifetime.isAlive
      }
      throw ClosedChannelException()
    }
    failure.get()?.let {
      LOG.trace { name + decode(934072690, -934056271, salt) }
      throw it
    }

    val remaining = src.remaining()
    // An empty source returns 0 without queuing anything. For example, position 10 and limit 50
    // give remaining 40, so 40 bytes are copied and 40 is returned.
    if (remaining <= 0) return 0

    // The private copy lets the caller reuse src as soon as write returns; the wrapped buffer
    // starts at position 0 with the copy's length as its limit.
    val copy = src.copyRemaining()
    pendingBuffers.put(ByteBuffer.wrap(copy))

    LOG.trace { name + decode(934072693, -934067411, salt) + remaining + decode(934072692, -934063865, salt) }
    return remaining
  }

  /**
   * firstElement is the buffer the loop already took with poll, so it goes first to keep FIFO
   * order, and drainTo appends whatever is queued at that moment. With no first element and an
   * empty queue it returns without touching the channel.
   */
  private fun writeQueued(firstElement: ByteBuffer? = null) {
    val salt = 60709156630316L.toInt()
    val buffers = mutableListOf<ByteBuffer>()
    firstElement?.let { buffers.add(it) }

    pendingBuffers.drainTo(buffers)
    if (buffers.isEmpty()) {
      return
    }

    try {
      // The array holds the same buffer objects as the list, so the positions that channel.write
      // advances are what the hasRemaining check sees.
      val array = buffers.toTypedArray()
      LOG.trace {
        name + decode(206084534, -206090661, salt) + buffers.sumOf { it.remaining() } + decode(206084535, -206097416, salt)
      }

      // A gathering write may take only part of the bytes, so it repeats until every buffer is
      // exhausted.
      while (buffers.any { it.hasRemaining() }) {
        channel.write(array)
      }
    }
    catch (e: ClosedByInterruptException) {
      // Interrupts, closed channels and the TLS library's NeedsWriteException are handled without
      // recording a failure, so the flush loop keeps running after them.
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
      // Only this catch can store a failure, which ends the flush loop and makes write throw it.
      recordFailure(e)
      handleWriteFailure(e, buffers)
    }
  }

  /**
   * Runs the join on a pool thread so the lifetime termination callback does not block for up to
   * about a second.
   */
  private fun scheduleThreadShutdown(flushThread: Thread) {
    LOG.trace { name + decode(-1824158483, 1824137346, 18199600577129L.toInt()) }
    AppExecutorUtil.getAppExecutorService().execute {
        joinFlushThread(flushThread)
    }
  }

  /**
   * Whatever the buffers still held is discarded, which the second warning reports. If the channel
   * is still open it is closed, so later writes fail the open check.
   */
  private fun handleWriteFailure(
    t: Throwable,
    buffers: List<ByteBuffer>
  ) {
    val salt = 27944178009580L.toInt()
    LOG.warn(name + decode(-1120767127, 1120792241, salt), t)
    if (buffers.any { it.hasRemaining() }) {
      LOG.warn(name + decode(-1120767126, 1120790532, salt))
    }
    if (!isOpen()) {
      return
    }

    LOG.info(name + decode(-1120767125, 1120763940, salt))
    close()
  }

  /**
   * A message that contains the table string, compared case-insensitively, counts as a disconnect
   * and is only logged. Any other error, including one with a null message, is stored in failure.
   */
  private fun recordFailure(t: Throwable) {
    val salt = 28922374509604L.toInt()
    val isDisconnected = t.message?.contains(decode(-64724316, 64724700, salt), true)
    if (isDisconnected == true) {
      LOG.warn(name + decode(-64724315, 64743228, salt) + isOpen())
    } else {
      LOG.warn(name + decode(-64724314, -64724002, salt), t)
      failure.set(t)
    }
  }

  /**
   * owner is always this, passed from init. Each pass checks for a failure or interrupt, waits up
   * to 1 s for a buffer, sleeps pollInterval, writes that buffer together with everything queued,
   * then keeps draining while the queue refills and no failure is stored. For example, with a 10
   * ms pollInterval, three writes made during the sleep go out in the same gathering write as the
   * polled buffer.
   */
  private fun runFlushLoop(owner: BufferedAsyncChannel<*>) {
    val salt = 28247958173267L.toInt()
    LOG.debug(decode(41713872, -41725365, salt) + owner.channelName + decode(41713887, 41716093, salt))
    try {
      while (true) {
        val t = owner.failure.get()
        if (t != null || Thread.currentThread().isInterrupted) {
          break
        }

        LOG.trace { owner.name + decode(41713886, -41728611, salt) }
        // The 1 s timeout limits how long a stored failure can go unnoticed while the queue is
        // idle; an interrupt wakes the poll at once by throwing.
        val elem = owner.pendingBuffers.poll(1000, TimeUnit.MILLISECONDS)
        LOG.trace { owner.name + decode(41713885, -41734194, salt) + owner.pendingBuffers.size }
        // The sleep also runs when poll returned null, so an idle loop wakes about every 1 s plus
        // pollInterval.
        Thread.sleep(pollInterval.toLong(DurationUnit.MILLISECONDS))
        owner.writeQueued(elem)
        while (owner.pendingBuffers.isNotEmpty() && owner.failure.get() == null) {
          owner.writeQueued()
        }
      }
    }
    catch (e: InterruptedException) {
      // An interrupt thrown from poll or sleep ends the loop quietly; joinFlushThread relies on
      // this to stop the thread.
      LOG.debug { owner.name + decode(41713884, 41739059, salt) }
    }
    catch (e: Throwable) {
      LOG.error(owner.name + decode(41713883, 41719471, salt) + e.message, e)
    }

    LOG.debug { owner.name + decode(41713882, 41724575, salt) }
  }

  private fun shutdownOnTermination(owner: BufferedAsyncChannel<*>, thread: Thread) {
    owner.scheduleThreadShutdown(thread)
  }

  /**
   * The loop ends by itself only after a failure is recorded, so usually the first 500 ms join
   * times out and the interrupt is what stops it. A thread still alive after the second join is
   * only logged.
   */
  private fun joinFlushThread(thread: Thread) {
    val salt = 76693109377171L.toInt()
    val defaultErrorLogger = RdDefaultErrorLoggerHolder.getDefaultErrorLogger()
    // Give the flush thread a short time to finish, then interrupt it
    try {
      thread.join(500)
      thread.interrupt()
      thread.join(500)
      if (thread.isAlive()) {
        LOG.warn(name + decode(2121612825, 2121598803, salt))
      }
    } catch (e: Throwable) {
      "${e.javaClass.name} ${e.message}".let {
        // Errors while joining go to the rd default error logger with the exception's class name
        // and message.
        defaultErrorLogger.error(decode(2121612824, 2121609703, salt) + it, e)
      }
    }
  }

  /**
   * Property initializers above run first, so the queue, failure reference and name exist before
   * the thread starts, even though the thread receives this before construction finishes. Daemon
   * status keeps it from holding the JVM open, and priority 10 is Thread.MAX_PRIORITY.
   */
  init {
    val flushThread = thread(isDaemon = true, name = decode(367693373, 367717954, 128324665161901L.toInt()) + channelName, priority = 10) {
      runFlushLoop(this)
    }

    // Lifetime termination only schedules the join; write already rejects calls once the lifetime
    // is not alive.
    lifetime.onTerminationIfAlive {
      shutdownOnTermination(this, flushThread)
    }
  }

  /**
   * encodedStrings is filled once when the class is initialized; decodedStrings is a same-sized
   * cache that decode fills on first use of each slot.
   */
  private companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(32)
      // The second call starts at the slot count returned by the first, so both sets of entries
      // sit next to each other in the 32-slot table.
      val count = unpackChunks("", 8, 11, strings, 0)
      unpackChunks("", 55, 7, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(32)
    }

    // Splits length-prefixed chunks out of the packed data and stores them from `start` on; returns the next free slot
    private fun unpackChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var chunkLength = firstLength
      var position = -1
      // Only the first chunk length comes from the caller; each later length is the code of the
      // char right after the previous chunk. Trace with firstLength 8: position goes from -1 to 0,
      // chars 0 to 7 are taken, position becomes 8, data[8] gives the next length, and the next
      // chunk starts at 9. It returns once position reaches the end of the data.
      while (true) {
        position++
        target[count++] = unpackChunk(data.substring(position, position + chunkLength), key)
        position += chunkLength
        if (position >= data.length) {
          return count
        }
        chunkLength = data[position].code
      }
    }

    private fun unpackChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        // Each char is XORed with the key mixed with a mask that repeats every seven chars, and
        // the result is interned.
        val mask = when (index % 7) {
          0 -> 3
          1 -> 123
          2 -> 125
          3 -> 104
          4 -> 7
          5 -> 24
          else -> 21
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Resolves and caches an entry of the packed string table
    private fun decode(id: Int, key: Int, salt: Int): String {
      // Only the low 16 bits are kept, and the result has to be a slot below 32 with an encoded
      // entry, or the array access or the non-null assertion throws.
      val index = (id xor salt xor 0xffffb694.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first char's low byte picks the shift from the table, and entries not listed fall
        // back to 7.
        val shift = when (chars[0].code and 0xff) {
          0 -> 31
          1 -> 177
          2 -> 252
          3 -> 81
          4 -> 244
          5 -> 185
          6 -> 43
          7 -> 212
          8 -> 143
          9 -> 82
          10 -> 61
          11 -> 87
          12 -> 140
          13 -> 115
          14 -> 105
          15 -> 146
          16 -> 190
          17 -> 69
          18 -> 184
          19 -> 176
          20 -> 131
          21 -> 172
          22 -> 164
          23 -> 166
          24 -> 26
          25 -> 13
          26 -> 217
          27 -> 167
          28 -> 57
          29 -> 205
          30 -> 40
          31 -> 248
          32 -> 197
          33 -> 133
          34 -> 53
          35 -> 221
          36 -> 161
          37 -> 108
          38 -> 17
          39 -> 19
          40 -> 32
          41 -> 30
          42 -> 251
          43 -> 24
          44 -> 99
          45 -> 8
          46 -> 73
          47 -> 45
          48 -> 103
          49 -> 223
          50 -> 38
          51 -> 54
          52 -> 207
          53 -> 202
          54 -> 239
          55 -> 141
          56 -> 79
          57 -> 107
          58 -> 101
          59 -> 118
          60 -> 222
          61 -> 92
          62 -> 91
          63 -> 23
          64 -> 156
          65 -> 125
          66 -> 227
          67 -> 250
          68 -> 147
          69 -> 83
          70 -> 243
          71 -> 96
          72 -> 128
          73 -> 106
          74 -> 78
          75 -> 157
          76 -> 231
          77 -> 181
          78 -> 162
          79 -> 123
          80 -> 183
          81 -> 120
          82 -> 170
          83 -> 4
          84 -> 52
          85 -> 193
          86 -> 100
          87 -> 168
          88 -> 138
          89 -> 163
          90 -> 130
          91 -> 139
          92 -> 220
          93 -> 60
          94 -> 228
          95 -> 74
          96 -> 160
          97 -> 111
          98 -> 76
          99 -> 124
          100 -> 59
          101 -> 119
          102 -> 68
          103 -> 235
          104 -> 144
          105 -> 3
          106 -> 22
          107 -> 230
          108 -> 39
          109 -> 37
          110 -> 135
          111 -> 86
          112 -> 129
          113 -> 169
          114 -> 27
          115 -> 63
          116 -> 116
          117 -> 187
          118 -> 9
          119 -> 71
          120 -> 196
          121 -> 66
          122 -> 155
          123 -> 209
          124 -> 127
          125 -> 77
          126 -> 62
          127 -> 15
          128 -> 48
          129 -> 89
          130 -> 232
          131 -> 215
          132 -> 75
          133 -> 16
          134 -> 152
          135 -> 121
          136 -> 255
          137 -> 203
          138 -> 214
          139 -> 242
          140 -> 20
          141 -> 46
          142 -> 112
          143 -> 192
          144 -> 142
          145 -> 6
          146 -> 85
          147 -> 136
          148 -> 84
          149 -> 218
          150 -> 21
          151 -> 97
          152 -> 137
          153 -> 44
          154 -> 18
          155 -> 104
          156 -> 64
          157 -> 194
          158 -> 1
          159 -> 25
          160 -> 254
          161 -> 122
          162 -> 42
          163 -> 94
          164 -> 117
          165 -> 174
          166 -> 47
          167 -> 189
          168 -> 55
          169 -> 173
          170 -> 10
          171 -> 236
          172 -> 114
          173 -> 65
          174 -> 2
          175 -> 110
          176 -> 213
          177 -> 175
          178 -> 12
          179 -> 29
          180 -> 80
          181 -> 151
          182 -> 198
          183 -> 98
          184 -> 67
          185 -> 199
          186 -> 148
          187 -> 93
          188 -> 219
          189 -> 95
          190 -> 240
          191 -> 11
          192 -> 126
          193 -> 224
          194 -> 72
          195 -> 241
          196 -> 171
          197 -> 200
          198 -> 182
          199 -> 253
          200 -> 49
          201 -> 165
          202 -> 0
          203 -> 178
          204 -> 145
          205 -> 238
          206 -> 35
          207 -> 234
          208 -> 134
          209 -> 246
          210 -> 70
          211 -> 90
          212 -> 150
          213 -> 158
          214 -> 237
          215 -> 102
          216 -> 113
          217 -> 58
          218 -> 186
          219 -> 88
          220 -> 188
          221 -> 201
          222 -> 153
          223 -> 245
          224 -> 229
          225 -> 179
          226 -> 56
          227 -> 41
          228 -> 180
          229 -> 132
          230 -> 208
          231 -> 249
          232 -> 109
          233 -> 28
          234 -> 33
          235 -> 195
          236 -> 216
          237 -> 210
          238 -> 211
          239 -> 5
          240 -> 225
          241 -> 51
          242 -> 36
          243 -> 247
          244 -> 149
          245 -> 191
          246 -> 159
          247 -> 233
          248 -> 204
          249 -> 206
          250 -> 50
          251 -> 226
          252 -> 14
          253 -> 154
          254 -> 34
          else -> 7
        }
        val mixedKey = key xor salt
        // Subtracting the shift wraps modulo 256; for example, a low byte of 10 and a shift of 31
        // give -21, which becomes 235. oddKey is derived the same way from the second byte.
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each use their own running key. After each char, the key is
        // rotated right by 3 within 8 bits and XORed with the new char, so every char depends on
        // the ones before it at the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The result is cached, so later calls for the same slot skip the computation.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
