/*
 * Turns a ConnectionConfig into structured output and back using kotlinx.serialization, with a
 * ten-element descriptor whose element names come from a packed string table. deserialize reads
 * the elements in order or by index, records each element it read as a bit in an Int mask, and
 * passes that mask with the values to the ConnectionConfig constructor, while serialize hands the
 * writing to ConnectionConfig.writeSelf. Strings are unpacked once into encryptedStrings, then
 * decoded and cached on demand by decryptString. A key array and two exception mappers are fetched
 * from method handles made by a ModelBootstrap method and kept in the four shared Linkage cells,
 * so each lookup happens at most once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import com.jetbrains.rd.ide.model.ModelBootstrap
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.net.URI
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * This synthesized declaration should not be use directly
 */
@OptIn(InternalSerializationApi::class)
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN, replaceWith = ReplaceWith(expression = ""))
object ConfigSerializer : GeneratedSerializer<ConnectionConfig> {

  // Packed string table, unpacked once when the object is created.
  private val encryptedStrings: Array<String?> = unpackStrings()

  /**
   * Decoded strings, one slot per packed entry; the size matches the 14 entries unpackStrings
   * produces, so any index decryptString computes must fall below 14.
   */
  private val stringCache: Array<String?> = arrayOfNulls(14)

  /**
   * Built once when the object is created; it must be declared after encryptedStrings and
   * stringCache, because buildDescriptor reads both and they would still be null if initialised
   * later.
   */
  override val descriptor: SerialDescriptor = buildDescriptor()

  private fun buildDescriptor(): SerialDescriptor {
    val seed = 37250430140986L
    // Each element name is found by handing decryptString a different id and salt; the second
    // argument of addElement marks elements 1, 4, 6, 8 and 9 as optional, the same indexes that
    // childSerializers makes nullable.
    val serialDescriptor = PluginGeneratedSerialDescriptor(decryptString(178779480 + 14735, -178779480 - 9272, seed.toInt()), this, 10)
    serialDescriptor.addElement(decryptString(178779480 + 14728, 178779480 + 23394, seed.toInt()), false)
    serialDescriptor.addElement(decryptString(178779480 + 14729, -178779480 - 11700, seed.toInt()), true)
    serialDescriptor.addElement(decryptString(178779480 + 14730, 178779480 + 4114, seed.toInt()), false)
    serialDescriptor.addElement(decryptString(178779480 + 14731, -178779480 - 16115, seed.toInt()), false)
    serialDescriptor.addElement(decryptString(178779480 + 14740, 178779480 + 30314, seed.toInt()), true)
    serialDescriptor.addElement(decryptString(178779480 + 14741, -178779480 - 11403, seed.toInt()), false)
    serialDescriptor.addElement(decryptString(178779480 + 14742, -178779480 - 32216, seed.toInt()), true)
    serialDescriptor.addElement(decryptString(178779480 + 14743, -178779480 - 12668, seed.toInt()), false)
    serialDescriptor.addElement(decryptString(178779480 + 14736, -178779480 - 34889, seed.toInt()), true)
    serialDescriptor.addElement(decryptString(178779480 + 14737, 178779480 + 11917, seed.toInt()), true)
    return serialDescriptor
  }

