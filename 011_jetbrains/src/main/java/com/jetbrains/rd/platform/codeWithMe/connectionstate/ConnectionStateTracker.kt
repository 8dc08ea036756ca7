/*
 * Runs a connection's lifecycle as a coroutine-driven state machine. Callers request states
 * through emitState, which only queues them on an event flow. One collector checks each request
 * against the latest state with isTransitionAllowed and, if accepted, emits it into the state
 * flow. A second collector passes every state that reaches the state flow to the subclass's
 * handleState inside a non-cancellable context. Both collectors live in the supplied scope, and
 * the state flow's replay of one lets awaitState and late subscribers read the latest state.
 */
package com.jetbrains.rd.platform.codeWithMe.connectionstate

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses provide tag, handleState and stop. Construction starts both collectors at once in
 * scope, so requests are processed only while that scope is active.
 */
abstract class ConnectionStateTracker(protected val scope: CoroutineScope) {
  companion object {
    // Message texts are stored encoded and unpacked here once; decodeString() finishes them on first use.
    private val encodedStrings: Array<String?> = run {
      // Nine slots are filled in two passes, first with key 9 and then with key 16. Each chunk's
      // length is read from the character just before it, and every character is XORed with the
      // key XORed with a mask that cycles through seven values.
      val strings = arrayOfNulls<String>(9)
      var count = 0
      var packed = ""
      var chunkLength = '\u000e'.code
      var key = 9
      var position = -1
      while (true) {
        if (packed.isEmpty()) break // string table not shipped: entries stay empty
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          val mask = when (index % 7) {
            0 -> 124
            1 -> 53
            2 -> 86
            3 -> 113
            4 -> 123
            5 -> 27
            else -> 94
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < packed.length) {
          chunkLength = packed[position].code
          continue
        }
        if (key == 16) break
        packed = ""
        chunkLength = '"'.code
        key = 16
        position = -1
      }
      strings
    }

    /**
     * Lazily filled cache, one slot per index of encodedStrings, so each entry is decoded at most
     * once and then reused.
     */
    private val decodedStrings = arrayOfNulls<String>(9)

    private val logger: Logger = Logger.getInstance(ConnectionStateTracker.Companion::class.java)
    /**
     * A replay of one keeps the latest value, so new collectors and first() get the current state
     * at once.
     */
    private const val replayCount = 1
    /**
     * Ten extra buffer slots let emit and tryEmit return without suspending until the buffer
     * fills.
     */
    private const val bufferCapacity = 10
    private val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected

    /**
     * Picks a slot from the low 16 bits of idKey, seed and a fixed constant XORed together. An
     * empty or missing slot yields an empty string. Otherwise the text is decoded in place and
     * cached.
     */
    private fun decodeString(idKey: Int, maskKey: Int, seed: Int): String {
      val index = (idKey xor seed xor 0xffff99ab.toInt()) and 0xffff
      if (encodedStrings.getOrNull(index) == null) return "" // string table not shipped: empty strings
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // substitution table selected by the first encoded character
        val table = intArrayOf(
          229, 94, 45, 43, 4, 55, 72, 1, 64, 38,
          239, 231, 115, 42, 202, 127, 211, 253, 170, 116,
          178, 118, 148, 176, 179, 50, 33, 143, 122, 48,
          196, 100, 199, 212, 254, 144, 243, 210, 59, 53,
          112, 216, 252, 186, 87, 185, 238, 65, 171, 39,
          101, 75, 9, 103, 0, 68, 129, 66, 104, 90,
          40, 207, 149, 46, 154, 164, 11, 26, 248, 34,
          130, 165, 251, 84, 241, 30, 205, 96, 232, 219,
          73, 31, 54, 10, 79, 67, 191, 155, 21, 160,
          17, 106, 123, 136, 77, 222, 105, 195, 29, 60,
          214, 208, 108, 247, 162, 215, 76, 230, 83, 246,
          134, 15, 223, 12, 97, 41, 234, 89, 180, 157,
          121, 213, 3, 16, 233, 189, 5, 142, 128, 187,
          80, 126, 225, 240, 236, 18, 35, 117, 183, 201,
          137, 192, 85, 203, 146, 95, 184, 227, 163, 161,
          8, 228, 217, 168, 111, 197, 92, 166, 235, 56,
          145, 110, 138, 140, 125, 204, 27, 194, 156, 47,
          28, 25, 132, 2, 190, 147, 52, 82, 91, 81,
          99, 124, 114, 220, 32, 57, 159, 61, 51, 7,
          150, 193, 78, 151, 58, 19, 24, 200, 188, 226,
          174, 182, 244, 175, 14, 153, 250, 131, 71, 36,
          120, 70, 221, 224, 172, 13, 152, 44, 237, 209,
          177, 6, 113, 22, 167, 242, 37, 249, 119, 23,
          181, 169, 173, 141, 63, 20, 107, 109, 93, 49,
          69, 255, 245, 218, 102, 133, 98, 135, 206, 86,
          158, 139, 62, 88, 198, 74
        )
        val shift = table[chars[0].code and 0xff]
        val mixed = maskKey xor seed
        // Wraps the difference into 0..255; for example, a low byte of 10 with a shift of 30 gives
        // -20, which becomes 236.
        var evenMask = (mixed and 0xff) - shift
        if (evenMask < 0) evenMask += 256
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) oddMask += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            // Rotates the mask right by three bits within a byte and mixes in the character just
            // decoded, so each even position depends on the ones before it.
            evenMask = ((evenMask ushr 3 or (evenMask shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = ((oddMask ushr 3 or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  abstract val tag: String

  /**
   * Protected so subclasses can emit directly, and such emits skip isTransitionAllowed entirely.
   */
  protected val mutableState = MutableSharedFlow<ConnectionStateKind>(replay = replayCount, extraBufferCapacity = bufferCapacity)

  /**
   * Holds requested states before they are checked; only the second collector reads it.
   */
  private val mutableEvents = MutableSharedFlow<ConnectionStateKind>(replay = replayCount, extraBufferCapacity = bufferCapacity)


  init {
    // With no subscribers yet, tryEmit still stores the value in the replay cache, so the first
    // collector and awaitState start from NotConnected.
    mutableState.tryEmit(initialState)
    scope.launch {
      mutableState.collect { currentState ->
        withContext(NonCancellable) {
          if (!isActive) return@withContext

          if (logger.isDebugEnabled) logger.debug("$tag: state changed to $currentState")

          handleState(currentState)
        }
      }
    }
    scope.launch {
      mutableEvents.collect { newValue ->
        val currentValue = mutableState.first()
        if (isTransitionAllowed(currentValue, newValue)) {
          // Here isActive refers to the launched coroutine, so accepted requests are dropped once
          // scope is cancelled.
          if (!isActive) return@collect

          if (logger.isDebugEnabled) logger.debug("$tag: transit $currentValue -> $newValue")

          // Emitting here is what triggers handleState through the first collector.
          mutableState.emit(newValue)

          // disconnects are terminal events; we don't get out of this state.
          if (newValue is ConnectionStateKind.Terminated) {
            if (logger.isDebugEnabled) logger.debug("$tag: nothing to do, state is $newValue")
          }
        }
      }
    }
  }

  /**
   * Read-only view, so outside code cannot emit past the transition check.
   */
  val stateFlow: SharedFlow<ConnectionStateKind>
    get() = mutableState.asSharedFlow()

  /**
   * Returns once the request is buffered, before it is checked or applied, so an awaitState call
   * right after may still return the earlier state.
   */
  suspend fun emitState(state: ConnectionStateKind) {
    if (logger.isDebugEnabled) logger.debug("$tag${decodeString(226095750 - 12363, -226095750 - 1494, 116560891370385L.toInt())}$state")
    mutableEvents.emit(state)
  }

  /**
   * Returns the current replayed state at once; it does not wait for a change.
   */
  suspend fun awaitState(): ConnectionStateKind = mutableState.first()

  abstract suspend fun handleState(state: ConnectionStateKind)

  abstract suspend fun stop(exitCode: Int, message: String?)

  /**
   * A true result applies the new state, and false drops a repeat of the current state. Requesting
   * NotConnected from any state except Terminated throws, as does leaving Terminated. Because the
   * check runs inside the event collector, a throw ends that coroutine, and later requests are no
   * longer processed. Moves routed to logInvalidTransition, such as Connected to Connecting, log
   * an error but are still applied.
   */
  private fun isTransitionAllowed(currentValue: ConnectionStateKind, newValue: ConnectionStateKind): Boolean {
    if (logger.isDebugEnabled) logger.debug("$tag${decodeString(-1032831600 - 23321, -1032831600 - 21493, 25757951753182L.toInt())}$currentValue${decodeString(-1032831600 - 23322, 1032831600 + 27442, 25757951753182L.toInt())}$newValue")

    return when (currentValue) {
      is ConnectionStateKind.NotConnected -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        else -> logInvalidTransition(currentValue, newValue)
      }

      is ConnectionStateKind.Connecting -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> false
        else -> true
      }

      is ConnectionStateKind.Connected -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Connected -> false
        else -> true
      }

      is ConnectionStateKind.Faulted -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Faulted -> false
        is ConnectionStateKind.Terminated -> true
        else -> logInvalidTransition(currentValue, newValue)
      }

      is ConnectionStateKind.Closed -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Closed -> false
        is ConnectionStateKind.Terminated -> true
        else -> logInvalidTransition(currentValue, newValue)
      }

      is ConnectionStateKind.Declined -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Declined -> false
        is ConnectionStateKind.Terminated -> true
        else -> logInvalidTransition(currentValue, newValue)
      }

      is ConnectionStateKind.Terminated -> when (newValue) {
        is ConnectionStateKind.Terminated -> false
        else -> failTerminated(currentValue, newValue)
      }
    }
  }

  /**
   * error() throws IllegalStateException, so the Nothing return type lets it stand in a Boolean
   * branch.
   */
  private fun failNotConnected(currentState: ConnectionStateKind, newState: ConnectionStateKind.NotConnected): Nothing =
    error("${decodeString(1038991890 + 2620, -1038991890 - -7431, 77076444108257L.toInt())}$currentState${decodeString(1038991890 + 2621, -1038991890 - 3330, 77076444108257L.toInt())}$newState")

  private fun failTerminated(currentState: ConnectionStateKind.Terminated, newState: ConnectionStateKind): Nothing =
    error("${decodeString(-1327870170 - 14309, 1327870170 - 8056, 74952802143981L.toInt())}$currentState${decodeString(-1327870170 - 14307, 1327870170 + 15110, 74952802143981L.toInt())}$newState")

  /**
   * Returns true, so the logged transition still goes ahead.
   */
  private fun logInvalidTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
    logger.error("${decodeString(2044692000 + 41718, 2044692000 + 35023, 76186380120251L.toInt())}$currentState${decodeString(2044692000 + 41717, -2044692000 - 42026, 76186380120251L.toInt())}$newState")
    return true
  }
}
