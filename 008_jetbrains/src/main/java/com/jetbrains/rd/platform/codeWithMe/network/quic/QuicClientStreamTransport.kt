/*
 * Runs the client side of a QUIC connection to one peer over a shared datagram socket, driving the
 * quiche native library through JNA. The constructor subscribes to the peer's datagrams, creates
 * the quiche connection and starts a dedicated daemon thread; lifetime termination joins that
 * thread and then publishes ClosedState. Each loop pass waits on wakeupQueue for up to quiche's
 * timer, feeds the queued datagrams into quiche, moves the state from connecting to connected,
 * closed or failed, copies readable stream data into receivedQueue, writes toSendQueue payloads to
 * stream 4, and flushes quiche's outgoing packets to the socket. Callers only touch the three
 * queues, while the connection pointer belongs to the thread and is freed when it exits.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.assertQuicheError
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.getQuicheErrorName
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.isQuicheErrDone
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.toBoolean
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.toByte
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.toNativeSize
import com.jetbrains.rd.platform.codeWithMe.transport.ClosedState
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectedState
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionCounter
import com.jetbrains.rd.platform.codeWithMe.transport.FailedState
import com.jetbrains.rd.platform.codeWithMe.transport.SynchronizedProperty
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * hostName goes to quiche_connect as the server name, and idleTimeout goes to the quiche config;
 * peer is both the only address whose datagrams are processed and the only send destination.
 */
