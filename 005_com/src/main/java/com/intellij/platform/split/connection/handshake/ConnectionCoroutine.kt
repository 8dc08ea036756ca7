/*
 * Runs one connection attempt as a suspend function. It waits on the endpoint for a transport
 * inside a lifetime nested under the parent lifetime. If a transport arrives, it is tagged with
 * the attempt number, bound to the transport manager and checked for readiness before it is
 * offered to the shared connectFuture. Each path that yields no usable transport calls
 * TransportManager.onCreatorCompleted with the shared attempt counter and connection key. Log
 * texts live XOR-encoded in the companion object and are decoded lazily by decrypt, then cached
 * per slot.
 */
package com.intellij.platform.split.connection.handshake

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

internal class ConnectionCoroutine(
  private val parentLifetime: LifetimeDefinition,
  private val endpoint: Endpoint,
  private val logPrefix: String,
  private val attempt: Int,
  private val transportManager: TransportManager,
  private val connectFuture: CompletableFuture<Transport>,
  private val attemptCounter: AtomicInteger,
  private val connectionKey: String,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // Converting to Int keeps only the low 32 bits of the long constant, and that int is the key
    // passed to every decrypt call here.
    val stringKey = STRING_KEY.toInt()
    LOG.debug { logPrefix + decrypt(-1195620540 - 20979, -1195620540 - 19201, stringKey) }
    // The nested lifetime ties the wait to the parent lifetime and is handed to onCreatorCompleted
    // on each unsuccessful exit.
    val nestedLifetime = parentLifetime.createNested()

    // true only when the endpoint gave no transport; that exit logs its own message
    val transportMissing = try {
      try {
        LOG.debug { logPrefix + decrypt(-1195620540 - 20980, -1195620540 - 26773, stringKey) + endpoint.name }

        val transport = endpoint.awaitTransport(nestedLifetime)

        LOG.info(logPrefix + decrypt(-1195620540 - 20977, -1195620540 - 31446, stringKey) + transport?.name)

        if (transport == null) {
          LOG.debug { logPrefix + decrypt(-1195620540 - 20978, -1195620540 - 38094, stringKey) }
          TransportManager.onCreatorCompleted(
            attemptCounter, transportManager, connectFuture, connectionKey, attempt, logPrefix, endpoint, nestedLifetime,
          )
          true
        }
        else {
          with(transport) {
            // Inside with, a bare attempt would resolve to the transport's own property, so the
            // qualified this is needed to read this attempt's number.
            attempt = this@ConnectionCoroutine.attempt
          }
          TransportManager.bindTransport(transportManager, logPrefix, transport)

          // When the check fails, the attempt is reported as completed and the future is left
          // untouched for another attempt to complete.
          val transportStillValid = TransportManager.checkTransportReady(transportManager, logPrefix, transport)
          if (!transportStillValid) {
            LOG.info(logPrefix + decrypt(-1195620540 - 20976, -1195620540 - 29482, stringKey) + transport.name +
                     decrypt(-1195620540 - 20973, 1195620540 + 31013, stringKey))
            TransportManager.onCreatorCompleted(
              attemptCounter, transportManager, connectFuture, connectionKey, attempt, logPrefix, endpoint, nestedLifetime,
            )
          }
          else {
            LOG.info(logPrefix + decrypt(-1195620540 - 20971, -1195620540 - 40980, stringKey) + transport.name +
                     decrypt(-1195620540 - 20972, 1195620540 + 31900, stringKey))

            // At this point we have a fully functional transport, let's finish and complete the promise
            val completed = connectFuture.complete(transport)
            LOG.debug {
              logPrefix + decrypt(-1195620540 - 20969, 1195620540 + 38515, stringKey) + transport.name +
              decrypt(-1195620540 - 20970, 1195620540 + 26996, stringKey) + completed
            }

            // CompletableFuture.complete returns false when the future was already completed, for
            // example by another attempt. The losing transport's handle is then stopped before the
            // attempt is reported as completed.
            if (!completed) {
              LOG.warn(logPrefix + decrypt(-1195620540 - 20967, 1195620540 + 43555, stringKey) + transport.name +
                       decrypt(-1195620540 - 20968, 1195620540 + 50098, stringKey))
              transport.transportHandle().stop()
              TransportManager.onCreatorCompleted(
                attemptCounter, transportManager, connectFuture, connectionKey, attempt, logPrefix, endpoint, nestedLifetime,
              )
            }
            else {
              LOG.info(logPrefix + decrypt(-1195620540 - 20965, -1195620540 - 26701, stringKey) + transport.name)
            }
          }
          // False covers every path where a transport arrived, including the failed ones, so the
          // final log takes the second branch.
          false
        }
      }
      catch (e: Throwable) {
        // Any Throwable from the wait or the steps above ends here: it is logged, the attempt is
        // reported as completed, and the function returns normally.
        LOG.debug(logPrefix + decrypt(-1195620540 - 20966, 1195620540 + 41030, stringKey) + endpoint.name +
                  decrypt(-1195620540 - 20995, -1195620540 - 29505, stringKey) + e.message, e)
        TransportManager.onCreatorCompleted(
          attemptCounter, transportManager, connectFuture, connectionKey, attempt, logPrefix, endpoint, nestedLifetime,
        )
        false
      }
    }
    catch (e: Throwable) {
      // Only throwables that escape the inner catch, such as one raised by its own logging or by
      // onCreatorCompleted, reach this catch; they are logged and rethrown.
      LOG.debug { logPrefix + decrypt(-1195620540 - 20974, 1195620540 + 47071, stringKey) }
      throw e
    }

    if (transportMissing) {
      LOG.debug { logPrefix + decrypt(-1195620540 - 20975, -1195620540 - 32992, stringKey) }
    }
    else {
      LOG.debug { logPrefix + decrypt(-1195620540 - 20974, 1195620540 + 47071, stringKey) }
    }
  }

  private companion object {
    private const val STRING_KEY = 125096413116606L

    /**
     * The seven masks are cycled by character index while the string table is built.
     */
    private val KEY_MASKS = intArrayOf(37, 45, 55, 120, 78, 35, 92)

    /**
     * This table has 256 entries, so any byte value selects a shift.
     */
    private val SHIFTS = intArrayOf(
      93, 79, 52, 71, 87, 140, 10, 207, 216, 9,
      114, 224, 139, 125, 115, 42, 227, 223, 2, 48,
      141, 104, 83, 213, 33, 236, 150, 24, 13, 84,
      70, 159, 199, 247, 238, 179, 118, 102, 191, 99,
      157, 234, 8, 183, 182, 244, 30, 61, 92, 201,
      203, 109, 205, 252, 196, 200, 175, 112, 166, 173,
      86, 119, 26, 133, 18, 251, 96, 17, 97, 211,
      90, 44, 131, 186, 5, 180, 185, 178, 220, 22,
      151, 161, 59, 57, 143, 222, 144, 117, 149, 66,
      50, 214, 132, 228, 148, 209, 51, 45, 28, 39,
      94, 204, 137, 229, 136, 154, 193, 212, 152, 80,
      164, 89, 69, 72, 219, 254, 163, 172, 153, 156,
      63, 165, 250, 233, 194, 215, 67, 170, 239, 91,
      135, 231, 174, 113, 58, 65, 4, 27, 235, 187,
      76, 189, 73, 101, 237, 243, 12, 162, 7, 217,
      253, 53, 138, 56, 98, 108, 0, 167, 130, 111,
      14, 88, 15, 3, 41, 120, 142, 168, 74, 106,
      105, 225, 210, 197, 177, 55, 122, 95, 81, 60,
      38, 195, 206, 19, 35, 181, 6, 37, 155, 68,
      124, 245, 230, 249, 103, 32, 134, 160, 221, 176,
      208, 11, 1, 192, 158, 23, 147, 202, 129, 75,
      100, 240, 34, 121, 46, 190, 62, 47, 31, 169,
      85, 78, 49, 242, 246, 40, 16, 110, 77, 184,
      21, 218, 36, 255, 146, 107, 29, 127, 20, 248,
      232, 25, 128, 171, 123, 116, 198, 145, 43, 82,
      188, 54, 126, 64, 241, 226,
    )

    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Splits the two length-prefixed blobs into the encoded string table
    init {
      // The table has 18 slots, and decrypt addresses them by the slot it derives from its
      // arguments.
      val strings = arrayOfNulls<String>(18)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var segmentLength = 21
      var position = -1
      var xorKey = 33
      var lastBlob = false
      while (true) {
        // Position starts at -1, so the first segment begins at 0. Later, the increment skips the
        // character that gave the segment its length.
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with the blob's key combined with a mask chosen by index
          // modulo 7.
          chars[index] = (chars[index].code xor (xorKey xor KEY_MASKS[index % 7])).toChar()
          index++
        }
        while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < blobLength) {
          // The character right after a segment gives the next segment's length.
          segmentLength = blob[position].code
          continue
        }
        // Once the first blob is used up, the loop switches to the second blob, with first length
        // 25 and key 5, and stops after that blob.
        if (lastBlob) break
        blob = ""
        blobLength = blob.length
        segmentLength = 25
        position = -1
        xorKey = 5
        lastBlob = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(18)
    }

    // Decodes an entry of the string table once and caches it
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of id XOR key XOR 0xffffcdef, so callers must pass arguments
      // that land within the 18 entries.
      val slot = (id xor key xor 0xffffcdef.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded character selects the shift.
        val shift = SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor key
        // The low byte of seed XOR key, minus the shift, is wrapped into 0..255. For example, a
        // byte of 10 and a shift of 93 give -83, which becomes 173.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key uses the second byte of the same mixed value in the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (index in chars.indices) {
          val c = chars[index]
          if (index % 2 == 0) {
            chars[index] = (c.code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and XORed with the decoded character, so
            // each key depends on the text before it.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (c.code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Caching means each slot is decoded at most once per cache fill, and later calls return
        // the stored string.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
