/*
 * Declares an empty internal singleton that holds no members or state.
 */
package com.intellij.platform.split.connection.session

internal object ProtocolDefaults
