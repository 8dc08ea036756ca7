/*
 * Listens on a local TCP port for a forwarded port and relays each accepted client connection
 * through an RdConnection model object. start binds the server socket and starts a daemon thread
 * that accepts clients until the lifetime ends; changeListeningSocket swaps in a socket on another
 * port with its own thread. For each client, monitorOneConnection wires model signals to the
 * socket: bytes from the model are written to the client, a reader thread fires bytes read from
 * the client back to the model, and shutdown signals half-close the socket. Socket cleanup follows
 * nested lifetimes, and changes to the connection list and port state are posted to the
 * application thread.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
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
 * Owns one server socket and one accept thread at a time. start must run before
 * changeListeningSocket, because the serverSocket and trafficThread getters throw until their
 * backing fields are set.
 */
class ServerSocketWrapper(private val lifetime: Lifetime, val rdPort: RdForwardedPort, uniqueId: String) {

  /**
   * take(7) keeps at most the first seven characters, so a shorter uniqueId is used whole; the
   * suffix keeps each wrapper's counter names distinct.
   */
  private val name = uniqueId.take(7)
  private val meter = TelemetryManager.getMeter(RDCT)
  /**
   * Counts bytes read from the client socket and fired to the model, added in the reader thread
   * just before each chunk is fired.
   */
  private val sentBytesCounter = meter.counterBuilder(
    decryptString(-1436920410 + 39487, 1436920410 - 31426, 104310433821128L.toInt()) + name)
    .setUnit(decryptString(-1436920410 + 39484, -1436920410 + 21991, 104310433821128L.toInt())).build()
  /**
   * Counts bytes coming from the model, added before the write to the client, so a chunk whose
   * write fails is still counted.
   */
  private val receivedBytesCounter = meter.counterBuilder(
    decryptString(-1436920410 + 39485, -1436920410 + 42195, 104310433821128L.toInt()) + name)
    .setUnit(decryptString(-1436920410 + 39482, -1436920410 + 37232, 104310433821128L.toInt())).build()
  /**
   * Null until start runs; changeListeningSocket replaces it with the newly bound socket.
   */
  private var _serverSocket: ServerSocket? = null

  init {
    // Closing the server socket when the lifetime ends unblocks accept in the listening thread
    // with a SocketException, which ends its loop. If start never ran, the getter throws
    // IllegalStateException, which is caught here and logged as a warning.
    lifetime.onTermination {
      val key = 76327290311690L.toInt()
      if (logger.isDebugEnabled) logger.debug(decryptString(1426565880 - 57530, -1426565880 + 48316, key))
      try {
        if (!serverSocket.isClosed) serverSocket.close()
      }
      catch (e: Throwable) {
        logger.warn(e)
      }
    }
  }

  /**
   * checkNotNull turns a missing socket into IllegalStateException, so use before start fails
   * loudly instead of with a null dereference.
   */
  private val serverSocket
    get() = checkNotNull(_serverSocket) { decryptString(-784453950 - 44001, 784453950 + 22799, 31477030837446L.toInt()) }
  /**
   * Held only so start and changeListeningSocket can start the thread after assigning it; the
   * thread is never joined.
   */
  private var _trafficThread: Thread? = null
  private val trafficThread
    get() = checkNotNull(_trafficThread) { decryptString(-1482532770 - 39143, 1482532770 + 41149, 5032219107667L.toInt()) }
  /**
   * Read from the Registry on each access, so a changed value applies only to sockets created
   * afterwards. Zero or less leaves accept blocking without a timeout.
   */
  private val acceptTimeout
    get() = Registry.intValue(decryptString(-1943243820 + 26635, 1943243820 - 13536, 83384846812662L.toInt()))
  /**
   * Read timeout for each accepted client; the reader thread treats a timeout as the end of that
   * connection, not as a reason to retry.
   */
  private val clientConnectionTimeout
    get() = Registry.intValue(decryptString(-1762236150 - 30947, 1762236150 + 41708, 45211358440961L.toInt()))

  /**
   * Order matters: createListeningSocket sets rdPortState, which the thread name reads through
   * valueOrThrow, and the thread captures the socket it must accept on. With ERROR_WHEN_BUSY a
   * bind failure propagates from here before any thread exists.
   */
  fun start() {
    val key = 115017145753105L.toInt()
    _serverSocket = createListeningSocket()
    _trafficThread = createListeningThread(serverSocket)
    logger.info(decryptString(-2078376990 - 48046, -2078376990 - 40329, key) + rdPort.rdPortState.valueOrThrow.readable() +
                decryptString(-2078376990 - 48047, 2078376990 + 33383, key) + rdPort.portNumber)
    trafficThread.start()
  }

