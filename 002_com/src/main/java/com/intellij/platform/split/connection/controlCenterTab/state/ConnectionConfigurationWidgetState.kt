/*
 * Holds what the connection-settings tab persists, as BaseState objects: each duration setting is
 * an amount plus a unit, and three flags record which panels are expanded. When the state is
 * created, three durations take their defaults from ConnectionSettings as whole milliseconds. The
 * two ping delays default to zero milliseconds.
 */
package com.intellij.platform.split.connection.controlCenterTab.state

import com.intellij.openapi.components.BaseState
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings
import kotlin.time.Duration
import kotlin.time.DurationUnit

/** A stored duration of the connection-settings tab: the amount and its unit. */
class ConnectionConfigDurationStateProperty(defaultValue: Long = 0L, defaultUnit: DurationUnit = DurationUnit.MILLISECONDS) : BaseState() {
  var value: Long by property(defaultValue)
  var unit: DurationUnit by property(defaultUnit)
}

/**
 * Truncates to whole milliseconds and keeps the default MILLISECONDS unit, so a 1.5 ms duration
 * would be stored as the amount 1.
 */
private fun Duration.asState() = ConnectionConfigDurationStateProperty(inWholeMilliseconds)

/** What the connection-settings tab keeps between openings: the edited values and which panels are expanded. */
class ConnectionConfigurationWidgetState : BaseState() {
  var delayPingDirect: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty())
  var delayPingUi: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty())
  var connectionIdleTimeout: ConnectionConfigDurationStateProperty by property(ConnectionSettings.connectionIdleTimeout.asState())
  var pingsInterval: ConnectionConfigDurationStateProperty by property(ConnectionSettings.pingsInterval.asState())
  var transportLifetimeTerminationDelay: ConnectionConfigDurationStateProperty by property(ConnectionSettings.transportLifetimeTerminationDelay.asState())
  var pingPanelExpanded: Boolean by property(true)
  var connectionStatePanelExpanded: Boolean by property(true)
  var connectionConfigPanelExpanded: Boolean by property(true)
}
