/*
 * Runs the client end of a QUIC connection to one peer over a shared datagram socket, using the
 * quiche native library. The constructor registers socket listeners, creates the quiche connection
 * and starts one daemon thread, which is the only code that drives that connection. Datagrams from
 * the peer are queued in socketReceivedDatagrams along with a token in wakeupQueue. Each pass of
 * the thread waits on wakeupQueue for at most quiche's timeout, then feeds queued datagrams to
 * quiche, updates the connection state, copies readable stream data into receivedQueue, writes
 * toSendQueue into stream 4 and sends every packet quiche produces. Callers use only the queues
 * and the state property returned by the getters; lifetime termination joins the thread and sets
 * the state to closed.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.property.ClosedState
import com.intellij.platform.split.connection.property.ConnectedState
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.property.FailedState
import com.intellij.platform.split.connection.property.ObservableProperty as ThreadSafeProperty
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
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

private val logger = Logger.getInstance(QuicClientStreamTransport::class.java)

/**
 * The client side of a QUIC stream transport.
 *
 * The instance owns a quiche connection to [peer] and starts a daemon thread that feeds the received datagrams to quiche,
 * moves stream data between quiche and [QuicStreamTransport.getReceivedQueue] / [QuicStreamTransport.getToSendQueue]
 * and sends the packets produced by quiche.
 * [QuicStreamTransport.getWakeupQueue] wakes that thread up, [QuicStreamTransport.getConnected] reflects the connection state.
 *
 * @property lifetime The lifetime that bounds the connection and its thread.
 * @property localSocket The datagram socket wrapper used for networking operations.
 * @property peer The remote peer address to which this client communicates.
 * @property hostName The host name passed to quiche when connecting.
 * @property idleTimeout The idle timeout configured for the QUIC connection.
 */
class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {
  // Prefix of every log line written by this instance and the value of getName(); init builds it
  // from a decryptString result followed by the peer address.
  private val name: String

  /**
   * A natively allocated reference to the quiche connection, created by [quicConnection].
   */
  private val connection: PointerByReference

  /**
   * The current state of this connection.
   */
  private val myConnectionState: ThreadSafeProperty = ThreadSafeProperty()

  /**
   * A thread-safe queue that receives datagrams from the socket and retains them temporarily,
   * allowing the QUICHE thread to process and handle these packets.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()

  /**
   * The stream data received from the peer.
   */
  private val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque<ByteArray>()

  /**
   * The stream data waiting to be sent to the peer.
   */
  private val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque<ByteArray>()

  /**
   * Wakes up the QUICHE thread.
   */
  private val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque<Boolean>()

  /**
   * The local socket address in the form used by QUICHE.
   */
  private val localSockAddress: SockAddrI

  /**
   * The peer socket address in the form used by QUICHE.
   */
  private val peerSockAddr: SockAddrI

