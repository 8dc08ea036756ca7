/*
 * Races all registered transport connectors in parallel and returns the first transport that
 * passes validation. awaitCreators launches one coroutine per connector under a nested lifetime.
 * Each coroutine creates a transport, sends a bind frame through registerTransport, then waits in
 * validateTransport for a first packet that reports a valid connection. The first success
 * completes a shared CompletableFuture. Every other coroutine ends in onCreatorFinished, which
 * ends that creator's lifetime and fails the future once the finished count reaches the registry
 * size; log text comes from a packed table that decode unpacks and caches on first use.
 */
package com.jetbrains.rd.platform.codeWithMe.transport.connect.tasks

import com.intellij.openapi.diagnostic.debug
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.platform.codeWithMe.session.ConnectionScopes
import com.jetbrains.rd.platform.codeWithMe.session.settings.ConnectionTimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.transport.TransportEndpoint
import com.jetbrains.rd.platform.codeWithMe.transport.connect.errors.TransportConnectionException
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ConnectionInfo
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.FrameFactory
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ValidatedConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 *  Keeps the registered transport creators and runs them in parallel
 *  to establish a connection
 */
class ConnectionManager(private val lifetime: Lifetime) : CreatorRegistry {
  /**
   * Concurrent list, so connectors can be added while awaitCreators is iterating over its own
   * snapshot.
   */
  private val creators: ConcurrentList<TransportConnector> = ContainerUtil.createConcurrentList<TransportConnector>()

  /**
   * Reads the companion counter, which is shared by every ConnectionManager, so it counts
   * awaitCreators calls across all instances.
   */
  fun startedTaskCount(): Int = counter.get()

  override fun getCreators(): List<TransportConnector> = creators.toList()

  override fun addCreator(creator: TransportConnector) {
    creators.add(creator)
  }

  override fun addCreators(creators: List<TransportConnector>) {
    // The parameter shadows the field, so this iterates over the given list and addCreator adds
    // each item to the registry.
    creators.forEach(::addCreator)
  }

  override fun getCreatorsFor(transportType: TransportEndpoint): List<TransportConnector> {
    // Matches by equality of the connector's protocol endpoint; an empty list means nothing is
    // registered for that endpoint.
    return creators.filter { creator -> creator.protocol == transportType}
  }

  /**
   * The lifetime parameter shadows the constructor field; only the parameter's nested lifetimes
   * bound the launched creators.
   */
  override suspend fun awaitCreators(lifetime: Lifetime): TransportInfo {
    // Long.toInt keeps the low 32 bits; the result is the key used by the decode calls in this
    // method.
    val key = 132980024563938L.toInt()
    val secretLogger = RoutingLogHolder.logger

    secretLogger.info("${decode(752866080 - 19579, -752866080 - 9014, key)}${creators.size}")

    // Fails before any future or lifetime is created, so nothing is left to clean up.
    if (creators.isEmpty()) {
      throw TransportConnectionException(decode(752866080 - 19578, -752866080 - -7668, key))
    }

    val completableFuture = CompletableFuture<TransportInfo>()

    val taskLifetime = lifetime.createNested()
    // getAndIncrement gives each call a distinct id, starting at 0, for its log lines.
    val taskId = counter.getAndIncrement()
    val taskContextString = "${decode(752866080 - 19577, -752866080 - 8598, key)}$taskId"

    lifetime.onTermination {
      RoutingLogHolder.logger.debug {
        "$taskContextString${decode(1240184340 - 2182, 1240184340 - 4708, 55189089579994L.toInt())}"
      }
    }

    val finishedCount = AtomicInteger(0)

    // Iterates over a snapshot, so creators registered during the race are not launched for this
    // task.
    creators.toList().forEach { creator ->
      val protocolName = creator.protocol.transportName
      val creatorContextString = "${decode(752866080 - 19576, -752866080 - -15911, key)}$protocolName" +
                                 "${decode(752866080 - 19575, 752866080 - 18790, key)}$taskId"
      secretLogger.debug { "$creatorContextString${decode(752866080 - 19574, 752866080 - 14378, key)}${creator.name}" }
      ConnectionScopes.services().scope().launch(ConnectionScopes.dispatcher()) {
        // Per-creator lifetime nested in taskLifetime, so terminating taskLifetime also ends every
        // creator still running.
        val creatorLifetime = taskLifetime.createNested()
        try {
          val transportInfo = creator.createTransport(creatorLifetime)
          registerTransport(creatorContextString, transportInfo)
          // A transport counts only if validation returns true; a false result falls through to
          // onCreatorFinished.
          if (validateTransport(creatorContextString, transportInfo)) {
            /*Connection successfully established, unless another creator's was taken first*/
            if (completableFuture.complete(transportInfo)) return@launch
          }
        }
        catch (e: Throwable) {
          // a creator that throws is finished like one without a transport
        }
        // Reached when creation or validation failed, or when another creator already completed
        // the future; in all three cases this creator's lifetime, and with it its transport, is
        // ended.
        onCreatorFinished(finishedCount, this@ConnectionManager, completableFuture, taskContextString, taskId, creatorContextString, creator, creatorLifetime)
      }
    }

    // The overall wait limit; the per-transport validation wait is read separately in
    // validateTransport.
    val timeout = ConnectionTimeoutSettings.pathInConnection().value()
    secretLogger.info("$taskContextString${decode(752866080 - 19573, 752866080 - 1615, key)}$timeout" +
                      decode(752866080 - 19572, 752866080 - 17076, key))
    // Without a transport (timeout, every creator failed, wait cancelled) the creators and their transports end here
    val transport: TransportInfo? = try {
      // The await throws when onCreatorFinished completes the future exceptionally, and the
      // timeout yields null; both paths end the task lifetime below.
      withTimeoutOrNull(timeout) { completableFuture.await() }
    }
    catch (e: Throwable) {
      // Ending the task lifetime stops every running creator before the failure is rethrown to the
      // caller.
      taskLifetime.terminate(true)
      throw e
    }

    // For example, with three creators that all stay silent, no creator finishes in time, the
    // timeout returns null, and all three creators are terminated here.
    if (transport == null) {
      taskLifetime.terminate(true)
      throw IllegalStateException("${decode(752866080 - 19571, 752866080 + 6092, key)}$timeout")
    } else {
      secretLogger.info("$taskContextString${decode(752866080 - 19570, 752866080 - 20863, key)}${transport.name}")
    }
    // The winning creator's lifetime is not terminated, so its transport stays alive for the
    // caller.
    return transport
  }

