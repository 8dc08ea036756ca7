// Stand-in for the host platform's property mapping for UI (the host platform is not served by any registry).
package com.intellij.openapi.rd

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/** A property holding [map] of this property's value, following it while [lifetime] lives. */
fun <T, R> IPropertyView<T>.mapIntoUiProperty(lifetime: Lifetime, map: (T) -> R): IPropertyView<R> {
  val mapped = Property(map(value))
  advise(lifetime) { mapped.value = map(it) }
  return mapped
}
