package com.intellij.platform.split.connection.controlCenterTab.property

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

/**
 * One editable value of the connection-settings tab, held as the text the user typed ([value]).
 * [reset] puts the default back; every change is handed to the listeners of [subscribeOnChange].
 */
abstract class ConnectionConfigProperty<T>(val name: String, private val defaultValue: String) {
  val value: IProperty<String> = Property(defaultValue)

  /** The entry the listeners get: the current text and whatever else the property holds. */
  protected abstract fun entry(): T

  open val isDefault: Boolean get() = value.value == defaultValue

  open fun reset() {
    value.set(defaultValue)
  }

  open fun subscribeOnChange(lifetime: Lifetime, handler: (T) -> Unit) {
    value.change.advise(lifetime) { handler(entry()) }
  }
}
