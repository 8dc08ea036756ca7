// Stand-in for the host platform's client session lookup (the host platform is not served by any registry).
// The current client is the local one; each client's application session keeps its own services.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.LazyServiceContainer
import java.util.concurrent.ConcurrentHashMap

object ClientSessionsUtil {
  private val sessions = ConcurrentHashMap<ClientId, ClientAppSessionImpl>()

  @JvmStatic
  fun getCurrentSession(application: Application): ClientAppSessionImpl =
    sessions.computeIfAbsent(ClientId.current) { ClientAppSessionImpl(it) }
}

class ClientAppSessionImpl(val clientId: ClientId) : LazyServiceContainer(), ClientAppSession
