/*
 * Moves length-prefixed frames over a byte channel. send writes a 4-byte size followed by the
 * frame's bytes. readFrame reads the size, checks it, then reads exactly that many bytes and
 * builds a Frame through FrameFactory. Frames and errors passed to sendFrame and sendError wait in
 * unlimited queues until start launches pumps that forward each queue into a broadcast flow, which
 * subscribe and subscribeErrors listen to on the caller's lifetime. Atomic started and stopped
 * flags make start and close act only once, and close hands shutdown to ConnectionCloser on the IO
 * dispatcher.
 */
package com.intellij.platform.split.connection.buffered

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.transport.buffered.frames.ControlFrame
import com.intellij.platform.split.connection.transport.buffered.frames.ControlFrame2
import com.intellij.platform.split.connection.transport.buffered.frames.Frame
import com.intellij.platform.split.connection.transport.buffered.frames.FrameException
import com.intellij.platform.split.connection.transport.buffered.frames.FrameFactory
import com.intellij.platform.split.connection.socket.SplitChannel
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow

class FrameTransport(private val lifetime: Lifetime, label: String, internal val channel: ByteChannel) : SessionState, SplitChannel {
  companion object {
    /**
     * Size of each thread-local read and write buffer; a packet whose total size exceeds it gets a
     * dedicated buffer instead.
     */
    private const val BUFFER_SIZE = 64 * 1024
    private const val HEADER_SIZE = 4
    private const val ZERO = 0
    /**
     * Upper bound on an incoming packet size; readFrame raises an error above it before allocating
     * anything.
     */
    private const val MAX_FRAME_SIZE = 300_000_000

    // Encoded string table, loaded once and decoded on demand by decode()
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Cache filled by decode and indexed like encryptedStrings, so each entry is built at most
     * once.
     */
    private val decodedStrings = arrayOfNulls<String>(40)

    internal val logger = Logger.getInstance(FrameTransport::class.java)

    /**
     * Per-thread buffers let readers on different threads reuse storage without sharing it; a
     * thread's buffer is overwritten by that thread's next readFrame.
     */
    private val readBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }

