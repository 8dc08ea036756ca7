/*
 * Provides a resumable, ordered stream of data frames over a transport that can be replaced.
 * Payloads from send become numbered DataFrames and go into an unbounded outbox. A background
 * coroutine drains the outbox into frameQueue, which holds each frame until the peer confirms it,
 * and it sends the frame at once only when a transport is set and no resume is pending. Incoming
 * frames go through acceptFrame, which trims frameQueue by the peer's confirmation and advances
 * confirmedNumber. After setTransport installs a handle, flushQueue with that same handle
 * exchanges resume and status frames, resends whatever the peer lacks and then lets live sending
 * restart.
 */
package com.intellij.platform.split.connection.property

import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.platform.split.connection.config.settings.ConnectionSettings
import com.intellij.platform.split.connection.property.channel.frames.AckFrame
import com.intellij.platform.split.connection.property.channel.frames.ConnectionInfo
import com.intellij.platform.split.connection.property.channel.frames.ControlFrames
import com.intellij.platform.split.connection.property.channel.frames.DataFrame
import com.intellij.platform.split.connection.property.channel.frames.Frame
import com.intellij.platform.split.connection.property.channel.frames.StatusFrame
import com.intellij.platform.split.connection.socket.FrameTransport
import com.intellij.platform.split.connection.creators.ConnectionHandle
import com.intellij.platform.split.connection.socket.ConnectionProvider
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext

/**
 * The outbox drain starts in init, so it runs from construction until lifetime terminates; until
 * setTransport is called, frames are only queued.
 */
class FrameConnection(lifetime: Lifetime, connectionName: String, idle: Boolean) : FrameTransport {
    private val displayName: String =
        decodeString(1004127270 + 27635, -1004127270 - 30328, 108758166043140L.toInt()) + connectionName + ""
    /**
     * Next outgoing frame number. It starts at 1, so a confirmation of 0 never matches a queued
     * frame.
     */
    private val sequence = AtomicInteger(1)
    /**
     * Number of the newest incoming frame that was accepted. It travels back to the peer inside
     * every outgoing DataFrame and inside the resume frame.
     */
    private val confirmedNumber = AtomicInteger(0)
    /**
     * Sent but unconfirmed frames in outbox order; the drain loop appends to it, and acknowledge
     * removes from its head.
     */
    private val frameQueue = LinkedBlockingQueue<DataFrame>()
    /**
     * Total size of the frames in frameQueue, kept in step by queueFrame and pollFrame.
     */
    private val pendingBytes = AtomicLong(0L)
    private val sessionId: String = if (idle) "" else ""

    /**
     * Unlimited capacity means trySend never fails for lack of room; it fails only after the
     * outbox is closed at lifetime end.
     */
    private val outbox = Channel<DataFrame>(Channel.UNLIMITED)
    /**
     * Current transport; it is null before setTransport and after disconnect.
     */
    private val transportRef = AtomicReference<ConnectionHandle?>(null)
    /**
     * Held by the drain loop and by the resend in flushQueue, so live frames and resent frames
     * never interleave on the transport.
     */
    private val sendMutex = Mutex()

    override fun getName(): String {
        return displayName
    }

    /**
     * Throws IllegalStateException when no transport is set, so every direct send or receive fails
     * immediately before setTransport or after disconnect.
     */
    private val transport: ConnectionHandle
        get() = transportRef.get() ?: throw IllegalStateException(
            getName() + decodeString(-1857917250 - 37016, 1857917250 + 49198, 44579902559293L.toInt())
        )

    private val channel: ConnectionProvider
        get() = transport.provider

    fun getPendingBytes(): Long = pendingBytes.get()

    /**
     * Setting lastTransportRef as well pauses live sending in the drain loop; new frames are only
     * queued until flushQueue runs with this same handle and clears it.
     */
    fun setTransport(transportInfo: ConnectionHandle) {
        lastTransportRef.set(transportInfo)
        transportRef.set(transportInfo)
    }

