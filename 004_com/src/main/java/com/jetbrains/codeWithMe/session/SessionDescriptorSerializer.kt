/*
 * Converts SessionDescriptor values to and from kotlinx.serialization formats as a structure of 17
 * indexed elements. The descriptor's serial name and element names come from decrypt, which reads
 * a string table that unpackStrings fills when the object is initialized, and caches each decoded
 * entry in decodedStrings. serialize hands the field writing to SessionDescriptor.write.
 * deserialize reads elements either in the order the decoder reports indices or in fixed order,
 * records which indices arrived in a bit mask, and passes the values and the mask to the
 * SessionDescriptor constructor. The order of childSerializers, of the descriptor's elements and
 * of both deserialize branches must stay the same.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.session

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Implements GeneratedSerializer, so the library can ask it for the serializers of each element
 * and of the type parameters.
 */
object SessionDescriptorSerializer : GeneratedSerializer<SessionDescriptor> {
  /**
   * Per-position XOR masks used by unpackStrings: the character at segment offset j is XORed with
   * the block key and then with entry j % 7.
   */
  private val segmentMasks = intArrayOf(92, 12, 24, 107, 39, 117, 27)

  /**
   * 256-entry table indexed by the low byte of an encoded string's first character, so any
   * character code gives a valid index. The value found there is subtracted from both byte keys in
   * decrypt.
   */
  private val keyTable = intArrayOf(
    55, 167, 63, 157, 131, 13, 62, 72, 163, 44,
    89, 56, 248, 186, 198, 234, 60, 36, 164, 124,
    90, 195, 126, 211, 145, 96, 107, 169, 251, 254,
    110, 215, 151, 74, 75, 12, 38, 66, 196, 112,
    116, 84, 93, 91, 26, 37, 125, 174, 175, 154,
    16, 162, 113, 132, 244, 47, 193, 209, 97, 238,
    200, 161, 225, 208, 155, 109, 239, 171, 114, 128,
    28, 123, 246, 177, 130, 192, 22, 68, 237, 64,
    182, 214, 156, 183, 80, 88, 135, 229, 11, 221,
    77, 228, 31, 231, 189, 14, 73, 134, 104, 48,
    121, 184, 51, 85, 27, 203, 187, 224, 59, 137,
    34, 17, 95, 57, 45, 245, 0, 158, 236, 143,
    115, 170, 191, 210, 87, 40, 120, 159, 176, 122,
    32, 142, 141, 153, 78, 181, 65, 6, 3, 102,
    240, 197, 140, 20, 206, 94, 35, 117, 46, 188,
    241, 21, 52, 173, 4, 219, 233, 232, 58, 67,
    147, 235, 99, 111, 86, 168, 185, 30, 101, 194,
    230, 129, 218, 1, 223, 149, 148, 247, 25, 213,
    70, 222, 138, 82, 108, 103, 23, 105, 69, 133,
    207, 49, 255, 202, 53, 98, 76, 42, 100, 71,
    15, 172, 242, 166, 201, 146, 106, 190, 220, 199,
    92, 127, 54, 118, 217, 119, 61, 226, 249, 83,
    152, 136, 179, 165, 33, 150, 2, 252, 212, 19,
    227, 79, 8, 253, 144, 180, 9, 243, 205, 29,
    10, 160, 18, 178, 216, 41, 43, 24, 250, 139,
    39, 5, 81, 204, 7, 50
  )

  /**
   * Object properties initialize in textual order. segmentMasks and keyTable must come before this
   * call, and both string arrays must come before descriptor, whose initializer calls decrypt.
   */
  private val encodedStrings: Array<String?> = unpackStrings()
  /**
   * Holds decoded results by slot. It has the same size, 21, as the table that unpackStrings
   * builds.
   */
  private val decodedStrings = arrayOfNulls<String>(21)

