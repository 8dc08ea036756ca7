/*
 * Runs a client QUIC connection over a shared datagram socket on a dedicated worker thread, moving
 * byte arrays between in-memory queues and a native quiche connection. Socket callbacks queue the
 * peer's datagrams and post a token to the wakeup deque. The worker waits on that deque no longer
 * than the connection timer, then feeds datagrams to quiche, fires timers and updates the
 * published state. It then drains readable streams into the received queue, writes queued output
 * to stream 4 and flushes outgoing packets to the socket. Ending the lifetime joins the worker and
 * marks the connection closed. Log text and labels come from an encoded string table in the
 * companion, decoded on first use.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.property.ClosedState
import com.intellij.platform.split.connection.property.CompletedState
import com.intellij.platform.split.connection.property.ConnectionHelper
import com.intellij.platform.split.connection.property.EmptyState
import com.intellij.platform.split.connection.property.ErrorState
import com.intellij.platform.split.connection.property.SynchronizedProperty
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

private val logger: Logger = Logger.getInstance(QuicClientStreamTransport::class.java)

/**
 * Client side of a stream transport to one peer; construction opens the quiche connection and
 * starts the worker, so every queue and callback below must be set up first.
 */
internal class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {

  // Starts empty, becomes completed once the handshake succeeds, and ends as closed or error; the
  // worker loop runs only while it reports active.
  private val myConnectionState = SynchronizedProperty<ConnectionHelper>()

  // Datagrams received from [peer] through the socket, processed by the quic thread.
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()

