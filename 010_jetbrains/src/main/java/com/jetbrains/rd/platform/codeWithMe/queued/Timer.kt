/*
 * Declares a timer contract whose only member is a mutable Long delay.
 */
package com.jetbrains.rd.platform.codeWithMe.queued

interface Timer {
  var delay: Long
}
