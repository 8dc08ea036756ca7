/*
 * Runs a periodic keep-alive for a TURN relay allocation. After each delay it fetches the active
 * allocation, refreshes it when flagged, and re-binds every peer channel that reports needing a
 * refresh. It stops when the lifetime ends or the coroutine is cancelled. Errors inside one pass
 * are logged and the loop goes on. Log texts come from a private table: unpackStrings fills
 * encodedStrings once when the file initialises, and decodeString unmasks one entry on first use
 * and caches it in decodedStrings.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress

/**
 * Drives keep-alive refreshes for one TurnClient; lifetime bounds the loop and refreshDelay spaces
 * the passes.
 */
internal class KeepAliveLoop(
  private val turnClient: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Duration,
) {
  suspend fun keepAlive() {
    try {
      // Marks the client as having a keep-alive running before any waiting or logging happens.
      turnClient.isKeepAliveThreadRunning.set(true)
      TurnClient.logger.info(decodeString(1667996820 - (-9396).toChar().code, -1667996820 - -(-16781).toChar().code, STRING_SALT.toInt()))

      while (true) {
        // The lifetime is checked before the delay, so a lifetime that ends during the delay is
        // only noticed on the next pass, after that pass's refresh work has run.
        if (!lifetime.isAlive) {
          TurnClient.logger.info(decodeString(1667996820 - (-9389).toChar().code, 1667996820 - (-4163).toChar().code, STRING_SALT.toInt()))
          break
        }

        // This is a suspension point: cancelling the coroutine raises CancellationException here,
        // which the outer handler catches and which ends the loop.
        delay(refreshDelay)

        TurnClient.logger.debug { decodeString(1667996820 - (-9397).toChar().code, -1667996820 - -(-13751).toChar().code, STRING_SALT.toInt()) }

        val alloc = turnClient.getActiveAllocationOrNull()

        TurnClient.logger.debug { decodeString(1667996820 - (-9398).toChar().code, 1667996820 - (-17943).toChar().code, STRING_SALT.toInt()) + alloc?.relayedAddress }

        // With no allocation yet, the pass is skipped and the loop waits again instead of exiting.
        if (alloc == null) {
          TurnClient.logger.info(decodeString(1667996820 - (-9399).toChar().code, -1667996820 - -(-1801).toChar().code, STRING_SALT.toInt()))
          continue
        }

        // An allocation whose own lifetime has ended is left alone; the loop keeps waiting for an
        // active one.
        if (alloc.lifetime.isNotAlive) {
          TurnClient.logger.info(decodeString(1667996820 - (-9400).toChar().code, 1667996820 - (-1349).toChar().code, STRING_SALT.toInt()))
          continue
        }

        try {
          // The allocation refresh comes first. Channel bindings are checked on every pass, even
          // when the allocation needed no refresh.
          if (alloc.isRefreshRequired) {
            turnClient.refreshAllocation()
          }

          TurnClient.logger.debug { decodeString(1667996820 - (-9401).toChar().code, 1667865750 + (-3682).toChar().code, STRING_SALT.toInt()) }

          // Each flagged channel is re-bound by its number to its peer address over UDP.
          for (channel in turnClient.socket.peersByChannel.values) {
            if (channel.isRefreshRequired) {
              turnClient.channelBind(channel.channelNumber, TransportAddress(channel.peerAddress, Transport.UDP))
            }
          }
        }
        catch (turnError: TurnError) {
          // TurnError and any other Throwable are logged and swallowed here, so one failed refresh
          // does not end the loop.
          TurnClient.logger.error(decodeString(1667996820 - (-9403).toChar().code, -1667996820 - -(-3523).toChar().code, STRING_SALT.toInt()) + turnError.message, turnError)
        }
        catch (t: Throwable) {
          TurnClient.logger.error(decodeString(1667996820 - (-9388).toChar().code, -1667996820 - -(-12229).toChar().code, STRING_SALT.toInt()) + t.message, t)
        }
      }
    }
    catch (_: InterruptedException) {
      TurnClient.logger.info(decodeString(1667996820 - (-9390).toChar().code, -1667996820 - -(-21411).toChar().code, STRING_SALT.toInt()))
    }
    catch (_: CancellationException) {
      TurnClient.logger.info(decodeString(1667996820 - (-9391).toChar().code, 1667996820 - (-6729).toChar().code, STRING_SALT.toInt()))
    }
    catch (t: Throwable) {
      TurnClient.logger.error(decodeString(1667996820 - (-9392).toChar().code, 1667996820 - (-3358).toChar().code, STRING_SALT.toInt()) + t.message, t)
    }
  }
}

/**
 * XORed with the id to pick a table slot and with the seed to derive keys; toInt keeps only its
 * low 32 bits.
 */
private const val STRING_SALT = 58262899309935L

