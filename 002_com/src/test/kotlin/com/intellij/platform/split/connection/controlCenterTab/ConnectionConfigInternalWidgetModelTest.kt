package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings
import com.intellij.platform.split.connection.clients.ClientRegistry
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

class ConnectionConfigInternalWidgetModelTest {
  @Test
  fun `an edited idle timeout reaches the connection settings and reset puts the default back`() {
    val lifetime = LifetimeDefinition()
    val default = ConnectionSettings.connectionIdleTimeout
    val state = ConnectionConfigurationWidgetState()
    val model = object : ConnectionConfigInternalWidgetModel(lifetime, object : Project {}) {
      // read during the model's init, so a getter like the stored state of the host
      override val componentState get() = state
      override fun getUiPings(project: Project): IPropertyView<Int> = Property(0)
      override fun getDirectPings(project: Project): IPropertyView<Int> = Property(0)
      override fun getWireStorage() = ClientRegistry(lifetime, keepAlive = false)
    }
    try {
      val idleTimeout = model.connectionConfigProperties[0] as ConnectionConfigDurationProperty
      idleTimeout.unit.set(DurationUnit.SECONDS)
      idleTimeout.value.set("45")
      assertEquals(45.seconds, ConnectionSettings.connectionIdleTimeout)
      assertEquals(45L, model.componentState.connectionIdleTimeout.value)

      model.resetConfiguration()
      assertEquals(default, ConnectionSettings.connectionIdleTimeout)
    }
    finally {
      lifetime.terminate()
      ConnectionSettings.connectionIdleTimeout = default
    }
  }
}
