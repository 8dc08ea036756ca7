/*
 * Runs a QUIC client connection to one peer over a shared datagram socket, using the native quiche
 * library through JNA. Construction registers socket listeners that queue the peer's datagrams and
 * wake a dedicated thread, then creates the quiche connection and starts that thread. Each pass of
 * the thread's loop waits on wakeupQueue or the quiche timer, feeds queued datagrams to quiche,
 * updates the connection state, copies readable stream data into receivedQueue, writes toSendQueue
 * onto stream 4 and sends the packets quiche produces. The three blocking deques and the
 * LockedProperty are shared across threads; after creation only the loop thread touches the native
 * connection, and lifetime termination joins that thread before assigning ClosedState.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.session.ClosedState
import com.jetbrains.rd.platform.codeWithMe.session.ConnectedState
import com.jetbrains.rd.platform.codeWithMe.session.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionFailure
import com.jetbrains.rd.platform.codeWithMe.session.LockedProperty
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.assertQuicheError
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.getQuicheErrorName
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.isQuicheErrDone
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.toBoolean
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.toByte
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.toNativeSize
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
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Shared by all instances; trace messages are built in lazy lambdas, so the decryptString calls
 * inside them run only when trace logging is enabled.
 */
private val logger = Logger.getInstance(QuicClientStreamTransport::class.java)