  /**
   * Used to trigger reads of input data from [peer] and transmission of the output data to [peer].
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

  // The `!!` makes construction fail if the socket has no bound local address.
  private val localSockAddress: SockAddrI = localSocket.localAddress!!.quicheSockAddr

  private val peerSockAddr: SockAddrI = peer.quicheSockAddr

  // Native handle created in init and freed only by the worker's finally block, so it must not be
  // used after the worker ends.
  private val connection: PointerByReference

  // Label prefix followed by the peer address, used at the start of most log lines and in the
  // thread name.
  override val name: String = "${decryptString(-504817640, -504822366, 101507761870597L.toInt())}$peer"

  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()

  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()

  override val connected: SynchronizedProperty<ConnectionHelper>
    get() = myConnectionState

  init {
    val seed = 101507761870597L.toInt()

    // Logs every state transition; the previous value is nullable because the first notification
    // has nothing before it.
    myConnectionState.adviseWithPrev(lifetime) { previous, current ->
      logger.info(stateChangeMessage(previous.asNullable, current))
    }

    // Only datagrams whose source is exactly the peer reach the worker; each one is queued and
    // then a token wakes the worker.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes: ByteArray ->
      val datagramSeed = 53918771656470L.toInt()
      // The tracing guard keeps string decoding and formatting off the socket callback when
      // tracing is off.
      if (logger.isTraceEnabled) {
        logger.trace("$name${decryptString(247773240, 247775363, datagramSeed)}${peer.printToString()}${decryptString(247773241, 247791258, datagramSeed)}${datagramBytes.size}")
      }
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }

    // Datagrams from any other address are only trace-logged and otherwise dropped.
    localSocket.adviseOnRemainingPackets(lifetime) { from: InetSocketAddress, datagramBytes: ByteArray ->
      val remainingSeed = 12383831974672L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace("$name${decryptString(-1441240014, -1441248626, remainingSeed)}${from.printToString()}${decryptString(-1441240001, -1441256804, remainingSeed)}${datagramBytes.size}")
      }
    }

    // A token is queued before the worker starts, so its first poll returns at once and the first
    // flush sends the initial handshake packet.
    wakeupQueue.add(true)  // initial connect

    // Must be assigned before the thread starts, because the worker reads `connection` from its
    // first iteration.
    connection = quicConnection()

    if (logger.isTraceEnabled) {
      logger.trace("$name${decryptString(-504817637, -504820550, seed)}")
    }

    // A daemon thread at the highest priority (10), so it never blocks process exit.
    val workerThread = thread(
      isDaemon = true,
      name = "${decryptString(-504817638, 504815446, seed)}$peer",
      priority = 10,
    ) {
      quicThread()
    }

    // On termination the worker is joined first, then the state is set to closed. The worker sees
    // the ended lifetime only after its current wait returns.
    lifetime.onTermination {
      val terminationSeed = 5362559775372L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace("$name${decryptString(1854406063, -1854398839, terminationSeed)}")
      }
      ThreadUtil.gracefullyJoinThread(workerThread)
      myConnectionState.trySetValue(ClosedState)
    }
  }

  // Builds the connection with a random 16-byte source connection id and a config carrying the
  // idle timeout and two application protocols. It returns quiche's connection handle.
  private fun quicConnection(): PointerByReference {
    val seed = 131567749933141L.toInt()
    val scid = Random.nextBytes(16)

    val conf = QuicheConfig()
    conf.setCommonSensibleOptions(idleTimeout)
    conf.setSupportedProtocols(decryptString(-16767163, 16756716, seed), decryptString(-16767164, -16769101, seed))

    return Quiche.library.quiche_connect(
      hostName,
      scid,
      NativeSize(scid.size.toLong()),
      localSockAddress.quicheSockAddr,
      localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr,
      peerSockAddr.nativeSize,
      conf.pointer
    )
  }

  @Suppress("DuplicatedCode")
  private fun quicThread() {
    val seed = 122101563572467L.toInt()
    // 512 bytes of native memory reused as the send-info output of every `quiche_conn_send` call;
    // `completed` records whether the loop ended normally.
    val sendInfo = Memory(512L)
    var completed = false

    try {
      // One 64 KiB buffer serves both stream reads and outgoing packets. Each result is copied out
      // before the buffer is reused, so one use cannot corrupt the other.
      val outBuf = ByteBuffer.allocate(65536)

      // Receives the one-byte fin flag written by each stream read.
      val streamReadInfo = ByteBuffer.allocate(1)

      logger.info("$name${decryptString(61689824, 61684077, seed)}")

      while (SynchronizedProperty.isActive(myConnectionState)) {
        if (logger.isTraceEnabled) {
          logger.trace("$name${decryptString(61689831, -61672372, seed)}${Quiche.library.quiche_conn_timeout_as_millis(connection)}${decryptString(61689830, -61675128, seed)}")
        }
        // quiche reports its next timer; for example, 25_000_000 waits at most 25 ms, and -1 waits
        // the full second.
        val timeoutNanos = Quiche.library.quiche_conn_timeout_as_nanos(connection)
        // a negative timeout means there is no pending timer, wait one second then
        val waitNanos = if (timeoutNanos < 0) 1_000_000_000L else timeoutNanos

        // Returns early on any token but consumes only one, so each extra queued token causes one
        // more pass of the loop.
        wakeupQueue.poll(waitNanos, TimeUnit.NANOSECONDS)

        // The state and lifetime are checked again after the wait, because either may have changed
        // while the thread was blocked.
        if (lifetime.isNotAlive || !SynchronizedProperty.isActive(myConnectionState)) {
          logger.info("$name${decryptString(61689829, -61677166, seed)}${myConnectionState.value}${decryptString(61689828, 61697626, seed)}${lifetime.isAlive}")
          break
        }

        // Drains every datagram queued so far before any timers or output are handled.
        while (true) {
          val nextDatagram = socketReceivedDatagrams.poll() ?: break

          if (logger.isTraceEnabled) {
            logger.trace("$name${decryptString(61689851, -61681743, seed)}${nextDatagram.first.printToString()}${decryptString(61689850, -61670606, seed)}${QuicheCommon.toNativeSize(nextDatagram.second.size)}")
          }

          // The peer is given as the source and the local socket as the destination of the
          // received datagram.
          val recvInfo = quiche_recv_info(
            peerSockAddr.quicheSockAddr,
            peerSockAddr.size(),
            localSockAddress.quicheSockAddr,
            localSockAddress.size(),
          )
          val readBytes = Quiche.library.quiche_conn_recv(
            connection,
            ByteBuffer.wrap(nextDatagram.second),
            QuicheCommon.toNativeSize(nextDatagram.second.size),
            recvInfo
          ).toLong()

          QuicheCommon.assertQuicheError(decryptString(61689849, 61681114, seed), readBytes)
        }

        // Called on every pass, including passes woken early by a token rather than by the timer.
        Quiche.library.quiche_conn_on_timeout(connection)

        // Handshake still pending: the state is promoted to completed as soon as quiche reports
        // the connection established.
        if (myConnectionState.value == EmptyState) {
          val isEstablished = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))

          if (logger.isTraceEnabled) {
            logger.trace("$name${decryptString(61689848, 61683143, seed)}$isEstablished")
          }

          if (isEstablished) {
            myConnectionState.set(CompletedState)
          }
        }

        // A connection quiche has closed ends the loop: after a handshake it becomes closed, and
        // before one it becomes an error wrapping a timeout exception. Any other state continues
        // the pass.
        if (QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_closed(connection))) {
          when (myConnectionState.value) {
            CompletedState -> {
              myConnectionState.set(ClosedState)
              break
            }
            EmptyState -> {
              myConnectionState.set(ErrorState(QuicTimeoutException(decryptString(61689855, -61700941, seed))))
              break
            }
            else -> {
            }
          }
        }

        // Reads every stream that has data, each read filling at most the 65536-byte buffer.
        if (SynchronizedProperty.isConnected(myConnectionState)) {
          val streamIterHandler = Quiche.library.quiche_conn_readable(connection)

          try {
            while (true) {
              val sid = LongByReference()

              if (!QuicheCommon.toBoolean(Quiche.library.quiche_stream_iter_next(streamIterHandler, sid))) {
                break
              }

              val read = Quiche.library.quiche_conn_stream_recv(
                connection,
                sid.value,
                outBuf,
                QuicheCommon.toNativeSize(outBuf.capacity()),
                streamReadInfo,
              ).toLong()

              QuicheCommon.assertQuicheError(decryptString(61689854, -61689156, seed), read)

              if (logger.isTraceEnabled) {
                logger.trace("$name${decryptString(61689853, 61692077, seed)}${sid.value} $read${decryptString(61689852, -61673687, seed)}")
              }

              // Copies only the bytes read; for example, a 1200-byte read yields a 1200-byte array
              // while the shared buffer is reused.
              receivedQueue.add(outBuf.array().copyOf(read.toInt()))

              // A fin on any stream closes the whole connection with error code 0 and no reason.
              val finish = QuicheCommon.toBoolean(streamReadInfo[0])

              if (finish) {
                logger.info("$name${decryptString(61689843, -61698813, seed)}")

                val shutdownStatus = Quiche.library.quiche_conn_close(
                  connection,
                  QuicheCommon.toByte(true),
                  0L,
                  Pointer.NULL,
                  QuicheCommon.toNativeSize(0)
                )

                // A negative close status is only logged; the state still becomes closed.
                if (shutdownStatus < 0) {
                  val errorName = QuicheCommon.getQuicheErrorName(shutdownStatus)
                  logger.warn("${decryptString(61689842, -61676013, seed)}$errorName")
                }

                myConnectionState.set(ClosedState)
                break
              }
            }
          }
          finally {
            // The stream iterator is freed even if a read check throws.
            Quiche.library.quiche_stream_iter_free(streamIterHandler)
          }
        }

        // Output is written once the connection is established or is in early data.
        val isEstablished = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_established(connection))
        val isInEarlyData = QuicheCommon.toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))

        if (logger.isTraceEnabled) {
          logger.trace("$name${decryptString(61689841, -61685570, seed)}$isEstablished${decryptString(61689840, 61672807, seed)}$isInEarlyData")
        }

        if (isEstablished || isInEarlyData) {
          while (true) {
            // Takes buffers from the front, so data pushed back by `addToSendQueue` is retried
            // before newer buffers.
            val sendBuf = toSendQueue.poll() ?: break

            // All output goes to stream 4 with fin false, so the client never ends this stream.
            val writtenStreamBytesOr = Quiche.library.quiche_conn_stream_send(
              connection,
              4L, // client bidirectional stream id
              sendBuf,
              QuicheCommon.toNativeSize(sendBuf.size),
              QuicheCommon.toByte(false),
            ).toLong()

            // quiche took nothing, so the whole buffer returns to the front and writing stops
            // until the next wakeup.
            if (QuicheCommon.isQuicheErrDone(writtenStreamBytesOr)) {
              if (logger.isTraceEnabled) {
                logger.trace("${decryptString(61689847, 61685336, seed)}${sendBuf.size}")
              }

              // the stream cannot take data now, retry on the next wakeup
              addToSendQueue(sendBuf)
              break
            }

            QuicheCommon.assertQuicheError(decryptString(61689846, -61699883, seed), writtenStreamBytesOr)

            // More bytes written than offered is an inconsistency and aborts the worker with an
            // IOException.
            if (writtenStreamBytesOr > sendBuf.size) {
              throw IOException("${decryptString(61689845, 61692650, seed)}$writtenStreamBytesOr${decryptString(61689844, 61701750, seed)}${sendBuf.size}")
            }
            else if (writtenStreamBytesOr < sendBuf.size) {
              if (logger.isTraceEnabled) {
                logger.trace("$name${decryptString(61689803, -61686691, seed)}$writtenStreamBytesOr${decryptString(61689802, 61682210, seed)}${sendBuf.size}")
              }

              val remaining = sendBuf.copyOfRange(writtenStreamBytesOr.toInt(), sendBuf.size)

              addToSendQueue(remaining)

              if (writtenStreamBytesOr == 0L) {
                break
              }
            }
          }
        }

        // Each call writes one packet into the start of the rewound buffer; the loop repeats until
        // quiche reports nothing more to send.
        while (true) {
          outBuf.rewind()

          if (logger.isTraceEnabled) {
            logger.trace("$name${decryptString(61689801, -61695900, seed)}${outBuf.capacity()}${decryptString(61689800, -61677684, seed)}${outBuf.printToString()}")
          }

          val traceReadStreamWriteResult = Quiche.library.quiche_conn_send(
            connection,
            outBuf,
            QuicheCommon.toNativeSize(outBuf.capacity()),
            quiche_send_info(sendInfo)
          ).toLong()

          if (logger.isTraceEnabled) {
            logger.trace("$name${decryptString(61689807, -61700084, seed)}$traceReadStreamWriteResult${decryptString(61689806, 61673376, seed)}")
          }

          if (QuicheCommon.isQuicheErrDone(traceReadStreamWriteResult)) {
            break
          }

          QuicheCommon.assertQuicheError(decryptString(61689805, 61698005, seed), traceReadStreamWriteResult)

          if (logger.isTraceEnabled) {
            logger.trace("$name${decryptString(61689804, 61693548, seed)}$traceReadStreamWriteResult${decryptString(61689795, 61700524, seed)}")
          }

          try {
            if (logger.isTraceEnabled) {
              logger.trace("$name${decryptString(61689794, 61685381, seed)}$traceReadStreamWriteResult${decryptString(61689793, 61680085, seed)}${localSocket.localAddress.printToString()}${decryptString(61689792, 61698565, seed)}${peer.printToString()}")
            }

            // Copies exactly the packet length and sends it to the peer given at construction.
            val outData = outBuf.array().copyOf(traceReadStreamWriteResult.toInt())
            localSocket.send(outData, peer)
          }
          catch (e: IOException) {
            // A failed send is logged and the packet dropped; flushing continues with the next
            // packet.
            logger.warn("$name${decryptString(61689797, -61680635, seed)}${e.message}", e)
          }
        }
      }

      // Reached only when the loop exits normally, not by an exception.
      completed = true
    }
    catch (_: InterruptedException) {
      logger.info("$name${decryptString(61689819, 61701019, seed)}")
    }
    catch (t: Throwable) {
      logger.warn("$name${decryptString(61689817, -61686139, seed)}${t.message}", t)
      myConnectionState.set(ErrorState(t))
    }
    finally {
      // Runs on every exit path; after this the handle is invalid.
      Quiche.library.quiche_conn_free(connection)

      // Zeroes the send-info memory before it is released.
      sendInfo.clear()

      if (!completed) {
        logger.info("$name${decryptString(61689818, 61699651, seed)}")
      }
    }

    if (completed) {
      logger.info("$name${decryptString(61689796, -61673323, seed)}")
    }
  }

  // Re-inserts at the front so leftover bytes keep their order ahead of later data, and posts a
  // token so the worker passes again.
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  private companion object {
    // Per-position masks applied to the packed string table on class initialization.
    private val PART_MASKS = intArrayOf(120, 98, 104, 36, 104, 72, 69)

    // Substitution table deriving the starting keys of a string from its first character.
    private val KEY_SUBSTITUTION = intArrayOf(
      244, 68, 113, 83, 164, 29, 50, 87, 103, 117,
      85, 97, 39, 255, 105, 49, 128, 80, 11, 195,
      71, 130, 137, 47, 211, 201, 207, 234, 14, 152,
      231, 13, 69, 196, 136, 89, 241, 56, 186, 214,
      151, 138, 64, 43, 181, 45, 115, 67, 160, 185,
      116, 247, 77, 178, 28, 126, 62, 225, 182, 107,
      95, 7, 149, 172, 159, 227, 157, 99, 155, 114,
      110, 51, 179, 44, 254, 65, 213, 141, 17, 153,
      161, 148, 84, 223, 251, 27, 170, 37, 238, 253,
      106, 144, 180, 129, 237, 166, 204, 245, 21, 230,
      23, 216, 122, 38, 235, 132, 202, 72, 175, 145,
      104, 19, 177, 40, 4, 86, 101, 5, 203, 32,
      206, 215, 242, 93, 66, 221, 143, 184, 81, 35,
      197, 199, 34, 209, 90, 224, 142, 174, 25, 3,
      140, 232, 60, 246, 118, 192, 24, 63, 229, 59,
      228, 150, 205, 78, 31, 127, 163, 135, 121, 208,
      250, 134, 22, 248, 42, 226, 61, 249, 193, 48,
      26, 194, 79, 171, 73, 15, 57, 92, 187, 76,
      10, 54, 210, 147, 165, 98, 91, 189, 111, 88,
      158, 188, 169, 167, 191, 55, 2, 156, 82, 162,
      9, 102, 12, 240, 112, 20, 70, 30, 173, 218,
      16, 239, 75, 0, 94, 36, 46, 6, 200, 176,
      33, 100, 233, 219, 120, 124, 18, 222, 168, 52,
      8, 139, 146, 183, 198, 190, 53, 119, 123, 236,
      243, 220, 58, 1, 212, 74, 133, 108, 109, 154,
      125, 131, 96, 252, 41, 217,
    )

    /**
     * Up to 60 unpacked entries built once in the companion initializer, indexed by slot.
     */
    private val encryptedStrings: Array<String?>

