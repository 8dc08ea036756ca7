// Stand-in for the host platform's application-mode holder (the host platform is not served by any registry).
// The host reads its mode from its launch; here the mode comes from the system property "idea.remote.dev.host".
package com.intellij.idea

object AppMode {
    @JvmStatic
    fun isRemoteDevHost(): Boolean = java.lang.Boolean.getBoolean("idea.remote.dev.host")
}
