// Stand-in for the host platform's client id: names the client (local or remote) a session or wire belongs to.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    /** The local client, the one code runs for unless a remote client's id is in effect. */
    val localId: ClientId = ClientId("Host")

    val current: ClientId get() = localId
    val currentOrNull: ClientId? get() = current
  }
}
