package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.util.messages.Topic

/** Told when the connection-settings widget is switched on or off. */
interface ConnectionConfigurationWidgetInternalListener {
  fun onStateChanged(state: Boolean)

  companion object {
    @JvmField
    val TOPIC: Topic<ConnectionConfigurationWidgetInternalListener> =
      Topic("", ConnectionConfigurationWidgetInternalListener::class.java)
  }
}
