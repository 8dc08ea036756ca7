/*
 * Finds the public address a UDP socket is seen from by sending STUN binding requests and reading
 * the mapped address in the replies. maintainStunServerConnection starts a daemon thread per
 * server that registers a reply handler and resends the request every pingDelay until its lifetime
 * ends. The handler completes the returned future with the first address received.
 * getStunnedAddress runs one such connection per server under a nested lifetime, waits up to a
 * timeout for the first success, and always terminates that lifetime so every ping thread stops.
 * Log text comes from decodeString, which fills a shared cache on first use.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

object StunConnector {
  private val keyMask = intArrayOf(0x6D, 0x09, 0x5D, 0x38, 0x31, 0x34, 0x4B)
  private val decodeTable = intArrayOf(
    0xCB, 0xCC, 0x84, 0x66, 0xCA, 0xFF, 0xA7, 0x14, 0x3D, 0x34, 0x7F, 0x18, 0xEC, 0x07, 0xF1, 0x0B,
    0x71, 0xBA, 0xFD, 0x7C, 0x37, 0xC4, 0x49, 0x92, 0xB7, 0x88, 0xAE, 0x79, 0x44, 0x9A, 0x99, 0x78,
    0x6B, 0x21, 0x38, 0xB5, 0x39, 0x4F, 0xCD, 0x48, 0x9B, 0xBF, 0x85, 0x50, 0xA0, 0xF9, 0xDC, 0xC6,
    0xF7, 0x93, 0x6D, 0x45, 0x64, 0x3E, 0x94, 0xE9, 0xAA, 0x20, 0x27, 0x0A, 0xD4, 0x1B, 0xA8, 0xE8,
    0xB1, 0x89, 0x29, 0xB9, 0xE5, 0x5F, 0xDB, 0xA6, 0x04, 0x9F, 0x4E, 0x87, 0x60, 0xB8, 0x12, 0xF4,
    0xDA, 0x8E, 0x09, 0x41, 0x8A, 0x03, 0x31, 0x1F, 0x7D, 0x0F, 0xAB, 0xC0, 0x6F, 0xC7, 0x3B, 0xD6,
    0x42, 0xBD, 0x0D, 0x46, 0x47, 0xB0, 0xA3, 0x36, 0x2A, 0x5B, 0x96, 0x05, 0x6C, 0x32, 0xDD, 0xC9,
    0xBE, 0xDF, 0x15, 0x90, 0x76, 0xC1, 0x08, 0xA9, 0x10, 0x62, 0x35, 0x75, 0x8F, 0x23, 0x3C, 0x30,
    0xD2, 0x4B, 0x83, 0xEF, 0x24, 0x74, 0x43, 0x8B, 0x5A, 0xF5, 0x7E, 0x01, 0xC3, 0xF8, 0x9C, 0x54,
    0xB4, 0x80, 0xE1, 0x2D, 0x9D, 0xBB, 0x02, 0x63, 0x53, 0xAD, 0x28, 0xAF, 0x5C, 0xE2, 0x73, 0xC2,
    0xFC, 0xD8, 0x56, 0x69, 0x82, 0xF0, 0x98, 0xCF, 0xDE, 0x97, 0x57, 0x16, 0xA1, 0x72, 0x26, 0xB2,
    0xEE, 0xE0, 0x52, 0xD1, 0xE4, 0x4C, 0xED, 0x1A, 0x25, 0x5E, 0xD5, 0xD0, 0x2E, 0xC8, 0xF6, 0x2F,
    0xFB, 0x8C, 0xB3, 0x68, 0x3F, 0xEB, 0x61, 0x86, 0x19, 0x1D, 0xE3, 0x00, 0x81, 0x33, 0xFA, 0x65,
    0xD7, 0x22, 0x67, 0x13, 0x4A, 0x06, 0x1E, 0xBC, 0x0E, 0x59, 0x7B, 0x2C, 0x7A, 0xF2, 0x1C, 0x9E,
    0xA4, 0x58, 0x51, 0xFE, 0x2B, 0x0C, 0xF3, 0x40, 0xD3, 0x8D, 0x4D, 0x6A, 0x95, 0x55, 0xB6, 0x77,
    0xEA, 0xA2, 0xCE, 0xAC, 0x5D, 0x70, 0xE6, 0xA5, 0x11, 0x3A, 0x91, 0xC5, 0xD9, 0xE7, 0x6E, 0x17
  )

  // \ Encoded string table and decode cache.
  private val encodedStrings: Array<String?>
  /**
   * Cache parallel to encodedStrings, filled lazily by decodeString; both arrays hold 38 slots, so
   * every index decodeString derives must be below 38.
   */
  private val decodedStrings = arrayOfNulls<String>(38)

  /**
   * Runs once when the object is first touched, before any decodeString call can read
   * encodedStrings.
   */
  init {
    val encoded = arrayOfNulls<String>(38)
    var count = 0
    // Each packed block: the first entry has a fixed length, every following entry is prefixed by its length.
    for ((packed, firstLength, seed) in listOf(Triple("", 8, 15), Triple("", 9, 107))) {
      // The first entry in a block has the fixed length from the triple; the loop then reads one
      // char whose code is the next entry's length, so a block is laid out as entry, length char,
      // entry, length char, and so on.
      var len = firstLength
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + len).toCharArray()
        for (j in chars.indices) {
          // Each char is XORed with the block seed and with keyMask cycled by position within the
          // entry, so position 7 reuses keyMask[0].
          chars[j] = (chars[j].code xor seed xor keyMask[j % keyMask.size]).toChar()
        }
        // count is shared across both blocks, so their entries land in the table one after the
        // other; more than 38 entries in total would overflow the array.
        encoded[count++] = String(chars).intern()
        offset += len
        if (offset >= packed.length) break
        len = packed[offset].code
        offset++
      }
    }
    encodedStrings = encoded
  }

  private val logger = logger<StunConnector>()

  /**
   * One StunStack is shared by every call and is used only to encode the binding request.
   */
  private val stunStack = StunStack()

  /**
   * Establishes a connection to the STUN server to get an external IP address.
   */
  fun maintainStunServerConnection(
    lifetime: Lifetime, socket: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl, pingDelay: Duration = Duration.ofSeconds(1)
  ): CompletableFuture<InetSocketAddress> {
    // The truncated key is passed as the third argument to decodeString for the strings built
    // outside the thread.
    val key = 82308280431781L.toInt()
    val future = CompletableFuture<InetSocketAddress>()

    val pingThreadName = decodeString(-472814410, 472829790, key) + socket.localAddress

    // A daemon thread, so a ping loop left running does not keep the JVM alive.
    val pingThread = thread(isDaemon = true, name = pingThreadName) {
      val threadKey = 31493996687091L.toInt()
      try {
        logger.info(decodeString(-998476049, 998491595, threadKey) + stunTurnUrl)

        val stunAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        // DNS resolution above can block, so the lifetime is checked again before registering the
        // handler or sending anything.
        if (lifetime.isNotAlive) {
          logger.debug(pingThreadName + decodeString(-998476056, 998494702, threadKey))
          return@thread
        }

        // The handler is registered before the first send so the first reply is not missed. It
        // runs for every reply, but only the first call to complete changes the future.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) {
          future.complete(it)
        }

        // The request is built and encoded once, and the same bytes are resent on every iteration.
        val bindingRequest = TurnRequestCreator.create(decodeString(-998476055, 998504484, threadKey)) {
          val message = MessageFactory.createBindingRequest()
          val changeRequest = AttributeFactory.createChangeRequestAttribute()
          message.putAttribute(changeRequest)
          message
        }.encode(stunStack)

        // Thread.interrupted() clears the flag as it reads it; an interrupt during sleep arrives
        // as InterruptedException instead and ends the loop through the catch below.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace(decodeString(-998476054, 998480427, threadKey) + stunTurnUrl.protocol.name + decodeString(-998476053, -998484635, threadKey) + socket.localAddress + decodeString(-998476044, 998484283, threadKey) + stunAddress)
          }

          // A failed send is logged and the loop keeps going, so a temporary network error does
          // not stop the pings.
          try {
            socket.send(bindingRequest, stunAddress)
          }
          catch (t: Throwable) {
            logger.debug(decodeString(-998476043, 998480302, threadKey) + stunTurnUrl.protocol.name + decodeString(-998476042, 998505247, threadKey) + socket.localAddress + decodeString(-998476041, 998491427, threadKey) + stunAddress + decodeString(-998476048, 998487046, threadKey) + t.message, t)
          }
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        if (logger.isTraceEnabled) {
          logger.trace(pingThreadName + decodeString(-998476047, 998481390, threadKey))
        }
      }
      catch (t: Throwable) {
        logger.error(pingThreadName + decodeString(-998476046, -998495485, threadKey) + t.message, t)
      }
    }
    // On termination the loop sees a dead lifetime and exits, and ThreadUtil.gracefullyJoinThread
    // receives the thread.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(pingThread)
    }
    return future
  }

  /**
   * Sends multiple pings to each server and returns an address if at least one server responds.
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime, servers: List<StunTurnUrl>, socket: IDatagramSocketWrapper, timeout: Duration = Duration.ofSeconds(4)
  ): InetSocketAddress? {
    val key = 54505943705766L.toInt()
    val future = CompletableFuture<InetSocketAddress?>()
    val t1 = System.currentTimeMillis()

    // The nested lifetime ties all ping threads to this call; terminating it in finally stops them
    // whether the call returns, times out or throws.
    val pingLifetimeDefinition = lifetime.createNested()
    try {
      val pingLifetime = pingLifetimeDefinition.lifetime
      val pings = servers.map { stunTurn ->
        if (logger.isDebugEnabled) {
          logger.debug(decodeString(-1486229321, -1486241496, key) + stunTurn, null)
        }
        // The first successful server completes future; replies from other servers after that have
        // no effect. t1 is taken once, so the logged time is measured from the start of the call.
        maintainStunServerConnection(pingLifetime, socket, stunTurn).whenComplete { stunnedAddress, throwable ->
          val completionKey = 105203757168037L.toInt()
          if (logger.isTraceEnabled) {
            logger.trace(decodeString(-1466733141, 1466756498, completionKey) + stunnedAddress)
          }
          if (throwable != null) {
            logger.error(decodeString(-1466733144, -1466730386, completionKey) + stunTurn, throwable)
          }
          else {
            val t2 = System.currentTimeMillis()
            logger.info(decodeString(-1466733143, 1466751378, completionKey) + stunnedAddress + decodeString(-1466733138, 1466741608, completionKey) + stunTurn + decodeString(-1466733137, 1466732429, completionKey) + (t2 - t1) + decodeString(-1466733140, 1466739521, completionKey))
            future.complete(stunnedAddress)
          }
        }
      }

      // allOf completes only after every ping future completes, and exceptionally if any of them
      // failed. In that case future is completed with null, which has no effect if an address
      // already arrived.
      val allOf = CompletableFuture.allOf(*pings.toTypedArray())
      allOf.whenComplete { _, exception ->
        if (exception != null) {
          future.complete(null)
        }
      }

      // Wait for at least one response of some of the servers for `timeout`
      val stunAddress = try {
        // If no address arrives within timeout, withTimeout cancels the await and throws
        // TimeoutCancellationException, which becomes a null result.
        withTimeout(timeout) {
          future.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info(decodeString(-1486229322, 1486236009, key) + Formats.formatDuration(timeout))
        null
      }

      if (stunAddress == null) {
        logger.info(decodeString(-1486229319, 1486227427, key) + servers)
      }
      return stunAddress
    }
    finally {
      pingLifetimeDefinition.terminate()
    }
  }

  /**
   * Parses incoming packets from a specific address as STUN messages.
   */
  private fun addStunPacketsHandler(lifetime: Lifetime, socketWrapper: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl, handler: (InetSocketAddress) -> Unit) {
    var logIfChanges = true
    // The host is resolved again here, and only packets from that server address reach the parser.
    // The subscription ends with the given lifetime.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { packetBytes: ByteArray ->
      val key = 30773798210319L.toInt()
      val stunMessage = try {
        // A packet that is not a valid STUN message is logged and dropped; the subscription stays
        // active.
        Message.decode(packetBytes, 0, packetBytes.size)
      } catch (e: StunException) {
        logger.warn(decodeString(357552952, -357534319, key), e)
        return@adviseOnSpecificAddressPackets
      }
      val mappedAddressAttribute = stunMessage.getAttribute(MappedAddressAttribute.MAPPED_ADDRESS) as? MappedAddressAttribute
      // The MAPPED-ADDRESS attribute is used when present; otherwise
      // TurnAttributeCollector.getMappedAddress reads the address from the message.
      val stunAddress = (mappedAddressAttribute?.address ?: TurnAttributeCollector.getMappedAddress(stunMessage))
        .let { address -> InetSocketAddress(address.address, address.port) }
      // logIfChanges is captured by the closure, so only the first reply is logged at info level
      // and later replies are logged only at trace.
      if (logIfChanges) {
        // Happens once
        logger.info(decodeString(357552955, -357563399, key) + stunTurnUrl.protocol.name + decodeString(357552956, -357546821, key) + stunAddress)
        logIfChanges = false
      }
      else {
        if (logger.isTraceEnabled) {
          logger.trace(decodeString(357552953, 357558508, key) + stunTurnUrl.protocol.name + decodeString(357552954, -357556317, key) + stunAddress)
        }
      }
      handler(stunAddress)
    }
  }

  // Decodes an entry of the encoded string table and caches the result.
  private fun decodeString(i: Int, i1: Int, i2: Int): String {
    val index = (i xor i2 xor 0x5817) and 0xffff
    decodedStrings[index]?.let { return it }
    val chars = encodedStrings[index]!!.toCharArray()
    // The low byte of the first stored char selects a shift from decodeTable, which is subtracted
    // from both starting keys modulo 256.
    val shift = decodeTable[chars[0].code and 0xff]
    val seed = i1 xor i2
    // The even key comes from the low byte of i1 xor i2 and the odd key from the next byte. For
    // example, a low byte of 0x10 with a shift of 0x20 gives 0x10 minus 0x20, which is -16, and
    // adding 256 gives 240.
    var even = (seed and 0xff) - shift
    if (even < 0) {
      even += 256
    }
    var odd = ((seed and 0xffff) ushr 8) - shift
    if (odd < 0) {
      odd += 256
    }
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor even).toChar()
        // Rotates the 8-bit key right by 3, then XORs it with the decoded char, so each key
        // depends on every char already decoded at that parity. For example, key 0x01 rotates to
        // 0x20.
        even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor odd).toChar()
        odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
      }
    }
    // The decoded string is interned and stored in the cache, so each index is decoded at most
    // once. Concurrent callers may decode the same entry twice.
    val decoded = String(chars).intern()
    decodedStrings[index] = decoded
    return decoded
  }
}
