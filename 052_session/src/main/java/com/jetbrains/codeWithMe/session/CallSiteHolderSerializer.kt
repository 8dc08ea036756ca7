/*
 * Converts CallSiteHolder values to and from kotlinx.serialization formats through a
 * GeneratedSerializer with sixteen elements. The init block first unpacks the stored chunks into
 * decodedStrings and then builds the descriptor. The descriptor's serial name and element names
 * come from decodeString, which decodes one chunk per index and caches it. childSerializers,
 * deserialize and the descriptor share one element order, so index n means the same field in each.
 * deserialize reads elements either in fixed order or by index, sets one bit per element read, and
 * passes that mask to the CallSiteHolder constructor; serialize leaves the writing to
 * CallSiteHolder.writeSelf.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.codeWithMe.session

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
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
 * DeprecationLevel.HIDDEN stops Kotlin source from naming this object, while the declaration stays
 * in the compiled output.
 */
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    level = DeprecationLevel.HIDDEN
)
public object CallSiteHolderSerializer : GeneratedSerializer<com.jetbrains.codeWithMe.session.CallSiteHolder> {
    /**
     * Lookup table indexed by the low byte of a stored string's first character; the entry found
     * is subtracted from both halves of the mask in decodeString.
     */
    private val DECODE_KEYS: IntArray = intArrayOf(81, 245, 88, 254, 103, 69, 188, 171, 59, 235, 194, 60,
        182, 187, 136, 142, 193, 26, 106, 199, 113, 31, 112, 183, 122, 144, 70, 209, 135, 204, 234,
        137, 208, 48, 64, 72, 228, 146, 185, 76, 134, 132, 17, 127, 30, 5, 110, 22, 243, 115, 253,
        42, 74, 129, 165, 85, 222, 205, 111, 163, 154, 94, 6, 156, 140, 246, 99, 151, 100, 50, 172,
        173, 200, 237, 212, 218, 12, 233, 83, 91, 89, 153, 155, 214, 242, 226, 217, 0, 84, 229, 145,
        36, 32, 220, 21, 51, 9, 20, 191, 109, 124, 55, 61, 87, 247, 161, 95, 47, 19, 86, 168, 68,
        216, 139, 152, 98, 174, 78, 23, 66, 251, 147, 162, 52, 126, 240, 40, 252, 202, 121, 77, 45,
        158, 116, 239, 198, 123, 125, 11, 186, 117, 27, 73, 3, 164, 75, 227, 215, 190, 143, 90, 62,
        108, 189, 225, 71, 57, 49, 170, 44, 195, 63, 219, 118, 169, 7, 150, 2, 250, 107, 203, 93, 28,
        197, 213, 46, 157, 141, 206, 119, 14, 210, 25, 120, 232, 18, 149, 166, 224, 16, 35, 37, 221,
        65, 181, 13, 175, 96, 178, 244, 238, 177, 223, 56, 248, 130, 104, 207, 192, 67, 82, 8, 43,
        105, 179, 231, 29, 58, 176, 160, 101, 201, 128, 10, 53, 114, 159, 131, 33, 102, 4, 196, 133,
        38, 148, 24, 79, 255, 92, 249, 230, 236, 167, 241, 15, 34, 184, 54, 97, 211, 180, 41, 138, 1, 80)

    /**
     * Still-encoded chunks, filled once in init in the order they were unpacked; decodeString
     * reads them by index and never changes them.
     */
    private val decodedStrings: Array<String?>

    /**
     * Parallel to decodedStrings: slot i stays null until decodeString first decodes chunk i, and
     * later calls return the interned result from here.
     */
    private val decodedCache: Array<String?>

    /**
     * Assigned in init after decodedStrings and decodedCache, because building it calls
     * decodeString, which needs both arrays.
     */
    override val descriptor: SerialDescriptor

