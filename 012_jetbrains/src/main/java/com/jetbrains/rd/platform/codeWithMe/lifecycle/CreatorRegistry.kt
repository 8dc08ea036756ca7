/*
 * Keeps a concurrent list of transport creators and, on request, races all of them to produce one
 * ready transport. createTransport launches one coroutine per creator under a nested lifetime.
 * Each created transport must answer a probe within the probe timeout. The first passing transport
 * completes a shared future, and any later passing transport is sent a release message instead. A
 * failure counter completes the future exceptionally once the count reaches the number of
 * creators, while the caller waits on the future up to the creation timeout. Log and error texts
 * come from a string table that is decoded lazily and cached in the companion object.
 */
package com.jetbrains.rd.platform.codeWithMe.lifecycle

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.codeWithMe.clientinfo.TransportType
import com.jetbrains.rd.platform.codeWithMe.core.CoroutineService
import com.jetbrains.rd.platform.codeWithMe.core.settings.transport.Settings
import com.jetbrains.rd.platform.codeWithMe.transport2.creation.errors.TransportCreationException
import com.jetbrains.rd.platform.codeWithMe.transport2.mailbox.messages.Messages
import com.jetbrains.rd.platform.codeWithMe.transport2.mailbox.messages.ProbeResult
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Creators are kept per instance, but the creation counter and the decoded-string cache live in
 * the companion object and are shared by every instance.
 */
class CreatorRegistry(private val lifetime: Lifetime) : TransportCreatorRegistry {

  /**
   * Counts createTransport calls that got past the empty-registry check, summed over all
   * instances.
   */
  val creationCount: Int
    get() = creationCounter.get()

  companion object {

    private val STRING_MASKS = intArrayOf(63, 124, 9, 28, 25, 39, 45)

    private val DECRYPT_TABLE = intArrayOf(
      219, 215, 160, 100, 98, 15, 27, 208, 122, 211, 89, 23, 105, 240, 133, 231,
      64, 110, 91, 198, 174, 132, 75, 246, 233, 77, 93, 41, 152, 107, 149, 62,
      18, 178, 142, 37, 72, 79, 151, 2, 109, 26, 121, 113, 32, 34, 49, 106,
      17, 225, 45, 123, 58, 194, 224, 63, 128, 205, 218, 254, 238, 195, 12, 28,
      82, 44, 242, 108, 19, 14, 243, 140, 6, 24, 76, 251, 9, 192, 60, 136,
      209, 176, 193, 221, 145, 247, 120, 146, 83, 141, 112, 115, 87, 42, 20, 226,
      187, 232, 234, 38, 81, 130, 31, 144, 248, 235, 92, 168, 199, 157, 111, 182,
      165, 241, 1, 227, 175, 70, 118, 66, 189, 196, 172, 186, 5, 104, 0, 245,
      159, 48, 114, 183, 170, 124, 203, 197, 55, 177, 21, 135, 86, 216, 179, 134,
      253, 3, 173, 119, 188, 153, 191, 249, 4, 61, 99, 169, 13, 125, 129, 223,
      210, 155, 36, 167, 213, 65, 230, 200, 59, 51, 101, 214, 143, 202, 206, 80,
      222, 150, 40, 35, 85, 68, 71, 56, 46, 158, 7, 156, 255, 229, 117, 52,
      148, 78, 180, 127, 220, 212, 139, 29, 137, 217, 74, 204, 16, 185, 181, 96,
      239, 8, 161, 10, 236, 33, 138, 166, 103, 97, 22, 163, 47, 53, 90, 250,
      237, 244, 73, 201, 171, 190, 25, 252, 116, 207, 94, 50, 126, 147, 57, 228,
      84, 184, 39, 162, 67, 154, 11, 69, 131, 88, 102, 54, 164, 30, 43, 95
    )

    // Filled once when the companion object is initialised; decrypt reads entries from here by
    // index.
    private val encryptedStrings: Array<String?> = unpackStrings()

    // Same size as encryptedStrings; a null slot means that entry has not been decoded yet.
    private val decryptedStrings = arrayOfNulls<String>(29)

    // Gives each createTransport call a distinct id, which is used in its log and error texts.
    private val creationCounter = AtomicInteger(0)

    // Splits the packed blocks into length-prefixed segments; the first segment of each block has a fixed length of 21
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(29)
      var count = 0
      for ((packed, key) in listOf("" to 101, "" to 126)) {
        var length = 21
        var offset = 0
        while (true) {
          val chars = packed.substring(offset, offset + length).toCharArray()
          for (j in chars.indices) {
            // The mask index is the position inside the current segment, so the mask cycle
            // restarts for every segment.
            chars[j] = (chars[j].code xor (key xor STRING_MASKS[j % 7])).toChar()
          }
          // count is not reset between blocks, so the second block's segments follow the first
          // block's in the result.
          result[count++] = String(chars).intern()
          offset += length
          // When more text remains, the character at offset holds the next segment's length as its
          // code and is skipped.
          if (offset >= packed.length) break
          length = packed[offset].code
          offset++
        }
      }
      return result
    }

