package com.jetbrains.codeWithMe.session

/**
 * A named entry with an optional value. Implementers name the pair either as [key]/[value] or as
 * [first]/[second]; each name reads the other, so an implementer overrides one of the two.
 */
interface KeyValue {
  val key: String get() = first
  val value: String? get() = second
  val first: String get() = key
  val second: String? get() = value
}
