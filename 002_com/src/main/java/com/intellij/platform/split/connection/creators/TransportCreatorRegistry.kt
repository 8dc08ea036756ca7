/*
 * Races every registered transport creator in parallel and returns the first transport that gets a
 * channel attached and passes a connectivity check within the configured timeouts.
 * connectTransport launches one coroutine per creator on the shared transport scope. Each
 * coroutine runs under its own lifetime, nested in a per-session lifetime. The winner completes a
 * shared CompletableFuture, and results arriving after that cancel their transport's coroutines. A
 * shared counter fails the future once all creators have finished without success, and a
 * session-wide timeout terminates the session lifetime.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.channel.protocol.AttachableChannel
import com.intellij.platform.split.connection.impl.channel.protocol.ChannelFactory
import com.intellij.platform.split.connection.impl.channel.protocol.ConnectivityResult
import com.intellij.platform.split.connection.impl.channel.protocol.ReadyTransport
import com.intellij.platform.split.connection.impl.transport.errors.CreatorException
import com.intellij.platform.split.connection.shared.coroutines.TransportCoroutines
import com.intellij.platform.split.connection.shared.settings.timeouts.ConnectionSettings
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class TransportCreatorRegistry(private val lifetime: Lifetime) : TransportCreators {
  /**
   * Concurrent list, so creators can be added while sessions run; connectTransport iterates a
   * snapshot of it.
   */
  private val creators = ContainerUtil.createConcurrentList<Creator>()

  /**
   * nextId lives in the companion, so this counts sessions started by every registry instance, not
   * just this one.
   */
  fun getStartedSessionCount(): Int = nextId.get()

  override fun addCreator(creator: Creator) {
    creators.add(creator)
  }

  /**
   * The parameter shadows the field: forEach walks the argument, and addCreator appends each
   * element to the field.
   */
  override fun addCreators(creators: List<Creator>) {
    creators.forEach(::addCreator)
  }

  override fun getCreatorsByType(transportType: TransportType): List<Creator> =
    creators.filter { it.type == transportType }

  /**
   * Returns a copy, so later additions do not show up in a list a caller already holds.
   */
  override fun getCreators(): List<Creator> = creators.toList()

  /**
   * The parameter shadows the constructor's lifetime; the session lifetime is nested in the
   * caller's one.
   */
  override suspend fun connectTransport(lifetime: Lifetime): TransportInfo {
    // toInt keeps only the low 32 bits of the Long; this one salt feeds every decryptString call
    // in this method.
    val salt = 59536305303843L.toInt()
    CreatorLogger.logger.info(decryptString(531357780 - 11333, -531357780 - 4990, salt) + creators.size)
    // Throws before nextId is incremented, so an empty registry does not count as a started
    // session.
    if (creators.isEmpty()) throw CreatorException(decryptString(531357780 - 11336, 531357780 - 2891, salt))

    val sessionResult : CompletableFuture<TransportInfo> = CompletableFuture()
    val sessionLifetime = lifetime.createNested()
    // getAndIncrement returns the old value, so the first session in the process gets id 0.
    val sessionId = nextId.getAndIncrement()
    val sessionName = decryptString(531357780 - 11335, 531357780 + 5416, salt) + sessionId
    lifetime.onTermination {
      CreatorLogger.logger.debug {
        sessionName + decryptString(1731303630 - 23006, 1731303630 - 24609, 85317794053071L.toInt())
      }
    }
    val counter = AtomicInteger(0)
    // Iterates a snapshot, so creators added during this loop are not launched for this session.
    for (creator in creators.toList()) {
      val creatorName = decryptString(531357780 - 11346, -531357780 - 3629, salt) + creator.type.stringId +
                        decryptString(531357780 - 11345, -531357780 - -18673, salt) + sessionId
      CreatorLogger.logger.debug { creatorName + decryptString(531357780 - 11348, 531357780 - 9003, salt) + creator.name }
      TransportCoroutines.instance().scope().launch(TransportCoroutines.dispatcher()) {
        // Nested under the session lifetime, so terminating the session at timeout also ends every
        // creator lifetime.
        val creatorLifetime = sessionLifetime.createNested()
        try {
          val info: TransportInfo = creator.create(creatorLifetime).invoke()
          // A late result is dropped, and its coroutines are cancelled so the transport does not
          // stay open.
          if (sessionResult.isDone || sessionLifetime.isNotAlive || creatorLifetime.isNotAlive) {
            info.coroutines.cancel()
            return@launch
          }
          attachTransport(creatorName, info)
          if (verifyTransport(creatorName, info)) {
            // complete returns true only for the first caller, so there is exactly one winner. The
            // winner returns without onCreatorFinished, so its lifetime stays alive and it is not
            // counted. A later verified transport falls through to cancel.
            if (sessionResult.complete(info)) return@launch
            info.coroutines.cancel()
          }
        }
        catch (t: Throwable) {
          // Failures after the session has settled are not counted toward the finished total.
          if (sessionResult.isDone || sessionLifetime.isNotAlive || creatorLifetime.isNotAlive)
            return@launch

          if (CreatorLogger.logger.isDebugEnabled) {
            CreatorLogger.logger.debug("${creatorName}${creator.javaClass} (${creator.name}) was failed to create transport with exception: ${t.message}")
          }
        }

        // Reached when verification returned false, or when creation threw while the session was
        // still open.
        onCreatorFinished(
          counter,
          this@TransportCreatorRegistry,
          sessionResult,
          sessionName,
          creatorLifetime,
          sessionId,
          creatorName,
          creator
        )
      }
    }
    val timeout = ConnectionSettings.connectionTimeout.value

    CreatorLogger.logger.info(sessionName + decryptString(531357780 - 11347, -531357780 - -5642, salt) + timeout +
                              decryptString(531357780 - 11342, -531357780 - -8156, salt))

    // After the timeout, the null result terminates the session and error throws
    // IllegalStateException. If every creator failed, await rethrows the CreatorException set in
    // onCreatorFinished.
    val info = withTimeoutOrNull(timeout) { sessionResult.await() }
                 ?: run {
                   sessionLifetime.terminate()
                   error(decryptString(531357780 - 11341, 531357780 - 17132, salt) + timeout)
                 }
    CreatorLogger.logger.info(sessionName + decryptString(531357780 - 11344, -531357780 - 3867, salt) + info.name)

    return info
  }

  private fun attachTransport(creatorName: String, transportInfo: TransportInfo) {
    val salt = 14283811414523L.toInt()
    CreatorLogger.logger.info(creatorName +
                              decryptString(1249883520 - (-12098).toChar().code, -1249883520 - -(-16669).toChar().code, salt) +
                              transportInfo.name)
    val channel = ChannelFactory.create(transportInfo.descriptor)
    // The cast throws if the factory returns a non-attachable channel; the launch block's catch
    // then treats that as a creator failure.
    transportInfo.coroutines.attach(channel as AttachableChannel)
  }

  private suspend fun verifyTransport(creatorName: String, transportInfo: TransportInfo): Boolean {
    val salt = 35321210242995L.toInt()
    val verifyTimeout = ConnectionSettings.verifyTimeout.value
    CreatorLogger.logger.info(creatorName +
                              decryptString(600824880 - (-9819).toChar().code, -600824880 - -(-26830).toChar().code, salt) +
                              transportInfo.name +
                              decryptString(600824880 - (-9816).toChar().code, -600824880 - -(-22792).toChar().code, salt) +
                              verifyTimeout)
    // A check that outlasts verifyTimeout yields null, and the transport is rejected.
    val ack: ConnectivityResult = withTimeoutOrNull(verifyTimeout) {
      transportInfo.descriptor.connectivityCheck()
    } ?: run {
      CreatorLogger.logger.debug {
        creatorName + decryptString(600824880 - (-9817).toChar().code, -600824880 - -(-16217).toChar().code, salt) + verifyTimeout
      }
      return false
    }
    // Only a ReadyTransport whose isReady is true accepts the transport; any other result is
    // logged and rejected.
    if (ack is ReadyTransport) {
      return ack.isReady
    } else {
      CreatorLogger.logger.warn(creatorName + decryptString(600824880 - (-9822).toChar().code, -600824880 - -28748, salt) + ack)
      return false
    }
  }

  companion object {
    // Packed string table; entries are decrypted on first use by decryptString.
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(27).also { table ->
      val unpacked = unpackStrings("", 79, table, 0)
      unpackStrings("", 1, table, unpacked)
    }

    /**
     * Cache with the same 27 slots as encryptedStrings; each slot is filled at most once per
     * successful decryptString.
     */
    private val decryptedStrings = arrayOfNulls<String>(27)

    /**
     * Shared by every registry, so session ids keep increasing across instances.
     */
    private val nextId = AtomicInteger(0)

    // Initial per-string key, selected by the low byte of the first encrypted char.
    private val KEY_SHIFTS = intArrayOf(
      234, 78, 116, 33, 231, 7, 145, 50, 156, 179,
      65, 58, 152, 104, 80, 201, 164, 229, 244, 56,
      251, 37, 204, 35, 15, 114, 250, 238, 217, 196,
      149, 27, 111, 208, 230, 100, 135, 121, 76, 120,
      169, 129, 64, 106, 197, 48, 212, 113, 225, 118,
      209, 131, 218, 57, 211, 23, 184, 148, 95, 5,
      150, 189, 47, 185, 45, 236, 19, 246, 140, 223,
      137, 3, 69, 11, 228, 195, 8, 142, 10, 72,
      233, 255, 141, 63, 159, 32, 206, 90, 219, 157,
      117, 71, 51, 167, 85, 130, 226, 108, 86, 59,
      213, 16, 107, 103, 26, 165, 112, 253, 146, 252,
      124, 4, 6, 31, 105, 239, 182, 66, 214, 127,
      74, 207, 82, 200, 171, 39, 128, 161, 38, 73,
      183, 247, 2, 210, 122, 75, 177, 166, 147, 168,
      54, 110, 192, 254, 18, 99, 242, 172, 61, 84,
      68, 0, 191, 91, 144, 96, 221, 83, 227, 55,
      160, 163, 138, 133, 1, 153, 173, 42, 81, 136,
      224, 215, 155, 9, 14, 67, 139, 151, 241, 101,
      28, 125, 36, 232, 77, 249, 245, 248, 154, 46,
      134, 205, 21, 49, 43, 178, 123, 240, 60, 17,
      29, 181, 143, 193, 89, 180, 25, 158, 237, 170,
      70, 97, 132, 235, 92, 93, 102, 216, 22, 126,
      34, 202, 13, 53, 20, 41, 115, 79, 188, 40,
      220, 52, 198, 30, 186, 119, 243, 203, 199, 44,
      109, 176, 194, 62, 12, 187, 87, 24, 222, 175,
      190, 88, 98, 162, 94, 174
    )

    // Splits a packed block into chunks (the first one is 21 chars, each following one is prefixed
    // by its length char), unmasks every chunk and stores it into the table starting at [start].
    private fun unpackStrings(packed: String, seed: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var offset = 0
      var chunkLength = 21
      while (true) {
        // substring throws if a length char claims more chars than remain.
        val chars = packed.substring(offset, offset + chunkLength).toCharArray()
        for (position in chars.indices) {
          // The mask repeats every 7 positions, e.g. position 9 gives 9 % 7 = 2, mask 6, so that
          // char is XORed with seed xor 6.
          val mask = when (position % 7) {
            0 -> 81
            1 -> 68
            2 -> 6
            3 -> 64
            4 -> 109
            5 -> 98
            else -> 63
          }
          chars[position] = (chars[position].code xor (seed xor mask)).toChar()
        }
        // count ends as the next free slot; the return value lets a second call continue filling
        // the table from there.
        table[count++] = String(chars).intern()
        offset += chunkLength
        if (offset >= packed.length) return count
        // Every chunk after the first is preceded by one char whose code is its length.
        chunkLength = packed[offset].code
        offset++
      }
    }

    private fun decryptString(id: Int, key: Int, salt: Int): String {
      // The result must land in 0..26 because both tables hold 27 entries; any other index throws.
      val index = (id xor salt xor -0x7ad7) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // Only the low byte of the first char is used, so the lookup stays within the 256 entries.
        val shift = KEY_SHIFTS[chars[0].code and 0xff]
        val mixed = key xor salt
        // Subtracting the shift wraps modulo 256. For example, a low byte of 10 with a shift of 30
        // gives -20, which becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate rolling keys fed by the decrypted chars.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and XORs in the char just decoded. For example, key
            // 0x01 rotates to 0x20 before the XOR.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    private fun onCreatorFinished(
      counter: AtomicInteger,
      registry: TransportCreatorRegistry,
      sessionResult: CompletableFuture<TransportInfo>,
      sessionName: String,
      creatorLifetime: LifetimeDefinition,
      sessionId: Int,
      creatorName: String,
      creator: Creator,
    ) {
      val salt = 40263452484441L.toInt()
      CreatorLogger.logger.debug { creatorName + decryptString(1865912520 + 21919, 1865912520 + 53, salt) + creator.name }

      // The count is compared with the current size of registry.creators, not with the snapshot
      // the session launched.
      val creatorsFinishedCount = counter.incrementAndGet()
      // Ends this creator's lifetime once it is done, whether it failed or lost the race.
      creatorLifetime.terminate(true)

      // Only the creator whose increment reaches the size tries to fail the future.
      // completeExceptionally has no effect if a winner already completed it.
      if(creatorsFinishedCount == registry.creators.size)
        sessionResult.completeExceptionally(
          CreatorException(sessionName + decryptString(1865912520 + 21920, -1865912520 - -2860, salt) + registry.creators.size +
                           decryptString(1865912520 + 21921, -1865912520 - 9420, salt) + sessionId +
                           decryptString(1865912520 + 21922, 1865912520 + 21678, salt))
        )
    }
  }
}
