package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.clientinfo.BundleInfo as ExtraFile

import kotlinx.serialization.KSerializer

public object MessageSerializers {
    /**
     * Entry point returning ExtraFile's own serializer as the KSerializer for ExtraFile values.
     */
    public fun serializer(): KSerializer<ExtraFile> =
        ExtraFile.serializer()
}
