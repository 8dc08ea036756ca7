package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

/** The texts of the split-mode screens, read from the messages.PlatformSplitBundle resource; a missing key reads as itself. */
object PlatformSplitBundle {
  private val bundle: ResourceBundle? =
    try { ResourceBundle.getBundle("messages.PlatformSplitBundle") } catch (_: MissingResourceException) { null }

  fun message(key: String, vararg params: Any): String {
    val pattern = bundle?.takeIf { it.containsKey(key) }?.getString(key) ?: return key
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
