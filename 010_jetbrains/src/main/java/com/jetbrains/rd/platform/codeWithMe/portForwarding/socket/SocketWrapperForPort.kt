/*
 * Relays traffic between the remote connections of one forwarded port and a socket on the loopback
 * address at the same port number. The constructor watches the port's connection list and starts a
 * daemon thread running monitorConnection for each connection. That method opens the socket and
 * links the connection's shutdown signals and incoming payloads to socket operations. It then
 * fires ready and loops, reading the socket and firing each chunk to toServerSocket. All
 * connections of a port share one SingleThreadScheduler and the two byte counters, and the
 * companion supplies every log and counter text through decryptString.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.readable
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.setScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * Forwards the connections of a forwarded port to the same port on the loopback address:
 * every incoming [RdConnection] gets its own socket and its own reading thread.
 * */
class SocketWrapperForPort(private val lifetime: Lifetime, private val rdPort: RdForwardedPort) {

  private val meter = TelemetryManager.getMeter(RDCT)
  /**
   * Grows by the size of each successful read from the local socket, which is the data then fired
   * towards the server side.
   */
  private val sentBytesCounter = meter.counterBuilder(decryptString(664467491, -664469031, 664468728)).setUnit(decryptString(664467490, -664462981, 664468728)).build()
  /**
   * Grows by the size of each toDestinationSocket payload before it is written, so a payload whose
   * write then fails is still counted.
   */
  private val receivedBytesCounter = meter.counterBuilder(decryptString(664467493, -664439173, 664468728)).setUnit(decryptString(664467492, 664445886, 664468728)).build()

  init {
    LOG.info(decryptString(664467495, -664465469, 664468728) + rdPort.portNumber)
    // The subscription only logs, and it is bound to the wrapper's lifetime, so it is dropped when
    // that lifetime ends.
    rdPort.rdPortState.advise(lifetime) { state ->
      LOG.debug { decryptString(-1035567084, -1035537796, -1035565841) + rdPort.rdPortState.valueOrNull?.readable() }
    }
    // There is one scheduler per forwarded port, and every connection of the port receives it
    // through setScheduler; the blocking reads stay on the per-connection threads.
    val scheduler = SingleThreadScheduler(lifetime, decryptString(664467494, 664464344, 664468728) + rdPort.portNumber)
    // view runs the handler for connections already in the list and for each one added later, and
    // connectionLifetime ends when that connection leaves the list or the outer lifetime ends.
    rdPort.connections.view(lifetime) { connectionLifetime, idx, rdConnection ->
      LOG.debug { decryptString(-709686020, 709664228, -709687294) + rdConnection.connectionId + decryptString(-709686029, -709682411, -709687294) + rdConnection.clientInitiatedPortNumber }

      // The thread is a daemon so it does not keep the JVM alive, and the blocking read loop runs
      // here instead of on the shared scheduler thread.
      thread(isDaemon = true, name = decryptString(-709686030, -709677861, -709687294) + rdPort.portNumber + decryptString(-709686067, -709659433, -709687294) + rdConnection.connectionId) {
        LOG.info(decryptString(1968882485, -1968869085, 1968883663) + rdConnection.connectionId)
        monitorConnection(connectionLifetime, rdPort, rdConnection, scheduler)
      }

      // This only logs; closing the socket is registered inside monitorConnection on the same
      // lifetime.
      connectionLifetime.onTermination {
        LOG.debug { decryptString(1948468150, 1948472825, 1948469067) + rdConnection.connectionId }
      }
    }
  }

