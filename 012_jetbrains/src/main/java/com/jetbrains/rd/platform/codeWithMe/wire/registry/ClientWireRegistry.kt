/*
 * Keeps a concurrent map from client id to wire entry and disposes entries when they are removed,
 * expire, or exceed a memory threshold. Register ties each insert to the entry session's protocol
 * lifetime, so ending that lifetime unregisters the client. Disposal takes the entry out of the
 * map at once, then closes its session later on the EDT. The constructor can start two loops on
 * the IO dispatcher, bound to the registry lifetime: one for memory checks and one for expiry. Log
 * messages, error texts and the date pattern are decoded lazily from a packed table in the
 * companion and cached per slot.
 */
package com.jetbrains.rd.platform.codeWithMe.wire.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.jetbrains.codeWithMe.model.ModelReflection
import com.jetbrains.rd.platform.codeWithMe.settings.registry.wire.WireRegistrySettings
import com.jetbrains.rd.platform.codeWithMe.lifecycle.ProtocolRequest
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.TestOnly

/**
 * If expiryEnabled is true and ttl is null, the constructor throws. A null checkInterval or
 * memoryThreshold falls back to WireRegistrySettings, read when it is needed.
 */
class ClientWireRegistry(
  private val lifetime: Lifetime,
  private val autoStart: Boolean = true,
  private val expiryEnabled: Boolean = false,
  private val ttl: Duration? = null,
  private val checkInterval: Duration? = null,
  private val memoryThreshold: Long? = null,
  ) {

  /**
   * A ConcurrentHashMap lets the background loops iterate with forEach while other threads
   * register or dispose. Its iteration is weakly consistent and never throws
   * ConcurrentModificationException.
   */
  private val entries: ConcurrentHashMap<ClientId, WireEntry> = ConcurrentHashMap()

  companion object {
    // Companion initializers run in textual order. This table and the cache must exist before
    // dateFormatter below calls decode, so moving that formatter above them would make decode read
    // uninitialized arrays.
    private val packedStrings: Array<String?> = unpackStrings()
    // Caches decoded strings by slot, with the same 77 slots as packedStrings.
    private val decodedStrings = arrayOfNulls<String>(77)

    // A DateTimeFormatter is immutable, so this one instance is shared, and stampEntry attaches a
    // zone per call with withZone.
    private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern(
      decode(1019855670 - (-31017).toChar().code, -1019855670 - -(-20647).toChar().code, 36396572697082L.toInt()))

    private fun unpackStrings(): Array<String?> {
      // The two unpack runs fill one table: the second starts at the slot count returned by the
      // first, so its strings follow without a gap.
      val table = arrayOfNulls<String>(77)
      val count = unpack(table, 0, "", 8, 54)
      unpack(table, count, "", 4, 23)
      return table
    }

    // A packed literal is a run of chunks; every chunk after the first is preceded by its length.
    private fun unpack(table: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = packed.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          // Each char is XORed with key xor a mask picked by its index mod 7, and the pattern
          // restarts at each chunk. For example, j = 8 gives 8 % 7 = 1, mask 120, and with key 54
          // the XOR value is 54 xor 120 = 78.
          chars[j] = (chars[j].code xor (key xor chunkMask(j % 7))).toChar()
        }
        // Every chunk fills exactly one table slot, in order.
        table[count++] = String(chars).intern()
        pos += length
        // The returned count is the next free slot, which the caller uses as the start of the next
        // run.
        if (pos >= packed.length) return count
        // The char after a chunk carries the next chunk's length as its code, and pos then skips
        // past it.
        length = packed[pos].code
        pos++
      }
    }

    // Callers pass j % 7, so only 0..6 arrive here, and 6 takes the else branch.
    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 12
      1 -> 120
      2 -> 27
      3 -> 101
      4 -> 42
      5 -> 36
      else -> 115
    }

    // Decodes a packed string on first use and caches it.
    private fun decode(index: Int, key: Int, seed: Int): String {
      // The slot is index xor seed xor 0x5de9, cut to 16 bits. It must land in 0..76 or the array
      // access throws, so every index, seed pair passed in has to map into the table.
      val slot = (index xor seed xor 0x5de9) and 0xffff
      // A cached slot returns at once, so each slot is decoded at most once in the normal path.
      decodedStrings[slot]?.let { return it }
      val chars = packedStrings[slot]!!.toCharArray()
      // The low byte of the first packed char picks the offset subtracted from both running keys.
      val offset = charOffset(chars[0].code and 0xff)
      val mixed = key xor seed
      // Both keys come from key xor seed: the low byte feeds even positions and the next byte
      // feeds odd ones, each minus the offset and wrapped into 0..255. For example, a low byte of
      // 10 with an offset of 159 gives -149 + 256 = 107.
      var even = (mixed and 0xff) - offset
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - offset
      if (odd < 0) odd += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // After each char, the key is rotated right by 3 within 8 bits and XORed with the
          // decoded char, so each output depends on every earlier char of the same parity. For
          // example, key 1 rotates to 32, and 32 xor 65 = 97.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is interned and stored, so later calls with the same slot return the same
      // instance.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }

    // Callers mask the input to 0..255, so the else branch covers only 255.
    private fun charOffset(index: Int): Int = when (index) {
      0 -> 159
      1 -> 127
      2 -> 248
      3 -> 231
      4 -> 89
      5 -> 147
      6 -> 245
      7 -> 44
      8 -> 98
      9 -> 130
      10 -> 171
      11 -> 76
      12 -> 234
      13 -> 158
      14 -> 154
      15 -> 102
      16 -> 25
      17 -> 211
      18 -> 209
      19 -> 105
      20 -> 194
      21 -> 161
      22 -> 56
      23 -> 79
      24 -> 250
      25 -> 55
      26 -> 15
      27 -> 173
      28 -> 187
      29 -> 81
      30 -> 50
      31 -> 214
      32 -> 101
      33 -> 230
      34 -> 202
      35 -> 3
      36 -> 155
      37 -> 67
      38 -> 7
      39 -> 191
      40 -> 30
      41 -> 43
      42 -> 93
      43 -> 150
      44 -> 137
      45 -> 78
      46 -> 172
      47 -> 110
      48 -> 218
      49 -> 9
      50 -> 163
      51 -> 36
      52 -> 249
      53 -> 82
      54 -> 126
      55 -> 207
      56 -> 128
      57 -> 106
      58 -> 27
      59 -> 181
      60 -> 131
      61 -> 95
      62 -> 140
      63 -> 124
      64 -> 160
      65 -> 31
      66 -> 99
      67 -> 57
      68 -> 39
      69 -> 65
      70 -> 80
      71 -> 223
      72 -> 205
      73 -> 165
      74 -> 62
      75 -> 132
      76 -> 5
      77 -> 6
      78 -> 125
      79 -> 206
      80 -> 86
      81 -> 69
      82 -> 166
      83 -> 121
      84 -> 120
      85 -> 227
      86 -> 201
      87 -> 45
      88 -> 247
      89 -> 188
      90 -> 23
      91 -> 246
      92 -> 41
      93 -> 60
      94 -> 54
      95 -> 59
      96 -> 164
      97 -> 48
      98 -> 229
      99 -> 61
      100 -> 170
      101 -> 21
      102 -> 156
      103 -> 254
      104 -> 83
      105 -> 162
      106 -> 112
      107 -> 210
      108 -> 244
      109 -> 220
      110 -> 184
      111 -> 208
      112 -> 123
      113 -> 142
      114 -> 1
      115 -> 96
      116 -> 232
      117 -> 66
      118 -> 84
      119 -> 4
      120 -> 152
      121 -> 138
      122 -> 144
      123 -> 225
      124 -> 63
      125 -> 68
      126 -> 8
      127 -> 228
      128 -> 192
      129 -> 13
      130 -> 73
      131 -> 37
      132 -> 149
      133 -> 239
      134 -> 183
      135 -> 29
      136 -> 85
      137 -> 51
      138 -> 117
      139 -> 70
      140 -> 118
      141 -> 116
      142 -> 107
      143 -> 219
      144 -> 215
      145 -> 46
      146 -> 77
      147 -> 243
      148 -> 182
      149 -> 237
      150 -> 87
      151 -> 33
      152 -> 238
      153 -> 195
      154 -> 175
      155 -> 100
      156 -> 143
      157 -> 217
      158 -> 180
      159 -> 109
      160 -> 167
      161 -> 204
      162 -> 139
      163 -> 35
      164 -> 11
      165 -> 34
      166 -> 236
      167 -> 252
      168 -> 111
      169 -> 26
      170 -> 42
      171 -> 168
      172 -> 179
      173 -> 24
      174 -> 203
      175 -> 224
      176 -> 20
      177 -> 22
      178 -> 193
      179 -> 108
      180 -> 241
      181 -> 177
      182 -> 255
      183 -> 153
      184 -> 221
      185 -> 10
      186 -> 32
      187 -> 169
      188 -> 242
      189 -> 94
      190 -> 19
      191 -> 12
      192 -> 186
      193 -> 104
      194 -> 90
      195 -> 226
      196 -> 129
      197 -> 115
      198 -> 64
      199 -> 103
      200 -> 28
      201 -> 91
      202 -> 151
      203 -> 88
      204 -> 122
      205 -> 92
      206 -> 190
      207 -> 72
      208 -> 113
      209 -> 97
      210 -> 18
      211 -> 174
      212 -> 17
      213 -> 146
      214 -> 136
      215 -> 135
      216 -> 141
      217 -> 58
      218 -> 189
      219 -> 47
      220 -> 196
      221 -> 197
      222 -> 222
      223 -> 52
      224 -> 185
      225 -> 157
      226 -> 251
      227 -> 53
      228 -> 114
      229 -> 178
      230 -> 233
      231 -> 133
      232 -> 16
      233 -> 199
      234 -> 49
      235 -> 38
      236 -> 213
      237 -> 200
      238 -> 75
      239 -> 134
      240 -> 235
      241 -> 145
      242 -> 0
      243 -> 176
      244 -> 74
      245 -> 148
      246 -> 198
      247 -> 71
      248 -> 119
      249 -> 14
      250 -> 253
      251 -> 212
      252 -> 240
      253 -> 2
      254 -> 216
      else -> 40
    }
  }

  init {
    val seed = 50832173500726L
    // The debug lambda runs only when debug logging is enabled, so these decode calls are skipped
    // otherwise. A null ttl or interval prints as "null".
    logger().debug {
      decode(1235596890 - 24956, -1235596890 - -(-26294).toChar().code, seed.toInt()) + autoStart +
      decode(1235596890 - 24957, 1235596890 - (-30560).toChar().code, seed.toInt()) + expiryEnabled +
      decode(1235596890 - 24958, -1235596890 - -(-22114).toChar().code, seed.toInt()) + ttl?.let { Formats.formatDuration(it) } +
      decode(1235596890 - 24959, -1235596890 - -16704, seed.toInt()) + checkInterval?.let { Formats.formatDuration(it) } +
      decode(1235596890 - 24960, 1235596890 - 24133, seed.toInt()) + memoryThreshold
    }
    lifetime.onTermination { }
    if (expiryEnabled) {
      // fails early when expiry is requested without a ttl
      getTtl()
      // The expiry loop runs on the registry lifetime, not on any entry session lifetime, and
      // stops when that lifetime ends.
      lifetime.launch(Dispatchers.IO) { startExpiryLoop(lifetime) }
    }
    if (autoStart) {
      // The memory loop starts only with autoStart, independent of expiryEnabled.
      lifetime.launch(Dispatchers.IO) { startCleanupLoop(lifetime) }
    }
  }

  private fun getTtl(): Duration {
    val seed = 56180692136781L
    // error throws IllegalStateException, which, when called from init, aborts construction.
    return ttl ?: error(decode(-1775081010 - -(-31532).toChar().code, 1775081010 - 26565, seed.toInt()))
  }

  private fun getCheckInterval(): Duration {
    // The interval is read from settings on each call, but the loops call this once, as a default
    // argument, when they start.
    return checkInterval ?: WireRegistrySettings.checkInterval().value().toJavaDuration()
  }

  private fun getMemoryThreshold(): Long {
    // When no threshold is passed in, the setting is read again on every memory check rather than
    // cached.
    return memoryThreshold ?: WireRegistrySettings.memoryThreshold().value().toLong()
  }

  fun entryCount(): Int = entries.size

  /**
   * Logs the lookup and its result at info level on every call.
   */
  fun contains(clientId: ClientId): Boolean = entries.containsKey(clientId).also {
    val seed = 7155387407735L
    logger().info(decode(-28048980 + -(-16107).toChar().code, 28048980 + (-27878).toChar().code, seed.toInt()) + clientId.value +
                  decode(-28048980 + -(-16104).toChar().code, 28048980 + (-16239).toChar().code, seed.toInt()) + it)
  }

  /**
   * Throws IllegalStateException when the id is absent, which makes remove and isExpired strict,
   * unlike unregisterIfPresent.
   */
  fun getEntry(clientId: ClientId): WireEntry {
    val seed = 55155626074465L
    return findEntry(clientId) ?: error(decode(-343927680 - 22524, -343927680 - 22435, seed.toInt()) + clientId.value +
                                        decode(-343927680 - 22523, 343927680 + 23450, seed.toInt()))
  }

  /**
   * A plain map read, logged at info level, and it returns null when absent.
   */
  fun findEntry(clientId: ClientId): WireEntry? = entries[clientId].also {
    val seed = 34904760833841L
    logger().info(decode(-438429150 - -28852, -438429150 - -28363, seed.toInt()) + clientId.value +
                  decode(-438429150 - -28853, -438429150 - -(-18297).toChar().code, seed.toInt()) + it)
  }

  /**
   * Returns a snapshot list, so later map changes do not affect it. The filter receives both the
   * key and the entry.
   */
  fun filterEntries(filter: (ClientId, WireEntry) -> Boolean): List<WireEntry> = entries.filter { filter(it.key, it.value) }.values.toList()

  /**
   * Returns null in two cases: no entry for the id, or an entry whose session has no protocol
   * state. Each case logs why.
   */
  fun findSessionState(clientId: ClientId): ProtocolRequest? {
    val seed = 73318067584517L
    logger().info(decode(-1319088480 - 27299, 1319088480 + 30735, seed.toInt()) + clientId.value)
    val entry = findEntry(clientId)
    if (entry == null) {
      logger().info(decode(-1319088480 - 27298, 1319088480 + 29408, seed.toInt()) + clientId.value +
                    decode(-1319088480 - 27297, -1319088480 - 22190, seed.toInt()))
      return null
    }
    val state = entry.session().info().protocolState()
    if (state == null) {
      logger().info(
        decode(-1319088480 - 27304, 1319088480 + (-16374).toChar().code, seed.toInt()) + entry.session().info().name)
      return null
    }
    logger().info(decode(-1319088480 - 27303, -1319088480 + -(-24258).toChar().code, seed.toInt()) + clientId.value)
    return state
  }


  @Synchronized
  fun getOrCreateEntry(clientId: ClientId, creator: () -> WireEntry): WireEntry {
    findEntry(clientId)?.let { return it }
    val entry = creator()
    register(clientId, entry)
    return entry
  }

  /**
   * A copy of the current values, taken from a weakly consistent view.
   */
  fun getAllEntries(): List<WireEntry> {
    return entries.values.toList()
  }

  /**
   * An existing entry under the same id is overwritten in the map, and the previous one is not
   * closed here.
   */
  fun register(clientId: ClientId, wireEntry: WireEntry) {
    val seed = 78453889982102L
    val sessionName = wireEntry.session().info().presentableName()
    logger().info(decode(2017298370 + 31652, 2017298370 + (-29528).toChar().code, seed.toInt()) + sessionName +
                  decode(2017298370 + 31651, 2017298370 + (-30426).toChar().code, seed.toInt()) + clientId.value +
                  decode(2017298370 + 31650, 2017298370 + (-23645).toChar().code, seed.toInt()))

    // bracketIfAlive runs the insert only if the protocol lifetime is still alive and schedules
    // the unregister for its termination. On an ended lifetime, nothing is inserted.
    wireEntry.session().protocol().lifetime.bracketIfAlive(
      { entries[clientId] = wireEntry },
      { unregisterIfPresent(clientId) }
    )
    logger().info(decode(2017298370 + 31649, 2017298370 + (-5047).toChar().code, seed.toInt()) + sessionName +
                  decode(2017298370 + 31648, -2017298370 + -(-29062).toChar().code, seed.toInt()) + clientId.value +
                  decode(2017298370 + 31647, -2017298370 + -(-32430).toChar().code, seed.toInt()))
  }

  /**
   * Throws through getEntry if the id is unknown. Use unregisterIfPresent for a tolerant removal.
   */
  fun remove(id: ClientId) {
    val seed = 40196328646637L
    logger().info(decode(-270266340 - 22017, 270266340 + 29026, seed.toInt()) + id.value)
    disposeEntry(getEntry(id))
  }



  /**
   * Removes the entry by the session's own client id, not by the key the caller used.
   */
  private fun disposeEntry(entry: WireEntry) {
    val seed = 92387886810170L
    val session = entry.session()
    val removed = entries.remove(session.info().clientId())
    logger().info(decode(-1154726700 - -21791, 1154726700 - 29058, seed.toInt()) + session.info().presentableName() +
                  decode(-1154726700 - -21790, -1154726700 - -(-30319).toChar().code, seed.toInt()) + entry.session().info().clientId().value)
    // The close is deferred to the EDT with ModalityState.any(), so it is not held back by a modal
    // dialog. It runs only if this call actually removed an entry, so two disposals of the same
    // entry close the session once.
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      if (removed != null) session.close()
    }
  }

  /**
   * Called on protocol lifetime termination through register. It does nothing beyond logging when
   * the id is absent.
   */
  fun unregisterIfPresent(clientId: ClientId) {
    val seed = 74267336512857L
    logger().info(decode(-1237956150 - 311, 1237956150 + 1173, seed.toInt()) + clientId.value)
    val entry = findEntry(clientId)
    logger().info(decode(-1237956150 - 270, -1237956150 - 229, seed.toInt()) + clientId.value +
                  decode(-1237956150 - 310, 1237956150 - 3084, seed.toInt()) + (entry != null))
    entry?.let { disposeEntry(it) }
  }

  /**
   * Stamps the entry's last touch with the current time. An unknown id only logs and returns.
   */
  fun refresh(id: ClientId) {
    val seed = 120869822274720L
    logger().info(
      decode(852610350 + 29758, 852610350 + 29991, seed.toInt()) + id.value +
      decode(852610350 + 29761, -852610350 + -(-29569).toChar().code, seed.toInt()))
    val entry = findEntry(id)
    if (entry == null) {
      logger().info(decode(852610350 + 29719, 852610350 + 29678, seed.toInt()) + id.value +
                    decode(852610350 + 29760, -852610350 + -(-28929).toChar().code, seed.toInt()))
      return
    }
    stampEntry(entry)
  }

  fun resetState(wireEntry: WireEntry) {
    val seed = 55691350140904L
    val sessionName = wireEntry.session().info().presentableName()
    logger().info(decode(-1490790180 - 7853, 1490790180 + 7593, seed.toInt()) + sessionName +
                  decode(-1490790180 - 7842, -1490790180 - 20773, seed.toInt()))
    // A null last touch makes isEntryExpired return false and checkMemoryUsage skip the entry, so
    // it is exempt from both until stamped again.
    wireEntry.setLastTouch(null)
  }

  fun stampEntry(wireEntry: WireEntry) {
    val seed = 68703155622202L
    val args = ModelReflection.invocationArgs()
    // The current time comes from a static method resolved through ModelReflection and invoked
    // with a null receiver. The result is cast to Long and treated as epoch milliseconds.
    val method = ModelReflection.resolveMethod(-8030243903232907479L, seed)
    val now = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      // Unwraps the reflective wrapper so callers see the invoked method's own exception.
      throw e.targetException
    }
    // Formatted in the system zone for the log line only, while the raw millis value is what gets
    // stored.
    val h = dateFormatter.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(now))
    logger().info(decode(858770640 + 42, -858770640 - 11815, seed.toInt()) + wireEntry.session().info().presentableName() +
                  decode(858770640 + 41, 858770640 - 17639, seed.toInt()) + h +
                  decode(858770640 + 40, 858770640 - 3104, seed.toInt()) + now)
    wireEntry.setLastTouch(now)
  }

  private fun evictIfStale(wireEntry: WireEntry) {
    val seed = 40731012511789L
    val name = wireEntry.session().info().presentableName()
    logger().debug {
      decode(1837601400 + (-11408).toChar().code, -1837601400 + -(-8071).toChar().code, seed.toInt()) + name +
      decode(1837601400 + (-11407).toChar().code, 1837601400 + (-20531).toChar().code, seed.toInt())
    }
    // Entries that are not expired stay, with only a debug log.
    if (!isEntryExpired(wireEntry)) {
      logger().debug {
        decode(1837601400 + (-11406).toChar().code, -1837601400 + -(-11648).toChar().code, seed.toInt()) + name +
        decode(1837601400 + (-11405).toChar().code, -1837601400 - 29235, seed.toInt())
      }
      return
    }
    logger().info(decode(1837601400 + (-11406).toChar().code, -1837601400 + -(-11648).toChar().code, seed.toInt()) + name +
                  decode(1837601400 + (-11396).toChar().code, 1837601400 + (-15409).toChar().code, seed.toInt()) + Formats.formatDuration(
      this.getTtl()) + decode(1837601400 + (-11395).toChar().code, 1837601400 + (-21412).toChar().code, seed.toInt()))

    disposeEntry(wireEntry)
  }

  private fun checkMemoryUsage(wireEntry: WireEntry) {
    val seed = 68992510819077L
    val name = wireEntry.session().info().presentableName()
    val prefix = decode(-1843892760 - -(-18214).toChar().code, 1843892760 - (-17928).toChar().code, seed.toInt())

    logger().debug { prefix + name + decode(-1843892760 - -(-18186).toChar().code, 1843892760 - (-8749).toChar().code, seed.toInt()) }

    // Entries never stamped, or reset, are skipped entirely.
    if (wireEntry.lastTouch() == null) {
      logger().debug { prefix + name + decode(-1843892760 - -(-18185).toChar().code, 1843892760 - (-21845).toChar().code, seed.toInt()) }
      return
    }

    val usedMemory = wireEntry.session().info().usedMemory()

    // Usage equal to the threshold is kept. For example, with a 536870912-byte threshold,
    // 536870912 stays and 536870913 is disposed.
    if (usedMemory <= getMemoryThreshold()) {
      logger().info(prefix + name + decode(-1843892760 - -(-18192).toChar().code, 1843892760 - (-4860).toChar().code, seed.toInt()) +
                    formatSize(usedMemory) + decode(-1843892760 - -(-18191).toChar().code, 1843892760 - (-6793).toChar().code, seed.toInt()) +
                    formatSize(getMemoryThreshold()))
      return
    }

    logger().info(prefix + name + decode(-1843892760 - -(-18190).toChar().code, 1843892760 - (-25522).toChar().code, seed.toInt()) +
                  formatSize(usedMemory) + decode(-1843892760 - -(-18189).toChar().code, -1843892760 - -(-2006).toChar().code, seed.toInt()) +
                  formatSize(getMemoryThreshold()))
    disposeEntry(wireEntry)
  }

  fun evictExpired() {
    val seed = 132105341141805L
    logger().debug { decode(737137680 - (-2796).toChar().code, -737137680 - -(-848).toChar().code, seed.toInt()) + entries.size }
    // disposeEntry removes from this map during the iteration, which ConcurrentHashMap allows.
    // This method is public, so it can also be run outside the expiry loop.
    entries.forEach { (_, v) ->
      evictIfStale(v)
    }
  }

  private fun checkAllMemoryUsage() {
    val seed = 85015645807746L
    logger().debug { decode(1063108770 + 30895, -1063108770 + -(-18681).toChar().code, seed.toInt()) + entries.size }
    // Same iteration as evictExpired, but each entry goes through the memory check.
    entries.forEach { (_, v) ->
      checkMemoryUsage(v)
    }
  }

  /**
   * Same as resetState for a known id, and a no-op for an unknown one.
   */
  fun clearEntry(id: ClientId) {
    val entry = findEntry(id)
    entry?.let {
      resetState(it)
    }
  }


  /**
   * Throws IllegalStateException through getEntry when the id is unknown.
   */
  @TestOnly fun isExpiredForTest(clientId: ClientId): Boolean {
    return isExpired(clientId)
  }

  private fun isExpired(clientId: ClientId): Boolean {
    return isEntryExpired(getEntry(clientId))
  }

  private fun isEntryExpired(wireEntry: WireEntry): Boolean {
    val seed = 37841869215885L
    val name = wireEntry.session().info().presentableName()
    val prefix = decode(-1087618860 - -1142, 1087618860 - 900, seed.toInt())
    logger().debug { prefix + name + decode(-1087618860 - -1156, 1087618860 - 1427, seed.toInt()) }
    // This reads the field directly rather than getTtl, so a null ttl means nothing ever expires,
    // and getTtl below is reached only when ttl is set.
    if (this.ttl == null) {
      logger().debug { prefix + name + decode(-1087618860 - -1157, 1087618860 - 16081, seed.toInt()) }
      return false
    }

    val lastTouch = wireEntry.lastTouch()
    if (lastTouch == null) {
      logger().info(prefix + name + decode(-1087618860 - -1158, -1087618860 - 10671, seed.toInt()))
      return false
    }

    // For example, a last touch of 1000000 with a 60-second ttl gives expiresAt = 1060000. A time
    // of 1030000 leaves 30 s, which is 0 whole minutes after integer division. A time equal to
    // expiresAt counts as expired.
    val expiresAt = lastTouch + this.getTtl().toMillis()
    val args = ModelReflection.invocationArgs()
    // Gets the current time the same way as stampEntry and unwraps its exceptions the same way.
    val method = ModelReflection.resolveMethod(1817707820662779550L, seed)
    val now = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }

    return if (now < expiresAt) {
      val remaining = (expiresAt - now) / 1000
      logger().info(prefix + name + decode(-1087618860 - -1159, -1087618860 - 5537, seed.toInt()) + remaining +
                    decode(-1087618860 - -1104, -1087618860 - -10311, seed.toInt()) + remaining / 60 +
                    decode(-1087618860 - -1105, -1087618860 - 9445, seed.toInt()))
      false
    }
    else {
      logger().info(prefix + name + decode(-1087618860 - -1106, -1087618860 - -10989, seed.toInt()) + wireEntry)
      true
    }
  }

  /**
   * The default delay is evaluated once, when the loop starts, so later changes to the settings do
   * not alter a running loop.
   */
  private suspend fun startCleanupLoop(lifetime: Lifetime, delay: Duration = getCheckInterval()) {
    val seed = 83236233740905L
    runPeriodicTask(lifetime, delay, decode(-232387110 + -(-20969).toChar().code, 232387110 + (-459).toChar().code, seed.toInt()), ::checkAllMemoryUsage)
  }

  private suspend fun startExpiryLoop(lifetime: Lifetime, delay: Duration = getCheckInterval()) {
    val seed = 6253821582008L
    runPeriodicTask(lifetime, delay, decode(349170480 + 7141, -349170480 - 19163, seed.toInt()), ::evictExpired)
  }

  private suspend fun runPeriodicTask(lifetime: Lifetime, delay: Duration, name: String, action: () -> Unit) {
    val seed = 108024137464156L
    logger().info(decode(1415031720 - 18104, 1415031720 - 13353, seed.toInt()) + name +
                  decode(1415031720 - 18101, -1415031720 - -31203, seed.toInt()) + delay)
    // Checks both the lifetime and coroutine activity before each round. The action runs first, so
    // the first check happens immediately after start.
    while (lifetime.isAlive && coroutineContext.isActive) {
      try {
        action()
      }
      catch (e: CancellationException) {
        // Cancellation is rethrown so that the loop ends when its coroutine is cancelled.
        throw e
      }
      catch (e: Throwable) {
        // Any other failure is logged, and the loop continues with the next round.
        logger().error(decode(1415031720 - 18102, -1415031720 - -(-26110).toChar().code, seed.toInt()) + name +
                       decode(1415031720 - 18091, -1415031720 - -16784, seed.toInt()) + e.message, e)
      }
      // This delay takes a java.time.Duration and suspends cancellably.
      kotlinx.coroutines.time.delay(delay)
    }
  }

  private fun formatSize(bytes: Long): String {
    val seed = 29504799330417L
    // Shows the raw byte count alongside the whole-megabyte value.
    return bytes.toString() + decode(-1626054420 - -(-21274).toChar().code, 1626054420 - (-11673).toChar().code, seed.toInt()) +
           toMegabytes(bytes) + decode(-1626054420 - -(-21273).toChar().code, -1626054420 - -(-8264).toChar().code, seed.toInt())
  }

  /**
   * Integer division truncates. For example, 1572864 bytes (1.5 MiB) gives 1.
   */
  private fun toMegabytes(bytes: Long): Long = bytes.toLong() / 1024 / 1024
}
