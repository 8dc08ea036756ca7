/*
 * Converts ClientSettings to and from any kotlinx.serialization format as a structure of fifteen
 * elements. The file-level suppression lets it use the library's internal GeneratedSerializer and
 * PluginGeneratedSerialDescriptor. When the object loads, it unpacks a string table, and the init
 * block then builds the descriptor; the serial name and element names come from decodeString,
 * which decodes table entries on first use and caches them. childSerializers, deserialize and
 * serialize all depend on one element order, so index i in the descriptor matches position i in
 * childSerializers and fieldi in deserialize.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Hidden deprecation keeps source code from referring to this object by name, while the
 * serialization runtime can still reach it.
 */
@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
object ClientSettingsSerializer : GeneratedSerializer<ClientSettings> {
  /**
   * Assigned exactly once, in the init block below, rather than at its declaration.
   */
  @org.jetbrains.annotations.NotNull
  public override val descriptor: SerialDescriptor
  
  /**
   * Property initializers and the init block run in textual order, so this table and the two
   * arrays below must stay declared above init, which already calls decodeString.
   */
  private val encodedStrings: Array<kotlin.String> = unpackStrings()
  
  /**
   * Per-slot cache for decodeString; a null entry means that slot has not been decoded yet. Its
   * size of 19 matches the table built by unpackStrings.
   */
  private val decodedStrings: Array<kotlin.String?> = arrayOfNulls<kotlin.String?>(19)
  
  /**
   * Lookup indexed by the low byte of an encoded string's first character, which is why it has 256
   * entries; decodeString subtracts the looked-up value from both seeds.
   */
  private val decodeTable: IntArray = intArrayOf(
      254, 183, 85, 35, 168, 113, 133, 201, 172, 51, 77, 207, 10, 102, 184, 223,
      160, 101, 210, 24, 233, 226, 159, 33, 149, 213, 231, 230, 141, 91, 107, 221,
      50, 182, 8, 52, 251, 187, 216, 171, 61, 250, 45, 0, 100, 243, 164, 142,
      58, 34, 196, 87, 192, 218, 124, 139, 81, 237, 152, 208, 127, 25, 65, 92,
      174, 98, 14, 27, 137, 68, 247, 227, 36, 176, 64, 42, 66, 63, 215, 180,
      147, 16, 82, 181, 220, 173, 156, 40, 7, 47, 20, 170, 214, 105, 60, 246,
      239, 153, 71, 140, 148, 84, 6, 199, 95, 43, 248, 83, 76, 205, 53, 67,
      104, 17, 197, 204, 46, 143, 3, 116, 209, 23, 235, 134, 129, 39, 44, 38,
      166, 185, 26, 228, 163, 37, 86, 219, 225, 151, 9, 200, 99, 69, 150, 144,
      89, 70, 146, 211, 108, 242, 90, 11, 109, 194, 234, 165, 75, 126, 73, 157,
      80, 106, 162, 245, 112, 118, 241, 41, 224, 198, 130, 186, 123, 114, 136, 115,
      206, 19, 167, 154, 96, 30, 120, 169, 94, 111, 240, 62, 189, 103, 178, 18,
      54, 135, 236, 232, 253, 229, 88, 72, 131, 252, 74, 128, 59, 155, 238, 78,
      4, 48, 158, 222, 1, 117, 79, 179, 255, 22, 217, 32, 188, 249, 161, 125,
      212, 29, 2, 203, 175, 93, 97, 56, 195, 121, 138, 193, 15, 190, 49, 21,
      202, 119, 132, 13, 122, 177, 145, 12, 191, 28, 31, 55, 244, 5, 110, 57)
  
