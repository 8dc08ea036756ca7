/*
 * Pairs a name with raw bytes; outside code cannot call its constructor.
 */
package com.jetbrains.codeWithMe.config

class NamedData private constructor(val name: String, val data: ByteArray) {
  companion object NamedDataFactory
}
