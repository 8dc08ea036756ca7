/*
 * Tests the connection-configuration tab of the control center. A timeout typed into its text box
 * reaches ConnectionSettings, the reset link puts the default back, and both still work after the
 * drop-wire button. The tab is built on a model with fixed pings and its own state. Each test
 * restores the global timeout and turns the widget service off.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.intellij.platform.split.connection.clients.ClientRegistry
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds

class ConnectionConfigInternalWidgetTabTest {
  /**
   * Flattens the control tree depth first, each control before its children, so tests can pick
   * controls by type and position.
   */
  private fun BeControl.all(): List<BeControl> = listOf(this) + when (this) {
    is BeScrollablePanel -> content.all()
    is BeCollapsiblePanel -> content.all()
    is BeGrid -> rows.flatten().flatMap { it.control.all() }
    else -> emptyList()
  }

  /**
   * A tab whose model reports zero pings and keeps a registry on the model lifetime. Dropping the
   * transport does nothing, and dropping the wire calls onDropWire.
   */
  private fun tab(onDropWire: () -> Unit = {}): ConnectionConfigInternalWidgetTab {
    val state = ConnectionConfigurationWidgetState()
    return object : ConnectionConfigInternalWidgetTab() {
      override fun getModel(lifetime: Lifetime, project: Project) = object : ConnectionConfigInternalWidgetModel(lifetime, project) {
        override val componentState get() = state
        override fun getUiPings(project: Project): IPropertyView<Int> = Property(0)
        override fun getDirectPings(project: Project): IPropertyView<Int> = Property(0)
        override fun getWireStorage() = ClientRegistry(lifetime, keepAlive = false)
      }
      override fun dropTransport(project: Project) {}
      override fun dropWire(project: Project) = onDropWire()
    }
  }

  @Test
  fun `a timeout typed in the tab reaches the settings and the reset link puts the default back`() {
    val lifetime = LifetimeDefinition()
    val default = ConnectionSettings.connectionIdleTimeout
    val tab = tab()
    try {
      val controls = tab.getControl(lifetime, object : Project {}).all()
      // Ticks the only checkbox before any setting is typed; the finally block sets the widget
      // service's isEnabled back to false.
      controls.filterIsInstance<BeCheckbox>().single().checked.set(true)
      // the two ping delays come first, then the connection settings
      controls.filterIsInstance<BeTextBox>()[2].text.set("45")
      // The typed "45" is taken as milliseconds.
      assertEquals(45.milliseconds, ConnectionSettings.connectionIdleTimeout)
      val reset = controls.filterIsInstance<BeLink>().single()
      // The reset link is visible once the timeout has changed.
      assertTrue(reset.visible.value)

      reset.action()
      assertEquals(default, ConnectionSettings.connectionIdleTimeout)
    }
    finally {
      lifetime.terminate()
      // Restored here as well, since the setting is global and a failed assertion would skip the
      // reset above.
      ConnectionSettings.connectionIdleTimeout = default
      service<ConnectionConfigurationWidgetService>().isEnabled = false
    }
  }

  @Test
  fun `after the drop-wire button the open tab still takes a setting and resets it`() {
    val lifetime = LifetimeDefinition()
    val default = ConnectionSettings.connectionIdleTimeout
    var wireDrops = 0
    val tab = tab { wireDrops++ }
    try {
      val controls = tab.getControl(lifetime, object : Project {}).all()
      controls.filterIsInstance<BeCheckbox>().single().checked.set(true)
      // the drop-transport button comes first, then the drop-wire one
      controls.filterIsInstance<BeButton>()[1].action()
      // The button calls the tab's dropWire, which the fake counts.
      assertEquals(1, wireDrops)

      // The same controls, gathered before the drop, still write to the settings.
      controls.filterIsInstance<BeTextBox>()[2].text.set("45")
      assertEquals(45.milliseconds, ConnectionSettings.connectionIdleTimeout)
      controls.filterIsInstance<BeLink>().single().action()
      assertEquals(default, ConnectionSettings.connectionIdleTimeout)
    }
    finally {
      lifetime.terminate()
      ConnectionSettings.connectionIdleTimeout = default
      service<ConnectionConfigurationWidgetService>().isEnabled = false
    }
  }
}
