/*
 * Finds the address a local datagram socket appears as from outside, by sending STUN binding
 * requests to servers and reading the mapped address from their responses. For each server,
 * maintainStunServerConnection starts a daemon thread that resends a binding request every ping
 * delay while the lifetime is alive. addStunPacketsHandler listens for packets from that server
 * and completes the thread's future with the mapped address. getStunnedAddress runs this for all
 * servers under one nested lifetime and takes the first answer, or null on failure or timeout. It
 * then terminates that lifetime, which stops every pinger. Log messages and thread names come from
 * an encoded string table built when the object initialises and decoded lazily into a cache.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.Formats
import com.jetbrains.codeWithMe.model.MethodResolver
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.lifetime.isAlive
import de.javawi.jstun.attribute.ChangeRequest
import de.javawi.jstun.attribute.MappedAddress
import de.javawi.jstun.attribute.MessageAttributeInterface
import de.javawi.jstun.header.MessageHeader
import de.javawi.jstun.header.MessageHeaderInterface
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout

/**
 * Class for STUN server binding queries sender.
 * */
object StunConnector {
  // Encoded string table and the cache of its decoded entries
  private val encodedStrings: Array<String?> = decodeStringTable()
  /**
   * Cache parallel to encodedStrings; decodeString fills one slot on first use, and any index
   * outside 0..35 throws.
   */
  private val decodedStrings = arrayOfNulls<String>(36)

  private val logger = Logger.getInstance(javaClass)

  /**
   * The returned future is completed only by the packet handler. If the host lookup fails or the
   * lifetime has already ended, it stays pending, so callers must bound the wait themselves, as
   * getStunnedAddress does with its timeout.
   */
  fun maintainStunServerConnection(lifetime: Lifetime, socket: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl, pingDelay: Duration = Duration.ofSeconds(1)): CompletableFuture<InetSocketAddress> {
    val result = CompletableFuture<InetSocketAddress>()
    // The socket's local address is appended so that each socket's pinger thread has its own name;
    // the name also prefixes this thread's log lines.
    val threadName = decodeString(-2078376990 - -3289, 2078376990 - 1378, 132729452721202L.toInt()) + socket.localAddress
    val thread = thread(isDaemon = true, name = threadName) {
      // Shared key for every decodeString call in this thread; toInt keeps only the low 32 bits of
      // the long literal.
      val stringKey = 46961373614268L.toInt()
      try {
        logger.info(decodeString(-201192450 - 8131, -201192450 - 3204, stringKey) + stunTurnUrl)

        // Resolved once per thread; an unknown host throws here and ends the thread through the
        // generic Throwable handler below.
        val stunTurnAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)

        // Checked after the lookup because resolution can block; if the lifetime ended meanwhile,
        // no handler is registered and no ping is sent.
        if (lifetime.isNotAlive) {
          logger.debug(threadName + decodeString(-201192450 - 8132, 201192450 + 21853, stringKey))
          return@thread
        }

        // Registered before the first send so that a reply to the first request cannot arrive
        // before anyone is listening; the subscription shares the caller's lifetime.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { stunnedSocketAddress ->
          result.complete(stunnedSocketAddress)
        }


        // STUN binding request
        val ping = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest).also { it.addMessageAttribute(ChangeRequest()) }.bytes

