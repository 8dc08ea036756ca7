/*
 * Runs one attempt to get a transport from a peer and, once the registry accepts it, to complete a
 * shared future with it. Every failure hands the attempt back through
 * TransportRegistryImpl.onCreatorFinished. run creates a nested lifetime and asks the peer for a
 * transport. It then registers and awaits that transport in the registry and completes
 * connectFuture. If the future was already completed, it closes the transport's connection. Log
 * texts come from an encoded string table that decryptString decodes on first use and caches in
 * decryptedStrings.
 */
package com.jetbrains.rd.platform.codeWithMe.connect

import com.jetbrains.rd.platform.codeWithMe.transport.ActiveCounter
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * One connection attempt. The same attemptCounter, registry, connectFuture and token are passed
 * along to onCreatorFinished, so that call can count finished attempts across tasks.
 */
internal class SessionConnectTask(
  private val parentLifetime: LifetimeDefinition,
  private val peer: Peer,
  private val label: String,
  private val index: Int,
  private val registry: TransportRegistryImpl,
  private val connectFuture: CompletableFuture<TransportInfo>,
  private val attemptCounter: AtomicInteger,
  private val token: String,
) {
  /**
   * Assigned at the start of run. It is passed both to createTransport and to every
   * onCreatorFinished call, so it must not be read before run starts.
   */
  private lateinit var pendingLifetime: LifetimeDefinition

  suspend fun run() {
    // Converted with toInt and passed as the key to every decryptString call in run.
    val key = 106266923609686L
    // Read before any work starts. It decides only whether ActiveCounter is bumped at the end.
    val marker = TransportInfo.getMarker()
    val logger = Log.getLogger()
    if (logger.isDebugEnabled) {
      logger.debug(label + decryptString(842780100 + 7722, 842780100 - 4273, key.toInt()), null)
    }
    // Made before the transport exists, so the transport is created under this lifetime and the
    // same lifetime reaches onCreatorFinished on every failure path.
    pendingLifetime = parentLifetime.createNested()
    // A missing transport ends the task with its own message instead of the common one below
    var transportMissing = false
    // The outer try/finally only adds a closing debug line. All handling of failures is in the
    // inner catch.
    try {
      try {
        if (logger.isDebugEnabled) {
          logger.debug(label + decryptString(842780100 + 7723, -842780100 - -2949, key.toInt()) + peer.name, null)
        }
        // May return null. That case is handled apart from a thrown error.
        val transport = peer.createTransport(pendingLifetime)
        // The safe call lets this line log even when no transport came back.
        logger.info(label + decryptString(842780100 + 7720, 842780100 - 14537, key.toInt()) + transport?.name)
        if (transport == null) {
          if (logger.isDebugEnabled) {
            logger.debug(label + decryptString(842780100 + 7721, 842780100 - 8522, key.toInt()), null)
          }
          TransportRegistryImpl.onCreatorFinished(attemptCounter, registry, connectFuture, token, index, label, peer, pendingLifetime)
          transportMissing = true
        }
        else {
          // The index is set before the registry sees the transport.
          transport.assignIndex(index)
          registry.finishTransport(label, transport)
          val isAccepted = registry.awaitTransport(label, transport)
          // A rejected transport ends the task early, so neither the future nor ActiveCounter is
          // touched.
          if (!isAccepted) {
            logger.info(label + decryptString(842780100 + 7719, 842780100 - 9941, key.toInt()) + transport.name
                        + decryptString(842780100 + 7716, -842780100 - -6017, key.toInt()))
            TransportRegistryImpl.onCreatorFinished(attemptCounter, registry, connectFuture, token, index, label, peer, pendingLifetime)
            return
          }
          logger.info(label + decryptString(842780100 + 7714, 842780100 - 7121, key.toInt()) + transport.name
                      + decryptString(842780100 + 7715, -842780100 - -9553, key.toInt()))
          // complete returns false when the future is already done, for example completed by
          // another task or cancelled.
          val set = connectFuture.complete(transport)
          if (logger.isDebugEnabled) {
            logger.debug(label + decryptString(842780100 + 7712, 842780100 - 9374, key.toInt()) + transport.name
                         + decryptString(842780100 + 7713, -842780100 - -19717, key.toInt()) + set, null)
          }
          // Another result already won, so this transport's connection is closed to keep it from
          // lingering unused.
          if (!set) {
            logger.warn(label + decryptString(842780100 + 7710, 842780100 - 623, key.toInt()) + transport.name
                        + decryptString(842780100 + 7711, -842780100 - -4148, key.toInt()))
            transport.getConnection().close()
            TransportRegistryImpl.onCreatorFinished(attemptCounter, registry, connectFuture, token, index, label, peer, pendingLifetime)
            return
          }
          logger.info(label + decryptString(842780100 + 7708, -842780100 - -14561, key.toInt()) + transport.name)
        }
      }
      catch (t: Throwable) {
        // Catches any Throwable from the attempt. After onCreatorFinished, control falls through
        // to the marker check below, unlike the early returns.
        logger.debug(label + decryptString(842780100 + 7709, 842780100 - 12446, key.toInt()) + peer.name
                     + decryptString(842780100 + 7738, 842780100 - 13761, key.toInt()) + t.message, t)
        TransportRegistryImpl.onCreatorFinished(attemptCounter, registry, connectFuture, token, index, label, peer, pendingLifetime)
      }
    }
    finally {
      // Skipped when the transport was missing, because that case logs its own message below.
      if (!transportMissing && logger.isDebugEnabled) {
        logger.debug(label + decryptString(842780100 + 7717, 842780100 + 10841, key.toInt()), null)
      }
    }
    // A missing transport returns here and never reaches the counter.
    if (transportMissing) {
      if (logger.isDebugEnabled) {
        logger.debug(label + decryptString(842780100 + 7718, -842780100 - -8621, key.toInt()), null)
      }
      return
    }
    // Reached after a completed future or after a caught error. The early returns and the
    // missing-transport path skip it.
    if (marker != null) {
      ActiveCounter.setCount(ActiveCounter.getCount() + 1)
    }
  }

}

