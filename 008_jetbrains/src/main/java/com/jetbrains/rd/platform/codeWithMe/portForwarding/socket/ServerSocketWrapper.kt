/*
 * Listens on a local TCP port for a forwarded port and relays each accepted client connection
 * through an RdConnection: bytes read from the client are fired on toDestinationSocket, and bytes
 * arriving on toServerSocket are written back to the client. start binds the socket, writes the
 * bound address into rdPort.rdPortState and then launches a daemon accept thread.
 * changeListeningSocket later swaps in a socket on another port. Each accepted connection gets a
 * nested lifetime, its own scheduler and a reader thread that starts only after the connection's
 * ready signal, and half-close events are mirrored in both directions until both sides are shut.
 * Log texts, telemetry names and registry keys come from the companion's decrypt, which rebuilds
 * strings from a packed table and caches them.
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
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.scheduler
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
 * Holds one listening socket at a time in _serverSocket and the thread accepting on it in
 * _trafficThread; both stay null until start runs.
 */
class ServerSocketWrapper(private val lifetime: Lifetime, val rdPort: RdForwardedPort, uniqueId: String) {
  /**
   * Only the first seven characters of uniqueId go into the counter names; a shorter id is used
   * whole.
   */
  private val name = uniqueId.take(7)

  private val meter = TelemetryManager.getMeter(RDCT)
  /**
   * Counts bytes read from accepted clients and forwarded onward; it is incremented in each
   * connection's reader thread.
   */
  private val sentBytesCounter = meter.counterBuilder(decrypt(1910869530 - 7687, 1910869530 - 6852, 5593958267842L.toInt()) + name)
    .setUnit(decrypt(1910869530 - 7686, -1910869530 + 7638, 5593958267842L.toInt())).build()
  /**
   * Counts bytes arriving on toServerSocket before they are written to the client socket, so bytes
   * whose write then fails are still counted.
   */
  private val receivedBytesCounter = meter.counterBuilder(decrypt(1910869530 - 7685, -1910869530 + 21497, 5593958267842L.toInt()) + name)
    .setUnit(decrypt(1910869530 - 7684, 1910869530 - 13879, 5593958267842L.toInt())).build()

  private var _serverSocket: ServerSocket? = null
  private var _trafficThread: Thread? = null

  init {
    // Closing the listening socket makes a blocked accept throw SocketException, which ends the
    // accept loop. If start never ran, the serverSocket getter throws here and the catch logs it
    // as a warning.
    lifetime.onTermination {
      if (logger.isDebugEnabled) logger.debug(decrypt(1459071240 + 58969, 1459202310 - 64386, 78242878375081L.toInt()))

      try {
        if (serverSocket.isClosed) return@onTermination
        serverSocket.close()
      } catch (t: Throwable) {
        logger.warn(t)
      }
    }
  }

  /**
   * Fails with IllegalStateException until start has assigned a socket.
   */
  private val serverSocket: ServerSocket
    get() = _serverSocket ?: error(decrypt(346418010 - 57516, -346418010 + 32708, 13095701660021L.toInt()))

  /**
   * Read from the registry on every access, so a changed value applies to the next socket created;
   * zero or less leaves accept blocking without a timeout.
   */
  private val acceptTimeout: Int
    get() = Registry.intValue(decrypt(-427026060 - 37695, -427026060 - 21424, 60567201762784L.toInt()))

  /**
   * Per-client read timeout in milliseconds, read again for each accepted connection; zero or less
   * leaves client reads blocking indefinitely.
   */
  private val clientConnectionTimeout: Int
    get() = Registry.intValue(decrypt(582737220 + 61007, -582737220 - 61564, 78813232660553L.toInt()))

  private val trafficThread: Thread
    get() = _trafficThread ?: error(decrypt(964675200 - 57689, -964675200 + 58216, 98952716136191L.toInt()))

  /**
   * Creates a listening socket, binds it,
   * and starts the thread that listens in another thread, immediately returning.
   */
  fun start() {
    // Must run before createListeningThread, because the thread setup reads rdPortState with
    // valueOrThrow and createListeningSocket is what sets it.
    _serverSocket = createListeningSocket()
    _trafficThread = createListeningThread(serverSocket)

    logger.info(decrypt(1158003450 + 6174, -1158003450 + 13373, 134815886448833L.toInt()) +
                rdPort.rdPortState.valueOrThrow.readable() +
                decrypt(1158003450 + 6181, 1158003450 + 6538, 134815886448833L.toInt()) +
                rdPort.portNumber)

    trafficThread.start()
  }