internal class QuicClientStreamTransport (private val lifetime: Lifetime,
                                          private val localSocket : IDatagramSocketWrapper,
                                          private val peer: InetSocketAddress,
                                          private val hostName: String,
                                          private val idleTimeout: Duration
) : QuicStreamTransport() {

    /**
     * Built from a decoded text constant plus the peer address; it prefixes most log lines and the
     * thread name.
     */
    override val name: String = decryptString(109443450 - 6718, 109443450 - 5372, 3496212805396L.toInt()) + peer

    /**
     * Written by the QUIC thread and by the termination handler, and read by the loop through
     * SynchronizedProperty.isActive and isReadable to decide whether to keep running and whether
     * to read streams.
     */
    private val myConnectionState = SynchronizedProperty()

    override fun getConnected(): SynchronizedProperty = myConnectionState


    /**
     * The `!!` makes construction throw if the socket has no local address; both addresses are
     * converted once and reused for connect and for every recv_info.
     */
    private val localSockAddress = getQuicheSockAddr(localSocket.localAddress!!)
    private val peerSockAddr = getQuicheSockAddr(peer)


    /**
     * Hands datagrams from the socket callback thread to the QUIC thread, which is the only
     * consumer; each pair keeps the sender address next to the raw bytes.
     */
    private val socketReceivedDatagrams: LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>> = LinkedBlockingQueue()
    /**
     * Each element is one chunk read from a stream, trimmed to its received length.
     */
    override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
    /**
     * Payloads waiting to be written to stream 4; unwritten remainders go back to the head through
     * addToSendQueue, so byte order is kept.
     */
    override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()

    /**
     * QUIC thread is sleeping until something is pushed to this queue or the connection timeout expires
     */
    override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

    /**
     * Assigned once in init before the thread starts, and freed in the thread's finally block, so
     * it must not be used after the thread ends.
     */
    private val connection: PointerByReference

    init {
        myConnectionState.adviseWithPrev(lifetime) { prev: Maybe<ConnectionCounter>, current: ConnectionCounter -> logger.info(describeChange(prev.asNullable, current)) }

        // Datagrams from the peer are queued and a wake signal is posted, so the waiting thread
        // processes them without waiting out quiche's timer.
        localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes: ByteArray ->
            if (logger.isTraceEnabled) logger.trace(name + decryptString(-1720686960 - 10657, -1720686960 - 16345, 116636706166004L.toInt()) + peer.printToString() + decryptString(-1720686960 - 10658, 1720686960 + 21547, 116636706166004L.toInt()) + datagramBytes.size)
            socketReceivedDatagrams.add(Pair(peer, datagramBytes))
            wakeupQueue.add(true)
        }
        // Datagrams from any other address are only traced and then dropped.
        localSocket.adviseOnRemainingPackets(lifetime) { address: InetSocketAddress, datagramBytes: ByteArray ->
            if (logger.isTraceEnabled)
                logger.trace(name + decryptString(362277480 - 45739, 362277480 - 44480, 121642425999274L.toInt()) + address.printToString() + decryptString(362277480 - 45752, -362277480 + 53549, 121642425999274L.toInt()) + datagramBytes.size)
        }

        // A token posted before the thread starts makes its first wait return at once, so the
        // initial handshake packets are sent immediately.
        wakeupQueue.add(true)

        // The connection must exist before the thread starts because the thread uses it directly;
        // datagrams that arrive earlier just wait in socketReceivedDatagrams.
        connection = quicConnection()

        if (logger.isTraceEnabled) logger.trace(name + decryptString(109443450 - 6715, -109443450 - -19228, 3496212805396L.toInt()))

        // A daemon thread at priority 10 (Thread.MAX_PRIORITY); a daemon thread does not keep the
        // JVM alive.
        val quicThread = thread(name = decryptString(109443450 - 6716, 109443450 - 24573, 3496212805396L.toInt()) + peer, start = true, isDaemon = true, priority = 10) {
            quicThread()
        }

        // The thread is joined before ClosedState is set; the loop notices the dead lifetime after
        // its next wake-up or timeout.
        lifetime.onTermination {
            if (logger.isTraceEnabled) logger.trace(name + decryptString(1013171100 + 53031, -1013171100 - 62024, 30117323930325L.toInt()))
            ThreadUtil.gracefullyJoinThread(quicThread)
            myConnectionState.trySetValue(ClosedState)
        }
    }

    /**
     * Builds a config with the idle timeout and the supported protocol names, creates a random
     * 16-byte source connection ID, and returns quiche's connection handle.
     */
    private fun quicConnection(): PointerByReference {
        val config = QuicheConfig()
        /**
         * random 16-byte identifier for the Source ID field
         */
        val scid = Random.nextBytes(16)
        config.setCommonSensibleOptions(idleTimeout)
        config.setSupportedProtocols(decryptString(960087750 + 2102, 960087750 + 6539, 546420926169L.toInt()), decryptString(960087750 + 2103, 960087750 + 9050, 546420926169L.toInt()))

        return Quiche.library.quiche_connect(hostName, scid,
            NativeSize(scid.size.toLong()),
            localSockAddress.getQuicheSockAddr(), localSockAddress.getNativeSize(),
            peerSockAddr.getQuicheSockAddr(), peerSockAddr.getNativeSize(),
            config.pointer)
    }

    /**
     * Body of the QUIC thread: loops until the state is no longer active, the lifetime ends or an
     * exception occurs, and frees the connection on every exit path.
     */
    private fun quicThread() {
        val stringSeed = 42152095838161L.toInt()
        // Native memory that backs the quiche_send_info passed to every quiche_conn_send call; it
        // is cleared in finally.
        val sizeOut =  Memory(512)
        var stoppedNormally = false
        try {
            // 65536 bytes covers the largest UDP payload. The buffer is shared between stream
            // reads and outgoing packets because each use copies its bytes out before the next.
            val recvBuf = ByteBuffer.allocate(65536)
            // quiche writes the stream-finished flag for each stream read into this single byte.
            val fin = ByteBuffer.allocate(1)

            logger.info(name + decryptString(1286714190 + 54441, 1286714190 + 56955, stringSeed))

            // The label lets the packet-flush loop start the next wait-and-process pass.
            mainLoop@ while (SynchronizedProperty.isActive(myConnectionState)) {

                if (logger.isTraceEnabled) logger.trace(name + decryptString(1286714190 + 54434, 1286845260 - 55518, stringSeed) + Quiche.library.quiche_conn_timeout_as_millis(connection) + decryptString(1286714190 + 54435, -1286714190 - 56319, stringSeed))

                // A negative timeout is replaced by one second. For example, a result of -1 gives
                // 1000000000 ns, so the thread still wakes up every second.
                val nanosTimeout = Quiche.library.quiche_conn_timeout_as_nanos(connection).let { if (it < 0) 1000000000L else it }

                // Returns on the first wake token or on timeout, and takes only one token, so any
                // extra tokens make the following passes start at once.
                wakeupQueue.poll(nanosTimeout, TimeUnit.NANOSECONDS)

                // Checked again after waking because the lifetime may end or the state may change
                // during the wait.
                if (lifetime.isNotAlive || !SynchronizedProperty.isActive(myConnectionState)) {
                    logger.info(name + decryptString(1286714190 + 54436, -1286714190 - 54337, stringSeed) + myConnectionState.value + decryptString(1286714190 + 54437, 1286845260 - 56060, stringSeed) + lifetime.isAlive)
                    break
                }

                while (true) {
                    // Drains every queued datagram before the state is checked, so the checks see
                    // all input received so far.
                    val receivedDatagramPair = socketReceivedDatagrams.poll() ?: break
                    if (logger.isTraceEnabled)
                        logger.trace(name + decryptString(1286714190 + 54430, -1286714190 - 57671, stringSeed) + receivedDatagramPair.first.printToString() + decryptString(1286714190 + 54431, 1286714190 + 53480, stringSeed) + toNativeSize(receivedDatagramPair.second.size))

                    // recv_info always names the configured peer as the source; given the callback
                    // above, the pair's address is always that peer.
                    val recvInfo = quiche_recv_info(
                        peerSockAddr.getQuicheSockAddr(),
                        peerSockAddr.size(),
                        localSockAddress.getQuicheSockAddr(),
                        localSockAddress.size()
                    )

                    val written = Quiche.library.quiche_conn_recv(
                        connection,
                        ByteBuffer.wrap(receivedDatagramPair.second),
                        toNativeSize(receivedDatagramPair.second.size),
                        recvInfo
                    ).toLong()


                    // A negative result goes to assertQuicheError; if that throws, the Throwable
                    // handler sets FailedState and the thread ends.
                    assertQuicheError(decryptString(1286714190 + 54432, -1286845260 + 55664, stringSeed), written)

                }

                // Called on every pass, whether or not the timer expired.
                Quiche.library.quiche_conn_on_timeout(connection)
                // Only a connecting state can become connected, so later passes skip this check.
                if (myConnectionState.value == ConnectingState) {
                    val isConnectionEstablished = toBoolean(Quiche.library.quiche_conn_is_established(connection))
                    if (logger.isTraceEnabled)
                        logger.trace(name + decryptString(1286714190 + 54433, 1286845260 - 59311, stringSeed) + isConnectionEstablished)
                    if (isConnectionEstablished) myConnectionState.set(ConnectedState)
                }

                val connIsClosed = Quiche.library.quiche_conn_is_closed(connection)
                // A closed connection ends the loop: from connected it becomes ClosedState, and
                // from connecting it becomes a failure with QuicTimeoutException. In any other
                // state the loop condition decides.
                if (toBoolean(connIsClosed)) {
                    val state = myConnectionState.value
                    if (state == ConnectedState) {
                        myConnectionState.set(ClosedState)
                        break
                    } else if (state == ConnectingState) {
                        myConnectionState.set(FailedState(QuicTimeoutException(decryptString(1286714190 + 54426, 1286845260 - 55020, stringSeed))))
                        break
                    }
                }

                if (SynchronizedProperty.isReadable(myConnectionState)) {
                    // Iterates the streams that have data; each one yields a single read of up to
                    // 65536 bytes per pass.
                    val readable = Quiche.library.quiche_conn_readable(connection)
                    try {
                        while (true) {
                            val streamIdRef = LongByReference()
                            val flag = Quiche.library.
                            quiche_stream_iter_next(readable, streamIdRef)
                            if (!toBoolean(flag))
                                break


                            val recvStreamRes =
                                Quiche.library.quiche_conn_stream_recv(connection, streamIdRef.value, recvBuf,
                                    toNativeSize(recvBuf.capacity()), fin).toLong()
                            assertQuicheError(decryptString(1286714190 + 54427, -1286845260 + 60859, stringSeed), recvStreamRes)

                            if (logger.isTraceEnabled)
                                logger.trace(name + decryptString(1286714190 + 54428, -1286845260 + 49030, stringSeed) + streamIdRef.value + " " + recvStreamRes + decryptString(1286714190 + 54429, -1286845260 + 50431, stringSeed))

                            // Copies only the received bytes. For example, a 1200-byte read adds a
                            // 1200-byte array, not the whole 64 KiB buffer.
                            receivedQueue.add(recvBuf.array().copyOf(recvStreamRes.toInt()))

                            // A fin from the peer on any stream closes the whole connection as an
                            // application close with error code 0 and no reason, then stops
                            // iterating.
                            if (!toBoolean(fin.get(0))) continue

                            logger.info(name + decryptString(1286714190 + 54422, -1286714190 - 63106, stringSeed))

                            val closeResult = Quiche.library.quiche_conn_close(connection, toByte(true),
                                0, Pointer.NULL, toNativeSize(0))
                            if (closeResult < 0)
                                logger.warn(decryptString(1286714190 + 54423, -1286714190 - 59297, stringSeed) + getQuicheErrorName(closeResult))
                            myConnectionState.set(ClosedState)
                            break
                        }
                    }finally {
                        // The iterator is freed even when a read throws.
                        Quiche.library.quiche_stream_iter_free(readable)
                    }
                }


                // Stream data may only be written once the handshake is complete or while early
                // data is allowed.
                val isEstablished = toBoolean(Quiche.library.quiche_conn_is_established(connection))
                val isInEarlyData = toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))
                if (logger.isTraceEnabled)
                    logger.trace(name + decryptString(1286714190 + 54424, 1286714190 + 65462, stringSeed) + isEstablished + decryptString(1286714190 + 54425, 1286714190 + 61158, stringSeed) + isInEarlyData)

                // In QUIC stream numbering, an id whose two low bits are 0 is client-initiated and
                // bidirectional; every outgoing payload uses this one stream.
                val streamId4 = 4.toLong()

                if (isEstablished || isInEarlyData) {
                    while (true) {
                        var bytes = toSendQueue.poll()
                        if (bytes == null) break

                        // fin is false, so the stream stays open after each write.
                        val written = Quiche.library.quiche_conn_stream_send(connection, streamId4,
                            bytes, toNativeSize(bytes.size), toByte(false)).toLong()

                        // Done means no stream capacity right now. The whole payload goes back to
                        // the head, and because addToSendQueue also posts a wake token, the write
                        // is retried on the next pass.
                        if (isQuicheErrDone((written))) {
                            if (logger.isTraceEnabled)
                                logger.trace(decryptString(1286714190 + 54418, 1286845260 - 59805, stringSeed) + bytes.size)
                            addToSendQueue(bytes);
                            break
                        } else {
                            assertQuicheError(decryptString(1286714190 + 54419, 1286845260 - 64600, stringSeed), written)
                        }

                        // quiche reporting more bytes than were offered is treated as fatal.
                        if (written > bytes.size)
                            throw IOException(decryptString(1286714190 + 54420, -1286845260 + 47929, stringSeed) + written + decryptString(1286714190 + 54421, -1286845260 + 51552, stringSeed) + bytes.size)

                        // A partial write puts the rest back at the head. For example, 3000 bytes
                        // with 1200 written requeues bytes 1200 to 2999 (1800 bytes), which the
                        // next poll picks up first. A write of 0 ends the loop.
                        if (written < bytes.size) {
                            if (logger.isTraceEnabled)
                                logger.trace(name + decryptString(1286714190 + 54414, 1286845260 - 53934, stringSeed) + written + decryptString(1286714190 + 54415, -1286845260 + 52700, stringSeed) + bytes.size)

                            addToSendQueue(bytes.copyOfRange(written.toInt(), bytes.size))
                            if (written == 0L) break
                        }
                    }
                }


                // Pulls packets from quiche until it reports Done, sending each one to the peer;
                // this loop exits only through continue@mainLoop or an exception.
                while (true) {
                    recvBuf.rewind()
                    // Same backing array as recvBuf, so the packet quiche writes into recvBuf is
                    // read from here.
                    val sendBuf: ByteArray = recvBuf.array()
                    if (logger.isTraceEnabled)
                        logger.trace(name + decryptString(1286714190 + 54416, 1286714190 + 59961, stringSeed) + recvBuf.capacity() + decryptString(1286714190 + 54417, -1286845260 + 57579, stringSeed) + recvBuf.printToString())
                    val written = Quiche.library.
                    quiche_conn_send(connection, recvBuf, toNativeSize(recvBuf.capacity()), quiche_send_info(sizeOut as Pointer)).toLong()

                    if (logger.isTraceEnabled)
                        logger.trace(name + decryptString(1286714190 + 54410, -1286714190 - 55426, stringSeed) + written + decryptString(1286714190 + 54411, -1286845260 + 56179, stringSeed))

                    if (isQuicheErrDone(written)) {
                        continue@mainLoop
                    }

                    assertQuicheError(decryptString(1286714190 + 54412, 1286845260 - 51349, stringSeed), written)
                    if (logger.isTraceEnabled)
                        logger.trace(name + decryptString(1286714190 + 54413, 1286714190 + 52537, stringSeed) + written + decryptString(1286714190 + 54406, 1286845260 - 47491, stringSeed))
                    try {
                        if (logger.isTraceEnabled)
                            logger.trace(name + decryptString(1286714190 + 54407, -1286714190 - 56297, stringSeed) + written + decryptString(1286714190 + 54408, 1286845260 - 59045, stringSeed) + localSocket.localAddress.printToString() + decryptString(1286714190 + 54409, -1286845260 + 57375, stringSeed) + peer.printToString())
                        val sent = sendBuf.copyOf(written.toInt())
                        // Every packet goes to peer; the send_info contents are not used for
                        // routing.
                        localSocket.send(sent, peer)
                    } catch (e: IOException) {
                        // A failed socket send is logged and the packet is dropped; the connection
                        // stays up.
                        logger.warn(name + decryptString(1286714190 + 54404, 1286714190 + 57090, stringSeed) + e.message, e)
                    }
                }


            }
            // Reached only when the loop ends through its condition or a break, not through an
            // exception.
            stoppedNormally = true

        } catch (e: InterruptedException){
            // An interruption is only logged and the connection state stays unchanged.
            logger.info(name + decryptString(1286714190 + 54398, 1286845260 - 50419, stringSeed))
        } catch (e: Throwable) {
            logger.warn(name + decryptString(1286714190 + 54400, -1286845260 + 57571, stringSeed) + e.message, e)
            // Any other error marks the connection failed, which the state listener logs.
            myConnectionState.set(FailedState(e))
        } finally {
            // The only place the connection is freed; the termination handler waits for this
            // thread before setting ClosedState.
            Quiche.library.quiche_conn_free(connection)
            sizeOut.clear()
            if (stoppedNormally)
                logger.info(name + decryptString(1286714190 + 54405, -1286714190 - 53009, stringSeed))
            else
                logger.info(name + decryptString(1286714190 + 54399, 1286714190 + 61195, stringSeed))
        }
    }

    /**
     * Puts arr at the head so leftover bytes go out before newer payloads, and wakes the thread so
     * it retries.
     */
    private fun addToSendQueue(arr: ByteArray){
        toSendQueue.addFirst(arr)
        wakeupQueue.add(true)
    }

    /**
     * Holds the table and caches that decryptString uses to produce this class's text constants.
     */
    companion object {
        /**
         * 256 entries indexed by the low byte of a stored string's first character; the chosen
         * entry offsets both byte keys in decryptString.
         */
        private val KEY_OFFSETS = intArrayOf(
            211, 24, 178, 75, 17, 119, 74, 79, 19, 175,
            30, 50, 138, 148, 122, 186, 5, 28, 248, 247,
            226, 51, 117, 250, 139, 254, 87, 132, 16, 133,
            21, 142, 188, 47, 174, 130, 197, 53, 195, 61,
            233, 3, 135, 235, 23, 228, 177, 222, 11, 12,
            115, 2, 52, 78, 35, 208, 97, 116, 218, 152,
            73, 80, 198, 169, 236, 105, 207, 63, 88, 123,
            8, 77, 224, 155, 255, 232, 159, 251, 114, 128,
            108, 103, 99, 253, 166, 43, 82, 4, 48, 40,
            107, 229, 151, 237, 83, 129, 154, 33, 1, 227,
            158, 32, 167, 58, 156, 173, 143, 179, 86, 213,
            71, 231, 205, 6, 22, 190, 44, 185, 55, 101,
            192, 109, 46, 69, 36, 242, 234, 113, 91, 134,
            171, 39, 84, 210, 136, 66, 147, 72, 219, 118,
            220, 96, 182, 230, 249, 81, 168, 65, 10, 223,
            149, 243, 7, 203, 34, 127, 246, 244, 67, 194,
            120, 121, 27, 189, 18, 193, 239, 38, 9, 131,
            125, 184, 89, 100, 245, 92, 214, 14, 140, 240,
            93, 76, 59, 56, 172, 70, 160, 94, 176, 146,
            26, 25, 217, 98, 201, 180, 191, 215, 104, 42,
            238, 45, 196, 54, 13, 29, 204, 0, 102, 95,
            85, 37, 165, 126, 202, 170, 241, 162, 41, 200,
            209, 181, 225, 112, 145, 161, 187, 110, 212, 137,
            144, 20, 216, 57, 157, 90, 206, 199, 150, 164,
            62, 183, 15, 141, 49, 163, 106, 111, 64, 221,
            60, 68, 153, 31, 124, 252
        )

        /**
         * Encoded strings and their decoded cache, both 60 slots and indexed by the same slot
         * number; the cache fills on first use.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        // Splits the packed data into the encoded string constants
        init {
            // Segments are read one after another from the packed data; after each segment, the
            // next character gives the next segment's length. A second pass repeats this with key
            // 50 on a second block of data.
            val pool = arrayOfNulls<String>(60)
            var count = 0
            var data = ""
            var dataLength = data.length
            var segmentLength = 8
            var position = -1
            var key = 45
            var lastPart = false
            while (true) {
                position++
                val chars = data.substring(position, position + segmentLength).toCharArray()
                var j = 0
                do {
                    val mask = when (j % 7) {
                        0 -> 65
                        1 -> 94
                        2 -> 97
                        3 -> 103
                        4 -> 56
                        5 -> 70
                        else -> 125
                    }
                    // Each character is XORed with the block key combined with a mask that repeats
                    // every 7 characters.
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chars.size)
                pool[count++] = String(chars).intern()
                position += segmentLength
                if (position < dataLength) {
                    segmentLength = data[position].code
                } else if (!lastPart) {
                    data = ""
                    dataLength = data.length
                    segmentLength = '!'.code
                    position = -1
                    key = 50
                    lastPart = true
                } else {
                    break
                }
            }
            encryptedStrings = pool
            decryptedStrings = arrayOfNulls(60)
        }

        // Decodes a string constant on first use and caches it
        private fun decryptString(index: Int, key: Int, seed: Int): String {
            // Must map to a slot from 0 to 59; otherwise the array access throws.
            val slot = (index xor seed xor 0x682d) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val offset = KEY_OFFSETS[chars[0].code and 0xff]
                val mixed = key xor seed
                // The low byte of key xor seed gives the even-position key and the next byte gives
                // the odd-position key, each reduced by the table offset and wrapped into 0..255.
                // For example, 10 minus 30 gives -20, which wraps to 236.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) evenKey += 256
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) oddKey += 256
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits and XORed with the decoded
                        // character, so each character depends on all earlier ones at the same
                        // parity. For example, a key of 1 rotates to 32.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Cached so that later calls for the same slot return the stored string without
                // decoding it again.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
