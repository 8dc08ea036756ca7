/*
 * A singleton Choice value with an empty string form and a fixed hash code, equal only to itself.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

internal object UnsetMarker : Choice<Nothing?, Nothing?> {
  override fun toString() = ""

  override fun hashCode() = -1865643310

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is UnsetMarker) return false
    return true
  }
}
