// Stand-in for the host platform's logger (the host platform is not served by any registry).
// Writes through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

open class Logger(private val delegate: java.util.logging.Logger) {
    val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)
    val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINER)
    @JvmName("debugEnabled") fun isDebugEnabled(): Boolean = isDebugEnabled
    @JvmName("traceEnabled") fun isTraceEnabled(): Boolean = isTraceEnabled

    fun trace(message: String?) = delegate.log(Level.FINER, message)
    fun trace(t: Throwable?) = delegate.log(Level.FINER, "", t)
    fun debug(message: String?) = delegate.log(Level.FINE, message)
    fun debug(message: String?, t: Throwable?) = delegate.log(Level.FINE, message, t)
    fun debug(t: Throwable?) = delegate.log(Level.FINE, "", t)
    fun info(message: String?) = delegate.log(Level.INFO, message)
    fun info(message: String?, t: Throwable?) = delegate.log(Level.INFO, message, t)
    fun info(t: Throwable?) = delegate.log(Level.INFO, "", t)
    fun warn(message: String?) = delegate.log(Level.WARNING, message)
    fun warn(message: String?, t: Throwable?) = delegate.log(Level.WARNING, message, t)
    fun warn(t: Throwable?) = delegate.log(Level.WARNING, "", t)
    fun error(message: String?) = delegate.log(Level.SEVERE, message)
    fun error(message: String?, t: Throwable?) = delegate.log(Level.SEVERE, message, t)
    fun error(t: Throwable?) = delegate.log(Level.SEVERE, "", t)
    fun error(message: String?, vararg details: String) = delegate.log(Level.SEVERE, (listOf(message) + details).joinToString("\n"))

    companion object {
        @JvmStatic
        fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))

        @JvmStatic
        fun getInstance(cl: Class<*>): Logger = getInstance("#" + cl.name)
    }
}

inline fun Logger.debug(message: () -> String) {
    if (isDebugEnabled) debug(message())
}

inline fun Logger.debug(t: Throwable?, message: () -> String) {
    if (isDebugEnabled) debug(message(), t)
}

inline fun Logger.trace(message: () -> String) {
    if (isTraceEnabled) trace(message())
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

/**
 * Every failure, cancellation included, is logged as an error and gives null here, whereas the
 * host platform's version rethrows cancellation exceptions instead of logging them.
 */
inline fun <T> Result<T>.getOrLogException(logger: Logger): T? =
    onFailure { logger.error(it) }.getOrNull()