  /**
   * The new socket is bound before the old one is closed, so a bind failure leaves the current
   * listener running untouched. Closing the old socket makes its accept thread get a
   * SocketException, log a warning and exit. The posted state update reads serverSocket when it
   * runs, so it reports whichever socket is current at that moment.
   */
  fun changeListeningSocket(newPort: Int) {
    val newSocket = createNewSocket(newPort)
    val newThread = createListeningThread(newSocket)
    serverSocket.close()
    _serverSocket = newSocket
    _trafficThread = newThread
    application.invokeLater({
                              rdPort.rdPortState.set(RdPortState(SocketState.LISTENING,
                                                                 (serverSocket.localSocketAddress as InetSocketAddress).toRdSocketAddress(),
                                                                 null))
                            }, ModalityState.any())
    trafficThread.start()
  }

  /**
   * Binds to the IP of the address currently held in rdPortState, falling back to a fixed address
   * when no state or address is available. The backlog is 1000, and rdPortState is left for the
   * caller to update.
   */
  private fun createNewSocket(port: Int): ServerSocket {
    val key = 65045576558887L.toInt()
    return ServerSocket().apply {
      reuseAddress = true
      if (acceptTimeout > 0) soTimeout = acceptTimeout
      val ip = rdPort.rdPortState.valueOrNull?.socketAddress?.toSocketAddress()?.address
               ?: Inet4Address.getByName(decryptString(-1703123580 + 4480, -1703123580 - 3668, key))
      bind(InetSocketAddress(ip, port), 1000)
    }
  }

