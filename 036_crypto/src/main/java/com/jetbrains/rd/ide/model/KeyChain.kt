package com.jetbrains.rd.ide.model

/**
 * Key source of the classes that keep their strings in enciphered tables: [create] fixes a chain
 * for an (id, salt) pair, and [derive] mixes a per-class constant into it, giving the long from
 * which a class builds its table keys.
 */
class KeyChain private constructor(private val base: Long) {

  fun derive(mix: Long): Long = base xor mix

  companion object {
    @JvmStatic
    fun create(id: Long, salt: Long, context: Any?): KeyChain = KeyChain(id xor salt)
  }
}
