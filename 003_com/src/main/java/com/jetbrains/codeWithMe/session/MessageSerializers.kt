package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

public object MessageSerializers {
    /**
     * Entry point returning ExtraFileSerializer as the KSerializer for ExtraFile values.
     */
    public fun serializer(): KSerializer<ExtraFile> =
        ExtraFileSerializer
}
