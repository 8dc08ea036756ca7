// Stand-in for the reactive framework's optional value (the host framework is not served by any registry).
package com.jetbrains.rd.util

sealed class Maybe<out T> {
    object None : Maybe<Nothing>()
    data class Just<out T>(val value: T) : Maybe<T>()

    val asNullable: T? get() = (this as? Just<T>)?.value
}