  // Splits each packed blob into length-prefixed chunks (the first chunk's length is fixed)
  // and unmasks every chunk with the blob's key.
  private fun unpackStrings(): Array<kotlin.String> {
    // Filled in order through count, across both blobs, so the blobs together must yield no more
    // than 19 chunks.
    val strings: Array<kotlin.String> = Array<kotlin.String>(19) { "" }
    val blobs: Array<kotlin.String> = arrayOf("", "")
    val firstLengths: IntArray = intArrayOf(7, 12)
    val keys: IntArray = intArrayOf(50, 64)
    val chunkMask: IntArray = intArrayOf(17, 127, 36, 90, 69, 88, 34)
    var count: kotlin.Int = 0
    // count is not reset between blobs, so the second blob's chunks continue where the first
    // blob's chunks ended.
    for (blob in blobs.indices) {
      val packed: kotlin.String = blobs[blob]
      var length: kotlin.Int = firstLengths[blob]
      var start: kotlin.Int = 0
      while (true) {
        val chunk: CharArray = packed.substring(start, start + length).toCharArray()
        for (j in chunk.indices) {
          // The mask repeats every seven characters within a chunk; for example, position 8 reuses
          // chunkMask[1] because 8 % 7 = 1. It restarts at each chunk because j counts from zero.
          chunk[j] = chunk[j].code.xor(keys[blob].xor(chunkMask[j % 7])).toChar()
        }
        // Interning lets equal decoded names share one String instance.
        strings[count++] = kotlin.text.String(chunk).intern()
        start += length
        // Stops once the cursor reaches the end, so no length prefix is read past the last chunk.
        if (start >= packed.length) break
        // Every chunk after the first is preceded by one character whose code is its length;
        // start++ then steps past that prefix character.
        length = packed[start].code
        start++
      }
    }
    return strings
  }
  
  // Lazily decodes and caches the string stored in the slot selected by code and key.
  private fun decodeString(code: kotlin.Int, salt: kotlin.Int, key: kotlin.Int): kotlin.String {
    // The slot is masked to 16 bits, but it indexes arrays of 19 entries, so only results from 0
    // to 18 are usable.
    val slot: kotlin.Int = (code.xor(key).xor(0xfffff1e3.toInt()).and(65535))
    // Each slot is decoded at most once; later calls return the cached, interned string.
    if (decodedStrings[slot] == null) {
      val charArray: CharArray = encodedStrings[slot].toCharArray()
      val c: Char = charArray.get(0)
      val decoded: kotlin.Int = decodeTable[
        (c.code.and(255))]
      // salt xor key supplies two seed bytes: bits 8 to 15 go to highSeed and bits 0 to 7 go to
      // lowSeed.
      val decoded2: kotlin.Int = salt.xor(key)
      var highSeed: kotlin.Int = (decoded2.and(65535).ushr(8).minus(decoded))
      // Wraps the difference back into 0..255. For example, a seed byte of 10 minus a table value
      // of 30 gives -20, which becomes 236.
      if (highSeed < 0) highSeed = highSeed + 256
      var lowSeed: kotlin.Int = (decoded2.and(255).minus(decoded))
      if (lowSeed < 0) lowSeed = lowSeed + 256
  
      // Even positions use lowSeed and odd positions use highSeed, so the two interleaved
      // sequences of characters are decoded independently.
      for (index in charArray.indices) {
        val c: Char = charArray.get(index)
        val newChar: Char
        if ((index % 2 == 0)) {
          newChar = c.code.xor(lowSeed).toChar()
          // Rotates the 8-bit seed left by five bits, then mixes in the character just decoded.
          // Each even character's key therefore depends on all the even characters before it, and
          // decoding must run from left to right.
          lowSeed = lowSeed.shl(5).or(lowSeed.ushr(3)).xor(newChar.code).and(255)
        } else {
          newChar = c.code.xor(highSeed).toChar()
          // Same rotate-and-mix step for the odd positions, chained only through the odd
          // characters.
          highSeed = highSeed.shl(5).or(highSeed.ushr(3)).xor(newChar.code).and(255)
        }
        
        charArray.set(index, newChar)
      }
      decodedStrings[slot] = kotlin.text.String(charArray).intern()
    }
    // Safe to assert non-null because the branch above fills the slot whenever it was empty.
    return decodedStrings[slot]!!
  }
  
