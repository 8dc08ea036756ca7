/*
 * Runs a QUIC client connection to one peer over a shared datagram socket, calling the quiche
 * native library through JNA, and exposes it as a byte-stream transport. The constructor
 * subscribes to the socket so that datagrams from the peer are queued and the worker is woken,
 * creates the quiche connection, and then starts one daemon thread that owns the connection until
 * it frees it. Each pass of that thread waits on wakeupQueue or quiche's timer, feeds queued
 * datagrams into quiche, updates myConnectionState, copies readable stream data into
 * receivedQueue, writes toSendQueue onto stream 4, and flushes every packet quiche has ready to
 * the peer. Lifetime termination joins the thread. Log text and names come from a lazily decoded
 * string table in the companion object.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.property.Closed
import com.jetbrains.rd.platform.codeWithMe.property.ConnectionFailed
import com.jetbrains.rd.platform.codeWithMe.property.ConnectionWaiting
import com.jetbrains.rd.platform.codeWithMe.property.Disconnected
import com.jetbrains.rd.platform.codeWithMe.property.LockedProperty
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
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
import kotlin.Pair
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Supplies the queues and connection state that QuicStreamTransport works with. After
 * construction, every quiche call is made on the single worker thread started in init; other
 * threads touch only the queues.
 */
@Suppress("DEPRECATION")
class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration
) : QuicStreamTransport() {
  /**
   * A decoded prefix followed by the peer address; it starts every log line here.
   */
  override val name: String = decodeString(613538670 + (-14945 and 0xFFFF), -613669740 + (-6128 and 0xFFFF), 82249237314285L.toInt()) + peer
  /**
   * Native quiche connection handle. It is assigned in init before the worker thread starts and is
   * freed only by that thread when its loop ends.
   */
  private val connection: PointerByReference
  private val myConnectionState = LockedProperty()
  override val connected: LockedProperty get() = myConnectionState
  /**
   * Filled by the socket callback registered in init and drained only by the worker thread. Each
   * entry pairs the peer address with one raw datagram.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()


  /**
   * Each entry is one chunk returned by a single stream read, so entry boundaries follow the
   * network, not what the peer wrote.
   */
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque<ByteArray>()
  /**
   * Drained from the front by the worker. Remainders that quiche could not accept yet are pushed
   * back to the front, so byte order on the stream is kept.
   */
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque<ByteArray>()
  /**
   * Any element only wakes the worker early from its timed wait; the Boolean value is never read
   * here.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque<Boolean>()
  /**
   * The !! fails construction if the socket reports no local address, because quiche needs both
   * endpoints.
   */
  private val localSockAddress: SockAddrI = localSocket.localAddress!!.quicheSockAddr
  private val peerSockAddr: SockAddrI = peer.quicheSockAddr

  private fun quicConnection(): PointerByReference {
    val key = 43943752752282L.toInt()

    // Sixteen random bytes passed as the connection ID argument of quiche_connect, so each
    // instance starts with a fresh ID.
    val dcid = Random.nextBytes(16)

    val quicheConfig = QuicheConfig()
    quicheConfig.setCommonSensibleOptions(idleTimeout)
    // Two application protocol names are offered during the handshake.
    quicheConfig.setSupportedProtocols(arrayOf(decodeString(1942326330 + 15165, 1942326330 + 29306, key), decodeString(1942326330 + 15164, -1942326330 - 20157, key)))

    // hostName is passed as the server name for the handshake, and both socket addresses are
    // passed with their native sizes.
    return Quiche.library.quiche_connect(hostName,
                                         dcid, NativeSize(dcid.size.toLong()),
                                         localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
                                         peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
                                         quicheConfig.pointer)
  }

  private fun quicThread() {
    // Combined with each id and seed inside decodeString to select and unmask a string.
    val key = 118475557890370L.toInt()
    // Backing memory for the quiche_send_info struct that each quiche_conn_send fills. It is
    // reused for every packet and cleared in the finally block.
    val recvInfoMemory = Memory(512L)
    try {
      // One 64 KiB scratch buffer serves both stream reads and outgoing packets. The two uses do
      // not overlap because each one finishes within its own step of the pass.
      val buf = ByteBuffer.allocate(65536)
      // One byte that quiche_conn_stream_recv sets to the stream's fin flag.
      val onStackBuffer = ByteBuffer.allocate(1)
      logger.info(name + decodeString(-1115012490 + (-20426 and 0xFFFF), 1115012490 - (-20607 and 0xFFFF), key))
      while (LockedProperty.isActive(myConnectionState)) {
        if (logger.isTraceEnabled) logger.trace(name + decodeString(-1115012490 + (-20427 and 0xFFFF), -1115012490 + 17463, key) + Quiche.library.quiche_conn_timeout_as_millis(connection) + decodeString(-1115012490 + (-20428 and 0xFFFF), -1115012490 + 28693, key))

        // quiche reports a negative value when no timer is armed. In that case the wait becomes
        // one second, so the loop still rechecks the lifetime and the state.
        val gracefulTerminationWaitNanos = Quiche.library.quiche_conn_timeout_as_nanos(connection).let {
          if (it < 0) TimeUnit.SECONDS.toNanos(1) else it
        }


        // Returns early when init, the socket callback or addToSendQueue adds a wakeup; otherwise
        // it sleeps until quiche's next timer deadline.
        wakeupQueue.poll(gracefulTerminationWaitNanos, TimeUnit.NANOSECONDS)
        // Checked right after the wait, so a terminated lifetime stops the thread within one wait
        // period. The join in init's termination handler relies on this.
        if (lifetime.isNotAlive || !LockedProperty.isActive(myConnectionState)) {
          logger.info(name + decodeString(-1115012490 + (-20429 and 0xFFFF), -1115012490 + 23037, key) + myConnectionState.value + decodeString(-1115012490 + (-20430 and 0xFFFF), 1115012490 - (-22685 and 0xFFFF), key) + lifetime.isAlive)
          break
        }

        // Feeds every datagram queued since the last pass before the state checks, so the
        // handshake and stream state below reflect all received input.
        while (true) {
          val packetToReceive = socketReceivedDatagrams.poll() ?: break

          if (logger.isTraceEnabled) {
            logger.trace(name + decodeString(-1115012490 + (-20415 and 0xFFFF), -1115012490 + (-25154 and 0xFFFF), key)
                         + packetToReceive.first.printToString() + decodeString(-1115012490 + (-20416 and 0xFFFF), 1115012490 - (-26157 and 0xFFFF), key)
                         + QuicheCommon.toNativeSize(packetToReceive.second.size)
            )
          }

          // The source is always peerSockAddr rather than the pair's address. This matches because
          // only datagrams from peer are queued.
          val recv_info = quiche_recv_info(peerSockAddr.quicheSockAddr, peerSockAddr.size(),
                                           localSockAddress.quicheSockAddr, localSockAddress.size())

          val recvLength = Quiche.library.quiche_conn_recv(connection,
                                                           ByteBuffer.wrap(packetToReceive.second),
                                                           QuicheCommon.toNativeSize(packetToReceive.second.size),
                                                           recv_info).toLong()

          QuicheCommon.assertQuicheError(decodeString(-1115012490 + (-20417 and 0xFFFF), 1115012490 - 31440, key), recvLength)
        }


        // Lets quiche handle its expired timers before the closed check below. If the server never
        // answers, this is where quiche can mark the connection closed.
        Quiche.library.quiche_conn_on_timeout(connection)

        // When quiche reports the handshake complete, the state moves from ConnectionWaiting to
        // Disconnected. The same variable is then reused for unrelated checks.
        var isConnected = myConnectionState.value == ConnectionWaiting
        if (isConnected) {
          isConnected = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
          if (logger.isTraceEnabled) logger.trace(name + decodeString(-1115012490 + (-20418 and 0xFFFF), 1115012490 - (-26207 and 0xFFFF), key) + isConnected)
          if (isConnected) {
            myConnectionState.set(Disconnected)
          }
        }
        // From here isConnected holds "closed", not "connected".
        isConnected = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))

        if (isConnected) {
          // A close while still in ConnectionWaiting means the handshake never completed, so it
          // becomes ConnectionFailed with a timeout exception. A close after the handshake moves
          // Disconnected to Closed. Both break the outer loop and reach the finally block; other
          // states fall through.
          when (myConnectionState.value) {
            Disconnected -> {
              myConnectionState.set(Closed)
              break
            }
            ConnectionWaiting -> {
              myConnectionState.set(ConnectionFailed(QuicTimeoutException(decodeString(-1115012490 + (-20419 and 0xFFFF), 1115012490 - 29714, key))))
              break
            }
            else -> {}
          }
        }
        isConnected = LockedProperty.isOpen(myConnectionState)

        if (isConnected) {
          // The stream iterator is native memory. The finally below frees it even when a read
          // throws.
          val stream_iter = Quiche.library.quiche_conn_readable(connection)

          try {
            while (true) {
              val streamIdRef = LongByReference()
              val readable = QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(stream_iter, streamIdRef))
              if (!readable) {
                break
              }

              // Reads at most buf's capacity per call. Exactly recvLength bytes are then copied,
              // so a 1200-byte read becomes a 1200-byte array in receivedQueue.
              val recvLength = Quiche.library.quiche_conn_stream_recv(connection, streamIdRef.value, buf,
                                                                      QuicheCommon.toNativeSize(buf.capacity()), onStackBuffer).toLong()
              QuicheCommon.assertQuicheError(decodeString(-1115012490 + (-20420 and 0xFFFF), -1115012490 + 24600, key), recvLength)

              if (logger.isTraceEnabled) logger.trace(this@QuicClientStreamTransport.name + decodeString(-1115012490 + (-20421 and 0xFFFF), -1115012490 + 22425, key) + streamIdRef.value + " " + recvLength + decodeString(-1115012490 + (-20422 and 0xFFFF), -1115012490 + 23641, key))

              // A copy is required because buf is overwritten by the next read and by the send
              // loop.
              receivedQueue.add(buf.array().copyOf(recvLength.toInt()))

              // Fin on any stream makes this side close the whole connection, with application
              // error code 0 and an empty reason.
              val fin = QuicheCommon.toBoolean(onStackBuffer[0])
              if (fin) {
                logger.info(this@QuicClientStreamTransport.name + decodeString(-1115012490 + (-20407 and 0xFFFF), 1115012490 - 25594, key))
                val res = Quiche.library.quiche_conn_close(connection, QuicheCommon.toByte(true), 0, Pointer.NULL,
                                                           QuicheCommon.toNativeSize(0))
                if (res < 0) logger.warn(decodeString(-1115012490 + (-20408 and 0xFFFF), -1115012490 + (-17800 and 0xFFFF), key) + QuicheCommon.getQuicheErrorName(res))

                // This leaves only the stream loop. The send loop later in this pass still runs,
                // so the close packets quiche now has ready go out to the peer before the outer
                // loop stops.
                myConnectionState.set(Closed)
                break
              }
            }
          }
          finally {
            Quiche.library.quiche_stream_iter_free(stream_iter);
          }
        }
        isConnected = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))

        val isEstablished = isConnected
        // Early data lets queued bytes go out before the handshake is confirmed; otherwise
        // toSendQueue keeps waiting.
        val canSendEarlyData = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))

        if (logger.isTraceEnabled) logger.trace(name + decodeString(-1115012490 + (-20409 and 0xFFFF), 1115012490 - (-21841 and 0xFFFF), key) + isEstablished + decodeString(-1115012490 + (-20410 and 0xFFFF), -1115012490 + 18173, key) + canSendEarlyData)

        val shouldSend = isEstablished || canSendEarlyData

        var pktToSend: ByteArray?

        if (shouldSend) {
          while (true) {
            pktToSend = toSendQueue.poll()
            if (pktToSend == null) break

            // Every outgoing chunk goes to stream 4. Its low two bits are 00, which marks a
            // client-initiated bidirectional stream in QUIC numbering.
            val streamId: Long = 4
            // fin is false, so this side never finishes the stream.
            val sentLength = Quiche.library.quiche_conn_stream_send(connection, streamId, pktToSend,
                                                                    QuicheCommon.toNativeSize(pktToSend.size),
                                                                    QuicheCommon.toByte(false)).toLong()

            // Done means the stream cannot take any bytes now. The whole chunk returns to the
            // front and sending stops for this pass.
            if (QuicheCommon.isQuicheErrDone(sentLength)) {
              if (logger.isTraceEnabled) logger.trace(decodeString(-1115012490 + (-20411 and 0xFFFF), 1115012490 - (-23313 and 0xFFFF), key) + pktToSend.size + "")
              addToSendQueue(pktToSend)
              break
            }

            QuicheCommon.assertQuicheError(decodeString(-1115012490 + (-20412 and 0xFFFF), 1115012490 - (-18504 and 0xFFFF), key), sentLength)

            // Reporting more bytes than were offered is treated as fatal; the outer catch turns
            // the exception into ConnectionFailed.
            if (sentLength > pktToSend.size) {
              throw IOException(decodeString(-1115012490 + (-20413 and 0xFFFF), -1115012490 + (-26617 and 0xFFFF), key) + sentLength + decodeString(-1115012490 + (-20414 and 0xFFFF), 1115012490 - 24508, key) + pktToSend.size + "")
            }

            // Partial write: for a 1000-byte chunk with sentLength 600, the last 400 bytes go to
            // the front and the next poll picks them up. With sentLength 0 the loop stops instead
            // of retrying the same bytes at once.
            if (sentLength < pktToSend.size) {

              if (logger.isTraceEnabled) logger.trace(name + decodeString(-1115012490 + (-20463 and 0xFFFF), 1115012490 - (-26355 and 0xFFFF), key) + sentLength + decodeString(-1115012490 + (-20464 and 0xFFFF), -1115012490 + 16824, key) + pktToSend.size + "")
              with(pktToSend.copyOfRange(sentLength.toInt(), pktToSend.size)) {
                addToSendQueue(this)
              }
              if (sentLength == 0L) break
            }
          }
        }

        // Drains every packet quiche has ready into datagrams for peer, until quiche reports Done.
        while (true) {
          // rewind only resets the position. quiche writes from the start of the backing array,
          // and sendLen tells how much of it is valid.
          buf.rewind()
          if (logger.isTraceEnabled) logger.trace(name + decodeString(-1115012490 + (-20465 and 0xFFFF), 1115012490 - 17885, key) + buf.capacity() + decodeString(-1115012490 + (-20466 and 0xFFFF), 1115012490 - 16059, key) + buf.printToString())

          val sendInfo = quiche_send_info(recvInfoMemory)
          // The address quiche writes into sendInfo is not read; packets always go to peer.
          val sendLen = Quiche.library.quiche_conn_send(connection, buf, QuicheCommon.toNativeSize(buf.capacity()), sendInfo).toLong()

          if (logger.isTraceEnabled) logger.trace(name + decodeString(-1115012490 + (-20467 and 0xFFFF), 1115012490 - (-27427 and 0xFFFF), key) + sendLen + decodeString(-1115012490 + (-20468 and 0xFFFF), -1115012490 + (-30481 and 0xFFFF), key))

          // There are no more packets to send.
          if (QuicheCommon.isQuicheErrDone(sendLen)) break

          QuicheCommon.assertQuicheError(decodeString(-1115012490 + (-20469 and 0xFFFF), 1115012490 - (-18308 and 0xFFFF), key), sendLen)
          if (logger.isTraceEnabled) logger.trace(name + decodeString(-1115012490 + (-20470 and 0xFFFF), 1115012490 - (-18846 and 0xFFFF), key) + sendLen + decodeString(-1115012490 + (-20455 and 0xFFFF), -1115012490 + (-30321 and 0xFFFF), key))

          try {
            if (logger.isTraceEnabled) {
              logger.trace(name + decodeString(-1115012490 + (-20456 and 0xFFFF), 1115012490 - 31441, key) + sendLen + decodeString(-1115012490 + (-20457 and 0xFFFF), -1115012490 + (-30302 and 0xFFFF), key) + localSocket.localAddress.printToString() + decodeString(-1115012490 + (-20458 and 0xFFFF), -1115012490 + 16026, key) + peer.printToString())
            }
            // A send failure is only logged, and the loop moves on to the next packet.
            localSocket.send(buf.array().copyOf(sendLen.toInt()), peer)
          }
          catch (e: IOException) {
            logger.warn(name + decodeString(-1115012490 + (-20461 and 0xFFFF), -1115012490 + (-19051 and 0xFFFF), key) + e.message, e)
          }
        }
      }
    }
    catch (e: InterruptedException) {
      // An interrupt ends the thread without changing the connection state.
      logger.info(name + decodeString(-1115012490 + (-20447 and 0xFFFF), -1115012490 + 24986, key))
    }
    catch (e: Throwable) {
      // Any other failure marks the connection as failed with its cause. This includes exceptions
      // thrown by the quiche checks above and the IOException for an oversized write.
      logger.warn(name + decodeString(-1115012490 + (-20449 and 0xFFFF), 1115012490 - (-26375 and 0xFFFF), key) + e.message, e)
      myConnectionState.set(ConnectionFailed(e))
    }
    finally {
      // Runs on every exit path, so this thread frees the handle exactly once. Nothing may use
      // connection afterwards.
      Quiche.library.quiche_conn_free(connection)
      recvInfoMemory.clear()
      logger.info(name + decodeString(-1115012490 + (-20448 and 0xFFFF), 1115012490 - (-28033 and 0xFFFF), key))
    }
  }

  /**
   * Puts bytes back at the head of toSendQueue, ahead of anything queued later. It also adds a
   * wakeup so the next wait returns at once and the bytes are retried on the next pass.
   */
  private fun addToSendQueue(partOfArr: ByteArray) {
    toSendQueue.addFirst(partOfArr)
    wakeupQueue.add(true)
  }

  init {
    val key = 82249237314285L.toInt()
    // Logs every state transition, together with the previous value, for the life of the
    // transport.
    myConnectionState.adviseWithPrev(lifetime) { prev, it -> logger.info(formatStateChange(prev.asNullable, it)) }
    // Only datagrams whose source is peer reach this callback; they are queued and the worker is
    // woken. It is registered before the connection exists, so early datagrams simply wait in the
    // queue.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes: ByteArray ->
      if (logger.isTraceEnabled) logger.trace(name + decodeString(-1218557790 - (-8084 and 0xFFFF), 1218557790 + (-5798 and 0xFFFF), 97030682538981L.toInt()) + peer.printToString() + decodeString(-1218557790 - (-8085 and 0xFFFF), -1218688860 + (-14952 and 0xFFFF), 97030682538981L.toInt()) + datagramBytes.size)
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }
    // Datagrams from any other address are only traced; this transport does not keep them.
    localSocket.adviseOnRemainingPackets(lifetime, { address, datagramBytes: ByteArray ->
      if (logger.isTraceEnabled) logger.trace(name + decodeString(-789827820 + (-22364 and 0xFFFF), -789827820 + (-30234 and 0xFFFF), 122637706382439L.toInt()) + address.printToString() + decodeString(-789827820 + (-22367 and 0xFFFF), -789827820 + (-32086 and 0xFFFF), 122637706382439L.toInt()) + datagramBytes.size)
    })

    // A wakeup queued before the thread starts makes its first wait return immediately, so the
    // first handshake packet goes out without waiting on a timer.
    wakeupQueue.add(true)
    // Must be assigned before the thread starts, because the thread reads connection from its
    // first pass.
    connection = quicConnection()
    if (logger.isTraceEnabled) logger.trace(name + decodeString(613538670 + (-14944 and 0xFFFF), 613538670 + (-1793 and 0xFFFF), key))

    // A daemon thread at maximum priority runs the whole connection loop. Its name is a decoded
    // prefix plus the peer address.
    val quicThread = thread(isDaemon = true, name = decodeString(613538670 + (-14943 and 0xFFFF), 613669740 - (-3951 and 0xFFFF), key) + peer, priority = 10) {
      quicThread()
    }
    // On termination the thread notices the dead lifetime after at most one wait and is joined.
    // trySet(Closed) is then attempted.
    this@QuicClientStreamTransport.lifetime.onTermination {
      if (logger.isTraceEnabled) logger.trace(name + decodeString(-1308733950 + (-27666 and 0xFFFF), -1308733950 + 20960, 54325732637230L.toInt()))
      ThreadUtil.gracefullyJoinThread(quicThread)
      myConnectionState.trySet(Closed)
    }
  }

  companion object {
    // String constants are kept encrypted and decoded on first use
    private val encryptedStrings: Array<String?>
    /**
     * Cache parallel to encryptedStrings. A slot is filled on its first request and reused
     * afterwards.
     */
    private val decodedStrings: Array<String?>

    /**
     * A 256-entry table indexed by the low byte of an encrypted string's first char. The selected
     * entry is subtracted from both starting keys in decodeString.
     */
    private val decodeShifts = intArrayOf(
      173, 185, 108, 20, 44, 26, 105, 227, 53, 60, 110, 34, 90, 239, 69, 113,
      250, 213, 52, 192, 230, 62, 190, 255, 249, 1, 40, 68, 125, 89, 13, 117,
      204, 226, 4, 208, 15, 35, 184, 32, 243, 135, 151, 127, 198, 80, 130, 63,
      194, 222, 129, 76, 58, 247, 205, 178, 126, 187, 23, 170, 175, 181, 229, 72,
      244, 214, 10, 71, 203, 41, 114, 112, 51, 196, 139, 122, 33, 171, 97, 91,
      14, 37, 140, 191, 49, 18, 241, 83, 159, 142, 133, 5, 189, 95, 93, 92,
      56, 147, 152, 66, 236, 201, 7, 162, 153, 2, 233, 155, 115, 119, 174, 141,
      103, 48, 220, 132, 84, 160, 254, 98, 182, 45, 39, 219, 225, 12, 50, 61,
      121, 245, 55, 138, 237, 248, 100, 238, 96, 31, 77, 25, 88, 176, 197, 146,
      8, 94, 199, 28, 101, 46, 74, 134, 87, 202, 65, 59, 99, 232, 218, 186,
      167, 252, 228, 70, 223, 200, 195, 73, 172, 75, 57, 79, 64, 221, 27, 118,
      211, 81, 157, 183, 128, 212, 9, 11, 6, 166, 168, 161, 215, 82, 179, 3,
      242, 111, 144, 253, 24, 109, 137, 43, 19, 164, 136, 158, 156, 165, 124, 188,
      67, 148, 145, 193, 102, 36, 231, 78, 54, 143, 216, 21, 38, 209, 17, 22,
      234, 149, 47, 86, 224, 150, 104, 210, 107, 106, 131, 30, 85, 206, 29, 120,
      235, 163, 169, 16, 240, 116, 177, 123, 42, 207, 217, 0, 154, 246, 251, 180
    )

    /**
     * Splits the stored data into up to 60 strings in two passes, each with its own starting chunk
     * length and XOR key. Every char of a chunk is XORed with xorKey XOR a mask that repeats every
     * seven positions. The char right after a chunk gives the next chunk's length, and pos++ at
     * the loop top skips it.
     */
    init {
      val strings = arrayOfNulls<String>(60)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var pos = -1
      var xorKey = 94
      var secondPart = false
      while (true) {
        pos++
        val chars = data.substring(pos, pos + chunkLength).toCharArray()
        var j = 0
        do {
          val mask = when (j % 7) {
            0 -> 6
            1 -> 106
            2 -> 46
            3 -> 126
            4 -> 113
            5 -> 36
            else -> 21
          }
          chars[j] = (chars[j].code xor (xorKey xor mask)).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        pos += chunkLength
        if (pos < dataLength) {
          chunkLength = data[pos].code
          continue
        }
        // After the first pass, the second block is decoded with starting length 33 and its own
        // key; the loop ends when that pass runs out of data.
        if (secondPart) break
        data = ""
        dataLength = data.length
        chunkLength = 33
        pos = -1
        xorKey = 44
        secondPart = true
      }
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(60)
    }

    /**
     * id XOR key XOR 0x1be5, masked to 16 bits, is the slot index, and seed XOR key yields two
     * 8-bit starting keys. Each starting key is one byte of that mixed value minus the table
     * shift, wrapped into 0..255. For example, bytes 0x34 and 0x12 with shift 0x40 give evenKey
     * 244 and oddKey 210. Even positions use evenKey and odd positions use oddKey.
     */
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      val index = (id xor key xor 0x1be5) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = decodeShifts[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // After each char the key is rotated right by three bits within a byte and XORed with
            // the decoded char (0x81 rotates to 0x30). Each mask therefore depends on the earlier
            // text at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interned and stored so later calls with the same index skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
