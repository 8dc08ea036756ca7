/*
 * Keeps one ExecutionGuard session state, starting at Connecting, and lets it move only along
 * permitted transitions. Every write goes through assign, which compares the old and new values
 * under a reentrant lock and either stores the new value, refuses it, or throws for a forbidden
 * move. Accepted changes are fired through a signal after the lock is released. Subscribers added
 * with advise first receive the current value. Error messages are built from strings that the
 * companion unpacks once and decodes on first use.
 */
package com.jetbrains.rd.platform.codeWithMe.session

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
 * Holds the session state. Transitions are validated under a lock and every accepted change is fired to subscribers.
 */
internal class LockedProperty : IProperty<ExecutionGuard>, IPropertyViewWithFlow<ExecutionGuard> {
  /**
   * Reentrant because assign takes the lock again while setIfChanged and advise already hold it.
   */
  private val lock = ReentrantLock()

  /**
   * Backing state, written only by assign's accepting branch and by reset, both under the lock.
   */
  private var current: ExecutionGuard = Connecting
  override var value: ExecutionGuard
    get() = current
    set(value) {
      // The signal fires outside the lock and only when assign stored the value, so equal or
      // refused values produce no event.
      if (assign(value)) {
        changeSignal.fire(value)
      }
    }

  private val changeSignal = Signal<ExecutionGuard>()

  override fun set(newValue: ExecutionGuard) {
    value = newValue
  }

  /**
   * Returns true only if the state was Connecting or Connected and assign stored the new value.
   * The state check and the store happen in one locked section, so no other writer can change the
   * state in between. From any other state nothing is attempted and no error is thrown.
   */
  fun setIfChanged(newValue: ExecutionGuard): Boolean {
    if (lock.withLock {
        if (current is Connecting && assign(newValue)) {
          true
        }
        else current is Connected && assign(newValue)
      }) {
      changeSignal.fire(newValue)
      return true
    }
    return false
  }

  /**
   * Runs block only after an accepted change: going from Connecting to Connected runs it once, and
   * a repeated Connected call skips it.
   */
  fun setAndRun(newValue: ExecutionGuard, block: () -> Unit) {
    if (!setIfChanged(newValue)) {
      return
    }

    block()
  }

  override val change: ISource<ExecutionGuard>
    get() = changeSignal

  /**
   * The handler sees the current value and is subscribed while the lock is held, so no assignment
   * can slip between the two steps. A dead lifetime leaves nothing subscribed and the handler is
   * not called.
   */
  override fun advise(lifetime: Lifetime, handler: (ExecutionGuard) -> Unit) {
    if (lifetime.isAlive) {
      lock.withLock {
        handler(value)
        changeSignal.advise(lifetime, handler)
      }
    }
  }

  override fun asFlow(): Flow<ExecutionGuard> = ValueFlow(this)

  /**
   * Returns false for an equal value and throws for any move to Connecting. From DerivedValue,
   * ConnectionFailure or ClosedState it either throws on a forbidden target or returns false
   * without storing, so those states never change here. Only from other states, such as Connecting
   * or Connected, is the new value stored.
   */
  private fun assign(newValue: ExecutionGuard): Boolean {
    val salt = 15272699487463L.toInt()
    return lock.withLock {
      if (current == newValue) {
        return@withLock false
      }

      if (newValue == Connecting) {
        error(decrypt(-204207060 - 21570, -204207060 - 4464, salt) + current +
              decrypt(-204207060 - 21567, -204207060 - 19417, salt))
      }

      //old Value => new value
      return@withLock when (val oldValue = current) {
        is DerivedValue -> {
          when (newValue) {
            is Connecting -> error(decrypt(-204207060 - 21568, 204207060 + 23230, salt))
            is DerivedValue -> Unit
            is ClosedState -> Unit
            is ConnectionFailure -> error(decrypt(-204207060 - 21565, 204207060 + 3605, salt) + oldValue +
                                          decrypt(-204207060 - 21566, -204207060 - 26798, salt) + newValue)
            is Connected -> error(decrypt(-204207060 - 21579, 204207060 + 5409, salt) + oldValue +
                                  decrypt(-204207060 - 21580, 204207060 + 14541, salt) + newValue)
          }
          // Permitted targets are accepted without error but are not stored.
          false
        }
        is ConnectionFailure -> {
          when (newValue) {
            is Connecting -> error(decrypt(-204207060 - 21577, -204207060 - 22528, salt))
            is DerivedValue -> error(decrypt(-204207060 - 21579, 204207060 + 5409, salt) + oldValue +
                                     decrypt(-204207060 - 21580, 204207060 + 14541, salt) + newValue)
            is ClosedState -> Unit
            is ConnectionFailure -> Unit
            is Connected -> error(decrypt(-204207060 - 21579, 204207060 + 5409, salt) + oldValue +
                                  decrypt(-204207060 - 21580, 204207060 + 14541, salt) + newValue)
          }
          false
        }
        is ClosedState -> {
          when (newValue) {
            is Connecting -> error(decrypt(-204207060 - 21577, -204207060 - 22528, salt))
            is DerivedValue, is Connected, is ConnectionFailure ->
              error(decrypt(-204207060 - 21579, 204207060 + 5409, salt) + oldValue +
                    decrypt(-204207060 - 21580, 204207060 + 14541, salt) + newValue)
            is ClosedState -> Unit
          }
          false
        }
        else -> {
          current = newValue
          true
        }
      }
    }
  }

