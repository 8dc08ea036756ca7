package com.jetbrains.codeWithMe.settings

/**
 * A pair of a key and an optional value, read as [first] and [second].
 */
interface KeyValueHolder<K, V> {
  val first: K
  val second: V
}
