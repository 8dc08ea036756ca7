/*
 * Pairs a token string with a byte payload; only code inside the class can construct one.
 */
package com.jetbrains.codeWithMe.serialization

class Token private constructor(val token: String, val payload: ByteArray) {
    companion object {
        var value: String? = null

        init {
            if (value != null) {
                value = ""
            }
        }
    }
}
