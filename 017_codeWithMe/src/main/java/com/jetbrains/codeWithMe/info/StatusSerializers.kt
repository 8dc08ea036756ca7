package com.jetbrains.codeWithMe.info

import kotlinx.serialization.KSerializer

object StatusSerializers {

    /**
     * This is an unchecked generic cast, so a wrong holder type surfaces only at use.
     */
    fun serializer(): KSerializer<StatusType> =
        StatusType.serializer() as KSerializer<StatusType>

}
