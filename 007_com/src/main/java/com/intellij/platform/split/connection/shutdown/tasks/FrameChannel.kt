/*
 * Moves length-prefixed frames over a ByteChannel in both directions. Outbound, handleFrame writes
 * each frame as a 4-byte big-endian length plus its payload on the caller's thread. Inbound, close
 * launches a loop on the lifetime that reads frames with readFrame and queues them in outgoing.
 * That loop sends any failure to errors and closes both queues when it stops. Queued items reach
 * callers through start, which pumps each queue into a shared flow collected by subscribe and
 * subscribeErrors, or through receive, which runs only after close and never after start.
 */
package com.intellij.platform.split.connection.shutdown.tasks

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.transport.Endpoint
import com.intellij.platform.split.connection.shutdown.tasks.protocol.Frame
import com.intellij.platform.split.connection.shutdown.tasks.protocol.FrameReader
import com.intellij.platform.split.connection.shutdown.tasks.protocol.Marker
import com.intellij.platform.split.connection.shutdown.tasks.protocol.Message2
import com.intellij.platform.split.connection.shutdown.tasks.protocol.ProtocolException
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
 * Duplex channel for framed messages. Queued frames are either passed to flows attached with
 * [subscribe] or taken one by one with [receive]; the sink [handleFrame] writes frames straight
 * to the underlying byte channel.
 *
 * An instance cannot be reused: [start] and [close] take effect only once.
 */
