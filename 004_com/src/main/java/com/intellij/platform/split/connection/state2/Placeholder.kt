/*
 * Defines a single data object implementing Token whose string form is its private text value.
 */
package com.intellij.platform.split.connection.state2

data object Placeholder:Token {
  override fun toString(): String {
    return text
  }

  private val text: String = ""
}
