/*
 * Runs the client side of a QUIC connection through the quiche native library over a shared
 * datagram socket, exposing it as a byte-stream transport. The constructor registers socket
 * listeners, creates the connection and starts one worker thread; every later use of the native
 * connection happens on that thread. Socket callbacks and callers talk to the worker only through
 * blocking queues: incoming datagrams and outgoing chunks are enqueued, and any entry in the
 * wakeup queue cuts the worker's wait short. Each loop pass feeds datagrams to quiche, advances
 * the connection state, drains readable streams into the received queue, writes queued data to one
 * stream and flushes outgoing packets.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicheCommon.assertQuicheError
import com.intellij.platform.split.connection.network.quic.QuicheCommon.getQuicheErrorName
import com.intellij.platform.split.connection.network.quic.QuicheCommon.isQuicheErrDone
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toBoolean
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toByte
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toNativeSize
import com.intellij.platform.split.connection.property.Active
import com.intellij.platform.split.connection.property.Cancelled
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.property.FailedConnectionState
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

/**
 * Construction starts network activity at once, and the lifetime's termination stops the worker
 * and frees the native connection.
 */
class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String, //to ssl check
  private val idleTimeout: Duration,
) : QuicStreamTransport() {
  /**
   * Prefix for every log line of this instance, built from a fixed text plus the peer address.
   */
  private val name: String = decryptString(-1849254789, 1849260045, 50579384124237L.toInt()) + peer

  /**
   * Native quiche connection handle; it is created in init before the worker starts and is freed
   * in the worker's finally block.
   */
  private val connection: PointerByReference

  /**
   * Goes from connecting to Active, then to Cancelled or a failed state; the worker loop runs only
   * while ObservableProperty.isInProgress holds for it.
   */
  private val myConnectionState = ObservableProperty()

  /**
   * Filled by the socket callback thread and drained only by the worker, so quiche never sees
   * calls from two threads.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
  private val receivedQueue = LinkedBlockingDeque<ByteArray>()
  private val toSendQueue = LinkedBlockingDeque<ByteArray>()
  /**
   * Its values carry no meaning; each element only ends one timed poll in the worker, so extra
   * entries just cause extra loop passes.
   */
  private val wakeupQueue = LinkedBlockingDeque<Boolean>()

  /**
   * The socket must already have a local address, or the !! throws during construction.
   */
  private val localSockAddress: SockAddrI = localSocket.localAddress!!.quicheSockAddr
  private val peerSockAddr: SockAddrI = peer.quicheSockAddr

  init {
    val seed = 50579384124237L.toInt()
    // Logs each transition together with the previous value.
    myConnectionState.adviseWithPrev(lifetime) { old, new ->
      logger.info(describeStateChange(old.asNullable, new))
    }

    // Only datagrams from the peer reach the connection; each is queued and the worker is woken to
    // process it without waiting for its timeout.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      val callbackSeed = 108883325664680L.toInt()
      if (logger.isTraceEnabled)
        logger.trace(name + decryptString(-1609735507, -1609752839, callbackSeed) + peer.printToString() +
                     decryptString(-1609735508, -1609748562, callbackSeed) + datagramBytes.size)
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }

    // Datagrams from other addresses are traced and then dropped.
    localSocket.adviseOnRemainingPackets(lifetime) { address, datagramBytes ->
      val callbackSeed = 140439976610107L.toInt()
      if (logger.isTraceEnabled) logger.trace(name + decryptString(1158993458, 1158972734, callbackSeed) + address.printToString() +
                                              decryptString(1158993471, 1158978365, callbackSeed) + datagramBytes.size)
    }
    // Pre-seeding a wakeup makes the worker's first poll return at once, so the first pass sends
    // the handshake packets without a timer delay.
    wakeupQueue.add(true)

    // Must run before the thread starts, because quicThread reads connection right away.
    connection = quicConnection()
    if (logger.isTraceEnabled) logger.trace(name + decryptString(-1849254792, -1849259919, seed))

    val workerThread = thread(
      isDaemon = true,
      name = decryptString(-1849254791, -1849238964, seed) + peer, priority = 10,
    ) { quicThread() }

    // The worker sees the ended lifetime only after its current poll returns, so the join can wait
    // up to one listen timeout; the state is set to Cancelled only after the join.
    lifetime.onTermination {
      val callbackSeed = 7020276553420L.toInt()
      if (logger.isTraceEnabled) logger.trace(name + decryptString(1994967492, 1994951790, callbackSeed))
      ThreadUtil.gracefullyJoinThread(workerThread)
      myConnectionState.changeSignal(Cancelled)
    }
  }

  override fun getName(): String {
    return name
  }

  override fun getReceivedQueue(): BlockingDeque<ByteArray> {
    return receivedQueue
  }

  override fun getToSendQueue(): BlockingDeque<ByteArray> {
    return toSendQueue
  }

  override fun getWakeupQueue(): BlockingDeque<Boolean> {
    return wakeupQueue
  }

  override fun getConnected(): ObservableProperty {
    return myConnectionState
  }

  /**
   * Builds the config, then asks quiche for a client connection whose local and peer addresses
   * come from the socket and the constructor's peer.
   */
  private fun quicConnection(): PointerByReference {
    val seed = 59232350821283L.toInt()
    // 16 random bytes serve as the source connection id.
    val scid = Random.nextBytes(16)
    val config: QuicheConfig = QuicheConfig().apply {
      setCommonSensibleOptions(idleTimeout)
      setSupportedProtocols(decryptString(-456850280, -456825116, seed), decryptString(-456850279, 456823610, seed))
    }

    return Quiche.library.quiche_connect(
      hostName, scid, NativeSize(scid.size.toLong()),
      localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
      peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
      config.pointer,
    )
  }

  /**
   * One pass per wakeup or timer expiry; the order is receive, fire timers, update state, read
   * streams, write stream data, send packets, because each step depends on what the one before
   * changed in the connection.
   */
  private fun quicThread() {
    val seed = 68805614326694L.toInt()
    // Native buffer backing send_info on every send call; it lives for the whole loop and is
    // cleared in finally.
    val sockAddr = Memory(512)
    // a regular exit of the loop is logged differently from an interrupted or failed one
    var stoppedNormally = false
    try {
      // Shared by stream reads and packet writes; each result is copied out with copyOf before the
      // buffer is reused.
      val bufToWrite = ByteBuffer.allocate(65536)
      // Receives the single-byte fin flag from stream reads.
      val buf = ByteBuffer.allocate(1)
      logger.info(name + decryptString(-238252898, 238237458, seed))

      mainLoop@ while (ObservableProperty.isInProgress(myConnectionState)) {
        if (logger.isTraceEnabled)
          logger.trace(name + decryptString(-238252903, -238247519, seed) + Quiche.library.quiche_conn_timeout_as_millis(connection) +
                       decryptString(-238252904, -238225452, seed))

        // A negative timeout is replaced by one second, 1000*1000*1000 ns, so the loop still wakes
        // up periodically.
        val listenTimeout: Long = Quiche.library.quiche_conn_timeout_as_nanos(connection).let { if (it < 0) 1000L * 1000L * 1000L else it }
        wakeupQueue.poll(listenTimeout, TimeUnit.NANOSECONDS)

        // Checked after waking because the lifetime or another thread may have changed the state
        // during the wait.
        if (lifetime.isNotAlive || !ObservableProperty.isInProgress(myConnectionState)) {
          logger.info(name + decryptString(-238252901, 238243681, seed) + myConnectionState.value +
                      decryptString(-238252902, -238224486, seed) + lifetime.isAlive)
          break@mainLoop
        }

        //process datagrams
        var p: Pair<InetSocketAddress, ByteArray>?
        do {
          // Drains every datagram queued so far before going further, so one wakeup handles a
          // whole burst.
          p = socketReceivedDatagrams.poll()
          if (p != null) {
            if (logger.isTraceEnabled)
              logger.trace(name + decryptString(-238252923, 238230222, seed) + p.first.printToString() +
                           decryptString(-238252924, -238255575, seed) + p.second.size.toNativeSize())
            // Always built from peerSockAddr, since only the peer-specific listener enqueues
            // datagrams.
            val recv_info = quiche_recv_info(
              peerSockAddr.quicheSockAddr, peerSockAddr.size(),
              localSockAddress.quicheSockAddr, localSockAddress.size()
            )
            val done = Quiche.library.quiche_conn_recv(
              connection,
              ByteBuffer.wrap(p.second),
              p.second.size.toNativeSize(),
              recv_info
            ).toLong()

            assertQuicheError(decryptString(-238252921, -238235798, seed), done)
          }
        } while (p != null)

        // Called on every pass, not only when the timer fired.
        Quiche.library.quiche_conn_on_timeout(connection)

        // The Active transition happens only here, on the first pass after quiche reports the
        // handshake done.
        if (myConnectionState.value == ConnectingState) {
          val isEstablished = toBoolean(Quiche.library.quiche_conn_is_established(connection))
          if (logger.isTraceEnabled) logger.trace(name + decryptString(-238252922, -238253075, seed) + isEstablished)
          if (isEstablished) myConnectionState.set(Active)
        }

        // A close is reported as Cancelled once Active, but as a timeout failure while still
        // connecting, meaning the handshake never finished.
        val isClosed = toBoolean(Quiche.library.quiche_conn_is_closed(connection))
        if (isClosed) {
          val state = myConnectionState.value
          if (state == Active) {
            myConnectionState.set(Cancelled)
            break@mainLoop
          }
          if (state == ConnectingState) {
            myConnectionState.set(FailedConnectionState(QuicTimeoutException(decryptString(-238252927, -238230675, seed))))
            break@mainLoop
          }
        }

        if (ObservableProperty.isActive(myConnectionState)) {
          // Process all readable streams.
          val readable_iter = Quiche.library.quiche_conn_readable(connection)
          try {
            while (true) {
              val stream_id = LongByReference()
              val isNext = toBoolean(Quiche.library.quiche_stream_iter_next(readable_iter, stream_id))
              if (!isNext) break
              // Reads at most 65536 bytes from the stream into bufToWrite and sets the fin byte in
              // buf.
              val recv_len: Long = Quiche.library.quiche_conn_stream_recv(connection, stream_id.value, bufToWrite, bufToWrite.capacity().toNativeSize(), buf).toLong()
              assertQuicheError(decryptString(-238252928, -238236765, seed), recv_len)
              if (logger.isTraceEnabled)
                logger.trace(name + decryptString(-238252925, 238255393, seed) + stream_id.value + " " + recv_len +
                             decryptString(-238252926, 238231393, seed))
              // A copy of exactly recv_len bytes, e.g. a 1200-byte read gives a 1200-byte array,
              // so later reuse of bufToWrite does not change queued data.
              receivedQueue.add(bufToWrite.array().copyOf(recv_len.toInt()))
              // When the peer finishes its stream, the connection is closed with application error
              // 0 and no reason; the rest of this pass still runs, so the send loop below flushes
              // the close packet before the loop condition ends the worker.
              if (toBoolean(buf.get(0))) {
                logger.info(name + decryptString(-238252915, -238242368, seed))
                val closeResult = Quiche.library.quiche_conn_close(connection, true.toByte(), 0L, Pointer.NULL, 0.toNativeSize())
                if (closeResult < 0) logger.warn(decryptString(-238252916, 238229470, seed) + getQuicheErrorName(closeResult))
                myConnectionState.set(Cancelled)
                break
              }
            }
          }
          finally {
            Quiche.library.quiche_stream_iter_free(readable_iter)
          }
        }

        // Queried again because the passes above may have changed it.
        val isEstablished = toBoolean(Quiche.library.quiche_conn_is_established(connection))
        val isInEarlyData = toBoolean(Quiche.library.quiche_conn_is_in_early_data(connection))
        if (logger.isTraceEnabled)
          logger.trace(name + decryptString(-238252913, 238240417, seed) + isEstablished +
                       decryptString(-238252914, -238250924, seed) + isInEarlyData)

        //send stream data
        if (isEstablished || isInEarlyData) {
          while (true) {
            val bytes = toSendQueue.poll() ?: break
            // All outgoing data goes to stream 4, a client-initiated bidirectional stream under
            // QUIC's numbering, and the stream is never finished.
            val done = Quiche.library.quiche_conn_stream_send(connection, /* stream_id */ 4L, bytes, bytes.size.toNativeSize(), /* fin */ false.toByte()).toLong()
            // When quiche cannot take any data now, the whole chunk goes back to the queue head
            // and writing stops until a later pass.
            if (done.isQuicheErrDone) {
              if (logger.isTraceEnabled) logger.trace(decryptString(-238252919, -238251767, seed) + bytes.size)
              addToSendQueue(bytes)
              break
            }
            assertQuicheError(decryptString(-238252920, 238250947, seed), done)
            // quiche accepting more than it was given is treated as fatal; the outer Throwable
            // handler marks the connection failed.
            if (done > bytes.size) {
              throw IOException(decryptString(-238252917, 238231731, seed) + done + decryptString(-238252918, 238234931, seed) + bytes.size)
            }
            // Partial write: the rest goes back to the head, so order holds. E.g. 600 of 1000
            // bytes taken puts a 400-byte remainder first, and the next poll retries it at once.
            if (done < bytes.size) {
              if (logger.isTraceEnabled)
                logger.trace(name + decryptString(-238252875, 238229625, seed) + done +
                             decryptString(-238252876, 238223455, seed) + bytes.size)
              //store remainig bytes
              addToSendQueue(bytes.copyOfRange(done.toInt(), bytes.size))
              // Stops on zero progress so the same bytes aren't retried in a tight loop.
              if (done == 0L) break
            }
          }
        }

        //send datagrams
        while (true) {
          // The buffer's position is reset before each packet is written into it.
          bufToWrite.rewind()
          if (logger.isTraceEnabled)
            logger.trace(name + decryptString(-238252873, 238237786, seed) + bufToWrite.capacity() +
                         decryptString(-238252874, -238252431, seed) + bufToWrite.printToString())
          // Wraps the native sockAddr memory, so no new native buffer is made for each packet.
          val send_info = quiche_send_info(sockAddr)
          val written = Quiche.library.quiche_conn_send(connection, bufToWrite, bufToWrite.capacity().toNativeSize(), send_info).toLong()
          if (logger.isTraceEnabled)
            logger.trace(name + decryptString(-238252879, -238227495, seed) + written + decryptString(-238252880, 238239401, seed))
          // Nothing left to send ends this pass and returns to the wait at the top of the main
          // loop.
          if (written.isQuicheErrDone) continue@mainLoop
          assertQuicheError(decryptString(-238252877, 238243250, seed), written)
          if (logger.isTraceEnabled)
            logger.trace(name + decryptString(-238252878, 238234619, seed) + written + decryptString(-238252867, -238233464, seed))
          try {
            if (logger.isTraceEnabled)
              logger.trace(name + decryptString(-238252868, 238237268, seed) + written +
                           decryptString(-238252865, 238251019, seed) + localSocket.localAddress.printToString() +
                           decryptString(-238252866, 238237720, seed) + peer.printToString())
            // Only the written bytes are sent, e.g. written 1350 sends a 1350-byte datagram,
            // always to the constructor's peer.
            val sock: ByteArray = bufToWrite.array().copyOf(written.toInt())
            localSocket.send(sock, peer)
          }
          catch (e: IOException) {
            logger.warn(name + decryptString(-238252869, 238224935, seed) + e.message, e)
            myConnectionState.set(FailedConnectionState(e))
            // The return skips stoppedNormally, so the finally block logs an abnormal stop and
            // still frees the connection.
            return
          }
        }
      }
      // Reached only when the loop condition fails or a break leaves the loop.
      stoppedNormally = true
    }
    catch (ie: InterruptedException) {
      logger.info(name + decryptString(-238252891, -238233306, seed))
    }
    catch (err: Throwable) {
      logger.warn(name + decryptString(-238252889, 238228570, seed) + err.message, err)
      myConnectionState.set(FailedConnectionState(err))
    }
    finally {
      // Runs on every exit path, including exceptions, so the handle is freed exactly once, on the
      // worker thread.
      Quiche.library.quiche_conn_free(connection)
      sockAddr.clear()
      if (stoppedNormally) logger.info(name + decryptString(-238252870, 238230361, seed))
      else logger.info(name + decryptString(-238252892, 238231430, seed))
    }
  }

  /**
   * addFirst puts unsent bytes ahead of newer data, and the wakeup makes the next poll return at
   * once to retry them.
   */
  private fun addToSendQueue(arr: ByteArray) {
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  /**
   * Holds a fixed table of 60 encoded strings and a cache of decoded ones; each decryptString call
   * maps its arguments to one table slot.
   */
  private companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the two length-prefixed string segments into the encrypted string table.
    init {
      val strings = arrayOfNulls<String>(60)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var length = 8
      var position = -1
      var charKey = 21
      var lastSegment = false
      while (true) {
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // The XOR mask for each character depends on its position modulo 7 and on the segment's
          // charKey.
          val mask = when (i % 7) {
            0 -> 46
            1 -> 61
            2 -> 58
            3 -> 56
            4 -> 91
            5 -> 115
            else -> 75
          }
          chars[i] = (chars[i].code xor (charKey xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += length
        if (position < packedLength) {
          length = packed[position].code
          continue
        }
        if (lastSegment) break
        packed = ""
        packedLength = packed.length
        length = '!'.code
        position = -1
        charKey = 59
        lastSegment = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(60)
    }

    // Strings are kept encrypted and decoded lazily on first use.
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The slot is the low 16 bits of index, seed and a constant XOR'ed together; callers must
      // pass values that map into 0..59, the table size.
      val slot = (index xor seed xor 0xffffdf33.toInt()) and 0xffff
      // A slot is decoded only once; later calls return the cached interned string.
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first character's low byte picks a shift from this table, which lowers both starting
      // keys.
      val shift = when (chars[0].code and 0xff) {
        0 -> 118; 1 -> 135; 2 -> 32; 3 -> 31; 4 -> 18; 5 -> 9; 6 -> 126; 7 -> 203
        8 -> 65; 9 -> 217; 10 -> 229; 11 -> 81; 12 -> 22; 13 -> 67; 14 -> 252; 15 -> 85
        16 -> 168; 17 -> 89; 18 -> 162; 19 -> 156; 20 -> 231; 21 -> 49; 22 -> 213; 23 -> 171
        24 -> 3; 25 -> 37; 26 -> 197; 27 -> 38; 28 -> 120; 29 -> 238; 30 -> 45; 31 -> 144
        32 -> 218; 33 -> 254; 34 -> 186; 35 -> 234; 36 -> 101; 37 -> 43; 38 -> 97; 39 -> 39
        40 -> 158; 41 -> 95; 42 -> 251; 43 -> 190; 44 -> 155; 45 -> 107; 46 -> 159; 47 -> 129
        48 -> 242; 49 -> 212; 50 -> 255; 51 -> 25; 52 -> 51; 53 -> 180; 54 -> 140; 55 -> 58
        56 -> 121; 57 -> 14; 58 -> 6; 59 -> 177; 60 -> 215; 61 -> 184; 62 -> 62; 63 -> 240
        64 -> 134; 65 -> 92; 66 -> 170; 67 -> 147; 68 -> 188; 69 -> 23; 70 -> 191; 71 -> 194
        72 -> 44; 73 -> 20; 74 -> 74; 75 -> 146; 76 -> 130; 77 -> 208; 78 -> 105; 79 -> 17
        80 -> 7; 81 -> 198; 82 -> 181; 83 -> 75; 84 -> 124; 85 -> 106; 86 -> 116; 87 -> 152
        88 -> 233; 89 -> 235; 90 -> 160; 91 -> 21; 92 -> 142; 93 -> 56; 94 -> 193; 95 -> 205
        96 -> 98; 97 -> 206; 98 -> 63; 99 -> 192; 100 -> 245; 101 -> 127; 102 -> 70; 103 -> 12
        104 -> 119; 105 -> 111; 106 -> 72; 107 -> 248; 108 -> 114; 109 -> 131; 110 -> 154; 111 -> 220
        112 -> 228; 113 -> 128; 114 -> 88; 115 -> 182; 116 -> 59; 117 -> 93; 118 -> 117; 119 -> 73
        120 -> 139; 121 -> 77; 122 -> 214; 123 -> 161; 124 -> 187; 125 -> 19; 126 -> 24; 127 -> 173
        128 -> 50; 129 -> 47; 130 -> 55; 131 -> 195; 132 -> 80; 133 -> 149; 134 -> 2; 135 -> 236
        136 -> 207; 137 -> 202; 138 -> 87; 139 -> 115; 140 -> 57; 141 -> 136; 142 -> 225; 143 -> 199
        144 -> 60; 145 -> 150; 146 -> 164; 147 -> 249; 148 -> 209; 149 -> 71; 150 -> 36; 151 -> 210
        152 -> 174; 153 -> 100; 154 -> 227; 155 -> 151; 156 -> 69; 157 -> 201; 158 -> 169; 159 -> 167
        160 -> 5; 161 -> 137; 162 -> 226; 163 -> 200; 164 -> 109; 165 -> 94; 166 -> 40; 167 -> 33
        168 -> 16; 169 -> 179; 170 -> 222; 171 -> 244; 172 -> 230; 173 -> 46; 174 -> 4; 175 -> 113
        176 -> 78; 177 -> 138; 178 -> 132; 179 -> 157; 180 -> 42; 181 -> 224; 182 -> 211; 183 -> 34
        184 -> 122; 185 -> 29; 186 -> 246; 187 -> 0; 188 -> 204; 189 -> 30; 190 -> 104; 191 -> 15
        192 -> 112; 193 -> 53; 194 -> 165; 195 -> 76; 196 -> 83; 197 -> 216; 198 -> 48; 199 -> 239
        200 -> 10; 201 -> 8; 202 -> 133; 203 -> 108; 204 -> 96; 205 -> 219; 206 -> 176; 207 -> 221
        208 -> 196; 209 -> 11; 210 -> 66; 211 -> 148; 212 -> 99; 213 -> 84; 214 -> 1; 215 -> 102
        216 -> 175; 217 -> 253; 218 -> 91; 219 -> 178; 220 -> 103; 221 -> 125; 222 -> 153; 223 -> 28
        224 -> 143; 225 -> 123; 226 -> 241; 227 -> 26; 228 -> 35; 229 -> 141; 230 -> 64; 231 -> 232
        232 -> 68; 233 -> 189; 234 -> 237; 235 -> 163; 236 -> 250; 237 -> 223; 238 -> 41; 239 -> 110
        240 -> 61; 241 -> 86; 242 -> 27; 243 -> 52; 244 -> 243; 245 -> 172; 246 -> 166; 247 -> 90
        248 -> 54; 249 -> 185; 250 -> 247; 251 -> 13; 252 -> 183; 253 -> 145; 254 -> 82
        else -> 79
      }
      // The low byte of key xor seed seeds even positions and the next byte seeds odd ones; a
      // negative result wraps into 0..255, e.g. low byte 16 with shift 40 gives -24, then 232.
      val mixedKey = key xor seed
      var evenKey = (mixedKey and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // After decoding a character, its parity's key is rotated right by three bits within one
      // byte and XOR'ed with the decoded code, so every character depends on the ones before it at
      // the same parity.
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
      val decrypted = String(chars).intern()
      // The cached string is the interned instance, so repeat calls return the same object.
      decryptedStrings[slot] = decrypted
      return decrypted
    }
  }
}
