/*
 * Keeps an ordered stream of data frames over a transport that can be replaced. Each outgoing
 * payload becomes a numbered data frame and passes through an unbounded channel to one IO
 * coroutine. That coroutine records the frame as pending and, unless a resend is in progress,
 * writes it to the current transport's sink. Each incoming data frame carries the peer's confirmed
 * number, which drops acknowledged frames from the pending queue, and its own number, which is
 * checked against the last number received. After each setTransport, sendLoop must run for that
 * transport: it exchanges sync frames, discards what the peer already has and replays the rest
 * under the mutex the IO coroutine also uses, while control and probe frames skip the queue and go
 * straight to the sink.
 */
package com.jetbrains.rd.platform.codeWithMe.transport

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.platform.codeWithMe.config.registry.Settings
import com.jetbrains.rd.platform.codeWithMe.transport2.ChannelLifecycle
import com.jetbrains.rd.platform.codeWithMe.lifecycle.ProtocolRequest
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ControlFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ProbeFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.SyncReplyFrame
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.SyncRequestFrame
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration

/**
 * The lifetime bounds the IO coroutine that drains frameChannel, and id is appended to name, which
 * starts most log messages and the text of the exception from requireTransport.
 */
class FrameSession(lifetime: Lifetime, id: String, isServer: Boolean) : ChannelLifecycle {
  companion object {
    /**
     * Raw entries indexed by slot; decode reads one and caches the result in decodedStrings at the
     * same index, so both arrays have 52 entries.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(52)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 8
      var offset = -1
      var xorKey = 119
      var lastBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          val salt = when (index % 7) {
            0 -> 79
            1 -> 49
            2 -> 21
            3 -> 33
            4 -> 85
            5 -> 3
            else -> 121
          }
          chars[index] = (chars[index].code xor (xorKey xor salt)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < blobLength) {
          // the next chunk length is stored right after the current chunk
          chunkLength = blob[offset].code
          continue
        }
        if (lastBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = 30
        offset = -1
        xorKey = 2
        lastBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(52)
    }

    // Decodes a string constant on first use and caches it
    private fun decode(index: Int, mask: Int, seed: Int): String {
      // Only the low 16 bits select the slot, and the slot must be below 52 or the array access
      // throws.
      val slot = (index xor seed xor 0xffffa93a.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = substitution(chars[0].code and 0xff)
        val combined = mask xor seed
        // Two running keys, one for even and one for odd positions, start from the low and high
        // bytes of mask xor seed minus the substituted first char, wrapped into 0..255; each
        // decoded char then feeds back into its own key.
        var evenKey = (combined and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((combined and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Maps each value 0..254 to a byte value; any other input, including 255, gets the else value.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 246
      1 -> 180
      2 -> 197
      3 -> 134
      4 -> 178
      5 -> 253
      6 -> 96
      7 -> 135
      8 -> 193
      9 -> 22
      10 -> 88
      11 -> 13
      12 -> 234
      13 -> 69
      14 -> 71
      15 -> 38
      16 -> 221
      17 -> 103
      18 -> 127
      19 -> 25
      20 -> 194
      21 -> 218
      22 -> 231
      23 -> 86
      24 -> 175
      25 -> 156
      26 -> 19
      27 -> 20
      28 -> 170
      29 -> 168
      30 -> 210
      31 -> 16
      32 -> 248
      33 -> 192
      34 -> 34
      35 -> 91
      36 -> 140
      37 -> 239
      38 -> 63
      39 -> 190
      40 -> 59
      41 -> 138
      42 -> 54
      43 -> 87
      44 -> 238
      45 -> 15
      46 -> 196
      47 -> 141
      48 -> 147
      49 -> 8
      50 -> 241
      51 -> 90
      52 -> 56
      53 -> 17
      54 -> 159
      55 -> 213
      56 -> 222
      57 -> 165
      58 -> 66
      59 -> 187
      60 -> 163
      61 -> 37
      62 -> 184
      63 -> 3
      64 -> 208
      65 -> 195
      66 -> 51
      67 -> 151
      68 -> 113
      69 -> 49
      70 -> 40
      71 -> 108
      72 -> 142
      73 -> 236
      74 -> 107
      75 -> 150
      76 -> 118
      77 -> 149
      78 -> 152
      79 -> 21
      80 -> 189
      81 -> 243
      82 -> 182
      83 -> 121
      84 -> 94
      85 -> 216
      86 -> 76
      87 -> 111
      88 -> 160
      89 -> 72
      90 -> 226
      91 -> 85
      92 -> 240
      93 -> 136
      94 -> 250
      95 -> 139
      96 -> 233
      97 -> 242
      98 -> 9
      99 -> 32
      100 -> 191
      101 -> 50
      102 -> 117
      103 -> 209
      104 -> 74
      105 -> 232
      106 -> 105
      107 -> 153
      108 -> 67
      109 -> 251
      110 -> 203
      111 -> 101
      112 -> 52
      113 -> 224
      114 -> 81
      115 -> 119
      116 -> 202
      117 -> 146
      118 -> 61
      119 -> 245
      120 -> 12
      121 -> 247
      122 -> 24
      123 -> 1
      124 -> 45
      125 -> 183
      126 -> 217
      127 -> 109
      128 -> 42
      129 -> 100
      130 -> 249
      131 -> 133
      132 -> 35
      133 -> 161
      134 -> 123
      135 -> 176
      136 -> 30
      137 -> 39
      138 -> 80
      139 -> 158
      140 -> 114
      141 -> 84
      142 -> 219
      143 -> 211
      144 -> 83
      145 -> 225
      146 -> 43
      147 -> 95
      148 -> 29
      149 -> 44
      150 -> 205
      151 -> 62
      152 -> 64
      153 -> 137
      154 -> 254
      155 -> 89
      156 -> 14
      157 -> 186
      158 -> 48
      159 -> 73
      160 -> 237
      161 -> 148
      162 -> 215
      163 -> 104
      164 -> 77
      165 -> 164
      166 -> 124
      167 -> 162
      168 -> 131
      169 -> 102
      170 -> 125
      171 -> 26
      172 -> 230
      173 -> 157
      174 -> 255
      175 -> 220
      176 -> 65
      177 -> 78
      178 -> 10
      179 -> 201
      180 -> 18
      181 -> 154
      182 -> 53
      183 -> 70
      184 -> 143
      185 -> 212
      186 -> 116
      187 -> 252
      188 -> 227
      189 -> 92
      190 -> 6
      191 -> 167
      192 -> 173
      193 -> 169
      194 -> 199
      195 -> 130
      196 -> 2
      197 -> 82
      198 -> 206
      199 -> 177
      200 -> 188
      201 -> 28
      202 -> 60
      203 -> 166
      204 -> 93
      205 -> 235
      206 -> 120
      207 -> 132
      208 -> 229
      209 -> 214
      210 -> 181
      211 -> 174
      212 -> 200
      213 -> 31
      214 -> 27
      215 -> 106
      216 -> 57
      217 -> 68
      218 -> 0
      219 -> 185
      220 -> 128
      221 -> 79
      222 -> 55
      223 -> 223
      224 -> 112
      225 -> 155
      226 -> 198
      227 -> 207
      228 -> 228
      229 -> 99
      230 -> 36
      231 -> 58
      232 -> 97
      233 -> 75
      234 -> 144
      235 -> 244
      236 -> 204
      237 -> 98
      238 -> 126
      239 -> 145
      240 -> 23
      241 -> 110
      242 -> 33
      243 -> 41
      244 -> 172
      245 -> 46
      246 -> 179
      247 -> 47
      248 -> 122
      249 -> 5
      250 -> 115
      251 -> 4
      252 -> 129
      253 -> 11
      254 -> 7
      else -> 171
    }
  }
  /**
   * Decoded prefix followed by id.
   */
  override val name: String = decode(1987807620 - 1724, -1987807620 - -564, 89449296047088L.toInt()) + id + ""
  /**
   * Next outgoing frame number: sendBytes takes it with getAndIncrement, so the first data frame
   * gets 1 and numbers never repeat within a session.
   */
  private val referenceCount = AtomicInteger(1)
  /**
   * Highest frame number accepted by checkFrameNumber, starting at 0; sent back to the peer as the
   * confirmed number in each outgoing data frame and in the sync request.
   */
  private val sequenceNumber = AtomicInteger(0)
  /**
   * Data frames the peer has not yet confirmed, in the order the IO coroutine queued them, whether
   * or not they were written; sendLoop replays them.
   */
  private val pendingFrames = LinkedBlockingQueue<DataFrame>()
  /**
   * Sum of the sizes of the frames in pendingFrames, kept in step by queueFrame and
   * pollPendingFrame.
   */
  private val pendingBytes = AtomicLong(0)
  private val label = if (isServer) "" else ""
  /**
   * Unbounded, so trySend fails only once the channel is closed, never because it is full.
   */
  private val frameChannel = Channel<DataFrame>(Channel.UNLIMITED)
  /**
   * Transport used for every direct send and receive; null after disconnect, which makes
   * requireTransport throw.
   */
  private val currentTransport: AtomicReference<ProtocolRequest> = AtomicReference(null)
  /**
   * Held by the IO coroutine for each queue-and-send step and by sendLoop for the whole replay, so
   * a new frame cannot be written between replayed ones.
   */
  private val sendMutex: Mutex = Mutex()
  /**
   * Non-null while the replay for that transport has not finished; while it is set, the IO
   * coroutine only queues frames and leaves them for sendLoop.
   */
  private val activeTransport: AtomicReference<ProtocolRequest> = AtomicReference(null)

  init {
    // Drains frameChannel on the IO dispatcher; when the lifetime terminates, the channel is
    // closed, which ends the for loop, with the soft-cancellation timeout read from Settings.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decode(1987807620 - 1723, -1987807620 - 20488, 89449296047088L.toInt()),
      Settings.softCancellationTimeout.value as Duration,
      { frameChannel.close() },
      Dispatchers.IO
    ) {
      for (frame in frameChannel) {
        sendMutex.withLock {
          queueFrame(frame)
          // Sent at once only when a transport is set and no replay is pending; otherwise the
          // frame waits in pendingFrames for the next sendLoop.
          if (activeTransport.get() == null && currentTransport.get() != null) sendFrameOnTransport(frame)
        }
      }
    }
  }

