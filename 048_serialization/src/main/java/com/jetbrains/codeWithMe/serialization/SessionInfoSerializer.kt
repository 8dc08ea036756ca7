/*
 * Serializes and deserializes SessionInfo as a two-element structure with kotlinx.serialization:
 * element 0 goes through IdentitySerializer and element 1 is a string. The descriptor's names are
 * not literals. The init block calls decrypt, which maps a number and a derived key to an index
 * into keys, DES-decrypts that entry and caches the text. decodeKeys builds keys once from packed
 * chunks, so seedKey and keys must be initialized before the init block runs, which their
 * declaration order ensures.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.serialization

import com.jetbrains.rdserver.actions.LongKeys

import java.util.HashMap

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly")
@OptIn(ExperimentalSerializationApi::class)
object SessionInfoSerializer : GeneratedSerializer<SessionInfo> {
    /**
     * XORed with a fixed constant, this gives both the decodeKeys key and the base key that the
     * init block mixes into each decrypt call.
     */
    private val seedKey = LongKeys.create(5691201963194800814L, 179685116163897319L, null)
        .derive(98957292508599L)
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, in the order decrypt
     * indexes them.
     */
    private val threadCiphers = HashMap<Long, Array<Any>>(13)
    private val keys: Array<String> = decodeKeys(seedKey xor 0x743599501ff8L)
    /**
     * Lazily filled by decrypt, one slot per index, so a decrypt index must be below 6.
     */
    private val cache = arrayOfNulls<String>(6)
    override val descriptor: SerialDescriptor
    override fun serialize(encoder: Encoder, value: SessionInfo) {
        val serialDesc: SerialDescriptor = descriptor
        val composite: CompositeEncoder = encoder.beginStructure(serialDesc)
        SessionInfo.writeSelf(value, composite, serialDesc)
        composite.endStructure(serialDesc)
    }
    override fun deserialize(decoder: Decoder): SessionInfo {
        var bitMask0: Int
        val serialDesc: SerialDescriptor = descriptor
        var local0: Identity? = null
        var local1: String? = null
        val composite: CompositeDecoder = decoder.beginStructure(serialDesc)
        bitMask0 = 0
        // In sequential mode both elements are read in order, and the mask is set to all ones
        // because every field was read.
        if (composite.decodeSequentially()) {
            local0 = composite.decodeSerializableElement(serialDesc, 0, IdentitySerializer(), local0)
            local1 = composite.decodeStringElement(serialDesc, 1)
            bitMask0 = Integer.MAX_VALUE
        } else {
            // Otherwise elements arrive in any order until -1. Each one sets its bit (1 for
            // element 0, 2 for element 1), and any other index is rejected.
            loop@ while (true)  {
                val decodeElementIndex: Int = composite.decodeElementIndex(serialDesc)
                when(decodeElementIndex) {
                    -1 -> break@loop
                    0 -> {
                        local0 = composite.decodeSerializableElement(serialDesc, 0, IdentitySerializer(), local0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        local1 = composite.decodeStringElement(serialDesc, 1)
                        bitMask0 = bitMask0 or 2
                    }
                    else -> throw UnknownFieldException(decodeElementIndex)
                }
            }
        }
        composite.endStructure(serialDesc)
        // The bit mask of decoded elements goes to SessionInfo together with both values.
        return SessionInfo(bitMask0, local0, local1, null)
    }
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(IdentitySerializer(), String.serializer())
    }
    /**
     * Decodes one, two or three byte sequences by their lead byte: below 192 one byte, below 224
     * two bytes, otherwise three. For example, 0xC3 0xA9 gives ((0x03 shl 6) or 0x29) = 0xE9.
     */
    private fun bytesToString(bytes: ByteArray): String {
        val length = bytes.size
        val chars = CharArray(length)
        var charCount = 0
        var i = 0
        while (i < length) {
            val lead = bytes[i].toInt() and 0xFF
            if (lead < 192) {
                chars[charCount++] = lead.toChar()
            } else if (lead < 224) {
                i++
                chars[charCount++] = ((lead and 0x1F shl 6) or (bytes[i].toInt() and 0x3F)).toChar()
            } else if (i < length - 2) {
                i++
                val high = (lead and 0x0F shl 12) or (bytes[i].toInt() and 0x3F shl 6)
                i++
                chars[charCount++] = (high or (bytes[i].toInt() and 0x3F)).toChar()
            }
            i++
        }
        return String(chars, 0, charCount)
    }
    /** Decrypts the length-prefixed chunks of the packed strings with a DES key derived from [cryptoKey]. */
    private fun decodeKeys(cryptoKey: Long): Array<String> {
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val keyFactory = SecretKeyFactory.getInstance("DES")
        // Key bytes are taken big-endian: 0x0102030405060708 becomes bytes 01 through 08, since
        // step i shifts left by 8i and keeps the top byte.
        val seedKey = ByteArray(8).apply {
            this[0] = cryptoKey.ushr(8 * 7).toByte()
            for (i in 1..7) {
                this[i] = (cryptoKey.shl(8 * i).ushr(8 * 7)).toByte()
            }
        }
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(DESKeySpec(seedKey)), IvParameterSpec(ByteArray(8)))
        val decoded = ArrayList<String>(6)
        unpack("", 16, cipher, decoded)
        unpack("", 32, cipher, decoded)
        return decoded.toTypedArray()
    }
    /**
     * Chunks share the layout used in Constants. Each one is decrypted by its own doFinal call,
     * and ISO_8859_1 maps chars 0 to 255 one to one onto bytes.
     */
    private fun unpack(packed: String, firstLength: Int, cipher: Cipher, out: MutableList<String>) {
        var length = firstLength
        var start = -1
        while (true) {
            start++
            val chunk = packed.substring(start, start + length)
            out.add(bytesToString(cipher.doFinal(chunk.toByteArray(Charsets.ISO_8859_1))).intern())
            start += length
            if (start >= packed.length) return
            length = packed[start].code
        }
    }
    private fun decrypt(cryptoValue:Int, cryptoKey:Long):String {
        // index = cryptoValue XOR the low 15 bits of cryptoKey XOR 0x661F. For example, 0x661F
        // with low key bits 0 gives 0. The result must index both cache and keys.
        val index = (cryptoValue xor (cryptoKey and 0x7FFFL).toInt() xor 0x661F)
        // Only the first call for an index decrypts; later calls return the cached text.
        if (cache[index] == null) {
            var ciphers: Array<Any>
            try {
                val threadId = Thread.currentThread().id
                if (threadId in threadCiphers) {
                    ciphers = threadCiphers[threadId]!!
                } else {
                    ciphers = arrayOf<Any>(
                        Cipher.getInstance("DES/CBC/PKCS5Padding"),
                        SecretKeyFactory.getInstance("DES"),
                        IvParameterSpec(ByteArray(8)))
                    threadCiphers[threadId] = ciphers
                }
            } catch (e: Exception) {
                // Failures in looking up the cipher or key factory are rethrown unchecked.
                throw RuntimeException("com/jetbrains/codeWithMe/b/W", e)
            }
            val seedKey = ByteArray(8).apply {
                this[0] = cryptoKey.ushr(8 * 7).toByte()
                for (i in 1..7) {
                    this[i] = (cryptoKey.shl(8 * i).ushr(8 * 7)).toByte()
                }
            }
            val seed = DESKeySpec(seedKey)
            // The thread's cipher is reinitialized with this call's key on every miss, because
            // entries may use different keys.
            val key = (ciphers[1] as SecretKeyFactory).generateSecret(seed)
            (ciphers[0] as Cipher).init(Cipher.DECRYPT_MODE, key, ciphers[2] as IvParameterSpec)
            cache[index] = bytesToString((ciphers[0] as Cipher).doFinal(keys[index].toByteArray(Charsets.ISO_8859_1)))
        }
        return cache[index]!!
    }
    init {
        // Same key passed to decodeKeys; each decrypt call below XORs its own constant with it.
        val key = seedKey xor 0x743599501ff8L
        // Descriptor with two elements. Passing false to addElement marks each element as not
        // optional.
        val serialDesc: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor(decrypt(30674, 0x5e2185ad6a74ea90 xor key), this, 2)
        serialDesc.addElement(decrypt(4356, 0x4e52a18636980c47 xor key), false)
        serialDesc.addElement(decrypt(27041, 0x14adf481fad2f4e7 xor key), false)
        descriptor = serialDesc
    }
}