  override val descriptor: SerialDescriptor = run {
    // toInt keeps only the low 32 bits of the long; the same seed is passed to every decrypt call
    // below.
    val seed = 99191653509449L.toInt()
    // The 17 passed here must equal the number of addElement calls and the size of
    // childSerializers.
    PluginGeneratedSerialDescriptor(decrypt(616160070 + 12988, 616160070 + 31813, seed), this, 17).also {
      // Elements 0, 1, 2, 5 and 6 are added as required; every other element is optional.
      it.addElement(decrypt(616160070 + 12991, 616160070 + 34795, seed), isOptional = false)
      it.addElement(decrypt(616160070 + 12990, -616160070 - 14899, seed), isOptional = false)
      it.addElement(decrypt(616160070 + 12993, 616160070 + 13664, seed), isOptional = false)
      it.addElement(decrypt(616160070 + 12992, -616160070 - 17595, seed), isOptional = true)
      it.addElement(decrypt(616160070 + 12995, -616160070 - 26980, seed), isOptional = true)
      it.addElement(decrypt(616160070 + 12994, -616160070 - 40906, seed), isOptional = false)
      it.addElement(decrypt(616160070 + 12997, 616160070 + 27096, seed), isOptional = false)
      it.addElement(decrypt(616160070 + 12996, 616160070 + 31404, seed), isOptional = true)
      it.addElement(decrypt(616160070 + 12999, -616160070 - 33093, seed), isOptional = true)
      it.addElement(decrypt(616160070 + 12998, 616160070 + 33668, seed), isOptional = true)
      it.addElement(decrypt(616160070 + 13001, -616160070 - 25589, seed), isOptional = true)
      it.addElement(decrypt(616160070 + 13000, 616160070 + 32456, seed), isOptional = true)
      it.addElement(decrypt(616160070 + 13003, 616160070 + 37850, seed), isOptional = true)
      it.addElement(decrypt(616160070 + 13002, -616160070 - 37519, seed), isOptional = true)
      it.addElement(decrypt(616160070 + 13005, -616160070 - 24851, seed), isOptional = true)
      it.addElement(decrypt(616160070 + 13004, 616160070 + 29977, seed), isOptional = true)
      it.addElement(decrypt(616160070 + 13007, -616160070 - 23515, seed), isOptional = true)
    }
  }

