/*
 * Gives callers the kotlinx serializer for RemoteEndpoints, fetched anew on each call.
 */
package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.KSerializer

object ResponseSerializers {
  fun getSerializer(): KSerializer<RemoteEndpoints> {
    return RemoteEndpoints.serializer()
  }
}
