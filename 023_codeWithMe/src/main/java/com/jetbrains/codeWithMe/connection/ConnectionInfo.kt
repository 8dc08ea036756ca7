/*
 * Serializable value pairing a peer with client id, host and token.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

@Serializable public data class ConnectionInfo(val peer: PeerRef, val clientId: Long, val host: String, val token: String) {
    /**
     * Empty companion gives extension functions a receiver.
     */
    public companion object
}