  private fun requireTransport(): ProtocolRequest {
    // Every direct send and receive goes through here, so using the session before setTransport or
    // after disconnect fails with IllegalStateException.
    return currentTransport.get() ?: throw IllegalStateException(name + decode(-318762240 - -30772, 318713261, 7035475141130L.toInt()))
  }

  private fun requireSink() = requireTransport().sink

  /**
   * Bytes queued but not yet confirmed by the peer.
   */
  val _pendingBytes: Long
    get() = pendingBytes.get()

  /**
   * Sets both references, so new data frames are only queued until sendLoop for this transport
   * finishes; the caller must then run sendLoop with the same object.
   */
  fun setTransport(transportInfo: ProtocolRequest) {
    activeTransport.set(transportInfo)
    currentTransport.set(transportInfo)
  }

  fun sendBytes(bytes: ByteArray) {
    val currentNumber = sequenceNumber.get()
    // Passes the next value of referenceCount and, as the confirmed number, the last number
    // received, so acknowledgements ride on outgoing data. Example: after receiving frame 4 and
    // sending two frames, the next call passes 3 and 4.
    dispatchFrame(DataFrame(referenceCount.getAndIncrement(), currentNumber, bytes))
  }

  /**
   * Pending frames are kept, so a later setTransport and sendLoop can replay them.
   */
  fun disconnect() {
    logger().info(name + decode(936233010 - 20651, -936194790, 68044230680229L.toInt()))
    clearTransport()
  }