  // The order of these steps matters: quicConnection reads localSockAddress and peerSockAddr, and
  // quicThread reads connection, so both addresses and the connection are assigned before the
  // thread starts.
  init {
    val seed = 68280181096004L.toInt()
    name = "${decryptString(-1208989680 - 4875, 1208989680 + 7432, seed)}$peer"
    // A null localAddress throws here, before any listener is registered or any native connection
    // is created.
    localSockAddress = localSocket.localAddress!!.getQuicheSockAddr()
    peerSockAddr = peer.getQuicheSockAddr()

    // Logs each state transition together with the previous value; the subscription ends with
    // lifetime.
    myConnectionState.adviseWithPrev(this.lifetime) { previous, current ->
      logger.info(describeStateChange(previous.asNullable, current))
    }
    // Only datagrams from peer are queued. Each one also adds a wakeup token, so the thread's poll
    // returns at once instead of waiting out quiche's timeout.
    localSocket.adviseOnSpecificAddressPackets(this.lifetime, peer) { data ->
      if (logger.isTraceEnabled) {
        logger.trace("$name${decryptString(817876800 - 43270, -817876800 + 50824, 40253251349832L.toInt())}${peer.printToString()}${decryptString(817876800 - 43269, -817876800 + 37709, 40253251349832L.toInt())}${data.size}")
      }
      socketReceivedDatagrams.add(peer to data)
      wakeupQueue.add(true)
    }
    // Datagrams from any other address are traced and otherwise dropped; nothing is queued for
    // them.
    localSocket.adviseOnRemainingPackets(this.lifetime) { address: InetSocketAddress, data: ByteArray ->
      if (logger.isTraceEnabled) {
        logger.trace("$name${decryptString(218755830 - 56318, -218755830 + 34512, 12318184922502L.toInt())}${address.printToString()}${decryptString(218755830 - 56321, -218755830 + 59321, 12318184922502L.toInt())}${data.size}")
      }
    }
    // here the queue is used for waking up the thread, the value doesn't matter
    wakeupQueue.add(true)
    // The connection is created after the listeners are registered; datagrams that arrive before
    // the thread runs stay in socketReceivedDatagrams until its first pass.
    connection = quicConnection()

    if (logger.isTraceEnabled) {
      logger.trace("${getName()}${decryptString(-1208989680 - 4874, 1208989680 - 1026, seed)}")
    }
    // Priority 10 is Thread.MAX_PRIORITY. As a daemon thread it does not keep the JVM running, and
    // its name carries the peer address so it can be told apart from other connections.
    val baseThread = thread(isDaemon = true, name = "${decryptString(-1208989680 - 4873, -1208989680 - -5835, seed)}$peer", priority = 10) {
      quicThread()
    }
    // Nothing here adds a wakeup token, so the thread sees the dead lifetime only when its current
    // poll returns. That happens after at most quiche's timeout, or one second when quiche has no
    // timer.
    this.lifetime.onTermination {
      if (logger.isTraceEnabled) {
        logger.trace("$name${decryptString(-1674943530 - -15129, 1674943530 - 10673, 52139228059024L.toInt())}")
      }
      ThreadUtil.gracefullyJoinThread(baseThread)
      myConnectionState.trySetValue(ClosedState)
    }
  }

  override fun getName(): String {
    return name
  }

  // The same deque is returned on every call. The quiche thread adds one copied array for each
  // stream read, and callers take from it.
  override fun getReceivedQueue(): BlockingDeque<ByteArray> {
    return receivedQueue
  }

  // Callers add chunks here. The thread polls from the head and may put a chunk, or its unsent
  // tail, back at the head.
  override fun getToSendQueue(): BlockingDeque<ByteArray> {
    return toSendQueue
  }

  // Adding any value ends the thread's current wait, so a caller that has just queued data can
  // have it sent before quiche's timeout expires.
  override fun getWakeupQueue(): BlockingDeque<Boolean> {
    return wakeupQueue
  }

  override fun getConnected(): ThreadSafeProperty {
    return myConnectionState
  }

  /**
   * Establishes a new QUIC connection.
   *
   * This method initializes and configures a QUIC connection, using the specified host name, supported protocols,
   * and sensible default options. The connection is based on local and peer socket addresses.
   *
   * @return A PointerByReference to the established QUIC connection object.
   */
  private fun quicConnection(): PointerByReference {
    val seed = 129875593579922L.toInt()
    // Each instance uses a new random 16-byte source connection ID, and its length is passed to
    // quiche as a NativeSize.
    val scid = Random.nextBytes(16)
    val qConf = QuicheConfig()
    qConf.setCommonSensibleOptions(idleTimeout)
    // Two application protocol identifiers offered during the handshake, both produced by
    // decryptString.
    qConf.setSupportedProtocols(decryptString(77462370 + 35708, 77462370 + 64962, seed),
                                decryptString(77462370 + 35709, -77462370 - 49971, seed))

    // quiche_connect only creates the client connection. Its first packets are produced by the
    // send loop in quicThread, and the returned pointer is freed only in that method's finally
    // block.
    return Quiche.library.quiche_connect(
      hostName, scid, NativeSize(scid.size.toLong()),
      localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
      qConf.pointer,
    )
  }

