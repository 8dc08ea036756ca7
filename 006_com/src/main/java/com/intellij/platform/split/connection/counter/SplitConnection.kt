/*
 * Carries frames between two peers over a replaceable transport, numbering outgoing data frames
 * and keeping them until the peer confirms them so they can be replayed after a reconnect.
 * Outgoing bytes go from sendBytes into an unbounded channel. A coroutine tied to the lifetime
 * numbers each frame under sendMutex, queues it, and hands it to the transport handler while no
 * resend is pending. Incoming data frames pass through accept, which drops queued frames the peer
 * has confirmed and checks their numbering against frameCounter. After setTransport,
 * resendQueuedFrames must run to exchange resync frames, replay what is left and let live sending
 * resume.
 */
package com.intellij.platform.split.connection.counter

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings as ConnectionTimeouts
import com.intellij.platform.split.connection.counter.buffered.frames.ControlFrame
import com.intellij.platform.split.connection.counter.buffered.frames.DataFrame
import com.intellij.platform.split.connection.counter.buffered.frames.Frame
import com.intellij.platform.split.connection.counter.buffered.frames.ResyncFrame
import com.intellij.platform.split.connection.counter.buffered.frames.ResyncRequestFrame
import com.intellij.platform.split.connection.counter.buffered.frames.ServiceFrame
import com.intellij.platform.split.connection.socket.SplitChannel
import com.intellij.platform.split.connection.socket.TransportHandler
import com.intellij.platform.split.connection.creators.TransportInfo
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

class SplitConnection(lifetime: Lifetime, name: String, isHost: Boolean) : SplitChannel {

  private var name: String = decodeString(1220392770 - 10784, -1220392770 - 5034, 52938546491701L.toInt()) + name + ""

  override fun getName(): String = name

  private val side: String = if (isHost) "" else ""
  /**
   * Number given to the next outgoing data frame. It starts at 1, so a confirmation of 0, which is
   * frameCounter's start value, matches no queued frame.
   */
  private var counter: AtomicInteger = AtomicInteger(1)
  /**
   * Number of the last data frame accepted from the peer. It travels as confirmedNumber on every
   * outgoing data frame and in resync requests.
   */
  private var frameCounter: AtomicInteger = AtomicInteger(0)
  /**
   * Numbered frames that were sent but not yet confirmed. They stay in ascending number order
   * because they are added only under sendMutex, right after numbering.
   */
  private var outgoingQueue: LinkedBlockingQueue<DataFrame> = LinkedBlockingQueue()
  /**
   * Sum of frame.size over outgoingQueue, kept up to date by enqueue and pollQueue.
   */
  private var queuedBytes: AtomicLong = AtomicLong(0L)
  /**
   * Unbounded, so trySend in offerFrame never waits and fails only after the channel is closed.
   */
  private val frameChannel: Channel<DataFrame> = Channel(Channel.UNLIMITED)

  /**
   * Current transport. It is null before setTransport and after disconnect, and getTransport
   * throws IllegalStateException while it is null.
   */
  private val transport: AtomicReference<TransportInfo?> = AtomicReference(null)
  private val sendMutex: Mutex = Mutex()
  /**
   * Non-null while a resend over that transport is pending. The sending coroutine dispatches new
   * frames only when this is null, and resendQueuedFrames clears it after replaying.
   */
  private val lastTransport: AtomicReference<TransportInfo?> = AtomicReference(null)

  private fun getTransport(): TransportInfo {
    val key = 140718090372862L.toInt()
    return transport.get() ?: throw IllegalStateException(
      name + decodeString(-2076804150 + -(-32549).toChar().code, -2076804150 + -(-23245).toChar().code, key))
  }

  private fun getTransportHandler(): TransportHandler {
    return getTransport().handler
  }

  /**
   * Bytes sent but not yet confirmed by the peer, including frames that are waiting for a resend.
   */
  fun getQueuedBytes(): Long {
    return queuedBytes.get()
  }