class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer : InetSocketAddress,
  private val hostName: String,
  private val idleTimeout : Duration
) : QuicStreamTransport() {
  // Built once from a table string and the peer address; it prefixes every log message of this
  // transport.
  override val name: String = decryptString(-52296930 - 1833, 52296930 + 28021, 123647865803014L.toInt()) + peer + ""

  // Native quiche connection handle; it is assigned in init before the thread starts, used
  // afterwards only by quicThread, and freed in that method's finally block, so it must not be
  // touched once the thread has ended.
  private val connection: PointerByReference

  // Exposed through connected; the loop sets ConnectedState, ClosedState or ConnectionFailure, and
  // lifetime termination assigns ClosedState.
  private val myConnectionState = LockedProperty()

  /**
   * Contains all datagrams received on port since the last Quiche processing
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()

  /**
   * Contains data received on streams since the last Quiche processing
   */
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()

  /**
   * Contains data in streams to be sent during next Quic processing
   */
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()

  /**
   * Any value to wakeup quicThread
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

  // Converted once so every receive and connect call reuses the same native address; the !! throws
  // during construction if the socket reports no local address.
  private val localSockAddress = localSocket.localAddress!!.quicheSockAddr
  private val peerSockAddr = peer.quicheSockAddr

  override val connected: LockedProperty
    get() = myConnectionState

  init {
    val stringKey = 123647865803014L.toInt()

    // Logs each transition together with the previous value; the subscription ends with lifetime.
    myConnectionState.adviseWithPrev(lifetime) { previous, current ->
      logger.info(describeStateChange(previous.asNullable, current))
    }

    // Only datagrams from peer are queued, and each one also adds a wakeup so the loop feeds it to
    // quiche without waiting for the timer.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      logger.trace {
        name + decryptString(-1860538650 + 39879, 1860538650 - 49178, 42268633636973L.toInt()) + peer.printToString() +
        decryptString(-1860538650 + 39878, -1860538650 + 61262, 42268633636973L.toInt()) + datagramBytes.size
      }
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }

    // Datagrams from any other address are only traced and then dropped.
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      logger.trace {
        name + decryptString(1697225430 + 54633, 1697225430 + 37401, 140216100051699L.toInt()) + address.printToString() +
        decryptString(1697225430 + 54620, 1697225430 + 35284, 140216100051699L.toInt()) + datagramBytes.size
      }
    }

    // Queued before the thread exists, so the first poll returns at once and the loop immediately
    // asks quiche for its first outgoing packets.
    wakeupQueue.add(true)
    // Must be assigned before the thread starts, because quicThread reads connection from its
    // first pass.
    connection = quicConnection()

    logger.trace { name + decryptString(-52296930 - 1832, -52296930 - 30907, stringKey) }
    // Daemon thread at maximum priority that owns the native connection until it returns.
    val thread = thread(isDaemon = true, name = decryptString(-52296930 - 1831, -52296930 - 15353, stringKey) + peer, priority = 10) {
      quicThread()
    }

    // Joins the loop thread first, so its finally block frees the connection, then assigns
    // ClosedState whatever state the loop left. The loop checks the lifetime only after its poll
    // returns, so unless the thread is interrupted this can wait up to the quiche timeout.
    lifetime.onTermination {
      logger.trace { name + decryptString(-1863160050 + 25227, 1863160050 - 21758, 74562495413076L.toInt()) }
      ThreadUtil.gracefullyJoinThread(thread)
      myConnectionState.assign(ClosedState)
    }
  }

  // Creates the client side with a random 16-byte connection ID; hostName goes to quiche_connect
  // as the server name, and the config sets the idle timeout and two application protocols.
  private fun quicConnection(): PointerByReference {
    val stringKey = 19759851012734L.toInt()
    val connId = Random.nextBytes(16)
    val quicheConfig = QuicheConfig().apply {
      setCommonSensibleOptions(idleTimeout)
      setSupportedProtocols(decryptString(1293529830 - 35430, 1293529830 - 35411, stringKey),
                            decryptString(1293529830 - 35429, -1293529830 + 41336, stringKey))
    }

    return Quiche.library.quiche_connect(hostName, connId, NativeSize(connId.size.toLong()),
                                         localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
                                         peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
                                         quicheConfig.pointer)
  }

  private fun quicThread() {
    val stringKey = 81936842889588L.toInt()
    // Scratch native memory for quiche_send_info, reused for every outgoing packet and cleared on
    // exit.
    val tempSendInfoMemory = Memory(512)
    try {
      // Reused for stream reads and, after a rewind, for outgoing packets; stream data is copied
      // into receivedQueue before the buffer is reused, so the two uses never overlap.
      val receiveBuffer = ByteBuffer.allocate(65536)
      // One byte in which quiche_conn_stream_recv reports whether the stream has ended.
      val outputBuffer = ByteBuffer.allocate(1)

      logger.info(name + decryptString(-1751750550 - 46305, 1751750550 + 33074, stringKey))

      // The loop can also leave through the break statements below when the connection closes,
      // fails or the lifetime ends.
      while (LockedProperty.isLocked(myConnectionState)) {

        logger.trace {
          name + decryptString(-1751750550 - 46300, -1751750550 - 45729, stringKey) +
          Quiche.library.quiche_conn_timeout_as_millis(connection) +
          decryptString(-1751750550 - 46299, 1751750550 + 59444, stringKey)
        }

        val rawTimeoutNs = Quiche.library.quiche_conn_timeout_as_nanos(connection)
        // quiche reports a missing timer as the unsigned maximum, which reads as negative in a
        // Long; such a value becomes a one-second wait, e.g. a raw value of -1 gives 1_000_000_000
        // ns.
        val timeoutNs = if (rawTimeoutNs < 0) 1000_000_000L else rawTimeoutNs
        // Wait for a wakeup or the connection timeout
        wakeupQueue.poll(timeoutNs, TimeUnit.NANOSECONDS)
        // Checked after every wakeup or timeout, so termination or an outside state change stops
        // the loop before any further quiche calls.
        if (lifetime.isNotAlive || !LockedProperty.isLocked(myConnectionState)) {
          logger.info(name + decryptString(-1751750550 - 46302, -1751750550 - 51163, stringKey) + myConnectionState.value +
                      decryptString(-1751750550 - 46301, 1751750550 + 28912, stringKey) + lifetime.isAlive)
          break
        }

        // flush all datagrams
        while (true) {
          // Drains everything the socket listener queued during the wait, feeding the datagrams to
          // quiche in arrival order.
          val receivedDatagram = socketReceivedDatagrams.poll() ?: break

          logger.trace {
            name + decryptString(-1751750550 - 46296, 1751750550 + 45678, stringKey) + receivedDatagram.first.printToString() +
            decryptString(-1751750550 - 46295, 1751750550 + 32045, stringKey) + receivedDatagram.second.size.toNativeSize()
          }
          // Always names peer as the source, which matches every queued pair because the listener
          // queues only peer's datagrams.
          val recvInfo = quiche_recv_info(peerSockAddr.quicheSockAddr,
                                          peerSockAddr.size(),
                                          localSockAddress.quicheSockAddr,
                                          localSockAddress.size())

          val qRecvResult =
            Quiche.library.quiche_conn_recv(connection,
                                            ByteBuffer.wrap(receivedDatagram.second),
                                            receivedDatagram.second.size.toNativeSize(),
                                            recvInfo).toLong()
          // Results are passed to assertQuicheError; any exception that escapes the loop reaches
          // the Throwable handler, which records ConnectionFailure.
          assertQuicheError(decryptString(-1751750550 - 46298, -1751750550 - 31359, stringKey), qRecvResult)
        }

        // Processing
        Quiche.library.quiche_conn_on_timeout(connection)
        // Checked only while connecting; once ConnectedState is set, this check is skipped.
        if (myConnectionState.value == ConnectingState) {
          val isEstablished = Quiche.library.quiche_conn_is_established(connection).toBoolean()
          logger.trace { name + decryptString(-1751750550 - 46297, -1751750550 - 52746, stringKey) + isEstablished }
          if (isEstablished) {
            myConnectionState.set(ConnectedState)
          }
        }
        // Closure is mapped by state: an established connection ends as ClosedState, one still
        // connecting ends as ConnectionFailure with a timeout exception, and any other state keeps
        // looping.
        val isClosed = Quiche.library.quiche_conn_is_closed(connection).toBoolean()
        if (isClosed) {
          when (myConnectionState.value) {
            ConnectedState -> {
              myConnectionState.set(ClosedState)
              break
            }
            ConnectingState -> {
              myConnectionState.set(ConnectionFailure(QuicTimeoutException(decryptString(-1751750550 - 46292, -1751750550 - 40948, stringKey))))
              break
            }
            else -> {}
          }
        }

        // Processing the connection
        if (LockedProperty.isConnected(myConnectionState)) {
          // The iterator is native and is freed in the finally block even if a read throws.
          val streamIterator = Quiche.library.quiche_conn_readable(connection)
          try {
            while (true) {
              val streamId = LongByReference()
              if (!Quiche.library.quiche_stream_iter_next(streamIterator, streamId).toBoolean()) {
                break
              }
              // Reads at most the buffer capacity, 65536 bytes, from each readable stream in one
              // pass.
              val recvResult = Quiche.library.quiche_conn_stream_recv(connection,
                                                                      streamId.value,
                                                                      receiveBuffer,
                                                                      receiveBuffer.capacity().toNativeSize(),
                                                                      outputBuffer).toLong()
              assertQuicheError(decryptString(-1751750550 - 46291, -1751750550 - 57174, stringKey), recvResult)
              logger.trace {
                name + decryptString(-1751750550 - 46294, 1751750550 + 52881, stringKey) + streamId.value + " " + recvResult +
                decryptString(-1751750550 - 46293, 1751750550 + 41189, stringKey)
              }

              // Copies only the bytes read, e.g. a result of 300 gives a 300-byte array, because
              // the buffer is reused.
              receivedQueue.add(receiveBuffer.array().copyOf(recvResult.toInt()))

              // When the peer ends its stream, this client closes the whole connection as an
              // application close with error code 0 and no reason, then sets ClosedState.
              if (outputBuffer[0].toBoolean()) { // do on stream end
                logger.info(name + decryptString(-1751750550 - 46288, 1751750550 + 27137, stringKey))
                val closeResult = Quiche.library.quiche_conn_close(connection, true.toByte(), 0, Pointer.NULL, 0.toNativeSize())
                // A failed close is only logged; the state still becomes ClosedState.
                if (closeResult < 0) {
                  logger.warn(decryptString(-1751750550 - 46287, -1751750550 - 46027, stringKey) + getQuicheErrorName(closeResult))
                }
                myConnectionState.set(ClosedState)
                // Leaves only the stream loop, so the send steps below still run in this pass and
                // quiche can emit the close.
                break
              }
            }
          }
          finally {
            Quiche.library.quiche_stream_iter_free(streamIterator)
          }
        }
        // Read after the receive steps, so the send decision reflects the datagrams just
        // processed.
        val isConnectionEstablished = Quiche.library.quiche_conn_is_established(connection).toBoolean()
        val isConnectionInEarlyData = Quiche.library.quiche_conn_is_in_early_data(connection).toBoolean()
        logger.trace {
          name + decryptString(-1751750550 - 46290, 1751750550 + 50535, stringKey) + isConnectionEstablished +
          decryptString(-1751750550 - 46289, 1751750550 + 51458, stringKey) + isConnectionInEarlyData
        }

        // +++++++++ Send part +++++++++

        if (isConnectionEstablished || isConnectionInEarlyData) {
          // Stream data is written only once the handshake is complete or while quiche accepts
          // early data.
          while (true) {
            // Items come from the front; remainders are pushed back to the front, so bytes keep
            // their order.
            val data = toSendQueue.poll() ?: break

            // All outgoing data goes to stream 4 with fin set to false, so this side never ends
            // the stream.
            val streamWriteResult: Long = Quiche.library.quiche_conn_stream_send(connection,
                                                                                 4L, data, data.size.toNativeSize(),
                                                                                 false.toByte()).toLong()
            // Done means quiche takes no more stream data for now, so the whole item goes back to
            // the front and this pass stops writing.
            if (streamWriteResult.isQuicheErrDone()) {
              logger.trace { decryptString(-1751750550 - 46284, -1751750550 - 28655, stringKey) + data.size + "" }
              addToSendQueue(data)
              break
            }

            // any other error is unexpected
            assertQuicheError(decryptString(-1751750550 - 46283, 1751750550 + 43297, stringKey), streamWriteResult)

            // Accepting more bytes than offered is treated as an error; the IOException ends the
            // loop through the Throwable handler.
            if (streamWriteResult > data.size) {
              throw IOException(decryptString(-1751750550 - 46286, 1751750550 + 38601, stringKey) + streamWriteResult +
                                decryptString(-1751750550 - 46285, -1751750550 - 34280, stringKey) + data.size + "")
            }
            if (streamWriteResult < data.size) {
              logger.trace {
                name + decryptString(-1751750550 - 46280, -1751750550 - 50263, stringKey) + streamWriteResult +
                decryptString(-1751750550 - 46279, 1751750550 + 41941, stringKey) + data.size + ""
              }
              // Partial write: for a 1000-byte item and a result of 600, the last 400 bytes go
              // back to the front, and writing continues unless the result was zero.
              addToSendQueue(data.copyOfRange(streamWriteResult.toInt(), data.size))

              if (streamWriteResult == 0L) {
                break
              }
            }
          }
        }

        // send outgoing packets
        while (true) {
          // Sets the position back to zero before each quiche_conn_send, which fills the buffer
          // with one packet and returns its length.
          receiveBuffer.rewind()

          logger.trace {
            name + decryptString(-1751750550 - 46282, 1751750550 + 27597, stringKey) + receiveBuffer.capacity() +
            decryptString(-1751750550 - 46281, 1751750550 + 40572, stringKey) + receiveBuffer.printToString()
          }

          // Wraps the same scratch memory each time; quiche fills it in, but the packet is always
          // sent to peer.
          val sendInfo = quiche_send_info(tempSendInfoMemory)
          val qSendResult = Quiche.library.quiche_conn_send(connection, receiveBuffer,
                                                            receiveBuffer.capacity().toNativeSize(), sendInfo).toLong()

          logger.trace {
            name + decryptString(-1751750550 - 46276, -1751750550 - 44128, stringKey) + qSendResult +
            decryptString(-1751750550 - 46275, 1751750550 + 44885, stringKey)
          }

          // Done means quiche has no more packets for now, which ends the send loop for this pass.
          if (qSendResult.isQuicheErrDone()) {
            break
          }
          assertQuicheError(decryptString(-1751750550 - 46278, -1751750550 - 32601, stringKey), qSendResult)
          logger.trace {
            name + decryptString(-1751750550 - 46277, -1751750550 - 58065, stringKey) + qSendResult +
            decryptString(-1751750550 - 46272, 1751750550 + 32475, stringKey)
          }
          try {
            logger.trace {
              name + decryptString(-1751750550 - 46271, -1751750550 - 58078, stringKey) + qSendResult +
              decryptString(-1751750550 - 46274, 1751750550 + 53121, stringKey) + localSocket.localAddress.printToString() +
              decryptString(-1751750550 - 46273, -1751750550 - 44145, stringKey) + peer.printToString()
            }
            // Sends only the first qSendResult bytes; a failed send is logged and the loop moves
            // on to the next packet.
            localSocket.send(receiveBuffer.array().copyOf(qSendResult.toInt()), peer)
          }
          catch (e: IOException) {
            logger.warn(name + decryptString(-1751750550 - 46270, -1751750550 - 52561, stringKey) + e.message, e)
          }
        }
      }
    }
    catch (ex: InterruptedException) {
      // An interrupt during the wait ends the thread without changing the connection state.
      logger.info(name + decryptString(-1751750550 - 46264, -1751750550 - 32964, stringKey))
    }
    catch (ex: Throwable) {
      logger.warn(name + decryptString(-1751750550 - 46266, 1751750550 + 40839, stringKey) + ex.message, ex)
      // Any other error, including one from assertQuicheError or the oversized-write check, is
      // recorded as ConnectionFailure.
      myConnectionState.set(ConnectionFailure(ex))
    }
    finally {
      // Runs on every exit path and is the only place the native connection is freed.
      Quiche.library.quiche_conn_free(connection)
      tempSendInfoMemory.clear()
      logger.info(name + decryptString(-1751750550 - 46263, 1751750550 + 45738, stringKey))
    }
  }

  // Puts the item at the front so it goes before anything queued later, and adds a wakeup so the
  // next poll returns at once instead of waiting for the timer.
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  // Holds the table behind decryptString; init unpacks all entries once, and each entry is decoded
  // on first request and then cached.
  private companion object {
    // per-position masks used to unpack the stored string table
    private val CHUNK_MASKS = intArrayOf(9, 38, 56, 25, 66, 85, 6)

    // key offsets selected by the first character of an encrypted string
    private val KEY_OFFSETS = intArrayOf(
      37, 244, 176, 179, 29, 224, 186, 252, 161, 220, 22, 159, 127, 172, 205, 199,
      61, 14, 129, 206, 99, 106, 83, 138, 45, 116, 235, 216, 242, 163, 144, 28,
      121, 115, 249, 223, 101, 11, 184, 56, 212, 87, 218, 239, 245, 88, 78, 174,
      141, 109, 25, 231, 16, 80, 171, 160, 183, 91, 26, 118, 84, 232, 191, 251,
      123, 82, 40, 156, 237, 198, 185, 124, 114, 167, 52, 150, 145, 111, 24, 143,
      233, 194, 12, 18, 226, 125, 100, 165, 60, 55, 243, 182, 17, 253, 27, 113,
      146, 255, 46, 170, 54, 200, 90, 71, 193, 33, 98, 70, 208, 41, 222, 238,
      110, 21, 32, 102, 195, 236, 133, 108, 49, 97, 246, 69, 173, 134, 1, 72,
      240, 140, 75, 112, 58, 77, 241, 254, 10, 151, 63, 2, 204, 153, 50, 155,
      131, 117, 19, 201, 126, 210, 0, 65, 234, 96, 73, 190, 13, 105, 149, 213,
      3, 119, 225, 247, 227, 214, 38, 228, 250, 43, 89, 157, 132, 142, 103, 15,
      107, 209, 130, 42, 9, 39, 189, 67, 197, 154, 64, 211, 35, 202, 120, 93,
      192, 221, 137, 81, 148, 4, 122, 34, 74, 7, 20, 23, 92, 207, 135, 136,
      36, 57, 162, 139, 215, 5, 104, 158, 30, 175, 48, 203, 169, 180, 59, 248,
      178, 85, 31, 76, 181, 196, 47, 164, 229, 53, 86, 128, 68, 44, 147, 95,
      66, 79, 217, 94, 168, 188, 166, 230, 6, 62, 187, 219, 177, 152, 8, 51
    )

    /**
     * Unpacked entries in load order; decryptString reads them by slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Per-slot cache of decoded results; a null entry means that slot has not been requested yet.
     */
    private val decryptedStrings: Array<String?>

    init {
      // The table is stored as length-prefixed chunks in two parts with different masks
      val strings = arrayOfNulls<String>(60)
      // Next free slot in strings, advanced after each chunk.
      var count = 0
      var data = ""
      var length = data.length
      // Length of a part's first chunk; each later chunk's length is read from the character just
      // before it.
      var chunkLength = 8
      // Starts one before the data because each pass first steps over the length character.
      var position = -1
      var seed = 121
      var secondPart = false
      while (true) {
        position++
        strings[count++] = unmaskChunk(data.substring(position, position + chunkLength), seed)
        position += chunkLength
        // While the position is still inside data another chunk follows; otherwise the loop
        // switches once to the second part with its own first length and seed, and stops after
        // that part.
        if (position < length) {
          chunkLength = data[position].code
        }
        else if (!secondPart) {
          data = ""
          length = data.length
          chunkLength = 33
          position = -1
          seed = 57
          secondPart = true
        }
        else {
          break
        }
      }
      encryptedStrings = strings
      // Same size as the unpacked table, so every slot has a cache entry.
      decryptedStrings = arrayOfNulls(60)
    }

    private fun unmaskChunk(chunk: String, seed: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        // Each character is XORed with the seed combined with a mask picked by position, cycling
        // through the seven masks, e.g. the eighth character uses the first mask again.
        chars[index] = (chars[index].code xor (seed xor CHUNK_MASKS[index % 7])).toChar()
        index++
      }
      while (index < chars.size)
      return String(chars).intern()
    }

    // Strings are decrypted on first use and cached
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The slot is the low 16 bits of index xor seed xor a fixed constant; callers must pass
      // values whose slot falls inside the 60-entry tables.
      val slot = (index xor seed xor 0xffffaaf6.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first stored character picks one of the 256 offsets.
        val offset = KEY_OFFSETS[chars[0].code and 0xff]
        val mixed = key xor seed
        // Uses the low byte of key xor seed minus the offset, wrapped into 0 to 255; e.g. if the
        // XOR gives 0x1234 and the offset is 0x40, then 0x34 - 0x40 = -12 becomes 244.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // Uses the second byte the same way; in the same example 0x12 - 0x40 = -46 becomes 210.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even positions use evenKey and odd positions use oddKey, so each key advances only on
        // its own characters.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then XORed with the character just
            // decoded; e.g. 0x81 rotates to 0x30.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached, so later calls with the same slot return the same instance without decoding
        // again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
