/*
 * Runs a client-side QUIC connection to one peer over a shared datagram socket, using the native
 * quiche library through JNA. The constructor subscribes to the peer's datagrams, creates the
 * quiche connection and starts one daemon worker thread, and all quiche calls on the handle happen
 * on that worker. Each worker turn feeds queued datagrams to quiche, handles timers and state
 * changes, copies readable stream data into receivedQueue, writes toSendQueue payloads onto stream
 * 4 and flushes outgoing packets to the socket. Other code interacts through the blocking queues
 * and the connected property, and anything it adds to a queue should be followed by an element on
 * wakeupQueue so the worker stops waiting early. Lifetime termination joins the worker and offers
 * ClosedState.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.observable.ClosedState
import com.intellij.platform.split.connection.observable.ClosingState
import com.intellij.platform.split.connection.observable.ConnectionStatus
import com.intellij.platform.split.connection.observable.FailedState
import com.intellij.platform.split.connection.observable.ObservableProperty
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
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
import java.util.Arrays
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Construction has side effects: it subscribes socket listeners and starts the worker thread, so
 * the instance is live as soon as the constructor returns, and the given lifetime bounds both.
 */
class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {

  /**
   * Prefix for most log lines: the decoded text followed by the peer address.
   */
  override val name: String = decrypt(-1011729330 - 5598, 1011729330 - 881, 61719691777875L.toInt()) + peer

  /**
   * Shared between the worker thread, which sets it, and the termination handler, which offers
   * ClosedState with trySet; observers read it through connected.
   */
  private val myConnectionState: ObservableProperty = ObservableProperty()
  override val connected: ObservableProperty
    get() = myConnectionState

  /**
   * Native connection handle, created once in init and freed only by quicThread when its loop
   * ends; it must not be used after that thread exits.
   */
  private val connection: PointerByReference // quiche_conn*

  /**
   * Hands datagrams from the socket callback thread to the worker, which drains it fully on each
   * turn; only the peer subscription adds to it, so the address is always the peer.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()

  /**
   * Filled by the worker with one new array per stream read; consumers take from it.
   */
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * Payloads waiting for stream 4; partly sent or refused payloads are pushed back at the head, so
   * their order is kept.
   */
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()

  /**
   * Any element wakes the worker early from its timed poll; the Boolean value itself is never
   * read.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

  /**
   * Native forms of the local and peer addresses, built before the connection because
   * quiche_connect and every quiche_recv_info take them.
   */
  private val localSockAddress: SockAddrI
  private val peerSockAddr: SockAddrI

