/*
 * A callable that, when invoked, removes the entry stored under one id from a registry's entries.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.framework.RdId

internal class RemoveEntryAction(private val registry: EntryRegistry, private val id: RdId) : () -> Unit {
  override fun invoke() {
    registry.entries.remove(id)
  }
}
