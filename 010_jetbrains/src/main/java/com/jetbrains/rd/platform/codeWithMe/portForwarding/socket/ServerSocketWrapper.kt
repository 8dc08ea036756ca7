/*
 * Accepts TCP clients on a local server socket and tunnels each one's bytes both ways through an
 * RdConnection model object attached to rdPort. start() binds a listening socket according to the
 * port's address and strategy, records a LISTENING state on rdPort, and starts an accept thread.
 * Each accepted socket is handed to monitorOneConnection, which ties a nested lifetime, a
 * single-thread scheduler and an RdConnection together, turns incoming model events into writes
 * and half-closes on the client socket, and starts a reader thread once the peer signals ready.
 * changeListeningSocket swaps _serverSocket and _trafficThread; ending the outer lifetime closes
 * whichever server socket is current, which stops its accept loop. Text for logs, counters,
 * registry keys and thread names comes from a keyed, cached string table in the companion.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.PortStrategy
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.codeWithMe.model.SocketState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.readable
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.setScheduler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toRdSocketAddress
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.toSocketAddress
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import io.opentelemetry.api.metrics.LongCounter
import io.opentelemetry.api.metrics.Meter
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Listens on a local server socket for [rdPort] and forwards the traffic of every accepted
 * client socket through an [RdConnection].
 */
