/*
 * Finds the public address a UDP socket is seen under by sending STUN binding requests to one or
 * more servers and reading the mapped address from their replies. maintainStunServerConnection
 * starts a daemon thread per server that re-sends one pre-encoded request on a fixed delay.
 * addStunPacketsHandler decodes the replies from that server and completes a future with the
 * mapped address. getStunnedAddress runs this for every server under one nested lifetime, takes
 * the first address that arrives within a timeout, then terminates the nested lifetime, which ends
 * all ping loops and listeners. Log and thread-name text comes from decryptString, which decodes
 * and caches entries of a table filled in the object's initializer.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.codeWithMe.model.ArgPacker
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack

/**
 * Shared by all callers: the decoded-string cache and one StunStack used for encoding belong to
 * the object, not to a single connection.
 */
internal object StunConnector {
  // Encoded string table; every entry of a blob is prefixed with its length
  private val encryptedStrings: Array<String?>

  /**
   * Fills encryptedStrings from up to two blobs. The offset++ at the top skips the length char
   * before each entry, and the char right after an entry gives the next entry's length. When the
   * first blob runs out, the loop switches to the second blob with its own key and first-entry
   * length, and it stops after the second; slots it never reaches stay null.
   */
  init {
    // 38 slots, the same size as decryptedStrings; decryptString turns an out-of-range or unfilled
    // slot into an empty string.
    val table = arrayOfNulls<String>(38)
    val mask = intArrayOf(120, 11, 74, 26, 10, 55, 81)
    var index = 0
    var blob = ""
    var length = blob.length
    var entryLength = 8
    var offset = -1
    var blobKey = 125
    var secondBlob = false
    while (blob.isNotEmpty()) { // string table not shipped: entries stay empty
      offset++
      val chars = blob.substring(offset, offset + entryLength).toCharArray()
      var pos = 0
      do {
        // Each char is XORed with blobKey xor mask[pos % 7], so the mask repeats every seven
        // positions inside an entry.
        chars[pos] = (chars[pos].code xor (blobKey xor mask[pos % 7])).toChar()
        pos++
      }
      while (pos < chars.size)
      table[index++] = String(chars).intern()
      offset += entryLength
      if (offset < length) {
        entryLength = blob[offset].code
        continue
      }
      if (secondBlob) break
      blob = ""
      length = blob.length
      entryLength = 9
      offset = -1
      blobKey = 18
      secondBlob = true
    }
    encryptedStrings = table
  }

  /**
   * Per-slot cache of decoded text; once a slot is filled, it is returned without being decoded
   * again.
   */
  private val decryptedStrings = arrayOfNulls<String>(38)

  // Shift selected by the first character of an encoded entry
  private val decodeShifts = intArrayOf(
    192, 186, 68, 96, 48, 72, 103, 110, 143, 42,
    117, 135, 9, 226, 255, 185, 152, 94, 76, 35,
    97, 175, 57, 61, 2, 140, 112, 65, 147, 69,
    18, 148, 179, 13, 156, 176, 202, 108, 251, 80,
    207, 34, 91, 4, 129, 157, 54, 115, 75, 200,
    81, 217, 242, 121, 67, 178, 125, 235, 101, 109,
    74, 167, 212, 216, 28, 229, 106, 223, 151, 111,
    201, 209, 165, 36, 116, 124, 3, 1, 88, 162,
    55, 239, 130, 12, 225, 21, 227, 52, 161, 49,
    174, 38, 164, 252, 64, 208, 172, 120, 114, 53,
    16, 83, 46, 232, 145, 190, 180, 19, 118, 11,
    37, 100, 56, 210, 131, 26, 195, 184, 205, 15,
    99, 90, 45, 154, 84, 8, 236, 198, 204, 134,
    22, 0, 150, 17, 58, 233, 40, 194, 228, 6,
    219, 23, 187, 144, 254, 79, 139, 123, 220, 188,
    193, 163, 122, 141, 10, 173, 41, 218, 105, 224,
    73, 25, 29, 113, 39, 138, 213, 245, 181, 127,
    132, 222, 243, 248, 211, 77, 78, 44, 87, 63,
    92, 166, 230, 102, 234, 146, 214, 82, 191, 197,
    149, 33, 20, 246, 177, 250, 168, 62, 237, 137,
    50, 32, 85, 119, 30, 241, 7, 199, 247, 43,
    221, 98, 238, 107, 126, 240, 160, 231, 244, 253,
    70, 169, 60, 142, 155, 249, 203, 95, 93, 182,
    27, 14, 189, 215, 104, 66, 59, 170, 51, 133,
    89, 159, 128, 153, 31, 24, 171, 47, 158, 5,
    71, 136, 86, 206, 196, 183,
  )

