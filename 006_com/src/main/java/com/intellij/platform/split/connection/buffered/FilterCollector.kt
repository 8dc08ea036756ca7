package com.intellij.platform.split.connection.buffered

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes to [onTarget] only the values that match [predicate].
 */
internal class FilterCollector<T>(
    private val predicate: (T) -> Boolean,
    private val onTarget: (T) -> Unit
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    if (predicate(value)) {
      onTarget(value)
    }
  }
}
