/*
 * Runs one connector's attempt to produce a remote session and lets it compete for a shared result
 * future. invoke connects inside a nested lifetime, initializes the session with the attempt
 * number, has the registry attach transport and waits for readiness, and only then tries to
 * complete the future. Every exit that does not leave this task's session completing the future
 * goes through TransportCreatorRegistry.handleCreatorFinished with the pending counter, key and
 * nested lifetime. Log texts come from a companion that decodes stored strings by id and caches
 * them.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

/**
 * A CompletableFuture completes at most once, so when several tasks hold the same resultFuture
 * only the first ready session is kept; later ones see complete return false.
 */
internal class ReconnectTask(
  private val parentLifetime: LifetimeDefinition,
  private val connector: Connector,
  private val logPrefix: String,
  private val attempt: Int,
  private val registry: TransportCreatorRegistry,
  private val resultFuture: CompletableFuture<RemoteSession>,
  private val pendingCount: AtomicInteger,
  private val key: String
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // Long.toInt keeps only the low 32 bits; every decrypt call here passes this same seed, and it
    // feeds both the slot index and the key.
    val seed = 130060766230908L.toInt()
    Logging.log.debug { logPrefix + decrypt(566578234, -566562423, seed) }
    // A nested lifetime ends when parentLifetime ends, so the connector's resources are torn down
    // with the parent; failure paths pass it to handleCreatorFinished.
    val creatorLifetime = parentLifetime.createNested()
    // a creator without a session logs its own closing message instead of the common one
    var sessionMissing = false
    try {
      Logging.log.debug { logPrefix + decrypt(566578235, -566562689, seed) + connector.name }
      val session = connector.connect(creatorLifetime)
      Logging.log.info(logPrefix + decrypt(566578232, 566584668, seed) + session?.name)

      if (session == null) {
        Logging.log.debug { logPrefix + decrypt(566578233, 566567700, seed) }
        TransportCreatorRegistry.handleCreatorFinished(pendingCount, registry, resultFuture, key, attempt, logPrefix, connector, creatorLifetime)
        sessionMissing = true
      }
      else {
        session.init(attempt)

        TransportCreatorRegistry.attachTransportTo(registry, logPrefix, session)

        // A false result drops this session without completing the future; unlike the lost-race
        // path below, its lifetime is not terminated here.
        val transportAttachedAndReady = TransportCreatorRegistry.awaitHalfwayToTimeout(registry, logPrefix, session)
        if (!transportAttachedAndReady) {
          Logging.log.info(logPrefix + decrypt(566578239, 566570530, seed) + session.name + decrypt(566578236, 566587603, seed))
          TransportCreatorRegistry.handleCreatorFinished(pendingCount, registry, resultFuture, key, attempt, logPrefix, connector, creatorLifetime)
          return
        }

        Logging.log.info(logPrefix + decrypt(566578226, 566574034, seed) + session.name + decrypt(566578227, 566558808, seed))
        // we are first to provide connection!
        val completed = resultFuture.complete(session)
        Logging.log.debug { logPrefix + decrypt(566578224, -566578837, seed) + session.name + decrypt(566578225, -566563171, seed) + completed }
        if (!completed) {
          Logging.log.warn(logPrefix + decrypt(566578230, -566590713, seed) + session.name + decrypt(566578231, -566563356, seed))
          // The losing session is terminated so it does not stay open beside the winning one.
          session.lifetime.terminate()
          TransportCreatorRegistry.handleCreatorFinished(pendingCount, registry, resultFuture, key, attempt, logPrefix, connector, creatorLifetime)
          return
        }
        else {
          Logging.log.info(logPrefix + decrypt(566578228, 566563644, seed) + session.name)
        }
      }
    }
    catch (e: Throwable) {
      // Catching Throwable also catches coroutine cancellation from the suspending calls, so a
      // cancelled attempt is logged at debug level and counted as finished like any other failure.
      Logging.log.debug(logPrefix + decrypt(566578229, 566562109, seed) + connector.name + decrypt(566578218, 566577033, seed) + e.message, e)
      TransportCreatorRegistry.handleCreatorFinished(pendingCount, registry, resultFuture, key, attempt, logPrefix, connector, creatorLifetime)
    }
    finally {
      // Runs on every exit, including the early returns and the catch path, except when connect
      // returned null.
      if (!sessionMissing) {
        Logging.log.debug { logPrefix + decrypt(566578237, 566582609, seed) }
      }
    }

    // Reached only if no throwable escaped; the null-session path logs its closing line here
    // instead of in finally.
    if (sessionMissing) {
      Logging.log.debug { logPrefix + decrypt(566578238, -566562165, seed) }
    }
  }

  companion object {
    // Message texts are stored encoded and decoded on first use.
    private val encrypted: Array<String?> = arrayOfNulls<String>(18).also { strings ->
      val count = unpack("", 21, 38, strings, 0)
      unpack("", 25, 23, strings, count)
    }
    /**
     * Slots are filled lazily by decrypt and then reused; without synchronization two first calls
     * may both decode, each storing an equal interned string.
     */
    private val decrypted = arrayOfNulls<String>(18)

    /**
     * The first segment has firstLength characters; each later one is preceded by a character
     * whose code gives its length. Each character is XORed with key and a mask picked by its
     * position modulo 7, the result is interned into the next slot, and the next free index is
     * returned.
     */
    private fun unpack(data: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (key xor charMask(index % 7))).toChar()
          index++
        }
        while (index < chars.size)
        into[count++] = String(chars).intern()
        position += length
        if (position >= data.length) {
          return count
        }
        length = data[position].code
        position++
      }
    }

    /**
     * Only 0 to 6 arrive here because unpack passes index % 7.
     */
    private fun charMask(index: Int): Int = when (index) {
      0 -> 9
      1 -> 60
      2 -> 77
      3 -> 91
      4 -> 84
      5 -> 11
      else -> 84
    }

    private fun decrypt(id: Int, mask: Int, seed: Int): String {
      // The slot comes from id, seed and a fixed constant cut to 16 bits; it must land within the
      // 18 slots or the array access throws.
      val index = (id xor seed xor 0x7546) and 0xffff
      if (decrypted[index] == null) {
        val chars = encrypted[index]!!.toCharArray()
        // The low byte of the first stored character picks an offset, which is subtracted from
        // both bytes of mask xor seed to form the two starting keys.
        val start = startFor(chars[0].code and 0xff)
        val combined = mask xor seed
        // The subtraction wraps modulo 256, for example a byte of 10 with an offset of 30 gives
        // -20, which becomes 236.
        var low = (combined and 0xff) - start
        if (low < 0) {
          low += 256
        }
        var high = ((combined and 0xffff) ushr 8) - start
        if (high < 0) {
          high += 256
        }
        // Even positions use the low key and odd positions the high key; after each character the
        // key is rotated right by 3 within one byte and XORed with the decoded character, so every
        // output depends on all earlier characters of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor low).toChar()
            low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning lets repeated log calls share one instance for each message.
        decrypted[index] = String(chars).intern()
      }
      return decrypted[index]!!
    }

    /**
     * Maps each byte value to a byte offset; 255 and anything outside 0 to 254 fall to the else
     * branch.
     */
    private fun startFor(value: Int): Int = when (value) {
      0 -> 136; 1 -> 207; 2 -> 206; 3 -> 181; 4 -> 46; 5 -> 5; 6 -> 148; 7 -> 135
      8 -> 63; 9 -> 29; 10 -> 77; 11 -> 216; 12 -> 175; 13 -> 11; 14 -> 111; 15 -> 159
      16 -> 231; 17 -> 197; 18 -> 94; 19 -> 18; 20 -> 222; 21 -> 10; 22 -> 130; 23 -> 185
      24 -> 105; 25 -> 103; 26 -> 141; 27 -> 58; 28 -> 251; 29 -> 96; 30 -> 3; 31 -> 19
      32 -> 188; 33 -> 132; 34 -> 127; 35 -> 126; 36 -> 131; 37 -> 21; 38 -> 53; 39 -> 145
      40 -> 27; 41 -> 50; 42 -> 223; 43 -> 39; 44 -> 40; 45 -> 140; 46 -> 233; 47 -> 229
      48 -> 165; 49 -> 250; 50 -> 224; 51 -> 244; 52 -> 249; 53 -> 83; 54 -> 120; 55 -> 67
      56 -> 6; 57 -> 219; 58 -> 88; 59 -> 61; 60 -> 228; 61 -> 81; 62 -> 149; 63 -> 62
      64 -> 4; 65 -> 123; 66 -> 76; 67 -> 238; 68 -> 28; 69 -> 49; 70 -> 212; 71 -> 41
      72 -> 160; 73 -> 196; 74 -> 193; 75 -> 172; 76 -> 60; 77 -> 128; 78 -> 122; 79 -> 155
      80 -> 164; 81 -> 237; 82 -> 139; 83 -> 90; 84 -> 55; 85 -> 92; 86 -> 147; 87 -> 98
      88 -> 75; 89 -> 205; 90 -> 190; 91 -> 252; 92 -> 203; 93 -> 169; 94 -> 101; 95 -> 36
      96 -> 97; 97 -> 201; 98 -> 22; 99 -> 186; 100 -> 154; 101 -> 235; 102 -> 234; 103 -> 52
      104 -> 0; 105 -> 34; 106 -> 25; 107 -> 177; 108 -> 213; 109 -> 243; 110 -> 56; 111 -> 150
      112 -> 167; 113 -> 23; 114 -> 119; 115 -> 2; 116 -> 161; 117 -> 194; 118 -> 202; 119 -> 44
      120 -> 7; 121 -> 9; 122 -> 106; 123 -> 117; 124 -> 221; 125 -> 137; 126 -> 215; 127 -> 37
      128 -> 218; 129 -> 102; 130 -> 211; 131 -> 24; 132 -> 79; 133 -> 114; 134 -> 217; 135 -> 87
      136 -> 195; 137 -> 15; 138 -> 93; 139 -> 107; 140 -> 71; 141 -> 121; 142 -> 183; 143 -> 78
      144 -> 68; 145 -> 89; 146 -> 35; 147 -> 134; 148 -> 12; 149 -> 239; 150 -> 174; 151 -> 242
      152 -> 20; 153 -> 115; 154 -> 99; 155 -> 182; 156 -> 146; 157 -> 245; 158 -> 14; 159 -> 64
      160 -> 143; 161 -> 241; 162 -> 248; 163 -> 116; 164 -> 113; 165 -> 91; 166 -> 152; 167 -> 69
      168 -> 191; 169 -> 210; 170 -> 209; 171 -> 16; 172 -> 54; 173 -> 42; 174 -> 208; 175 -> 57
      176 -> 153; 177 -> 247; 178 -> 227; 179 -> 232; 180 -> 112; 181 -> 51; 182 -> 170; 183 -> 179
      184 -> 171; 185 -> 31; 186 -> 86; 187 -> 158; 188 -> 253; 189 -> 236; 190 -> 168; 191 -> 178
      192 -> 189; 193 -> 166; 194 -> 125; 195 -> 198; 196 -> 84; 197 -> 100; 198 -> 254; 199 -> 230
      200 -> 138; 201 -> 45; 202 -> 108; 203 -> 74; 204 -> 151; 205 -> 184; 206 -> 72; 207 -> 118
      208 -> 26; 209 -> 32; 210 -> 73; 211 -> 204; 212 -> 200; 213 -> 33; 214 -> 104; 215 -> 180
      216 -> 240; 217 -> 163; 218 -> 162; 219 -> 95; 220 -> 129; 221 -> 48; 222 -> 38; 223 -> 13
      224 -> 144; 225 -> 70; 226 -> 133; 227 -> 225; 228 -> 110; 229 -> 85; 230 -> 66; 231 -> 226
      232 -> 220; 233 -> 43; 234 -> 187; 235 -> 8; 236 -> 109; 237 -> 156; 238 -> 246; 239 -> 17
      240 -> 192; 241 -> 124; 242 -> 47; 243 -> 255; 244 -> 157; 245 -> 199; 246 -> 176; 247 -> 142
      248 -> 1; 249 -> 173; 250 -> 59; 251 -> 214; 252 -> 65; 253 -> 80; 254 -> 30
      else -> 82
    }
  }
}
