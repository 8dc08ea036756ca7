/*
 * Gives status serialization one entry point by delegating straight to StatusType.serializer().
 */
package com.jetbrains.codeWithMe.info

import kotlinx.serialization.KSerializer

object StatusSerializers {

    fun serializer(): KSerializer<StatusType> =
        StatusType.serializer()

}