    init {
        // Only its low 32 bits are used, since every decodeString call passes key.toInt().
        val key = 33300419768156L
        // Twenty slots; unpacking more than twenty chunks would make parts[count++] throw
        // ArrayIndexOutOfBoundsException.
        val parts = arrayOfNulls<String>(20)
        var count = 0
        // Two packed literals: each chunk is XOR-masked, and every chunk after the first
        // is preceded by a character holding its length.
        var packed = ""
        // mask and chunkLength hold the settings for the first literal; the reset after the first
        // literal replaces both for the second.
        var mask = 101
        var chunkLength = 7
        // Starts at -1 so that the increment at the top of the loop lands on index 0 for the first
        // chunk, which has no length character before it.
        var position = -1
        var secondLiteral = false
        while (true) {
            // On later passes this steps over the length character that the previous pass read at
            // position.
            position++
            val chars = packed.substring(position, position + chunkLength).toCharArray()
            var j = 0
            do {
                // The per-character key cycles through seven values by position in the chunk, so
                // the eighth character reuses the key of the first.
                val k = when (j % 7) {
                    0 -> 121
                    1 -> 117
                    2 -> 45
                    3 -> 104
                    4 -> 1
                    5 -> 101
                    else -> 95
                }
                // Each character is XORed with mask xor k; XOR is its own inverse, so the same
                // step both encodes and decodes.
                chars[j] = (chars[j].code xor (mask xor k)).toChar()
                j++
            } while (j < chars.size)
            // Interning lets equal decoded chunks share one String instance.
            parts[count++] = String(chars).intern()
            // After the skip, position points at the character just past the chunk: either the
            // next length character or the end of the literal.
            position += chunkLength
            if (position < packed.length) {
                // The length character's code is the size of the following chunk; continue then
                // advances past it before the substring is taken.
                chunkLength = packed[position].code
                continue
            }
            // The second literal sets this flag, so reaching the end of that literal stops the
            // loop; ending the first one switches to the second instead.
            if (secondLiteral) {
                break
            }
            // Switches to the second literal with its own first-chunk length and mask; count is
            // not reset, so its chunks follow the first literal's chunks in parts.
            packed = ""
            chunkLength = 8
            position = -1
            mask = 78
            secondLiteral = true
        }
        decodedStrings = parts
        // Same size as decodedStrings, so every index valid in one is valid in the other.
        decodedCache = arrayOfNulls(20)
        // The first decoded string is the serial name, and 16 is the element count, which must
        // match childSerializers and the indices handled in deserialize.
        descriptor = PluginGeneratedSerialDescriptor(
            decodeString(-1538368590 + (-11089 and 0xFFFF), 1538368590 - (-20292 and 0xFFFF), key.toInt()),
            this, 16
        ).apply {
            // addElement assigns indices in call order, so this is element 0; reordering these
            // calls would shift every index used by deserialize and writeSelf.
            addElement(
                decodeString(-1538368590 + (-11084 and 0xFFFF), -1538368590 + (-19490 and 0xFFFF), key.toInt()),
                isOptional = false
            )
            addElement(
                decodeString(-1538368590 + (-11083 and 0xFFFF), 1538368590 - (-8228 and 0xFFFF), key.toInt()),
                isOptional = false
            )
            addElement(
                decodeString(-1538368590 + (-11086 and 0xFFFF), 1538237520 + (-1082 and 0xFFFF), key.toInt()),
                isOptional = false
            )
            // Element 3 is the first optional one; only elements 0, 1, 2, 5 and 6 are added with
            // isOptional = false.
            addElement(
                decodeString(-1538368590 + (-11085 and 0xFFFF), 1538237520 + (-7487 and 0xFFFF), key.toInt()),
                isOptional = true
            )
            addElement(
                decodeString(-1538368590 + (-11080 and 0xFFFF), 1538237520 + (-7269 and 0xFFFF), key.toInt()),
                isOptional = true
            )
            // Element 5 is required again, matching the non-null String serializer at that
            // position in childSerializers.
            addElement(
                decodeString(-1538368590 + (-11079 and 0xFFFF), 1538237520 + (-6930 and 0xFFFF), key.toInt()),
                isOptional = false
            )
            addElement(
                decodeString(-1538368590 + (-11082 and 0xFFFF), -1538237520 - (-3054 and 0xFFFF), key.toInt()),
                isOptional = false
            )
            // Element 7 is the Boolean read with decodeBooleanElement; it is optional even though
            // its serializer is not nullable.
            addElement(
                decodeString(-1538368590 + (-11081 and 0xFFFF), -1538368590 + (-9424 and 0xFFFF), key.toInt()),
                isOptional = true
            )
            addElement(
                decodeString(-1538368590 + (-11076 and 0xFFFF), -1538368590 + (-16376 and 0xFFFF), key.toInt()),
                isOptional = true
            )
            addElement(
                decodeString(-1538368590 + (-11075 and 0xFFFF), -1538368590 + (-339 and 0xFFFF), key.toInt()),
                isOptional = true
            )
            addElement(
                decodeString(-1538368590 + (-11078 and 0xFFFF), -1538368590 + (-19206 and 0xFFFF), key.toInt()),
                isOptional = true
            )
            addElement(
                decodeString(-1538368590 + (-11077 and 0xFFFF), 1538237520 + (-2699 and 0xFFFF), key.toInt()),
                isOptional = true
            )
            addElement(
                decodeString(-1538368590 + (-11072 and 0xFFFF), -1538237520 - (-4037 and 0xFFFF), key.toInt()),
                isOptional = true
            )
            addElement(
                decodeString(-1538368590 + (-11071 and 0xFFFF), 1538237520 + (-44 and 0xFFFF), key.toInt()),
                isOptional = true
            )
            addElement(
                decodeString(-1538368590 + (-11074 and 0xFFFF), -1538368590 + (-20648 and 0xFFFF), key.toInt()),
                isOptional = true
            )
            addElement(
                decodeString(-1538368590 + (-11073 and 0xFFFF), 1538368590 - (-446 and 0xFFFF), key.toInt()),
                isOptional = true
            )
        }
    }

