/*
 * Numbers outgoing data frames, keeps them in a pending queue until the remote end confirms them,
 * and replays the unconfirmed ones after a new connection is set. Data frames from sendBytes and
 * dispatchFrame pass through an unbounded channel drained by a coroutine that numbers and queues
 * them under sendMutex, and writes them only while a connection is set and no resend is
 * outstanding. Incoming data frames go through onFrameReceived, which trims the pending queue by
 * the peer's confirmed number and advances the receive sequence. resendPendingFrames runs a resume
 * handshake, then rewrites the queue under the same mutex and lifts the hold on direct writes.
 * setTransportInfo must come before any send or receive, because currentConnection fails while no
 * connection is set.
 */
package com.jetbrains.rd.platform.codeWithMe.transport

import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings as TimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.net.queued.Connection as FrameConnection
import com.jetbrains.rd.platform.codeWithMe.net.channel.Connection as Transport
import com.intellij.platform.split.connection.creators.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ControlFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.HeartbeatFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ResumeAckFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ResumeFrame
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A transport layer implementation for handling frame-based communication.
 *
 * This class manages the sending and receiving of frames over a lifetime-managed connection. It handles:
 * - Frame sequencing and acknowledgment
 * - Message buffering and queuing
 * - Reconnection scenarios
 *
 * @param lifetime The lifetime controlling the transport's validity
 * @param name     Suffix of the transport's name
 * @param isClient Selects the session label used in log messages
 */
