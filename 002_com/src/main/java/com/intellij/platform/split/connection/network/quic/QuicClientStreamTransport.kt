/*
 * Runs the client side of one QUIC connection to a single peer over a shared datagram socket,
 * using the quiche native library through JNA. The constructor registers socket listeners that
 * queue the peer's datagrams and wake the worker. It then creates the native connection and starts
 * one daemon thread that owns that connection until it is freed. Each pass of the worker waits on
 * wakeupQueue for at most quiche's timeout, then feeds queued datagrams to quiche and moves
 * myConnectionState from ConnectingState to ConnectedState, ConnectionError or ConnectionFailure.
 * It also copies readable stream data into receivedQueue, writes toSendQueue onto stream 4 and
 * sends the resulting packets to the peer. Ending the lifetime joins the thread and sets the state
 * to ConnectionError.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.property.ConnectedState
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.property.ConnectionError
import com.intellij.platform.split.connection.property.ConnectionFailure
import com.intellij.platform.split.connection.property.ObservableProperty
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
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

private val logger = Logger.getInstance(QuicClientStreamTransport::class.java)

/**
 * hostName is passed to quiche_connect and idleTimeout to the quiche config. Only datagrams whose
 * source is peer reach the connection.
 */
class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {

  // Log prefix for every message from this transport, built from a fixed text followed by the peer
  // address.
  private val name: String = run {
    val addr = peer
    "${decryptString(-1518314880 - 43845, -1518314880 - 28601, 122203186133954L.toInt())}$addr"
  }

  // The worker loop runs while ObservableProperty.isActive holds for this property. It is the only
  // writer during the connection's life; the lifetime termination handler writes last.
  private val myConnectionState: ObservableProperty = ObservableProperty()

  // Filled by the socket callback thread and drained only by the worker. The stored address is not
  // used for recv info, which always names peerSockAddr.
  private val socketReceivedDatagrams: LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>> = LinkedBlockingQueue()
  // Each element is a fresh copy of the bytes returned by one quiche_conn_stream_recv call.
  private val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  // Pending outgoing data. The worker pushes unsent remainders back onto the front, so bytes leave
  // in the order they were queued.
  private val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  // The Boolean values are never read. Any element only ends the worker's timed poll early.
  private val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

  // The non-null assertion throws at construction if the socket has no local address yet.
  private val localSockAddress: SockAddrI = localSocket.localAddress!!.quicheSockAddr
  private val peerSockAddr: SockAddrI = peer.quicheSockAddr

  // Native connection handle. After init only the worker thread uses it, and the worker's finally
  // block frees it.
  private val connection: PointerByReference