  init {
    // The count of 15 must equal the number of addElement calls and the length of the
    // childSerializers array.
    descriptor = PluginGeneratedSerialDescriptor(decodeString(344737907, -344732742, -344737389), this, 15).apply {
      // The isOptional flags mark elements 2, 3, 8, 10, 11, 13 and 14 as optional; these are the
      // elements deserialize may legitimately find absent. The other eight are required.
      addElement(decodeString(344737908, -344738369, -344737389), isOptional = false)
      addElement(decodeString(344737909, 344739042, -344737389), isOptional = false)
      addElement(decodeString(344737910, 344750532, -344737389), isOptional = true)
      addElement(decodeString(344737911, 344748782, -344737389), isOptional = true)
      addElement(decodeString(344737912, -344747547, -344737389), isOptional = false)
      addElement(decodeString(344737913, 344728746, -344737389), isOptional = false)
      addElement(decodeString(344737914, 344739036, -344737389), isOptional = false)
      addElement(decodeString(344737915, -344726054, -344737389), isOptional = false)
      addElement(decodeString(344737916, -344733050, -344737389), isOptional = true)
      addElement(decodeString(344737917, -344749400, -344737389), isOptional = false)
      addElement(decodeString(344737918, 344741387, -344737389), isOptional = true)
      addElement(decodeString(344737919, 344741344, -344737389), isOptional = true)
      addElement(decodeString(344737888, -344720225, -344737389), isOptional = false)
      addElement(decodeString(344737889, 344725720, -344737389), isOptional = true)
      addElement(decodeString(344737890, -344739099, -344737389), isOptional = true)
    }
  }
  
  
  /**
   * Position i must be the serializer used for element i in deserialize. The nullable wrappers
   * cover elements 2, 3, 8, 10, 11, 13 and 14, which are read with
   * decodeNullableSerializableElement.
   */
  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(String.serializer(),
    String.serializer(),
    String.serializer().nullable,
    String.serializer().nullable,
    String.serializer(),
    String.serializer(),
    String.serializer(),
    String.serializer(),
    ExtraOptions.serializer().nullable,
    ListSerializer(String.serializer()),
    String.serializer().nullable,
    ClientMode.serializer().nullable,
    SetSerializer(Participant.serializer()),
    String.serializer().nullable,
    String.serializer().nullable,
    )
  
