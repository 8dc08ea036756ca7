/*
 * Splits a ByteChannel into length-prefixed frames and passes received frames, and any reader
 * failure, to coroutine subscribers. writeFrame writes a 4-byte size header and then the
 * serialized body on the calling thread. start launches one reader coroutine that loops over
 * readFrame and pushes each frame, or the failure that ends the loop, into an unbounded channel.
 * Until open is called, receiveFrame drains that channel directly and waits for a Pong; open then
 * forwards both channels into shared flows that subscribeFrames and subscribeErrors collect. The
 * expected order is start, any receiveFrame calls, subscriptions, then open; atomic flags let
 * start and open take effect only once.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.transport.channel.frames.Frame
import com.intellij.platform.split.connection.transport.channel.frames.FrameSerializer
import com.intellij.platform.split.connection.transport.channel.frames.Pong
import com.intellij.platform.split.connection.transport.channel.frames.SkippedFrame
import com.intellij.platform.split.connection.transport.channel.frames.UnexpectedFrameException
import com.intellij.platform.split.connection.transport.common.Named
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

/**
 * The constructor lifetime bounds the reader and forwarding coroutines, while each subscriber
 * coroutine runs under the lifetime passed to its own subscribe call.
 */
class FrameChannel(
    private val lifetime: Lifetime,
    name: String,
    internal val channel: ByteChannel,
) : FrameTransport, Named {

    /**
     * Prefix for every log message, built from a fixed table entry followed by the given name.
     */
    private val fullName: String =
        decodeString(1616617380 + 2402, -1616617380 - 15021, 6346345036662L.toInt()) + name + ""

    override fun getName(): String {
        return fullName
    }

    /**
     * Hot flow with no replay and no buffer: a frame emitted while no collector is active is lost,
     * and emit suspends until every active collector has taken the frame, so a slow handler holds
     * back forwarding.
     */
    private val frames = FlowHolder(
        decodeString(1616617380 + 2397, 1616617380 + 3618, 6346345036662L.toInt()),
        MutableSharedFlow<Frame>()
    )
    /**
     * Unbounded queue that the reader coroutine fills; send never suspends here, so reading does
     * not wait on consumers. It has two possible consumers, receiveFrame before open and the
     * forwarder after it.
     */
    internal val frameChannel = ChannelHolder(
        decodeString(1616617380 + 2396, -1616617380 - 11997, 6346345036662L.toInt()),
        Channel<Frame>(Channel.UNLIMITED)
    )

    /**
     * Follows the same delivery rules as frames and carries the failure that ended the reader
     * loop.
     */
    private val errors = FlowHolder(
        decodeString(1616617380 + 2399, 1616617380 + 19595, 6346345036662L.toInt()),
        MutableSharedFlow<Throwable>()
    )
    /**
     * Unbounded queue for reader failures; it is closed together with frameChannel when the reader
     * loop ends.
     */
    internal val errorChannel = ChannelHolder(
        decodeString(1616617380 + 2398, -1616617380 - 15360, 6346345036662L.toInt()),
        Channel<Throwable>(Channel.UNLIMITED)
    )

    /**
     * Set by open; after that receiveFrame fails its check, because the forwarder now takes
     * entries from frameChannel.
     */
    private val openedFlag = AtomicBoolean(false)
    /**
     * Set by start; receiveFrame requires it, so it never waits on a channel that no reader fills.
     */
    private val startedFlag = AtomicBoolean(false)

    private val opened: Boolean get() = openedFlag.get()
    private val started: Boolean get() = startedFlag.get()

    /**
     * Both channels are closed only in start's finally block; these hooks just log the cause,
     * which is null for a normal close.
     */
    init {
        frameChannel.channel.invokeOnClose(::onFrameChannelClosed)
        errorChannel.channel.invokeOnClose(::onErrorChannelClosed)
    }

    private fun onFrameChannelClosed(cause: Throwable?) {
        if (LOG.isDebugEnabled) {
            LOG.debug(getName() + decodeString(-463332450 + 41087, -463332450 + 50813, 73324144963147L.toInt()) + cause, null)
        }
    }

    private fun onErrorChannelClosed(cause: Throwable?) {
        if (LOG.isDebugEnabled) {
            LOG.debug(getName() + decodeString(2069857440 + 32025, -2069857440 - 33025, 51984214234092L.toInt()) + cause, null)
        }
    }

    /**
     * Serializes one frame and writes it synchronously. Example: a 100-byte body becomes a
     * 104-byte write, with the int 100 followed by the body; a body of exactly 65536 bytes needs
     * 65540 bytes and gets a fresh buffer. If the channel is already closed the frame is dropped
     * after a trace message.
     */
    override fun writeFrame(frame: Frame) {
        val stringKey = 123564139560488L.toInt()
        val frameBody = frame.toByteBuffer()
        // rewind sets the position to zero, so remaining is the full limit whatever position the
        // buffer came back with.
        frameBody.rewind()
        val bodySize = frameBody.remaining()
        val frameSize = HEADER_SIZE + bodySize
        if (LOG.isTraceEnabled) {
            LOG.trace(
                getName() + decodeString(2069595300 - 55378, 2069595300 - 41554, stringKey) + bodySize +
                    decodeString(2069595300 - 55379, -2069595300 + 37489, stringKey)
            )
        }

        // the frame body is prefixed with its length
        val writeBuffer = if (frameSize > BUFFER_SIZE) ByteBuffer.allocate(frameSize) else writeBuffers.get().slice()
        // The slice shares the thread-local bytes but has its own position and limit, so the
        // shared buffer's position never moves and each write starts at offset zero; the limit
        // caps the write at frameSize.
        writeBuffer.limit(frameSize)
        writeBuffer.putInt(bodySize)
        writeBuffer.put(frameBody)
        // Rewinding makes writeAll send from the header onward instead of from the end of the data
        // just put.
        writeBuffer.rewind()

        if (!channel.isOpen) {
            if (LOG.isTraceEnabled) {
                LOG.trace(getName() + decodeString(2069595300 - 55380, -2069595300 + 56715, stringKey))
            }
            return
        }

        // A false result from writeAll becomes an IllegalStateException that carries this
        // channel's name.
        check(channel.writeAll(writeBuffer)) {
            getName() + decodeString(2069595300 - 55373, 2069595300 - 36950, stringKey)
        }
    }

    /**
     * The handler runs in a collector coroutine on Dispatchers.IO for each frame that passes
     * filter, until the given lifetime ends; it sees only frames forwarded after open.
     */
    override fun subscribeFrames(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit) {
        return subscribeFlow(lifetime, frames, filter, handler)
    }

    /**
     * Errors have no filter; the default filter accepts every entry.
     */
    override fun subscribeErrors(lifetime: Lifetime, handler: (Throwable) -> Unit) {
        return subscribeFlow(lifetime, errors, handler = handler)
    }

    /**
     * A second call only logs a warning. Two forwarders are launched under the instance lifetime,
     * and from then on frameChannel is drained into frames.
     */
    override fun open() {
        if (!openedFlag.compareAndSet(false, true)) {
            LOG.warn(getName() + decodeString(1640603190 - 18184, -1640603190 + 32501, 78166764209484L.toInt()))
            return
        }
        forwardTo(frameChannel, frames)
        forwardTo(errorChannel, errors)
    }

    /**
     * Handshake read used between start and open. It suspends until the reader delivers a frame
     * and returns it if it is a Pong. It discards a SkippedFrame by calling itself again and
     * throws UnexpectedFrameException for any other type. Once the reader has finished and closed
     * the channel, receive throws instead of waiting.
     */
    @Throws(UnexpectedFrameException::class)
    override suspend fun receiveFrame(): Pong {
        val stringKey = 21291372127872L.toInt()
        check(started) { decodeString(-1219213140 - 37835, -1219213140 - 23294, stringKey) }
        check(!opened) { decodeString(-1219213140 - 37836, -1219213140 - 26819, stringKey) }

        val frame = frameChannel.channel.receive()
        if (frame is Pong) {
            if (LOG.isTraceEnabled) {
                LOG.trace(getName() + decodeString(-1219213140 - 37829, -1219213140 - 20883, stringKey) + frame)
            }
            return frame
        }

        // skipped frames are dropped while waiting for a pong
        if (frame is SkippedFrame) {
            return receiveFrame()
        }

        throw UnexpectedFrameException(Pong::class.java, frame)
    }

    /**
     * The channel must be open, and a repeated call logs and returns. The reader runs on
     * Dispatchers.IO under the instance lifetime and blocks in channel reads. It stops when
     * readFrame returns null, when the channel closes, or when a read throws.
     */
    override fun start() {
        val stringKey = 113580817204153L.toInt()
        LOG.takeIf { it.isDebugEnabled }
            ?.debug(getName() + decodeString(-407103420 + 47512, -407103420 + 28380, stringKey), null)

        check(channel.isOpen) {
            getName() + decodeString(-407103420 + 47513, -407103420 + 42113, stringKey) + channel + ""
        }

        if (!startedFlag.compareAndSet(false, true)) {
            LOG.info(getName() + decodeString(-407103420 + 47502, 407103420 - 33642, stringKey))
            return
        }

        lifetime.launch(Dispatchers.IO) {
            try {
                while (channel.isOpen) {
                    // null means the channel was closed or the header could not be read in full,
                    // and it ends the loop without queuing an error.
                    val frame = readFrame() ?: break
                    sendFrame(frame)
                }
            } catch (e: Throwable) {
                // Any exception from reading, the size checks or deserializing is queued as the
                // only error entry, and the loop is then over.
                sendError(e)
            } finally {
                // Closing both queues ends the forwarders' loops, fires the hooks set in init, and
                // makes later receiveFrame calls fail instead of hang; this runs after a clean
                // end, a failure or a cancellation.
                frameChannel.channel.close()
                errorChannel.channel.close()
            }
        }
    }

    /**
     * Reads one length-prefixed frame with blocking reads. It returns null when the channel is
     * closed or the 4-byte header is not read in full. It throws when the size is negative, when
     * it is above MAX_FRAME_SIZE, or when the body is not read in full.
     */
    internal fun readFrame(): Frame? {
        val stringKey = 58110306930017L.toInt()
        // The buffer is thread-local, so readers on different threads never share it; it holds the
        // header and then, for small frames, the body.
        val headerBuffer = readBuffers.get()
        headerBuffer.rewind()

        // The view is capped at four bytes, so readAll reads exactly the header and none of the
        // body.
        val headerView = headerBuffer.slice()
        headerView.limit(HEADER_SIZE)
        if (!channel.isOpen) {
            LOG.warn(getName() + decodeString(600562740 + 33495, -600562740 - 22756, stringKey))
            return null
        }

        if (!channel.readAll(headerView)) {
            LOG.warn(getName() + decodeString(600562740 + 33492, -600562740 - 10129, stringKey))
            return null
        }

        headerBuffer.rewind()
        // getInt reads big-endian, which matches the putInt in writeFrame.
        val bodySize = headerBuffer.getInt()
        // A size of zero passes both checks and gives the deserializer an empty body.
        if (bodySize < NONE) {
            error(getName() + decodeString(600562740 + 33493, -600562740 - 32398, stringKey) + bodySize)
        }
        if (bodySize > MAX_FRAME_SIZE) {
            error(
                getName() + decodeString(600562740 + 33498, -600562740 - 39089, stringKey) + bodySize +
                    decodeString(600562740 + 33499, -600562740 - 9862, stringKey)
            )
        }

        // small frames reuse the thread-local buffer
        val bodyBuffer = if (bodySize <= BUFFER_SIZE) {
            // The body overwrites the header bytes, which no longer matter because bodySize has
            // already been read. Example: a 500-byte body lands at offsets 0 to 499 of the
            // 65536-byte buffer, while a 70000-byte body gets its own allocation.
            headerBuffer.rewind()
            headerBuffer
        } else {
            ByteBuffer.allocate(bodySize)
        }

        // Limiting the view to bodySize makes readAll stop at the frame boundary instead of
        // filling the whole buffer and consuming the next header.
        val frameView = bodyBuffer.slice()
        frameView.limit(bodySize)
        if (!channel.readAll(frameView)) {
            error(getName() + decodeString(600562740 + 33497, 600562740 + 38656, stringKey) + bodySize)
        }

        bodyBuffer.rewind()
        // The deserializer receives a view of exactly bodySize bytes, starting at offset zero.
        val frame = FrameSerializer.deserialize(bodyBuffer.slice().also { it.limit(bodySize) })

        LOG.takeIf { it.isTraceEnabled }
            ?.trace(getName() + decodeString(600562740 + 33534, 600562740 + 41931, stringKey) + frame + "")
        return frame
    }

    /**
     * The target channel is unbounded, so send returns at once while the channel is open.
     */
    internal suspend fun sendFrame(frame: Frame) {
        sendEntry(frameChannel, frame)
    }

    internal suspend fun sendError(error: Throwable) {
        sendEntry(errorChannel, error)
    }

    /**
     * Starts one collector per call. Subscribing after open only logs a warning, since entries
     * already forwarded are not replayed. The collector runs until the caller's lifetime ends, and
     * an exception from filter or handler ends that collector.
     */
    private fun <T> subscribeFlow(
        lifetime: Lifetime,
        flow: FlowHolder<T>,
        filter: (T) -> Boolean = { true },
        handler: (T) -> Unit,
    ) {
        val stringKey = 6978917278015L.toInt()
        LOG.takeIf { it.isDebugEnabled }
            ?.debug(decodeString(404613090 - 46195, 404613090 - 36642, stringKey) + flow.name, null)

        if (opened) {
            LOG.warn(getName() + decodeString(404613090 - 46202, -404613090 + 53358, stringKey))
        }

        lifetime.launch(Dispatchers.IO) {
            flow.flow.collect { entry ->
                if (filter(entry)) {
                    handler(entry)
                }
            }
        }
    }

    /**
     * Drains the channel in order and emits each entry into the flow; the for loop ends once the
     * channel is closed and empty. Because emit waits for active collectors, a slow subscriber
     * delays forwarding while the unbounded channel keeps buffering.
     */
    private fun <T> forwardTo(channel: ChannelHolder<T>, flow: FlowHolder<T>) {
        lifetime.launch(Dispatchers.IO) {
            for (entry in channel.channel) {
                flow.flow.emit(entry)
            }
        }
    }

    /**
     * Used by both sendFrame and sendError; it logs the target queue's name and the entry at trace
     * level before queuing the entry.
     */
    private suspend fun <T> sendEntry(channel: ChannelHolder<T>, entry: T) {
        val stringKey = 6382989246893L.toInt()
        LOG.takeIf { it.isTraceEnabled }?.trace(
            getName() + decodeString(-667932720 + 60463, -667801650 - 50566, stringKey) + channel.name +
                decodeString(-667932720 + 60460, -667801650 - 50391, stringKey) + entry
        )
        channel.channel.send(entry)
    }

    companion object {
        private val LOG = logger<FrameChannel>()

        /**
         * Size of each thread-local buffer. Bodies up to this size are read without allocating,
         * and whole frames up to this size, header included, are written without allocating.
         */
        private const val BUFFER_SIZE = 0x10000
        /**
         * Width of the int length prefix, four bytes.
         */
        private const val HEADER_SIZE = Int.SIZE_BYTES

        private const val NONE = 0
        /**
         * Upper bound on a body size read from the stream; it is checked before any allocation, so
         * a bad header cannot request a huge buffer.
         */
        private const val MAX_FRAME_SIZE = 300_000_000

        /**
         * Read and write buffers are kept apart, so a write on a thread never touches the bytes of
         * that thread's read buffer.
         */
        private val readBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }
        private val writeBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }

        /**
         * The companion init fills encodedStrings; decodeString reads entries from it and caches
         * each result in decodedStrings at the same index.
         */
        private val encodedStrings = arrayOfNulls<String>(40)
        private val decodedStrings = arrayOfNulls<String>(40)

        /**
         * Builds encodedStrings from two source blocks. Each chunk is XORed character by character
         * with key xor a mask chosen by index mod 7, then interned and stored in order. The first
         * chunk length is fixed per block, and each later length is read from the character just
         * after the previous chunk.
         */
        init {
            var count = 0
            var source = ""
            var sourceLength = source.length
            var chunkLength = 8
            var position = -1
            var key = 28
            var lastPart = false
            while (true) {
                position++
                val chars = source.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    val mask = when (index % 7) {
                        0 -> 77
                        1 -> 84
                        2 -> 27
                        3 -> 70
                        4 -> 73
                        5 -> 107
                        else -> 90
                    }
                    // Example of the mask: at index 8, 8 mod 7 is 1, so with key 28 the character
                    // is XORed with 28 xor 84, which is 72.
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                    index++
                } while (index < chars.size)
                encodedStrings[count++] = String(chars).intern()
                // Moves past the chunk, so position now points at the next chunk's length
                // character, and the increment at the top of the loop then steps past that
                // character.
                position += chunkLength
                if (position < sourceLength) {
                    // each following chunk starts with its own length
                    chunkLength = source[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                // the second block of the table uses its own chunk length and key
                source = ""
                sourceLength = source.length
                chunkLength = 42
                position = -1
                key = 52
                lastPart = true
            }
        }

        // resolves and caches an entry of the encoded string table
        private fun decodeString(first: Int, second: Int, key: Int): String {
            // Only the low 16 bits select the slot; each slot is decoded once and later served
            // from decodedStrings. Example: a combined value of 0x12340005 selects slot 5.
            val index = (first xor key xor 0xffff9273.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the first stored character picks an offset from this fixed
                // 256-entry table.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 211
                    1 -> 245
                    2 -> 125
                    3 -> 123
                    4 -> 66
                    5 -> 138
                    6 -> 5
                    7 -> 220
                    8 -> 246
                    9 -> 78
                    10 -> 90
                    11 -> 232
                    12 -> 120
                    13 -> 93
                    14 -> 10
                    15 -> 132
                    16 -> 152
                    17 -> 223
                    18 -> 96
                    19 -> 81
                    20 -> 31
                    21 -> 202
                    22 -> 46
                    23 -> 254
                    24 -> 247
                    25 -> 53
                    26 -> 1
                    27 -> 204
                    28 -> 176
                    29 -> 210
                    30 -> 86
                    31 -> 3
                    32 -> 101
                    33 -> 233
                    34 -> 165
                    35 -> 60
                    36 -> 177
                    37 -> 144
                    38 -> 4
                    39 -> 213
                    40 -> 102
                    41 -> 148
                    42 -> 170
                    43 -> 83
                    44 -> 107
                    45 -> 97
                    46 -> 28
                    47 -> 29
                    48 -> 9
                    49 -> 71
                    50 -> 134
                    51 -> 181
                    52 -> 109
                    53 -> 88
                    54 -> 142
                    55 -> 105
                    56 -> 91
                    57 -> 62
                    58 -> 215
                    59 -> 198
                    60 -> 37
                    61 -> 8
                    62 -> 214
                    63 -> 241
                    64 -> 84
                    65 -> 104
                    66 -> 47
                    67 -> 40
                    68 -> 185
                    69 -> 21
                    70 -> 51
                    71 -> 70
                    72 -> 112
                    73 -> 236
                    74 -> 237
                    75 -> 20
                    76 -> 191
                    77 -> 27
                    78 -> 136
                    79 -> 18
                    80 -> 111
                    81 -> 103
                    82 -> 168
                    83 -> 226
                    84 -> 172
                    85 -> 244
                    86 -> 85
                    87 -> 32
                    88 -> 166
                    89 -> 16
                    90 -> 68
                    91 -> 15
                    92 -> 216
                    93 -> 208
                    94 -> 163
                    95 -> 174
                    96 -> 153
                    97 -> 248
                    98 -> 184
                    99 -> 239
                    100 -> 119
                    101 -> 160
                    102 -> 124
                    103 -> 92
                    104 -> 203
                    105 -> 171
                    106 -> 65
                    107 -> 77
                    108 -> 219
                    109 -> 25
                    110 -> 206
                    111 -> 201
                    112 -> 252
                    113 -> 147
                    114 -> 141
                    115 -> 146
                    116 -> 82
                    117 -> 200
                    118 -> 95
                    119 -> 131
                    120 -> 179
                    121 -> 56
                    122 -> 89
                    123 -> 249
                    124 -> 44
                    125 -> 54
                    126 -> 69
                    127 -> 221
                    128 -> 99
                    129 -> 173
                    130 -> 73
                    131 -> 230
                    132 -> 36
                    133 -> 143
                    134 -> 212
                    135 -> 243
                    136 -> 158
                    137 -> 64
                    138 -> 250
                    139 -> 14
                    140 -> 192
                    141 -> 135
                    142 -> 253
                    143 -> 39
                    144 -> 182
                    145 -> 229
                    146 -> 155
                    147 -> 110
                    148 -> 98
                    149 -> 188
                    150 -> 180
                    151 -> 108
                    152 -> 7
                    153 -> 217
                    154 -> 118
                    155 -> 175
                    156 -> 227
                    157 -> 113
                    158 -> 190
                    159 -> 162
                    160 -> 151
                    161 -> 129
                    162 -> 128
                    163 -> 251
                    164 -> 235
                    165 -> 35
                    166 -> 74
                    167 -> 161
                    168 -> 22
                    169 -> 75
                    170 -> 24
                    171 -> 130
                    172 -> 50
                    173 -> 199
                    174 -> 122
                    175 -> 127
                    176 -> 52
                    177 -> 100
                    178 -> 116
                    179 -> 11
                    180 -> 183
                    181 -> 157
                    182 -> 238
                    183 -> 187
                    184 -> 49
                    185 -> 156
                    186 -> 121
                    187 -> 114
                    188 -> 2
                    189 -> 189
                    190 -> 140
                    191 -> 150
                    192 -> 154
                    193 -> 33
                    194 -> 234
                    195 -> 178
                    196 -> 13
                    197 -> 80
                    198 -> 139
                    199 -> 169
                    200 -> 225
                    201 -> 133
                    202 -> 117
                    203 -> 23
                    204 -> 67
                    205 -> 205
                    206 -> 224
                    207 -> 26
                    208 -> 94
                    209 -> 222
                    210 -> 193
                    211 -> 63
                    212 -> 34
                    213 -> 164
                    214 -> 167
                    215 -> 42
                    216 -> 58
                    217 -> 38
                    218 -> 87
                    219 -> 72
                    220 -> 30
                    221 -> 255
                    222 -> 12
                    223 -> 240
                    224 -> 41
                    225 -> 59
                    226 -> 57
                    227 -> 194
                    228 -> 207
                    229 -> 228
                    230 -> 242
                    231 -> 137
                    232 -> 43
                    233 -> 19
                    234 -> 17
                    235 -> 0
                    236 -> 149
                    237 -> 145
                    238 -> 45
                    239 -> 197
                    240 -> 126
                    241 -> 195
                    242 -> 61
                    243 -> 6
                    244 -> 196
                    245 -> 159
                    246 -> 55
                    247 -> 209
                    248 -> 48
                    249 -> 106
                    250 -> 186
                    251 -> 79
                    252 -> 115
                    253 -> 231
                    254 -> 218
                    else -> 76
                }
                // The two low bytes of second xor key, each reduced by offset modulo 256, seed
                // separate keys for even and odd positions. Example: a low byte of 10 with an
                // offset of 30 gives -20, which the correction turns into 236.
                val mixed = second xor key
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Each character is XORed with the key for its parity. That key is then rotated
                // right by three bits within a byte and XORed with the decoded character, so each
                // output depends on the earlier characters of the same parity. Example: a key of 1
                // rotates to 32 before that XOR.
                for (i in chars.indices) {
                    val c = chars[i]
                    if (i % 2 == 0) {
                        chars[i] = (c.code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (c.code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The result is interned and cached, so later calls that resolve to the same slot
                // return the same string without decoding again.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