    // Decodes an entry of the string table lazily and caches it
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // The index comes from the low 16 bits of id, key and a constant mixed by xor, so a call
      // site's id only selects the intended entry together with that site's key.
      val index = (id xor key xor 0xffffc881.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low 8 bits of the stored first character pick a shift from DECRYPT_TABLE, and the
      // shift is subtracted from both starting keys, wrapping back into 0..255.
      val shift = DECRYPT_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Each key is rotated right by 3 within 8 bits and xored with the decoded character, so
          // every character depends on all earlier characters of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }

    private fun failIfAllFinished(
      finished: AtomicInteger,
      lock: CreatorRegistry,
      maxCreationAttemptsReached: CompletableFuture<ProtocolRequest>,
      creationName: String,
      creationId: Int,
      tryNo: String,
      connectedCreator: TransportCreator
    ) {
      val key = 118128820542101L.toInt()
      LOG.debug { tryNo + decrypt(-40037875, 40035686, key) + connectedCreator.name }

      // incrementAndGet is atomic, so only the call that brings the count to the current size of
      // creators completes the future. If a transport has already won, completeExceptionally
      // leaves the future unchanged.
      if (finished.incrementAndGet() == lock.creators.size) {
        val creatorsCount = lock.creators.size
        maxCreationAttemptsReached.completeExceptionally(
          TransportCreationException(creationName + decrypt(-40037874, 40040642, key) + creatorsCount +
                                     decrypt(-40037873, 40015039, key) + creationId + decrypt(-40037880, 40018348, key))
        )
      }
    }
  }

  /**
   * Concurrent list, so creators can be added while createTransport or other readers iterate it.
   */
  private val creators: ConcurrentList<TransportCreator> = ContainerUtil.createConcurrentList()

  override val allCreators: List<TransportCreator> get() = creators.toList()

  override fun addCreator(creationStrategy: TransportCreator) {
    creators.add(creationStrategy)
  }

  override fun addCreators(creators: List<TransportCreator>) {
    // The lambda's creators is the parameter, which shadows the field; each element is added
    // through addCreator.
    creators.forEach(::addCreator)
  }

  override fun getCreatorsByTransportType(transportType: TransportType): List<TransportCreator> {
    return creators.filter { it.transportType() == transportType }
  }