  private fun registerTransport(creatorString: String, transport: TransportInfo) {
    val key = 1926848106991L.toInt()
    val secretLogger = RoutingLogHolder.logger

    secretLogger.info("$creatorString${decode(1592201149, 1592220061, key)}${transport.name}")
    // The bind frame is sent unsigned before validation starts listening for the first packet.
    val connectPacket = FrameFactory.bindBroker(transport.brokerJoinFrame)
    transport.unsignedFrameSender.send(connectPacket)
  }

  private suspend fun validateTransport(creatorString: String, transport: TransportInfo): Boolean {
    val key = 17230788234684L.toInt()
    val secretLogger = RoutingLogHolder.logger
    // Separate timeout from the overall race; each creator gets this long to see its first packet.
    val waitForPacketTimeout = ConnectionTimeoutSettings.transportValidation().value()

    secretLogger.info("$creatorString${decode(620549103, 620548128, key)}${transport.name}" +
                      "${decode(620549100, 620554181, key)}$waitForPacketTimeout")

    val result =
      withTimeoutOrNull(waitForPacketTimeout) {
        // Waits for the first packet that arrives over the transport
        suspendCancellableCoroutine<ConnectionInfo> { continuation ->
          val subscriptionLifetime = transport.lifeTime.createNested()
          // On timeout the coroutine is cancelled, and this ends the subscription so the signal
          // handler is dropped.
          continuation.invokeOnCancellation { subscriptionLifetime.terminate() }
          // Only the first packet matters: the handler terminates its own subscription, and the
          // isActive check avoids resuming a continuation that was already cancelled.
          transport.packetSignal.advise(subscriptionLifetime) { packet ->
            subscriptionLifetime.terminate()
            if (continuation.isActive) continuation.resume(packet)
          }
        }
      }
        ?: run {
          secretLogger.debug { "$creatorString${decode(620549101, -620530307, key)}$waitForPacketTimeout" }
          // A missing packet within the wait marks this transport as failed rather than throwing.
          return false
        }

    // Any other packet type counts as a failed validation; a ValidatedConnection still has to
    // report isValid.
    if (result !is ValidatedConnection) {
      secretLogger.warn("$creatorString${decode(620549098, 620550774, key)}$result")
      return false
    }
    return result.isValid
  }

