/*
 * Discovers the public address that a STUN server sees for a local datagram socket, racing one or
 * more servers and returning the first answer. For each server, maintainStunServerConnection
 * starts a daemon thread that repeatedly sends an encoded binding request, while
 * addStunPacketsHandler reads the replies and completes a per-server future with the mapped
 * address. getStunnedAddress runs one such connection per server under a nested lifetime,
 * completes a shared future from whichever server answers first, and bounds the wait with a
 * timeout. Terminating that nested lifetime in a finally block stops every pinging thread and
 * packet subscription, whatever the outcome. Log texts come from an encoded table that
 * decryptString decodes lazily and caches.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.codeWithMe.model.Reflection2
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
 * A singleton, so the string tables, the decoded-string cache and the single StunStack are shared
 * by every caller and every pinging thread.
 */
internal object StunConnector {
  // Per-position masks used while unpacking the encoded string table.
  private val chunkMasks = intArrayOf(53, 55, 90, 62, 15, 33, 79)

  // Initial key for an entry, selected by its first character.
  private val stringKeys = intArrayOf(
    20, 219, 0, 5, 250, 89, 246, 18, 52, 96,
    114, 104, 165, 22, 113, 38, 242, 145, 140, 112,
    232, 63, 186, 223, 74, 254, 75, 7, 62, 189,
    209, 177, 220, 115, 155, 10, 106, 122, 35, 176,
    236, 217, 215, 61, 49, 107, 208, 77, 167, 99,
    150, 203, 187, 151, 108, 47, 249, 148, 71, 12,
    170, 142, 252, 1, 6, 45, 59, 101, 30, 134,
    141, 111, 198, 53, 228, 69, 207, 149, 157, 199,
    172, 162, 138, 17, 191, 29, 124, 3, 103, 240,
    95, 43, 222, 92, 196, 50, 34, 168, 76, 56,
    55, 229, 81, 42, 94, 58, 193, 70, 135, 218,
    83, 15, 16, 241, 248, 214, 120, 118, 24, 178,
    32, 233, 4, 224, 137, 86, 153, 72, 123, 66,
    100, 190, 131, 171, 231, 205, 202, 44, 128, 87,
    28, 129, 143, 46, 41, 110, 11, 195, 68, 159,
    67, 146, 93, 164, 48, 80, 227, 225, 9, 255,
    160, 125, 121, 204, 85, 239, 251, 147, 97, 60,
    13, 136, 130, 235, 54, 132, 234, 182, 21, 144,
    188, 39, 36, 213, 26, 139, 57, 237, 253, 216,
    221, 79, 200, 119, 82, 2, 212, 91, 181, 169,
    210, 126, 133, 65, 88, 194, 25, 14, 152, 156,
    109, 185, 19, 201, 117, 180, 238, 206, 64, 226,
    244, 173, 166, 247, 40, 179, 154, 105, 158, 163,
    127, 31, 84, 245, 102, 27, 23, 90, 73, 184,
    211, 192, 230, 197, 243, 51, 183, 98, 161, 174,
    116, 37, 33, 8, 175, 78,
  )

  // Encoded string table, unpacked from two length-prefixed segments.
  private val encryptedStrings: Array<String?> = run {
    // Unpacks the encoded table once, when the object is initialised; decryptString later indexes
    // it by slot.
    val table = arrayOfNulls<String>(38)
    var stored = 0
    var blob = ""
    // Each chunk is preceded by its own length character, so only the first chunk of a segment
    // needs a starting length.
    var chunkLength = 8
    var segmentKey = 62
    var lastSegment = false
    var position = -1
    while (true) {
      position++
      val chars = blob.substring(position, position + chunkLength).toCharArray()
      var index = 0
      do {
        // Each character is XORed with the segment key combined with a mask chosen by position
        // modulo 7, so masks repeat every seven characters within a chunk.
        chars[index] = (chars[index].code xor (segmentKey xor chunkMasks[index % 7])).toChar()
        index++
      } while (index < chars.size)
      // Entries are stored in the order they are read, so the slot number equals the running count
      // of chunks across both segments.
      table[stored++] = String(chars).intern()
      position += chunkLength
      // The character right after a chunk gives the next chunk's length; reaching the end of the
      // blob ends the segment instead.
      if (position < blob.length) {
        chunkLength = blob[position].code
        continue
      }
      // After the first segment, the loop switches to a second segment with its own key and
      // initial length, and stops when that one also runs out.
      if (lastSegment) break
      blob = ""
      chunkLength = 9
      segmentKey = 34
      lastSegment = true
      position = -1
    }
    table
  }