  /**
   * Runs on the connection's own thread.
   *
   * Connects to [port] on the loopback address and copies bytes between that socket and [rdConnection]
   * until the lifetime ends or the socket stops delivering data.
   * */
  private fun monitorConnection(lifetime: Lifetime, port: RdForwardedPort, rdConnection: RdConnection, scheduler: IScheduler) {
    // The local side uses the forwarded port's own number, so forwarded port 8080 connects to port
    // 8080 on the loopback address.
    val portNumber = port.portNumber
    // The scheduler is set before any advise below, so every handler registered here is registered
    // with it already in place.
    rdConnection.setScheduler(scheduler)
    val connectionId = rdConnection.connectionId
    // If the connect fails, both destination shutdown signals fire and the method returns before
    // ready, so the peer only ever sees the connection as closed.
    val socket: Socket = try {
      Socket(InetAddress.getLoopbackAddress(), portNumber)
    } catch (e: IOException) {
      LOG.warn(decryptString(481787720, -481768875, 481786777) + portNumber + decryptString(481787721, -481780795, 481786777) + connectionId, e)
      rdConnection.destinationSocketInputShutdown.fire()
      rdConnection.destinationSocketOutputShutdown.fire()
      return
    }
    LOG.debug { decryptString(481787722, -481777652, 481786777) + portNumber + decryptString(481787723, 481756227, 481786777) + connectionId }

    // A value of zero or less keeps the socket's default timeout. With 30000, for example, a read
    // that stays idle for 30 seconds throws SocketTimeoutException, and the loop below ends.
    val soTimeout = Registry.intValue(decryptString(481787724, -481760280, 481786777))
    if (soTimeout > 0) {
      socket.soTimeout = soTimeout
    }
    // Closing on termination also breaks a read that is blocked in the loop below; it then throws
    // and the loop exits.
    lifetime.onTermination { socket.close() }

    // The accepted side will send no more data, so only our output is shut down (a half-close).
    // The socket is fully closed once both directions are shut, and runCatching logs any failure
    // instead of throwing it back into the signal.
    rdConnection.acceptedConnectionSocketInputShutdown.advise(lifetime) {
      runCatching {
        LOG.debug { decryptString(1437614979, 1437601486, 1437615985) + portNumber + decryptString(1437614980, 1437630106, 1437615985) + connectionId }
        socket.shutdownOutput()
        if (socket.isInputShutdown) {
          LOG.debug { decryptString(1437614981, -1437604108, 1437615985) + portNumber + decryptString(1437614982, 1437614633, 1437615985) + connectionId }
          socket.close()
        }
      }.onFailure {
        LOG.warn(decryptString(1437614983, -1437604274, 1437615985) + portNumber + decryptString(1437614982, 1437614633, 1437615985) + connectionId, it)
      }
    }

    // This mirrors the handler above: the accepted side has stopped reading, so our input is shut
    // down, and the socket closes once output is already shut.
    rdConnection.acceptedConnectionSocketOutputShutdown.advise(lifetime) {
      runCatching {
        LOG.debug { decryptString(1827224861, 1827222739, 1827224052) + portNumber + decryptString(1827224835, 1827224748, 1827224052) + connectionId }
        socket.shutdownInput()
        if (socket.isOutputShutdown) {
          LOG.debug { decryptString(1827224860, -1827217421, 1827224052) + portNumber + decryptString(1827224835, 1827224748, 1827224052) + connectionId }
          socket.close()
        }
      }.onFailure {
        LOG.warn(decryptString(1827224863, -1827225344, 1827224052) + portNumber + decryptString(1827224835, 1827224748, 1827224052) + connectionId, it)
      }
    }

    // Each payload is written to the local socket whole. A write that fails is reported to the
    // other side by firing destinationSocketOutputShutdown.
    rdConnection.toDestinationSocket.advise(lifetime) { data ->
      try {
        receivedBytesCounter.add(data.bytes.size.toLong())
        LOG.trace { decryptString(98117981, -98127296, 98119088) + data.counter + decryptString(98117980, -98116112, 98119088) + connectionId }
        socket.getOutputStream().write(data.bytes)
      }
      catch (e: IOException) {
        LOG.debug(decryptString(98117983, 98129196, 98119088) + portNumber + decryptString(98117959, 98117864, 98119088) + connectionId, e)
        rdConnection.destinationSocketOutputShutdown.fire()
      }
    }

    LOG.debug { decryptString(481787725, 481763559, 481786777) + rdConnection.clientInitiatedPortNumber + decryptString(481787726, -481766101, 481786777) + port.rdPortState.valueOrNull?.socketAddress?.port + decryptString(481787727, -481771464, 481786777) + portNumber + decryptString(481787728, 481762260, 481786777) + connectionId }
    // ready fires only after every handler above is advised, so data or shutdown signals that
    // arrive after it always have a handler to reach.
    rdConnection.ready.fire()

    // The single buffer is reused for every read, so one read returns at most 4 MiB.
    val buffer = ByteArray(4 * 1024 * 1024) // 4Mb
    var messageCounter = 0
    while (lifetime.isAlive) {
      try {
        LOG.trace { decryptString(481787729, 481775640, 481786777) + connectionId }
        // The read blocks until data arrives, the stream ends, the timeout expires or the socket
        // is closed.
        val read = socket.getInputStream().read(buffer)
        // -1 means the local peer closed its output. InputStream.read returns 0 only for a
        // zero-length buffer, so 0 is treated as unexpected and also stops the loop.
        when (read) {
          -1 -> {
            LOG.debug { decryptString(481787730, -481763457, 481786777) + connectionId }
            break
          }
          0 -> {
            LOG.error(decryptString(481787731, 481778314, 481786777) + connectionId)
            break
          }
          else -> sentBytesCounter.add(read.toLong())
        }
        LOG.trace { decryptString(481787732, -481765537, 481786777) + messageCounter + decryptString(481787733, -481764183, 481786777) + read + decryptString(481787734, 481757004, 481786777) + connectionId }
        // Only the bytes just read are copied out, because the buffer is overwritten by the next
        // read; a 1200-byte read sends a 1200-byte array tagged with the current counter.
        rdConnection.toServerSocket.fire(DebugTrafficInfo(messageCounter, buffer.take(read).toByteArray()))
        // The counter starts at 0 and rises by one per chunk sent, which numbers the chunks in the
        // order they were read.
        messageCounter++
      }
      catch(socketTimeoutException: SocketTimeoutException) {
        LOG.debug { decryptString(481787735, 481776739, 481786777) + socket.soTimeout + decryptString(481787736, 481762384, 481786777) + connectionId }
        break
      }
      catch (socketException: SocketException) {
        val socketExceptionMessage = socketException.message ?: decryptString(481787737, 481760138, 481786777)
        LOG.warn(decryptString(481787738, 481765368, 481786777) + socketException.javaClass + decryptString(481787739, -481772139, 481786777) + socketExceptionMessage + decryptString(481787740, -481761554, 481786777) + connectionId)
        break
      }
      catch (ioException: IOException) {
        LOG.warn(decryptString(481787741, -481760346, 481786777) + connectionId, ioException)
        break
      }
      catch (t: Throwable) {
        LOG.warn(decryptString(481787742, -481770983, 481786777) + connectionId, t)
        break
      }
    }
    LOG.debug { decryptString(481787743, 481787171, 481786777) + connectionId + decryptString(481787744, -481756891, 481786777) + lifetime.isAlive }
    // Both signals fire however the loop ended, whether by end of stream, error, timeout or the
    // lifetime ending.
    rdConnection.destinationSocketInputShutdown.fire()
    rdConnection.destinationSocketOutputShutdown.fire()
  }


