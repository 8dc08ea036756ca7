/*
 * Runs one connection attempt against an endpoint. It connects inside a nested lifetime, tags the
 * resulting session with the attempt number, asks the registry to attach a transport and waits for
 * that, then tries to complete the session future. Each failure path hands the same arguments to
 * TransportCreatorRegistry.finishCreator: a null session, a failed attachment, a future that was
 * already completed, or a thrown error. The success path does not call it. Log texts live in an
 * encoded table in the companion object, and decode turns an entry into text and caches it the
 * first time it is needed.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * One instance drives one run; the future, the counter and the registry are handed unchanged to
 * every finishCreator call.
 */
internal class ConnectionAttempt(
  private val lifetimeDefinition: LifetimeDefinition,
  private val endpoint: Endpoint,
  private val logPrefix: String,
  private val attempt: Int,
  private val registry: TransportCreatorRegistry,
  private val sessionFuture: CompletableFuture<ConnectionState>,
  private val remaining: AtomicInteger,
  private val channelName: String,
) {
  suspend fun run() {
    val logger = LogFactory.getLogger()

    logger.debug { logPrefix + decode(646699380 - (-4654).toChar().code, 646568310 + (-1981).toChar().code, SALT) }

    // This child lifetime is passed both to connect and to finishCreator, so each outcome refers
    // to the same lifetime.
    val nestedLifetime = lifetimeDefinition.createNested()
    // The path without a session logs its own closing message
    var sessionMissing = false
    try {
      try {
        logger.debug {
          logPrefix + decode(646699380 - (-4655).toChar().code, -646699380 - -(-3766).toChar().code, SALT) + endpoint.name
        }
        val session = endpoint.connect(nestedLifetime)

        logger.info(logPrefix + decode(646699380 - (-4652).toChar().code, 646568310 + (-6819).toChar().code, SALT) + session?.name)

        if (session == null) {
          logger.debug { logPrefix + decode(646699380 - (-4653).toChar().code, -646699380 - -(-7339).toChar().code, SALT) }
          TransportCreatorRegistry.finishCreator(remaining, registry, sessionFuture,
                                                 channelName, attempt,
                                                 logPrefix, endpoint, nestedLifetime)
          // The flag is set only after finishCreator returns, and the finally block reads it to
          // choose its closing message.
          sessionMissing = true
          return
        }

        val state = session
        // The attempt number is stored on the session before the registry sees it.
        state.setAttempt(attempt)

        TransportCreatorRegistry.attachTransportTo(registry, logPrefix, state)
        // A false result means the transport never attached, and the session is then treated like
        // a failed attempt.
        val attached = TransportCreatorRegistry.awaitAttachmentOf(registry, logPrefix, state)
        if (!attached) {
          logger.info(logPrefix + decode(646699380 - (-4659).toChar().code, 646568310 + (-414).toChar().code, SALT) + state.name +
                      decode(646699380 - (-4656).toChar().code, 646568310 + (-2974).toChar().code, SALT))
          TransportCreatorRegistry.finishCreator(remaining, registry, sessionFuture,
                                                 channelName, attempt,
                                                 logPrefix, endpoint, nestedLifetime)
          return
        }

        logger.info(logPrefix + decode(646699380 - (-4662).toChar().code, -646699380 - -(-6917).toChar().code, SALT) + state.name +
                    decode(646699380 - (-4663).toChar().code, 646568310 + (-6165).toChar().code, SALT))
        // CompletableFuture.complete returns false when the future already holds a value or error,
        // so this session is not the one handed out.
        val future = sessionFuture.complete(state)
        logger.debug {
          logPrefix + decode(646699380 - (-4660).toChar().code, -646568310 + -(-19968).toChar().code, SALT) + state.name +
          decode(646699380 - (-4661).toChar().code, -646568310 + -(-9017).toChar().code, SALT) + future
        }
        if (!future) {
          logger.warn(logPrefix + decode(646699380 - (-4666).toChar().code, 646568310 + (-14672).toChar().code, SALT) + state.name +
                      decode(646699380 - (-4667).toChar().code, -646568310 + -(-22554).toChar().code, SALT))
          // A session that was not handed out has its transport closed here before the attempt is
          // finished.
          state.transport.close()
          TransportCreatorRegistry.finishCreator(remaining, registry, sessionFuture,
                                                 channelName, attempt,
                                                 logPrefix, endpoint, nestedLifetime)
          return
        }

        logger.info(logPrefix + decode(646699380 - (-4664).toChar().code, 646568310 + (-9564).toChar().code, SALT) + state.name)
      }
      catch (e: Throwable) {
        logger.debug(logPrefix + decode(646699380 - (-4665).toChar().code, 646568310 + (-2214).toChar().code, SALT) + endpoint.name +
                     decode(646699380 - (-4670).toChar().code, 646699380 - (-7444).toChar().code, SALT) + e.message, e)
        TransportCreatorRegistry.finishCreator(remaining, registry, sessionFuture,
                                               channelName, attempt,
                                               logPrefix, endpoint, nestedLifetime)
      }
    }
    finally {
      // Runs on every exit, including the early returns and after the catch block.
      logger.debug {
        logPrefix + if (sessionMissing) decode(646699380 - (-4658).toChar().code, 646699380 - (-7720).toChar().code, SALT)
        else decode(646699380 - (-4657).toChar().code, 646699380 - (-8413).toChar().code, SALT)
      }
    }
  }

  private companion object {
    /**
     * Long.toInt keeps only the low 32 bits of the literal.
     */
    private val SALT = 102740559323625L.toInt()

    /**
     * Seven masks are cycled by character position in unmask.
     */
    private val CHUNK_MASKS = intArrayOf(13, 46, 9, 65, 13, 18, 125)

    /**
     * There are 256 entries, so any low byte of a first character selects one.
     */
    private val SEEDS = intArrayOf(
      97, 21, 207, 212, 102, 138, 184, 149, 60, 124,
      200, 98, 83, 6, 170, 128, 61, 104, 241, 100,
      223, 46, 174, 134, 18, 158, 85, 74, 225, 36,
      169, 126, 22, 29, 233, 64, 39, 120, 156, 66,
      17, 253, 45, 178, 32, 215, 173, 248, 129, 108,
      70, 187, 195, 172, 171, 140, 5, 47, 57, 24,
      52, 180, 151, 141, 118, 188, 87, 252, 226, 69,
      236, 196, 11, 42, 4, 34, 0, 244, 10, 143,
      62, 86, 136, 14, 222, 251, 218, 203, 59, 249,
      132, 95, 235, 199, 43, 231, 35, 164, 48, 53,
      91, 125, 161, 189, 137, 99, 75, 37, 246, 163,
      130, 240, 228, 148, 88, 191, 20, 31, 210, 73,
      217, 90, 27, 114, 105, 50, 41, 175, 157, 82,
      25, 216, 159, 123, 84, 198, 96, 150, 89, 28,
      9, 56, 106, 117, 112, 51, 193, 179, 162, 113,
      1, 139, 2, 165, 67, 94, 146, 190, 109, 144,
      79, 204, 80, 77, 214, 192, 3, 205, 177, 247,
      92, 54, 176, 208, 185, 119, 221, 224, 93, 101,
      237, 111, 107, 168, 23, 145, 127, 194, 110, 16,
      26, 152, 186, 63, 202, 209, 201, 167, 219, 78,
      76, 232, 33, 71, 68, 30, 197, 15, 250, 206,
      58, 116, 72, 115, 229, 38, 133, 238, 227, 8,
      213, 160, 81, 154, 122, 153, 7, 245, 12, 131,
      211, 220, 65, 40, 121, 255, 135, 181, 147, 183,
      242, 142, 182, 230, 13, 166, 55, 103, 19, 234,
      155, 49, 243, 239, 254, 44,
    )

    /**
     * Both arrays hold 18 slots; decoded starts all null and fills as entries are first requested.
     */
    private val encrypted: Array<String?>
    private val decoded: Array<String?>

    // Builds the encrypted string table from two packed blocks of length-prefixed chunks
    init {
      val strings = arrayOfNulls<String>(18)
      var count = 0
      var data = ""
      var length = data.length
      // The first chunk of each block has a fixed length, and each later length is read from the
      // character just before its chunk.
      var chunkLength = 21
      var position = -1
      var key = 56
      var secondPart = false
      while (true) {
        // The increment skips the length character; on the first pass it moves from -1 to 0.
        position++
        strings[count++] = unmask(data.substring(position, position + chunkLength), key)
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // After the second block is read, parsing stops; otherwise the second block is set up with
        // its own start length and key.
        if (secondPart) {
          break
        }
        data = ""
        length = data.length
        chunkLength = 25
        position = -1
        key = 38
        secondPart = true
      }
      encrypted = strings
      decoded = arrayOfNulls(18)
    }

    private fun unmask(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var i = 0
      do {
        // Each character is XORed with the block key combined with the position's mask, for
        // example position 8 uses CHUNK_MASKS[1].
        chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
        i++
      }
      // The do-while body runs before the size check, so the chunk must be non-empty.
      while (i < chars.size)
      return String(chars).intern()
    }

    // Decodes an entry of the encrypted string table and caches the result
    private fun decode(indexKey: Int, seedKey: Int, salt: Int): String {
      // The result is masked to 16 bits but must fall below 18 to index the table.
      val index = (indexKey xor salt xor 0xa4b) and 0xffff
      if (decoded[index] == null) {
        val chars = encrypted[index]!!.toCharArray()
        // The seed depends on the first stored character, read before any change.
        val seed = SEEDS[chars[0].code and 0xff]
        val mixed = seedKey xor salt
        // The subtraction wraps into 0..255, for example a low byte of 10 with seed 30 gives -20,
        // then 236.
        var evenMask = (mixed and 0xff) - seed
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - seed
        if (oddMask < 0) {
          oddMask += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            // The mask is rotated right by 3 within a byte, for example 1 becomes 32, and then
            // XORed with the character just decoded, so each even mask depends on earlier output.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            // Odd positions keep their own mask chain, updated the same way.
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        decoded[index] = String(chars).intern()
      }
      // Later calls with the same index return the cached string without decoding again.
      return decoded[index]!!
    }
  }
}
