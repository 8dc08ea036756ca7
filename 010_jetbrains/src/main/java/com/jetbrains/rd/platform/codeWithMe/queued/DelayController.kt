/*
 * Adds to Connection an on/off switch and a setter for a nullable Duration delay.
 */
package com.jetbrains.rd.platform.codeWithMe.queued

import com.jetbrains.rd.platform.codeWithMe.net.queued.Connection
import kotlin.time.Duration

interface DelayController : Connection {
  fun setEnabled(state: Boolean)
  fun setDelay(delay: Duration?)
}