  /**
   * Replaces the listening socket with a new one bound to the specified port,
   * closes the old socket and starts a new accepting thread for the new socket.
   * @param newPort a number of a new port for forwarding.
   */
  fun changeListeningSocket(newPort: Int) {
    // The new socket is bound before the old one is closed, so a bind IOException leaves the
    // current socket and thread untouched.
    val newSocket = createNewSocket(newPort)
    // The thread name and its start log use rdPortState as it is now, since the state update below
    // is only queued and has not run yet.
    val newThread = createListeningThread(newSocket)
    // Closing the old socket makes its accept thread fail with SocketException and exit;
    // connections it already accepted keep running under their own lifetimes.
    serverSocket.close()
    _serverSocket = newSocket
    _trafficThread = newThread
    // Queued on the application thread with any modality, so it also runs while a modal dialog is
    // open; serverSocket is read when the lambda runs, by which time it refers to the new socket.
    application.invokeLater({
                              rdPort.rdPortState.set(
                                RdPortState(
                                  SocketState.LISTENING,
                                  (serverSocket.localSocketAddress as InetSocketAddress).toRdSocketAddress(),
                                  null))
                            }, ModalityState.any())
    trafficThread.start()
  }

  /**
   * Binds on the host of the current rdPortState address and falls back to a fixed host only when
   * there is no state or address; unlike createListeningSocket it neither retries on a busy port
   * nor updates rdPortState itself.
   */
  private fun createNewSocket(port: Int): ServerSocket {
    val serverSocket = ServerSocket()
    serverSocket.reuseAddress = true
    if (acceptTimeout > 0) {
      serverSocket.soTimeout = acceptTimeout
    }

    val host = rdPort.rdPortState.valueOrNull?.socketAddress?.toSocketAddress()?.address
               ?: Inet4Address.getByName(decrypt(-53476560 - 12726, 53476560 + 2931, 111991218739877L.toInt()))
    // The second argument is the backlog: up to 1000 pending connections can queue before accept
    // takes them.
    serverSocket.bind(InetSocketAddress(host, port), 1000)
    return serverSocket
  }

  /**
   * Binds desiredSocketAddress when set, else the port number on a default host, and records the
   * address actually bound in rdPortState.
   */
  private fun createListeningSocket(): ServerSocket {
    val portStrategy = rdPort.portStrategy

    val requestedAddress = rdPort.desiredSocketAddress
                           ?: RdSocketAddress(decrypt(1221179190 + 44382, -1221179190 - 27839, 409243103048L.toInt()), rdPort.portNumber)

    val serverSocket = ServerSocket()
    serverSocket.reuseAddress = true
    if (acceptTimeout > 0)
      serverSocket.soTimeout = acceptTimeout

    try {
      serverSocket.bind(requestedAddress.toSocketAddress(), 1000)
      // Set synchronously on the calling thread, whereas changeListeningSocket queues its update.
      rdPort.rdPortState.set(RdPortState(SocketState.LISTENING, requestedAddress, null))
    }
    catch (e: IOException) {
      // Only a bind failure reaches here; with REASSIGN_WHEN_BUSY the same host is retried, and
      // with ERROR_WHEN_BUSY the IOException propagates out of start.
      when (portStrategy) {
        PortStrategy.REASSIGN_WHEN_BUSY -> {
          val host = requestedAddress.toSocketAddress().address
          // Port 0 lets the operating system pick a free port; if 8080 is busy the socket may end
          // up on, say, 51234, and that port, read back from localSocketAddress, is what gets
          // recorded.
          serverSocket.bind(InetSocketAddress(host, 0), 1000)
          rdPort.rdPortState.set(RdPortState(SocketState.LISTENING,
                                             RdSocketAddress(
                                               host.hostAddress,
                                               (serverSocket.localSocketAddress as InetSocketAddress).port
                                             ),
                                             null))
        }
        PortStrategy.ERROR_WHEN_BUSY -> throw e
      }
    }

    return serverSocket
  }

