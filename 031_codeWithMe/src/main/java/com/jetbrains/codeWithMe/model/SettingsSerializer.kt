/*
 * Converts Settings values to and from any kotlinx.serialization format as a structure of 16
 * indexed elements. The object's init block first unpacks a table of scrambled strings, then
 * builds the descriptor, taking its serial name and element names from decodeString. deserialize
 * reads elements in one fixed-order pass or by index, records which ones it saw in a bitmask, and
 * passes values and mask to the Settings constructor; serialize hands the work to Settings.write.
 * Element indices must agree across the descriptor, childSerializers and both decode paths. The
 * file-level suppression lets the code use library declarations that are internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * The opt-in is required because GeneratedSerializer and PluginGeneratedSerialDescriptor are
 * marked as internal serialization API.
 */
@OptIn(InternalSerializationApi::class)
object SettingsSerializer : GeneratedSerializer<Settings> {
  /**
   * It has no initializer because it is assigned in init, after arrayOfStrings is filled, since
   * every element name comes from decodeString.
   */
  override val descriptor: SerialDescriptor

  /**
   * Position i holds the serializer for element i, and the nullable wrappers sit at the same
   * positions as the nullable properties. The descriptor is given this object, so its element
   * descriptors can come from this array; reordering it without changing deserialize would
   * mismatch types and names.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    String.serializer(),
    String.serializer(),
    Endpoint.serializer(),
    String.serializer().nullable,
    String.serializer().nullable,
    EndpointSerializers,
    EndpointSerializers,
    Boolean.serializer(),
    ListSerializer(EndpointSerializers).nullable,
    EndpointSerializers.nullable,
    RemoteSettingsSerializer.nullable,
    SetSerializer(Capability.serializer()).nullable,
    Boolean.serializer().nullable,
    String.serializer().nullable,
    MapSerializer(String.serializer(), String.serializer()).nullable,
    String.serializer().nullable,
  )

  override fun deserialize(decoder: Decoder): Settings = decoder.decodeStructure(descriptor) {
    // Bit i is set once element i has been read. For example, reading only projectId (bit 0) and
    // version (bit 15) gives 1 or 32768 = 32769.
    var bitMask0 = 0
    var projectId: String? = null
    var projectName: String? = null
    var endpoint: Endpoint? = null
    var username: String? = null
    var password: String? = null
    var hostIdentities: HostIdentities? = null
    var clientIdentities: HostIdentities? = null
    var requestConfirmation = false
    var validationEndpoints: List<HostIdentities>? = null
    var app: HostIdentities? = null
    var remoteSettings: RemoteSettings? = null
    var supportedCapabilities: Set<Capability>? = null
    var noPartialLoading: Boolean? = null
    var applicationToken: String? = null
    var additionalData: Map<String, String>? = null
    var version: String? = null

    // In this branch the decoder promises that all 16 elements arrive in declared order, so no
    // index lookups happen and every bit ends up set, giving a mask of 65535.
    if (decodeSequentially()) {
      // Formats that keep element order read every element in a single pass
      projectId = decodeStringElement(descriptor, 0).also { bitMask0 = bitMask0 or (1 shl 0) }
      projectName = decodeStringElement(descriptor, 1).also { bitMask0 = bitMask0 or (1 shl 1) }
      endpoint = decodeSerializableElement(descriptor, 2, Endpoint.serializer(), endpoint).also { bitMask0 = bitMask0 or (1 shl 2) }
      username = decodeNullableSerializableElement(descriptor, 3, String.serializer(), username).also { bitMask0 = bitMask0 or (1 shl 3) }
      password = decodeNullableSerializableElement(descriptor, 4, String.serializer(), password).also { bitMask0 = bitMask0 or (1 shl 4) }
      hostIdentities = decodeSerializableElement(descriptor, 5, EndpointSerializers, hostIdentities).also { bitMask0 = bitMask0 or (1 shl 5) }
      clientIdentities = decodeSerializableElement(descriptor, 6, EndpointSerializers, clientIdentities).also { bitMask0 = bitMask0 or (1 shl 6) }
      // Element 7 is read as a primitive Boolean, unlike element 12, which goes through a nullable
      // Boolean serializer.
      requestConfirmation = decodeBooleanElement(descriptor, 7).also { bitMask0 = bitMask0 or (1 shl 7) }
      validationEndpoints = decodeNullableSerializableElement(descriptor, 8, ListSerializer(EndpointSerializers), validationEndpoints).also { bitMask0 = bitMask0 or (1 shl 8) }
      app = decodeNullableSerializableElement(descriptor, 9, EndpointSerializers, app).also { bitMask0 = bitMask0 or (1 shl 9) }
      remoteSettings = decodeNullableSerializableElement(descriptor, 10, RemoteSettingsSerializer, remoteSettings).also { bitMask0 = bitMask0 or (1 shl 10) }
      supportedCapabilities = decodeNullableSerializableElement(descriptor, 11, SetSerializer(Capability.serializer()), supportedCapabilities).also { bitMask0 = bitMask0 or (1 shl 11) }
      noPartialLoading = decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), noPartialLoading).also { bitMask0 = bitMask0 or (1 shl 12) }
      applicationToken = decodeNullableSerializableElement(descriptor, 13, String.serializer(), applicationToken).also { bitMask0 = bitMask0 or (1 shl 13) }
      additionalData = decodeNullableSerializableElement(descriptor, 14, MapSerializer(String.serializer(), String.serializer()), additionalData).also { bitMask0 = bitMask0 or (1 shl 14) }
      version = decodeNullableSerializableElement(descriptor, 15, String.serializer(), version).also { bitMask0 = bitMask0 or (1 shl 15) }
    } else {
      // decodeElementIndex returns the index of the next element in the input, in any order and
      // skipping absent ones. An absent element keeps its null or false start value, and its bit
      // stays 0.
      loop@ while (true) when (val index = decodeElementIndex(descriptor)) {
        0x0000 -> {
          projectId = decodeStringElement(descriptor, 0).also { bitMask0 = bitMask0 or (1 shl 0) }
        }
        0x0001 -> {
          projectName = decodeStringElement(descriptor, 1).also { bitMask0 = bitMask0 or (1 shl 1) }
        }
        0x0002 -> {
          // The current value is passed as the previous value, so if the same index appears twice
          // the decoder may merge the two. Otherwise the later read replaces the earlier one.
          endpoint = decodeSerializableElement(descriptor, 2, Endpoint.serializer(), endpoint).also { bitMask0 = bitMask0 or (1 shl 2) }
        }
        0x0003 -> {
          username = decodeNullableSerializableElement(descriptor, 3, String.serializer(), username).also { bitMask0 = bitMask0 or (1 shl 3) }
        }
        0x0004 -> {
          password = decodeNullableSerializableElement(descriptor, 4, String.serializer(), password).also { bitMask0 = bitMask0 or (1 shl 4) }
        }
        0x0005 -> {
          hostIdentities = decodeSerializableElement(descriptor, 5, EndpointSerializers, hostIdentities).also { bitMask0 = bitMask0 or (1 shl 5) }
        }
        0x0006 -> {
          clientIdentities = decodeSerializableElement(descriptor, 6, EndpointSerializers, clientIdentities).also { bitMask0 = bitMask0 or (1 shl 6) }
        }
        0x0007 -> {
          requestConfirmation = decodeBooleanElement(descriptor, 7).also { bitMask0 = bitMask0 or (1 shl 7) }
        }
        0x0008 -> {
          validationEndpoints = decodeNullableSerializableElement(descriptor, 8, ListSerializer(EndpointSerializers), validationEndpoints).also { bitMask0 = bitMask0 or (1 shl 8) }
        }
        0x0009 -> {
          app = decodeNullableSerializableElement(descriptor, 9, EndpointSerializers, app).also { bitMask0 = bitMask0 or (1 shl 9) }
        }
        0x000a -> {
          remoteSettings = decodeNullableSerializableElement(descriptor, 10, RemoteSettingsSerializer, remoteSettings).also { bitMask0 = bitMask0 or (1 shl 10) }
        }
        0x000b -> {
          supportedCapabilities = decodeNullableSerializableElement(descriptor, 11, SetSerializer(Capability.serializer()), supportedCapabilities).also { bitMask0 = bitMask0 or (1 shl 11) }
        }
        0x000c -> {
          noPartialLoading = decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), noPartialLoading).also { bitMask0 = bitMask0 or (1 shl 12) }
        }
        0x000d -> {
          applicationToken = decodeNullableSerializableElement(descriptor, 13, String.serializer(), applicationToken).also { bitMask0 = bitMask0 or (1 shl 13) }
        }
        0x000e -> {
          additionalData = decodeNullableSerializableElement(descriptor, 14, MapSerializer(String.serializer(), String.serializer()), additionalData).also { bitMask0 = bitMask0 or (1 shl 14) }
        }
        0x000f -> {
          version = decodeNullableSerializableElement(descriptor, 15, String.serializer(), version).also { bitMask0 = bitMask0 or (1 shl 15) }
        }
        // DECODE_DONE marks the end of the structure and leaves the loop. Any other index outside
        // 0 to 15 reaches the else branch and raises UnknownFieldException.
        CompositeDecoder.DECODE_DONE -> break@loop
        else -> throw UnknownFieldException(index)
      }
    }

    // Values go to the constructor in element order, with the bitmask first, so the constructor
    // can tell which fields were present in the input.
    Settings(bitMask0, projectId, projectName, endpoint, username, password, hostIdentities, clientIdentities, requestConfirmation, validationEndpoints, app, remoteSettings, supportedCapabilities, noPartialLoading, applicationToken, additionalData, version, null)
  }

  /**
   * The structure is opened with the same descriptor that deserialize uses, so names and indices
   * match in both directions.
   */
  override fun serialize(encoder: Encoder, value: Settings) = encoder.encodeStructure(descriptor) {
    Settings.write(value, this, descriptor)
  }

