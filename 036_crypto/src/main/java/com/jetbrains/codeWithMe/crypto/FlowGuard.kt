package com.jetbrains.codeWithMe.crypto

/**
 * State the generated decoders of this package consult: while it is set, a decoder reads its
 * elements by index as they come; when it is cleared, it reads them in fixed order only.
 */
object FlowGuard {
  private var state: IntArray? = IntArray(0)

  fun flags(): IntArray? = state
}