    /**
     * The frame carries our confirmation as well as its own number. For example, after two earlier
     * sends and with frame 4 accepted, this builds DataFrame(3, 4, bytes). The call returns once
     * the frame is in the outbox, and the write happens later.
     */
    fun send(bytes: ByteArray) {
        sendFrame(DataFrame(sequence.getAndIncrement(), confirmedNumber.get(), bytes))
    }

    /**
     * Control frames skip frameQueue, so when the provider is closed they are dropped without any
     * log and are never resent.
     */
    private fun handleControlFrame(frame: ConnectionInfo) {
        val key = 55224722606947L.toInt()
        if (!transport.provider.isOpen()) return

        val log = LoggerProvider.logger()
        if (log.isTraceEnabled) {
            log.trace(
                getName() + decodeString(33160710 - 64662, -33160710 + 44452, key) + sessionId +
                        decodeString(33160710 - 64661, -33160710 + 63226, key) + frame
            )
        }

        sendWithRetry(frame)
    }

    private fun handleAckFrame(frame: AckFrame) {
        if (!transport.provider.isOpen()) return

        sendWithRetry(frame)
    }

    /**
     * Makes a single send attempt on the current provider.
     */
    private fun sendWithRetry(frame: Frame) {
        val key = 7047598326719L.toInt()
        val log = LoggerProvider.logger()
        if (log.isTraceEnabled) {
            log.trace(
                getName() + decodeString(-443016600 - 4273, 443016600 - 5484, key) + sessionId +
                        decodeString(-443016600 - 4272, 443016600 - 5562, key) + frame
            )
        }
        try {
            channel.send(frame)
        } catch (e: Throwable) {
            when (e) {
                is ClosedChannelException, is IOException -> {
                    // Transport failures are logged and swallowed; the frame stays queued for a later flush.
                    LoggerProvider.logger().warn(
                        getName() + decodeString(-443016600 - 4271, 443016600 - 25499, key) + e.message, e
                    )
                    LoggerProvider.logger().warn(getName() + decodeString(-443016600 - 4270, -443016600 + 6174, key))
                }
                else -> {
                    // Any other throwable is logged as an error and rethrown; inside the drain
                    // loop this ends the loop.
                    LoggerProvider.logger().error(
                        getName() + decodeString(-443016600 - 4269, -443016600 + 14336, key) + e.message
                    )
                    throw e
                }
            }
        }
    }

    private fun sendDataFrame(frame: DataFrame) {
        trySendFrame(frame)
    }

    /**
     * A failure here comes only from a closed outbox. Its close cause is rethrown, and a failure
     * with no cause returns quietly.
     */
    private fun checkSendResult(result: ChannelResult<Unit>) {
        if (result.isSuccess)
            return
        val ex = result.exceptionOrNull()
        if (ex != null) throw ex
    }

    /**
     * ConnectionInfo and AckFrame are written straight to the transport, while DataFrame goes
     * through the outbox and frameQueue. Any other frame type is logged as an error and dropped.
     */
    fun sendFrame(frame: Frame) {
        when (frame) {
            is ConnectionInfo -> handleControlFrame(frame)
            is DataFrame -> sendDataFrame(frame)
            is AckFrame -> handleAckFrame(frame)
            else -> {
                val key = 93481154703089L.toInt()
                val controlName = ConnectionInfo::class.simpleName
                val frameName = DataFrame::class.simpleName
                LoggerProvider.logger().error(
                    decodeString(1191426300 + 60394, -1191557370 + 51741, key) + controlName +
                            decodeString(1191426300 + 60395, 1191557370 - 57610, key) + frameName +
                            decodeString(1191426300 + 60392, -1191426300 - 63287, key) + frame +
                            decodeString(1191426300 + 60393, 1191426300 + 59855, key)
                )
            }
        }
    }