// Encoded string table, unpacked from two blocks of length-prefixed chunks
private val encryptedStrings: Array<String?> = run {
  // Holds 18 entries, matching the size of decryptedStrings and the range of indexes decryptString
  // can use.
  val entries = arrayOfNulls<String>(18)
  var count = 0
  var data = ""
  // The first chunk length and XOR seed are fixed. Each later chunk's length is read from the char
  // that follows the previous chunk.
  var chunkLength = 21
  var seed = 60
  var offset = -1
  var secondBlock = false
  while (true) {
    // offset starts at -1, so the first chunk begins at 0. Later increments skip the length char.
    // With length 21, the chunk covers 0..20, the length sits at 21, and the next chunk starts at
    // 22.
    offset++
    val chars = data.substring(offset, offset + chunkLength).toCharArray()
    var pos = 0
    do {
      // Each char is XORed with seed xor chunkKey(pos % 7). For pos 8 with seed 60, that is 60 xor
      // 25 = 37.
      chars[pos] = (chars[pos].code xor (seed xor chunkKey(pos % 7))).toChar()
      pos++
    } while (pos < chars.size)
    entries[count++] = String(chars).intern()
    offset += chunkLength
    if (offset < data.length) {
      chunkLength = data[offset].code
      continue
    }
    // Exactly two blocks are read. Both append to the same entries array through count.
    if (secondBlock) {
      break
    }
    data = ""
    chunkLength = 25
    seed = 64
    offset = -1
    secondBlock = true
  }
  entries
}

/**
 * Filled lazily by decryptString, one slot per table entry.
 */
private val decryptedStrings = arrayOfNulls<String>(18)

/**
 * Positions 0 to 5 have their own values. Position 6, the only other value pos % 7 gives, gets 93.
 */
private fun chunkKey(position: Int): Int = when (position) {
  0 -> 57
  1 -> 25
  2 -> 40
  3 -> 28
  4 -> 10
  5 -> 47
  else -> 93
}

