/*
 * Wraps a session as a (Frame) -> Unit callback, so each invoked frame goes to
 * ClientSession.handleFrame.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.transport.channel.frames.Frame

internal class ItemConsumer(private val session: ClientSession) : (Frame) -> Unit {
  fun handleItem(frame: Frame) {
    ClientSession.handleFrame(session, frame)
  }

  override fun invoke(p1: Frame) {
    handleItem(p1)
  }

}
