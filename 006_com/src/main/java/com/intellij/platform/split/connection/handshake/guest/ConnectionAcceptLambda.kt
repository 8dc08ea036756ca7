/*
 * Runs the guest side of a connection handshake as a suspending lambda on a coroutine scope. It
 * waits for the handler's request, lets the handler decide whether to accept it, sends the
 * session's pending messages, waits for readiness, publishes a connecting state and starts the
 * connection. The accepted session is then swapped into the handler's shared sessionState, and the
 * swap loses to a close that happened first. Failures are sorted by exception type: a denial sends
 * a reply frame, cancellation sends an empty frame and rethrows, a closed channel closes the
 * handler, and other errors fail it.
 */
package com.intellij.platform.split.connection.handshake.guest

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.buffered.EmptyMessage
import com.intellij.platform.split.connection.buffered.PasswordMessage
import com.intellij.platform.split.connection.counter.ConnectionCounter
import com.intellij.platform.split.connection.counter.ConnectionDeniedException
import com.intellij.platform.split.connection.counter.ConnectionState
import com.intellij.platform.split.connection.counter.ConnectingState
import com.intellij.platform.split.connection.counter.DeclinedEvent
import com.intellij.platform.split.connection.counter.SplitConnection
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.ConnectionDeclineReason
import kotlinx.coroutines.CoroutineScope
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException

/**
 * Установка соединения со стороны клиента.
 *
 * Алгоритм:
 * 1. Получение события через [ConnectionHandler.acceptRequest].
 * 2. Передача события в [ConnectionHandler.handleEvent]; если оно не принято, установка прекращается.
 * 3. Подготовка обработчика и отправка ожидающих сообщений из [TransportInfo].
 * 4. Запуск [SplitConnection] и регистрация сессии в обработчике.
 */
