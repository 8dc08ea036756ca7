package com.intellij.platform.split.connection.creators.timeouts

import com.intellij.platform.split.connection.settings.impl.ConnectionSettings as Settings

/** The connection settings under the name the socket connection reads them by. */
object ConnectionTimeouts {
  val ConnectionSettings: Settings get() = Settings
}
