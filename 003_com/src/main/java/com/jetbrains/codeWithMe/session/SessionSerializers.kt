package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

public object SessionSerializers {
    /**
     * ClientBuildInfoDescriptor must itself be a KSerializer<ClientBuildInfo> to compile here.
     */
    public fun serializer(): KSerializer<ClientBuildInfo> =
        ClientBuildInfoDescriptor
}
