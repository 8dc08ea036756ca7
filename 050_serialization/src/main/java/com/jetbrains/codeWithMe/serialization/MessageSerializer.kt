/*
 * Encodes and decodes Message as a four-element structure: a Header, a Long and two Strings, at
 * indices 0 to 3. serialize hands element writing to Message.writeSelf between one beginStructure
 * and endStructure pair. deserialize gathers elements into locals, either sequentially or by
 * index, records which ones it read in a bit mask, and passes the mask and the values to the
 * Message constructor. The descriptor's serial name and element names come from lookupString, so
 * the init block must fill strings and cache before it builds the descriptor, and nothing can use
 * descriptor until init has finished.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.serialization

import java.util.HashMap

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec

import com.jetbrains.rd.ide.model.KeyChain

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object MessageSerializer : GeneratedSerializer<Message> {
    /**
     * endStructure must come after writeSelf, because the encoder closes the structure only once
     * all four elements are written.
     */
    override fun serialize(encoder: Encoder, value: Message) {
        val localDesc = descriptor
        val localOutput = encoder.beginStructure(localDesc)

        Message.writeSelf(value, localOutput, localDesc)

        localOutput.endStructure(localDesc)
    }

    override val descriptor: SerialDescriptor

    override fun deserialize(decoder: Decoder): Message {
        val localDesc = descriptor

        // A null table changes both paths below: the input itself is cast to Header, and the index
        // loop falls through to later elements instead of reading only one.
        var strings = StringTable.table()
        // Bit mask of the elements read, passed first to Message: bit 0 is header, bit 1 number,
        // bit 2 firstText and bit 3 secondText; 0x7FFFFFFF marks all of them as present after a
        // sequential read.
        var seen: Int = 0

        var header: Header? = null
        var number: Long = 0L
        var firstText: String? = null
        var secondText: String? = null

        val localInput: CompositeDecoder = decoder.beginStructure(localDesc)
        // Without the string table the input itself is taken as the header,
        // and each index in the loop also reads every element after it.
        var readAll = false
        // The sequential path runs when the decoder reports that elements come in order, or when
        // there is no string table.
        if (strings == null || localInput.decodeSequentially()) {
            header = if (strings == null) {
                localInput as Header
            } else {
                try {
                    // wrapFieldException returns the exception unchanged, so the caller sees the
                    // original UnknownFieldException.
                    localInput.decodeSerializableElement(localDesc, 0, HeaderSerializer(), header)
                } catch (e: UnknownFieldException) {
                    throw wrapFieldException(e)
                }
            }
            number = localInput.decodeLongElement(localDesc, 1)
            firstText = localInput.decodeStringElement(localDesc, 2)
            secondText = localInput.decodeStringElement(localDesc, 3)
            seen = 0x7FFFFFFF
            // When the table is null, readAll stays false, so the index loop below still runs
            // after the sequential reads.
            readAll = strings != null
        }
        if (!readAll) {
            while (true) {
                val index = localInput.decodeElementIndex(localDesc)

                when (index) {
                    CompositeDecoder.DECODE_DONE -> break
                    // DECODE_DONE ends the loop, indices 0 to 3 fall through to the reads, and any
                    // other index throws UnknownFieldException.
                    0, 1, 2, 3 -> {}
                    else -> throw UnknownFieldException(index)
                }

                // With a table, each branch reads only its own element and continues. Without one,
                // an index runs on through every later branch. For example, index 1 reads number,
                // firstText and secondText, then breaks at the end.
                if (index == 0) {
                    header = localInput.decodeSerializableElement(localDesc, 0, HeaderSerializer(), header)
                    seen = seen or 0x00000001
                    if (strings != null) {
                        continue
                    }
                }

                if (index <= 1) {
                    number = localInput.decodeLongElement(localDesc, 1)
                    seen = seen or 0x00000002
                    if (strings != null) {
                        continue
                    }
                }

                if (index <= 2) {
                    firstText = localInput.decodeStringElement(localDesc, 2)
                    seen = seen or 0x00000004
                    if (strings != null) {
                        continue
                    }
                }

                // Reached for index 3, or by falling through from a lower index when the table is
                // null.
                secondText = localInput.decodeStringElement(localDesc, 3)
                seen = seen or 0x00000008
                if (strings == null) {
                    break
                }
            }
        }

        localInput.endStructure(localDesc)
        // An element that was never read keeps its initial value (null or 0L), and its bit stays
        // clear in seen.
        return Message(seen, header, number, firstText, secondText, null)
    }

    /**
     * The order must match element indices 0 to 3 in the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(HeaderSerializer(), Long.serializer(), String.serializer(), String.serializer())

    private fun wrapFieldException(e: UnknownFieldException): UnknownFieldException {
        return e
    }

    /**
     * Computed once at object initialization. init combines it with constants to form the DES
     * keys, so the names in the descriptor depend on this value.
     */
    private val keySeed: Long = KeyChain.create(7862499994200460863L, -65086442249852804L, null)
        .derive(58128233025806L)

    /**
     * Keyed by thread id. Each entry holds a Cipher, a SecretKeyFactory and an IvParameterSpec at
     * positions 0, 1 and 2, so a thread builds these objects only once.
     */
    private val cipherCache = HashMap<Long, Array<Any>>(13)

    /**
     * Holds the segments from the first decryption stage. lookupString decrypts an entry again and
     * stores the result in cache at the same index.
     */
    private val strings: Array<String?>
    private val cache: Array<String?>

    init {
        val key = keySeed xor 0x115056a41a7cL
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val factory = SecretKeyFactory.getInstance("DES")
        val enkey = ByteArray(8)
        // The 8-byte DES key is the long in big-endian order: 0x0102030405060708 gives bytes 01
        // through 08.
        enkey[0] = (key ushr 56).toByte()
        for (i in 1..7) {
            enkey[i] = (((key shl (8 * i)) ushr 56)).toByte()
        }
        // DES in CBC mode with an all-zero IV and PKCS5 padding, used to decrypt the first stage.
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(DESKeySpec(enkey)), IvParameterSpec(ByteArray(8)))

        // Two blobs of encrypted segments; each segment after the first of a blob
        // is preceded by a one-char length.
        val decoded = arrayOfNulls<String>(8)
        var count = 0
        var blob = ""
        var length = blob.length
        var chunk = 24
        var pos = -1
        var secondBlob = false
        // Walks each blob: the first segment has a fixed length, 24 in the first blob and 56 in
        // the second. After each segment, pos lands on a char that gives the next segment's
        // length, and the pos++ at the top of the loop skips past it. The loop stops when the
        // second blob is used up.
        while (true) {
            pos++
            val part = blob.substring(pos, pos + chunk)
            // Each segment's ISO-8859-1 bytes are the ciphertext, so every char must be below 256.
            decoded[count++] = decodeUtf8(cipher.doFinal(part.toByteArray(Charsets.ISO_8859_1))).intern()
            pos += chunk
            if (pos < length) {
                chunk = blob[pos].code
                continue
            }
            if (secondBlob) {
                break
            }
            blob = ""
            length = blob.length
            chunk = 56
            pos = -1
            secondBlob = true
        }
        strings = decoded
        cache = arrayOfNulls(8)

        // The descriptor is built last, because lookupString reads strings and cache, which are
        // only set just above.
        val desc = PluginGeneratedSerialDescriptor(lookupString(32360, 0x3236aea0e8dd1fb9L xor key), this, 4)
        desc.addElement(lookupString(20531, 0x1ebfa0369a2031e4L xor key), false)
        desc.addElement(lookupString(22578, 0x2c300388962739e6L xor key), false)
        desc.addElement(lookupString(16194, 0x466b84e710515e94L xor key), false)
        desc.addElement(lookupString(22643, 0xf4fa39455a639a0L xor key), false)
        descriptor = desc
    }

    private fun lookupString(index: Int, key: Long): String {
        // The slot is index XOR the low 15 bits of key XOR 0xc03, and it must fall in 0 to 7
        // because strings and cache have 8 slots.
        val code = index xor ((key and 0x7fffL).toInt()) xor 0xc03
        var s = cache[code]
        // A cached entry is returned without decrypting again.
        if (s == null) {
            val t = Thread.currentThread()
            val tid = t.id
            var dcipher = cipherCache[tid]
            if (dcipher == null) {
                try {
                    val newCipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
                    val factory = SecretKeyFactory.getInstance("DES")
                    val iv = IvParameterSpec(ByteArray(8))
                    dcipher = arrayOf(newCipher, factory, iv)
                    cipherCache[tid] = dcipher
                } catch (e: Exception) {
                    throw RuntimeException("com/jetbrains/codeWithMe/m/C", e)
                }
            }

            // Packs the key into bytes the same big-endian way init does.
            val enkey = ByteArray(8)
            enkey[0] = (key ushr 56).toByte()
            for (i in 1..7) {
                enkey[i] = (((key shl (8 * i)) ushr 56)).toByte()
            }
            val deskeyspec = DESKeySpec(enkey)
            // This local shadows the key parameter from here to the end of the block.
            val key = (dcipher[1] as SecretKeyFactory).generateSecret(deskeyspec)

            (dcipher[0] as Cipher).init(Cipher.DECRYPT_MODE, key, (dcipher[2] as IvParameterSpec))
            // ISO-8859-1 maps each char to one byte, so the stored string turns back into its
            // ciphertext bytes.
            val toDecrypt: ByteArray = strings[code]!!.toByteArray(Charsets.ISO_8859_1)
            val decrypted: ByteArray = (dcipher[0] as Cipher).doFinal(toDecrypt)

            s = decodeUtf8(decrypted)
            cache[code] = s
        }
        return s
    }

    /**
     * Decodes one-, two- and three-byte sequences into chars. Any byte below 0xC0, including a
     * stray continuation byte, becomes the char with that code. The output is never longer than
     * the input, so sizing chars to the byte count is enough.
     */
    private fun decodeUtf8(bytes: ByteArray): String {
        val chars = CharArray(bytes.size)
        var i = 0
        var j = 0

        while (i < chars.size) {
            val byte = bytes[i].toInt() and 0xFF

            if (byte < 0xC0) {
                chars[j++] = byte.toChar()
            }
            else if (byte < 0xE0) {
                // Two-byte case: 5 bits from the lead byte and 6 from the next. For example, 0xC3
                // 0xA9 gives (0x03 shl 6) or 0x29 = 0xE9.
                val c0 = ((byte and 0x1F) shl 6).toChar()
                i += 1
                val c1 = (c0.code or (bytes[i].toInt() and 0x3F)).toChar()
                chars[j++] = c1
            }
            else if (i < chars.size - 2) {
                val c0 = ((byte and 0x0F) shl 12).toChar()
                i += 1
                val c1 = (c0.code or ((bytes[i].toInt() and 0x3F) shl 6)).toChar()
                i += 1
                val c2 = (c1.code or (bytes[i].toInt() and 0x3F)).toChar()
                chars[j++] = c2
            }

            i += 1
        }

        return String(chars, 0, j)
    }
}
