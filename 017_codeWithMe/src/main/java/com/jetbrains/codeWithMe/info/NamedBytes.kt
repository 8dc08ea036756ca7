/*
 * Pairs a name with raw bytes; only code inside the class or its companion can construct it.
 */
package com.jetbrains.codeWithMe.info

class NamedBytes private constructor(val name: String, val data: ByteArray) {

    companion object
}
