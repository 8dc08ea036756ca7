package com.jetbrains.rd.platform.codeWithMe.net.queued

import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ControlFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.Frame
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * A framed connection: frames are written at once (after its delay, where one sets it, see DelayController); incoming frames are read after [startReading], taken one by one
 * with [receiveFrame] during the handshake, and handed to subscribers after [start].
 */
interface Connection {
  val name: String
  fun isOpen(): Boolean
  fun writeFrame(frame: Frame)
  fun subscribeFrames(lifetime: Lifetime, filter: (Frame) -> Boolean, callback: (Frame) -> Unit)
  fun subscribeErrors(lifetime: Lifetime, callback: (Throwable) -> Unit)
  fun start()
  suspend fun receiveFrame(): ControlFrame
  fun startReading()
}
