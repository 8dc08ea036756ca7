/*
 * Wraps an already-created SocketChannel as a Connection, exposing it as the byte channel and
 * publishing its link state through the connected property. Construction rejects a closed channel,
 * logs every state change, and starts connectLoop on the IO dispatcher under the given lifetime.
 * When the lifetime ends, a handler cancels that job and closes the channel. connectLoop finishes
 * the connect, waits until the channel reports connected, sets ConnectedState, polls until the
 * connection drops, then sets DisconnectedState, and turns failures into ErrorState. Log and
 * exception texts come from a companion table that is decoded on first use and cached.
 */
package com.intellij.platform.split.connection.session

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.channel.ConnectedState
import com.intellij.platform.split.connection.channel.ConnectionState
import com.intellij.platform.split.connection.channel.DisconnectedState
import com.intellij.platform.split.connection.channel.ErrorState
import com.intellij.platform.split.connection.channel.LockedProperty
import com.intellij.platform.split.connection.config.settings.ConnectionConfig
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlin.time.Duration.Companion.milliseconds

/**
 * The lifetime scopes both the state-change logging subscription and the background loop started
 * in the second init block.
 */
internal class SocketConnection(lifetime: Lifetime, name: String, private val channel: SocketChannel) : Connection {
  /**
   * Every log line and error message built in this class starts with this name.
   */
  override val name: String = decode(1696832220 - 5985, 1696832220 + 12054, 101955630527461L.toInt()) + name

  override val connected = LockedProperty()
  /**
   * This is the same object as channel, so reads and writes through it go straight to the socket.
   */
  override val byteChannel: ByteChannel = channel

  init {
    // Precondition: the channel must be open when the object is built, otherwise construction
    // fails with IllegalArgumentException.
    if (!channel.isOpen) throw IllegalArgumentException(
      this.name + decode(1696832220 - 5984, -1696832220 - 2660, 101955630527461L.toInt()) +
      javaClass.simpleName + decode(1696832220 - 5983, 1696832220 + 15415, 101955630527461L.toInt()))
  }

  /**
   * Returns normally after reporting a connect failure or a close as ErrorState, and rethrows
   * CancellationException after logging it.
   */
  internal suspend fun connectLoop() {
    val log = SessionLog.LOG
    val stringKey = 98608521948707L.toInt()

    val delayTime = 10.milliseconds
    val pollTime = 50.milliseconds
    try {
      if (log.isDebugEnabled) log.debug(name + decode(367782420 + 29861, 367782420 + 30092, stringKey))
      try {
        if (log.isTraceEnabled) log.trace(name + decode(367782420 + 29858, -367782420 - 26150, stringKey))

        // runInterruptible interrupts the thread when the coroutine is cancelled, so a
        // finishConnect that blocks does not hold up termination.
        runInterruptible {
          channel.finishConnect()
        }
      }
      catch (e: Throwable) {
        // Any failure to finish the connect is recorded as ErrorState, and the loop stops without
        // rethrowing.
        log.warn(name + decode(367782420 + 29859, 367782420 + 7174, stringKey), e)
        connected.trySetValue(ErrorState(e))
        return
      }
      if (log.isTraceEnabled) log.trace(name + decode(367782420 + 29856, 367782420 + 29599, stringKey))

      // Checks every 10 ms until connected or closed; for example, a connect that completes at 25
      // ms is seen on the third check.
      while (!channel.isConnected && channel.isOpen) {
        // wait before next check
        delay(delayTime)
      }
      // The channel can be closed by the lifetime's termination handler while waiting; this ends
      // the loop with an ErrorState that wraps an IOException.
      if (!channel.isOpen) {
        if (log.isTraceEnabled) log.trace(name + decode(367782420 + 29857, 367782420 + 17110, stringKey))
        connected.trySetValue(ErrorState(IOException(decode(367782420 + 29854, -367782420 - 21519, stringKey))))
        return
      }

      if (log.isDebugEnabled) log.debug(name + decode(367782420 + 29855, -367782420 - 21315, stringKey))
      connected.set(ConnectedState)
      if (log.isDebugEnabled) log.debug(name + decode(367782420 + 29852, -367782420 + -(-30704).toChar().code, stringKey))

      try {
        // Losing the connection is noticed only when isConnected turns false, checked every 50 ms,
        // so the state can lag by up to about one poll period.
        while (channel.isConnected) {
          delay(pollTime)
        }
      }
      catch (e: Throwable) {
        // On cancellation during polling, the state is moved to DisconnectedState before
        // rethrowing, so observers do not keep a stale ConnectedState; the outer handler then logs
        // again.
        if (log.isDebugEnabled) log.debug(name + decode(367782420 + 29850, -367782420 + -(-30945).toChar().code, stringKey))
        connected.set(DisconnectedState)
        throw e
      }
      if (log.isDebugEnabled) log.debug(name + decode(367782420 + 29853, 367782420 + 30688, stringKey))
      connected.set(DisconnectedState)

      if (log.isDebugEnabled) log.debug(name + decode(367782420 + 29851, 367782420 + 29333, stringKey))
    }
    catch (e: CancellationException) {
      if (log.isDebugEnabled) log.debug(name + decode(367782420 + 29848, -367782420 + -(-31775).toChar().code, stringKey))
      throw e
    }
    catch (e: Throwable) {
      log.warn(name + decode(367782420 + 29849, 367782420 + 18474, stringKey) + e.message, e)
      connected.trySetValue(ErrorState(e))
    }
  }

