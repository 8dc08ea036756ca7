/*
 * Finds the socket's public address by sending STUN Binding Requests to one or more servers and
 * reading the mapped address from their responses. maintainStunServerConnection starts a daemon
 * thread per server that keeps pinging while its lifetime lives, and addStunPacketsHandler turns
 * matching responses into addresses that complete a shared future. getStunnedAddress runs this
 * against every server under one nested lifetime and returns the first address, or null on timeout
 * or failure. All log texts come from a string pool built in init and decoded lazily by
 * decryptString.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.Formats
import com.jetbrains.codeWithMe.model.MethodLookup
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import de.javawi.jstun.attribute.ChangeRequest
import de.javawi.jstun.attribute.MappedAddress
import de.javawi.jstun.attribute.MessageAttributeInterface
import de.javawi.jstun.header.MessageHeader
import de.javawi.jstun.header.MessageHeaderInterface
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

internal object StunConnector {
  /**
   * Filled once in init with 36 pooled entries; decryptString reads an entry by slot and never
   * changes it.
   */
  private val encryptedStrings: Array<String?>
  /**
   * Cache parallel to encryptedStrings: a slot stays null until its first decode, then holds the
   * result.
   */
  private val decryptedStrings: Array<String?>

  // Encoded string pool: length-prefixed segments in two blobs, each segment xor-masked on load
  init {
    val masks = intArrayOf(3, 111, 56, 89, 105, 15, 125)
    val pool = arrayOfNulls<String>(36)
    var count = 0
    var blob = ""
    var blobLength = blob.length
    var segmentLength = 8
    var position = -1
    var xorKey = 43
    while (true) {
      position++
      val chars = blob.substring(position, position + segmentLength).toCharArray()
      var index = 0
      do {
        // Each char is xored with xorKey xor masks[index % 7], so the mask pattern repeats every 7
        // characters.
        chars[index] = (chars[index].code xor (xorKey xor masks[index % 7])).toChar()
        index++
      } while (index < chars.size)
      pool[count++] = String(chars).intern()
      position += segmentLength
      if (position < blobLength) {
        // The char right after a segment gives the next segment's length; the pre-increment at the
        // loop top steps over it.
        segmentLength = blob[position].code
        continue
      }
      // The loop makes two passes: the first blob with key 43, then the second with key 85, ending
      // when the second blob runs out.
      if (xorKey == 85) {
        break
      }
      blob = ""
      blobLength = blob.length
      segmentLength = 9
      position = -1
      xorKey = 85
    }
    encryptedStrings = pool
    decryptedStrings = arrayOfNulls(36)
  }

  private val logger = Logger.getInstance(StunConnector::class.java)

  fun maintainStunServerConnection(lifetime: Lifetime, socket: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl,
                                   pingDelay: Duration = Duration.ofSeconds(1)): CompletableFuture<InetSocketAddress> {
    // Only the low 32 bits of this seed reach decryptString, where they select the slot and mix
    // the key.
    val seed = 129166430583465L
    val mappedAddressFuture = CompletableFuture<InetSocketAddress>()
    val threadName = decryptString(-415869319, -415859905, seed) + socket.localAddress
    val thread = thread(isDaemon = true, name = threadName) {
      val threadSeed = 14758196369959L
      try {
        logger.info(decryptString(688731897, -688746520, threadSeed) + stunTurnUrl)
        val serverAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)

        // Checked before subscribing so that a lifetime that has already ended never gets a packet
        // handler attached.
        if (lifetime.isNotAlive) {
          logger.debug(threadName + decryptString(688731896, 688730568, threadSeed))
          return@thread
        }

        // complete takes effect only on the first response; later mapped addresses reach the
        // handler but leave the future unchanged.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) {
          mappedAddressFuture.complete(it)
        }

        // Serialized once and reused, so each ping sends identical bytes.
        val sendingMessage = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest).apply {
          addMessageAttribute(ChangeRequest())
        }
        val sendingMessageBytes = sendingMessage.bytes

        // Thread.interrupted also clears the interrupt flag, so an interrupt seen here ends the
        // loop quietly.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace(decryptString(688731903, -688729204, threadSeed) + stunTurnUrl.protocol.name + decryptString(688731902, -688736407, threadSeed) + socket.localAddress + decryptString(688731901, 688748298, threadSeed) + serverAddress)
          }

          try {
            socket.send(sendingMessageBytes, serverAddress)
          }
          catch (t: Throwable) {
            // A failed send is only logged; the loop keeps pinging on the next round.
            logger.debug(decryptString(688731900, -688723811, threadSeed) + stunTurnUrl.protocol.name + decryptString(688731875, -688738945, threadSeed) + socket.localAddress + decryptString(688731874, 688730061, threadSeed) + serverAddress + decryptString(688731873, 688722306, threadSeed) + t.message, t)
          }

          // An interrupt during this sleep raises InterruptedException, which lands in the quiet
          // catch below.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (t: InterruptedException) {
        if (logger.isTraceEnabled) {
          logger.trace(threadName + decryptString(688731872, 688729492, threadSeed))
        }
      }
      catch (t: Throwable) {
        // Errors such as a failed host lookup end the thread here without completing
        // mappedAddressFuture.
        logger.error(threadName + decryptString(688731879, -688719202, threadSeed) + t.message, t)
      }
    }

    // The pinging thread is handed to ThreadUtil.gracefullyJoinThread when the lifetime ends.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(thread)
    }

    return mappedAddressFuture
  }

  /**
   * Launches async calls to [servers] and returns the first [InetSocketAddress] that is returned successfully.
   */
  suspend fun getStunnedAddress(lifetime: Lifetime, servers: List<StunTurnUrl>, socket: IDatagramSocketWrapper, timeout: Duration = Duration.ofSeconds(4)): InetSocketAddress? {
    val seed = 83505418916858L
    val future = CompletableFuture<InetSocketAddress>()

    // Start time comes from a method resolved at runtime
    val startArguments = MethodLookup.invocationArguments()
    val startMethod = MethodLookup.resolveMethod(-3300099483277280838L, seed)
    val started = try {
      // The method is static, so the receiver is null; InvocationTargetException is unwrapped so
      // the callee's own exception propagates.
      startMethod.invoke(null, *startArguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // One nested lifetime is shared by every server connection, so a single terminate stops them
    // all.
    val stunLifetime = lifetime.createNested()
    try {
      val futures = servers.map { stunTurnUrl ->
        if (logger.isDebugEnabled) {
          logger.debug(decryptString(-1630224597, -1630215236, seed) + stunTurnUrl, null)
        }

        // Each server gets its own pinging thread; futures holds the futures returned by
        // whenComplete, not the raw ones.
        maintainStunServerConnection(stunLifetime.lifetime, socket, stunTurnUrl).whenComplete { address, t ->
          val completionSeed = 94206026926872L
          if (logger.isTraceEnabled) {
            logger.trace(decryptString(214247385, -214266125, completionSeed) + address)
          }

          // A failed server is only logged, so the other servers can still supply the address.
          if (t != null) {
            logger.error(decryptString(214247386, 214256177, completionSeed) + stunTurnUrl + "", t)
            return@whenComplete
          }

          val finishArguments = MethodLookup.invocationArguments()
          val finishMethod = MethodLookup.resolveMethod(5391283046091530584L, completionSeed)
          val finished = try {
            finishMethod.invoke(null, *finishArguments) as Long
          }
          catch (e: InvocationTargetException) {
            throw e.targetException
          }
          // Difference of the two Long results; for example, 1450 minus 1200 gives 250, which is
          // logged with the server.
          val elapsedTime = finished - started
          logger.info(decryptString(214247387, 214261004, completionSeed) + address + decryptString(214247380, -214251234, completionSeed) + stunTurnUrl + decryptString(214247381, 214242584, completionSeed) + elapsedTime + decryptString(214247382, 214247630, completionSeed))
          // The first server to answer wins; later complete calls have no effect.
          future.complete(address)
        }
      }

      // allOf finishes only after every derived future is done, and exceptionally if any failed;
      // completing with null then changes nothing if an address already arrived.
      CompletableFuture.allOf(*futures.toTypedArray()).whenComplete { _, exception ->
        if (exception != null) future.complete(null)
      }

      val result = try {
        // Bounds the whole race; with the default 4 seconds, a silent set of servers yields null
        // through the catch below.
        withTimeout(timeout) {
          future.await()
        }
      } catch (e: TimeoutCancellationException) {
        logger.info(decryptString(-1630224600, -1630226373, seed) + Formats.formatDuration(timeout))
        null
      }
      if (result == null) {
        logger.info(decryptString(-1630224599, 1630235671, seed) + servers)
      }
      return result
    }
    finally {
      // Runs on every exit path, including timeout and exceptions, stopping all pinging threads
      // and packet subscriptions.
      stunLifetime.terminate()
    }
  }

  private fun addStunPacketsHandler(lifetime: Lifetime, socketWrapper: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl, handler: (InetSocketAddress) -> Unit) {
    // Captured per registration, so each server logs its first mapped address once at info level.
    var loggedMappedAddress = false

    // The host is resolved again here; only packets from exactly this address and port reach the
    // lambda.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { packetBytes: ByteArray ->
      val seed = 93023511457629L
      val header = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingResponse)
      try {
        // A packet that fails to parse is logged as a warning and dropped without calling handler.
        header.parseAttributes(packetBytes)
      }
      catch (t: Throwable) {
        logger.warn(decryptString(-1185201259, -1185206392, seed) + stunTurnUrl.protocol.name
                 + decryptString(-1185201260, -1185207917, seed) + stunTurnUrl.host
                 + decryptString(-1185201251, 1185189860, seed) + t.message, t)
        return@adviseOnSpecificAddressPackets
      }

      // Responses without a MappedAddress attribute are ignored silently.
      val mappedAddress = header.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress) as? MappedAddress ?: return@adviseOnSpecificAddressPackets
      val externalAddress = InetSocketAddress(mappedAddress.address.inetAddress, mappedAddress.port)

      // Pinging repeats every pingDelay, so repeat responses are logged only at trace level.
      if (!loggedMappedAddress) {
        logger.info(decryptString(-1185201240, 1185206348, seed) + stunTurnUrl.protocol.name + decryptString(-1185201237, 1185217622, seed) + externalAddress)
        loggedMappedAddress = true
      }
      else {
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1185201258, 1185211132, seed) + stunTurnUrl.protocol.name + decryptString(-1185201239, -1185198498, seed) + externalAddress)
        }
      }

      // Called for every valid response, not only the first.
      handler(externalAddress)
    }
  }

  /**
   * 256 entries, indexed by the low byte of a pooled string's first char to get the key offset.
   */
  private val decryptionOffsets = intArrayOf(
    255, 155, 5, 67, 187, 218, 39, 47, 234, 204,
    6, 62, 107, 184, 44, 195, 132, 170, 63, 194,
    158, 215, 175, 46, 211, 54, 55, 159, 191, 162,
    237, 190, 241, 117, 202, 127, 224, 58, 12, 21,
    40, 168, 249, 38, 76, 75, 51, 2, 149, 81,
    172, 69, 186, 24, 228, 119, 3, 226, 71, 221,
    18, 1, 98, 130, 25, 222, 94, 243, 7, 124,
    150, 140, 14, 142, 97, 254, 28, 178, 61, 49,
    253, 246, 181, 188, 206, 165, 95, 160, 126, 232,
    177, 103, 66, 134, 83, 77, 65, 185, 131, 247,
    4, 68, 113, 0, 41, 129, 108, 93, 233, 205,
    239, 144, 15, 189, 235, 220, 153, 182, 216, 174,
    244, 210, 112, 157, 227, 70, 219, 164, 42, 16,
    32, 56, 242, 229, 9, 102, 137, 203, 139, 89,
    154, 197, 231, 156, 136, 148, 36, 78, 48, 101,
    87, 45, 196, 198, 73, 238, 96, 106, 214, 20,
    26, 252, 33, 212, 57, 223, 110, 10, 193, 151,
    64, 34, 138, 85, 116, 104, 147, 29, 11, 74,
    31, 111, 199, 90, 225, 91, 145, 86, 88, 248,
    123, 125, 79, 120, 118, 84, 109, 105, 143, 167,
    27, 30, 208, 60, 171, 59, 8, 82, 173, 183,
    19, 179, 13, 240, 230, 135, 200, 192, 245, 50,
    209, 166, 236, 37, 207, 152, 169, 250, 99, 121,
    23, 43, 161, 146, 213, 163, 100, 53, 217, 72,
    92, 35, 133, 80, 122, 114, 17, 128, 141, 52,
    22, 180, 201, 176, 251, 115
  )

  // Decodes a pooled string on first use and caches it
  private fun decryptString(id: Int, keyMix: Int, seed: Long): String {
    val seedBits = seed.toInt()
    // Masked to 16 bits; the result must fall within the 36 pooled entries.
    val slot = (id xor seedBits xor 0x6cd4) and 0xffff
    if (decryptedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      val offset = decryptionOffsets[chars[0].code and 0xff]
      val mixed = keyMix xor seedBits
      // Low byte of mixed gives the even-index key and the second byte the odd-index key, each
      // wrapped into 0..255; for example, 10 minus an offset of 30 gives -20, then 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the key right by 3 within a byte, then xors in the decoded char; for example,
          // key 1 becomes 32 before the xor.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot skip decoding.
      decryptedStrings[slot] = String(chars).intern()
    }
    return decryptedStrings[slot]!!
  }
}
