package com.intellij.platform.split.connection.network.turn.data

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/**
 * A TURN allocation relaying [relayedAddress]. Its [lifetime] ends when the server grants a zero lifetime;
 * a refresh is due when half of the granted lifetime is gone.
 */
class AllocationInfo(val relayedAddress: InetSocketAddress, val lifetime: LifetimeDefinition, lifetimeSeconds: Int) {
  @Volatile
  private var refreshAtNanos = 0L

  init {
    updateLifetime(lifetimeSeconds)
  }

  fun updateLifetime(lifetimeSeconds: Int) {
    if (lifetimeSeconds <= 0) {
      lifetime.terminate()
      return
    }
    refreshAtNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(lifetimeSeconds.toLong()) / 2
  }

  @get:JvmName("getRefreshRequired")
  val isRefreshRequired: Boolean
    get() = System.nanoTime() - refreshAtNanos >= 0

  // The keep-alive loops ask in both forms.
  fun isRefreshRequired(): Boolean = isRefreshRequired
}