internal class ConnectionAcceptLambda(
  private val handler: ConnectionHandler,
  private val context: TransportInfo,
) : suspend CoroutineScope.() -> Unit {
  /**
   * Set through also as soon as acceptRequest returns, before handleEvent sees the request; stays
   * null if acceptRequest throws.
   */
  private var event: ConnectionCounter? = null
  private var pendingEvents: List<Any>? = null
  /**
   * Holds the handler's verdict; it stays false whenever acceptRequest or handleEvent throws.
   */
  private var accepted: Boolean = false

  override suspend fun invoke(scope: CoroutineScope) {
    // toInt keeps only the low 32 bits of the long literal; the same key is passed to every
    // decryptString call in this method.
    val key = 32912229783060L.toInt()
    val logger = ConnectionLogger.logger()
    try {
      logger.info(handler.name + decryptString(104593860 + 32530, -104593860 - 4876, key))
      val result = handler.acceptRequest().also { event = it }
      logger.info(handler.name + decryptString(104593860 + 32531, -104593860 - 21537, key) + result + "")

      // A false verdict ends the run with a single log line, and the finally block still logs the
      // connected value.
      accepted = handler.handleEvent(result)
      if (!accepted) {
        logger.info(handler.name + decryptString(104593860 + 32528, 104593860 + 23600, key) + result + "")
        return
      }
      logger.debug { handler.name + decryptString(104593860 + 32526, -104593860 - 12795, key) }
      // The list is read once, so the copy kept in pendingEvents is the same list that sendPending
      // transmits.
      val messages = context.session.pendingMessages()
      pendingEvents = messages
      logger.debug { handler.name + decryptString(104593860 + 32527, 104593860 + 11477, key) }
      logger.debug { handler.name + decryptString(104593860 + 32524, -104593860 - 14582, key) }

      // These steps must run in this order, all with the same isSecure flag: ConnectingState is
      // published only after awaitReady returns, and the connection starts only after that.
      handler.prepare(handler.isSecure)
      handler.sendPending(handler.isSecure, messages)
      handler.awaitReady()
      handler.applySettings(handler.isSecure)
      handler.states.publish(ConnectingState)
      val connection: SplitConnection = handler.connection
      connection.start(context)

      // If the handler has already been closed, the new session is closed instead of being registered
      while (true) {
        // compareAndExchange returns the value it found, so equality with current means the swap
        // happened. If another thread changed the state in between, the loop reads it again. For
        // example, if the handler closes after get, the exchange returns ClosedSession, and the
        // next pass closes the session.
        val current = handler.sessionState.get()
        if (current == ClosedSession) {
          context.session.close()
          break
        }
        if (handler.sessionState.compareAndExchange(current, ActiveSession(context)) == current) {
          break
        }
      }
      logger.info(handler.name + decryptString(104593860 + 32525, 104593860 + 20352, key))
    }
    catch (e: ConnectionDeniedException) {
      val state = e.state
      logger.info(handler.name + decryptString(104593860 + 32539, -104593860 - 2639, key) + state +
                  decryptString(104593860 + 32536, 104593860 + 24242, key) + e.message)
      // A denial that reports ACCEPTED is contradictory and becomes an IllegalStateException. That
      // exception escapes this method because the sibling catch clauses do not handle it, although
      // finally still runs.
      if (state == ConnectionState.ACCEPTED) {
        throw IllegalStateException(decryptString(104593860 + 32537, 104593860 + 27130, key))
      }
      try {
        // PASSWORD_REQUIRED is answered with an EmptyMessage; every other state gets a
        // PasswordMessage carrying the state and an empty byte array.
        val frame = if (state == ConnectionState.PASSWORD_REQUIRED) EmptyMessage() else PasswordMessage(state, ByteArray(0))
        handler.connection.send(frame)
      }
      catch (sendError: ClosedChannelException) {
        // A closed channel while replying is only logged, so the state publication below still
        // happens.
        logger.warn(handler.name + decryptString(104593860 + 32534, -104593860 - 22326, key) + sendError.message, sendError)
      }
      // Only DECLINED and GUEST_LIMIT_REACHED become a DeclinedEvent with the matching reason; any
      // other state, such as PASSWORD_REQUIRED, is passed to fail together with the exception.
      when (state) {
        ConnectionState.DECLINED -> handler.states.publish(DeclinedEvent(ConnectionDeclineReason.UserDeclined))
        ConnectionState.GUEST_LIMIT_REACHED -> handler.states.publish(DeclinedEvent(ConnectionDeclineReason.GuestLimitReached))
        else -> handler.fail(e)
      }
    }
    catch (e: CancellationException) {
      // Coroutine cancellation arrives here because kotlinx's CancellationException is an alias of
      // this class. The farewell frame is best effort.
      logger.info(handler.name + decryptString(104593860 + 32535, 104593860 + 32384, key) + e.message)
      try {
        handler.connection.send(EmptyMessage())
      }
      catch (_: ClosedChannelException) {
        // the channel may already be closed
      }
      // The exception is rethrown so that cancellation keeps propagating instead of the run
      // appearing to finish normally.
      throw e
    }
    catch (e: ClosedChannelException) {
      // This clause sits before the Throwable catch-all, so a closed channel closes the handler
      // instead of failing it.
      logger.warn(handler.name + decryptString(104593860 + 32532, 104593860 + 32886, key) + e.message, e)
      handler.close()
    }
    catch (e: Throwable) {
      // The catch-all also takes Errors and hands every one of them to fail.
      logger.warn(handler.name + decryptString(104593860 + 32533, -104593860 - 9115, key) + e.message, e)
      handler.fail(e)
    }
    finally {
      // This runs on every exit path, including the early return and both rethrows.
      logger.info(handler.name + decryptString(104593860 + 32538, -104593860 - 18399, key) + handler.connected.value)
    }
  }

  companion object {
    // --- generated string obfuscation runtime ---
    private val encryptedStrings: Array<String?>
    /**
     * This cache is filled lazily by decryptString and is indexed like encryptedStrings, with 17
     * slots.
     */
    private val decryptedStrings: Array<String?>
    private val SHIFT_TABLE: IntArray = intArrayOf(69, 187, 120, 203, 194, 186, 13, 46, 58, 17, 94, 136, 168, 173, 15, 74, 176, 209, 181, 139, 10, 137, 125, 240, 124, 218, 129, 91, 3, 38, 66, 166, 202, 111, 188, 59, 237, 43, 213, 12, 146, 235, 79, 227, 205, 77, 222, 24, 183, 133, 0, 254, 161, 87, 57, 70, 8, 247, 147, 35, 122, 93, 32, 228, 130, 16, 239, 255, 67, 78, 76, 90, 219, 246, 212, 197, 18, 244, 234, 159, 80, 60, 132, 11, 215, 174, 110, 61, 214, 131, 160, 14, 56, 42, 153, 86, 105, 26, 83, 211, 243, 109, 165, 220, 177, 101, 184, 36, 48, 241, 63, 143, 72, 84, 198, 250, 96, 75, 20, 82, 185, 30, 154, 97, 64, 25, 2, 113, 65, 225, 229, 127, 233, 138, 155, 33, 191, 22, 175, 223, 21, 100, 50, 34, 179, 89, 251, 206, 158, 192, 148, 108, 210, 81, 85, 126, 141, 40, 62, 248, 128, 47, 7, 252, 151, 49, 51, 149, 195, 242, 23, 112, 68, 117, 4, 224, 106, 45, 39, 71, 1, 107, 163, 88, 232, 92, 236, 253, 156, 152, 6, 28, 249, 44, 41, 144, 52, 29, 164, 104, 207, 204, 37, 145, 245, 208, 54, 134, 98, 193, 172, 178, 102, 123, 170, 73, 55, 231, 169, 118, 9, 200, 190, 167, 53, 5, 135, 140, 150, 19, 27, 103, 217, 99, 226, 189, 180, 114, 31, 162, 115, 230, 216, 142, 221, 199, 121, 196, 157, 119, 171, 201, 116, 238, 95, 182)

    /**
     * This runs once, when the companion is initialized. It walks the first blob, resets the
     * position, length, key and flag to walk the second, and stops at the end of the second.
     */
    init {
      // Each blob is a sequence of length-prefixed segments, each masked with the blob's key
      val mask = intArrayOf(90, 3, 27, 44, 85, 93, 71)
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var segmentLength = '\u001b'.code
      var position = -1
      var blobKey = 81
      var secondBlob = false
      while (true) {
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        var k = 0
        do {
          // The mask cycles every 7 characters and is combined with the key of the current blob.
          chars[k] = (chars[k].code xor (blobKey xor mask[k % 7])).toChar()
          k++
        }
        while (k < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        // The character after a segment gives the length of the next segment.
        if (position < blobLength) {
          segmentLength = blob[position].code
          continue
        }
        if (secondBlob) {
          break
        }
        blob = ""
        blobLength = blob.length
        segmentLength = '\''.code
        position = -1
        blobKey = 22
        secondBlob = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(17)
    }

    /**
     * The slot index is index xor key xor a constant, cut to 16 bits. The first call for a slot
     * decodes the text and caches it interned; later calls return the cached text. Two running
     * keys are derived from salt xor key minus a table entry chosen by the first character. Even
     * positions use k3 and odd positions use k4.
     */
    private fun decryptString(index: Int, salt: Int, key: Int): String {
      val off = (index xor key xor 44738) and 65535
      if (decryptedStrings[off] == null) {
        val cs = encryptedStrings[off]!!.toCharArray()
        var k1 = SHIFT_TABLE[(cs[0].code and 255)]
        var k2 = (salt xor key)
        var k3 = ((k2 and 255) - k1)
        // This wraps the difference into 0..255; for example, a low byte of 10 minus 30 gives -20,
        // which becomes 236.
        if (k3 < 0) k3 = k3 + 256
        var k4 = (((k2 and 65535) ushr 8) - k1)
        if (k4 < 0) k4 = k4 + 256
        var j = 0
        while (j < cs.size) {
          val c = cs[j]
          if ((j % 2) == 0) {
            cs[j] = (c.code xor k3).toChar()
            var t = cs[j]
            // Within 8 bits this rotates k3 right by 3 and then mixes in the decoded character.
            // For example, for k3 = 8, the expression (1 or 256) and 255 gives 1 before the xor
            // with t.
            k3 = ((((k3 ushr 3) or (k3 shl 5)) xor t.code) and 255)
          }
          else {
            cs[j] = (c.code xor k4).toChar()
            var t = cs[j]
            k4 = ((((k4 ushr 3) or (k4 shl 5)) xor t.code) and 255)
          }
          j++
        }
        decryptedStrings[off] = String(cs).intern()
      }
      return decryptedStrings[off]!!
    }
    // --- end generated string obfuscation runtime ---
  }
}