class FrameTransport(
  lifetime: Lifetime,
  name: String,
  isClient: Boolean,
) : Transport {

  /**
   * The prefix comes from the packed string table in the companion and is joined to the caller's
   * suffix.
   */
  override val name: String = decrypt(1736153220 + 27088, 1736153220 + 36190, 90308541143004L.toInt()) + name


  /**
   * Outgoing numbering starts at 1, so the first data frame sent is number 1.
   */
  private val nextFrameNumber = AtomicInteger(1)
  /**
   * The highest frame number received from the peer; 0 means nothing has been received yet, and
   * this value is carried back as the confirmation in every outgoing data frame.
   */
  private val sequenceNumber = AtomicInteger(0)


  /**
   * Frames are offered in ascending number order under sendMutex, and acknowledgeSequence relies
   * on that order to trim from the head; pendingBytes tracks the sum of their sizes.
   */
  private var pendingFrames = LinkedBlockingQueue<DataFrame>()
  private val pendingBytes = AtomicLong(0)

  private val sessionId: String = if (isClient) "" else ""


  /**
   * The capacity is unlimited, so trySend fails only once the channel has been closed.
   */
  private val frameChannel = Channel<DataFrame>(Channel.Factory.UNLIMITED)


  /**
   * The connection currently used for reads and writes; null before setTransportInfo and after
   * disconnect.
   */
  private val transportInfo = AtomicReference<TransportInfo?>(null)
  private val sendMutex = Mutex()
  /**
   * Non-null from setTransportInfo until resendPendingFrames finishes for that same connection;
   * while set, the drain loop queues frames without writing them so that they are not sent ahead
   * of older unconfirmed frames.
   */
  private val lastTransportInfo = AtomicReference<TransportInfo?>(null)

  init {

    // The drain coroutine is tied to the lifetime; on termination the channel is closed, which
    // ends the for loop once the buffered frames are consumed, and the termination timeout bounds
    // the wait for it.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decrypt(1736153220 + 27089, -1736153220 - 47973, 90308541143004L.toInt()),
      TimeoutSettings.instance.terminationTimeout().value(),
      { _: Job -> frameChannel.close() },
      Dispatchers.IO,
    ) {
      // Numbers and queues every outgoing frame and sends it while no resend is in progress
      for (frame in frameChannel) {
        // Holding the mutex shared with resendPendingFrames means that a new frame is either
        // queued before the resend loop starts, and so gets resent, or is handled after the loop
        // has finished.
        sendMutex.withLock {
          // The incoming frame carries number 0; the real number is assigned here, while its
          // confirmed number is kept as captured by sendBytes.
          val numbered = DataFrame(nextFrameNumber.getAndIncrement(), frame.confirmedNumber, frame.bytes)
          queueFrame(numbered)
          // For example, right after setTransportInfo both references hold the new connection, so
          // the frame is only queued and the resend will write it; before any connection is set,
          // frames are also only queued.
          if (lastTransportInfo.get() == null && transportInfo.get() != null) {
            sendFrameWithRetry(numbered)
          }
        }
      }
    }
  }

  /**
   * Throws IllegalStateException when no connection is set, so every path through
   * currentConnection fails after disconnect.
   */
  private fun requireTransportInfo(): TransportInfo =
    transportInfo.get() ?: error(name + decrypt(702797340 - 38578, -702797340 + 27007, 79228558961380L.toInt()))

  private fun currentConnection(): FrameConnection =
    requireTransportInfo().connection()

  fun getPendingBytes(): Long =
    pendingBytes.get()

  /**
   * Setting both references marks the new connection as awaiting a resend of pending frames.
   */
  fun setTransportInfo(info: TransportInfo) {
    lastTransportInfo.set(info)
    transportInfo.set(info)
  }

  fun sendBytes(bytes: ByteArray) {
    // Piggybacks the latest received number, so every data frame also acknowledges the peer's
    // frames.
    dispatchFrame(DataFrame(0, sequenceNumber.get(), bytes))
  }

  /**
   * Control and heartbeat frames are written straight to the connection, with no numbering, no
   * queueing and no mutex; only data frames take the channel path.
   */
  fun dispatchFrame(frame: Frame) {
    val seed = 137642549631279L.toInt()
    when (frame) {
      is ControlFrame -> acknowledgeFrames(frame)
      is DataFrame -> handleAck(frame)
      is HeartbeatFrame -> handleHeartbeat(frame)
      else -> TransportLog.logger().error(
        decrypt(-1732745400 + 42341, 1732745400 - 54526, seed) + ControlFrame::class.simpleName +
          decrypt(-1732745400 + 42340, -1732745400 + 45078, seed) + DataFrame::class.simpleName +
          decrypt(-1732745400 + 42343, 1732614330 + 59884, seed) + frame +
          decrypt(-1732745400 + 42342, -1732745400 + 42762, seed)
      )
    }
  }

  /**
   * Sends the frame only while the connection is open.
   */
  private fun handleHeartbeat(frame: HeartbeatFrame) {
    // Skipped while the connection is closed, so heartbeats are dropped rather than queued.
    if (currentConnection().isOpen()) {
      sendFrameWithRetry(frame)
    }
  }

  /**
   * Sends the frame only while the connection is open.
   */
  private fun acknowledgeFrames(frame: ControlFrame) {
    // A closed connection drops the control frame, because control frames never enter the pending
    // queue.
    if (currentConnection().isOpen()) {
      val seed = 89281659134742L.toInt()
      TransportLog.logger().takeIf { it.isTraceEnabled }
        ?.trace(
          name + decrypt(2120974740 + 46332, 2120974740 + 49138, seed) + sessionId +
            decrypt(2120974740 + 46333, 2120974740 + 51980, seed) + frame,
        )
      sendFrameWithRetry(frame)
    }
  }

  /**
   * Hands the data frame over to the outgoing channel.
   */
  private fun handleAck(frame: DataFrame) {
    // Fails only if the channel was closed with a cause; see checkSendResult.
    sendFrame(frame)
  }

  /**
   * Reads the next control frame from the current connection; failures are logged, with
   * cancellation exempt from the warning, and then rethrown to the caller.
   */
  suspend fun receiveFrame(): ControlFrame {
    val seed = 13761444001416L.toInt()

    TransportLog.logger().takeIf { it.isTraceEnabled }
      ?.trace(
        name + decrypt(-368830980 + 52496, -368830980 + 39417, seed) + transportInfo.get()?.name
      )

    val frame = try {
      currentConnection().receiveFrame()
    } catch (e: Throwable) {
      if (e !is CancellationException) {
        TransportLog.logger().warn(e)
      }
      TransportLog.logger().takeIf { it.isTraceEnabled }
        ?.trace(name + decrypt(-368830980 + 52502, 368830980 - 39916, seed))
      throw e
    }
    TransportLog.logger().takeIf { it.isTraceEnabled }
      ?.trace(name + decrypt(-368830980 + 52497, -368830980 + 52766, seed))
    return frame
  }

  /**
   * Applies the peer's confirmation first and then the sequence check, and returns true only when
   * the frame number is ahead of the last one received.
   */
  fun onFrameReceived(frame: DataFrame): Boolean {
    val seed = 80631761532249L.toInt()
    TransportLog.logger().takeIf { it.isTraceEnabled }
      ?.trace(
        name + decrypt(1954515840 - 27328, 1954515840 - 10115, seed) + sessionId +
          decrypt(1954515840 - 27321, -1954515840 + 28814, seed) + frame,
      )
    processFrame(frame)
    val result = checkSequence(frame)
    TransportLog.logger().takeIf { it.isTraceEnabled }
      ?.trace(name + decrypt(1954515840 - 27322, -1954515840 + 30521, seed) + result)
    return result
  }

  fun disconnect() {
    name
      .also { frameName ->
        TransportLog.logger().info(frameName + decrypt(-1940229210 - 12719, -1940229210 - 16054, 80717260625003L.toInt()))
      }
    // Afterwards the drain loop only queues frames, and direct control writes fail inside
    // sendFrameWithRetry until a new connection is set.
    clearTransportInfo()
  }

  private fun sendFrame(frame: DataFrame) {
    checkSendResult(
      frameChannel.trySend(frame)
    )
  }

  /**
   * A closed channel yields a failed result whose exception is the close cause; with no cause,
   * which is what closing at lifetime termination gives, the frame is dropped without an error.
   */
  private fun checkSendResult(result: ChannelResult<Unit>) {
    result
      .takeUnless { it.isSuccess }
      ?.apply {
        exceptionOrNull()?.let { throw it }
      }
  }

  /**
   * Makes a single write attempt. I/O and closed-channel failures are logged and swallowed, which
   * leaves a data frame in the pending queue for the next resend; any other failure, including a
   * missing connection, is logged and rethrown.
   */
  private fun sendFrameWithRetry(frame: Frame) {
    val seed = 72363067206151L.toInt()
    TransportLog.logger().takeIf { it.isTraceEnabled }
      ?.trace(
        name + decrypt(-1458153750 - 38736, -1458153750 - 51985, seed) + sessionId +
          decrypt(-1458153750 - 38741, 1458153750 + 49794, seed) + frame,
      )


    runCatching {
      currentConnection().writeFrame(frame)
    }.onFailure { err ->
      when (err) {
        is ClosedChannelException, is IOException -> {
          TransportLog.logger().warn(name + decrypt(-1458153750 - 38742, -1458153750 - 34412, seed) + err.message, err)
          TransportLog.logger().warn(name + decrypt(-1458153750 - 38739, -1458153750 - 31058, seed))
        }
        else -> {
          TransportLog.logger().error(name + decrypt(-1458153750 - 38740, 1458153750 + 37992, seed) + err.message)
          throw err
        }
      }
    }
  }

  private fun processFrame(frame: DataFrame) {
    TransportLog.logger().takeIf { it.isTraceEnabled }
      ?.trace(decrypt(-389671110 + 59673, -389540040 - 53995, 125701197452741L.toInt()) + frame)
    // The peer's confirmed number releases our own frames that it has already received.
    acknowledgeSequence(frame.confirmedNumber)
  }

  /**
   * For example, with sequenceNumber 4, frame 5 is accepted quietly, frame 7 logs a gap warning
   * but is still accepted and sets the sequence to 7, and frame 4 logs both warnings and returns
   * false without changing the sequence.
   */
  private fun checkSequence(frame: DataFrame): Boolean {
    val seed = 40796337131332L.toInt()
    val expected = sequenceNumber.get() + 1
    val received = frame.number

    if (expected != received) {
      TransportLog.logger().warn(
        name + decrypt(1557242670 - 34907, -1557242670 + 39172, seed) + sessionId +
          decrypt(1557242670 - 34910, 1557242670 - 34467, seed) + (sequenceNumber.get() + 1) +
          decrypt(1557242670 - 34909, -1557242670 + 24719, seed) + frame.number
      )
    }

    return when {
      sequenceNumber.get() < frame.number -> {
        TransportLog.logger().takeIf { it.isTraceEnabled }
          ?.trace(
            name + decrypt(1557242670 - 34880, 1557242670 - 9441, seed) + sequenceNumber.get() +
              decrypt(1557242670 - 34879, 1557242670 - 31023, seed) + frame.number
          )
        sequenceNumber.set(frame.number)
        true
      }

      else -> {
        TransportLog.logger().warn(
          name + decrypt(1557242670 - 34882, 1557242670 - 12008, seed) + sequenceNumber.get() +
            decrypt(1557242670 - 34881, 1557242670 - 9467, seed) + frame.number +
            decrypt(1557242670 - 34884, 1557242670 - 9475, seed)
        )
        false
      }
    }
  }

  /**
   * Must run with originalTransport already set through setTransportInfo, because it reads and
   * writes on the current connection and clears the resend hold only for that connection.
   */
  suspend fun resendPendingFrames(originalTransport: TransportInfo) {
    val seed = 91052772996662L.toInt()
    TransportLog.logger().info(name + decrypt(533717040 - 31895, 533717040 - 53620, seed) + pendingFrames.size)
    // Announces the last number received, so the peer can trim its own pending queue.
    dispatchFrame(
      ResumeFrame.Companion.create(sequenceNumber.get())
    )
    var reply = receiveFrame()
    // A ResumeFrame reply means the peer started its own resume at the same time.
    if (reply is ResumeFrame) {
      // both ends resume: answering the other end's resume before awaiting the acknowledgement leaves each end's
      // handshake read just a resume and an acknowledgement; the frames resent after it go to the subscribers
      dispatchFrame(ResumeAckFrame(sequenceNumber.get()))
      reply = receiveFrame()
    }
    if (reply !is ResumeAckFrame) {
      // Any other reply aborts the resume, and lastTransportInfo stays set, so direct writes
      // remain held.
      throw IllegalStateException(decrypt(533717040 - 31894, -533717040 + 42994, seed) + reply)
    }
    TransportLog.logger().takeIf { it.isDebugEnabled }
      ?.debug(name + decrypt(533717040 - 31893, 533717040 - 39351, seed) + reply.lastReceivedNumber)
    // For example, with frames 3 to 6 pending and a peer that last received 4, frames 3 and 4 are
    // dropped here and 5 and 6 are resent below.
    acknowledgeSequence(reply.lastReceivedNumber)

    sendMutex.withLock {
      pendingFrames.forEachIndexed { index, frame ->
        TransportLog.logger().takeIf { it.isDebugEnabled }
          ?.debug(
            name + decrypt(533717040 - 31900, -533717040 + 31479, seed) + (index + 1) +
              decrypt(533717040 - 31899, -533717040 + 28525, seed) + sessionId +
              decrypt(533717040 - 31898, 533717040 - 35349, seed) + frame
          )
        // The return is non-local through the inline forEachIndexed and withLock, so it leaves
        // resendPendingFrames and releases the mutex while leaving the hold in place; it triggers
        // when a newer connection has replaced this one or the coroutine has been cancelled.
        if (transportInfo.get() != originalTransport || !currentCoroutineContext().isActive) {
          return
        }
        // A failing frame is logged and the loop continues with the next one.
        runCatching {
          sendFrameWithRetry(frame)
        }.getOrLogException(TransportLog.logger())
      }
      // Clears the hold only if it still refers to this connection, so a connection set in the
      // meantime keeps its own pending resend.
      lastTransportInfo.compareAndExchange(originalTransport, null)
    }
  }

  /**
   * Removes every frame at the head whose number is at or below the confirmed number. For example,
   * with 3, 4 and 5 pending and a confirmation of 4, frames 3 and 4 go and 5 stays; with a
   * confirmation of 2, nothing is removed.
   */
  private fun acknowledgeSequence(remoteFrameConfirmedNumber: Int) {
    val seed = 112275607344521L.toInt()
    while (pendingFrames.isNotEmpty()) {
      val frame = peekFrame()

      when {
        // Numbers are ascending, so nothing after a match can also be confirmed, and the loop
        // stops.
        frame.number == remoteFrameConfirmedNumber -> {
          dequeueFrame()
          return
        }

        // Frames below the confirmed number were implicitly received by the peer.
        frame.number < remoteFrameConfirmedNumber -> {
          TransportLog.logger().takeIf { it.isTraceEnabled }
            ?.trace(
              name + decrypt(-867290190 + 19564, 867290190 - 23859, seed) + sessionId +
                decrypt(-867290190 + 19581, 867290190 - 24737, seed) + remoteFrameConfirmedNumber +
                decrypt(-867290190 + 19580, 867290190 - 26931, seed) + frame.number +
                decrypt(-867290190 + 19562, 867290190 - 42146, seed) + remoteFrameConfirmedNumber
            )
          dequeueFrame()
        }

        else -> {

          TransportLog.logger().takeIf { it.isTraceEnabled }
            ?.trace(
              name + decrypt(-867290190 + 19564, 867290190 - 23859, seed) + sessionId +
                decrypt(-867290190 + 19579, 867290190 - 24950, seed) + remoteFrameConfirmedNumber +
                decrypt(-867290190 + 19578, 867290190 - 37484, seed) + frame.number +
                decrypt(-867290190 + 19562, 867290190 - 42146, seed) + remoteFrameConfirmedNumber
            )
          // The head frame is newer than the confirmation, so everything behind it is newer as
          // well.
          break
        }
      }
    }
  }

  private fun queueFrame(frame: DataFrame) {
    TransportLog.logger().takeIf { it.isTraceEnabled }
      ?.trace(name + decrypt(-1159314150 - 50414, 1159314150 + 44137, 59177218758038L.toInt()) + frame)
    pendingFrames.offer(frame)
    pendingBytes.addAndGet(frame.size.toLong())
  }

  /**
   * Callers check that the queue is not empty first, because polling an empty queue gives null and
   * the size access would then throw.
   */
  private fun dequeueFrame(): DataFrame {
    val frame = pendingFrames.poll()
    pendingBytes.addAndGet(-frame.size.toLong())
    return frame
  }

  private fun peekFrame(): DataFrame =
    pendingFrames.peek()

  private fun clearTransportInfo() {
    transportInfo.set(null)
    lastTransportInfo.set(null)
  }

  // Decodes the packed string constants of this class on first use
  private companion object {
    /**
     * Each character of a chunk is XORed with the segment mask combined with this key, cycling
     * through its seven entries.
     */
    private val XOR_KEY = intArrayOf(127, 67, 37, 110, 34, 80, 97)

    /**
     * The entry at the low byte of a string's first character is subtracted from both starting
     * masks in decrypt.
     */
    private val SHIFT_TABLE = intArrayOf(
      217, 218, 248, 189, 67, 231, 229, 240, 113, 52, 88, 215, 190, 239, 13, 188,
      10, 192, 60, 65, 129, 114, 198, 35, 167, 253, 89, 61, 153, 168, 135, 16,
      32, 2, 131, 243, 164, 84, 107, 165, 155, 221, 125, 115, 28, 108, 0, 105,
      38, 57, 141, 24, 17, 99, 122, 138, 39, 80, 30, 71, 18, 187, 21, 96,
      116, 62, 160, 11, 31, 136, 132, 63, 75, 152, 179, 50, 69, 158, 64, 145,
      201, 33, 58, 181, 249, 112, 104, 225, 25, 110, 214, 195, 22, 193, 185, 255,
      174, 170, 53, 118, 223, 213, 97, 68, 204, 230, 8, 251, 119, 123, 121, 94,
      124, 247, 144, 87, 227, 26, 48, 206, 196, 45, 180, 37, 46, 142, 169, 3,
      73, 178, 140, 166, 246, 111, 177, 242, 237, 205, 77, 211, 44, 254, 130, 219,
      106, 109, 83, 14, 154, 66, 252, 41, 197, 127, 183, 224, 91, 76, 159, 86,
      36, 139, 34, 236, 20, 15, 209, 222, 98, 232, 7, 146, 156, 148, 103, 1,
      117, 245, 176, 70, 241, 220, 203, 90, 207, 47, 85, 216, 55, 120, 6, 228,
      173, 184, 93, 238, 79, 199, 175, 182, 157, 234, 149, 102, 92, 147, 171, 161,
      51, 42, 202, 56, 191, 78, 72, 137, 172, 133, 128, 4, 49, 54, 226, 59,
      101, 212, 208, 12, 235, 194, 200, 244, 163, 250, 150, 100, 134, 27, 210, 82,
      74, 23, 233, 186, 5, 19, 126, 43, 95, 162, 81, 40, 143, 29, 9, 151,
    )

    private val packedStrings: Array<String?>
    private val stringCache: Array<String?>

    /**
     * Splits each data segment into chunks: each chunk is unmasked and interned, and the character
     * that follows it gives the length of the next chunk. A second segment then runs with its own
     * first chunk length and mask.
     */
    init {
      val strings = arrayOfNulls<String>(51)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 8
      var position = -1
      var mask = 11
      var secondSegment = false
      while (length > 0) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (mask xor XOR_KEY[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        if (secondSegment) {
          break
        }
        data = ""
        length = data.length
        chunkLength = 9
        position = -1
        mask = 62
        secondSegment = true
      }
      packedStrings = strings
      stringCache = arrayOfNulls(51)
    }

    /**
     * Maps index and seed to a slot and returns the cached string if there is one; an empty or
     * out-of-range slot yields an empty string.
     */
    private fun decrypt(index: Int, key: Int, seed: Int): String {
      val slot = (index xor seed xor 0xffffd58a.toInt()) and 0xffff
      stringCache.getOrNull(slot)?.let { return it }
      val chars = (packedStrings.getOrNull(slot) ?: return "").toCharArray()
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      // The low byte of key xor seed seeds the mask for even positions and the next byte seeds the
      // mask for odd positions, each reduced by the table shift modulo 256.
      val mixed = key xor seed
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) {
        evenMask += 256
      }
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) {
        oddMask += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenMask).toChar()
          // Each mask is rotated right by 3 within a byte and mixed with the character just
          // produced, so every output depends on all earlier ones at the same parity.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (chars[position].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
        }
      }
      val result = String(chars).intern()
      stringCache[slot] = result
      return result
    }
  }
}
