// Stand-in for the host platform's application (the host platform is not served by any registry).
// invokeLater runs the action later on the UI thread stand-in (see EDT.kt), in order.
// Application services are created on first request from their no-argument constructor and kept.
package com.intellij.openapi.application

import com.intellij.openapi.components.LazyServiceContainer
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

class Application : LazyServiceContainer() {
  val messageBus: MessageBus = MessageBus()

  fun invokeLater(runnable: Runnable) = Dispatchers.EDT.asExecutor().execute(runnable)

  fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)
}

object ApplicationManager {
  @JvmStatic
  fun getApplication(): Application = com.intellij.util.application
}
