package com.intellij.platform.split.connection.creators

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Timeouts of transport creation: how long the registry waits for any transport, and for the other side to take one. */
internal class ConnectionDefaults private constructor() {
  companion object {
    private val transportCreationTimeout: IProperty<Duration> = Property(30.seconds)
    private val transportReadyTimeout: IProperty<Duration> = Property(10.seconds)

    fun transportCreationTimeout(): IProperty<Duration> = transportCreationTimeout
    fun transportReadyTimeout(): IProperty<Duration> = transportReadyTimeout
  }
}