  /**
   * lastTransport is set first, so a frame numbered in between is queued but not dispatched on the
   * new transport ahead of the replay. Call resendQueuedFrames next so live sending resumes.
   */
  fun setTransport(transportInfo: TransportInfo) {
    lastTransport.set(transportInfo)
    transport.set(transportInfo)
  }

  /**
   * The 0 given as number is not kept: the sending coroutine builds a new frame with the next
   * counter value. The confirmation carries the last frame received from the peer.
   */
  fun sendBytes(bytes: ByteArray) {
    val confirmedNumber: Int = frameCounter.get()
    send(DataFrame(0, confirmedNumber, bytes))
  }

  /**
   * Branches are tested in order, so a frame that is both a ServiceFrame and a ControlFrame takes
   * the first branch. Data frames go to the channel for numbering. The other two kinds go straight
   * to the transport and are dropped when it is not connected. Any other frame is only logged as
   * an error.
   */
  fun send(data: Frame) {
    val key = 32348492812191L.toInt()
    when (data) {
      is ServiceFrame -> handleControlFrame(data)
      is DataFrame -> handleFrame(data)
      is ControlFrame -> dispatchFrame(data)
      else -> Log.getLogger().error(
        decodeString(1200863340 + 15126, -1200863340 - 3026, key) + ServiceFrame::class.simpleName +
        decodeString(1200863340 + 15127, 1200863340 + 16045, key) + DataFrame::class.simpleName +
        decodeString(1200863340 + 15124, -1200863340 - 13945, key) + data +
        decodeString(1200863340 + 15125, 1200863340 + 9391, key))
    }
  }

  private fun handleControlFrame(data: ServiceFrame) {
    val key = 29248776074324L.toInt()
    // Throws IllegalStateException from getTransport when no transport is set, instead of dropping
    // the frame.
    if (getTransport().handler.isConnected()) {
      val log: Logger = Log.getLogger()
      if (log.isTraceEnabled) {
        log.trace(name + decodeString(-48758040 - 15003, -48758040 - 27784, key) + side +
                  decodeString(-48758040 - 15004, -48758040 - 10879, key) + data)
      }
      dispatchTo(data)
    }
  }

  private fun handleFrame(data: DataFrame) {
    offerFrame(data)
  }

  private fun dispatchFrame(data: ControlFrame) {
    if (getTransport().handler.isConnected()) {
      data.let {
        dispatchTo(it)
        return
      }
    }
  }

  /**
   * Suspends in the current transport handler's receive. Failures other than cancellation are
   * logged as warnings, and every failure is rethrown to the caller.
   */
  suspend fun receive(): ServiceFrame {
    val key = 36067658953600L.toInt()
    val log: Logger = Log.getLogger()
    // Log text is built only when trace logging is enabled.
    if (log.isTraceEnabled) {
      log.trace(name + decodeString(1476372480 + (-22629).toChar().code, -1476372480 + -(-20279).toChar().code, key) +
                transport.get()?.name)
    }
    val frame: ServiceFrame = try {
      try {
        getTransportHandler().receive()
      }
      catch (e: Throwable) {
        if (e !is CancellationException) {
          Log.getLogger().warn(e)
        }
        throw e
      }
    }
    catch (e: Throwable) {
      val failLog: Logger = Log.getLogger()
      if (failLog.isTraceEnabled) {
        failLog.trace(name + decodeString(1476372480 + (-22651).toChar().code, -1476372480 - 29861, key))
      }
      throw e
    }
    val log2: Logger = Log.getLogger()
    if (log2.isTraceEnabled) {
      log2.trace(name + decodeString(1476372480 + (-22630).toChar().code, 1476372480 + (-13497).toChar().code, key))
    }
    return frame
  }

