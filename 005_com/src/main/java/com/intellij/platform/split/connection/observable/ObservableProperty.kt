/*
 * Holds one StringKeyTable connection state behind a reentrant lock and publishes each accepted
 * change through a Signal, which advise, change and asFlow expose to listeners. Every write passes
 * through assignIfDifferent, which stores a different value only while the current one is
 * ConnectionStatus or ClosingState. From FailedState, FailedValue or ClosedState a write is either
 * ignored or throws. The plain setter lets those errors escape, while trySet refuses writes up
 * front once the state has left those two states. Error texts come from the companion's decode,
 * which caches each message after its first use.
 */
package com.intellij.platform.split.connection.observable

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ObservableProperty : IProperty<StringKeyTable>, IPropertyViewWithFlow<StringKeyTable> {
  /**
   * Must be reentrant because trySet holds it while calling assignIfDifferent, which locks again.
   */
  private val lock: ReentrantLock = ReentrantLock()
  /**
   * Starting state; reset also returns here.
   */
  private var storage: StringKeyTable = ConnectionStatus
  private val changeSignal: Signal<StringKeyTable> = Signal()

  /**
   * Returns false without throwing when the current value is FailedState, FailedValue or
   * ClosedState. From ClosingState, asking for ConnectionStatus still throws. The signal fires
   * after the lock is released, so listeners never run while holding it.
   */
  fun trySet(newValue: StringKeyTable): Boolean {
    val changed = lock.withLock {
      if (value == ConnectionStatus || value == ClosingState) assignIfDifferent(newValue) else false
    }
    if (changed) {
      changeSignal.fire(newValue)
    }
    return changed
  }

  /**
   * block runs only after a real change, and after listeners have already seen the new value.
   */
  fun setIfChangedThen(newValue: StringKeyTable, block: () -> Unit) {
    if (trySet(newValue)) {
      block()
    }
  }

  /**
   * Writes storage directly, so no transition rules apply and changeSignal does not fire;
   * subscribers are not told of the reset.
   */
  fun reset() = lock.withLock {
    storage = ConnectionStatus
  }

  override fun asFlow(): Flow<StringKeyTable> = PropertyFlow(this)

  override fun set(value: StringKeyTable) {
    this.value = value
  }

  /**
   * Illegal transitions throw from assignIfDifferent; listeners are notified only when it reports
   * a stored change.
   */
  override var value: StringKeyTable
    get() = storage
    set(newValue) {
      if (!assignIfDifferent(newValue)) {
        return
      }
      changeSignal.fire(newValue)
    }

  /**
   * Returns true only when storage was replaced. For example, ClosingState to ClosedState stores
   * the value and returns true. A second write of ClosedState returns false at the equality check,
   * and ClosedState to FailedState throws.
   */
  private fun assignIfDifferent(newValue: StringKeyTable): Boolean = lock.withLock {
    val messageKey = 113260054450924L.toInt()
    // Equality is tested first, so repeating the current value is a silent no-op even in
    // ClosedState.
    if (storage == newValue) return false
    // Going back to ConnectionStatus is refused from any other value; only reset can do it.
    if (newValue == ConnectionStatus) {
      error(decode(-1766823600 - (-24819).toChar().code, 1766823600 + (-25086).toChar().code, messageKey) + storage +
            decode(-1766823600 - (-24820).toChar().code, 1766823600 + (-27236).toChar().code, messageKey))
    }
    return when (storage) {
      is FailedState -> when (newValue) {
        is ConnectionStatus -> error(decode(-1766823600 - (-24821).toChar().code, 1766823600 + (-31137).toChar().code, messageKey))
        is FailedState,
        is ClosedState -> false

        is FailedValue -> error(decode(-1766823600 - (-24822).toChar().code, 1766823600 + (-10524).toChar().code, messageKey) + storage +
                                decode(-1766823600 - (-24823).toChar().code, -1766823600 - (-28643).toChar().code, messageKey) + newValue)

        is ClosingState -> error(describeTransition(storage, newValue))
      }

      is FailedValue -> when (newValue) {
        is ConnectionStatus -> error(decode(-1766823600 - (-24826).toChar().code, -1766823600 - (-26839).toChar().code, messageKey))
        is FailedState,
        is ClosingState -> error(describeTransition(storage, newValue))

        is FailedValue,
        is ClosedState -> false
      }

      is ClosedState -> when (newValue) {
        is ConnectionStatus -> error(decode(-1766823600 - (-24826).toChar().code, -1766823600 - (-26839).toChar().code, messageKey))
        is FailedState,
        is FailedValue,
        is ClosingState -> error(describeTransition(storage, newValue))

        is ClosedState -> false
      }

      else -> {
        // Reached only when storage is ConnectionStatus or ClosingState.
        storage = newValue
        true
      }
    }
  }

  /**
   * Under the lock, the handler first receives the current value and then subscribes. Holding the
   * lock keeps storage from being reassigned between those two steps.
   */
  override fun advise(lifetime: Lifetime, handler: (StringKeyTable) -> Unit) {
    if (!lifetime.isAlive) {
      return
    }
    lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  override val change: ISource<StringKeyTable>
    get() = changeSignal

  companion object {
    /**
     * Indexed by offset % 7, so the mask pattern repeats every seven characters.
     */
    private val CHUNK_MASKS = intArrayOf(43, 97, 12, 35, 58, 80, 123)

    private val SEED_TABLE = intArrayOf(
      19, 2, 140, 214, 63, 195, 84, 73, 239, 152, 55, 144, 6, 184, 125, 181,
      102, 247, 178, 83, 132, 112, 97, 133, 42, 199, 165, 49, 9, 79, 192, 53,
      141, 157, 40, 246, 250, 185, 1, 194, 17, 29, 14, 87, 143, 222, 186, 82,
      78, 7, 228, 0, 248, 241, 238, 76, 129, 187, 145, 209, 39, 254, 252, 119,
      201, 64, 177, 200, 216, 169, 147, 68, 54, 91, 75, 4, 26, 106, 116, 86,
      249, 67, 69, 77, 10, 15, 57, 124, 16, 235, 33, 47, 100, 22, 221, 104,
      183, 101, 136, 206, 30, 251, 13, 182, 164, 196, 243, 131, 197, 159, 244, 92,
      236, 232, 223, 156, 11, 90, 74, 227, 48, 60, 70, 198, 18, 188, 66, 160,
      245, 148, 38, 139, 142, 121, 191, 189, 5, 71, 44, 190, 153, 128, 168, 207,
      32, 130, 117, 65, 138, 137, 85, 25, 103, 174, 211, 21, 37, 230, 59, 12,
      43, 204, 180, 203, 179, 172, 210, 96, 202, 34, 61, 171, 173, 89, 81, 72,
      225, 170, 231, 122, 163, 193, 213, 175, 126, 95, 3, 56, 154, 123, 31, 20,
      161, 107, 220, 242, 219, 234, 167, 158, 23, 212, 229, 205, 88, 36, 134, 8,
      58, 105, 114, 215, 224, 51, 118, 45, 237, 120, 217, 255, 35, 135, 127, 155,
      99, 93, 50, 46, 27, 111, 108, 146, 109, 62, 110, 218, 94, 226, 41, 52,
      253, 113, 208, 233, 166, 176, 240, 149, 80, 98, 150, 115, 151, 28, 24, 162,
    )

    // encoded messages, unpacked from two length-prefixed blocks
    private val packedStrings: Array<String?> = arrayOfNulls<String>(13).also { target ->
      val next = unpack("", 59, target, 0)
      unpack("", 115, target, next)
    }

    private val decodedStrings: Array<String?> = arrayOfNulls(13)

    /**
     * Splits data into chunks and XORs each character with key xor a chunk mask. The first chunk
     * is 8 characters long; the character after each chunk gives the next chunk's length. Returns
     * the next free slot in target, so a second call can continue filling the same array.
     */
    private fun unpack(data: String, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = 8
      var position = -1
      while (true) {
        position++
        val chars = data.substring(position, position + length).toCharArray()
        for (offset in chars.indices) {
          chars[offset] = (chars[offset].code xor (key xor CHUNK_MASKS[offset % 7])).toChar()
        }
        target[index++] = String(chars).intern()
        position += length
        if (position >= data.length) {
          return index
        }
        length = data[position].code
      }
    }

    // decodes a message once and caches it
    private fun decode(selector: Int, salt: Int, key: Int): String {
      // The low 16 bits select a slot that is shared by packedStrings and the decodedStrings
      // cache.
      val index = (selector xor key xor 0xffffd8ac.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = packedStrings[index]!!.toCharArray()
      // The seed depends on the raw first character, before it is transformed.
      val seed = SEED_TABLE[chars[0].code and 0xff]
      val mixed = salt xor key
      // The low byte of mixed feeds even positions and the next byte feeds odd ones; subtracting
      // the seed and adding 256 keeps each key in 0..255.
      var evenKey = (mixed and 0xff) - seed
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - seed
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 (0x01 becomes 0x20), then mixes in the just-decoded
          // character, so every output depends on the characters before it.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }

    /**
     * Builds a message with the from and to states placed between two decoded fragments.
     */
    private fun describeTransition(from: StringKeyTable, to: StringKeyTable): String {
      val messageKey = 113260054450924L.toInt()
      return decode(-1766823600 - (-24824).toChar().code, -1766823600 - (-20118).toChar().code, messageKey) + from +
             decode(-1766823600 - (-24825).toChar().code, 1766823600 + 29928, messageKey) + to
    }
  }
}
