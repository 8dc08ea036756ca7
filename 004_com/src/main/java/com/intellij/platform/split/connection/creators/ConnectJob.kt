/*
 * Runs one connection attempt for an address through the given connector, then either completes
 * the shared future with the resulting transport or reports the attempt as finished. run creates a
 * nested lifetime, connects, registers and checks the transport, and then tries to complete
 * connectFuture. Every failure path, including a thrown exception, calls
 * TransportCreatorRegistry.onCreatorFinished with the same arguments. Log texts come from a string
 * table that the init block fills once and that decodeString unmasks on first use and caches by
 * index.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.creators.TransportLoggerHolder.logger as LOG
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

internal object ConnectJob {
  private const val STRING_SEED = 300492754

  // Per-character masks used when unpacking the packed string blobs.
  private val CHUNK_MASKS = intArrayOf(14, 30, 58, 125, 85, 106, 81)

  // Start values for the per-string key stream, selected by the first character of an entry.
  private val SEED_TABLE = intArrayOf(
    148, 4, 72, 183, 23, 64, 26, 137, 179, 163, 100, 139, 69, 49, 198, 255,
    167, 228, 59, 223, 112, 188, 111, 185, 237, 226, 129, 120, 208, 157, 209, 140,
    77, 44, 235, 24, 43, 16, 211, 97, 236, 28, 138, 116, 37, 12, 144, 60,
    32, 243, 92, 134, 36, 203, 104, 86, 232, 192, 19, 0, 131, 207, 238, 247,
    254, 102, 252, 10, 161, 239, 227, 108, 225, 42, 101, 41, 95, 20, 29, 81,
    251, 204, 169, 52, 90, 93, 196, 118, 230, 212, 168, 133, 99, 217, 79, 2,
    113, 130, 88, 18, 5, 229, 73, 142, 7, 172, 166, 155, 48, 164, 25, 141,
    191, 127, 82, 135, 62, 6, 201, 151, 56, 240, 190, 84, 87, 1, 39, 21,
    218, 156, 186, 214, 121, 13, 31, 89, 45, 150, 245, 233, 126, 215, 14, 181,
    153, 51, 70, 249, 67, 171, 174, 94, 57, 123, 96, 55, 241, 105, 27, 65,
    54, 3, 35, 253, 15, 75, 83, 177, 231, 98, 216, 213, 63, 22, 85, 46,
    193, 248, 66, 107, 222, 175, 187, 158, 128, 250, 206, 132, 244, 125, 195, 11,
    34, 159, 76, 184, 106, 170, 91, 71, 30, 9, 147, 180, 149, 221, 165, 194,
    38, 33, 110, 80, 53, 202, 145, 242, 50, 189, 124, 68, 78, 220, 47, 152,
    17, 162, 224, 199, 143, 234, 114, 178, 173, 103, 61, 122, 40, 197, 115, 182,
    58, 119, 160, 200, 246, 219, 205, 154, 109, 74, 210, 146, 136, 176, 8, 117,
  )

  /**
   * Both arrays share one index space of 18 slots: encodedStrings is filled in init, and
   * decodedStrings holds each entry after its first decode.
   */
  private val encodedStrings = arrayOfNulls<String>(18)
  private val decodedStrings = arrayOfNulls<String>(18)

  init {
    val next = unpackStrings("", 21, 86, 0)
    // The second call starts writing at the index the first call returned, so the two blobs fill
    // consecutive slots without overwriting each other.
    unpackStrings("", 25, 74, next)
  }

  suspend internal fun run(
    parentLifetime: LifetimeDefinition,
    endpoint: TransportConnector,
    address: String,
    retryLimit: Int,
    creatorRegistry: TransportCreatorRegistry,
    connectFuture: CompletableFuture<TransportInfo>,
    attemptCounter: AtomicInteger,
    clientName: String,
  ) {
    if (LOG.isDebugEnabled) {
      LOG.debug(address + decodeString(300495925, -300492688, STRING_SEED), null)
    }

    // The nested lifetime ends with parentLifetime. It is passed both to connect and to
    // onCreatorFinished, so everything this attempt creates is tied to it.
    val lifetime = parentLifetime.createNested()
    // The path without a transport ends with its own message instead of the common one.
    var transportMissing = false

    try {
      if (LOG.isDebugEnabled) {
        LOG.debug(address + decodeString(300495924, 300490147, STRING_SEED) + endpoint.name, null)
      }
      val transport = endpoint.connect(lifetime)
      LOG.info(address + decodeString(300495927, 300496185, STRING_SEED) + transport?.name)

      // A null transport means the connector produced nothing. The attempt is reported finished,
      // and the flag makes the finally block log its alternate message.
      if (transport == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(address + decodeString(300495926, -300512755, STRING_SEED), null)
        }
        TransportCreatorRegistry.onCreatorFinished(attemptCounter, creatorRegistry, connectFuture, clientName, retryLimit, address, endpoint, lifetime)
        transportMissing = true
        return
      }

      transport.updateAttempt(retryLimit)

      // The transport is registered before checkTransportReady runs, and only a true result from
      // that check lets the code go on to complete the future.
      creatorRegistry.registerTransport(address, transport)
      val verified = creatorRegistry.checkTransportReady(address, transport)

      if (!verified) {
        LOG.info(address + decodeString(300495920, -300492097, STRING_SEED) + transport.name + decodeString(300495923, -300502914, STRING_SEED))
        TransportCreatorRegistry.onCreatorFinished(attemptCounter, creatorRegistry, connectFuture, clientName, retryLimit, address, endpoint, lifetime)
        return
      }

      LOG.info(address + decodeString(300495933, -300498612, STRING_SEED) + transport.name + decodeString(300495932, -300492656, STRING_SEED))
      // CompletableFuture.complete returns false when the future is already done, for example
      // completed by another caller. In that case this transport is closed and the attempt is
      // reported finished, so the transport is not left open.
      val completed = connectFuture.complete(transport)
      if (LOG.isDebugEnabled()) {
        LOG.debug(address + decodeString(300495935, 300502695, STRING_SEED) + transport.name + decodeString(300495934, 300497410, STRING_SEED) + completed, null)
      }
      if (!completed) {
        LOG.warn(address + decodeString(300495929, -300499678, STRING_SEED) + transport.name + decodeString(300495928, 300510616, STRING_SEED))
        transport.transport().close()
        TransportCreatorRegistry.onCreatorFinished(attemptCounter, creatorRegistry, connectFuture, clientName, retryLimit, address, endpoint, lifetime)
      }
      else {
        LOG.info(address + decodeString(300495931, 300510865, STRING_SEED) + transport.name)
      }
    }
    catch (e: Throwable) {
      LOG.debug(address + decodeString(300495930, -300503312, STRING_SEED) + endpoint.name + decodeString(300495909, 300487480, STRING_SEED) + e.message, e)
      TransportCreatorRegistry.onCreatorFinished(attemptCounter, creatorRegistry, connectFuture, clientName, retryLimit, address, endpoint, lifetime)
    }
    finally {
      if (transportMissing) {
        if (LOG.isDebugEnabled) {
          LOG.debug(address + decodeString(300495921, 300501686, STRING_SEED), null)
        }
      }
      else if (LOG.isDebugEnabled) {
        LOG.debug(address + decodeString(300495922, 300490131, STRING_SEED), null)
      }
    }
  }

  // Splits a packed blob into length-prefixed chunks and unmasks each chunk into the string table.
  private fun unpackStrings(blob: String, firstLength: Int, key: Int, start: Int): Int {
    // The first chunk uses firstLength. Each later chunk's length is read from the single
    // character right after the previous chunk. The return value is the next free slot, for use by
    // a following call.
    var index = start
    var length = firstLength
    var pos = 0
    while (true) {
      val chars = blob.substring(pos, pos + length).toCharArray()
      var j = 0
      do {
        // Each character is XORed with key and with a mask that cycles through the seven
        // CHUNK_MASKS by position, so position 7 reuses the mask of position 0.
        chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
        j++
      } while (j < chars.size)
      encodedStrings[index++] = String(chars).intern()
      pos += length
      if (pos >= blob.length) {
        return index
      }
      length = blob[pos].code
      pos++
    }
  }

  // Decodes one table entry on first use and caches the result.
  private fun decodeString(id: Int, salt: Int, seed: Int): String {
    // Maps id to a table slot using the shared seed. The result must fall in 0..17, or the array
    // access throws.
    val index = (id xor seed xor 0x13e7) and 0xffff
    decodedStrings[index]?.let { return it }

    val chars = encodedStrings[index]!!.toCharArray()
    // The first stored character selects the start key, which both parity keys then subtract.
    val startKey = SEED_TABLE[chars[0].code and 0xff]
    val mixed = salt xor seed
    var evenKey = (mixed and 0xff) - startKey
    // Keeps each key in 0..255. For example, a low byte of 10 with startKey 20 gives -10 + 256 =
    // 246.
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - startKey
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions use separate keys. After each character, its key is rotated right by
    // three bits within one byte and XORed with the character just produced, so each output
    // depends on the earlier outputs of the same parity.
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    val decoded = String(chars).intern()
    decodedStrings[index] = decoded
    return decoded
  }
}
