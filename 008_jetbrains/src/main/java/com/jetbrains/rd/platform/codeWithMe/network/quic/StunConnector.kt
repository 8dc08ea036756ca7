/*
 * Finds the public address that a NAT gives a datagram socket by sending STUN binding requests and
 * reading the mapped address from the replies. For each server, a daemon thread resends one
 * request every pingDelay while the lifetime is alive. A handler registered on the socket for that
 * server's address completes a future with each mapped address it parses. getStunnedAddress runs
 * this for all servers under a nested lifetime and returns whichever address arrives first. Ending
 * that nested lifetime stops every send loop.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.Formats
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive

import de.javawi.jstun.attribute.ChangeRequest
import de.javawi.jstun.attribute.MappedAddress
import de.javawi.jstun.attribute.MessageAttribute
import de.javawi.jstun.attribute.MessageAttributeInterface
import de.javawi.jstun.header.MessageHeader
import de.javawi.jstun.header.MessageHeaderInterface

import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture

import kotlin.concurrent.thread

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout

/**
 * Sends STUN requests with some predefined interval for NAT mapping to be maintained and receives responses, asynchronously, when, if ever.
 */
internal object StunConnector {
  private val logger: Logger = Logger.getInstance(javaClass)

  /**
   * Returns at once with a future that completes with the first mapped address from this server.
   * Later replies call complete again, which has no effect. Sending goes on after completion,
   * until the lifetime ends or the thread is interrupted, so the NAT mapping stays in use.
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1)
  ): CompletableFuture<InetSocketAddress> {
    val localAddress: InetSocketAddress = socket.localAddress
    val future = CompletableFuture<InetSocketAddress>()
    val threadName = "STUN connecting thread, requesting from $localAddress"
    val connectionThread: Thread = thread(isDaemon = true, name = threadName) {
      try {
        logger.info("STUN connecting to $stunTurnUrl")
        // Name resolution runs on the background thread, not the caller's. A lookup failure lands
        // in the Throwable catch below, and the future then stays uncompleted.
        val serverSocketAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        if (lifetime.isNotAlive) {
          logger.debug("$threadName is not maintained: already canceled")
          return@thread
        }

        // The handler is registered before the first send, so a reply to the first request can
        // reach it.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { receivedStunnedAddress -> future.complete(receivedStunnedAddress) }

        val bindingRequest = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest)
        val cr = ChangeRequest()
        bindingRequest.addMessageAttribute(cr)
        // The request is serialized once, and the same bytes are resent each round.
        val bytes = bindingRequest.bytes

        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace("STUN ${stunTurnUrl.protocol.name} sending from ${socket.localAddress} to $serverSocketAddress")
          }
          try {
            // A failed send is only logged, so one error does not end the loop; the next attempt
            // follows after pingDelay.
            socket.send(bytes, serverSocketAddress)
          }
          catch (t: Throwable) {
            logger.debug("STUN ${stunTurnUrl.protocol.name} sending from ${socket.localAddress} to $serverSocketAddress was not successful: ${t.message}", t)
          }
          // With the default delay of 1 s, this sends about one request per second. An interrupt
          // during the sleep throws InterruptedException, which is logged only at trace level.
          Thread.sleep(pingDelay.toMillis()) // wait a little bit before sending again
        }
      }
      catch (e: InterruptedException) {
        if (logger.isTraceEnabled) {
          logger.trace("$threadName is not maintained")
        }
      }
      catch (e: Throwable) {
        logger.error("$threadName is stopped by: ${e.message}", e)
      }

    }
    // When the lifetime ends, this waits for the sender thread to finish via ThreadUtil.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(connectionThread)
    }
    return future
  }

  /**
   * Returns the first mapped address from any server, or null when none arrives within the
   * timeout. With the default of 4 s and no reply by then, the result is null.
   */
  suspend fun getStunnedAddress(lifetime: Lifetime, servers: List<StunTurnUrl>, socket: IDatagramSocketWrapper, timeout: Duration = Duration.ofSeconds(4)): InetSocketAddress? {
    val startTime = System.currentTimeMillis()
    val future = CompletableFuture<InetSocketAddress>()
    // The nested lifetime belongs to this call only. The finally block ends it on success, timeout
    // or cancellation, which stops the loops for all servers while the outer lifetime stays alive.
    val terminatingLifetime = lifetime.createNested()
    try {
      val definition = terminatingLifetime.lifetime

      val futures = servers.map { server ->
        if (logger.isDebugEnabled) {
          logger.debug("STUN connecting to $server")
        }

        maintainStunServerConnection(definition, socket, server).whenComplete { stunnedAddress, error ->
          if (logger.isTraceEnabled) {
            logger.trace("$stunnedAddress returned")
          }
          if (error != null) {
            logger.error("STUN server returned error $server", error)
          } else {
            val elapsed = System.currentTimeMillis() - startTime
            logger.info("STUN protocol returned $stunnedAddress as first from $server server for $elapsed ms")
            // Each server completes the same future, so the first address wins and later ones are
            // ignored.
            future.complete(stunnedAddress)
          }
        }
      }.toTypedArray()
      CompletableFuture.allOf(*futures).whenComplete { _, ex ->
        if (ex != null) {
          future.complete(null)
        }
      }
      return try {
        // The timeout cancels the await, and its TimeoutCancellationException becomes a null
        // result.
        withTimeout(timeout) { future.await() }
      } catch (e: TimeoutCancellationException) {
        logger.info("STUN couldn't receive the answer within ${Formats.formatDuration(timeout)}")
        null
      }.also {
        if (it == null) {
          logger.info("STUN couldn't find a suitable server among: $servers")
        }
      }
    }
    finally {
      terminatingLifetime.terminate()
    }
  }

  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit
  ) {
    // This flag is kept per server handler, so only that server's first reply is logged at info
    // level.
    var loggedMappedAddress = false
    val serverAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, serverAddress) { packetBytes ->
      val bindingResponse = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingResponse)
      try {
        bindingResponse.parseAttributes(packetBytes)
      }
      catch (t: Throwable) {
        logger.warn("STUN ${stunTurnUrl.protocol.name} failed to parse request from ${stunTurnUrl.host}: ${t.message}", t)
        return@adviseOnSpecificAddressPackets
      }

      // Packets that parse but carry no MappedAddress attribute are dropped without logging.
      val mappedAddress = bindingResponse.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress) as? MappedAddress
        ?: return@adviseOnSpecificAddressPackets
      val stunnedAddress = InetSocketAddress(mappedAddress.address.inetAddress, mappedAddress.port)
      if (loggedMappedAddress) {
        if (logger.isTraceEnabled) {
          logger.trace("STUN ${stunTurnUrl.protocol.name} received $stunnedAddress again")
        }
      }
      else {
        logger.info("STUN ${stunTurnUrl.protocol.name} received $stunnedAddress")
        loggedMappedAddress = true // later responses are only traced
      }
      handler(stunnedAddress)
    }
  }
}