  /**
   * Handles an incoming data frame. First it drops our queued frames that its confirmedNumber
   * covers, then it returns whether its number is newer than the last accepted one.
   */
  fun accept(data: DataFrame): Boolean {
    val key = 71421028797217L.toInt()
    val log: Logger = Log.getLogger()
    if (log.isTraceEnabled) {
      log.trace(name + decodeString(-17694450 - -(-18919).toChar().code, 17694450 - (-3340).toChar().code, key) + side +
                decodeString(-17694450 - -(-18926).toChar().code, 17694450 - (-12868).toChar().code, key) + data)
    }
    handleConfirmation(data)
    val acceptSequence: Boolean = acceptSequence(data)
    val log2: Logger = Log.getLogger()
    if (log2.isTraceEnabled) {
      log2.trace(name + decodeString(-17694450 - -(-18925).toChar().code, -17694450 - -(-20707).toChar().code, key) +
                 acceptSequence)
    }
    return acceptSequence
  }

  /**
   * After this, the sending coroutine still numbers and queues frames but dispatches none. Direct
   * ServiceFrame or ControlFrame sends throw from getTransport.
   */
  fun disconnect() {
    Log.getLogger().info(name + decodeString(-319024380 - -30354, 319024380 - 30066, 50045277910421L.toInt()))
    clearTransports()
  }

  private fun offerFrame(frame: DataFrame) {
    checkSendResult(frameChannel.trySend(frame))
  }

  /**
   * A failed result that has no cause returns without throwing, so a frame offered after a
   * cause-free close is dropped. A failed result that has a cause rethrows that cause.
   */
  private fun checkSendResult(result: ChannelResult<Unit>) {
    if (result.isSuccess) {
      return
    }
    val exception: Throwable = result.exceptionOrNull() ?: return
    throw exception
  }

  /**
   * I/O failures, including a closed channel, are logged and swallowed, so a data frame stays
   * queued for a later resend. Any other failure is logged as an error and rethrown.
   */
  private fun dispatchTo(frame: Frame) {
    val key = 138269130666664L.toInt()
    val log: Logger = Log.getLogger()
    if (log.isTraceEnabled) {
      log.trace(name + decodeString(-1248572820 - -(-15298).toChar().code, 1248441750 + (-2481).toChar().code, key) + side +
                decodeString(-1248572820 - -(-15303).toChar().code, 1248572820 - (-9537).toChar().code, key) + frame)
    }
    try {
      getTransportHandler().send(frame)
    }
    catch (e: Throwable) {
      if (e is ClosedChannelException || e is IOException) {
        Log.getLogger().warn(name + decodeString(-1248572820 - -(-15304).toChar().code, -1248441750 + -(-7652).toChar().code, key) +
                             e.message, e)
        Log.getLogger().warn(name + decodeString(-1248572820 - -(-15301).toChar().code, 1248572820 - (-1069).toChar().code, key))
        return
      }
      Log.getLogger().error(name + decodeString(-1248572820 - -(-15302).toChar().code, 1248572820 - (-14748).toChar().code, key) +
                            e.message)
      throw e
    }
  }

  private fun handleConfirmation(frame: DataFrame) {
    val log: Logger = Log.getLogger()
    if (log.isTraceEnabled) {
      log.trace(decodeString(1818071970 + 27099, 1818071970 - 2040, 33189689180532L.toInt()) + frame)
    }
    // confirmedNumber is the highest frame number the peer has accepted from this side.
    removeConfirmedFrames(frame.confirmedNumber)
  }

