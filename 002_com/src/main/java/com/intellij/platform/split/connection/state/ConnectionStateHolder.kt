/*
 * Keeps a connection state machine on two shared flows. Requests from updateState go onto an event
 * flow. A coroutine launched in the given scope checks each request against the latest replayed
 * state and, if the transition table accepts it, emits it on the state flow. A second coroutine
 * passes every emitted state to the subclass's onStateChanged. Subclasses supply shutdown,
 * onStateChanged and getTag, while callers read observeState or awaitCurrentState. Both collectors
 * run in the constructor's scope and stop only when it is cancelled.
 */
package com.intellij.platform.split.connection.state

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.property.CallDepth
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The scope belongs to the caller, and the two collectors launched in init keep running in it;
 * nothing in this class cancels it.
 */
abstract class ConnectionStateHolder(protected val scope: CoroutineScope) {
  /**
   * With replay 1, stateFlow.first() and every new collector see the most recent state. The
   * tryEmit in apply seeds NotConnected before anyone subscribes, and it succeeds because the
   * replay slot takes the value without suspending.
   */
  protected val stateFlow = MutableSharedFlow<ConnectionStateKind>(replay = replayCount, extraBufferCapacity = bufferCapacity).apply {
    tryEmit(initialState)
  }
  /**
   * Holds requested states, not accepted ones, and is not seeded. Without subscribers a shared
   * flow keeps only its replay slot, so if several updateState calls land before the collector
   * below subscribes, only the last one reaches it.
   */
  private val eventFlow = MutableSharedFlow<ConnectionStateKind>(replay = replayCount, extraBufferCapacity = bufferCapacity)

  init {
    // probeInitialState returns 109 when PROBE is 0 and 0 otherwise; only the zero case is acted
    // on at the end of init.
    val startCount = probeInitialState()
    // applies requested states that are valid transitions from the current one
    scope.launch {
      eventFlow.collect { newValue ->
        val currentValue = stateFlow.first()
        // If isValidTransition throws, for example on a NotConnected target, the exception ends
        // this coroutine, and later requests are no longer applied.
        if (isValidTransition(currentValue, newValue)) {
          stateFlow.emit(newValue)
        }
      }
    }

    scope.launch {
      // Every emitted state reaches onStateChanged in order, starting with the replayed
      // NotConnected. A slow handler makes emit suspend once the 10 extra buffer slots are full.
      stateFlow.collect { state ->
        onStateChanged(state)
      }
    }
    // With a nonzero PROBE, startCount is 0, so each constructed holder raises the CallDepth depth
    // by one.
    if (startCount == 0) CallDepth.setDepth(CallDepth.getDepth() + 1)
  }
  /**
   * Read-only view of stateFlow, and a new wrapper on each access; a collector first gets the
   * current state from replay.
   */
  val observeState: SharedFlow<ConnectionStateKind>
    get() = stateFlow.asSharedFlow()

  abstract suspend fun shutdown(exitCode: Int, message: String?)
  abstract suspend fun onStateChanged(state: ConnectionStateKind)
  abstract fun getTag(): String
  /**
   * Returns once the request is queued on eventFlow, not once it is applied. So awaitCurrentState
   * called right afterwards may still return the old state.
   */
  suspend fun updateState(state: ConnectionStateKind) {
    if (PROBE == 0) {
      if (logger.isDebugEnabled) {
        logger.debug(getTag() + decryptString(1490921250 + 9580, -1490921250 - 2101, 25556546334511L.toInt()) + state, null)
      }
    }
    eventFlow.emit(state)
  }

  /**
   * Gives the latest accepted state without waiting for requests that are still pending.
   */
  suspend fun awaitCurrentState(): ConnectionStateKind {
    return stateFlow.first()
  }

