package com.intellij.platform.split.connection.property

/**
 * The state of a socket-level connection, held by [ObservableProperty]: it starts [ConnectingState], may become
 * [ConnectedState], and ends [FailedState], [DeclinedState] or [ClosedState] ([ClosedState] is final).
 */
sealed class ConnectionState {
  companion object {
    fun isConnected(state: ConnectionState): Boolean = state is ConnectedState
  }
}

data object ConnectingState : ConnectionState()

data object ConnectedState : ConnectionState()

data object DeclinedState : ConnectionState()

data object ClosedState : ConnectionState()

data class FailedState(val exception: Throwable) : ConnectionState()
