/*
 * Moves length-prefixed frames over a ByteChannel: send2 writes a 4-byte size header and then the
 * frame bytes, and a background loop reads headers and bodies back into frames. That read loop is
 * launched by stop(), not start(); it pushes each decoded frame into sendQueue and any read
 * failure into errorQueue, and closes both queues when reading ends. start() pumps those queues
 * into shared flows that subscribe and onError collect, while receive() pulls data frames straight
 * from sendQueue and is allowed only while the loop runs and the pumps do not. Read and write
 * scratch buffers are per-thread 64 KiB buffers shared by all instances.
 */
package com.jetbrains.rd.platform.codeWithMe.bytes.channel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionCounter
import com.jetbrains.rd.platform.codeWithMe.bytes.channel.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.bytes.channel.Frame
import com.jetbrains.rd.platform.codeWithMe.bytes.channel.FrameFactory
import com.jetbrains.rd.platform.codeWithMe.bytes.channel.frames.ServiceFrame
import com.jetbrains.rd.platform.codeWithMe.bytes.channel.frames.UnexpectedFrameException
import com.jetbrains.rd.platform.codeWithMe.bytes.socket.NamedConnection
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableSharedFlow
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException

class FrameChannelTransport(
  private val lifetime: Lifetime,
  name: String,
  private val channel: ByteChannel
) : FrameTransport, NamedConnection {
  /**
   * The caller's name gets a fixed prefix, and every log line and error message of this instance
   * starts with the result.
   */
  override val name: String = decryptString(28180050 - 48300, 28180050 - 34112, 49276131667247L.toInt()) + name

  /**
   * MutableSharedFlow() has no replay or buffer, so a frame emitted while nobody collects is
   * dropped; subscribers should attach before start().
   */
  private val frameFlow = NamedSharedFlow<Frame>(decryptString(28180050 - 48305, -28180050 + 52926, 49276131667247L.toInt()), MutableSharedFlow())
  /**
   * Despite its name, this queue holds frames read from the channel; it is unbounded, so the read
   * loop never suspends on it while it is open.
   */
  private val sendQueue = NamedChannel<Frame>(decryptString(28180050 - 48306, -28180050 + 50461, 49276131667247L.toInt()), Channel(Channel.UNLIMITED))
  private val errorFlow = NamedSharedFlow<Throwable>(decryptString(28180050 - 48303, 28180050 - 41197, 49276131667247L.toInt()), MutableSharedFlow())
  /**
   * Unbounded like sendQueue; it receives at most one error, from the read loop's catch block.
   */
  private val errorQueue = NamedChannel<Throwable>(decryptString(28180050 - 48304, -28180050 + 58963, 49276131667247L.toInt()), Channel(Channel.UNLIMITED))
  private val started = AtomicBoolean(false)
  private val stopped = AtomicBoolean(false)

  private val isStarted: Boolean
    get() = started.get()

  private val isStopped: Boolean
    get() = stopped.get()

  /**
   * The close callbacks run whether a queue closes normally or with a cause; the connection count
   * is bumped only when no FlowMarker is current.
   */
  init {
    sendQueue.frame.invokeOnClose { logSendQueueClosed(this.name, it) }
    errorQueue.frame.invokeOnClose { logErrorQueueClosed(this.name, it) }
    if (FlowMarker.current() == null) {
      ConnectionCounter.setCount(ConnectionCounter.count() + 1)
    }
  }

  /**
   * The frame's buffer is rewound first, so its whole content from position zero is sent, whatever
   * position the caller left it at.
   */
  override fun send2(frame: Frame) {
    val key = 31238304976719L.toInt()
    val buffer = frame.buffer
    buffer.rewind()
    val frameSize = buffer.remaining()
    val bufferTotalSize = HEADER_SIZE + frameSize
    LOG.trace {
      name + decryptString(-1007797230 - 22598, 1007797230 + 20328, key) + frameSize +
        decryptString(-1007797230 - 22595, -1007797230 - 32626, key)
    }

    // Frames whose header plus body fit in 65536 bytes reuse this thread's buffer. For a 100-byte
    // frame the total is 104, so a 104-byte view of the shared buffer is written; a 70000-byte
    // frame gets a fresh 70004-byte buffer.
    val writeBuffer = if (bufferTotalSize > DEFAULT_BUFFER_SIZE) {
      ByteBuffer.allocate(bufferTotalSize)
    }
    else {
      writeBuffers.get().let {
        // The slice has its own position, so filling it never moves the thread-local buffer, which
        // stays at zero for the next call on this thread.
        it.slice().apply { limit(bufferTotalSize) }
      }
    }

    // Write the header and the actual frame data:
    writeBuffer.putInt(frameSize)
    writeBuffer.put(buffer)
    // Rewinding makes the whole header plus body the remaining range that writeAll sends.
    writeBuffer.rewind()

    // A closed channel makes the send a silent no-op after the buffer is built; only a write that
    // writeAll reports as incomplete throws.
    if (!channel.isOpen) {
      LOG.trace { name + decryptString(-1007797230 - 22596, -1007797230 - 15854, key) }
      return
    }

    // check throws IllegalStateException with the lazily built message when writeAll returns
    // false.
    check(writeAll(channel, writeBuffer)) {
      name + decryptString(-1007797230 - 22601, -1007797230 - 47099, key)
    }

    if (ConnectionCounter.mode() == 0) {
      FlowMarker.update("")
    }
  }

  /**
   * Each subscription gets its own coroutine in the caller's lifetime, so ending that lifetime
   * stops only this handler.
   */
  override fun subscribe(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit) {
    subscribeFlow(lifetime, frameFlow, filter, handler)
  }

  override fun onError(lifetime: Lifetime, handler: (Throwable) -> Unit) {
    subscribeFlow(lifetime, errorFlow, handler = handler)
  }

  /**
   * Only the first call launches the two pumps; later calls log a warning and return.
   */
  override fun start() {
    val key = 30715455859591L.toInt()
    if (!started.compareAndSet(false, true)) {
      LOG.warn(name + decryptString(-2144698410 - 14522, -2144698410 - 7758, key))
      return
    }

    // From here on, the pumps consume the queues, so receive() refuses to run once started is set.
    sendQueue.pump(frameFlow)
    errorQueue.pump(errorFlow)
  }

  /**
   * The channel must still be open, or check throws before the stopped flag is touched; a second
   * call only logs.
   */
  override fun stop() {
    val key = 126927671918357L.toInt()
    LOG.debug { name + decryptString(1496557260 + 44221, -1496557260 - 32777, key) }
    check(channel.isOpen) {
      name + decryptString(1496557260 + 44220, -1496557260 - 44558, key) + channel
    }

    if (!stopped.compareAndSet(false, true)) {
      LOG.info(name + decryptString(1496557260 + 44219, -1496557260 - 29227, key))
      return
    }

    // Reads incoming frames until the channel ends and forwards them to the queues
    lifetime.launch(Dispatchers.IO) {
      try {
        while (channel.isOpen) {
          val frame = readFrame() ?: break
          sendFrame(frame)
        }
      }
      catch (ce: CancellationException) {
        // Cancellation is rethrown so lifetime termination is not reported as a transport error.
        throw ce
      }
      catch (t: Throwable) {
        // Any other failure, such as a bad length or a short body, is queued once and then ends
        // the loop.
        sendError(t)
      }
      finally {
        // Closing the queues ends the pumps' consumeEach loops and makes later receive() calls
        // fail instead of waiting forever.
        sendQueue.frame.close()
        errorQueue.frame.close()
      }
    }
  }

  private fun <T> subscribeFlow(
    lifetime: Lifetime,
    flow: NamedSharedFlow<T>,
    filter: (T) -> Boolean = { true },
    handler: (T) -> Unit
  ) {
    val key = 53796651862505L.toInt()
    LOG.debug { decryptString(2108523090 - 56594, -2108523090 + 33580, key) + flow.name }

    // Collectors that attach after start() can miss frames already emitted, since the shared flows
    // keep no history.
    if (isStarted) {
      LOG.warn(name + decryptString(2108523090 - 56587, 2108523090 - 52761, key))
    }

    lifetime.launch(Dispatchers.IO) {
      flow.collect {
        if (filter(it)) {
          handler(it)
        }
      }
    }
  }

  /**
   * consumeEach drains the queue until it closes and then cancels it; each value is emitted to the
   * flow, which suspends until current collectors take it.
   */
  private fun <T> NamedChannel<T>.pump(flow: NamedSharedFlow<T>) {
    lifetime.launch(Dispatchers.IO) {
      frame.consumeEach { v ->
        flow.emit(v)
      }
    }
  }

  @Throws(UnexpectedFrameException::class)
  override suspend fun receive(): DataFrame {
    val key = 92825508982428L.toInt()
    check(isStopped) {
      decryptString(1619107710 + 57990, 1619238780 - 59801, key)
    }
    check(!isStarted) {
      decryptString(1619107710 + 57991, 1619238780 - 57110, key)
    }
    val frame = sendQueue.frame.receive()
    return when (frame) {
      is DataFrame -> {
        LOG.trace { name + decryptString(1619107710 + 57988, -1619238780 + 65510, key) + frame }
        frame
      }
      is ServiceFrame -> receive()
      else -> throw UnexpectedFrameException(DataFrame::class.java, frame)
    }
  }

  private fun readFrame(): Frame? {
    val key = 46093890714695L.toInt()
    // The thread-local buffer is rewound so the 4-byte header lands at offset zero, where
    // buffer.int reads it back.
    val buffer = readBuffers.get().apply { rewind() }

    val buffers = buffer.slice().apply { limit(HEADER_SIZE) }

    // Read the header of message first
    if (!channel.isOpen) {
      LOG.warn(name + decryptString(-301723140 + 48856, -301723140 + 57280, key))
      return null
    }

    // An incomplete header is treated as end of stream: null stops the read loop without queuing
    // an error.
    if (!readAll(channel, buffers)) {
      LOG.warn(name + decryptString(-301723140 + 48859, 301723140 - 48812, key))
      return null
    }
    buffer.rewind()
    // The header is a big-endian int, ByteBuffer's default order, matching putInt in send2.
    val frameLength = buffer.int
    // Negative sizes and sizes over 300_000_000 bytes throw, and the read loop turns that into an
    // error on errorQueue.
    if (frameLength < 0) throw IllegalStateException(name + decryptString(-301723140 + 48858, -301723140 + 56930, key) + frameLength)
    if (frameLength > MAX_FRAME_SIZE) throw IllegalStateException(
      name + decryptString(-301723140 + 48853, 301723140 - 52682, key) + frameLength +
        decryptString(-301723140 + 48852, 301723140 - 34645, key))

    // Bodies up to 65536 bytes overwrite the header in the same buffer; a length of 16 reads 16
    // body bytes into offsets 0 to 15, while a larger length gets a fresh buffer.
    val buf = if (frameLength > DEFAULT_BUFFER_SIZE) ByteBuffer.allocate(frameLength)
    else buffer.apply { rewind() }

    val buffers2 = buf.slice().apply { limit(frameLength) }

    // A body shorter than the header promised throws IllegalStateException with the expected
    // length.
    check(readAll(channel, buffers2)) {
      name + decryptString(-301723140 + 48854, -301723140 + 41847, key) + frameLength
    }

    buf.rewind()

    // FrameFactory receives a view limited to exactly the body, so bytes left from earlier, longer
    // frames stay out of reach.
    val buffer0 = buf.slice().apply { limit(frameLength) }
    val frame = FrameFactory.read(buffer0)
    LOG.trace { name + decryptString(-301723140 + 48881, -301723140 + 59444, key) + frame }
    return frame
  }

  private suspend fun sendFrame(frame: Frame) {
    sendTo(sendQueue, frame)
  }

  private suspend fun sendError(error: Throwable) {
    sendTo(errorQueue, error)
  }

  /**
   * send on an unbounded queue returns at once while the queue is open; after close it throws.
   */
  private suspend fun <T> sendTo(queue: NamedChannel<T>, entry: T) {
    val key = 96888936827261L.toInt()
    LOG.trace {
      name + decryptString(1230354090 + 28460, -1230354090 - 27681, key) + queue.name +
        decryptString(1230354090 + 28459, -1230354090 - 29352, key) + entry
    }
    queue.frame.send(entry)
  }

  companion object {
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Holds each string once it is decoded, so decryptString does the work only on first use of a
     * slot.
     */
    private val decryptedStrings = arrayOfNulls<String>(40)

    private val LOG = Logger.getInstance(FrameChannelTransport::class.java)

    private const val DEFAULT_BUFFER_SIZE = 65536
    private const val HEADER_SIZE = 4
    private const val NO_FLAGS = 0
    private const val MAX_FRAME_SIZE = 300_000_000

    /**
     * One buffer per thread lets concurrent readers and writers on different threads avoid sharing
     * scratch space.
     */
    private val readBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(DEFAULT_BUFFER_SIZE) }
    private val writeBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(DEFAULT_BUFFER_SIZE) }

    // Unmasks the packed string table; every chunk after the first is preceded by its length
    private fun unpackStrings(): Array<String?> {
      val mask = intArrayOf(114, 99, 103, 44, 125, 110, 11)
      val strings = arrayOfNulls<String>(40)
      var count = 0
      var packed = ""
      var chunkLength = 8
      var key = 56
      var index = -1
      var lastPart = false
      while (true) {
        index++
        val chars = packed.substring(index, index + chunkLength).toCharArray()
        for (k in chars.indices) {
          chars[k] = (chars[k].code xor (key xor mask[k % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        index += chunkLength
        if (index < packed.length) {
          chunkLength = packed[index].code
          continue
        }
        if (lastPart) break
        packed = ""
        chunkLength = 42
        key = 122
        index = -1
        lastPart = true
      }
      return strings
    }

    // Decodes an entry of the string table and caches the result
    private fun decryptString(slot: Int, seed: Int, key: Int): String {
      // The slot, key and a constant are combined and cut to 16 bits to pick the table index.
      val i = slot xor key xor -21366 and 0xFFFF
      if (decryptedStrings[i] == null) {
        val second = encryptedStrings[i]
        val cs = second!!.toCharArray()
        // The first character's low byte picks a table value that is subtracted from both starting
        // offsets, each wrapped back into 0 to 255.
        val tableKey = ENCODE_TABLE[cs[0].code and 0xFF]
        var off1 = (seed xor key) and 0xFF
        off1 -= tableKey
        if (off1 < 0) {
          off1 += 256
        }
        var off2 = ((seed xor key) and 0xFFFF) shr 8
        off2 -= tableKey
        if (off2 < 0) {
          off2 += 256
        }
        // Even and odd characters use separate running offsets, and each offset is updated from
        // the character just decoded, so every output depends on the ones before it.
        for (k in cs.indices) {
          if (k % 2 == 0) {
            cs[k] = (cs[k].code xor off1).toChar()
            off1 = (cs[k].code xor (off1 shl 5 or (off1 ushr 3))) and 0xFF
          }
          else {
            cs[k] = (cs[k].code xor off2).toChar()
            off2 = (cs[k].code xor (off2 shl 5 or (off2 ushr 3))) and 0xFF
          }
        }
        decryptedStrings[i] = String(cs).intern()
      }
      return decryptedStrings[i]!!
    }

    /**
     * The table has 256 entries, so any low byte of a character is a valid index.
     */
    private val ENCODE_TABLE = intArrayOf(
      252, 243, 91, 242, 78, 48, 208, 149, 34, 41,
      240, 233, 237, 166, 42, 238, 100, 63, 114, 58,
      81, 104, 127, 224, 128, 72, 226, 32, 170, 64,
      163, 197, 98, 147, 36, 84, 222, 52, 35, 201,
      90, 151, 120, 185, 229, 69, 62, 230, 167, 239,
      181, 53, 215, 250, 175, 56, 129, 33, 152, 7,
      196, 57, 203, 220, 96, 38, 11, 94, 212, 162,
      246, 138, 86, 191, 178, 74, 117, 244, 39, 25,
      223, 195, 125, 92, 4, 158, 13, 183, 179, 87,
      235, 236, 186, 216, 46, 59, 37, 141, 206, 130,
      231, 20, 202, 14, 142, 82, 248, 80, 143, 137,
      210, 176, 10, 30, 249, 146, 174, 193, 15, 77,
      232, 135, 29, 5, 187, 228, 50, 113, 85, 182,
      18, 102, 199, 153, 123, 124, 209, 28, 22, 103,
      16, 126, 160, 164, 115, 172, 211, 105, 148, 26,
      8, 9, 254, 118, 165, 225, 79, 122, 205, 188,
      19, 108, 95, 99, 40, 17, 192, 241, 44, 171,
      184, 51, 106, 132, 218, 119, 66, 198, 247, 111,
      133, 65, 134, 61, 49, 112, 24, 45, 159, 150,
      200, 157, 54, 97, 214, 219, 31, 136, 67, 43,
      194, 221, 173, 109, 155, 180, 73, 60, 255, 3,
      161, 68, 169, 234, 89, 116, 47, 0, 144, 204,
      21, 189, 6, 190, 131, 213, 227, 245, 1, 110,
      154, 140, 139, 71, 121, 145, 207, 217, 101, 177,
      107, 93, 23, 83, 76, 2, 75, 12, 156, 70,
      168, 251, 88, 27, 55, 253)

    /**
     * Called from invokeOnClose; the cause is null when the queue was closed without an error.
     */
    private fun logSendQueueClosed(name: String, e: Throwable?) {
      LOG.debug { name + decryptString(-1099415160 - 44462, -1099415160 - 32091, 100709492604789L.toInt()) + e }
    }

    private fun logErrorQueueClosed(name: String, e: Throwable?) {
      LOG.debug { name + decryptString(-809619390 + 59695, -809488320 - 64161, 51896899384797L.toInt()) + e }
    }
  }
}
