package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.util.application

/** Whether the connection-settings widget is switched on; a switch is published to its listeners. */
class ConnectionConfigurationWidgetService {
  /** Whether the widget may be shown at all. */
  @Volatile
  var isAvailable: Boolean = true

  @Volatile
  var isEnabled: Boolean = false
    set(value) {
      if (field == value) return
      field = value
      application.messageBus.syncPublisher(ConnectionConfigurationWidgetInternalListener.TOPIC).onStateChanged(value)
    }
}