  private fun acceptSequence(frame: DataFrame): Boolean {
    val key = 131509664931263L.toInt()
    // Accepts any number above frameCounter and records it, warning first when the number is not
    // exactly one more. Example: with frameCounter 5, frame 7 warns that 6 was expected, is
    // accepted and sets the counter to 7. Frame 5 or lower returns false and leaves frameCounter
    // unchanged.
    if (frameCounter.get() + 1 != frame.number) {
      Log.getLogger().warn(name + decodeString(-2061337890 - -(-6439).toChar().code, -2061337890 - -(-18033).toChar().code, key) + side +
                           decodeString(-2061337890 - -(-6442).toChar().code, -2061337890 - -(-20297).toChar().code, key) +
                           (frameCounter.get() + 1) +
                           decodeString(-2061337890 - -(-6441).toChar().code, -2061337890 - -(-10990).toChar().code, key) +
                           frame.number + "")
    }
    if (frameCounter.get() < frame.number) {
      val log: Logger = Log.getLogger()
      if (log.isTraceEnabled) {
        log.trace(name + decodeString(-2061337890 - -(-6484).toChar().code, -2061337890 - -(-23825).toChar().code, key) +
                  frameCounter.get() +
                  decodeString(-2061337890 - -(-6483).toChar().code, -2061337890 - -(-6).toChar().code, key) +
                  frame.number + "")
      }
      frameCounter.set(frame.number)
      return true
    }
    Log.getLogger().warn(name + decodeString(-2061337890 - -(-6486).toChar().code, -2061337890 - -(-2891).toChar().code, key) +
                         frameCounter.get() +
                         decodeString(-2061337890 - -(-6485).toChar().code, 2061337890 - (-26434).toChar().code, key) +
                         frame.number +
                         decodeString(-2061337890 - -(-6480).toChar().code, -2061337890 - -(-14513).toChar().code, key))
    return false
  }

  // Asks the remote side which frames it has, then replays the rest of the queue over the given transport.
  suspend fun resendQueuedFrames(originalTransport: TransportInfo) {
    val key = 34399443892039L.toInt()
    Log.getLogger().info(name + decodeString(-1050788190 + -(-19669).toChar().code, 1050788190 + 24023, key) +
                         outgoingQueue.size)
    // Our frameCounter tells the peer what we have received. The peer's ResyncFrame answers with
    // the number it has received from us.
    send(ResyncRequestFrame.create(frameCounter.get()))
    val response: ServiceFrame = receive()
    // Any other reply throws IllegalStateException and leaves lastTransport set, so live dispatch
    // stays paused.
    check(response is ResyncFrame) {
      decodeString(-1050788190 + -(-19666).toChar().code, 1050788190 + (-30618).toChar().code, key) + response + ""
    }
    val log: Logger = Log.getLogger()
    if (log.isDebugEnabled) {
      log.debug(name + decodeString(-1050788190 + -(-19667).toChar().code, -1050788190 + -(-25037).toChar().code, key) +
                response.confirmedNumber, null as Throwable?)
    }
    removeConfirmedFrames(response.confirmedNumber)
    // Holding sendMutex stops the sending coroutine from numbering or dispatching new frames
    // during the replay, so frames reach the transport in number order.
    sendMutex.withLock {
      outgoingQueue.forEachIndexed { index, frame ->
        val frameLog: Logger = Log.getLogger()
        if (frameLog.isDebugEnabled) {
          frameLog.debug(name + decodeString(-1050788190 + -(-19672).toChar().code, -1050788190 - 31122, key) + (index + 1) +
                         decodeString(-1050788190 + -(-19673).toChar().code, -1050788190 - 23340, key) + side +
                         decodeString(-1050788190 + -(-19670).toChar().code, -1050788190 - 22495, key) + frame,
                         null as Throwable?)
        }
        // stop replaying once the transport was replaced or the coroutine is cancelled
        if (transport.get() != originalTransport || !coroutineContext.isActive) {
          // This is a non-local return from resendQueuedFrames. It skips the lastTransport reset,
          // so live dispatch remains paused.
          return
        }
        // A failed dispatch is logged and the replay continues with the next frame.
        runCatching { dispatchTo(frame) }.getOrLogException(Log.getLogger())
      }
      // Clears the pause only if no newer transport has been set in the meantime.
      lastTransport.compareAndExchange(originalTransport, null)
    }
  }

