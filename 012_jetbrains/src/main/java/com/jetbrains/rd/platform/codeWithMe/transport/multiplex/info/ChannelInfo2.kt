package com.jetbrains.rd.platform.codeWithMe.transport.multiplex.info

import java.util.concurrent.atomic.AtomicLong

/** Traffic seen on a channel: [ticks] grows with every read or write that moved bytes. */
class ChannelInfo2 {
  val ticks = AtomicLong()
}
