/*
 * Holds one shared logger whose category is the SecondaryComponent class, created when the object
 * is first used.
 */
package com.jetbrains.rd.platform.codeWithMe.transport

import com.intellij.openapi.diagnostic.Logger

object SecondaryLogHolder {
  val logger: Logger = Logger.getInstance(SecondaryComponent::class.java)
}
