package com.jetbrains.rd.platform.codeWithMe.comms.state

// The states a split connection passes through; the state holders and trackers check each
// transition between them. Terminated carries the exit code and message the session ends with.
sealed class ConnectionStateKind {
  object NotConnected : ConnectionStateKind() {
    override fun toString() = "NotConnected"
  }

  object Connecting : ConnectionStateKind() {
    override fun toString() = "Connecting"
  }

  object Connected : ConnectionStateKind() {
    override fun toString() = "Connected"
  }

  object Faulted : ConnectionStateKind() {
    override fun toString() = "Faulted"
  }

  object Closed : ConnectionStateKind() {
    override fun toString() = "Closed"
  }

  object Declined : ConnectionStateKind() {
    override fun toString() = "Declined"
  }

  data class Terminated(val exitCode: Int, val message: String?) : ConnectionStateKind()
}
