/*
 * Runs one connection attempt against a single endpoint and, if it yields a usable transport,
 * completes the given future with it. run connects under a lifetime nested in the parent, stamps
 * the attempt index on the transport, registers it and asks the registry whether it is ready.
 * Every outcome other than winning the future, including a thrown error, ends in
 * TransportCreatorRegistry.onCreatorFinished with the counter, future, session key and attempt
 * lifetime. Log texts are stored encoded in the companion and decoded on first use through a
 * per-slot cache.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.creators.TransportLoggerHolder.logger as LOG
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds what one attempt needs; tag prefixes each log line written by this attempt.
 */
internal class ConnectCoroutine(
  private val parentLifetime: LifetimeDefinition,
  private val endpoint: TransportConnector,
  private val tag: String,
  private val attemptIndex: Int,
  private val registry: TransportCreatorRegistry,
  private val future: CompletableFuture<TransportInfo>,
  private val counter: AtomicInteger,
  private val sessionKey: String,
) {
  suspend fun run() {
    if (LOG.isDebugEnabled) LOG.debug(tag + decodeString(314568000 + 37273, -314568000 - 32833, STRING_KEY.toInt()), null)
    // The nested lifetime is bounded by the parent, so ending the parent also bounds connect; it
    // is handed to onCreatorFinished on each exit that does not win the future.
    val attemptLifetime = parentLifetime.createNested()
    // the exit for a missing transport logs its own leave message instead of the common one
    var transportMissing = false
    try {
      if (LOG.isDebugEnabled) LOG.debug(tag + decodeString(314568000 + 37272, -314568000 - 30958, STRING_KEY.toInt()) + endpoint.name, null)
      // connect may return null when the endpoint yields no transport; any exception it throws
      // goes to the catch below.
      val transport = endpoint.connect(attemptLifetime)
      
      LOG.info(tag + decodeString(314568000 + 37275, -314568000 - 35576, STRING_KEY.toInt()) + transport?.name)
      if (transport == null) {
        if (LOG.isDebugEnabled) LOG.debug(tag + decodeString(314568000 + 37274, -314568000 - 20040, STRING_KEY.toInt()), null)
        TransportCreatorRegistry.onCreatorFinished(
          counter,
          registry,
          future,
          sessionKey,
          attemptIndex,
          tag,
          endpoint,
          attemptLifetime
        )
        // Set only after onCreatorFinished returns, so the finally block picks the
        // missing-transport message only on this path.
        transportMissing = true
        return
      }

      // The attempt index is stamped on the transport before the registry first sees it.
      transport.updateAttempt(attemptIndex)
      registry.registerTransport(tag, transport)

      // false means the registry did not choose this transport; the attempt then finishes without
      // touching the future.
      val selected = registry.checkTransportReady(tag, transport)
      if (!selected) {
        LOG.info(tag + decodeString(314568000 + 37276, -314568000 - 5648, STRING_KEY.toInt()) + transport.name +
                 decodeString(314568000 + 37279, -314568000 - 27046, STRING_KEY.toInt()))
        TransportCreatorRegistry.onCreatorFinished(
          counter,
          registry,
          future,
          sessionKey,
          attemptIndex,
          tag,
          endpoint,
          attemptLifetime
        )
        return
      }

      LOG.info(tag + decodeString(314568000 + 37265, 314568000 + 28932, STRING_KEY.toInt()) + transport.name +
               decodeString(314568000 + 37264, -314568000 - 11111, STRING_KEY.toInt()))
      // complete returns false when the future already holds a value or failure, that is, another
      // completion came first.
      val completedNow = future.complete(transport)
      if (LOG.isDebugEnabled) LOG.debug(tag + decodeString(314568000 + 37267, -314568000 - 30780, STRING_KEY.toInt()) + transport.name +
                                        decodeString(314568000 + 37266, -314568000 - 6915, STRING_KEY.toInt()) + completedNow, null)
      if (!completedNow) {
        LOG.warn(tag + decodeString(314568000 + 37269, 314568000 + 30587, STRING_KEY.toInt()) + transport.name +
                 decodeString(314568000 + 37268, 314568000 + 12870, STRING_KEY.toInt()))
        // The transport that lost the race is closed before the attempt is reported finished.
        transport.transport().close()
        TransportCreatorRegistry.onCreatorFinished(
          counter,
          registry,
          future,
          sessionKey,
          attemptIndex,
          tag,
          endpoint,
          attemptLifetime
        )
        return
      }

      // The success path skips onCreatorFinished, so the attempt lifetime is not passed on and
      // stays open with the transport.
      LOG.info(tag + decodeString(314568000 + 37271, -314568000 - 34266, STRING_KEY.toInt()) + transport.name)
    }
    catch (t: Throwable) {
      // Any Throwable from connect, registration or the readiness check lands here, is logged at
      // debug with its stack trace, and the attempt is reported finished.
      LOG.debug(tag + decodeString(314568000 + 37270, -314568000 - 19754, STRING_KEY.toInt()) + endpoint.name +
                decodeString(314568000 + 37257, -314568000 - 7645, STRING_KEY.toInt()) + t.message, t)
      TransportCreatorRegistry.onCreatorFinished(
        counter,
        registry,
        future,
        sessionKey,
        attemptIndex,
        tag,
        endpoint,
        attemptLifetime
      )
    }
    finally {
      // Runs on every exit, the early returns and the catch included, to log leaving.
      if (transportMissing) {
        if (LOG.isDebugEnabled) LOG.debug(tag + decodeString(314568000 + 37277, -314568000 - 17656, STRING_KEY.toInt()), null)
      }
      else if (LOG.isDebugEnabled) LOG.debug(tag + decodeString(314568000 + 37278, 314568000 + 11014, STRING_KEY.toInt()), null)
    }
  }

  private companion object {
    private const val STRING_KEY = 96078103821383L
    /**
     * Seven per-position keys, cycled by k % 7 while unpacking and each XORed with the block key.
     */
    private val CHAR_KEYS = intArrayOf(127, 95, 78, 17, 42, 90, 117)
    /**
     * 256 entries, indexed by the low byte of an entry's first char to give the shift taken off
     * both starting keys in decodeString.
     */
    private val SHIFT_TABLE = intArrayOf(
      221, 29, 50, 92, 168, 135, 44, 228, 113, 189,
      131, 173, 43, 15, 197, 136, 159, 45, 188, 164,
      27, 102, 175, 157, 242, 84, 108, 187, 67, 82,
      140, 218, 219, 10, 40, 167, 127, 109, 63, 144,
      250, 2, 37, 138, 141, 160, 171, 93, 231, 47,
      238, 153, 245, 154, 180, 184, 3, 31, 201, 162,
      117, 239, 186, 181, 70, 18, 235, 224, 192, 241,
      74, 1, 193, 152, 106, 60, 120, 233, 5, 212,
      209, 151, 128, 158, 230, 89, 52, 183, 28, 247,
      21, 9, 195, 59, 98, 7, 202, 236, 146, 114,
      216, 6, 156, 234, 35, 73, 124, 110, 147, 94,
      244, 204, 69, 79, 81, 229, 220, 237, 166, 23,
      134, 116, 25, 33, 101, 22, 225, 54, 12, 190,
      149, 200, 85, 249, 72, 111, 217, 77, 87, 142,
      133, 20, 41, 49, 174, 14, 38, 178, 210, 68,
      125, 24, 96, 32, 88, 107, 206, 123, 76, 112,
      163, 8, 13, 165, 39, 243, 198, 150, 53, 176,
      51, 16, 232, 205, 66, 65, 213, 215, 91, 58,
      129, 119, 177, 169, 126, 207, 255, 19, 148, 145,
      155, 199, 0, 161, 56, 194, 115, 46, 62, 179,
      185, 26, 254, 118, 30, 4, 121, 57, 95, 223,
      90, 75, 222, 191, 132, 86, 11, 48, 61, 203,
      99, 143, 211, 196, 227, 103, 253, 34, 214, 83,
      226, 130, 137, 251, 252, 139, 36, 240, 170, 182,
      248, 71, 64, 78, 172, 55, 97, 42, 80, 122,
      17, 208, 246, 100, 105, 104
    )

    // encrypted message table, each entry decoded lazily by decodeString
    private val encryptedStrings: Array<String?>
    /**
     * Cache parallel to encryptedStrings; a non-null slot is returned without decoding again.
     */
    private val decodedStrings: Array<String?>

    init {
      // 18 slots are filled across both blocks in order.
      val table = arrayOfNulls<String>(18)
      var count = 0
      // two packed blocks of length-prefixed entries, each with its own key
      for ((data, firstLength, blockKey) in listOf(Triple("", 21, 96), Triple("", 25, 27))) {
        // The first entry's length comes from the triple; each later entry is preceded by one char
        // whose code is its length, read at pos and then skipped.
        var length = firstLength
        var pos = 0
        while (true) {
          val chars = data.substring(pos, pos + length).toCharArray()
          var k = 0
          do {
            // For example, position 9 uses CHAR_KEYS[2].
            chars[k] = (chars[k].code xor (blockKey xor CHAR_KEYS[k % 7])).toChar()
            k++
          } while (k < chars.size)
          table[count++] = String(chars).intern()
          pos += length
          // Stops once the position reaches the block end, so the last entry has no length char
          // after it.
          if (pos >= data.length) break
          length = data[pos].code
          pos++
        }
      }
      encryptedStrings = table
      decodedStrings = arrayOfNulls(18)
    }

    /**
     * index and key choose the slot; seed and key set the two running keys.
     */
    fun decodeString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the mix select the slot, which must fall below 18.
      val slot = (index xor key xor 0xffffc29e.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // evenKey is the low byte of seed xor key minus the shift, oddKey the next byte minus the
      // shift, each wrapped into 0..255; a byte of 3 with shift 10 gives -7, then 249.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (k in chars.indices) {
        if (k % 2 == 0) {
          chars[k] = (chars[k].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and XORed with the decoded char, so each
          // even output depends on the earlier even chars; odd positions run their own chain.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
        }
        else {
          chars[k] = (chars[k].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Cached so later calls for this slot return the interned string without decoding.
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
