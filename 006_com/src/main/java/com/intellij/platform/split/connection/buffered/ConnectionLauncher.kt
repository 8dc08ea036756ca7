package com.intellij.platform.split.connection.buffered

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lance dans [scope] la surveillance de la connexion et le heartbeat.
 */
internal class ConnectionLauncher(private val diagnostics: Diagnostics, private val session: SessionState) {

  suspend operator fun invoke(scope: CoroutineScope) {
    scope.launch {
      watchConnection(diagnostics, session)
    }

    scope.launch {
      heartbeat(diagnostics)
    }
  }
}