// Decodes an entry of the string table on first use and caches it
private fun decryptString(id: Int, salt: Int, key: Int): String {
  // The id is mixed with key and a constant, and the low 16 bits are taken. The result must land
  // below 18 to index the tables.
  val index = (id xor key xor 0x45b8) and 0xffff
  if (decryptedStrings[index] == null) {
    val chars = encryptedStrings[index]!!.toCharArray()
    // The entry's first char picks a byte from shiftFor. That byte is subtracted from both
    // starting keys.
    val shift = shiftFor(chars[0].code and 0xff)
    val mixed = salt xor key
    // Wrapped into 0..255. A low byte of 10 with a shift of 20 gives -10, which becomes 246.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    // The odd-position key uses the second-lowest byte of salt xor key.
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (pos in chars.indices) {
      if (pos % 2 == 0) {
        chars[pos] = (chars[pos].code xor evenKey).toChar()
        // The key is rotated right by 3 within 8 bits and then mixed with the decoded char, so
        // each char depends on the ones before it at the same parity. A key of 1 rotates to 32.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
      }
      else {
        chars[pos] = (chars[pos].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
      }
    }
    decryptedStrings[index] = String(chars).intern()
  }
  return decryptedStrings[index]!!
}

/**
 * Maps a low byte to another byte value. Inputs 0 to 254 are listed, and 255 falls through to 248.
 */
private fun shiftFor(code: Int): Int = when (code) {
  0 -> 135
  1 -> 147
  2 -> 165
  3 -> 59
  4 -> 75
  5 -> 188
  6 -> 69
  7 -> 106
  8 -> 53
  9 -> 155
  10 -> 81
  11 -> 76
  12 -> 196
  13 -> 242
  14 -> 51
  15 -> 94
  16 -> 152
  17 -> 179
  18 -> 84
  19 -> 157
  20 -> 224
  21 -> 33
  22 -> 60
  23 -> 99
  24 -> 211
  25 -> 133
  26 -> 216
  27 -> 239
  28 -> 112
  29 -> 217
  30 -> 25
  31 -> 68
  32 -> 134
  33 -> 82
  34 -> 78
  35 -> 249
  36 -> 0
  37 -> 67
  38 -> 232
  39 -> 70
  40 -> 167
  41 -> 105
  42 -> 49
  43 -> 79
  44 -> 119
  45 -> 252
  46 -> 168
  47 -> 109
  48 -> 57
  49 -> 91
  50 -> 111
  51 -> 103
  52 -> 45
  53 -> 129
  54 -> 40
  55 -> 251
  56 -> 47
  57 -> 166
  58 -> 126
  59 -> 253
  60 -> 215
  61 -> 234
  62 -> 182
  63 -> 63
  64 -> 50
  65 -> 164
  66 -> 158
  67 -> 207
  68 -> 195
  69 -> 226
  70 -> 229
  71 -> 90
  72 -> 153
  73 -> 235
  74 -> 96
  75 -> 206
  76 -> 8
  77 -> 228
  78 -> 7
  79 -> 237
  80 -> 214
  81 -> 32
  82 -> 55
  83 -> 227
  84 -> 176
  85 -> 245
  86 -> 9
  87 -> 30
  88 -> 39
  89 -> 233
  90 -> 246
  91 -> 189
  92 -> 190
  93 -> 143
  94 -> 201
  95 -> 1
  96 -> 28
  97 -> 3
  98 -> 101
  99 -> 93
  100 -> 205
  101 -> 255
  102 -> 183
  103 -> 4
  104 -> 125
  105 -> 200
  106 -> 15
  107 -> 174
  108 -> 43
  109 -> 191
  110 -> 114
  111 -> 89
  112 -> 85
  113 -> 115
  114 -> 26
  115 -> 42
  116 -> 151
  117 -> 185
  118 -> 163
  119 -> 10
  120 -> 160
  121 -> 247
  122 -> 120
  123 -> 66
  124 -> 210
  125 -> 124
  126 -> 149
  127 -> 56
  128 -> 73
  129 -> 12
  130 -> 23
  131 -> 34
  132 -> 161
  133 -> 225
  134 -> 77
  135 -> 254
  136 -> 38
  137 -> 62
  138 -> 222
  139 -> 31
  140 -> 97
  141 -> 184
  142 -> 128
  143 -> 220
  144 -> 113
  145 -> 148
  146 -> 141
  147 -> 194
  148 -> 150
  149 -> 171
  150 -> 197
  151 -> 58
  152 -> 170
  153 -> 146
  154 -> 83
  155 -> 116
  156 -> 162
  157 -> 24
  158 -> 244
  159 -> 54
  160 -> 204
  161 -> 219
  162 -> 104
  163 -> 137
  164 -> 117
  165 -> 139
  166 -> 92
  167 -> 243
  168 -> 186
  169 -> 136
  170 -> 19
  171 -> 169
  172 -> 22
  173 -> 177
  174 -> 172
  175 -> 241
  176 -> 6
  177 -> 238
  178 -> 52
  179 -> 178
  180 -> 86
  181 -> 208
  182 -> 236
  183 -> 107
  184 -> 212
  185 -> 223
  186 -> 29
  187 -> 36
  188 -> 72
  189 -> 2
  190 -> 203
  191 -> 209
  192 -> 131
  193 -> 64
  194 -> 74
  195 -> 213
  196 -> 16
  197 -> 118
  198 -> 88
  199 -> 130
  200 -> 41
  201 -> 154
  202 -> 102
  203 -> 231
  204 -> 250
  205 -> 123
  206 -> 138
  207 -> 61
  208 -> 140
  209 -> 156
  210 -> 17
  211 -> 37
  212 -> 35
  213 -> 108
  214 -> 180
  215 -> 65
  216 -> 11
  217 -> 110
  218 -> 145
  219 -> 71
  220 -> 202
  221 -> 127
  222 -> 95
  223 -> 122
  224 -> 18
  225 -> 46
  226 -> 187
  227 -> 98
  228 -> 192
  229 -> 20
  230 -> 14
  231 -> 87
  232 -> 218
  233 -> 199
  234 -> 230
  235 -> 240
  236 -> 13
  237 -> 159
  238 -> 121
  239 -> 144
  240 -> 181
  241 -> 198
  242 -> 221
  243 -> 80
  244 -> 175
  245 -> 173
  246 -> 142
  247 -> 48
  248 -> 21
  249 -> 132
  250 -> 193
  251 -> 44
  252 -> 27
  253 -> 5
  254 -> 100
  else -> 248
}
