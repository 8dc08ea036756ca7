/*
 * Bridges every connection of one forwarded port to a TCP socket on the local loopback address.
 * The constructor logs port-state changes and, for each connection in rdPort.connections, starts a
 * daemon thread that runs monitorConnection under that connection's lifetime; all connections of
 * the port share one single-thread scheduler. monitorConnection opens the socket, wires remote
 * traffic and half-close signals to socket writes and shutdowns, fires ready, then pumps socket
 * reads into toServerSocket until end of stream, error or lifetime end, and finally fires both
 * destination shutdown signals. Byte counts in each direction go to a telemetry counter, and all
 * log text comes from the companion's string table.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.readable
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.setScheduler
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionCounter
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * Lives as long as lifetime; each connection's socket, thread and signal handlers are bound to the
 * child lifetime that the connections view hands out, so removing a connection closes only its own
 * socket.
 */
class SocketWrapperForPort(private val lifetime: Lifetime,
                           private val rdPort: RdForwardedPort) {
  /**
   * Both counters are built once per instance from this meter; their names and units come from
   * decrypt.
   */
  private val meter = TelemetryManager.getMeter(RDCT)

  /**
   * Increased by the size of each chunk read from the local socket before that chunk is fired to
   * toServerSocket.
   */
  private val sentBytesCounter = meter.counterBuilder(decrypt(135526380 - 47258, 135526380 - 59705, 31370305643387L.toInt()))
    .setUnit(decrypt(135526380 - 47257, -135526380 + 31856, 31370305643387L.toInt())).build()
  /**
   * Increased by the size of each toDestinationSocket payload before it is written to the local
   * socket.
   */
  private val receivedBytesCounter = meter.counterBuilder(decrypt(135526380 - 47256, -135526380 + 44739, 31370305643387L.toInt()))
    .setUnit(decrypt(135526380 - 47255, -135526380 + 41584, 31370305643387L.toInt())).build()

  companion object {
    // Encoded entries filled by unpackChunks; stringCache holds the decoded text at the same
    // index, so both arrays must keep the same size.
    private val scrambledStrings: Array<String?> = arrayOfNulls(56)
    private val stringCache: Array<String?> = arrayOfNulls(56)

    // Per-position mask applied when the packed string table is unpacked
    private val CHUNK_MASK = intArrayOf(42, 17, 65, 20, 111, 117, 56)

    // Substitution table selected by the first character of a table entry
    private val SEED_TABLE = intArrayOf(
      109, 141, 6, 158, 243, 190, 129, 173, 50, 88, 185, 220, 34, 208, 14, 133,
      57, 78, 102, 5, 73, 39, 96, 149, 100, 51, 178, 159, 224, 116, 136, 200,
      91, 20, 172, 71, 168, 222, 7, 161, 0, 216, 186, 113, 13, 223, 72, 199,
      1, 82, 254, 3, 162, 194, 239, 126, 134, 38, 227, 137, 198, 128, 251, 143,
      59, 154, 166, 122, 247, 66, 28, 231, 64, 36, 31, 252, 244, 9, 24, 249,
      115, 68, 217, 152, 228, 219, 140, 127, 43, 52, 193, 49, 97, 215, 237, 157,
      58, 85, 10, 117, 165, 101, 87, 22, 176, 205, 119, 146, 29, 70, 79, 207,
      103, 183, 53, 255, 118, 245, 8, 27, 19, 187, 229, 95, 11, 212, 142, 45,
      160, 132, 81, 153, 210, 163, 54, 225, 171, 147, 16, 179, 12, 191, 120, 253,
      90, 218, 230, 139, 209, 221, 46, 32, 177, 169, 211, 202, 181, 196, 125, 201,
      114, 30, 76, 23, 242, 69, 33, 234, 75, 67, 232, 77, 206, 60, 188, 40,
      112, 238, 189, 121, 145, 175, 195, 105, 204, 80, 21, 89, 130, 123, 84, 233,
      41, 170, 240, 106, 83, 148, 164, 86, 246, 197, 42, 4, 47, 151, 18, 192,
      98, 63, 110, 65, 235, 15, 203, 104, 62, 131, 155, 26, 174, 61, 48, 111,
      184, 144, 241, 94, 74, 124, 226, 182, 2, 37, 35, 248, 135, 250, 44, 56,
      138, 17, 93, 55, 156, 213, 107, 108, 25, 92, 180, 99, 167, 214, 236, 150)

    // Companion members initialise in source order, so the tables above already exist here. The
    // second pass starts at the slot returned by the first, so both packed sources fill one
    // contiguous run of slots.
    init {
      val next = unpackChunks("", 8, 108, 0)
      unpackChunks("", 50, 58, next)
    }

    // Declared after the init block, so the unpacking above cannot log.
    private val logger = Logger.getInstance(Companion::class.java)

    // Splits a length-prefixed packed string into table entries; returns the next free slot
    private fun unpackChunks(packed: String, firstLength: Int, mask: Int, start: Int): Int {
      var index = start
      var offset = 0
      var length = firstLength
      while (true) {
        // Each entry is a run of length chars starting at offset; the first entry's length comes
        // from firstLength because it has no prefix char.
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // The mask repeats every 7 chars, so chars 0, 7 and 14 of an entry are all xored with
          // mask xor 42.
          chars[j] = (chars[j].code xor (mask xor CHUNK_MASK[j % 7])).toChar()
        }
        scrambledStrings[index++] = String(chars).intern()
        offset += length
        // Returns the index one past the last filled slot, which the caller uses as the next
        // start.
        if (offset >= packed.length) return index
        // The char after each entry holds the next entry's length as its char code, and offset
        // then skips that prefix char.
        length = packed[offset].code
        offset++
      }
    }

    // Decodes an entry of the string table, caching the result
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of id xor key xor the fixed constant are kept; the result must name a
      // slot filled by unpackChunks, or the !! below throws.
      val index = (id xor key xor 0xffff9c2b.toInt()) and 0xffff
      // Decoding happens once per slot: later calls return the cached string whatever seed they
      // pass, so only the first call's seed shapes the result.
      if (stringCache[index] == null) {
        val chars = scrambledStrings[index]!!.toCharArray()
        // The low byte of the entry's first char picks a value from SEED_TABLE that is subtracted
        // from both starting keys.
        val shift = SEED_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // Both keys wrap into 0..255: a low byte of 10 with a shift of 30 gives -20, which becomes
        // 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Odd positions start from the second byte of seed xor key, even positions from the low
        // byte.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The rotate-right-by-3 within eight bits, xored with the just-decoded char, makes
            // each char depend on the earlier chars of the same parity, so decoding must run left
            // to right.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        stringCache[index] = String(chars).intern()
      }
      return stringCache[index]!!
    }
  }

  init {
    val stringKey = 31370305643387L.toInt()
    // Read once here; the call count is raised only when this is 0, and only after the connection
    // handling below is registered.
    val flowMode = ServerSocketPortState.flowMode()
    logger.info(decrypt(135526380 - 47254, -135526380 + 51313, stringKey) + rdPort.portNumber)

    rdPort.rdPortState.advise(lifetime) {
      val portStateKey = 117365687414850L.toInt()
      // Returns early so readable() is only called when debug logging is on.
      if (!logger.isDebugEnabled) return@advise
      logger.debug(decrypt(-1411099620 + 38959, 1411099620 - 27294, portStateKey) + rdPort.rdPortState.valueOrNull?.readable())
    }

    // One scheduler per port, ended with lifetime and bound to every connection of this port.
    val scheduler = SingleThreadScheduler(lifetime, decrypt(135526380 - 47253, -135526380 + 46526, stringKey) + rdPort.portNumber + "")
    // The handler runs for each connection already in the list and for each added later, with a
    // lifetime that ends when that connection is removed or the port's lifetime ends.
    rdPort.connections.view(lifetime) { connectionLifetime, i, rdConnection ->
      val connectionKey = 64087030918896L.toInt()
      if (logger.isDebugEnabled) {
        logger.debug(decrypt(-1823839050 - 31162, 1823839050 + 35095, connectionKey) + rdConnection.connectionId +
                     decrypt(-1823839050 - 31171, -1823839050 - 32386, connectionKey) + rdConnection.clientInitiatedPortNumber)
      }

      // Blocking socket reads run on this thread and not on the scheduler; being a daemon, it does
      // not hold the JVM open.
      thread(isDaemon = true,
             name = decrypt(-1823839050 - 31172, 1823839050 + 49523, connectionKey) + rdPort.portNumber +
                    decrypt(-1823839050 - 31209, 1823839050 + 37137, connectionKey) + rdConnection.connectionId) {
        val threadKey = 135399438088216L.toInt()
        logger.info(decrypt(-594009240 - 48984, 594009240 + 58259, threadKey) + rdConnection.connectionId)
        monitorConnection(connectionLifetime, rdPort, rdConnection, scheduler)
      }
      // Only logs; closing the socket is registered inside monitorConnection.
      connectionLifetime.onTermination {
        val terminationKey = 33897730482267L.toInt()
        if (logger.isDebugEnabled) {
          logger.debug(decrypt(-1848611280 + 20004, 1848611280 - 32366, terminationKey) + rdConnection.connectionId)
        }
      }
    }

    // Adds one to ConnectionCounter's call count through a separate read and write.
    if (flowMode == 0) {
      val callCount = ConnectionCounter.getCallCount() + 1
      ConnectionCounter.setCallCount(callCount)
    }
  }

  /**
   * Runs on the connection's own thread and blocks until reading stops. Every path out, including
   * a failed connect, fires both destination shutdown signals before returning.
   */
  private fun monitorConnection(lifetime: Lifetime, port: RdForwardedPort, rdConnection: RdConnection, scheduler: IScheduler) {
    val stringKey = 18118070984373L.toInt()
    val portNumber = port.portNumber
    // Binds the shared scheduler to rdConnection before any of its signals is advised below.
    rdConnection.setScheduler(scheduler)
    val connectionId = rdConnection.connectionId
    val socket: Socket
    try {
      // The local target uses the same port number on the loopback address; if the connect fails,
      // no handlers are registered and ready is never fired.
      socket = Socket(InetAddress.getLoopbackAddress(), portNumber)
    }
    catch (e: IOException) {
      logger.warn(decrypt(-1898942160 + 20838, 1898942160 - 7899, stringKey) + portNumber +
                  decrypt(-1898942160 + 20839, -1898942160 + 31465, stringKey) + connectionId, e)
      rdConnection.destinationSocketInputShutdown.fire(Unit)
      rdConnection.destinationSocketOutputShutdown.fire(Unit)
      return
    }

    if (logger.isDebugEnabled) {
      logger.debug(decrypt(-1898942160 + 20836, 1898942160 - 35497, stringKey) + portNumber +
                   decrypt(-1898942160 + 20837, 1898942160 - 19555, stringKey) + connectionId)
    }

    // A value of 0 or less leaves the socket's default read timeout; a positive value ends the
    // read loop once no data arrives within that many milliseconds.
    val soTimeout = Registry.intValue(decrypt(-1898942160 + 20834, 1898942160 - 12569, stringKey))
    if (soTimeout > 0) {
      socket.soTimeout = soTimeout
    }
    // Closing on termination also unblocks a pending read, which then leaves the loop through the
    // SocketException branch.
    lifetime.onTermination { socket.close() }

    // Maps the accepted socket's input shutdown onto a local output shutdown.
    rdConnection.acceptedConnectionSocketInputShutdown.advise(lifetime) {
      val inputShutdownKey = 106239552172867L.toInt()
      try {
        if (logger.isDebugEnabled) {
          logger.debug(decrypt(758895300 - 41857, -758895300 + 47947, inputShutdownKey) + portNumber +
                       decrypt(758895300 - 41856, 758895300 - 33953, inputShutdownKey) + connectionId)
        }
        socket.shutdownOutput()
        // The socket is closed only once both directions are shut down
        if (socket.isInputShutdown) {
          if (logger.isDebugEnabled) {
            logger.debug(decrypt(758895300 - 41855, 758895300 - 39378, inputShutdownKey) + portNumber +
                         decrypt(758895300 - 41854, 758895300 - 23357, inputShutdownKey) + connectionId)
          }
          socket.close()
        }
      }
      catch (t: Throwable) {
        logger.warn(decrypt(758895300 - 41853, 758895300 - 33382, inputShutdownKey) + portNumber +
                    decrypt(758895300 - 41854, 758895300 - 23357, inputShutdownKey) + connectionId, t)

      }
    }
    // Mirror of the handler above: the accepted socket's output shutdown becomes a local input
    // shutdown, and the socket closes once output is also shut.
    rdConnection.acceptedConnectionSocketOutputShutdown.advise(lifetime) {
      val outputShutdownKey = 62614888290248L.toInt()
      try {
        if (logger.isDebugEnabled) {
          logger.debug(decrypt(1439935020 - 40537, 1439935020 - 40128, outputShutdownKey) + portNumber +
                       decrypt(1439935020 - 40543, 1439935020 - 22304, outputShutdownKey) + connectionId)
        }
        socket.shutdownInput()
        if (socket.isOutputShutdown) {
          if (logger.isDebugEnabled) {
            logger.debug(decrypt(1439935020 - 40538, 1439935020 - 12448, outputShutdownKey) + portNumber +
                         decrypt(1439935020 - 40543, 1439935020 - 22304, outputShutdownKey) + connectionId)
          }
          socket.close()
        }
      }
      catch (t: Throwable) {
        logger.warn(decrypt(1439935020 - 40539, 1439935020 - 18717, outputShutdownKey) + portNumber +
                    decrypt(1439935020 - 40543, 1439935020 - 22304, outputShutdownKey) + connectionId, t)

      }
    }

    // A failed write fires only destinationSocketOutputShutdown; the read loop keeps running until
    // it ends on its own.
    rdConnection.toDestinationSocket.advise(lifetime) {
      val trafficKey = 88819176005733L.toInt()
      try {
        receivedBytesCounter.add(it.bytes.size.toLong());
        if (logger.isTraceEnabled) {
          logger.trace(decrypt(747754350 - 55028, 747623280 + 45662, trafficKey) + it.counter +
                       decrypt(747754350 - 55027, -747754350 + 58851, trafficKey) + connectionId)
        }
        socket.getOutputStream().write(it.bytes)
      }
      catch (e: IOException) {
        logger.debug(decrypt(747754350 - 55030, -747754350 + 57145, trafficKey) + portNumber +
                     decrypt(747754350 - 55054, 747623280 + 53553, trafficKey) + connectionId, e)
        rdConnection.destinationSocketOutputShutdown.fire(Unit)
      }
    }
    if (logger.isDebugEnabled) {
      logger.debug(decrypt(-1898942160 + 20835, 1898942160 - 15602, stringKey) + rdConnection.clientInitiatedPortNumber +
                   decrypt(-1898942160 + 20832, 1898942160 - 27666, stringKey) + port.rdPortState.valueOrNull?.socketAddress?.port +
                   decrypt(-1898942160 + 20833, 1898942160 - 15387, stringKey) + portNumber +
                   decrypt(-1898942160 + 20830, -1898942160 + 31237, stringKey) + connectionId)
    }

    // Fired only after all handlers above are in place.
    rdConnection.ready.fire(Unit)
    // Sequence number carried in each DebugTrafficInfo; it grows by one per forwarded chunk.
    var i = 0
    // Forward data read from the local socket until it ends or fails
    val readBuffer = ByteArray(1024 * 1024 * 4)
    while (lifetime.isAlive) {

      try {

        if (logger.isTraceEnabled) {
          logger.trace(decrypt(-1898942160 + 20831, 1898942160 - 16888, stringKey) + connectionId)
        }
        val numberOfReadBytes = socket.getInputStream().read(readBuffer)
        // -1 means the local peer closed its side, which ends forwarding normally.
        if (numberOfReadBytes == -1) {
          if (logger.isDebugEnabled) {
            logger.debug(decrypt(-1898942160 + 20828, 1898942160 - 33861, stringKey) + connectionId)
          }
          break
        }
        // A read into a non-empty buffer blocks until at least one byte arrives, so 0 is logged as
        // an error and ends the loop.
        if (numberOfReadBytes == 0) {
          logger.error(decrypt(-1898942160 + 20829, -1898942160 + 13766, stringKey) + connectionId)
          break
        }

        sentBytesCounter.add(numberOfReadBytes.toLong());

        if (logger.isTraceEnabled) {
          logger.trace(decrypt(-1898942160 + 20826, -1898942160 + 9915, stringKey) + i +
                       decrypt(-1898942160 + 20827, 1898942160 - 19527, stringKey) + numberOfReadBytes +
                       decrypt(-1898942160 + 20824, 1898942160 - 31410, stringKey) + connectionId)
        }
        // take(n).toByteArray copies exactly n bytes, so a 1500-byte read sends a new 1500-byte
        // array that later reads cannot overwrite.
        rdConnection.toServerSocket.fire(DebugTrafficInfo(i, readBuffer.take(numberOfReadBytes).toByteArray()))
        i++
      }
      catch (e: SocketTimeoutException) {
        if (logger.isDebugEnabled) {
          logger.debug(decrypt(-1898942160 + 20825, -1898942160 + 29356, stringKey) + socket.soTimeout +
                       decrypt(-1898942160 + 20822, 1898942160 - 36262, stringKey) + connectionId)
        }
        break
      }
      catch (e: SocketException) {
        // Logs the exception class and message, substituting a fixed text when the message is
        // null.
        logger.warn(decrypt(-1898942160 + 20820, -1898942160 + 26798, stringKey) + e.javaClass +
                    decrypt(-1898942160 + 20821, -1898942160 + 26547, stringKey) +
                    (e.message ?: decrypt(-1898942160 + 20823, -1898942160 + 20992, stringKey)) +
                    decrypt(-1898942160 + 20818, -1898942160 + 15452, stringKey) + connectionId)
        break
      }
      catch (e: IOException) {
        logger.warn(decrypt(-1898942160 + 20819, 1898942160 - 5714, stringKey) + connectionId, e)
        break
      }
      catch (t: Throwable) {
        logger.warn(decrypt(-1898942160 + 20816, -1898942160 + 30801, stringKey) + connectionId, t)
        break
      }
    }
    if (logger.isDebugEnabled) {
      // Logging isAlive shows whether the loop ended because the lifetime ended or because of a
      // break.
      logger.debug(decrypt(-1898942160 + 20817, 1898942160 - 7802, stringKey) + connectionId +
                   decrypt(-1898942160 + 20878, -1898942160 + 4211, stringKey) + lifetime.isAlive)
    }

    // Both signals fire whichever way the loop ended.
    rdConnection.destinationSocketInputShutdown.fire(Unit)
    rdConnection.destinationSocketOutputShutdown.fire(Unit)
    return
  }
}
