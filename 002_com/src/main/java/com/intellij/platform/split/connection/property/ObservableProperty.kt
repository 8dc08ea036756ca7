/*
 * Holds a connection state as a thread-safe reactive property whose transitions follow fixed
 * rules: it starts at ConnectingState, may move from connecting or connected to any other state
 * except ConnectingState, and once failed, declined or closed it either ignores an update or
 * throws. Every write goes through updateValue under the shared ReentrantLock, and changeSignal
 * fires only after a write really changed the value. advise and the flow from asFlow deliver the
 * current value first, then later changes. reset is the only way back to ConnectingState. Error
 * messages come from a string table built in the companion and decoded lazily by decrypt.
 */
package com.intellij.platform.split.connection.property

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

// lock guarantees the thread safety
class ObservableProperty : IProperty<ConnectionState>, IPropertyViewWithFlow<ConnectionState> {
  /**
   * Public so that ValueFlowAdapter can read the value and subscribe under the same lock that
   * guards every write; reentrant because trySetValue holds it while updateValue takes it again.
   */
  val lock = ReentrantLock()

  /**
   * Written only inside the lock, by updateValue or reset.
   */
  private var currentValue: ConnectionState = ConnectingState

  override var value: ConnectionState
    get() = currentValue
    set(newValue) {
      // Listeners fire only for a real change; an equal value or an ignored transition returns
      // false and nothing is emitted. The signal fires after the lock is released, so handlers run
      // outside it.
      if (!updateValue(newValue)) return
      changeSignal.fire(newValue)
    }

  private val changeSignal = Signal<ConnectionState>()

  override fun set(newValue: ConnectionState) {
    value = newValue
  }

  // only applies the value when the property is in its initial or idle state
  fun trySetValue(newValue: ConnectionState): Boolean {
    // The state check and the write happen under one lock hold, so no other writer can change the
    // state in between. Example: from ClosedState this returns false without calling updateValue,
    // so nothing throws.
    val isSet: Boolean =
      lock.withLock {
        (value == ConnectingState || value == ConnectedState) && updateValue(newValue)
      }
    if (!isSet) return isSet
    changeSignal.fire(newValue)
    return isSet
  }

  /**
   * block runs only when the value was applied, and after listeners have already seen the new
   * value.
   */
  fun setValueAndRun(newValue: ConnectionState, block: () -> Unit) {
    if (trySetValue(newValue)) {
      block()
    }
  }

  private fun updateValue(newValue: ConnectionState): Boolean {
    // Passed as the salt to every decrypt call below, so each call selects its table entry with
    // the same value.
    val key = 97743812656154L.toInt()
    lock.withLock {
      // Setting the same value again is a no-op and never throws, even from a terminal state.
      if (currentValue == newValue) {
        return false
      }

      // Any transition back to ConnectingState throws, whatever the current state; only reset can
      // restore it.
      if (newValue == ConnectingState) {
        error(decrypt(-1053094921, -1053069435, key) + currentValue + decrypt(-1053094928, 1053065341, key))
      }

      when {
        // From FailedState a repeated failure or a close is ignored (returns false), while
        // declining or reconnecting throws IllegalStateException via error.
        currentValue is FailedState -> {
          when (newValue) {
            is ConnectingState ->
              error(decrypt(-1053094927, 1053065735, key))
            is FailedState, is ClosedState -> return false
            is DeclinedState ->
              error(decrypt(-1053094926, -1053084124, key) + currentValue +
                    decrypt(-1053094925, 1053073673, key) + newValue)
            is ConnectedState ->
              error(decrypt(-1053094916, 1053067021, key) + currentValue +
                    decrypt(-1053094915, -1053084907, key) + newValue)
          }
        }
        // From DeclinedState only ClosedState and DeclinedState are accepted silently; every other
        // target throws.
        currentValue is DeclinedState -> {
          when (newValue) {
            is ConnectingState ->
              error(decrypt(-1053094914, 1053075517, key))
            is FailedState ->
              error(decrypt(-1053094916, 1053067021, key) + currentValue +
                    decrypt(-1053094915, -1053084907, key) + newValue)
            is ClosedState, is DeclinedState -> return false
            is ConnectedState ->
              error(decrypt(-1053094916, 1053067021, key) + currentValue +
                    decrypt(-1053094915, -1053084907, key) + newValue)
          }
        }
        // ClosedState is final: another close is ignored and any other target throws.
        currentValue is ClosedState -> {
          when (newValue) {
            is ConnectingState ->
              error(decrypt(-1053094914, 1053075517, key))
            is FailedState, is DeclinedState, is ConnectedState ->
              error(decrypt(-1053094916, 1053067021, key) + currentValue +
                    decrypt(-1053094915, -1053084907, key) + newValue)
            is ClosedState -> return false
          }
        }
        else -> {
          // Reached only while the current state is neither failed, declined nor closed; example:
          // ConnectedState to FailedState stores the new value and returns true, so the setter
          // then fires the signal.
          currentValue = newValue
          return true
        }
      }
    }
  }