  private fun sendDataFrame(frame: DataFrame) {
    trySendFrame(frame)
  }

  /**
   * Data frames go through frameChannel to be queued and numbered for replay; control and probe
   * frames are written straight to the sink; any other type is only logged as an error.
   */
  fun dispatchFrame(frame: Frame) {
    val seed = 16150282750474L.toInt()
    when (frame) {
      is ControlFrame -> {
        handleControlFrame(frame)
      }

      is DataFrame -> sendDataFrame(frame)
      is ProbeFrame -> handleProbeFrame(frame)
      else -> {
        logger().error(decode(-1205712930 - -7002, 1205712930 - 4101, seed) + ControlFrame::class.simpleName +
                       decode(-1205712930 - -7003, -1205712930 - 10750, seed) + DataFrame::class.simpleName +
                       decode(-1205712930 - -7004, 1205712930 - 5833, seed) + frame +
                       decode(-1205712930 - -7005, 1205712930 - 7359, seed))
      }
    }
  }

  private fun handleProbeFrame(frame: ProbeFrame) {
    // Throws when no transport is set, and silently drops the frame when the sink is closed.
    if (requireTransport().sink.isOpen()) {
      sendFrameOnTransport(frame)
    }
  }

  private fun handleControlFrame(frame: ControlFrame) {
    val seed = 130920662732510L.toInt()
    // Same rule as for probes: no transport throws, a closed sink drops the frame.
    if (requireTransport().sink.isOpen()) {
      logger().trace { name + decode(-1469634584, -1469623168, seed) + label + decode(-1469634583, -1469639254, seed) + frame }
      sendFrameOnTransport(frame)
    }
  }

