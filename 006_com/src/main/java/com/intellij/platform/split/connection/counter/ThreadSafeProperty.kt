/*
 * Holds one ConnectionCounter value behind a reentrant lock and fires a change signal only when an
 * update actually moves it. Every change goes through update, which refuses repeats and throws on
 * moves that are not allowed, and the signal is fired after the lock is released. ConnectedState
 * and ConnectingState are the only values that can be left; FailedState, DeclinedEvent and
 * ClosedState end all further moves until reset forces the value back to ConnectedState. The
 * exception texts come from a companion table of encoded strings that is unpacked once at class
 * load and decoded lazily on first use.
 */
package com.intellij.platform.split.connection.counter

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ThreadSafeProperty : IProperty<ConnectionCounter>, IPropertyViewWithFlow<ConnectionCounter> {
  companion object {
    // Per-position keys used when unpacking the encoded string blobs.
    private val roundKeys = intArrayOf(8, 27, 34, 13, 63, 86, 111)

    // Substitution table selected by the first character of an encoded string.
    private val substitution = intArrayOf(
      201, 3, 236, 60, 204, 25, 141, 13, 111, 31,
      189, 124, 106, 246, 223, 144, 146, 54, 182, 19,
      251, 101, 80, 254, 171, 48, 41, 94, 53, 135,
      112, 28, 57, 156, 165, 229, 38, 117, 178, 56,
      137, 0, 34, 216, 139, 219, 109, 2, 107, 181,
      134, 172, 160, 90, 197, 145, 191, 37, 43, 243,
      225, 235, 198, 123, 79, 6, 237, 232, 210, 87,
      84, 203, 100, 206, 122, 133, 119, 195, 244, 212,
      173, 62, 142, 128, 159, 241, 120, 15, 72, 77,
      221, 21, 183, 104, 47, 23, 121, 39, 45, 174,
      127, 99, 250, 242, 202, 61, 162, 116, 152, 114,
      46, 129, 234, 252, 175, 36, 193, 150, 40, 211,
      42, 4, 20, 115, 70, 186, 153, 66, 126, 68,
      33, 52, 32, 147, 155, 231, 140, 249, 253, 154,
      16, 131, 113, 27, 200, 158, 180, 245, 217, 218,
      239, 103, 89, 130, 75, 151, 63, 12, 208, 92,
      238, 118, 184, 8, 196, 49, 148, 55, 30, 192,
      138, 97, 248, 149, 29, 166, 44, 93, 26, 255,
      74, 11, 83, 207, 98, 190, 164, 14, 22, 64,
      51, 132, 226, 125, 199, 240, 58, 7, 187, 209,
      10, 85, 71, 168, 102, 185, 222, 81, 86, 1,
      176, 136, 91, 167, 69, 35, 110, 194, 76, 215,
      73, 233, 214, 9, 67, 169, 228, 5, 170, 224,
      82, 161, 157, 105, 18, 59, 177, 88, 78, 24,
      50, 205, 17, 188, 213, 65, 220, 143, 108, 230,
      227, 247, 179, 163, 96, 95,
    )

    /**
     * Unpacked chunks, in order, across both blobs; decrypt turns them into the exception texts.
     */
    private val encryptedStrings: Array<String?>

    init {
      // Thirteen slots shared by both blobs, so together they must yield no more than thirteen
      // chunks.
      val strings = arrayOfNulls<String>(13)
      var count = 0
      var blob = ""
      var length = blob.length
      // Only the first chunk of each blob has the fixed length 8; each later chunk takes its
      // length from the single character just before it.
      var chunkLength = 8
      // Starting at -1 lets the offset++ at the top of the loop land on 0 for the first chunk and
      // step past the length character for each later one.
      var offset = -1
      var key = 45
      var secondBlob = false
      while (true) {
        offset++
        val chunk = blob.substring(offset, offset + chunkLength).toCharArray()
        var pos = 0
        do {
          // Each character is XORed with the blob key combined with a round key picked by position
          // modulo 7.
          chunk[pos] = (chunk[pos].code xor (key xor roundKeys[pos % 7])).toChar()
          pos++
        } while (pos < chunk.size)
        strings[count++] = String(chunk).intern()
        offset += chunkLength
        if (offset < length) {
          chunkLength = blob[offset].code
          continue
        }
        // The second pass ends the loop; the first pass switches to the second blob, resets the
        // chunk length and offset, and changes the key from 45 to 93.
        if (secondBlob) break
        blob = ""
        length = blob.length
        chunkLength = 8
        offset = -1
        key = 93
        secondBlob = true
      }
      encryptedStrings = strings
    }

    /**
     * Filled lazily by decrypt, so each string is decoded at most once per slot and reused after
     * that.
     */
    private val decryptedStrings = arrayOfNulls<String>(13)

    // Decodes (and caches) one of the encoded strings selected by the given keys.
    private fun decrypt(indexKey: Int, cipherKey: Int, salt: Int): String {
      // Only the low 16 bits are kept, and the result must fall in 0..12 to address the 13 slots.
      val index = (indexKey xor salt xor 0xffffbc04.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first character's low byte picks the shift from the substitution table, so that
        // table must cover 256 entries.
        val shift = substitution[chars[0].code and 0xff]
        val mixed = cipherKey xor salt
        // Both keys wrap into 0..255: a low byte of 10 with a shift of 30 gives -20, which becomes
        // 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys, so the two halves of the text are
        // decoded independently.
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            // After each character the key is rotated right by 3 within 8 bits and XORed with the
            // decoded character; for example, 1 becomes 32 before that XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
          } else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  private val lock: ReentrantLock = ReentrantLock()

  private var current: ConnectionCounter = ConnectedState

  private val changeSignal: Signal<ConnectionCounter> = Signal()

  override fun set(newValue: ConnectionCounter) {
    value = newValue
  }

  /**
   * The value is checked and update is called under the lock, which is reentrant, so nothing can
   * change between the check and the update; the signal is fired only after the lock is released.
   */
  fun trySet(newValue: ConnectionCounter): Boolean = lock.withLock {
    if (value == ConnectedState || value == ConnectingState) {
      update(newValue)
    } else {
      false
    }
  }.also {
    if (it) {
      changeSignal.fire(newValue)
    }
  }

  /**
   * block runs only when the change went through, and only after listeners have been notified.
   */
  fun trySetAndRun(newValue: ConnectionCounter, block: () -> Unit) {
    if (!trySet(newValue)) return
    block()
  }

  override fun asFlow(): Flow<ConnectionCounter> = PropertyFlow(this)

  override var value: ConnectionCounter
    get() = current
    set(newValue) {
      // Firing happens outside update's lock, so handlers run without holding it.
      if (update(newValue)) {
        changeSignal.fire(newValue)
      }
    }

  private fun update(newValue: ConnectionCounter): Boolean {
    // toInt keeps the low 32 bits; the same salt is used for every string lookup in this method.
    val key = 47034662571127L.toInt()
    return lock.withLock {
      // Setting the value it already holds is not a change and never fires the signal.
      if (current == newValue) return@withLock false
      when (newValue) {
        // Moving to ConnectedState is rejected from every other state; only reset can bring it
        // back.
        ConnectedState -> throw IllegalStateException(decrypt(-475697040, 475724789, key) + current + decrypt(-475697033, 475701357, key))
        else -> Unit
      }
      when (current) {
        is FailedState -> {
          return@withLock when (newValue) {
            is ConnectedState -> throw IllegalStateException(decrypt(-475697034, 475701692, key))
            is FailedState -> false
            is ClosedState -> false
            is DeclinedEvent -> throw IllegalStateException(decrypt(-475697035, -475713119, key) + current + decrypt(-475697036, -475694210, key) + newValue)
            is ConnectingState -> throw IllegalStateException(decrypt(-475697029, -475695084, key) + current + decrypt(-475697030, -475700828, key) + newValue)
          }
        }
        is DeclinedEvent -> {
          return@withLock when (newValue) {
            is ConnectedState -> throw IllegalStateException(decrypt(-475697031, -475725031, key))
            is FailedState -> throw IllegalStateException(decrypt(-475697029, -475695084, key) + current + decrypt(-475697030, -475700828, key) + newValue)
            is ClosedState -> false
            is DeclinedEvent -> false
            is ConnectingState -> throw IllegalStateException(decrypt(-475697029, -475695084, key) + current + decrypt(-475697030, -475700828, key) + newValue)
          }
        }
        is ClosedState -> {
          return@withLock when (newValue) {
            is ConnectedState -> throw IllegalStateException(decrypt(-475697031, -475725031, key))
            is FailedState -> throw IllegalStateException(decrypt(-475697029, -475695084, key) + current + decrypt(-475697030, -475700828, key) + newValue)
            is ConnectingState -> throw IllegalStateException(decrypt(-475697029, -475695084, key) + current + decrypt(-475697030, -475700828, key) + newValue)
            is DeclinedEvent -> throw IllegalStateException(decrypt(-475697029, -475695084, key) + current + decrypt(-475697030, -475700828, key) + newValue)
            is ClosedState -> false
          }
        }
        else -> {
          // Only ConnectedState, ConnectingState or any other type not listed above reaches this
          // branch and is actually replaced.
          current = newValue
        }
      }
      return@withLock true
    }
  }

  override fun advise(
    lifetime: Lifetime,
    handler: (ConnectionCounter) -> Unit,
  ) {
    if (!lifetime.isAlive) return
    // The current value is read and the handler subscribed under the lock, so no update can change
    // the value between the two steps.
    lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  override val change: ISource<ConnectionCounter>
    get() = changeSignal

  /**
   * Skips the transition rules and fires no signal, so subscribers are not told about this change.
   */
  fun reset() {
    lock.withLock {
      current = ConnectedState
    }
  }
}
