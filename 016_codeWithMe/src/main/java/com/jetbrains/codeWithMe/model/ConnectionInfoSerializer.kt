/*
 * Converts ConnectionInfo to and from kotlinx.serialization encoders through a GeneratedSerializer
 * with ten elements. The descriptor's element names are not held as plain literals. During object
 * initialization, unpackStrings fills a table of fourteen masked strings, and decodeString turns a
 * table entry into text on first use and caches it. Deserialization reads each element into a
 * local, records which indices arrived in a bitmask, and passes both to ConnectionInfo's
 * constructor. Serialization hands field writing to ConnectionInfo.write$Self. Property order
 * matters, because the descriptor is built during initialization and needs the string tables and
 * the seed to be set already.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability
import com.jetbrains.codeWithMe.model.SitePair as Artifact
import com.jetbrains.codeWithMe.lobby.HideableString as Address
import com.jetbrains.codeWithMe.lobby.HideableStringSerializer as AddressSerializer
import com.jetbrains.codeWithMe.lobby.WsRelayHostConnectionData as AuthConfig

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as URISerializer

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import java.net.URI

public object ConnectionInfoSerializer: GeneratedSerializer<ConnectionInfo>  {
  // Lookup table selecting the starting key offset from the first character of an encoded string
  private val substitution = intArrayOf(
    113, 46, 127, 239, 222, 195, 194, 201, 181, 76,
    143, 153, 78, 126, 82, 244, 131, 235, 166, 16,
    15, 155, 240, 237, 238, 236, 161, 91, 54, 45,
    179, 205, 196, 34, 25, 142, 167, 174, 245, 43,
    154, 64, 137, 17, 211, 134, 92, 32, 21, 87,
    203, 200, 117, 191, 88, 42, 204, 84, 57, 141,
    234, 231, 12, 217, 98, 22, 246, 209, 147, 232,
    164, 112, 149, 140, 193, 251, 150, 249, 216, 162,
    35, 68, 176, 49, 51, 71, 189, 185, 210, 207,
    19, 128, 79, 120, 182, 52, 157, 165, 208, 122,
    8, 123, 23, 107, 102, 187, 255, 56, 105, 110,
    48, 133, 214, 24, 59, 198, 145, 3, 163, 69,
    170, 60, 186, 75, 83, 80, 18, 242, 227, 190,
    151, 135, 33, 115, 104, 219, 97, 50, 65, 212,
    26, 89, 202, 5, 226, 228, 129, 158, 111, 67,
    119, 221, 220, 100, 77, 169, 252, 172, 146, 55,
    160, 253, 61, 53, 152, 224, 144, 139, 109, 63,
    138, 213, 62, 118, 229, 136, 197, 225, 116, 148,
    173, 9, 10, 99, 0, 250, 20, 72, 96, 86,
    70, 121, 31, 199, 218, 254, 230, 44, 177, 81,
    178, 30, 41, 94, 248, 159, 175, 27, 114, 2,
    108, 156, 233, 171, 95, 180, 168, 188, 66, 73,
    39, 29, 36, 1, 106, 101, 247, 7, 14, 215,
    38, 192, 74, 130, 6, 124, 58, 206, 13, 90,
    132, 40, 183, 4, 184, 47, 223, 28, 243, 37,
    125, 85, 103, 11, 93, 241
  )

  // Per-position masks removed while unpacking the string table
  private val positionMasks = intArrayOf(24, 34, 4, 47, 40, 114, 112)

  /**
   * Runs during object initialization, so substitution and positionMasks above must already be
   * assigned; it holds one masked entry per slot, fourteen in all.
   */
  private val encodedStrings: Array<String?> = unpackStrings()
  /**
   * Cache for decodeString, the same size as encodedStrings so that one slot indexes both arrays;
   * a null entry means the slot has not been decoded yet.
   */
  private val decodedStrings = arrayOfNulls<String>(14)

  /**
   * toInt keeps only the low 32 bits of the literal; decodeString xors this seed into both the
   * slot and the key.
   */
  private val descriptorSeed = 120773991613029L.toInt()

  override val descriptor: SerialDescriptor get() {
    return _descriptor
  }
  /**
   * Declared after the tables and the seed because its initializer calls decodeString. The boolean
   * in each addElement marks the element optional, which here is true for indices 1, 4, 6, 8 and
   * 9, the same indices whose child serializers are nullable.
   */
  private val _descriptor = PluginGeneratedSerialDescriptor(decodeString(-488760030 - -6273, -488760030 - -1406, descriptorSeed), this, 10).apply {
    addElement(decodeString(-488760030 - -6274, -488760030 - -1850, descriptorSeed), false)
    addElement(decodeString(-488760030 - -6275, 488760030 - 1893, descriptorSeed), true)
    addElement(decodeString(-488760030 - -6276, 488760030 - 22292, descriptorSeed), false)
    addElement(decodeString(-488760030 - -6277, 488760030 - 7420, descriptorSeed), false)
    addElement(decodeString(-488760030 - -6278, -488760030 - -965, descriptorSeed), true)
    addElement(decodeString(-488760030 - -6279, 488760030 + 291, descriptorSeed), false)
    addElement(decodeString(-488760030 - -6280, -488760030 - 1970, descriptorSeed), true)
    addElement(decodeString(-488760030 - -6281, -488760030 - 1544, descriptorSeed), false)
    addElement(decodeString(-488760030 - -6282, -488760030 - 999, descriptorSeed), true)
    addElement(decodeString(-488760030 - -6283, -488760030 - 4034, descriptorSeed), true)
  }

  /**
   * The order must match the element indices in the descriptor and in deserialize: 0 is a non-null
   * String, 2 and 3 are URIs, 5 is a set of Capability, 7 is a list of Artifact, and the rest are
   * nullable.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    StringSerializer,
    StringSerializer.nullable,
    URISerializer,
    URISerializer,
    AuthConfig.serializer().nullable,
    LinkedHashSetSerializer(Capability.serializer()),
    StringSerializer.nullable,
    ArrayListSerializer(Artifact.serializer()),
    IntSerializer.nullable,
    AddressSerializer.nullable
  )

  /**
   * Reads each element into its own nullable local and sets bit i of bitMask0 when element i is
   * decoded, so the constructor can tell a missing element from one decoded as null.
   */
  override fun deserialize(decoder: Decoder): ConnectionInfo{
    val descriptor = this.descriptor
    var flag = true
    var bitMask0 = 0
    var local0: String? = null
    var local1: String? = null
    var local2: URI? = null
    var local3: URI? = null
    var local4: AuthConfig? = null
    var local5: Set<Capability>? = null
    var local6: String? = null
    var local7: List<Artifact>? = null
    var local8: Int? = null
    var local9: Address? = null
    val inputClass = decoder.beginStructure(descriptor)
    // Formats that decode sequentially get all ten elements in index order with no index lookup,
    // so bits 0 to 9 are all set and bitMask0 ends as 1023.
    if (inputClass.decodeSequentially()) {
      local0 = inputClass.decodeStringElement(descriptor, 0)
      bitMask0 = bitMask0 or (1 shl 0)
      // The current local is passed as the old value, which is the library's hook for merging an
      // element that appears more than once.
      local1 = inputClass.decodeNullableSerializableElement(descriptor, 1, StringSerializer, local1)
      bitMask0 = bitMask0 or (1 shl 1)
      local2 = inputClass.decodeSerializableElement(descriptor, 2, URISerializer, local2)
      bitMask0 = bitMask0 or (1 shl 2)
      local3 = inputClass.decodeSerializableElement(descriptor, 3, URISerializer, local3)
      bitMask0 = bitMask0 or (1 shl 3)
      local4 = inputClass.decodeNullableSerializableElement(descriptor, 4, AuthConfig.serializer(), local4)
      bitMask0 = bitMask0 or (1 shl 4)
      local5 = inputClass.decodeSerializableElement(descriptor, 5, LinkedHashSetSerializer(Capability.serializer()), local5)
      bitMask0 = bitMask0 or (1 shl 5)
      local6 = inputClass.decodeNullableSerializableElement(descriptor, 6, StringSerializer, local6)
      bitMask0 = bitMask0 or (1 shl 6)
      local7 = inputClass.decodeSerializableElement(descriptor, 7, ArrayListSerializer(Artifact.serializer()), local7)
      bitMask0 = bitMask0 or (1 shl 7)
      local8 = inputClass.decodeNullableSerializableElement(descriptor, 8, IntSerializer, local8)
      bitMask0 = bitMask0 or (1 shl 8)
      local9 = inputClass.decodeNullableSerializableElement(descriptor, 9, AddressSerializer, local9)
      bitMask0 = bitMask0 or (1 shl 9)
    } else {
      // Otherwise the decoder reports indices in whatever order the input has them; -1 ends the
      // loop and any index above 9 raises UnknownFieldException. Example: input holding only
      // elements 0, 2 and 3 leaves bitMask0 at 1 + 4 + 8 = 13.
      while (flag) {
        val index = inputClass.decodeElementIndex(descriptor)
        when (index) {
          -1 -> flag = false
          0 -> {
            local0 = inputClass.decodeStringElement(descriptor, 0)
            bitMask0 = bitMask0 or (1 shl 0)
          }
          1 -> {
            local1 = inputClass.decodeNullableSerializableElement(descriptor, 1, StringSerializer, local1)
            bitMask0 = bitMask0 or (1 shl 1)
          }
          2 -> {
            local2 = inputClass.decodeSerializableElement(descriptor, 2, URISerializer, local2)
            bitMask0 = bitMask0 or (1 shl 2)
          }
          3 -> {
            local3 = inputClass.decodeSerializableElement(descriptor, 3, URISerializer, local3)
            bitMask0 = bitMask0 or (1 shl 3)
          }
          4 -> {
            local4 = inputClass.decodeNullableSerializableElement(descriptor, 4, AuthConfig.serializer(), local4)
            bitMask0 = bitMask0 or (1 shl 4)
          }
          5 -> {
            local5 = inputClass.decodeSerializableElement(descriptor, 5, LinkedHashSetSerializer(Capability.serializer()), local5)
            bitMask0 = bitMask0 or (1 shl 5)
          }
          6 -> {
            local6 = inputClass.decodeNullableSerializableElement(descriptor, 6, StringSerializer, local6)
            bitMask0 = bitMask0 or (1 shl 6)
          }
          7 -> {
            local7 = inputClass.decodeSerializableElement(descriptor, 7, ArrayListSerializer(Artifact.serializer()), local7)
            bitMask0 = bitMask0 or (1 shl 7)
          }
          8 -> {
            local8 = inputClass.decodeNullableSerializableElement(descriptor, 8, IntSerializer, local8)
            bitMask0 = bitMask0 or (1 shl 8)
          }
          9 -> {
            local9 = inputClass.decodeNullableSerializableElement(descriptor, 9, AddressSerializer, local9)
            bitMask0 = bitMask0 or (1 shl 9)
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // Called only after all elements are read, closing the structure opened by beginStructure.
    inputClass.endStructure(descriptor)
    // Elements that were missing stay null here, and the bitmask tells the constructor which
    // indices were actually present; the final null fills the constructor's last parameter.
    return ConnectionInfo(bitMask0, local0, local1, local2, local3, local4, local5, local6, local7, local8, local9, null)
  }

  /**
   * Opens the structure, lets ConnectionInfo.write$Self write the fields against the same
   * descriptor, then closes it; the three calls must stay in this order.
   */
  override fun serialize(encoder: Encoder, obj: ConnectionInfo): Unit {
    val output = encoder.beginStructure(descriptor)
    ConnectionInfo.`write$Self`(obj, output, descriptor)
    output.endStructure(descriptor)
  }

  // Splits the packed literals into length-prefixed segments and removes the per-position mask
  private fun unpackStrings(): Array<String?> {
    // Fourteen slots are shared by both groups, and count carries over from one group to the next,
    // so the groups together must yield at most fourteen segments.
    val table = arrayOfNulls<String>(14)
    var count = 0
    val packed = arrayOf("", "")
    val firstLengths = intArrayOf(7, 23)
    val keys = intArrayOf(11, 66)
    for (group in packed.indices) {
      val source = packed[group]
      var segmentLength = firstLengths[group]
      // Starts at -1 so the first increment lands on 0; later increments step past the length
      // character that ends the previous segment. Example: with a first length of 7, the first
      // segment is characters 0 to 6, position becomes 7, the character there gives the next
      // length n, and the next segment covers characters 8 to 8+n-1.
      var position = -1
      while (true) {
        position++
        val chars = source.substring(position, position + segmentLength).toCharArray()
        var j = 0
        do {
          // Each character is xored with the group key and a mask chosen by its index within the
          // segment, cycling every seven characters.
          chars[j] = (chars[j].code xor (keys[group] xor positionMasks[j % 7])).toChar()
          j++
        } while (j < chars.size)
        table[count++] = String(chars).intern()
        position += segmentLength
        if (position >= source.length) break
        // The character right after a segment is not data; it gives the length of the next
        // segment.
        segmentLength = source[position].code
      }
    }
    return table
  }

  // Decodes and caches an entry of the string table; the slot and the key are derived from the arguments
  private fun decodeString(index: Int, key: Int, seed: Int): String {
    // Only the low 16 bits of index xor seed xor 0x77c5 are kept, and the result must fall in
    // 0..13 or the array access throws.
    val slot = (index xor seed xor 0x77c5) and 0xffff
    if (decodedStrings[slot] == null) {
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded character picks the shift from the 256-entry
      // substitution table.
      val shift = substitution[chars[0].code and 0xff]
      val mixed = key xor seed
      // Even positions start from the low byte of key xor seed, and odd positions start from the
      // next byte. Subtracting the shift can go negative, so 256 is added back: for example, a low
      // byte of 10 and a shift of 30 give -20, which becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the key right by three within eight bits and mixes in the character just
          // decoded, so each even character's key depends on every earlier even character; the
          // mask keeps the key in 0..255. Example: key 1 rotates to 32 before the xor.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          // Odd positions run the same chain independently, with their own key.
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and stored so that later calls for the same slot skip decoding and return the
      // same instance.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }
}
