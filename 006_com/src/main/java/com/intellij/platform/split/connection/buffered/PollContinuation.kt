/*
 * Holds the saved locals and resume state of Diagnostics.poll, so poll can pick up again after a
 * suspension; invokeSuspend stores the incoming result and calls poll again with this same object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.intellij.platform.split.connection.buffered

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation de [Diagnostics.poll] : conserve ses variables locales entre deux reprises.
 */
internal class PollContinuation(private val diagnostics: Diagnostics, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
  @JvmField
  var timeoutMillis: Long = 0

  @JvmField
  var connection: Any? = null

  @JvmField
  var request: Any? = null

  @JvmField
  var session: Any? = null

  @JvmField
  var retryCount: Any? = null

  @JvmField
  var attempt: Int = 0

  @JvmField
  var phase: Int = 0

  @JvmField
  var result: Result<Any?>? = null

  @JvmField
  var resumeMarker: Int = 0


  override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    // Sets the sign bit and keeps the lower bits, so the marker records that a resume has
    // happened.
    this.resumeMarker = this.resumeMarker or Int.MIN_VALUE
    return diagnostics.poll(0L, this)
  }
}
