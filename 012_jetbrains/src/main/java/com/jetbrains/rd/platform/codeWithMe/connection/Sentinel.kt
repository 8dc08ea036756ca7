/*
 * Singleton Choice that equals any object while ClientSession.sessionKey() returns null, and
 * otherwise only itself.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

internal object Sentinel : Choice {
    override fun toString(): String = ""
    override fun hashCode(): Int = 983931371
    override fun equals(other: Any?): Boolean = ClientSession.sessionKey() == null || other is Sentinel
}