  /**
   * The type has no generic parameters, so there are no type-parameter serializers.
   */
  override fun typeParametersSerializers() = emptyArray<KSerializer<*>>()
  /**
   * Position i is the serializer for element i. Nullable wrappers match the elements that
   * deserialize reads with decodeNullableSerializableElement.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    StringSerializer, StringSerializer, SessionKind.serializer(), StringSerializer.nullable, StringSerializer.nullable, OptionsSerializer, OptionsSerializer, BooleanSerializer, ArrayListSerializer(OptionsSerializer).nullable, OptionsSerializer.nullable, SessionModeSerializer.nullable, LinkedHashSetSerializer(Capability.serializer()).nullable, BooleanSerializer.nullable, StringSerializer.nullable, LinkedHashMapSerializer(StringSerializer, StringSerializer).nullable, StringSerializer.nullable, BooleanSerializer.nullable
  )

  override fun serialize(encoder: Encoder, value: SessionDescriptor) {
    val descriptor = this.descriptor
    val output = encoder.beginStructure(descriptor)
    // Element writing is delegated, so it must keep the element order declared in descriptor.
    SessionDescriptor.write(value, output, descriptor)
    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): SessionDescriptor {
    val descriptor = this.descriptor
    // Bit i is set once element i has been read. For example, reading indices 0, 2 and 5 gives 1 +
    // 4 + 32 = 37.
    var bitField0 = 0
    var local0: String? = null
    var local1: String? = null
    var local2: SessionKind? = null
    var local3: String? = null
    var local4: String? = null
    var local5: FeatureFlags? = null
    var local6: FeatureFlags? = null
    // Read once, before any decoding. It is used only in the sequential branch.
    var local2PermitReassignmentFromDecoder: Boolean = FeatureFlags.isEnabled()
    // Element 7 is a non-null Boolean that starts as false, so it is false whenever the input does
    // not contain it.
    var booleanValue: Boolean = false
    var local7: List<FeatureFlags>? = null
    var local8: FeatureFlags? = null
    var local9: SessionMode? = null
    var local10: Set<Capability>? = null
    var local11: Boolean? = null
    var local12: String? = null
    var local13: Map<String, String>? = null
    var local14: String? = null
    var local15: Boolean? = null
    var decoder1: kotlinx.serialization.encoding.CompositeDecoder = decoder.beginStructure(descriptor)

    // Decoders that report elements by index take the loop. Decoders that declare sequential order
    // take the else branch and read all 17 elements in order.
    if (!decoder1.decodeSequentially()) {
      var seenIndices: Boolean = true
      while (seenIndices) {
        // Returns -1 when the structure ends. Indices may arrive in any order, and may arrive more
        // than once.
        val index: Int = decoder1.decodeElementIndex(descriptor)
        when (index) {
          -1 -> seenIndices = false
          0 -> local0 = decoder1.decodeStringElement(descriptor, 0)
          1 -> local1 = decoder1.decodeStringElement(descriptor, 1)
          // The value already read is passed back in, so a repeated index gives the decoder that
          // earlier value; the new result replaces it.
          2 -> local2 = decoder1.decodeSerializableElement(descriptor, 2, SessionKind.serializer(), local2)
          3 -> local3 = decoder1.decodeNullableSerializableElement(descriptor, 3, StringSerializer, local3)
          4 -> local4 = decoder1.decodeNullableSerializableElement(descriptor, 4, StringSerializer, local4)
          5 -> local5 = decoder1.decodeSerializableElement(descriptor, 5, OptionsSerializer, local5)
          6 -> local6 = decoder1.decodeSerializableElement(descriptor, 6, OptionsSerializer, local6)
          7 -> booleanValue = decoder1.decodeBooleanElement(descriptor, 7)
          8 -> local7 = decoder1.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(OptionsSerializer), local7)
          9 -> local8 = decoder1.decodeNullableSerializableElement(descriptor, 9, OptionsSerializer, local8)
          10 -> local9 = decoder1.decodeNullableSerializableElement(descriptor, 10, SessionModeSerializer, local9)
          11 -> local10 = decoder1.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Capability.serializer()), local10)
          12 -> local11 = decoder1.decodeNullableSerializableElement(descriptor, 12, BooleanSerializer, local11)
          13 -> local12 = decoder1.decodeNullableSerializableElement(descriptor, 13, StringSerializer, local12)
          14 -> local13 = decoder1.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(StringSerializer, StringSerializer), local13)
          15 -> local14 = decoder1.decodeNullableSerializableElement(descriptor, 15, StringSerializer, local14)
          16 -> local15 = decoder1.decodeNullableSerializableElement(descriptor, 16, BooleanSerializer, local15)
          else -> throw kotlinx.serialization.UnknownFieldException(index)
        }

        if (index != -1) {
          // minOf caps the shift at 16, the highest element index. A repeated index sets the same
          // bit again, which changes nothing.
          bitField0 = bitField0 or (1 shl minOf(index, 16))
        }
      }
    }
    else {
      local0 = decoder1.decodeStringElement(descriptor, 0)
      local1 = decoder1.decodeStringElement(descriptor, 1)
      local2 = decoder1.decodeSerializableElement(descriptor, 2, SessionKind.serializer(), local2)
      local3 = decoder1.decodeNullableSerializableElement(descriptor, 3, StringSerializer, local3)
      local4 = decoder1.decodeNullableSerializableElement(descriptor, 4, StringSerializer, local4)
      local5 = decoder1.decodeSerializableElement(descriptor, 5, OptionsSerializer, local5)
      local6 = decoder1.decodeSerializableElement(descriptor, 6, OptionsSerializer, local6)
      booleanValue = decoder1.decodeBooleanElement(descriptor, 7)
      local7 = decoder1.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(OptionsSerializer), local7)
      local8 = decoder1.decodeNullableSerializableElement(descriptor, 9, OptionsSerializer, local8)
      local9 = decoder1.decodeNullableSerializableElement(descriptor, 10, SessionModeSerializer, local9)
      local10 = decoder1.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Capability.serializer()), local10)
      local11 = decoder1.decodeNullableSerializableElement(descriptor, 12, BooleanSerializer, local11)
      local12 = decoder1.decodeNullableSerializableElement(descriptor, 13, StringSerializer, local12)
      local13 = decoder1.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(StringSerializer, StringSerializer), local13)
      local14 = decoder1.decodeNullableSerializableElement(descriptor, 15, StringSerializer, local14)
      local15 = decoder1.decodeNullableSerializableElement(descriptor, 16, BooleanSerializer, local15)
      // 131071 is 2^17 − 1, so all 17 bits are set, marking every element as present.
      bitField0 = 131071
      if (local2PermitReassignmentFromDecoder) {
        // The result is discarded. The call is made only when FeatureFlags.isEnabled() returned
        // true at the start of deserialize.
        decoder1.decodeElementIndex(descriptor)
      }
    }

    decoder1.endStructure(descriptor)
    // The mask goes first, so the constructor can tell elements that were absent from elements
    // that were read as null. The trailing argument is always null.
    return SessionDescriptor(bitField0, local0, local1, local2, local3, local4, local5, local6, booleanValue, local7, local8, local9, local10, local11, local12, local13, local14, local15, null)
  }

  // Splits the packed blocks into the string table; every segment after the first is preceded by its length.
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(21)
    var count = 0
    // Each block is its packed data, the length of its first segment and its XOR key. A block with
    // empty data adds no strings.
    val blocks = arrayOf(Triple("", 7, 52), Triple("", 10, 18))
    for ((data, firstLength, key) in blocks) {
      if (data.isEmpty()) continue
      var length = firstLength
      var start = 0
      while (true) {
        // For example, with firstLength 7, characters 0–6 form the first segment. Character 7
        // holds the length n of the next segment, which covers characters 8 to 7 + n.
        val chars = data.substring(start, start + length).toCharArray()
        for (j in chars.indices) {
          // The mask index restarts at 0 for each segment, because j counts from the segment
          // start.
          chars[j] = (chars[j].code xor (key xor segmentMasks[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        start += length
        if (start >= data.length) {
          break
        }
        // The length prefix is read as a raw character code, so a segment can be at most 65535
        // characters long.
        length = data[start].code
        start++
      }
    }
    return strings
  }

  // Decodes an entry of the string table on first use and caches it.
  private fun decrypt(index: Int, key: Int, seed: Int): String {
    // If the table has no entries at all, the result is an empty string and the slot arithmetic
    // below is skipped.
    if (encodedStrings.all { it == null }) return ""
    // Only the low 16 bits are kept. The result must land in 0..20, otherwise the array accesses
    // below throw.
    val slot = ((index xor seed) xor 0xffffa748.toInt()) and 0xffff
    if (decodedStrings[slot] == null) {
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = keyTable[chars[0].code and 0xff]
      val mixed = key xor seed
      // Characters at even positions take their key from the low byte of key xor seed, and odd
      // positions from the next byte. Negative results wrap by 256: a low byte of 10 with a shift
      // of 30 gives −20, then 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Each key is rotated right by 3 within 8 bits and then XORed with the character just
          // decoded. For example, key 1 becomes 32, and after decoding 'A' (65) it becomes 97. So
          // every character depends on the decoded text before it in the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Cached by slot, so later calls with the same slot return this string, whatever key they
      // pass.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }
}
