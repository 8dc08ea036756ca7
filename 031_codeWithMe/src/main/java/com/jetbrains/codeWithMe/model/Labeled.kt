package com.jetbrains.codeWithMe.model

/**
 * A named entry with an optional label. Implementers give the label either as [label] or through
 * [getAliasOrNull]; each reads the other, so an implementer overrides one of the two.
 */
interface Labeled {
  val name: String
  val label: String? get() = getAliasOrNull()
  fun getAliasOrNull(): String? = label
}