  /**
   * Applies the acknowledgement carried by an incoming data frame.
   */
  private fun handleDataFrame(frame: DataFrame) {
    logger().trace { decode(-1301875312, -1301918310 - -28147, 46812150455476L.toInt()) + frame }
    discardConfirmedFrames(frame.confirmedNumber)
  }

  /**
   * Suspends on the current sink for one frame; anything that is not a ControlFrame ends in
   * IllegalStateException. Failures are logged at warn and trace and then rethrown, so the caller
   * sees the original exception.
   */
  suspend fun receiveFrame(): ControlFrame {
    val seed = 135828978072181L.toInt()
    logger().trace { name + decode(-637316287, -637331474, seed) + currentTransport.get()?.name }
    val frame = try {
      try {
        val received = requireTransport().sink.receive()
        if (received !is ControlFrame) throw IllegalStateException(name + decode(-637316288, 637317507, seed) + received + "")
        received
      }
      catch (t: Throwable) {
        logger().warn(t)
        throw t
      }
    }
    catch (t: Throwable) {
      logger().trace { name + decode(-637316258, -637307536, seed) }
      throw t
    }
    logger().trace { name + decode(-637316257, -637331156, seed) }
    return frame
  }

  private fun checkSendResult(result: ChannelResult<Unit>) {
    // A failed result that carries no exception is ignored, and the frame is dropped.
    if (!result.isSuccess) result.exceptionOrNull()?.let { throw it }
  }

  /**
   * For an incoming frame, returns true only for a data frame whose number is newer than the last
   * accepted one. Its confirmed number is applied first, even when the frame is then rejected.
   * Probe frames and any other type return false.
   */
  fun validateFrameNumber(frame: Frame): Boolean {
    val seed = 28919125715993L.toInt()
    logger().trace { name + decode(-1110949320 - -17151, -1110914776, seed) + label + decode(-1110949320 - -17150, -1110908169, seed) + frame }
    return when (frame) {
      is ProbeFrame -> {
        false
      }
      is DataFrame -> {
        handleDataFrame(frame)
        val accepted = checkFrameNumber(frame)
        logger().trace { name + decode(-1110949320 - -17148, -1110949320 - -31805, seed) + accepted }
        accepted
      }
      else -> {
        logger().warn(decode(-1110949320 - -17149, -1110949320 - -23473, seed) + frame + "")
        false
      }
    }
  }

  // Accepts a frame only if its number is ahead of the last received one
  private fun checkFrameNumber(frame: DataFrame): Boolean {
    val seed = 79919710688295L.toInt()
    // A gap is only logged, and the frame can still be accepted below. Example: last received 5,
    // frame 7 logs the gap, is accepted and sets the last to 7; a repeated 7 or a late 6 is then
    // rejected.
    if (sequenceNumber.get() + 1 != frame.frameNumber) {
      logger().warn(name + decode(1040776450, -1040772178, seed) + label + decode(1040776509, -1040748474, seed) +
                    (sequenceNumber.get() + 1) + decode(1040776508, -1040770984, seed) + frame.frameNumber + "")
    }
    if (sequenceNumber.get() < frame.frameNumber) {
      logger().trace {
        name + decode(1040776511, -1040744510, seed) + sequenceNumber.get() + decode(1040776510, -1040766311, seed) +
        frame.frameNumber + ""
      }
      sequenceNumber.set(frame.frameNumber)
      return true
    }
    logger().warn(name + decode(1040776505, 1040760866, seed) + sequenceNumber.get() + decode(1040776504, 1040769892, seed) +
                  frame.frameNumber + decode(1040776507, 1040744561, seed))
    return false
  }

  /**
   * Runs before any send attempt, so each data frame stays kept until it is confirmed, even if
   * writing it fails.
   */
  private fun queueFrame(frame: DataFrame) {
    logger().trace { name + decode(-1288549170 - -21103, 1288549170 - 30746, 21746707936821L.toInt()) + frame }
    pendingFrames.offer(frame)
    pendingBytes.addAndGet(frame.size.toLong())
  }

  private fun trySendFrame(frame: DataFrame) {
    val result = frameChannel.trySend(frame)
    checkSendResult(result)
  }

