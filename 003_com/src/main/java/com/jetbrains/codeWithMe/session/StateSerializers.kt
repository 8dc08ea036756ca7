/*
 * Exposes StateSerializer as the KSerializer to use for UiState values.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

public object StateSerializers {
    public fun serializer(): KSerializer<UiState> =
        StateSerializer
}