  /**
   * true means apply and false means silently drop. logInvalidTransition logs an error but still
   * returns true. For example, at NotConnected a request for Connected is logged, then applied,
   * and the state becomes Connected. Asking for the current state again returns false, except
   * NotConnected, which throws. A NotConnected target always throws, and so does any target but
   * Terminated once Terminated.
   */
  private fun isValidTransition(currentValue: ConnectionStateKind, newValue: ConnectionStateKind): Boolean {
    if (PROBE==0 && logger.isDebugEnabled) {logger.debug(getTag() + decryptString(-1267053690 + -(-3205).toChar().code,-1267184760 - -(-1930).toChar().code,17114177551273L.toInt()) + currentValue + decryptString(-1267053690 + -(-3204).toChar().code,1267184760 - (-18736).toChar().code,17114177551273L.toInt()) + newValue + "", null)}
    return when (currentValue) {
      is ConnectionStateKind.NotConnected -> {
        // From NotConnected, only Connecting is accepted without an error log.
        when (newValue) {
          is ConnectionStateKind.NotConnected -> throwInvalidNotConnected(currentValue, newValue)
          is ConnectionStateKind.Connecting -> true
          is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Terminated -> logInvalidTransition(currentValue, newValue)
        }
      }
      is ConnectionStateKind.Connecting -> {
        // From Connecting, every outcome is accepted, and a repeated Connecting is dropped.
        when (newValue) {
          is ConnectionStateKind.NotConnected -> throwInvalidNotConnected(currentValue, newValue)
          is ConnectionStateKind.Connected -> true
          is ConnectionStateKind.Faulted -> true
          is ConnectionStateKind.Connecting -> false
          is ConnectionStateKind.Declined -> true
          is ConnectionStateKind.Closed -> true
          is ConnectionStateKind.Terminated -> true
        }
      }
      is ConnectionStateKind.Connected -> {
        // From Connected, going back to Connecting is logged as an error yet still applied.
        when (newValue) {
          is ConnectionStateKind.NotConnected -> throwInvalidNotConnected(currentValue, newValue)
          is ConnectionStateKind.Connecting -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Connected -> false
          is ConnectionStateKind.Faulted -> true
          is ConnectionStateKind.Declined -> true
          is ConnectionStateKind.Closed -> true
          is ConnectionStateKind.Terminated -> true
        }
      }
      is ConnectionStateKind.Faulted -> {
        // From Faulted, Connecting and Terminated are accepted quietly, while Connected, Declined
        // and Closed are logged and applied.
        when (newValue) {
          is ConnectionStateKind.NotConnected -> throwInvalidNotConnected(currentValue, newValue)
          is ConnectionStateKind.Connecting -> true
          is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Faulted -> false
          is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Terminated -> true
        }
      }
      is ConnectionStateKind.Closed -> {
        // Closed follows the same pattern as Faulted: Connecting and Terminated are quiet, and the
        // remaining kinds are logged but applied.
        when (newValue) {
          is ConnectionStateKind.NotConnected -> throwInvalidNotConnected(currentValue, newValue)
          is ConnectionStateKind.Connecting -> true
          is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
          is ConnectionStateKind.Closed -> false
          is ConnectionStateKind.Terminated -> true
        }
      }
      is ConnectionStateKind.Declined -> {
        // Declined follows the same pattern too, with Closed among the transitions that are logged
        // but applied.
        when (newValue) {
          is ConnectionStateKind.NotConnected -> {
            throwInvalidNotConnected(currentValue, newValue)
          }
          is ConnectionStateKind.Connecting -> {
            true
          }
          is ConnectionStateKind.Connected -> {
            logInvalidTransition(currentValue, newValue)
          }
          is ConnectionStateKind.Faulted -> {
            logInvalidTransition(currentValue, newValue)
          }

          is ConnectionStateKind.Declined -> {
            false
          }
          is ConnectionStateKind.Terminated -> {
            true
          }
          is ConnectionStateKind.Closed -> {
            logInvalidTransition(currentValue, newValue)
          }
        }
      }
      is ConnectionStateKind.Terminated -> when(newValue) {
        is ConnectionStateKind.NotConnected -> throwInvalidTerminated(currentValue, newValue)
        is ConnectionStateKind.Connecting -> throwInvalidTerminated(currentValue, newValue)
        is ConnectionStateKind.Connected -> throwInvalidTerminated(currentValue, newValue)
        is ConnectionStateKind.Faulted -> throwInvalidTerminated(currentValue, newValue)
        is ConnectionStateKind.Closed -> throwInvalidTerminated(currentValue, newValue)
        is ConnectionStateKind.Declined -> throwInvalidTerminated(currentValue, newValue)
        is ConnectionStateKind.Terminated -> false
      }
    }
  }

  /**
   * Returning Nothing lets the call stand in Boolean when branches; error throws
   * IllegalStateException with both states in the message.
   */
  private fun throwInvalidNotConnected(currentState: ConnectionStateKind, newState: ConnectionStateKind.NotConnected): Nothing {
    error(decryptString(-1300083330 - -6967,-1300083330 - -10873,49137420733201L.toInt()) + currentState + decryptString(-1300083330 - -6966,-1300083330 - 7305,49137420733201L.toInt()) + newState + "")
  }