class FrameChannel(
    private val lifetime: Lifetime,
    tag: String,
    private val channel: ByteChannel,
) : Transport2, Endpoint.FrameSink {

    /**
     * Prefix of every log line and exception message here: a fixed decoded piece followed by tag.
     */
    override val name: String = decode(-779866500 - 27974, -779866500 - 32425, 86836428670188L.toInt()) + tag + ""

    /**
     * Set by the first start; once set, receive refuses to run and subscribeFlow warns.
     */
    private val started = AtomicBoolean(false)
    /**
     * Set by the first close that gets past the open check, which is also what launches the read
     * loop; receive requires it.
     */
    private val closed = AtomicBoolean(false)

    private val isStarted: Boolean get() = started.get()
    private val isClosed: Boolean get() = closed.get()

    /**
     * Flow of frames delivered to [subscribe] handlers.
     */
    private val frames = NamedFlow<Frame>(decode(-779866500 - 27979, 779866500 + 36045, 86836428670188L.toInt()), MutableSharedFlow())

    /**
     * Queue of frames fed by [sendFrameAsync]; pumped to [frames] after [start] or taken by [receive].
     */
    private val outgoing = NamedChannel<Frame>(decode(-779866500 - 27980, -779866500 - 21193, 86836428670188L.toInt()), Channel(capacity = Channel.UNLIMITED))

    /**
     * Errors pumped from errors after start; MutableSharedFlow() has no replay, so only collectors
     * already active see each one.
     */
    private val errorFlow = NamedFlow<Throwable>(decode(-779866500 - 27977, 779866500 + 36419, 86836428670188L.toInt()), MutableSharedFlow())
    /**
     * Holds the Throwable that ends the read loop; the catch sits outside the while, so one loop
     * queues at most one.
     */
    private val errors = NamedChannel<Throwable>(decode(-779866500 - 27978, 779866500 + 16755, 86836428670188L.toInt()), Channel(capacity = Channel.UNLIMITED))

    /**
     * Both handlers run when the read loop's finally closes each queue; they only log, and the
     * cause is null on a normal close.
     */
    init {
        outgoing.channel.invokeOnClose { onSendClosed(this, it) }
        errors.channel.invokeOnClose { onErrorClosed(this, it) }
    }

    override fun subscribe(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit) {
        subscribeFlow(lifetime, frames, filter, handler)
    }

    override fun subscribeErrors(lifetime: Lifetime, handler: (Throwable) -> Unit) {
        subscribeFlow(lifetime, errorFlow, handler = handler)
    }

    override fun handleFrame(frame: Frame) {
        val key = 75766470943076L.toInt()
        val payload = frame.buffer
        // Rewinding counts the whole payload from position 0 to its limit, not just the unread
        // rest.
        val remaining = payload.let { buf ->
            buf.rewind()
            buf.remaining()
        }
        // Example: a 100-byte payload gives frameSize 104, which fits in BUFFER_SIZE, so a
        // 104-byte slice of this thread's write buffer holds the int 100 followed by the payload.
        val frameSize = HEADER_SIZE + remaining

        if (LOG.isTraceEnabled) {
            LOG.trace(
                name + decode(1047118230 + 8990, 1047118230 + 14550, key) + remaining + decode(1047118230 + 8993, 1047118230 - 2403, key),
            )
        }

        // Frames over 65,536 bytes including the header get a fresh buffer; smaller ones reuse
        // this thread's buffer through a slice whose position starts at 0.
        val buffer = if (frameSize > BUFFER_SIZE) {
            ByteBuffer.allocate(frameSize)
        }
        else writeBuffers.get().slice().apply { limit(frameSize) }

        buffer.putInt(remaining)
        buffer.put(payload)
        // put has moved this buffer to its limit, so rewind lets writeAll send from the header
        // onward.
        buffer.rewind()

        // On a closed channel the already built frame is dropped, with a log line only at trace
        // level.
        if (!channel.isOpen) {
            if (!LOG.isTraceEnabled) return
            LOG.trace(name + decode(1047118230 + 8992, -1047118230 - 13293, key))
            return
        }

        // A false result from writeAll is raised to the caller of handleFrame as an
        // IllegalStateException.
        if (!channel.writeAll(buffer)) {
            throw IllegalStateException(name + decode(1047118230 + 8987, -1047118230 - 15398, key))
        }
    }

    /**
     * Starts pumping the queues into their flows.
     */
    override fun start() {
        // compareAndSet lets only the first caller launch the pumps, so each queue gets at most
        // one pump.
        if (!started.compareAndSet(false, true)) {
            LOG.warn(name + decode(321907920 - 50787, -321907920 + 47179, 69621098013605L.toInt()))
            return
        }

        // Pumped entries leave outgoing, so receive would compete with this pump; that is why
        // receive rejects a started channel.
        pumpQueue(outgoing, frames)
        pumpQueue(errors, errorFlow)
    }

    /**
     * Takes the next message from the queue, skipping markers.
     *
     * @throws IllegalStateException when the channel is not closed
     * @throws IllegalStateException when the channel is started
     * @throws ProtocolException when an unexpected message type is present
     */
    @Throws(ProtocolException::class)
    override suspend fun receive(): Message2 {
        val key = 55892836246068L.toInt()
        // Only the loop that close launches fills the queue, so receive requires close first.
        if (!isClosed) {
            error(decode(1868140710 + 5977, 1868140710 - 2255, key))
        }
        if (isStarted) {
            error(decode(1868140710 + 5976, -1868140710 - 10491, key))
        }

        // Suspends until the read loop queues a frame; once that loop has closed the queue and it
        // is empty, receive throws ClosedReceiveChannelException. Marker entries are skipped by
        // calling receive again.
        when (val v = outgoing.channel.receive()) {
            is Message2 -> {
                if (LOG.isTraceEnabled) {
                    LOG.trace(name + decode(1868140710 + 5971, -1868140710 - 3781, key) + v)
                }
                return v
            }
            is Marker -> return receive()
            else -> {
                throw ProtocolException(Message2::class.java, v)
            }
        }
    }

    override fun close() {
        val key = 19655213439925L.toInt()
        LOG.debug { name + decode(-1443080700 - 14218, -1443080700 - 20275, key) }

        // The open check runs before the compareAndSet, so a repeated close after the byte channel
        // has shut throws here instead of logging at info.
        if (!channel.isOpen) {
            error(name + decode(-1443080700 - 14217, -1443080700 + 3891, key) + channel + "")
        }

        if (!closed.compareAndSet(false, true)) {
            LOG.info(name + decode(-1443080700 - 14224, -1443080700 + 6183, key))
            return
        }

        // A null from readFrame ends the loop normally and a thrown Throwable goes to errors;
        // either way finally closes both queues so the pumps and receive can finish.
        lifetime.launch(Dispatchers.IO) {
            try {
                while (true) {
                    val frame = readFrame() ?: break
                    sendFrameAsync(frame)
                }
            }
            catch (t: Throwable) {
                sendError(t)
            }
            finally {
                outgoing.channel.close()
                errors.channel.close()
            }
        }
    }

    private suspend fun sendFrameAsync(
        frame: Frame,
    ) {
        // outgoing is unlimited, so send never waits for capacity.
        pumpEntry(outgoing, frame)
    }

    private suspend fun sendError(t: Throwable) {
        pumpEntry(errors, t)
    }

    private fun readFrame(): Frame? {
        val key = 122883403109447L.toInt()
        // Frames of up to BUFFER_SIZE bytes are read into this thread's buffer with no allocation.
        val buffer = readBuffers.get()
        buffer.rewind()

        // The header is read through a 4-byte slice, so the buffer's own position stays at 0 for
        // the int read below.
        val header = buffer.slice()
        header.limit(HEADER_SIZE)
        if (!channel.isOpen) {
            LOG.warn(name + decode(-93846120 + 35823, -93846120 + 44548, key))
            // null ends the read loop in close without queueing an error.
            return null
        }
        if (!channel.readAll(header)) {
            LOG.warn(name + decode(-93846120 + 35820, 93846120 - 47237, key))
            // An incomplete header also returns null rather than throwing.
            return null
        }

        buffer.rewind()
        // The length is read big-endian, the ByteBuffer default, matching putInt in handleFrame.
        val limit = buffer.int
        // Lengths from 0 to MAX_FRAME_SIZE are accepted; anything else throws, and the read loop
        // reports it through errors.
        if (limit < 0) {
            throw IllegalStateException(name + decode(-93846120 + 35821, 93846120 - 52094, key) + limit)
        }
        if (limit > MAX_FRAME_SIZE) {
            throw IllegalStateException(name + decode(-93846120 + 35818, 93846120 - 47882, key) + limit + decode(-93846120 + 35819, -93846120 + 49502, key))
        }

        // Example: a length of 1,000 reuses the read buffer from position 0, overwriting the
        // header, and 70,000 gets its own buffer. In the first case the slice handed to
        // FrameReader.read views this thread's buffer, which the next readFrame on the same thread
        // overwrites.
        val result = if (limit <= BUFFER_SIZE) buffer.also { it.rewind() } else ByteBuffer.allocate(limit)
        val payload = result.slice()
        payload.limit(limit)

        // A short payload read throws, unlike a short header read, which returns null.
        if (!channel.readAll(payload)) {
            error(name + decode(-93846120 + 35817, -93846120 + 53979, key) + limit)
        }

        result.rewind()
        val slice = result.slice()
        slice.limit(limit)
        return FrameReader.read(slice).also {
            if (LOG.isTraceEnabled) {
                LOG.trace(name + decode(-93846120 + 35878, 93846120 - 59543, key) + it + "")
            }
        }
    }

    private suspend fun <T> pumpEntry(channel: NamedChannel<T>, entry: T) {
        val key = 47173461894673L.toInt()
        if (LOG.isTraceEnabled) {
            LOG.trace(name + decode(-1836028560 - 51591, 1836028560 + 43681, key) + channel.name + decode(-1836028560 - 51590, 1836028560 + 36150, key) + entry)
        }

        // Both queues are unlimited, so send does not suspend for capacity.
        channel.channel.send(entry)
    }

    private fun <T> pumpQueue(channel: NamedChannel<T>, flow: NamedFlow<T>) {
        lifetime.launch(Dispatchers.IO) {
            // Iteration ends when the read loop closes the queue. Because MutableSharedFlow() has
            // no buffer, emit waits for all current collectors and drops the entry when there are
            // none.
            for (entry in channel.channel) {
                flow.flow.emit(entry)
            }
        }
    }

    /**
     * Each subscription is its own collector coroutine, cancelled with the given lifetime, and
     * filter drops frames before handler sees them. Subscribing after start still works, but
     * entries emitted earlier are not replayed.
     */
    private fun <T> subscribeFlow(lifetime: Lifetime, flow: NamedFlow<T>, filter: (T) -> Boolean = { true }, handler: (T) -> Unit) {
        val key = 18499643905067L.toInt()
        LOG.debug { decode(-1219737420 - 30435, 1219737420 + 42413, key) + flow.name }

        if (isStarted) {
            LOG.warn(name + decode(-1219737420 - 30430, 1219737420 + 19723, key))
        }

        lifetime.launch(Dispatchers.IO) {
            flow.flow.collect {
                if (!filter.invoke(it)) return@collect

                handler.invoke(it)
            }
        }
    }

    companion object {
        /**
         * Mixed into each character by its index modulo 7 in unpackStrings.
         */
        private val CHUNK_MASK = intArrayOf(55, 42, 5, 112, 22, 91, 68)

        /**
         * The low byte of a string's first character indexes this table to pick the shift in
         * decode.
         */
        private val SHIFT_TABLE = intArrayOf(
            225, 255, 44, 35, 153, 195, 5, 249, 15, 80,
            246, 177, 110, 62, 74, 114, 174, 81, 53, 98,
            253, 214, 2, 39, 242, 162, 250, 43, 176, 178,
            148, 201, 147, 11, 163, 55, 180, 203, 75, 108,
            228, 90, 60, 206, 83, 213, 69, 221, 3, 24,
            133, 38, 238, 21, 17, 182, 33, 77, 51, 109,
            122, 179, 36, 247, 248, 66, 170, 132, 172, 107,
            23, 168, 116, 48, 237, 191, 117, 13, 57, 243,
            87, 155, 49, 184, 28, 20, 92, 100, 10, 186,
            135, 218, 72, 211, 52, 146, 45, 123, 217, 106,
            199, 89, 150, 171, 128, 205, 173, 160, 198, 134,
            14, 67, 115, 216, 187, 204, 46, 127, 229, 158,
            159, 94, 230, 234, 126, 129, 143, 59, 63, 145,
            226, 118, 82, 97, 252, 70, 4, 139, 76, 254,
            251, 112, 40, 142, 105, 130, 101, 113, 61, 54,
            99, 223, 240, 175, 96, 161, 212, 50, 71, 7,
            6, 149, 85, 196, 232, 141, 154, 73, 220, 121,
            68, 239, 222, 137, 65, 32, 95, 0, 120, 47,
            235, 9, 111, 86, 194, 200, 119, 185, 8, 183,
            37, 151, 1, 231, 29, 181, 93, 207, 208, 193,
            31, 12, 236, 91, 22, 41, 152, 197, 157, 131,
            56, 88, 215, 16, 166, 30, 42, 202, 209, 167,
            103, 140, 190, 104, 34, 189, 78, 58, 102, 224,
            125, 233, 219, 241, 79, 144, 138, 164, 245, 26,
            136, 25, 192, 19, 124, 169, 156, 165, 64, 84,
            188, 18, 227, 210, 244, 27,
        )

        /**
         * Filled when the companion initializes, so it is ready before decode reads it.
         */
        private val encodedStrings: Array<String?> = unpackStrings()
        /**
         * Cache of decode results, with one slot per unpacked string.
         */
        private val decodedStrings = arrayOfNulls<String>(40)

        private val LOG = logger<FrameChannel>()

        /**
         * Size of each thread-local buffer; larger frames allocate their own.
         */
        private const val BUFFER_SIZE = 64 * 1024
        private const val HEADER_SIZE = 4
        private const val NO_FLAGS = 0

        /**
         * Largest frame payload accepted by [readFrame].
         */
        private const val MAX_FRAME_SIZE = 300_000_000

        /**
         * Each thread gets its own read buffer and write buffer, so IO-dispatcher threads never
         * share one.
         */
        private val readBuffers = ThreadLocal.withInitial {
            ByteBuffer.allocate(BUFFER_SIZE)
        }
        private val writeBuffers = ThreadLocal.withInitial {
            ByteBuffer.allocate(BUFFER_SIZE)
        }

        // Each packed literal is a run of chunks: the first has a fixed length, every later one is prefixed by its length
        private fun unpackStrings(): Array<String?> {
            val result = arrayOfNulls<String>(40)
            var count = 0
            // Each triple holds the packed text, the length of its first chunk and the key mixed
            // with CHUNK_MASK.
            for ((packed, firstLength, key) in arrayOf(Triple("", 8, 3), Triple("", 42, 57))) {
                var length = firstLength
                var position = 0
                while (true) {
                    val chars = packed.substring(position, position + length).toCharArray()
                    for (i in chars.indices) {
                        // Example: with key 3, the first character is xored with 3 xor 55, which
                        // is 52.
                        chars[i] = (chars[i].code xor (key xor CHUNK_MASK[i % 7])).toChar()
                    }
                    result[count++] = String(chars).intern()
                    position += length
                    if (position >= packed.length) break
                    // The character after each chunk gives the next chunk's length, and the loop
                    // stops at the end of packed.
                    length = packed[position].code
                    position++
                }
            }
            return result
        }

        // Decodes one of the unpacked strings on first use and caches it
        private fun decode(id: Int, salt: Int, key: Int): String {
            // Only the low 16 bits select the slot, and a cached result returns at once.
            val index = (id xor key xor 0xffffc5d9.toInt()) and 0xffff
            decodedStrings[index]?.let { return it }
            val chars = encodedStrings[index]!!.toCharArray()
            val shift = SHIFT_TABLE[chars[0].code and 0xff]
            val mixed = salt xor key
            // Even and odd positions each get their own running key, taken from the low byte and
            // the next byte of salt xor key minus the shift and wrapped into 0..255. For example,
            // a low byte of 10 with a shift of 20 gives -10, which becomes 246.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // After each character its key is rotated right by 3 within 8 bits and mixed
                    // with that character, so each output depends on earlier ones of the same
                    // parity; for example, key 1 rotates to 32.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                }
                else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val result = String(chars).intern()
            // Later calls with the same index return this interned string without decoding again.
            decodedStrings[index] = result
            return result
        }

        private fun onSendClosed(frameChannel: FrameChannel, e: Throwable?) {
            LOG.debug { frameChannel.name + decode(-1842450990 + 25493, 1842450990 - 19489, 138918264640667L.toInt()) + e }
        }

        private fun onErrorClosed(frameChannel: FrameChannel, e: Throwable?) {
            LOG.debug { frameChannel.name + decode(238678470 - 30422, -238678470 + 37285, 49842856836879L.toInt()) + e }
        }
    }
}