  /**
   * Creates a daemon thread that accepts client connections on the given socket
   * and hands each accepted connection over to [monitorOneConnection].
   */
  private fun createListeningThread(serverSocket: ServerSocket): Thread {
    // Captured once, so the thread name and log lines keep this number; it is rdPort.portNumber,
    // which after changeListeningSocket need not be the port this socket is bound to.
    val acceptingPortNumber = rdPort.portNumber
    // Taken once for the thread name, while the log lines inside the thread reread rdPortState
    // each time.
    val readable = rdPort.rdPortState.valueOrThrow.readable()

    return thread(start = false, isDaemon = true,
                  name = decrypt(14941980 + 26603, 14941980 + 25188, 88910132948172L.toInt()) + readable +
                         decrypt(14941980 + 26609, -14941980 - 13962, 88910132948172L.toInt()) + acceptingPortNumber) {
      logger.info(decrypt(1481091000 + 6090, -1481091000 - 18620, 15781190956141L.toInt()) +
                  rdPort.rdPortState.valueOrThrow.readable() +
                  decrypt(1481091000 + 6132, -1481091000 - 17741, 15781190956141L.toInt()) + acceptingPortNumber)

      // With an accept timeout set, accept returns periodically so the lifetime is rechecked;
      // without one, the loop moves on only when a connection arrives or the socket is closed.
      while (lifetime.isAlive) {
        try {
          val clientSocket = serverSocket.accept()

          // A connection accepted after the lifetime ended is closed at once instead of being
          // forwarded.
          if (lifetime.isAlive) {
            if (logger.isTraceEnabled) logger.trace(decrypt(1481091000 + 6089, 1481091000 + 4284, 15781190956141L.toInt()) +
                                                    clientSocket.port +
                                                    decrypt(1481091000 + 6132, -1481091000 - 17741, 15781190956141L.toInt()) +
                                                    rdPort.rdPortState.valueOrThrow.readable() +
                                                    decrypt(1481091000 + 6132, -1481091000 - 17741, 15781190956141L.toInt()) +
                                                    acceptingPortNumber)
            // monitorOneConnection only sets up listeners and a not-yet-started reader thread, so
            // the accept loop resumes immediately.
            monitorOneConnection(clientSocket)
            continue
          }

          if (logger.isTraceEnabled) logger.trace(decrypt(1481091000 + 6088, 1481091000 + 14023, 15781190956141L.toInt()))
          clientSocket.close()
        }
        catch (e: SocketTimeoutException) { }
        catch (e: SocketException) {
          // Timeouts are swallowed above so the loop rechecks the lifetime; any SocketException,
          // including the one caused by closing the socket, ends the loop.
          logger.warn(decrypt(1481091000 + 6215, 1481091000 + 17698, 15781190956141L.toInt()), e)
          break
        }
        catch (e: Throwable) {
          logger.error(e)
          break
        }
      }

      // Closing here also covers exits caused by unexpected errors, where the socket would
      // otherwise stay bound.
      try {
        if (!serverSocket.isClosed) serverSocket.close()
      }
      catch (t: Throwable) {
        logger.warn(t)
      }

      logger.info(decrypt(1481091000 + 6214, 1481091000 + 17141, 15781190956141L.toInt()) +
                  rdPort.rdPortState.valueOrThrow.readable() +
                  decrypt(1481091000 + 6132, -1481091000 - 17741, 15781190956141L.toInt()) + acceptingPortNumber)
    }
  }