  /**
   * Holds the table entries produced by init, still scrambled and indexed by the slot number that
   * decodeString computes.
   */
  private val arrayOfStrings: Array<String?>
  /**
   * Caches each decoded string by slot. It must be declared above the init block: property
   * initializers and init blocks run in source order, and decodeString reads this array during
   * init.
   */
  private val stringsProcessed = arrayOfNulls<String>(0x14)

  init {
    // Only the low 32 bits of this value, from toInt, are used; they are passed as index2 to every
    // decodeString call.
    val seed = 67295943496548L
    // Unpacks the encrypted string table: length-prefixed chunks, each XORed with a per-source key
    val strings = arrayOfNulls<String>(0x14)
    var count = 0
    var source = ""
    var sourceLength = source.length
    // The first chunk's length and key are fixed here. Every later chunk's length is read from the
    // character just before it.
    var chunkLength = 7
    // It starts at -1 so that the increment at the top of the loop lands on 0 for the first chunk.
    // On later passes the same increment steps past the length character.
    var position = -1
    var chunkKey = 121
    var lastSource = false
    while (true) {
      position++
      val chars = source.substring(position, position + chunkLength).toCharArray()
      var i = 0
      do {
        // The mask repeats every seven characters of a chunk, and each character is XORed with
        // chunkKey xor mask.
        val mask = when (i % 7) {
          0 -> 37
          1 -> 40
          2 -> 42
          3 -> 11
          4 -> 64
          5 -> 63
          else -> 82
        }
        chars[i] = (chars[i].code xor (chunkKey xor mask)).toChar()
        i++
      } while (i < chars.size)
      // Each chunk becomes one interned entry. More than 20 chunks would overflow the array and
      // throw ArrayIndexOutOfBoundsException.
      strings[count++] = String(chars).intern()
      position += chunkLength
      // For example, the first chunk covers positions 0 to 6, position 7 holds the next length L,
      // and the loop then reads positions 8 to 8+L-1, with the following length at 8+L.
      if (position < sourceLength) {
        chunkLength = source[position].code
        continue
      }
      // lastSource makes the second source pass run only once; exhausting it ends the loop.
      if (lastSource) break
      source = ""
      sourceLength = source.length
      // The second source uses a fixed chunk length of 8 and key 75. Its first chunk also has no
      // length prefix.
      chunkLength = 8
      position = -1
      chunkKey = 75
      lastSource = true
    }
    // The table must be stored before the descriptor is built, because decodeString reads it.
    arrayOfStrings = strings

    // The element count of 16 must match the number of addElement calls and the indices used in
    // deserialize.
    descriptor = PluginGeneratedSerialDescriptor(decodeString(1899073230 - 5960, -1899073230 - -22589, seed.toInt()), this, 16).also {
      // The second argument of addElement marks the element optional. Elements 0, 1, 2, 5 and 6
      // are required, and all others are optional.
      it.addElement(decodeString(1899073230 - 5965, 1899073230 - 31791, seed.toInt()), false)
      it.addElement(decodeString(1899073230 - 5966, -1899073230 - -29793, seed.toInt()), false)
      it.addElement(decodeString(1899073230 - 5963, 1899073230 - 6438, seed.toInt()), false)
      it.addElement(decodeString(1899073230 - 5964, -1899073230 - -12969, seed.toInt()), true)
      it.addElement(decodeString(1899073230 - 5953, 1899073230 - 4418, seed.toInt()), true)
      it.addElement(decodeString(1899073230 - 5954, -1899073230 - -28583, seed.toInt()), false)
      it.addElement(decodeString(1899073230 - 5951, 1899073230 - 12507, seed.toInt()), false)
      it.addElement(decodeString(1899073230 - 5952, -1899073230 - -20183, seed.toInt()), true)
      it.addElement(decodeString(1899073230 - 5957, -1899073230 - -23229, seed.toInt()), true)
      it.addElement(decodeString(1899073230 - 5958, -1899073230 - -17111, seed.toInt()), true)
      it.addElement(decodeString(1899073230 - 5955, -1899073230 - -12465, seed.toInt()), true)
      it.addElement(decodeString(1899073230 - 5956, 1899073230 - 22619, seed.toInt()), true)
      it.addElement(decodeString(1899073230 - 5945, -1899073230 - -19686, seed.toInt()), true)
      it.addElement(decodeString(1899073230 - 5946, -1899073230 - -13101, seed.toInt()), true)
      it.addElement(decodeString(1899073230 - 5943, -1899073230 - -24890, seed.toInt()), true)
      it.addElement(decodeString(1899073230 - 5944, 1899073230 - 16694, seed.toInt()), true)
    }
  }

