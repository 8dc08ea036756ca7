/*
 * Converts RecordData to and from kotlinx.serialization encoders as a structure of thirteen
 * elements, whose names are DES-decrypted when the object is initialised. The init block builds a
 * key from KEY_SEED, decrypts packed text into decodedStrings and only then builds the descriptor,
 * because every decryptString call reads decodedStrings. decryptString maps its arguments to a
 * slot and either returns a cached string or calls decrypt, which reuses a per-thread Cipher,
 * decrypts that slot's bytes and decodes them with decodeUtf8. serialize passes the writing to
 * RecordData, while deserialize reads elements in order or by index and records which ones it saw
 * in a bitmask.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)

package com.jetbrains.codeWithMe.serializers

import com.jetbrains.rdserver.actions.KeyProvider
import java.util.HashMap
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object RecordDataSerializer: GeneratedSerializer<RecordData> {
  /**
   * Base value for every key here; the init block and each descriptor name combine it with a
   * constant by xor.
   */
  private val KEY_SEED: Long = KeyProvider.create(-3174426869326112114L, 7741397339141958132L, null).derive(185249491342306L)

  /**
   * Keyed by thread id; each value holds a Cipher in slot 0, a DES SecretKeyFactory in slot 1 and
   * a zero IV in slot 2, the order in which decrypt reads them.
   */
  private val cipherCache = HashMap<Long, Array<Any>>(13)
  /**
   * Encrypted text, one entry per slot, assigned once by the init block; decrypt indexes it with
   * the slot that decryptString computes.
   */
  private lateinit var decodedStrings: Array<String?>
  /**
   * Decrypted text per slot, the same size as the array built in init; a null slot has not been
   * decrypted yet.
   */
  private val decodedCache: Array<String?> = arrayOfNulls(17)

  override val descriptor: SerialDescriptor

  init {
    val key = KEY_SEED xor 0x349ada16aba1L
    val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
    val cipher1: Cipher = cipher
    val secretKeyFactory = SecretKeyFactory.getInstance("DES")
    val data = ByteArray(8)
    // The key is spread big-endian into eight bytes, with byte n taken n bytes from the top, so
    // 0x0102030405060708 gives 01 02 03 04 05 06 07 08 for DESKeySpec.
    data[0] = (key ushr 56).toByte()
    for (n in 1 until 8) {
      data[n] = (key shl n * 8 ushr 56).toByte()
    }
    // CBC with an all-zero IV, the same IV that decrypt uses.
    cipher1.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(DESKeySpec(data)), IvParameterSpec(ByteArray(8)))
    val array = arrayOfNulls<String>(17)
    var i0 = 0
    var packed = ""
    var length = "".length
    var c = ' '
    var i2 = -1
    var lastPart = false
    // each chunk after the first is preceded by a character holding its length
    while (true) {
      i2++
      val decoded = cipher.doFinal(packed.substring(i2, i2 + c.code).toByteArray(Charsets.ISO_8859_1))
      array[i0++] = decodeUtf8(decoded).intern()
      i2 += c.code
      if (i2 < length) {
        c = packed[i2]
        continue
      }
      // Two packed blocks are read: when the first runs out, the state resets to the second, whose
      // first chunk length comes from c, and running out a second time ends the loop.
      if (lastPart) break
      packed = ""
      length = "".length
      c = '('
      i2 = -1
      lastPart = true
    }

    decodedStrings = array
    // The serial name and all 13 element names come from decryptString, so this must follow the
    // assignment of decodedStrings. The second addElement argument marks an element optional;
    // elements 2, 3, 8, 10 and 12 are optional and are the ones with nullable serializers in
    // childSerializers.
    val serialDescriptor = PluginGeneratedSerialDescriptor(decryptString(25552, 0x3674c5e8e76328b1L xor key), this, 13)
    serialDescriptor.addElement(decryptString(24604, 0x7da95a10ac5e2b7fL xor key), false)
    serialDescriptor.addElement(decryptString(28800, 0x799dde9eb3bebbeaL xor key), false)
    serialDescriptor.addElement(decryptString(12089, 0x17a27c56e78fe457L xor key), true)
    serialDescriptor.addElement(decryptString(25979, 0x1400dfb8c588ae1fL xor key), true)
    serialDescriptor.addElement(decryptString(17557, 0x43f9d71998418ff0L xor key), false)
    serialDescriptor.addElement(decryptString(11884, 0x2df1cd208811e507L xor key), false)
    serialDescriptor.addElement(decryptString(6774, 0x4c947d7647a35114L xor key), false)
    serialDescriptor.addElement(decryptString(17907, 0x6e2c44894c258e94L xor key), false)
    serialDescriptor.addElement(decryptString(16653, 0x742e19f0ddf10a60L xor key), true)
    serialDescriptor.addElement(decryptString(14915, 0x294b38e4483b7123L xor key), false)
    serialDescriptor.addElement(decryptString(11668, 0x5f0201ad650de6f8L xor key), true)
    serialDescriptor.addElement(decryptString(25214, 0x6bc8e470972917L xor key), false)
    serialDescriptor.addElement(decryptString(5207, 0x2431c8c63313df23L xor key), true)
    descriptor = serialDescriptor
  }

  /**
   * Writes the fields through RecordData's write$Self between beginStructure and endStructure, so
   * the choice of which fields to write is made there.
   */
  override fun serialize(encoder: Encoder, value: RecordData) {
    val descriptor = descriptor
    val output = encoder.beginStructure(descriptor)
    RecordData.`write$Self`(value, output, descriptor)
    output.endStructure(descriptor)
  }

  /**
   * Reads the thirteen elements and passes their values, plus a bitmask with bit n set for each
   * element n that was read, to RecordData's constructor; elements that are not read stay null.
   */
  override fun deserialize(decoder: Decoder): RecordData {
    val serialClassDesc = descriptor
    var i = 0
    var string: String? = null
    var string2: String? = null
    var string3: String? = null
    var string4: String? = null
    var string5: String? = null
    // control-flow flag; when set, every element from the read index onward is decoded
    val flags = ElementKinds.flags()
    var string6: String? = null
    var string7: String? = null
    var string8: String? = null
    var attachment: Attachment? = null
    var list: List<String>? = null
    var string9: String? = null
    var set: Set<String>? = null
    var string10: String? = null
    val beginStructure = decoder.beginStructure(serialClassDesc)
    var readByIndex = true
    // In the sequential path every element is read in index order without asking for indices, and
    // i becomes Int.MAX_VALUE so that every bit counts as present.
    if (flags != null || beginStructure.decodeSequentially()) {
      string = beginStructure.decodeStringElement(serialClassDesc, 0)
      string2 = beginStructure.decodeStringElement(serialClassDesc, 1)
      string3 = beginStructure.decodeNullableSerializableElement(serialClassDesc, 2, StringSerializer, string3)
      string4 = beginStructure.decodeNullableSerializableElement(serialClassDesc, 3, StringSerializer, string4)
      string5 = beginStructure.decodeStringElement(serialClassDesc, 4)
      string6 = beginStructure.decodeStringElement(serialClassDesc, 5)
      string7 = beginStructure.decodeStringElement(serialClassDesc, 6)
      string8 = beginStructure.decodeStringElement(serialClassDesc, 7)
      attachment = beginStructure.decodeNullableSerializableElement(serialClassDesc, 8, ObjectSerializer, attachment)
      list = beginStructure.decodeSerializableElement(serialClassDesc, 9, ArrayListSerializer(StringSerializer), list)
      string9 = beginStructure.decodeNullableSerializableElement(serialClassDesc, 10, StringSerializer, string9)
      set = beginStructure.decodeSerializableElement(serialClassDesc, 11, LinkedHashSetSerializer(StringItemSerializer()), set)
      string10 = beginStructure.decodeNullableSerializableElement(serialClassDesc, 12, StringSerializer, string10)
      i = Int.MAX_VALUE
      // After a sequential read, reading by index follows only when flags is non-null.
      readByIndex = flags != null
    }
    if (readByIndex) {
      loop@ while (true) {
        // -1 means the decoder has no more elements. For example, if elements 0, 1 and 4 arrive, i
        // = 0x1 or 0x2 or 0x10 = 0x13.
        var index = beginStructure.decodeElementIndex(serialClassDesc)
        if (index == -1) break
        while (true) {
          when (index) {
            0 -> {
              string = beginStructure.decodeStringElement(serialClassDesc, 0)
              i = i or 0x1
            }
            1 -> {
              string2 = beginStructure.decodeStringElement(serialClassDesc, 1)
              i = i or 0x2
            }
            2 -> {
              string3 = beginStructure.decodeNullableSerializableElement(serialClassDesc, 2, StringSerializer, string3)
              i = i or 0x4
            }
            3 -> {
              string4 = beginStructure.decodeNullableSerializableElement(serialClassDesc, 3, StringSerializer, string4)
              i = i or 0x8
            }
            4 -> {
              string5 = beginStructure.decodeStringElement(serialClassDesc, 4)
              i = i or 0x10
            }
            5 -> {
              string6 = beginStructure.decodeStringElement(serialClassDesc, 5)
              i = i or 0x20
            }
            6 -> {
              string7 = beginStructure.decodeStringElement(serialClassDesc, 6)
              i = i or 0x40
            }
            7 -> {
              string8 = beginStructure.decodeStringElement(serialClassDesc, 7)
              i = i or 0x80
            }
            8 -> {
              attachment = beginStructure.decodeNullableSerializableElement(serialClassDesc, 8, ObjectSerializer, attachment)
              i = i or 0x100
            }
            9 -> {
              list = beginStructure.decodeSerializableElement(serialClassDesc, 9, ArrayListSerializer(StringSerializer), list)
              i = i or 0x200
            }
            10 -> {
              string9 = beginStructure.decodeNullableSerializableElement(serialClassDesc, 10, StringSerializer, string9)
              i = i or 0x400
            }
            11 -> {
              set = beginStructure.decodeSerializableElement(serialClassDesc, 11, LinkedHashSetSerializer(StringItemSerializer()), set)
              i = i or 0x800
            }
            12 -> {
              string10 = beginStructure.decodeNullableSerializableElement(serialClassDesc, 12, StringSerializer, string10)
              i = i or 0x1000
            }
            else -> throw UnknownFieldException(index)
          }
          // When flags is null, each index is decoded once and the next one comes from
          // decodeElementIndex; otherwise decoding moves on through consecutive indices up to 12
          // and then stops reading.
          if (flags == null) continue@loop
          if (index == 12) break@loop
          index++
        }
      }
    }
    beginStructure.endStructure(serialClassDesc)
    // The first argument is the presence bitmask built above.
    return RecordData(i, string, string2, string3, string4, string5, string6, string7, string8, attachment, list, string9, set, string10, null)
  }

  /**
   * Entry n is the serializer for descriptor element n, so the order must match the descriptor;
   * the nullable entries are the optional elements.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    StringSerializer,
    StringSerializer,
    StringSerializer.nullable,
    StringSerializer.nullable,
    StringSerializer,
    StringSerializer,
    StringSerializer,
    StringSerializer,
    ObjectSerializer.nullable,
    ArrayListSerializer(StringSerializer),
    StringSerializer.nullable,
    LinkedHashSetSerializer(StringItemSerializer()),
    StringSerializer.nullable
  )

  /**
   * Bytes below 192 are copied as they are, a lead byte below 224 combines its low 5 bits with 6
   * bits of the next byte, and any higher lead byte takes 4 bits plus two 6-bit continuations. For
   * example, C3 A9 gives (3 shl 6) or 0x29 = 0xE9, and E2 82 AC gives 0x20AC.
   */
  private fun decodeUtf8(bytes: ByteArray): String {
    val maxLen = bytes.size
    // One char per input byte is the upper bound, because each sequence yields at most one char.
    val buf = CharArray(maxLen)
    var i = 0

    var j = 0
    while (i < maxLen) {
      val code = bytes[i].toInt() and 255
      if (code < 192) {
        buf[j++] = code.toChar()
      } else if (code < 224) {
        ++i
        val n = (bytes[i].toInt() and 63).toChar()
        buf[j++] = (code and 31 shl 6 or n.code).toChar()
      } else if (i < maxLen - 2) {
        ++i
        val n2 = (bytes[i].toInt() and 63).toChar()
        ++i
        val n3 = (bytes[i].toInt() and 63).toChar()
        buf[j++] = (code and 15 shl 12 or (n2.code shl 6) or n3.code).toChar()
      }

      ++i
    }

    return String(buf, 0, j)
  }

  private fun decryptString(index: Int, seed: Long): String {
    var _seed = seed
    var _index = index
    // The slot is index xored with the low 15 bits of seed and a constant, so only bits 0 to 14 of
    // seed matter here; seeds 0x8001 and 0x1 pick the same slot.
    _index = _index xor (_seed and 32767L).toInt() xor 24204
    val result: String? = decodedCache[_index]
    // A cached slot is returned without touching the cipher, so the full seed is only used on the
    // first call for a slot.
    return result ?: decrypt(_index, _seed)
  }

  private fun decrypt(index: Int, seed: Long): String {
    var _seed = seed
    val cipher = try {
      // Each thread gets one cipher set, created on that thread's first use.
      val threadId = Thread.currentThread().id
      cipherCache.computeIfAbsent(threadId) {
        val objects = arrayOfNulls<Any>(3)
        objects[0] = Cipher.getInstance("DES/CBC/PKCS5Padding")
        objects[1] = SecretKeyFactory.getInstance("DES")
        objects[2] = IvParameterSpec(ByteArray(8))
        objects as Array<Any>
      }
    } catch (e: Exception) {
      // Any failure while creating the cipher set is rethrown as a RuntimeException with the cause
      // attached.
      throw RuntimeException("com/jetbrains/codeWithMe/a/aA", e)
    }

    val data = ByteArray(8)
    // Same big-endian key layout as in the init block.
    data[0] = (_seed ushr 56).toByte()
    for (n in 1 until 8) {
      data[n] = (_seed shl n * 8 ushr 56).toByte()
    }
    val keySpecs = DESKeySpec(data)

    val secretKey = (cipher!![1] as SecretKeyFactory).generateSecret(keySpecs)

    (cipher[0] as Cipher).init(Cipher.DECRYPT_MODE, secretKey, cipher[2] as IvParameterSpec)

    // The result is stored in decodedCache under the same slot, so later decryptString calls
    // return it directly.
    return decodeUtf8(
      (cipher[0] as Cipher).doFinal(
        decodedStrings[index]!!.toByteArray(Charsets.ISO_8859_1))
    ).also { decodedCache[index] = it }
  }
}
