/*
 * Finds the public address a UDP socket is mapped to. It sends STUN binding requests to one or
 * more servers and reads the mapped address from their replies. getStunnedAddress starts one
 * maintainStunServerConnection per server, all under a shared nested lifetime. Each of those runs
 * a daemon thread that resends a binding request after every ping delay, while
 * addStunPacketsHandler listens for replies from that server and completes the per-server future.
 * The first server to answer fills the merged result, and a timeout yields null. Log text and the
 * worker thread name come from decodeString, which caches what it builds.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.Formats
import com.jetbrains.codeWithMe.model.MethodLookup
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector
import com.jetbrains.rd.platform.codeWithMe.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.ice4j.StunException
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack

/**
 * Singleton, so stunStack and the two string caches are shared by every connection attempt in the
 * process.
 */
object StunConnector {
  private val logger = Logger.getInstance(StunConnector::class.java)
  
  /**
   * Table of 256 byte values; decodeString reads the entry at the low byte of a string's first
   * character.
   */
  private val keyTable = intArrayOf(
    0x23, 0xa3, 0xc7, 0xf9, 0x46, 0xf6, 0x5f, 0x86, 0xd9, 0x56,
    0xc4, 0x95, 0xd5, 0x73, 0x7f, 0x19, 0xbb, 0x37, 0x04, 0x01,
    0xec, 0xc3, 0x98, 0x94, 0x02, 0x00, 0x2d, 0xc6, 0x51, 0x8f,
    0xd6, 0x2b, 0x47, 0xa5, 0xfd, 0xfa, 0x36, 0x65, 0x52, 0x15,
    0x16, 0x7a, 0xd3, 0x07, 0x57, 0xee, 0x9f, 0x11, 0xb6, 0x9a,
    0xb8, 0x35, 0x30, 0x09, 0x9d, 0x45, 0x18, 0xb5, 0x67, 0x78,
    0x17, 0x41, 0x62, 0xef, 0x42, 0xb2, 0x88, 0xac, 0xfc, 0x90,
    0x8a, 0x08, 0x40, 0xb3, 0x97, 0x70, 0xd0, 0x27, 0xea, 0xff,
    0x34, 0x58, 0x3c, 0xa7, 0xbf, 0x12, 0x3a, 0x38, 0xd1, 0xe2,
    0x8b, 0x80, 0x13, 0x7b, 0x1e, 0x9b, 0x49, 0xe1, 0xd8, 0xc9,
    0x29, 0x92, 0x1c, 0x1f, 0xd2, 0x84, 0x75, 0x1d, 0x9c, 0x21,
    0x59, 0xb7, 0x0d, 0x74, 0xcc, 0xf1, 0x44, 0xc0, 0xe0, 0x3f,
    0x5b, 0x28, 0x48, 0xeb, 0xbe, 0x5e, 0x2c, 0xce, 0xdb, 0x05,
    0x39, 0x53, 0xd4, 0x64, 0x93, 0x3d, 0xf5, 0xfb, 0x1a, 0xc8,
    0xf2, 0x8d, 0x26, 0x91, 0xf7, 0x87, 0x9e, 0x5d, 0x72, 0xaf,
    0xdf, 0xcf, 0xed, 0x96, 0x24, 0x6d, 0x82, 0xfe, 0x63, 0xe5,
    0x69, 0x6b, 0x2f, 0x2e, 0x55, 0xe4, 0x77, 0x0f, 0xe9, 0x7e,
    0x7d, 0x68, 0x10, 0xbc, 0x89, 0xae, 0x4f, 0x61, 0x0b, 0x54,
    0x03, 0xa6, 0xca, 0xc1, 0x6e, 0xf3, 0x60, 0xf0, 0x4b, 0x43,
    0x3e, 0x50, 0xcb, 0x4a, 0x79, 0x2a, 0x8c, 0xdc, 0xf8, 0x99,
    0xb1, 0x76, 0x7c, 0x32, 0xa0, 0x14, 0xd7, 0x6c, 0x0a, 0x8e,
    0x4d, 0xe7, 0x4e, 0x20, 0xe6, 0x0e, 0xaa, 0x5a, 0xe8, 0xb4,
    0x0c, 0x22, 0xcd, 0xa4, 0xc2, 0xa1, 0xba, 0xa2, 0xad, 0x81,
    0xde, 0x66, 0xdd, 0xa9, 0x31, 0xab, 0x06, 0x71, 0x25, 0x5c,
    0xf4, 0x83, 0x1b, 0x6f, 0xb0, 0x85, 0xb9, 0x3b, 0x6a, 0xe3,
    0x33, 0xbd, 0xda, 0x4c, 0xa8, 0xc5
  )

