/*
 * Suspending callable that, except in production, has ClientCache schedule expiry for its outer
 * cache, using that cache's lifetime and idle timeout.
 */
package com.intellij.platform.split.connection.property.client.cache

import kotlinx.coroutines.CoroutineScope

internal class ReconnectJob(
  private val outer: ClientCache,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    if (ClientCache.isProduction) {
      return
    }
    // Lifetime and idle timeout are both read from the same outer instance, then passed together
    // to scheduling.
    val clientLifetime = ClientCache.getLifetime2(this@ReconnectJob.outer)
    val idleTimeout = ClientCache.getIdleTimeoutOf(this@ReconnectJob.outer)
    ClientCache.scheduleExpiryFor(this@ReconnectJob.outer, clientLifetime, idleTimeout)
  }
}