  // Drops queued frames up to the number the remote side has confirmed.
  private fun removeConfirmedFrames(remoteFrameConfirmedNumber: Int) {
    val key = 115934386270651L.toInt()
    // Relies on ascending order. Frames below the confirmed number are polled. The equal one is
    // polled and ends the walk, and a higher head ends it without removal. Example: a queue of
    // 3,4,5,6 confirmed at 5 leaves 6, and a confirmation of 0 leaves a queue starting at 1
    // intact.
    while (outgoingQueue.isNotEmpty()) {
      val frame: DataFrame = peekQueue()
      if (frame.number == remoteFrameConfirmedNumber) {
        pollQueue()
        return
      }
      if (frame.number >= remoteFrameConfirmedNumber) {
        val log: Logger = Log.getLogger()
        if (log.isTraceEnabled) {
          log.trace(name + decodeString(-334097430 - -31177, -334097430 - -(-15233).toChar().code, key) + side +
                    decodeString(-334097430 - -31126, -334097430 - -(-18083).toChar().code, key) + remoteFrameConfirmedNumber +
                    decodeString(-334097430 - -31127, 334097430 - (-24177).toChar().code, key) + frame.number +
                    decodeString(-334097430 - -31175, -334097430 - -(-28662).toChar().code, key) + remoteFrameConfirmedNumber + "")
        }
        break
      }
      val log: Logger = Log.getLogger()
      if (log.isTraceEnabled) {
        log.trace(name + decodeString(-334097430 - -31177, -334097430 - -(-15233).toChar().code, key) + side +
                  decodeString(-334097430 - -31128, 334097430 - 28825, key) + remoteFrameConfirmedNumber +
                  decodeString(-334097430 - -31129, -334097430 - -(-8014).toChar().code, key) + frame.number +
                  decodeString(-334097430 - -31175, -334097430 - -(-28662).toChar().code, key) + remoteFrameConfirmedNumber + "")
      }
      pollQueue()
    }
  }

  /**
   * Called only by the sending coroutine while it holds sendMutex.
   */
  private fun enqueue(frame: DataFrame) {
    val log: Logger = Log.getLogger()
    if (log.isTraceEnabled) {
      log.trace(name + decodeString(-403171320 + -(-9246).toChar().code, 403171320 + (-8807).toChar().code,
                                    119198630576131L.toInt()) + frame)
    }
    outgoingQueue.offer(frame)
    queuedBytes.addAndGet(frame.size.toLong())
  }

  /**
   * The only caller checks that the queue is non-empty before polling.
   */
  private fun pollQueue(): DataFrame {
    val frame = outgoingQueue.poll()
    queuedBytes.addAndGet(-frame.size.toLong())
    return frame!!
  }

  private fun peekQueue(): DataFrame {
    return outgoingQueue.peek()
  }

  private fun clearTransports() {
    transport.set(null)
    lastTransport.set(null)
  }

