/*
 * Maps a HideableString to a single JSON string holding its value, and maps it back by wrapping
 * the decoded string, so a value masked in logs still travels in full.
 */
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a [HideableString] as its plain value on the wire; hiding only applies to [HideableString.toString].
 */
object HideableStringSerializer : KSerializer<HideableString> {
  /**
   * A primitive STRING descriptor makes formats write a bare string rather than an object with a
   * value field.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("HideableString", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: HideableString) = encoder.encodeString(value.value)

  override fun deserialize(decoder: Decoder): HideableString = HideableString(decoder.decodeString())
}