  /**
   * Wires one accepted client to a new RdConnection and publishes it in rdPort.connections; it
   * runs on the accept thread and returns without blocking.
   */
  private fun monitorOneConnection(clientSocket: Socket) {
    val acceptingPortNumber = rdPort.portNumber
    // A random UUID identifies the connection in logs and in the RdConnection, so two clients with
    // the same remote port stay distinct.
    val connectionId = UUID.randomUUID().toString()

    if (logger.isDebugEnabled)
      logger.debug(decrypt(-1010025420 + 31776, -1010025420 + 24199, 3430668891028L.toInt()) + clientSocket.port +
                   decrypt(-1010025420 + 31777, 1010025420 - 44746, 3430668891028L.toInt()) +
                   rdPort.rdPortState.valueOrThrow.readable() +
                   decrypt(-1010025420 + 31777, 1010025420 - 44746, 3430668891028L.toInt()) + acceptingPortNumber +
                   decrypt(-1010025420 + 31774, 1010025420 - 35722, 3430668891028L.toInt()) + connectionId)

    if (clientConnectionTimeout > 0) clientSocket.soTimeout = clientConnectionTimeout

    // The nested lifetime ends either when this connection finishes or when the wrapper's lifetime
    // ends, and it bounds every advise, the scheduler and the close handler below.
    val rdConnectionLifetimeDef = lifetime.createNested()
    val rdConnectionLifetime = rdConnectionLifetimeDef.lifetime

    // Each connection gets its own SingleThreadScheduler, which ends together with the connection
    // lifetime.
    val serialScheduler = SingleThreadScheduler(rdConnectionLifetime,
                                                decrypt(-1010025420 + 31775, 1010025420 - 44262, 3430668891028L.toInt()) +
                                                acceptingPortNumber)

    val rdConnection = RdConnection(connectionId, clientSocket.port).apply {
      scheduler = serialScheduler

      // Data coming back from the destination is written straight to the client; a write failure
      // means the client can no longer be reached, so the whole connection lifetime is ended.
      toServerSocket.advise(rdConnectionLifetime) {
        if (logger.isTraceEnabled) {
          logger.trace(decrypt(381151560 - 55777, 381151560 - 49278, 49018842858664L.toInt()) + it.counter +
                       decrypt(381151560 - 55780, 381151560 - 40823, 49018842858664L.toInt()) + it.bytes.size +
                       decrypt(381151560 - 55782, -381151560 + 37174, 49018842858664L.toInt()) + connectionId)
        }
        try {
          receivedBytesCounter.add(it.bytes.size.toLong())
          clientSocket.getOutputStream().write(it.bytes)
        }
        catch (e: IOException) {
          logger.warn(decrypt(381151560 - 55779, -381151560 + 43730, 49018842858664L.toInt()) + connectionId)
          rdConnectionLifetimeDef.terminate()
        }
      }

      // The destination has stopped sending, so the client's output is half-closed; the connection
      // ends only once the client side has also stopped (input shut down) or the socket is closed.
      destinationSocketInputShutdown.advise(rdConnectionLifetime) {
        if (logger.isDebugEnabled)
          logger.debug(decrypt(1304670780 + 20935, 1304670780 + 50803, 129554698227696L.toInt()) + acceptingPortNumber +
                       decrypt(1304670780 + 20990, -1304670780 - 41230, 129554698227696L.toInt()) + connectionId)

        try {
          clientSocket.shutdownOutput()

          if (clientSocket.isInputShutdown || clientSocket.isClosed) {
            if (logger.isDebugEnabled)
              logger.debug(decrypt(1304670780 + 20932, 1304670780 + 29697, 129554698227696L.toInt()) + acceptingPortNumber +
                           decrypt(1304670780 + 20990, -1304670780 - 41230, 129554698227696L.toInt()) + connectionId)
            rdConnectionLifetimeDef.terminate()
          }
        }
        catch (t: Throwable) {
          logger.warn(decrypt(1304670780 + 20933, -1304670780 - 32173, 129554698227696L.toInt()) + acceptingPortNumber +
                      decrypt(1304670780 + 20990, -1304670780 - 41230, 129554698227696L.toInt()) + connectionId, t)
        }
      }

      // Mirror of the handler above: the destination stopped reading, so input from the client is
      // shut down, and the connection ends once output is also shut down or the socket is closed.
      destinationSocketOutputShutdown.advise(rdConnectionLifetime) {
        if (logger.isDebugEnabled)
          logger.debug(decrypt(-542367660 + 21981, -542367660 + 18139, 121796140219847L.toInt()) + acceptingPortNumber +
                       decrypt(-542367660 + 21945, 542367660 - 299, 121796140219847L.toInt()) + connectionId)

        try {
          clientSocket.shutdownInput()

          if (clientSocket.isOutputShutdown || clientSocket.isClosed) {
            if (logger.isDebugEnabled)
              logger.debug(decrypt(-542367660 + 21980, 542367660 - 17214, 121796140219847L.toInt()) + acceptingPortNumber +
                           decrypt(-542367660 + 21945, 542367660 - 299, 121796140219847L.toInt()) + connectionId)
            rdConnectionLifetimeDef.terminate()
          }
        }
        catch (t: Throwable) {
          logger.warn(decrypt(-542367660 + 21983, -542367660 - 4347, 121796140219847L.toInt()) + acceptingPortNumber +
                      decrypt(-542367660 + 21945, 542367660 - 299, 121796140219847L.toInt()) + connectionId, t)
        }
      }
    }

    // Runs once per connection, whichever path ended it: a write failure, both half-closes, or the
    // wrapper's lifetime.
    rdConnectionLifetime.onTermination {
      if (logger.isDebugEnabled) {
        logger.debug(decrypt(-704239110 - 23973, -704239110 - 31605, 76415353849760L.toInt()) + clientSocket.port +
                     decrypt(-704239110 - 23961, 704239110 + 35632, 76415353849760L.toInt()) +
                     rdPort.rdPortState.valueOrThrow.readable() +
                     decrypt(-704239110 - 23961, 704239110 + 35632, 76415353849760L.toInt()) + acceptingPortNumber +
                     decrypt(-704239110 - 23952, 704239110 + 36576, 76415353849760L.toInt()) + connectionId)
      }

      try {
        if (logger.isDebugEnabled)
          logger.debug(decrypt(-704239110 - 23968, -704239110 - 25074, 76415353849760L.toInt()) + connectionId)

        if (!clientSocket.isClosed) {
          if (logger.isTraceEnabled)
            logger.trace(decrypt(-704239110 - 23967, 704239110 + 43151, 76415353849760L.toInt()) + connectionId)
          clientSocket.close()
        }
      }
      catch (t: Throwable) {
        logger.error(t)
      }

      // Removal is queued on the application thread with the default modality, whereas the add
      // below uses ModalityState.any().
      application.invokeLater {
        rdPort.connections.remove(rdConnection)
      }
    }

    val threadName = decrypt(-1010025420 + 31772, -1010025420 + 35189, 3430668891028L.toInt()) + connectionId
    // Created unstarted; it is started only from the ready handler, so no client bytes are
    // forwarded before the other side reports it is ready.
    val acceptingThread = thread(
      start = false,
      isDaemon = true,
      name = threadName
    ) {
      if (logger.isDebugEnabled)
        logger.debug(decrypt(1541121060 + 323, -1541121060 - 2328, 92536611532447L.toInt()) + threadName +
                     decrypt(1541121060 + 322, 1541121060 + 8362, 92536611532447L.toInt()))

      // offset is a chunk sequence number, not a byte position: reads of 4096, 100 and 7 bytes are
      // fired with offsets 0, 1 and 2.
      var offset = 0
      val acceptingBufferSize = 1024 * 4
      val buf = ByteArray(acceptingBufferSize)

      while (rdConnectionLifetime.isAlive) {
        try {
          if (logger.isTraceEnabled)
            logger.trace(decrypt(1541121060 + 317, -1541121060 + 6321, 92536611532447L.toInt()) + connectionId)
          // read blocks until at least one byte arrives, the stream ends, or the client read
          // timeout passes.
          val read = clientSocket.getInputStream().read(buf)
          // End of stream
          if (read == -1) {
            if (logger.isDebugEnabled)
              logger.debug(decrypt(1541121060 + 316, -1541121060 - 19194, 92536611532447L.toInt()) + connectionId)
            break
          }
          // With a non-empty buffer a blocking read does not return 0, so zero is treated as an
          // error rather than retried.
          if (read == 0) {
            logger.error(decrypt(1541121060 + 319, 1541121060 + 12843, 92536611532447L.toInt()) + connectionId)
            break
          }
          sentBytesCounter.add(read.toLong())
          if (logger.isTraceEnabled) {
            logger.trace(decrypt(1541121060 + 318, -1541121060 + 6907, 92536611532447L.toInt()) + offset +
                         decrypt(1541121060 + 345, -1541121060 - 15115, 92536611532447L.toInt()) + read +
                         decrypt(1541121060 + 305, -1541121060 - 19971, 92536611532447L.toInt()) + connectionId)
          }
          // take(read) copies only the bytes filled by this read, so reusing buf in the next
          // iteration cannot change data already fired.
          rdConnection.toDestinationSocket.fire(DebugTrafficInfo(offset, buf.take(read).toByteArray()))
          offset++
        }
        catch (e: SocketTimeoutException) {
          if (logger.isDebugEnabled)
            logger.debug(decrypt(1541121060 + 344, -1541121060 + 1824, 92536611532447L.toInt()) + clientSocket.soTimeout +
                         decrypt(1541121060 + 347, 1541121060 - 7014, 92536611532447L.toInt()) + connectionId)
          // A client that sends nothing for longer than the timeout ends the read side just as end
          // of stream does.
          break
        }
        catch (e: IOException) {
          logger.warn(decrypt(1541121060 + 341, -1541121060 - 1405, 92536611532447L.toInt()) + e::class.java +
                      decrypt(1541121060 + 340, -1541121060 - 7689, 92536611532447L.toInt()) +
                      (e.message ?: decrypt(1541121060 + 346, 1541121060 - 4208, 92536611532447L.toInt())) +
                      decrypt(1541121060 + 343, -1541121060 - 21592, 92536611532447L.toInt()) + connectionId)
          break
        }
        catch (e: Throwable) {
          logger.error(decrypt(1541121060 + 342, -1541121060 - 321, 92536611532447L.toInt()) + connectionId, e)
          break
        }
      }

      if (logger.isDebugEnabled)
        logger.debug(decrypt(1541121060 + 337, -1541121060 + 6417, 92536611532447L.toInt()) + connectionId)
      // Every exit from the loop reports that no more client input will come, and the output
      // signal follows only when the socket is already closed. The thread never ends the
      // connection lifetime itself; that is left to the shutdown handlers and to the parent
      // lifetime.
      rdConnection.acceptedConnectionSocketInputShutdown.fire(Unit)
      if (clientSocket.isClosed) {
        if (logger.isDebugEnabled)
          logger.debug(decrypt(1541121060 + 336, 1541121060 + 4558, 92536611532447L.toInt()) + connectionId)
        rdConnection.acceptedConnectionSocketOutputShutdown.fire(Unit)
      }
      logger.debug(decrypt(1541121060 + 339, 1541121060 + 7453, 92536611532447L.toInt()) + threadName +
                   decrypt(1541121060 + 338, -1541121060 - 11157, 92536611532447L.toInt()))
    }

    rdConnection.ready.advise(rdConnectionLifetime) {
      if (logger.isDebugEnabled)
        logger.debug(decrypt(-476570520 - 9834, -476570520 - 11846, 77918820089360L.toInt()) + connectionId)
      acceptingThread.start()
    }

    if (logger.isDebugEnabled) {
      logger.debug(decrypt(-1010025420 + 31773, 1010025420 - 30867, 3430668891028L.toInt()) + clientSocket.port +
                   decrypt(-1010025420 + 31777, 1010025420 - 44746, 3430668891028L.toInt()) +
                   rdPort.rdPortState.valueOrThrow.readable() +
                   decrypt(-1010025420 + 31777, 1010025420 - 44746, 3430668891028L.toInt()) + acceptingPortNumber +
                   decrypt(-1010025420 + 31786, 1010025420 - 45818, 3430668891028L.toInt()) + connectionId)
    }

    // Queued with any modality, so the connection is published even while a modal dialog is shown.
    application.invokeLater({
                              rdPort.connections.add(rdConnection)
                            }, ModalityState.any())
  }

