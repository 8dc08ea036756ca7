package com.intellij.platform.split.connection.widget

import com.intellij.platform.split.connection.clients.ClientRegistry as ClientWireRegistry
import com.jetbrains.rd.platform.codeWithMe.heartbeat.WireEntry
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/** The wire registries whose wires the connection widget shows. */
class WireStatsRegistryService {
  private val registries = CopyOnWriteArrayList<ClientWireRegistry>()

  val registeredWires: List<WireEntry> get() = registries.flatMap { it.getAll() }

  /** Lists [registry]'s wires while [lifetime] lives. */
  fun add(lifetime: Lifetime, registry: ClientWireRegistry) {
    lifetime.bracketIfAlive({ registries.add(registry) }, { registries.remove(registry) })
  }

  companion object {
    fun getInstance(): WireStatsRegistryService = service<WireStatsRegistryService>()
  }
}

object WireStatsPresentationUtil {
  /** One line per wire: its label and the bytes it holds unsent. */
  fun getWireStatsPresentableText(wires: List<WireEntry>): String =
    wires.joinToString("\n") { "${it.session.transport.label}: ${it.session.transport.bufferedBytes} B" }
}
