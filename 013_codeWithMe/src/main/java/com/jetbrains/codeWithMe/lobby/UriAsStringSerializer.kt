/*
 * Lets serializable classes keep URI fields as plain strings; the descriptor declares a primitive
 * string kind, so JSON holds a bare string.
 */
package com.jetbrains.codeWithMe.lobby

import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a [URI] as its string form and reads it back with [URI.create].
 */
object UriAsStringSerializer : KSerializer<URI> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("java.net.URI", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())

  /**
   * URI.create throws IllegalArgumentException on a malformed string, so bad input makes decoding
   * fail.
   */
  override fun deserialize(decoder: Decoder): URI = URI.create(decoder.decodeString())
}
