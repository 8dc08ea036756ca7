package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

public object SessionSerializers {
    /**
     * Returns the serializer that ClientBuildInfo itself declares.
     */
    public fun serializer(): KSerializer<ClientBuildInfo> =
        ClientBuildInfo.serializer()
}
