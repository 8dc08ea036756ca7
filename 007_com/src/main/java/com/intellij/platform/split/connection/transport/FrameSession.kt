/*
 * Keeps an ordered, resendable stream of numbered packets over a transport session that can be
 * replaced. Outgoing packets pass through an unbounded channel to a single IO coroutine. Under
 * sendMutex, that coroutine appends each packet to the sentFrames buffer and writes it to the
 * current transport when no resync is pending. Messages and header frames skip the buffer and go
 * straight to the transport sink. Inbound packets are accepted by number, and the confirmation
 * number they carry trims the buffer. After setTransport installs a transport, flushPendingFrames
 * must run a resync handshake and resend the buffer before live sends resume.
 */
package com.intellij.platform.split.connection.transport

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.config.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.transport.protocol.frames.Frame
import com.intellij.platform.split.connection.transport.protocol.frames.Marker
import com.intellij.platform.split.connection.transport.protocol.frames.Message
import com.intellij.platform.split.connection.transport.protocol.frames.Packet
import com.intellij.platform.split.connection.transport.protocol.frames.PersistentHeadFrame
import com.intellij.platform.split.connection.transport.protocol.frames.ResyncFrame
import com.intellij.platform.split.connection.socket.FrameSink
import com.intellij.platform.split.connection.socket.PingDelaySink
import com.intellij.platform.split.connection.creators.RemoteSession
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext

class FrameSession(lifetime: Lifetime, sessionName: String, zipAuxiliaryPackets: Boolean) : FrameSink {
  /**
   * Prefixes sessionName with an entry from the string table, and every log line in this class
   * starts with it.
   */
  override val name: String = decode(-1573710488, 1573684566, 113848271813904L.toInt()) + sessionName + ""

  /**
   * Source of outgoing packet numbers: getAndIncrement in sendBytes hands out 1, 2, 3 and so on.
   */
  private val refCount: AtomicInteger = AtomicInteger(1)
  /**
   * Highest inbound packet number accepted so far; it is stamped on each outgoing packet and sent
   * in resync requests.
   */
  private val receivedFrameNumber = AtomicInteger(0)
  /**
   * Holds packets sent but not yet confirmed by the peer, in number order; confirmRemoteFrames
   * removes from the head and flushPendingFrames resends what remains.
   */
  private val sentFrames : LinkedBlockingQueue<Packet> = LinkedBlockingQueue()
  /**
   * Running sum of frame.size over sentFrames, kept in step only by enqueueFrame and pollFrame.
   */
  private val pendingBytes = AtomicLong(0)
  private val sessionId: String = if (zipAuxiliaryPackets) "" else ""
  /**
   * The channel is unbounded, so trySend fails only once the channel has been closed on lifetime
   * termination.
   */
  private val pipeReceptionChannel = Channel<Packet>(Channel.UNLIMITED)
  private val currentTransport = AtomicReference<RemoteSession?>(null)
  private val sendMutex = Mutex()
  /**
   * Set together with currentTransport by setTransport. While it is non-null, the consumer buffers
   * packets without sending them; flushPendingFrames clears it when the resend finishes.
   */
  private val lastTransport = AtomicReference<RemoteSession?>(null)