  /**
   * Both arrays are indexed by the 16-bit slot that decodeString computes, so a slot must stay
   * below 36. decodedStrings fills lazily, one slot per first call.
   */
  private val encodedStrings = arrayOfNulls<String>(36)
  private val decodedStrings = arrayOfNulls<String>(36)
  /**
   * The slot comes from intOne xor intThree xor a fixed mask, keeping the low 16 bits. Two running
   * key bytes come from intTwo xor intThree: the low byte and the high byte, each reduced by the
   * table value of the first character. Characters at even positions are xored with one byte and
   * those at odd positions with the other. After each character, that byte is rotated and mixed
   * with the character just produced.
   */
  private fun decodeString(intOne: Int, intTwo: Int, intThree: Int): String {
    var idx = intOne
    idx = idx xor intThree
    idx = idx xor 0xfffff3eb.toInt()
    val resIdx = idx and 0x0000FFFF
    if (decodedStrings[resIdx] == null) {
      val s = encodedStrings[resIdx]!!
      val chars = s.toCharArray()
      var tmpInt = chars[0].code and 0x000000FF
      tmpInt = keyTable[tmpInt]
      var up = intTwo
      up = (up xor intThree) and 0x0000FFFF
      var down = up and 0x000000FF
      // Subtraction is taken modulo 256. For example, 0x10 minus 0x30 gives -0x20, and adding 256
      // brings it to 0xE0.
      down = down - tmpInt
      if (down < 0) {
        down += 256
      }
      up = up ushr 8
      up = up - tmpInt
      if (up < 0) {
        up += 256
      }
      for (i in chars.indices) {
        val ch = chars[i]
        when {
          i and 1 == 0 -> {
            chars[i] = (ch.code xor down).toChar()
            // The shift left by 5 ORed with the shift right by 3, then masked to 8 bits, rotates
            // the byte left by five. For example, 0x01 becomes 0x20.
            var tmp1 = down shl 5
            var tmp2 = down ushr 3
            down = tmp1 or tmp2
            tmp1 = chars[i].code
            down = down xor tmp1
            down = down and 0x000000FF
          }
          else -> {
            chars[i] = (ch.code xor up).toChar()
            var tmp1 = up shl 5
            var tmp2 = up ushr 3
            up = tmp1 or tmp2
            tmp1 = chars[i].code
            up = up xor tmp1
            up = up and 0x000000FF
          }
        }
      }
      // Interned and cached, so later calls with the same slot return the same instance without
      // decoding again.
      decodedStrings[resIdx] = String(chars).intern()
    }
    return decodedStrings[resIdx]!!
  }

  /**
   * Used only to encode the binding request; a single instance is shared across calls.
   */
  private val stunStack = StunStack()

