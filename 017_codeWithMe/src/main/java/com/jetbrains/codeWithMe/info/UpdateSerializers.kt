/*
 * Gives update serialization one entry point by delegating straight to UpdateType.serializer().
 */
package com.jetbrains.codeWithMe.info

import kotlinx.serialization.KSerializer

object UpdateSerializers {
    fun serializer(): KSerializer<UpdateType> = UpdateType.serializer()
}