  // Decrypts one table entry on first use and caches the result
  private fun decodeString(index0: Int, index1: Int, index2: Int): String {
    // The slot number is the low 16 bits of index0 xor index2 xor a constant. index2 is always the
    // truncated seed, so index0 alone selects the entry.
    val decodedIndex = (index0 xor index2 xor 0xffffe4e1.toInt()) and 65535
    // A cached string is returned at once, so each slot is unscrambled at most once.
    return stringsProcessed[decodedIndex] ?: run {
      val result = arrayOfStrings[decodedIndex]!!.toCharArray()
      // Two 8-bit running keys come from the low byte and the second byte of index1 xor index2.
      // Each is reduced by key() of the entry's first character and wrapped into 0 to 255; for
      // example, 10 minus 30 gives -20, which becomes 236.
      var iter1 = (index1 xor index2) and 255
      iter1 -= key(result[0].code and 255)
      if (iter1 < 0) iter1 = 256 + iter1
      var iter2 = (index1 xor index2) ushr 8 and 255
      iter2 -= key(result[0].code and 255)
      if (iter2 < 0) iter2 = 256 + iter2
      // Even positions use iter1 and odd positions use iter2. Each key is updated from the
      // character just decoded, so characters must be processed in order.
      for (i in result.indices) {
        val value = result[i]
        if (i % 2 == 0) {
          result[i] = (value.code xor iter1).toChar()
          // The update rotates the key right by 3 within 8 bits, then XORs it with the decoded
          // character. For example, iter1 = 1 rotates to 32, and after decoding 'A' (65) it
          // becomes 32 xor 65 = 97.
          iter1 = ((iter1 ushr 3 or (iter1 shl 5)) xor result[i].code) and 255
        } else {
          result[i] = (value.code xor iter2).toChar()
          iter2 = ((iter2 ushr 3 or (iter2 shl 5)) xor result[i].code) and 255
        }
      }
      // The string is interned and cached in the same slot it was read from.
      String(result).intern().also { stringsProcessed[decodedIndex] = it }
    }
  }