    /**
     * Decodes the packed string selected by [indexBits] and [key], caching the result.
     */
    private fun decodeString(indexBits: Int, maskBits: Int, key: Int): String {
        // XOR with key and a fixed constant, then keep the low 16 bits; the result must be a valid
        // index below 20, or the array reads below throw.
        val index = (indexBits xor key xor 0xffffdf3e.toInt()) and 0xffff
        if (decodedCache[index] == null) {
            // !! throws NullPointerException if init filled fewer chunks than the index asked for.
            val charArray = decodedStrings[index]!!.toCharArray()
            val tableIndex = charArray[0].code and 0xff
            // The first character's low byte picks the table entry, and 39 is used when that byte
            // is not a valid index into DECODE_KEYS.
            val decodeKey = if (tableIndex in DECODE_KEYS.indices) DECODE_KEYS[tableIndex] else 39
            val mask = maskBits xor key
            // Wraps into 0..255: for example, a low mask byte of 10 with decodeKey 30 gives -20,
            // which becomes 236.
            var evenKey = (mask and 0xff) - decodeKey
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key comes from bits 8 to 15 of mask, wrapped into 0..255 in the
            // same way as evenKey.
            var oddKey = ((mask and 0xffff) ushr 8) - decodeKey
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate rolling keys, so each key only sees every second
            // character.
            for (position in charArray.indices) {
                if (position % 2 == 0) {
                    charArray[position] = (charArray[position].code xor evenKey).toChar()
                    // The key rotates right by three bits within a byte and then mixes in the
                    // character just decoded; for example, 1 rotates to 32. A change in one
                    // character therefore alters every later character of the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[position].code) and 0xff
                } else {
                    charArray[position] = (charArray[position].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[position].code) and 0xff
                }
            }
            // Interned and cached, so repeated descriptor lookups decode each chunk only once.
            decodedCache[index] = String(charArray).intern()
        }
        return decodedCache[index]!!
    }

