/*
 * Finds the public mapped address of a datagram socket by sending STUN binding requests to
 * STUN/TURN servers. For each server, a daemon thread resends one encoded request every pingDelay
 * until the lifetime ends. Meanwhile a handler on the socket decodes replies from that server and
 * completes a future with the mapped address. getStunnedAddress starts one such connection per
 * server under a nested lifetime and returns the first address reported, or null on timeout or
 * failure. Ending that nested lifetime stops every thread it started.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack

internal object StunConnector {
  private val logger: Logger = Logger.getInstance(StunConnector::class.java)
  /**
   * A single stack shared by all calls, used here only to encode the binding request.
   */
  private val stunStack: StunStack = StunStack()

  /**
   * Maintains the connection with the STUN server and completes the returned future
   * with the mapped address from the first response.
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    // Nothing completes this future exceptionally, and it stays pending if no response arrives, so
    // callers must bound their wait, as getStunnedAddress does with its timeout.
    val future = CompletableFuture<InetSocketAddress>()
    val threadName = "[S] STUN-Connector for STUN/TURN server on socket ${socket.localAddress}"
    val thread = thread(
      isDaemon = true,
      name = threadName
    ) {
      try {
        logger.info("Connecting to STUN/TURN server at $stunTurnUrl")
        // Host resolution runs on the worker thread, so the caller is never blocked by DNS. A
        // lookup failure falls into the generic catch below and leaves the future incomplete.
        val serverAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)

        // Checked after resolution, which can be slow, so no handler is registered on a lifetime
        // that has already ended.
        if (lifetime.isNotAlive) {
          logger.debug("$threadName lifetime is not alive")
          return@thread
        }

        // Registered before the first send so that an early response cannot be missed. Every
        // response calls complete, but only the first one changes the future.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { mappedAddress ->
          future.complete(mappedAddress)
        }

        // Prepare packets to keep-alive STUN/TURN server
        val packets = TurnRequestCreator.create("Binding request") {
          // Encoded once, before the loop, so the same bytes are resent each round and also serve
          // as a keep-alive.
          MessageFactory.createBindingRequest().apply { putAttribute(AttributeFactory.createChangeRequestAttribute()) }
        }
          .encode(stunStack)

        // Thread.interrupted clears the flag. An interrupt that arrives during the sleep instead
        // throws InterruptedException, which ends the loop through the catch below.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) logger.trace("Sending STUN binding request via ${stunTurnUrl.protocol.name} through ${socket.localAddress} : $serverAddress")
          try {
            socket.send(packets, serverAddress)
          }
          catch (throwable: Throwable) {
            // Send failures are only logged, so the loop keeps retrying on the next round.
            logger.debug("Failed to send STUN binding request via ${stunTurnUrl.protocol.name} through ${socket.localAddress} : $serverAddress - ${throwable.message}", throwable)
          }

          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (_: InterruptedException) {
        if (logger.isTraceEnabled) {
          logger.trace("$threadName was interrupted")
        }
      }
      catch (throwable: Throwable) {
        logger.error("$threadName ended with: ${throwable.message}", throwable)
      }
    }

    lifetime.onTermination {
      // Joins the pinging thread once the lifetime ends. The ended lifetime also fails the loop
      // condition, letting the thread leave after its current sleep.
      ThreadUtil.gracefullyJoinThread(thread)
    }

    return future
  }

  /**
   * [lifetime] - lifetime which may be terminated in order to stop `servers` polling.
   * [timeout] - time to wait for some interface to receive any STUN responses
   *             and to extract a stunned address. If no address is received in that time -
   *             the procedure is cancelled and `null` is returned.
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    val stunnedAddress = CompletableFuture<InetSocketAddress>()
    val startTime = System.currentTimeMillis()
    // Nested, so that every thread and handler started here can be stopped in the finally block
    // without ending the caller's lifetime.
    val localLifetime = lifetime.createNested()
    try {
      val futures = servers.map { stunTurn ->
        logger.debug { "Start collecting STUN candidates from $stunTurn" }
        StunConnector.maintainStunServerConnection(localLifetime.lifetime, socket, stunTurn).whenComplete { stunned, throwable ->
          if (logger.isTraceEnabled) logger.trace("socket: $stunned")
          if (throwable != null) {
            logger.error("Failed to connect to STUN server $stunTurn", throwable)
          }
          else {
            val duration = System.currentTimeMillis() - startTime
            logger.info("Connected to STUN server at $stunned from $stunTurn, took $duration ms")
            // The first server to answer wins. Completions from slower servers have no effect.
            stunnedAddress.complete(stunned)
          }
        }
      }

      // Fires only after every per-server future has finished. If any of them failed, null is
      // delivered, which matters only when no address was received first.
      CompletableFuture.allOf(*futures.toTypedArray())
        .whenComplete { _, throwable ->
          if (throwable != null) {
            stunnedAddress.complete(null)
          }
        }

      val address =  try {
        withTimeout(timeout) {
          stunnedAddress.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        // The timeout is converted to null, so callers see one result, null, for both the timeout
        // and the failure paths.
        logger.info("Did not receive any STUN response within specified time limit, fallback will be used: ${Formats.formatDuration(timeout)}")
        null
      }

      if (address == null) {
        // fallback
        logger.info("Couldn't receive any STUN packets from: $servers")
      }

      return address
    }
    finally {
      // Runs on success, timeout and coroutine cancellation alike, stopping all pinging threads
      // and packet handlers.
      localLifetime.terminate()
    }
  }

  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit,
  ) {
    // Per-handler flag: the first response is logged at info level, and later keep-alive replies
    // only at trace level.
    var loggedMappedAddress = false
    // Only packets whose source matches the resolved server address reach this handler. The host
    // is resolved separately from the pinging thread.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { buffer ->
      val stunMessage = try {
        Message.decode(buffer, 0, buffer.size)
      }
      catch (e: StunException) {
        logger.warn("Failed to decode STUN packet", e)
        // An undecodable packet is dropped, and the handler keeps listening for later ones.
        return@adviseOnSpecificAddressPackets
      }
      // '\u0001' is the MAPPED-ADDRESS attribute type
      val mappedAddress = (stunMessage.getAttribute('\u0001') as? MappedAddressAttribute)?.address
                          ?: TurnAttributeCollector.getMappedAddress(stunMessage)
      // Copied into a plain InetSocketAddress built from the address and port of whichever
      // attribute was found.
      val socketAddress = InetSocketAddress(mappedAddress.address, mappedAddress.port)
      if (!loggedMappedAddress) {
        logger.info("Received STUN response via '${stunTurnUrl.protocol.name}', mapped address: $socketAddress")
      }
      else if (logger.isTraceEnabled) {
        logger.trace("Received STUN response via '${stunTurnUrl.protocol.name}', $socketAddress")
      }
      loggedMappedAddress = true
      handler(socketAddress)
    }
  }
}
