/*
 * Finds the public address and port a local datagram socket appears from, by repeatedly sending
 * STUN binding requests to STUN/TURN servers and reading the mapped address from their replies.
 * maintainStunServerConnection starts one daemon sender thread per server and registers a packet
 * handler on the socket that completes a future with the mapped address. getStunnedAddress runs
 * this for every server under one nested lifetime and takes whichever address arrives first,
 * waiting at most the timeout. Ending that nested lifetime stops the sender threads and the
 * handlers. One StunStack is shared for encoding the requests.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import org.ice4j.StunException
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

object StunConnector {
  private val logger = Logger.getInstance(StunConnector::class.java)
  /**
   * Shared by every connection and used here only to encode the outgoing binding request.
   */
  private val stunStack = StunStack()

  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    // Completed by the packet handler with the first mapped address; a CompletableFuture takes
    // only its first completion, so later replies do not change the result.
    val future = CompletableFuture<InetSocketAddress>()
    val mySocketAddress = socket.getLocalAddress()
    val s = "Maintains STUN/TURN connection from $mySocketAddress"
    val serverConnectionThread = thread(isDaemon = true, name = s) {
      try {
        logger.info("Urls are: " + stunTurnUrl)
        // The host is resolved on the worker thread. A lookup failure goes to the Throwable catch
        // below, and this future is then not completed by this thread.
        val serverAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.getPortNotNull())
        if (lifetime.isNotAlive) {
          logger.debug(s + ", already terminated lifetime when started runnable")
          return@thread
        }
        // The handler is registered before the first send, so a quick reply is not missed. It
        // shares the same lifetime as the sender loop.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { future.complete(it) }
        // Binding request with a CHANGE-REQUEST attribute, resent every pingDelay while the lifetime is alive
        val allocRq = TurnRequestCreator.create("Connect STUN turn servers") {
          val messageRequest = MessageFactory.createBindingRequest()
          messageRequest.putAttribute(AttributeFactory.createChangeRequestAttribute())
          messageRequest
        }
        // The request is encoded once outside the loop, so every resend carries the same bytes.
        val allocateRequest = allocRq.encode(stunStack)
        // Thread.interrupted clears the interrupt flag as it checks it. An interrupt during the
        // sleep arrives as InterruptedException instead.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace("Sending STUN packet to " + stunTurnUrl.protocol.name + " server from " + socket.getLocalAddress() + ", to " + serverAddress)
          }
          try {
            socket.send(allocateRequest, serverAddress)
          }
          catch (t: Throwable) {
            // Send failures are only logged at debug level
            logger.debug(stunTurnUrl.protocol.name + " server connection failed with error for " + socket.getLocalAddress() + " to " + serverAddress + ". " + t.message, t)
          }
          // With the default one-second delay and the default four-second timeout of
          // getStunnedAddress, each server gets about four requests before the caller gives up.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        if (logger.isTraceEnabled) {
          logger.trace(s + " thread is interrupted (normal503 shutdown)")
        }
      }
      catch (t: Throwable) {
        logger.error(s + "failed with error: " + t.message, t)
      }
    }
    // Terminating the lifetime passes the sender thread to ThreadUtil.gracefullyJoinThread.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(serverConnectionThread)
    }
    return future
  }

  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    val future = CompletableFuture<InetSocketAddress?>()
    val startTime = System.nanoTime()
    // The nested lifetime owns the threads and handlers for all servers. It is terminated in
    // finally, so they are stopped on success, on timeout and on cancellation.
    val nestedLifetime = lifetime.createNested()
    try {
      val futures = servers.map { url ->
        if (logger.isDebugEnabled) {
          logger.debug("Processing $url")
        }
        // Whichever server answers first fills the shared future. For example, with servers A and
        // B, if B replies first, the result is B's address and A's later address is ignored.
        maintainStunServerConnection(nestedLifetime.lifetime, socket, url).whenComplete { stunnedAddress, throwable ->
          if (logger.isTraceEnabled) {
            logger.trace("Saving $stunnedAddress")
          }
          if (throwable != null) {
            logger.error("Stunner failed for $url", throwable)
          } else {
            val now = System.nanoTime()
            logger.info("Stunner $stunnedAddress from $url saved in ${now - startTime} nanoseconds")
            future.complete(stunnedAddress)
          }
        }
      }
      // This acts only after every per-server future has finished and at least one has failed. If
      // no address has won by then, the result becomes null.
      CompletableFuture.allOf(*futures.toTypedArray()).whenComplete { _, throwable ->
        if (throwable != null) {
          future.complete(null) // Indicate failure
        }
      }
      val whatToStunTheMessageIn = try {
        // withTimeout cancels the await when the timeout passes. The TimeoutCancellationException
        // is caught and turned into a null result.
        withTimeout(timeout) {
          future.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info("Can't get stun address during ${Formats.formatDuration(timeout)}")
        null
      }
      if (whatToStunTheMessageIn == null) {
        logger.info("Can't get STUNNED address from $servers")
      }
      return whatToStunTheMessageIn
    }
    finally {
      nestedLifetime.terminate()
    }
  }

  private fun addStunPacketsHandler(lifetime: Lifetime, socketWrapper: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl, handler: (mappedAddress: InetSocketAddress) -> Unit) {
    var loggedMappedAddress = false
    // Only packets from this server's resolved address reach the handler, so replies from
    // different servers are kept apart.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.getPortNotNull())) { packetBytes ->
      val message = try {
        Message.decode(packetBytes, 0, packetBytes.size)
      }
      catch (e: StunException) {
        logger.warn("Decode STUN message error: ", e)
        return@adviseOnSpecificAddressPackets
      }

      // MAPPED-ADDRESS is preferred. Without it, the address comes from
      // TurnAttributeCollector.getMappedAddress.
      val mappedAttr = message.getAttribute(Attribute.MAPPED_ADDRESS) as? MappedAddressAttribute
      val address = mappedAttr?.address ?: TurnAttributeCollector.getMappedAddress(message)
      val mappedAddress = InetSocketAddress(address.address, address.getPort())
      // The flag is captured per registration, so each server's first address is logged at info
      // and repeats only at trace.
      if (!loggedMappedAddress) {
        logger.info("Stun address from: " + stunTurnUrl.protocol.name + " server = " + mappedAddress)
        loggedMappedAddress = true
      } else if (logger.isTraceEnabled) {
        logger.trace("Stun address from: " + stunTurnUrl.protocol.name + " server = " + mappedAddress)
      }
      // The handler is called for every decoded reply, not just the first; the receiving future
      // keeps only the first value.
      handler(mappedAddress)
    }
  }
}
