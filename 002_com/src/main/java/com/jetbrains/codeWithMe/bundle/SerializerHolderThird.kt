/*
 * Hands out SettingsSerializers as a KSerializer<Settings> through an unchecked cast, which the
 * annotation silences.
 */
package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer

@Suppress("UNCHECKED_CAST")
object SerializerHolderThird {
  fun serializer(): KSerializer<Settings> =
    SettingsSerializers as KSerializer<Settings>
}