    private val writeBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }

    private val DECODE_TABLE = intArrayOf(
      219, 8, 29, 213, 164, 35, 79, 212, 161, 118, 45, 141, 126, 77, 215, 99,
      56, 97, 192, 75, 170, 146, 230, 52, 101, 168, 87, 61, 236, 139, 108, 84,
      134, 124, 49, 15, 207, 62, 166, 26, 128, 47, 53, 196, 206, 193, 199, 157,
      9, 88, 107, 184, 208, 93, 82, 78, 158, 125, 180, 244, 6, 136, 178, 218,
      174, 159, 113, 165, 155, 28, 123, 167, 121, 194, 245, 72, 186, 16, 64, 228,
      100, 221, 216, 143, 173, 188, 214, 225, 33, 4, 138, 57, 249, 98, 46, 130,
      17, 250, 150, 73, 41, 37, 253, 63, 243, 42, 10, 19, 137, 175, 185, 36,
      86, 92, 14, 0, 191, 247, 83, 211, 160, 129, 156, 242, 119, 241, 201, 127,
      5, 176, 7, 122, 74, 234, 197, 140, 203, 117, 30, 111, 148, 80, 110, 58,
      32, 132, 251, 103, 255, 235, 50, 59, 115, 90, 237, 69, 116, 202, 246, 66,
      22, 162, 226, 18, 179, 39, 135, 142, 149, 252, 70, 76, 105, 38, 109, 13,
      81, 94, 102, 229, 153, 114, 223, 238, 24, 240, 20, 106, 104, 169, 217, 3,
      254, 21, 210, 152, 68, 209, 133, 34, 2, 222, 144, 205, 27, 233, 172, 154,
      71, 189, 204, 95, 190, 31, 151, 91, 120, 67, 163, 220, 55, 198, 177, 43,
      54, 60, 239, 25, 147, 187, 171, 85, 248, 40, 112, 1, 65, 51, 11, 44,
      181, 183, 182, 12, 89, 23, 195, 200, 227, 231, 131, 96, 48, 232, 224, 145,
    )

    // Splits the packed data into length-prefixed chunks and unmasks each chunk
    private fun loadEncryptedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(40)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var chunkKey = 100
      var lastPart = false
      var offset = -1
      // Each pass XORs one chunk with chunkKey combined with a mask that cycles through seven
      // values by position and stores the result. It then takes the next chunk's length from the
      // character after the chunk. When the first run ends, a second run is processed with its own
      // length and key before the loop stops.
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var pos = 0
        do {
          val mask = when (pos % 7) {
            0 -> 77
            1 -> 41
            2 -> 76
            3 -> 97
            4 -> 57
            5 -> 111
            else -> 105
          }
          chars[pos] = (chars[pos].code xor (chunkKey xor mask)).toChar()
          pos++
        }
        while (pos < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (lastPart) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = 42
        chunkKey = 11
        lastPart = true
        offset = -1
      }
      return strings
    }

    // Returns the table entry selected by id and key, decoding and caching it on first use
    private fun decode(id: Int, seed: Int, key: Int): String {
      // Id and key are combined with a fixed constant and cut to 16 bits to pick the slot; calls
      // within one method share the same key.
      val index = (id xor key xor 0x6261) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the first stored character selects a shift from DECODE_TABLE, which is
      // subtracted from both starting keys.
      val shift = DECODE_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // Even positions start from the low byte of seed xor key and odd positions from its second
      // byte, each wrapped back into 0..255. For example, a low byte of 10 with a shift of 20
      // gives -10, which becomes 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (pos in chars.indices) {
        if (pos % 2 == 0) {
          chars[pos] = (chars[pos].code xor evenKey).toChar()
          // After each character, the 8-bit key is rotated right by 3 and mixed with the character
          // just produced, so each output depends on all earlier ones of the same parity.
          evenKey = ((evenKey ushr 3) or (evenKey shl 5) xor chars[pos].code) and 0xff
        }
        else {
          chars[pos] = (chars[pos].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3) or (oddKey shl 5) xor chars[pos].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  /**
   * The transport name prefixes most log messages below.
   */
  override val name: String = decode(-1680515968, -1680507945, -1680523550) + label

  private val frames = BroadcastFlow<Frame>(
    decode(-1680515961, -1680522496, -1680523550),
    MutableSharedFlow()
  )

  /**
   * Queue for frames passed to sendFrame. Its unlimited capacity means enqueue never suspends for
   * lack of room, and the pump launched by start drains it into frames.
   */
  internal val outgoing = ChannelWrapper<Frame>(
    decode(-1680515962, 1680532244, -1680523550),
    Channel(capacity = Channel.UNLIMITED)
  ).apply {
    // Inside apply, channel resolves to the wrapper's coroutine channel, so this handler runs when
    // that queue closes, not the byte channel.
    channel.invokeOnClose(::logError)
  }

  private val errors = BroadcastFlow<Throwable>(
    decode(-1680515963, 1680509081, -1680523550),
    MutableSharedFlow()
  )

  internal val errorChannel = ChannelWrapper<Throwable>(
    decode(-1680515964, -1680516333, -1680523550),
    Channel(capacity = Channel.UNLIMITED)
  ).apply {
    channel.invokeOnClose(::logClose)
  }

  /**
   * Each flag moves from false to true at most once through compareAndSet, which keeps start and
   * close from running their work twice.
   */
  private val started = AtomicBoolean(false)
  private val stopped = AtomicBoolean(false)

  private val isStarted get() = started.get()
  private val isStopped get() = stopped.get()

  override fun send(frame: Frame) {
    // Rewinding ensures the whole payload is written even if the frame's buffer was read before.
    val payload = frame.buffer.apply {
      rewind()
    }

    val payloadSize = payload.remaining()
    val packageSize = HEADER_SIZE + payloadSize

    if (logger.isTraceEnabled) {
      logger.trace("$name${decode(2058594949, -2058610795, 2058602733)}$payloadSize${decode(2058594950, 2058593777, 2058602733)}")
    }

    // A packet that fits in 64 KiB uses a slice of this thread's write buffer limited to the exact
    // packet size. For example, a 100-byte payload gives a 104-byte slice, while a 70,000-byte
    // payload allocates 70,004 bytes.
    val request = if (packageSize > BUFFER_SIZE) {
      ByteBuffer.allocate(packageSize)
    }
    else {
      writeBuffers.get().slice().apply {
        limit(packageSize)
      }
    }

    // Writes the length in the buffer's default big-endian order, then the payload, and rewinds so
    // writeAll sends from the first byte.
    request.apply {
      putInt(payloadSize)
      put(payload)
      rewind()
    }

    // A closed channel drops the frame with only a trace message, while a failed write on an open
    // channel throws IllegalStateException from check.
    if (!channel.isOpen) {
      if (logger.isTraceEnabled) {
        logger.trace("$name${decode(2058594951, -2058592576, 2058602733)}")
      }
      return
    }

    check(channel.writeAll(request)) {
      "$name${decode(2058594944, 2058610876, 2058602733)}"
    }
  }

  override fun subscribe(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit) =
    frames.subscribeTo(lifetime, filter, handler)

  override fun subscribeErrors(lifetime: Lifetime, handler: (Throwable) -> Unit) =
    errors.subscribeTo(lifetime, handler = handler)

  override fun start() {
    if (!started.compareAndSet(false, true)) {
      logger.warn("$name${decode(-1175611329, 1175585148, -1175586225)}")
      return
    }
    outgoing pump frames
    errorChannel pump errors
  }

  /**
   * Takes entries straight from the outgoing queue rather than from the flow. A ControlFrame2 is
   * returned, a plain ControlFrame is skipped by recursing for the next entry, and any other frame
   * raises FrameException.
   */
  override suspend fun receive(): ControlFrame2 = when {
    !isStopped -> error(decode(-1421914781, 1421908252, -1421922544))

    isStarted -> error(decode(-1421914782, 1421926275, -1421922544))

    else -> when (val incoming = outgoing.channel.receive()) {
      is ControlFrame2 -> {
        if (logger.isTraceEnabled) {
          logger.trace("$name${decode(-1421914779, 1421920618, -1421922544)}$incoming")
        }
        incoming
      }

      is ControlFrame -> receive()

      else -> throw FrameException(ControlFrame2::class.java, incoming)
    }
  }

  override fun close() {
    if (logger.isDebugEnabled) {
      logger.debug("$name${decode(1959208783, -1959229616, 1959216440)}")
    }

    // This check runs before the stopped flag, so a closed byte channel raises an error even on a
    // repeated close instead of the info message.
    if (!channel.isOpen) {
      error("$name${decode(1959208782, -1959228810, 1959216440)}$channel")
    }

    if (!stopped.compareAndSet(false, true)) {
      logger.info("$name${decode(1959208769, -1959217354, 1959216440)}")
      return
    }

    // Shutdown runs asynchronously under this transport's lifetime, so close returns before it
    // completes.
    lifetime.launch(Dispatchers.IO, action = ConnectionCloser(this))
  }

  internal fun readFrame(): Frame? {
    // The header goes into a 4-byte slice at the start of this thread's read buffer. The buffer's
    // own position stays at zero, so the later getInt reads those bytes back.
    val readBuffer = readBuffers.get().apply { rewind() }
    val headerSlice = readBuffer.slice().apply {
      limit(Int.SIZE_BYTES)
    }

    // A closed channel or an incomplete header yields null, whereas an incomplete body below
    // throws.
    if (!channel.isOpen) {
      logger.warn("$name${decode(-730923153, 730925919, -730948329)}")
      return null
    }

    if (!channel.readAll(headerSlice)) {
      logger.warn("$name${decode(-730923156, -730941713, -730948329)}")
      return null
    }

    readBuffer.rewind()
    val packetSize = readBuffer.getInt()

    // Negative sizes and sizes above 300,000,000 are rejected before any allocation.
    if (packetSize < 0) {
      error("$name${decode(-730923155, 730933378, -730948329)}$packetSize")
    }

    if (packetSize > MAX_FRAME_SIZE) {
      error("$name${decode(-730923158, 730943594, -730948329)}$packetSize${decode(-730923157, -730925291, -730948329)}")
    }

    // Bodies up to 64 KiB reuse the read buffer and overwrite the header bytes. For example, a
    // 70,000-byte body gets a fresh buffer of exactly that size.
    val requestBuffer = if (packetSize <= BUFFER_SIZE) readBuffer.apply { rewind() }
    else ByteBuffer.allocate(packetSize)

    val requestSlice = requestBuffer.slice().apply {
      limit(packetSize)
    }

    check(channel.readAll(requestSlice)) {
      "$name${decode(-730923159, 730948564, -730948329)}$packetSize"
    }

    // The frame is built from a slice covering only the body; for small packets that slice shares
    // storage with this thread's read buffer.
    val frameSlice = requestBuffer.apply { rewind() }.slice().apply {
      limit(packetSize)
    }

    val frame = FrameFactory.create(frameSlice)

    if (logger.isTraceEnabled) {
      logger.trace("$name${decode(-730923178, -730929173, -730948329)}$frame")
    }
    return frame
  }

  internal suspend fun sendFrame(frame: Frame) {
    outgoing.enqueue(frame)
  }

  internal suspend fun sendError(e: Throwable) {
    errorChannel.enqueue(e)
  }

  private suspend fun <T> ChannelWrapper<T>.enqueue(entry: T) {
    if (logger.isTraceEnabled) {
      logger.trace("${this@FrameTransport.name}${decode(537005887, 537029903, 537030015)}$name${decode(537005884, -537008913, 537030015)}$entry")
    }

    // Sending on an unlimited channel never waits for room, but it throws once the channel is
    // closed.
    channel.send(entry)
  }

  private fun <T> BroadcastFlow<T>.subscribeTo(
    lifetime: Lifetime,
    filter: (T) -> Boolean = { true },
    handler: (T) -> Unit,
  ) {
    if (logger.isDebugEnabled) {
      logger.debug("${decode(-1562834951, 1562807476, -1562810949)}$name")
    }
    // Subscribing after start only logs a warning. Each flow here wraps a MutableSharedFlow
    // created with no replay, so items forwarded before the subscription starts are not delivered
    // to it.
    if (isStarted) {
      logger.warn("${this@FrameTransport.name}${decode(-1562834946, -1562806227, -1562810949)}")
    }

    val subscription = FlowSubscription(
      flow = this,
      filter = filter,
      handler = handler,
    )

    // Each subscription runs as its own coroutine on the IO dispatcher and ends with the caller's
    // lifetime, not the transport's.
    lifetime.launch(Dispatchers.IO, action = subscription)
  }

  private infix fun <T> ChannelWrapper<T>.pump(flow: BroadcastFlow<T>) {
    // The pump runs under the transport's lifetime and is given the transport itself along with
    // the queue and the target flow.
    lifetime.launch(Dispatchers.IO, action = ChannelPump(this, flow, this@FrameTransport))
  }

  /**
   * Close handler for the outgoing queue; it only logs, and only at debug level.
   */
  private fun logError(e: Throwable?) {
    if (logger.isDebugEnabled) {
      logger.debug("$name${decode(-885938245, -885935797, -885930497)}$e")
    }
  }

  /**
   * Close handler for the error queue; like logError, it only writes a debug message.
   */
  private fun logClose(e: Throwable?) {
    if (logger.isDebugEnabled) {
      logger.debug("$name${decode(943094458, 943095785, 943069437)}$e")
    }
  }
}
