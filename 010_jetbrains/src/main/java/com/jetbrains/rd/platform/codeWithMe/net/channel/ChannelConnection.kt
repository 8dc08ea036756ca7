/*
 * Tracks the connection state of a socket channel and publishes it through a reactive property. On
 * construction, a coroutine on the IO dispatcher, bound to the given lifetime, completes the
 * pending connect, polls until the socket is connected or closed, sets Connected, then polls until
 * the socket stops being connected and sets Disconnected; errors become a ConnectionFailure.
 * closeSocket is handed to the lifetime helper as its termination action and cancels the job
 * before closing the socket. The connection name and log texts come from strings that the
 * companion object unpacks once and decodes lazily into a cache.
 */
package com.jetbrains.rd.platform.codeWithMe.net.channel

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.rd.platform.codeWithMe.config.connection.ConnectionTimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.transport.ActiveCounter
import com.jetbrains.rd.platform.codeWithMe.transport.Connected
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionFailure
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionProperty
import com.jetbrains.rd.platform.codeWithMe.transport.Disconnected
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds

class ChannelConnection(
  lifetime: Lifetime,
  endpoint: String,
  private val socket: SocketChannel
) : ConnectionHandle {
  /**
   * Only the coroutine started in init writes this property; observers see Connected, Disconnected
   * or a failure.
   */
  override val connected: ConnectionProperty = ConnectionProperty()
  override val byteChannel: ByteChannel get() = socket
  /**
   * Prefixes every log message of this connection, so lines from several endpoints can be told
   * apart.
   */
  override val name: String = decrypt(1223720355, -1223713770, INIT_KEY) + endpoint

  init {
    // Precondition: the socket must still be open, otherwise require throws
    // IllegalArgumentException before any coroutine is launched.
    require(socket.isOpen) {
      "$name${decrypt(1223720356, 1223695254, INIT_KEY)}${javaClass.simpleName}${decrypt(1223720357, -1223691259, INIT_KEY)}"
    }

    // Logs each state change together with the previous value for as long as the lifetime lives.
    connected.adviseWithPrev(lifetime, ::logOnConnectedChanged)

    // The termination timeout bounds how long lifetime termination waits for this coroutine after
    // closeSocket has run.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
        decrypt(1223720358, -1223717920, INIT_KEY),
        ConnectionTimeoutSettings.terminationTimeout.value,
        { closeSocket(it) },
        Dispatchers.IO) {
      val connectPollInterval = 10.milliseconds
      val disconnectPollInterval = 50.milliseconds
      try {
        logger.debug { name + decrypt(1941751617, -1941762231, CONNECT_KEY) }

        try {
          logger.trace { name + decrypt(1941751630, -1941749780, CONNECT_KEY) }
          // runInterruptible lets coroutine cancellation interrupt the thread blocked in
          // finishConnect instead of waiting for it.
          runInterruptible { socket.finishConnect() }
        }
        catch (throwable: Throwable) {
          // Any throwable from finishConnect is reported as a failure and the coroutine ends
          // without ever reaching Connected.
          logger.warn(name + decrypt(1941751631, 1941756604, CONNECT_KEY), throwable)
          connected.setFailure(ConnectionFailure(throwable))
          return@launchAndJoinOnTerminationWithSoftCancellation
        }

        logger.trace { name + decrypt(1941751628, -1941754571, CONNECT_KEY) }

        // wait until the channel is connected or gets closed
        while (!socket.isConnected && socket.isOpen) {
          // finishConnect can return before the connection is established, so the state is polled
          // every 10 ms.
          delay(connectPollInterval)
        }

        // A socket closed before connecting is reported as a failure wrapping an IOException.
        if (!socket.isOpen) {
          logger.trace { name + decrypt(1941751629, 1941735225, CONNECT_KEY) }
          connected.setFailure(ConnectionFailure(IOException(decrypt(1941751626, 1941763908, CONNECT_KEY))))
          return@launchAndJoinOnTerminationWithSoftCancellation
        }

        logger.debug { name + decrypt(1941751627, 1941750919, CONNECT_KEY) }
        connected.set(Connected)
        logger.debug { name + decrypt(1941751624, -1941761427, CONNECT_KEY) }

        // poll until the channel is no longer connected
        try {
          // Disconnection is detected only by polling isConnected every 50 ms, so it is noticed up
          // to one interval late.
          while (socket.isConnected) {
            delay(disconnectPollInterval)
          }
        }
        catch (throwable: Throwable) {
          logger.debug { name + decrypt(1941751638, 1941763239, CONNECT_KEY) }
          // Cancellation thrown by delay lands here; the state is set to Disconnected before
          // rethrowing so observers are not left at Connected.
          connected.set(Disconnected)
          throw throwable
        }

        logger.debug { name + decrypt(1941751625, 1941739668, CONNECT_KEY) }
        connected.set(Disconnected)
        logger.debug { name + decrypt(1941751639, -1941734307, CONNECT_KEY) }
      }
      catch (e: CancellationException) {
        logger.debug { name + decrypt(1941751636, -1941744729, CONNECT_KEY) }
        throw e
      }
      catch (throwable: Throwable) {
        logger.warn(name + decrypt(1941751637, -1941764827, CONNECT_KEY) + throwable.message, throwable)
        // Any other error, including one rethrown from the disconnect poll, is published as a
        // failure after the log line.
        connected.setFailure(ConnectionFailure(throwable))
      }
    }
  }

  private fun logOnConnectedChanged(old: Maybe<ActiveCounter>, new: ActiveCounter) {
    // old.asNullable passes null when no previous value exists, as on the first notification.
    logger.info(connectionState(old.asNullable, new))
  }

  private fun closeSocket(job: Job) {
    // The job is cancelled first so both poll loops stop, then the socket is closed if still open;
    // cancellation exceptions from close are rethrown, others are only logged.
    job.cancel()
    if (socket.isOpen) {
      try {
        socket.close()
      }
      catch (e: ProcessCanceledException) {
        throw e
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        logger.warn(null, e)
      }
    }
  }

  companion object {
    /**
     * Each decrypt call uses one of these keys; XORed with the call's id, it selects the cache
     * slot.
     */
    private val INIT_KEY = 67932274022029L.toInt()
    private val CONNECT_KEY = 108609191242859L.toInt()

    /**
     * Seven masks applied in turn by character position while unpacking, so position i uses mask i
     * % 7.
     */
    private val UNPACK_MASKS = intArrayOf(25, 113, 58, 59, 72, 121, 74)

    /**
     * 256 entries indexed by the low byte of an encoded string's first character, giving the
     * offset subtracted from both decrypt keys.
     */
    private val DECRYPT_OFFSETS = intArrayOf(
        245, 99, 26, 227, 113, 181, 11, 194, 89, 95,
        249, 204, 54, 37, 33, 0, 55, 186, 9, 203,
        119, 228, 35, 236, 148, 147, 82, 135, 250, 15,
        174, 159, 101, 46, 165, 244, 106, 40, 138, 192,
        104, 34, 112, 221, 254, 6, 141, 240, 238, 231,
        52, 79, 150, 224, 36, 185, 92, 145, 60, 170,
        120, 176, 118, 121, 73, 39, 25, 57, 64, 171,
        235, 166, 146, 190, 193, 161, 41, 59, 81, 197,
        2, 154, 103, 10, 183, 232, 65, 209, 127, 195,
        184, 116, 88, 68, 62, 163, 117, 70, 157, 98,
        53, 225, 164, 32, 237, 58, 56, 172, 178, 206,
        177, 246, 18, 13, 139, 226, 85, 151, 187, 158,
        160, 93, 252, 14, 77, 24, 5, 110, 196, 230,
        96, 71, 30, 149, 168, 142, 38, 87, 107, 216,
        229, 42, 130, 180, 200, 251, 156, 218, 12, 20,
        90, 1, 133, 3, 248, 205, 173, 4, 134, 115,
        128, 75, 114, 31, 45, 80, 16, 214, 215, 202,
        210, 122, 48, 29, 211, 213, 100, 242, 49, 169,
        234, 136, 97, 155, 255, 143, 175, 137, 140, 125,
        102, 191, 111, 219, 201, 66, 220, 28, 152, 7,
        105, 17, 84, 207, 222, 131, 86, 239, 74, 76,
        63, 212, 61, 78, 72, 91, 124, 108, 23, 51,
        182, 253, 109, 126, 19, 153, 233, 217, 44, 94,
        47, 179, 167, 123, 129, 189, 83, 144, 132, 198,
        208, 199, 162, 50, 243, 27, 69, 21, 22, 188,
        43, 241, 247, 223, 8, 67
    )

    /**
     * Two parallel arrays of 24 slots: encoded text filled once in init, decoded text filled on
     * first use.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(24)
      val count = unpackStrings("", 8, 26, strings, 0)
      // The second batch starts at the index where the first batch stopped, so both share one
      // array.
      unpackStrings("", 7, 22, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(24)
    }

    // Splits length-prefixed segments out of the data and unmasks each one.
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      // Starting at -1 lets the increment below land on 0 for the first segment, which has no
      // length character.
      var position = -1
      var length = firstLength
      while (true) {
        position++
        val chars = data.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor UNPACK_MASKS[i % 7])).toChar()
        }
        target[index++] = String(chars).intern()
        position += length
        if (position >= data.length) {
          return index
        }
        // After each segment the next character gives the next segment's length; with firstLength
        // 3, characters 0 to 2 form a segment, character 3 holds the next length, and reading
        // resumes at 4.
        length = data[position].code
      }
    }

    // Decodes the string selected by id and key once and caches the result.
    private fun decrypt(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the combined value are used as the slot index.
      val index = (id xor key xor 0xffffab2d.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val offset = DECRYPT_OFFSETS[chars[0].code and 0xff]
        val mixed = seed xor key
        // Wraps into 0..255: a low byte of 10 with offset 20 gives -10, then 246.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // An 8-bit rotate right by 3 mixed with the decoded character, so each character
            // changes the key for the next one of the same parity; 1 rotates to 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded string is stored so later calls with the same slot skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
