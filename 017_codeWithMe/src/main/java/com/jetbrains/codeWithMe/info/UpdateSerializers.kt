package com.jetbrains.codeWithMe.info

import kotlinx.serialization.KSerializer

object UpdateSerializers {
    /**
     * The unchecked cast defers any type mismatch until the serializer is actually used.
     */
    fun serializer(): KSerializer<UpdateType> = UpdateType.serializer() as KSerializer<UpdateType>
}