  /**
   * IO and closed-channel failures are logged and swallowed, since data frames stay in
   * pendingFrames for the next replay. Any other throwable, including the IllegalStateException
   * from requireSink when no transport is set, is logged as an error and rethrown.
   */
  private fun sendFrameOnTransport(frame: Frame) {
    val seed = 90648784869825L.toInt()
    logger().trace { name + decode(794865890, 794884139, seed) + label + decode(794865889, -794861073, seed) + frame }
    try {
      requireSink().send(frame)
    }
    catch (t: Throwable) {
      if (t is ClosedChannelException || t is IOException) {
        logger().warn(name + decode(794865888, -794856891, seed) + t.message, t)
        logger().warn(name + decode(794865895, -794865065, seed))
      }
      else {
        logger().error(name + decode(794865894, 794873424, seed) + t.message)
        throw t
      }
    }
  }

  /**
   * Runs once for each new transport after setTransport: sends a sync request carrying the last
   * received number, suspends in receiveFrame for the reply, fails through check unless it is a
   * SyncReplyFrame, drops the frames the reply confirms, then resends the rest in order.
   */
  suspend fun sendLoop(originalTransport: ProtocolRequest) {
    val seed = 16343359287173L.toInt()
    logger().info(name + decode(-1008714720 - -2680, -1008714720 - -15923, seed) + pendingFrames.size)
    dispatchFrame(SyncRequestFrame.create(sequenceNumber.get()))
    val reply = receiveFrame()
    check(reply is SyncReplyFrame) { decode(-1008714720 - -2679, 1008714720 + 11853, seed) + reply + "" }
    logger().debug { name + decode(-1008714720 - -2678, -1008714720 - 3386, seed) + reply.confirmedNumber }
    discardConfirmedFrames(reply.confirmedNumber)
    // The lock keeps the IO coroutine from queueing or sending until the replay ends, so new
    // frames follow the replayed ones.
    sendMutex.withLock {
      pendingFrames.forEachIndexed { index, frame ->
        logger().debug {
          name + decode(-1008714720 - -2677, 1008714720 + 12281, seed) + (index + 1) +
          decode(-1008714720 - -2676, -1008714720 - -369, seed) + label +
          decode(-1008714720 - -2675, -1008714720 - -760, seed) + frame
        }
        // This return leaves sendLoop itself and skips the reset of activeTransport when the
        // transport was replaced or the coroutine was cancelled.
        if (currentTransport.get() != originalTransport || !coroutineContext.isActive) return
        // A failure on one frame is logged and the replay moves on to the next.
        runCatching { sendFrameOnTransport(frame) }.getOrLogException(logger())
      }
      // Cleared only if it is still the original, so a replay pending for a newer transport is not
      // cancelled; from here on the IO coroutine sends directly.
      activeTransport.compareAndExchange(originalTransport, null)
    }
  }

  // Drops the pending frames the remote end has confirmed; expects frames to be queued in ascending order
  private fun discardConfirmedFrames(remoteFrameConfirmedNumber: Int) {
    val seed = 55640445013889L.toInt()
    // Example: pending 3, 4, 5, 6 with confirmed 5 removes 3 and 4 as older, then removes 5 and
    // returns, leaving 6; confirmed 2 with 3 at the head removes nothing. An empty queue does
    // nothing.
    while (pendingFrames.size > 0) {
      val frame = peekPendingFrame()

      if (frame.frameNumber == remoteFrameConfirmedNumber) {
        pollPendingFrame()
        return
      }
      if (frame.frameNumber < remoteFrameConfirmedNumber) {
        logger().trace {
          name + decode(856319652, -856324088, seed) + label + decode(856319637, -856305193, seed) +
          remoteFrameConfirmedNumber + decode(856319636, -856319393, seed) + frame.frameNumber +
          decode(856319642, -856325122, seed) + remoteFrameConfirmedNumber + ""
        }
        pollPendingFrame()
      }
      else {
        logger().trace {
          name + decode(856319652, -856324088, seed) + label + decode(856319627, 856304630, seed) +
          remoteFrameConfirmedNumber + decode(856319626, 856315071, seed) + frame.frameNumber +
          decode(856319642, -856325122, seed) + remoteFrameConfirmedNumber + ""
        }
        break
      }
    }
  }

  /**
   * Callers check that the queue is not empty first.
   */
  private fun peekPendingFrame(): DataFrame {
    return pendingFrames.peek()
  }

  private fun pollPendingFrame(): DataFrame {
    // Subtracts the frame's size so pendingBytes stays equal to the sum over pendingFrames.
    return pendingFrames.poll().apply { pendingBytes.addAndGet(-size.toLong()) }
  }

  /**
   * Data frames sent after this are still queued by the IO coroutine but are not written until a
   * new transport is set.
   */
  private fun clearTransport() {
    currentTransport.set(null)
    activeTransport.set(null)
  }
}