  init {
    val stringKey = 122203186133954L.toInt()
    // Logs each state transition, built from the previous and the new value.
    myConnectionState.adviseWithPrev(lifetime) { log, state ->
      logger.info(queryState(log.asNullable, state))
    }

    // Only packets from peer feed the connection. Each one also adds a wakeup so the worker
    // handles it without waiting for quiche's timer.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      logger.trace {
        "$name${decryptString(619174680 + 49602, -619174680 - 54945, 38049734510608L.toInt())}${peer.printToString()}" +
        "${decryptString(619174680 + 49603, 619305750 - 60202, 38049734510608L.toInt())}${datagramBytes.size}"
      }

      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }
    // Packets from any other address are traced and then dropped.
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      logger.trace {
        "$name${decryptString(-411428730 - 24716, -411428730 - 9942, 51333037679420L.toInt())}${address.printToString()}" +
        "${decryptString(-411428730 - 24719, -411428730 - 21446, 51333037679420L.toInt())}${datagramBytes.size}"
      }
    }

    // Pre-seeds a wakeup, so the worker's first poll returns at once and its first pass sends what
    // quiche_connect produced.
    wakeupQueue.add(true)
    // The handle must exist before the thread starts, because quicThread reads connection from its
    // first line on.
    connection = quicConnection()
    logger.trace { "$name${decryptString(-1518314880 - 43848, 1518314880 + 31654, stringKey)}" }

    // A daemon thread does not keep the JVM running. Priority 10 is Thread.MAX_PRIORITY.
    val thread = thread(
      isDaemon = true,
      name = "${decryptString(-1518314880 - 43847, 1518314880 + 50394, stringKey)}$peer",
      priority = 10
    ) {
      quicThread()
    }

    // The worker checks the lifetime only after its poll returns, so the join may wait up to one
    // quiche timeout, or one second, unless a wakeup arrives.
    lifetime.onTermination {
      logger.trace { "$name${decryptString(761778840 + 57448, -761778840 - 51709, 23288074528711L.toInt())}" }
      ThreadUtil.gracefullyJoinThread(thread)
      myConnectionState.trySetValue(ConnectionError)
    }
  }

  override fun getName(): String = name
  override fun getReceivedQueue(): BlockingDeque<ByteArray> = receivedQueue
  override fun getToSendQueue(): BlockingDeque<ByteArray> = toSendQueue
  override fun getWakeupQueue(): BlockingDeque<Boolean> = wakeupQueue
  override fun getConnected(): ObservableProperty = myConnectionState

  // Builds a QuicheConfig with the common options, the idle timeout and two supported protocol
  // names. It then calls quiche_connect with a random 16-byte connection ID and both socket
  // addresses, and returns the native handle.
  private fun quicConnection(): PointerByReference {
    val stringKey = 103988682483636L.toInt()
    val uniqueConnectionId = Random.nextBytes(16)

    val config = QuicheConfig().apply {
      setCommonSensibleOptions(idleTimeout)
      setSupportedProtocols(
        decryptString(-1065730170 + 29626, 1065730170 - 20073, stringKey),
        decryptString(-1065730170 + 29627, 1065730170 - 45817, stringKey)
      )
    }

    return Quiche.library.quiche_connect(
      hostName, uniqueConnectionId, NativeSize(uniqueConnectionId.size.toLong()),
      localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
      config.pointer
    )
  }

  private fun quicThread() {
    val stringKey = 61841035807496L.toInt()
    // Size of the native block m that backs the quiche_send_info struct, which is reused for every
    // send call.
    val outputSize: Long = 512

    val m = Memory(outputSize)
    // Failures log their own closing message
    var completedNormally = false

    try {
      // The same 64 KiB buffer holds both stream reads and outgoing packets. Stream data is copied
      // out before the send loop overwrites the buffer.
      val sendBuffer: ByteBuffer = ByteBuffer.allocate(65536)
      // One byte into which quiche_conn_stream_recv writes the stream's fin flag.
      val timeoutOverrideBuffer = ByteBuffer.allocate(1)

      logger.info("$name${decryptString(2096661254 + 7417, -2096661254 - 16297, stringKey)}")
      while (ObservableProperty.isActive(myConnectionState)) {
        logger.trace {
          "$name${decryptString(2096661254 + 7410, -2096661254 - 14931, stringKey)}" +
          "${Quiche.library.quiche_conn_timeout_as_millis(connection)}" +
          decryptString(2096661254 + 7411, -2096661254 - 27463, stringKey)
        }
        // A negative value is treated as no pending timer and replaced by one second. This way the
        // loop still rechecks the lifetime and state at least once a second.
        val timeoutLong: Long = Quiche.library.quiche_conn_timeout_as_nanos(connection)
        val receiverTimeout: Long = if (timeoutLong < 0) {
          1_000_000_000
        } else {
          timeoutLong
        }

        // The result is ignored. One element ends the wait whether it came from a datagram, a send
        // request or a requeue, and any extra elements only cause harmless extra passes.
        wakeupQueue.poll(receiverTimeout, TimeUnit.NANOSECONDS)
        // Rechecks after waiting, because the lifetime or the state may have changed while the
        // worker was blocked.
        if (lifetime.isNotAlive || !ObservableProperty.isActive(myConnectionState)) {
          logger.info(
            "$name${decryptString(2096661254 + 7412, -2096661254 - 16788, stringKey)}${myConnectionState.value}" +
            "${decryptString(2096661254 + 7413, -2096661254 - 9416, stringKey)}${lifetime.isAlive}"
          )
          break
        }

        // Drains every queued datagram before timers and stream data are handled, so quiche sees
        // all input that has arrived.
        while (true) {
          val packetToHandle = socketReceivedDatagrams.poll() ?: break
          logger.trace {
            "$name${decryptString(2096661254 + 7390, -2096661254 - 9696, stringKey)}${packetToHandle.first.printToString()}" +
            "${decryptString(2096661254 + 7391, 2096661254 + 27948, stringKey)}" +
            "${QuicheCommon.toNativeSize(packetToHandle.second.size)}"
          }
          val recvInfo = quiche_recv_info(
            peerSockAddr.quicheSockAddr, peerSockAddr.size(),
            localSockAddress.quicheSockAddr, localSockAddress.size())
          val received = Quiche.library.quiche_conn_recv(
            connection,
            ByteBuffer.wrap(packetToHandle.second),
            QuicheCommon.toNativeSize(packetToHandle.second.size),
            recvInfo).toLong()
          QuicheCommon.assertQuicheError(decryptString(2096661254 + 7392, 2096661254 + 23733, stringKey), received)
        }

        // Called on every pass, whether the wait timed out or was ended by a wakeup.
        Quiche.library.quiche_conn_on_timeout(connection)
        // Promotion happens only from ConnectingState. Any other state is left as it is.
        if (myConnectionState.value == ConnectingState) {
          val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
          logger.trace { "$name${decryptString(2096661254 + 7393, -2096661254 - 31098, stringKey)}$established" }
          if (established) {
            myConnectionState.set(ConnectedState)
          }
        }

        // A closed connection becomes ConnectionError if it was established, or ConnectionFailure
        // with a QuicTimeoutException if the handshake never finished. In any other state the loop
        // condition decides what happens next.
        if (QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))) {
          val state = myConnectionState.value
          if (state == ConnectedState) {
            myConnectionState.set(ConnectionError)
            break
          }
          if (state == ConnectingState) {
            myConnectionState.set(ConnectionFailure(
              QuicTimeoutException(decryptString(2096661254 + 7386, -2096661254 - 9589, stringKey))))
            break
          }
        }

        if (ObservableProperty.isConnected(myConnectionState)) {
          // The native iterator over readable streams must be freed, which the finally block below
          // does even if a read throws.
          val readable = Quiche.library.quiche_conn_readable(connection)
          try {
            while (true) {
              val streamId = LongByReference()
              if (!QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(readable, streamId))) {
                break
              }
              // Reads once per readable stream per pass. Data beyond 65536 bytes stays in quiche
              // until a later pass.
              val received = Quiche.library.quiche_conn_stream_recv(
                connection, streamId.value, sendBuffer,
                QuicheCommon.toNativeSize(sendBuffer.capacity()),
                timeoutOverrideBuffer).toLong()
              QuicheCommon.assertQuicheError(decryptString(2096661254 + 7387, -2096661254 - 22753, stringKey), received)
              logger.trace {
                "$name${decryptString(2096661254 + 7388, -2096661254 - 8320, stringKey)}${streamId.value} $received" +
                decryptString(2096661254 + 7389, -2096595720 - 64899, stringKey)
              }
              // Copies only the bytes read. For example, received = 1200 yields a 1200-byte array,
              // because sendBuffer is reused for the next read.
              receivedQueue.add(sendBuffer.array().copyOf(received.toInt()))
              // A zero fin flag means the stream stays open, so reading moves on to the next
              // stream.
              if (!QuicheCommon.toBoolean(timeoutOverrideBuffer.get(0))) {
                continue
              }

              // The peer finished the stream
              logger.info("$name${decryptString(2096661254 + 7398, 2096661254 + 676, stringKey)}")
              // Closes the connection at application level with error code 0 and no reason. The
              // close packet is still sent by the send loop later in this same pass.
              val closeResult = Quiche.library.quiche_conn_close(
                connection, QuicheCommon.toByte(true), 0L, Pointer.NULL, QuicheCommon.toNativeSize(0))
              // A negative result is only logged; the state still becomes ConnectionError.
              if (closeResult < 0) {
                logger.warn(
                  "${decryptString(2096661254 + 7399, 2096661254 + 23526, stringKey)}" +
                  QuicheCommon.getQuicheErrorName(closeResult)
                )
              }
              myConnectionState.set(ConnectionError)
              break
            }
          }
          finally {
            Quiche.library.quiche_stream_iter_free(readable)
          }
        }

        // Sending is allowed once the handshake is complete or while early data is possible.
        val established = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
        val inEarlyData = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))
        logger.trace {
          "$name${decryptString(2096661254 + 7400, -2096661254 - 23182, stringKey)}$established" +
          "${decryptString(2096661254 + 7401, -2096661254 - 4993, stringKey)}$inEarlyData"
        }

        if (established || inEarlyData) {
          while (true) {
            // All outgoing data goes to stream 4 with fin false, so the stream stays open across
            // writes.
            val bytes = toSendQueue.poll() ?: break
            val written = Quiche.library.quiche_conn_stream_send(
              connection, 4L, bytes,
              QuicheCommon.toNativeSize(bytes.size),
              QuicheCommon.toByte(false)).toLong()
            // Done means quiche accepted nothing. The whole array goes back to the front, and the
            // added wakeup makes the next pass retry without waiting for the timer.
            if (QuicheCommon.isQuicheErrDone(written)) {
              logger.trace { "${decryptString(2096661254 + 7394, -2096661254 - 2815, stringKey)}${bytes.size}" }
              addToSendQueue(bytes)
              break
            }
            QuicheCommon.assertQuicheError(decryptString(2096661254 + 7395, 2096661254 + 22838, stringKey), written)
            // A count above the offered length cannot be matched to the array, so it is raised as
            // an IOException. That reaches the Throwable handler and becomes ConnectionFailure.
            if (written > bytes.size) {
              throw IOException(
                "${decryptString(2096661254 + 7396, -2096661254 - 23027, stringKey)}$written" +
                "${decryptString(2096661254 + 7397, 2096661254 + 10247, stringKey)}${bytes.size}"
              )
            }
            // For a partial write, such as 10000 bytes offered and 6000 written, the 4000-byte
            // tail goes to the front. A positive count lets the loop poll that tail again at once,
            // while zero stops the loop for this pass.
            if (written < bytes.size) {
              logger.trace {
                "$name${decryptString(2096661254 + 7374, -2096661254 - 26731, stringKey)}$written" +
                "${decryptString(2096661254 + 7375, -2096661254 - 21850, stringKey)}${bytes.size}"
              }
              // Requeue the unsent tail in front
              addToSendQueue(bytes.copyOfRange(written.toInt(), bytes.size))
              if (written == 0L) {
                break
              }
            }
          }
        }

        // Flushes packets one at a time. Each quiche_conn_send fills sendBuffer with one datagram,
        // until quiche reports Done.
        while (true) {
          sendBuffer.rewind()
          logger.trace {
            "$name${decryptString(2096661254 + 7376, 2096661254 + 21607, stringKey)}${sendBuffer.capacity()}" +
            "${decryptString(2096661254 + 7377, 2096661254 + 13186, stringKey)}${sendBuffer.printToString()}"
          }
          // The struct's contents are not read back. Every packet is sent to peer.
          val sendInfo = quiche_send_info(m)
          val written = Quiche.library.quiche_conn_send(
            connection, sendBuffer,
            QuicheCommon.toNativeSize(sendBuffer.capacity()),
            sendInfo).toLong()
          logger.trace {
            "$name${decryptString(2096661254 + 7370, -2096661254 - 14257, stringKey)}$written" +
            decryptString(2096661254 + 7371, 2096661254 + 17569, stringKey)
          }
          if (QuicheCommon.isQuicheErrDone(written)) {
            break
          }
          QuicheCommon.assertQuicheError(decryptString(2096661254 + 7372, -2096661254 - 1503, stringKey), written)
          logger.trace {
            "$name${decryptString(2096661254 + 7373, -2096661254 - 12650, stringKey)}$written" +
            decryptString(2096661254 + 7382, 2096661254 + 9944, stringKey)
          }
          try {
            logger.trace {
              "$name${decryptString(2096661254 + 7383, -2096661254 - 24767, stringKey)}$written" +
              "${decryptString(2096661254 + 7384, -2096661254 - 7948, stringKey)}${localSocket.localAddress.printToString()}" +
              "${decryptString(2096661254 + 7385, 2096661254 + 8743, stringKey)}${peer.printToString()}"
            }
            // Sends a copy of exactly the written length. An IOException is only logged, so one
            // failed datagram does not end the connection.
            localSocket.send(sendBuffer.array().copyOf(written.toInt()), peer)
          }
          catch (e: IOException) {
            logger.warn("$name${decryptString(2096661254 + 7380, 2096661254 + 7400, stringKey)}${e.message}", e)
          }
        }
      }
      // Reached only when the loop exits through its condition or a break, not through an
      // exception.
      completedNormally = true
    }
    catch (e: InterruptedException) {
      logger.info("$name${decryptString(2096661254 + 7358, 2096661254 + 28406, stringKey)}")
    }
    catch (ex: Throwable) {
      logger.warn("$name${decryptString(2096661254 + 7360, -2096661254 - 26177, stringKey)}${ex.message}", ex)
      myConnectionState.set(ConnectionFailure(ex))
    }
    finally {
      // Frees the native connection on every exit path, so nothing may use connection once the
      // thread ends. m.clear then zeroes the send-info memory.
      Quiche.library.quiche_conn_free(connection)
      m.clear()
      if (!completedNormally) {
        logger.info("$name${decryptString(2096661254 + 7359, -2096661254 - 14130, stringKey)}")
      }
    }

    // The normal-completion message is logged after cleanup, so it follows the freeing of the
    // connection.
    if (completedNormally) {
      logger.info("$name${decryptString(2096661254 + 7381, 2096661254 + 5546, stringKey)}")
    }
  }

  // Pushes to the front so returned data stays ahead of later writes. It also adds a wakeup, so
  // the worker's next poll returns at once.
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  companion object {
    /**
     * Sixty slots filled by the companion init in chunk order. Slot numbers are what
     * decryptString's first two arguments select.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // Unpacks the string table from its two encoded sections
      val strings = arrayOfNulls<String>(60)
      // count is the next slot to fill, offset walks data, and chunkLength and chunkKey start with
      // values set per section.
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var offset = -1
      var chunkKey = 107
      var firstSection = true
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          // The salt cycles with period 7 over a chunk's character positions. Each character is
          // XORed with chunkKey xor salt.
          val salt = when (index % 7) {
            0 -> 26
            1 -> 30
            2 -> 30
            3 -> 90
            4 -> 69
            5 -> 116
            else -> 45
          }
          chars[index] = (chars[index].code xor (chunkKey xor salt)).toChar()
          index++
        } while (index < chars.size)
        // Chunks are stored in reading order, so the n-th chunk across both sections becomes slot
        // n.
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // The character right after a chunk gives the length of the next chunk. The section ends
        // when no characters remain.
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (!firstSection) {
          break
        }
        // Starts the second section with its own first chunk length and key. Slot numbering
        // continues from where the first section stopped.
        firstSection = false
        data = ""
        dataLength = data.length
        chunkLength = 33
        offset = -1
        chunkKey = 13
      }
      encryptedStrings = strings
      // Filled lazily by decryptString, one slot per first request.
      decryptedStrings = arrayOfNulls(60)
    }

    /**
     * Chooses a slot from the low 16 bits of slotSeed xor key xor a constant. It decodes that slot
     * on first use and returns the cached, interned result on later calls.
     */
    private fun decryptString(slotSeed: Int, keySeed: Int, key: Int): String {
      val slot = (slotSeed xor key xor 0x54fc) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The shift is looked up from the low byte of the slot's first character.
        val shift = when (chars[0].code and 0xff) {
          0 -> 56
          1 -> 69
          2 -> 70
          3 -> 179
          4 -> 100
          5 -> 246
          6 -> 190
          7 -> 223
          8 -> 217
          9 -> 132
          10 -> 92
          11 -> 38
          12 -> 245
          13 -> 160
          14 -> 184
          15 -> 174
          16 -> 82
          17 -> 120
          18 -> 229
          19 -> 8
          20 -> 253
          21 -> 159
          22 -> 178
          23 -> 7
          24 -> 13
          25 -> 224
          26 -> 90
          27 -> 139
          28 -> 29
          29 -> 158
          30 -> 192
          31 -> 181
          32 -> 230
          33 -> 171
          34 -> 238
          35 -> 137
          36 -> 200
          37 -> 117
          38 -> 99
          39 -> 225
          40 -> 33
          41 -> 67
          42 -> 203
          43 -> 251
          44 -> 163
          45 -> 236
          46 -> 255
          47 -> 71
          48 -> 9
          49 -> 30
          50 -> 44
          51 -> 73
          52 -> 72
          53 -> 226
          54 -> 15
          55 -> 214
          56 -> 206
          57 -> 103
          58 -> 252
          59 -> 34
          60 -> 212
          61 -> 150
          62 -> 128
          63 -> 146
          64 -> 182
          65 -> 155
          66 -> 95
          67 -> 161
          68 -> 201
          69 -> 180
          70 -> 129
          71 -> 218
          72 -> 221
          73 -> 1
          74 -> 183
          75 -> 112
          76 -> 144
          77 -> 102
          78 -> 199
          79 -> 119
          80 -> 45
          81 -> 125
          82 -> 76
          83 -> 83
          84 -> 240
          85 -> 202
          86 -> 219
          87 -> 65
          88 -> 166
          89 -> 54
          90 -> 122
          91 -> 40
          92 -> 172
          93 -> 107
          94 -> 205
          95 -> 24
          96 -> 113
          97 -> 5
          98 -> 115
          99 -> 123
          100 -> 16
          101 -> 106
          102 -> 204
          103 -> 53
          104 -> 154
          105 -> 86
          106 -> 66
          107 -> 247
          108 -> 59
          109 -> 248
          110 -> 237
          111 -> 110
          112 -> 51
          113 -> 79
          114 -> 18
          115 -> 254
          116 -> 28
          117 -> 249
          118 -> 168
          119 -> 211
          120 -> 188
          121 -> 46
          122 -> 37
          123 -> 101
          124 -> 126
          125 -> 58
          126 -> 216
          127 -> 0
          128 -> 164
          129 -> 114
          130 -> 197
          131 -> 91
          132 -> 145
          133 -> 88
          134 -> 62
          135 -> 55
          136 -> 41
          137 -> 138
          138 -> 136
          139 -> 12
          140 -> 242
          141 -> 142
          142 -> 20
          143 -> 81
          144 -> 121
          145 -> 193
          146 -> 116
          147 -> 61
          148 -> 233
          149 -> 133
          150 -> 232
          151 -> 43
          152 -> 124
          153 -> 165
          154 -> 185
          155 -> 186
          156 -> 169
          157 -> 49
          158 -> 175
          159 -> 21
          160 -> 47
          161 -> 27
          162 -> 220
          163 -> 250
          164 -> 104
          165 -> 131
          166 -> 127
          167 -> 98
          168 -> 196
          169 -> 244
          170 -> 153
          171 -> 234
          172 -> 22
          173 -> 11
          174 -> 198
          175 -> 6
          176 -> 75
          177 -> 35
          178 -> 50
          179 -> 140
          180 -> 222
          181 -> 80
          182 -> 31
          183 -> 118
          184 -> 2
          185 -> 74
          186 -> 170
          187 -> 89
          188 -> 173
          189 -> 97
          190 -> 156
          191 -> 215
          192 -> 63
          193 -> 135
          194 -> 4
          195 -> 189
          196 -> 157
          197 -> 68
          198 -> 210
          199 -> 108
          200 -> 134
          201 -> 64
          202 -> 194
          203 -> 191
          204 -> 207
          205 -> 60
          206 -> 84
          207 -> 87
          208 -> 130
          209 -> 143
          210 -> 148
          211 -> 96
          212 -> 17
          213 -> 57
          214 -> 10
          215 -> 77
          216 -> 151
          217 -> 208
          218 -> 26
          219 -> 239
          220 -> 36
          221 -> 25
          222 -> 187
          223 -> 111
          224 -> 147
          225 -> 149
          226 -> 176
          227 -> 162
          228 -> 93
          229 -> 109
          230 -> 3
          231 -> 167
          232 -> 195
          233 -> 42
          234 -> 141
          235 -> 19
          236 -> 177
          237 -> 228
          238 -> 14
          239 -> 243
          240 -> 78
          241 -> 231
          242 -> 105
          243 -> 209
          244 -> 213
          245 -> 227
          246 -> 48
          247 -> 85
          248 -> 94
          249 -> 39
          250 -> 235
          251 -> 152
          252 -> 32
          253 -> 23
          254 -> 241
          else -> 52
        }
        // Derives two 8-bit starting keys from the low and second bytes of keySeed xor key, each
        // reduced by shift and wrapped into 0..255. For example, a byte of 10 with shift 20 gives
        // -10 + 256 = 246.
        val mixedKey = keySeed xor key
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Characters at even positions use evenKey and those at odd positions use oddKey. After
        // each character its key is rotated right by 3 within 8 bits and XORed with the decoded
        // character, so each key depends on all earlier characters at that parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The interned result is cached, so later calls for the same slot skip decoding.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
