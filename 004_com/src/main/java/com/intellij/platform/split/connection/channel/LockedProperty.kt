/*
 * Holds one connection state behind a reentrant lock and broadcasts accepted changes through an rd
 * Signal. Every assignment goes through updateValue. Under the lock it compares the stored value
 * with the requested one, returns false for no-ops and tolerated transitions, and throws for
 * rejected ones. Callers fire the signal only on a true result and only after leaving the lock.
 * trySetValueAndNotify first checks that the current state is ConnectionTask or ConnectedState,
 * and setInitializingValueAndNotify runs its block only when that check and the update both
 * succeed. Error messages come from a companion table that is decoded lazily and cached per slot.
 */
package com.intellij.platform.split.connection.channel

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * [IProperty] of [ConnectionState] whose transitions are checked under a lock:
 *
 * - [ConnectionTask] is never accepted as a new value, only [reset] restores it;
 * - the value only changes while it is [ConnectionTask] or [ConnectedState];
 * - once it is [ConnectingState], [ConnectionManager] or [DisconnectedState], a compatible assignment is ignored
 *   and any other one throws [IllegalStateException].
 *
 * Change events of assignments are fired after the lock is released.
 */
class LockedProperty : IProperty<ConnectionState>, IPropertyViewWithFlow<ConnectionState> {

  /**
   * Reentrant because trySetValueAndNotify already holds it when it calls updateValue, which takes
   * it again.
   */
  private val lock: ReentrantLock = ReentrantLock()

  private var currentValue: ConnectionState = ConnectionTask

  /**
   * Fired outside the lock, so a slow handler does not block other threads updating the state.
   */
  private val changeSignal = Signal<ConnectionState>()

  override fun set(newValue: ConnectionState) {
    value = newValue
  }

  /**
   * Returns true only when the guard passed and updateValue stored the value. From ConnectedState
   * to ConnectingState it stores and fires; from DisconnectedState it returns false before
   * updateValue runs, so nothing throws.
   */
  fun trySetValueAndNotify(newValue: ConnectionState): Boolean {
    val wasSet = lock.withLock {
      if (value == ConnectionTask || value == ConnectedState) {
        updateValue(newValue)
      }
      else {
        false
      }
    }
    // Firing after withLock has returned keeps handlers from running while the lock is held.
    if (wasSet) {
      changeSignal.fire(newValue)
    }
    return wasSet
  }

  fun setInitializingValueAndNotify(newValue: ConnectionState, block: () -> Unit) {
    if (!trySetValueAndNotify(newValue)) {
      return
    }
    // By this point change handlers have already received newValue, because trySetValueAndNotify
    // fires before it returns.
    block()
  }

  override fun asFlow(): Flow<ConnectionState> = LockedPropertyFlow(this)

  override var value: ConnectionState
    get() {
      // Read without taking the lock.
      return currentValue
    }
    set(newValue) {
      // Unlike trySetValueAndNotify, there is no state guard here, so a rejected transition throws
      // IllegalStateException to the caller.
      val updateResult = updateValue(newValue)
      if (updateResult) {
        changeSignal.fire(newValue)
      }
    }

  // Returns true only when the stored value was replaced.
  private fun updateValue(newValue: ConnectionState): Boolean {
    // Long.toInt keeps only the low 32 bits, and the same key is passed to every decodeString call
    // in this method.
    val key = 45921402875699L.toInt()

    lock.withLock {
      // Equal values return false first, so assigning ConnectionTask while already in
      // ConnectionTask is a silent no-op rather than an error.
      if (currentValue == newValue) {
        return false
      }
      when (newValue) {
        ConnectionTask -> {
          error(decodeString(-387442920 - 14338, -387442920 - 9654, key) + currentValue
                + decodeString(-387442920 - 14343, -387442920 - 19380, key))
        }
        else -> Unit
      }
      // Only ConnectionManager, ConnectingState and DisconnectedState restrict the next value;
      // from ConnectionTask or ConnectedState every other value falls through to the assignment.
      // For example, ConnectingState to DisconnectedState returns false and keeps ConnectingState.
      when (currentValue) {
        is ConnectionManager -> when(newValue) {
          is ConnectionTask -> {
            error(decodeString(-387442920 - 14329, -387442920 - 17698, key))
          }
          is ConnectionManager -> {
            // Reached only for a different ConnectionManager, because an equal one already
            // returned above; the existing one stays.
            return false
          }
          is DisconnectedState -> {
            return false
          }
          is ConnectingState -> {
            error(decodeString(-387442920 - 14331, 387442920 + 18154, key) + currentValue
                  + decodeString(-387442920 - 14332, 387442920 + 6016, key) + newValue)
          }
          is ConnectedState -> {
            error(decodeString(-387442920 - 14331, 387442920 + 18154, key) + currentValue
                  + decodeString(-387442920 - 14332, 387442920 + 6016, key) + newValue)
          }
        }
        is ConnectingState -> {
          when(newValue) {
            is ConnectionTask -> {
              error(decodeString(-387442920 - 14344, 387442920 + 7495, key))
            }
            is ConnectionManager -> {
              error(decodeString(-387442920 - 14341, 387442920 + 6184, key) + currentValue
                    + decodeString(-387442920 - 14342, 387442920 + 16771, key) + newValue)
            }
            is DisconnectedState -> {
              return false
            }
            is ConnectingState -> {
              return false
            }
            is ConnectedState -> {
              error(decodeString(-387442920 - 14331, 387442920 + 18154, key) + currentValue
                    + decodeString(-387442920 - 14332, 387442920 + 6016, key) + newValue)
            }
          }
        }
        is DisconnectedState -> {
          when (newValue) {
            is ConnectionTask -> {
              error(decodeString(-387442920 - 14329, -387442920 - 17698, key))
            }
            is ConnectionManager -> {
              error(decodeString(-387442920 - 14331, 387442920 + 18154, key) + currentValue
                    + decodeString(-387442920 - 14332, 387442920 + 6016, key) + newValue)
            }
            is DisconnectedState -> {
              return false
            }
            is ConnectingState -> {
              error(decodeString(-387442920 - 14331, 387442920 + 18154, key) + currentValue
                    + decodeString(-387442920 - 14332, 387442920 + 6016, key) + newValue)
            }
            is ConnectedState -> {
              error(decodeString(-387442920 - 14331, 387442920 + 18154, key) + currentValue
                    + decodeString(-387442920 - 14332, 387442920 + 6016, key) + newValue)
            }
          }
        }
        else -> Unit
      }
      // Stored while the lock is held, so advise reads either the old value or the new one, never
      // a half-finished transition.
      currentValue = newValue
    }

    return true
  }