  /**
   * Lazily filled cache parallel to encryptedStrings; a null slot means the entry has not been
   * decoded yet.
   */
  private val decryptedStrings = arrayOfNulls<String>(38)

  private val logger: Logger = Logger.getInstance(javaClass)
  /**
   * Used only to encode the binding request in maintainStunServerConnection.
   */
  private val stunStack = StunStack()

  /**
   * Returns a future that completes normally with the first mapped address reported by the server;
   * failures inside the thread are logged and are not passed through this future.
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    val future: CompletableFuture<InetSocketAddress> = CompletableFuture()

    // Truncating the Long keeps its low 32 bits, which decryptString combines with the id and key
    // arguments to pick and unmask a table entry.
    val seed = 118319161735302L.toInt()
    val threadName = decryptString(-1402711140 - -(-2222).toChar().code, 1402711140 - (-9273).toChar().code, seed) + socket.localAddress
    // Runs as a daemon thread so that a socket that never gets an answer cannot keep the JVM
    // alive.
    thread(isDaemon = true, name = threadName) {
      val threadSeed = 15360914058016L.toInt()
      try {
        logger.info(decryptString(-2111013420 - -23411, 2111013420 - (-32267).toChar().code, threadSeed) + stunTurnUrl)
        // The server host is resolved on the pinging thread, so a slow or failing DNS lookup does
        // not block the caller and ends up in the Throwable handler.
        val targetAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        if (!lifetime.isNotAlive) {
          // The reply handler is registered before the first request is sent, so an early reply
          // cannot be missed.
          addStunPacketsHandler(lifetime, socket, stunTurnUrl) { mappedAddress ->
            future.complete(mappedAddress)
          }
          // The request is built and encoded once, then the same bytes are resent on every ping.
          val bindingRequest = TurnRequestCreator.create(decryptString(-2111013420 - -23405, -2111013420 - -9264, threadSeed)) {
            MessageFactory.createBindingRequest().apply {
              putAttribute(AttributeFactory.createChangeRequestAttribute())
            }
          }.encode(stunStack)

          // Keeps pinging even after an address arrives, until the lifetime ends or the thread is
          // interrupted.
          while (lifetime.isAlive && !Thread.interrupted()) {
            logger.trace {
              decryptString(-2111013420 - -23406, 2111013420 - 1281, threadSeed) + stunTurnUrl.protocol.name +
              decryptString(-2111013420 - -23407, 2111013420 - 17368, threadSeed) + socket.localAddress +
              decryptString(-2111013420 - -23432, 2111013420 - 25968, threadSeed) + targetAddress
            }
            try {
              socket.send(bindingRequest, targetAddress)
            }
            catch (e: Throwable) {
              // A failed send is logged at debug level and the loop goes on to the next ping.
              logger.debug(
                decryptString(-2111013420 - -23433, -2111013420 - -14931, threadSeed) + stunTurnUrl.protocol.name +
                decryptString(-2111013420 - -23434, 2111013420 - 29327, threadSeed) + socket.localAddress +
                decryptString(-2111013420 - -23435, -2111013420 - -22869, threadSeed) + targetAddress +
                decryptString(-2111013420 - -23428, 2111013420 - 32456, threadSeed) + e.message,
                e
              )
            }

            // Sleeping here is what an interrupt from the lifetime's termination breaks out of,
            // through the InterruptedException handler.
            Thread.sleep(pingDelay.toMillis())
          }
        }
        else {
          logger.debug(threadName + decryptString(-2111013420 - -23404, 2111013420 - 22210, threadSeed))
        }
      }
      catch (e: InterruptedException) {
        logger.trace { threadName + decryptString(-2111013420 - -23429, -2111013420 - -15033, threadSeed) }
      }
      catch (e: Throwable) {
        logger.error(threadName + decryptString(-2111013420 - -23430, -2111013420 - -16752, threadSeed) + e.message, e)
      }
    }.also { thread ->
      lifetime.onTermination {
        // Ending the lifetime waits for the pinging thread to stop, so callers that terminate the
        // lifetime do not leave the thread behind.
        ThreadUtil.gracefullyJoinThread(thread)
      }
    }

    return future
  }

  /**
   * Returns the first address any server reports, or null on timeout or when the combined futures
   * fail; any mapped address that arrives later is ignored.
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4)
  ): InetSocketAddress? {
    val seed = 22389656409402L.toInt()
    val future: CompletableFuture<InetSocketAddress> = CompletableFuture()

    // The start value is obtained from a statically invoked method resolved through Reflection2
    // and is later subtracted from a second such value for the elapsed figure in the log.
    val startArguments = Reflection2.invocationArguments()
    val startMethod = Reflection2.resolveMethod(6102891810495730950L, 22389656409402L)
    val startTime = try {
      startMethod.invoke(null, *startArguments) as Long
    }
    catch (e: InvocationTargetException) {
      // Unwrapping rethrows the exception raised by the invoked method itself rather than the
      // reflection wrapper.
      throw e.targetException
    }
    // A nested lifetime, so everything started below can be stopped at once without ending the
    // caller's lifetime.
    val lifetimeDef = lifetime.createNested()

    try {
      val stunLifetime = lifetimeDef.lifetime
      val futures: MutableList<CompletableFuture<InetSocketAddress>> = mutableListOf()

      servers.forEach { url ->
        logger.debug { decryptString(8126340 - 6196, 8126340 - 16937, seed) + url }
        // Every server connection shares the nested lifetime and the same socket.
        futures.add(
          maintainStunServerConnection(stunLifetime, socket, url)
            .whenComplete { mappedAddress, e ->
              val callbackSeed = 125470087384979L.toInt()
              logger.trace { decryptString(-1207810050 - -30184, 1207810050 - (-25862).toChar().code, callbackSeed) + mappedAddress }
              if (e == null) {
                val nowArguments = Reflection2.invocationArguments()
                val nowMethod = Reflection2.resolveMethod(1015761302486011823L, 125470087384979L)
                val now = try {
                  nowMethod.invoke(null, *nowArguments) as Long
                }
                catch (invocationError: InvocationTargetException) {
                  throw invocationError.targetException
                }
                logger.info(
                  decryptString(-1207810050 - -30182, -1207810050 - -19973, callbackSeed) + mappedAddress +
                  decryptString(-1207810050 - -30181, 1207810050 - (-25246).toChar().code, callbackSeed) + url +
                  decryptString(-1207810050 - -30180, -1207810050 - -(-19216).toChar().code, callbackSeed) + (now - startTime) +
                  decryptString(-1207810050 - -30179, 1207810050 - (-28245).toChar().code, callbackSeed)
                )
                // complete has an effect only the first time, so the fastest server decides the
                // result.
                future.complete(mappedAddress)
              }
              else {
                // Failures of one server are only logged, so the others can still answer.
                logger.error(decryptString(-1207810050 - -30183, -1207810050 - -17622, callbackSeed) + url, e)
              }
            }
        )
      }

      // Completes the shared future with null only when the combined future fails, so the await
      // below does not wait out the full timeout in that case.
      CompletableFuture.allOf(*futures.toTypedArray()).whenComplete { _, throwable ->
        if (throwable != null) {
          future.complete(null)
        }
      }

      val address = try {
        withTimeout(timeout) {
          future.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        // A timeout turns into a null result and an info log of the formatted timeout instead of
        // an exception.
        null.also {
          logger.info(decryptString(8126340 - 6195, -8126340 - -23664, seed) + Formats.formatDuration(timeout))
        }
      }

      if (address == null) {
        logger.info(decryptString(8126340 - 6182, 8126340 - 30299, seed) + servers)
      }

      return address
    }
    finally {
      // Always terminating stops all pinging threads and packet subscriptions, whether an address
      // was found, the wait timed out or an exception escaped.
      lifetimeDef.terminate()
    }
  }

  /**
   * Subscribes to packets that come from the server's resolved address and passes each decoded
   * mapped address to handler.
   */
  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: (InetSocketAddress) -> Unit,
  ) {
    // Local to this subscription, so the first reply from each server is logged at info and the
    // later ones only at trace.
    var initAddress = false
    socketWrapper.adviseOnSpecificAddressPackets(
      lifetime,
      InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
    ) { bytes ->
      val packetSeed = 77732922372345L.toInt()
      // A packet that cannot be decoded as a STUN message is logged and dropped without calling
      // handler.
      val message = try {
        Message.decode(bytes, 0, bytes.size)
      } catch (e: StunException) {
        logger.warn(decryptString(1690671930 + 26491, -1690671930 + -(-17236).toChar().code, packetSeed), e)
        return@adviseOnSpecificAddressPackets
      }

      // Attribute type 1 is MAPPED-ADDRESS in STUN; when it is absent, the address is read through
      // TurnAttributeCollector instead.
      val address = (message.getAttribute('\u0001') as? MappedAddressAttribute)?.address
        ?: TurnAttributeCollector.getMappedAddress(message)

      val mappedAddress = InetSocketAddress(address.address, address.port)
      if (!initAddress) {
        logger.info(
          decryptString(1690671930 + 26492, 1690671930 + (-14853).toChar().code, packetSeed) + stunTurnUrl.protocol.name +
          decryptString(1690671930 + 26487, -1690671930 - 29007, packetSeed) + mappedAddress
        )
        initAddress = true
      } else {
        logger.trace {
          decryptString(1690671930 + 26490, 1690671930 + (-26143).toChar().code, packetSeed) + stunTurnUrl.protocol.name +
          decryptString(1690671930 + 26493, -1690671930 + -(-12073).toChar().code, packetSeed) + mappedAddress
        }
      }
      // Called on every reply, not just the first; CompletableFuture.complete ignores repeats.
      handler(mappedAddress)
    }
  }

  // Decodes a string table entry on first use and caches it.
  private fun decryptString(id: Int, key: Int, seed: Int): String {
    // Only the low 16 bits of id xor seed xor the constant select the slot, which must fall within
    // the 38-entry table.
    val slot = (id xor seed xor 0xffffb26c.toInt()) and 0xffff
    // Decoding happens only on a cache miss; concurrent first calls may each decode the same
    // entry, and both store identical interned text.
    if (decryptedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded character indexes the 256-entry stringKeys table, which
      // gives a shift applied to both key bytes.
      val shift = stringKeys[chars[0].code and 0xff]
      val mixedKey = key xor seed
      // Bytes wrap modulo 256; for example, a low byte of 10 with a shift of 20 gives -10,
      // adjusted to 246.
      var evenKey = (mixedKey and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys, drawn from the low and high bytes of mixedKey.
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          // The key rotates right by 3 within 8 bits and then mixes in the decoded character; for
          // example, key 1 becomes 32, and after decoding 'A' (65) it becomes 97.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      // Interning shares one String instance with any equal literal, and the cache keeps it for
      // later calls.
      decryptedStrings[slot] = String(chars).intern()
    }
    return decryptedStrings[slot]!!
  }
}