  /**
   * Returns at once; the future completes with the first mapped address reported by this server.
   * Sending continues until the lifetime ends or the worker is interrupted, so the caller controls
   * how long requests keep going out by terminating the lifetime.
   */
  fun maintainStunServerConnection(lifetime: Lifetime,
                                   socket: IDatagramSocketWrapper,
                                   stunTurnUrl: StunTurnUrl,
                                   pingDelay: Duration = Duration.ofSeconds(1)): CompletableFuture<InetSocketAddress> {
    val result = CompletableFuture<InetSocketAddress>()

    // The local socket address is appended so that workers for different sockets can be told apart
    // in thread names.
    val threadName = decodeString(-147278442, -147273491, 118562719483513.toInt()) +  socket.localAddress
    val thread = thread(isDaemon = true, name = threadName) {
      try {
        logger.info("${decodeString(-1967794449,-1967801958,109111316981007.toInt())}$stunTurnUrl")
        // Host resolution happens on the worker thread, so a lookup failure lands in the Throwable
        // handler below and is only logged; the returned future is not completed by it.
        val stunServerAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        // Checked after the blocking lookup, because the lifetime may have ended while resolution
        // was running.
        if (lifetime.isNotAlive) {
          logger.debug("$threadName${decodeString(-1967794456,1967813404,109111316981007.toInt())}")
          return@thread
        }

        // The handler is registered before the first send so that the earliest reply cannot be
        // missed. Each reply calls complete again, but only the first one changes the future.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) {
          result.complete(it)
        }

        // The binding request carries a CHANGE-REQUEST attribute and is encoded once, outside the
        // loop; every send reuses the same bytes.
        var createBindingRequest = TurnRequestCreator.create(decodeString(-1967794455, 1967800527, 109111316981007.toInt())) {
          MessageFactory.createBindingRequest().also {
            it.putAttribute(AttributeFactory.createChangeRequestAttribute())
          }
        }
        val binRequestArray = createBindingRequest.encode(stunStack)
        // Thread.interrupted() clears the interrupt flag as it reads it, and an interrupt during
        // the sleep instead ends the loop through InterruptedException.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace("${decodeString(-1967794454,1967807198,109111316981007.toInt())}${stunTurnUrl.protocol.name}${decodeString(-1967794453,1967808683,109111316981007.toInt())}${socket.localAddress}${decodeString(-1967794444,-1967804249,109111316981007.toInt())}$stunServerAddress")
          }
          // A failed send is logged at debug level only, and the loop retries after the next
          // delay.
          try {
            socket.send(binRequestArray, stunServerAddress)
          }
          catch (e: Throwable) {
            logger.debug("${decodeString(-1967794443,-1967788717,109111316981007.toInt())}${stunTurnUrl.protocol.name}${decodeString(-1967794442,-1967798043,109111316981007.toInt())}${socket.localAddress}${decodeString(-1967794441,1967812326,109111316981007.toInt())}$stunServerAddress${decodeString(-1967794448,1967807901,109111316981007.toInt())}${e.message}", e)
          }
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        // expected
        if (logger.isTraceEnabled) {
          logger.trace("$threadName${decodeString(-1967794447,1967813932,109111316981007.toInt())}")
        }
      }
      catch (t: Throwable) {
        logger.error("$threadName${decodeString(-1967794446,-1967809771,109111316981007.toInt())}${t.message}", t)
      }
    }
    // Ties the worker's shutdown to the lifetime, so terminating the lifetime joins the sender
    // thread through ThreadUtil.
    lifetime.onTermination{
      ThreadUtil.gracefullyJoinThread(thread)
    }

    return result
  }

  /**
   * Returns the first mapped address any server reports within the timeout, or null. With an empty
   * server list, allOf completes normally at once, nothing completes the merged future, and the
   * call waits out the timeout and returns null.
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4)): InetSocketAddress? {
    // A reflectively resolved static method supplies a Long start value. If the invocation fails,
    // the underlying exception is rethrown in place of the reflective wrapper.
    var args12 = MethodLookup.invocationArgs()
    var methodTest3 = MethodLookup.resolveMethod(6599634926242572087L,9534921398879L)
    val nanoTimeBeforeStunning = try {
      methodTest3.invoke(null, *args12) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }

    // Shared by all servers. CompletableFuture.complete only takes the first value, so the fastest
    // responder wins.
    val mergedStunnedEndpointDefer = CompletableFuture<InetSocketAddress?>()
    // Every per-server sender thread and packet handler hangs off this nested lifetime, so
    // terminating it in the finally block stops them all.
    val definition = lifetime.createNested()
    try {
      val l = definition.lifetime

      servers.map { stunServer ->
        if (logger.isDebugEnabled) {
          logger.debug("${decodeString(-94000719,-93991167,9534921398879.toInt())}$stunServer")
        }

        maintainStunServerConnection(l, socket, stunServer).whenComplete { stunnedAddress, throwable ->
          if (logger.isTraceEnabled) {
            logger.trace("${decodeString(1940284107,-1940270378,72179280089399.toInt())}$stunnedAddress")
          }
          // On success, a second Long is fetched the same way, and its difference from the start
          // value is logged with the address and the server.
          if (throwable == null) {
            var methodCreateBindingRequest1 = MethodLookup.invocationArgs()
            var methodTest3 = MethodLookup.resolveMethod(-7998720634413585313L,72179280089399L)
            val nanoTimeAfterStunning = try {
              methodTest3.invoke(null, *methodCreateBindingRequest1) as Long
            }
            catch (e: InvocationTargetException) {
              throw e.targetException
            }
            logger.info("${decodeString(1940284101,1940287769,72179280089399.toInt())}$stunnedAddress${decodeString(1940284102,-1940286404,72179280089399.toInt())}$stunServer${decodeString(1940284103,-1940265818,72179280089399.toInt())}${nanoTimeAfterStunning-nanoTimeBeforeStunning}${decodeString(1940284096,1940260500,72179280089399.toInt())}")
            mergedStunnedEndpointDefer.complete(stunnedAddress)
          }
          else {
            logger.error("${decodeString(1940284100,1940275457,72179280089399.toInt())}$stunServer", throwable)
          }
        }
      }.let {
        // whenComplete returns derived futures, and allOf waits on those. If any callback above
        // throws, allOf completes exceptionally and the merged result is set to null, unless an
        // address has already been set.
        CompletableFuture.allOf(*it.toTypedArray()).whenComplete { _, throwable ->
          if (throwable != null) {
            mergedStunnedEndpointDefer.complete(null)
          }
        }
      }

      // withTimeout cancels only the wait; the servers keep sending until the nested lifetime is
      // terminated below.
      val stunned = try {
        withTimeout(timeout) { mergedStunnedEndpointDefer.await() }
      }
      catch (e: TimeoutCancellationException) {
        logger.info("${decodeString(-94000718,-93985933,9534921398879.toInt())}${Formats.formatDuration(timeout)}")
        null
      }
      if (stunned == null) {
        logger.info("${decodeString(-94000717,-93979066,9534921398879.toInt())}$servers")
      }
      return stunned
    }
    finally {
      // Runs on return, timeout and exceptions alike, so no sender thread outlives this call.
      definition.terminate()
    }
  }

  /**
   * Subscribes to packets that come from this server's address only, for as long as the lifetime
   * lives, and passes each decoded mapped address to handler.
   */
  private fun addStunPacketsHandler(
    lifetime: Lifetime, socketWrapper: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl, handler: (InetSocketAddress) -> Unit) {
    // Captured by the callback and kept across packets. The first address is logged at info level
    // and later ones only at trace level.
    var loggedMappedAddress = false

    // The host is resolved again here, separately from the lookup in maintainStunServerConnection.
    val serverAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, serverAddress) { packetBytes ->
      var message: Message
      try {
        message = Message.decode(packetBytes, 0, packetBytes.size)
      }
      catch (e: StunException) {
        // A packet that does not decode as STUN is logged and dropped; the subscription stays
        // active.
        logger.warn(decodeString(2117087271,-2117095661,46447954215890.toInt()), e)
        return@adviseOnSpecificAddressPackets
      }

      // attribute type 0x0001 is MAPPED-ADDRESS
      val mappedAddress = (message.getAttribute('\u0001') as? MappedAddressAttribute)?.address
                          ?: TurnAttributeCollector.getMappedAddress(message)
      // Converted to a plain InetSocketAddress so that callers do not depend on the ice4j address
      // type.
      val mappedInetSocketAddress = InetSocketAddress(mappedAddress.address, mappedAddress.port)
      if (loggedMappedAddress) {
        if (logger.isTraceEnabled) {
          logger.trace("${decodeString(2117087270,2117106236,46447954215890.toInt())}${stunTurnUrl.protocol.name}${decodeString(2117087257,-2117097311,46447954215890.toInt())}$mappedInetSocketAddress")
        }
      }
      else {
        logger.info("${decodeString(2117087256,2117083223,46447954215890.toInt())}${stunTurnUrl.protocol.name}${decodeString(2117087259,2117087453,46447954215890.toInt())}$mappedInetSocketAddress")
      }
      loggedMappedAddress = true

      // Called for every valid reply, not just the first; deduplication is left to the caller's
      // future.
      handler(mappedInetSocketAddress)
    }
  }
}
