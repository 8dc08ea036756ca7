package com.intellij.platform.split.connection.controlCenterTab

/** The pings the connection-settings tab shows: over the direct connection and through the UI thread. */
enum class PingKind(val description: String) {
  DIRECT("Direct"),
  UI("UI"),
}
