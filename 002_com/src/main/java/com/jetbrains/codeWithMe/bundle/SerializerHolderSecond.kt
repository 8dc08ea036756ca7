/*
 * Hands out DetailsSerializers as a KSerializer<Details> through an unchecked cast, which the
 * annotation silences.
 */
package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer

@Suppress("UNCHECKED_CAST")
object SerializerHolderSecond {
  fun serializer(): KSerializer<Details> =
    DetailsSerializers as KSerializer<Details>
}