  /**
   * Maps an argument from 0 to 255 to a byte value through an explicit table. Any argument not
   * listed, including 0xff, takes the else value.
   */
  private fun key(index: Int): Int = when (index) {
    0x00 -> 0x65
    0x01 -> 0xb9
    0x02 -> 0x95
    0x03 -> 0x51
    0x04 -> 0x7d
    0x05 -> 0x89
    0x06 -> 0xcc
    0x07 -> 0xda
    0x08 -> 0xf9
    0x09 -> 0xf0
    0x0a -> 0x72
    0x0b -> 0xc6
    0x0c -> 0x42
    0x0d -> 0x08
    0x0e -> 0x9e
    0x0f -> 0x1a
    0x10 -> 0x4c
    0x11 -> 0xb4
    0x12 -> 0x96
    0x13 -> 0x2a
    0x14 -> 0xa3
    0x15 -> 0x02
    0x16 -> 0x69
    0x17 -> 0xbf
    0x18 -> 0x85
    0x19 -> 0x2c
    0x1a -> 0xbd
    0x1b -> 0x3e
    0x1c -> 0x97
    0x1d -> 0x10
    0x1e -> 0xb1
    0x1f -> 0x0f
    0x20 -> 0xa0
    0x21 -> 0x3b
    0x22 -> 0xde
    0x23 -> 0x58
    0x24 -> 0x5e
    0x25 -> 0x49
    0x26 -> 0xa9
    0x27 -> 0x38
    0x28 -> 0xbe
    0x29 -> 0xd3
    0x2a -> 0x01
    0x2b -> 0x4b
    0x2c -> 0x92
    0x2d -> 0x18
    0x2e -> 0x70
    0x2f -> 0xb0
    0x30 -> 0x20
    0x31 -> 0x71
    0x32 -> 0x66
    0x33 -> 0x91
    0x34 -> 0x8c
    0x35 -> 0x1d
    0x36 -> 0x13
    0x37 -> 0x1c
    0x38 -> 0xe0
    0x39 -> 0x3a
    0x3a -> 0xb2
    0x3b -> 0x57
    0x3c -> 0x5d
    0x3d -> 0xb3
    0x3e -> 0x26
    0x3f -> 0xac
    0x40 -> 0x00
    0x41 -> 0x2f
    0x42 -> 0xdf
    0x43 -> 0xe2
    0x44 -> 0x54
    0x45 -> 0xad
    0x46 -> 0x8a
    0x47 -> 0xb6
    0x48 -> 0x25
    0x49 -> 0x23
    0x4a -> 0x11
    0x4b -> 0x28
    0x4c -> 0xc7
    0x4d -> 0x05
    0x4e -> 0x48
    0x4f -> 0x3f
    0x50 -> 0x0e
    0x51 -> 0xeb
    0x52 -> 0x87
    0x53 -> 0xa4
    0x54 -> 0x31
    0x55 -> 0xb7
    0x56 -> 0x5b
    0x57 -> 0x6f
    0x58 -> 0x9f
    0x59 -> 0xfd
    0x5a -> 0xfc
    0x5b -> 0x7e
    0x5c -> 0x7a
    0x5d -> 0xbc
    0x5e -> 0x53
    0x5f -> 0xe7
    0x60 -> 0xf6
    0x61 -> 0xce
    0x62 -> 0xab
    0x63 -> 0xaf
    0x64 -> 0x22
    0x65 -> 0xea
    0x66 -> 0xcb
    0x67 -> 0x56
    0x68 -> 0x44
    0x69 -> 0xef
    0x6a -> 0x21
    0x6b -> 0xec
    0x6c -> 0x75
    0x6d -> 0x1f
    0x6e -> 0xa1
    0x6f -> 0xfe
    0x70 -> 0x8b
    0x71 -> 0x1b
    0x72 -> 0x0a
    0x73 -> 0x4e
    0x74 -> 0x39
    0x75 -> 0x59
    0x76 -> 0xe1
    0x77 -> 0xc3
    0x78 -> 0xfb
    0x79 -> 0x6e
    0x7a -> 0x33
    0x7b -> 0xa5
    0x7c -> 0xf1
    0x7d -> 0x60
    0x7e -> 0x6a
    0x7f -> 0xfa
    0x80 -> 0x77
    0x81 -> 0x99
    0x82 -> 0xd9
    0x83 -> 0x19
    0x84 -> 0xcf
    0x85 -> 0xc2
    0x86 -> 0x34
    0x87 -> 0x94
    0x88 -> 0x9b
    0x89 -> 0x62
    0x8a -> 0xb5
    0x8b -> 0x5c
    0x8c -> 0xc1
    0x8d -> 0xb8
    0x8e -> 0x17
    0x8f -> 0xc0
    0x90 -> 0x9c
    0x91 -> 0xa7
    0x92 -> 0x6c
    0x93 -> 0x7f
    0x94 -> 0x37
    0x95 -> 0x90
    0x96 -> 0xe3
    0x97 -> 0xe8
    0x98 -> 0xf5
    0x99 -> 0xed
    0x9a -> 0x41
    0x9b -> 0x5f
    0x9c -> 0xd8
    0x9d -> 0xd1
    0x9e -> 0x78
    0x9f -> 0x3d
    0xa0 -> 0x8f
    0xa1 -> 0x9d
    0xa2 -> 0x76
    0xa3 -> 0x46
    0xa4 -> 0xf8
    0xa5 -> 0xd4
    0xa6 -> 0xaa
    0xa7 -> 0xc8
    0xa8 -> 0xa8
    0xa9 -> 0x16
    0xaa -> 0xcd
    0xab -> 0x8d
    0xac -> 0xc9
    0xad -> 0x55
    0xae -> 0xdd
    0xaf -> 0x0c
    0xb0 -> 0x4f
    0xb1 -> 0x09
    0xb2 -> 0xae
    0xb3 -> 0xd7
    0xb4 -> 0x6b
    0xb5 -> 0x36
    0xb6 -> 0x47
    0xb7 -> 0x2d
    0xb8 -> 0xa6
    0xb9 -> 0xd6
    0xba -> 0x4a
    0xbb -> 0xd0
    0xbc -> 0x9a
    0xbd -> 0x35
    0xbe -> 0xbb
    0xbf -> 0x63
    0xc0 -> 0x83
    0xc1 -> 0xa2
    0xc2 -> 0x24
    0xc3 -> 0xe6
    0xc4 -> 0xff
    0xc5 -> 0xdc
    0xc6 -> 0x61
    0xc7 -> 0xc5
    0xc8 -> 0x15
    0xc9 -> 0x52
    0xca -> 0x30
    0xcb -> 0xee
    0xcc -> 0x50
    0xcd -> 0x6d
    0xce -> 0xe5
    0xcf -> 0x79
    0xd0 -> 0x14
    0xd1 -> 0x04
    0xd2 -> 0x7c
    0xd3 -> 0x93
    0xd4 -> 0x03
    0xd5 -> 0x43
    0xd6 -> 0x29
    0xd7 -> 0x12
    0xd8 -> 0x3c
    0xd9 -> 0x5a
    0xda -> 0x73
    0xdb -> 0x4d
    0xdc -> 0x27
    0xdd -> 0x8e
    0xde -> 0x45
    0xdf -> 0x82
    0xe0 -> 0x84
    0xe1 -> 0x40
    0xe2 -> 0x98
    0xe3 -> 0x67
    0xe4 -> 0x80
    0xe5 -> 0xf4
    0xe6 -> 0xe9
    0xe7 -> 0x32
    0xe8 -> 0x68
    0xe9 -> 0x2e
    0xea -> 0xe4
    0xeb -> 0xdb
    0xec -> 0xf7
    0xed -> 0x0b
    0xee -> 0x81
    0xef -> 0x06
    0xf0 -> 0x88
    0xf1 -> 0x2b
    0xf2 -> 0xf3
    0xf3 -> 0x1e
    0xf4 -> 0xca
    0xf5 -> 0x07
    0xf6 -> 0x74
    0xf7 -> 0x7b
    0xf8 -> 0xf2
    0xf9 -> 0x0d
    0xfa -> 0xd2
    0xfb -> 0x64
    0xfc -> 0xc4
    0xfd -> 0xba
    0xfe -> 0xd5
    else -> 0x86
  }
}
