// Stand-in for the reactive framework's logger (the host framework is not served by any registry).
// Writes through java.util.logging.
package com.jetbrains.rd.util

import java.util.logging.Level

enum class LogLevel(val julLevel: Level) { Trace(Level.FINER), Debug(Level.FINE), Info(Level.INFO), Warn(Level.WARNING), Error(Level.SEVERE), Fatal(Level.SEVERE) }

interface Logger {
    fun log(level: LogLevel, message: Any?, throwable: Throwable?)
    fun isEnabled(level: LogLevel): Boolean
}

class JulLogger(category: String) : Logger {
    private val delegate = java.util.logging.Logger.getLogger(category)
    override fun log(level: LogLevel, message: Any?, throwable: Throwable?) = delegate.log(level.julLevel, message?.toString(), throwable)
    override fun isEnabled(level: LogLevel) = delegate.isLoggable(level.julLevel)
}

/**
 * This stub always gives a java.util.logging logger, unlike rd, which takes one from its
 * configured factory.
 */
fun getLogger(category: String): Logger = JulLogger(category)

fun Logger.error(message: Any?, throwable: Throwable? = null) = log(LogLevel.Error, message, throwable)
