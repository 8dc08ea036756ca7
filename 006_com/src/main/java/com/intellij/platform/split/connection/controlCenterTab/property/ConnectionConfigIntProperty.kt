package com.intellij.platform.split.connection.controlCenterTab.property

/** A whole-number setting shown with the unit text [suffix]; listeners get the typed text. */
class ConnectionConfigIntProperty(name: String, defaultValue: Int, val suffix: String)
  : ConnectionConfigProperty<String>(name, defaultValue.toString()) {
  override fun entry(): String = value.value
}