  companion object {
    // per-position masks applied while unpacking the packed string blocks
    private val UNPACK_MASKS = intArrayOf(80, 108, 40, 5, 27, 116, 43)

    // substitution table selected by the first character of an encrypted string
    private val STRING_KEY_TABLE = intArrayOf(
      166, 162, 62, 120, 179, 77, 137, 112, 231, 225, 6, 206, 163, 90, 232, 42,
      84, 110, 238, 165, 31, 134, 106, 44, 170, 129, 85, 124, 13, 113, 109, 17,
      46, 67, 76, 184, 37, 208, 92, 176, 191, 41, 58, 18, 251, 142, 219, 15,
      255, 73, 115, 111, 3, 181, 171, 253, 229, 218, 60, 220, 214, 101, 217, 100,
      98, 20, 207, 197, 226, 14, 147, 33, 5, 151, 29, 153, 138, 96, 141, 189,
      28, 78, 130, 205, 50, 53, 56, 1, 210, 121, 83, 183, 239, 128, 52, 127,
      7, 244, 71, 66, 243, 144, 131, 199, 164, 249, 0, 82, 117, 86, 103, 65,
      45, 2, 79, 159, 8, 12, 158, 51, 201, 47, 25, 202, 123, 245, 72, 136,
      169, 152, 35, 24, 74, 157, 54, 195, 216, 32, 212, 26, 236, 150, 154, 188,
      193, 203, 104, 160, 209, 132, 16, 49, 139, 140, 254, 186, 167, 161, 11, 190,
      175, 233, 34, 194, 10, 240, 70, 227, 178, 119, 81, 198, 27, 182, 146, 221,
      21, 87, 94, 55, 223, 135, 204, 143, 196, 48, 102, 23, 148, 75, 133, 156,
      125, 4, 93, 211, 235, 222, 168, 234, 38, 250, 80, 19, 246, 180, 88, 95,
      247, 107, 192, 241, 61, 126, 114, 89, 57, 68, 116, 108, 230, 177, 99, 173,
      9, 200, 30, 43, 252, 118, 185, 215, 36, 187, 40, 237, 59, 224, 22, 97,
      228, 149, 39, 248, 63, 122, 145, 155, 174, 105, 242, 64, 91, 69, 213, 172
    )

    /**
     * The table is built once when the class initialises, and decryptString reads it by slot.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Holds the decrypted text for each slot after first use, with the same 56 slots as
     * encryptedStrings.
     */
    private val decryptedStrings = arrayOfNulls<String>(56)

    private val LOG: Logger = Logger.getInstance(javaClass)

    // Each block is a run of segments; the first segment's length is given, every following one is prefixed by its length.
    private fun unpackStrings(): Array<String?> {
      // count runs across both blocks, so the strings of the second block follow those of the
      // first in the table.
      val strings = arrayOfNulls<String>(56)
      var count = 0
      // Each triple holds the packed text, the length of the first segment and a block key. Every
      // character is XORed with the block key combined with UNPACK_MASKS at its position modulo 7.
      for ((packed, firstLength, blockKey) in listOf(Triple("", 8, 21), Triple("", 50, 10))) {
        var position = -1
        var segmentLength = firstLength
        if (packed.isEmpty()) continue // string table not shipped: entries stay empty
        while (true) {
          // position starts at -1 so the first segment begins at 0. After a segment of length 8,
          // position is 8, the character there gives the next length, and this increment skips
          // over it.
          position++
          val chars = packed.substring(position, position + segmentLength).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (blockKey xor UNPACK_MASKS[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += segmentLength
          if (position >= packed.length) break
          segmentLength = packed[position].code
        }
      }
      return strings
    }

    // Strings are kept encrypted and decrypted on first use, then cached.
    private fun decryptString(index: Int, mask: Int, seed: Int): String {
      // The slot is the low 16 bits of index XOR seed XOR 0x4d9; with seed 0x4d9, index 5 gives
      // slot 5.
      val slot = (index xor seed xor 0x4d9) and 0xffff
      // getOrNull also returns null for a slot beyond the table, so an out-of-range slot takes
      // this path too.
      if (encryptedStrings.getOrNull(slot) == null) return "" // string table not shipped: empty strings
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first encrypted character selects the shift, and that character is
      // itself decrypted in the loop below.
      val shift = STRING_KEY_TABLE[chars[0].code and 0xff]
      // The low byte of mask XOR seed seeds the even positions and the next byte seeds the odd
      // ones, each reduced by shift and wrapped into 0..255; a low byte of 10 with shift 30 gives
      // -20 + 256 = 236.
      val combined = mask xor seed
      var evenKey = (combined and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((combined and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and then XORed with the character just
          // decrypted, so each key depends on every earlier decrypted character of the same
          // parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decrypted = String(chars).intern()
      // Caching here means each slot is decrypted once; later calls return at the cache check
      // above.
      decryptedStrings[slot] = decrypted
      return decrypted
    }
  }
}
