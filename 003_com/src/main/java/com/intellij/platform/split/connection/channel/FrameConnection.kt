/*
 * Sends and receives size-prefixed frames over a ByteChannel. writeFrame writes each frame
 * directly to the channel. The coroutine that close() starts reads headers and bodies, parses
 * frames and queues them in an unbounded frame channel, and queues read failures in a separate
 * error channel. Before open(), receive() takes ack frames straight from that channel. open()
 * starts coroutines that re-emit queued entries into shared flows, which subscribe and
 * subscribeErrors collect. Log and error text comes from a string table that decrypt decodes on
 * first use and then caches.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.transport.channel.frame.AckFrame
import com.intellij.platform.split.connection.transport.channel.frame.ConnectionException
import com.intellij.platform.split.connection.transport.channel.frame.EndOfStream
import com.intellij.platform.split.connection.transport.channel.frame.Frame
import com.intellij.platform.split.connection.transport.channel.frame.FrameParser
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 64 shl 10 is 65,536 bytes: frames that fit use a per-thread buffer, and larger ones get a fresh
 * allocation.
 */
private const val BUFFER_SIZE = 64 shl 10
/**
 * The size prefix is one Int, so every frame carries 4 extra bytes.
 */
private const val HEADER_SIZE = Int.SIZE_BYTES
private const val DEFAULT_FLAGS = 0
/**
 * readFrame rejects any incoming body size above this before it allocates anything.
 */
private const val MAX_FRAME_SIZE = 300_000_000

/**
 * Indexed by character position modulo 7 while the string table is built.
 */
private val STRING_KEYS = intArrayOf(119, 78, 91, 126, 90, 57, 66)

/**
 * Indexed by the low byte of a string's first character in decrypt.
 */
private val STRING_SHIFTS = intArrayOf(
  221, 60, 209, 185, 142, 252, 15, 1, 69, 17,
  237, 199, 13, 146, 179, 70, 217, 34, 111, 150,
  208, 72, 93, 243, 156, 33, 201, 85, 175, 90,
  82, 180, 25, 123, 23, 52, 148, 239, 32, 214,
  18, 58, 107, 38, 186, 40, 183, 118, 30, 161,
  75, 29, 246, 191, 248, 249, 230, 129, 87, 103,
  101, 143, 234, 137, 41, 22, 203, 14, 154, 228,
  144, 132, 204, 48, 125, 162, 59, 216, 220, 108,
  50, 44, 56, 26, 176, 182, 76, 8, 227, 63,
  74, 238, 12, 245, 141, 206, 61, 57, 192, 212,
  170, 253, 135, 4, 134, 92, 109, 79, 224, 105,
  28, 222, 164, 97, 112, 223, 106, 122, 168, 128,
  71, 51, 96, 130, 133, 210, 36, 250, 53, 197,
  236, 177, 178, 62, 165, 194, 54, 24, 160, 147,
  226, 205, 225, 98, 10, 167, 242, 251, 47, 83,
  2, 200, 9, 136, 188, 6, 231, 3, 120, 195,
  198, 5, 138, 99, 190, 100, 140, 16, 187, 169,
  157, 95, 229, 104, 88, 45, 21, 181, 73, 232,
  172, 11, 184, 35, 202, 233, 240, 121, 80, 81,
  116, 66, 155, 64, 89, 139, 244, 102, 247, 119,
  31, 151, 94, 235, 196, 86, 113, 218, 78, 67,
  213, 65, 153, 7, 215, 115, 173, 19, 159, 149,
  46, 20, 0, 189, 166, 27, 77, 91, 124, 254,
  126, 145, 255, 241, 127, 55, 131, 171, 152, 163,
  43, 39, 42, 211, 68, 117, 37, 158, 174, 114,
  193, 110, 207, 84, 49, 219,
)