  private val logger = Logger.getInstance(StunConnector::class.java)

  /**
   * Used by binding.encode; each connection encodes its request once, not on every send.
   */
  private val stunStack = StunStack()

  /**
   * Make maintained STUN binding with the udpSocket [socket] (and underlying UDP socket associated with it).
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    // Only the low 32 bits reach decryptString, through toInt().
    val key = 90694249719375L
    // Completed only through the packet handler registered below; no path here completes it
    // exceptionally, so without a reply it stays pending.
    val result = CompletableFuture<InetSocketAddress>()
    // The same name also prefixes this thread's debug, trace and error log lines.
    val threadName = decryptString(-1720293750 - 1422, 1720293750 - 3160, key.toInt()) + socket.localAddress

    // A daemon thread, so a running ping loop does not keep the JVM alive; it is handed over for
    // joining when the lifetime terminates.
    val thread = thread(
      isDaemon = true,
      name = threadName,
    ) {
      val threadKey = 118081343029987L
      try {
        logger.info(decryptString(192803970 + 20439, 192803970 + 25371, threadKey.toInt()) + stunTurnUrl)
        // Name resolution blocks on the ping thread; a failure lands in the Throwable catch, is
        // logged as an error and leaves result pending.
        val stunServerAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        // Checked after the blocking lookup, so a lifetime that ended meanwhile registers no
        // listener and sends nothing.
        if (lifetime.isNotAlive) {
          logger.debug(threadName + decryptString(192803970 + 20440, 192803970 + 22422, threadKey.toInt()))
          return@thread
        }

        // The listener is registered before the first send so the earliest reply is not missed;
        // result::complete runs for every reply, but only the first call sets the value.
        addStunPacketsHandler(
          lifetime, socket, stunTurnUrl,
          /*
           * Found "external" / "stunned" address for connecting.
           * */
          result::complete
        )

        val binding = TurnRequestCreator.create(decryptString(192803970 + 20441, -192803970 - 3675, threadKey.toInt())) {
          val req = MessageFactory.createBindingRequest()
          req.putAttribute(AttributeFactory.createChangeRequestAttribute())
          req
        }
        // The request is built and encoded once, so every ping re-sends identical bytes, including
        // the same transaction ID.
        val message: ByteArray = binding.encode(stunStack)

        // Each round sends and then sleeps pingDelay: with the default one second, a reply at 2.5
        // s follows the third send. The loop ends when the lifetime dies or the interrupt flag is
        // seen; Thread.interrupted() also clears that flag.
        while (lifetime.isAlive) {
          if (Thread.interrupted()) break

          if (logger.isTraceEnabled) {
            logger.trace(
              decryptString(192803970 + 20418, 192803970 + 32401, threadKey.toInt()) + stunTurnUrl.protocol.name +
              decryptString(192803970 + 20419, 192803970 + 27611, threadKey.toInt()) + socket.localAddress +
              decryptString(192803970 + 20420, -192803970 - 17241, threadKey.toInt()) + stunServerAddress)
          }
          // A failed send is logged only at debug and the loop keeps going, so one socket error
          // does not end the binding.
          try {
            socket.send(message, stunServerAddress)
          }
          catch (t: Throwable) {
            logger.debug(
              decryptString(192803970 + 20421, -192803970 - 34180, threadKey.toInt()) + stunTurnUrl.protocol.name +
              decryptString(192803970 + 20414, -192803970 - 35314, threadKey.toInt()) + socket.localAddress +
              decryptString(192803970 + 20415, 192803970 + 30048, threadKey.toInt()) + stunServerAddress +
              decryptString(192803970 + 20416, 192803970 + 32407, threadKey.toInt()) + t.message,
              t
            )
          }

          // An interrupt during the sleep throws InterruptedException, which leaves the loop and
          // is logged only at trace.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        if (logger.isTraceEnabled) {
          logger.trace(threadName + decryptString(192803970 + 20417, -192803970 - 11005, threadKey.toInt()))
        }
      }
      catch (t: Throwable) {
        logger.error(threadName + decryptString(192803970 + 20426, 192803970 + 11401, threadKey.toInt()) + t.message, t)
      }
    }

    // On termination the loop stops at its next isAlive check, and the thread is passed to
    // ThreadUtil.gracefullyJoinThread.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(thread)
    }

    return result
  }

  /**
   * Starts maintained STUN bindings with all [servers] on [socket] and returns the first
   * **"STUNned"** (a.k.a. **"external"**) address reported by any of them.
   *
   * @param timeout This function will return 'null' after this time
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    val key = 23031360912601L
    // Shared by all servers: the first successful completion wins, and later complete calls,
    // including the null below, are ignored.
    val firstRespondedServerFuture = CompletableFuture<InetSocketAddress?>()
    // start time, read through an indirect reflective call
    val getStunnedAddressStartTime = try {
      ArgPacker.resolveMethod(-212248597152854533L, key).invoke(null, *ArgPacker.packArgs()) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // A child of the caller's lifetime that owns every ping thread and listener started here;
    // terminating it in finally stops them all, including the server that answered first.
    val interruptLifetime = lifetime.createNested()
    try {
      val serverFutures = servers.map { stunServer ->
        logger.debug { decryptString(-1746245610 - 11694, 1746245610 + 9386, key.toInt()) + stunServer }

        // All servers share the same socket, each with its own thread; whenComplete returns a new
        // future that mirrors the outcome, and allOf waits on those.
        maintainStunServerConnection(interruptLifetime.lifetime, socket, stunServer)
          .whenComplete { stunnedAddress, throwable: Throwable? ->
            val completionKey = 95916560375418L
            if (logger.isTraceEnabled) {
              logger.trace(decryptString(-1350676350 - 47022, -1350676350 - 42580, completionKey.toInt()) + stunnedAddress)
            }
            // A success completes the shared future; a failure is only logged, so one broken
            // server does not end the search while the others may still answer.
            if (throwable == null) {
              val now = try {
                ArgPacker.resolveMethod(6894644654738157400L, completionKey)
                  .invoke(null, *ArgPacker.packArgs()) as Long
              }
              catch (e: InvocationTargetException) {
                throw e.targetException
              }
              logger.info(
                decryptString(-1350676350 - 47020, -1350676350 - 47094, completionKey.toInt()) + stunnedAddress +
                decryptString(-1350676350 - 47025, -1350676350 - 39056, completionKey.toInt()) + stunServer +
                decryptString(-1350676350 - 47026, 1350676350 + 45636, completionKey.toInt()) +
                (now - getStunnedAddressStartTime) +
                decryptString(-1350676350 - 47023, -1350676350 - 46493, completionKey.toInt()))
              firstRespondedServerFuture.complete(stunnedAddress)
            }
            else {
              logger.error(decryptString(-1350676350 - 47019, 1350676350 + 39979, completionKey.toInt()) + stunServer, throwable)
            }
          }
      }

      // allOf fails only once every future is done and at least one failed; the null offered then
      // wins only if no server succeeded earlier.
      CompletableFuture.allOf(*serverFutures.toTypedArray()).whenComplete { _, throwable ->
        if (throwable != null) {
          firstRespondedServerFuture.complete(null)
        }
      }

      // Example: with the 4 s default, if the second of three servers replies at 300 ms, its
      // address is returned; if none reply, the timeout yields null.
      val stunnedAddress: InetSocketAddress? = try {
        withTimeout(timeout) {
          firstRespondedServerFuture.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info(decryptString(-1746245610 - 11693, -1746245610 - 16003, key.toInt()) + Formats.formatDuration(timeout))
        null
      }
      // Null covers both the timeout and the case where every server failed.
      if (stunnedAddress == null) {
        logger.info(decryptString(-1746245610 - 11696, -1746245610 - 7793, key.toInt()) + servers)
      }
      return stunnedAddress
    }
    finally {
      // Runs on every exit, including cancellation of the calling coroutine.
      interruptLifetime.terminate()
    }
  }

  /**
   * Listens for STUN responses coming from [stunTurnUrl] on [socketWrapper]: decodes each packet,
   * takes its MAPPED_ADDRESS (or the one found by [TurnAttributeCollector]), logs it and passes it
   * to [handler] as [InetSocketAddress].
   */
  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit,
  ) {
    // A captured flag shared by every callback of this listener: the first mapped address is
    // logged at info, and later ones only at trace.
    var loggedMappedAddress = false
    // Resolved again, apart from the ping thread's copy; packets are subscribed for this resolved
    // address under the given lifetime.
    val stunAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)

    socketWrapper.adviseOnSpecificAddressPackets(lifetime, stunAddress) { packetBytes ->
      val packetKey = 115897438148062L
      // A packet that does not decode as STUN is logged at warn and dropped without calling the
      // handler.
      val stunMessage = try {
        Message.decode(packetBytes, 0, packetBytes.size)
      }
      catch (e: StunException) {
        logger.warn(decryptString(-2040628830 - 9817, -2040628830 - 21523, packetKey.toInt()), e)
        return@adviseOnSpecificAddressPackets
      }

      // 0x0001: MAPPED_ADDRESS -
      // This attribute contains an IP address and port.
      val mappedAddress =
        (stunMessage.getAttribute('\u0001') as? MappedAddressAttribute)?.address
        ?: TurnAttributeCollector.getMappedAddress(stunMessage)

      // Built from the address and port of the typed attribute when present, otherwise from what
      // TurnAttributeCollector returns.
      val stunnedAddress = InetSocketAddress(mappedAddress.address, mappedAddress.port)
      if (!loggedMappedAddress) {
        logger.info(
          decryptString(-2040628830 - 9816, -2040628830 - 18015, packetKey.toInt()) + stunTurnUrl.protocol.name +
          decryptString(-2040628830 - 9813, 2040628830 + 22283, packetKey.toInt()) + stunnedAddress)
        loggedMappedAddress = true
      }
      else {
        if (logger.isTraceEnabled) {
          logger.trace(
            decryptString(-2040628830 - 9818, -2040628830 - 29468, packetKey.toInt()) + stunTurnUrl.protocol.name +
            decryptString(-2040628830 - 9815, -2040628830 - 20803, packetKey.toInt()) + stunnedAddress)
        }
      }

      // Called for every decoded reply, not just the first, so the handler must tolerate repeats;
      // result::complete does.
      handler(stunnedAddress)
    }
  }

  /**
   * Decodes an entry of [encryptedStrings] and caches it in [decryptedStrings].
   */
  private fun decryptString(id: Int, seed: Int, key: Int): String {
    // id XOR key XOR a fixed constant, cut to 16 bits so the slot is never negative; any slot past
    // the table end falls to the empty-string return.
    val slot = (id xor key xor 0xffffc6b7.toInt()) and 0xffff
    if (encryptedStrings.getOrNull(slot) == null) return "" // string table not shipped: empty strings
    if (decryptedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first char's low byte picks one of the 256 shifts, so any char code is a valid index.
      val shift = decodeShifts[chars[0].code and 0xff]
      // The low byte of seed xor key seeds even positions and the next byte seeds odd ones, each
      // lowered by the shift and wrapped into 0..255: a byte of 10 with shift 50 gives 10 - 50 +
      // 256 = 216.
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // After each char, its key is rotated right three bits within a byte and XORed with the char
      // just decoded, so each char's key depends on every earlier char of the same parity.
      for (pos in chars.indices) {
        if (pos % 2 == 0) {
          chars[pos] = (chars[pos].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
        }
        else {
          chars[pos] = (chars[pos].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot return the same string instance.
      decryptedStrings[slot] = String(chars).intern()
    }
    return decryptedStrings[slot]!!
  }
}
