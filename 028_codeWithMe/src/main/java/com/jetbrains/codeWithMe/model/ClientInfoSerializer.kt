/*
 * Converts ClientInfo to and from kotlinx.serialization formats through a hand-written
 * GeneratedSerializer with sixteen elements, whose names come from an encoded string pool.
 * Property initialization builds the pool first and then the descriptor, whose element names are
 * read through decryptString, so those fields must stay declared in that order. deserialize reads
 * elements either in fixed order or by index, sets one bit per element it reads, and passes that
 * mask with the values to the ClientInfo constructor. serialize hands the value to
 * ClientInfo.write between beginStructure and endStructure. childSerializers gives the serializer
 * for each element in descriptor index order.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

public object ClientInfoSerializer : GeneratedSerializer<ClientInfo> {
  /**
   * Object properties initialize in textual order, and descriptor reads this array through
   * decryptString, so it must stay declared above descriptor or it would still be null when
   * descriptor is built.
   */
  private val encodedStrings: Array<String?> = decodeStringPool()

  /**
   * Per-slot cache of decoded strings, the same size as the pool; a null entry means that slot has
   * not been decoded yet.
   */
  private val decodedStrings: Array<String?> = arrayOfNulls(20)

  /**
   * Indexed by the low byte of a pooled string's first character, so lookups use indices 0 to 255;
   * the value found is the shift that decryptString subtracts from both starting keys.
   */
  private val keyTable: IntArray = intArrayOf(215, 166, 182, 82, 226, 233, 47, 147, 87, 199, 223, 86, 247, 209, 64, 156, 176, 206, 21, 85, 248, 70, 6, 184, 251, 53, 244, 39, 1, 207, 100, 224, 75, 197, 107, 255, 80, 34, 185, 160, 129, 117, 66, 188, 36, 145, 189, 183, 88, 46, 54, 186, 161, 98, 49, 130, 78, 227, 33, 111, 35, 118, 229, 60, 11, 92, 108, 23, 63, 151, 221, 175, 26, 104, 241, 12, 167, 48, 146, 67, 234, 44, 22, 204, 90, 142, 193, 191, 250, 3, 55, 128, 196, 96, 173, 50, 93, 69, 155, 38, 16, 122, 152, 77, 180, 178, 9, 217, 126, 18, 81, 68, 219, 89, 238, 32, 230, 76, 103, 4, 61, 246, 149, 91, 10, 225, 253, 41, 37, 201, 102, 195, 97, 5, 242, 214, 144, 150, 15, 71, 30, 134, 120, 40, 254, 232, 52, 203, 110, 168, 237, 231, 222, 141, 19, 124, 171, 148, 105, 109, 228, 169, 154, 127, 240, 163, 65, 57, 198, 162, 164, 62, 205, 157, 235, 213, 177, 236, 7, 84, 25, 252, 45, 192, 158, 143, 249, 101, 243, 83, 14, 125, 136, 51, 113, 138, 58, 218, 112, 194, 190, 131, 115, 56, 211, 106, 239, 212, 59, 116, 42, 137, 202, 172, 121, 73, 153, 135, 0, 220, 114, 94, 245, 29, 133, 210, 187, 20, 43, 72, 132, 159, 99, 17, 31, 139, 8, 200, 2, 208, 170, 74, 27, 174, 216, 165, 119, 140, 181, 24, 95, 123, 28, 13, 179, 79)

  /**
   * The boolean passed to each addElement marks it optional, so indices 2, 3, 8, 10, 11, 13, 14
   * and 15 may be absent while the other eight are required. The index order here must match
   * childSerializers and the index branches in deserialize.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(decryptString(-1892362514, 1892355156, 1892371942), ClientInfoSerializer, 16).apply {
      addElement(decryptString(-1892362519, -1892355811, 1892371942), false)
      addElement(decryptString(-1892362520, -1892382723, 1892371942), false)
      addElement(decryptString(-1892362517, -1892375419, 1892371942), true)
      addElement(decryptString(-1892362518, -1892358494, 1892371942), true)
      addElement(decryptString(-1892362523, -1892361504, 1892371942), false)
      addElement(decryptString(-1892362524, -1892382978, 1892371942), false)
      addElement(decryptString(-1892362521, 1892356724, 1892371942), false)
      addElement(decryptString(-1892362522, 1892360073, 1892371942), false)
      addElement(decryptString(-1892362527, -1892357890, 1892371942), true)
      addElement(decryptString(-1892362528, -1892370541, 1892371942), false)
      addElement(decryptString(-1892362525, -1892383755, 1892371942), true)
      addElement(decryptString(-1892362526, -1892374470, 1892371942), true)
      addElement(decryptString(-1892362499, -1892358782, 1892371942), false)
      addElement(decryptString(-1892362500, -1892355690, 1892371942), true)
      addElement(decryptString(-1892362497, 1892361985, 1892371942), true)
      addElement(decryptString(-1892362498, -1892358647, 1892371942), true)
  }

  /**
   * Elements 6 and 7 are nullable yet required, so they must be present but may hold null. The
   * list and set serializers are constructed anew on each call.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer, OptionsSerializer.nullable, OptionsSerializer.nullable, StringSerializer, StringSerializer, StringSerializer.nullable, StringSerializer.nullable, SessionSerializer.nullable, ArrayListSerializer(OptionsSerializer), OptionsSerializer.nullable, PermissionsSerializer.nullable, LinkedHashSetSerializer(Feature.serializer()), StringSerializer.nullable, StringSerializer.nullable, OptionsSerializer.nullable)

  override fun deserialize(decoder: Decoder): ClientInfo {
    val descriptor = this.descriptor
    val `input`: CompositeDecoder = decoder.beginStructure(descriptor)
    var memberDescriptorName: String? = null
    var displayName: String? = null
    var language: Location? = null
    var theme: Location? = null
    var colorScheme: String? = null
    var fontFamily: String? = null
    var currentOs: String? = null
    var initialOs: String? = null
    var session: Session? = null
    var projectContexts: List<Location>? = null
    var editorLanguages: Location? = null
    var permissions: Permissions? = null
    var features: Set<Feature>? = null
    var sessionId: String? = null
    var connectUrl: String? = null
    var serializableFirstError: Location? = null
    var readNext: Boolean = true
    // Bit i is set once element i has been read, with value 1 shl i; after the sequential branch
    // it is 65535, all sixteen bits.
    var seenMask: Int = 0
    // The format supplies every element in declaration order, so no indices are read.
    if (input.decodeSequentially()) {
      memberDescriptorName = input.decodeStringElement(descriptor, 0)
      seenMask = seenMask or 1
      displayName = input.decodeStringElement(descriptor, 1)
      seenMask = seenMask or 2
      language = input.decodeNullableSerializableElement(descriptor, 2, OptionsSerializer, language)
      seenMask = seenMask or 4
      theme = input.decodeNullableSerializableElement(descriptor, 3, OptionsSerializer, theme)
      seenMask = seenMask or 8
      colorScheme = input.decodeStringElement(descriptor, 4)
      seenMask = seenMask or 16
      fontFamily = input.decodeStringElement(descriptor, 5)
      seenMask = seenMask or 32
      currentOs = input.decodeNullableSerializableElement(descriptor, 6, StringSerializer, currentOs)
      seenMask = seenMask or 64
      initialOs = input.decodeNullableSerializableElement(descriptor, 7, StringSerializer, initialOs)
      seenMask = seenMask or 128
      session = input.decodeNullableSerializableElement(descriptor, 8, SessionSerializer, session)
      seenMask = seenMask or 256
      projectContexts = input.decodeSerializableElement(descriptor, 9, ArrayListSerializer(OptionsSerializer), projectContexts)
      seenMask = seenMask or 512
      editorLanguages = input.decodeNullableSerializableElement(descriptor, 10, OptionsSerializer, editorLanguages)
      seenMask = seenMask or 1024
      permissions = input.decodeNullableSerializableElement(descriptor, 11, PermissionsSerializer, permissions)
      seenMask = seenMask or 2048
      features = input.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer(Feature.serializer()), features)
      seenMask = seenMask or 4096
      sessionId = input.decodeNullableSerializableElement(descriptor, 13, StringSerializer, sessionId)
      seenMask = seenMask or 8192
      connectUrl = input.decodeNullableSerializableElement(descriptor, 14, StringSerializer, connectUrl)
      seenMask = seenMask or 16384
      serializableFirstError = input.decodeNullableSerializableElement(descriptor, 15, OptionsSerializer, serializableFirstError)
      seenMask = seenMask or 32768
    } else {
      do {
        // An element may be skipped in this mode, in which case its variable keeps null and its
        // bit stays clear.
        val index = input.decodeElementIndex(descriptor)
        // Any index other than DECODE_DONE or 0 to 15 raises UnknownFieldException.
        when (index) {
          // Only this branch clears readNext, so the do-while ends after this iteration.
          CompositeDecoder.DECODE_DONE -> readNext = false
          0 -> {
            seenMask = seenMask or 1
            memberDescriptorName = input.decodeStringElement(descriptor, 0)
          }
          1 -> {
            seenMask = seenMask or 2
            displayName = input.decodeStringElement(descriptor, 1)
          }
          2 -> {
            seenMask = seenMask or 4
            language = input.decodeNullableSerializableElement(descriptor, 2, OptionsSerializer, language)
          }
          3 -> {
            seenMask = seenMask or 8
            theme = input.decodeNullableSerializableElement(descriptor, 3, OptionsSerializer, theme)
          }
          4 -> {
            seenMask = seenMask or 16
            colorScheme = input.decodeStringElement(descriptor, 4)
          }
          5 -> {
            seenMask = seenMask or 32
            fontFamily = input.decodeStringElement(descriptor, 5)
          }
          6 -> {
            seenMask = seenMask or 64
            currentOs = input.decodeNullableSerializableElement(descriptor, 6, StringSerializer, currentOs)
          }
          7 -> {
            seenMask = seenMask or 128
            initialOs = input.decodeNullableSerializableElement(descriptor, 7, StringSerializer, initialOs)
          }
          8 -> {
            seenMask = seenMask or 256
            session = input.decodeNullableSerializableElement(descriptor, 8, SessionSerializer, session)
          }
          9 -> {
            seenMask = seenMask or 512
            // The earlier list is passed back as previousValue, so if this index repeats, the
            // collection serializer can merge with the entries already read instead of starting
            // over.
            projectContexts = input.decodeSerializableElement(descriptor, 9, ArrayListSerializer(OptionsSerializer), projectContexts)
          }
          10 -> {
            seenMask = seenMask or 1024
            editorLanguages = input.decodeNullableSerializableElement(descriptor, 10, OptionsSerializer, editorLanguages)
          }
          11 -> {
            seenMask = seenMask or 2048
            permissions = input.decodeNullableSerializableElement(descriptor, 11, PermissionsSerializer, permissions)
          }
          12 -> {
            seenMask = seenMask or 4096
            features = input.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer(Feature.serializer()), features)
          }
          13 -> {
            seenMask = seenMask or 8192
            sessionId = input.decodeNullableSerializableElement(descriptor, 13, StringSerializer, sessionId)
          }
          14 -> {
            seenMask = seenMask or 16384
            connectUrl = input.decodeNullableSerializableElement(descriptor, 14, StringSerializer, connectUrl)
          }
          15 -> {
            seenMask = seenMask or 32768
            serializableFirstError = input.decodeNullableSerializableElement(descriptor, 15, OptionsSerializer, serializableFirstError)
          }
          else -> throw UnknownFieldException(index)
        }
      } while(readNext)
    }
    // Called only after all elements are read on either branch, letting the decoder check or
    // consume the end of the structure.
    input.endStructure(descriptor)
    // The mask goes first so ClientInfo receives which elements were read alongside their values;
    // the trailing null fills the constructor's last parameter.
    return ClientInfo(seenMask, memberDescriptorName, displayName, language, theme, colorScheme, fontFamily, currentOs, initialOs, session, projectContexts, editorLanguages, permissions, features, sessionId, connectUrl, serializableFirstError, null)
  }

  override fun serialize(encoder: Encoder, `value`: ClientInfo) {
    val descriptor = this.descriptor
    val output: CompositeEncoder = encoder.beginStructure(descriptor)
    // ClientInfo.write emits the elements and must run between beginStructure and endStructure on
    // the same descriptor.
    ClientInfo.write(`value`, output, descriptor)
    output.endStructure(descriptor)
  }

  // Builds the obfuscated string pool; each chunk is XOR-masked with a pass key and a 7-entry pattern.
  private fun decodeStringPool(): Array<String?> {
    // Each character of a chunk is XORed with passKey XOR pattern[index % 7], so the pattern
    // repeats every seven characters.
    val pattern = intArrayOf(118, 107, 1, 89, 105, 4, 26)
    val pool = arrayOfNulls<String>(20)
    var count = 0
    var data = ""
    var dataLength = "".length
    // position starts at -1 because the loop increments it before each substring, so the first
    // chunk starts at 0.
    var chunkLength = 7
    var position = -1
    var passKey = 13
    var secondPass = false
    while (true) {
      position++
      val chars = data.substring(position, position + chunkLength).toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (passKey xor pattern[index % 7])).toChar()
        index++
      } while (index < chars.size)
      // Chunks fill pool slots in order, with count rising by one per chunk across both passes.
      pool[count++] = String(chars).intern()
      position += chunkLength
      // The character after a chunk holds the next chunk's length; for example, a chunk at 0 of
      // length 7 leaves position at 7, data[7].code becomes chunkLength, and the next chunk starts
      // at 8.
      if (position < dataLength) {
        chunkLength = data[position].code
        continue
      }
      // When a pass runs out of data, the first time switches to the second-pass settings (passKey
      // 65, chunk length 23, position reset), and the second time ends the loop.
      if (secondPass) break
      secondPass = true
      data = ""
      dataLength = "".length
      chunkLength = 23
      position = -1
      passKey = 65
    }
    return pool
  }

  // Decodes one pooled string on first use and caches it.
  private fun decryptString(id: Int, mix: Int, key: Int): String {
    // The three XORed ints are masked to their low 16 bits to form the index into both string
    // arrays, so the result has to land below 20.
    val slot = (id xor key xor 0xffff9b0b.toInt()) and 0xffff
    if (decodedStrings[slot] == null) {
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = keyTable[chars[0].code and 0xff]
      val mixed = mix xor key
      // Starting keys come from mix XOR key: the low byte for even positions and the next byte for
      // odd ones, each reduced by shift and wrapped into 0 to 255. For example, a low byte of 10
      // with shift 200 gives -190, which wraps to 66.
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
          // After a character is decoded, its key is rotated right by three bits within a byte and
          // XORed with the decoded character. Each key therefore depends on all earlier characters
          // of the same parity, and even and odd positions keep separate keys.
          evenKey = ((evenKey ushr 3) or (evenKey shl 5) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3) or (oddKey shl 5) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot return this instance without
      // decoding again.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }
}