    /**
     * One serializer per element in descriptor order; positions 3, 4 and 8 through 15 use nullable
     * serializers, matching the decodeNullableSerializableElement calls in deserialize.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            String.serializer(),
            String.serializer(),
            HostAddress.serializer(),
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer(),
            String.serializer(),
            Boolean.serializer(),
            ListSerializer(String.serializer()).nullable,
            String.serializer().nullable,
            CredentialsSerializer.nullable,
            SetSerializer(Capability.serializer()).nullable,
            Boolean.serializer().nullable,
            String.serializer().nullable,
            MapSerializer(String.serializer(), String.serializer()).nullable,
            String.serializer().nullable
        )
    }

    /**
     * Every element starts as null or false, so an element missing from the input reaches the
     * constructor with that default, and its bit in seenMask stays clear.
     */
    override fun deserialize(decoder: Decoder): CallSiteHolder {
        val desc: SerialDescriptor = descriptor
        var readNext = true
        var seenMask = 0
        var string0: String? = null
        var string1: String? = null
        var hostAddress: HostAddress? = null
        var optionalString3: String? = null
        var optionalString4: String? = null
        var string5: String? = null
        var string6: String? = null
        var flag = false
        var stringList: List<String>? = null
        var optionalString9: String? = null
        var credentials: Credentials? = null
        var capabilities: Set<Capability>? = null
        var optionalFlag: Boolean? = null
        var optionalString13: String? = null
        var stringMap: Map<String, String>? = null
        var optionalString15: String? = null
        val compositeDecoder: CompositeDecoder = decoder.beginStructure(desc)
        // A format returns true here only when it promises to supply every element in index order,
        // so the elements are read directly with no index lookups.
        if (compositeDecoder.decodeSequentially()) {
            string0 = compositeDecoder.decodeStringElement(desc, 0)
            string1 = compositeDecoder.decodeStringElement(desc, 1)
            // The current value is passed as the old value, which lets formats that support
            // updating merge into it; here it is always still null.
            hostAddress = compositeDecoder.decodeSerializableElement(desc, 2, HostAddress.serializer(), hostAddress)
            optionalString3 = compositeDecoder.decodeNullableSerializableElement(
                desc, 3, String.serializer(), optionalString3
            )
            optionalString4 = compositeDecoder.decodeNullableSerializableElement(
                desc, 4, String.serializer(), optionalString4
            )
            string5 = compositeDecoder.decodeStringElement(desc, 5)
            string6 = compositeDecoder.decodeStringElement(desc, 6)
            flag = compositeDecoder.decodeBooleanElement(desc, 7)
            stringList = compositeDecoder.decodeNullableSerializableElement(
                desc, 8, ListSerializer(String.serializer()), stringList
            )
            optionalString9 = compositeDecoder.decodeNullableSerializableElement(
                desc, 9, String.serializer(), optionalString9
            )
            credentials = compositeDecoder.decodeNullableSerializableElement(
                desc, 10, CredentialsSerializer, credentials
            )
            capabilities = compositeDecoder.decodeNullableSerializableElement(
                desc, 11, SetSerializer(Capability.serializer()), capabilities
            )
            optionalFlag = compositeDecoder.decodeNullableSerializableElement(
                desc, 12, Boolean.serializer(), optionalFlag
            )
            optionalString13 = compositeDecoder.decodeNullableSerializableElement(
                desc, 13, String.serializer(), optionalString13
            )
            stringMap = compositeDecoder.decodeNullableSerializableElement(
                desc, 14, MapSerializer(String.serializer(), String.serializer()), stringMap
            )
            optionalString15 = compositeDecoder.decodeNullableSerializableElement(
                desc, 15, String.serializer(), optionalString15
            )
            // 65535 has the low sixteen bits set, one per element, marking all of them as read.
            seenMask = 65535
        } else {
            while (readNext) {
                // Formats may deliver elements in any order, or repeat one; a repeated index
                // decodes again with the earlier value passed in, and the bit it sets is already
                // set.
                val decodeElementIndex = compositeDecoder.decodeElementIndex(desc)
                when (decodeElementIndex) {
                    -1 -> readNext = false
                    0 -> {
                        string0 = compositeDecoder.decodeStringElement(desc, 0)
                        // Element n sets bit 1 shl n; for example, element 5 below ORs in 32 and
                        // element 15 ORs in 32768.
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        string1 = compositeDecoder.decodeStringElement(desc, 1)
                        seenMask = seenMask or 2
                    }
                    2 -> {
                        hostAddress = compositeDecoder.decodeSerializableElement(
                            desc, 2, HostAddress.serializer(), hostAddress
                        )
                        seenMask = seenMask or 4
                    }
                    3 -> {
                        optionalString3 = compositeDecoder.decodeNullableSerializableElement(
                            desc, 3, String.serializer(), optionalString3
                        )
                        seenMask = seenMask or 8
                    }
                    4 -> {
                        optionalString4 = compositeDecoder.decodeNullableSerializableElement(
                            desc, 4, String.serializer(), optionalString4
                        )
                        seenMask = seenMask or 16
                    }
                    5 -> {
                        string5 = compositeDecoder.decodeStringElement(desc, 5)
                        seenMask = seenMask or 32
                    }
                    6 -> {
                        string6 = compositeDecoder.decodeStringElement(desc, 6)
                        seenMask = seenMask or 64
                    }
                    7 -> {
                        flag = compositeDecoder.decodeBooleanElement(desc, 7)
                        seenMask = seenMask or 128
                    }
                    8 -> {
                        stringList = compositeDecoder.decodeNullableSerializableElement(
                            desc, 8, ListSerializer(String.serializer()), stringList
                        )
                        seenMask = seenMask or 256
                    }
                    9 -> {
                        optionalString9 = compositeDecoder.decodeNullableSerializableElement(
                            desc, 9, String.serializer(), optionalString9
                        )
                        seenMask = seenMask or 512
                    }
                    10 -> {
                        credentials = compositeDecoder.decodeNullableSerializableElement(
                            desc, 10, CredentialsSerializer, credentials
                        )
                        seenMask = seenMask or 1024
                    }
                    11 -> {
                        capabilities = compositeDecoder.decodeNullableSerializableElement(
                            desc, 11, SetSerializer(Capability.serializer()), capabilities
                        )
                        seenMask = seenMask or 2048
                    }
                    12 -> {
                        optionalFlag = compositeDecoder.decodeNullableSerializableElement(
                            desc, 12, Boolean.serializer(), optionalFlag
                        )
                        seenMask = seenMask or 4096
                    }
                    13 -> {
                        optionalString13 = compositeDecoder.decodeNullableSerializableElement(
                            desc, 13, String.serializer(), optionalString13
                        )
                        seenMask = seenMask or 8192
                    }
                    14 -> {
                        stringMap = compositeDecoder.decodeNullableSerializableElement(
                            desc, 14, MapSerializer(String.serializer(), String.serializer()), stringMap
                        )
                        seenMask = seenMask or 16384
                    }
                    15 -> {
                        optionalString15 = compositeDecoder.decodeNullableSerializableElement(
                            desc, 15, String.serializer(), optionalString15
                        )
                        seenMask = seenMask or 32768
                    }
                    else -> throw UnknownFieldException(decodeElementIndex)
                }
            }
        }
        // endStructure must follow beginStructure once all elements are read, whichever branch was
        // taken, so the format can check and consume the end of the structure.
        compositeDecoder.endStructure(desc)
        // seenMask goes first, ahead of the sixteen element values in index order, and a trailing
        // null fills the last parameter.
        return CallSiteHolder(
            seenMask,
            string0,
            string1,
            hostAddress,
            optionalString3,
            optionalString4,
            string5,
            string6,
            flag,
            stringList,
            optionalString9,
            credentials,
            capabilities,
            optionalFlag,
            optionalString13,
            stringMap,
            optionalString15,
            null
        )
    }

    override fun serialize(encoder: Encoder, value: com.jetbrains.codeWithMe.session.CallSiteHolder) {
        val desc: SerialDescriptor = descriptor
        // writeSelf receives the descriptor so it can write each element under the same index used
        // when reading.
        val compositeEncoder: CompositeEncoder = encoder.beginStructure(desc)
        CallSiteHolder.writeSelf(value, compositeEncoder, desc)
        // Closes the structure opened by beginStructure, so the format can finish its output for
        // this object.
        compositeEncoder.endStructure(desc)
    }
}
