/*
 * Sealed type whose implementations stay in this module and package, each reporting a name.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

sealed interface Label {
    fun name(): String
}
