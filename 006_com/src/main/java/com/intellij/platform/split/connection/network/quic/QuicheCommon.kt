/*
 * Converts between Kotlin values and the sizes, flags and error results of the native quiche
 * calls, and turns negative results into readable names or IOExceptions.
 */
package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import java.io.IOException

/** Conversions for the native quiche calls and their error results (negative `quiche_error` codes). */
object QuicheCommon {
  private const val QUICHE_ERR_DONE = -1L

  private val errorNames = listOf("DONE", "BUFFER_TOO_SHORT", "UNKNOWN_VERSION", "INVALID_FRAME", "INVALID_PACKET", "INVALID_STATE",
                                  "INVALID_STREAM_STATE", "INVALID_TRANSPORT_PARAM", "CRYPTO_FAIL", "TLS_FAIL", "FLOW_CONTROL",
                                  "STREAM_LIMIT", "FINAL_SIZE", "CONGESTION_CONTROL", "STREAM_STOPPED", "STREAM_RESET", "ID_LIMIT",
                                  "OUT_OF_IDENTIFIERS", "KEY_UPDATE")

  fun toNativeSize(value: Int): NativeSize = NativeSize(value.toLong())

  /**
   * Any nonzero byte counts as true.
   */
  fun toBoolean(value: Byte): Boolean = value.toInt() != 0

  fun toByte(value: Boolean): Byte = if (value) 1 else 0

  fun isQuicheErrDone(result: Long): Boolean = result == QUICHE_ERR_DONE

  /**
   * Maps -1 to index 0 (DONE), -2 to index 1, and so on; e.g. -3 gives (3 - 1) = 2, which is
   * UNKNOWN_VERSION. A result of 0, a positive result or a code past the list falls back to
   * "ERROR" plus the number.
   */
  fun getQuicheErrorName(result: Number): String = errorNames.getOrNull((-result.toLong() - 1).toInt()) ?: "ERROR $result"

  /** Throws when [result] of [operation] is a quiche error. */
  fun assertQuicheError(operation: String, result: Long) {
    if (result < 0) throw IOException("$operation failed: ${getQuicheErrorName(result)}")
  }
}
