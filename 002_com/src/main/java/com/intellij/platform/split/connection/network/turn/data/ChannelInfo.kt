package com.intellij.platform.split.connection.network.turn.data

import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** A TURN channel bound to [peerAddress]; a binding lasts ten minutes and is refreshed when half of it is gone. */
class ChannelInfo(val channelNumber: Char, val peerAddress: InetSocketAddress) {
  val state: AtomicReference<ChannelState> = AtomicReference(ChannelState.BINDING)

  @Volatile
  private var refreshAtNanos = 0L

  fun updateChannelLifetimeFromNow() {
    refreshAtNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(CHANNEL_LIFETIME_SECONDS / 2)
  }

  @get:JvmName("getRefreshRequired")
  val isRefreshRequired: Boolean
    get() = state.get() == ChannelState.ACTIVE && System.nanoTime() - refreshAtNanos >= 0

  // The keep-alive loops ask in both forms.
  fun isRefreshRequired(): Boolean = isRefreshRequired

  private companion object {
    const val CHANNEL_LIFETIME_SECONDS = 600L
  }
}
