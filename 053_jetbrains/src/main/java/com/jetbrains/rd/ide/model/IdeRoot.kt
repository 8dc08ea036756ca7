package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner

/**
 * Root of the IDE models: registers the shared value types that the extension models carry
 * (icons and colors of unknown kinds, browser requests, exit customizations, diff viewers) before
 * an extension binds.
 */
object IdeRoot : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
        serializers.register(IconModel_Unknown)
        serializers.register(AbstractColor_Unknown)
        serializers.register(RdCefRequest)
        serializers.register(GatewayExitCustomization)
        serializers.register(ProjectedDiffViewerModel)
    }
}