  /**
   * Returns to the initial state, bypassing assign's ban on Connecting and firing no change event.
   */
  fun reset() {
    lock.withLock {
      current = Connecting
    }
  }

  companion object {
    /**
     * Both arrays have 13 slots. Init fills encoded in chunk order, and decoded caches decrypt
     * results under the same index.
     */
    private val encoded = arrayOfNulls<String>(13)
    private val decoded = arrayOfNulls<String>(13)
    /**
     * Lookup table indexed by the low byte of a chunk's first character; it gives the offset
     * subtracted from both decrypt keys.
     */
    private val offsets = intArrayOf(
      182, 213, 63, 20, 238, 109, 180, 34, 133, 178, 244, 36, 35, 156, 7, 107,
      106, 136, 173, 89, 152, 92, 174, 125, 21, 12, 195, 102, 221, 30, 4, 62,
      128, 250, 9, 26, 94, 73, 17, 64, 110, 126, 149, 23, 120, 255, 48, 169,
      39, 14, 172, 254, 141, 97, 241, 6, 54, 91, 245, 218, 157, 90, 233, 80,
      193, 199, 31, 134, 104, 13, 212, 71, 52, 113, 209, 203, 85, 99, 170, 49,
      196, 194, 228, 246, 19, 40, 179, 15, 45, 161, 132, 138, 148, 117, 86, 226,
      68, 171, 242, 146, 188, 127, 16, 56, 115, 8, 81, 248, 61, 237, 159, 220,
      88, 168, 41, 65, 222, 37, 143, 229, 24, 211, 101, 108, 53, 225, 100, 217,
      111, 121, 124, 3, 147, 150, 129, 184, 47, 10, 239, 192, 252, 18, 164, 139,
      154, 236, 243, 83, 208, 160, 186, 183, 22, 231, 140, 200, 202, 207, 181, 155,
      240, 227, 105, 235, 33, 114, 27, 123, 112, 28, 205, 130, 60, 93, 103, 87,
      116, 43, 70, 191, 204, 67, 163, 135, 58, 0, 214, 98, 82, 185, 224, 206,
      44, 95, 2, 59, 219, 177, 69, 253, 167, 57, 1, 166, 38, 210, 175, 119,
      66, 165, 79, 74, 142, 96, 32, 234, 76, 25, 55, 215, 72, 158, 122, 223,
      75, 198, 50, 249, 51, 190, 131, 189, 197, 144, 118, 230, 251, 11, 137, 232,
      78, 201, 77, 162, 84, 176, 42, 153, 151, 46, 145, 29, 247, 5, 187, 216
    )

    init {
      val masks = intArrayOf(108, 27, 123, 60, 26, 122, 12)
      var count = 0
      // Each blob holds length-prefixed chunks; the first chunk is 8 characters long.
      for ((blob, key) in arrayOf("" to 79, "" to 36)) {
        var pos = 0
        var size = 8
        while (true) {
          val chars = blob.substring(pos, pos + size).toCharArray()
          var i = 0
          do {
            chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
            i++
          } while (i < chars.size)
          encoded[count++] = String(chars).intern()
          pos += size
          if (pos >= blob.length) break
          size = blob[pos].code
          pos++
        }
      }
    }

    private fun decrypt(id: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits are kept, and the result must fall within the 13 cached slots.
      val index = (id xor salt xor 0x530e) and 0xffff
      if (decoded[index] == null) {
        val chars = encoded[index]!!.toCharArray()
        val offset = offsets[chars[0].code and 0xff]
        val mixed = seed xor salt
        // The result is wrapped into 0..255: a low byte of 10 with offset 30 gives -20, which
        // becomes 236.
        var even = (mixed and 0xff) - offset
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) {
          odd += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            // The key rolls on by rotating right by 3 within 8 bits, then xoring with the decoded
            // character; for example, key 1 becomes 32 before the xor.
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls with the same index return this cached string.
        decoded[index] = String(chars).intern()
      }
      return decoded[index]!!
    }
  }
}
