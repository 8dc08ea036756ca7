/*
 * Relays bytes between a forwarded-port connection model and a local TCP socket on the loopback
 * address. On construction the class watches the port's connections and starts one daemon thread
 * per connection to run monitorConnection. That method opens the socket and wires the model's
 * half-close and inbound-data signals onto it. It then fires ready and loops, reading the socket
 * and firing chunks to toServerSocket until end of stream, an error or the end of the lifetime.
 * All connections of a port share one scheduler for their model signals, and traffic in each
 * direction is added to its own telemetry counter.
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
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlin.collections.take
import kotlin.collections.toByteArray
import kotlin.concurrent.thread

// Relays the traffic of each connection of a forwarded port to the same port on the loopback address and back
internal class SocketWrapperForPort(private val lifetime: Lifetime, private val rdPort: RdForwardedPort) {
  companion object {
    // Masks applied by position when the packed string table is unpacked
    private val unpackMasks = intArrayOf(46, 113, 102, 60, 6, 18, 99)

    // Offsets selected by the first character of an encoded string
    private val seedOffsets = intArrayOf(
      34, 38, 47, 207, 103, 61, 96, 148, 144, 241,
      210, 126, 154, 15, 57, 95, 189, 153, 231, 110,
      87, 22, 62, 194, 117, 184, 239, 213, 46, 232,
      245, 206, 86, 78, 217, 53, 205, 32, 79, 33,
      112, 251, 249, 48, 123, 7, 132, 229, 137, 191,
      55, 92, 118, 254, 134, 9, 131, 129, 128, 102,
      161, 80, 149, 8, 76, 247, 195, 253, 238, 139,
      255, 0, 214, 54, 74, 122, 216, 252, 212, 218,
      4, 235, 58, 90, 219, 31, 168, 64, 65, 43,
      73, 50, 101, 159, 243, 226, 135, 155, 75, 16,
      109, 70, 121, 114, 21, 192, 113, 119, 40, 246,
      179, 127, 237, 59, 14, 211, 108, 10, 107, 200,
      171, 240, 174, 100, 1, 215, 26, 25, 67, 166,
      151, 11, 133, 28, 199, 116, 41, 146, 94, 130,
      150, 3, 82, 13, 37, 83, 69, 111, 172, 163,
      222, 60, 234, 5, 125, 106, 190, 165, 204, 182,
      185, 68, 120, 178, 177, 72, 39, 49, 220, 221,
      147, 233, 44, 248, 141, 187, 175, 6, 17, 124,
      173, 186, 30, 188, 162, 157, 84, 167, 236, 143,
      242, 24, 20, 85, 51, 29, 250, 160, 56, 71,
      2, 27, 89, 142, 35, 196, 176, 97, 223, 244,
      145, 98, 170, 12, 158, 152, 104, 138, 156, 203,
      164, 81, 180, 209, 224, 197, 193, 99, 227, 93,
      198, 52, 140, 225, 36, 19, 66, 23, 91, 88,
      115, 42, 45, 208, 228, 230, 183, 202, 63, 169,
      181, 18, 77, 201, 105, 136
    )

    /**
     * Filled by unpackStrings when the class loads and read by decode by index; both arrays have
     * 56 slots, so every computed index must stay below 56.
     */
    private val encodedStrings = arrayOfNulls<String>(56)
    /**
     * Caches each decode result by index, so an entry is transformed at most once; there is no
     * locking, so concurrent first calls may each compute and store an entry.
     */
    private val decodedStrings = arrayOfNulls<String>(56)

    /**
     * The second call starts at the index the first one returned, so the two blocks fill
     * consecutive slots.
     */
    init {
      val count = unpackStrings("", 8, 54, 0)
      unpackStrings("", 50, 16, count)
    }

    private val logger: Logger = Logger.getInstance(Companion::class.java)

    // Splits a block of length-prefixed strings, unmasks each of them and stores them from the given index on
    private fun unpackStrings(packed: String, firstLength: Int, seed: Int, start: Int): Int {
      // The first chunk's length is passed in; after that, the character following each chunk
      // gives the length of the next one. The return value is the index after the last stored
      // entry.
      var index = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // The mask cycles through the seven-entry array by position, so character 8 uses the
          // mask at index 1.
          chars[j] = (chars[j].code xor (seed xor unpackMasks[j % 7])).toChar()
        }
        encodedStrings[index++] = String(chars).intern()
        position += length
        // Stops once the position reaches or passes the end of the block; the last chunk has no
        // length character after it.
        if (position >= packed.length) return index
        length = packed[position].code
        position++
      }
    }

    // Decodes a string of the table on first use and caches it
    private fun decode(id: Int, salt: Int, key: Int): String {
      // Only the low 16 bits of the combined value are kept as the index.
      val index = (id xor key xor 0xfffff5ac.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The low 8 bits of the entry's first character select one of the 256 offsets.
      val offset = seedOffsets[chars[0].code and 0xff]
      val mixed = salt xor key
      // The even-position key starts from the low byte of salt xor key and the odd-position key
      // from the second byte, each minus the offset, wrapped into 0..255. For example, a byte of
      // 10 with an offset of 34 gives -24, which wraps to 232.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Each key is rotated right by 3 within 8 bits and mixed with the just-decoded
          // character. Output therefore depends on earlier characters of the same parity, and
          // decoding must run strictly left to right.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  /**
   * One meter backs both counters; the sent counter gets bytes read from the local socket, and the
   * received counter gets bytes written to it.
   */
  private val meter = TelemetryManager.getMeter(RDCT)

  private val sentBytesCounter = meter.counterBuilder(decode(323305637, 323309661, -323308277))
    .setUnit(decode(323305636, 323317743, -323308277))
    .build()

  private val receivedBytesCounter = meter.counterBuilder(decode(323305635, -323290904, -323308277))
    .setUnit(decode(323305634, -323290491, -323308277))
    .build()

  init {
    logger.info(decode(323305633, -323309145, -323308277) + rdPort.portNumber)
    // Logs every state change for as long as the port's lifetime lasts.
    rdPort.rdPortState.advise(lifetime) {
      logger.debug { decode(1018965230, -1018969228, -1018963616) + rdPort.rdPortState.valueOrNull?.readable() }
    }

    // One thread handles the incoming signals of all connections of this port
    val incomingSignalsScheduler = SingleThreadScheduler(lifetime, decode(323305632, 323319025, -323308277) + rdPort.portNumber)
    // Called once per connection entry with a lifetime that ends when the entry is removed or the
    // port's lifetime ends; the key is ignored.
    rdPort.connections.view(lifetime) { connectionLifetime: Lifetime, _: Int, rdConnection: RdConnection ->
      logger.debug { decode(-619021555, -619040506, 619024006) + rdConnection.connectionId + decode(-619021566, -619042076, 619024006) + rdConnection.clientInitiatedPortNumber }

      // Blocking socket reads run off the view callback so it returns at once, and as daemons
      // these threads do not keep the JVM alive.
      thread(isDaemon = true, name = decode(-619021565, 619022251, 619024006) + rdPort.portNumber + decode(-619021508, -619030819, 619024006) + rdConnection.connectionId) {
        logger.info(decode(1106449328, 1106455682, -1106450881) + rdConnection.connectionId)
        monitorConnection(connectionLifetime, rdPort, rdConnection, incomingSignalsScheduler)
      }
      connectionLifetime.onTermination {
        logger.debug { decode(-40023326, -40032118, 40025962) + rdConnection.connectionId }
      }
    }
  }

  /**
   * Blocks the calling thread until the read loop ends, or returns early if the connection cannot
   * be opened.
   */
  private fun monitorConnection(lifetime: Lifetime, port: RdForwardedPort, rdConnection: RdConnection, scheduler: IScheduler) {
    val portNumber = port.portNumber
    // Must run before the advise calls below so that their handlers run on the shared per-port
    // thread.
    rdConnection.setScheduler(scheduler)
    val connectionId = rdConnection.connectionId

    // If connecting fails, both destination shutdown signals are fired and no handlers are
    // attached.
    val socket = try {
      Socket(InetAddress.getLoopbackAddress(), portNumber)
    }
    catch (e: IOException) {
      logger.warn(decode(2035139629, 2035125382, -2035142263) + portNumber + decode(2035139628, -2035127351, -2035142263) + connectionId, e)
      // stop processing in this case
      rdConnection.destinationSocketInputShutdown.fire()
      rdConnection.destinationSocketOutputShutdown.fire()
      return
    }
    logger.debug { decode(2035139631, -2035122402, -2035142263) + portNumber + decode(2035139630, -2035135203, -2035142263) + connectionId }
    // The registry value is used as the socket read timeout; zero or a negative value leaves the
    // socket's default of no timeout, so reads can block until data, end of stream or close.
    val readTimeout = Registry.intValue(decode(2035139625, -2035132426, -2035142263))
    if (readTimeout > 0) socket.soTimeout = readTimeout
    // Closing the socket when the lifetime ends unblocks a pending read, which then throws and
    // ends the loop.
    lifetime.onTermination { socket.close() }

    // Mirrors a half-close. When the accepted connection's input shuts down, output toward the
    // local socket is shut. The socket is closed fully only by whichever of the two shutdown
    // signals arrives second.
    rdConnection.acceptedConnectionSocketInputShutdown.advise(lifetime) {
      try {
        logger.debug { decode(596653291, -596655388, -596655764) + portNumber + decode(596653292, 596668507, -596655764) + connectionId }
        socket.shutdownOutput()
        if (socket.isInputShutdown) {
          logger.debug { decode(596653293, 596661232, -596655764) + portNumber + decode(596653294, 596642159, -596655764) + connectionId }
          socket.close()
        }
      }
      catch (t: Throwable) {
        logger.warn(decode(596653295, 596643789, -596655764) + portNumber + decode(596653294, 596642159, -596655764) + connectionId, t)
      }
    }
    // The reverse half of the same rule: input is shut, and the socket is closed only if output is
    // already down.
    rdConnection.acceptedConnectionSocketOutputShutdown.advise(lifetime) {
      try {
        logger.debug { decode(-1289088671, 1289086783, 1289086205) + portNumber + decode(-1289088641, -1289081602, 1289086205) + connectionId }
        socket.shutdownInput()
        if (socket.isOutputShutdown) {
          logger.debug { decode(-1289088672, 1289086890, 1289086205) + portNumber + decode(-1289088641, -1289081602, 1289086205) + connectionId }
          socket.close()
        }
      }
      catch (t: Throwable) {
        logger.warn(decode(-1289088669, 1289069552, 1289086205) + portNumber + decode(-1289088641, -1289081602, 1289086205) + connectionId, t)
      }
    }

    // Payloads are written in arrival order on the shared scheduler thread; a write failure is
    // reported as a destination output shutdown instead of being rethrown.
    rdConnection.toDestinationSocket.advise(lifetime) { message ->
      try {
        // Bytes are counted before the write, so payloads whose write fails are still counted.
        receivedBytesCounter.add(message.bytes.size.toLong())
        logger.trace { decode(-382722641, 382709873, 382724151) + message.counter + decode(-382722642, 382716822, 382724151) + connectionId }
        socket.getOutputStream().write(message.bytes)
      }
      catch (e: IOException) {
        logger.debug(decode(-382722643, -382708134, 382724151) + portNumber + decode(-382722635, -382721996, 382724151) + connectionId, e)
        rdConnection.destinationSocketOutputShutdown.fire()
      }
    }

    logger.debug { decode(2035139624, -2035135331, -2035142263) + rdConnection.clientInitiatedPortNumber + decode(2035139627, 2035146890, -2035142263) + port.rdPortState.valueOrNull?.socketAddress?.port + decode(2035139626, -2035147708, -2035142263) + portNumber + decode(2035139637, 2035136656, -2035142263) + connectionId }
    // Fired only after every handler is attached, so no signal can arrive before its handler
    // exists.
    rdConnection.ready.fire()

    var counter = 0
    // A single buffer is reused for every read; this works because each chunk is copied before it
    // is fired.
    val bufferLengthInBytes = 4 * 1024 * 1024 // 4 MB
    val buffer = ByteArray(bufferLengthInBytes)
    // Lifetime is checked only between reads; a read that is blocked ends through the socket close
    // registered above.
    readInput@ while (lifetime.isAlive) {
      try {
        logger.trace { decode(2035139636, 2035126646, -2035142263) + connectionId }
        val bytesRead = socket.getInputStream().read(buffer)
        // -1 means end of stream, meaning the local server closed its output.
        if (bytesRead == -1) {
          logger.debug { decode(2035139639, 2035147107, -2035142263) + connectionId }
          break@readInput
        }
        // InputStream.read with a non-empty array does not return 0, so 0 is logged as an error
        // and ends the loop.
        if (bytesRead == 0) {
          logger.error(decode(2035139638, 2035127505, -2035142263) + connectionId)
          break@readInput
        }
        sentBytesCounter.add(bytesRead.toLong())
        logger.trace { decode(2035139633, -2035131484, -2035142263) + counter + decode(2035139632, -2035141570, -2035142263) + bytesRead + decode(2035139635, 2035149266, -2035142263) + connectionId }
        // Chunks are numbered 0, 1, 2 and so on; take copies only the bytes read, so reading 1500
        // bytes sends a 1500-byte array and not the 4 MB buffer.
        rdConnection.toServerSocket.fire(DebugTrafficInfo(counter++, buffer.take(bytesRead).toByteArray()))
      }
      catch (e: SocketTimeoutException) {
        logger.debug { decode(2035139634, 2035131876, -2035142263) + socket.soTimeout + decode(2035139645, -2035148733, -2035142263) + connectionId }
        break@readInput
      }
      catch (e: SocketException) {
        logger.warn(decode(2035139647, 2035137794, -2035142263) + e.javaClass + decode(2035139646, -2035145601, -2035142263) + (e.message ?: decode(2035139644, -2035126750, -2035142263)) + decode(2035139641, -2035132456, -2035142263) + connectionId)
        break@readInput
      }
      catch (e: IOException) {
        logger.warn(decode(2035139640, 2035149249, -2035142263) + connectionId, e)
        break@readInput
      }
      catch (e: Throwable) {
        logger.warn(decode(2035139643, 2035126344, -2035142263) + connectionId, e)
        break@readInput
      }
    }
    // close destination socket (backend side)
    logger.debug { decode(2035139642, -2035127170, -2035142263) + connectionId + decode(2035139589, 2035136034, -2035142263) + lifetime.isAlive }
    // Whatever ended the loop, both shutdown signals fire so the other side closes its end too.
    rdConnection.destinationSocketInputShutdown.fire()
    rdConnection.destinationSocketOutputShutdown.fire()
  }
}
