/*
 * Keeps a TURN allocation and its peer channel bindings refreshed for as long as a lifetime stays
 * alive. run sets the client's keep-alive flag and then loops: it waits refreshDelay and calls
 * iterate, which refreshes the active allocation when it reports that a refresh is needed and
 * re-binds each peer channel that needs it. run ends when the lifetime dies or when an exception
 * reaches it. iterate catches its own failures, so one bad round does not end the loop. Log texts
 * are stored encoded, and decryptString decodes them from tables that the companion init fills.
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

internal class KeepAliveLoop(
  private val turnClient: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Duration,
) {
  suspend fun run() {

    // The flag is set before the first log line or wait, and run never clears it.
    turnClient.isKeepAliveThreadRunning.set(true)

    TurnClient.logger.info(decryptString(-1390587602, -1390581057, SEED.toInt()))

    try {
      while (true) {
        // The check comes before the delay. If the lifetime ends during a wait, that round's
        // iterate still runs once, and the next check stops the loop.
        if (!lifetime.isAlive) {
          TurnClient.logger.info(decryptString(-1390587609, -1390577333, SEED.toInt()))
          break
        }

        // Cancelling the coroutine while it is suspended here raises the CancellationException
        // that the handler below catches. run then returns normally instead of propagating it.
        delay(refreshDelay)

        iterate()
      }
    }
    catch (e: InterruptedException) {
      TurnClient.logger.info(decryptString(-1390587612, -1390607681, SEED.toInt()))
    }
    catch (e: CancellationException) {
      TurnClient.logger.info(decryptString(-1390587611, -1390592126, SEED.toInt()))
    }
    catch (e: Throwable) {
      TurnClient.logger.error(decryptString(-1390587614, -1390582173, SEED.toInt()) + e.message, e)
    }
  }

  private suspend fun iterate() {
    TurnClient.logger.debug { decryptString(-1390587601, -1390575878, SEED.toInt()) }
    // Read once per round, so the null check and the lifetime check both test the same allocation.
    val allocation = turnClient.activeAllocationOrNull
    TurnClient.logger.debug { decryptString(-1390587604, -1390575711, SEED.toInt()) + allocation?.relayedAddress }
    if (allocation == null) {
      TurnClient.logger.info(decryptString(-1390587603, 1390595513, SEED.toInt()))
      return
    }

    // A dead allocation also skips channel re-binding for this round, not only the allocation
    // refresh.
    if (allocation.lifetime.isNotAlive) {
      TurnClient.logger.info(decryptString(-1390587606, 1390587912, SEED.toInt()))
      return
    }

    // failures while refreshing are logged and the loop goes on with the next round
    try {
      if (allocation.isRefreshRequired) {
        turnClient.refreshAllocation()
      }

      TurnClient.logger.debug { decryptString(-1390587605, -1390587712, SEED.toInt()) }

      // Channels are checked even when the allocation itself needed no refresh. If one channelBind
      // throws, the remaining channels wait for the next round.
      val channels = turnClient.socket.peersByChannel.values
      for (channel in channels) {
        if (channel.isRefreshRequired) {
          val channelNumber = channel.channelNumber

          // Re-binding keeps the channel's existing number and always uses UDP for the peer
          // address.
          val transportAddress = TransportAddress(channel.peerAddress, Transport.UDP)
          turnClient.channelBind(channelNumber, transportAddress)
        }
      }
    }
    catch (e: TurnError) {
      TurnClient.logger.error(decryptString(-1390587607, -1390579998, SEED.toInt()) + e.message, e)
    }
    catch (e: Throwable) {
      TurnClient.logger.error(decryptString(-1390587610, -1390577249, SEED.toInt()) + e.message, e)
    }
  }

  companion object {
      /**
       * Passed around as SEED.toInt(), so only its low 32 bits enter the slot and key arithmetic.
       */
      private const val SEED: Long = 125068057074527L
      private val SHIFT_KEYS = intArrayOf(0x40, 0x76, 0x18, 0x3a, 0x5a, 0x37, 0x43)
      private val DECRYPT_SHIFTS = intArrayOf(
          0xf3,0x1b,0x40,0x86,0xec,0x7a,0x67,0xd0,0x56,0xe9,0x63,0x3a,0xbf,0x99,0x3e,0x00,
          0x09,0x0c,0xb6,0x74,0xd6,0x5e,0x52,0x58,0x5d,0x93,0xcd,0xf7,0x97,0x5c,0xd7,0xd5,
          0x59,0x1f,0xdf,0xc7,0xb5,0x32,0xcc,0xc1,0x6b,0x5f,0xa7,0x04,0xda,0x41,0xeb,0x38,
          0xaa,0xf9,0x9f,0x98,0x01,0x50,0x84,0x9b,0xc4,0xe1,0xc6,0xb1,0x29,0x94,0xc9,0x78,
          0xc3,0x35,0xfe,0x42,0x05,0xac,0x45,0x7b,0xab,0xcf,0x31,0x48,0xde,0xc5,0xaf,0x7e,
          0x07,0xc8,0x66,0xee,0x65,0x71,0xad,0xa1,0xfc,0x85,0xd3,0x2e,0x9e,0xe4,0x6d,0x37,
          0x8d,0xa6,0x1a,0xdd,0x0b,0xf6,0x60,0x81,0x17,0x18,0xcb,0x4f,0xe5,0xba,0x28,0x3b,
          0x12,0x13,0x2c,0x53,0x64,0x4a,0x61,0x70,0x5b,0x69,0x02,0xf0,0xd9,0xed,0x83,0x2b,
          0xb9,0x8c,0xa4,0x39,0x54,0x46,0x87,0x72,0xd1,0x16,0xe2,0x33,0x7f,0x82,0x1e,0x06,
          0x55,0x21,0x34,0xfb,0xca,0x36,0xb8,0x77,0x14,0x47,0xb0,0x1d,0x49,0xff,0x30,0xa8,
          0x20,0x8f,0x96,0xb3,0x8e,0x0e,0xbd,0x1c,0x6a,0x10,0x3d,0x80,0x51,0xc2,0x25,0x88,
          0x8b,0x57,0x92,0xa5,0xe6,0xf4,0xf2,0x0f,0xd8,0xe7,0x79,0x44,0xfd,0xa2,0x11,0x2f,
          0xa0,0xf5,0xbb,0x7d,0x9c,0xf1,0xc0,0x75,0x0a,0xb7,0xe0,0x9d,0xea,0x19,0x03,0xbc,
          0x2a,0x7c,0xce,0xd4,0xe8,0xd2,0x95,0x24,0x4b,0xdc,0xb4,0x5a,0x22,0x2d,0x6c,0x4c,
          0x62,0x89,0xa3,0x4d,0xf8,0xbe,0x6f,0xa9,0x23,0x27,0x76,0x8a,0x43,0x68,0x08,0x0d,
          0xe3,0xdb,0xef,0x90,0x91,0x6e,0x26,0xb2,0x9a,0x15,0x3c,0x4e,0xfa,0xae,0x73,0x3f
      )
      /**
       * Both arrays have 14 slots, so every slot computed from an id must fall in 0..13 or
       * indexing throws.
       */
      private val encryptedStrings: Array<String?> = arrayOfNulls(14)
      private val decryptedCache: Array<String?> = arrayOfNulls(14)

      // Decodes one entry lazily; the slot comes from id and seed, the running keys from key and seed.
      private fun decryptString(id: Int, key: Int, seed: Int): String {
          val slot = (id xor seed xor 0xa71) and 0xFFFF
          if (decryptedCache[slot] != null) return decryptedCache[slot]!!
          val chars = encryptedStrings[slot]!!.toCharArray()
          // The first encoded char picks a shift from the table. The shift is subtracted from both
          // key bytes modulo 256; for example, a key byte of 10 with a shift of 20 gives 246.
          val shift = DECRYPT_SHIFTS[chars[0].code and 0xFF]
          var k1 = ((key xor seed) and 0xFF) - shift
          if (k1 < 0) k1 += 256
          var k2 = (((key xor seed) and 0xFFFF) ushr 8) - shift
          if (k2 < 0) k2 += 256
          // Even positions use k1 and odd positions use k2. After each char, its key is rotated
          // right by 3 within a byte and XORed with the decoded char, so each char depends on the
          // earlier chars of the same parity.
          for (i in chars.indices) {
              val c = chars[i]
              if (i % 2 == 0) {
                  chars[i] = (c.code xor k1).toChar()
                  k1 = ((k1 ushr 3) or (k1 shl 5)) xor chars[i].code
                  k1 = k1 and 0xFF
              } else {
                  chars[i] = (c.code xor k2).toChar()
                  k2 = ((k2 ushr 3) or (k2 shl 5)) xor chars[i].code
                  k2 = k2 and 0xFF
              }
          }
          // Interned and cached, so repeated calls for one id skip decoding and return the same
          // instance.
          decryptedCache[slot] = String(chars).intern()
          return decryptedCache[slot]!!
      }
      init {
          var count = 0
          // Two packed blobs; every entry after the first is preceded by a char holding its length.
          for ((blob, firstLength, step) in listOf(Triple("", '8'.code, 103), Triple("", '='.code, 17))) {
              var length = firstLength
              var pos = 0
              while (true) {
                  val cs = blob.substring(pos, pos + length).toCharArray()
                  for (j in cs.indices) {
                      cs[j] = (cs[j].code xor (step xor SHIFT_KEYS[j % SHIFT_KEYS.size])).toChar()
                  }
                  // count runs across both blobs, so the second blob's entries continue after the
                  // first blob's slots.
                  encryptedStrings[count++] = String(cs).intern()
                  pos += length
                  if (pos >= blob.length) break
                  length = blob[pos].code
                  pos++
              }
          }
      }
  }

}
