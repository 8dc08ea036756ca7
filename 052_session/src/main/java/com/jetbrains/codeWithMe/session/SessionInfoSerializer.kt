/*
 * Serializes and deserializes SessionInfo with kotlinx.serialization as a structure of 15 indexed
 * elements, whose names come from a string table decoded at runtime. When the object is first
 * initialised, the run block builds encodedStrings by XOR-unmasking chunked text. decryptString
 * then turns table entries into element names for the descriptor and caches each result in
 * decodedCache. childSerializers, deserialize and serialize all depend on element indices 0..14
 * meaning the same field in the same order. deserialize records each element it reads as a bit in
 * bitMask0 and passes that mask to SessionInfo as seen1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)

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
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

// Serializer for class SessionInfo
object SessionInfoSerializer : GeneratedSerializer<SessionInfo> {
    // Encrypted string table: chunks are xored with a per-blob key and a 7-step mask
    private val encodedStrings: Array<String?> = run {
        // The table has 19 slots, and count fills them in the order the chunks are read from the
        // two blobs.
        val table = arrayOfNulls<String>(19)
        var count = 0
        var blob = ""
        var blobLength = "".length
        // The first blob starts with 7-char chunks under key 27; later chunk lengths are read from
        // the blob itself.
        var chunkLength = 7
        var position = -1
        var key = 27
        var lastBlob = false
        while (true) {
            // position starts at -1 so the first increment lands on index 0; on later passes the
            // increment steps over the length char that ends the previous chunk.
            position++
            val chars = blob.substring(position, position + chunkLength).toCharArray()
            var j = 0
            do {
                // The mask cycles through seven values by position in the chunk; at j = 0 with key
                // 27 the char is XORed with 27 xor 49 = 42.
                val mask = when (j % 7) {
                    0 -> 49
                    1 -> 5
                    2 -> 72
                    3 -> 6
                    4 -> 6
                    5 -> 33
                    else -> 108
                }
                // The same XOR undoes itself, so each char is unmasked in place before the chunk
                // becomes a String.
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
                j++
            } while (j < chars.size)
            // Interning makes equal decoded strings share one instance.
            table[count++] = String(chars).intern()
            position += chunkLength
            // While the blob has chars left past this chunk, the loop goes on in the same blob
            // using the new chunk length.
            if (position < blobLength) {
                // the char after a chunk holds the length of the next chunk
                chunkLength = blob[position].code
                continue
            }
            // After the second blob is used up the loop ends; before that, the state below is
            // reset once to begin it.
            if (lastBlob) break
            // The second blob is read from its start, with 12-char first chunks and key 16 instead
            // of 7 and 27.
            blob = ""
            blobLength = "".length
            chunkLength = 12
            position = -1
            key = 16
            lastBlob = true
        }
        table
    }

    /**
     * Holds decoded strings, indexed the same way as encodedStrings, so each entry is decoded at
     * most once and later calls return the stored String.
     */
    private val decodedCache = arrayOfNulls<String>(encodedStrings.size)

    /**
     * Has 256 entries, so indexing by a value masked with 0xff, as decryptString does, always
     * stays in range.
     */
    private val keyShifts = intArrayOf(
        84, 215, 50, 1, 156, 213, 147, 157, 13, 74,
        7, 201, 96, 196, 63, 64, 220, 190, 79, 72,
        21, 55, 175, 148, 53, 182, 247, 59, 199, 183,
        249, 176, 238, 93, 219, 92, 163, 91, 20, 140,
        237, 150, 248, 81, 192, 10, 210, 117, 253, 27,
        209, 89, 154, 123, 49, 255, 138, 165, 166, 233,
        42, 212, 39, 164, 106, 149, 65, 82, 100, 186,
        223, 118, 126, 67, 17, 60, 135, 211, 33, 31,
        35, 250, 143, 34, 197, 251, 189, 203, 204, 45,
        180, 80, 170, 115, 122, 78, 184, 36, 230, 5,
        48, 68, 0, 85, 6, 246, 145, 25, 22, 8,
        58, 95, 221, 38, 155, 187, 205, 241, 86, 112,
        243, 32, 125, 174, 57, 194, 207, 216, 153, 61,
        110, 105, 97, 14, 4, 24, 195, 109, 124, 217,
        240, 99, 218, 41, 178, 120, 158, 142, 177, 62,
        225, 131, 245, 173, 254, 132, 71, 29, 128, 160,
        141, 181, 116, 51, 11, 130, 144, 30, 231, 206,
        202, 134, 114, 222, 75, 252, 73, 18, 232, 37,
        102, 107, 88, 239, 171, 188, 129, 43, 119, 16,
        226, 15, 77, 244, 103, 236, 136, 139, 127, 228,
        40, 133, 23, 2, 26, 224, 161, 229, 172, 66,
        179, 46, 76, 121, 56, 198, 235, 9, 83, 208,
        108, 234, 242, 185, 167, 52, 44, 200, 90, 104,
        162, 152, 54, 193, 137, 111, 169, 87, 227, 70,
        113, 28, 12, 146, 47, 159, 19, 94, 191, 69,
        101, 3, 168, 214, 98, 151
    )

    /**
     * The descriptor name and all 15 element names come from decryptString; the order of the
     * addElement calls fixes element indices 0..14, which deserialize and childSerializers also
     * use.
     */
    override val descriptor: SerialDescriptor = with(PluginGeneratedSerialDescriptor(decryptString(1133624430 + 21335, -1133624430 - 42851, 61275164768871L.toInt()), SessionInfoSerializer, 15)) {
        // The second argument is isOptional; the elements marked true (2, 3, 8, 10, 11, 13, 14)
        // are the same ones childSerializers lists as nullable.
        addElement(decryptString(1133624430 + 21332, 1133624430 + 41135, 61275164768871L.toInt()), false)
        addElement(decryptString(1133624430 + 21333, -1133624430 - 41745, 61275164768871L.toInt()), false)
        addElement(decryptString(1133624430 + 21330, -1133624430 - 49322, 61275164768871L.toInt()), true)
        addElement(decryptString(1133624430 + 21331, 1133624430 + 21011, 61275164768871L.toInt()), true)
        addElement(decryptString(1133624430 + 21344, 1133624430 + 48563, 61275164768871L.toInt()), false)
        addElement(decryptString(1133624430 + 21345, -1133624430 - 44287, 61275164768871L.toInt()), false)
        addElement(decryptString(1133624430 + 21342, -1133624430 - 40353, 61275164768871L.toInt()), false)
        addElement(decryptString(1133624430 + 21343, -1133624430 - 32827, 61275164768871L.toInt()), false)
        addElement(decryptString(1133624430 + 21340, 1133624430 + 43846, 61275164768871L.toInt()), true)
        addElement(decryptString(1133624430 + 21341, -1133624430 - 24003, 61275164768871L.toInt()), false)
        addElement(decryptString(1133624430 + 21338, -1133624430 - 21895, 61275164768871L.toInt()), true)
        addElement(decryptString(1133624430 + 21339, -1133624430 - 49503, 61275164768871L.toInt()), true)
        addElement(decryptString(1133624430 + 21352, 1133624430 + 22225, 61275164768871L.toInt()), false)
        addElement(decryptString(1133624430 + 21353, 1133624430 + 28050, 61275164768871L.toInt()), true)
        addElement(decryptString(1133624430 + 21350, -1133624430 - 49756, 61275164768871L.toInt()), true)
        this
    }

    /**
     * Entry i is the serializer for element i; nullable wrappers match the optional elements, and
     * element 9 is a list of strings while element 12 is a set of Capability.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        Endpoint.serializer().nullable,
        ListSerializer(String.serializer()),
        String.serializer().nullable,
        Credentials.serializer().nullable,
        SetSerializer(Capability.serializer()),
        String.serializer().nullable,
        String.serializer().nullable
    )

    override fun deserialize(decoder: Decoder): SessionInfo {
        // Bit i is set once element i has been decoded. For example, if only elements 0 and 4 are
        // read, the mask is 0x1 or 0x10 = 0x11.
        var bitMask0 = 0
        var decodeDONE = false
        var protocolVersion: String? = null
        var idOnServer: String? = null
        var passwordHash: String? = null
        var noninteractivePasswordHash: String? = null
        var projectName: String? = null
        var projectId: String? = null
        var projectYtToken: String? = null
        var clientVersion: String? = null
        var joinLink: Endpoint? = null
        var availableProductCodes: List<String>? = null
        var idOnGateway: String? = null
        var gatewayTokens: Credentials? = null
        var capabilities: Set<Capability>? = null
        var rdSessionToken: String? = null
        var cwmSessionToken: String? = null

        // Everything read below goes through this composite decoder, which must be closed with
        // endStructure against the same descriptor.
        val composite = decoder.beginStructure(descriptor)
        with(composite) {
            // In sequential mode the format promises every element in index order, so all 15 are
            // read with no index lookup and all 15 bits end up set.
            if (decodeSequentially()) {
                protocolVersion = decodeStringElement(descriptor, 0)
                bitMask0 = bitMask0 or 0x00000001
                idOnServer = decodeStringElement(descriptor, 1)
                bitMask0 = bitMask0 or 0x00000002
                // The current value goes in as the old value; here it is still null because each
                // element is read once on this path.
                passwordHash = decodeNullableSerializableElement(descriptor, 2, String.serializer(), passwordHash)
                bitMask0 = bitMask0 or 0x00000004
                noninteractivePasswordHash =
                    decodeNullableSerializableElement(descriptor, 3, String.serializer(), noninteractivePasswordHash)
                bitMask0 = bitMask0 or 0x00000008
                projectName = decodeStringElement(descriptor, 4)
                bitMask0 = bitMask0 or 0x00000010
                projectId = decodeStringElement(descriptor, 5)
                bitMask0 = bitMask0 or 0x00000020
                projectYtToken = decodeStringElement(descriptor, 6)
                bitMask0 = bitMask0 or 0x00000040
                clientVersion = decodeStringElement(descriptor, 7)
                bitMask0 = bitMask0 or 0x00000080
                joinLink = decodeNullableSerializableElement(descriptor, 8, Endpoint.serializer(), joinLink)
                bitMask0 = bitMask0 or 0x00000100
                availableProductCodes = decodeSerializableElement(
                    descriptor,
                    9,
                    ListSerializer(String.serializer()),
                    availableProductCodes
                )
                bitMask0 = bitMask0 or 0x00000200
                idOnGateway = decodeNullableSerializableElement(descriptor, 10, String.serializer(), idOnGateway)
                bitMask0 = bitMask0 or 0x00000400
                gatewayTokens = decodeNullableSerializableElement(descriptor, 11, Credentials.serializer(), gatewayTokens)
                bitMask0 = bitMask0 or 0x00000800
                capabilities = decodeSerializableElement(
                    descriptor,
                    12,
                    SetSerializer(Capability.serializer()),
                    capabilities
                )
                bitMask0 = bitMask0 or 0x000001000
                rdSessionToken = decodeNullableSerializableElement(descriptor, 13, String.serializer(), rdSessionToken)
                bitMask0 = bitMask0 or 0x00002000
                cwmSessionToken = decodeNullableSerializableElement(descriptor, 14, String.serializer(), cwmSessionToken)
                bitMask0 = bitMask0 or 0x00004000
            } else {
                // Reads elements in whatever order the format gives until DECODE_DONE; elements
                // that never appear stay null and keep their bit clear.
                while (!decodeDONE) {
                    // Any index outside 0..14 that is not DECODE_DONE ends decoding with
                    // UnknownFieldException.
                    when (val index = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> decodeDONE = true
                        0 -> {
                            // Non-null string elements use decodeStringElement; nullable ones go
                            // through decodeNullableSerializableElement so that null can be
                            // decoded.
                            protocolVersion = decodeStringElement(descriptor, 0)
                            bitMask0 = bitMask0 or 0x00000001
                        }

                        1 -> {
                            idOnServer = decodeStringElement(descriptor, 1)
                            bitMask0 = bitMask0 or 0x00000002
                        }

                        2 -> {
                            passwordHash = decodeNullableSerializableElement(
                                descriptor,
                                2,
                                String.serializer(),
                                passwordHash
                            )
                            bitMask0 = bitMask0 or 0x00000004
                        }

                        3 -> {
                            noninteractivePasswordHash = decodeNullableSerializableElement(
                                descriptor,
                                3,
                                String.serializer(),
                                noninteractivePasswordHash
                            )
                            bitMask0 = bitMask0 or 0x00000008
                        }

                        4 -> {
                            projectName = decodeStringElement(descriptor, 4)
                            bitMask0 = bitMask0 or 0x00000010
                        }

                        5 -> {
                            projectId = decodeStringElement(descriptor, 5)
                            bitMask0 = bitMask0 or 0x00000020
                        }

                        6 -> {
                            projectYtToken = decodeStringElement(descriptor, 6)
                            bitMask0 = bitMask0 or 0x00000040
                        }

                        7 -> {
                            clientVersion = decodeStringElement(descriptor, 7)
                            bitMask0 = bitMask0 or 0x00000080
                        }

                        8 -> {
                            // If an index appears twice, the earlier value is passed in as the old
                            // value and the new result replaces it; the bit is already set, so it
                            // stays set.
                            joinLink = decodeNullableSerializableElement(descriptor, 8, Endpoint.serializer(), joinLink)
                            bitMask0 = bitMask0 or 0x00000100
                        }

                        9 -> {
                            availableProductCodes = decodeSerializableElement(
                                descriptor,
                                9,
                                ListSerializer(String.serializer()),
                                availableProductCodes
                            )
                            bitMask0 = bitMask0 or 0x00000200
                        }

                        10 -> {
                            idOnGateway = decodeNullableSerializableElement(
                                descriptor,
                                10,
                                String.serializer(),
                                idOnGateway
                            )
                            bitMask0 = bitMask0 or 0x00000400
                        }

                        11 -> {
                            gatewayTokens = decodeNullableSerializableElement(
                                descriptor,
                                11,
                                Credentials.serializer(),
                                gatewayTokens
                            )
                            bitMask0 = bitMask0 or 0x00000800
                        }

                        12 -> {
                            capabilities = decodeSerializableElement(
                                descriptor,
                                12,
                                SetSerializer(Capability.serializer()),
                                capabilities
                            )
                            bitMask0 = bitMask0 or 0x000001000
                        }

                        13 -> {
                            rdSessionToken =
                                decodeNullableSerializableElement(descriptor, 13, String.serializer(), rdSessionToken)
                            bitMask0 = bitMask0 or 0x00002000
                        }

                        14 -> {
                            cwmSessionToken =
                                decodeNullableSerializableElement(descriptor, 14, String.serializer(), cwmSessionToken)
                            bitMask0 = bitMask0 or 0x00004000
                        }

                        else -> throw UnknownFieldException(index)
                    }
                }
            }
        }
        // Ends the structure only after the loop or the sequential read has finished, so the
        // format can check or consume its closing part.
        composite.endStructure(descriptor)

        // Fields that were never decoded are passed as null, and seen1 tells the SessionInfo
        // constructor which elements were present.
        return SessionInfo(
            seen1 = bitMask0,
            protocolVersion = protocolVersion,
            idOnServer = idOnServer,
            passwordHash = passwordHash,
            noninteractivePasswordHash = noninteractivePasswordHash,
            projectName = projectName,
            projectId = projectId,
            projectYtToken = projectYtToken,
            clientVersion = clientVersion,
            joinLink = joinLink,
            availableProductCodes = availableProductCodes,
            idOnGateway = idOnGateway,
            gatewayTokens = gatewayTokens,
            capabilities = capabilities,
            rdSessionToken = rdSessionToken,
            cwmSessionToken = cwmSessionToken,
            serializationConstructorMarker1 = null
        )
    }

    /**
     * Writing goes through SessionInfo.writeSelf, which receives the open composite encoder and
     * the same descriptor, so element order matches what deserialize expects.
     */
    override fun serialize(encoder: Encoder, value: SessionInfo) {
        val composite = encoder.beginStructure(descriptor)
        SessionInfo.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    /**
     * Simply returns the interface's default result.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /**
     * Decodes the table entry chosen by prefix and index with two rolling byte keys, one for even
     * positions and one for odd positions. Both keys start from key xor index, less a shift taken
     * from keyShifts. The result is computed once per table slot and then served from
     * decodedCache.
     */
    private fun decryptString(prefix: Int, key: Int, index: Int): String {
        // The slot is derived from prefix xor index with a fixed mask, and only the low 16 bits
        // are kept.
        val cachedIndex = (prefix xor index xor 0xfffff5a1.toInt()) and 0xFFFF
        if (decodedCache[cachedIndex] == null) {
            val chars = encodedStrings[cachedIndex]!!.toCharArray()
            // The shift is looked up using the still-encoded first char, masked to a byte, before
            // any char is decoded.
            val shift = keyShifts[chars[0].code and 0xff]
            val seed = key xor index
            // The even key is the low byte of the seed minus the shift, wrapped into 0..255; for
            // example, low byte 16 with shift 48 gives -32, which becomes 224.
            var evenKey = (seed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd key works the same way but starts from the second byte of the seed, (seed
            // and 0xffff) ushr 8.
            var oddKey = ((seed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // even and odd positions use separate rolling keys fed by the decoded chars
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key is rotated right by 3 within a byte, then XORed with the
                    // just-decoded char. For example, 224 rotates to 28, and with 'a' (97) the
                    // next even key is 28 xor 97 = 125.
                    evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Stores the interned result so later calls for the same slot skip decoding.
            decodedCache[cachedIndex] = String(chars).intern()
        }
        return decodedCache[cachedIndex]!!
    }
}
