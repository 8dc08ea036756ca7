/*
 * Serializes IntHolder as a structure with one non-optional int element at index 0. The
 * descriptor's serial name and element name are stored encrypted: init decrypts the chunk data
 * with a DES key from descriptorKey, and string() decrypts an entry again with the key it is
 * given, then caches the text. serialize passes field writing to IntHolder.write$Self. deserialize
 * reads element 0 either directly or through an index loop, chosen by ProtocolInfo.mode() and the
 * decoder.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.codeWithMe.serial

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

import com.jetbrains.rdserver.actions.SeedProvider

import kotlinx.serialization.InternalSerializationApi

@Suppress("unused_parameter", "deprecation", "ArrayInDataClass", "EnumEntryName")
public object IntHolderSerializer : kotlinx.`serialization`.internal.GeneratedSerializer<IntHolder> {
  // Seed of the keys that decrypt this serializer's strings
  private val keySeed: Long = SeedProvider.create(8088718454522946675L, -2873846788584479639L, null).derive(152519272992284L)

  // Per-thread cipher, key factory and IV used by string()
  private val cipherCache: MutableMap<Long, Array<Any>> = HashMap(13)
  /**
   * Holds five slots, filled in order by init, at the positions string() computes from its
   * arguments.
   */
  private val encryptedStrings: Array<String?>
  /**
   * Cache of string() results, indexed the same way as encryptedStrings; null means not yet
   * decrypted.
   */
  private val decryptedStrings: Array<String?>
  /**
   * Key for init's decryption, and also the mask xor-ed into every key passed to string() by
   * descriptor.
   */
  private val descriptorKey: Long = keySeed xor 0xfe6faca0316L

  init {
    val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
    val keyFactory = SecretKeyFactory.getInstance("DES")
    // The IV is eight zero bytes, one DES block; with PKCS5 padding each chunk must be a whole
    // number of eight-byte blocks or doFinal fails.
    cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(DESKeySpec(keyBytes(descriptorKey))), IvParameterSpec(ByteArray(8)))
    // count runs on across both blocks, so together they may yield at most five chunks.
    val strings = arrayOfNulls<String>(5)
    var count = 0
    // Each block is a run of encrypted chunks; after every chunk comes the length of the next one
    for ((data, firstLength) in listOf("" to '('.code, "" to 16)) {
      var length = firstLength
      // Starting at -1 lets the increment at the loop top land on 0 for the first chunk and later
      // step past each length char.
      var pos = -1
      while (true) {
        pos++
        strings[count++] = decodeBytes(cipher.doFinal(data.substring(pos, pos + length).toByteArray(Charsets.ISO_8859_1))).intern()
        pos += length
        if (pos >= data.length) break
        // The code of the char right after a chunk is the next chunk's length.
        length = data[pos].code
      }
    }
    encryptedStrings = strings
    decryptedStrings = arrayOfNulls(5)
  }

  /**
   * Must stay below init: string() reads encryptedStrings and decryptedStrings, which are assigned
   * only at the end of init.
   */
  public override val descriptor: kotlinx.`serialization`.descriptors.SerialDescriptor =
      kotlinx.`serialization`.internal.PluginGeneratedSerialDescriptor(string(18163, 0x4c6dac26fa58ba4dL xor descriptorKey), this, 1).apply {
    // Index 0, marked not optional, pairs with the single IntSerializer in childSerializers.
    addElement(string(32372, 0x497bef1a003802cbL xor descriptorKey), false)
  }

  public override fun serialize(encoder: kotlinx.`serialization`.encoding.Encoder, `value`: IntHolder): Unit {
    val desc = descriptor
    // encoder -> output
    var output = encoder.beginStructure(desc)
    // all items - call output's encodeSerializableElement
    IntHolder.`write$Self`(value, output, desc)
    output.endStructure(desc)
  }

  public override fun deserialize(decoder: kotlinx.`serialization`.encoding.Decoder):
      IntHolder {
    var seen0 = 0
    // The mode also seeds the bit mask; below, only whether it is zero matters.
    val mode = ProtocolInfo.mode()
    val localDesc = descriptor
    var bitMask0 = mode
    var local0: Int = 0
    // decoder -> input
    var input = decoder.beginStructure(localDesc)
    // Asked of the decoder in every mode, even when bitMask0 is zero.
    val sequential = input.decodeSequentially()
    // A sequential decoder gives elements in order without indices, so the one int is read
    // directly and seen0 becomes Int.MAX_VALUE, all bits set, instead of 0x1.
    if (bitMask0 != 0 && sequential) {
      local0 = input.decodeIntElement(localDesc, 0)
      seen0 = Int.MAX_VALUE
    }
    else {
      // mode 0 reads the int in the loop below, which stops after it
      var index = input.decodeElementIndex(localDesc)
      input_loop@ while (true) {
        when (index) {
          kotlinx.`serialization`.encoding.CompositeDecoder.DECODE_DONE -> break@input_loop
          // read property kotlin.Int at 0
          0 -> {
            local0 = input.decodeIntElement(localDesc, 0)
            seen0 = seen0 or 0x1
            // With mode 0 the loop ends right after element 0 without waiting for DECODE_DONE; in
            // any other mode it runs until DECODE_DONE, and a repeated index 0 overwrites local0.
            if (bitMask0 == 0) break@input_loop
          }
          else -> throw kotlinx.`serialization`.UnknownFieldException(index)
        }
        index = input.decodeElementIndex(localDesc)
      }
    }
    input.endStructure(localDesc)
    // seen0 is 0 if element 0 never came, 0x1 from the loop or Int.MAX_VALUE from the sequential
    // path, and local0 then keeps its default 0.
    return IntHolder(seen0, local0, null)
  }

  public override fun childSerializers(): Array<kotlinx.`serialization`.KSerializer<*>> {
    val data = arrayOf<kotlinx.`serialization`.KSerializer<*>>(kotlinx.`serialization`.internal.IntSerializer)
    return data
  }

  // DES key: the long's bytes, most significant first
  private fun keyBytes(key: Long): ByteArray = ByteArray(8) { i -> (key shl (i * 8) ushr 56).toByte() }

  // Turns decrypted bytes into chars, reading one-, two- and three-byte sequences
  private fun decodeBytes(bytes: ByteArray): String {
    var count = 0
    val length = bytes.size
    val chars = CharArray(length)
    var index = 0
    while (index < length) {
      val first = 0xff and bytes[index].toInt()
      // Bytes below 192 become chars unchanged, so 128 to 191 pass through as they are.
      if (first < 192) {
        chars[count++] = first.toChar()
      } else if (first < 224) {
        index++
        chars[count++] = (((first and 0x1f) shl 6) or (bytes[index].toInt() and 0x3f)).toChar()
      } else if (index < length - 2) {
        index++
        val high = ((first and 0xf) shl 12) or ((bytes[index].toInt() and 0x3f) shl 6)
        index++
        chars[count++] = (high or (bytes[index].toInt() and 0x3f)).toChar()
      }
      index++
    }
    // count can be smaller than the byte count, because multi-byte forms and dropped bytes give
    // fewer chars.
    return String(chars, 0, count)
  }

  private fun string(i: Int, l: Long): String {
    // The slot is i xor the low 15 bits of l xor a fixed constant; l itself is also the DES key
    // for that slot.
    val index = i xor (l and 0x7fffL).toInt() xor 0x58d
    // Each string is decrypted once and then kept
    if (decryptedStrings[index] == null) {
      val state: Array<Any>
      try {
        val threadId = Thread.currentThread().id
        // The cipher, factory and IV are kept per thread id, but the cipher is re-initialised with
        // key l on every cache miss.
        state = cipherCache[threadId] ?: arrayOf<Any>(
            Cipher.getInstance("DES/CBC/PKCS5Padding"),
            SecretKeyFactory.getInstance("DES"),
            IvParameterSpec(ByteArray(8))
        ).also { cipherCache[threadId] = it }
      } catch (e: Exception) {
        throw RuntimeException("com/jetbrains/codeWithMe/a/at", e)
      }
      val secretKey = (state[1] as SecretKeyFactory).generateSecret(DESKeySpec(keyBytes(l)))
      (state[0] as Cipher).init(Cipher.DECRYPT_MODE, secretKey, state[2] as IvParameterSpec)
      // Decrypts, a second time and with key l, the text init already produced for this slot.
      decryptedStrings[index] = decodeBytes((state[0] as Cipher).doFinal(encryptedStrings[index]!!.toByteArray(Charsets.ISO_8859_1)))
    }
    return decryptedStrings[index]!!
  }
}
