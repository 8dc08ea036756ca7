/*
 * Holds the current ConnectionSettings as a guarded state machine that callers can read, subscribe
 * to or collect as a flow. Every write goes through update under a reentrant lock, and update only
 * changes the value while it is ConnectingState or ConnectedState; ConnectionError, FlagValue and
 * DisconnectedState then stay fixed, ignoring some inputs and throwing on others. Subscribers are
 * notified through changeSignal after the lock is released, and only when the stored value really
 * changed. Only reset returns the value to ConnectingState. Error text for rejected moves comes
 * from a lazily filled string table in the companion.
 */
package com.intellij.platform.split.connection.transport

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ObservableProperty : IProperty<ConnectionSettings>, IPropertyViewWithFlow<ConnectionSettings> {
  private val lock: ReentrantLock = ReentrantLock()
  /**
   * Starts as ConnectingState; it is written only by update and reset, both under lock.
   */
  private var current: ConnectionSettings = ConnectingState
  private val changeSignal: Signal<ConnectionSettings> = Signal<ConnectionSettings>()

  /**
   * Same as assigning value, so an illegal move throws here too.
   */
  override fun set(value: ConnectionSettings) {
    this.value = value
  }

  /**
   * Unlike the value setter, this never throws from a fixed state: if current is, say, FlagValue,
   * trySetValue(ConnectedState) returns false, while value = ConnectedState throws.
   */
  fun trySetValue(newValue: ConnectionSettings): Boolean {
    val updated =
      lock.withLock {
        // The lock is reentrant, so update can take it again inside this block.
        when (value) {
          ConnectingState -> update(newValue)
          ConnectedState -> update(newValue)
          else -> false
        }
      }

    if (!updated)
      return false

    // Fired outside the lock, so handlers can write back without holding it.
    changeSignal.fire(newValue)
    return true
  }

  /**
   * block runs only when the value actually changed, after subscribers have been notified.
   */
  fun setValueThen(newValue: ConnectionSettings, block: () -> Unit) {
    if (trySetValue(newValue))
      block()
  }


  // region IPropertyViewWithFlow
  override fun asFlow(): Flow<ConnectionSettings> = PropertyFlow(this)
  // endregion

  // region IProperty
  override var value: ConnectionSettings
    get() = current
    set(value) {
      if (update(value))
        changeSignal.fire(value)
    }

  /**
   * Returns true only when current was replaced. A false return means either an equal value or an
   * input that a fixed state ignores. Forbidden moves throw IllegalStateException through error.
   */
  private fun update(newValue: ConnectionSettings): Boolean =
    lock.withLock {
      if (current == newValue)
        return false

      // No caller can move back to ConnectingState through update; only reset does that.
      if (newValue == ConnectingState) {
        error(decrypt(847036033, 847043660, 847038036) + current + decrypt(847036038, -847022038, 847038036))
      }

      // ConnectionError accepts another ConnectionError or DisconnectedState without changing, and
      // throws on FlagValue or ConnectedState.
      if (current is ConnectionError) {
        when (newValue) {
          is ConnectingState -> error(decrypt(847036039, -847030255, 847038036))
          is ConnectionError, is DisconnectedState -> Unit
          is FlagValue -> error(decrypt(847036036, 847033210, 847038036) + current + decrypt(847036037, 847028070, 847038036) + newValue)
          is ConnectedState -> error(decrypt(847036042, 847050492, 847038036) + current + decrypt(847036043, -847024036, 847038036) + newValue)
        }
        return false
      }

      // FlagValue ignores DisconnectedState and other FlagValues, and throws on ConnectionError or
      // ConnectedState.
      if (current is FlagValue) {
        when (newValue) {
          is ConnectingState -> error(decrypt(847036040, 847033993, 847038036))
          is ConnectionError -> error(decrypt(847036042, 847050492, 847038036) + current + decrypt(847036043, -847024036, 847038036) + newValue)
          is DisconnectedState, is FlagValue -> Unit
          is ConnectedState -> error(decrypt(847036042, 847050492, 847038036) + current + decrypt(847036043, -847024036, 847038036) + newValue)
        }
        return false
      }

      // DisconnectedState ignores only a repeat of itself.
      if (current is DisconnectedState) {
        when (newValue) {
          is ConnectingState -> error(decrypt(847036040, 847033993, 847038036))
          is ConnectionError, is ConnectedState, is FlagValue -> error(decrypt(847036042, 847050492, 847038036) + current + decrypt(847036043, -847024036, 847038036) + newValue)
          is DisconnectedState -> Unit
        }
        return false
      }
      // Reached only from ConnectingState or ConnectedState.
      current = newValue
      true
    }

  /**
   * A handler whose lifetime has already ended gets neither the current value nor later changes.
   */
  override fun advise(lifetime: Lifetime, handler: (ConnectionSettings) -> Unit) {
    if (!lifetime.isAlive)
      return

    // Holding the lock keeps update from changing current between the first handler call and the
    // subscription.
    lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  override val change: ISource<ConnectionSettings>
    get() = changeSignal

  /**
   * Goes around update's ConnectingState check and fires no change, so subscribers are not told
   * about the reset.
   */
  fun reset() {
    lock.withLock {
      current = ConnectingState
    }
  }

  companion object {
    /**
     * Seven entries, picked by i % 7 in unpackStrings.
     */
    private val chunkMasks = intArrayOf(4, 55, 4, 55, 4, 117, 123)

    /**
     * 256 entries, indexed by the low byte of a string's first char.
     */
    private val keyTable = intArrayOf(
      214, 247, 57, 53, 80, 227, 220, 65, 255, 111, 160, 37, 236, 129, 131, 70,
      90, 205, 62, 86, 19, 179, 96, 6, 2, 58, 198, 204, 242, 60, 142, 103,
      47, 186, 188, 180, 109, 116, 27, 197, 145, 43, 162, 194, 7, 0, 172, 233,
      137, 150, 166, 73, 15, 71, 167, 248, 139, 84, 106, 165, 3, 21, 118, 108,
      115, 149, 1, 218, 201, 107, 35, 104, 20, 119, 68, 16, 123, 191, 127, 76,
      28, 10, 240, 210, 79, 25, 215, 152, 207, 155, 56, 61, 175, 39, 244, 24,
      250, 64, 41, 102, 112, 8, 136, 190, 121, 181, 120, 95, 254, 141, 100, 55,
      140, 83, 229, 33, 157, 77, 85, 88, 74, 206, 54, 92, 163, 232, 228, 144,
      75, 208, 67, 13, 26, 195, 42, 122, 177, 178, 226, 154, 225, 231, 219, 30,
      184, 93, 63, 252, 81, 66, 174, 183, 82, 193, 46, 18, 50, 251, 134, 132,
      212, 243, 185, 213, 52, 164, 245, 31, 5, 11, 87, 45, 170, 110, 138, 44,
      249, 101, 241, 125, 78, 34, 51, 199, 98, 221, 72, 196, 238, 211, 176, 133,
      153, 17, 91, 12, 222, 223, 94, 239, 146, 224, 161, 9, 203, 69, 38, 143,
      169, 189, 128, 168, 23, 48, 216, 36, 151, 135, 113, 124, 159, 117, 234, 40,
      237, 126, 200, 29, 202, 147, 99, 59, 171, 32, 22, 246, 187, 130, 217, 49,
      4, 156, 192, 158, 105, 235, 97, 182, 114, 253, 14, 173, 148, 209, 89, 230
    )

    private val encryptedStrings: Array<String> = unpackStrings()
    /**
     * Cache that decrypt fills one index at a time; encryptedStrings and this array both have 13
     * slots.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(13)

    // Two packed segments of length-prefixed chunks, each masked with its own key.
    private fun unpackStrings(): Array<String> {
      val strings = arrayOfNulls<String>(13)
      var count = 0
      for ((data, key) in arrayOf("" to 49, "" to 7)) {
        var offset = 0
        // The first chunk of each segment is 8 chars long; after that, each chunk's length is read
        // from the char just before it.
        var length = 8
        while (true) {
          val chars = data.substring(offset, offset + length).toCharArray()
          var i = 0
          do {
            // Each char is xored with its segment key combined with a mask chosen by position.
            chars[i] = (chars[i].code xor (key xor chunkMasks[i % 7])).toChar()
            i++
          } while (i < chars.size)
          strings[count++] = String(chars).intern()
          offset += length
          if (offset >= data.length)
            break
          length = data[offset].code
          offset++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return strings as Array<String>
    }

    // Messages are stored masked and resolved lazily on first use.
    private fun decrypt(indexPart: Int, keyPart: Int, mask: Int): String {
      // Reduces to a 16-bit slot in both string arrays.
      val index = (indexPart xor mask xor 0x78d6) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index].toCharArray()
        val seed = keyTable[chars[0].code and 0xff]
        val key = keyPart xor mask
        // The seed is subtracted from each key byte, wrapping below zero: a key byte of 10 and a
        // seed of 250 give 10 - 250 + 256 = 16.
        var evenKey = (key and 0xff) - seed
        if (evenKey < 0)
          evenKey += 256
        var oddKey = ((key and 0xffff) ushr 8) - seed
        if (oddKey < 0)
          oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 bits within a byte and then xored with the char just
            // decoded, so each char depends on the earlier ones in the same even or odd run.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  // endregion
}