        // Ping
        while (lifetime.isAlive && !Thread.interrupted()) {
          // Guarded so the message concatenation is built only when trace logging is on.
          if (logger.isTraceEnabled) logger.trace(decodeString(-201192450 - 8129, 201192450 + 18782, stringKey) + stunTurnUrl.protocol.name + decodeString(-201192450 - 8130, 201192450 + 6724, stringKey) + socket.localAddress + decodeString(-201192450 - 8127, -201192450 - 12985, stringKey) + stunTurnAddress)
          try {
            socket.send(ping!!, stunTurnAddress)
          }
          catch (t: Throwable) {
            // Send failures are logged at debug only; the loop keeps running, so a transient error
            // is retried on the next tick.
            logger.debug(decodeString(-201192450 - 8128, -201192450 - 3530, stringKey) + stunTurnUrl.protocol.name + decodeString(-201192450 - 8157, 201192450 + 28035, stringKey) + socket.localAddress + decodeString(-201192450 - 8158, -201192450 - 5776, stringKey) + stunTurnAddress + decodeString(-201192450 - 8155, -201192450 - 25761, stringKey) + t.message, t)
          }
          // With the default one-second delay, each server gets about one request per second until
          // the lifetime ends; an interrupt during the sleep lands in the InterruptedException
          // handler.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (interrupted: InterruptedException) {
        // Interruption ends the thread quietly at trace level, unlike other failures.
        if (logger.isTraceEnabled) logger.trace(threadName + decodeString(-201192450 - 8156, 201192450 + 35445, stringKey))
      }
      catch (t: Throwable) {
        // Any other failure, including DNS errors from either lookup, is logged as an error and
        // leaves the future incomplete.
        logger.error(threadName + decodeString(-201192450 - 8153, 201192450 + 27237, stringKey) + t.message, t)
      }

    }

    // On termination, waits for the pinger; the loop sees the dead lifetime at its next check,
    // roughly one ping delay later at most.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(thread)
    }

    return result
  }

  /**
   * Every response from the server's address that carries a mapped address is passed to the
   * handler, not just the first one.
   */
  private fun addStunPacketsHandler(lifetime: Lifetime, socketWrapper: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl, handler: (InetSocketAddress) -> Unit) {
    // Captured by the callback, so the first mapped address is logged at info and later ones only
    // at trace.
    var loggedMappedAddress = false


    // The server's host is resolved here separately from the ping thread, and only packets from
    // that exact address and port reach the callback.
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)) { packetBytes ->
      val stringKey = 57098926359124L.toInt()

      val header = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingResponse)

      try {
        header.parseAttributes(packetBytes)
      }
      catch (t: Throwable) {
        // A packet that fails to parse is logged and dropped, while the subscription stays active.
        logger.warn(decodeString(-1631166150 - -40331, -1631166150 - -33552, stringKey) + stunTurnUrl.protocol.name + decodeString(-1631166150 - -40330, -1631166150 - -32377, stringKey) + stunTurnUrl.host + decodeString(-1631166150 - -40339, 1631166150 - 21047, stringKey) + t.message, t)
        return@adviseOnSpecificAddressPackets
      }

      val ma = header.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress)
      // Responses without a MappedAddress attribute are ignored silently.
      val mappedAddress = ma as? MappedAddress ?: return@adviseOnSpecificAddressPackets

      // The host and port the server saw the request come from; behind NAT, this is the translated
      // public endpoint, not the socket's local address.
      val stunnedSocketAddress = InetSocketAddress(mappedAddress.address.inetAddress, mappedAddress.port)
      if (loggedMappedAddress) {
        if (logger.isTraceEnabled) logger.trace(decodeString(-1631166150 - -40332, 1631166150 - 40180, stringKey) + stunTurnUrl.protocol.name + decodeString(-1631166150 - -40383, 1631166150 - 39729, stringKey) + stunnedSocketAddress)
      }
      else {
        logger.info(decodeString(-1631166150 - -40382, -1631166150 - -25947, stringKey) + stunTurnUrl.protocol.name + decodeString(-1631166150 - -40385, -1631166150 - -19492, stringKey) + stunnedSocketAddress)
        loggedMappedAddress = true
      }


      // Called for each response; in maintainStunServerConnection this completes a future, so
      // calls after the first have no effect.
      handler(stunnedSocketAddress)
    }
  }

  /**
   * Queries all servers at once and returns the first mapped address. It returns null if none
   * answers within the timeout (four seconds by default) or if the combined future fails.
   */
  suspend fun getStunnedAddress(lifetime: Lifetime, servers: List<StunTurnUrl>, socket: IDatagramSocketWrapper, timeout: Duration = Duration.ofSeconds(4)): InetSocketAddress? {
    // The full long is passed to invokeResolvedLong, while decodeString receives its low 32 bits.
    val key = 45076106973435L

    val firstRespondedServerFuture = CompletableFuture<InetSocketAddress?>()

    // Used only to log the time each server took to answer.
    val getStunnedAddressStartTime = invokeResolvedLong(1239594033740090314L, key)

    // Owns every ping thread and packet subscription started below; the finally block terminates
    // it whether the call returns, times out or is cancelled.
    val nestedLifetime = lifetime.createNested()
    try {
      val futures = servers.map { stunServer ->
        if (logger.isDebugEnabled) logger.debug(decodeString(-425191080 - 11493, 425191080 + 21705, key.toInt()) + stunServer, null)
        // One thread per server, all sending from the same socket; three servers mean three
        // pingers running in parallel.
        val connectFuture = StunConnector.maintainStunServerConnection(nestedLifetime.lifetime, socket, stunServer)
        connectFuture.whenComplete { stunnedAddress, throwable ->
          val callbackKey = 58657136973673L
          if (logger.isTraceEnabled) logger.trace(decodeString(-768594480 - 16863, -768594480 - 12871, callbackKey.toInt()) + stunnedAddress)
          if (throwable != null) {
            logger.error(decodeString(-768594480 - 16862, 768594480 + 41182, callbackKey.toInt()) + stunServer, throwable)
            return@whenComplete
          }
          val currentTime = invokeResolvedLong(1630850151772687448L, callbackKey)
          logger.info(decodeString(-768594480 - 16861, 768594480 + 25921, callbackKey.toInt()) + stunnedAddress + decodeString(-768594480 - 16852, -768594480 - 14624, callbackKey.toInt()) + stunServer + decodeString(-768594480 - 16851, -768594480 - 32530, callbackKey.toInt()) + (currentTime - getStunnedAddressStartTime) + decodeString(-768594480 - 16850, 768594480 + 29632, callbackKey.toInt()))
          // Only the first complete takes effect. For example, if server A answers after 120 ms
          // and B after 300 ms, A's address is returned and B's is only logged.
          firstRespondedServerFuture.complete(stunnedAddress)
        }
      }

      // allOf fails only after every future finishes and at least one has failed, and then null is
      // used only if no server has answered yet. With an empty server list, allOf succeeds at once
      // and the wait runs until the timeout.
      CompletableFuture.allOf(*futures.toTypedArray()).whenComplete { _, throwable ->
        if (throwable != null) {
          firstRespondedServerFuture.complete(null)
        }
      }

      val stunnedAddress = try {
        withTimeout(timeout) { firstRespondedServerFuture.await() }
      }
      catch (e: TimeoutCancellationException) {
        logger.info(decodeString(-425191080 - 11496, 425191080 + 8938, key.toInt()) + Formats.formatDuration(timeout))
        null
      }

      // Reached after a timeout or the allOf failure path.
      if (stunnedAddress == null) {
        logger.info(decodeString(-425191080 - 11495, -425191080 - 19385, key.toInt()) + servers)
      }

      return stunnedAddress
    }
    finally {
      nestedLifetime.terminate()
    }
  }

  // Invokes a reflectively resolved static method that returns a long
  private fun invokeResolvedLong(methodId: Long, key: Long): Long {
    val invocationArguments = MethodResolver.invocationArguments()
    // Invoked with a null receiver, so the resolved method must be static and return a Long.
    val method = MethodResolver.resolveMethod(methodId, key)
    try {
      return method.invoke(null, *invocationArguments) as Long
    }
    catch (e: InvocationTargetException) {
      // Unwrapped so callers see the exception thrown by the target method itself.
      throw e.targetException
    }
  }

  // Builds the encoded string table from two blobs of length-prefixed, XOR-masked chunks
  private fun decodeStringTable(): Array<String?> {
    // The two blobs together must yield at most 36 chunks, because each chunk takes the next slot.
    val strings = arrayOfNulls<String>(36)
    var count = 0

    // Chunks follow each other directly, and each chunk after the first is preceded by one char
    // that holds its length; firstChunkLength gives the length of the first chunk.
    fun readBlob(blob: String, firstChunkLength: Int, mask: Int) {
      var chunkLength = firstChunkLength
      var position = -1
      while (true) {
        // Starting at -1 lets this increment reach 0 for the first chunk and skip the length char
        // for later ones.
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The per-char key cycles every seven positions and restarts at each chunk, so j=7 uses
          // blobKey(0) again.
          chars[j] = (chars[j].code xor (mask xor blobKey(j % 7))).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position >= blob.length) return
        // The position now points at the next length char, which the loop's increment steps over.
        chunkLength = blob[position].code
      }
    }

    readBlob("", 8, 54)
    readBlob("", 9, 121)
    return strings
  }

  /**
   * Callers pass j % 7, so only 0..6 occur and 6 takes the else branch.
   */
  private fun blobKey(index: Int): Int = when (index) {
    0 -> 15
    1 -> 108
    2 -> 110
    3 -> 96
    4 -> 77
    5 -> 113
    else -> 60
  }

  // Decodes and caches an entry of the encoded string table
  private fun decodeString(id: Int, seed: Int, key: Int): String {
    // Only the low 16 bits are kept, so the result must still fall in 0..35 to be a valid slot.
    val index = (id xor key xor 0xfffffc8d.toInt()) and 0xffff
    if (decodedStrings[index] == null) {
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first encoded char selects a table value that is subtracted from both
      // starting masks.
      val tableValue = stringTableByte(chars[0].code and 0xff)
      val mixed = seed xor key
      // Uses the low byte of seed xor key, wrapped into 0..255. For example, a low byte of 10 with
      // a table value of 17 gives -7, which becomes 249.
      var evenMask = (mixed and 0xff) - tableValue
      if (evenMask < 0) {
        evenMask += 256
      }
      // Same as the even mask, but uses the second byte of seed xor key.
      var oddMask = ((mixed and 0xffff) ushr 8) - tableValue
      if (oddMask < 0) {
        oddMask += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenMask).toChar()
          // Rotates the mask right by three within eight bits, so 1 becomes 32, then mixes in the
          // decoded char; each char therefore depends on all earlier chars of the same parity.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[j].code) and 0xff
        }
      }
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }

  /**
   * decodeString masks its argument to 0..255, so every argument reaches a listed key except 255,
   * which takes the else branch.
   */
  private fun stringTableByte(index: Int): Int = when (index) {
    0 -> 17; 1 -> 162; 2 -> 207; 3 -> 65; 4 -> 210; 5 -> 2; 6 -> 181; 7 -> 48
    8 -> 53; 9 -> 175; 10 -> 50; 11 -> 31; 12 -> 165; 13 -> 118; 14 -> 204; 15 -> 10
    16 -> 128; 17 -> 186; 18 -> 178; 19 -> 218; 20 -> 155; 21 -> 206; 22 -> 89; 23 -> 191
    24 -> 70; 25 -> 213; 26 -> 153; 27 -> 120; 28 -> 226; 29 -> 44; 30 -> 81; 31 -> 40
    32 -> 4; 33 -> 202; 34 -> 86; 35 -> 84; 36 -> 240; 37 -> 29; 38 -> 95; 39 -> 96
    40 -> 34; 41 -> 200; 42 -> 97; 43 -> 245; 44 -> 220; 45 -> 6; 46 -> 16; 47 -> 152
    48 -> 108; 49 -> 234; 50 -> 192; 51 -> 83; 52 -> 183; 53 -> 5; 54 -> 167; 55 -> 230
    56 -> 235; 57 -> 254; 58 -> 25; 59 -> 125; 60 -> 27; 61 -> 46; 62 -> 237; 63 -> 52
    64 -> 114; 65 -> 122; 66 -> 223; 67 -> 198; 68 -> 19; 69 -> 68; 70 -> 111; 71 -> 232
    72 -> 164; 73 -> 105; 74 -> 143; 75 -> 12; 76 -> 13; 77 -> 203; 78 -> 66; 79 -> 91
    80 -> 166; 81 -> 38; 82 -> 145; 83 -> 72; 84 -> 132; 85 -> 94; 86 -> 63; 87 -> 60
    88 -> 56; 89 -> 18; 90 -> 225; 91 -> 64; 92 -> 32; 93 -> 140; 94 -> 43; 95 -> 244
    96 -> 169; 97 -> 107; 98 -> 82; 99 -> 149; 100 -> 26; 101 -> 241; 102 -> 119; 103 -> 24
    104 -> 47; 105 -> 247; 106 -> 144; 107 -> 131; 108 -> 141; 109 -> 190; 110 -> 0; 111 -> 139
    112 -> 15; 113 -> 243; 114 -> 77; 115 -> 85; 116 -> 69; 117 -> 126; 118 -> 41; 119 -> 150
    120 -> 188; 121 -> 58; 122 -> 193; 123 -> 187; 124 -> 121; 125 -> 98; 126 -> 93; 127 -> 214
    128 -> 39; 129 -> 112; 130 -> 248; 131 -> 103; 132 -> 129; 133 -> 36; 134 -> 7; 135 -> 22
    136 -> 154; 137 -> 194; 138 -> 137; 139 -> 80; 140 -> 161; 141 -> 195; 142 -> 75; 143 -> 242
    144 -> 250; 145 -> 9; 146 -> 74; 147 -> 67; 148 -> 104; 149 -> 216; 150 -> 127; 151 -> 116
    152 -> 184; 153 -> 208; 154 -> 205; 155 -> 211; 156 -> 156; 157 -> 71; 158 -> 78; 159 -> 176
    160 -> 101; 161 -> 51; 162 -> 3; 163 -> 233; 164 -> 33; 165 -> 177; 166 -> 180; 167 -> 201
    168 -> 57; 169 -> 142; 170 -> 189; 171 -> 148; 172 -> 14; 173 -> 28; 174 -> 124; 175 -> 123
    176 -> 238; 177 -> 160; 178 -> 199; 179 -> 106; 180 -> 37; 181 -> 130; 182 -> 21; 183 -> 219
    184 -> 133; 185 -> 59; 186 -> 87; 187 -> 228; 188 -> 35; 189 -> 229; 190 -> 73; 191 -> 221
    192 -> 54; 193 -> 215; 194 -> 55; 195 -> 92; 196 -> 171; 197 -> 135; 198 -> 157; 199 -> 49
    200 -> 42; 201 -> 117; 202 -> 147; 203 -> 134; 204 -> 138; 205 -> 170; 206 -> 99; 207 -> 61
    208 -> 231; 209 -> 209; 210 -> 1; 211 -> 110; 212 -> 168; 213 -> 8; 214 -> 146; 215 -> 159
    216 -> 109; 217 -> 236; 218 -> 246; 219 -> 239; 220 -> 217; 221 -> 158; 222 -> 30; 223 -> 90
    224 -> 227; 225 -> 179; 226 -> 251; 227 -> 23; 228 -> 253; 229 -> 222; 230 -> 252; 231 -> 182
    232 -> 62; 233 -> 151; 234 -> 224; 235 -> 102; 236 -> 76; 237 -> 100; 238 -> 113; 239 -> 249
    240 -> 255; 241 -> 115; 242 -> 79; 243 -> 11; 244 -> 196; 245 -> 163; 246 -> 172; 247 -> 88
    248 -> 174; 249 -> 20; 250 -> 136; 251 -> 212; 252 -> 173; 253 -> 185; 254 -> 45
    else -> 197
  }
}