  suspend override fun createTransport(lifetime: Lifetime): ProtocolRequest {
    val key = 51806345888382L.toInt()

    LOG.info(decrypt(-450376966, -450376733, key) + creators.size)

    // Checked before the counter is incremented, so an empty registry consumes no creation id.
    if (creators.isEmpty()) {
      throw TransportCreationException(decrypt(-450376967, -450370562, key))
    }

    val promiseOfTransport = CompletableFuture<ProtocolRequest>()

    // Every creator receives this nested lifetime, so terminating it on timeout or failure ends
    // all attempts at once; on success it stays alive until the caller's lifetime ends.
    val transportLifetimeDef = lifetime.createNested()

    val creationId = creationCounter.getAndIncrement()

    val peerConfigureMaxCreationTries = decrypt(-450376968, 450375730, key) + creationId

    // Registered on the caller's lifetime, not on the nested one.
    lifetime.onTermination { LOG.debug { "$peerConfigureMaxCreationTries: terminated" } }

    val failedCreationsCount = AtomicInteger(0)
    // A snapshot, so creators added during this call do not take part in this round.
    val creatorsList = creators.toList()

    // Runs all configurations in parallel and waits for first successful

    creatorsList.forEach { creator ->

      val creatorName: String = creator.transportType().displayName()
      val connectionAttempt = decrypt(-450376969, -450379724, key) + creatorName + decrypt(-450376970, 450388366, key) + creationId

      LOG.debug { connectionAttempt + decrypt(-450376971, -450366825, key) + creator.name }
      val service = service<CoroutineService>()
      // Runs in the service's scope rather than the caller's coroutine, so createTransport returns
      // without waiting for the losing attempts.
      service.scope().launch(CoroutineService.dispatcher()) {
        val transport = try {
          creator.createTransport(transportLifetimeDef)
        }
        catch (e: CancellationException) {
          // Rethrown so that a cancelled attempt stops instead of being counted as a failed
          // creator.
          throw e
        }
        catch (e: Throwable) {
          LOG.debug(e)
          // Any other exception becomes null and follows the failure path below.
          null
        }

        if (transport != null && isTransportReady(connectionAttempt, transport)) {
          // complete returns false once the future is done, whether through an earlier winner or
          // the all-failed exception, so this transport is released.
          if (!promiseOfTransport.complete(transport)) {
            releaseTransport(connectionAttempt, transport)
          }
        }
        else {
          failIfAllFinished(failedCreationsCount, this@CreatorRegistry, promiseOfTransport, peerConfigureMaxCreationTries,
                            creationId, connectionAttempt, creator)
        }
      }
    }

    val creationTimeout = Settings.creationTimeout().value()
    LOG.info(peerConfigureMaxCreationTries + decrypt(-450376975, 450372075, key) + creationTimeout + decrypt(-450376976, 450374150, key))

    // Without a transport (timeout, every creator failed, wait cancelled) the attempts and their transports end here
    val maybeTransport = try {
      // await rethrows the exception from failIfAllFinished, and withTimeoutOrNull yields null on
      // timeout. Both outcomes are handled below.
      withTimeoutOrNull(creationTimeout) { promiseOfTransport.await() }
    }
    catch (e: Throwable) {
      transportLifetimeDef.terminate()
      throw e
    }

    val transportNotNull = maybeTransport ?: run {
      transportLifetimeDef.terminate()
      // error throws IllegalStateException with the timeout in its message.
      error(decrypt(-450376977, -450373080, key) + creationTimeout)
    }
    LOG.info(peerConfigureMaxCreationTries + decrypt(-450376978, 450377032, key) + transportNotNull.name)
    return transportNotNull
  }

  private fun releaseTransport(creatorName: String, transport: ProtocolRequest) {
    val key = 138196625293974L.toInt()
    LOG.info(creatorName + decrypt(-1757591036, -1757595807, key) + transport.name)
    // Tells the peer to drop the session identified by this transport's session id.
    transport.mailbox().send(Messages.release(transport.sessionId()))
  }

  private suspend fun isTransportReady(creatorName: String, transport: ProtocolRequest): Boolean {
    val key = 30841775028185L.toInt()
    val timeout = Settings.probeTimeout().value()
    LOG.info(creatorName + decrypt(385138508, -385139219, key) + transport.name + decrypt(385138509, -385142543, key) + timeout)
    // The first message received on the mailbox is treated as the reply to the probe.
    val awaitResult = withTimeoutOrNull(timeout) { transport.mailbox().receive() }
    // Transport has timed out
    if (awaitResult == null) {
      LOG.debug { creatorName + decrypt(385138510, -385132596, key) + timeout }
      return false
    }
    when (awaitResult) {
      // Any reply other than a probe result is unexpected
      !is ProbeResult -> {
        LOG.warn(creatorName + decrypt(385138511, -385142817, key) + awaitResult)
        return false
      }
      else -> return awaitResult.isSuccessful()
    }
  }
}
