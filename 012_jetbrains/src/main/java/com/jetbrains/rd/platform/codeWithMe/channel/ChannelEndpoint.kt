package com.jetbrains.rd.platform.codeWithMe.channel

import com.jetbrains.rd.platform.codeWithMe.transport.multiplex.info.ChannelInfo2
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel

/** A byte channel over [channel] that counts in [channelInfo] every read or write that moved bytes. */
class ChannelEndpoint(val id: String, private val channel: ByteChannel) : ByteChannel {
  val channelInfo = ChannelInfo2()

  override fun read(dst: ByteBuffer): Int = channel.read(dst).also { if (it > 0) channelInfo.ticks.incrementAndGet() }

  override fun write(src: ByteBuffer): Int = channel.write(src).also { if (it > 0) channelInfo.ticks.incrementAndGet() }

  override fun isOpen(): Boolean = channel.isOpen

  override fun close() = channel.close()
}
