package com.intellij.platform.split.connection.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The scope that connection work (transport creation, connect jobs) runs in; a failing job does not cancel the others.
 */
class ConnectionCoroutines private constructor() {
  private val scope = CoroutineScope(SupervisorJob() + getDispatcher())

  fun getScope(): CoroutineScope = scope

  companion object {
    private val instance = ConnectionCoroutines()

    @JvmStatic
    fun getInstance(): ConnectionCoroutines = instance

    @JvmStatic
    fun getDispatcher(): CoroutineDispatcher = Dispatchers.IO
  }
}
