/*
 * Maps each ConnectionFlags ordinal to a code: USER_DECLINED to 1, GUEST_LIMIT_REACHED to 2, every
 * other flag to 0.
 */
package com.intellij.platform.split.connection.dispatch

import com.intellij.platform.split.connection.property.ConnectionFlags

object ConnectionStatusOrdinals {
  @JvmField
  val ordinalMap: IntArray = IntArray(ConnectionFlags.values().size).apply {
    this[ConnectionFlags.USER_DECLINED.ordinal] = 1
    this[ConnectionFlags.GUEST_LIMIT_REACHED.ordinal] = 2
  }
}
