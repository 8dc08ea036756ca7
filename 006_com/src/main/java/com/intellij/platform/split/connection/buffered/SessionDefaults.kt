/*
 * Declares an empty class whose private constructor blocks outside instantiation.
 */
package com.intellij.platform.split.connection.buffered

internal class SessionDefaults private constructor()
