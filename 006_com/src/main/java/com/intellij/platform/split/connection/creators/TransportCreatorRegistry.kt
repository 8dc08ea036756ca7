/*
 * Runs a race among registered transport connectors and returns the first transport that one of
 * them delivers. createTransports copies the concurrent connector list and launches one
 * ConnectionLifecycle coroutine per connector. All of them share one nested lifetime, one
 * CompletableFuture and one finish counter. The caller waits on that future up to a configured
 * timeout. onCreatorFinished counts connectors that end without a transport and fails the future
 * once that count equals the registry's creator count. Log and error texts come from a companion
 * string table that is unpacked once and decoded lazily on demand.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.protocol.frames.ConnectionFrameFactory
import com.intellij.platform.split.connection.impl.protocol.frames.ReadyResult
import com.intellij.platform.split.connection.impl.transport.exceptions.ConnectionException
import com.intellij.platform.split.connection.util.ConnectionCoroutines
import com.intellij.platform.split.connection.impl.transport.creators.CreatorRegistry
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

class TransportCreatorRegistry(private val lifetime: Lifetime) : CreatorRegistry {
companion object {
  /**
   * Lives in the companion, so request numbers are shared by every registry instance and increase
   * across all of them.
   */
  private val counter = AtomicInteger(0)

  // Per-position masks used when unpacking the string table
  private val CHUNK_MASKS = intArrayOf(46, 124, 19, 52, 59, 122, 22)

  // Start offsets for decoding, selected by the first character of an entry
  private val KEY_TABLE = intArrayOf(
    18, 6, 140, 31, 251, 171, 16, 121, 196, 212, 148, 117, 144, 45, 87, 168,
    183, 47, 88, 103, 198, 59, 72, 8, 66, 231, 85, 17, 219, 208, 12, 106,
    128, 203, 28, 159, 206, 186, 241, 193, 62, 4, 134, 153, 174, 118, 123, 145,
    127, 170, 150, 27, 94, 51, 86, 9, 96, 141, 167, 160, 172, 114, 104, 97,
    71, 111, 30, 41, 165, 197, 83, 48, 43, 181, 143, 25, 138, 139, 201, 151,
    240, 100, 236, 199, 20, 130, 249, 252, 245, 214, 37, 112, 19, 0, 223, 78,
    98, 108, 232, 225, 32, 152, 73, 42, 247, 209, 89, 132, 76, 110, 211, 107,
    35, 5, 67, 147, 233, 195, 64, 243, 49, 125, 14, 79, 135, 55, 162, 26,
    190, 58, 53, 11, 36, 221, 179, 57, 82, 13, 216, 56, 228, 180, 109, 177,
    188, 176, 194, 46, 122, 68, 246, 92, 105, 95, 99, 253, 222, 220, 61, 133,
    129, 116, 10, 2, 1, 137, 239, 34, 22, 166, 75, 38, 187, 244, 157, 52,
    146, 226, 202, 154, 204, 237, 24, 250, 93, 156, 40, 158, 235, 192, 242, 81,
    33, 77, 210, 119, 227, 234, 70, 200, 161, 248, 91, 29, 74, 205, 136, 126,
    124, 178, 113, 39, 185, 164, 207, 169, 175, 218, 3, 120, 142, 90, 255, 229,
    238, 131, 23, 102, 215, 184, 182, 50, 69, 163, 254, 65, 217, 63, 80, 224,
    7, 191, 149, 155, 60, 230, 15, 21, 101, 44, 84, 189, 54, 115, 213, 173
  )

  private val encryptedStrings: Array<String?>
  /**
   * Cache of decoded entries, indexed like encryptedStrings; an entry stays null until decode
   * first fills it.
   */
  private val decodedStrings = arrayOfNulls<String>(27)

  init {
    // Two packed sources; each chunk is prefixed by its length, the first chunk has length 21
    val strings = arrayOfNulls<String>(27)
    var count = 0
    // Each pair is a packed source string and the key mixed into every character of its chunks.
    val sources = arrayOf("" to 45, "" to 83)
    for ((packed, key) in sources) {
      var chunkLength = 21
      // Starts at -1 so that the increment at the loop top lands on 0 for the first chunk; for
      // later chunks the increment steps past the length character.
      var position = -1
      while (packed.isNotEmpty()) {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the source key and a mask that cycles every 7 positions,
          // so character 8 of a chunk reuses the mask of character 1.
          chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position >= packed.length) {
          break
        }
        // The character just after a chunk holds the next chunk's length as its char code. For
        // example, after a 21-character chunk, position is 21, the length is read there, and the
        // next chunk starts at 22.
        chunkLength = packed[position].code
      }
    }
    encryptedStrings = strings
  }

  // Decodes an entry of the string table on first use and caches it
  private fun decode(selector: Int, seed: Int, key: Int): String {
    // Only the low 16 bits of the mixed value choose the table slot; Long keys at call sites are
    // first truncated to their low 32 bits by toInt.
    val index = (selector xor key xor 0x6040) and 0xffff
    if (decodedStrings[index] == null) {
      // An index beyond the unpacked table yields an empty string and is not cached.
      val chars = (encryptedStrings.getOrNull(index) ?: return "").toCharArray()
      val offset = KEY_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // The low byte of seed xor key, minus a table offset, wraps into 0..255. For example, a low
      // byte of 5 with offset 10 gives -5, then 251.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Even and odd positions keep separate 8-bit keys; each is rotated right by 3 within a
          // byte and mixed with the character just decoded. For example, key 9 rotates to 33
          // before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }

  private fun logTermination(requestName: String) {
    val key = 93081513811867L
    TransportLoggerHolder.logger.debug { requestName + decode(982564813, -982573690, key.toInt()) }
  }

  /**
   * Called when one connector ends; the shared counter tells whether every connector has now
   * ended.
   */
  internal fun onCreatorFinished(
    counterForCreatorNumbers: AtomicInteger,
    registry: TransportCreatorRegistry,
    future: CompletableFuture<TransportInfo>,
    requestName: String,
    requestNumber: Int,
    creatorName: String,
    creator: TransportConnector,
    lifetimeDefinition: LifetimeDefinition
  ) {
    val key = 61101536282296L
    TransportLoggerHolder.logger.debug { creatorName + decode(1331554031, 1331553283, key.toInt()) + creator.name }
    val finished = counterForCreatorNumbers.incrementAndGet()
    // Terminates the lifetime passed in by the caller, before the failure check.
    lifetimeDefinition.terminate(true)
    // the last creator to finish without a transport fails the request
    if (finished == registry.creators.size) {
      val size = registry.creators.size
      future.completeExceptionally(ConnectionException(requestName
        + decode(1331554016, 1331553205, key.toInt()) + size
        + decode(1331554017, -1331546006, key.toInt()) + requestNumber
        + decode(1331554018, 1331549561, key.toInt())))
    }
  }

}
  private val creators: ConcurrentList<TransportConnector> = ContainerUtil.createConcurrentList()

  fun requestCount(): Int = counter.get()

  override fun getCreators(): List<TransportConnector> = creators.toList()

  override fun addCreator(creator: TransportConnector) {
    creators.add(creator)
  }

  override fun addCreators(creators: List<TransportConnector>) {
    // Here `creators` is the parameter, so each element of the argument is added to the registry's
    // list one by one.
    creators.forEach { addCreator(it) }
  }

  override fun getCreatorsByType(transportType: TransportType): List<TransportConnector> {
    return creators.filter { it.transportType == transportType }
  }


  override suspend fun createTransports(lifetime: Lifetime): TransportInfo {
    val key = 86206523996697L
    TransportLoggerHolder.logger.info(decode(-2059593124, 2059579527, key.toInt()) + creators.size)
    // An empty registry fails before a request number is taken, so requestCount does not count it.
    if (creators.isEmpty()) {
      throw ConnectionException(decode(-2059593121, -2059569386, key.toInt()))
    }
    val future = CompletableFuture<TransportInfo>()

    // Child of the caller's lifetime that every launched lifecycle shares, so ending it reaches
    // all of them together.
    val lifetimeDefinition = lifetime.createNested()
    val localCounter = counter.getAndIncrement()
    val requestName = decode(-2059593122, -2059582232, key.toInt()) + localCounter

    // Registered on the caller's lifetime, so the termination message is logged when that outer
    // lifetime ends.
    lifetime.onTermination {
      logTermination(requestName)
    }

    val counterForCreatorNumbers = AtomicInteger(0)

    // Snapshot: connectors added during this request are not launched for it.
    val creatorsShared = creators.toList()


    creatorsShared.forEach { creator ->
      val creatorName = decode(-2059593135, 2059594480, key.toInt()) + creator.transportType.stringId +
        decode(-2059593136, -2059576430, key.toInt()) + localCounter

      TransportLoggerHolder.logger.debug { creatorName + decode(-2059593133, -2059579700, key.toInt()) + creator.name }

      ConnectionCoroutines.getInstance().getScope().launch(ConnectionCoroutines.getDispatcher()) {
        ConnectionLifecycle(lifetimeDefinition, creator, creatorName, localCounter, this@TransportCreatorRegistry, future, counterForCreatorNumbers, requestName).run()
      }
    }



    val timeout = ConnectionDefaults.transportCreationTimeout().value
    TransportLoggerHolder.logger.info(requestName + decode(-2059593134, -2059596075, key.toInt()) + timeout +
      decode(-2059593131, -2059578860, key.toInt()))
    // Returns null if the future has not completed within the timeout. A future failed by
    // onCreatorFinished makes await throw instead.
    val waitingForTransportResult = withTimeoutOrNull(timeout) {
      future.await()
    }

    if (waitingForTransportResult != null) {
      TransportLoggerHolder.logger.info(requestName + decode(-2059593129, -2059571096, key.toInt()) + waitingForTransportResult.name)
      return waitingForTransportResult
    } else {
      // On timeout, the shared lifetime is ended so that still-running lifecycles stop, and then
      // the failure is thrown.
      lifetimeDefinition.terminate()
      throw IllegalStateException(decode(-2059593132, 2059577182, key.toInt()) + timeout)
    }
  }

    internal suspend fun checkTransportReady(creatorName: String, transportInfo: TransportInfo): Boolean {
      val key = 2468418863993L
      val transportTimeout = ConnectionDefaults.transportReadyTimeout().value
      TransportLoggerHolder.logger.info(creatorName + decode(-1187339480, -1187338816, key.toInt()) + transportInfo.name +
        decode(-1187339477, -1187318337, key.toInt()) + transportTimeout)

      // A null result is treated as a timeout, whether the wait expired or ready() itself produced
      // null.
      val waitingForTransportResult = withTimeoutOrNull(transportTimeout) {transportInfo.ready()}
      return when {
        waitingForTransportResult == null -> {
          TransportLoggerHolder.logger.debug { creatorName + decode(-1187339478, -1187346729, key.toInt()) + transportTimeout }
          false
        }
        // Any completion that is not a ReadyResult counts as not ready and is logged as a warning.
        waitingForTransportResult !is ReadyResult -> {
          TransportLoggerHolder.logger.warn(creatorName + decode(-1187339475, 1187339274, key.toInt()) + waitingForTransportResult)
          false
        }
        else -> waitingForTransportResult.success
      }
    }

  internal fun registerTransport(creatorName: String, transportInfo: TransportInfo) {
    val key = 110546705883497L
    TransportLoggerHolder.logger.info(creatorName + decode(-1457340103, -1457327611, key.toInt()) + transportInfo.name)
    // A frame factory is built from the transport's own frame format and attached to that
    // transport's frame channel.
    ConnectionFrameFactory.create(transportInfo.frameFormat()).let { f ->
      transportInfo.frameChannel().attach(f)
    }
  }

  }
