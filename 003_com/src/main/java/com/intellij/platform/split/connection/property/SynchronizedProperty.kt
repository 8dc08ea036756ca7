/*
 * Holds one ConnectionHelper value behind a reentrant lock, lets it move only along allowed state
 * transitions, and tells subscribers about each accepted change. Every write goes through
 * updateValue, which checks the transition and stores the value under the lock; the setter and
 * trySetValue then fire changeSignal outside the lock. Readers use advise, which passes the
 * current value and then later changes, or asFlow, which does the same as a flow. The companion
 * object holds the string tables that updateValue uses for its error messages.
 */
package com.intellij.platform.split.connection.property

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SynchronizedProperty : IProperty<ConnectionHelper>, IPropertyViewWithFlow<ConnectionHelper> {
  private val lock = ReentrantLock()
  /**
   * Replaced only inside updateValue or reset, always while holding lock.
   */
  private var currentValue: ConnectionHelper = EmptyState

  private val changeSignal = Signal<ConnectionHelper>()

  override var value: ConnectionHelper
    get() = currentValue
    set(v) {
      // A false result means the value was equal or the transition leaves the value as it is, so
      // no event is fired; disallowed transitions throw before this point.
      if (!updateValue(v)) return
      changeSignal.fire(v)
    }

  override fun set(v: ConnectionHelper) {
    value = v
  }

  /**
   * Updates the value only while the current one is EmptyState or CompletedState.
   */
  fun trySetValue(newValue: ConnectionHelper): Boolean {
    // The check of the current value and the update happen under one lock, so no other writer can
    // change the value between them; updateValue takes the same reentrant lock again.
    val shouldChange = lock.withLock {
      return@withLock when (this@SynchronizedProperty.value) {
        EmptyState, CompletedState -> updateValue(newValue)
        else -> false
      }
    }

    if (!shouldChange) {
      return false
    }

    // Fired after the lock is released, so handlers run without holding it.
    changeSignal.fire(newValue)
    return true
  }

  /**
   * Sets value and runs block action if it will be set.
   */
  fun setAndRun(newValue: ConnectionHelper, block: () -> Unit) {
    // The block runs only when trySetValue reports a change, so it never runs for a rejected or
    // equal value.
    if (!trySetValue(newValue))
      return

    block()
  }

  /**
   * Exposes the value as a flow.
   */
  override fun asFlow(): Flow<ConnectionHelper> {
    return ValueFlow(this)
  }

  // Returns true if the stored value was replaced; disallowed transitions throw.
  private fun updateValue(newValue: ConnectionHelper): Boolean {
    // toInt keeps only the low 32 bits of the literal.
    val key = 7651670631585L.toInt()
    return lock.withLock {
      // Setting the same value again is a no-op that returns false and fires nothing.
      if (currentValue == newValue) return false

      // EmptyState is always rejected here; reset is the only way back to it.
      if (newValue == EmptyState)
        error(decodeString(1961069340 + 27226, 1961069340 + 7397, key) + currentValue +
              decodeString(1961069340 + 27221, -1961069340 - 24797, key))

      // The stored value is replaced only when the current value is not ErrorState,
      // TransitionalState or TerminalState; from those three, each allowed target returns false
      // without a change and every other target throws.
      when (currentValue) {
        is ErrorState -> {
          when (newValue) {
            is EmptyState -> error(decodeString(1961069340 + 27220, -1961069340 - 10514, key))
            is ErrorState, is TerminalState -> Unit
            is TransitionalState ->
              error(decodeString(1961069340 + 27223, 1961069340 + 4202, key) + currentValue +
                    decodeString(1961069340 + 27222, 1961069340 + 27697, key) + newValue)
            is CompletedState ->
              error(decodeString(1961069340 + 27233, 1961069340 + 15944, key) + currentValue +
                    decodeString(1961069340 + 27232, -1961069340 - 5960, key) + newValue)
          }
          return false
        }
        is TransitionalState -> {
          when (newValue) {
            is EmptyState -> error(decodeString(1961069340 + 27235, -1961069340 - -1340, key))
            is ErrorState ->
              error(decodeString(1961069340 + 27233, 1961069340 + 15944, key) + currentValue +
                    decodeString(1961069340 + 27232, -1961069340 - 5960, key) + newValue)
            is TerminalState, is TransitionalState -> Unit
            is CompletedState ->
              error(decodeString(1961069340 + 27233, 1961069340 + 15944, key) + currentValue +
                    decodeString(1961069340 + 27232, -1961069340 - 5960, key) + newValue)
          }
          return false
        }
        is TerminalState -> {
          when (newValue) {
            is EmptyState -> error(decodeString(1961069340 + 27235, -1961069340 - -1340, key))
            is ErrorState, is CompletedState, is TransitionalState ->
              error(decodeString(1961069340 + 27233, 1961069340 + 15944, key) + currentValue +
                    decodeString(1961069340 + 27232, -1961069340 - 5960, key) + newValue)
            is TerminalState -> Unit
          }
          return false
        }
        else -> {}
      }

      currentValue = newValue
      true
    }
  }

  override fun advise(lifetime: Lifetime, handler: (ConnectionHelper) -> Unit) {
    // A dead lifetime gets neither the current value nor a subscription.
    if (!lifetime.isAlive) {
      return
    }

    // Holding the lock keeps updateValue from changing the value between reading it for the
    // handler and subscribing.
    lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  override val change: ISource<ConnectionHelper>
    get() = changeSignal

  /**
   * Writes EmptyState directly, skipping the transition checks and firing no change event.
   */
  fun reset() {
    lock.withLock { currentValue = EmptyState }
  }

  private class ValueFlow(private val property: SynchronizedProperty) : Flow<ConnectionHelper> {
    override suspend fun collect(collector: FlowCollector<ConnectionHelper>) {
      // With unlimited capacity, trySend from the signal handler never fails for lack of room.
      val channel = Channel<ConnectionHelper>(Channel.UNLIMITED)
      val definition = LifetimeDefinition()
      try {
        property.lock.withLock {
          // The current value goes first, then every later change in the order the signal fires.
          channel.trySend(property.value)
          property.change.advise(definition) { channel.trySend(it) }
        }
        // The channel is never closed, so collection ends only through cancellation or an
        // exception from emit.
        for (next in channel) {
          collector.emit(next)
        }
      }
      finally {
        // Terminating the definition ends the change subscription when collection stops.
        definition.terminate()
      }
    }
  }

  companion object {
    /**
     * Seven per-position keys, cycled with index % 7 in unpack.
     */
    private val CHUNK_KEYS = intArrayOf(52, 105, 7, 17, 50, 5, 47)

    /**
     * Indexed by the low byte of a stored string's first char, so it needs 256 entries.
     */
    private val OFFSET_TABLE = intArrayOf(
      32, 120, 206, 236, 14, 102, 238, 127, 196, 66,
      64, 175, 15, 106, 113, 168, 142, 67, 62, 85,
      177, 222, 253, 129, 69, 208, 55, 241, 174, 135,
      84, 213, 212, 178, 71, 61, 18, 246, 56, 101,
      198, 185, 72, 187, 38, 76, 232, 12, 242, 221,
      215, 83, 116, 131, 95, 51, 28, 176, 107, 58,
      119, 154, 205, 10, 164, 81, 44, 54, 4, 197,
      104, 226, 128, 254, 227, 155, 163, 201, 118, 22,
      160, 1, 91, 225, 80, 96, 16, 49, 234, 204,
      82, 39, 152, 53, 247, 60, 136, 86, 92, 244,
      172, 249, 161, 43, 8, 167, 228, 158, 36, 159,
      223, 207, 173, 5, 26, 143, 156, 94, 192, 230,
      195, 33, 121, 88, 214, 23, 3, 52, 153, 48,
      209, 78, 110, 210, 11, 87, 57, 202, 218, 180,
      45, 133, 50, 157, 245, 111, 150, 217, 141, 211,
      189, 239, 7, 199, 70, 181, 30, 237, 130, 184,
      6, 190, 171, 75, 47, 74, 46, 166, 151, 99,
      140, 235, 145, 20, 63, 220, 169, 240, 148, 93,
      134, 17, 137, 59, 100, 138, 77, 21, 186, 2,
      252, 124, 243, 79, 219, 224, 68, 105, 24, 162,
      144, 9, 229, 37, 182, 112, 122, 98, 65, 27,
      179, 31, 117, 132, 123, 73, 108, 115, 231, 216,
      139, 203, 125, 200, 191, 146, 170, 42, 165, 13,
      193, 25, 188, 19, 248, 233, 114, 90, 250, 41,
      126, 97, 34, 29, 109, 194, 35, 103, 149, 40,
      255, 147, 251, 183, 89, 0
    )

    /**
     * Both arrays have 13 slots; decodedStrings caches the result for each slot of encodedStrings.
     */
    private val encodedStrings = arrayOfNulls<String>(13)
    private val decodedStrings = arrayOfNulls<String>(13)

    init {
      val count = unpack("", 80, 0)
      // The second call continues at the slot count returned by the first.
      unpack("", 57, count)
    }

    // Splits length-prefixed chunks out of the data and stores them xor-ed with the key.
    private fun unpack(data: String, key: Int, start: Int): Int {
      var count = start
      var position = -1
      // The first chunk is 8 chars long; each later chunk's length is read from the char right
      // after the previous chunk.
      var length = 8
      while (true) {
        position++
        val chars = data.substring(position, position + length).toCharArray()
        var index = 0
        do {
          // Each char is xor-ed with the call's key combined with the key for its position.
          chars[index] = (chars[index].code xor (key xor CHUNK_KEYS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        encodedStrings[count++] = String(chars).intern()
        position += length
        // Returns the next free slot index, so a following call can append after it.
        if (position >= data.length) return count
        length = data[position].code
      }
    }

    private fun decodeString(first: Int, second: Int, key: Int): String {
      // The masked result selects the slot in encodedStrings and decodedStrings.
      val index = (first xor key xor 0xffffd1d4.toInt()) and 0xffff
      // Each slot is decoded once; later calls return the cached string.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val offset = OFFSET_TABLE[chars[0].code and 0xff]
        val mixed = second xor key
        // Two running keys, one for even and one for odd positions, come from the low and high
        // bytes of second xor key minus the table offset; a negative result wraps, so a byte of 4
        // with an offset of 10 gives -6 and then 250.
        var even = (mixed and 0xff) - offset
        if (even < 0) even += 256
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) odd += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            // The key is rotated right by 3 within a byte and then xor-ed with the decoded char,
            // so for example a key of 1 becomes 32 before the xor.
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
