/*
 * Provides a kotlinx.serialization serializer for SessionInfo whose descriptor names are
 * DES-decrypted string constants. The init block turns the KeyProvider-derived seed into a key,
 * decrypts a table of encoded strings and builds a seven-element descriptor. Element names come
 * from decryptStringConstant, which decrypts on demand and caches the results using per-thread
 * cipher objects. serialize hands field writing to SessionInfo.writeSelf. deserialize reads the
 * seven elements either sequentially or by index, records which ones it saw in a bitmask and
 * passes that mask to the SessionInfo constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.serializers

import com.jetbrains.rdserver.actions.KeyProvider
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object ConfigSerializer : GeneratedSerializer<SessionInfo> {
    /**
     * Initialized before the init block runs, because Kotlin runs property initializers and init
     * blocks in declaration order, and init xors this value to form the key.
     */
    private val seed = KeyProvider.create(
        2915932469910101128L,
        1939025506850930842L,
        null
    ).deriveKey(
        197976257731403L)

    /**
     * Maps a thread id to a cipher, a DES key factory and a zero IV, created on that thread's
     * first decryptStringConstant call; entries are never removed.
     */
    private val threadCiphers = java.util.HashMap<Long, Array<Any?>>(13)

    /**
     * Ciphertext slots filled in init; decryptStringConstant picks a slot from its arguments.
     */
    private val encodedStrings: Array<String?>
    /**
     * Plaintext cache parallel to encodedStrings; a null slot means not yet decrypted.
     */
    private val decodedStrings: Array<String?>

    /**
     * Assigned only after both string arrays exist, since its element names are decrypted from
     * them.
     */
    override val descriptor: SerialDescriptor

    init {
        val key = seed xor 0xFCC15448B8EL
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val keyFactory = SecretKeyFactory.getInstance("DES")
        val keyBytes = ByteArray(8)
        // Splits the 64-bit key big-endian: shl i*8 moves byte i to the top, and ushr 56 brings it
        // down, so 0x0102030405060708 gives bytes 01 through 08.
        keyBytes[0] = (key ushr 56).toByte()
        for (i in 1 until 8) {
            keyBytes[i] = (key shl i * 8 ushr 56).toByte()
        }
        // Uses an all-zero 8-byte IV, the same as decryptStringConstant uses.
        cipher.init(
            Cipher.DECRYPT_MODE,
            keyFactory.generateSecret(DESKeySpec(keyBytes)),
            IvParameterSpec(ByteArray(8))
        )
        encodedStrings = arrayOfNulls<String>(11).also {
            var i = 0
            // the encrypted strings come in two blocks; each chunk is prefixed by its length character
            var concatSeed = ""
            var currentChar = ' '.code
            // tempIndex points at the length character in front of each chunk, so it starts at -1
            // and is pre-incremented.
            var tempIndex = -1
            var secondBlock = false
            while (true) {
                tempIndex++
                val currentSubstring = concatSeed.substring(tempIndex, tempIndex + currentChar)
                // ISO_8859_1 maps each char 0 to 255 to exactly one byte, so the string carries
                // raw ciphertext bytes.
                val stringToIntern = decodeModifiedUtf8(cipher.doFinal(currentSubstring.toByteArray(Charsets.ISO_8859_1)))
                    .intern()
                it[i++] = stringToIntern
                tempIndex += currentChar
                // The character just past a chunk gives the length of the next chunk.
                if (tempIndex < concatSeed.length) {
                    currentChar = concatSeed[tempIndex].code
                    continue
                }
                // The loop ends only when the second block is used up.
                if (secondBlock) {
                    break
                }
                concatSeed = ""
                currentChar = '0'.code
                tempIndex = -1
                secondBlock = true
            }
        }
        decodedStrings = arrayOfNulls<String>(encodedStrings.size)

        // The element count 7 matches indices 0..6 in deserialize and in childSerializers.
        descriptor = PluginGeneratedSerialDescriptor(
            decryptStringConstant(
                12355, 0x6f64b938b9c02db0L xor key
            ), ConfigSerializer, 7
        ).apply {
            addElement(decryptStringConstant(24725, 0x2f6ecc43759d7d60L xor key), false)
            addElement(decryptStringConstant(9319, 0x7a29c5cfef5f399aL xor key), false)
            addElement(decryptStringConstant(840, 0x49f320f721319eb9L xor key), false)
            addElement(decryptStringConstant(28376, 0x627d9fa572e2f328L xor key), false)
            addElement(decryptStringConstant(8402, 0x7e72af394164bd2eL xor key), false)
            addElement(decryptStringConstant(
                14939, 0x59ae24487e1627a9L xor key
            ), false)
            // Only element 6 is optional, matching the nullable list serializer in
            // childSerializers.
            addElement(decryptStringConstant(
                2004, 0x190925f2bdc29a22L xor key), true)
        }
    }

    override fun serialize(encoder: Encoder, value: SessionInfo) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // writeSelf writes every element between beginStructure and endStructure.
        SessionInfo.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): SessionInfo {
        val desc = descriptor
        // Bit n is set once element n has been decoded, for example 0x05 after elements 0 and 2.
        var bitMask0 = 0
        var local0: String? = null
        var local1: String? = null
        var local2: String? = null
        var local3: String? = null
        var local4: String? = null
        var local5: Set<Tag>? = null
        var local6: List<Item>? = null
        val flags = PermissionRegistry.entries()
        val input = decoder.beginStructure(desc)
        // a non-null registry array forces the sequential read and makes the element loop fall through
        var readElements = true
        if (flags != null || input.decodeSequentially()) {
            local0 = input.decodeStringElement(desc, 0)
            local1 = input.decodeStringElement(desc, 1)
            local2 = input.decodeStringElement(desc, 2)
            local3 = input.decodeStringElement(desc, 3)
            local4 = input.decodeStringElement(desc, 4)
            local5 = input.decodeSerializableElement(
                desc,
                5, LinkedHashSetSerializer(
                    TagSerializer()
                ), local5
            )
            local6 =
                input.decodeNullableSerializableElement(desc, 6, ArrayListSerializer(ItemSerializer), local6)
            // Sets all 31 low bits, not just the seven for the elements, to mark every field as
            // present.
            bitMask0 = 0x7FFFFFFF
            // Without registry flags, a sequential read skips the index loop; with flags, the loop
            // runs as well.
            readElements = flags != null
        }
        if (readElements) {
            loop@ while (true) {
                when (val index = input.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    in 0..6 -> {
                        // with registry flags every element from the read index onward is decoded, then reading stops
                        if (index <= 0) {
                            local0 = input.decodeStringElement(desc, 0)
                            bitMask0 = bitMask0 or 0x00000001
                            // Without flags, each index decodes only its own element and goes back
                            // for the next index; for example, index 3 decodes local3 and sets
                            // 0x08.
                            if (flags == null) continue@loop
                        }
                        if (index <= 1) {
                            local1 = input.decodeStringElement(desc, 1)
                            bitMask0 = bitMask0 or 0x00000002
                            if (flags == null) continue@loop
                        }
                        if (index <= 2) {
                            local2 = input.decodeStringElement(desc, 2)
                            bitMask0 = bitMask0 or 0x00000004
                            if (flags == null) continue@loop
                        }
                        if (index <= 3) {
                            local3 = input.decodeStringElement(desc, 3)
                            bitMask0 = bitMask0 or 0x00000008
                            if (flags == null) continue@loop
                        }
                        if (index <= 4) {
                            local4 = input.decodeStringElement(desc, 4)
                            bitMask0 = bitMask0 or 0x00000010
                            if (flags == null) continue@loop
                        }
                        if (index <= 5) {
                            local5 = input.decodeSerializableElement(
                                desc,
                                5,
                                LinkedHashSetSerializer(
                                    TagSerializer()
                                ), local5
                            )
                            bitMask0 = bitMask0 or 0x00000020
                            if (flags == null) continue@loop
                        }
                        // Reached for index 6, or for any lower index when flags are present.
                        local6 = input.decodeNullableSerializableElement(desc,
                            6,
                            ArrayListSerializer(ItemSerializer),
                            local6)
                        bitMask0 = bitMask0 or 0x00000040
                        if (flags != null) break@loop
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(desc)
        // bitMask0 tells the constructor which of the values were actually read.
        return SessionInfo(bitMask0, local0, local1, local2, local3, local4, local5, local6, null)
    }

    /**
     * Order and nullability match the descriptor elements 0 to 6.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(), LinkedHashSetSerializer(
            TagSerializer()
        ), ArrayListSerializer(ItemSerializer).nullable
    )

    /**
     * Decodes modified UTF-8 by lead byte: below 0xC0 it becomes one char, below 0xE0 it starts a
     * two-byte form, and otherwise it starts a three-byte form.
     */
    private fun decodeModifiedUtf8(array: ByteArray): String {
        var length = 0
        val count = array.size
        // Each char uses at least one byte, so count is an upper bound on length.
        val arrayChar = CharArray(count)

        var index = 0
        while (index < count) {
            val byte = array[index].toInt() and 0xFF

            if (byte < 0xc0) {
                arrayChar[length++] = byte.toChar()
            } else if (byte < 0xe0) {
                // For example, C3 A9 gives (0x03 shl 6) or 0x29 = 0xE9.
                val charA = byte and 0x1f shl 6
                arrayChar[length++] =
                    (charA or (array[index + 1].toInt() and 0x3f)).toChar()

                index++
            } else if (index < count - 2) {
                // For example, E2 82 AC gives 0x2000 or 0x80 or 0x2C = 0x20AC.
                val charA = byte and 0xf shl 12
                val charB = array[index + 1].toInt() and 0x3f shl 6

                val chars1 = charA or charB
                arrayChar[length++] = (chars1 or (array[index + 2].toInt() and 0x3f)).toChar()

                index += 2
            }

            index++
        }

        return String(arrayChar, 0, length)
    }

    private fun decryptStringConstant(currentKey: Int, keySeed: Long): String {
        // The slot index must fall in 0 until encodedStrings.size, or the array access throws.
        val decryptIndex = currentKey xor (keySeed and 0x7fffL).toInt() xor 0x3b88

        if (decodedStrings[decryptIndex] == null) {
            val cipherSet: Array<Any?> = try {
                val threadID = Thread.currentThread().id
                threadCiphers[threadID] ?: arrayOfNulls<Any>(3).also {
                    it[0] = Cipher.getInstance("DES/CBC/PKCS5Padding")
                    it[1] = SecretKeyFactory.getInstance("DES")
                    it[2] = IvParameterSpec(ByteArray(8))
                    threadCiphers[threadID] = it
                }
            } catch (e: Exception) {
                // Wraps a failure to create the cipher or key factory in a RuntimeException.
                throw RuntimeException("com/jetbrains/codeWithMe/a/N", e)
            }

            val keyBytes = ByteArray(8)
            // Uses the same big-endian byte split as the key in init, applied to this call's
            // keySeed.
            keyBytes[0] = (keySeed ushr 56).toByte()
            for (i in 1 until 8) {
                keyBytes[i] = (keySeed shl i * 8 ushr 56).toByte()
            }
            val expectedKey: SecretKey =
                (cipherSet[1] as SecretKeyFactory).generateSecret(DESKeySpec(keyBytes))
            (cipherSet[0] as Cipher).init(
                Cipher.DECRYPT_MODE,
                expectedKey,
                cipherSet[2] as IvParameterSpec
            )
            // Stores the plaintext so later calls for this slot skip decryption.
            decodedStrings[decryptIndex] = decodeModifiedUtf8((cipherSet[0] as Cipher).doFinal(encodedStrings[decryptIndex]!!.toByteArray(Charsets.ISO_8859_1)))
        }
        return decodedStrings[decryptIndex]!!
    }
}
