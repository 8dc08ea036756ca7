/*
 * Keeps a connection state machine on two shared flows: requested states pass through emitState
 * into an event flow, and a coroutine in the given scope checks each one against the latest
 * accepted state before publishing it on the state flow. A second coroutine feeds every published
 * state to the subclass's handleState, and turns an exception thrown there into a Terminated
 * request that goes through the same check. The companion object holds a masked string table whose
 * entries are unpacked once and unmasked lazily when log and error messages are built.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Subclasses supply tag, handleState and terminate; both collectors start in the init block, so
 * they live as long as the scope passed in.
 */
abstract class ConnectionStateTracker(
  protected val scope: CoroutineScope
) {

  /**
   * Accepted states only. With replay 1 the latest one is always available to new collectors and
   * to awaitState, and the extra buffer of 10 lets emits proceed without suspending while
   * handleState is still busy.
   */
  protected val stateFlow = MutableSharedFlow<ConnectionStateKind>(
    replay = REPLAY,
    extraBufferCapacity = BUFFER_CAPACITY
  )

  /**
   * Requested states; each one is validated before it reaches [stateFlow].
   */
  private val eventFlow = MutableSharedFlow<ConnectionStateKind>(
    replay = REPLAY,
    extraBufferCapacity = BUFFER_CAPACITY
  )

  /**
   * Prefix for every log line of this tracker.
   */
  abstract val tag: String

  init {
    // tryEmit is enough here because the buffer is empty, so NotConnected becomes the replayed
    // value before either collector starts.
    stateFlow.tryEmit(initialState)
    scope.launch {
      // Requests are taken one at a time, so each check sees the state accepted by the previous
      // request.
      eventFlow.collect { newState ->
        val currentState = awaitState()

        // A false result drops the request without any log at error level, as for repeats such as
        // Connected to Connected.
        if (isValidTransition(currentState, newState)) {
          stateFlow.emit(newState)
        }
      }
    }
    // Each accepted state reaches handleState in the order it was published.
    scope.launch {
      stateFlow.collect {
        try {
          handleState(it)
        }
        catch (e: Throwable) {
          log.error("$tag Unhandled exception", e)
          // Code -1 marks a failure inside handleState. If the tracker is already Terminated, this
          // request is dropped by the Terminated to Terminated rule, so a failing handler cannot
          // loop.
          emitState(ConnectionStateKind.Terminated(-1, e.message ?: e.stackTraceToString()))
        }
      }
    }
  }

  companion object {

    /**
     * Seven mask values, cycled by character position when segments are unpacked.
     */
    private val STRING_MASK = intArrayOf(124, 43, 72, 125, 57, 110, 89)

    /**
     * Lookup indexed by the low byte of an entry's first character; the value found is subtracted
     * from both key bytes in decodeString.
     */
    private val STRING_OFFSETS = intArrayOf(
      95, 129, 84, 112, 36, 10, 148, 157, 147, 25,
      61, 135, 249, 240, 57, 82, 97, 162, 213, 195,
      58, 53, 102, 224, 200, 11, 133, 244, 18, 239,
      152, 90, 111, 68, 218, 221, 22, 177, 20, 229,
      178, 146, 227, 132, 145, 238, 64, 104, 160, 168,
      141, 92, 250, 109, 107, 171, 236, 9, 108, 71,
      202, 21, 190, 232, 125, 114, 199, 55, 70, 76,
      42, 233, 127, 113, 149, 254, 179, 204, 67, 165,
      46, 155, 44, 7, 234, 99, 122, 4, 216, 143,
      158, 140, 166, 51, 45, 196, 253, 180, 215, 81,
      23, 103, 41, 151, 17, 115, 150, 121, 203, 75,
      101, 62, 176, 243, 154, 32, 172, 31, 5, 226,
      167, 206, 110, 186, 169, 231, 60, 94, 28, 30,
      207, 56, 211, 0, 153, 24, 208, 130, 246, 252,
      86, 131, 59, 194, 106, 14, 15, 79, 245, 96,
      138, 220, 13, 230, 217, 251, 65, 242, 197, 117,
      72, 26, 19, 63, 3, 144, 128, 126, 47, 39,
      119, 139, 255, 88, 183, 193, 225, 188, 29, 85,
      12, 156, 235, 49, 192, 214, 191, 34, 16, 1,
      35, 210, 161, 78, 37, 54, 43, 40, 228, 248,
      66, 182, 87, 175, 6, 164, 212, 116, 137, 74,
      174, 205, 198, 69, 120, 163, 8, 105, 241, 209,
      173, 33, 124, 187, 89, 38, 184, 170, 237, 123,
      222, 100, 48, 189, 2, 83, 118, 185, 247, 98,
      93, 27, 52, 91, 181, 50, 136, 80, 134, 159,
      201, 73, 223, 77, 219, 142
    )

    // Packed string table; each entry is decoded on first use by decodeString.
    private val encodedStrings: Array<String?> = unpackStrings()

    /**
     * Cache of unmasked entries, filled on the first request for each index.
     */
    private val decodedStrings = arrayOfNulls<String>(9)

    private val log = thisLogger()

    private const val REPLAY = 1

    private const val BUFFER_CAPACITY = 10

    private val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected

    /**
     * Fills a nine-entry table from two data sets; the second call starts at the count returned by
     * the first, so its entries follow the first set's.
     */
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(9)
      val count = unpackSegments(result, 0, "", 14, 100)
      unpackSegments(result, count, "", 34, 17)
      return result
    }

    // Splits length-prefixed segments out of the data and unmasks each of them.
    private fun unpackSegments(target: Array<String?>, start: Int, data: String, firstLength: Int, seed: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      if (data.isEmpty()) return count // string table not shipped: entries stay empty
      while (true) {
        // The first segment's length comes from the caller; each later length is the character
        // code stored just before that segment.
        val chars = data.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // The key for each character is the seed xor the mask entry for its position modulo 7.
          chars[j] = (chars[j].code xor (seed xor STRING_MASK[j % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        if (position >= data.length) return count
        length = data[position].code
        position++
      }
    }

    private fun decodeString(indexPart: Int, keyPart: Int, salt: Int): String {
      // The index is recovered from the call's arguments; only the low 16 bits are kept.
      val index = (indexPart xor salt xor 0x3f07) and 0xffff
      if (encodedStrings.getOrNull(index) == null) return "" // string table not shipped: empty strings
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The offset depends on the stored first character, so entries sharing key arguments still
      // unmask differently.
      val offset = STRING_OFFSETS[chars[0].code and 0xff]
      val key = keyPart xor salt
      // The low key byte serves even positions and the next byte odd ones; subtracting the offset
      // can go negative, for example 5 minus 9 gives -4, which the wrap turns into 252.
      var evenKey = (key and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((key and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by three bits within a byte and mixed with the character just
          // recovered, so each character's key depends on all earlier ones in its half.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Stored in the cache so later calls with the same index skip the loop.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  /**
   * Read-only view for observers; a new subscriber first receives the replayed current state.
   */
  val sharedStateFlow: SharedFlow<ConnectionStateKind>
    get() = stateFlow.asSharedFlow()

  suspend fun emitState(state: ConnectionStateKind) {
    log.debug { "$tag${decodeString(-281653215, 281655768, -281645273)}$state" }
    // May suspend only when the buffer is full; whether the state is accepted is decided later by
    // the event collector.
    eventFlow.emit(state)
  }

  abstract suspend fun handleState(state: ConnectionStateKind)

  abstract suspend fun terminate(exitCode: Int, message: String?)

  /**
   * Returns the replayed latest accepted state, which exists from construction on.
   */
  suspend fun awaitState(): ConnectionStateKind = stateFlow.first()

  /**
   * Rules kept: Connecting is accepted from every state except Terminated; repeating the current
   * state returns false, except NotConnected, which throws; requesting NotConnected from any state
   * throws; Terminated accepts nothing further.
   */
  private fun isValidTransition(
    currentValue: ConnectionStateKind,
    newValue: ConnectionStateKind
  ): Boolean {
    log.debug {
      "$tag${decodeString(-615067837, -615082653, -615059386)}$currentValue" +
      "${decodeString(-615067838, -615068648, -615059386)}$newValue"
    }

    when (currentValue) {
      is ConnectionStateKind.NotConnected -> when (newValue) {
        is ConnectionStateKind.NotConnected ->
          failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> return true
        is ConnectionStateKind.Connected,
        is ConnectionStateKind.Faulted,
        is ConnectionStateKind.Closed,
        is ConnectionStateKind.Declined,
        is ConnectionStateKind.Terminated ->
          return reportInvalidTransition(currentValue, newValue)
      }

      is ConnectionStateKind.Connecting -> when (newValue) {
        is ConnectionStateKind.NotConnected ->
          failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connected,
        is ConnectionStateKind.Faulted,
        is ConnectionStateKind.Closed,
        is ConnectionStateKind.Declined,
        is ConnectionStateKind.Terminated ->
          return true
        is ConnectionStateKind.Connecting -> return false
      }

      is ConnectionStateKind.Connected -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> return reportInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Connected -> return false
        is ConnectionStateKind.Faulted,
        is ConnectionStateKind.Closed,
        is ConnectionStateKind.Declined,
        is ConnectionStateKind.Terminated -> return true
      }

      is ConnectionStateKind.Faulted -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> return true
        is ConnectionStateKind.Faulted -> return false
        is ConnectionStateKind.Connected -> return reportInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Closed -> return reportInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> return reportInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Terminated -> return true
      }

      is ConnectionStateKind.Closed -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> return true
        is ConnectionStateKind.Closed -> return false
        is ConnectionStateKind.Connected -> return reportInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> return reportInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> return reportInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Terminated -> return true
      }

      is ConnectionStateKind.Declined -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> return true
        is ConnectionStateKind.Connected -> return reportInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Closed -> return reportInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> return false
        is ConnectionStateKind.Faulted -> return reportInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Terminated -> return true
      }

      is ConnectionStateKind.Terminated -> when (newValue) {
        is ConnectionStateKind.Terminated -> return false
        is ConnectionStateKind.NotConnected,
        is ConnectionStateKind.Connecting,
        is ConnectionStateKind.Connected,
        is ConnectionStateKind.Closed,
        is ConnectionStateKind.Declined,
        is ConnectionStateKind.Faulted ->
          failTerminated(currentValue, newValue)
      }
    }
  }

  /**
   * Always throws IllegalStateException through error(), so the request is neither accepted nor
   * dropped quietly.
   */
  private fun failNotConnected(
    currentState: ConnectionStateKind,
    newState: ConnectionStateKind.NotConnected
  ): Nothing {
    error("${decodeString(107107837, -107114639, 107113214)}$currentState${decodeString(107107836, 107104922, 107113214)}$newState")
  }

  /**
   * Used for transitions the table treats as unexpected but tolerated, such as NotConnected to
   * Connected.
   */
  private fun reportInvalidTransition(
    currentState: ConnectionStateKind,
    newState: ConnectionStateKind
  ): Boolean {
    log.error("${decodeString(1049826329, 1049852143, 1049832216)}$currentState${decodeString(1049826330, 1049824124, 1049832216)}$newState")
    // Returning true means the transition is still applied after the error is logged.
    return true
  }

  /**
   * Reached for any request other than Terminated after termination, and always throws
   * IllegalStateException.
   */
  private fun failTerminated(
    currentState: ConnectionStateKind.Terminated,
    newState: ConnectionStateKind
  ): Nothing {
    error("${decodeString(-1027125944, 1027127804, -1027116472)}$currentState${decodeString(-1027125942, -1027124692, -1027116472)}$newState")
  }
}