    /**
     * Suspends on the current provider until a frame arrives. Failures other than cancellation are
     * logged as warnings, and every failure is rethrown to the caller.
     */
    suspend fun receiveFrame(): ConnectionInfo {
        val key = 99634075552788L.toInt()
        val log = LoggerProvider.logger()
        if (log.isTraceEnabled) {
            log.trace(getName() + decodeString(-575790510 - 7245, 575790510 + 6227, key) + transportRef.get()?.name)
        }
        val frame = try {
            channel.receive()
        } catch (e: Throwable) {
            if (e !is CancellationException) {
                LoggerProvider.logger().warn(e)
            }
            val errorLog = LoggerProvider.logger()
            if (errorLog.isTraceEnabled) {
                errorLog.trace(getName() + decodeString(-575790510 - 7223, -575790510 + 14887, key))
            }
            throw e
        }
        val resultLog = LoggerProvider.logger()
        if (resultLog.isTraceEnabled) {
            resultLog.trace(getName() + decodeString(-575790510 - 7246, -575790510 + 18361, key))
        }
        return frame
    }

    /**
     * A closed outbox makes checkSendResult rethrow its cause on the sending thread.
     */
    private fun trySendFrame(frame: DataFrame) {
        outbox.trySend(frame).also { checkSendResult(it) }
    }

    /**
     * Only the transport references are cleared. frameQueue and confirmedNumber stay as they are,
     * so a later setTransport followed by flushQueue continues the same numbering.
     */
    fun disconnect() {
        LoggerProvider.logger().info(
            getName() + decodeString(2103804570 - 44719, 2103804570 - 52209, 32678214932962L.toInt())
        )
        clearTransports()
    }

    /**
     * The confirmation is applied before the number check, so even a duplicate frame still frees
     * the queued frames it confirms. Returns true only when the frame is newer than the last
     * accepted one.
     */
    fun acceptFrame(frame: DataFrame): Boolean {
        val key = 670269964971L.toInt()
        val log = LoggerProvider.logger()
        if (log.isTraceEnabled) {
            log.trace(
                getName() + decodeString(255062220 + 22491, -255062220 - 13233, key) + sessionId +
                        decodeString(255062220 + 22484, 255062220 + 6873, key) + frame
            )
        }

        handleConfirmation(frame)
        val accepted = applyFrameNumber(frame)

        val resultLog = LoggerProvider.logger()
        if (resultLog.isTraceEnabled) {
            resultLog.trace(getName() + decodeString(255062220 + 22485, 255062220 + 24407, key) + accepted)
        }
        return accepted
    }

    private fun handleConfirmation(frame: DataFrame) {
        val log = LoggerProvider.logger()
        if (log.isTraceEnabled) {
            log.trace(decodeString(2098037490 + 60874, -2098037490 - 44862, 88280855886527L.toInt()) + frame)
        }
        acknowledge(frame.confirmedNumber)
    }

    /**
     * Example: with confirmedNumber at 5, frame 7 logs a gap warning (6 was expected) but is still
     * accepted, and confirmedNumber becomes 7. Frame 5 logs a warning and is rejected.
     */
    private fun applyFrameNumber(frame: DataFrame): Boolean {
        val key = 61047481168687L.toInt()
        val expected = confirmedNumber.get() + 1

        val remote = frame.number

        if (expected != remote) {
            LoggerProvider.logger().warn(
                getName() + decodeString(-1183955310 - 36197, 1183955310 + 37052, key) + sessionId +
                        decodeString(-1183955310 - 36196, -1183955310 - 43978, key) + (confirmedNumber.get() + 1) +
                        decodeString(-1183955310 - 36195, -1183955310 - 28815, key) + frame.number + ""
            )
        }

        // Any higher number is accepted, even one that skips a gap. The read and the later set are
        // separate atomic steps.
        if (confirmedNumber.get() < frame.number) {
            val log = LoggerProvider.logger()
            if (log.isTraceEnabled) {
                log.trace(
                    getName() + decodeString(-1183955310 - 36226, -1183955310 - 26678, key) + confirmedNumber.get() +
                            decodeString(-1183955310 - 36225, 1183955310 + 30563, key) + frame.number + ""
                )
            }
            confirmedNumber.set(
                frame.number
            )

            return true
        }

        // Old or repeated frames leave confirmedNumber unchanged and report false.
        LoggerProvider.logger().warn(
            getName() + decodeString(-1183955310 - 36224, 1183955310 + 49282, key) + confirmedNumber.get() +
                    decodeString(-1183955310 - 36223, 1183955310 + 18681, key) + frame.number +
                    decodeString(-1183955310 - 36222, 1183955310 + 22114, key)
        )

        return false
    }

