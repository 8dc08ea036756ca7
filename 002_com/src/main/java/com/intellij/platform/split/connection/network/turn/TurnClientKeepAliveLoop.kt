/*
 * Keeps a TURN allocation and its channel bindings alive by polling on a fixed delay for as long
 * as the given lifetime is alive. Each round reads the client's current allocation and skips the
 * round if there is none or it is dead. Otherwise it refreshes the allocation when that is due,
 * then rebinds every channel whose binding is due. Errors inside a round are logged and the loop
 * goes on. Log text comes from a string table in the companion object, unpacked once at class init
 * and decoded lazily per entry.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.network.turn.TurnClient.Companion.logger
import com.intellij.platform.split.connection.network.turn.data.AllocationInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration

/**
 * Loop for refreshing TURN allocation and channel bindings
 */
internal class TurnClientKeepAliveLoop(
  private val client: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Duration,
) {

  /**
   * Every Throwable is caught, including cancellation, so this returns normally to the caller on
   * each exit path.
   */
  suspend fun run(scope: CoroutineScope) {
    val key = 21732184154097L.toInt()
    try {
      // Set before the first delay, so the flag already reads true during the first wait.
      client.isKeepAliveThreadRunning.set(true)
      logger.info(decrypt(-350350110 - 16932, -350350110 - 18459, key))
      // Liveness is checked only at the top of a round, so an ending lifetime is seen after the
      // current delay and refresh work finish.
      while (lifetime.isAlive) {
        delay(refreshDelay)
        logger.debug { decrypt(-350350110 - 16931, 350350110 + 15780, key) }
        // Read fresh each round because the client may replace or clear its allocation between
        // rounds.
        var allocationInfo: AllocationInfo? = client.activeAllocationOrNull
        logger.debug { decrypt(-350350110 - 16934, -350350110 - 14850, key) + allocationInfo?.relayedAddress }
        // Missing or dead allocations skip the round rather than end the loop, so a later
        // allocation is still kept alive.
        if (allocationInfo == null) {
          logger.info(decrypt(-350350110 - 16933, -350350110 - 8323, key))
          continue
        }
        if (allocationInfo.lifetime.isNotAlive) {
          logger.info(decrypt(-350350110 - 16936, 350350110 + 9821, key))
          continue
        }

        // a failed refresh is logged and retried on the next round
        try {
          // The allocation decides whether a refresh is due; refreshDelay only sets how often that
          // is checked.
          if (allocationInfo.isRefreshRequired) {
            client.refreshAllocation()
          }

          logger.debug { decrypt(-350350110 - 16935, 350350110 + 32412, key) }
          // A bind that throws stops the remaining channels for this round; they are retried on
          // the next round.
          for (channelInfo in client.socket.peersByChannel.values) {
            if (channelInfo.isRefreshRequired) {
              client.channelBind(channelInfo.channelNumber, TransportAddress(channelInfo.peerAddress, Transport.UDP))
            }
          }
        } catch (e: TurnError) {
          // Caught before Throwable so TURN protocol failures get their own message.
          logger.error(decrypt(-350350110 - 16937, -350350110 - 27861, key) + e.message, e)
        } catch (e: Throwable) {
          logger.error(decrypt(-350350110 - 16940, -350350110 - 29480, key) + e.message, e)
        }
      }
      // Reached only when the lifetime is no longer alive.
      logger.info(decrypt(-350350110 - 16939, 350350110 + 26228, key))
    } catch (e: InterruptedException) {
      logger.info(decrypt(-350350110 - 16942, 350350110 + 23216, key))
    } catch (e: CancellationException) {
      logger.info(decrypt(-350350110 - 16941, -350350110 - 18102, key))
    } catch (e: Throwable) {
      logger.error(decrypt(-350350110 - 16944, 350350110 + 8875, key) + e.message, e)
    }
  }

  private companion object {
    // per-position mask applied when unpacking the string table
    private val UNPACK_MASK = intArrayOf(65, 33, 101, 48, 66, 94, 69)

    // key offset chosen by the first character of an entry
    private val KEY_OFFSETS = intArrayOf(
      166, 205, 242, 12, 32, 206, 35, 190, 74, 25, 145, 208, 84, 245, 42, 26,
      61, 192, 178, 255, 217, 241, 67, 95, 189, 197, 143, 46, 215, 225, 113, 161,
      199, 77, 120, 15, 200, 129, 226, 125, 149, 6, 131, 94, 8, 73, 188, 115,
      237, 162, 160, 105, 148, 44, 20, 181, 27, 167, 68, 216, 70, 108, 236, 31,
      55, 86, 144, 114, 179, 0, 235, 118, 80, 254, 222, 110, 1, 164, 194, 62,
      14, 240, 41, 153, 253, 155, 172, 223, 71, 180, 158, 98, 88, 221, 174, 59,
      210, 150, 48, 175, 3, 165, 51, 24, 40, 38, 173, 104, 195, 22, 234, 134,
      10, 177, 85, 87, 65, 186, 184, 102, 122, 81, 5, 147, 212, 154, 99, 252,
      126, 191, 136, 64, 214, 30, 183, 45, 185, 89, 11, 101, 135, 17, 246, 58,
      152, 117, 21, 132, 13, 213, 60, 29, 47, 43, 76, 209, 75, 66, 238, 107,
      137, 63, 139, 163, 52, 119, 204, 156, 227, 218, 33, 23, 53, 4, 233, 138,
      91, 128, 198, 112, 176, 168, 97, 106, 207, 146, 187, 123, 49, 82, 16, 2,
      169, 202, 56, 39, 54, 219, 244, 96, 224, 170, 232, 109, 133, 193, 201, 103,
      7, 231, 249, 248, 159, 79, 57, 203, 229, 220, 100, 196, 111, 90, 18, 83,
      9, 141, 171, 157, 19, 72, 250, 69, 243, 127, 140, 124, 34, 121, 230, 251,
      211, 247, 142, 239, 93, 151, 116, 36, 28, 228, 78, 92, 130, 50, 37, 182,
    )

    /**
     * Both tables have 14 slots: the first holds unpacked entries and the second caches decoded
     * strings by the same slot.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls(14)
    private val decryptedStrings: Array<String?> = arrayOfNulls(14)

    init {
      // two packed blobs of length-prefixed entries
      val count = unpack("", '8'.code, 91, 0)
      // The count returned by the first blob is the start slot for the second, so entries are
      // appended after it.
      unpack("", '='.code, 114, count)
    }

    /**
     * The first entry's length is given by firstLength, and each later entry is preceded by one
     * char holding its length. Each char is XORed with key XOR a mask chosen by position mod 7.
     * The method returns the next free slot.
     */
    private fun unpack(data: String, firstLength: Int, key: Int, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      if (data.isEmpty()) return count // string table not shipped: entries stay empty
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        var i = 0
        do {
          chars[i] = (chars[i].code xor (key xor UNPACK_MASK[i % 7])).toChar()
          i++
        } while (i < chars.size)
        encryptedStrings[count++] = String(chars).intern()
        offset += length
        if (offset >= data.length) return count
        length = data[offset].code
        offset++
      }
    }

    fun decrypt(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits form the slot, and getOrNull turns an out-of-range slot into the
      // empty result.
      val slot = (index xor key xor 0xd4f) and 0xffff
      if (encryptedStrings.getOrNull(slot) == null) return "" // string table not shipped: empty strings
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The entry's first encoded char picks the offset, so entries with different first chars
      // start from different keys.
      val offset = KEY_OFFSETS[chars[0].code and 0xff]
      val mixed = seed xor key
      // The result is wrapped into 0..255. For example, a low byte of 10 with offset 40 gives -30,
      // which becomes 226.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate rolling keys. After each char, its key is rotated
      // right by 3 within 8 bits and XORed with the decoded char, so each char depends on all
      // earlier chars of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is cached, so repeated log calls decode each entry only once.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }

}
