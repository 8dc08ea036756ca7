package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.config.RemoteSettings as PluginConfig

import kotlinx.serialization.KSerializer

public object RecordSerializers {
    /**
     * Entry point returning PluginConfig's own serializer as the KSerializer for PluginConfig values.
     */
    public fun serializer(): KSerializer<PluginConfig> =
        PluginConfig.serializer()
}
