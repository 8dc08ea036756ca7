// Stand-in for the host platform's persisted state base (the host platform is not served by any registry).
// A state declares its stored properties with property(default); each remembers its name and default.
package com.intellij.openapi.components

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class StoredProperty<T>(val defaultValue: T) : ReadWriteProperty<BaseState, T> {
  var name: String? = null
    internal set

  protected var current: T = defaultValue

  override fun getValue(thisRef: BaseState, property: KProperty<*>): T = current

  override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
    current = value
  }

  /** A nested state is at its default when all its own properties are. */
  open fun isEqualToDefault(): Boolean = (current as? BaseState)?.let { it === defaultValue && it.isAtDefaults() } ?: (current == defaultValue)
}

abstract class BaseState {
  private val properties = ArrayList<StoredProperty<Any>>()

  @Suppress("FunctionName")
  fun __getProperties(): List<StoredProperty<Any>> = properties

  internal fun isAtDefaults(): Boolean = properties.all { it.isEqualToDefault() }

  @Suppress("UNCHECKED_CAST")
  protected fun <T> property(defaultValue: T): PropertyDelegateProvider<BaseState, ReadWriteProperty<BaseState, T>> =
    PropertyDelegateProvider { _, property ->
      object : StoredProperty<T>(defaultValue) {}.also {
        it.name = property.name
        properties.add(it as StoredProperty<Any>)
      }
    }
}
