// Stand-in for the host platform's registry of tuning keys (the host platform is not served by any registry).
// The keys are read from the JVM system properties; a key that is not set reads as 0.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic
  fun intValue(key: String): Int = Integer.getInteger(key, 0)
}
