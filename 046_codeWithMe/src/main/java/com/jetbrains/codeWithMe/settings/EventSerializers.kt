/*
 * Gives callers the kotlinx serializer for KeyValuePair, fetched anew on each call.
 */
package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.KSerializer

internal object EventSerializers {
  fun getSerializer(): KSerializer<KeyValuePair> {
    return KeyValuePair.serializer()
  }
}