  init {
    // Runs the single consumer on the IO dispatcher; closing the channel on termination ends the
    // for loop.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decode(-1573710487, -1573715484, 113848271813904L.toInt()),
      ConnectionTimeouts.softCancellationTimeout().get(),
      { pipeReceptionChannel.close() },
      Dispatchers.IO,
    ) {
      // queued frames are remembered until confirmed and sent while no flush is pending
      for (frame in pipeReceptionChannel) {
        // Because a flush replays the buffer under this same mutex, appending and live sending
        // never interleave with a replay, so packets reach the transport in buffer order.
        sendMutex.withLock {
          enqueueFrame(frame)
          if (lastTransport.get() == null && currentTransport.get() != null) {
            sendToTransport(frame)
          }
        }
      }
    }
  }

  /**
   * Throws IllegalStateException when no transport is set, for example after disconnect.
   */
  private fun requireTransport(): RemoteSession {
    val session = currentTransport.get()
    checkNotNull(session) { name + decode(-1154737109, -1154729638, 78921178788949L.toInt()) }
    return session
  }

  private fun getTransportSession(): PingDelaySink {
    return requireTransport().sink
  }

  fun getPendingBytes() = pendingBytes.get()

  /**
   * lastTransport is set first, so by the time currentTransport becomes non-null the consumer
   * already sees a pending flush and holds packets back instead of sending them early.
   */
  fun setTransport(transportInfo: RemoteSession) {
    lastTransport.set(transportInfo)
    currentTransport.set(transportInfo)
  }

  /**
   * Numbers the packet and attaches the current receivedFrameNumber; the packet is only queued
   * here, and the IO coroutine sends it.
   */
  fun sendBytes(bytes: ByteArray) {
    sendFrame(Packet(refCount.getAndIncrement(), receivedFrameNumber.get(), bytes))
  }

  /**
   * Packets go through the buffered channel. Messages and head frames are written at once from the
   * calling thread if the sink can send; otherwise nothing is sent, and they are never buffered
   * for resend.
   */
  fun sendFrame(frame: Frame) {
    val key = 539261459203L.toInt()
    when (frame) {
      is Message -> dispatchFrame(frame)
      is Packet -> acceptFrame(frame)
      is PersistentHeadFrame -> handleConnectionHeaderFrame(frame)
      else -> logger.error(decode(1904440177, 1904438394, key) + Message::class.simpleName + decode(1904440176, 1904438738, key) + Packet::class.simpleName + decode(1904440179, 1904428320, key) + frame + decode(1904440178, -1904414292, key))
    }
  }

  private fun handleConnectionHeaderFrame(frame: PersistentHeadFrame) {
    if (requireTransport().sink.canSend()) {
      sendToTransport(frame)
    }
  }

  private fun dispatchFrame(frame: Message) {
    val key = 56342619587383L.toInt()
    if (requireTransport().sink.canSend()) {
      logger.trace { name + decode(-1238619327, -1238623970, key) + sessionId + decode(-1238619328, -1238605276, key) + frame }
      sendToTransport(frame)
    }
  }

  private fun acceptFrame(frame: Packet) {
    trySendFrame(frame)
  }

  /**
   * Reads the transport once, so a later setTransport does not redirect a read already in
   * progress. Failures other than cancellation are logged as warnings, and every failure is
   * rethrown.
   */
  suspend fun receiveFrame(): Message {
    val key = 76579938349771L.toInt()
    logger.trace { name + decode(-671475009, -671455451, key) + currentTransport.get()?.name }
    val frame = try {
      try {
        val pipe = requireTransport()
        pipe.sink.receiveFrame()
      }
      catch (e : Throwable) {
        if (e !is CancellationException) logger.warn(e)
        throw e
      }
    }
    catch (e : Throwable) {
      logger.trace { name + decode(-671475039, 671458520, key) }
      throw e
    }
    logger.trace { name + decode(-671475010, 671458540, key) }
    return frame
  }

  /**
   * Trims sentFrames by the peer's confirmation number first, then checks this packet's own
   * number. Returns true if the packet is newer than anything accepted, and false for a duplicate
   * or older packet.
   */
  fun acknowledgeFrame(frame: Packet): Boolean {
    val key = 67146217598652L.toInt()
    logger.trace { name + decode(1301087957, -1301092327, key) + sessionId + decode(1301087954, -1301090501, key) + frame }
    logFrame(frame)
    val frameStatus = acknowledgeFrameNumber(frame)
    logger.trace { name + decode(1301087955, -1301086626, key) + frameStatus }
    return frameStatus
  }

  /**
   * After this, packets are still buffered but not sent until a new transport is set and flushed,
   * and a running flush stops at its next packet.
   */
  fun disconnect() {
    logger.info(name + decode(-489481899, 489488322, 42039629361465L.toInt()))
    clearTransports()
  }


  private fun trySendFrame(frame: Packet) {
    val result = pipeReceptionChannel.trySend(frame)
    checkSendResult(result)
  }

  /**
   * A failed result that carries no cause returns without throwing, and the frame is not queued.
   */
  private fun checkSendResult(result: ChannelResult<Unit>) {
    if (result.isSuccess) return

    result.exceptionOrNull()?.let { throw it }
  }

  /**
   * I/O failures are logged and swallowed, so a buffered packet stays in sentFrames for the next
   * flush; any other error is logged and rethrown to the caller.
   */
  private fun sendToTransport(frame: Frame) {
    val key = 9824209179466L.toInt()
    logger.trace { name + decode(-1618986201, 1618975551, key) + sessionId + decode(-1618986200, -1618994358, key) + frame }
    try {
      getTransportSession().sendFrame(frame)
    }
    catch (e : Throwable) {
      when (e) {
        is ClosedChannelException, is IOException -> {
          logger.warn(name + decode(-1618986199, -1618979044, key) + e.message, e)
          logger.warn(name + decode(-1618986198, -1618989961, key))
        }
        else -> {
          logger.error(name + decode(-1618986197, 1618992291, key) + e.message)
          throw e
        }
      }
    }
  }

  private fun logFrame(frame: Packet) {
    logger.trace { decode(80619900, -80626620, 8409465323802L.toInt()) + frame }
    // Apart from logging, this releases every buffered packet the peer reports as received.
    confirmRemoteFrames(frame.confirmedNumber)
  }

  private fun acknowledgeFrameNumber(frame: Packet): Boolean {
    val key = 131189408972125L.toInt()
    // The expected number is one above the last accepted one; a mismatch only produces a warning,
    // and the decision below depends on ordering alone.
    val maxCorrectFrameNumber = receivedFrameNumber.get() + 1
    if (maxCorrectFrameNumber != frame.number) {
      logger.warn(name + decode(367072570, -367087659, key) + sessionId + decode(367072569, 367085745, key) + (receivedFrameNumber.get() + 1) + decode(367072568, -367078720, key) + frame.number + "")
    }
    val receivedNumber = receivedFrameNumber.get()
    // Example: with 5 accepted, packet 7 warns of a gap yet is stored and returns true; packet 5
    // warns and returns false, leaving the count at 5.
    return if (receivedNumber < frame.number) {
      logger.trace { name + decode(367072519, -367094865, key) + receivedFrameNumber.get() + decode(367072518, -367081431, key) + frame.number + "" }
      receivedFrameNumber.set(frame.number)
      true
    }
    else {
      logger.warn(name + decode(367072517, -367075187, key) + receivedFrameNumber.get() + decode(367072516, 367078699, key) + frame.number + decode(367072515, 367067154, key))
      false
    }
  }

  /**
   * Handshake for a freshly set transport: sends the resync frame with our received count and
   * waits for a Marker carrying the peer's confirmed number. It drops what that number confirms,
   * then resends the rest. numberOfFrames is the buffer size before that trimming.
   */
  suspend fun flushPendingFrames(originalTransport: RemoteSession) {
    val key = 36548919424939L.toInt()
    val numberOfFrames = sentFrames.size
    logger.info(name + decode(1252286452, 1252262012, key) + numberOfFrames)
    sendFrame(ResyncFrame.create(receivedFrameNumber.get()))

    val reply = receiveFrame()
    // Any reply other than a Marker fails with IllegalStateException before anything is resent.
    check(reply is Marker) { decode(1252286455, 1252264475, key) + reply + "" }
    logger.debug { name + decode(1252286454, -1252287399, key) + reply.confirmedNumber }
    confirmRemoteFrames(reply.confirmedNumber)

    val mutex = sendMutex
    // Holding sendMutex blocks the consumer, so nothing is appended or sent live while the buffer
    // is replayed.
    mutex.withLock {
      for ((i, packet) in sentFrames.withIndex()) {
        logger.debug { name + decode(1252286457, -1252279385, key) + (i + 1) + decode(1252286456, 1252274038, key) + sessionId + decode(1252286459, 1252269532, key) + packet }
        // Stops early if another transport replaced this one or the coroutine was cancelled.
        // lastTransport is then left as it is, so live sending stays held unless disconnect
        // cleared it.
        if (currentTransport.get() != originalTransport || !coroutineContext.isActive) {
          return
        }
        // A failure on one packet is logged and the loop goes on with the next one.
        runCatching { sendToTransport(packet) }.getOrLogException(logger)
      }

      // Clears the flag only if no newer transport arrived in the meantime, which lets the
      // consumer send live again.
      lastTransport.compareAndExchange(originalTransport, null)
    }
  }

  /**
   * Walks from the head, removing packets numbered up to and including remoteFrameConfirmedNumber.
   * Example: a buffer of 3, 4, 5 with confirmation 4 loses 3 and 4 and keeps 5; confirmation 2
   * removes nothing; confirmation 9 empties the buffer and the loop ends.
   */
  private fun confirmRemoteFrames(remoteFrameConfirmedNumber: Int) {
    val key = 20310754481796L.toInt()
    while (sentFrames.isNotEmpty()) {
      val payload = peekFrame()
      if (payload.number == remoteFrameConfirmedNumber) {
        pollFrame()
        return
      }
      // The head is newer than the confirmation, so it and every packet after it are still
      // unconfirmed.
      if (payload.number >= remoteFrameConfirmedNumber) {
        logger.trace { name + decode(145882851, -145865716, key) + sessionId + decode(145882832, 145861877, key) + remoteFrameConfirmedNumber + decode(145882833, -145874620, key) + payload.number + decode(145882849, -145868519, key) + remoteFrameConfirmedNumber + "" }
        break
      }
      logger.trace { name + decode(145882851, -145865716, key) + sessionId + decode(145882834, 145865331, key) + remoteFrameConfirmedNumber + decode(145882835, -145861001, key) + payload.number + decode(145882849, -145868519, key) + remoteFrameConfirmedNumber + "" }
      pollFrame()
    }
  }

  private fun enqueueFrame(frame : Packet) {
    logger.trace { name + decode(2032863538, -2032884017, 16885778522488L.toInt()) + frame }
    sentFrames.offer(frame)
    pendingBytes.addAndGet(frame.size.toLong())
  }

  /**
   * Callers check that the queue is non-empty first; pendingBytes drops by the removed packet's
   * size.
   */
  private fun pollFrame() : Packet {
    return sentFrames.poll().also {
      pendingBytes.addAndGet(-it.size.toLong())
    }
  }

  private fun peekFrame() : Packet {
    return sentFrames.peek()
  }

  private fun clearTransports() {
    currentTransport.set(null)
    lastTransport.set(null)
  }

  companion object {
    private val encoded: Array<String?>
    private val decoded: Array<String?>

    /**
     * Table indexed by byte: the low byte of an entry's first character picks the offset
     * subtracted from both rolling keys in decode.
     */
    private val offsets = intArrayOf(
      64, 133, 10, 221, 192, 240, 108, 9, 125, 102,
      151, 185, 76, 121, 155, 12, 197, 104, 101, 96,
      188, 215, 80, 174, 239, 214, 16, 222, 201, 82,
      170, 166, 86, 172, 77, 40, 53, 138, 159, 11,
      109, 87, 135, 195, 237, 181, 58, 161, 24, 160,
      22, 255, 17, 47, 206, 106, 146, 190, 49, 19,
      199, 244, 112, 196, 227, 51, 158, 229, 93, 20,
      134, 216, 186, 46, 14, 65, 117, 203, 39, 131,
      193, 228, 29, 35, 44, 144, 132, 72, 198, 66,
      249, 152, 78, 141, 234, 177, 128, 165, 84, 23,
      91, 180, 123, 219, 189, 163, 113, 67, 110, 200,
      147, 202, 127, 137, 126, 231, 26, 118, 45, 27,
      48, 168, 230, 38, 114, 57, 13, 92, 254, 194,
      21, 208, 142, 204, 167, 61, 34, 157, 98, 43,
      124, 103, 176, 236, 95, 68, 52, 37, 63, 116,
      173, 18, 247, 3, 246, 130, 224, 226, 70, 251,
      28, 169, 74, 191, 94, 209, 129, 88, 85, 171,
      241, 143, 233, 73, 153, 220, 79, 178, 41, 150,
      119, 1, 100, 207, 54, 148, 55, 25, 136, 182,
      7, 218, 97, 164, 0, 243, 4, 71, 248, 213,
      253, 122, 187, 223, 83, 111, 59, 232, 225, 184,
      81, 154, 90, 210, 5, 99, 179, 211, 75, 139,
      89, 183, 69, 32, 50, 162, 105, 56, 107, 242,
      62, 36, 33, 156, 140, 6, 245, 149, 212, 235,
      60, 238, 42, 175, 217, 250, 2, 205, 120, 252,
      145, 8, 30, 31, 115, 15,
    )

    /**
     * The length of each chunk is read from the character that follows the previous chunk.
     * Characters are XORed with key combined with a mask that cycles over seven values. The second
     * blob starts with its own chunk length and key.
     */
    init {
      // splits the two length-prefixed blobs into the string table
      val strings = arrayOfNulls<String>(51)
      var count = 0
      var blob = ""
      var length = blob.length
      var chunkLength = 8
      var position = -1
      var key = 29
      var lastBlob = false
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          val mask = when (j % 7) {
            0 -> 112
            1 -> 94
            2 -> 22
            3 -> 57
            4 -> 65
            5 -> 6
            else -> 75
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          chunkLength = blob[position].code
          continue
        }
        if (lastBlob) break
        blob = ""
        length = blob.length
        chunkLength = 9
        position = -1
        key = 9
        lastBlob = true
      }
      encoded = strings
      decoded = arrayOfNulls(51)
    }

    // Decodes and caches the string table entry selected by the arguments.
    private fun decode(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index, key and a fixed constant XORed together, and it must
      // land below 51, the table size.
      val slot = (index xor key xor 0xffffa87a.toInt()) and 0xffff
      // Each slot is decoded once; later calls return the cached interned string.
      if (decoded[slot] == null) {
        val chars = encoded[slot]!!.toCharArray()
        val offset = offsets[chars[0].code and 0xff]
        val mixed = seed xor key
        var even = (mixed and 0xff) - offset
        // Wraps a negative difference back into the range 0 to 255.
        if (even < 0) even += 256
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) odd += 256
        // Even and odd positions use separate rolling keys. After each character, that key is
        // rotated right by three bits within a byte and XORed with the character just decoded, so
        // each output depends on all earlier characters of the same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
          }
        }
        decoded[slot] = String(chars).intern()
      }
      return decoded[slot]!!
    }
  }
}
