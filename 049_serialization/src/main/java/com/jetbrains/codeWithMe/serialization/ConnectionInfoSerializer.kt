/*
 * Supplies a kotlinx.serialization serializer for ConnectionInfo that writes and reads a
 * three-element structure made of two URIs, through UriSerializer, and a string-to-string map. Its
 * string constants, such as the serial name and element names, are stored DES-encrypted. The init
 * block fills the encrypted table and builds the descriptor, and decryptString decrypts a slot on
 * first use and caches the plain text. serialize hands field writing to ConnectionInfo.writeSelf,
 * while deserialize records which elements arrived in a bitmask that it passes to the
 * ConnectionInfo constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.serialization

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import com.jetbrains.rd.ide.model.t
import java.net.URI
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object ConnectionInfoSerializer : GeneratedSerializer<ConnectionInfo> {
    /**
     * This value is xored with a fixed constant in init, and the result is xored again with a
     * per-call constant to form each 64-bit DES key.
     */
    private val keyBase: Long = t.a(-761157947041345411L, 5597398528502188731L, null)
        .a(34255805677460L)

    // Per-thread cipher, key factory and IV used to decrypt string constants
    private val cipherCache: HashMap<Long, Array<Any?>> = HashMap(13)

    /**
     * Each slot holds ciphertext as an ISO-8859-1 string, and decryptedStrings holds the plain
     * text at the same slot once decrypted, so both arrays are sized seven.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    override val descriptor: SerialDescriptor

    init {
        val key = keyBase xor 0x6012d7d86445L
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val factory = SecretKeyFactory.getInstance("DES")
        val keyBytes = ByteArray(8)
        // Key bytes are taken big-endian, so key 0x0102030405060708 gives bytes 01 through 08, and
        // DESKeySpec uses exactly these eight.
        keyBytes[0] = (key ushr 56).toByte()
        for (i in 1 until 8) {
            keyBytes[i] = ((key shl i * 8) ushr 56).toByte()
        }
        // The IV is eight zero bytes, so a given key and ciphertext always decrypt to the same
        // text.
        cipher.init(
            Cipher.DECRYPT_MODE,
            factory.generateSecret(DESKeySpec(keyBytes)),
            IvParameterSpec(ByteArray(8))
        )
        // Split the packed data into length-prefixed chunks and decrypt each one
        val table = arrayOfNulls<String>(7)
        var count = 0
        var data = ""
        var dataLength = "".length
        // The first chunk has a fixed length of 16 and no length character before it; pos starts
        // at -1 so that the first pos++ lands on 0.
        var chunkLength = 0x10
        var pos = -1
        outer@ while (true) {
            pos++
            var chunk = data.substring(pos, pos + chunkLength)
            var secondPart = false
            while (true) {
                // ISO-8859-1 maps each char to one byte, so ciphertext bytes survive being stored
                // in a String, and intern lets equal plain texts share one instance.
                val plain = decodeUtf8(cipher.doFinal(chunk.toByteArray(Charsets.ISO_8859_1))).intern()
                table[count++] = plain
                pos += chunkLength
                if (!secondPart) {
                    // Each later chunk is preceded by one character whose code is its length;
                    // continue@outer skips that character with pos++.
                    if (pos < dataLength) {
                        chunkLength = data[pos].code
                        continue@outer
                    }
                    // Once the first data string is used up, the loop moves to a second one whose
                    // first chunk is 48 chars ('0'.code), and secondPart makes running out there
                    // end the loop.
                    data = ""
                    dataLength = "".length
                    chunkLength = '0'.code
                    pos = -1
                } else {
                    if (pos < dataLength) {
                        chunkLength = data[pos].code
                    } else {
                        break@outer
                    }
                }
                pos++
                chunk = data.substring(pos, pos + chunkLength)
                secondPart = true
            }
        }
        encryptedStrings = table
        decryptedStrings = arrayOfNulls(7)
        // The descriptor declares three elements and none are optional; each name comes from
        // decryptString, whose index and key pair selects a table slot.
        descriptor = PluginGeneratedSerialDescriptor(
            decryptString(877, 0x3b92c0a24ea1cd0dL xor key),
            ConnectionInfoSerializer,
            3
        ).apply {
            addElement(decryptString(17433, 0x1ad7293fcfb78a7dL xor key), false)
            addElement(decryptString(12261, 0x367c001cca0e183L xor key), false)
            addElement(decryptString(6494, 0xe02857e1807d73fL xor key), false)
        }
    }

    override fun serialize(encoder: Encoder, value: ConnectionInfo) {
        val descriptor = descriptor
        val composite = encoder.beginStructure(descriptor)
        ConnectionInfo.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ConnectionInfo {
        val descriptor = descriptor
        var seen = 0
        var first: URI? = null
        var second: URI? = null
        var serializers: Map<String, String>? = null
        val composite = decoder.beginStructure(descriptor)
        // In sequential mode all three elements are read in index order without asking for
        // indices.
        if (composite.decodeSequentially()) {
            first = composite.decodeSerializableElement(descriptor, 0, UriSerializer, first)
            second = composite.decodeSerializableElement(descriptor, 1, UriSerializer, second)
            serializers =
                composite.decodeSerializableElement(
                    descriptor,
                    2,
                    LinkedHashMapSerializer(
                        StringSerializer,
                        StringSerializer
                    ), serializers
                )
            // Int.MAX_VALUE has every low bit set, so all three elements count as present.
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                val decodeElementIndex = composite.decodeElementIndex(descriptor)
                when (decodeElementIndex) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        first = composite.decodeSerializableElement(descriptor, 0, UriSerializer, first)
                        // Bits 0x1, 0x2 and 0x4 mark elements 0, 1 and 2, and a repeated element
                        // just sets its bit again.
                        seen = seen or 0x1
                    }
                    1 -> {
                        second = composite.decodeSerializableElement(descriptor, 1, UriSerializer, second)
                        seen = seen or 0x2
                    }
                    2 -> {
                        serializers = composite.decodeSerializableElement(
                            descriptor,
                            2,
                            LinkedHashMapSerializer(StringSerializer, StringSerializer),
                            serializers
                        )
                        seen = seen or 0x4
                    }
                    else -> throw UnknownFieldException(decodeElementIndex)
                }
            }
        }
        composite.endStructure(descriptor)
        // Elements never decoded stay null; for example, input holding only elements 0 and 2 gives
        // seen 0x5 and a null second URI.
        return ConnectionInfo(seen, first, second, serializers, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Order must match element indices 0, 1 and 2 in the descriptor.
        return arrayOf<KSerializer<*>>(
            UriSerializer,
            UriSerializer,
            LinkedHashMapSerializer(StringSerializer, StringSerializer)
        )
    }

    private fun decodeUtf8(bArr: ByteArray): String {
        var count = 0
        val length = bArr.size
        val cArr = CharArray(length)
        var pos = 0
        while (pos < length) {
            val current = 0xff and bArr[pos].toInt()
            // A byte below 192 becomes one char directly, and this includes stray continuation
            // bytes 128 to 191.
            if (current < 192) {
                cArr[count++] = current.toChar()
            } else if (current < 224) {
                // For a two-byte sequence, C3 A9 gives (0x03 shl 6) or 0x29, which is 0xE9.
                val high = (current and 0x1f) shl 6
                pos++
                cArr[count++] = (high or (bArr[pos].toInt() and 0x3f)).toChar()
            } else if (pos < length - 2) {
                val high = (current and 0xf) shl 12
                pos++
                val middle = high or ((bArr[pos].toInt() and 0x3f) shl 6)
                pos++
                cArr[count++] = (middle or (bArr[pos].toInt() and 0x3f)).toChar()
            }
            pos++
        }
        return String(cArr, 0, count)
    }

    private fun decryptString(index: Int, key: Long): String {
        // The slot comes from index xored with the low 15 bits of the key and a fixed constant, so
        // each caller's index and key pair must resolve within 0 to 6.
        val slot = index xor (key and 0x7fffL).toInt() xor 0x2b8b
        if (decryptedStrings[slot] == null) {
            val entry: Array<Any?> = try {
                val threadId = Thread.currentThread().id
                var cached = cipherCache[threadId]
                if (cached == null) {
                    cached = arrayOf<Any?>(
                        Cipher.getInstance("DES/CBC/PKCS5Padding"),
                        SecretKeyFactory.getInstance("DES"),
                        IvParameterSpec(ByteArray(8))
                    )
                    cipherCache[threadId] = cached
                }
                cached
            } catch (e: Exception) {
                // Any failure to obtain a cipher or key factory is rethrown unchecked.
                throw RuntimeException("com/jetbrains/codeWithMe/d/i", e)
            }
            val keyBytes = ByteArray(8)
            keyBytes[0] = (key ushr 56).toByte()
            for (i in 1 until 8) {
                keyBytes[i] = ((key shl i * 8) ushr 56).toByte()
            }
            val secretKey = (entry[1] as SecretKeyFactory).generateSecret(DESKeySpec(keyBytes))
            (entry[0] as Cipher).init(Cipher.DECRYPT_MODE, secretKey, entry[2] as IvParameterSpec)
            val bytes = encryptedStrings[slot]!!.toByteArray(Charsets.ISO_8859_1)
            decryptedStrings[slot] = decodeUtf8((entry[0] as Cipher).doFinal(bytes))
        }
        return decryptedStrings[slot]!!
    }
}
