package com.jetbrains.codeWithMe.certificates

/**
 * A named entry that carries a tag of type [T].
 */
interface Labeled<T> {
  val name: String
  val tag: T
}