    /**
     * The order is: send resume, read status, drop confirmed frames, resend the rest, then end the
     * pause. originalTransport has to be the handle given to setTransport, or the pause is not
     * cleared.
     */
    suspend fun flushQueue(originalTransport: ConnectionHandle) {
        val key = 20161982443526L.toInt()
        LoggerProvider.logger().info(
            getName() + decodeString(1405987890 - 12790, -1405987890 + 14237, key) + frameQueue.size
        )
        // Sends our confirmedNumber in a resume control frame, then waits for the reply on the
        // same provider.
        sendFrame(ControlFrames.Companion.resume(confirmedNumber.get()))

        val reply = receiveFrame()
        // Any reply other than a StatusFrame aborts the resume with IllegalStateException, and
        // live sending stays paused.
        if (reply !is StatusFrame) {
            throw IllegalStateException(decodeString(1405987890 - 12787, 1405987890 - 22831, key) + reply + "")
        }
        val statusLog = LoggerProvider.logger()
        if (statusLog.isDebugEnabled) {
            statusLog.debug(
                getName() + decodeString(1405987890 - 12788, -1405987890 + 36231, key) + reply.confirmedNumber
            )
        }
        // Drops every queued frame the peer reports it already has, so only the remainder is
        // resent.
        acknowledge(reply.confirmedNumber)

        // Holding sendMutex keeps the drain loop from sending new frames ahead of older resent
        // ones.
        sendMutex.withLock {
            frameQueue.forEachIndexed { index, frame ->
                val log = LoggerProvider.logger()
                if (log.isDebugEnabled) {
                    log.debug(
                        getName() + decodeString(1405987890 - 12801, 1405987890 - 29728, key) + (index + 1) +
                                decodeString(1405987890 - 12802, -1405987890 + 24230, key) + sessionId +
                                decodeString(1405987890 - 12799, 1405987890 - 33995, key) + frame
                    )
                }
                // Stop resending once the transport was replaced or the coroutine is no longer active.
                if (transportRef.get() != originalTransport || !coroutineContext.isActive) {
                    return
                }
                // Resend failures are logged and skipped. Frames stay in frameQueue until a
                // confirmation removes them.
                runCatching { sendWithRetry(frame) }.getOrLogException(log)
            }

            // Clears the pause only if no newer setTransport replaced this handle. The early
            // return above skips this step, so live sending stays paused.
            lastTransportRef.compareAndExchange(originalTransport, null)
        }
    }