  /**
   * Positions here must match the descriptor's element indexes and the serializers deserialize
   * passes for the same index; reordering either side would read elements with the wrong
   * serializer.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    val serializers = arrayOfNulls<KSerializer<*>>(10)
    serializers[0] = String.serializer()
    serializers[1] = String.serializer().nullable
    serializers[2] = UriSerializer
    serializers[3] = UriSerializer
    serializers[4] = ConnectionOptionsSerializer.nullable
    serializers[5] = SetSerializer(ConnectionFeature.serializer())
    serializers[6] = String.serializer().nullable
    serializers[7] = ListSerializer(ConnectionEntrySerializer)
    serializers[8] = Int.serializer().nullable
    serializers[9] = ConnectionMetadataSerializer.nullable
    @Suppress("UNCHECKED_CAST")
    return serializers as Array<KSerializer<*>>
  }

  /**
   * Each element that is read sets bit 1 shl index in mask, so a stream holding only elements 0,
   * 2, 3, 5 and 7 gives 1 + 4 + 8 + 0x20 + 0x80 = 173, and reading all ten gives 0x3FF.
   */
  override fun deserialize(decoder: Decoder): ConnectionConfig {
    val seed = 128474722021031L
    val descriptor = this.descriptor
    var readMore = true
    var mask = 0
    // A null result forces the sequential path below, whatever the decoder itself supports.
    val keys = opaqueKeys(3256465998429696155L, seed)
    var text: String? = null
    var optionalText: String? = null
    var firstUri: URI? = null
    var secondUri: URI? = null
    var options: ConnectionOptions? = null
    var features: Set<ConnectionFeature>? = null
    var secondOptionalText: String? = null
    var entries: List<ConnectionEntry>? = null
    var number: Int? = null
    var metadata: ConnectionMetadata? = null
    val composite = decoder.beginStructure(descriptor)
    // If the decoder throws UnknownFieldException here, the exception goes through the cell-2
    // mapper, and the UnknownFieldException that yields goes through the cell-3 mapper before it
    // is thrown.
    val sequential = try {
      keys == null || composite.decodeSequentially()
    } catch (exception: UnknownFieldException) {
      try {
        throw mapFieldException(exception, 3260287006739290731L, seed)
      } catch (mapped: UnknownFieldException) {
        throw mapRethrownFieldException(mapped, 3260287006739290731L, seed)
      }
    }
    // Sequential decoding reads the ten elements strictly in descriptor order and sets every mask
    // bit, without asking the decoder for indexes.
    if (sequential) {
      text = composite.decodeStringElement(descriptor, 0)
      mask = mask or 1
      optionalText = composite.decodeNullableSerializableElement(descriptor, 1, String.serializer(), optionalText)
      mask = mask or 2
      firstUri = composite.decodeSerializableElement(descriptor, 2, UriSerializer, firstUri)
      mask = mask or 4
      secondUri = composite.decodeSerializableElement(descriptor, 3, UriSerializer, secondUri)
      mask = mask or 8
      options = composite.decodeNullableSerializableElement(descriptor, 4, ConnectionOptionsSerializer, options)
      mask = mask or 0x10
      features = composite.decodeSerializableElement(descriptor, 5, SetSerializer(ConnectionFeature.serializer()), features)
      mask = mask or 0x20
      secondOptionalText = composite.decodeNullableSerializableElement(descriptor, 6, String.serializer(), secondOptionalText)
      mask = mask or 0x40
      entries = composite.decodeSerializableElement(descriptor, 7, ListSerializer(ConnectionEntrySerializer), entries)
      mask = mask or 0x80
      number = composite.decodeNullableSerializableElement(descriptor, 8, Int.serializer(), number)
      mask = mask or 0x100
      metadata = composite.decodeNullableSerializableElement(descriptor, 9, ConnectionMetadataSerializer, metadata)
      mask = mask or 0x200
      if (keys == null) {
        // Without keys one more index is read and the structure is left open.
        composite.decodeElementIndex(descriptor)
        return ConnectionConfig(mask, text, optionalText, firstUri, secondUri, options, features, secondOptionalText, entries, number, metadata, null)
      }
    } else {
      // Indexed decoding takes elements in whatever order the decoder reports; a repeated index
      // overwrites the earlier value, which is passed as the previous value to the element
      // decoder, and an index outside 0 to 9 throws UnknownFieldException.
      while (readMore) {
        val index = composite.decodeElementIndex(descriptor)
        when (index) {
          CompositeDecoder.DECODE_DONE -> readMore = false
          0 -> {
            text = composite.decodeStringElement(descriptor, 0)
            mask = mask or 1
          }
          1 -> {
            optionalText = composite.decodeNullableSerializableElement(descriptor, 1, String.serializer(), optionalText)
            mask = mask or 2
          }
          2 -> {
            firstUri = composite.decodeSerializableElement(descriptor, 2, UriSerializer, firstUri)
            mask = mask or 4
          }
          3 -> {
            secondUri = composite.decodeSerializableElement(descriptor, 3, UriSerializer, secondUri)
            mask = mask or 8
          }
          4 -> {
            options = composite.decodeNullableSerializableElement(descriptor, 4, ConnectionOptionsSerializer, options)
            mask = mask or 0x10
          }
          5 -> {
            features = composite.decodeSerializableElement(descriptor, 5, SetSerializer(ConnectionFeature.serializer()), features)
            mask = mask or 0x20
          }
          6 -> {
            secondOptionalText = composite.decodeNullableSerializableElement(descriptor, 6, String.serializer(), secondOptionalText)
            mask = mask or 0x40
          }
          7 -> {
            entries = composite.decodeSerializableElement(descriptor, 7, ListSerializer(ConnectionEntrySerializer), entries)
            mask = mask or 0x80
          }
          8 -> {
            number = composite.decodeNullableSerializableElement(descriptor, 8, Int.serializer(), number)
            mask = mask or 0x100
          }
          9 -> {
            metadata = composite.decodeNullableSerializableElement(descriptor, 9, ConnectionMetadataSerializer, metadata)
            mask = mask or 0x200
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // Elements never seen keep their null defaults and leave their mask bits clear, so the
    // constructor can tell them apart from values that were decoded.
    composite.endStructure(descriptor)
    return ConnectionConfig(mask, text, optionalText, firstUri, secondUri, options, features, secondOptionalText, entries, number, metadata, null)
  }

  /**
   * Writing all element values is left to ConnectionConfig.writeSelf; this method only opens and
   * closes the structure around that call.
   */
  override fun serialize(encoder: Encoder, value: ConnectionConfig) {
    val descriptor = this.descriptor
    val composite = encoder.beginStructure(descriptor)
    ConnectionConfig.writeSelf(value, composite, descriptor)
    composite.endStructure(descriptor)
  }

  private fun unwrapFieldException(e1: UnknownFieldException): UnknownFieldException {
    return e1
  }

  // Splits the packed table into chunks, each prefixed by its length, and unmasks them.
  private fun unpackStrings(): Array<String?> {
    // Both passes fill the one array, so the entries of the second pass follow those of the first.
    val unpacked = arrayOfNulls<String>(14)
    var count = 0
    var packed = ""
    var packedLength = packed.length
    // The first chunk's length is fixed here; each later length is read from the character that
    // directly follows the previous chunk, and the loop's increment of position skips that length
    // character.
    var chunkLength = 7
    var position = -1
    var key = 123
    var secondPart = false
    while (true) {
      position++
      val chunk = packed.substring(position, position + chunkLength)
      unpacked[count++] = unmask(chunk, key)
      position += chunkLength
      if (position < packedLength) {
        chunkLength = packed[position].code
        continue
      }
      if (secondPart) {
        break
      }
      // The second pass restarts with its own initial chunk length and key, and the loop stops
      // once that pass runs off the end of its string.
      packed = ""
      packedLength = packed.length
      chunkLength = 23
      position = -1
      key = 5
      secondPart = true
    }
    return unpacked
  }

  private fun unmask(chunk: String, key: Int): String {
    val chars = chunk.toCharArray()
    var index = 0
    do {
      // The salt repeats with period 7, so characters 0, 7 and 14 are all masked with key xor 27.
      val salt = when (index % 7) {
        0 -> 27
        1 -> 15
        2 -> 106
        3 -> 83
        4 -> 28
        5 -> 41
        else -> 8
      }
      chars[index] = (chars[index].code xor (key xor salt)).toChar()
      index++
    } while (index < chars.size)
    // Interning makes every decoded entry share one canonical String instance.
    return String(chars).intern()
  }

  // Decodes an entry of the string table on first use and caches it.
  private fun decryptString(id: Int, salt: Int, seed: Int): String {
    // The low 16 bits of id xor seed xor 0x2cde select both the packed entry and its cache slot,
    // so one id and seed pair always maps to the same string.
    val index = (id xor seed xor 0x2cde) and 0xffff
    if (stringCache[index] == null) {
      val chars = encryptedStrings[index]!!.toCharArray()
      // The base comes from the first character as it is stored, before any decoding, and acts as
      // a lookup over the byte values 0 to 255.
      val base = when (chars[0].code and 0xff) {
        0 -> 40; 1 -> 34; 2 -> 73; 3 -> 108; 4 -> 92; 5 -> 173; 6 -> 154; 7 -> 119
        8 -> 203; 9 -> 229; 10 -> 210; 11 -> 11; 12 -> 7; 13 -> 63; 14 -> 221; 15 -> 101
        16 -> 182; 17 -> 26; 18 -> 30; 19 -> 252; 20 -> 131; 21 -> 176; 22 -> 234; 23 -> 250
        24 -> 239; 25 -> 126; 26 -> 195; 27 -> 48; 28 -> 156; 29 -> 109; 30 -> 163; 31 -> 10
        32 -> 18; 33 -> 143; 34 -> 162; 35 -> 255; 36 -> 89; 37 -> 23; 38 -> 55; 39 -> 248
        40 -> 62; 41 -> 193; 42 -> 122; 43 -> 103; 44 -> 25; 45 -> 222; 46 -> 111; 47 -> 71
        48 -> 15; 49 -> 178; 50 -> 17; 51 -> 211; 52 -> 95; 53 -> 41; 54 -> 33; 55 -> 88
        56 -> 70; 57 -> 247; 58 -> 3; 59 -> 107; 60 -> 184; 61 -> 24; 62 -> 13; 63 -> 120
        64 -> 241; 65 -> 215; 66 -> 212; 67 -> 58; 68 -> 47; 69 -> 19; 70 -> 167; 71 -> 123
        72 -> 45; 73 -> 29; 74 -> 68; 75 -> 150; 76 -> 249; 77 -> 148; 78 -> 225; 79 -> 177
        80 -> 226; 81 -> 243; 82 -> 20; 83 -> 218; 84 -> 85; 85 -> 28; 86 -> 99; 87 -> 159
        88 -> 253; 89 -> 146; 90 -> 27; 91 -> 231; 92 -> 51; 93 -> 189; 94 -> 208; 95 -> 50
        96 -> 127; 97 -> 157; 98 -> 251; 99 -> 87; 100 -> 136; 101 -> 151; 102 -> 138; 103 -> 196
        104 -> 155; 105 -> 38; 106 -> 82; 107 -> 161; 108 -> 175; 109 -> 61; 110 -> 124; 111 -> 129
        112 -> 140; 113 -> 97; 114 -> 238; 115 -> 64; 116 -> 42; 117 -> 244; 118 -> 139; 119 -> 188
        120 -> 78; 121 -> 227; 122 -> 228; 123 -> 98; 124 -> 44; 125 -> 202; 126 -> 223; 127 -> 144
        128 -> 220; 129 -> 91; 130 -> 80; 131 -> 79; 132 -> 49; 133 -> 77; 134 -> 187; 135 -> 133
        136 -> 164; 137 -> 201; 138 -> 206; 139 -> 235; 140 -> 158; 141 -> 96; 142 -> 105; 143 -> 112
        144 -> 72; 145 -> 75; 146 -> 134; 147 -> 141; 148 -> 115; 149 -> 22; 150 -> 90; 151 -> 110
        152 -> 32; 153 -> 93; 154 -> 6; 155 -> 147; 156 -> 207; 157 -> 194; 158 -> 117; 159 -> 217
        160 -> 125; 161 -> 137; 162 -> 100; 163 -> 219; 164 -> 174; 165 -> 171; 166 -> 9; 167 -> 209
        168 -> 160; 169 -> 74; 170 -> 76; 171 -> 213; 172 -> 39; 173 -> 4; 174 -> 190; 175 -> 66
        176 -> 104; 177 -> 240; 178 -> 0; 179 -> 181; 180 -> 185; 181 -> 118; 182 -> 114; 183 -> 132
        184 -> 142; 185 -> 57; 186 -> 106; 187 -> 128; 188 -> 214; 189 -> 94; 190 -> 130; 191 -> 53
        192 -> 59; 193 -> 172; 194 -> 245; 195 -> 149; 196 -> 16; 197 -> 246; 198 -> 145; 199 -> 36
        200 -> 169; 201 -> 242; 202 -> 254; 203 -> 166; 204 -> 56; 205 -> 69; 206 -> 199; 207 -> 43
        208 -> 31; 209 -> 2; 210 -> 233; 211 -> 232; 212 -> 116; 213 -> 46; 214 -> 54; 215 -> 197
        216 -> 52; 217 -> 1; 218 -> 230; 219 -> 186; 220 -> 8; 221 -> 21; 222 -> 5; 223 -> 86
        224 -> 205; 225 -> 152; 226 -> 180; 227 -> 170; 228 -> 83; 229 -> 237; 230 -> 135; 231 -> 183
        232 -> 12; 233 -> 153; 234 -> 179; 235 -> 121; 236 -> 113; 237 -> 35; 238 -> 236; 239 -> 168
        240 -> 191; 241 -> 192; 242 -> 81; 243 -> 84; 244 -> 216; 245 -> 67; 246 -> 65; 247 -> 60
        248 -> 165; 249 -> 14; 250 -> 37; 251 -> 204; 252 -> 198; 253 -> 224; 254 -> 200
        else -> 102
      }
      // The low byte of mixed keys even positions and the second byte keys odd positions;
      // subtracting base and adding 256 when negative keeps each key in 0 to 255, so a low byte of
      // 10 with a base of 40 gives 10 - 40 + 256 = 226.
      val mixed = salt xor seed
      var evenKey = (mixed and 0xff) - base
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - base
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions each carry their own running key, which after every character is
      // rotated right by 3 within eight bits and mixed with the character just decoded.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // The rotation uses the decoded character, so each output depends on every earlier
          // character of the same parity; a key of 0x01 rotates to 0x20 before the mixing step.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Once cached, later calls with the same index return the stored string and skip decoding.
      stringCache[index] = String(chars).intern()
    }
    return stringCache[index]!!
  }

  // Key array supplied by the bootstrap of ModelBootstrap; may be null.
  private fun opaqueKeys(first: Long, second: Long): IntArray? {
    // Cell 0 holds the call site that yields the key array; a linkage failure is stored as well,
    // so later calls rethrow the same error rather than retrying.
    var linked = Linkage.cells.get(0)
    if (linked == null) {
      linked = try {
        Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keysSiteType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(0, null, error)
      }
    }
    // The call site's type is (long, long) -> int[], which Linkage.site checked against
    // keysSiteType when it was linked.
    return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray?
  }

  /**
   * Cell 1 holds the bootstrap handle, a static method of ModelBootstrap that takes a lookup, a
   * name and a method type and returns a CallSite; cells 0, 2 and 3 are all built from it.
   */
  private fun bootstrapHandle(): MethodHandle {
    var linked = Linkage.cells.get(1)
    if (linked == null) {
      linked = try {
        Linkage.keep(1, MethodHandles.lookup().findStatic(ModelBootstrap::class.java, "", bootstrapType()), null)
      } catch (error: ReflectiveOperationException) {
        Linkage.keep(1, null, Linkage.failure(error))
      } catch (error: LinkageError) {
        Linkage.keep(1, null, error)
      }
    }
    return linked.get() as MethodHandle
  }

  /**
   * The bootstrap signature is (Lookup, String, MethodType) -> CallSite.
   */
  private fun bootstrapType(): MethodType {
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  /**
   * The key site takes two longs and returns an int array, which may be null.
   */
  private fun keysSiteType(): MethodType {
    val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(IntArray::class.java, parameters)
  }

  /**
   * Cell 2 holds the first of the exception mappers deserialize uses; it is given the caught
   * exception and two longs.
   */
  private fun mapFieldException(exception: Any?, first: Long, second: Long): UnknownFieldException {
    var linked = Linkage.cells.get(2)
    if (linked == null) {
      linked = try {
        Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(2, null, error)
      }
    }
    // The result is returned, not thrown, so deserialize throws it itself.
    return (linked.get() as CallSite).target.invokeExact(exception, first, second) as UnknownFieldException
  }

  private fun exceptionSiteType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(UnknownFieldException::class.java, parameters)
  }

  /**
   * Cell 3 shares the site type of cell 2 but is linked separately and is applied to the exception
   * the first mapper produced.
   */
  private fun mapRethrownFieldException(exception: Any?, first: Long, second: Long): UnknownFieldException {
    var linked = Linkage.cells.get(3)
    if (linked == null) {
      linked = try {
        Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        Linkage.keep(3, null, error)
      }
    }
    return (linked.get() as CallSite).target.invokeExact(exception, first, second) as UnknownFieldException
  }

  /**
   * Holds either a linked value or the LinkageError from trying to link it, never both in any use
   * in this file.
   */
  private class Linkage(val value: Any?, val error: LinkageError?) {

    fun get(): Any? {
      // Rethrowing on every call keeps a failed link failing the same way each time.
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      /**
       * The four slots belong to the key site (0), the bootstrap handle (1) and the two exception
       * mappers (2 and 3).
       */
      val cells = AtomicReferenceArray<Linkage?>(4)

      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
        // Only the first entry stored wins, so when two threads link the same cell at once both
        // return the stored entry and discard the loser's.
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)!!
      }

      /**
       * The arguments are the lookup, the name and the expected method type, so arguments[2] is
       * the type the resulting call site must have.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }
          // A call site whose target type differs from the requested type is rejected here, before
          // any invokeExact could fail at the call.
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
          return made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Turns a reflective failure into the matching LinkageError; a cause that already is a
       * LinkageError is returned as it is.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        if (cause is LinkageError) {
          return cause
        }
        // The checks below run in order and each match replaces the default, so an
        // IllegalAccessException gives IllegalAccessError and an unmatched type keeps
        // IncompatibleClassChangeError.
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) {
          error = IllegalAccessError(thrown.message)
        }
        if (thrown is NoSuchMethodException) {
          error = NoSuchMethodError(thrown.message)
        }
        if (thrown is NoSuchFieldException) {
          error = NoSuchFieldError(thrown.message)
        }
        // The original cause is kept when there is one, otherwise the reflective exception itself
        // becomes the cause.
        error.initCause(thrown.cause ?: thrown)
        return error
      }
    }
  }
}
