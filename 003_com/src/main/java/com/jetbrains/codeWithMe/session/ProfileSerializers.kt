/*
 * Exposes ProfileSerializer as the KSerializer to use for Profile values.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

public object ProfileSerializers {
    public fun serializer(): KSerializer<Profile> =
        ProfileSerializer
}
