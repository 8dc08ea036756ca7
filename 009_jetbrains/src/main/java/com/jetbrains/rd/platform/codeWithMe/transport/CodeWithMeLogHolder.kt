/*
 * Holds one shared logger whose category is the CodeWithMeComponent class, created when the object
 * is first used.
 */
package com.jetbrains.rd.platform.codeWithMe.transport

import com.intellij.openapi.diagnostic.Logger

object CodeWithMeLogHolder {
  val logger: Logger = Logger.getInstance(CodeWithMeComponent::class.java)
}
