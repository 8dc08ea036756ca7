/*
 * Runs one transport creator to get a connection and, if the manager accepts it, offers it as the
 * result of a shared future. Every other outcome is reported to
 * TransportCreatorManager.onCreatorDoneFor, together with the shared counter, the future and this
 * attempt's nested lifetime. run() is the only entry point: it starts the creator, registers and
 * validates the connection with the manager, then tries to complete the future. Log messages come
 * from a companion string table that is unpacked when the class loads, decoded one entry at a time
 * on first use, then cached.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * connectFuture and counter are handed to the manager on each failure path, and attempt is stamped
 * onto the connection before the manager sees it.
 */
internal class ConnectionOpener(
  private val lifetimeDefinition: LifetimeDefinition,
  private val creator: TransportCreator,
  private val tag: String,
  private val attempt: Int,
  private val manager: TransportCreatorManager,
  private val connectFuture: CompletableFuture<ConnectionHandle?>,
  private val counter: AtomicInteger,
  private val address: String,
) {
  suspend fun run() {
    val logger = ConnectionLogger.get()

    logger.debug { tag + decode(-1070094685, -1070091298) }

    // Nested under lifetimeDefinition, so ending the parent also ends it. Failure paths pass it to
    // onCreatorDoneFor, while the success path leaves it alive.
    val lifetimedef = lifetimeDefinition.createNested()
    try {
      try {
        logger.debug { tag + decode(-1070094686, -1070092784) + creator.name }
        // A null result is handled as an ordinary failed attempt, not as an exception.
        val connection = creator.start(lifetimedef)

        logger.info(tag + decode(-1070094687, 1070074027) + connection?.name)

        if (connection == null) {
          logger.debug { tag + decode(-1070094688, 1070096534) }
          // This path returns without calling logFinish; the debug line below is its closing
          // message.
          TransportCreatorManager.onCreatorDoneFor(counter, manager, connectFuture, address, attempt, tag, creator, lifetimedef)
          logger.debug { tag + decode(-1070094681, -1070072886) }
          return
        }

        // Set before registerTransportFor and validateTransportFor, so both receive the connection
        // with its attempt already assigned.
        connection.assignAttempt(attempt)
        TransportCreatorManager.registerTransportFor(manager, tag, connection)
        val valid = TransportCreatorManager.validateTransportFor(manager, tag, connection)
        // A rejected connection is not closed here before the attempt is reported done.
        if (!valid) {
          logger.info(tag + decode(-1070094682, -1070080618) + connection.name + decode(-1070094683, -1070081466))
          TransportCreatorManager.onCreatorDoneFor(counter,manager , connectFuture,address, attempt, tag, creator, lifetimedef)
          logFinish(logger)
          return
        }

        logger.info(tag + decode(-1070094677, -1070084061) + connection.name + decode(-1070094678, 1070097783))
        // complete returns false if the future was already completed or cancelled. At most one
        // connection can become its result, and a later one takes the branch below.
        val success = connectFuture.complete(connection)
        logger.debug { tag + decode(-1070094679, 1070079242) + connection.name + decode(-1070094680, 1070075853) + success }
        if (!success) {
          logger.warn(tag + decode(-1070094673, 1070075227) + connection.name + decode(-1070094674, 1070088570))
          // The losing connection's channel is closed before the attempt is reported done.
          connection.channel().close()
          TransportCreatorManager.onCreatorDoneFor(counter, manager, connectFuture, address, attempt, tag, creator, lifetimedef)
          logFinish(logger)
          return
        }
        else {
          logger.info(tag + decode(-1070094675, -1070099829) + connection.name)
        }
      }
      catch (th: Throwable) {
        logger.debug(tag + decode(-1070094676, 1070090366) + creator.name + decode(-1070094669, 1070086653) + th.message, th)
        TransportCreatorManager.onCreatorDoneFor(counter,manager ,connectFuture,address, attempt, tag, creator, lifetimedef)
      }
    }
    catch (th: Throwable) {
      logFinish(logger)
      throw th
    }
    // The success path and the failure paths handled by the inner catch both end here.
    logFinish(logger)
  }

  private fun logFinish(logger: Logger) {
    logger.debug { tag + decode(-1070094684, 1070100163) }
  }

  private companion object {
    /**
     * Only the low 32 bits are used, through toInt in decode.
     */
    private const val SEED = 47552807811773L

    // Packed, encrypted message table; unpacked once when the class is loaded.
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Indexed by the same slot as encodedStrings; a null entry has not been decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(18)

    /**
     * Each block starts with an entry of the given first length. After each entry, the next char
     * holds the length of the following one, until the block's data runs out. Every char is XORed
     * with base xor a mask that cycles through seven values by position. The result is interned
     * into the next table slot.
     */
    private fun unpackStrings(): Array<String?> {
      val table = arrayOfNulls<String>(18)
      var count = 0
      // Two packed blocks: each holds length-prefixed entries, XOR-masked with its own base value.
      for ((data, firstLength, base) in listOf(Triple("", 21, 60), Triple("", 25, 61))) {
        var length = firstLength
        var offset = 0
        while (true) {
          val chars = data.substring(offset, offset + length).toCharArray()
          var index = 0
          do {
            val mask = when (index % 7) {
              0 -> 80
              1 -> 55
              2 -> 17
              3 -> 65
              4 -> 89
              5 -> 109
              else -> 26
            }
            chars[index] = (chars[index].code xor (base xor mask)).toChar()
            index++
          } while (index < chars.size)
          table[count++] = String(chars).intern()
          offset += length
          if (offset >= data.length) break
          length = data[offset].code
          offset++
        }
      }
      return table
    }

    // Decrypts a table entry on first use and caches it.
    private fun decode(id: Int, key: Int): String {
      val seed = SEED.toInt()
      // The slot is the low 16 bits of id xor seed xor 0x1c1e, so a given id always selects the
      // same entry.
      val slot = (id xor seed xor 0x1c1e) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first char picks a shift from a fixed 256-way substitution. Only 255
      // reaches the else branch.
      val shift = when (chars[0].code and 0xff) {
        0 -> 136; 1 -> 119; 2 -> 132; 3 -> 245; 4 -> 193; 5 -> 181; 6 -> 21; 7 -> 87
        8 -> 218; 9 -> 80; 10 -> 148; 11 -> 24; 12 -> 60; 13 -> 152; 14 -> 160; 15 -> 171
        16 -> 232; 17 -> 228; 18 -> 175; 19 -> 187; 20 -> 138; 21 -> 217; 22 -> 212; 23 -> 71
        24 -> 46; 25 -> 150; 26 -> 247; 27 -> 72; 28 -> 127; 29 -> 116; 30 -> 36; 31 -> 97
        32 -> 41; 33 -> 164; 34 -> 79; 35 -> 246; 36 -> 84; 37 -> 224; 38 -> 188; 39 -> 153
        40 -> 1; 41 -> 0; 42 -> 220; 43 -> 234; 44 -> 204; 45 -> 158; 46 -> 196; 47 -> 140
        48 -> 146; 49 -> 237; 50 -> 67; 51 -> 19; 52 -> 30; 53 -> 126; 54 -> 45; 55 -> 37
        56 -> 201; 57 -> 16; 58 -> 174; 59 -> 122; 60 -> 231; 61 -> 214; 62 -> 238; 63 -> 206
        64 -> 7; 65 -> 98; 66 -> 4; 67 -> 167; 68 -> 243; 69 -> 229; 70 -> 176; 71 -> 183
        72 -> 53; 73 -> 141; 74 -> 221; 75 -> 177; 76 -> 44; 77 -> 9; 78 -> 92; 79 -> 23
        80 -> 178; 81 -> 129; 82 -> 102; 83 -> 117; 84 -> 162; 85 -> 254; 86 -> 156; 87 -> 3
        88 -> 159; 89 -> 115; 90 -> 73; 91 -> 77; 92 -> 28; 93 -> 210; 94 -> 215; 95 -> 172
        96 -> 233; 97 -> 106; 98 -> 89; 99 -> 114; 100 -> 27; 101 -> 61; 102 -> 198; 103 -> 29
        104 -> 216; 105 -> 226; 106 -> 86; 107 -> 39; 108 -> 182; 109 -> 130; 110 -> 82; 111 -> 57
        112 -> 91; 113 -> 63; 114 -> 58; 115 -> 75; 116 -> 111; 117 -> 107; 118 -> 180; 119 -> 118
        120 -> 33; 121 -> 205; 122 -> 165; 123 -> 209; 124 -> 105; 125 -> 18; 126 -> 13; 127 -> 123
        128 -> 253; 129 -> 149; 130 -> 195; 131 -> 211; 132 -> 11; 133 -> 250; 134 -> 151; 135 -> 144
        136 -> 145; 137 -> 142; 138 -> 125; 139 -> 225; 140 -> 34; 141 -> 35; 142 -> 241; 143 -> 20
        144 -> 143; 145 -> 227; 146 -> 134; 147 -> 68; 148 -> 109; 149 -> 133; 150 -> 93; 151 -> 137
        152 -> 197; 153 -> 26; 154 -> 104; 155 -> 121; 156 -> 22; 157 -> 2; 158 -> 56; 159 -> 94
        160 -> 40; 161 -> 66; 162 -> 236; 163 -> 43; 164 -> 47; 165 -> 244; 166 -> 139; 167 -> 42
        168 -> 163; 169 -> 240; 170 -> 5; 171 -> 50; 172 -> 194; 173 -> 239; 174 -> 17; 175 -> 69
        176 -> 8; 177 -> 49; 178 -> 190; 179 -> 208; 180 -> 90; 181 -> 199; 182 -> 38; 183 -> 251
        184 -> 230; 185 -> 255; 186 -> 173; 187 -> 203; 188 -> 202; 189 -> 76; 190 -> 65; 191 -> 96
        192 -> 169; 193 -> 81; 194 -> 25; 195 -> 192; 196 -> 223; 197 -> 157; 198 -> 32; 199 -> 154
        200 -> 248; 201 -> 10; 202 -> 15; 203 -> 62; 204 -> 219; 205 -> 249; 206 -> 95; 207 -> 54
        208 -> 14; 209 -> 59; 210 -> 101; 211 -> 200; 212 -> 185; 213 -> 113; 214 -> 6; 215 -> 222
        216 -> 179; 217 -> 168; 218 -> 189; 219 -> 131; 220 -> 100; 221 -> 83; 222 -> 191; 223 -> 112
        224 -> 110; 225 -> 48; 226 -> 186; 227 -> 207; 228 -> 184; 229 -> 120; 230 -> 52; 231 -> 88
        232 -> 252; 233 -> 128; 234 -> 135; 235 -> 235; 236 -> 124; 237 -> 108; 238 -> 31; 239 -> 85
        240 -> 103; 241 -> 166; 242 -> 99; 243 -> 12; 244 -> 74; 245 -> 78; 246 -> 161; 247 -> 51
        248 -> 213; 249 -> 170; 250 -> 155; 251 -> 64; 252 -> 70; 253 -> 147; 254 -> 242
        else -> 55
      }
      // Two starting keys come from the low byte and the second byte of key xor seed. Each is
      // reduced by shift and wrapped into 0..255; for example, a byte of 10 with shift 30 gives 10
      // - 30 + 256 = 236.
      val mixed = key xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions keep separate running keys. After each char is XORed, its key is
      // rotated right by 3 within 8 bits and mixed with the decoded char, so each output char
      // depends on every earlier char of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls with the same id return this instance without decoding
      // again.
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }
}
