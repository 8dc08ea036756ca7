/*
 * Serializes and deserializes ClientState as a 16-element structure with kotlinx.serialization.
 * The descriptor names its elements through decryptString, which decodes entries of a string table
 * built by unpackStrings and caches each result. childSerializers, deserialize and the descriptor
 * share one element order, so an index must mean the same field in each. deserialize reads
 * elements either in one sequential pass or by index in any order, tracking which it saw in a bit
 * mask, while serialize hands the writing to ClientState. The private fields must be set up before
 * descriptor, because building it calls decryptString.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.ExperimentalSerializationApi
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

@Suppress("unused")
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object ClientStateSerializer : GeneratedSerializer<ClientState> {
  /**
   * Filled once when the object initializes. decryptString reads entries from here by index and
   * never writes to this array.
   */
  private val strings: Array<String?> = unpackStrings()
  /**
   * Holds decoded names at the same index as strings, where a null slot means not yet decoded.
   * Both tables have 20 slots, so every index decryptString computes must be below 20.
   */
  private val cache: Array<String?> = arrayOfNulls(20)

  /**
   * Looked up by the low byte of an entry's first character, so a lookup needs a value for each
   * index 0 to 255. It is declared above descriptor because object properties initialize top to
   * bottom, and descriptor's initializer already reads this array.
   */
  private val DECRYPT_KEYS = intArrayOf(126, 44, 139, 238, 189, 175, 142, 38, 254, 127,  196, 69, 201, 184,
    181, 221, 43, 182, 67, 74, 177, 148, 143, 140, 150,  14, 77, 243, 68,  15, 133,
    64, 57,  188, 49, 96, 120, 245, 85, 212, 157,  242, 0,  114, 214, 156, 78, 132, 26,
    101, 236, 75, 107,  22, 1, 159, 95, 138, 16, 171, 86,  219, 252, 112, 239, 32,
    20, 130, 125,  40, 187, 113, 13, 173, 105, 169, 94, 104,  146, 191, 115, 200,
    61, 247, 240, 51, 204, 134, 170, 56, 226, 84,  62, 45,  251, 83, 71, 55,  216, 136,
    119, 253, 195, 199, 118, 248, 81, 100, 30, 152,  230, 250, 141, 116, 121,
    163, 229, 42, 6, 23,  108, 41, 211, 234, 185, 17, 215, 224,  98,  60, 123, 167,
    79, 11, 145, 76, 73, 203, 111, 99, 88, 207, 31, 19,  131, 249, 117, 18, 93, 246,
    35, 179, 210, 37, 168, 231, 235, 180, 53,  124,  10, 227, 209, 225,
    220, 137, 66, 48, 228, 178, 218, 46, 233, 155, 102,  223, 135,
    128, 70, 80, 103, 33, 90, 89, 244, 106, 176, 8, 164,  172, 192, 110,  109,  129,
    194, 87, 28, 217, 153, 59, 82, 166, 147, 3, 9, 12, 29, 193,  63, 241,
    198, 154, 206,  39, 4, 161,  149,  72,  34, 202, 190,  24, 213,
    183, 92, 47, 7, 21, 160, 208, 255, 58, 186, 65, 97, 165,
    91, 232, 151, 27,  237, 5, 52, 222,  2, 162, 50, 122, 205,  36, 174, 197, 158,
    54, 25)

  /**
   * Passes 16 as the element count, matching the 16 addElement calls, and the boolean on each call
   * marks the element optional. Elements 2, 3, 8, 10, 11, 13, 14 and 15 are optional and the rest
   * are required. Call order fixes each element's index, which must agree with childSerializers
   * and with the indices in deserialize.
   */
  override val descriptor: SerialDescriptor = run {
      val pluginDescriptor = PluginGeneratedSerialDescriptor(decryptString(
          661510290 + 39167, -661510290 - 28132, -661535027), this, 16)
      pluginDescriptor.addElement(decryptString(661510290 + 39172, -661510290 - 24037, -661535027), false)
      pluginDescriptor.addElement(decryptString(661510290 + 39173, -661510290 - 15993, -661535027), false)
      pluginDescriptor.addElement(decryptString(661510290 + 39170, 661510290 + 38604, -661535027),
          true)
      pluginDescriptor.addElement(decryptString(661510290 + 39171, 661510290 + 40405, -661535027), true)
      pluginDescriptor.addElement(decryptString(661510290 + 39176, 661510290 + 29561, -661535027), false)
      pluginDescriptor.addElement(decryptString(661510290 + 39177, -661510290 - 38785, -661535027), false)
      pluginDescriptor.addElement(decryptString(661510290 + 39174, 661510290 + 14020, -661535027), false)
      pluginDescriptor.addElement(decryptString(661510290 + 39175, 661510290 + 28494, -661535027), false)
      pluginDescriptor.addElement(decryptString(661510290 + 39180, 661510290 + 40672, -661535027),
          true)
      pluginDescriptor.addElement(decryptString(661510290 + 39181, -661510290 - 42146, -661535027), false)
      pluginDescriptor.addElement(decryptString(661510290 + 39178, 661510290 + 13331, -661535027),
          true)
      pluginDescriptor.addElement(decryptString(661510290 + 39179, -661510290 - 39190, -661535027), true)
      pluginDescriptor.addElement(decryptString(661510290 + 39152, 661510290 + 33256, -661535027), false)
      pluginDescriptor.addElement(decryptString(661510290 + 39153, -661510290 - 10793, -661535027), true)
      pluginDescriptor.addElement(decryptString(661510290 + 39150, -661510290 - 42146, -661535027), true)
      pluginDescriptor.addElement(decryptString(661510290 + 39151, 661510290 + 37540, -661535027),
          true)
      pluginDescriptor
    }

  /**
   * ClientState takes no type parameters, so there are no serializers for them.
   */
  override fun typeParametersSerializers(): Array<KSerializer<*>> {
    return emptyArray()
  }

  /**
   * Returns one serializer per descriptor element, in index order. The nullable wrappers line up
   * with the elements deserialize reads through decodeNullableSerializableElement. Element 9 is a
   * list of Endpoint and element 12 is an insertion-ordered set of Capability.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf(StringSerializer, StringSerializer,
        EndpointSerializer.nullable, EndpointSerializer.nullable,
        StringSerializer, StringSerializer, StringSerializer.nullable,
        StringSerializer.nullable, ExtraInfoSerializer.nullable,
        ArrayListSerializer(EndpointSerializer), EndpointSerializer.nullable,
        SessionInfoSerializer.nullable, LinkedHashSetSerializer(Capability.serializer()),
        StringSerializer.nullable, StringSerializer.nullable,
        EndpointSerializer.nullable)
  }

  /**
   * Each value is kept as Any? so it can be passed back as the previous value if the same element
   * appears again. It is cast only when the result is built.
   */
  override fun deserialize(decoder: Decoder): ClientState {
    var bitMask0: Int
    val descriptor: SerialDescriptor = this.descriptor
    val beginStructure: CompositeDecoder = decoder.beginStructure(descriptor)
    var str0: Any? = null
    var str1: Any? = null
    var endpoint2: Any? = null
    var endpoint3: Any? = null
    var str4: Any? = null
    var str5: Any? = null
    var str6: Any? = null
    var str7: Any? = null
    var extraInfo8: Any? = null
    var endpoints9: Any? = null
    var endpoint10: Any? = null
    var sessionInfo11: Any? = null
    var capabilities12: Any? = null
    var str13: Any? = null
    var str14: Any? = null
    var endpoint15: Any? = null
    // In sequential mode the decoder promises every element in index order, so all 16 are read
    // straight through without asking for indices.
    if (beginStructure.decodeSequentially()) {
      str0 = beginStructure.decodeStringElement(descriptor, 0)
      str1 = beginStructure.decodeStringElement(descriptor, 1)
      endpoint2 =
          beginStructure.decodeNullableSerializableElement(descriptor, 2, EndpointSerializer, endpoint2)
      endpoint3 =
          beginStructure.decodeNullableSerializableElement(descriptor, 3, EndpointSerializer, endpoint3)
      str4 = beginStructure.decodeStringElement(descriptor, 4)
      str5 = beginStructure.decodeStringElement(descriptor, 5)
      str6 =
          beginStructure.decodeNullableSerializableElement(descriptor, 6, StringSerializer, str6)
      str7 =
          beginStructure.decodeNullableSerializableElement(descriptor, 7, StringSerializer, str7)
      extraInfo8 =
          beginStructure.decodeNullableSerializableElement(descriptor, 8, ExtraInfoSerializer, extraInfo8)
      endpoints9 = beginStructure.decodeSerializableElement(
          descriptor, 9, ArrayListSerializer(EndpointSerializer), endpoints9)
      endpoint10 =
          beginStructure.decodeNullableSerializableElement(descriptor, 10, EndpointSerializer, endpoint10)
      sessionInfo11 =
          beginStructure.decodeNullableSerializableElement(descriptor, 11, SessionInfoSerializer, sessionInfo11)
      capabilities12 = beginStructure.decodeSerializableElement(
          descriptor, 12, LinkedHashSetSerializer(Capability.serializer()), capabilities12)
      str13 =
          beginStructure.decodeNullableSerializableElement(descriptor, 13, StringSerializer, str13)
      str14 =
          beginStructure.decodeNullableSerializableElement(descriptor, 14, StringSerializer, str14)
      endpoint15 =
          beginStructure.decodeNullableSerializableElement(descriptor, 15, EndpointSerializer, endpoint15)
      // 65535 has the low 16 bits set, one per element, which marks every element as present.
      bitMask0 = 65535
    } else {
      var bitMask2: Int = 0
      var isDone: Boolean = true
      // Loops until decodeElementIndex returns -1, the end of the structure. Elements may arrive
      // in any order or be missing.
      while (isDone) {
        // An index outside 0..15 reaches the else branch, which throws UnknownFieldException with
        // that index.
        val decodeElementIndex: Int = beginStructure.decodeElementIndex(descriptor)
        when (decodeElementIndex) {
          -1 -> isDone = false
          0 -> {
            str0 = beginStructure.decodeStringElement(descriptor, 0)
            // Element n sets bit 1 shl n, so reading only elements 0 and 4 leaves the mask at 1 or
            // 16 = 17. Reading an element twice keeps its bit set and replaces the value.
            bitMask2 = bitMask2 or 1
          }
          1 -> {
            str1 = beginStructure.decodeStringElement(descriptor, 1)
            bitMask2 = bitMask2 or 2
          }
          2 -> {
            endpoint2 = beginStructure.decodeNullableSerializableElement(descriptor, 2,
                EndpointSerializer, endpoint2)
            bitMask2 = bitMask2 or 4
          }
          3 -> {
            endpoint3 = beginStructure.decodeNullableSerializableElement(descriptor, 3,
                EndpointSerializer, endpoint3)
            bitMask2 = bitMask2 or 8
          }
          4 -> {
            str4 = beginStructure.decodeStringElement(descriptor, 4)
            bitMask2 = bitMask2 or 16
          }
          5 -> {
            str5 = beginStructure.decodeStringElement(descriptor, 5)
            bitMask2 = bitMask2 or 32
          }
          6 -> {
            str6 = beginStructure.decodeNullableSerializableElement(descriptor, 6,
                StringSerializer, str6)
            bitMask2 = bitMask2 or 64
          }
          7 -> {
            str7 = beginStructure.decodeNullableSerializableElement(descriptor, 7,
                StringSerializer, str7)
            bitMask2 = bitMask2 or 128
          }
          8 -> {
            extraInfo8 = beginStructure.decodeNullableSerializableElement(descriptor, 8, ExtraInfoSerializer,
                extraInfo8)
            bitMask2 = bitMask2 or 256
          }
          9 -> {
            endpoints9 = beginStructure.decodeSerializableElement(descriptor, 9,
                ArrayListSerializer(EndpointSerializer), endpoints9)
            bitMask2 = bitMask2 or 512
          }
          10 -> {
            endpoint10 = beginStructure.decodeNullableSerializableElement(descriptor, 10,
                EndpointSerializer, endpoint10)
            bitMask2 = bitMask2 or 1024
          }
          11 -> {
            sessionInfo11 = beginStructure.decodeNullableSerializableElement(descriptor, 11,
                SessionInfoSerializer, sessionInfo11)
            bitMask2 = bitMask2 or 2048
          }
          12 -> {
            capabilities12 = beginStructure.decodeSerializableElement(descriptor, 12,
                LinkedHashSetSerializer(Capability.serializer()), capabilities12)
            bitMask2 = bitMask2 or 4096
          }
          13 -> {
            str13 = beginStructure.decodeNullableSerializableElement(descriptor, 13,
                StringSerializer, str13)
            bitMask2 = bitMask2 or 8192
          }
          14 -> {
            str14 = beginStructure.decodeNullableSerializableElement(descriptor, 14,
                StringSerializer, str14)
            bitMask2 = bitMask2 or 16384
          }
          15 -> {
            endpoint15 = beginStructure.decodeNullableSerializableElement(descriptor, 15,
                EndpointSerializer, endpoint15)
            bitMask2 = bitMask2 or 32768
          }
          else -> throw UnknownFieldException(decodeElementIndex)
        }
      }
      bitMask0 = bitMask2
    }
    // Runs after all elements are read and before the result is built, so the decoder finishes the
    // structure first.
    beginStructure.endStructure(descriptor)
    // The mask goes first so the constructor gets, along with the values, which elements were
    // actually read. Elements that were not read are still null here.
    return ClientState(bitMask0, str0 as String?, str1 as String?,
        endpoint2 as Endpoint?, endpoint3 as Endpoint?, str4 as String?, str5 as String?, str6 as String?,
        str7 as String?, extraInfo8 as ExtraInfo?, endpoints9 as List<Endpoint>?, endpoint10 as Endpoint?,
        sessionInfo11 as SessionInfo?, capabilities12 as MutableSet<Capability>?, str13 as String?,
        str14 as String?, endpoint15 as Endpoint?, null)
  }

  /**
   * The field writing is delegated to ClientState.write$Self, wrapped in begin and end structure
   * calls on the same descriptor.
   */
  override fun serialize(encoder: Encoder, value: ClientState) {
    val descriptor: SerialDescriptor = this.descriptor
    val beginStructure: CompositeEncoder = encoder.beginStructure(descriptor)
    ClientState.`write$Self`(value, beginStructure, descriptor)
    beginStructure.endStructure(descriptor)
  }

  // Builds the encoded string table from two blobs of length-prefixed segments, each XOR-ed with its blob key
  private fun unpackStrings(): Array<String?> {
    // Has 20 entries, the same size as cache.
    val table = arrayOfNulls<String>(20)
    val segmentKeys = intArrayOf(79, 101, 11, 109, 47, 102, 36)
    var count = 0
    var blob = ""
    var blobKey = 3
    var segmentLength = 7
    var pos = -1
    var secondBlob = false
    // Each pass skips one position, takes segmentLength characters, decodes and stores them, then
    // reads the next segment length from the character that follows.
    while (true) {
      pos++
      val chars = blob.substring(pos, pos + segmentLength).toCharArray()
      for (j in chars.indices) {
        // Each character is XOR-ed with the blob key combined with segmentKeys, which cycle every
        // 7 positions. For example, with blobKey 3 and j 0 the mask is 3 xor 79 = 76.
        chars[j] = (chars[j].code xor (blobKey xor segmentKeys[j % 7])).toChar()
      }
      // count advances once per segment, so the two blobs together must hold at most 20 segments.
      table[count++] = String(chars).intern()
      pos += segmentLength
      // If characters remain, the one at pos gives the next segment's length and the loop
      // continues in the same blob. Otherwise it moves on.
      if (pos < blob.length) {
        segmentLength = blob[pos].code
        continue
      }
      // Only two blobs are read. After the second is used up the loop ends, and after the first
      // the state resets for the second with key 59 and a first segment length of 23.
      if (secondBlob) break
      blob = ""
      segmentLength = 23
      pos = -1
      blobKey = 59
      secondBlob = true
    }
    return table
  }

  // Decodes a table entry once and caches it
  private fun decryptString(seed1: Int, seed2: Int, encryptedLength: Int): String {
    // The index comes from seed1, encryptedLength and a fixed constant, masked to 16 bits. The
    // same arguments always give the same slot, which is how a cached result is found again.
    val index = (seed1 xor encryptedLength xor 0xffffb75f.toInt()) and  65535
    if (cache[index] == null) {
      val chars = strings[index]!!.toCharArray()
      // k1 takes the low byte and k2 the next byte of seed2 xor encryptedLength. For example, a
      // value of 0x1234 gives k1 = 0x34 and k2 = 0x12.
      var k1 = (seed2 xor encryptedLength) and 255
      var k2 = ((seed2 xor encryptedLength) and 65535) ushr 8
      // Both keys are offset by the table value for the first encoded character, which is read
      // before the loop overwrites chars[0].
      k1 -= DECRYPT_KEYS[chars[0].code and 255]

      // to avoid negatives
      if (k1 < 0) k1 += 256
      k2 -= DECRYPT_KEYS[chars[0].code and 255]
      if (k2 < 0) k2 += 256
      for (i in chars.indices) {
        // Even positions use k1 and odd positions use k2, so the two key streams alternate across
        // the characters.
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor k1).toChar()
          // Kotlin infix calls bind left to right, so the update is (((k1 shl 5) or (k1 ushr 3))
          // xor decoded char) and 255. For example, k1 = 3 and decoded char 65 give 96 or 0 = 96,
          // then 96 xor 65 = 33. Using the decoded character ties each key to all the text before
          // it.
          k1 = k1 shl 5 or (k1 ushr 3) xor chars[i].code and 255
        }
        else {
          chars[i] = (chars[i].code xor k2).toChar()
          k2 = k2 shl 5 or (k2 ushr 3) xor chars[i].code and 255
        }
      }
      // Stored interned, so every later call with the same index returns this String without
      // decoding again.
      cache[index] =  String(chars).intern()
    }
    return cache[index]!!
  }
}
