package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

public object RecordSerializers {
    /**
     * Entry point returning PluginConfigSerializer as the KSerializer for PluginConfig values.
     */
    public fun serializer(): KSerializer<PluginConfig> =
        PluginConfigSerializer
}
