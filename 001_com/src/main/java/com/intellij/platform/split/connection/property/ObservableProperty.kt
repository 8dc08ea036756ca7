/*
 * Holds a connection state behind a lock, decides which transitions are accepted, and broadcasts
 * each accepted change to subscribers through a signal. Every write goes through update, which
 * stores the new state under the lock; the caller fires the signal only after update returns true.
 * setIfChanged and setAndRun try a change only while the current state is ConnectingState or
 * Cancelled, while plain assignment applies update's rules from any state. Error messages for
 * rejected transitions are built by companion helpers that rebuild strings from stored character
 * data and cache them by index.
 */
package com.intellij.platform.split.connection.property

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ObservableProperty : IProperty<ConnectionState>, IPropertyViewWithFlow<ConnectionState> {
  private val lock = ReentrantLock()
  /**
   * Starts as ConnectingState, and resetToDefault can put it back there.
   */
  private var currentValue: ConnectionState = ConnectingState
  private val changeSignal = Signal<ConnectionState>()

  override var value: ConnectionState
    get() = currentValue
    set(newValue) {
      // The signal fires after update has released the lock, and only when a change was stored.
      if (update(newValue)) changeSignal.fire(newValue)
    }

  override fun set(newValue: ConnectionState) {
    value = newValue
  }

  /**
   * Returns true only when the change was stored. For example, from Cancelled to Active, update
   * reaches its fall-through branch, stores Active and returns true. From Active, update is never
   * called and the result is false.
   */
  fun setIfChanged(newValue: ConnectionState): Boolean {
    val changed = lock.withLock {
      // The lock is reentrant, so update can acquire it again while it is held here.
      if (value == ConnectingState || value == Cancelled) update(newValue)
      else false
    }

    if (changed) changeSignal.fire(newValue)

    return changed
  }

  fun setAndRun(newValue: ConnectionState, block: () -> Unit) {
    // Runs block on the calling thread, after subscribers have already been notified.
    if (setIfChanged(newValue)) block()
  }

  override fun asFlow(): Flow<ConnectionState> {
    return FlowAdapter(this)
  }

  /**
   * An equal value is ignored and a move to ConnectingState throws. When the current state is
   * FailedConnectionState, Done or Active, each target either throws or is silently dropped. A new
   * value is stored only when the current state is none of those three.
   */
  private fun update(newValue: ConnectionState): Boolean {
    val stringKey = 84777619019162L
    return lock.withLock {
      when {
        // Because withLock is inline, this return leaves update itself.
        currentValue == newValue -> {
          return false
        }

        newValue == ConnectingState -> {
          error(decryptString(740414430 + 24175, -740414430 - 36994, stringKey.toInt()) + currentValue +
                decryptString(740414430 + 24172, -740414430 - 28185, stringKey.toInt()))
        }

        // A move to another FailedConnectionState or to Active is dropped without an error, and
        // nothing is stored.
        currentValue is FailedConnectionState -> {
          when (newValue) {
            is ConnectingState -> error(decryptString(740414430 + 24173, -740414430 - 41419, stringKey.toInt()))
            is FailedConnectionState, is Active -> {}
            is Done -> error(decryptString(740414430 + 24170, -740414430 - 25926, stringKey.toInt()) + currentValue +
                             decryptString(740414430 + 24171, -740414430 - 41890, stringKey.toInt()) + newValue)
            is Cancelled -> error(decryptString(740414430 + 24168, -740414430 - 33969, stringKey.toInt()) + currentValue +
                                  decryptString(740414430 + 24169, 740414430 + 27376, stringKey.toInt()) + newValue)
          }
          return false
        }

        currentValue is Done -> {
          when (newValue) {
            is ConnectingState -> error(decryptString(740414430 + 24166, 740414430 + 12256, stringKey.toInt()))
            is FailedConnectionState -> error(decryptString(740414430 + 24168, -740414430 - 33969, stringKey.toInt()) + currentValue +
                                              decryptString(740414430 + 24169, 740414430 + 27376, stringKey.toInt()) + newValue)
            is Active, is Done -> {}
            is Cancelled -> error(decryptString(740414430 + 24168, -740414430 - 33969, stringKey.toInt()) + currentValue +
                                  decryptString(740414430 + 24169, 740414430 + 27376, stringKey.toInt()) + newValue)
          }
          return false
        }

        currentValue is Active -> {
          when (newValue) {
            is ConnectingState -> error(decryptString(740414430 + 24166, 740414430 + 12256, stringKey.toInt()))
            is FailedConnectionState, is Cancelled, is Done ->
              error(decryptString(740414430 + 24168, -740414430 - 33969, stringKey.toInt()) + currentValue +
                    decryptString(740414430 + 24169, 740414430 + 27376, stringKey.toInt()) + newValue)
            is Active -> {}
          }
          return false
        }

        else -> {}
      }

      // Only the fall-through branch reaches this line.
      currentValue = newValue
      true
    }
  }

  /**
   * If the lifetime is already terminated, the handler is not called at all.
   */
  override fun advise(lifetime: Lifetime, handler: (ConnectionState) -> Unit) {
    if (!lifetime.isAlive) return

    // The replay of the current value and the subscription both happen under the lock, so update
    // cannot store a value between them.
    lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  override val change: ISource<ConnectionState>
    get() = changeSignal

  /**
   * Goes around update's rule against ConnectingState and fires no signal, so subscribers are not
   * told about the reset.
   */
  fun resetToDefault() {
    lock.withLock {
      currentValue = ConnectingState
    }
  }

  companion object {
    // Per-position masks applied to the stored string segments
    private val segmentMasks = intArrayOf(43, 74, 37, 53, 1, 77, 5)

    // Key offset selected by the first character of an encoded string
    private val keyOffsets = intArrayOf(
      2, 31, 98, 29, 234, 161, 216, 136, 128, 40, 89, 115, 199, 116, 236, 166,
      5, 42, 204, 220, 124, 67, 144, 171, 126, 88, 54, 48, 28, 27, 143, 212,
      240, 254, 131, 4, 70, 187, 193, 25, 49, 174, 102, 24, 138, 56, 32, 129,
      76, 94, 7, 213, 156, 251, 111, 191, 153, 189, 159, 231, 248, 123, 120, 182,
      63, 181, 246, 175, 108, 211, 92, 195, 225, 149, 205, 34, 37, 38, 253, 83,
      158, 109, 53, 35, 101, 173, 151, 210, 183, 60, 72, 155, 157, 11, 18, 75,
      64, 20, 33, 134, 232, 141, 201, 235, 192, 209, 147, 100, 165, 150, 55, 164,
      57, 79, 207, 242, 105, 146, 93, 21, 217, 222, 58, 133, 43, 127, 15, 202,
      170, 19, 16, 30, 233, 91, 65, 135, 95, 112, 167, 229, 168, 77, 46, 130,
      81, 139, 198, 219, 13, 14, 214, 145, 249, 245, 113, 140, 152, 237, 44, 71,
      23, 96, 154, 97, 203, 87, 82, 106, 247, 243, 45, 194, 74, 163, 177, 197,
      178, 84, 218, 255, 184, 107, 10, 103, 39, 142, 90, 47, 0, 125, 238, 62,
      244, 3, 206, 6, 228, 73, 215, 61, 148, 110, 50, 122, 224, 69, 80, 59,
      68, 86, 250, 66, 188, 252, 41, 114, 185, 241, 162, 227, 221, 36, 196, 22,
      118, 1, 12, 17, 117, 104, 169, 99, 121, 186, 172, 180, 132, 160, 200, 179,
      52, 9, 137, 190, 226, 119, 208, 78, 85, 176, 223, 239, 26, 8, 51, 230
    )

    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // There are thirteen slots, and the segments from both sources fill them in order.
      val strings = arrayOfNulls<String>(13)
      var count = 0
      // Two lists of length-prefixed segments, each unmasked with its own key
      for ((blob, key) in listOf("" to 40, "" to 102)) {
        val length = blob.length
        // The first segment is eight characters long. After that, the character following each
        // segment gives the next segment's length.
        var segmentLength = 8
        var position = -1
        while (true) {
          position++
          val chars = blob.substring(position, position + segmentLength).toCharArray()
          var i = 0
          do {
            // Mask positions repeat every seven characters, because the index is taken modulo the
            // size of segmentMasks.
            chars[i] = (chars[i].code xor (key xor segmentMasks[i % 7])).toChar()
            i++
          } while (i < chars.size)
          strings[count++] = String(chars).intern()
          position += segmentLength
          if (position >= length) break
          segmentLength = blob[position].code
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(13)
    }

    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept, and they must fall within the thirteen cached slots.
      val index = (id xor key xor 0xffffe7d4.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first character selects an entry in keyOffsets.
        val offset = keyOffsets[chars[0].code and 0xff]
        val mixed = seed xor key
        // Even positions take the low byte of seed xor key, and odd positions take the next byte.
        // Each is reduced by the offset and wrapped into 0 to 255.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character, its key is rotated right by three within eight bits and xored
            // with the decoded character. For example, a key of 1 rotates to 32. Each output
            // therefore depends on the earlier characters with the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The result is cached, so each index is rebuilt only once.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
