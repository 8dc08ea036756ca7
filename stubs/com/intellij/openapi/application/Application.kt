// Stand-in for the host platform's application (the host platform is not served by any registry).
// invokeLater runs the action later on the UI thread stand-in (see EDT.kt), in order.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

class Application {
  fun invokeLater(runnable: Runnable) = Dispatchers.EDT.asExecutor().execute(runnable)

  fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)
}