  /**
   * Reports through logger.error and then returns true, so the caller still emits the new state.
   */
  private fun logInvalidTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
    logger.error(decryptString(-1013040030 + -(-16145).toChar().code,1013040030 + (-7017).toChar().code,127735609235669L.toInt()) + currentState + decryptString(-1013040030 + -(-16142).toChar().code,-1013171100 - -(-6451).toChar().code,127735609235669L.toInt()) + newState + "")
    return true
  }

  /**
   * Reached when leaving Terminated for any other kind; the exception propagates out of the event
   * collector.
   */
  private fun throwInvalidTerminated(currentState: ConnectionStateKind.Terminated, newState: ConnectionStateKind): Nothing {
    error(decryptString(-174323100 + -(-13621).toChar().code,174323100 + (-21260).toChar().code,53287484873790L.toInt()) + currentState + decryptString(-174323100 + -(-13623).toChar().code,-174323100 + -(-23926).toChar().code,53287484873790L.toInt()) + newState + "")
  }

  companion object {
    /**
     * Static and mutable. It is read once per construction through probeInitialState and again at
     * every debug log, so changing it later only affects logging in existing holders.
     */
    @JvmStatic
    var PROBE = 0

    /**
     * Nine entries filled once by the companion init; decryptString looks them up by slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache parallel to encryptedStrings, filled lazily by decryptString.
     */
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(9)
      var count = 0
      // two blobs of length-prefixed chunks; the first is masked with 64, the second with 70
      var blob = ""
      var mask = 64
      var chunkLength = 14
      var position = -1
      // Each pass decodes one chunk, stores it, then reads the next chunk's length from the
      // character right after the chunk. When the first blob runs out, it switches to the second
      // blob with mask 70, and after that one it stops.
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // The per-character key cycles through charKey's seven slots by index % 7 and is
          // combined with the blob's mask before the XOR.
          chars[index] = (chars[index].code xor (mask xor charKey(index % 7))).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < blob.length) {
          chunkLength = blob[position].code
        } else if (mask == 64) {
          blob = ""
          chunkLength = '"'.code
          position = -1
          mask = 70
        } else {
          break
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(9)
    }

    /**
     * Shared by every holder, so log lines tell instances apart only by the getTag prefix.
     */
    val logger: Logger = Logger.getInstance(Companion::class.java)
    private val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected
    private const val replayCount = 1
    private const val bufferCapacity = 10

    @JvmStatic
    fun probeInitialState(): Int {
      return if (PROBE==0) 109
      else 0
    }

    /**
     * Called only with index % 7, so the else branch serves slot 6.
     */
    private fun charKey(slot: Int): Int = when (slot) {
      0 -> 64
      1 -> 103
      2 -> 106
      3 -> 49
      4 -> 59
      5 -> 75
      else -> 60
    }

    // Decodes a packed string constant once and caches it
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The three arguments are folded into a 16-bit slot that must fall in 0..8, or the array
      // access throws.
      val slot = (index xor seed xor 0x63a0) and 0xffff
      // Each slot is decoded at most once and afterwards served from decryptedStrings.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first character, passed through substitution, gives an offset that
        // is subtracted from both starting keys.
        val offset = substitution(chars[0].code and 0xff)
        val mixed = key xor seed
        // Even positions start from the low byte of key xor seed, and odd positions from the next
        // byte; adding 256 wraps a negative result back into 0..255.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The next even key is the byte rotated right by 3 and then XORed with the decoded
            // character, so each output depends on the characters before it at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            // Same chaining as the even branch, kept separately for odd positions.
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }

    /**
     * The input is masked to 0..255 by the caller, so the else branch serves 255.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 86
      1 -> 81
      2 -> 216
      3 -> 218
      4 -> 91
      5 -> 235
      6 -> 11
      7 -> 229
      8 -> 196
      9 -> 177
      10 -> 185
      11 -> 108
      12 -> 24
      13 -> 13
      14 -> 175
      15 -> 35
      16 -> 248
      17 -> 164
      18 -> 215
      19 -> 252
      20 -> 59
      21 -> 68
      22 -> 115
      23 -> 145
      24 -> 104
      25 -> 62
      26 -> 66
      27 -> 22
      28 -> 77
      29 -> 230
      30 -> 138
      31 -> 88
      32 -> 71
      33 -> 99
      34 -> 97
      35 -> 192
      36 -> 178
      37 -> 105
      38 -> 199
      39 -> 106
      40 -> 241
      41 -> 43
      42 -> 31
      43 -> 28
      44 -> 48
      45 -> 238
      46 -> 254
      47 -> 40
      48 -> 67
      49 -> 75
      50 -> 58
      51 -> 107
      52 -> 214
      53 -> 18
      54 -> 155
      55 -> 156
      56 -> 20
      57 -> 135
      58 -> 57
      59 -> 12
      60 -> 27
      61 -> 30
      62 -> 187
      63 -> 158
      64 -> 181
      65 -> 102
      66 -> 131
      67 -> 83
      68 -> 103
      69 -> 191
      70 -> 10
      71 -> 8
      72 -> 201
      73 -> 69
      74 -> 227
      75 -> 45
      76 -> 98
      77 -> 6
      78 -> 100
      79 -> 15
      80 -> 180
      81 -> 148
      82 -> 136
      83 -> 134
      84 -> 78
      85 -> 17
      86 -> 188
      87 -> 53
      88 -> 90
      89 -> 168
      90 -> 150
      91 -> 190
      92 -> 236
      93 -> 244
      94 -> 173
      95 -> 186
      96 -> 228
      97 -> 32
      98 -> 9
      99 -> 217
      100 -> 56
      101 -> 233
      102 -> 63
      103 -> 49
      104 -> 101
      105 -> 251
      106 -> 118
      107 -> 253
      108 -> 239
      109 -> 140
      110 -> 52
      111 -> 123
      112 -> 92
      113 -> 203
      114 -> 19
      115 -> 152
      116 -> 133
      117 -> 121
      118 -> 117
      119 -> 225
      120 -> 245
      121 -> 109
      122 -> 37
      123 -> 176
      124 -> 232
      125 -> 211
      126 -> 60
      127 -> 74
      128 -> 189
      129 -> 76
      130 -> 212
      131 -> 194
      132 -> 111
      133 -> 25
      134 -> 169
      135 -> 240
      136 -> 80
      137 -> 122
      138 -> 163
      139 -> 161
      140 -> 221
      141 -> 7
      142 -> 61
      143 -> 162
      144 -> 47
      145 -> 249
      146 -> 73
      147 -> 55
      148 -> 243
      149 -> 165
      150 -> 205
      151 -> 207
      152 -> 89
      153 -> 1
      154 -> 157
      155 -> 95
      156 -> 34
      157 -> 209
      158 -> 132
      159 -> 184
      160 -> 119
      161 -> 16
      162 -> 50
      163 -> 36
      164 -> 87
      165 -> 82
      166 -> 179
      167 -> 41
      168 -> 171
      169 -> 160
      170 -> 210
      171 -> 0
      172 -> 226
      173 -> 246
      174 -> 14
      175 -> 39
      176 -> 231
      177 -> 126
      178 -> 139
      179 -> 174
      180 -> 147
      181 -> 85
      182 -> 198
      183 -> 26
      184 -> 170
      185 -> 5
      186 -> 237
      187 -> 234
      188 -> 197
      189 -> 223
      190 -> 127
      191 -> 195
      192 -> 120
      193 -> 54
      194 -> 153
      195 -> 38
      196 -> 79
      197 -> 222
      198 -> 70
      199 -> 159
      200 -> 51
      201 -> 137
      202 -> 146
      203 -> 33
      204 -> 141
      205 -> 21
      206 -> 94
      207 -> 125
      208 -> 154
      209 -> 23
      210 -> 144
      211 -> 167
      212 -> 114
      213 -> 112
      214 -> 64
      215 -> 200
      216 -> 2
      217 -> 65
      218 -> 149
      219 -> 224
      220 -> 208
      221 -> 29
      222 -> 204
      223 -> 219
      224 -> 193
      225 -> 116
      226 -> 93
      227 -> 172
      228 -> 151
      229 -> 42
      230 -> 250
      231 -> 4
      232 -> 3
      233 -> 128
      234 -> 182
      235 -> 113
      236 -> 130
      237 -> 84
      238 -> 46
      239 -> 96
      240 -> 166
      241 -> 202
      242 -> 143
      243 -> 129
      244 -> 255
      245 -> 220
      246 -> 183
      247 -> 242
      248 -> 247
      249 -> 142
      250 -> 44
      251 -> 213
      252 -> 124
      253 -> 72
      254 -> 206
      else -> 110
    }

  }

}
