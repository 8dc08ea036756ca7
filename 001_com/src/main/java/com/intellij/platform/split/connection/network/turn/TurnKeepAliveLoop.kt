/*
 * Keeps a TURN allocation and its channel bindings alive for as long as a lifetime lasts. run()
 * loops: it waits refreshDelay, reads the client's active allocation, refreshes it when the
 * allocation asks for that, and rebinds over UDP each peer channel that needs it. A failure inside
 * one round is logged and the loop goes on. Interruption, cancellation or any other error that
 * escapes a round ends run(). Log text comes from a companion that unpacks encoded strings once,
 * at class load, and decodes each one on first request, caching it by slot.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration

internal class TurnKeepAliveLoop(
  private val turnClient: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Duration,
) {

  /**
   * Suspends until the lifetime ends or the coroutine is cancelled, and sets the client's
   * keep-alive flag on entry.
   */
  suspend fun run() {
    // Only the low 32 bits of the Long seed are kept, and every decryptString call below pairs
    // this seed with its own index and key.
    val seed = STRING_SEED.toInt()
    try {
      turnClient.isKeepAliveThreadRunning.set(true)
      TurnClient.logger.info(decryptString(-1773246030 + -(-25015 and 0xFFFF), 1773246030 + 32532, seed))
      while (true) {
        // The lifetime is checked before the wait, so if it ends during delay, one more round
        // still runs before the loop exits.
        if (!lifetime.isAlive) {
          TurnClient.logger.info(decryptString(-1773246030 + -(-25006 and 0xFFFF), 1773246030 + 30850, seed))
          break
        }

        // Cancellation during this suspension is thrown outside the inner try, so it reaches the
        // outer catch and ends the loop.
        delay(refreshDelay)
        TurnClient.logger.debug { decryptString(-1773246030 + -(-25014 and 0xFFFF), 1773246030 + (-14369 and 0xFFFF), seed) }
        val activeAllocation = turnClient.activeAllocationOrNull
        TurnClient.logger.debug {
          decryptString(-1773246030 + -(-25017 and 0xFFFF), -1773246030 + -(-21501 and 0xFFFF), seed) + activeAllocation?.relayedAddress
        }
        // With no allocation yet, this round is skipped and the check repeats after the next
        // delay.
        if (activeAllocation == null) {
          TurnClient.logger.info(decryptString(-1773246030 + -(-25016 and 0xFFFF), 1773246030 + (-24758 and 0xFFFF), seed))
          continue
        }

        // An allocation whose own lifetime has ended is neither refreshed nor rebound.
        if (activeAllocation.lifetime.isNotAlive) {
          TurnClient.logger.info(decryptString(-1773246030 + -(-25019 and 0xFFFF), -1773246030 + -(-12885 and 0xFFFF), seed))
          continue
        }

        try {
          if (activeAllocation.isRefreshRequired) {
            turnClient.refreshAllocation();
          }
          TurnClient.logger.debug { decryptString(-1773246030 + -(-25018 and 0xFFFF), -1773246030 + -(-6634 and 0xFFFF), seed) }
          // Every peer channel is checked each round, and only those reporting isRefreshRequired
          // are rebound, with the peer address wrapped as a UDP transport address.
          turnClient.socket.peersByChannel.values.forEach() { channel ->
            if (channel.isRefreshRequired) {
              val channelNumber = channel.channelNumber
              val turnServerPeerTransportAddress = TransportAddress(channel.peerAddress, Transport.UDP)
              turnClient.channelBind(
                channelNumber,
                turnServerPeerTransportAddress
              )
            }
          }
        } catch (ex: TurnError) {
          // A TurnError or any other failure is logged and the while loop continues, so one failed
          // refresh does not stop later rounds.
          TurnClient.logger.error(decryptString(-1773246030 + -(-25020 and 0xFFFF), -1773246030 + -(-26754 and 0xFFFF), seed) + ex.message, ex)
        } catch (ex: Throwable) {
          TurnClient.logger.error(decryptString(-1773246030 + -(-25007 and 0xFFFF), 1773246030 + (-30084 and 0xFFFF), seed) + ex.message, ex)
        }
      }
    }
    catch (e: InterruptedException) {
      // Thread interruption ends the loop with an info log instead of an error.
      TurnClient.logger.info(decryptString(-1773246030 + -(-25009 and 0xFFFF), -1773246030 + -(-21169 and 0xFFFF), seed))
    }
    catch (e: CancellationException) {
      TurnClient.logger.info(decryptString(-1773246030 + -(-25008 and 0xFFFF), -1773246030 + -(-25499 and 0xFFFF), seed))
    }
    catch (ex: Throwable) {
      TurnClient.logger.error(decryptString(-1773246030 + -(-25011 and 0xFFFF), -1773246030 + -(-26235 and 0xFFFF), seed) + ex.message, ex)
    }
  }

  // Log messages are kept encoded and decoded on first use.
  private companion object {
    private const val STRING_SEED = 6719102133598L

    private val SEGMENT_MASKS = intArrayOf(31, 122, 86, 61, 22, 85, 90)

    private val SHIFT_TABLE = intArrayOf(
      23, 180, 208, 164, 68, 229, 58, 154, 240, 35,
      147, 64, 30, 33, 116, 55, 123, 122, 149, 29,
      238, 248, 131, 0, 124, 144, 160, 146, 99, 75,
      189, 40, 254, 98, 59, 32, 79, 95, 110, 206,
      111, 241, 178, 192, 170, 195, 72, 49, 217, 201,
      42, 31, 138, 251, 80, 181, 96, 57, 82, 14,
      174, 115, 89, 137, 212, 237, 214, 193, 227, 86,
      215, 10, 207, 50, 179, 242, 34, 54, 47, 200,
      196, 255, 43, 92, 22, 175, 16, 173, 187, 70,
      9, 210, 83, 250, 20, 141, 118, 97, 221, 78,
      102, 69, 113, 88, 5, 132, 139, 28, 104, 8,
      234, 169, 249, 142, 12, 108, 117, 190, 44, 184,
      13, 204, 120, 17, 158, 135, 101, 186, 197, 106,
      46, 24, 127, 105, 223, 205, 151, 61, 85, 165,
      253, 159, 26, 134, 161, 126, 232, 145, 4, 191,
      230, 19, 235, 90, 236, 155, 18, 182, 216, 77,
      188, 73, 247, 157, 121, 100, 94, 202, 37, 172,
      148, 143, 114, 125, 133, 177, 226, 183, 153, 112,
      243, 93, 119, 48, 25, 233, 11, 41, 15, 152,
      1, 39, 87, 60, 67, 128, 176, 167, 218, 194,
      21, 74, 7, 246, 66, 168, 171, 222, 203, 224,
      166, 107, 84, 244, 45, 220, 231, 245, 53, 150,
      51, 213, 228, 2, 56, 209, 156, 162, 198, 130,
      62, 129, 109, 76, 71, 81, 211, 91, 225, 3,
      38, 140, 219, 103, 52, 185, 239, 136, 65, 252,
      199, 36, 63, 163, 27, 6,
    )

    private val encryptedStrings: Array<String?>
    /**
     * Holds the decoded text for each slot, filled lazily by decryptString, and has the same 14
     * slots as the encoded array.
     */
    private val decryptedStrings = arrayOfNulls<String>(14)

    init {
      val strings = arrayOfNulls<String>(14)
      // The two segments fill the array in order, and each call returns the next free index, which
      // becomes the start of the following call.
      var count = unpackSegment("", '8'.code, 107, strings, 0)
      count = unpackSegment("", '='.code, 52, strings, count)
      encryptedStrings = strings
    }

    /**
     * Reads length-prefixed records: the first length is passed in, and each later length is the
     * char right after the previous record. Each char is XORed with key and a mask chosen by its
     * position modulo 7. The result is interned into target, and the index after the last filled
     * slot is returned.
     */
    private fun unpackSegment(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = data.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor SEGMENT_MASKS[j % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        if (position >= data.length) {
          return count
        }
        length = data[position].code
      }
    }

    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits select the slot, which must fall below 14 or the array access throws.
      val slot = (index xor seed xor 0xffffee37.toInt()) and 0xffff
      // A slot is decoded on its first request, and later calls return the cached string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = key xor seed
        // Subtracting the shift can go negative, and adding 256 keeps the key in 0..255: a low
        // byte of 10 with a shift of 20 gives 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each char, the key is rotated right by 3
        // within 8 bits and XORed with the decoded char, so each key depends on the earlier output
        // at the same parity: a key of 1 rotates to 32 before the XOR.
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
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