    /**
     * Removes frames from the head up to the confirmed number. Example: with the queue holding 3,
     * 4, 5 and a confirmation of 4, frames 3 and 4 are removed and 5 stays. With a confirmation of
     * 2, nothing is removed, and an empty queue ends the loop at once.
     */
    private fun acknowledge(remoteFrameConfirmedNumber: Int) {
        val key = 42364993856922L.toInt()
        while (frameQueue.isNotEmpty()) {
            val firstFrame = peekFrame()
            val firstNumber = firstFrame.number
            // An exact match is the last frame the peer confirmed, so removal stops here.
            if (firstNumber == remoteFrameConfirmedNumber) {
                pollFrame()
                return
            } else if (firstNumber < remoteFrameConfirmedNumber) {
                val log = LoggerProvider.logger()
                if (log.isTraceEnabled) {
                    log.trace(
                        getName() + decodeString(-563601000 + 36352, 563601000 - 33225, key) + sessionId +
                                decodeString(-563601000 + 36369, 563601000 - 53078, key) + remoteFrameConfirmedNumber +
                                decodeString(-563601000 + 36368, -563601000 + 33247, key) + firstFrame.number +
                                decodeString(-563601000 + 36354, -563601000 + 40734, key) + remoteFrameConfirmedNumber + ""
                    )
                }
                pollFrame()
            } else {
                val log = LoggerProvider.logger()
                if (log.isTraceEnabled) {
                    log.trace(
                        getName() + decodeString(-563601000 + 36352, 563601000 - 33225, key) + sessionId +
                                decodeString(-563601000 + 36371, 563601000 - 30976, key) + remoteFrameConfirmedNumber +
                                decodeString(-563601000 + 36370, -563601000 + 33653, key) + firstFrame.number +
                                decodeString(-563601000 + 36354, -563601000 + 40734, key) + remoteFrameConfirmedNumber + ""
                    )
                }
                return
            }
        }
    }

    /**
     * Every outgoing DataFrame is kept here until confirmed, whether or not it is sent right away.
     */
    private fun queueFrame(frame: DataFrame) {
        val log = LoggerProvider.logger()
        if (log.isTraceEnabled) {
            log.trace(
                getName() + decodeString(-1144634310 + 62103, 1144503240 + 60059, 25373522230526L.toInt()) + frame
            )
        }
        frameQueue.offer(frame)
        pendingBytes.addAndGet(frame.size.toLong())
    }

    /**
     * Called only while frameQueue is non-empty. pendingBytes is reduced by the size of the
     * removed frame.
     */
    private fun pollFrame(): DataFrame {
        val frame = frameQueue.poll()
        pendingBytes.addAndGet(-frame.size.toLong())
        return frame
    }

    /**
     * Called only after an emptiness check, since peek returns null on an empty queue.
     */
    private fun peekFrame(): DataFrame = frameQueue.peek()

    private fun clearTransports() {
        transportRef.set(null)
        lastTransportRef.set(null)
    }

    /**
     * Non-null while a resume is pending for that handle; the drain loop queues without sending
     * while it is set.
     */
    private val lastTransportRef = AtomicReference<ConnectionHandle?>(null)

