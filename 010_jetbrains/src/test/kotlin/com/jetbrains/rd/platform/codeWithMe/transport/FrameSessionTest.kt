/*
 * Tests FrameTransport as a session; the name FrameChannel is the queued FrameTransport imported
 * under another name. A loopback socket pair gives a local and a remote frame channel, and a fixed
 * TransportInfo hands the session the local one. Sent bytes stay pending until the far side
 * confirms them: an acknowledgement of frame 1 leaves only frame 2, and a resend starts with a
 * ResumeFrame. A second test feeds numbered DataFrames to onFrameReceived directly.
 */
package com.jetbrains.rd.platform.codeWithMe.transport

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.creators.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.queued.FrameTransport as FrameChannel
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ResumeAckFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ResumeFrame
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class FrameSessionTest {
  private val lifetime = LifetimeDefinition()
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  private val left = SocketChannel.open(server.localAddress)
  /**
   * accept blocks until a connection is queued, so left must be opened first; swapping these field
   * initialisers would hang the constructor.
   */
  private val right = server.accept()
  private val local = FrameChannel(lifetime, "local", left)
  private val remote = FrameChannel(lifetime, "remote", right)

  /**
   * connection() hands out the local channel, closing its transport closes left, and its frame
   * sink drops everything.
   */
  private val info = object : TransportInfo {
    override val name = "test"
    override fun updateAttempt(attempt: Int) {}
    override fun transport() = Closeable { left.close() }
    override fun frameFormat() = TransportType("test")
    override fun frameChannel() = TransportInfo.FrameSink {}
    override fun connection() = local
    override suspend fun ready(): Any? = null
  }

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    listOf(left, right, server).forEach { it.close() }
  }

  @Test
  fun `sent bytes are numbered and resume resends the frames the other side has not confirmed`() = runBlocking {
    val session = FrameTransport(lifetime, "session", true)
    session.setTransportInfo(info)
    local.startReading()
    remote.startReading()
    session.sendBytes(byteArrayOf(1))
    session.sendBytes(byteArrayOf(2, 2))
    // Polls every 10 ms until both payloads, 1 + 2 = 3 bytes, count as pending; after 5 seconds
    // the timeout fails the test.
    withTimeout(5000) { while (session.getPendingBytes() < 3) kotlinx.coroutines.delay(10) }

    // A further channel over right writes the acknowledgement, which travels to left, where local
    // reads it, and confirms frame 1.
    FrameChannel(lifetime, "answer", right).writeFrame(ResumeAckFrame(1))
    session.resendPendingFrames(info)
    assertIs<ResumeFrame>(withTimeout(5000) { remote.receiveFrame() })
    // Of the 3 pending bytes, the one-byte frame 1 is confirmed, leaving the two bytes of frame 2.
    assertEquals(2L, session.getPendingBytes())
  }

  @Test
  fun `received frames are accepted only in sequence`() {
    val session = FrameTransport(lifetime, "session", false)
    assertTrue(session.onFrameReceived(DataFrame(1, 0, byteArrayOf())))
    // A second frame numbered 1 returns false.
    assertFalse(session.onFrameReceived(DataFrame(1, 0, byteArrayOf())))
    assertTrue(session.onFrameReceived(DataFrame(3, 0, byteArrayOf())))
  }
}
