/*
 * Contract for types that can report a name as a String.
 */
package com.jetbrains.codeWithMe.settings

interface Named {
  fun getName(): String
}