  /**
   * The body of the thread started in the constructor.
   *
   * This method runs in a loop, managing the lifecycle of the QuicheConnection, including timeouts, packet handling,
   * and communication over streams. It supports establishing a secure connection, exchanging data, and closing the
   * connection gracefully.
   */
  private fun quicThread() {
    val seed = 37781599313337L.toInt()
    // A 512-byte native block that every quiche_send_info in the send loop wraps again; the
    // finally block zeroes it.
    val memory = Memory(512)
    try {
      // One 65536-byte buffer is shared by stream reads and outgoing packets. Stream data is
      // copied out of it before the send loop reuses it. fin is the single byte where
      // quiche_conn_stream_recv writes the end-of-stream flag.
      val out = ByteBuffer.allocate(65536)
      val fin = ByteBuffer.allocate(1)
      logger.info("$name${decryptString(-1227994830 - 12860, 1227994830 - 5246, seed)}")
      // Each pass runs the same steps in order: wait, feed datagrams, process the timeout, update
      // the state, read streams, write toSendQueue, send packets. The loop stops once the state is
      // no longer active.
      while (ThreadSafeProperty.isActive(myConnectionState)) {
        // wait for new data or until the quiche timeout expires
        if (logger.isTraceEnabled) {
          logger.trace("$name${decryptString(-1227994830 - 12865, 1227994830 - 3811, seed)}${Quiche.library.quiche_conn_timeout_as_millis(connection)}${decryptString(-1227994830 - 12866, -1227994830 - -12522, seed)}")
        }

        // A negative timeout means quiche has no timer set and becomes a one-second wait, so the
        // lifetime and the state are checked at least once a second. For example, 250_000_000
        // waits a quarter second.
        val toWakeup = Quiche.library.quiche_conn_timeout_as_nanos(connection).let { if (it < 0) 1_000_000_000L else it }
        // The polled value is discarded. Each extra token left in the queue causes one more
        // immediate pass later.
        wakeupQueue.poll(toWakeup, TimeUnit.NANOSECONDS)
        // This check comes right after the wait, so a terminated lifetime or a finished state
        // stops the thread before any further native call.
        if (lifetime.isNotAlive || !ThreadSafeProperty.isActive(myConnectionState)) {
          logger.info("$name${decryptString(-1227994830 - 12863, 1227994830 - 12, seed)}${myConnectionState.value}${decryptString(-1227994830 - 12864, -1227994830 - 17182, seed)}${lifetime.isAlive}")
          break
        }

        // receive (i.e., give) data from the socket.
        while (true) {
          // Drains every queued datagram before quiche's timers and state are examined.
          val (from, data) = socketReceivedDatagrams.poll() ?: break
          if (logger.isTraceEnabled) {
            logger.trace("$name${decryptString(-1227994830 - 12869, 1227994830 + 4858, seed)}${from.printToString()}${decryptString(-1227994830 - 12870, 1227994830 - 9287, seed)}${QuicheCommon.toNativeSize(data.size)}")
          }
          // The from address is always peerSockAddr, whatever from says. The socket listener
          // queues only datagrams from peer, so the two match.
          val recvInfo = quiche_recv_info(
            peerSockAddr.quicheSockAddr, peerSockAddr.size(),
            localSockAddress.quicheSockAddr, localSockAddress.size()
          )
          val read = Quiche.library.quiche_conn_recv(connection, ByteBuffer.wrap(data), QuicheCommon.toNativeSize(data.size), recvInfo).toLong()
          // Any Throwable raised by this check leaves the loop through the generic catch below,
          // which sets FailedState.
          QuicheCommon.assertQuicheError(decryptString(-1227994830 - 12867, -1227994830 - -10065, seed), read)
        }
        // Called on every pass, whether the wait ended because the timer expired or because a
        // token arrived.
        Quiche.library.quiche_conn_on_timeout(connection)

        // Connecting moves to Connected only from ConnectingState, once quiche reports the
        // handshake complete.
        if (myConnectionState.value == ConnectingState) {
          val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
          if (logger.isTraceEnabled) {
            logger.trace("$name${decryptString(-1227994830 - 12868, 1227994830 + 17487, seed)}$established")
          }
          if (established) {
            myConnectionState.set(ConnectedState)
          }
        }

        // When quiche has closed the connection, a connected state becomes ClosedState. A
        // connection that never finished connecting becomes FailedState with a
        // QuicTimeoutException. Both cases leave the loop.
        if (QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))) {
          val state = myConnectionState.value
          if (state == ConnectedState) {
            myConnectionState.set(ClosedState)
            break
          }
          if (state == ConnectingState) {
            myConnectionState.set(FailedState(QuicTimeoutException(decryptString(-1227994830 - 12873, 1227994830 - 1761, seed))))
            break
          }
        }

        // read (i.e., take) data from the stream.
        if (ThreadSafeProperty.isConnected(myConnectionState)) {
          // The iterator is native and is freed in the finally block even when a read throws.
          val iter = Quiche.library.quiche_conn_readable(connection)
          try {
            while (true) {
              val stream = LongByReference()
              if (!QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(iter, stream))) {
                break
              }
              // Reads at most 65536 bytes from this stream into out, starting at index 0, and sets
              // fin when the peer has finished the stream.
              val read = Quiche.library.quiche_conn_stream_recv(connection, stream.value, out, QuicheCommon.toNativeSize(out.capacity()), fin).toLong()
              QuicheCommon.assertQuicheError(decryptString(-1227994830 - 12874, 1227994830 - 2484, seed), read)
              if (logger.isTraceEnabled) {
                logger.trace("$name${decryptString(-1227994830 - 12871, 1227994830 - 2339, seed)}${stream.value} $read${decryptString(-1227994830 - 12872, 1227994830 + 12521, seed)}")
              }
              // Copies exactly read bytes, because out is overwritten by the next read and by the
              // send loop.
              receivedQueue.add(Arrays.copyOf(out.array(), read.toInt()))
              // When the peer finishes a stream, the whole connection is closed as an application
              // close with error code 0 and no reason. A negative result is only logged, and the
              // state is set to ClosedState either way. The break leaves only the stream loop, so
              // the write and send steps of this pass still run.
              if (QuicheCommon.toBoolean(fin.get(0))) {
                logger.info("$name${decryptString(-1227994830 - 12877, 1227994830 - 6765, seed)}")
                val closeResult = Quiche.library.quiche_conn_close(connection, QuicheCommon.toByte(true), 0, Pointer.NULL, QuicheCommon.toNativeSize(0))
                if (closeResult < 0) {
                  logger.warn("${decryptString(-1227994830 - 12878, -1227994830 - -6411, seed)}${QuicheCommon.getQuicheErrorName(closeResult)}")
                }
                myConnectionState.set(ClosedState)
                break
              }
            }
          }
          finally {
            Quiche.library.quiche_stream_iter_free(iter)
          }
        }

