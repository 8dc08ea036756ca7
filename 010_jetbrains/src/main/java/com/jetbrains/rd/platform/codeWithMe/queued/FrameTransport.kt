/*
 * Moves length-prefixed frames over a byte channel: each message is a four-byte big-endian size
 * followed by the frame bytes. startReading runs a background loop that parses frames. It queues
 * each frame, or the exception that ended the loop, in one of two unbounded channels. Before
 * start, receiveFrame takes AckFrame items straight from that queue; start then forwards both
 * queues into shared flows that subscribeFrames and subscribeErrors listeners collect. writeFrame
 * blocks the caller's thread and may sleep first for the delay set through setDelay. The texts
 * used in log and check messages are stored encoded and decoded on first use by decrypt.
 */
package com.jetbrains.rd.platform.codeWithMe.queued

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ControlFrame as AckFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.HeartbeatFrame as ErrorFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.FrameFactory
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.FrameTypeException
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.isActive
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration

/**
 * One instance owns one ByteChannel; the given lifetime bounds the reading loop and the forwarding
 * coroutines.
 */
@Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
class FrameTransport(
  private val lifetime: Lifetime,
  channelName: String,
  private val channel: ByteChannel
) : DelayController, com.jetbrains.rd.platform.codeWithMe.net.channel.Connection {

  companion object {
    // Per-position masks applied when unpacking the encoded string blobs
    private val segmentMasks = intArrayOf(41, 32, 8, 104, 53, 126, 33)

    // Substitution table selected by the first character of an encoded string
    private val shiftTable = intArrayOf(
      42, 254, 39, 231, 219, 178, 34, 251, 152, 157, 92, 153, 60, 135, 173, 88,
      216, 40, 196, 159, 19, 207, 186, 223, 132, 37, 95, 164, 11, 98, 234, 252,
      215, 214, 141, 24, 143, 108, 189, 130, 117, 70, 168, 15, 12, 253, 235, 155,
      194, 14, 43, 31, 182, 54, 209, 146, 150, 233, 51, 93, 0, 193, 175, 197,
      8, 120, 203, 72, 101, 129, 208, 124, 65, 192, 230, 6, 137, 199, 106, 188,
      58, 112, 113, 23, 247, 200, 205, 57, 248, 107, 166, 202, 89, 96, 67, 118,
      212, 187, 148, 218, 85, 115, 121, 97, 191, 156, 131, 119, 228, 240, 243, 90,
      133, 64, 75, 239, 142, 213, 27, 9, 227, 236, 160, 181, 99, 241, 217, 250,
      185, 56, 78, 145, 174, 123, 77, 3, 46, 52, 66, 94, 161, 80, 246, 68,
      102, 139, 86, 220, 211, 44, 255, 222, 195, 136, 29, 232, 13, 41, 74, 35,
      165, 10, 4, 38, 198, 32, 127, 138, 17, 180, 149, 50, 210, 7, 144, 111,
      62, 83, 33, 87, 122, 105, 26, 170, 76, 125, 91, 79, 104, 224, 109, 162,
      151, 237, 36, 229, 103, 55, 172, 201, 22, 147, 21, 225, 59, 110, 48, 69,
      171, 140, 184, 49, 25, 100, 244, 28, 18, 82, 126, 190, 221, 158, 128, 163,
      47, 238, 167, 242, 226, 30, 5, 16, 114, 179, 53, 45, 204, 206, 84, 20,
      1, 183, 61, 176, 71, 177, 134, 81, 63, 2, 73, 169, 154, 116, 249, 245
    )

    /**
     * Filled once when the class is initialised; a decrypt index selects a slot here, and
     * decodedStrings caches the result in the same slot.
     */
    private val encodedStrings: Array<String?> = decodeTable()
    private val decodedStrings = arrayOfNulls<String>(40)

    private val logger: Logger = Logger.getInstance(FrameTransport::class.java)

    private const val BUFFER_SIZE = 64 * 1024
    /**
     * The size prefix is one Int, written and read with ByteBuffer's default big-endian order.
     */
    private const val HEADER_SIZE = Int.SIZE_BYTES
    private const val NO_FLAGS = 0
    /**
     * Upper bound on a declared incoming size; a larger prefix makes readFrame throw before any
     * allocation.
     */
    private const val MAX_FRAME_SIZE = 300_000_000

    /**
     * Per-thread 64 KiB scratch buffers that serve every message up to BUFFER_SIZE; larger
     * messages get a fresh buffer sized to fit.
     */
    private val readBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }
    private val writeBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }

    private fun decodeTable(): Array<String?> {
      val table = arrayOfNulls<String>(40)
      // The second blob's segments are stored right after the first's, starting at the count the
      // first call returns.
      val count = decodeBlob("", 8, 103, table, 0)
      decodeBlob("", 42, 69, table, count)
      return table
    }

    // Splits a blob into length-prefixed segments and unmasks each of them
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      if (blob.isEmpty()) return start
      var count = start
      var length = firstLength
      // Starts at -1 so the increment below lands on 0 for the first segment. Later increments
      // step over the length character. For example, with firstLength 3 the chars 0..2 form a
      // segment, blob[3] gives the next length, and that segment starts at 4.
      var position = -1
      while (true) {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        var i = 0
        do {
          // Each character is XORed with the call's key combined with a mask that repeats every
          // seven positions.
          chars[i] = (chars[i].code xor (key xor segmentMasks[i % 7])).toChar()
          i++
        } while (i < chars.size)
        target[count++] = String(chars).intern()
        position += length
        // Reaching the end of the blob right after a segment ends decoding and returns the next
        // free slot.
        if (position >= blob.length) {
          return count
        }
        length = blob[position].code
      }
    }

    // Resolves an encoded string by its index and decodes it once, caching the result
    private fun decrypt(first: Int, second: Int, seed: Int): String {
      // Only the low 16 bits of the mixed value are kept, and getOrNull makes an index outside the
      // 40 slots miss the cache rather than throw.
      val index = (first xor seed xor 0xfffff5ad.toInt()) and 0xffff
      decodedStrings.getOrNull(index)?.let { return it }
      // An index with no stored entry yields an empty string and caches nothing.
      val chars = (encodedStrings.getOrNull(index) ?: return "").toCharArray()
      val shift = shiftTable[chars[0].code and 0xff]
      val mixed = second xor seed
      // The low and high bytes of second xor seed each lose the shift and wrap modulo 256; for
      // example a byte of 5 with a shift of 10 gives -5, then 251.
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
          // Each decoded character feeds the next key for its parity: the key rotates right by
          // three within eight bits and is XORed with the character, so 9 becomes 33 before the
          // XOR.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }

  override val name = decrypt(16753676, 16763167, 101820772929954L.toInt()) + channelName

  private val frameFlow = NamedFlow<Frame>(decrypt(16753675, -16748920, 101820772929954L.toInt()), MutableSharedFlow())
  /**
   * Int.MAX_VALUE capacity makes this channel unbounded, so the reading loop's send does not wait
   * for a consumer.
   */
  private val incoming = NamedChannel<Frame>(decrypt(16753674, 16775699, 101820772929954L.toInt()), Channel(Int.MAX_VALUE)).apply {
    channel.invokeOnClose { onIncomingClosed(it) }
  }

  private val errorFlow = NamedFlow<Throwable>(decrypt(16753673, 16747910, 101820772929954L.toInt()), MutableSharedFlow())
  private val errors = NamedChannel<Throwable>(decrypt(16753672, 16774559, 101820772929954L.toInt()), Channel(Int.MAX_VALUE)).apply {
    channel.invokeOnClose { onErrorsClosed(it) }
  }

  private val isStarted: Boolean get() = started.get()
  private val started = AtomicBoolean(false)

  private val isReadingStarted: Boolean get() = readingStarted.get()
  private val readingStarted = AtomicBoolean(false)

  /**
   * Volatile because the DelayController setters can be called from threads other than the one
   * running writeFrame.
   */
  @Volatile private var enabled = true
  @Volatile private var delay: Duration? = null

  override fun setEnabled(state: Boolean) {
    enabled = state
  }

  override fun setDelay(delay: Duration?) {
    this.delay = delay
  }

  override fun isOpen(): Boolean = channel.isOpen

  override fun writeFrame(frame: Frame) {
    val key = 91779238285771L.toInt()
    // The sleep happens only while enabled and for a positive delay, and it blocks the calling
    // thread.
    delay?.takeIf { enabled && it.isPositive() }?.let { Thread.sleep(it.inWholeMilliseconds) }
    val data = frame.buffer
    // Rewinding sends the whole frame buffer from index 0 up to its limit, whatever position
    // earlier reads left.
    data.rewind()
    val frameSize = data.remaining()
    // For a 100-byte frame this is 104, which fits the 64 KiB thread buffer; 70000 bytes would
    // take a fresh allocation.
    val messageSize = HEADER_SIZE + frameSize

    if (logger.isTraceEnabled) {
      logger.trace(name + decrypt(-82140049, -82123239, key) + frameSize + decrypt(-82140052, -82118192, key))
    }

    val source = when {
      messageSize > BUFFER_SIZE -> ByteBuffer.allocate(messageSize)
      else -> {
        // A slice starts at index 0 with its own position, so the shared per-thread buffer itself
        // is never moved.
        val buffer = writeBuffers.get().slice()
        buffer.limit(messageSize)
        buffer
      }
    }

    source.putInt(frameSize)
    source.put(data)
    source.rewind()

    // On a closed channel the frame is dropped quietly, apart from trace logging.
    if (!channel.isOpen) {
      if (logger.isTraceEnabled) {
        logger.trace(name + decrypt(-82140051, -82147487, key))
      }
      return
    }

    // A false result from writeAll becomes an IllegalStateException for the caller.
    check(channel.writeAll(source)) { name + decrypt(-82140054, -82117411, key) }
  }

  override fun subscribeFrames(lifetime: Lifetime, filter: (Frame) -> Boolean, callback: (Frame) -> Unit) =
    subscribeFlow(lifetime, frameFlow, filter, callback)

  override fun subscribeErrors(lifetime: Lifetime, callback: (Throwable) -> Unit) =
    subscribeFlow(lifetime, errorFlow, callback = callback)

  override fun start() {
    // Forwarding begins once; after that, receiveFrame fails its check and frames reach only flow
    // subscribers.
    if (started.compareAndSet(false, true)) {
      forwardFlow(incoming, frameFlow)
      forwardFlow(errors, errorFlow)
    } else {
      logger.warn(name + decrypt(-680939106, -680925573, 124653516768290L.toInt()))
    }
  }

  // Frames can be received directly only while reading runs and before start() forwards them to subscribers
  @Throws(FrameTypeException::class)
  override suspend fun receiveFrame(): AckFrame {
    val key = 128925347001871L.toInt()
    // A direct receive needs the reading loop running and no forwarding yet, otherwise both would
    // compete for the same queue.
    check(isReadingStarted) { decrypt(981287856, 981302795, key) }
    check(!isStarted) { decrypt(981287857, -981282352, key) }
    val frame = incoming.channel.receive()
    return when (frame) {
      is AckFrame -> frame.also {
        if (logger.isTraceEnabled) {
          logger.trace(name + decrypt(981287862, -981294968, key) + it)
        }
      }
      is ErrorFrame -> receiveFrame()
      else -> throw FrameTypeException(AckFrame::class.java, frame)
    }
  }

  override fun startReading() {
    val key = 84423541201679L.toInt()
    if (logger.isDebugEnabled) {
      logger.debug(name + decrypt(-1664029004, -1664040643, key), null)
    }
    check(channel.isOpen) { name + decrypt(-1664029003, 1664053776, key) + channel }
    // The loop is launched only once per instance; further calls only log.
    if (readingStarted.compareAndSet(false, true)) {
      lifetime.launch(Dispatchers.IO) {
        while (isActive) {
          val frame = try {
            readFrame()
          } catch (e: Exception) {
            // Any read failure, including a size outside the allowed range, goes to the error
            // queue and stops the loop; a null result stops it silently.
            sendError(e)
            break
          } ?: break
          sendFrame(frame)
        }
        // reading has ended: the channel is closed, and a handshake read waiting for a frame fails
        channel.close()
        incoming.channel.close()
      }
    } else {
      logger.info(name + decrypt(-1664028998, 1664038878, key))
    }
  }

  @Suppress("BlockingMethodInNonBlockingContext")
  private fun readFrame(): Frame? {
    val key = 88164818104221L.toInt()
    val buffer = readBuffers.get()
    buffer.rewind()
    // The header is read through a four-byte view so readAll cannot consume payload bytes into the
    // header.
    val sizeBuffer = buffer.slice()
    sizeBuffer.limit(HEADER_SIZE)

    if (!channel.isOpen) {
      logger.warn(name + decrypt(-2024416727, 2024436661, key))
      return null
    }
    if (!channel.readAll(sizeBuffer)) {
      logger.warn(name + decrypt(-2024416726, -2024407937, key))
      return null
    }

    buffer.rewind()
    // Reads the big-endian size from index 0 of the scratch buffer.
    val messageSize = buffer.int
    if (messageSize < 0) {
      error(name + decrypt(-2024416725, -2024426103, key) + messageSize)
    }
    if (messageSize > MAX_FRAME_SIZE) {
      error(name + decrypt(-2024416724, 2024421992, key) + messageSize + decrypt(-2024416723, 2024439298, key))
    }

    val destination = when {
      messageSize > BUFFER_SIZE -> ByteBuffer.allocate(messageSize)
      else -> buffer.apply { rewind() }
    }
    val target = destination.slice().apply { limit(messageSize) }
    check(channel.readAll(target)) { name + decrypt(-2024416721, -2024437425, key) + messageSize }

    destination.rewind()
    // The frame gets a view limited to the payload; for small messages it shares this thread's
    // scratch buffer.
    val data = destination.slice().apply { limit(messageSize) }
    val frame = FrameFactory.create(data)
    if (logger.isTraceEnabled) {
      logger.trace(name + decrypt(-2024416752, 2024415191, key) + frame)
    }
    return frame
  }

  private fun <T> subscribeFlow(
    lifetime: Lifetime,
    flow: NamedFlow<T>,
    filter: (T) -> Boolean = { true },
    callback: (T) -> Unit
  ) {
    val key = 124582725167908L.toInt()
    if (logger.isDebugEnabled) {
      logger.debug(decrypt(1391189674, -1391194033, key) + flow.name, null)
    }
    // Subscribing after start still works, but anything already emitted has been missed, hence the
    // warning.
    if (isStarted) {
      logger.warn(name + decrypt(1391189677, 1391168408, key))
    }
    // started at once, so that the subscription collects before start() forwards any frame
    lifetime.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
      flow.flow.filter { filter(it) }.collect { callback(it) }
    }
  }

  private fun <T> forwardFlow(channel: NamedChannel<T>, flow: NamedFlow<T>) {
    lifetime.launch(Dispatchers.IO) {
      // The loop ends when the source channel is closed; emit on a MutableSharedFlow with no
      // buffer waits until every current subscriber takes the item, and drops it when there is
      // none.
      for (entry in channel.channel) {
        flow.flow.emit(entry)
      }
    }
  }

  private suspend fun sendFrame(frame: Frame) = sendTo(incoming, frame)

  private suspend fun sendError(error: Throwable) = sendTo(errors, error)

  private suspend fun <T> sendTo(channel: NamedChannel<T>, entry: T) {
    val key = 116330786967542L.toInt()
    if (logger.isTraceEnabled) {
      logger.trace(name + decrypt(-1597752710, -1597750325, key) + channel.name + decrypt(-1597752711, 1597735780, key) + entry)
    }
    channel.channel.send(entry)
  }

  /**
   * Called by invokeOnClose with the close cause, which is null for a normal close like the one at
   * the end of the reading loop.
   */
  private fun onIncomingClosed(exception: Throwable?) {
    if (logger.isDebugEnabled) {
      logger.debug(name + decrypt(-129383288, 129393473, 7082530451712L.toInt()) + exception, null)
    }
  }

  private fun onErrorsClosed(exception: Throwable?) {
    if (logger.isDebugEnabled) {
      logger.debug(name + decrypt(888898015, -888899561, 60094293505108L.toInt()) + exception, null)
    }
  }
}
