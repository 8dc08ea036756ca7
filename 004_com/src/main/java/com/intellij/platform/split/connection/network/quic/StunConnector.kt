/*
 * Finds the address that STUN or TURN servers report for a local datagram socket.
 * getStunnedAddress starts maintainStunServerConnection for each server under one nested lifetime.
 * Each of those runs a daemon thread that resends a binding request every pingDelay, while
 * addStunPacketsHandler decodes replies from that server and passes the mapped address back
 * through a CompletableFuture. The first address any server reports is returned, or null on
 * timeout, and ending the nested lifetime stops every thread and handler. Thread names and log
 * texts come from decodeString, which fills the decodedStrings cache from encodedStrings.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack

object StunConnector {
  // Messages are kept encoded and decoded on first use.
  private val encodedStrings: Array<String?> = loadEncodedStrings()
  private val decodedStrings = arrayOfNulls<String>(38)

  private val logger: Logger = logger<StunConnector>()

  /**
   * The returned future is completed only by the packet handler with the first address it reports,
   * and it is never completed exceptionally here. If resolving the server or anything else on the
   * thread fails, the error is logged and the future stays pending. Sending continues after the
   * future completes, until the lifetime ends or the thread is interrupted.
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    val stringKey = 31227797463146L.toInt()
    val result = CompletableFuture<InetSocketAddress>()
    val localAddress = socket.getLocalAddress()
    // The thread name is a decoded prefix followed by the local socket address, and it is also
    // reused as a prefix in this thread's log lines.
    val threadName = decodeString(909756870 - 6392, -909756870 + 14951, stringKey) + localAddress

    // The thread is a daemon, so a thread still pinging never keeps the JVM alive on its own.
    val statusMaintainingThread = thread(isDaemon = true, name = threadName) {
      val threadKey = 43141897805274L.toInt()
      try {
        logger.info(decodeString(1048691070 - 13319, 1048691070 + 3919, threadKey) + stunTurnUrl)
        // The host name is resolved on the sending thread, so a slow or failing lookup never
        // blocks the caller. A lookup failure ends up in the Throwable catch below.
        val serverAddress = stunTurnUrl.run { InetSocketAddress(InetAddress.getByName(host), portNotNull) }

        // This check comes after the possibly slow lookup, so nothing is sent or registered if the
        // lifetime ended meanwhile.
        if (lifetime.isNotAlive) {
          logger.debug(threadName + decodeString(1048691070 - 13322, -1048691070 - 593, threadKey))
          return@thread
        }

        // The reply handler is registered before the first send, so a fast reply cannot arrive
        // unhandled. Its registration ends with the same lifetime.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { address ->
          result.complete(address)
        }

        // The request is a binding request carrying a CHANGE-REQUEST attribute. It is encoded once
        // and the same bytes are resent on every round.
        val createTurnRequest = TurnRequestCreator.create(decodeString(1048691070 - 13321, 1048691070 - 7829, threadKey)) {
          return@create MessageFactory.createBindingRequest().apply {
            putAttribute(AttributeFactory.createChangeRequestAttribute())
          }
        }

        val bindingRequestBytes = createTurnRequest.encode(stunStack)

        while (true) {
          // Thread.interrupted() clears the interrupt flag, so an interrupt ends the loop here
          // instead of surfacing later.
          if (!(lifetime.isAlive && !Thread.interrupted())) break
          if (logger.isTraceEnabled) logger.trace(decodeString(1048691070 - 13332, -1048691070 + 847, threadKey) + stunTurnUrl.protocol.name +
                                                  decodeString(1048691070 - 13331, -1048691070 + 10161, threadKey) + socket.getLocalAddress() +
                                                  decodeString(1048691070 - 13334, 1048691070 + 12710, threadKey) + serverAddress)
          try {
            // Send failures are logged at debug and the loop carries on, so the request is simply
            // tried again after the next delay.
            socket.send(bindingRequestBytes, serverAddress)
          }
          catch (t: Throwable) {
            logger.debug(decodeString(1048691070 - 13333, 1048691070 + 14402, threadKey) + stunTurnUrl.protocol.name +
                         decodeString(1048691070 - 13328, 1048691070 + 1001, threadKey) + socket.getLocalAddress() +
                         decodeString(1048691070 - 13327, -1048691070 - 13474, threadKey) + serverAddress +
                         decodeString(1048691070 - 13330, -1048691070 + 6534, threadKey) + t.message, t)
          }
          // An interrupt during this sleep throws InterruptedException, which the catch below logs
          // only at trace level.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (ie: InterruptedException) {
        if (logger.isTraceEnabled) logger.trace(threadName + decodeString(1048691070 - 13329, -1048691070 + 9718, threadKey))
      }
      catch (th: Throwable) {
        logger.error(threadName + decodeString(1048691070 - 13340, -1048691070 - 11658, threadKey) + th.message, th)
      }
    }

    // Ending the lifetime waits for the thread through ThreadUtil.gracefullyJoinThread. The loop
    // also checks the lifetime on each pass, so it stops at its next check.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(statusMaintainingThread)
    }

    return result
  }

  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    val stringKey = 58194378545368L.toInt()
    // Only the first completion counts, whether it comes from a server address, the allOf null, or
    // neither before the timeout.
    val result = CompletableFuture<InetSocketAddress?>()
    // start is used only to log how long the winning server took to answer.
    val start = System.currentTimeMillis()
    // The nested lifetime owns every server thread and packet handler started below. The finally
    // block terminates it however the method exits, including by timeout or coroutine
    // cancellation.
    val nestedDefinition = lifetime.createNested()
    try {
      val nestedLifetime = nestedDefinition.lifetime
      val futures = servers.map { url ->
        if (logger.isDebugEnabled) logger.debug(decodeString(-1866698940 + 39226, -1866698940 + 56706, stringKey) + url)
        // whenComplete returns new futures, and those derived futures are the ones collected for
        // allOf.
        maintainStunServerConnection(nestedLifetime, socket, url).whenComplete { address, throwable ->
          val completionKey = 67720564085808L.toInt()
          if (logger.isTraceEnabled) logger.trace(decodeString(-1814795220 + 55389, -1814795220 + 47428, completionKey) + address)
          if (throwable != null) {
            logger.error(decodeString(-1814795220 + 55390, 1814795220 - 57381, completionKey) + url, throwable)
          }
          else {
            val stop = System.currentTimeMillis()
            // This local shadows the timeout parameter and holds elapsed milliseconds, for example
            // stop 1350 minus start 1000 gives 350.
            val timeout = stop - start
            logger.info(decodeString(-1814795220 + 55391, -1814664150 - 61128, completionKey) + address +
                        decodeString(-1814795220 + 55392, -1814795220 + 46239, completionKey) + url +
                        decodeString(-1814795220 + 55393, 1814664150 + 61141, completionKey) + timeout +
                        decodeString(-1814795220 + 55394, 1814795220 - 63909, completionKey))
            // Completing an already completed future does nothing, so later servers' addresses are
            // logged but dropped.
            result.complete(address)
          }
        }
      }.toTypedArray()

      // If all per-server futures finish and at least one finished exceptionally, the result gets
      // null so the wait ends before the timeout.
      CompletableFuture.allOf(*futures).whenComplete { _, ex ->
        if (ex != null) {
          result.complete(null)
        }
      }

      val address = try {
        // await suspends without blocking a thread. After timeout, withTimeout throws
        // TimeoutCancellationException, which is turned into null; the default is 4 seconds.
        withTimeout(timeout) { result.await() }
      }
      catch (ce: TimeoutCancellationException) {
        logger.info(decodeString(-1866698940 + 39227, -1866698940 + 45713, stringKey) + Formats.formatDuration(timeout))
        null
      }
      if (address == null) logger.info(decodeString(-1866698940 + 39212, 1866567870 + 63628, stringKey) + servers)
      return address
    }
    finally {
      nestedDefinition.terminate()
    }
  }

  /**
   * The server address is resolved again here, and only packets from that resolved address reach
   * the callback. firstTime makes only the first recognized address log at info; later ones log at
   * trace.
   */
  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit,
  ) {
    var firstTime = true
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, stunTurnUrl.run { InetSocketAddress(InetAddress.getByName(host), portNotNull) }) { bytes ->
      val stringKey = 107220098327915L.toInt()
      val stunMessage = try {
        // A packet that fails to decode as STUN is logged and dropped without calling handler.
        Message.decode(bytes, 0, bytes.size)
      }
      catch (e: StunException) {
        logger.warn(decodeString(-534765600 + 22027, 534765600 - 4358, stringKey), e)
        return@adviseOnSpecificAddressPackets
      }
      // A MAPPED-ADDRESS attribute is preferred, and TurnAttributeCollector.getMappedAddress is
      // used when it is absent.
      val address = (stunMessage.getAttribute(Attribute.MAPPED_ADDRESS)
                       as? MappedAddressAttribute)?.address ?: TurnAttributeCollector.getMappedAddress(stunMessage)
      val recognized = InetSocketAddress(address.address, address.port)
      if (firstTime) {
        firstTime = false
        logger.info(decodeString(-534765600 + 22024, -534765600 - 1357, stringKey) + stunTurnUrl.protocol.name +
                    decodeString(-534765600 + 22031, 534765600 - 4803, stringKey) + recognized)
      }
      else if (logger.isTraceEnabled) logger.trace(decodeString(-534765600 + 22026, -534765600 + 17345, stringKey) + stunTurnUrl.protocol.name +
                                                   decodeString(-534765600 + 22025, 534765600 + 4189, stringKey) + recognized)
      // handler runs for every decoded reply, not just the first, so callers must tolerate
      // repeats.
      handler(recognized)
    }
  }

  // Unpacks the string table: two blobs of XOR-masked entries, each further entry prefixed by its length.
  private fun loadEncodedStrings(): Array<String?> {
    val blobMasks = intArrayOf(77, 62, 50, 70, 26, 85, 105)
    val table = arrayOfNulls<String>(38)
    var count = 0
    var blob = ""
    var blobKey = 125
    var chunkLength = 8
    var position = 0
    var lastBlob = false
    while (true) {
      val chars = blob.substring(position, position + chunkLength).toCharArray()
      for (j in chars.indices) {
        // Each character is XORed with blobKey combined with one of seven masks, which cycle by
        // the character's position within the entry.
        chars[j] = (chars[j].code xor (blobKey xor blobMasks[j % 7])).toChar()
      }
      table[count++] = String(chars).intern()
      position += chunkLength
      // Inside a blob, the character after each entry gives the next entry's length. Reaching the
      // end of the first blob switches to the second blob with its own key and starting length,
      // and reaching the end of the second returns the table.
      if (position < blob.length) {
        chunkLength = blob[position].code
        position++
      }
      else if (lastBlob) {
        return table
      }
      else {
        blob = ""
        blobKey = 38
        chunkLength = 9
        position = 0
        lastBlob = true
      }
    }
  }

  // Substitution table picked by the first character of an encoded entry.
  private val decodeShifts = intArrayOf(
    192, 191, 234, 243, 139, 124, 10, 185, 168, 19, 114, 100, 120, 18, 89, 173,
    97, 96, 239, 174, 106, 225, 210, 178, 176, 7, 180, 82, 196, 21, 201, 74,
    8, 37, 30, 163, 204, 253, 161, 88, 157, 92, 62, 23, 226, 188, 182, 56,
    172, 147, 252, 248, 154, 247, 42, 250, 222, 244, 245, 158, 214, 246, 47, 240,
    24, 156, 87, 146, 151, 212, 150, 227, 170, 143, 57, 148, 76, 171, 155, 119,
    220, 70, 233, 41, 66, 44, 109, 98, 230, 179, 193, 13, 20, 138, 72, 140,
    160, 49, 228, 135, 224, 95, 153, 93, 229, 123, 231, 63, 27, 203, 149, 32,
    117, 61, 217, 162, 83, 91, 177, 1, 125, 249, 118, 184, 22, 6, 33, 77,
    197, 0, 14, 190, 12, 144, 130, 236, 105, 141, 136, 86, 167, 75, 102, 28,
    216, 137, 219, 58, 199, 84, 101, 52, 85, 241, 238, 111, 183, 202, 255, 50,
    9, 55, 208, 164, 122, 25, 131, 166, 26, 15, 65, 60, 35, 67, 94, 235,
    251, 175, 54, 142, 209, 108, 112, 107, 17, 68, 165, 116, 129, 29, 64, 145,
    152, 186, 195, 132, 81, 215, 103, 46, 69, 128, 110, 48, 90, 218, 134, 198,
    79, 11, 78, 80, 71, 113, 31, 40, 45, 34, 232, 38, 133, 211, 207, 187,
    59, 4, 121, 237, 213, 5, 169, 115, 126, 51, 200, 159, 127, 181, 53, 189,
    205, 73, 194, 43, 206, 242, 39, 104, 223, 254, 3, 221, 2, 99, 36, 16,
  )

  // Decodes and caches the table entry selected by id and salt; seed gives the two rolling XOR keys.
  private fun decodeString(id: Int, seed: Int, salt: Int): String {
    // The slot is the low 16 bits of id, salt and a fixed constant XORed together. Each slot is
    // decoded at most once per caller and then served from decodedStrings.
    val slot = (id xor salt xor 0xffffd0a0.toInt()) and 0xffff
    decodedStrings[slot]?.let { return it }
    val chars = encodedStrings[slot]!!.toCharArray()
    // The low byte of the entry's first character picks a shift. The even and odd keys are the low
    // byte and second byte of seed xor salt minus that shift, wrapped into 0..255; for example,
    // byte 16 with shift 20 gives 252.
    val shift = decodeShifts[chars[0].code and 0xff]
    val mixed = seed xor salt
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) oddKey += 256
    // Even positions use evenKey and odd positions use oddKey. After each character, its key is
    // rotated right by 3 bits within a byte and XORed with the decoded character, so each output
    // depends on the earlier ones at the same parity.
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    // Two threads may decode the same slot at the same time. Both produce the same interned
    // string, so the duplicate write is harmless.
    val decoded = String(chars).intern()
    decodedStrings[slot] = decoded
    return decoded
  }

  /**
   * This stack is used only to encode the binding request in maintainStunServerConnection.
   */
  private val stunStack: StunStack = StunStack()
}