  override fun advise(lifetime: Lifetime, handler: (ConnectionState) -> Unit) {
    // A dead lifetime gets neither the current value nor a subscription.
    if (!lifetime.isAlive) {
      return
    }
    // Holding the lock across the read and the subscription means no update can be stored between
    // them.
    lock.withLock {
      handler(this.value)
      this.change.advise(lifetime, handler)
    }
  }

  override val change: ISource<ConnectionState>
    get() = changeSignal

  /**
   * Skips updateValue and fires no event, so subscribers are not told of the return to
   * ConnectionTask.
   */
  fun reset() = lock.withLock {
    currentValue = ConnectionTask
  }

  companion object {
    // Per-position key of the packed string table.
    private val PACK_KEY = intArrayOf(123, 57, 70, 11, 2, 93, 72)

    // Substitution table selected by the first character of a packed entry.
    private val SHIFTS = intArrayOf(
      92, 222, 7, 56, 91, 176, 207, 45, 238, 195,
      205, 63, 22, 163, 135, 115, 236, 42, 2, 55,
      62, 39, 178, 193, 1, 31, 224, 85, 32, 113,
      206, 233, 101, 152, 169, 232, 130, 81, 171, 24,
      95, 84, 215, 111, 13, 58, 35, 100, 118, 20,
      234, 227, 201, 212, 76, 213, 15, 202, 17, 196,
      219, 128, 27, 86, 125, 228, 249, 121, 210, 137,
      170, 162, 123, 117, 142, 4, 116, 237, 226, 19,
      240, 65, 88, 155, 177, 66, 143, 40, 52, 10,
      0, 242, 87, 131, 194, 6, 145, 138, 217, 246,
      29, 255, 231, 57, 30, 11, 172, 188, 154, 132,
      174, 69, 59, 159, 208, 229, 175, 5, 161, 105,
      53, 49, 34, 235, 140, 141, 166, 192, 186, 43,
      247, 51, 148, 70, 146, 71, 119, 68, 80, 221,
      156, 124, 248, 168, 75, 83, 12, 26, 184, 44,
      185, 110, 64, 18, 245, 82, 211, 37, 54, 149,
      183, 134, 150, 47, 97, 173, 160, 200, 218, 209,
      214, 126, 252, 199, 41, 182, 225, 223, 16, 127,
      189, 25, 198, 204, 89, 239, 98, 23, 251, 253,
      3, 21, 122, 73, 9, 107, 254, 94, 109, 129,
      77, 153, 244, 103, 106, 61, 46, 74, 158, 167,
      157, 60, 99, 120, 90, 96, 147, 203, 79, 36,
      67, 179, 220, 139, 180, 190, 136, 50, 28, 48,
      187, 241, 78, 72, 151, 14, 102, 38, 191, 164,
      243, 250, 216, 8, 114, 104, 108, 93, 181, 33,
      165, 197, 133, 144, 112, 230
    )

    /**
     * Raw entries, filled by unpackStrings and indexed by the slot that decodeString computes.
     */
    private val packedStrings: Array<String?> = arrayOfNulls(13)

    /**
     * Per-slot cache, so each entry is decoded at most once.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(13)

    init {
      // The second pass starts at the slot count returned by the first, so both blobs fill one
      // table.
      val count = unpackStrings("", 40, 0)
      unpackStrings("", 51, count)
    }

    // Splits a length-prefixed blob into table entries; returns the next free slot.
    private fun unpackStrings(blob: String, seed: Int, start: Int): Int {
      var count = start
      // Starts at -1 so the increment at the top of the loop gives 0 for the first entry; later
      // increments step past the length character.
      var offset = -1
      // The first entry has a fixed length of 8, and each later entry takes its length from the
      // character just before it.
      var length = 8
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (pos in chars.indices) {
          // Each character is XORed with seed and with a key value that repeats every 7 positions.
          chars[pos] = (chars[pos].code xor (seed xor PACK_KEY[pos % 7])).toChar()
        }
        packedStrings[count++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) {
          return count
        }
        length = blob[offset].code
      }
    }

    // Decodes a packed table entry once and caches the result.
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // XOR with key and a constant, then masking to 16 bits, maps the caller's selector to a
      // table slot.
      val index = (selector xor key xor 0x3026) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = packedStrings[index]!!.toCharArray()
        // The low byte of the first packed character selects the shift from SHIFTS.
        val shift = SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor key
        // Low byte of mixed minus shift, wrapped into 0..255: a low byte of 10 with a shift of 30
        // gives -20, then 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Same for the second byte of mixed, which feeds the odd positions.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            // The key rolls forward as an 8-bit right rotation by 3 XOR the decoded character, so
            // 0x01 becomes 0x20 before the XOR; each character therefore depends on all earlier
            // ones of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
          }
          else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
