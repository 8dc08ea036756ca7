// Stand-in for the host platform's client id: names the client (local or remote) a session or wire belongs to.
package com.intellij.codeWithMe

data class ClientId(val value: String)
