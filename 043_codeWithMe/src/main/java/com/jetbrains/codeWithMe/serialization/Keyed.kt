package com.jetbrains.codeWithMe.serialization

/** A named entry with an optional value. */
interface Keyed {
  val name: String
  val value: String?
}
