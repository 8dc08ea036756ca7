package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.jetbrains.rd.platform.codeWithMe.net.queued.Connection
import java.io.Closeable

/**
 * A transport that a [TransportConnector] made. The registry offers it to the other side through [frameChannel]
 * and takes it once [ready] answers that the other side took it.
 */
interface TransportInfo {
  val name: String

  /** Sets the number of the transport-creation request that made this transport. */
  fun updateAttempt(attempt: Int)

  /** The underlying transport; closed when another transport was taken first. */
  fun transport(): Closeable

  /** The kind of transport the offer frame names. */
  fun frameFormat(): TransportType

  /** Where frames for the other side are attached. */
  fun frameChannel(): FrameSink

  /** The frame connection over this transport, once it is taken. */
  fun connection(): Connection

  /** Waits for the other side's answer on this transport. */
  suspend fun ready(): Any?

  fun interface FrameSink {
    fun attach(frame: Any)
  }
}