        // write (i.e., give) data to the stream.
        val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
        val inEarlyData = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))
        if (logger.isTraceEnabled) {
          logger.trace("$name${decryptString(-1227994830 - 12875, 1227994830 + 9228, seed)}$established${decryptString(-1227994830 - 12876, 1227994830 + 12247, seed)}$inEarlyData")
        }
        if (established || inEarlyData) {
          while (true) {
            val data = toSendQueue.poll() ?: break
            // All outgoing data goes to stream 4, a client-initiated bidirectional stream, with
            // fin false, so this side never finishes the stream.
            val wrote = Quiche.library.quiche_conn_stream_send(connection, 4, data, QuicheCommon.toNativeSize(data.size), QuicheCommon.toByte(false)).toLong()
            // Done means the stream has no capacity right now. The whole chunk goes back to the
            // head so order is kept, and addToSendQueue's token makes the next pass start without
            // waiting.
            if (QuicheCommon.isQuicheErrDone(wrote)) {
              if (logger.isTraceEnabled) {
                logger.trace("${decryptString(-1227994830 - 12881, 1227994830 - 249, seed)}${data.size}")
              }
              addToSendQueue(data)
              break
            }
            QuicheCommon.assertQuicheError(decryptString(-1227994830 - 12882, -1227994830 - 16626, seed), wrote)
            // Reporting more bytes written than were supplied is treated as an error and ends the
            // thread with FailedState.
            if (wrote > data.size) {
              throw IOException("${decryptString(-1227994830 - 12879, 1227994830 + 2437, seed)}$wrote${decryptString(-1227994830 - 12880, -1227994830 - 18048, seed)}${data.size}")
            }
            // Partial write: for 1000 bytes with 600 written, the last 400 bytes go back to the
            // head and the loop polls them again right away. A write of 0 bytes stops the loop, so
            // the same chunk is not retried endlessly in one pass.
            if (wrote < data.size) {
              if (logger.isTraceEnabled) {
                logger.trace("$name${decryptString(-1227994830 - 12885, -1227994830 - 6557, seed)}$wrote${decryptString(-1227994830 - 12886, 1227994830 + 1121, seed)}${data.size}")
              }
              // put the unsent remainder back to the front of the queue
              addToSendQueue(data.copyOfRange(wrote.toInt(), data.size))
              if (wrote == 0L) {
                break
              }
            }
          }
        }

        // send the packets produced by quiche until it has nothing more to send.
        while (true) {
          // Each quiche_conn_send writes its packet from the start of out, overwriting the stream
          // data left in it from earlier steps.
          out.rewind()
          if (logger.isTraceEnabled) {
            logger.trace("$name${decryptString(-1227994830 - 12883, -1227994830 - 14165, seed)}${out.capacity()}${decryptString(-1227994830 - 12884, 1227994830 + 18401, seed)}${out.printToString()}")
          }
          // The send info is not read afterwards; every packet is sent to peer.
          val sendInfo = quiche_send_info(memory)
          val written = Quiche.library.quiche_conn_send(connection, out, QuicheCommon.toNativeSize(out.capacity()), sendInfo).toLong()
          if (logger.isTraceEnabled) {
            logger.trace("$name${decryptString(-1227994830 - 12889, -1227994830 - -4764, seed)}$written${decryptString(-1227994830 - 12890, -1227994830 - 4209, seed)}")
          }

          // Done means quiche has no more packets for now, which ends this pass.
          if (QuicheCommon.isQuicheErrDone(written)) {
            break
          }

          QuicheCommon.assertQuicheError(decryptString(-1227994830 - 12887, 1227994830 + 2216, seed), written)
          if (logger.isTraceEnabled) {
            logger.trace("$name${decryptString(-1227994830 - 12888, 1227994830 - 203, seed)}$written${decryptString(-1227994830 - 12893, -1227994830 - 2937, seed)}")
          }

          try {
            if (logger.isTraceEnabled) {
              logger.trace("$name${decryptString(-1227994830 - 12894, 1227994830 - 604, seed)}$written${decryptString(-1227994830 - 12891, 1227994830 + 1243, seed)}${localSocket.localAddress.printToString()}${decryptString(-1227994830 - 12892, -1227994830 - 13165, seed)}${peer.printToString()}")
            }
            // Only the first written bytes form the packet; the copy is needed because out is
            // reused on the next iteration.
            localSocket.send(out.array().copyOf(written.toInt()), peer)
          }
          catch (e: IOException) {
            // A failed send is logged and the packet is dropped. The loop goes on, leaving
            // recovery to QUIC's retransmission.
            logger.warn("$name${decryptString(-1227994830 - 12895, 1227994830 + 17956, seed)}${e.message}", e)
          }
        }
      }
    }
    catch (e: InterruptedException) {
      // Interruption is only logged, and the connection state is left as it was.
      logger.info("$name${decryptString(-1227994830 - 12901, 1227994830 + 10468, seed)}")
    }
    catch (e: Throwable) {
      logger.warn("$name${decryptString(-1227994830 - 12899, -1227994830 - 4120, seed)}${e.message}", e)
      // Any other failure, including quiche errors raised through assertQuicheError, becomes
      // FailedState carrying the exception.
      myConnectionState.set(FailedState(e))
    }
    finally {
      // Runs on every exit path, so the native connection is freed exactly once, by the thread
      // that used it.
      Quiche.library.quiche_conn_free(connection)
      memory.clear()
      logger.info("$name${decryptString(-1227994830 - 12902, 1227994830 - 3172, seed)}")
    }
  }

  // Puts arr at the head so it is sent before newer data, and adds a token so the thread wakes
  // without waiting for its timeout.
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  private companion object {
    /**
     * The 60-entry table built in init; decryptString indexes it by slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Per-slot cache of decryptString results, filled on the first request for each slot.
     */
    private val decryptedStrings: Array<String?>

    // Splits the encoded blobs into the string table used by decryptString.
    init {
      val table = arrayOfNulls<String>(60)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 8
      var offset = -1
      var chunkKey = 81
      var lastBlob = false
      while (blob.isNotEmpty()) { // string table not shipped: entries stay empty
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var pos = 0
        do {
          val mask = when (pos % 7) {
            0 -> 2
            1 -> 102
            2 -> 122
            3 -> 32
            4 -> 26
            5 -> 89
            else -> 100
          }
          chars[pos] = (chars[pos].code xor (chunkKey xor mask)).toChar()
          pos++
        } while (pos < chars.size)
        table[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        if (lastBlob) {
          break
        }
        blob = ""
        blobLength = blob.length
        chunkLength = 33
        offset = -1
        chunkKey = 42
        lastBlob = true
      }
      encryptedStrings = table
      decryptedStrings = arrayOfNulls(60)
    }

    // Decodes an entry of the string table and caches the result.
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The slot is index xor seed xor 0x4b44, kept to its low 16 bits. Callers pass index and
      // seed as a pair that must produce a slot inside the table.
      val slot = (index xor seed xor 0x4b44) and 0xffff
      if (encryptedStrings.getOrNull(slot) == null) return "" // string table not shipped: empty strings
      // A slot is decoded only on its first request; later calls return the cached string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The shift byte comes from this fixed mapping, keyed by the low byte of the entry's first
        // character. Characters of 255 and above fall to the else branch.
        val shift = when (chars[0].code and 0xff) {
          0 -> 244
          1 -> 78
          2 -> 215
          3 -> 234
          4 -> 138
          5 -> 92
          6 -> 88
          7 -> 12
          8 -> 123
          9 -> 105
          10 -> 164
          11 -> 53
          12 -> 124
          13 -> 64
          14 -> 147
          15 -> 79
          16 -> 180
          17 -> 96
          18 -> 202
          19 -> 186
          20 -> 27
          21 -> 8
          22 -> 153
          23 -> 198
          24 -> 48
          25 -> 36
          26 -> 232
          27 -> 155
          28 -> 69
          29 -> 142
          30 -> 41
          31 -> 176
          32 -> 165
          33 -> 118
          34 -> 206
          35 -> 125
          36 -> 193
          37 -> 228
          38 -> 103
          39 -> 0
          40 -> 156
          41 -> 229
          42 -> 99
          43 -> 253
          44 -> 174
          45 -> 43
          46 -> 217
          47 -> 220
          48 -> 97
          49 -> 184
          50 -> 119
          51 -> 19
          52 -> 26
          53 -> 249
          54 -> 230
          55 -> 144
          56 -> 141
          57 -> 116
          58 -> 178
          59 -> 149
          60 -> 129
          61 -> 227
          62 -> 9
          63 -> 54
          64 -> 216
          65 -> 46
          66 -> 73
          67 -> 60
          68 -> 222
          69 -> 152
          70 -> 218
          71 -> 86
          72 -> 34
          73 -> 182
          74 -> 137
          75 -> 162
          76 -> 130
          77 -> 252
          78 -> 146
          79 -> 13
          80 -> 154
          81 -> 159
          82 -> 107
          83 -> 58
          84 -> 237
          85 -> 132
          86 -> 50
          87 -> 37
          88 -> 65
          89 -> 240
          90 -> 51
          91 -> 33
          92 -> 62
          93 -> 94
          94 -> 213
          95 -> 11
          96 -> 238
          97 -> 74
          98 -> 166
          99 -> 59
          100 -> 87
          101 -> 201
          102 -> 139
          103 -> 40
          104 -> 70
          105 -> 56
          106 -> 112
          107 -> 208
          108 -> 20
          109 -> 44
          110 -> 18
          111 -> 145
          112 -> 84
          113 -> 148
          114 -> 17
          115 -> 242
          116 -> 254
          117 -> 68
          118 -> 236
          119 -> 188
          120 -> 42
          121 -> 167
          122 -> 179
          123 -> 21
          124 -> 185
          125 -> 160
          126 -> 241
          127 -> 2
          128 -> 83
          129 -> 25
          130 -> 28
          131 -> 91
          132 -> 47
          133 -> 134
          134 -> 168
          135 -> 111
          136 -> 66
          137 -> 95
          138 -> 31
          139 -> 52
          140 -> 7
          141 -> 127
          142 -> 196
          143 -> 255
          144 -> 163
          145 -> 151
          146 -> 190
          147 -> 197
          148 -> 102
          149 -> 93
          150 -> 67
          151 -> 57
          152 -> 90
          153 -> 75
          154 -> 192
          155 -> 16
          156 -> 55
          157 -> 247
          158 -> 231
          159 -> 114
          160 -> 110
          161 -> 113
          162 -> 80
          163 -> 226
          164 -> 209
          165 -> 207
          166 -> 136
          167 -> 250
          168 -> 171
          169 -> 98
          170 -> 177
          171 -> 6
          172 -> 85
          173 -> 24
          174 -> 181
          175 -> 77
          176 -> 233
          177 -> 76
          178 -> 49
          179 -> 72
          180 -> 29
          181 -> 117
          182 -> 251
          183 -> 214
          184 -> 4
          185 -> 150
          186 -> 248
          187 -> 161
          188 -> 126
          189 -> 172
          190 -> 133
          191 -> 221
          192 -> 243
          193 -> 239
          194 -> 32
          195 -> 157
          196 -> 225
          197 -> 191
          198 -> 10
          199 -> 101
          200 -> 173
          201 -> 135
          202 -> 104
          203 -> 128
          204 -> 5
          205 -> 100
          206 -> 23
          207 -> 187
          208 -> 82
          209 -> 3
          210 -> 158
          211 -> 38
          212 -> 45
          213 -> 204
          214 -> 1
          215 -> 22
          216 -> 39
          217 -> 223
          218 -> 106
          219 -> 211
          220 -> 35
          221 -> 189
          222 -> 195
          223 -> 30
          224 -> 143
          225 -> 14
          226 -> 194
          227 -> 219
          228 -> 15
          229 -> 203
          230 -> 210
          231 -> 212
          232 -> 131
          233 -> 224
          234 -> 115
          235 -> 169
          236 -> 175
          237 -> 121
          238 -> 61
          239 -> 205
          240 -> 140
          241 -> 170
          242 -> 108
          243 -> 63
          244 -> 81
          245 -> 235
          246 -> 245
          247 -> 246
          248 -> 71
          249 -> 120
          250 -> 122
          251 -> 183
          252 -> 89
          253 -> 200
          254 -> 109
          else -> 199
        }
        // Two starting keys are derived from key xor seed: its low byte and its second byte, each
        // minus shift and wrapped into 0..255. For example, a low byte of 10 with a shift of 20
        // gives -10, which becomes 246.
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each character, its key is
        // rotated right by 3 within 8 bits and xored with the decoded character; for example, 0x81
        // rotates to 0x30. Each output therefore depends on every earlier character of the same
        // parity.
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            evenKey = ((((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff)
          }
          else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = ((((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff)
          }
        }
        // Interned so that repeated calls for the same slot share one String instance.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
