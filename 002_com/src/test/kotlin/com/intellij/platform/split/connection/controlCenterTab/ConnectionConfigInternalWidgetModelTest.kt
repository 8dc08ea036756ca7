/*
 * Tests the connection-settings tab model through an anonymous subclass that supplies the stored
 * state, constant zero pings and a client registry. The first test edits the idle-timeout property
 * and checks that the change reaches both the shared ConnectionSettings object and the stored
 * state, and that resetting restores the default. The second registers a connected wire for the
 * current client and waits for the model's updater to report it.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings
import com.intellij.platform.split.connection.clients.ClientRegistry
import com.intellij.platform.split.connection.property.ConnectedState
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.platform.codeWithMe.heartbeat.WireEntry
import com.jetbrains.rd.platform.codeWithMe.heartbeat.WireSession
import com.jetbrains.rd.platform.codeWithMe.transport.FrameSessionLink
import com.jetbrains.rd.platform.codeWithMe.transport.FrameTransport
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

class ConnectionConfigInternalWidgetModelTest {
  @Test
  fun `an edited idle timeout reaches the connection settings and reset puts the default back`() {
    val lifetime = LifetimeDefinition()
    // ConnectionSettings is a single process-wide object, so the original value is saved here and
    // restored in the finally block to keep other tests unaffected.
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
      // Index 0 is assumed to be the idle-timeout property, so this depends on the order in which
      // the model builds its property list.
      val idleTimeout = model.connectionConfigProperties[0] as ConnectionConfigDurationProperty
      idleTimeout.unit.set(DurationUnit.SECONDS)
      // With the unit in seconds, the text 45 should become 45.seconds in ConnectionSettings and
      // the amount 45 in the stored state.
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

  @Test
  fun `given the current client's live wire the tab shows it connected and names it in the transport text`() {
    val lifetime = LifetimeDefinition()
    val link = FrameSessionLink(lifetime, FrameTransport(lifetime, "tab wire", false), ClientId.current) {}
    val protocol = Protocol(link.name, Serializers(), Identities(IdKind.Server), lifetime)
    // The link and the protocol over it form a wire session registered under ClientId.current, the
    // client whose wire the tab is expected to show.
    val registry = ClientRegistry(lifetime, keepAlive = false).apply { register(ClientId.current, WireEntry(WireSession(link, protocol))) }
    val state = ConnectionConfigurationWidgetState()
    val model = object : ConnectionConfigInternalWidgetModel(lifetime, object : Project {}) {
      override val componentState get() = state
      override fun getUiPings(project: Project): IPropertyView<Int> = Property(0)
      override fun getDirectPings(project: Project): IPropertyView<Int> = Property(0)
      override fun getWireStorage() = registry
    }
    try {
      // The wire is marked connected before the updater starts, so the state property should
      // report ConnectedState.
      protocol.wire.connected.set(true)
      model.startWireStatsUpdater(lifetime)
      // The expected line has the same format WireStatsPresentationUtil builds: the label, a
      // colon, the buffered bytes and B.
      val wireLine = "${link.label}: ${link.bufferedBytes} B"
      val until = System.currentTimeMillis() + 5000 // the UI properties may be set on the UI thread
      // Polls every 20 ms for up to five seconds because the text is set asynchronously; if the
      // line never appears, the assertion below prints the last text.
      while (wireLine !in model.transportSpeedStateProperty.value.lines() && System.currentTimeMillis() < until) Thread.sleep(20)
      assertEquals(ConnectedState.toString(), model.wireConnectionStateProperty.value)
      assertTrue(wireLine in model.transportSpeedStateProperty.value.lines(), model.transportSpeedStateProperty.value)
    }
    finally {
      lifetime.terminate()
    }
  }
}