  /**
   * Tries the desired address first, or a fixed host combined with portNumber; what happens when
   * that bind fails depends on portStrategy.
   */
  private fun createListeningSocket(): ServerSocket {
    val key = 696111179626L.toInt()
    // Now create to new socket with a specific port
    val portStrategy = rdPort.portStrategy
    val socketAddress = rdPort.desiredSocketAddress
                        ?: RdSocketAddress(decryptString(326495370 + 3264, 326495370 - 14544, key), rdPort.portNumber)
    val serverSocket = ServerSocket()

    // On success the function returns from inside the try. Otherwise the caught IOException
    // becomes the value of the try expression, so it can be rethrown later unchanged.
    val bindingException = try {
      serverSocket.reuseAddress = true
      if (acceptTimeout > 0) serverSocket.soTimeout = acceptTimeout
      serverSocket.bind(socketAddress.toSocketAddress(), 1000)
      // The state records the requested address as given, not the address the OS reports after
      // binding.
      rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, socketAddress, null))
      return serverSocket // creation was successful
    }
    catch (e: IOException) {
      e
    }

    // The when covers both strategies without an else branch, so each value of PortStrategy must
    // be handled here.
    return when (portStrategy) {
      PortStrategy.REASSIGN_WHEN_BUSY -> {
        // If the desired port is unavailable, use the first available port instead
        val ip = socketAddress.toSocketAddress()!!.address
        // Port 0 asks the OS for any free port on the same IP; the chosen port is then read back
        // from localSocketAddress for the published state.
        serverSocket.bind(InetSocketAddress(ip, 0), 1000)
        rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, RdSocketAddress(ip.hostAddress,
                                                                                  (serverSocket.localSocketAddress as InetSocketAddress).port), null))
        serverSocket
      }
      // Hands the original bind exception to the caller of start.
      PortStrategy.ERROR_WHEN_BUSY -> throw bindingException
    }
  }

  /**
   * Runs on the accept thread and only wires things up before returning. The reader thread starts
   * only when the model fires ready, so no client bytes are fired before that.
   */
  private fun monitorOneConnection(clientSocket: Socket) {
    val key = 120301467226868L.toInt()
    val portNumber = rdPort.portNumber
    val connectionId = UUID.randomUUID().toString()
    if (logger.isDebugEnabled) {
      logger.debug(decryptString(-566746680 - 5376, -566746680 - 1370, key) + clientSocket.port +
                   decryptString(-566746680 - 5375, 566746680 - 13575, key) + rdPort.rdPortState.valueOrThrow.readable() +
                   decryptString(-566746680 - 5375, 566746680 - 13575, key) + portNumber +
                   decryptString(-566746680 - 5370, 566746680 - 10934, key) + connectionId)
    }
    // Applied before the reader thread can start, so every read on this client is bounded by the
    // timeout.
    if (clientConnectionTimeout > 0) clientSocket.soTimeout = clientConnectionTimeout
    // The nested lifetime ends either with the wrapper's lifetime or when a handler below calls
    // terminate. Every subscription and the scheduler are bound to it, so ending it detaches all
    // of them and runs the cleanup registered further down.
    val connectionDef = lifetime.createNested()
    val connectionLifetime = connectionDef.lifetime
    val scheduler = SingleThreadScheduler(connectionLifetime, decryptString(-566746680 - 5369, -566746680 - 8006, key) + portNumber)
    val connection = RdConnection(connectionId, clientSocket.port)
    connection.setScheduler(scheduler)
    // Writes each chunk from the model to the client. An IOException terminates the whole
    // connection, closing the socket and removing it from the port's list.
    connection.toServerSocket.advise(connectionLifetime) {
      val writeKey = 57146413618159L.toInt()
      if (logger.isTraceEnabled) logger.trace(decryptString(1873776720 - 17012, -1873776720 + 28579, writeKey) + it.counter +
                                              decryptString(1873776720 - 17009, -1873776720 + 32862, writeKey) + it.bytes.size +
                                              decryptString(1873776720 - 17015, 1873776720 - 16297, writeKey) + connectionId)
      try {
        receivedBytesCounter.add(it.bytes.size.toLong())
        clientSocket.getOutputStream().write(it.bytes)
      }
      catch (e: IOException) {
        logger.warn(decryptString(1873776720 - 17010, 1873776720 - 16237, writeKey) + connectionId)
        connectionDef.terminate()
      }
    }
    // The far end stopped sending, so the client's output is half-closed. When the input side is
    // already shut down or the socket is closed, both directions are finished and the connection
    // lifetime is ended.
    connection.destinationSocketInputShutdown.advise(connectionLifetime) {
      val inputShutdownKey = 83556908733167L.toInt()
      if (logger.isDebugEnabled) logger.debug(decryptString(-1680055260 + 59580, 1680055260 - 45738, inputShutdownKey) + portNumber +
                                              decryptString(-1680055260 + 59573, -1680055260 + 60803, inputShutdownKey) + connectionId)
      try {
        clientSocket.shutdownOutput()
        if (clientSocket.isInputShutdown || clientSocket.isClosed) {
          if (logger.isDebugEnabled) logger.debug(decryptString(-1680055260 + 59583, -1679924190 + 61218, inputShutdownKey) + portNumber +
                                                  decryptString(-1680055260 + 59573, -1680055260 + 60803, inputShutdownKey) + connectionId)
          connectionDef.terminate()
        }
      }
      catch (e: Throwable) {
        logger.warn(decryptString(-1680055260 + 59582, -1680055260 + 62650, inputShutdownKey) + portNumber +
                    decryptString(-1680055260 + 59573, -1680055260 + 60803, inputShutdownKey) + connectionId, e)
      }
    }
    // Mirrors the handler above for the other direction: shut down the client's input, and end the
    // connection once output is also shut down or the socket is closed.
    connection.destinationSocketOutputShutdown.advise(connectionLifetime) {
      val outputShutdownKey = 119253333663634L.toInt()
      if (logger.isDebugEnabled) logger.debug(decryptString(-728355990 + 54830, -728224920 - 61086, outputShutdownKey) + portNumber +
                                              decryptString(-728355990 + 54842, -728355990 + 61808, outputShutdownKey) + connectionId)
      try {
        clientSocket.shutdownInput()
        if (clientSocket.isOutputShutdown || clientSocket.isClosed) {
          if (logger.isDebugEnabled) logger.debug(decryptString(-728355990 + 54831, -728355990 + 58913, outputShutdownKey) + portNumber +
                                                  decryptString(-728355990 + 54842, -728355990 + 61808, outputShutdownKey) + connectionId)
          connectionDef.terminate()
        }
      }
      catch (e: Throwable) {
        logger.warn(decryptString(-728355990 + 54832, -728224920 - 50944, outputShutdownKey) + portNumber +
                    decryptString(-728355990 + 54842, -728355990 + 61808, outputShutdownKey) + connectionId, e)
      }
    }

    // Closes the client socket if it is still open, then posts removal of the connection from
    // rdPort.connections to the application thread. Failures while closing are logged as errors
    // and do not stop the removal.
    connectionLifetime.onTermination {
      val terminationKey = 39743494965996L.toInt()
      if (logger.isDebugEnabled) {
        logger.debug(decryptString(-2132377830 - 27189, 2132377830 + 11188, terminationKey) + clientSocket.port +
                     decryptString(-2132377830 - 27209, 2132377830 + 12355, terminationKey) + rdPort.rdPortState.valueOrThrow.readable() +
                     decryptString(-2132377830 - 27209, 2132377830 + 12355, terminationKey) + portNumber +
                     decryptString(-2132377830 - 27200, -2132377830 - 30070, terminationKey) + connectionId)
      }
      try {
        if (logger.isDebugEnabled) logger.debug(decryptString(-2132377830 - 27184, -2132377830 - 7085, terminationKey) + connectionId)
        if (!clientSocket.isClosed) {
          if (logger.isTraceEnabled) logger.trace(decryptString(-2132377830 - 27183, -2132377830 - 21155, terminationKey) + connectionId)
          clientSocket.close()
        }
      }
      catch (e: Throwable) {
        logger.error(e)
      }
      application.invokeLater {
        rdPort.connections.remove(connection)
      }
    }

    val threadName = decryptString(-566746680 - 5372, 566746680 - 16069, key) + connectionId
    // Created unstarted; the ready handler below starts it.
    val connectionThread = thread(name = threadName, isDaemon = true, start = false) {
      val readKey = 31400799625383L.toInt()
      var counter = 0
      if (logger.isDebugEnabled) logger.debug(decryptString(293727870 - 12251, 293727870 - 17533, readKey) + threadName +
                                              decryptString(293727870 - 12252, -293727870 - 3518, readKey))
      // A single buffer is reused for every read; take(bytesRead) copies the filled part before
      // firing, so the next read cannot overwrite data already handed to the model.
      val buffer = ByteArray(4096)
      // The loop ends when the lifetime ends, at end of stream (-1), on a zero-length read, on a
      // read timeout, or on any exception. A read blocked when the lifetime ends fails once the
      // socket is closed and leaves through the IOException branch.
      while (connectionLifetime.isAlive) {
        try {
          if (logger.isTraceEnabled) logger.trace(decryptString(293727870 - 12249, -293727870 + 4874, readKey) + connectionId)
          val bytesRead = clientSocket.getInputStream().read(buffer)
          if (bytesRead == -1) {
            if (logger.isDebugEnabled) logger.debug(decryptString(293727870 - 12250, 293727870 + 2758, readKey) + connectionId)
            break
          }
          // A blocking read into a non-empty buffer never returns zero, so this branch is logged
          // as an error and the loop stops.
          if (bytesRead == 0) {
            logger.error(decryptString(293727870 - 12247, -293727870 + 8140, readKey) + connectionId)
            break
          }
          sentBytesCounter.add(bytesRead.toLong())
          if (logger.isTraceEnabled) logger.trace(decryptString(293727870 - 12248, -293727870 + 3339, readKey) + counter +
                                                  decryptString(293727870 - 12229, 293727870 - 7666, readKey) + bytesRead +
                                                  decryptString(293727870 - 12269, 293727870 - 19087, readKey) + connectionId)
          connection.toDestinationSocket.fire(DebugTrafficInfo(counter, buffer.take(bytesRead).toByteArray()))

          // Per-connection sequence number starting at 0, so the third chunk is fired with counter
          // 2.
          counter++
        }
        catch (e: SocketTimeoutException) {
          if (logger.isDebugEnabled) logger.debug(decryptString(293727870 - 12230, 293727870 - 4133, readKey) + clientSocket.soTimeout +
                                                  decryptString(293727870 - 12227, 293727870 - 13902, readKey) + connectionId)
          break
        }
        catch (e: IOException) {
          logger.warn(decryptString(293727870 - 12225, 293727870 - 6125, readKey) + e.javaClass +
                      decryptString(293727870 - 12226, 293727870 - 12647, readKey) +
                      (e.message ?: decryptString(293727870 - 12228, -293727870 + 16250, readKey)) +
                      decryptString(293727870 - 12223, -293727870 + 22108, readKey) + connectionId)
          break
        }
        catch (e: Throwable) {
          logger.error(decryptString(293727870 - 12224, 293727870 - 27437, readKey) + connectionId, e)
          break
        }
      }

      if (logger.isDebugEnabled) logger.debug(decryptString(293727870 - 12237, 293727870 + 810, readKey) + connectionId)
      // Input shutdown is always reported once reading stops. Output shutdown is also reported
      // only when the socket is already closed, for example after the connection lifetime has
      // closed it.
      connection.acceptedConnectionSocketInputShutdown.fire(Unit)
      if (clientSocket.isClosed) {
        if (logger.isDebugEnabled) logger.debug(decryptString(293727870 - 12238, -293727870 - 2825, readKey) + connectionId)
        connection.acceptedConnectionSocketOutputShutdown.fire(Unit)
      }

      logger.debug(decryptString(293727870 - 12235, -293727870 + 27546, readKey) + threadName +
                   decryptString(293727870 - 12236, -293727870 - 3837, readKey))
    }
    // Assumes ready fires at most once per connection, since starting the same Thread twice throws
    // IllegalThreadStateException.
    connection.ready.advise(connectionLifetime) {
      val readyKey = 107546196606633L.toInt()
      if (logger.isDebugEnabled) logger.debug(decryptString(215479080 + 11667, -215479080 - 28505, readyKey) + connectionId)
      connectionThread.start()
    }
    if (logger.isDebugEnabled) {
      logger.debug(decryptString(-566746680 - 5371, -566746680 + 15748, key) + clientSocket.port +
                   decryptString(-566746680 - 5375, 566746680 - 13575, key) + rdPort.rdPortState.valueOrThrow.readable() +
                   decryptString(-566746680 - 5375, 566746680 - 13575, key) + portNumber +
                   decryptString(-566746680 - 5382, -566746680 - 4108, key) + connectionId)
    }
    // The connection is published to the port's list last, after every handler is in place;
    // ModalityState.any lets this run even while a modal dialog is shown.
    application.invokeLater({
                              rdPort.connections.add(connection)
                            }, ModalityState.any())
  }

  /**
   * Returns an unstarted daemon thread bound to the socket given as the argument, not to the
   * serverSocket field, so a replaced socket's thread keeps using its own socket.
   */
  private fun createListeningThread(serverSocket: ServerSocket): Thread {
    val key = 47492017996315L.toInt()
    val portNumber = rdPort.portNumber
    return thread(name = decryptString(-1730386140 + 13576, 1730386140 - 38759, key) + rdPort.rdPortState.valueOrThrow.readable() +
                         decryptString(-1730386140 + 13570, 1730386140 - 24318, key) + portNumber,
                  isDaemon = true, start = false) {
      val loopKey = 131290906536287L.toInt()
      logger.info(decryptString(-1948748760 + 33572, -1948748760 + 6185, loopKey) + rdPort.rdPortState.valueOrThrow.readable() +
                  decryptString(-1948748760 + 33594, 1948748760 - 14654, loopKey) + portNumber)
      // With an accept timeout, SocketTimeoutException makes the loop check the lifetime again
      // after each timeout period. A SocketException, for example from a closed socket, or any
      // other error falls through to the close and break below.
      while (true) {
        if (lifetime.isAlive) {
          try {
            val clientSocket = serverSocket.accept()
            // Checked again after accept because the lifetime may end while accept is blocked; a
            // client accepted then is closed without being monitored.
            if (lifetime.isAlive) {
              if (logger.isTraceEnabled) logger.trace(
                decryptString(-1948748760 + 33575, -1948748760 + 5240, loopKey) + clientSocket.port +
                decryptString(-1948748760 + 33594, 1948748760 - 14654, loopKey) + rdPort.rdPortState.valueOrThrow.readable() +
                decryptString(-1948748760 + 33594, 1948748760 - 14654, loopKey) + portNumber)
              // Accepting resumes only after this returns, which is quick because it only sets up
              // handlers.
              monitorOneConnection(clientSocket)
            }
            else {
              if (logger.isTraceEnabled) logger.trace(decryptString(-1948748760 + 33574, 1948748760 - 29438, loopKey))
              clientSocket.close()
            }
            continue
          }
          catch (e: SocketTimeoutException) {
            continue
          }
          catch (e: SocketException) {
            logger.warn(decryptString(-1948748760 + 33545, -1948748760 + 3617, loopKey), e)
          }
          catch (e: Throwable) {
            logger.error(e)
          }
        }

        // close server socket
        try {
          if (!serverSocket.isClosed) serverSocket.close()
        }
        catch (e: Throwable) {
          logger.warn(e)
        }
        logger.info(decryptString(-1948748760 + 33544, -1948748760 + 21235, loopKey) + rdPort.rdPortState.valueOrThrow.readable() +
                    decryptString(-1948748760 + 33594, 1948748760 - 14654, loopKey) + portNumber)
        // The loop is left only here, after the socket is closed; every exit path passes through
        // the close above.
        break
      }
    }
  }

  /**
   * Shared by all instances: the logger and a string table that decryptString fills lazily.
   */
  companion object {
    private val SEGMENT_KEYS = intArrayOf(35, 42, 112, 120, 87, 60, 52)
    private val STRING_KEYS = intArrayOf(
      119, 54, 202, 100, 183, 190, 210, 45, 26, 49,
      23, 150, 252, 254, 33, 78, 83, 241, 231, 107,
      69, 129, 58, 242, 201, 36, 106, 75, 70, 4,
      189, 90, 245, 94, 127, 20, 151, 91, 88, 200,
      40, 85, 55, 51, 206, 32, 240, 249, 95, 103,
      166, 180, 162, 135, 17, 108, 144, 110, 234, 64,
      27, 9, 12, 59, 142, 187, 175, 165, 227, 50,
      214, 96, 114, 29, 7, 53, 118, 22, 115, 207,
      193, 248, 111, 86, 131, 146, 216, 159, 233, 2,
      138, 6, 18, 126, 145, 60, 30, 47, 229, 56,
      123, 152, 136, 222, 204, 253, 192, 170, 178, 132,
      21, 246, 52, 198, 5, 238, 220, 217, 31, 1,
      72, 160, 19, 109, 66, 225, 102, 182, 116, 215,
      128, 121, 79, 122, 205, 38, 186, 143, 99, 226,
      130, 197, 161, 153, 57, 203, 87, 177, 0, 112,
      39, 3, 13, 209, 101, 46, 171, 181, 67, 213,
      212, 117, 133, 125, 167, 105, 48, 81, 223, 224,
      82, 147, 174, 184, 208, 93, 156, 155, 243, 149,
      89, 194, 42, 15, 219, 61, 157, 92, 44, 141,
      71, 41, 10, 188, 80, 74, 247, 113, 8, 140,
      255, 172, 98, 236, 239, 221, 25, 176, 148, 137,
      104, 228, 139, 185, 235, 73, 34, 232, 63, 84,
      134, 124, 62, 97, 14, 77, 218, 199, 163, 230,
      120, 11, 168, 43, 211, 244, 154, 251, 164, 237,
      16, 195, 169, 35, 173, 191, 250, 68, 179, 76,
      24, 37, 158, 28, 196, 65)
    /**
     * Both arrays have 67 slots. encryptedStrings holds encoded entries; decryptedStrings caches
     * the decoded text under the same slot index.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    /**
     * Each run starts with a segment whose length is set before the loop. After it, every
     * following segment is preceded by one character whose code is that segment's length. When a
     * run is used up, the second run is set up with its own starting length and key, and the loop
     * stops after that run.
     */
    init {
      // The string table is stored as two runs of length-prefixed segments
      val strings = arrayOfNulls<String>(67)
      var count = 0
      var data = ""
      var dataLength = data.length
      var segmentLength = 8
      var offset = -1
      var segmentKey = 11
      var lastPart = false
      while (true) {
        offset++
        strings[count++] = decodeSegment(data.substring(offset, offset + segmentLength), segmentKey)
        offset += segmentLength
        if (offset < dataLength) {
          segmentLength = data[offset].code
          continue
        }
        if (lastPart) break
        data = ""
        dataLength = data.length
        segmentLength = 23
        offset = -1
        segmentKey = 100
        lastPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(67)
    }

    val logger: Logger = Logger.getInstance(ServerSocketWrapper::class.java)

    /**
     * XORs each character with segmentKey combined with a repeating key entry chosen by index % 7,
     * so the character at index 8 uses entry 1. The result is interned.
     */
    private fun decodeSegment(segment: String, segmentKey: Int): String {
      val chars = segment.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (segmentKey xor SEGMENT_KEYS[index % 7])).toChar()
        index++
      }
      while (index < chars.size)
      return String(chars).intern()
    }

    /**
     * The slot comes from the low 16 bits of index xor key xor a constant, and must fall within
     * the 67 table entries. Characters at even and odd positions each get their own byte key,
     * taken from seed xor key minus a shift selected by the first encoded character. Each result
     * is cached, so later calls for the same slot return it regardless of seed.
     */
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      val slot = (index xor key xor 0x5e2e) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = STRING_KEYS[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        // Wraps a negative result back into a byte: a low byte of 10 with a shift of 30 gives -20,
        // which becomes 236.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the key right by 3 bits within a byte, so 1 becomes 32, then XORs in the
            // decoded character. Each output therefore depends on the characters decoded before it
            // at positions of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
