/*
 * Tests BufferedChannel and FrameTransport over a real loopback socket pair: left is the
 * connecting end and right is the end the server accepted. Each test builds its channels on the
 * shared lifetime. tearDown terminates that lifetime and closes both ends and the server socket.
 */
package com.jetbrains.rd.platform.codeWithMe.queued

import com.intellij.platform.split.connection.shutdown.tasks.BufferedChannel
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.FrameTypeException
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.HeartbeatFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ResumeAckFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ResumeFrame
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.time.Duration.Companion.milliseconds

class QueuedFramesTest {
  private val lifetime = LifetimeDefinition()
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  private val left = SocketChannel.open(server.localAddress)
  private val right = server.accept()

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    listOf(left, right, server).forEach { it.close() }
  }

  @Test
  fun `queued channel delivers written bytes and refuses writes once closed`() {
    // The last argument is a 1 ms delay; write is expected to report all 3 bytes at once, and
    // right then reads them in order.
    val queued = BufferedChannel(lifetime, "test", left, 1.milliseconds)
    assertEquals(3, queued.write(ByteBuffer.wrap(byteArrayOf(1, 2, 3))))
    val received = ByteBuffer.allocate(3)
    assert(right.readAll(received))
    assertContentEquals(byteArrayOf(1, 2, 3), received.array())
    queued.close()
    assertFailsWith<ClosedChannelException> { queued.write(ByteBuffer.wrap(byteArrayOf(4))) }
  }

  @Test
  fun `a failed write fails the queued channel and stops its writer`() {
    val queued = BufferedChannel(lifetime, "failing", left, 1.milliseconds)
    // The writer thread is found by its name, which is a fixed prefix followed by the channel name
    // passed above.
    val writer = Thread.getAllStackTraces().keys.single { it.name == "Buffered Channel Writer failing" }
    // A zero linger time makes close send a reset instead of a normal close, so later writes on
    // left fail instead of waiting.
    right.socket().setSoLinger(true, 0)
    right.close() // the peer resets the connection, so the next writes fail
    val deadline = System.currentTimeMillis() + 5000
    // Keeps writing until the channel reports closed or 5 seconds pass; early writes may still
    // succeed before the reset is seen, and any exceptions are ignored.
    while (queued.isOpen() && System.currentTimeMillis() < deadline) {
      runCatching { queued.write(ByteBuffer.wrap(byteArrayOf(1))) }
      Thread.sleep(10)
    }
    assertFailsWith<ClosedChannelException> { queued.write(ByteBuffer.wrap(byteArrayOf(2))) }
    writer.join(5000)
    assertFalse(writer.isAlive, "a write failure that is not ignorable ends the writer")
  }

  @Test
  fun `handshake reply skips heartbeats, then frames reach subscribers`() = runBlocking {
    val sender = FrameTransport(lifetime, "sender", left)
    val receiver = FrameTransport(lifetime, "receiver", right)
    // Reading has to start before receiveFrame can return a frame.
    receiver.startReading()
    sender.writeFrame(HeartbeatFrame(7))
    sender.writeFrame(ResumeAckFrame(5))
    // The heartbeat written first is skipped, so the first handshake frame returned is the
    // ResumeAckFrame carrying 5.
    val reply = withTimeout(5000) { receiver.receiveFrame() }
    assertEquals(5, (reply as ResumeAckFrame).lastReceivedNumber)

    val frames = LinkedBlockingQueue<Frame>()
    // Subscribes after the handshake, since frames go to subscribers only once start has been
    // called.
    receiver.subscribeFrames(lifetime, { it is DataFrame }, { frames.put(it) })
    receiver.start()
    // The ResumeFrame fails the DataFrame filter, so the first queued frame is the data frame
    // numbered 2.
    sender.writeFrame(ResumeFrame(1))
    sender.writeFrame(DataFrame(2, 1, byteArrayOf(9, 8)))
    val data = frames.poll(5, TimeUnit.SECONDS) as DataFrame
    assertEquals(2, data.number)
    assertContentEquals(byteArrayOf(9, 8), data.bytes)
  }

  @Test
  fun `handshake rejects a data frame, and the end of the stream ends reading, closes the channel and fails a handshake read`() = runBlocking {
    val receiver = FrameTransport(lifetime, "receiver", right)
    receiver.startReading()
    FrameTransport(lifetime, "sender", left).writeFrame(DataFrame(1, 0, byteArrayOf()))
    // A data frame during the handshake is expected to raise FrameTypeException, unlike the
    // heartbeat, which is skipped.
    assertFailsWith<FrameTypeException> { withTimeout(5000) { receiver.receiveFrame() } }
    left.close()
    // Closing left ends right's stream, so the next handshake read fails with
    // ClosedReceiveChannelException, and right is expected to be closed as well.
    assertFailsWith<ClosedReceiveChannelException> { withTimeout(5000) { receiver.receiveFrame() } }
    assertFalse(right.isOpen)
  }
}