    init {
        // Drains the outbox in the background until the lifetime ends; the outbox is closed on termination.
        lifetime.launchAndJoinOnTerminationWithSoftCancellation(
            decodeString(1004127270 + 27634, -1004127270 - 20581, 108758166043140L.toInt()),
            ConnectionSettings.Companion.softCancellationTimeout.value,
            { outbox.close() },
            Dispatchers.IO
        ) {
            // The loop ends when the outbox is closed by the termination action.
            for (frame in outbox) {
                sendMutex.withLock {
                    queueFrame(frame)
                    // Sends only when a transport exists and no resume is pending. Otherwise the
                    // frame waits in frameQueue for flushQueue.
                    if (transportRef.get() != null && lastTransportRef.get() == null) {
                        sendWithRetry(frame)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Cycled by character position (i % 7) when the string table is unpacked.
         */
        private val XOR_KEYS = intArrayOf(91, 99, 47, 80, 121, 19, 124)

        /**
         * Holds 256 entries, one per byte value, indexed by the low byte of an entry's first
         * character to offset both decode keys.
         */
        private val SHIFTS = intArrayOf(
            229, 86, 195, 141, 163, 252, 115, 201, 50, 137,
            198, 211, 205, 70, 148, 146, 164, 240, 194, 123,
            88, 118, 134, 89, 100, 109, 16, 23, 38, 24,
            80, 49, 251, 170, 0, 94, 104, 139, 90, 71,
            14, 136, 78, 112, 249, 192, 26, 254, 1, 99,
            176, 210, 255, 91, 63, 147, 103, 2, 184, 253,
            116, 234, 98, 29, 154, 3, 212, 57, 143, 43,
            66, 82, 56, 208, 62, 113, 155, 20, 162, 206,
            64, 46, 42, 142, 153, 97, 191, 122, 233, 74,
            241, 132, 165, 39, 87, 226, 151, 129, 75, 51,
            145, 110, 196, 19, 174, 181, 117, 33, 69, 203,
            7, 157, 197, 28, 48, 12, 232, 124, 135, 218,
            102, 58, 55, 222, 92, 238, 149, 120, 127, 172,
            65, 111, 179, 6, 215, 107, 221, 235, 95, 140,
            220, 187, 159, 227, 224, 202, 77, 160, 217, 128,
            11, 114, 32, 31, 15, 183, 21, 166, 106, 200,
            173, 219, 247, 76, 144, 189, 199, 126, 158, 244,
            188, 245, 34, 13, 45, 230, 54, 18, 169, 216,
            73, 214, 246, 171, 248, 180, 96, 68, 17, 239,
            130, 79, 37, 47, 178, 186, 36, 231, 81, 41,
            193, 156, 213, 52, 60, 10, 119, 93, 152, 101,
            131, 209, 138, 228, 5, 161, 121, 67, 168, 30,
            22, 8, 4, 150, 108, 40, 182, 27, 133, 167,
            83, 190, 242, 237, 225, 207, 25, 35, 125, 243,
            72, 44, 84, 85, 223, 185, 236, 105, 204, 53,
            177, 250, 175, 59, 9, 61
        )

        /**
         * Raw entries and their decoded forms share slot numbers; decodedStrings starts empty and
         * is filled on demand.
         */
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            // Unpacks the length-prefixed string table, stored in two parts with different seeds.
            val table = arrayOfNulls<String>(51)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 8
            var seed = 112
            var index = -1
            var lastPart = false
            while (true) {
                // Moves index past the length character, so the substring starts at the entry
                // itself.
                index++
                val chars = data.substring(index, index + chunkLength).toCharArray()
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (seed xor XOR_KEYS[i % 7])).toChar()
                }
                table[count++] = String(chars).intern()
                index += chunkLength
                if (index < dataLength) {
                    // The character just after an entry gives the length of the next entry.
                    chunkLength = data[index].code
                    continue
                }
                // Once the second part is exhausted, unpacking ends; after the first part, the
                // loop restarts on the second part with its own seed and starting length.
                if (lastPart) break
                data = ""
                dataLength = data.length
                chunkLength = 9
                index = -1
                seed = 29
                lastPart = true
            }
            encodedStrings = table
            decodedStrings = arrayOfNulls(51)
        }

        // Decodes an entry of the string table on first use and caches the result.
        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // The slot is the index mixed with the key and a constant, masked to 16 bits; it has
            // to fall inside the 51-entry table.
            val slot = (index xor key xor 0x4a1f) and 0xffff
            decodedStrings[slot]?.let { return it }
            val chars = encodedStrings[slot]!!.toCharArray()
            // The low byte of the entry's first raw character selects the shift used for both
            // keys.
            val shift = SHIFTS[chars[0].code and 0xff]
            val mixed = seed xor key
            // The low byte of seed xor key gives the even-position key and the next byte gives the
            // odd-position key, each reduced by the shift and wrapped into 0..255. For example, a
            // byte of 10 with a shift of 50 gives -40 + 256 = 216.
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
                    // After each character, its key is rotated right by 3 within 8 bits and mixed
                    // with the decoded character. Each output therefore depends on every earlier
                    // character in the same position class.
                    evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // The string is cached by slot, so later calls for the same slot return without
            // decoding.
            val decoded = String(chars).intern()
            decodedStrings[slot] = decoded
            return decoded
        }
    }
}
