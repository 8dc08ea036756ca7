package com.jetbrains.codeWithMe.serialization

/**
 * An enum constant that is written as a key string of its own rather than its name;
 * [KeyedEnumSerializer] writes [serialKey] and maps keys read back to their constants.
 */
interface KeyedEnum {
    fun serialKey(): String
}