  public override fun deserialize(decoder: Decoder): ClientSettings {
    val descriptor: SerialDescriptor = descriptor
    // Every beginStructure must be matched by the endStructure below once all elements have been
    // read.
    val compositeDecoder: CompositeDecoder = decoder.beginStructure(descriptor)
    // Bit i is set when element i is read. For example, input containing only elements 0 and 4
    // yields 0b10001, which is 17.
    var bitMask0: kotlin.Int = 0
    var field0: kotlin.String? = null
    var field1: kotlin.String? = null
    var field2: kotlin.String? = null
    var field3: kotlin.String? = null
    var field4: kotlin.String? = null
    var field5: kotlin.String? = null
    var field6: kotlin.String? = null
    var field7: kotlin.String? = null
    var field8: ExtraOptions? = null
    var field9: kotlin.collections.List<kotlin.String>? = null
    var field10: kotlin.String? = null
    var field11: ClientMode? = null
    var field12: kotlin.collections.Set<Participant>? = null
    var field13: kotlin.String? = null
    var field14: kotlin.String? = null
    // When the format promises all elements in declaration order, all fifteen are read directly
    // without index lookups, and every bit ends up set (0b111111111111111, which is 32767).
    if (compositeDecoder.decodeSequentially()) {
      field0 = compositeDecoder.decodeStringElement(descriptor, 0)
      bitMask0 = bitMask0.or(0b1)
      field1 = compositeDecoder.decodeStringElement(descriptor, 1)
      bitMask0 = bitMask0.or(0b10)
      // The current value, still null here, is passed as the previous value, as the decoder API
      // expects.
      field2 = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, String.serializer(), field2)
      bitMask0 = bitMask0.or(0b100)
      field3 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, String.serializer(), field3)
      bitMask0 = bitMask0.or(0b1000)
      field4 = compositeDecoder.decodeStringElement(descriptor, 4)
      bitMask0 = bitMask0.or(0b10000)
      field5 = compositeDecoder.decodeStringElement(descriptor, 5)
      bitMask0 = bitMask0.or(0b100000)
      field6 = compositeDecoder.decodeStringElement(descriptor, 6)
      bitMask0 = bitMask0.or(0b1000000)
      field7 = compositeDecoder.decodeStringElement(descriptor, 7)
      bitMask0 = bitMask0.or(0b10000000)
      field8 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, ExtraOptions.serializer(), field8)
      bitMask0 = bitMask0.or(0b100000000)
      field9 = compositeDecoder.decodeSerializableElement(descriptor, 9, ListSerializer(String.serializer()), field9)
      bitMask0 = bitMask0.or(0b1000000000)
      field10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, String.serializer(), field10)
      bitMask0 = bitMask0.or(0b10000000000)
      field11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, ClientMode.serializer(), field11)
      bitMask0 = bitMask0.or(0b100000000000)
      field12 = compositeDecoder.decodeSerializableElement(descriptor, 12, SetSerializer(Participant.serializer()), field12)
      bitMask0 = bitMask0.or(0b1000000000000)
      field13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, String.serializer(), field13)
      bitMask0 = bitMask0.or(0b10000000000000)
      field14 = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, String.serializer(), field14)
      bitMask0 = bitMask0.or(0b100000000000000)
    } else {
      // Otherwise the format reports indices one at a time until DECODE_DONE, so elements may come
      // in any order or be absent. A repeated index is decoded again and replaces the earlier
      // value.
      while (true) {
        val index = compositeDecoder.decodeElementIndex(descriptor)
        when (index) {
          CompositeDecoder.DECODE_DONE -> break
          0 -> {
            field0 = compositeDecoder.decodeStringElement(descriptor, 0)
            bitMask0 = bitMask0.or(0b1)
          }
          1 -> {
            field1 = compositeDecoder.decodeStringElement(descriptor, 1)
            bitMask0 = bitMask0.or(0b10)
          }
          2 -> {
            field2 = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, String.serializer(), field2)
            bitMask0 = bitMask0.or(0b100)
          }
          3 -> {
            field3 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, String.serializer(), field3)
            bitMask0 = bitMask0.or(0b1000)
          }
          4 -> {
            field4 = compositeDecoder.decodeStringElement(descriptor, 4)
            bitMask0 = bitMask0.or(0b10000)
          }
          5 -> {
            field5 = compositeDecoder.decodeStringElement(descriptor, 5)
            bitMask0 = bitMask0.or(0b100000)
          }
          6 -> {
            field6 = compositeDecoder.decodeStringElement(descriptor, 6)
            bitMask0 = bitMask0.or(0b1000000)
          }
          7 -> {
            field7 = compositeDecoder.decodeStringElement(descriptor, 7)
            bitMask0 = bitMask0.or(0b10000000)
          }
          8 -> {
            field8 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, ExtraOptions.serializer(), field8)
            bitMask0 = bitMask0.or(0b100000000)
          }
          9 -> {
            field9 = compositeDecoder.decodeSerializableElement(descriptor, 9, ListSerializer(String.serializer()), field9)
            bitMask0 = bitMask0.or(0b1000000000)
          }
          10 -> {
            field10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, String.serializer(), field10)
            bitMask0 = bitMask0.or(0b10000000000)
          }
          11 -> {
            field11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, ClientMode.serializer(), field11)
            bitMask0 = bitMask0.or(0b100000000000)
          }
          12 -> {
            field12 = compositeDecoder.decodeSerializableElement(descriptor, 12, SetSerializer(Participant.serializer()), field12)
            bitMask0 = bitMask0.or(0b1000000000000)
          }
          13 -> {
            field13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, String.serializer(), field13)
            bitMask0 = bitMask0.or(0b10000000000000)
          }
          14 -> {
            field14 = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, String.serializer(), field14)
            bitMask0 = bitMask0.or(0b100000000000000)
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    compositeDecoder.endStructure(descriptor)
    // The mask tells the constructor which of the fifteen values were actually read; fields left
    // null because they were absent are distinguished from decoded values only through their bit.
    return ClientSettings(bitMask0,
        field0,
        field1,
        field2,
        field3,
        field4,
        field5,
        field6,
        field7,
        field8,
        field9,
        field10,
        field11,
        field12,
        field13,
        field14,
        null,
        )
  }
  
  public override fun serialize(encoder: Encoder, `value`: ClientSettings): Unit {
    val descriptor: SerialDescriptor = descriptor
    val compositeEncoder: CompositeEncoder = encoder.beginStructure(descriptor)
    // The per-field writing is delegated to ClientSettings.write, which receives the same
    // descriptor, so its element indices must follow the order declared in init.
    ClientSettings.write(value, compositeEncoder, descriptor)
    compositeEncoder.endStructure(descriptor)
  }
}
