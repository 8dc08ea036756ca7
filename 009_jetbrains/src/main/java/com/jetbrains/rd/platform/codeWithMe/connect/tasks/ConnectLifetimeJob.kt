/*
 * Runs one attempt to open a transport through a connector and offer it as the shared result of a
 * connection race. run creates a child lifetime under the given definition, awaits the connector,
 * registers and validates the transport in the registry, then tries to complete the shared future.
 * Every exit except a won future reports to TransportCreatorRegistry.notifyCreatorFinished with
 * the same counter, tag and attempt. Log texts come from a private table that decodes each string
 * once and caches it.
 */
package com.jetbrains.rd.platform.codeWithMe.connect.tasks

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * Several jobs may share one result future and counter; each holds its own connector, name and
 * attempt number.
 */
class ConnectLifetimeJob(
  private val definition: LifetimeDefinition,
  private val transport: TransportConnector,
  private val name: String,
  private val attempt: Int,
  private val registry: TransportCreatorRegistry,
  private val result: CompletableFuture<TransportInfo>,
  private val counter: AtomicInteger,
  private val tag: String,
) {
  suspend fun run() {
    val logger = RoutingLogHolder.logger
    logger.takeIf { it.isDebugEnabled }?.debug("$name" + decodeString(440050396, 440056390, -440060239), null)
    // The nested lifetime goes both to the connector and to notifyCreatorFinished, so this attempt
    // has a lifetime of its own under the parent definition.
    val childLt = definition.createNested()
    // Set when the connector yields no transport; that exit logs its own closing message.
    var noTransport = false
    try {
      logger.takeIf { it.isDebugEnabled }?.debug("$name" + decodeString(440050397, 440055860, -440060239) + transport.name, null)
      val tinfo = transport.connect(childLt)
      logger.info("$name" + decodeString(440050398, 440060396, -440060239) + tinfo?.name)
      if (tinfo == null) {
        logger.takeIf { it.isDebugEnabled }?.debug("$name" + decodeString(440050399, 440068995, -440060239), null)
        TransportCreatorRegistry.notifyCreatorFinished(
          counter,
          registry,
          result,
          tag,
          attempt,
          name,
          transport,
          childLt
        )
        noTransport = true
        return
      }
      // The attempt number is set before the transport is registered under this job's name and
      // validated; a rejected transport is never offered to the future, and the job only reports
      // itself finished.
      tinfo.setAttempt(attempt)
      registry.registerTransport(name, tinfo)
      if (!registry.validateTransport(name, tinfo)) {
        logger.info("$name" + decodeString(440050393, 440046917, -440060239) + tinfo.name + decodeString(440050394, -440050887, -440060239))
        TransportCreatorRegistry.notifyCreatorFinished(
          counter,
          registry,
          result,
          tag,
          attempt,
          name,
          transport,
          childLt
        )
        return
      }
      logger.info("$name" + decodeString(440050388, 440049697, -440060239) + tinfo.name + decodeString(440050389, 440067343, -440060239))
      // complete returns false when the future already holds a value, for example from another job
      // that finished first; then this transport's cancellation is terminated and the job reports
      // itself finished.
      val rr = result.complete(tinfo)
      logger.takeIf { it.isDebugEnabled }?.debug("$name" + decodeString(440050390, -440061185, -440060239) + tinfo.name + decodeString(440050391, 440044640, -440060239) + rr, null)
      if (rr) {
        logger.info("$name" + decodeString(440050386, -440044068, -440060239) + tinfo.name)
      }
      else {
        logger.warn("$name" + decodeString(440050384, 440044732, -440060239) + tinfo.name + decodeString(440050385, 440060383, -440060239))
        tinfo.cancellation.terminate()
        TransportCreatorRegistry.notifyCreatorFinished(
          counter,
          registry,
          result,
          tag,
          attempt,
          name,
          transport,
          childLt
        )
      }
    }
    catch (ex: Throwable) {
      // Any Throwable from connect, registration or validation lands here, so every failing path
      // still reaches notifyCreatorFinished.
      logger.debug("$name" + decodeString(440050387, 440072282, -440060239) + transport.name + decodeString(440050380, 440067396, -440060239) + ex.message, ex)
      TransportCreatorRegistry.notifyCreatorFinished(
        counter,
        registry,
        result,
        tag,
        attempt,
        name,
        transport,
        childLt
      )
    }
    finally {
      // noTransport is true only after the null-connector exit, so success, rejection, a lost race
      // and errors all log the second message.
      if (noTransport) {
        logger.takeIf { it.isDebugEnabled }?.debug("$name" + decodeString(440050392, 440052245, -440060239), null)
      }
      else {
        logger.takeIf { it.isDebugEnabled }?.debug("$name" + decodeString(440050395, -440065785, -440060239), null)
      }
    }
  }

  private companion object {
    /**
     * Seven masks cycled by character position in the init pass.
     */
    private val MASKS = intArrayOf(15, 122, 59, 40, 84, 4, 13)

    /**
     * Indexed by the low byte of a stored string's first character; the value found is subtracted
     * from both halves of the key.
     */
    private val SUBSTITUTION = intArrayOf(
      174, 32, 145, 1, 84, 130, 152, 163, 4, 121,
      215, 98, 230, 206, 165, 33, 186, 90, 20, 18,
      129, 197, 125, 89, 123, 155, 54, 138, 39, 46,
      254, 243, 136, 16, 61, 227, 216, 40, 117, 34,
      106, 212, 28, 82, 175, 104, 244, 150, 159, 164,
      134, 114, 184, 183, 127, 177, 218, 147, 67, 65,
      142, 182, 51, 120, 92, 12, 154, 56, 85, 105,
      11, 220, 70, 190, 128, 137, 242, 38, 110, 78,
      253, 245, 166, 15, 112, 88, 100, 95, 214, 22,
      42, 187, 233, 192, 93, 91, 57, 173, 63, 29,
      251, 181, 246, 222, 168, 76, 19, 62, 255, 126,
      223, 68, 241, 131, 30, 118, 45, 148, 48, 172,
      225, 99, 124, 80, 209, 41, 189, 13, 74, 103,
      115, 160, 71, 176, 252, 162, 200, 234, 72, 58,
      97, 144, 250, 94, 109, 235, 55, 167, 17, 60,
      213, 107, 6, 211, 35, 83, 236, 205, 53, 113,
      237, 139, 161, 179, 232, 79, 191, 185, 44, 157,
      170, 204, 27, 193, 75, 133, 207, 195, 36, 219,
      122, 86, 140, 108, 47, 49, 10, 73, 96, 26,
      249, 141, 87, 119, 229, 248, 111, 156, 208, 7,
      171, 31, 77, 69, 194, 238, 201, 8, 101, 149,
      24, 151, 132, 14, 226, 59, 52, 102, 23, 231,
      169, 221, 217, 153, 203, 247, 188, 143, 2, 135,
      180, 50, 21, 202, 199, 196, 3, 210, 66, 81,
      116, 5, 224, 240, 64, 25, 0, 228, 198, 158,
      9, 239, 178, 43, 37, 146
    )

    /**
     * Both arrays share one index; encoded is filled once in init, decoded lazily by decodeString.
     */
    private val encoded = arrayOfNulls<String>(18)
    private val decoded = arrayOfNulls<String>(18)

    /**
     * Each char is XORed with seed xor MASKS[j % 7], so position 9 uses MASKS[2]; count keeps
     * running across blobs, giving one stored string per segment in order.
     */
    init {
      var count = 0
      // Each blob is a run of segments; every segment after the first is preceded by its length as a char.
      for ((blob, firstLength, seed) in listOf(Triple("", 21, 118), Triple("", 25, 83))) {
        var length = firstLength
        var pos = 0
        while (true) {
          val chars = blob.substring(pos, pos + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (seed xor MASKS[j % 7])).toChar()
          }
          encoded[count++] = String(chars).intern()
          pos += length
          if (pos >= blob.length) {
            break
          }
          length = blob[pos].code
          pos++
        }
      }
    }

    private fun decodeString(id: Int, salt: Int, key: Int): String {
      // Only the low 16 bits survive, so the index depends on id, the call-site key and a fixed
      // constant.
      val index = (id xor key xor 0xffff946d.toInt()) and 0xffff
      // A cached result returns without touching encoded.
      decoded[index]?.let { return it }
      val chars = encoded[index]!!.toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = salt xor key
      // Wraps into 0..255: a low byte of 10 with a shift of 30 gives -20, then 236.
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      // The odd-position key uses bits 8 to 15 of the mixed value, with the same shift and wrap.
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // The key is rotated right by 3 within 8 bits, then XORed with the char just produced,
          // so each even position depends on the previous even output.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      val text = String(chars).intern()
      // Later calls with the same index reuse this interned string.
      decoded[index] = text
      return text
    }
  }
}
