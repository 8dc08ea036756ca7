package com.intellij.platform.split.connection.settings.impl

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** A live view of one connection setting: every read gives the value set last. */
class ConnectionSetting<T>(private val read: () -> T) {
  val value: T get() = read()
  fun value(): T = read()
  fun get(): T = read()
}

/**
 * The connection settings, held once: the connection-settings tab sets them and the connection code
 * reads them back (under the names the parts import, see the typealiases pointing here).
 */
object ConnectionSettings {
  /** How long a transport may stay silent before the heartbeat fails it. */
  @Volatile var connectionIdleTimeout: Duration = 30.seconds
  @Volatile var pingsInterval: Duration = 1.seconds
  /** Grace time a connection's work gets after its lifetime ends, before it is cancelled. */
  @Volatile var transportLifetimeTerminationDelay: Duration = 5.seconds
  @Volatile var turnPollInterval: Duration = 1.seconds
  /** How long a TURN client's socket lives. */
  @Volatile var turnSocketTimeout: Duration = 10.seconds
  /** Period of the wire registry's check loops. */
  @Volatile var wireCheckInInterval: Duration = 10.seconds
  /** Bytes a wire may buffer before the registry drops it. */
  @Volatile var wireExpirationThreshold: Long = 64L * 1024 * 1024
  /** How long the creator registry waits for any transport. */
  @Volatile var transportCreationTimeout: Duration = 30.seconds
  /** How long the registry waits for the other side to take a created transport. */
  @Volatile var transportReadyTimeout: Duration = 10.seconds

  val instance: ConnectionSettings get() = this
  val heartbeatTimeout: ConnectionSetting<Duration> = ConnectionSetting { connectionIdleTimeout }
  fun terminationTimeout(): ConnectionSetting<Duration> = ConnectionSetting { transportLifetimeTerminationDelay }
  fun closeTimeout(): ConnectionSetting<Duration> = terminationTimeout()
  fun pollInterval(): ConnectionSetting<Duration> = ConnectionSetting { turnPollInterval }
  fun socketTimeout(): ConnectionSetting<Duration> = ConnectionSetting { turnSocketTimeout }
  fun maxCheckInInterval(): ConnectionSetting<Duration> = ConnectionSetting { wireCheckInInterval }
  fun expirationThreshold(): ConnectionSetting<Long> = ConnectionSetting { wireExpirationThreshold }
}