  init {
    // Runs on Dispatchers.IO under the lifetime. The lambda that closes frameChannel lets the for
    // loop below end once the remaining frames are drained.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decodeString(1220392770 - 10783, 1220392770 + 8170, 52938546491701L.toInt()),
      ConnectionTimeouts.terminationTimeout().get(),
      { frameChannel.close() },
      Dispatchers.IO
    ) {
      // numbers outgoing frames, keeps them for a later resend and passes them on while no resend is pending
      for (frame in frameChannel) {
        sendMutex.withLock {
          // Numbering inside the lock keeps queue order and number order the same.
          val numbered = DataFrame(counter.getAndIncrement(), frame.confirmedNumber, frame.data)
          enqueue(numbered)
          // Dispatches only when a transport exists and no resend is pending. Otherwise the frame
          // waits in the queue for resendQueuedFrames.
          if (lastTransport.get() == null && transport.get() != null) {
            dispatchTo(numbered)
          }
        }
      }
    }
  }

  companion object {
    /**
     * 256 entries, so any low byte of an entry's first char indexes it. The value found there is
     * the shift used in decodeString.
     */
    private val KEY_TABLE: IntArray = intArrayOf(
      178, 219, 162, 70, 16, 119, 82, 18, 2, 144, 40, 237, 199, 224, 73, 168,
      209, 242, 44, 15, 128, 244, 87, 211, 49, 169, 129, 63, 47, 22, 143, 218,
      28, 34, 80, 238, 171, 26, 140, 20, 118, 188, 9, 179, 116, 52, 67, 227,
      164, 50, 88, 248, 93, 249, 197, 55, 92, 200, 29, 103, 145, 142, 39, 241,
      233, 105, 13, 151, 43, 146, 85, 11, 134, 41, 72, 125, 141, 135, 190, 112,
      154, 33, 255, 90, 23, 216, 81, 57, 0, 189, 91, 235, 60, 253, 250, 123,
      243, 217, 32, 5, 194, 152, 131, 159, 3, 180, 166, 86, 175, 107, 196, 231,
      21, 133, 240, 69, 156, 158, 173, 76, 208, 53, 205, 48, 126, 213, 193, 19,
      38, 75, 114, 61, 252, 215, 181, 17, 124, 160, 27, 65, 108, 182, 176, 58,
      62, 6, 165, 54, 138, 122, 36, 77, 42, 148, 99, 59, 170, 222, 89, 147,
      246, 139, 45, 14, 202, 229, 174, 195, 68, 74, 95, 111, 83, 25, 101, 247,
      7, 153, 226, 121, 78, 79, 137, 64, 98, 228, 117, 71, 120, 204, 35, 220,
      31, 223, 203, 214, 230, 210, 106, 198, 12, 161, 149, 201, 51, 177, 132, 186,
      110, 56, 183, 167, 206, 236, 127, 192, 212, 184, 163, 8, 221, 245, 172, 185,
      94, 155, 225, 4, 150, 104, 37, 24, 234, 102, 109, 30, 96, 191, 130, 113,
      232, 157, 251, 207, 254, 84, 46, 187, 66, 100, 115, 239, 10, 1, 136, 97
    )

    /**
     * Cycled every seven chars and combined with the blob key when entries are unpacked.
     */
    private val BLOB_MASK: IntArray = intArrayOf(122, 12, 87, 97, 43, 8, 97)

    /**
     * encodedStrings holds the unpacked entries, and decodedStrings caches decoded results at the
     * same slot.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Unpacks the length-prefixed string table from two encoded blobs.
    init {
      // Each entry is chunk chars long and is followed by one char that gives the next entry's
      // length. Both blobs fill one array of 51 slots, and the second blob starts with its own
      // length and key.
      val strings = arrayOfNulls<String>(51)
      var count = 0
      var blob = ""
      var length = blob.length
      var chunk = 8
      var pos = -1
      var blobKey = 85
      var lastBlob = false
      while (true) {
        pos++
        val chars = blob.substring(pos, pos + chunk).toCharArray()
        for (j in chars.indices) {
          // Each char is xored with blobKey xor BLOB_MASK[j % 7]. For example, blobKey 85 with
          // mask 122 gives 47.
          chars[j] = (chars[j].code xor (blobKey xor BLOB_MASK[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        pos += chunk
        if (pos < length) {
          chunk = blob[pos].code
          continue
        }
        if (lastBlob) {
          break
        }
        blob = ""
        length = blob.length
        chunk = 9
        pos = -1
        blobKey = 123
        lastBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(51)
    }

    // Decodes and caches one entry of the string table.
    private fun decodeString(slotKey: Int, seedKey: Int, key: Int): String {
      // Takes the slot from the low 16 bits of slotKey xor key xor a fixed mask. It decodes that
      // entry only on first use, and later calls return the cached interned string.
      val slot = (slotKey xor key xor 0xffffbc15.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val seed = seedKey xor key
        // Both running keys start from a byte of seed minus the shift, wrapped into 0..255. For
        // example, a low byte of 50 and a shift of 200 give 106.
        var evenKey = (seed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Even and odd positions keep separate running keys. Each key is rotated right by
            // three bits within a byte and mixed with the char just decoded, so a key of 1 becomes
            // 32 before that xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