    /**
     * Lazily filled cache, one decoded string per slot of `encryptedStrings`.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Walks the two sources as a series of parts. Each part is unmasked and stored in the next of
     * the 60 slots, and the character after it gives the next part's length.
     */
    init {
      val strings = arrayOfNulls<String>(60)
      var count = 0
      var source = ""
      var sourceLength = source.length
      var partLength = 8
      var position = -1
      var key = 75
      var readingSecondSource = false

      // Each part is prefixed by its length; the second source continues the same table.
      while (true) {
        position++
        val chars = source.substring(position, position + partLength).toCharArray()
        var index = 0
        do {
          // Each character is xored with the current key combined with the mask for its position
          // modulo 7.
          chars[index] = (chars[index].code xor (key xor PART_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()

        position += partLength
        if (position < sourceLength) {
          // The character after a part is read as the length of the next part.
          partLength = source[position].code
        }
        else if (readingSecondSource) {
          break
        }
        else {
          source = ""
          sourceLength = source.length
          partLength = 33
          position = -1
          readingSecondSource = true
        }
        // Parts from the first source use key 75, parts from the second use 74.
        key = if (readingSecondSource) 74 else 75
      }

      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(60)
    }

    /**
     * Maps the index and seed to a slot, decodes that slot once and caches it; later calls with
     * the same slot return the cached string.
     */
    fun decryptString(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are kept, so the result must fall inside the 60-entry table.
      val slot = (index xor seed xor 0xffff8f18.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first encoded character selects, through the substitution table, a shift subtracted
        // from both starting keys.
        val shift = KEY_SUBSTITUTION[chars[0].code and 0xff]
        val mixed = key xor seed
        // A negative difference wraps into 0..255; for example, a low byte of 10 with shift 30
        // gives -20 + 256 = 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key starts from bits 8..15 of key xor seed.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits and is then mixed with the decoded
            // character. For example, 9 rotates to 33 before that xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The cache write is unsynchronized, so concurrent first calls may each decode the same
        // slot before one result is kept.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
