package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.protocol.frames.TransportOffer
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ServerSocketChannel

/**
 * The host end of [SocketTransportCreator]: takes the connections made to [server], reads the transport offer of each,
 * answers it ([takes] decides) and hands on the transports it takes.
 */
class SocketTransportAcceptor(
  private val lifetime: Lifetime,
  private val server: ServerSocketChannel,
  private val takes: (TransportOffer) -> Boolean = { true },
) {
  /** Waits for the next connection whose offer is taken and returns its transport; the declined ones are closed. */
  suspend fun accept(): SocketTransport {
    while (true) {
      val channel = try {
        runInterruptible(Dispatchers.IO) { server.accept() }
      } catch (e: ClosedByInterruptException) {
        currentCoroutineContext().ensureActive() // a cancelled accept ends as a cancellation
        throw e
      }
      val remoteAddress = channel.remoteAddress
      val offer = withTimeoutOrNull(ConnectionSettings.transportReadyTimeout) {
        runInterruptible(Dispatchers.IO) {
          try {
            readOffer(channel)
          } catch (e: IOException) {
            null
          }
        }
      }
      val taken = offer?.takeIf(takes)
      TransportLoggerHolder.logger.info("$remoteAddress offers $offer, taken: ${taken != null}")
      val answered = runCatching { writeAnswer(channel, taken != null) }.getOrDefault(false)
      if (taken != null && answered) {
        return SocketTransport(lifetime, "host $remoteAddress", channel, TransportType(taken.transportType))
      }
      channel.close()
    }
  }
}
