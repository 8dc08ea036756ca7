/*
 * Wraps a message as a no-argument callback that logs it at debug level only under two conditions.
 */
package com.jetbrains.rd.platform.codeWithMe.lifecycle

private const val SUFFIX = ""

internal class DebugLogAction(
    private val message: String
) : Function0<Unit> {
    override fun invoke() {
        val flags = FeatureFlags.flags()
        val logger = LogFactory.logger()
        // Skips logging when flags() returns null or debug output is disabled.
        if (flags != null && logger.isDebugEnabled) {
            logger.debug(message + SUFFIX, null)
        }
    }
}
