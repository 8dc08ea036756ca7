/*
 * Runs one QUIC client connection to a single peer over a shared datagram socket, driving the
 * quiche library through JNA on its own thread. Socket callbacks queue the peer's datagrams and
 * signal wakeupQueue. The thread then waits on that queue for at most quiche's timer, feeds the
 * datagrams to quiche, and moves the connection state along. It copies readable stream data into
 * receivedQueue, writes toSendQueue data onto stream 4, and flushes quiche's outgoing packets back
 * to the peer. The native connection belongs to that thread and is freed when it exits; lifetime
 * termination joins the thread and then marks the transport disconnected.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.channel.ConnectedState
import com.intellij.platform.split.connection.channel.ConnectingState
import com.intellij.platform.split.connection.channel.DisconnectedState
import com.intellij.platform.split.connection.channel.ErrorState
import com.intellij.platform.split.connection.channel.LockedProperty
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
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Callers talk to this transport only through its queues and the connected property. Data placed
 * in toSendQueue goes out only when the thread next wakes, either on a wakeupQueue signal or when
 * quiche's timer expires.
 */
internal class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration
) : QuicStreamTransport() {
  /**
   * Prefix for every log line of this transport; it ends with the peer address.
   */
  override val name: String = decryptString(35342628, -35327167, 21131203766085L.toInt()) + peer
  /**
   * Logged on every change in init. The QUIC thread moves it through connecting, connected,
   * disconnected or error, and lifetime termination sets it to disconnected.
   */
  private val myConnectionState: LockedProperty = LockedProperty()

  override val connected: LockedProperty
    get() = myConnectionState

  /**
   * Hands datagrams from the socket callback thread to the QUIC thread. The address part is always
   * the peer, because only the peer-specific callback fills this queue.
   */
  private val socketReceivedDatagrams: LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>> = LinkedBlockingQueue()

  /**
   * Each element is a copy of one quiche_conn_stream_recv result, so boundaries follow quiche's
   * reads and not the sender's writes.
   */
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque<ByteArray>()

  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque<ByteArray>()

  /**
   * The Boolean values carry no meaning; any element ends the thread's wait. Each pass removes at
   * most one element, so extra signals only cause extra passes.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque<Boolean>()

  /**
   * Native socket addresses handed to quiche for receive info and connection setup; both are built
   * once in init.
   */
  private val localSockAddress: SockAddrI
  private val peerSockAddr: SockAddrI

  /**
   * Native quiche connection handle. The QUIC thread frees it in its finally block, so nothing may
   * use it after that thread ends.
   */
  private val connection: PointerByReference

  init {
    val stringKey = 21131203766085L.toInt()
    // The socket must already be bound; a null local address throws here, before any thread is
    // started.
    val localAddress = localSocket.localAddress!!
    localSockAddress = getQuicheSockAddr(localAddress)
    peerSockAddr = getQuicheSockAddr(peer)
    myConnectionState.adviseWithPrev(lifetime) { previous, current ->
      logger.info(describeStateChange(previous.asNullable, current))
    }

    // Only datagrams from the peer are queued. The wakeup makes the thread process them at once
    // instead of waiting out quiche's timer.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      val packetKey = 48021472519913L.toInt()
      logger.trace {
        name + decryptString(556796091, 556809217, packetKey) + peer.printToString() +
        decryptString(556796090, -556815538, packetKey) + datagramBytes.size
      }
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }

    // Datagrams from any other address are only traced and then dropped.
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      val packetKey = 79124641387774L.toInt()
      logger.trace {
        name + decryptString(1541094048, -1541101119, packetKey) + address.printToString() +
        decryptString(1541094061, -1541105319, packetKey) + datagramBytes.size
      }
    }

    // The first pass must not block, so that the send loop can flush the client's first handshake
    // packet right after quiche_connect.
    wakeupQueue.add(true)
    // The connection is created after both socket subscriptions exist. Peer datagrams that arrive
    // before the thread starts stay queued until its first pass.
    connection = quicConnection()

    logger.trace { name + decryptString(35342631, 35339654, stringKey) }

    val quicThread = thread(start = true,
                            isDaemon = true,
                            name = decryptString(35342630, 35346034, stringKey) + peer, priority = Thread.MAX_PRIORITY) {
      quicThread()
    }
    // The loop checks the lifetime only after its wait returns, so joining may last until the next
    // signal or quiche timeout. The disconnected state is set after the join.
    lifetime.onTermination {
      val terminationKey = 91346058885412L.toInt()
      logger.trace { this@QuicClientStreamTransport.name + decryptString(-694446213, 694422500, terminationKey) }
      ThreadUtil.gracefullyJoinThread(quicThread)
      myConnectionState.update(DisconnectedState)
    }
  }

  /**
   * Uses a random 16-byte source connection ID and a config with the idle timeout and two
   * supported application protocols. quiche_connect returns the handle that quicThread later
   * frees.
   */
  private fun quicConnection(): PointerByReference {
    val stringKey = 133875522113107L.toInt()
    val scid = Random.nextBytes(16)

    val config = QuicheConfig()
    config.setCommonSensibleOptions(idleTimeout);
    config.setSupportedProtocols(decryptString(-1391517633, -1391502521, stringKey),
                                 decryptString(-1391517634, 1391494933, stringKey))

    val connection = Quiche.INSTANCE.library.quiche_connect(
      hostName, scid, NativeSize(scid.size.toLong()),
      localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
      config.pointer
    )
    return connection
  }

  private fun quicThread() {
    val stringKey = 111561579697275L.toInt()
    // Native memory backing the quiche_send_info of every send call; it is cleared in finally.
    val streamBuf = Memory(512)
    // the regular end of the loop and the exception paths log different messages
    var stoppedNormally = false
    try {

      // 64 KiB buffer used both for stream reads and for outgoing packets. Each use copies its
      // bytes out before the buffer is reused.
      val outBuffer = ByteBuffer.allocate(65536)
      // quiche writes the stream's fin flag into this single byte on every stream read.
      val dummyRead = ByteBuffer.allocate(1)

      logger.info(name + decryptString(195803668, 195819037, stringKey))
      loop@ while (LockedProperty.isActive(myConnectionState)) {
        logger.trace {
          val quicheTimeoutMillis = Quiche.INSTANCE.library.quiche_conn_timeout_as_millis(this.connection)
          name + decryptString(195803667, -195817139, stringKey) + quicheTimeoutMillis +
          decryptString(195803666, -195814778, stringKey)
        }

        // A negative timeout, such as an all-ones unsigned value read as a signed Long (-1),
        // becomes 1_000_000_000 ns. That way the poll neither returns at once nor waits without
        // bound.
        val quicheTimeoutNanos = Quiche.INSTANCE.library.quiche_conn_timeout_as_nanos(this.connection).let {
          if (it < 0) 1_000_000_000L else it
        }

        // Ends on a signal or when the timer expires; the polled value is ignored.
        wakeupQueue.poll(quicheTimeoutNanos, TimeUnit.NANOSECONDS)
        // Checked again after the wait, because termination or a state change may have happened
        // while blocked.
        if (lifetime.isNotAlive || !LockedProperty.isActive(myConnectionState)) {
          logger.info(name + decryptString(195803665, -195801214, stringKey) + myConnectionState.value +
                      decryptString(195803664, 195817180, stringKey) + lifetime.isAlive)
          break
        }

        // Process all incoming UDP packets
        for ((addressFrom, bytes) in generateSequence { socketReceivedDatagrams.poll() }) {
          logger.trace {
            name + decryptString(195803663, 195804289, stringKey) + addressFrom.printToString() +
            decryptString(195803662, -195810333, stringKey) + QuicheCommon.toNativeSize(bytes.size)
          }
          // The receive info always names the peer as source and the local socket as destination,
          // whatever addressFrom holds.
          val readInfo = quiche_recv_info(peerSockAddr.quicheSockAddr, peerSockAddr.size(), localSockAddress.quicheSockAddr, localSockAddress.size())
          val lenReceived = Quiche.INSTANCE.library.quiche_conn_recv(
            this.connection, ByteBuffer.wrap(bytes), QuicheCommon.toNativeSize(bytes.size), readInfo).toLong()
          // A negative result throws. The Throwable handler then puts the connection into
          // ErrorState.
          QuicheCommon.assertQuicheError(decryptString(195803661, 195798800, stringKey), lenReceived)
        }

        // Runs on every pass, whether the wait ended by signal or by timeout.
        Quiche.INSTANCE.library.quiche_conn_on_timeout(this.connection)

        if (myConnectionState.value == ConnectingState) {
          val established = QuicheCommon.toBoolean(Quiche.INSTANCE.library.quiche_conn_is_established(this.connection))
          logger.trace { name + decryptString(195803660, 195805558, stringKey) + established }
          if (established) {
            myConnectionState.set(ConnectedState)
          }
        }

        // A closed connection ends the loop from the connected state as a normal disconnect. From
        // the connecting state it becomes an ErrorState carrying QuicTimeoutException. In any
        // other state the pass goes on.
        if (QuicheCommon.toBoolean(Quiche.INSTANCE.library.quiche_conn_is_closed(this.connection))) {
          val state = myConnectionState.value
          if (state == ConnectedState) {
            myConnectionState.set(DisconnectedState)
            break
          }
          if (state == ConnectingState) {
            myConnectionState.set(ErrorState(QuicTimeoutException(decryptString(195803659, -195790299, stringKey))))
            break
          }
        }

        if (LockedProperty.isConnected(myConnectionState)) {
          // The readable-stream iterator is native memory, so the finally block frees it even when
          // a read throws.
          val readable = Quiche.INSTANCE.library.quiche_conn_readable(this.connection)
          try {
            while (true) {
              val streamId = LongByReference()
              if (!QuicheCommon.toBoolean(Quiche.INSTANCE.library.quiche_stream_iter_next(readable, streamId))) {
                break
              }
              // Reads at most one buffer's worth (65536 bytes) from each readable stream per pass.
              val lengthRead = Quiche.INSTANCE.library.quiche_conn_stream_recv(
                this.connection, streamId.value,
                outBuffer, QuicheCommon.toNativeSize(outBuffer.capacity()),
                dummyRead).toLong()
              QuicheCommon.assertQuicheError(decryptString(195803658, 195812574, stringKey), lengthRead)
              logger.trace {
                name + decryptString(195803657, -195802698, stringKey) + streamId.value + " " + lengthRead +
                decryptString(195803656, -195800962, stringKey)
              }
              // output the received content
              receivedQueue.add(outBuffer.array().copyOf(lengthRead.toInt()))
              // A nonzero fin byte means the peer finished the stream. The client then closes the
              // connection as an application close with error code 0 and no reason. The send loop
              // below still runs in this pass and flushes the close packet; the loop condition
              // ends the thread afterwards.
              if (!QuicheCommon.toBoolean(dummyRead.get(0))) {
                continue
              }
              logger.info(name + decryptString(195803655, -195820482, stringKey))
              val closeResult = Quiche.INSTANCE.library.quiche_conn_close(
                this.connection, QuicheCommon.toByte(true), 0L, Pointer.NULL, QuicheCommon.toNativeSize(0))
              // A failed close is only logged; the state still becomes disconnected.
              if (closeResult < 0) {
                logger.warn(decryptString(195803654, 195821510, stringKey) + QuicheCommon.getQuicheErrorName(closeResult))
              }
              myConnectionState.set(DisconnectedState)
              break
            }
          }
          finally {
            Quiche.INSTANCE.library.quiche_stream_iter_free(readable)
          }
        }

        val established = QuicheCommon.toBoolean(Quiche.INSTANCE.library.quiche_conn_is_established(this.connection))
        val inEarlyData = QuicheCommon.toBoolean(Quiche.INSTANCE.library.quiche_conn_is_in_early_data(this.connection))
        logger.trace {
          name + decryptString(195803653, 195816414, stringKey) + established +
          decryptString(195803652, 195813795, stringKey) + inEarlyData
        }

        // Early data lets queued bytes go out before the handshake completes.
        if (established || inEarlyData) {
          while (true) {
            val data = toSendQueue.poll() ?: break
            // All outgoing data goes to stream ID 4, a client-initiated bidirectional stream under
            // QUIC's numbering, and never sets fin.
            val streamSent = Quiche.INSTANCE.library.quiche_conn_stream_send(
              this.connection, 4L,
              data, QuicheCommon.toNativeSize(data.size),
              QuicheCommon.toByte(false)).toLong()
            // Done means quiche has no room now. The chunk goes back to the front and the rest of
            // the queue waits for a later pass.
            if (QuicheCommon.isQuicheErrDone(streamSent)) {
              logger.trace { decryptString(195803651, -195818363, stringKey) + data.size }
              addToSendQueue(data)
              break
            }
            QuicheCommon.assertQuicheError(decryptString(195803650, 195802953, stringKey), streamSent)
            // quiche reporting more bytes than were given is treated as fatal.
            if (streamSent > data.size) {
              throw IOException(decryptString(195803649, -195800559, stringKey) + streamSent +
                                decryptString(195803648, -195809051, stringKey) + data.size)
            }
            // For example, 1000 bytes with 600 accepted puts the last 400 bytes back at the front.
            // A result of 0 stops the loop so the same chunk is not retried endlessly in this
            // pass.
            if (streamSent < data.size) {
              logger.trace {
                name + decryptString(195803711, -195812542, stringKey) + streamSent +
                decryptString(195803710, -195792388, stringKey) + data.size
              }
              // the unsent rest goes back to the front of the queue
              addToSendQueue(data.copyOfRange(streamSent.toInt(), data.size))
              if (streamSent == 0L) {
                break
              }
            }
          }
        }

        // Keeps asking quiche for packets until it reports done. That is the only normal way out
        // of this loop, and it goes straight to the next wait.
        while (true) {
          outBuffer.rewind()
          logger.trace {
            name + decryptString(195803709, 195816576, stringKey) + outBuffer.capacity() +
            decryptString(195803708, -195803298, stringKey) + outBuffer.printToString()
          }

          // quiche_conn_send will fill outBuffer with QUIC-encoded data which can be sent over the UDP socket.
          val sendInfo = quiche_send_info(streamBuf)
          // sendInfo is filled by quiche, but every packet is still sent to peer.
          val sizeQuiche = Quiche.INSTANCE.library.quiche_conn_send(
            this.connection, outBuffer, QuicheCommon.toNativeSize(outBuffer.capacity()), sendInfo).toLong()
          logger.trace {
            name + decryptString(195803707, 195814754, stringKey) + sizeQuiche +
            decryptString(195803706, -195804875, stringKey)
          }
          if (QuicheCommon.isQuicheErrDone(sizeQuiche)) {
            continue@loop
          }
          QuicheCommon.assertQuicheError(decryptString(195803705, 195796226, stringKey), sizeQuiche)
          logger.trace {
            name + decryptString(195803704, -195816001, stringKey) + sizeQuiche +
            decryptString(195803703, 195817263, stringKey)
          }
          try {
            logger.trace {
              name + decryptString(195803702, -195803887, stringKey) + sizeQuiche +
              decryptString(195803701, -195818975, stringKey) + localSocket.localAddress.printToString() +
              decryptString(195803700, -195811213, stringKey) + peer.printToString()
            }
            // Sends exactly the sizeQuiche bytes quiche wrote into the start of the buffer.
            localSocket.send(outBuffer.array().copyOf(sizeQuiche.toInt()), peer)
          }
          catch (e: IOException) {
            logger.warn(name + decryptString(195803697, -195795379, stringKey) + e.message, e)
          }
        }
      }
      // Reached only when the loop ends by its condition or by a break.
      stoppedNormally = true
    }
    catch (e: InterruptedException) {
      logger.info(name + decryptString(195803695, -195789962, stringKey))
    }
    catch (e: Throwable) {
      logger.warn(name + decryptString(195803693, -195793121, stringKey) + e.message, e)
      myConnectionState.set(ErrorState(e))
    }
    finally {
      // Runs on every exit path, so the native connection is freed exactly once, by this thread.
      Quiche.INSTANCE.library.quiche_conn_free(connection)
      streamBuf.clear()

      logger.info(name + if (stoppedNormally) decryptString(195803696, 195800337, stringKey)
                         else decryptString(195803694, 195791020, stringKey))
    }
  }

  /**
   * Front insertion keeps partly sent or refused data ahead of newer data, so stream order is
   * kept. The signal makes the next wait return at once.
   */
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  /**
   * Holds the text for log messages and thread names in encoded form; each string is decoded on
   * first use and then cached.
   */
  private companion object {
    // per-position masks applied while unpacking the string blobs
    private val CHUNK_MASKS = intArrayOf(65, 3, 67, 111, 107, 73, 41)

    // start value of the per-string decryption keys, chosen by the first character
    private val KEY_SHIFTS = intArrayOf(
      252, 119, 6, 43, 216, 14, 59, 15, 155, 138, 74, 83, 97, 88, 44, 183,
      16, 100, 18, 208, 1, 167, 80, 209, 10, 35, 84, 242, 112, 228, 41, 245,
      204, 4, 136, 211, 52, 147, 165, 57, 244, 255, 202, 161, 226, 214, 195, 238,
      50, 125, 3, 162, 185, 246, 82, 77, 19, 150, 40, 140, 45, 239, 46, 85,
      243, 56, 250, 0, 220, 111, 179, 146, 78, 247, 224, 63, 51, 26, 25, 66,
      120, 233, 237, 234, 200, 187, 34, 133, 197, 81, 180, 190, 115, 172, 141, 240,
      144, 71, 205, 213, 178, 37, 58, 62, 93, 95, 47, 53, 76, 65, 189, 75,
      106, 105, 11, 236, 139, 186, 110, 137, 151, 13, 196, 175, 99, 193, 118, 73,
      91, 153, 109, 87, 68, 64, 28, 126, 102, 122, 249, 231, 212, 101, 36, 55,
      149, 103, 156, 48, 113, 135, 229, 171, 98, 170, 39, 221, 61, 225, 121, 107,
      182, 169, 157, 192, 60, 218, 251, 129, 174, 127, 9, 163, 12, 173, 116, 32,
      29, 124, 23, 31, 22, 181, 223, 191, 194, 219, 188, 70, 92, 8, 17, 217,
      199, 143, 130, 241, 154, 38, 254, 67, 215, 5, 114, 27, 7, 166, 159, 132,
      89, 164, 206, 232, 94, 201, 203, 90, 33, 230, 72, 177, 79, 2, 145, 198,
      128, 148, 207, 176, 134, 131, 96, 160, 158, 42, 104, 108, 168, 210, 248, 142,
      184, 49, 24, 69, 20, 227, 30, 86, 152, 54, 253, 222, 21, 123, 235, 117
    )

    /**
     * Both arrays have 60 slots, so every index decryptString computes must lie in 0..59.
     */
    private val encryptedStrings = arrayOfNulls<String>(60)
    private val decryptedStrings = arrayOfNulls<String>(60)

    /**
     * The second call stores its strings after the first's, starting at the index the first call
     * returns.
     */
    init {
      val count = unpackStrings("", 8, 68, 0)
      unpackStrings("", 33, 72, count)
    }

    /** Splits a length-prefixed blob into chunks, unmasks each and stores it from [startIndex] on. */
    private fun unpackStrings(blob: String, firstLength: Int, blobKey: Int, startIndex: Int): Int {
      var index = startIndex
      var length = firstLength
      var position = 0
      while (true) {
        // The first chunk's length is firstLength; every later chunk is preceded by one char whose
        // code is its length.
        val chars = blob.substring(position, position + length).toCharArray()
        var j = 0
        do {
          // Each char is XORed with blobKey and with a mask that repeats every 7 positions.
          chars[j] = (chars[j].code xor (blobKey xor CHUNK_MASKS[j % 7])).toChar()
          j++
        } while (j < chars.size)
        encryptedStrings[index++] = String(chars).intern()
        position += length
        // Returns the index after the last stored string, which is the next free slot.
        if (position >= blob.length) {
          return index
        }
        length = blob[position].code
        position++
      }
    }

    /** Decrypts the string selected by [id] and [key] once and caches it. */
    private fun decryptString(id: Int, salt: Int, key: Int): String {
      // Only the low 16 bits of id, key and the constant XORed together pick the slot, so the same
      // id and key always map to the same cached string.
      val index = (id xor key xor -0x519c) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low 8 bits of the first encoded char pick the starting shift from KEY_SHIFTS.
        val shift = KEY_SHIFTS[chars[0].code and 0xff]
        val mixed = salt xor key
        // The even and odd keys come from the low and second bytes of salt xor key, minus the
        // shift and wrapped into 0..255. For example, a byte of 10 with a shift of 20 gives -10,
        // which becomes 246.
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
            // Each key is rotated right by 3 within 8 bits and XORed with the char just decoded,
            // so every char depends on the earlier chars of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Cached, so later calls with the same slot return this string without decoding again.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
