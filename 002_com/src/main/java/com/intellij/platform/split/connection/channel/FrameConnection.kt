/*
 * Sends frames over a byte channel as a 4-byte big-endian length header followed by the encoded
 * payload, and delivers incoming frames and errors to subscribers. Frames and errors are held in
 * two unlimited channels, and `start` launches one `QueueWriter` per queue to pair it with its
 * shared flow. `subscribe` and `onError` launch a `FlowReader` on those flows, and should be
 * called before `start`, otherwise a warning is logged. `receive` takes frames directly from the
 * frame queue. Names and log text come from `decodeString`, which decodes entries of a packed
 * string table once and caches them.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.channel.frame.AckFrame
import com.intellij.platform.split.connection.channel.frame.ControlFrame
import com.intellij.platform.split.connection.channel.frame.Frame
import com.intellij.platform.split.connection.channel.frame.FrameDecoder
import com.intellij.platform.split.connection.channel.frame.UnexpectedFrameException
import com.intellij.platform.split.connection.socket.Transport2
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Background tasks launched by `start`, `startReading` and `pump` run in this `lifetime`;
 * subscriptions run in the lifetime each caller passes.
 */
class FrameConnection(
  private val lifetime: Lifetime,
  name: String,
  private val channel: ByteChannel
) : FrameTransport, Transport2 {

  /**
   * The given name is appended to a fixed prefix, and the result begins every log line this class
   * writes.
   */
  override val name: String = decodeString(1978763790 - (-23271 and 0xffff), -1978763790 - -(-4416 and 0xffff), 139665725234850L.toInt()) + name

  private val incomingFrames = KotlinNamedSharedFlow<Frame>(
    decodeString(1978763790 - (-23268 and 0xffff), 1978763790 - (-733 and 0xffff), 139665725234850L.toInt()),
    MutableSharedFlow())
  /**
   * Both queues are unlimited, so `sendTo` never waits for capacity; items only build up until
   * something drains them.
   */
  private val frameQueue = KotlinNamedChannel<Frame>(
    decodeString(1978763790 - (-23269 and 0xffff), 1978763790 - (-3060 and 0xffff), 139665725234850L.toInt()),
    Channel(Channel.UNLIMITED))
  private val incomingErrors = KotlinNamedSharedFlow<Throwable>(
    decodeString(1978763790 - (-23266 and 0xffff), 1978763790 - (-23303 and 0xffff), 139665725234850L.toInt()),
    MutableSharedFlow())
  private val errorQueue = KotlinNamedChannel<Throwable>(
    decodeString(1978763790 - (-23267 and 0xffff), 1978632720 + (-2324 and 0xffff), 139665725234850L.toInt()),
    Channel(Channel.UNLIMITED))

  /**
   * `started` makes `start` take effect once; `finished` makes `startReading` take effect once.
   * Both use compare-and-set, so racing callers cannot both pass.
   */
  private val started = AtomicBoolean(false)
  private val finished = AtomicBoolean(false)

  init {
    // The close cause, which is null for a normal close, is logged at debug level.
    frameQueue.channel.invokeOnClose { LOG.debug { this.name + decodeString(1289073450 - 28466, 1289073450 - 32287, 114827239700873L.toInt()) + it } }
    errorQueue.channel.invokeOnClose { LOG.debug { this.name + decodeString(1339404330 + 16079, 1339404330 - 7167, 68544722474123L.toInt()) + it } }
  }

  private val isStarted: Boolean get() = started.get()

  private val isFinished: Boolean get() = finished.get()

  /**
   * Encodes frame and sends it to socket.
   */
  override fun send(frame: Frame) {
    // `rewind` makes the length cover the whole encoded payload, whatever the buffer's position
    // was after encoding.
    val buffer = frame.encode()
    buffer.rewind()
    val length = buffer.remaining()
    val totalSize = HEADER_SIZE + length
    LOG.trace {
      this.name + decodeString(-174978450 - -8119, -174978450 - -4825, 80195454390392L.toInt()) + length +
      decodeString(-174978450 - -8120, -174978450 - -10377, 80195454390392L.toInt())
    }

    // Frames up to 65536 bytes including the header reuse this thread's write buffer, for example
    // a 100-byte payload gives a 104-byte slice. A 65533-byte payload needs 65537 bytes and gets a
    // fresh buffer. `slice()` leaves the shared buffer's position untouched, so each slice starts
    // at offset 0.
    val frameBuffer = when {
      totalSize > BUFFER_SIZE -> ByteBuffer.allocate(totalSize)
      else -> writeBuffers.get().slice()
        .apply {
          limit(totalSize)
        }
    }
    // The header holds only the payload length, not the header itself, written big-endian as
    // `ByteBuffer` does by default.
    frameBuffer.putInt(length)
    frameBuffer.put(buffer)
    // Rewinding lets `writeAll` send from the header onward rather than from the end of what was
    // just written.
    frameBuffer.rewind()

    // When the channel is already closed, the frame is dropped with only a trace message, and the
    // caller gets no error.
    if (!channel.isOpen) {
      LOG.trace { this.name + decodeString(-174978450 - -8121, -174978450 - -10529, 80195454390392L.toInt()) } // Frame dropped
      return
    }
    val successWrite = channel.writeAll(frameBuffer)
    // When `writeAll` reports failure, `send` throws `IllegalStateException` instead of returning.
    if (!successWrite) {
      throw IllegalStateException(this.name + decodeString(-174978450 - -8114, -174978450 - -13987, 80195454390392L.toInt()))
    }
  }

  override fun subscribe(lifetime: Lifetime, filter: (Frame) -> Boolean, handle: (Frame) -> Unit) =
    subscribeFlow(lifetime, incomingFrames, filter, handle)

  /**
   * Errors are not filtered: every error reaching `incomingErrors` goes to `handle`.
   */
  override fun onError(lifetime: Lifetime, handle: (Throwable) -> Unit) =
    subscribeFlow(lifetime, incomingErrors, { _ -> true }, handle)

  override fun start() {
    // A second call to `start` logs a warning and launches nothing, so each queue gets at most one
    // pump.
    if (!started.compareAndSet(false, true)) {
      LOG.warn(this.name + decodeString(1099808370 + 6200, 1099808370 - 15862, 104076747320559L.toInt()))
      return
    }
    pump(frameQueue, incomingFrames)
    pump(errorQueue, incomingErrors)
  }

  @Throws(UnexpectedFrameException::class)
  override suspend fun receive(): AckFrame {
    // Both preconditions are checked before suspending; if either fails, `check` throws
    // `IllegalStateException`.
    check(isFinished) { decodeString(-814468980 - -(-21663 and 0xffff), 814468980 - (-19904 and 0xffff), 84227789201835L.toInt()) }
    check(!isStarted) { decodeString(-814468980 - -(-21664 and 0xffff), -814468980 - -(-19561 and 0xffff), 84227789201835L.toInt()) }
    
    // Suspends until a frame is queued, and throws if the queue is closed while waiting.
    val frame = frameQueue.channel.receive()
    
    return when (frame) {
      is AckFrame -> {
        LOG.trace { this.name + decodeString(-814468980 - -(-21665 and 0xffff), -814468980 - -(-25995 and 0xffff), 84227789201835L.toInt()) + frame }
        frame
      }
      is ControlFrame -> {
        // Control frames are discarded and the call receives again, so a run of control frames is
        // skipped until an ack or another frame type arrives.
        receive()
      }
      else -> throw UnexpectedFrameException(AckFrame::class.java, frame)
    }
  }

  override fun startReading() {
    LOG.debug { this.name + decodeString(857459940 + (-5508 and 0xffff), -857459940 + -(-17486 and 0xffff), 107710047374626L.toInt()) }
    // The open-channel check runs before the `finished` flag, so a closed channel throws even on a
    // repeated call.
    check(channel.isOpen) {
      this.name + decodeString(857459940 + (-5507 and 0xffff), -857591010 - -(-8742 and 0xffff), 107710047374626L.toInt()) + this.channel
    }
    if (!finished.compareAndSet(false, true)) {
      LOG.info(this.name + decodeString(857459940 + (-5494 and 0xffff), 857459940 + (-18619 and 0xffff), 107710047374626L.toInt()))
      return
    }
    // Only the first successful call reaches this point and launches the reading task on
    // `Dispatchers.IO`.
    val task = ReconnectTask(this)
    lifetime.launch(Dispatchers.IO, CoroutineStart.DEFAULT, task)
  }

  private fun readFrame(): Frame? {
    // header length
    val buffer = readBuffers.get()
    // The header is read into a 4-byte slice at offset 0 of this thread's read buffer, kept apart
    // from the write buffer so reads and writes on one thread never overwrite each other.
    buffer.rewind()
    val head = buffer.slice()
    head.limit(HEADER_SIZE)
    // integer is 4 bytes => range can be -2147483648 to 2147483647
    if (!channel.isOpen) {
      LOG.warn(this.name + decodeString(-1957661520 - 16937, 1957661520 + 10525, 124302985808074L.toInt()))
      // Null marks a closed channel or a short header read; a bad length or a short payload read
      // throws instead.
      return null
    }
    val successfulRead = channel.readAll(head)
    if (!successfulRead) {
      LOG.warn(this.name + decodeString(-1957661520 - 16940, -1957661520 - 5285, 124302985808074L.toInt()))
      return null
    }
    buffer.rewind()
    // For example, header bytes 00 00 01 00 give length 256.
    val length = buffer.int
    if (length < 0) {
      throw IllegalStateException(this.name + decodeString(-1957661520 - 16939, 1957661520 + 19898, 124302985808074L.toInt()) + length)
    }
    // Lengths above 300000000 are rejected before any buffer is allocated.
    if (length > MAX_FRAME_SIZE) {
      throw IllegalStateException(this.name + decodeString(-1957661520 - 16942, 1957661520 + 5778, 124302985808074L.toInt()) + length +
                                  decodeString(-1957661520 - 16941, -1957661520 - 14003, 124302985808074L.toInt()))
    }
    // Payloads up to 65536 bytes reuse the read buffer from offset 0, overwriting the header that
    // was already parsed. A length of 65537 allocates a new buffer.
    var frameBuffer = when {
      length <= BUFFER_SIZE -> {
        buffer.rewind()
        buffer
      }
      else -> ByteBuffer.allocate(length)
    }
    frameBuffer = frameBuffer.slice().apply {
      limit(length)
    }
    val successfulReadFrameBytes = channel.readAll(frameBuffer)
    if (!successfulReadFrameBytes) {
      throw IllegalStateException(this.name + decodeString(-1957661520 - 16943, -1957661520 - 27888, 124302985808074L.toInt()) + length)
    }
    frameBuffer.rewind()
    // After the read, the slice's position is at its end, so it is rewound and sliced again so
    // that `FrameDecoder` sees exactly bytes 0 to `length`.
    frameBuffer = frameBuffer.slice().apply {
      limit(length)
    }
    val frame = FrameDecoder.decode(frameBuffer)
    LOG.trace { this.name + decodeString(-1957661520 - 16882, 1957661520 + 9075, 124302985808074L.toInt()) + frame }
    return frame
  }

  private suspend fun <T: Any> sendTo(queue: KotlinNamedChannel<T>, entry: T) {
    LOG.trace {
      this.name + decodeString(-1624481580 + -(-26569 and 0xffff), 1624481580 + (-26289 and 0xffff), 96824118194920L.toInt()) + queue.name +
      decodeString(-1624481580 + -(-26570 and 0xffff), 1624481580 + (-11455 and 0xffff), 96824118194920L.toInt()) + entry
    }
    // On an unlimited channel, `send` does not wait for room; it throws if the queue has been
    // closed.
    queue.channel.send(entry)
  }

  private suspend fun queueFrame(frame: Frame) {
    sendTo(frameQueue, frame)
  }

  private suspend fun queueError(t : Throwable) {
    sendTo(errorQueue, t)
  }

  private fun <T : Any> subscribeFlow(
    lifetime: Lifetime, flow: KotlinNamedSharedFlow<T>,
    filter : (T)->Boolean, handle: (T) -> Unit
  ) {
    LOG.debug { decodeString(1045021110 - (-5747 and 0xffff), -1044890040 + -(-4045 and 0xffff), 107237788394078L.toInt()) + flow.name }
    // A `MutableSharedFlow()` with default settings keeps no replay, so values emitted before this
    // reader subscribes are not delivered to it.
    if (isStarted) {
      LOG.warn(this.name + decodeString(1045021110 - (-5752 and 0xffff), -1044890040 + -(-14579 and 0xffff), 107237788394078L.toInt()))
    }
    val task = FlowReader(flow, filter, handle)
    // The reader runs in the caller's lifetime, not the connection's.
    lifetime.launch(Dispatchers.IO, CoroutineStart.DEFAULT, task)
  }

  private fun <T: Any> pump(queue: KotlinNamedChannel<T>, flow: KotlinNamedSharedFlow<T>) {
    val task = QueueWriter(queue, flow, this)
    lifetime.launch(Dispatchers.IO, CoroutineStart.DEFAULT, task)
  }

  companion object {
    // per-position masks used to unpack the string table
    private val UNPACK_MASK = intArrayOf(17, 101, 108, 37, 39, 21, 68)

    // rotation offsets selected by the first character of a packed string
    private val ROTATION_TABLE = intArrayOf(
      119, 137, 109, 125, 231, 72, 29, 0, 228, 43, 17, 163, 173, 202, 242, 131,
      152, 194, 187, 192, 86, 218, 151, 36, 145, 199, 85, 88, 188, 127, 49, 251,
      241, 156, 70, 76, 5, 183, 100, 255, 157, 126, 82, 130, 101, 30, 198, 210,
      234, 223, 197, 57, 220, 175, 225, 20, 31, 227, 200, 140, 44, 107, 75, 23,
      166, 153, 33, 6, 180, 122, 42, 51, 222, 191, 232, 208, 154, 40, 239, 233,
      80, 168, 1, 147, 185, 18, 62, 74, 13, 235, 95, 64, 171, 35, 155, 206,
      91, 216, 116, 22, 238, 124, 8, 14, 9, 97, 150, 92, 230, 181, 90, 190,
      99, 236, 78, 143, 213, 249, 112, 248, 178, 189, 41, 201, 229, 250, 244, 21,
      32, 158, 136, 55, 245, 196, 7, 121, 128, 4, 195, 47, 138, 54, 59, 66,
      87, 186, 94, 170, 46, 139, 117, 209, 114, 254, 11, 141, 15, 146, 81, 52,
      203, 102, 24, 108, 204, 38, 226, 160, 177, 84, 73, 221, 115, 162, 93, 243,
      129, 135, 105, 27, 98, 207, 12, 71, 45, 89, 65, 148, 83, 164, 69, 25,
      37, 212, 68, 110, 39, 252, 167, 159, 96, 104, 16, 56, 215, 224, 247, 34,
      219, 111, 174, 123, 113, 79, 19, 61, 205, 28, 217, 60, 50, 161, 132, 106,
      253, 184, 142, 144, 3, 134, 176, 58, 149, 103, 179, 133, 67, 118, 63, 237,
      48, 120, 26, 214, 240, 53, 10, 172, 2, 193, 211, 246, 165, 77, 169, 182
    )

    /**
     * `packedStrings` holds the unmasked table and `decodedStrings` caches each slot after its
     * first decode; both have 40 slots.
     */
    private val packedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(40)

    private val LOG = Logger.getInstance(FrameConnection::class.java)

    private const val BUFFER_SIZE = 65536
    private const val HEADER_SIZE = 4
    private const val MAX_FRAME_SIZE = 300000000 // 300MB

    /**
     * Each thread gets its own 64 KiB read buffer and write buffer, created on first use.
     */
    private val readBuffers = ThreadLocal.withInitial(::allocateReadBuffer)
    private val writeBuffers = ThreadLocal.withInitial(::allocateWriteBuffer)
    private fun allocateReadBuffer() = ByteBuffer.allocate(BUFFER_SIZE)
    private fun allocateWriteBuffer() = ByteBuffer.allocate(BUFFER_SIZE)

    // The packed data comes in two chunks; each entry is preceded by its length character.
    private fun unpackStrings(): Array<String?> {
      val table = arrayOfNulls<String>(40)
      var count = 0
      var data = ""
      var chunkKey = 77
      var entryLength = 8
      var index = -1
      var secondChunk = false
      while (true) {
        // The increment steps past the length character (the first entry's length is preset), then
        // reads that many characters as one entry.
        index++
        table[count++] = unmask(data.substring(index, index + entryLength), chunkKey)
        index += entryLength
        if (index < data.length) {
          entryLength = data[index].code
          continue
        }
        if (secondChunk) {
          break
        }
        // When the first chunk runs out, decoding switches to the second chunk with key 43 and a
        // preset first length of 42; after the second chunk the loop stops.
        data = ""
        chunkKey = 43
        entryLength = 42
        index = -1
        secondChunk = true
      }
      return table
    }

    private fun unmask(packed: String, chunkKey: Int): String {
      val chars = packed.toCharArray()
      for (i in chars.indices) {
        // Each character is XORed with the chunk key combined with the mask entry for its position
        // modulo 7.
        chars[i] = (chars[i].code xor (chunkKey xor UNPACK_MASK[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    private fun decodeString(selector: Int, seed: Int, methodKey: Int): String {
      // The slot comes from XORing `selector`, `methodKey` and 0x7a54, keeping the low 16 bits;
      // every call site passes its own `selector` and `seed` with a shared `methodKey`.
      val slot = (selector xor methodKey xor 0x7a54) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = packedStrings[slot]!!.toCharArray()
        // The low byte of the entry's first packed character picks the rotation that is subtracted
        // from both starting keys.
        val rotation = ROTATION_TABLE[chars[0].code and 0xff]
        val mixed = seed xor methodKey
        // Subtraction wraps into 0..255, for example 10 - 200 = -190, plus 256 gives 66. The odd
        // key uses bits 8 to 15 of `mixed` in the same way.
        var evenKey = (mixed and 0xff) - rotation
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - rotation
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character, its key is rotated right by 3 within 8 bits and XORed with the
            // decoded character. For example, key 0x01 becomes 0x20 before the XOR, so every later
            // character depends on the ones before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded string is cached, so later calls with the same slot return it without
        // decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
