/*
 * Reads length-prefixed frames from a byte channel on a background IO coroutine and writes frames
 * back with the same 4-byte length prefix. Frames and read failures first collect in two unbounded
 * mailboxes. Before close(), receive() takes frames from the frame mailbox one at a time. After
 * close(), forwarding coroutines drain both mailboxes into shared flows, and the handlers
 * registered through advise and adviseErrors collect those flows. start() must be called before
 * receive(), and it closes both mailboxes once the read loop ends.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.platform.codeWithMe.remote.protocol.frames.ConnectionInfo
import com.jetbrains.rd.platform.codeWithMe.remote.protocol.frames.ErrorFrame
import com.jetbrains.rd.platform.codeWithMe.remote.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.remote.protocol.frames.FrameException
import com.jetbrains.rd.platform.codeWithMe.remote.protocol.frames.FrameFactory
import com.jetbrains.rd.platform.codeWithMe.transport.Endpoint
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

class FrameChannel(private val lifetime: Lifetime, displayName: String, internal val channel: ByteChannel) : FrameTransport, Endpoint {

    /**
     * Used as the prefix of every log and error message from this instance.
     */
    override val name: String = decrypt(895339170 - 29294, 895339170 - 50598, 81148216789465L.toInt()) + displayName
    /**
     * A MutableSharedFlow with no replay or buffer: emit waits for every active collector, and a
     * value emitted while nobody collects is dropped.
     */
    private val incomingFrames = SignalFlow<Frame>(decrypt(895339170 - 29295, 895339170 - 23566, 81148216789465L.toInt()), MutableSharedFlow())
    /**
     * Unbounded, so the reader coroutine never waits on a slow consumer. Each frame goes to only
     * one receiver: either receive() or the forwarding loop.
     */
    internal val frameQueue = FrameMailbox<Frame>(decrypt(895339170 - 29296, 895339170 - 45806, 81148216789465L.toInt()), Channel(Channel.UNLIMITED))
    private val errorFlow = SignalFlow<Throwable>(decrypt(895339170 - 29297, 895339170 - 37748, 81148216789465L.toInt()), MutableSharedFlow())
    internal val errorQueue = FrameMailbox<Throwable>(decrypt(895339170 - 29298, 895339170 - 31417, 81148216789465L.toInt()), Channel(Channel.UNLIMITED))
    /**
     * Set once by close(); compareAndSet lets only the first call switch delivery to the flows.
     */
    private val closed = AtomicBoolean(false)
    private val started = AtomicBoolean(false)

    init {
        // Runs when the read loop's finally closes the mailbox; the cause is null for a normal
        // close.
        frameQueue.channel.invokeOnClose {
            val key = 130978494151778L
            LOG.debug { name + decrypt(828493470 + 40715, -828493470 - 19368, key.toInt()) + it }
        }
        errorQueue.channel.invokeOnClose {
            val key = 89596343028223L
            LOG.debug { name + decrypt(969655860 + 53763, 969786930 - 65112, key.toInt()) + it }
        }
    }

    companion object {
        // Encrypted string table, filled once and decoded lazily by decrypt()
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        init {
            val masks = intArrayOf(32, 15, 79, 36, 122, 17, 101)
            val strings = arrayOfNulls<String>(40)
            var count = 0
            var data = ""
            var dataLength = data.length
            var segmentLength = 8
            var position = -1
            var key = 123
            var lastPart = false
            while (true) {
                position++
                val chars = data.substring(position, position + segmentLength).toCharArray()
                var i = 0
                do {
                    chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                strings[count++] = String(chars).intern()
                position += segmentLength
                if (position < dataLength) {
                    // Each following segment is prefixed with its length
                    segmentLength = data[position].code
                    continue
                }
                if (lastPart) break
                data = ""
                dataLength = data.length
                segmentLength = 42
                position = -1
                key = 4
                lastPart = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(40)
        }

        internal val LOG = Logger.getInstance(FrameChannel::class.java)

        // Frames up to this size reuse the thread-local buffers
        private const val BUFFER_SIZE = 64 * 1024
        private const val HEADER_SIZE = 4
        private const val NO_FLAGS = 0
        private const val MAX_FRAME_SIZE = 300_000_000

        /**
         * Each thread reuses its own 64 KiB buffer. Reads and writes use separate buffers, so a
         * thread doing both does not overwrite its own data.
         */
        private val readBuffer = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }
        private val writeBuffer = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }

        private val STRING_KEYS = intArrayOf(
            50, 192, 44, 210, 91, 115, 101, 10, 176, 124,
            240, 246, 111, 137, 218, 126, 73, 69, 208, 147,
            131, 26, 226, 243, 163, 150, 60, 139, 186, 196,
            177, 67, 185, 68, 222, 173, 183, 237, 245, 53,
            22, 107, 99, 174, 93, 146, 215, 59, 11, 175,
            127, 253, 200, 87, 160, 204, 17, 158, 207, 7,
            74, 191, 182, 61, 38, 239, 113, 46, 79, 228,
            232, 86, 194, 143, 128, 178, 219, 75, 254, 100,
            42, 23, 121, 198, 5, 0, 197, 18, 19, 164,
            184, 159, 114, 217, 43, 154, 37, 142, 140, 202,
            83, 231, 9, 96, 39, 248, 199, 224, 130, 203,
            229, 65, 165, 21, 188, 110, 181, 148, 209, 189,
            238, 64, 45, 2, 92, 109, 33, 58, 12, 63,
            214, 179, 27, 249, 136, 138, 122, 3, 31, 103,
            52, 66, 223, 120, 85, 70, 48, 206, 171, 55,
            119, 15, 6, 195, 149, 112, 72, 13, 134, 76,
            141, 220, 225, 247, 35, 108, 88, 152, 172, 78,
            156, 153, 36, 213, 8, 80, 71, 169, 16, 227,
            116, 97, 57, 32, 187, 193, 251, 29, 104, 102,
            77, 24, 250, 190, 241, 84, 105, 236, 252, 40,
            201, 161, 157, 25, 255, 56, 82, 233, 98, 162,
            89, 129, 166, 34, 244, 62, 90, 170, 234, 51,
            180, 47, 133, 95, 14, 132, 94, 151, 168, 242,
            117, 123, 1, 212, 216, 211, 106, 49, 4, 230,
            20, 144, 135, 81, 167, 54, 41, 28, 155, 118,
            145, 205, 235, 125, 221, 30
        )

        /**
         * Takes the low 16 bits of slotKey xor seed xor a constant as the slot. It decodes that
         * slot only on first use and caches the result in decryptedStrings. Characters at even and
         * odd positions are XORed with two separate rolling keys, taken from the two low bytes of
         * charKey xor seed minus a shift looked up by the first character.
         */
        private fun decrypt(slotKey: Int, charKey: Int, seed: Int): String {
            val slot = (slotKey xor seed xor 0xffff91ee.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val shift = STRING_KEYS[chars[0].code and 0xff]
                val mixed = charKey xor seed
                // Wraps the key into 0..255; for example, a low byte of 10 with a shift of 50
                // gives -40, which becomes 216.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by 3 and mixes in the decoded character, so
                        // each character depends on the previous one with the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }

    private fun isClosed(): Boolean = closed.get()

    private fun isStarted(): Boolean = started.get()

    /**
     * Rewinds the frame buffer so its whole content is sent, however far it was read before.
     */
    override fun send(frame: Frame) {
        val key = 61660037625582L
        val frameBuffer = frame.buffer
        frameBuffer.rewind()
        val frameLength = frameBuffer.remaining()
        // For example, a 100-byte frame needs 104 bytes and uses the thread-local buffer, while a
        // 70,000-byte frame needs 70,004 bytes and gets a fresh allocation.
        val totalLen = HEADER_SIZE + frameLength
        LOG.trace {
            name + decrypt(-1487120220 - 12699, 1487120220 + 8417, key.toInt()) + frameLength +
                decrypt(-1487120220 - 12698, -1487120220 + 2265, key.toInt())
        }
        val buffer = if (totalLen > BUFFER_SIZE) ByteBuffer.allocate(totalLen)
        else writeBuffer.get().slice().apply {
            limit(totalLen)
        }
        // Writes the payload length in ByteBuffer's default big-endian order; readFrame reads it
        // back the same way.
        buffer.putInt(frameLength)
        buffer.put(frameBuffer)
        buffer.rewind()
        // Drops the frame with only a trace log when the channel is closed, instead of throwing.
        if (!channel.isOpen) {
            LOG.trace { name + decrypt(-1487120220 - 12697, -1487120220 + 7788, key.toInt()) }
            return
        }
        // A partial write throws IllegalStateException to the caller.
        if (!channel.writeAll(buffer)) error(name + decrypt(-1487120220 - 12696, -1487120220 + 4724, key.toInt()))
    }

    /**
     * Each call starts its own collector, and the filter is applied separately for each
     * subscriber.
     */
    override fun advise(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit) {
        subscribe(lifetime, incomingFrames, filter, handler)
    }

    override fun adviseErrors(lifetime: Lifetime, handler: (Throwable) -> Unit) {
        subscribe(lifetime, errorFlow, handler = handler)
    }

    /**
     * Leaves the byte channel open. It only switches delivery from receive() to the subscribed
     * flows, and a repeated call just logs a warning.
     */
    override fun close() {
        val key = 134644522796215L
        if (closed.compareAndSet(false, true)) {
            forward(frameQueue, incomingFrames)
            forward(errorQueue, errorFlow)
        } else {
            LOG.warn(name + decrypt(-1593024780 - 2476, 1593024780 - 684, key.toInt()))
        }
    }

    /**
     * Needs start() to have been called and close() not yet. It suspends until the next frame
     * arrives, skips ErrorFrame entries by recursing, and throws for any other frame type.
     */
    @Throws(FrameException::class)
    override suspend fun receive(): ConnectionInfo {
        val key = 42038992663360L
        check(isStarted()) { decrypt(147191610 + 60290, 147191610 + 39056, key.toInt()) }
        check(!isClosed()) { decrypt(147191610 + 60291, -147191610 - 46117, key.toInt()) }
        return when (val frame = frameQueue.channel.receive()) {
            is ConnectionInfo -> {
                LOG.trace { name + decrypt(147191610 + 60288, 147191610 + 54177, key.toInt()) + frame }
                frame
            }
            // Frames of this kind are skipped while waiting for the connection info
            is ErrorFrame -> receive()
            else -> throw FrameException(ConnectionInfo::class.java, frame)
        }
    }

    /**
     * The open-channel check runs before the started flag, so a second call on a closed channel
     * throws rather than logging.
     */
    override fun start() {
        val key = 93739330586633L
        LOG.debug { name + decrypt(-1669307520 - 35215, 1669307520 + 53054, key.toInt()) }
        check(channel.isOpen) { name + decrypt(-1669307520 - 35216, 1669307520 + 45397, key.toInt()) + channel }
        if (!started.compareAndSet(false, true)) {
            LOG.info(name + decrypt(-1669307520 - 35201, 1669307520 + 41596, key.toInt()))
            return
        }
        // Runs until the channel closes or readFrame returns null. Any exception is queued as an
        // error, and the finally block closes both mailboxes so consumers finish once they have
        // drained what was already queued.
        lifetime.launch(Dispatchers.IO) {
            try {
                while (channel.isOpen) {
                    val frame = readFrame() ?: break
                    enqueueFrame(frame)
                }
            } catch (t: Throwable) {
                enqueueError(t)
            } finally {
                frameQueue.channel.close()
                errorQueue.channel.close()
            }
        }
    }

    /**
     * Returns null when the channel is closed or the 4-byte header cannot be read, which ends the
     * read loop quietly. A bad size or a short payload throws instead.
     */
    internal fun readFrame(): Frame? {
        val key = 32842083267803L
        val buffer = readBuffer.get()
        // Resets to the start so the header slice fills bytes 0..3; reading through the slice
        // leaves the buffer's own position unchanged.
        buffer.rewind()
        buffer.slice().apply {
            limit(HEADER_SIZE)
            if (!channel.isOpen) {
                LOG.warn(name + decrypt(1531684020 - 16264, 1531684020 - 16209, key.toInt()))
                return null
            }
            if (!channel.readAll(this)) {
                LOG.warn(name + decrypt(1531684020 - 16261, -1531684020 + 26035, key.toInt()))
                return null
            }
        }
        // Returns to 0 so getInt reads the header that was just filled through the slice.
        buffer.rewind()
        val frameSize = buffer.int
        check(frameSize >= 0) { name + decrypt(1531684020 - 16262, 1531684020 - 34151, key.toInt()) + frameSize }
        // For example, a header of 300,000,001 fails here before any payload buffer is allocated.
        if (frameSize > MAX_FRAME_SIZE) {
            error(
                name + decrypt(1531684020 - 16267, 1531684020 - 37090, key.toInt()) + frameSize +
                    decrypt(1531684020 - 16268, -1531684020 + 15057, key.toInt())
            )
        }
        // Sizes up to and including 65,536 reuse the thread-local buffer, and the payload
        // overwrites the header bytes, which are no longer needed.
        val readBuffer = if (frameSize <= BUFFER_SIZE) {
            buffer.rewind()
            buffer
        } else {
            ByteBuffer.allocate(frameSize)
        }
        readBuffer.slice().apply {
            limit(frameSize)
            // End of data in the middle of a payload is an error, unlike at the header.
            if (!channel.readAll(this)) {
                error(name + decrypt(1531684020 - 16266, 1531684020 - 14154, key.toInt()) + frameSize)
            }
        }
        readBuffer.rewind()
        // FrameFactory gets a view limited to exactly frameSize bytes, even when the backing
        // buffer is larger.
        val frame = readBuffer.slice().apply { limit(frameSize) }.let {
            FrameFactory.read(it)
        }
        LOG.trace { name + decrypt(1531684020 - 16287, 1531684020 - 21642, key.toInt()) + frame }
        return frame
    }

    internal suspend fun enqueueFrame(frame: Frame) {
        enqueue(frameQueue, frame)
    }

    internal suspend fun enqueueError(t: Throwable) {
        enqueue(errorQueue, t)
    }

    /**
     * The mailboxes are unlimited, so send only waits if the mailbox has reached an unusual state
     * such as being closed.
     */
    private suspend fun <T> enqueue(mailbox: FrameMailbox<T>, entry: T) {
        val key = 95612944861475L
        LOG.trace {
            name + decrypt(1617141660 - 50864, -1617141660 + 46394, key.toInt()) + mailbox.name +
                decrypt(1617141660 - 50861, -1617010590 - 58068, key.toInt()) + entry
        }
        mailbox.channel.send(entry)
    }

    /**
     * The lifetime parameter shadows the field, so the collector stops when the caller's lifetime
     * ends rather than the channel's. Subscribing after close() only logs a warning, and frames
     * emitted before the collector starts are lost.
     */
    private fun <T> subscribe(lifetime: Lifetime, flow: SignalFlow<T>, filter: (T) -> Boolean = { true }, handler: (T) -> Unit) {
        val key = 15219996312600L
        LOG.debug { decrypt(1367846520 - 55459, 1367715450 + 65197, key.toInt()) + flow.name }
        if (isClosed()) {
            LOG.warn(name + decrypt(1367846520 - 55462, -1367715450 - 57904, key.toInt()))
        }
        lifetime.launch(Dispatchers.IO) {
            flow.flow.collect {
                if (filter(it)) {
                    handler(it)
                }
            }
        }
    }

    // Moves everything queued in the mailbox into the flow its subscribers listen to
    private fun <T> forward(mailbox: FrameMailbox<T>, flow: SignalFlow<T>) {
        // Ends once the mailbox is closed and drained. Because the flow has no buffer, each emit
        // waits for every subscriber, so one slow handler delays delivery to all the others.
        lifetime.launch(Dispatchers.IO) {
            for (entry in mailbox.channel) {
                flow.flow.emit(entry)
            }
        }
    }
}