class ServerSocketWrapper(private val lifetime: Lifetime,
                          val rdPort: RdForwardedPort,
                          uniqueId: String) {

  // Short id appended to the names of the traffic counters
  private val name = uniqueId.take(7)

  /**
   * One meter per wrapper, taken from the shared telemetry manager; both counters below are built
   * from it once, at construction.
   */
  private val meter: Meter = TelemetryManager.getMeter(RDCT)
  /**
   * Counts bytes read from client sockets and fired toward the destination; the name suffix gives
   * each wrapper its own instruments.
   */
  private val sentBytesCounter: LongCounter = meter.counterBuilder(decryptString(2126348610 - 29348, -2126348610 - -478, 66909126866836L.toInt()) + name)
    .setUnit(decryptString(2126348610 - 29353, -2126348610 - -11552, 66909126866836L.toInt())).build()
  /**
   * Counts bytes that arrive through toServerSocket and are written to a client socket; the count
   * is added before the write, so a failed write is still counted.
   */
  private val receivedBytesCounter: LongCounter = meter.counterBuilder(decryptString(2126348610 - 29354, 2126348610 - 11043, 66909126866836L.toInt()) + name)
    .setUnit(decryptString(2126348610 - 29351, 2126348610 - 14627, 66909126866836L.toInt())).build()

  /**
   * Null until start or changeListeningSocket assigns it; other code reads it through the
   * serverSocket getter, which throws while it is null.
   */
  private var _serverSocket: ServerSocket? = null
  /**
   * Set together with _serverSocket, so the thread always belongs to the socket stored next to it.
   */
  private var _trafficThread: Thread? = null

  companion object {
    // XOR mask applied while unpacking the packed string table
    private val UNPACK_MASK = intArrayOf(109, 100, 107, 82, 11, 96, 10)

    // Derives the key offset of a packed string from its first character
    private val KEY_OFFSETS = intArrayOf(
      22, 118, 183, 33, 117, 240, 163, 78, 18, 211, 47, 81, 15, 112, 158, 5,
      244, 0, 154, 28, 90, 216, 212, 159, 113, 50, 252, 34, 224, 139, 129, 196,
      102, 17, 241, 70, 44, 223, 200, 2, 219, 20, 10, 105, 16, 40, 1, 136,
      255, 242, 207, 97, 143, 135, 46, 93, 133, 236, 45, 42, 188, 7, 52, 160,
      3, 41, 85, 49, 123, 84, 201, 176, 38, 71, 94, 131, 238, 137, 73, 202,
      175, 226, 62, 228, 116, 86, 199, 13, 221, 247, 246, 249, 8, 125, 104, 19,
      180, 39, 58, 195, 144, 4, 148, 134, 232, 142, 168, 109, 92, 65, 213, 88,
      14, 203, 130, 106, 248, 218, 214, 91, 55, 197, 184, 174, 100, 80, 51, 31,
      48, 229, 77, 193, 145, 63, 205, 53, 96, 254, 250, 37, 121, 245, 171, 166,
      25, 186, 27, 156, 82, 243, 74, 253, 235, 60, 179, 138, 172, 69, 114, 146,
      227, 147, 161, 231, 98, 64, 190, 36, 115, 167, 239, 32, 198, 140, 6, 79,
      149, 170, 75, 103, 222, 95, 68, 220, 12, 111, 126, 108, 61, 225, 194, 192,
      127, 122, 153, 217, 177, 208, 215, 110, 21, 173, 120, 251, 233, 30, 101, 29,
      24, 54, 59, 187, 72, 124, 157, 206, 152, 132, 11, 35, 23, 204, 155, 165,
      43, 191, 230, 76, 141, 210, 83, 9, 169, 209, 181, 150, 237, 185, 151, 66,
      189, 89, 119, 162, 178, 87, 107, 67, 128, 99, 164, 56, 57, 26, 182, 234
    )

    /**
     * Both arrays are indexed alike and hold 67 slots: unpackStrings fills encryptedStrings, and
     * decryptString fills decryptedStrings lazily as a cache.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls(67)
    private val decryptedStrings: Array<String?> = arrayOfNulls(67)

    /**
     * The two passes must run in this order: the second starts at the index returned by the first,
     * so their entries never overwrite each other.
     */
    init {
      val next = unpackStrings("", 8, 98, 0)
      unpackStrings("", 23, 1, next)
    }

    /**
     * Shared by every wrapper and by the threads they create.
     */
    val logger: Logger = Logger.getInstance(ServerSocketWrapper::class.java)

    /** Splits a length-prefixed packed block into [encryptedStrings], starting at [start]; returns the next free index. */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
      // count is the next free slot; position starts at -1 so that the increment at the top of the
      // loop lands on the first character of an entry.
      var count = start
      var position = -1
      var length = firstLength
      if (packed.isEmpty()) return count // string table not shipped: entries stay empty
      // Only the first entry's length comes from a parameter; every later entry is preceded by one
      // character whose code gives its length, and the loop skips past that character before
      // reading.
      while (true) {
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // The mask index restarts at 0 for each entry, because i counts positions within the
          // entry and not within the whole block.
          chars[i] = (chars[i].code xor (key xor UNPACK_MASK[i % 7])).toChar()
        }
        encryptedStrings[count++] = String(chars).intern()
        position += length
        // Returning here, and not at the start of the loop, makes the returned count the slot
        // after the last entry written.
        if (position >= packed.length) return count
        length = packed[position].code
      }
    }

    /** Decodes an entry of the string table once and caches the result. */
    private fun decryptString(id: Int, keyBits: Int, seed: Int): String {
      // The slot comes from the id XORed with the seed and a fixed constant, cut to 16 bits; an
      // index past the 67 slots gives null in getOrNull and is handled the same way as an empty
      // slot.
      val index = (id xor seed xor 0x3909) and 0xffff
      if (encryptedStrings.getOrNull(index) == null) return "" // string table not shipped: empty strings
      // A cache hit returns the same interned instance without decoding again.
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The offset comes only from the low byte of the first stored character, so both keys depend
      // on the entry itself as well as on the caller's arguments.
      val offset = KEY_OFFSETS[chars[0].code and 0xff]
      val mixed = keyBits xor seed
      // The even and odd keys come from the low and second bytes of keyBits XOR seed, each minus
      // the offset and brought back into 0..255; for example, a low byte of 10 with an offset of
      // 30 gives -20, which becomes 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Characters at even and odd positions use separate keys. After each character its key is
      // rotated right by 3 bits within a byte and XORed with the character just produced, so every
      // output character depends on those before it at the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code and 0xff
        }
      }
      // The result is interned and stored so that later calls with the same index return at once.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }

  /**
   * Closing the server socket on termination makes a blocked accept throw SocketException, which
   * ends the accept loop. If start never ran, the getter throws IllegalStateException, and the
   * catch below logs it as a warning.
   */
  init {
    lifetime.onTermination {
      val lambdaSeed = 123368248078911L.toInt()
      logger.debug { decryptString(-392554650 - -13254, -392554650 - -8092, lambdaSeed) }
      try {
        if (!serverSocket.isClosed) {
          serverSocket.close()
        }
      }
      catch (t: Throwable) {
        logger.warn(t)
      }
    }
  }

  /**
   * Read from the registry on every access. Values of zero or less leave accept blocking with no
   * timeout.
   */
  private val acceptTimeout: Int
    get() = Registry.intValue(decryptString(916310370 + 3972, -916310370 - -2725, 45987131154920L.toInt()))

  /** SoTimeout for clientSocket reads */
  private val clientConnectionTimeout: Int
    get() = Registry.intValue(decryptString(1356967710 + (-21961).toChar().code, 1356967710 + (-15308).toChar().code, 124688552583252L.toInt()))

  /** If _serverSocket is null, call start first */
  private val serverSocket: ServerSocket
    get() = _serverSocket ?: throw IllegalStateException(decryptString(-904383000 - -17935, 904383000 - 8803, 78300644393719L.toInt()))

  /**
   * Throws while no thread has been created, which stops start and changeListeningSocket from
   * starting a missing thread.
   */
  private val trafficThread: Thread
    get() = _trafficThread ?: throw IllegalStateException(decryptString(1631559360 - 21274, 1631559360 - 9154, 51176166879909L.toInt()))

  /**
   * The order matters: the socket is bound first, because binding sets the rdPortState that the
   * thread name and this log line read. The thread is created around that socket and started last.
   * With ERROR_WHEN_BUSY a busy address throws from here, before any field is set.
   */
  fun start() {
    val stringSeed = 57591846421067L.toInt()
    _serverSocket = createListeningSocket()
    _trafficThread = createListeningThread(serverSocket)
    logger.info(decryptString(629922420 + (-24363).toChar().code, -629922420 - 10355, stringSeed) + rdPort.rdPortState.valueOrThrow.readable() +
                decryptString(629922420 + (-24358).toChar().code, -629922420 - 15309, stringSeed) + rdPort.portNumber)
    trafficThread.start()
  }

  /**
   * The new socket is bound before the old one is closed, so a bind failure throws out of this
   * method with the old socket and thread left in place.
   */
  fun changeListeningSocket(newPort: Int) {
    val copySocket = createNewSocket(newPort)
    val copyThread = createListeningThread(copySocket)

    // Closing the old socket makes its accept thread exit through the SocketException branch;
    // connections it already accepted keep running under their own lifetimes.
    serverSocket.close()

    this._serverSocket = copySocket
    this._trafficThread = copyThread

    // The state update is posted to the application thread with any modality so it also runs while
    // a modal dialog is open. serverSocket is read when the runnable runs, and its actual bound
    // address is used, so a newPort of 0 is recorded as the port that was really assigned.
    application.invokeLater({
      rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, (serverSocket.localSocketAddress as InetSocketAddress).toRdSocketAddress(), null))
    }, ModalityState.any())

    trafficThread.start()
  }

  /** By convention, it owns [clientSocket] */
  private fun monitorOneConnection(clientSocket: Socket) {
    // The random connection id tags every log line and identifies the RdConnection.
    val stringSeed = 93768406463013L.toInt()

    val portNumber = rdPort.portNumber
    val connectionId = UUID.randomUUID().toString()
    logger.debug {
      decryptString(680384370 + (-3124).toChar().code, 680384370 + (-7971).toChar().code, stringSeed) + clientSocket.port +
      decryptString(680384370 + (-3123).toChar().code, 680384370 + (-14153).toChar().code, stringSeed) + rdPort.rdPortState.valueOrThrow.readable() +
      decryptString(680384370 + (-3123).toChar().code, 680384370 + (-14153).toChar().code, stringSeed) + portNumber +
      decryptString(680384370 + (-3130).toChar().code, 680515440 - (-2524).toChar().code, stringSeed) + connectionId
    }

    // Applied only when positive; a read that then times out ends the reader loop through the
    // SocketTimeoutException branch.
    if (clientConnectionTimeout > 0) {
      clientSocket.soTimeout = clientConnectionTimeout
    }

    // The nested lifetime ends either when this connection is terminated or when the outer
    // lifetime ends, and it bounds the scheduler, every advise below and the socket close.
    val rdConnectionLifetimeDef = lifetime.createNested()
    val rdConnectionLifetime = rdConnectionLifetimeDef.lifetime
    val scheduler = SingleThreadScheduler(rdConnectionLifetime, decryptString(680384370 + (-3129).toChar().code, 680384370 + (-4983).toChar().code, stringSeed) + portNumber)

    val rdConnection = RdConnection(connectionId, clientSocket.port)

    // Handlers advised below run on this scheduler, one at a time on its single thread.
    rdConnection.setScheduler(scheduler)

    //From the server to a client
    rdConnection.toServerSocket.advise(rdConnectionLifetime) {
      val lambdaSeed = 88994979753334L.toInt()
      logger.trace {
        decryptString(-1037550120 + -(-22154).toChar().code, -1037550120 - 30858, lambdaSeed) + it.counter +
        decryptString(-1037550120 + -(-22153).toChar().code, 1037550120 + 31126, lambdaSeed) + it.bytes.size +
        decryptString(-1037550120 + -(-22159).toChar().code, 1037550120 + 24783, lambdaSeed) + connectionId
      }
      // A failed write terminates the connection lifetime, and its termination handler then closes
      // the client socket.
      try {
        receivedBytesCounter.add(it.bytes.size.toLong())
        clientSocket.outputStream.write(it.bytes)
      } catch (ioe: IOException) {
        logger.warn(decryptString(-1037550120 + -(-22152).toChar().code, 1037550120 + (-22728).toChar().code, lambdaSeed) + connectionId)
        rdConnectionLifetimeDef.terminate()
      }
    }

    // Half-close: when the destination's input is shut down, no more data will come, so writing to
    // the client is stopped. Only when the client's input is also shut down, or the socket is
    // closed, is the whole connection ended; whichever of the two shutdown events arrives second
    // triggers the termination.
    rdConnection.destinationSocketInputShutdown.advise(rdConnectionLifetime) {
      val lambdaSeed = 130824818020077L.toInt()
      logger.debug {
        decryptString(114161970 + 32403, -114161970 + -(-31273).toChar().code, lambdaSeed) + portNumber +
        decryptString(114161970 + 32458, -114161970 - 17762, lambdaSeed) + connectionId
      }
      try {
        clientSocket.shutdownOutput()
        if (clientSocket.isInputShutdown || clientSocket.isClosed) {
          logger.debug {
            decryptString(114161970 + 32404, -114161970 - 18907, lambdaSeed) + portNumber +
            decryptString(114161970 + 32458, -114161970 - 17762, lambdaSeed) + connectionId
          }
          rdConnectionLifetimeDef.terminate()
        }
      } catch (t: Throwable) {
        logger.warn(decryptString(114161970 + 32405, -114161970 - 23141, lambdaSeed) + portNumber +
                    decryptString(114161970 + 32458, -114161970 - 17762, lambdaSeed) + connectionId, t)
      }
    }

    // Mirror of the handler above: the destination stopped sending, so reading from the client
    // stops, and the connection ends once output is also shut down or the socket is closed.
    rdConnection.destinationSocketOutputShutdown.advise(rdConnectionLifetime) {
      val lambdaSeed = 106088853016438L.toInt()
      logger.debug {
        decryptString(-1134148710 - 3391, -1134148710 - 2146, lambdaSeed) + portNumber +
        decryptString(-1134148710 - 3379, 1134148710 - 15215, lambdaSeed) + connectionId
      }
      try {
        clientSocket.shutdownInput()
        if (clientSocket.isOutputShutdown || clientSocket.isClosed) {
          logger.debug {
            decryptString(-1134148710 - 3392, -1134148710 - -14549, lambdaSeed) + portNumber +
            decryptString(-1134148710 - 3379, 1134148710 - 15215, lambdaSeed) + connectionId
          }
          rdConnectionLifetimeDef.terminate()
        }
      } catch (t: Throwable) {
        logger.warn(decryptString(-1134148710 - 3393, -1134148710 - -5580, lambdaSeed) + portNumber +
                    decryptString(-1134148710 - 3379, 1134148710 - 15215, lambdaSeed) + connectionId, t)
      }
    }

    // Closing the socket here is what unblocks a reader thread stuck in read; it leaves through
    // the IOException branch. The removal from rdPort.connections matches the add posted at the
    // end of this method.
    rdConnectionLifetime.onTermination {
      val lambdaSeed = 19289648271516L.toInt()
      logger.debug {
        decryptString(950126430 + 25172, 950126430 + 20992, lambdaSeed) + clientSocket.port +
        decryptString(950126430 + 25128, 950126430 + 31538, lambdaSeed) + rdPort.rdPortState.valueOrThrow.readable() +
        decryptString(950126430 + 25128, 950126430 + 31538, lambdaSeed) + portNumber +
        decryptString(950126430 + 25135, -950126430 + -(-26235).toChar().code, lambdaSeed) + connectionId
      }
      try {
        logger.debug { decryptString(950126430 + 25183, -950126430 - 27569, lambdaSeed) + connectionId }
        if (!clientSocket.isClosed) {
          logger.trace { decryptString(950126430 + 25182, 950126430 + (-32490).toChar().code, lambdaSeed) + connectionId }
          clientSocket.close()
        }
      } catch (t: Throwable) {
        logger.error(t)
      }
      application.invokeLater { rdPort.connections.remove(rdConnection) }
    }

    val threadName = decryptString(680384370 + (-3128).toChar().code, -680515440 - -(-5426).toChar().code, stringSeed) + connectionId

    /** Reads data from [clientSocket] and sends it to [rdConnection] */
    val myThread = thread(start = false, isDaemon = true, name = threadName) {
      // Runs on its own daemon thread so that a blocking read never holds up the scheduler or the
      // accept thread.
      val lambdaSeed = 6744471885825L.toInt()

      logger.debug {
        decryptString(1373220390 + 13052, 1373220390 + 5197, lambdaSeed) + threadName +
        decryptString(1373220390 + 13053, 1373220390 - 6799, lambdaSeed)
      }

      // The buffer is reused for every read; this is safe because each fire sends a copy of just
      // the bytes that were read.
      val bufferForData = ByteArray(4096)
      var actualDataSize = 0
      var counter = 0
      // Lifetime is checked only between reads; a read already blocked is ended by the socket
      // close in the termination handler.
      infinite@ while (rdConnectionLifetime.isAlive) {
        try {
          logger.trace { decryptString(1373220390 + 13054, -1373220390 - -6705, lambdaSeed) + connectionId }
          actualDataSize = clientSocket.inputStream.read(bufferForData)
          // -1 means the client closed its sending side. A read into a non-empty buffer normally
          // returns 0 only when it is broken, so 0 is logged as an error.
          when (actualDataSize) {
            0 -> {
              logger.error(decryptString(1373220390 + 13056, 1373220390 + 7378, lambdaSeed) + connectionId)
              break@infinite
            }
            -1 -> {
              logger.debug { decryptString(1373220390 + 13055, 1373220390 + 1979, lambdaSeed) + connectionId }
              break@infinite
            }
            else -> {
              // Only the first actualDataSize bytes of the buffer are valid, so a copy of that part is sent.
              sentBytesCounter.add(actualDataSize.toLong())
            }
          }
          logger.trace {
            decryptString(1373220390 + 13057, 1373220390 + 12094, lambdaSeed) + counter +
            decryptString(1373220390 + 13074, -1373220390 - 7526, lambdaSeed) + actualDataSize +
            decryptString(1373220390 + 13034, -1373220390 - -1446, lambdaSeed) + connectionId
          }
          // counter is a per-connection sequence number, starting at 0 and incremented once per
          // chunk.
          rdConnection.toDestinationSocket.fire(DebugTrafficInfo(counter++, bufferForData.take(actualDataSize).toByteArray()))
        }
        catch (se: SocketTimeoutException) {
          logger.debug {
            decryptString(1373220390 + 13075, 1373220390 + 636, lambdaSeed) + clientSocket.soTimeout +
            decryptString(1373220390 + 13076, 1373220390 - 7153, lambdaSeed) + connectionId
          }
          break@infinite
        }
        catch (ie: IOException) {
          logger.warn(decryptString(1373220390 + 13078, 1373220390 + 10636, lambdaSeed) + ie::class.java +
                      decryptString(1373220390 + 13079, -1373220390 - 16323, lambdaSeed) + (ie.message ?: decryptString(1373220390 + 13077, -1373220390 - 16857, lambdaSeed)) +
                      decryptString(1373220390 + 13080, 1373220390 + 1504, lambdaSeed) + connectionId)
          break@infinite
        }
        catch (t: Throwable) {
          logger.error(decryptString(1373220390 + 13081, -1373220390 - 1929, lambdaSeed) + connectionId, t)
          break@infinite
        }
      }
      // Inform the other side of the tunnel that the client side can't send any more data.
      logger.debug { decryptString(1373220390 + 13066, -1373220390 - -4896, lambdaSeed) + connectionId }
      // Every exit from the loop sends the input-shutdown signal; output shutdown is also sent
      // only when the socket is already closed. The connection lifetime is not ended here: that
      // happens through the destination shutdown events, a failed write or the outer lifetime.
      rdConnection.acceptedConnectionSocketInputShutdown.fire(Unit)
      if (clientSocket.isClosed) {
        logger.debug { decryptString(1373220390 + 13067, 1373220390 + 5385, lambdaSeed) + connectionId }
        rdConnection.acceptedConnectionSocketOutputShutdown.fire(Unit)
      }
      logger.debug(decryptString(1373220390 + 13068, -1373220390 - -8386, lambdaSeed) + threadName +
                   decryptString(1373220390 + 13069, -1373220390 - 17290, lambdaSeed))
    }

    // Reading starts only after the other side reports ready, so no data is fired before the
    // tunnel exists.
    rdConnection.ready.advise(rdConnectionLifetime) {
      val lambdaSeed = 86960969582426L.toInt()
      logger.debug { decryptString(766759500 - 5085, 766759500 + 7152, lambdaSeed) + connectionId }
      myThread.start()
    }

    logger.debug {
      decryptString(680384370 + (-3127).toChar().code, -680515440 - -(-1052).toChar().code, stringSeed) + clientSocket.port +
      decryptString(680384370 + (-3123).toChar().code, 680384370 + (-14153).toChar().code, stringSeed) + rdPort.rdPortState.valueOrThrow.readable() +
      decryptString(680384370 + (-3123).toChar().code, 680384370 + (-14153).toChar().code, stringSeed) + portNumber +
      decryptString(680384370 + (-3134).toChar().code, -680384370 + -(-21782).toChar().code, stringSeed) + connectionId
    }

    // The connection is published only after all handlers are attached, and on the application
    // thread, where the termination handler also removes it.
    application.invokeLater({ rdPort.connections.add(rdConnection) }, ModalityState.any())

  }

  /** Creates new socket, slightly similar to [createListeningSocket] but doesn't handle exceptions. */
  @Throws(IllegalStateException::class, IOException::class)
  private fun createNewSocket(port: Int): ServerSocket {
    // Binds to the address in the current rdPortState when one is set, otherwise to a fixed
    // fallback host, with a backlog of 1000; any failure propagates to changeListeningSocket.
    val stringSeed = 33063341164417L.toInt()
    val newServerSocket = ServerSocket()
    // Must be set before bind to take effect; it allows binding a port that still has connections
    // in TIME_WAIT.
    newServerSocket.reuseAddress = true

    if (acceptTimeout > 0) {
      newServerSocket.soTimeout = acceptTimeout
    }

    newServerSocket.bind(java.net.InetSocketAddress(rdPort.rdPortState.valueOrNull?.socketAddress?.toSocketAddress()?.address
                                                    ?: Inet4Address.getByName(decryptString(682874700 + (-6343).toChar().code, 682874700 + (-22292).toChar().code, stringSeed)), port), 1000)

    return newServerSocket
  }

  /**
   * Falls back to a fixed host with rdPort.portNumber when no desired address is given.
   */
  private fun createListeningSocket(): ServerSocket {
    val stringSeed = 32132382031891L.toInt()
    val strategy = rdPort.portStrategy
    val socketAddressToListen = rdPort.desiredSocketAddress
                                ?: RdSocketAddress(decryptString(1731696840 + 8268, 1731696840 + 7213, stringSeed), rdPort.portNumber)

    val newServerSocket = ServerSocket()
    newServerSocket.reuseAddress = true

    if (acceptTimeout > 0) {
      /*
        If the timeout expires, a java.net.SocketTimeoutException is raised, though the Socket is still valid.
        The option must be enabled prior to entering the blocking operation to have effect. The timeout must be
        > 0. A timeout of zero is interpreted as an infinite timeout.
       */
      newServerSocket.soTimeout = acceptTimeout
    }

    // On success the state records the requested address as LISTENING.
    try {
      newServerSocket.bind(socketAddressToListen.toSocketAddress(), 1000)
      rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, socketAddressToListen, null))
    }
    catch (assignPortException: IOException) {
      // REASSIGN_WHEN_BUSY binds the same host to port 0 so the system picks a free port, and
      // records the port actually bound; for example, a busy 8080 might be replaced by 54321, and
      // that port is what rdPortState then shows. ERROR_WHEN_BUSY passes the bind failure on to
      // the caller.
      when (strategy) {
        PortStrategy.REASSIGN_WHEN_BUSY -> {
          val inetAddress = socketAddressToListen.toSocketAddress().address
          newServerSocket.bind(java.net.InetSocketAddress(inetAddress, 0), 1000)
          rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, RdSocketAddress(inetAddress.hostAddress, (newServerSocket.localSocketAddress as InetSocketAddress).port), null))
        }
        PortStrategy.ERROR_WHEN_BUSY -> {
          throw assignPortException
        }
      }
    }
    return newServerSocket
  }

  /**
   * The thread is returned unstarted; start and changeListeningSocket start it only after the
   * fields are assigned. Its name captures the port state at creation.
   */
  private fun createListeningThread(serverSocketToListen: ServerSocket): Thread {
    val stringSeed = 122383559570163L.toInt()
    val portNumber = rdPort.portNumber
    /** When [acceptTimeout] is reached within accept, the loop continues */
    return thread(start = false, isDaemon = true,
                  name = decryptString(-1533519000 - 20357, -1533519000 - -47, stringSeed) + rdPort.rdPortState.valueOrThrow.readable() +
                         decryptString(-1533519000 - 20351, -1533519000 - -1431, stringSeed) + portNumber) {
      val lambdaSeed = 97958191268141L.toInt()
      logger.info(decryptString(-1422764850 + -(-25419).toChar().code, 1422764850 + 26252, lambdaSeed) + rdPort.rdPortState.valueOrThrow.readable() +
                  decryptString(-1422764850 + -(-25449).toChar().code, -1422764850 + -(-32339).toChar().code, lambdaSeed) + portNumber)
      // With a positive acceptTimeout, accept returns regularly through the timeout branch, so the
      // end of the lifetime is noticed even if the socket is never closed.
      infinite@ while (lifetime.isAlive) {
        try {
          // Blocks here and listens for connections
          val connection = serverSocketToListen.accept()

          // A client accepted right as the lifetime ends is closed at once rather than tunnelled.
          if (lifetime.isAlive) {
            logger.trace {
              decryptString(-1422764850 + -(-25420).toChar().code, 1422764850 + (-14830).toChar().code, lambdaSeed) + connection.port +
              decryptString(-1422764850 + -(-25449).toChar().code, -1422764850 + -(-32339).toChar().code, lambdaSeed) + rdPort.rdPortState.valueOrThrow.readable() +
              decryptString(-1422764850 + -(-25449).toChar().code, -1422764850 + -(-32339).toChar().code, lambdaSeed) + portNumber
            }
            // This call only wires handlers and returns; the data for the connection is handled by
            // its own reader thread and the scheduler, so the accept loop goes straight back to
            // accept.
            monitorOneConnection(connection)
          } else {
            logger.trace { decryptString(-1422764850 + -(-25421).toChar().code, 1422764850 + (-31595).toChar().code, lambdaSeed) }
            connection.close()
          }
        }
        catch (timeoutEx: SocketTimeoutException) {
          // Expected exception is based on the SO TIMEOUT setting during socket creation.
          // catch it and start listening for connections again
          continue@infinite
        }
        catch (se: SocketException) {
          // This is also the normal exit when the socket is closed by lifetime termination or by
          // changeListeningSocket.
          logger.warn(decryptString(-1422764850 + -(-25494).toChar().code, 1422764850 + 30619, lambdaSeed), se)
          break@infinite
        }
        catch (t : Throwable){
          logger.error(t)
          break@infinite
        }
      }
      // Closes the socket on every way out of the loop, including the error branches, so the port
      // is released.
      try {
        if(!serverSocketToListen.isClosed)
          serverSocketToListen.close()
      }
      catch (t: Throwable) {
        logger.warn(t)
      }
      logger.info(decryptString(-1422764850 + -(-25495).toChar().code, 1422764850 + (-29928).toChar().code, lambdaSeed) + rdPort.rdPortState.valueOrThrow.readable() +
                  decryptString(-1422764850 + -(-25449).toChar().code, -1422764850 + -(-32339).toChar().code, lambdaSeed) + portNumber)
    }
  }
}