// Per-position XOR mask applied to every packed segment.
private val segmentMask = intArrayOf(42, 48, 88, 107, 80, 127, 90)

/**
 * Built once during file initialisation, before decodedStrings.
 */
private val encodedStrings: Array<String?> = unpackStrings()

/**
 * Lazily filled cache with the same 14 slots as encodedStrings.
 */
private val decodedStrings = arrayOfNulls<String>(14)

// Maps the first character of an encoded string to its key offset.
private val keyOffsets = intArrayOf(
  196, 136, 162, 218, 56, 138, 98, 125, 38, 2,
  179, 120, 87, 115, 141, 142, 236, 175, 100, 71,
  88, 1, 225, 110, 135, 34, 5, 6, 16, 224,
  147, 73, 21, 104, 78, 107, 228, 155, 153, 43,
  27, 202, 76, 206, 8, 75, 9, 86, 187, 210,
  220, 25, 242, 39, 249, 105, 191, 203, 127, 30,
  184, 15, 46, 251, 170, 163, 55, 89, 165, 178,
  197, 62, 99, 167, 84, 182, 129, 94, 252, 134,
  18, 204, 227, 193, 126, 37, 60, 255, 3, 244,
  186, 81, 79, 238, 183, 49, 247, 213, 229, 11,
  17, 51, 12, 194, 52, 185, 33, 50, 221, 159,
  92, 237, 53, 156, 199, 209, 28, 13, 91, 200,
  4, 169, 20, 137, 118, 131, 208, 68, 97, 66,
  172, 239, 246, 176, 160, 83, 35, 47, 145, 201,
  59, 215, 123, 232, 0, 254, 23, 240, 164, 217,
  243, 250, 219, 102, 241, 235, 188, 154, 14, 22,
  77, 253, 166, 26, 74, 45, 168, 7, 152, 61,
  223, 143, 151, 128, 96, 44, 212, 245, 101, 93,
  42, 226, 19, 234, 189, 113, 41, 180, 58, 150,
  90, 148, 69, 119, 149, 111, 54, 222, 65, 31,
  230, 106, 195, 109, 29, 32, 124, 63, 205, 192,
  48, 158, 70, 10, 177, 121, 198, 146, 24, 171,
  64, 67, 82, 190, 95, 116, 112, 231, 117, 72,
  57, 233, 216, 174, 248, 173, 139, 161, 85, 132,
  133, 103, 181, 214, 122, 211, 80, 157, 140, 130,
  207, 114, 108, 144, 40, 36,
)

// Splits the packed blobs into length-prefixed segments and unmasks each one.
private fun unpackStrings(): Array<String?> {
  // The first segment's length comes with the blob. Each later segment is preceded by one char
  // that holds its length.
  val result = arrayOfNulls<String>(14)
  var count = 0
  for ((blob, firstLength, key) in listOf(Triple("", 56, 37), Triple("", 61, 66))) {
    var length = firstLength
    var offset = 0
    if (blob.isEmpty()) continue // string table not shipped: entries stay empty
    while (true) {
      val chars = blob.substring(offset, offset + length).toCharArray()
      for (index in chars.indices) {
        // Each char is XORed with the blob key combined with segmentMask[index mod 7], so the mask
        // repeats every seven chars.
        chars[index] = (chars[index].code xor (key xor segmentMask[index % 7])).toChar()
      }
      result[count++] = String(chars).intern()
      offset += length
      if (offset >= blob.length) break
      length = blob[offset].code
      offset++
    }
  }
  return result
}

// Decodes one string lazily and caches it.
private fun decodeString(id: Int, seed: Int, salt: Int): String {
  // The low 16 bits select the slot. An index past the table makes getOrNull return null, which
  // gives an empty result.
  val index = (id xor salt xor 0x7c27) and 0xffff
  if (encodedStrings.getOrNull(index) == null) return "" // string table not shipped: empty strings
  if (decodedStrings[index] == null) {
    val chars = encodedStrings[index]!!.toCharArray()
    // The low byte of the first encoded char picks an offset, which is subtracted from both
    // starting keys.
    val keyOffset = keyOffsets[chars[0].code and 0xff]
    val mixed = seed xor salt
    // The even key starts from byte 0 of seed xor salt and the odd key from byte 1. A negative
    // difference wraps into 0..255 by adding 256.
    var evenKey = (mixed and 0xff) - keyOffset
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - keyOffset
    if (oddKey < 0) {
      oddKey += 256
    }
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenKey).toChar()
        // The key rotates right by 3 within 8 bits and then absorbs the decoded char. For example,
        // key 1 becomes 32 before the XOR, so each even-position key depends on all earlier even
        // chars; odd positions work the same way.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
      }
    }
    decodedStrings[index] = String(chars).intern()
  }
  return decodedStrings[index]!!
}
