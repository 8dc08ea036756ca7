package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.protocol.frames.ReadyResult
import com.intellij.platform.split.connection.impl.protocol.frames.TransportOffer
import com.intellij.platform.split.connection.shutdown.tasks.BufferedChannel
import com.intellij.platform.split.connection.socket.SocketConnection
import com.jetbrains.rd.platform.codeWithMe.queued.FrameTransport
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlin.time.Duration

/**
 * A transport over one socket; [socket] tells its state. The client end ([SocketTransportCreator]) offers it through
 * [frameChannel] and reads the host's answer in [ready]; the host end ([SocketTransportAcceptor]) answers the offer.
 * Once taken, frames go both ways through [connection]: framed reads, and framed writes queued to the socket.
 */
class SocketTransport(lifetime: Lifetime, name: String, private val channel: SocketChannel, private val type: TransportType) : TransportInfo {
  private val lifetime = lifetime.createNested()
  val socket = SocketConnection(this.lifetime, name, channel)
  override val name: String = socket.name
  private val frames = FrameTransport(this.lifetime, name, BufferedChannel(this.lifetime, name, channel, Duration.ZERO))

  /** The number of the transport-creation request that made this transport; -1 on the host end. */
  var attempt: Int = -1
    private set

  override fun updateAttempt(attempt: Int) {
    this.attempt = attempt
  }

  override fun transport() = Closeable { lifetime.terminate() }

  override fun frameFormat() = type

  override fun frameChannel() = TransportInfo.FrameSink { writeOffer(channel, it as TransportOffer) }

  override fun connection() = frames

  override suspend fun ready(): Any? = runInterruptible(Dispatchers.IO) { readAnswer(channel) }
}

// On the socket, before any frame: the offer is the transport kind's name (two bytes of length, then UTF-8),
// the answer one byte, TAKEN when the host takes the transport.
private const val TAKEN: Byte = 1

internal fun writeOffer(channel: SocketChannel, offer: TransportOffer) {
  val type = offer.transportType.toByteArray()
  channel.writeAll(ByteBuffer.allocate(2 + type.size).putShort(type.size.toShort()).put(type).flip())
}

/** The offer read from [channel]; null at end of stream. */
internal fun readOffer(channel: SocketChannel): TransportOffer? {
  val size = ByteBuffer.allocate(2)
  if (!channel.readAll(size)) return null
  val type = ByteBuffer.allocate(size.getShort(0).toInt() and 0xffff)
  return if (channel.readAll(type)) TransportOffer(String(type.array())) else null
}

internal fun writeAnswer(channel: SocketChannel, taken: Boolean): Boolean =
  channel.writeAll(ByteBuffer.wrap(byteArrayOf(if (taken) TAKEN else 0)))

internal fun readAnswer(channel: SocketChannel): ReadyResult {
  val answer = ByteBuffer.allocate(1)
  return ReadyResult(channel.readAll(answer) && answer.get(0) == TAKEN)
}