  init {
    // The previous value is nullable because the first notification may have no earlier state.
    connected.adviseWithPrev(lifetime) { prev, current ->
      SessionLog.LOG.info(describeChange(prev.asNullable, current))
    }

    // Runs connectLoop under the lifetime with soft cancellation and the configured timeout; the
    // lambda is the termination handler that cancels the job and closes the channel if it is still
    // open.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decode(1696832220 - 5982, 1696832220 + 20566, 101955630527461L.toInt()),
      ConnectionConfig.timeout.value,
      { job: Job ->
        job.cancel()
        if (channel.isOpen) {
          val logger = SessionLog.LOG
          try {
            // Cancellation exceptions from close propagate, while any other close failure is only
            // logged.
            channel.close()
          }
          catch (e: ProcessCanceledException) {
            throw e
          }
          catch (e: CancellationException) {
            throw e
          }
          catch (e: Throwable) {
            logger.warn(null as String?, e)
          }
        }
      },
      Dispatchers.IO,
    ) {
      connectLoop()
    }
  }

  private companion object {
    /**
     * Holds raw entries indexed in parallel with decodedStrings, both with 24 slots.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache of decoded entries; a null slot means that index has not been decoded yet.
     */
    private val decodedStrings: Array<String?>

    // Start offsets for the string decoder, selected by the first character of an encrypted entry.
    private val decodeOffsets = intArrayOf(
      154, 219, 66, 130, 186, 142, 37, 54, 15, 73,
      195, 180, 202, 49, 199, 255, 140, 165, 7, 8,
      23, 233, 158, 174, 56, 166, 2, 1, 47, 10,
      134, 36, 188, 245, 138, 225, 3, 155, 164, 28,
      97, 64, 70, 252, 125, 24, 71, 132, 198, 30,
      147, 152, 176, 253, 149, 116, 112, 42, 65, 184,
      127, 109, 201, 100, 88, 213, 243, 143, 106, 234,
      205, 208, 169, 206, 230, 46, 192, 58, 224, 168,
      228, 128, 162, 151, 129, 11, 139, 16, 76, 91,
      141, 131, 45, 61, 209, 19, 210, 249, 119, 167,
      82, 29, 207, 238, 171, 117, 133, 79, 226, 110,
      126, 157, 185, 102, 121, 135, 86, 98, 242, 194,
      236, 92, 148, 150, 215, 87, 118, 13, 25, 200,
      173, 239, 34, 189, 113, 190, 52, 77, 35, 229,
      235, 32, 75, 197, 33, 108, 217, 103, 124, 95,
      50, 241, 179, 20, 220, 111, 250, 9, 170, 12,
      101, 99, 231, 83, 212, 211, 216, 107, 22, 214,
      114, 144, 146, 40, 247, 175, 163, 251, 41, 182,
      104, 159, 51, 161, 160, 17, 120, 72, 196, 27,
      48, 96, 53, 67, 191, 244, 68, 172, 156, 63,
      153, 223, 59, 4, 218, 105, 94, 74, 203, 237,
      14, 5, 39, 122, 81, 240, 137, 136, 246, 248,
      145, 232, 187, 221, 43, 181, 44, 21, 57, 26,
      6, 55, 222, 193, 85, 183, 115, 254, 90, 69,
      18, 31, 84, 80, 227, 0, 89, 93, 62, 204,
      38, 60, 123, 177, 178, 78
    )

    /**
     * Splits each data block into segments, where the character before each segment gives its
     * length, and XORs each character with the block mask combined with a repeating seven-value
     * salt; the second block uses another mask and a different first length.
     */
    init {
      // Builds the encrypted string table from two length-prefixed blocks.
      val strings = arrayOfNulls<String>(24)
      var count = 0
      var data = ""
      var dataLength = data.length
      var segmentLength = 8
      var offset = -1
      var mask = 2
      var lastBlock = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + segmentLength).toCharArray()
        var index = 0
        do {
          val salt = when (index % 7) {
            0 -> 29
            1 -> 124
            2 -> 101
            3 -> 80
            4 -> 33
            5 -> 106
            else -> 77
          }
          chars[index] = (chars[index].code xor (mask xor salt)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        offset += segmentLength
        if (offset < dataLength) {
          segmentLength = data[offset].code
          continue
        }
        if (lastBlock) break
        data = ""
        dataLength = data.length
        segmentLength = 7
        offset = -1
        mask = 56
        lastBlock = true
      }
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(24)
    }

    // Lazily decodes and caches an entry of the encrypted string table.
    private fun decode(id: Int, seed: Int, key: Int): String {
      // The index keeps the low 16 bits of id xor key xor 0x709d; for example, id 0x709d with key
      // 0 gives index 0.
      val index = (id xor key xor 0x709d) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first character selects its start offset from decodeOffsets.
        val start = decodeOffsets[chars[0].code and 0xff]
        val mixed = seed xor key
        // Two running keys come from the low and high bytes of seed xor key, minus the start and
        // wrapped into 0..255; a low byte of 10 with start 37 gives 229.
        var evenKey = (mixed and 0xff) - start
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - start
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Each key is rotated right by 3 within eight bits and mixed with the decoded
            // character, so every character depends on the earlier characters at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls with the same index return this cached string without decoding again.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
