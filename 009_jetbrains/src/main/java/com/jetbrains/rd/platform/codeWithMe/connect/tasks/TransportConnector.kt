/*
 * Describes a transport endpoint that names its transport, exposes its protocol endpoint, and
 * suspends while connecting under a lifetime to return TransportInfo.
 */
package com.jetbrains.rd.platform.codeWithMe.connect.tasks

import com.jetbrains.rd.platform.codeWithMe.transport.Endpoint
import com.jetbrains.rd.platform.codeWithMe.transport.TransportEndpoint
import com.jetbrains.rd.util.lifetime.Lifetime

interface TransportConnector : Endpoint {
    val transportName: String

    val protocol: TransportEndpoint

    suspend fun connect(transportLifetime: Lifetime): TransportInfo
}