  init {
    val key = 61719691777875L.toInt()
    val packetKey = 42454508838039L.toInt()
    val discardKey = 27784714850158L.toInt()
    val terminationKey = 94647552045204L.toInt()

    // The socket must already be bound: a null local address throws here, and construction fails
    // before any thread starts.
    val localAddress = localSocket.getLocalAddress()!!
    localSockAddress = getQuicheSockAddr(localAddress)
    peerSockAddr = getQuicheSockAddr(peer)

    // Logs each state transition for as long as lifetime lives.
    myConnectionState.adviseWithPrev(lifetime) { previous, current ->
      logger.info(formatStateChange(previous.asNullable, current))
    }

    // Peer datagrams are only queued and the worker woken; no quiche call is made on this callback
    // thread.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      logger.trace {
        name + decrypt(1242936810 - (-14237).toChar().code, -1242936810 + (-9041).toChar().code, packetKey) +
        peer.printToString() +
        decrypt(1242936810 - (-14236).toChar().code, -1242805740 - (-13232).toChar().code, packetKey) +
        datagramBytes.size
      }
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }

    // Datagrams from any other address are logged at trace level and then dropped.
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      logger.trace {
        name + decrypt(-571465200 + (-9118).toChar().code, -571465200 + (-19649).toChar().code, discardKey) +
        address.printToString() +
        decrypt(-571465200 + (-9105).toChar().code, 571465200 - 28595, discardKey) +
        datagramBytes.size
      }
    }

    // Pre-seeds a wakeup so the worker's first poll returns at once and the first handshake packet
    // goes out without waiting for a timer.
    wakeupQueue.add(true)
    // Created after the listeners are registered, so datagrams arriving meanwhile are already
    // queued for the worker.
    connection = quicConnection()

    logger.trace { name + decrypt(-1011729330 - 5595, -1011729330 - -760, key) }
    // Daemon thread at maximum priority, named from the decoded prefix plus the peer; it does not
    // keep the JVM alive.
    val thread = thread(isDaemon = true, name = decrypt(-1011729330 - 5596, -1011729330 - 4367, key) + peer,
                        priority = Thread.MAX_PRIORITY) { quicThread() }

    // The worker sees lifetime.isNotAlive only after its current timed poll ends;
    // gracefullyJoinThread waits for it, and only then is ClosedState offered.
    lifetime.onTermination {
      logger.trace { name + decrypt(642243000 + 10193, -642243000 - 23297, terminationKey) }
      ThreadUtil.gracefullyJoinThread(thread)
      myConnectionState.trySet(ClosedState)
    }
  }

  /**
   * Builds a client connection with a random 16-byte source connection ID and two supported
   * application protocols; the returned handle is then owned by the worker thread.
   */
  private fun quicConnection(): PointerByReference {
    val key = 36495358446339L.toInt()
    val scid = Random.nextBytes(16)

    val config = QuicheConfig()
    config.setCommonSensibleOptions(idleTimeout)
    config.setSupportedProtocols(arrayOf(decrypt(-1021297440 - (-32077).toChar().code, 1021297440 + (-20927).toChar().code, key),
                                         decrypt(-1021297440 - (-32076).toChar().code, 1021297440 + (-20939).toChar().code, key)))

    return Quiche.library.quiche_connect(hostName, scid, NativeSize(scid.size.toLong()),
                                         localSockAddress.getQuicheSockAddr(), localSockAddress.getNativeSize(),
                                         peerSockAddr.getQuicheSockAddr(), peerSockAddr.getNativeSize(),
                                         config.getPointer())
  }

  /**
   * Worker loop; see the overview for the order of each turn. The connection handle is freed on
   * every exit path: a normal end, an interruption, a caught error, or an error rethrown from a
   * catch block.
   */
  private fun quicThread() {
    val key = 22465464614472L.toInt()
    // Native memory wrapped as quiche_send_info for every quiche_conn_send call and cleared at
    // exit.
    val send_info = Memory(512)
    // Tells a loop that ended by its own conditions from one ended by an exception; it only
    // selects the final log line.
    var finishedNormally = false
    try {
      try {
        // One 65536-byte buffer reused both for stream reads and for outgoing packets, which is
        // why both uses copy out of it before the next call.
        val bufferToSend = ByteBuffer.allocate(65536)
        // One-byte out parameter filled by quiche_conn_stream_recv; further down, a nonzero value
        // is treated as the peer asking to close.
        val streamError = ByteBuffer.allocate(1)

        logger.info(name + decrypt(1509271050 + (-22181).toChar().code, -1509271050 - (-18503).toChar().code, key))

        while (ObservableProperty.isActive(myConnectionState)) {
          logger.trace {
            name + decrypt(1509271050 + (-22184).toChar().code, 1509271050 + (-10484).toChar().code, key) +
            Quiche.library.quiche_conn_timeout_as_millis(connection) +
            decrypt(1509271050 + (-22183).toChar().code, -1509271050 - (-11419).toChar().code, key)
          }
          // A negative value means quiche has no timer set, and the wait is then capped at one
          // second. Example: a 250 ms timer gives 250_000_000 ns, while a negative value gives
          // 1_000_000_000 ns.
          val timeoutInNanos = Quiche.library.quiche_conn_timeout_as_nanos(connection)
          val maxSleep: Long = if (timeoutInNanos < 0) 1_000_000_000 else timeoutInNanos
          // Returns early on any wakeup element and discards it; several wakeups posted together
          // just cause extra quick turns.
          wakeupQueue.poll(maxSleep, TimeUnit.NANOSECONDS)

          // Checked after the wait, so termination or a state change made elsewhere ends the loop
          // before quiche is touched again.
          if (lifetime.isNotAlive || !ObservableProperty.isActive(myConnectionState)) {
            logger.info(name + decrypt(1509271050 + (-22186).toChar().code, 1509271050 + (-28613).toChar().code, key) +
                        myConnectionState.value +
                        decrypt(1509271050 + (-22185).toChar().code, -1509271050 - (-25855).toChar().code, key) +
                        lifetime.isAlive)
            break
          }

          // Drains every queued datagram before timers and sending, so quiche sees all input of
          // this turn; a failing recv result goes through assertQuicheError, and any exception
          // ends the loop via the generic catch.
          while (true) {
            val datagram: Pair<InetSocketAddress, ByteArray> = socketReceivedDatagrams.poll() ?: break
            logger.trace {
              name + decrypt(1509271050 + (-22156).toChar().code, 1509271050 + (-9776).toChar().code, key) +
              datagram.first.printToString() +
              decrypt(1509271050 + (-22155).toChar().code, 1509271050 + 27486, key) +
              QuicheCommon.toNativeSize(datagram.second.size)
            }
            // From is always the peer and to is the local address, matching the fact that only
            // peer datagrams are queued.
            val recv_info = quiche_recv_info(peerSockAddr.getQuicheSockAddr(), peerSockAddr.size(),
                                             localSockAddress.getQuicheSockAddr(), localSockAddress.size())
            val recv_result = Quiche.library.quiche_conn_recv(connection,
                                                              ByteBuffer.wrap(datagram.second),
                                                              QuicheCommon.toNativeSize(datagram.second.size),
                                                              recv_info).toLong()
            QuicheCommon.assertQuicheError(decrypt(1509271050 + (-22158).toChar().code, -1509271050 - (-22648).toChar().code, key),
                                           recv_result)
          }

          // Called on every turn, whether the wait ended by a wakeup or by the timer.
          Quiche.library.quiche_conn_on_timeout(connection)
          // While the state is ConnectionStatus, a finished handshake moves it to ClosingState,
          // which the closed check below treats as the normal-disconnect case.
          if (myConnectionState.value == ConnectionStatus) {
            val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
            logger.trace {
              name + decrypt(1509271050 + (-22157).toChar().code, 1509271050 + (-10846).toChar().code, key) + established
            }
            if (established) {
              myConnectionState.set(ClosingState)
            }
          }

          // Once quiche reports the connection closed, ClosingState ends the loop as ClosedState
          // and ConnectionStatus ends it as a failure with a timeout exception; in any other state
          // the loop continues.
          val isConnectionClosedByQuiche = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))
          if (isConnectionClosedByQuiche) {
            val state = myConnectionState.value
            if (state == ClosingState) {
              // normal disconnect
              myConnectionState.set(ClosedState)
              break
            }
            if (state == ConnectionStatus) {
              // timeout while waiting established
              val failedState = FailedState(QuicTimeoutException(
                decrypt(1509271050 + (-22160).toChar().code, -1509271050 - 31185, key)))
              myConnectionState.set(failedState)
              break
            }
          }

          // Streams are read only while the state counts as connected; the iterator is freed in
          // finally even if a read throws.
          if (ObservableProperty.isConnected(myConnectionState)) {
            val streams = Quiche.library.quiche_conn_readable(connection)
            try {
              while (true) {
                val stream_id_ref = LongByReference()
                if (!QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(streams, stream_id_ref))) {
                  break
                }
                val stream_id = stream_id_ref.value

                // Reads up to the buffer's full capacity; the result is a byte count or a negative
                // quiche error code, which is passed to assertQuicheError.
                val quicheRecvResult = Quiche.library.quiche_conn_stream_recv(connection, stream_id, bufferToSend,
                                                                             QuicheCommon.toNativeSize(bufferToSend.capacity()),
                                                                             streamError).toLong()

                QuicheCommon.assertQuicheError(decrypt(1509271050 + (-22159).toChar().code, -1509271050 - (-15826).toChar().code, key),
                                               quicheRecvResult)
                logger.trace {
                  name + decrypt(1509271050 + (-22162).toChar().code, -1509271050 - (-31021).toChar().code, key) +
                  stream_id + " " + quicheRecvResult +
                  decrypt(1509271050 + (-22161).toChar().code, -1509271050 - (-22939).toChar().code, key)
                }

                // Copies exactly the bytes read, because the next read and the packet sends
                // overwrite the same buffer. Example: a 1200-byte read queues a new 1200-byte
                // array.
                receivedQueue.add(Arrays.copyOf(bufferToSend.array(), quicheRecvResult.toInt()))

                // A set flag closes the connection at application level with error code 0 and no
                // reason, sets ClosedState and stops reading; the close packet is flushed by the
                // send loop later in this turn.
                if (QuicheCommon.toBoolean(streamError[0])) {
                  logger.info(name + decrypt(1509271050 + (-22164).toChar().code, 1509271050 + (-24230).toChar().code, key))
                  // received close request, close immediately
                  val close_rv = Quiche.library.quiche_conn_close(connection,
                                                                  QuicheCommon.toByte(true), 0L,
                                                                  Pointer.NULL,
                                                                  QuicheCommon.toNativeSize(0))
                  // A failed close is only logged; the state is set to closed either way.
                  if (close_rv < 0) {
                    val quicheErrorName = QuicheCommon.getQuicheErrorName(close_rv)
                    logger.warn(decrypt(1509271050 + (-22163).toChar().code, -1509271050 - (-9939).toChar().code, key) +
                                quicheErrorName)
                  }
                  myConnectionState.set(ClosedState)
                  break
                }
              }
            }
            finally {
              Quiche.library.quiche_stream_iter_free(streams)
            }
          }

          // Payloads are written only once the handshake is done or during early data; otherwise
          // toSendQueue waits for a later turn.
          val is_established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
          val is_early_data = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))

          logger.trace {
            name + decrypt(1509271050 + (-22166).toChar().code, -1509271050 - 27810, key) + is_established +
            decrypt(1509271050 + (-22165).toChar().code, 1509271050 + 31775, key) + is_early_data
          }
          if (is_established || is_early_data) {
            while (true) {
              // Sends payloads in queue order on stream 4 without fin.
              val dataToSend = toSendQueue.poll() ?: break
              val quicheSentResult = Quiche.library.quiche_conn_stream_send(connection, 4L,
                                                                            dataToSend,
                                                                            QuicheCommon.toNativeSize(dataToSend.size),
                                                                            QuicheCommon.toByte(false)).toLong()

              // Done means the stream takes nothing now: the whole payload goes back to the head
              // and writing stops. addToSendQueue also posts a wakeup, so the next turn starts
              // without the timed wait.
              if (QuicheCommon.isQuicheErrDone(quicheSentResult)) {
                logger.trace {
                  decrypt(1509271050 + (-22168).toChar().code, -1509271050 - (-11765).toChar().code, key) + dataToSend.size
                }
                addToSendQueue(dataToSend)
                break
              }
              else {
                QuicheCommon.assertQuicheError(decrypt(1509271050 + (-22167).toChar().code, -1509271050 - (-17654).toChar().code, key),
                                               quicheSentResult)
                // A result larger than the payload offered cannot be matched to the data and ends
                // the loop as a failure.
                if (quicheSentResult > dataToSend.size) {
                  throw IOException(decrypt(1509271050 + (-22170).toChar().code, -1509271050 - 29885, key) + quicheSentResult +
                                    decrypt(1509271050 + (-22169).toChar().code, -1509271050 - 30042, key) + dataToSend.size)
                }
                else if (quicheSentResult < dataToSend.size) {
                  logger.trace {
                    name + decrypt(1509271050 + (-22204).toChar().code, 1509271050 + 24937, key) + quicheSentResult +
                    decrypt(1509271050 + (-22203).toChar().code, 1509271050 + (-14687).toChar().code, key) + dataToSend.size
                  }
                  // Only the unsent tail is re-queued at the head. Example: with 1000 bytes
                  // offered and 600 accepted, bytes 600..999 are re-queued as a 400-byte array;
                  // with 0 accepted, the whole payload is re-queued and writing stops.
                  addToSendQueue(dataToSend.copyOfRange(quicheSentResult.toInt(), dataToSend.size))
                  // nothing was accepted, stop until the next wakeup
                  if (quicheSentResult == 0L) {
                    break
                  }
                }
              }
            }
          }

          // Flushes the packets quiche has pending, one per call, until it reports done; this runs
          // every turn, so packets produced by the steps above, such as a close, leave in the same
          // turn.
          while (true) {
            // Only the position is reset; the packet is taken from the start of the backing array
            // and cut to the returned length.
            bufferToSend.rewind()
            logger.trace {
              name + decrypt(1509271050 + (-22206).toChar().code, 1509271050 + (-16610).toChar().code, key) +
              bufferToSend.capacity() +
              decrypt(1509271050 + (-22205).toChar().code, -1509271050 - (-32086).toChar().code, key) +
              bufferToSend.printToString()
            }
            val bytesToSend = Quiche.library.quiche_conn_send(connection, bufferToSend,
                                                              QuicheCommon.toNativeSize(bufferToSend.capacity()),
                                                              quiche_send_info(send_info)).toLong()

            logger.trace {
              name + decrypt(1509271050 + (-22208).toChar().code, -1509271050 - (-25610).toChar().code, key) + bytesToSend +
              decrypt(1509271050 + (-22207).toChar().code, -1509271050 - (-23821).toChar().code, key)
            }
            // Done means nothing more to send, and the outer loop goes back to waiting.
            if (QuicheCommon.isQuicheErrDone(bytesToSend)) {
              break // will wait again for packets or timeout
            }

            QuicheCommon.assertQuicheError(decrypt(1509271050 + (-22210).toChar().code, -1509271050 - (-23837).toChar().code, key),
                                           bytesToSend)

            // A socket send failure is logged and that packet is dropped; the flush goes on with
            // the next packet.
            try {
              logger.trace {
                name + decrypt(1509271050 + (-22209).toChar().code, 1509271050 + (-22239).toChar().code, key) + bytesToSend +
                decrypt(1509271050 + (-22212).toChar().code, -1509271050 - (-11656).toChar().code, key)
              }
              if (logger.isTraceEnabled) {
                logger.trace(name + decrypt(1509271050 + (-22211).toChar().code, 1509271050 + 25556, key) + bytesToSend +
                             decrypt(1509271050 + (-22214).toChar().code, 1509271050 + (-17632).toChar().code, key) +
                             localSocket.getLocalAddress().printToString() +
                             decrypt(1509271050 + (-22213).toChar().code, -1509271050 - 29354, key) +
                             peer.printToString())
              }
              // Copy trimmed to the packet length, because the next quiche_conn_send overwrites
              // the buffer.
              val packetData = bufferToSend.array().copyOf(newSize = bytesToSend.toInt())
              localSocket.send(packetData, peer)
            }
            catch (ex: IOException) {
              logger.warn(name + decrypt(1509271050 + (-22218).toChar().code, 1509271050 + (-17456).toChar().code, key) +
                          ex.message, ex)
            }
          }
        }
        finishedNormally = true
      }
      catch (ex: InterruptedException) {
        // Interruption ends the loop without marking the state failed.
        logger.info(name + decrypt(1509271050 + (-22188).toChar().code, -1509271050 - 30457, key))
      }
      catch (ex: Throwable) {
        // Any other error, including those from assertQuicheError or the oversize check, becomes a
        // FailedState carrying the exception.
        logger.warn(name + decrypt(1509271050 + (-22190).toChar().code, 1509271050 + (-19421).toChar().code, key) +
                    ex.message, ex)
        myConnectionState.set(FailedState(ex))
      }
    }
    catch (ex: Throwable) {
      // Reached only if a catch block itself throws; the handle is still freed and the send memory
      // cleared before rethrowing.
      Quiche.library.quiche_conn_free(connection)
      send_info.clear()
      logger.info(name + decrypt(1509271050 + (-22187).toChar().code, -1509271050 - (-17957).toChar().code, key))
      throw ex
    }

    // Normal exit: the handle is released here and must not be used again.
    Quiche.library.quiche_conn_free(connection)
    send_info.clear()
    if (finishedNormally) {
      logger.info(name + decrypt(1509271050 + (-22217).toChar().code, 1509271050 + 32051, key))
    }
    else {
      logger.info(name + decrypt(1509271050 + (-22187).toChar().code, -1509271050 - (-17957).toChar().code, key))
    }
  }

  /**
   * Puts the payload back ahead of newer ones and wakes the worker; it is called only from the
   * worker thread.
   */
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  // Encoded string table and its lazy decoder
  private companion object {
    /**
     * Encoded entries filled once by the companion init, indexed by the slot that decrypt
     * computes.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache of decoded entries: a slot is decoded on its first use and the stored string is
     * returned afterward.
     */
    private val decodedStrings: Array<String?>

    init {
      // Both decode calls fill one 60-slot array; the second starts at the index the first
      // returned.
      val strings = arrayOfNulls<String>(60)
      val count = decodeStringTable("", 8, 8, strings, 0)
      decodeStringTable("", 33, 76, strings, count)
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(60)
    }

    // Splits length-prefixed chunks of data into target, starting at startIndex; returns the next free index
    private fun decodeStringTable(data: String, firstLength: Int, xorKey: Int, target: Array<String?>, startIndex: Int): Int {
      var index = startIndex
      var position = 0
      var chunkLength = firstLength
      while (true) {
        // Each chunk is XORed character by character with xorKey mixed with a key that repeats
        // every 7 positions.
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var charIndex = 0
        do {
          val tableKey = when (charIndex % 7) {
            0 -> 34
            1 -> 116
            2 -> 53
            3 -> 27
            4 -> 71
            5 -> 66
            else -> 55
          }
          chars[charIndex] = (chars[charIndex].code xor (xorKey xor tableKey)).toChar()
          charIndex++
        }
        while (charIndex < chars.size)
        target[index++] = String(chars).intern()
        position += chunkLength
        // When the data is used up, the function returns the next free slot so that a later call
        // can continue the array; otherwise the next character gives the following chunk's length.
        if (position >= data.length) {
          return index
        }
        chunkLength = data[position].code
        position++
      }
    }

    /**
     * The slot is index xor key xor a fixed mask, cut to the low 16 bits; callers must pass values
     * that land on a filled slot, or the !! on the table entry throws.
     */
    private fun decrypt(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0xfffff126.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first character's low byte selects an offset from a fixed mapping; a value not
        // listed gives 0.
        val offset = when (chars[0].code and 0xff) {
          0 -> 172; 1 -> 251; 2 -> 201; 3 -> 84; 4 -> 226; 5 -> 207; 6 -> 45; 7 -> 89; 8 -> 58; 9 -> 177
          10 -> 192; 11 -> 120; 12 -> 165; 13 -> 253; 14 -> 1; 15 -> 129; 16 -> 212; 17 -> 154; 18 -> 152; 19 -> 248
          20 -> 133; 21 -> 79; 22 -> 220; 23 -> 68; 24 -> 230; 25 -> 190; 26 -> 142; 27 -> 103; 28 -> 168; 29 -> 187
          30 -> 166; 31 -> 75; 32 -> 7; 33 -> 144; 34 -> 194; 35 -> 170; 36 -> 243; 37 -> 72; 38 -> 150; 39 -> 158
          40 -> 71; 41 -> 30; 42 -> 134; 43 -> 107; 44 -> 31; 45 -> 63; 46 -> 118; 47 -> 126; 48 -> 218; 49 -> 173
          50 -> 40; 51 -> 132; 52 -> 198; 53 -> 8; 54 -> 12; 55 -> 140; 56 -> 179; 57 -> 57; 58 -> 169; 59 -> 2
          60 -> 141; 61 -> 131; 62 -> 49; 63 -> 252; 64 -> 178; 65 -> 180; 66 -> 147; 67 -> 116; 68 -> 5; 69 -> 137
          70 -> 102; 71 -> 204; 72 -> 3; 73 -> 186; 74 -> 54; 75 -> 104; 76 -> 28; 77 -> 108; 78 -> 155; 79 -> 247
          80 -> 175; 81 -> 21; 82 -> 20; 83 -> 159; 84 -> 176; 85 -> 52; 86 -> 196; 87 -> 111; 88 -> 216; 89 -> 13
          90 -> 233; 91 -> 62; 92 -> 65; 93 -> 94; 94 -> 15; 95 -> 91; 96 -> 255; 97 -> 50; 98 -> 195; 99 -> 29
          100 -> 106; 101 -> 44; 102 -> 238; 103 -> 203; 104 -> 4; 105 -> 81; 106 -> 215; 107 -> 163; 108 -> 86; 109 -> 127
          110 -> 183; 111 -> 53; 112 -> 66; 113 -> 73; 114 -> 222; 115 -> 67; 116 -> 241; 117 -> 18; 118 -> 74; 119 -> 113
          120 -> 231; 121 -> 234; 122 -> 244; 123 -> 83; 124 -> 136; 125 -> 124; 126 -> 219; 127 -> 98; 128 -> 122; 129 -> 39
          130 -> 191; 131 -> 22; 132 -> 232; 133 -> 78; 134 -> 88; 135 -> 14; 136 -> 174; 137 -> 55; 138 -> 157; 139 -> 200
          140 -> 105; 141 -> 96; 142 -> 160; 143 -> 35; 144 -> 87; 145 -> 114; 146 -> 228; 147 -> 109; 148 -> 23; 149 -> 254
          150 -> 161; 151 -> 70; 152 -> 151; 153 -> 33; 154 -> 149; 155 -> 237; 156 -> 25; 157 -> 193; 158 -> 97; 159 -> 95
          160 -> 171; 161 -> 213; 162 -> 9; 163 -> 51; 164 -> 225; 165 -> 6; 166 -> 162; 167 -> 46; 168 -> 202; 169 -> 197
          170 -> 208; 171 -> 59; 172 -> 164; 173 -> 224; 174 -> 189; 175 -> 181; 176 -> 32; 177 -> 26; 178 -> 138; 179 -> 148
          180 -> 42; 181 -> 135; 182 -> 56; 183 -> 199; 184 -> 60; 185 -> 123; 186 -> 245; 187 -> 36; 188 -> 217; 189 -> 211
          190 -> 143; 191 -> 223; 192 -> 82; 193 -> 85; 194 -> 90; 195 -> 205; 196 -> 214; 197 -> 110; 198 -> 115; 199 -> 246
          200 -> 92; 201 -> 100; 202 -> 182; 203 -> 69; 204 -> 38; 205 -> 139; 206 -> 11; 207 -> 156; 208 -> 34; 209 -> 41
          210 -> 184; 211 -> 76; 212 -> 167; 213 -> 128; 214 -> 221; 215 -> 130; 216 -> 235; 217 -> 153; 218 -> 24; 219 -> 209
          220 -> 249; 221 -> 239; 222 -> 227; 223 -> 48; 224 -> 121; 225 -> 61; 226 -> 145; 227 -> 146; 228 -> 93; 229 -> 236
          230 -> 64; 231 -> 17; 232 -> 242; 233 -> 99; 234 -> 77; 235 -> 112; 236 -> 229; 237 -> 43; 238 -> 240; 239 -> 47
          240 -> 27; 241 -> 10; 242 -> 119; 243 -> 117; 244 -> 101; 245 -> 19; 246 -> 80; 247 -> 16; 248 -> 188; 249 -> 37
          250 -> 185; 251 -> 125; 252 -> 206; 253 -> 250; 254 -> 210
          else -> 0
        }
        // Two running keys come from seed xor key: the low byte is used for even positions and the
        // next byte for odd ones, each minus offset and wrapped into 0..255. Example: a low byte
        // of 10 with offset 30 gives -20, stored as 236.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right by 3 within a byte and is mixed with the character just
            // decoded, so each later character depends on the ones before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Stored interned, so repeated calls return the same instance.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
