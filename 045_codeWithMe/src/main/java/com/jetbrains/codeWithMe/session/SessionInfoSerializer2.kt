/*
 * Serializes and deserializes SessionInfo2 through kotlinx.serialization as a structure of fifteen
 * elements. When the object is initialized, packed string data is XOR-unpacked into a pool of
 * nineteen entries. The descriptor's serial name and element names come from that pool through
 * decodeString, which transforms an entry on first use and caches the result. deserialize reads
 * elements in fixed order or by index, records each one seen in a bit mask, and hands the mask and
 * values to the SessionInfo2 constructor. serialize hands the writing to SessionInfo2.write.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
public object SessionInfoSerializer2 : GeneratedSerializer<SessionInfo2> {
    /**
     * Each call site converts this with toInt(), so decodeString only ever receives its low 32
     * bits.
     */
    private const val L: Long = 44021197473977L
    /**
     * decodeString looks up this table with the low byte of an entry's first character, and the
     * result becomes the shift subtracted from both byte keys. An index past the end of the table
     * uses 50 instead.
     */
    private val keys: IntArray = intArrayOf(250, 3, 29, 63, 77, 40, 111, 244, 51, 90, 220, 108, 141, 120, 18, 116, 19, 45, 107, 241, 180, 205, 171, 216, 128, 36, 193, 85, 97, 80, 221, 96, 185, 187, 46, 57, 131, 228, 207, 122, 27, 153, 223, 81, 164, 196, 47, 188, 119, 206, 251, 42, 5, 68, 151, 203, 178, 49, 10, 59, 186, 165, 146, 150, 58, 226, 53, 88, 83, 113, 16, 72, 176, 86, 25, 201, 4, 168, 64, 135, 199, 121, 211, 117, 253, 106, 248, 38, 167, 195, 138, 66, 181, 82, 243, 194, 115, 17, 230, 126, 35, 31, 234, 202, 239, 130, 214, 255, 197, 182, 175, 155, 132, 191, 33, 160, 210, 227, 127, 12, 60, 245, 149, 7, 174, 102, 156, 200, 94, 136, 32, 0, 215, 158, 103, 225, 114, 78, 79, 109, 118, 14, 254, 37, 235, 204, 93, 6, 173, 67, 84, 152, 100, 209, 69, 34, 91, 101, 249, 20, 61, 238, 43, 159, 71, 1, 198, 169, 183, 15, 219, 28, 143, 21, 65, 105, 87, 212, 2, 22, 41, 252, 147, 229, 137, 30, 208, 242, 144, 145, 157, 62, 70, 162, 213, 8, 172, 184, 154, 74, 236, 98, 189, 44, 163, 95, 148, 139, 73, 246, 26, 110, 166, 92, 99, 218, 48, 240, 190, 232, 247, 24, 112, 140, 224, 192, 75, 134, 142, 222, 52, 133, 13, 89, 76, 125, 23, 39, 231, 104, 129, 9, 124, 54, 170, 11, 179, 233, 237, 55, 217, 177, 161, 123, 56)

    // Per-position masks used while unpacking the packed string pool
    private val chunkMasks: IntArray = intArrayOf(79, 16, 25, 70, 40, 53, 72)
    /**
     * The init block fills this pool before any decodeString call. decodeString reads a slot with
     * !!, so a slot that is still null throws.
     */
    private val encryptedStrings: Array<String?>
    /**
     * This cache is parallel to encryptedStrings, with one transformed result per slot, filled
     * lazily by decodeString.
     */
    private val decryptedStrings: Array<String?>
    /**
     * The init block assigns this once, after the string pool exists, because every element name
     * is produced by decodeString.
     */
    override val descriptor: SerialDescriptor

    init {
        // Unpack two length-prefixed string blobs into the encrypted pool
        val strings = arrayOfNulls<String>(19)
        // This is the next slot to write in strings. More than nineteen chunks across both blobs
        // would overflow the array.
        var count = 0
        var blob = ""
        var blobLength = blob.length
        var chunkLength = 7
        // Position starts at -1 because the loop increments before reading. For example, the first
        // chunk of length 7 spans 0..6, position becomes 7, and the character at 7 gives the next
        // chunk's length. The next pass then starts at 8.
        var position = -1
        var blobKey = 72
        var secondBlob = false
        while (true) {
            position++
            val chars = blob.substring(position, position + chunkLength).toCharArray()
            var j = 0
            do {
                // Each character is XORed with blobKey combined with a per-position mask. j % 7
                // cycles through the seven masks, and the cycle restarts at mask 0 for every
                // chunk.
                chars[j] = (chars[j].code xor (blobKey xor chunkMasks[j % 7])).toChar()
                j++
            } while (j < chars.size)
            // Interning makes identical unpacked strings share one instance.
            strings[count++] = String(chars).intern()
            position += chunkLength
            // A character remaining after the chunk is read as the length of the next chunk, using
            // its char code.
            if (position < blobLength) {
                chunkLength = blob[position].code
                continue
            }
            // Two blobs are processed in total, and the loop ends only when the second one runs
            // out.
            if (secondBlob) {
                break
            }
            // The state is reset for the second blob, which uses its own XOR key and a first chunk
            // length of 12. Entries from this blob continue after those from the first.
            blob = ""
            blobLength = blob.length
            chunkLength = 12
            position = -1
            blobKey = 16
            secondBlob = true
        }
        encryptedStrings = strings
        decryptedStrings = arrayOfNulls<String?>(19)

        // The descriptor is created with fifteen elements. The element order below must match the
        // indices used by childSerializers and deserialize. The second argument to addElement
        // marks whether an element is optional; here that applies to indices 2, 3, 8, 10, 11, 13
        // and 14.
        val serialDescriptor = PluginGeneratedSerialDescriptor(decodeString(2077662514, -2077682911, L.toInt()), this, 15)
        serialDescriptor.addElement(decodeString(2077662517, 2077656443, L.toInt()), false)
        serialDescriptor.addElement(decodeString(2077662516, 2077667451, L.toInt()), false)
        serialDescriptor.addElement(decodeString(2077662519, 2077673047, L.toInt()), true)
        serialDescriptor.addElement(decodeString(2077662518, 2077678542, L.toInt()), true)
        serialDescriptor.addElement(decodeString(2077662521, 2077674166, L.toInt()), false)
        serialDescriptor.addElement(decodeString(2077662520, 2077662163, L.toInt()), false)
        serialDescriptor.addElement(decodeString(2077662523, 2077660744, L.toInt()), false)
        serialDescriptor.addElement(decodeString(2077662522, -2077680550, L.toInt()), false)
        serialDescriptor.addElement(decodeString(2077662525, 2077687026, L.toInt()), true)
        serialDescriptor.addElement(decodeString(2077662524, 2077670171, L.toInt()), false)
        serialDescriptor.addElement(decodeString(2077662527, 2077672754, L.toInt()), true)
        serialDescriptor.addElement(decodeString(2077662526, -2077684873, L.toInt()), true)
        serialDescriptor.addElement(decodeString(2077662497, -2077677706, L.toInt()), false)
        serialDescriptor.addElement(decodeString(2077662496, -2077660377, L.toInt()), true)
        serialDescriptor.addElement(decodeString(2077662499, 2077655173, L.toInt()), true)
        descriptor = serialDescriptor
    }

    /**
     * These serializers are listed in descriptor index order. Exactly the optional elements get
     * nullable wrappers, while the list at index 9 and the set at index 12 are required and
     * non-null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(),
        String.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        EndpointSerializer.nullable,
        ListSerializer(String.serializer()),
        String.serializer().nullable,
        CredentialsSerializer.nullable,
        SetSerializer(Feature.serializer()),
        String.serializer().nullable,
        String.serializer().nullable
    )

    /**
     * The fifteen elements are collected into locals, with the presence of each one tracked as bit
     * i of bitMask0.
     */
    override fun deserialize(decoder: Decoder): SessionInfo2 {
        val descriptor = this.descriptor
        var bitMask0 = 0
        var local0: String? = null
        var local1: String? = null
        var local2: String? = null
        var local3: String? = null
        var local4: String? = null
        var local5: String? = null
        var local6: String? = null
        var local7: String? = null
        var local8: Endpoint? = null
        var local9: List<String>? = null
        var local10: String? = null
        var local11: Credentials? = null
        var local12: Set<Feature>? = null
        var local13: String? = null
        var local14: String? = null
        val input = decoder.beginStructure(descriptor)

        // Formats that report sequential decoding supply every element in index order, so each is
        // read once without looking up indices.
        if (input.decodeSequentially()) {
            local0 = input.decodeStringElement(descriptor, 0)
            local1 = input.decodeStringElement(descriptor, 1)
            local2 = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), local2)
            local3 = input.decodeNullableSerializableElement(descriptor, 3, String.serializer(), local3)
            local4 = input.decodeStringElement(descriptor, 4)
            local5 = input.decodeStringElement(descriptor, 5)
            local6 = input.decodeStringElement(descriptor, 6)
            local7 = input.decodeStringElement(descriptor, 7)
            local8 = input.decodeNullableSerializableElement(descriptor, 8, EndpointSerializer, local8)
            local9 = input.decodeSerializableElement(descriptor, 9, ListSerializer(String.serializer()), local9)
            local10 = input.decodeNullableSerializableElement(descriptor, 10, String.serializer(), local10)
            local11 = input.decodeNullableSerializableElement(descriptor, 11, CredentialsSerializer, local11)
            local12 = input.decodeSerializableElement(descriptor, 12, SetSerializer(Feature.serializer()), local12)
            local13 = input.decodeNullableSerializableElement(descriptor, 13, String.serializer(), local13)
            local14 = input.decodeNullableSerializableElement(descriptor, 14, String.serializer(), local14)
            // Every element is present when decoding sequentially
            bitMask0 = 0x7fff
        } else {
            // Each index returned by the decoder sets its own bit; for example, index 9 sets
            // 0x200, which is 1 shl 9. If an index repeats, its new value overwrites the old one,
            // and for the serializable elements the previous value is passed as the old value. An
            // index of -1 ends the structure, and any other index outside 0..14 throws
            // UnknownFieldException.
            while (true) {
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    0 -> {
                        local0 = input.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or
                                0x00000001
                    }
                    1 -> {
                        local1 = input.decodeStringElement(descriptor, 1)
                        bitMask0 = bitMask0 or
                                0x00000002
                    }
                    2 -> {
                        local2 = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), local2)
                        bitMask0 = bitMask0 or
                                0x00000004
                    }
                    3 -> {
                        local3 = input.decodeNullableSerializableElement(descriptor, 3, String.serializer(), local3)
                        bitMask0 = bitMask0 or
                                0x00000008
                    }
                    4 -> {
                        local4 = input.decodeStringElement(descriptor, 4)
                        bitMask0 = bitMask0 or
                                0x00000010
                    }
                    5 -> {
                        local5 = input.decodeStringElement(descriptor, 5)
                        bitMask0 = bitMask0 or
                                0x00000020
                    }
                    6 -> {
                        local6 = input.decodeStringElement(descriptor, 6)
                        bitMask0 = bitMask0 or
                                0x00000040
                    }
                    7 -> {
                        local7 = input.decodeStringElement(descriptor, 7)
                        bitMask0 = bitMask0 or
                                0x00000080
                    }
                    8 -> {
                        local8 = input.decodeNullableSerializableElement(descriptor, 8, EndpointSerializer, local8)
                        bitMask0 = bitMask0 or
                                0x00000100
                    }
                    9 -> {
                        local9 = input.decodeSerializableElement(descriptor, 9, ListSerializer(String.serializer()), local9)
                        bitMask0 = bitMask0 or
                                0x00000200
                    }
                    10 -> {
                        local10 = input.decodeNullableSerializableElement(descriptor, 10, String.serializer(), local10)
                        bitMask0 = bitMask0 or
                                0x00000400
                    }
                    11 -> {
                        local11 = input.decodeNullableSerializableElement(descriptor, 11, CredentialsSerializer, local11)
                        bitMask0 = bitMask0 or
                                0x00000800
                    }
                    12 -> {
                        local12 = input.decodeSerializableElement(descriptor, 12, SetSerializer(Feature.serializer()), local12)
                        bitMask0 = bitMask0 or
                                0x00001000
                    }
                    13 -> {
                        local13 = input.decodeNullableSerializableElement(descriptor, 13, String.serializer(), local13)
                        bitMask0 = bitMask0 or
                                0x00002000
                    }
                    14 -> {
                        local14 = input.decodeNullableSerializableElement(descriptor, 14, String.serializer(), local14)
                        bitMask0 = bitMask0 or
                                0x00004000
                    }
                    -1 -> break
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure must follow reading, so the decoder can finish or check the structure.
        input.endStructure(descriptor)
        // The constructor receives the mask first, then the fifteen values in element order, then
        // a trailing null.
        return SessionInfo2(bitMask0, local0, local1, local2, local3, local4, local5, local6, local7, local8, local9, local10, local11, local12, local13, local14, null)
    }

    /**
     * Writing of elements happens in SessionInfo2.write, between beginStructure and endStructure
     * on the same descriptor.
     */
    override fun serialize(encoder: Encoder, value: SessionInfo2) {
        val descriptor = this.descriptor
        val output = encoder.beginStructure(descriptor)
        SessionInfo2.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    // Lazily decrypts and caches an entry of the string pool
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
        // The slot comes from selector, key and 0x1588 XORed together, keeping only the low 16
        // bits. For example, 0x10003 becomes 3. The result must fall within 0..18, or the array
        // access throws.
        val slot = (selector xor key xor 0x1588) and 0xffff
        // The transform runs only on the first request for a slot. Later calls return the cached
        // string, whatever seed they pass.
        if (decryptedStrings[slot] == null) {
            val chars: CharArray = encryptedStrings[slot]!!.toCharArray()
            // The first character selects the shift before it is transformed itself. An empty
            // entry makes this index throw.
            val first = chars[0].code and 255
            val shift = if (first < keys.size) keys[first] else 50
            val mixed = seed xor key
            // The even and odd keys come from the low and second bytes of seed xor key, each minus
            // the shift and wrapped into 0..255. For example, a low byte of 10 with a shift of 30
            // gives -20 + 256 = 236.
            var evenKey = (mixed and 255) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 65535) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            var pos = 0
            while (pos < chars.size) {
                // Even positions use evenKey and odd positions use oddKey.
                chars[pos] = (chars[pos].code xor (if (pos % 2 == 0) evenKey else oddKey)).toChar()
                // After each character, its key is rotated right by 3 within 8 bits and XORed with
                // the character just produced. Each key therefore depends on every earlier output
                // character at the same parity, so entries must be processed from the start.
                if (pos % 2 == 0) evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 255 else oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 255
                pos++
            }
            // The result is interned and stored, so later lookups of this slot return the same
            // instance.
            decryptedStrings[slot] = String(chars).intern()
        }
        return decryptedStrings[slot] as String
    }

}