  companion object {
    /**
     * A 256-entry table indexed by the low byte of a stored string's first character, so every
     * index from 0 to 255 has an entry; decrypt subtracts the value it picks from both starting
     * keys.
     */
    private val charShifts = intArrayOf(
      86, 220, 114, 54, 104, 196, 183, 123, 173, 49,
      61, 246, 200, 57, 189, 22, 138, 188, 167, 75,
      28, 121, 68, 56, 93, 192, 14, 172, 218, 162,
      99, 111, 186, 150, 240, 36, 198, 253, 145, 70,
      153, 97, 66, 67, 211, 165, 112, 30, 185, 210,
      62, 33, 44, 250, 4, 254, 180, 41, 103, 77,
      6, 193, 156, 147, 155, 175, 215, 163, 195, 38,
      16, 249, 133, 154, 178, 199, 201, 9, 207, 12,
      191, 82, 237, 202, 129, 170, 63, 160, 71, 131,
      118, 228, 73, 212, 232, 74, 190, 10, 116, 158,
      149, 95, 135, 239, 53, 234, 92, 171, 7, 27,
      217, 209, 242, 140, 88, 208, 60, 130, 247, 79,
      83, 48, 45, 139, 8, 19, 248, 245, 222, 126,
      47, 55, 85, 203, 137, 243, 13, 179, 161, 25,
      31, 235, 35, 119, 148, 90, 187, 125, 221, 159,
      231, 176, 1, 226, 20, 15, 157, 144, 80, 3,
      141, 113, 72, 89, 174, 78, 58, 105, 241, 213,
      151, 43, 91, 81, 143, 76, 17, 128, 39, 152,
      87, 182, 37, 229, 64, 26, 51, 21, 230, 29,
      219, 168, 134, 236, 40, 164, 177, 98, 100, 18,
      102, 132, 227, 106, 117, 11, 146, 216, 166, 225,
      255, 2, 46, 42, 50, 206, 108, 251, 169, 252,
      5, 24, 84, 205, 204, 0, 194, 197, 122, 109,
      238, 94, 223, 224, 120, 115, 244, 136, 127, 34,
      65, 214, 110, 96, 32, 59, 124, 233, 107, 142,
      101, 184, 69, 181, 23, 52
    )

    /**
     * Both arrays have 67 slots: encryptedStrings is filled once by the init block, and
     * decryptedStrings caches each result of decrypt by slot.
     */
    private val encryptedStrings = arrayOfNulls<String>(67)
    private val decryptedStrings = arrayOfNulls<String>(67)

    init {
      // The string table is packed into two blobs of chunks; each chunk after the first is preceded by its length
      val firstBlobCount = unpackChunks("", 8, 31, 0)
      unpackChunks("", 23, 5, firstBlobCount)
    }

    val logger: Logger = Logger.getInstance(ServerSocketWrapper::class.java)

    /**
     * Walks the blob chunk by chunk, XOR-ing each character with key combined with one of seven
     * masks chosen by its position in the chunk. Each chunk is stored interned in encryptedStrings
     * from startIndex on, and the next free index is returned so a second call continues after the
     * first.
     */
    private fun unpackChunks(blob: String, firstChunkLength: Int, key: Int, startIndex: Int): Int {
      var index = startIndex
      var chunkLength = firstChunkLength
      var position = -1
      while (true) {
        // position starts at -1 so the first chunk begins at 0, and for later chunks this step
        // passes over the length character: with a first length of 8, the chunk is characters 0 to
        // 7, the next length is read at 8 and the next chunk starts at 9.
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var i = 0
        do {
          val mask = when (i % 7) {
            0 -> 60
            1 -> 70
            2 -> 39
            3 -> 77
            4 -> 45
            5 -> 53
            else -> 117
          }
          // The mask repeats every seven characters, so characters 0 and 7 of a chunk use the same
          // mask.
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
          i++
        } while (i < chars.size)
        encryptedStrings[index++] = String(chars).intern()
        position += chunkLength
        if (position >= blob.length) return index
        // A chunk length is a single character's code, so no chunk after the first can exceed
        // 65535 characters.
        chunkLength = blob[position].code
      }
    }

    /**
     * Maps the three arguments to a table slot and returns the cached string when present;
     * otherwise it decodes the stored chunk once and caches the result.
     */
    private fun decrypt(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index xor key xor 0x4bd2; for example, index 0x4bd5 with
      // key 0 gives slot 7. The slot must be below 67.
      val slot = (index xor key xor 0x4bd2) and 0xffff
      decryptedStrings[slot]?.let { return it }

      val chars = encryptedStrings[slot]!!.toCharArray()
      val shift = charShifts[chars[0].code and 0xff]
      val mixed = seed xor key
      // Even and odd positions get separate keys from the low byte and the next byte of seed xor
      // key, each reduced by shift and wrapped into 0 to 255: a byte of 16 with shift 200 gives 16
      // - 200 + 256 = 72.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256

      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // (k ushr 3) or (k shl 5), masked to 8 bits, rotates the key right by three bits;
          // XOR-ing in the character just decoded makes each following key depend on the text
          // decoded so far.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }

      // Later calls that map to the same slot return this cached instance without decoding again.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }
}