class FrameConnection internal constructor(
  private val lifetime: Lifetime,
  id: String,
  private val channel: ByteChannel,
) : Connection, com.intellij.platform.split.connection.transport.socket.Connection {
  companion object {
    /**
     * Walks each source string segment by segment: the first segment length is given, each later
     * length is read from the character after a segment, and every character is XORed with the
     * seed combined with STRING_KEYS.
     */
    private val strings = arrayOfNulls<String>(40).also { table ->
      var count = 0
      for ((blob, firstLength, seed) in listOf(Triple("", 8, 73), Triple("", 42, 62))) {
        var position = -1
        var length = firstLength
        do {
          position++
          val chars = blob.substring(position, position + length).toCharArray()
          for (k in chars.indices) {
            chars[k] = (chars[k].code xor (seed xor STRING_KEYS[k % 7])).toChar()
          }
          table[count++] = String(chars).intern()
          position += length
          if (position < blob.length) {
            length = blob[position].code
          }
        } while (position < blob.length)
      }
    }
    /**
     * Same indexing as strings; a slot is filled the first time decrypt returns that entry.
     */
    private val decrypted = arrayOfNulls<String>(40)

    private val logger = logger<FrameConnection>()

    /**
     * Thread-local, so coroutines on different IO threads never share a scratch buffer; readFrame
     * reuses headerBuffer for small bodies too.
     */
    private val headerBuffer = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }
    private val bodyBuffer = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }

    /**
     * Returns the cached value if present. Otherwise two running keys are derived from the low and
     * high bytes of key minus a shift; even and odd positions are XORed with separate keys, and
     * each key then rotates right by 3 within a byte and mixes in the decoded character.
     */
    private fun decrypt(index: Int, key: Int): String {
      decrypted[index]?.let { return it }

      val chars = strings[index]!!.toCharArray()
      val shift = STRING_SHIFTS[chars[0].code and 0xff]
      // Wraps into 0..255, e.g. 0x10 - 0x20 = -16 becomes 240.
      var even = ((key and 0xff) - shift).let { if (it < 0) it + 256 else it }
      var odd = (((key and 0xffff) ushr 8) - shift).let { if (it < 0) it + 256 else it }
      for (k in chars.indices) {
        if (k % 2 == 0) {
          chars[k] = (chars[k].code xor even).toChar()
          // Rotation example: 0x01 ushr 3 is 0 and 0x01 shl 5 is 0x20, so the key becomes 0x20
          // before the XOR.
          even = ((even ushr 3 or (even shl 5)) xor chars[k].code) and 0xff
        } else {
          chars[k] = (chars[k].code xor odd).toChar()
          odd = ((odd ushr 3 or (odd shl 5)) xor chars[k].code) and 0xff
        }
      }

      return String(chars).intern().also { decrypted[index] = it }
    }
  }

  // Used as the prefix of every log and error message.
  override val name: String = decrypt(3, 0x78D0) + id

  // The channels are unlimited, so the reader never waits for consumers; a MutableSharedFlow
  // without replay drops values emitted while it has no subscribers.
  private val frameFlow = FlowHolder(decrypt(4, 0xE729), MutableSharedFlow<Frame>())
  private val frameChannel = ChannelHolder(decrypt(5, 0xC00A), Channel<Frame>(Channel.UNLIMITED))
  private val errorFlow = FlowHolder(decrypt(6, 0xE31B), MutableSharedFlow<Throwable>())
  private val errorChannel = ChannelHolder(decrypt(7, 0x3743), Channel<Throwable>(Channel.UNLIMITED))

  // Each flag flips only once; later calls to open() or close() just log.
  private val isOpened = AtomicBoolean()
  private val isClosed = AtomicBoolean()

  init {
    frameChannel.channel.invokeOnClose { cause ->
      logger.debug {
        name + decrypt(37, 0xAF7A) + cause
      }
    }
    errorChannel.channel.invokeOnClose { cause ->
      logger.debug {
        name + decrypt(38, 0x2849) + cause
      }
    }
  }

  // Each frame is written as its 4-byte size followed by its body
  override fun writeFrame(frame: Frame) {
    // Rewinding makes the whole serialized frame get copied, whatever its position was.
    val objectBuffer = frame.toByteBuffer().also { it.rewind() }
    val objectSize = objectBuffer.remaining()
    // Example: a 100-byte body gives a size of 104.
    val size = HEADER_SIZE + objectSize

    logger.trace {
      name + decrypt(9, 0xC2DD) + objectSize + decrypt(10, 0xD666)
    }

    val buffer = when {
      size > BUFFER_SIZE -> ByteBuffer.allocate(size)
      else -> bodyBuffer.get().slice().also {
        // The limit makes the write send exactly header plus body, not the rest of the 64 KiB
        // buffer.
        it.limit(size)
      }
    }.apply {
      putInt(objectSize)
      put(objectBuffer)
      rewind()
    }

    when {
      // On a closed channel the frame is dropped with only a trace log; a short write throws.
      channel.isOpen -> {
        if (!channel.writeAll(buffer)) {
          throw IllegalStateException(name + decrypt(12, 0x0FE9))
        }
      }

      else -> logger.trace {
        name + decrypt(11, 0xF72D)
      }
    }
  }

  override fun subscribe(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit) {
    collect(lifetime, frameFlow, filter, handler)
  }

  override fun subscribeErrors(lifetime: Lifetime, handler: (Throwable) -> Unit) {
    collect(lifetime, errorFlow, handler = handler)
  }

  // Forwarding starts here, so frames queued before open() reach subscribers only once this runs.
  override fun open() {
    if (!isOpened.compareAndSet(false, true)) {
      logger.warn(name + decrypt(17, 0xCDAB))

      return
    }

    forward(frameChannel, frameFlow)
    forward(errorChannel, errorFlow)
  }

  @Throws(ConnectionException::class)
  override suspend fun receive(): AckFrame {
    // Requires close() to have started the reader and open() not to have run; after open() the
    // forwarder also drains frameChannel, and each frame would go to only one of the two.
    check(isClosed()) { decrypt(18, 0xAB07) }
    check(!isOpened()) { decrypt(19, 0xE2BC) }

    // EndOfStream is skipped by waiting again; any other non-ack frame throws.
    return when (val frame = frameChannel.channel.receive()) {
      is AckFrame -> frame.also {
        logger.trace {
          name + decrypt(20, 0xE39A) + frame
        }
      }

      is EndOfStream -> receive()

      else -> throw ConnectionException(AckFrame::class.java, frame)
    }
  }

  override fun close() {
    logger.debug {
      name + decrypt(22, 0x371E)
    }

    // Throws IllegalStateException if the underlying channel is already closed.
    check(channel.isOpen) {
      name + decrypt(23, 0x4011) + channel
    }

    when {
      !isClosed.compareAndSet(false, true) -> logger.info(name + decrypt(24, 0x2F4D))

      else -> lifetime.launch(Dispatchers.IO) {
        try {
          while (channel.isOpen) {
            sendFrame(readFrame() ?: break)
          }
        } catch (e: Exception) {
          sendError(e)
        } finally {
          frameChannel.channel.close()
          errorChannel.channel.close()
        }
      }
    }
  }

  // Returns null when the channel is closed or the header is incomplete, and throws on a bad size
  // or a short body.
  private fun readFrame(): Frame? {
    val buffer = headerBuffer.get().apply {
      rewind()
    }
    // Limiting the slice to 4 bytes keeps readAll from consuming body bytes.
    val header = buffer.slice().apply {
      limit(HEADER_SIZE)
    }

    val isRead = when {
      channel.isOpen -> channel.readAll(header)

      else -> {
        logger.warn(name + decrypt(25, 0x1E5D))

        return null
      }
    }

    when {
      // Rewinding lets getInt read the size from offset 0.
      isRead -> buffer.rewind()

      else -> {
        logger.warn(name + decrypt(26, 0xDDBA))

        return null
      }
    }

    // Example: -1 or 300,000,001 both raise an error that goes to errorChannel.
    val objectSize = buffer.getInt().apply {
      if (this < 0) {
        error(name + decrypt(27, 0x960B) + this)
      }

      if (this > MAX_FRAME_SIZE) {
        error(name + decrypt(28, 0xB531) + this + decrypt(29, 0xA4D7))
      }
    }

    val objectBuffer = when {
      // The body overwrites the header bytes from offset 0; getInt moved the position to 4, so it
      // is rewound.
      objectSize <= BUFFER_SIZE -> buffer.apply { rewind() }
      else -> ByteBuffer.allocate(objectSize)
    }

    // The limit stops readAll at this frame's end, leaving the next header unread.
    val isObjectRead = channel.readAll(objectBuffer.slice().apply {
      limit(objectSize)
    })

    when {
      isObjectRead -> objectBuffer.rewind()

      else -> error(name + decrypt(31, 0x718F) + objectSize)
    }

    // The parser sees only this frame's bytes.
    return FrameParser.parse(objectBuffer.slice().apply {
      limit(objectSize)
    }).also { frame ->
      logger.trace {
        name + decrypt(32, 0xD7C1) + frame
      }
    }
  }

  private suspend fun sendFrame(frame: Frame) {
    sendTo(frameChannel, frame)
  }

  private suspend fun sendError(e: Throwable) {
    sendTo(errorChannel, e)
  }

  // Called only from the reader loop, which closes these channels only after it stops sending.
  private suspend fun <T : Any> sendTo(channel: ChannelHolder<T>, entry: T) {
    logger.trace {
      name + decrypt(33, 0x132F) + channel.name + decrypt(34, 0x4540) + entry
    }

    channel.channel.send(entry)
  }

  // The collector runs on Dispatchers.IO until the given lifetime ends. The warning flags late
  // subscriptions, since emitted frames are not replayed.
  private fun <T : Any> collect(
    lifetime: Lifetime,
    flow: FlowHolder<T>,
    filter: (T) -> Boolean = { true },
    handler: (T) -> Unit,
  ) {
    logger.debug {
      decrypt(35, 0x516B) + flow.name
    }

    when {
      isOpened() -> logger.warn(name + decrypt(36, 0xC46E))
    }

    lifetime.launch(Dispatchers.IO) {
      flow.flow.collect {
        if (filter(it)) {
          handler(it)
        }
      }
    }
  }

  private fun isOpened(): Boolean = isOpened.get()

  private fun isClosed(): Boolean = isClosed.get()

  // Emit can suspend while subscribers lag; the backlog waits in the unlimited channel, and the
  // loop ends when the reader closes the channel.
  private fun <T : Any> forward(channel: ChannelHolder<T>, flow: FlowHolder<T>) {
    lifetime.launch(Dispatchers.IO) {
      for (entry in channel.channel) {
        flow.flow.emit(entry)
      }
    }
  }
}
