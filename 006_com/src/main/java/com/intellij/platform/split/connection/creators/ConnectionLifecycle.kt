/*
 * Drives one connection attempt through a single connector, then either hands the connection to a
 * shared future or reports the attempt as finished. run creates a nested lifetime and asks the
 * connector to connect within it. It then registers the connection with the registry, checks that
 * it is ready and completes the future. Each exit that does not complete the future calls
 * TransportCreatorRegistry.onCreatorFinished with the shared counter, the future, the label and
 * the nested lifetime. Log texts come from decryptString, which decodes entries of a companion
 * string table and caches each decoded entry.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

internal class ConnectionLifecycle(
  private val lifetimeDefinition: LifetimeDefinition,
  private val connector: TransportConnector,
  private val logPrefix: String,
  private val attempt: Int,
  private val registry: TransportCreatorRegistry,
  private val connectionFuture: CompletableFuture<TransportInfo>,
  private val counter: AtomicInteger,
  private val label: String,
) {
  /**
   * There are four failing exits (null connection, transport not ready, future already completed,
   * any thrown Throwable) and one success exit; only the success exit skips onCreatorFinished, and
   * the finally block logs a closing line on every exit.
   */
  suspend fun run() {
    TransportLoggerHolder.logger.debug { logPrefix + decryptString(-996525210 - -10672, 996525210 - 13591, stringKey) }

    // A child of lifetimeDefinition, so ending the parent also ends it; it goes to the connector
    // and, on failure, to onCreatorFinished.
    val lifetime = lifetimeDefinition.createNested()
    // the exit without any connection mechanism logs its own closing message
    var noConnection = false
    try {
      TransportLoggerHolder.logger.debug { logPrefix + decryptString(-996525210 - -10673, -996525210 - 14424, stringKey) + connector.name }
      // Suspends until the connector answers; a null result means no connection was produced, and
      // any exception falls to the catch block below.
      val connection = connector.connect(lifetime)
      TransportLoggerHolder.logger.info(logPrefix + decryptString(-996525210 - -10670, 996525210 + 9614, stringKey) + connection?.name)

      if (connection == null) {
        TransportLoggerHolder.logger.debug { logPrefix + decryptString(-996525210 - -10671, 996525210 - 8584, stringKey) }
        TransportCreatorRegistry.onCreatorFinished(counter, registry, connectionFuture, label, attempt, logPrefix, connector, lifetime)
        // Set after onCreatorFinished so the finally block picks the distinct closing message for
        // this exit.
        noConnection = true
        return
      }

      // The attempt number is stamped on the connection before registration, so the registry sees
      // it already tagged.
      connection.updateAttempt(attempt)
      registry.registerTransport(logPrefix, connection)

      // A registered connection that is not ready is never offered to the future; the attempt ends
      // as finished instead.
      if (!registry.checkTransportReady(logPrefix, connection)) {
        TransportLoggerHolder.logger.info(logPrefix + decryptString(-996525210 - -10669, 996525210 + 6954, stringKey) + connection.name +
                                          decryptString(-996525210 - -10666, -996525210 - 1291, stringKey))
        TransportCreatorRegistry.onCreatorFinished(counter, registry, connectionFuture, label, attempt, logPrefix, connector, lifetime)
        return
      }

      TransportLoggerHolder.logger.info(logPrefix + decryptString(-996525210 - -10680, -996525210 - 15083, stringKey) + connection.name +
                                        decryptString(-996525210 - -10681, 996525210 - 385, stringKey))
      // complete returns true only for the first value the future receives; false means it was
      // already completed, normally or exceptionally.
      val completed = connectionFuture.complete(connection)

      TransportLoggerHolder.logger.debug {
        logPrefix + decryptString(-996525210 - -10678, 996525210 + 9521, stringKey) + connection.name +
        decryptString(-996525210 - -10679, 996525210 - 15514, stringKey) + completed
      }
      if (!completed) {
        TransportLoggerHolder.logger.warn(logPrefix + decryptString(-996525210 - -10676, 996525210 - 8463, stringKey) + connection.name +
                                          decryptString(-996525210 - -10677, -996525210 - -522, stringKey))

        // The transport is closed because this connection never reaches the future's consumers.
        connection.transport().close()
        TransportCreatorRegistry.onCreatorFinished(counter, registry, connectionFuture, label, attempt, logPrefix, connector, lifetime)
        return
      }

      TransportLoggerHolder.logger.info(logPrefix + decryptString(-996525210 - -10674, -996525210 - 15195, stringKey) + connection.name)
    }
    catch (throwable: Throwable) {
      // Catching Throwable means errors from connect, registration or the readiness check end the
      // attempt through onCreatorFinished rather than escaping run; they are only logged at debug
      // level.
      TransportLoggerHolder.logger.debug(logPrefix + decryptString(-996525210 - -10675, 996525210 + 5643, stringKey) + connector.name +
                                         decryptString(-996525210 - -10656, 996525210 - 12931, stringKey) + throwable.message, throwable)
      TransportCreatorRegistry.onCreatorFinished(counter, registry, connectionFuture, label, attempt, logPrefix, connector, lifetime)
    }
    finally {
      // noConnection is true only on the null-connection exit; every other exit, including the
      // catch path, logs the second message.
      if (noConnection) {
        TransportLoggerHolder.logger.debug { logPrefix + decryptString(-996525210 - -10668, -996525210 - -1474, stringKey) }
      }
      else {
        TransportLoggerHolder.logger.debug { logPrefix + decryptString(-996525210 - -10667, -996525210 - 11462, stringKey) }
      }
    }
  }

  private companion object {
    /**
     * Keeps the low 32 bits of the Long; this int is the key that every decryptString call in run
     * passes.
     */
    private val stringKey = 96934113421883L.toInt()
    /**
     * Filled once when the companion object initializes, before any decryptString call reads it.
     */
    private val encodedStrings: Array<String?> = readStringTable()
    /**
     * Decode cache with one slot per table entry; both arrays have 18 slots.
     */
    private val decodedStrings = arrayOfNulls<String>(18)

    private fun readStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(18)
      // The second call starts writing at the count returned by the first, so the two sources'
      // entries sit back to back.
      val count = readChunks("", 21, 113, table, 0)
      readChunks("", 25, 35, table, count)
      return table
    }

    // Each chunk is followed by a character holding the length of the next one.
    private fun readChunks(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // count is the next free table slot and is returned so a later call can continue after it.
      var count = start
      var offset = 0
      var length = firstLength
      // Empty data writes nothing and returns start unchanged.
      while (data.isNotEmpty()) {
        val chars = data.substring(offset, offset + length).toCharArray()
        for (position in chars.indices) {
          // Each character is xored with key and a mask picked by position % 7; for position 9, 9
          // % 7 = 2 gives mask 121.
          chars[position] = (chars[position].code xor (key xor chunkMask(position % 7))).toChar()
        }
        table[count++] = String(chars).intern()
        offset += length
        if (offset >= data.length) {
          return count
        }
        // The length is the raw char code; if a chunk ends at offset 21 and data[21] has code 5,
        // the next chunk is data[22 until 27].
        length = data[offset].code
        offset++
      }
      return count
    }

    /**
     * readChunks only passes 0..6, so 6 is the only value that reaches else.
     */
    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 110
      1 -> 86
      2 -> 121
      3 -> 14
      4 -> 62
      5 -> 21
      else -> 70
    }

    // Decodes a table entry once and caches the result.
    fun decryptString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits select the entry, so ids that differ only above bit 15 share an
      // index.
      val index = (id xor key xor 0xffffcf2d.toInt()) and 0xffff
      // Each index is decoded at most once; later calls return the cached, interned string.
      if (decodedStrings[index] == null) {
        val chars = (encodedStrings.getOrNull(index) ?: return "").toCharArray()
        // The first character's low byte picks a shift from charShift, which is subtracted from
        // both starting keys.
        val shift = charShift(chars[0].code and 0xff)
        val mixed = seed xor key
        // The low byte of seed xor key minus the shift is wrapped into 0..255; with low byte 10
        // and shift 30, 10 - 30 = -20 becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The second byte seeds odd positions; for mixed 0x1234 the bases are 0x34 (even) and 0x12
        // (odd) before the shift.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          // Even and odd positions run separate key streams.
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key rotates right by 3 within eight bits and mixes in the just-decoded
            // character, so each output depends on earlier ones in its stream; with evenKey 9 and
            // decoded code 65, 1 or 288 = 289, 289 xor 65 = 352, and 352 and 0xff = 96.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      // The slot was filled above whenever the table held an entry, so the assertion holds on that
      // path.
      return decodedStrings[index]!!
    }

    /**
     * Callers mask with 0xff, so only 0..255 arrive, and 255 falls to else.
     */
    private fun charShift(value: Int): Int = when (value) {
      0 -> 5; 1 -> 69; 2 -> 46; 3 -> 56; 4 -> 196; 5 -> 191; 6 -> 100; 7 -> 36
      8 -> 124; 9 -> 111; 10 -> 58; 11 -> 204; 12 -> 151; 13 -> 125; 14 -> 241; 15 -> 59
      16 -> 109; 17 -> 32; 18 -> 90; 19 -> 57; 20 -> 251; 21 -> 99; 22 -> 40; 23 -> 30
      24 -> 55; 25 -> 126; 26 -> 45; 27 -> 239; 28 -> 198; 29 -> 217; 30 -> 38; 31 -> 177
      32 -> 136; 33 -> 51; 34 -> 180; 35 -> 233; 36 -> 14; 37 -> 229; 38 -> 118; 39 -> 172
      40 -> 220; 41 -> 224; 42 -> 18; 43 -> 63; 44 -> 245; 45 -> 13; 46 -> 247; 47 -> 216
      48 -> 53; 49 -> 167; 50 -> 193; 51 -> 16; 52 -> 114; 53 -> 44; 54 -> 207; 55 -> 113
      56 -> 43; 57 -> 218; 58 -> 188; 59 -> 221; 60 -> 41; 61 -> 145; 62 -> 60; 63 -> 77
      64 -> 22; 65 -> 130; 66 -> 190; 67 -> 146; 68 -> 49; 69 -> 206; 70 -> 25; 71 -> 128
      72 -> 161; 73 -> 164; 74 -> 116; 75 -> 0; 76 -> 175; 77 -> 205; 78 -> 219; 79 -> 103
      80 -> 144; 81 -> 246; 82 -> 71; 83 -> 153; 84 -> 211; 85 -> 11; 86 -> 1; 87 -> 170
      88 -> 157; 89 -> 228; 90 -> 230; 91 -> 133; 92 -> 250; 93 -> 162; 94 -> 199; 95 -> 201
      96 -> 108; 97 -> 24; 98 -> 176; 99 -> 62; 100 -> 9; 101 -> 74; 102 -> 65; 103 -> 142
      104 -> 248; 105 -> 214; 106 -> 158; 107 -> 29; 108 -> 138; 109 -> 20; 110 -> 104; 111 -> 171
      112 -> 143; 113 -> 134; 114 -> 174; 115 -> 68; 116 -> 232; 117 -> 117; 118 -> 34; 119 -> 235
      120 -> 76; 121 -> 87; 122 -> 187; 123 -> 148; 124 -> 215; 125 -> 168; 126 -> 31; 127 -> 83
      128 -> 47; 129 -> 178; 130 -> 50; 131 -> 194; 132 -> 152; 133 -> 192; 134 -> 2; 135 -> 115
      136 -> 61; 137 -> 236; 138 -> 169; 139 -> 106; 140 -> 37; 141 -> 160; 142 -> 127; 143 -> 200
      144 -> 234; 145 -> 243; 146 -> 165; 147 -> 64; 148 -> 12; 149 -> 226; 150 -> 48; 151 -> 112
      152 -> 82; 153 -> 179; 154 -> 3; 155 -> 237; 156 -> 21; 157 -> 141; 158 -> 93; 159 -> 78
      160 -> 92; 161 -> 54; 162 -> 159; 163 -> 85; 164 -> 96; 165 -> 81; 166 -> 253; 167 -> 67
      168 -> 84; 169 -> 17; 170 -> 131; 171 -> 189; 172 -> 156; 173 -> 101; 174 -> 72; 175 -> 166
      176 -> 86; 177 -> 213; 178 -> 231; 179 -> 88; 180 -> 26; 181 -> 75; 182 -> 225; 183 -> 183
      184 -> 137; 185 -> 119; 186 -> 173; 187 -> 149; 188 -> 39; 189 -> 222; 190 -> 242; 191 -> 255
      192 -> 4; 193 -> 140; 194 -> 73; 195 -> 155; 196 -> 254; 197 -> 147; 198 -> 181; 199 -> 203
      200 -> 19; 201 -> 33; 202 -> 94; 203 -> 184; 204 -> 27; 205 -> 208; 206 -> 132; 207 -> 52
      208 -> 110; 209 -> 91; 210 -> 139; 211 -> 122; 212 -> 252; 213 -> 186; 214 -> 35; 215 -> 227
      216 -> 7; 217 -> 129; 218 -> 185; 219 -> 10; 220 -> 135; 221 -> 23; 222 -> 95; 223 -> 210
      224 -> 223; 225 -> 197; 226 -> 80; 227 -> 105; 228 -> 244; 229 -> 89; 230 -> 107; 231 -> 102
      232 -> 240; 233 -> 150; 234 -> 8; 235 -> 121; 236 -> 182; 237 -> 97; 238 -> 163; 239 -> 154
      240 -> 6; 241 -> 66; 242 -> 98; 243 -> 120; 244 -> 195; 245 -> 202; 246 -> 238; 247 -> 209
      248 -> 123; 249 -> 249; 250 -> 79; 251 -> 70; 252 -> 42; 253 -> 212; 254 -> 15
      else -> 28
    }
  }
}
