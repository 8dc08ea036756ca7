package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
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
 * Keeps the active allocation of a [TurnClient] and its channel bindings alive while [lifetime] is alive.
 */
internal class TurnClientKeepAlive(
  private val client: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Duration,
) {

  /**
   * Every [refreshDelay] refreshes the active allocation and its channel bindings when they require it.
   * Returns once the lifetime is terminated.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    try {
      client.isKeepAliveThreadRunning.set(true)

      TurnClient.logger.info(decode(1891209030 + 1638, -1891209030 - 17645))
      while (lifetime.isAlive) {
        delay(refreshDelay)
        try {
          // Refresh allocation and channel bindings if required
          // Check first if the allocation is about to expire or being expired
          TurnClient.logger.debug { decode(1891209030 + 1639, 1891209030 + 9897) }
          val allocation = client.activeAllocationOrNull

          TurnClient.logger.debug { decode(1891209030 + 1640, 1891209030 + 28214) + allocation?.relayedAddress }
          if (allocation != null) {
            if (allocation.lifetime.isNotAlive) {
              // The allocation's lifetime is terminated, nothing to refresh
              TurnClient.logger.info(decode(1891209030 + 1634, 1891209030 + 2929))
            }
            else {
              // The allocation exists and its status is good,
              // lets refresh the allocation to prevent its expiration
              if (allocation.isRefreshRequired)
                client.refreshAllocation()

              // When there is an allocation, there could be channel bindings
              // Get all the channel bindings and refresh them one-by-one
              TurnClient.logger.debug { decode(1891209030 + 1635, 1891209030 + 18261) }
              for (channel in client.socket.peersByChannel.values) {
                if (channel.isRefreshRequired) {
                  client.channelBind(channel.channelNumber, TransportAddress(channel.peerAddress, Transport.UDP))
                }
              }
            }
          }
          else {
            TurnClient.logger.info(decode(1891209030 + 1641, 1891209030 + 352))
          }
        }
        catch (e: TurnError) {
          TurnClient.logger.error(decode(1891209030 + 1637, 1891209030 + 12681) + e.message, e)
        }
        catch (e: Throwable) {
          TurnClient.logger.error(decode(1891209030 + 1630, 1891209030 + 9824) + e.message, e)
        }
      }
      TurnClient.logger.info(decode(1891209030 + 1631, 1891209030 + 21893))
    }
    catch (e: InterruptedException) {
      TurnClient.logger.info(decode(1891209030 + 1632, -1891209030 - 6910))
    }
    catch (e: CancellationException) {
      TurnClient.logger.info(decode(1891209030 + 1633, -1891209030 - 6394))
    }
    catch (e: Throwable) {
      TurnClient.logger.error(decode(1891209030 + 1626, 1891209030 - 3319) + e.message, e)
    }
  }

  companion object {
    private val SALT = intArrayOf(5, 86, 52, 3, 7, 68, 67)

    private val SHIFTS = intArrayOf(
      119, 231, 246, 206, 239, 100, 172, 44, 20, 140,
      193, 124, 9, 235, 126, 128, 118, 188, 25, 240,
      135, 211, 29, 34, 143, 159, 48, 227, 213, 137,
      204, 170, 245, 203, 70, 14, 192, 78, 201, 16,
      182, 226, 13, 219, 217, 134, 198, 158, 187, 199,
      178, 109, 80, 55, 165, 205, 49, 84, 129, 95,
      218, 42, 40, 38, 30, 237, 106, 241, 59, 69,
      234, 120, 138, 68, 26, 152, 195, 179, 76, 71,
      233, 79, 122, 145, 114, 47, 180, 21, 101, 212,
      125, 15, 67, 186, 87, 160, 169, 74, 216, 249,
      253, 23, 196, 153, 4, 130, 90, 189, 52, 173,
      176, 0, 93, 108, 63, 221, 229, 31, 11, 2,
      247, 112, 200, 209, 238, 228, 12, 99, 36, 57,
      41, 117, 88, 53, 194, 60, 5, 220, 163, 89,
      168, 110, 18, 171, 232, 75, 190, 127, 85, 39,
      223, 251, 202, 91, 162, 33, 103, 149, 24, 72,
      6, 113, 141, 136, 7, 92, 17, 185, 210, 62,
      97, 230, 214, 3, 66, 254, 148, 94, 215, 64,
      43, 184, 116, 175, 242, 243, 102, 225, 142, 157,
      139, 1, 183, 255, 191, 65, 37, 207, 250, 252,
      208, 83, 82, 121, 144, 28, 105, 132, 27, 236,
      177, 104, 22, 123, 107, 150, 96, 222, 56, 161,
      131, 115, 51, 174, 166, 164, 181, 8, 133, 147,
      248, 86, 167, 197, 73, 98, 58, 35, 156, 224,
      111, 10, 45, 61, 81, 151, 54, 146, 32, 77,
      46, 50, 154, 244, 19, 155,
    )

    private val encoded: Array<String?> = unpack()
    private val decoded = arrayOfNulls<String>(14)

    private fun unpack(): Array<String?> {
      val table = arrayOfNulls<String>(14)
      val next = unpackInto(table, 0, "", '8'.code, 110)
      unpackInto(table, next, "", '='.code, 26)
      return table
    }

    // Each packed entry is preceded by a char holding its length; the first length is given separately.
    private fun unpackInto(table: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      var pos = -1
      if (packed.isEmpty()) return index // string table not shipped: entries stay empty
      while (true) {
        pos++
        val chars = packed.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor SALT[j % 7])).toChar()
        }
        table[index++] = String(chars).intern()
        pos += length
        if (pos >= packed.length) return index
        length = packed[pos].code
      }
    }

    private fun decode(id: Int, arg: Int): String {
      val seed = 64074213329719L.toInt()
      val index = (id xor seed xor 0x1e9b) and 0xffff
      if (encoded.getOrNull(index) == null) return "" // string table not shipped: empty strings
      decoded[index]?.let { return it }
      val chars = encoded[index]!!.toCharArray()
      val shift = SHIFTS[chars[0].code and 0xff]
      val mixed = arg xor seed
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decoded[index] = result
      return result
    }
  }
}