  companion object {
    // Per-position masks used when unpacking the packed string table
    private val PACK_MASK = intArrayOf(30, 48, 9, 29, 55, 127, 29)

    // Start keys selected by the first character of a packed string
    private val CHAR_KEYS = intArrayOf(
      134, 130, 34, 175, 35, 73, 93, 17, 227, 89,
      135, 76, 101, 166, 154, 178, 179, 4, 247, 61,
      16, 98, 254, 147, 193, 197, 123, 240, 74, 103,
      65, 234, 127, 87, 26, 142, 250, 63, 10, 195,
      71, 5, 201, 253, 59, 245, 205, 219, 131, 97,
      19, 200, 167, 192, 115, 15, 174, 137, 82, 51,
      116, 68, 206, 112, 231, 160, 29, 163, 40, 60,
      109, 121, 56, 106, 57, 255, 111, 95, 170, 2,
      81, 20, 246, 202, 242, 184, 132, 241, 180, 171,
      224, 153, 125, 198, 25, 177, 129, 110, 100, 183,
      244, 12, 108, 30, 210, 143, 213, 69, 232, 136,
      91, 47, 140, 157, 37, 133, 50, 155, 62, 41,
      33, 229, 145, 96, 53, 139, 54, 45, 190, 67,
      165, 13, 83, 233, 49, 251, 217, 238, 249, 118,
      77, 85, 230, 72, 218, 207, 226, 42, 32, 11,
      156, 141, 152, 99, 119, 43, 39, 216, 80, 64,
      24, 191, 44, 185, 176, 90, 113, 172, 55, 239,
      214, 225, 75, 23, 158, 9, 78, 79, 222, 208,
      66, 182, 84, 70, 38, 146, 21, 1, 22, 252,
      212, 215, 144, 104, 0, 164, 126, 92, 48, 151,
      196, 46, 194, 117, 124, 187, 168, 189, 223, 209,
      173, 181, 120, 18, 149, 3, 31, 220, 188, 186,
      138, 88, 102, 8, 27, 107, 248, 159, 211, 162,
      150, 235, 243, 52, 58, 236, 203, 14, 122, 161,
      237, 128, 114, 169, 148, 28, 221, 199, 36, 204,
      94, 228, 7, 86, 6, 105
    )

    /**
     * Built once when the companion initialises; decode reads slots from it.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encodedStrings, with the same 27 slots, filled lazily by decode.
     */
    private val decodedStrings = arrayOfNulls<String>(27)

    /**
     * Companion-level, so task ids are unique across all instances.
     */
    private val counter = AtomicInteger(0)

    // Splits the two packed blobs into their length-prefixed chunks and removes the first xor layer
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(27)
      var count = 0
      for ((blob, blobKey) in listOf("" to 82, "" to 102)) {
        // The first chunk of each blob has a fixed length of 21; every later length is read from
        // the character that follows the previous chunk.
        var length = 21
        var offset = 0
        while (true) {
          val chars = blob.substring(offset, offset + length).toCharArray()
          var index = 0
          do {
            // Each character is xored with the blob key combined with a mask that repeats every 7
            // positions.
            chars[index] = (chars[index].code xor (blobKey xor PACK_MASK[index % 7])).toChar()
            index++
          } while (index < chars.size)
          // count carries across both blobs, so the second blob's chunks fill the slots after the
          // first blob's.
          result[count++] = String(chars).intern()
          offset += length
          if (offset >= blob.length) break
          length = blob[offset].code
          offset++
        }
      }
      return result
    }

    // Resolves a string of the packed table on first use and caches it
    private fun decode(slot: Int, salt: Int, key: Int): String {
      // Only the low 16 bits of the combined value are kept, and they pick the table slot.
      val index = (slot xor key xor 0xffffde42.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The start shift depends on the low byte of the first encoded character.
        val shift = CHAR_KEYS[chars[0].code and 0xff]
        val mixed = salt xor key
        // Even positions start from the low byte of salt xor key, odd positions from its second
        // byte, each reduced by shift modulo 256; for example, a low byte of 16 with a shift of 20
        // gives 252.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within a byte and then mixed with the decoded
            // character; for example, a key of 1 rotates to 32 before the xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    private fun onCreatorFinished(
      finished: AtomicInteger,
      task: ConnectionManager,
      future: CompletableFuture<TransportInfo>,
      taskContextString: String,
      id: Int,
      creatorContextString: String,
      creator: TransportConnector,
      taskLifetime: LifetimeDefinition) {
      val key = 65280539794604L.toInt()
      val secretLogger = RoutingLogHolder.logger
      // Every non-winning creator reaches this function, including one that lost the race after
      // validating.
      secretLogger.debug { "$creatorContextString${decode(-1331870983, 1331879068, key)}${creator.name}" }
      val finishedCount = finished.incrementAndGet()
      // This is the creator's own nested lifetime, passed in under the name taskLifetime.
      taskLifetime.terminate(true)
      // Compared against the registry's current size; failing the future has no effect if a winner
      // already completed it.
      if (finishedCount == task.creators.size) {
        future.completeExceptionally(TransportConnectionException(
          "$taskContextString${decode(-1331870986, -1331888000, key)}${task.creators.size}" +
          "${decode(-1331870985, -1331858026, key)}$id${decode(-1331870988, -1331865871, key)}"))
      }
    }
  }
}
