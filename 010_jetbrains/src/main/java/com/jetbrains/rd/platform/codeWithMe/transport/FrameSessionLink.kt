package com.jetbrains.rd.platform.codeWithMe.transport

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.impl.transport.creators.CreatorRegistry
import com.jetbrains.rd.platform.codeWithMe.heartbeat.WireTransport
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.DataFrame
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds

/**
 * Joins a frame session to the transports it runs over. On each new transport both ends resume the session
 * ([FrameTransport.resendPendingFrames]); then the data frames that arrive are fed to the session, and those it takes
 * as the next ones go to [onData], each once and in order. A new transport closes the one before.
 * As the wire of client [id] (on the host end), it holds the session's unacknowledged bytes.
 */
class FrameSessionLink(
  private val lifetime: Lifetime,
  val session: FrameTransport,
  override val id: ClientId = ClientId.localId,
  private val onData: (DataFrame) -> Unit,
) : WireTransport {
  private val current = AtomicReference<LifetimeDefinition?>(null)
  @Volatile private var resumedOn: TransportInfo? = null
  override val name get() = session.name
  override val label get() = name
  override val info get() = resumedOn?.takeIf { it.connection().isOpen() }
  override val bufferedBytes get() = session.getPendingBytes()

  /** Resumes the session on [info]; returns once both ends have resumed, throws (and closes [info]) if that fails. */
  suspend fun resume(info: TransportInfo) {
    val transportLifetime = lifetime.createNested()
    transportLifetime.onTermination { info.transport().close() }
    current.getAndSet(transportLifetime)?.terminate()
    try {
      val connection = info.connection()
      connection.subscribeFrames(transportLifetime, { it is DataFrame }) {
        if (session.onFrameReceived(it as DataFrame)) onData(it)
      }
      session.setTransportInfo(info)
      connection.startReading()
      session.resendPendingFrames(info)
      connection.start()
      resumedOn = info
    } catch (e: Throwable) {
      transportLifetime.terminate()
      throw e
    }
  }

  /** The client end: takes a transport from [registry], resumes the session on it, and takes a new one when it drops. */
  suspend fun keepConnected(registry: CreatorRegistry, onTransport: (TransportInfo) -> Unit = {}) {
    while (lifetime.isAlive) {
      val info = registry.createTransports(lifetime) ?: return
      onTransport(info)
      if (!tryResume(info)) continue
      while (info.connection().isOpen()) {
        delay(50.milliseconds)
      }
      TransportLog.logger().info(session.name + ": transport dropped: " + info.name)
    }
  }

  /** The host end: resumes the session on each transport that [accept] hands on. */
  suspend fun serve(accept: suspend () -> TransportInfo) {
    while (lifetime.isAlive) {
      tryResume(accept())
    }
  }

  private suspend fun tryResume(info: TransportInfo): Boolean =
    try {
      resume(info)
      true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      TransportLog.logger().warn(session.name + ": no resume on " + info.name, e)
      false
    }
}