  fun reset() {
    lock.withLock {
      // Writes the field directly, bypassing the transition rules and changeSignal, so current
      // subscribers are not told about the reset.
      currentValue = ConnectingState
    }
  }

  override fun advise(lifetime: Lifetime, handler: (ConnectionState) -> Unit) {
    // A terminated lifetime gets neither the initial call nor a subscription.
    if (!lifetime.isAlive) return

    // Reading the value and subscribing under the lock keeps updateValue from changing the state
    // between the two steps. The handler runs while the lock is held, so it must not wait on
    // another thread that needs the lock.
    lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  override val change: ISource<ConnectionState>
    get() = changeSignal

  override fun asFlow(): Flow<ConnectionState> {
    return ValueFlowAdapter(this)
  }

  /**
   * Static helpers plus the string table that feeds the error messages in updateValue.
   */
  companion object {
    /** Whether [property] is still connecting or connected. */
    fun isActive(property: ObservableProperty): Boolean = property.value == ConnectingState || property.value == ConnectedState

    fun isConnected(property: ObservableProperty): Boolean = ConnectionState.isConnected(property.value)

    private val encrypted: Array<String?>
    private val decrypted: Array<String?>

    init {
      // The table has 13 slots, and decrypted below caches one result per slot.
      val strings = arrayOfNulls<String>(13)
      var count = 0
      // Each pair is a blob and its own key, both used to unmask that blob's characters.
      for ((blob, blobKey) in listOf("" to 119, "" to 29)) {
        var start = 0
        // The first segment of a blob is 8 characters long; every later segment's length is read
        // from the single character just before it.
        var length = 8
        while (blob.isNotEmpty()) { // an empty table leaves the entries empty
          val chars = blob.substring(start, start + length).toCharArray()
          for (index in chars.indices) {
            // The mask cycles every 7 characters and is combined with the blob key, so equal
            // characters at different positions unmask differently.
            val mask = when (index % 7) {
              0 -> 94
              1 -> 23
              2 -> 37
              3 -> 117
              4 -> 61
              5 -> 48
              else -> 84
            }
            chars[index] = (chars[index].code xor (blobKey xor mask)).toChar()
          }
          strings[count++] = String(chars).intern()
          start += length
          if (start >= blob.length) break
          // The length character is consumed here and not stored as part of any entry.
          length = blob[start].code
          start++
        }
      }
      encrypted = strings
      decrypted = arrayOfNulls(13)
    }

    // decodes the selected string table entry once and caches it
    private fun decrypt(id: Int, seed: Int, salt: Int): String {
      // Folds id with salt and a constant, then keeps the low 16 bits to pick the slot; a slot
      // outside the table makes decrypt return an empty string.
      val index = (id xor salt xor 0x77ee) and 0xffff
      // Each slot is decoded at most once; later calls return the interned cached string.
      if (decrypted[index] == null) {
        val chars = (encrypted.getOrNull(index) ?: return "").toCharArray()
        // The low byte of the first stored character selects base from this fixed table.
        val base = when (chars[0].code and 0xff) {
          0 -> 99; 1 -> 87; 2 -> 40; 3 -> 6; 4 -> 245; 5 -> 141; 6 -> 136; 7 -> 31
          8 -> 7; 9 -> 84; 10 -> 227; 11 -> 97; 12 -> 59; 13 -> 109; 14 -> 79; 15 -> 82
          16 -> 195; 17 -> 177; 18 -> 218; 19 -> 70; 20 -> 80; 21 -> 51; 22 -> 85; 23 -> 115
          24 -> 44; 25 -> 189; 26 -> 248; 27 -> 77; 28 -> 207; 29 -> 78; 30 -> 128; 31 -> 114
          32 -> 102; 33 -> 186; 34 -> 30; 35 -> 113; 36 -> 188; 37 -> 139; 38 -> 123; 39 -> 178
          40 -> 180; 41 -> 133; 42 -> 2; 43 -> 223; 44 -> 140; 45 -> 107; 46 -> 202; 47 -> 9
          48 -> 5; 49 -> 33; 50 -> 179; 51 -> 110; 52 -> 230; 53 -> 43; 54 -> 129; 55 -> 103
          56 -> 235; 57 -> 61; 58 -> 134; 59 -> 52; 60 -> 160; 61 -> 112; 62 -> 198; 63 -> 105
          64 -> 96; 65 -> 250; 66 -> 196; 67 -> 34; 68 -> 163; 69 -> 170; 70 -> 35; 71 -> 29
          72 -> 89; 73 -> 219; 74 -> 45; 75 -> 251; 76 -> 135; 77 -> 20; 78 -> 65; 79 -> 100
          80 -> 206; 81 -> 183; 82 -> 217; 83 -> 150; 84 -> 147; 85 -> 203; 86 -> 0; 87 -> 254
          88 -> 181; 89 -> 156; 90 -> 234; 91 -> 42; 92 -> 200; 93 -> 38; 94 -> 118; 95 -> 155
          96 -> 168; 97 -> 238; 98 -> 172; 99 -> 14; 100 -> 216; 101 -> 41; 102 -> 144; 103 -> 66
          104 -> 154; 105 -> 215; 106 -> 18; 107 -> 224; 108 -> 175; 109 -> 243; 110 -> 171; 111 -> 253
          112 -> 11; 113 -> 46; 114 -> 137; 115 -> 3; 116 -> 226; 117 -> 22; 118 -> 211; 119 -> 244
          120 -> 116; 121 -> 161; 122 -> 92; 123 -> 169; 124 -> 49; 125 -> 204; 126 -> 111; 127 -> 119
          128 -> 191; 129 -> 26; 130 -> 153; 131 -> 47; 132 -> 73; 133 -> 90; 134 -> 28; 135 -> 237
          136 -> 214; 137 -> 27; 138 -> 192; 139 -> 249; 140 -> 142; 141 -> 247; 142 -> 130; 143 -> 63
          144 -> 56; 145 -> 157; 146 -> 241; 147 -> 229; 148 -> 86; 149 -> 208; 150 -> 228; 151 -> 68
          152 -> 220; 153 -> 88; 154 -> 232; 155 -> 152; 156 -> 159; 157 -> 212; 158 -> 209; 159 -> 199
          160 -> 146; 161 -> 60; 162 -> 13; 163 -> 194; 164 -> 190; 165 -> 67; 166 -> 131; 167 -> 236
          168 -> 50; 169 -> 10; 170 -> 53; 171 -> 138; 172 -> 201; 173 -> 117; 174 -> 81; 175 -> 126
          176 -> 148; 177 -> 252; 178 -> 75; 179 -> 184; 180 -> 255; 181 -> 58; 182 -> 32; 183 -> 240
          184 -> 54; 185 -> 165; 186 -> 143; 187 -> 145; 188 -> 187; 189 -> 182; 190 -> 222; 191 -> 83
          192 -> 8; 193 -> 23; 194 -> 205; 195 -> 21; 196 -> 19; 197 -> 39; 198 -> 98; 199 -> 108
          200 -> 242; 201 -> 101; 202 -> 233; 203 -> 120; 204 -> 104; 205 -> 173; 206 -> 16; 207 -> 124
          208 -> 193; 209 -> 24; 210 -> 158; 211 -> 71; 212 -> 76; 213 -> 57; 214 -> 93; 215 -> 17
          216 -> 1; 217 -> 94; 218 -> 167; 219 -> 164; 220 -> 55; 221 -> 91; 222 -> 106; 223 -> 72
          224 -> 176; 225 -> 48; 226 -> 149; 227 -> 166; 228 -> 225; 229 -> 174; 230 -> 36; 231 -> 132
          232 -> 185; 233 -> 69; 234 -> 210; 235 -> 127; 236 -> 121; 237 -> 197; 238 -> 12; 239 -> 231
          240 -> 15; 241 -> 151; 242 -> 74; 243 -> 95; 244 -> 221; 245 -> 62; 246 -> 25; 247 -> 125
          248 -> 213; 249 -> 239; 250 -> 162; 251 -> 37; 252 -> 64; 253 -> 4; 254 -> 122
          else -> 246
        }
        val mixed = seed xor salt
        // Two running keys, one for even and one for odd positions, start from the low and second
        // bytes of seed xor salt minus base, wrapped into 0..255. Example: a byte of 10 and a base
        // of 30 give -20, which becomes 236.
        var evenKey = (mixed and 0xff) - base
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - base
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key advances by an 8-bit rotate right by 3 (0x01 becomes 0x20) xored with the
            // character just produced, so each result depends on all earlier characters at that
            // parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decrypted[index] = String(chars).intern()
      }
      return decrypted[index]!!
    }
  }

  // emits the current value, then every change, while collected
  private class ValueFlowAdapter(private val property: ObservableProperty) : Flow<ConnectionState> {
    override suspend fun collect(collector: FlowCollector<ConnectionState>) {
      // Unlimited capacity means trySend never fails for lack of room, so a firing signal is never
      // blocked by a slow collector.
      val channel = Channel<ConnectionState>(Channel.UNLIMITED)
      val definition = LifetimeDefinition()
      try {
        // Same lock as advise: the value sent first cannot be overwritten before the subscription
        // exists.
        property.lock.withLock {
          channel.trySend(property.value)
          property.change.advise(definition) { channel.trySend(it) }
        }
        // The channel is never closed here, so the loop ends only when collection is cancelled or
        // emit throws.
        for (next in channel) {
          collector.emit(next)
        }
      }
      finally {
        // Terminating the lifetime removes the signal subscription, so a finished collector no
        // longer receives changes.
        definition.terminate()
      }
    }
  }
}
