/*
 * Runs a suspending loop that, while its Lifetime is alive, wakes every refreshDelay and refreshes
 * the client's active TURN allocation and any bound channel that reports it needs a refresh. A
 * round with no allocation, or with one whose own lifetime has ended, is skipped without ending
 * the loop. Errors during a refresh are logged and the loop goes on, while interruption,
 * cancellation or other errors end run without being rethrown. Log text comes from a companion
 * that fills a 14-entry table when the class loads and decodes each entry on first use into a
 * cache.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.network.turn.TurnError
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration

/**
 * Job that keeps the allocation and channels alive by sending refresh requests
 * Works by periodically checking for lifetime of active allocation and channels,
 * and sending refresh requests as needed.
 */
internal class TurnClientKeepAliveLoop(
  private val client: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Duration
) {

  suspend fun run() {
    // toInt keeps only the low 32 bits of the Long; every decodeString call below mixes this same
    // seed into its slot and key.
    val seed = 61086072978298L.toInt()
    // The flag is raised before the first delay, so code that reads it on the client sees the loop
    // as running during the initial wait.
    client.isKeepAliveThreadRunning.set(true)
    TurnClient.logger.info(decodeString(1246868910 + 18362, -1246868910 - 13440, seed))

    try {
      // Lifetime is checked only here, so a round that has already passed its delay finishes its
      // checks even if the lifetime ends meanwhile.
      while (lifetime.isAlive) {
        // The delay is the loop's main suspension point, and a cancelled coroutine surfaces here
        // as the CancellationException caught at the outer level.
        delay(refreshDelay)

        if (TurnClient.logger.isDebugEnabled) TurnClient.logger.debug(decodeString(1246868910 + 18363, -1246868910 - -13738, seed), null)
        val allocationInfo = client.getActiveAllocationOrNull()
        if (TurnClient.logger.isDebugEnabled) TurnClient.logger.debug(decodeString(1246868910 + 18364, -1246868910 - 17086, seed) + allocationInfo?.relayedAddress, null)
        if (allocationInfo == null) {
          TurnClient.logger.info(decodeString(1246868910 + 18365, -1246868910 - -9505, seed))
          continue
        }
        if (allocationInfo.lifetime.isNotAlive) {
          TurnClient.logger.info(decodeString(1246868910 + 18366, 1246868910 - 8361, seed))
          continue
        }

        // Failures while refreshing are logged and the loop goes on
        try {
          // The allocation is refreshed only when it reports isRefreshRequired; otherwise the
          // round goes straight to the channels.
          if (allocationInfo.isRefreshRequired) {
            client.refreshAllocation()
          }
          if (TurnClient.logger.isDebugEnabled) TurnClient.logger.debug(decodeString(1246868910 + 18367, -1246868910 - 4694, seed), null)
          // The catch sits outside this loop, so an error on one channel skips the channels after
          // it until the next round.
          for (channelInfo in client.socket.peersByChannel.values) {
            if (channelInfo.isRefreshRequired) {
              // The channel is rebound with its existing number to the same peer address over UDP.
              client.channelBind(channelInfo.channelNumber, TransportAddress(channelInfo.peerAddress, Transport.UDP))
            }
          }
        } catch (e: TurnError) {
          // TurnError is caught before Throwable so that protocol failures get their own message.
          TurnClient.logger.error(decodeString(1246868910 + 18369, -1246868910 - 14768, seed) + e.message, e)
        } catch (e: Throwable) {
          TurnClient.logger.error(decodeString(1246868910 + 18354, 1246868910 - 257, seed) + e.message, e)
        }
      }
      // This is reached only when the lifetime ends normally.
      TurnClient.logger.info(decodeString(1246868910 + 18355, 1246868910 + 7399, seed))
    } catch (e: InterruptedException) {
      TurnClient.logger.info(decodeString(1246868910 + 18356, 1246868910 - 6123, seed))
    } catch (e: CancellationException) {
      TurnClient.logger.info(decodeString(1246868910 + 18357, -1246868910 - -8874, seed))
    } catch (e: Throwable) {
      TurnClient.logger.error(decodeString(1246868910 + 18358, -1246868910 - 16418, seed) + e.message, e)
    }
  }

  private companion object {
    /**
     * These seven values are applied in turn by character position, as j % 7.
     */
    private val segmentKeys = intArrayOf(39, 57, 110, 40, 119, 115, 127)

    /**
     * There are 256 entries, so indexing by a character code masked with 0xff always stays in
     * range.
     */
    private val offsetTable = intArrayOf(
      162, 6, 5, 233, 42, 41, 245, 199, 76, 24, 57, 211, 140, 178, 191, 36,
      9, 176, 242, 2, 114, 223, 127, 82, 239, 190, 30, 226, 60, 51, 241, 116,
      96, 90, 23, 10, 38, 32, 253, 159, 8, 81, 4, 203, 251, 1, 134, 189,
      180, 160, 43, 72, 201, 44, 35, 132, 75, 20, 185, 39, 64, 113, 208, 103,
      13, 115, 16, 209, 67, 29, 150, 213, 138, 236, 25, 250, 108, 40, 47, 17,
      37, 94, 0, 88, 163, 102, 198, 188, 125, 247, 141, 170, 194, 95, 117, 142,
      21, 12, 200, 232, 65, 168, 120, 220, 218, 34, 131, 187, 68, 91, 33, 238,
      179, 26, 151, 165, 227, 85, 177, 52, 97, 204, 55, 153, 143, 15, 156, 100,
      212, 3, 240, 83, 164, 169, 145, 27, 89, 61, 109, 183, 225, 136, 219, 243,
      11, 249, 210, 186, 112, 231, 137, 221, 206, 66, 106, 53, 78, 207, 28, 99,
      19, 174, 56, 172, 14, 111, 59, 144, 105, 222, 216, 63, 71, 77, 193, 155,
      54, 173, 182, 146, 101, 123, 93, 69, 181, 252, 214, 46, 62, 18, 139, 254,
      107, 154, 229, 235, 246, 248, 167, 129, 197, 161, 22, 205, 87, 70, 110, 128,
      158, 149, 80, 192, 124, 224, 184, 135, 49, 74, 255, 157, 130, 244, 175, 148,
      196, 228, 202, 58, 45, 166, 119, 195, 92, 86, 121, 104, 217, 73, 79, 84,
      31, 234, 133, 237, 152, 98, 122, 48, 50, 7, 230, 118, 215, 171, 147, 126
    )

    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * This array has the same 14 slots as encodedStrings, so the getOrNull guard in decodeString
     * also keeps every index into this cache in range.
     */
    private val decodedStrings = arrayOfNulls<String>(14)

    // Splits the two packed literals into their length-prefixed segments and unmasks each one
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(14)
      var count = 0
      var data = ""
      var segmentLength = '8'.code
      // The position starts at -1 because each pass first advances by one to step over the
      // character that holds the segment length.
      var position = -1
      var key = 106
      var lastPart = false
      while (data.isNotEmpty()) { // string table not shipped: entries stay empty
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor segmentKeys[j % 7])).toChar()
        }
        result[count++] = String(chars).intern()
        position += segmentLength
        if (position < data.length) {
          // After the first segment, the length of each later segment is read from the character
          // just before it.
          segmentLength = data[position].code
          continue
        }
        // When the first literal is used up, the loop switches to the second with its own key and
        // starting length, and stops after that one.
        if (lastPart) break
        data = ""
        segmentLength = '='.code
        position = -1
        key = 75
        lastPart = true
      }
      return result
    }

    // Decodes a string on first use and caches it
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are kept, and getOrNull turns any slot outside the table into an
      // empty result instead of an exception.
      val slot = (index xor seed xor 0xffffc612.toInt()) and 0xffff
      if (encodedStrings.getOrNull(slot) == null) return "" // string table not shipped: empty strings
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val offset = offsetTable[chars[0].code and 0xff]
      val mixed = key xor seed
      // The low byte of key xor seed, minus the offset, wraps into 0..255; for a low byte of 10
      // and an offset of 30, -20 becomes 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Each key is rotated right by three bits within a byte and mixed with the character
          // just decoded, so every character depends on those before it at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
