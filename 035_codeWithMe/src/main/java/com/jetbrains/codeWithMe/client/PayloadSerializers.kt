// The plugin's descriptor and collection serializers are internal to kotlinx.serialization.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.client

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Converts SessionDescriptor to and from kotlinx.serialization formats, filling in by hand the
 * GeneratedSerializer contract that the plugin normally generates. Element names are not written
 * out in the code: a masked string table is unpacked when the object initializes, and each name is
 * then unmasked on demand through decodeString and kept in a cache. The descriptor,
 * childSerializers and both branches of deserialize all rely on one fixed order of 17 element
 * indices. deserialize records in a bitmask which elements it read and passes that mask to the
 * SessionDescriptor constructor, while serialize passes writing on to SessionDescriptor.write.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object PayloadSerializers : GeneratedSerializer<SessionDescriptor> {
    /**
     * A repeating 7-entry key that the string table initializer uses, indexed by character
     * position modulo 7.
     */
    private val KEY_TABLE = intArrayOf(76,88,21,62,11,116,66)
    /**
     * A byte lookup table that decodeString indexes with the low byte of an entry's first
     * character to get a subtraction shift.
     */
    private val SHIFT_TABLE = intArrayOf(0x0073,0x0095,0x0009,0x00DF,0x0060,0x004D,0x004B,0x00BB,0x007C,0x0099,0x0090,0x000D,0x000E,0x0082,0x00E3,0x0068,0x0077,0x00E8,0x0017,0x00C4,0x00A7,0x0003,0x0031,0x00FF,0x0035,0x0005,0x0074,0x0091,0x001A,0x002E,0x0057,0x0041,0x0067,0x0089,0x0028,0x00BE,0x0063,0x0037,0x00C5,0x0059,0x00D9,0x00F1,0x0052,0x00BD,0x0087,0x0022,0x00EE,0x00E2,0x00A6,0x0070,0x0094,0x0096,0x009D,0x00F3,0x0021,0x00F6,0x00B7,0x003F,0x0044,0x00C2,0x007F,0x00DC,0x00A1,0x009F,0x0042,0x0065,0x0053,0x00AF,0x0025,0x0023,0x0027,0x0002,0x006D,0x0008,0x00CD,0x00FE,0x00A8,0x004E,0x0026,0x005A,0x00D6,0x00DE,0x00FD,0x008D,0x0085,0x0047,0x00F4,0x009A,0x00BF,0x0081,0x0013,0x0078,0x00D0,0x0034,0x00D8,0x00D4,0x00C0,0x0066,0x001E,0x002F,0x000F,0x00AC,0x002C,0x00E7,0x008E,0x000B,0x00BC,0x00D3,0x0029,0x00B2,0x0011,0x00DB,0x00B0,0x009C,0x00EB,0x0000,0x00B9,0x00A4,0x0033,0x00FB,0x001D,0x0014,0x005D,0x002D,0x0069,0x00A5,0x00D5,0x0019,0x00B3,0x0038,0x003D,0x00AD,0x0039,0x00EC,0x00F2,0x000A,0x00F9,0x0040,0x001F,0x0045,0x002B,0x002A,0x004C,0x0036,0x0032,0x006A,0x0072,0x007D,0x007B,0x0018,0x0076,0x00CB,0x0075,0x00CE,0x00F5,0x00C6,0x008A,0x005F,0x00E0,0x00E9,0x0006,0x00FC,0x001B,0x00E4,0x001C,0x0080,0x0084,0x00B1,0x0055,0x0049,0x00DD,0x00C1,0x00D7,0x008C,0x00E1,0x0061,0x003B,0x0064,0x00ED,0x00D2,0x00B5,0x00CC,0x003C,0x0097,0x00C3,0x00E5,0x00B8,0x004A,0x00E6,0x0054,0x0015,0x00AA,0x0048,0x00A2,0x005E,0x0050,0x005B,0x008B,0x0093,0x00BA,0x00A0,0x009B,0x0071,0x0086,0x0007,0x00AB,0x0016,0x0046,0x007A,0x000C,0x0004,0x0092,0x0030,0x0010,0x00AE,0x00A9,0x008F,0x0083,0x005C,0x00F0,0x0024,0x00CF,0x00C7,0x0020,0x0058,0x003E,0x0056,0x003A,0x006F,0x00C9,0x0001,0x0088,0x00D1,0x009E,0x00EA,0x00B6,0x00B4,0x0051,0x0062,0x00F7,0x006B,0x00F8,0x0098,0x00CA,0x00EF,0x0043,0x00A3,0x0012,0x00FA,0x007E,0x006C,0x0079,0x00DA,0x004F,0x00C8,0x006E)
    /**
     * Passed to every decodeString call truncated by toInt, so only its low 32 bits affect the
     * results.
     */
    private val KEY = 34439392537829L

    // Encoded string table: two blocks of length-prefixed entries, XOR-masked with 90 and 86
    private val strings = arrayOfNulls<String>(21).also { table ->
        var ix = 0
        // The initializer runs as a state machine: str, len, mask and off describe the block being
        // read and the entry within it.
        var str = ""
        var len = 7
        var mask = 90
        var off = -1
        while (true) {
            off += 1
            // off first moves past the length character and then selects the next len characters
            // as the current entry.
            val chars = str.substring(off, off + len).toCharArray()
            var i = 0
            do {
                // Each character is XORed with the block mask combined with the KEY_TABLE entry
                // for its position, so positions 0 and 7 use the same key byte.
                chars[i] = (chars[i].code xor (mask xor KEY_TABLE[i % 7])).toChar()
                i++
            } while (i < chars.size)
            // Entries are stored in the order they are read, so an entry's position in the table
            // is the index that decodeString later computes from its hash.
            table[ix++] = String(chars).intern()
            off += len
            if (off < str.length) {
                // The character right after an entry holds the length of the next entry.
                len = str[off].code
            } else if (mask == 90) {
                str = ""
                len = 10
                mask = 86
                off = -1
            } else {
                break
            }
        }
    }
    /**
     * Parallel to strings and indexed the same way, so each entry is unmasked at most once and
     * later calls return the stored value.
     */
    private val decodedCache = arrayOfNulls<String>(21)

    /**
     * Must stay below strings and decodedCache, because Kotlin runs object property initializers
     * in source order and decodeString reads both. The final argument declares 17 elements, which
     * must equal the number of addElement calls.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        decodeString(-1950190530 - 15373, 1950190530 + 11388, KEY.toInt()), this, 17
    ).apply {
        // The boolean passed to addElement marks whether an element is optional. Elements 0, 1, 2,
        // 5, 6 and 7 are required and the rest are optional, matching the nullable serializers in
        // childSerializers.
        addElement(decodeString(-1950190530 - 15368, 1950190530 + 24612, KEY.toInt()), false)
        addElement(decodeString(-1950190530 - 15367, -1950190530 - 9586, KEY.toInt()), false)
        addElement(decodeString(-1950190530 - 15370, 1950190530 + 27350, KEY.toInt()), false)
        addElement(decodeString(-1950190530 - 15369, 1950190530 + 21156, KEY.toInt()), true)
        addElement(decodeString(-1950190530 - 15364, 1950190530 + 12555, KEY.toInt()), true)
        addElement(decodeString(-1950190530 - 15363, 1950190530 + 10944, KEY.toInt()), false)
        addElement(decodeString(-1950190530 - 15366, 1950190530 + 16909, KEY.toInt()), false)
        addElement(decodeString(-1950190530 - 15365, 1950190530 + 17947, KEY.toInt()), true)
        addElement(decodeString(-1950190530 - 15360, 1950190530 + 8098, KEY.toInt()), true)
        addElement(decodeString(-1950190530 - 15359, 1950190530 + 8647, KEY.toInt()), true)
        addElement(decodeString(-1950190530 - 15362, 1950190530 + 29159, KEY.toInt()), true)
        addElement(decodeString(-1950190530 - 15361, -1950190530 - 26701, KEY.toInt()), true)
        addElement(decodeString(-1950190530 - 15388, 1950190530 + 6437, KEY.toInt()), true)
        addElement(decodeString(-1950190530 - 15387, -1950190530 - 4645, KEY.toInt()), true)
        addElement(decodeString(-1950190530 - 15390, -1950190530 - 28277, KEY.toInt()), true)
        addElement(decodeString(-1950190530 - 15389, 1950190530 + 15264, KEY.toInt()), true)
        addElement(decodeString(-1950190530 - 15384, -1950190530 - 21908, KEY.toInt()), true)
    }

    /**
     * Returns one serializer per element in descriptor index order, so entry i has to describe the
     * same element as addElement call i and the index-i branch of deserialize.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(),
            String.serializer(),
            Endpoint.serializer(),
            String.serializer().nullable,
            String.serializer().nullable,
            AddressSerializers,
            AddressSerializers,
            Boolean.serializer(),
            ArrayListSerializer(AddressSerializers).nullable,
            AddressSerializers.nullable,
            SignatureSerializer.nullable,
            LinkedHashSetSerializer(Capability.serializer()).nullable,
            Boolean.serializer().nullable,
            String.serializer().nullable,
            LinkedHashMapSerializer(String.serializer(), String.serializer()).nullable,
            String.serializer().nullable,
            Boolean.serializer().nullable,
        )
    }

    override fun deserialize(decoder: Decoder): SessionDescriptor {
        // A bit set of the elements that were read, where bit i stands for element i. For example,
        // reading only elements 0, 1 and 2 gives 1 | 2 | 4 = 7.
        var field = 0
        // Each element is held in a nullable local until decoding finishes. Required elements stay
        // null if the input never supplies them.
        var firstString: String? = null
        var secondString: String? = null
        var endpoint: Endpoint? = null
        var firstNullableString: String? = null
        var secondNullableString: String? = null
        var firstAddress: Address? = null
        var secondAddress: Address? = null
        var flag = false
        var addressList: List<Address>? = null
        var nullableAddress: Address? = null
        var signature: Signature? = null
        var capabilities: Set<Capability>? = null
        var nullableFlag: Boolean? = null
        var thirdNullableString: String? = null
        var stringMap: Map<String, String>? = null
        var fourthNullableString: String? = null
        var secondNullableFlag: Boolean? = null

        // Every element has to be read between beginStructure and endStructure on the same
        // composite decoder.
        decoder.beginStructure(descriptor).let { dec ->
            if (dec.decodeSequentially()) {
                firstString = dec.decodeStringElement(descriptor, 0)
                field = field or 1
                secondString = dec.decodeStringElement(descriptor, 1)
                field = field or 2
                // Passing the current value as the previous value lets kotlinx.serialization merge
                // with it if the element was already decoded.
                endpoint = dec.decodeSerializableElement(descriptor, 2, Endpoint.serializer(), endpoint)
                field = field or 4
                firstNullableString = dec.decodeNullableSerializableElement(descriptor, 3, String.serializer(), firstNullableString)
                field = field or 8
                secondNullableString = dec.decodeNullableSerializableElement(descriptor, 4, String.serializer(), secondNullableString)
                field = field or 16
                firstAddress = dec.decodeSerializableElement(descriptor, 5, AddressSerializers, firstAddress)
                field = field or 32
                secondAddress = dec.decodeSerializableElement(descriptor, 6, AddressSerializers, secondAddress)
                field = field or 64
                flag = dec.decodeBooleanElement(descriptor, 7)
                field = field or 128
                addressList = dec.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(AddressSerializers), addressList)
                field = field or 256
                nullableAddress = dec.decodeNullableSerializableElement(descriptor, 9, AddressSerializers, nullableAddress)
                field = field or 512
                signature = dec.decodeNullableSerializableElement(descriptor, 10, SignatureSerializer, signature)
                field = field or 1024
                capabilities = dec.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Capability.serializer()), capabilities)
                field = field or 2048
                nullableFlag = dec.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), nullableFlag)
                field = field or 4096
                thirdNullableString = dec.decodeNullableSerializableElement(descriptor, 13, String.serializer(), thirdNullableString)
                field = field or 8192
                stringMap = dec.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(String.serializer(), String.serializer()), stringMap)
                field = field or 16384
                fourthNullableString = dec.decodeNullableSerializableElement(descriptor, 15, String.serializer(), fourthNullableString)
                field = field or 32768
                secondNullableFlag = dec.decodeNullableSerializableElement(descriptor, 16, Boolean.serializer(), secondNullableFlag)
                field = field or 65536
            } else {
                // Otherwise the format decides the order: each element is handled according to the
                // index it reports, and the same index may appear again or not at all.
                loop@while (true) {
                    // decodeElementIndex returns -1 once the structure has no more elements, which
                    // ends the loop.
                    when (val index = dec.decodeElementIndex(descriptor)) {
                        -1 -> break@loop
                        0 -> {
                            firstString = dec.decodeStringElement(descriptor, index)
                            field = field or 1
                        }
                        1 -> {
                            secondString = dec.decodeStringElement(descriptor, index)
                            field = field or 2
                        }
                        2 -> {
                            endpoint = dec.decodeSerializableElement(descriptor, index, Endpoint.serializer(), endpoint)
                            field = field or 4
                        }
                        3 -> {
                            firstNullableString = dec.decodeNullableSerializableElement(descriptor, index, String.serializer(), firstNullableString)
                            field = field or 8
                        }
                        4 -> {
                            secondNullableString = dec.decodeNullableSerializableElement(descriptor, index, String.serializer(), secondNullableString)
                            field = field or 16
                        }
                        5 -> {
                            firstAddress = dec.decodeSerializableElement(descriptor, index, AddressSerializers, firstAddress)
                            field = field or 32
                        }
                        6 -> {
                            secondAddress = dec.decodeSerializableElement(descriptor, index, AddressSerializers, secondAddress)
                            field = field or 64
                        }
                        7 -> {
                            flag = dec.decodeBooleanElement(descriptor, index)
                            field = field or 128
                        }
                        8 -> {
                            addressList = dec.decodeNullableSerializableElement(descriptor, index, ArrayListSerializer(AddressSerializers), addressList)
                            field = field or 256
                        }
                        9 -> {
                            nullableAddress = dec.decodeNullableSerializableElement(descriptor, index, AddressSerializers, nullableAddress)
                            field = field or 512
                        }
                        10 -> {
                            signature = dec.decodeNullableSerializableElement(descriptor, index, SignatureSerializer, signature)
                            field = field or 1024
                        }
                        11 -> {
                            capabilities = dec.decodeNullableSerializableElement(descriptor, index, LinkedHashSetSerializer(Capability.serializer()), capabilities)
                            field = field or 2048
                        }
                        12 -> {
                            nullableFlag = dec.decodeNullableSerializableElement(descriptor, index, Boolean.serializer(), nullableFlag)
                            field = field or 4096
                        }
                        13 -> {
                            thirdNullableString = dec.decodeNullableSerializableElement(descriptor, index, String.serializer(), thirdNullableString)
                            field = field or 8192
                        }
                        14 -> {
                            stringMap = dec.decodeNullableSerializableElement(descriptor, index, LinkedHashMapSerializer(String.serializer(), String.serializer()), stringMap)
                            field = field or 16384
                        }
                        15 -> {
                            fourthNullableString = dec.decodeNullableSerializableElement(descriptor, index, String.serializer(), fourthNullableString)
                            field = field or 32768
                        }
                        16 -> {
                            secondNullableFlag = dec.decodeNullableSerializableElement(descriptor, index, Boolean.serializer(), secondNullableFlag)
                            field = field or 65536
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
            // Called only once the loop or the sequential reads have finished, so the decoder can
            // check and consume the end of the structure.
            dec.endStructure(descriptor)

            // The bitmask comes first and a trailing null comes last, with the 17 decoded values
            // in index order between them.
            return SessionDescriptor(
                field, firstString, secondString, endpoint, firstNullableString, secondNullableString, firstAddress, secondAddress, flag, addressList, nullableAddress, signature, capabilities, nullableFlag, thirdNullableString, stringMap, fourthNullableString, secondNullableFlag, null,
            )
        }
    }

    /**
     * Opens a composite encoder for the descriptor and passes the value, the encoder and the
     * descriptor to SessionDescriptor.write, which produces the elements.
     */
    override fun serialize(encoder: Encoder, value: SessionDescriptor) {
        encoder.beginStructure(descriptor).let { enc ->
            SessionDescriptor.write(value, enc, descriptor)
            // Closes the structure that beginStructure opened after SessionDescriptor.write
            // returns.
            enc.endStructure(descriptor)
        }
    }

    // Decodes an entry of the string table once and caches it
    private fun decodeString(start: Int, offset: Int, key: Int): String {
        // The table index comes from start XOR key XOR 0x14d7, masked to 16 bits. It has to land
        // between 0 and 20, or the array lookups below fail.
        val hash = (start xor key xor 0x14d7) and 0xffff
        // A cached entry is returned at once, so the unmasking below runs only on the first
        // request for each index.
        decodedCache[hash]?.let { return it }
        val chars = strings[hash]!!.toCharArray()
        // The low byte of the first masked character picks the shift. getOrElse falls back to 0x6e
        // if that byte has no entry in SHIFT_TABLE.
        val shift = SHIFT_TABLE.getOrElse(chars[0].code and 0xff) { 0x6e }
        // key0 supplies two starting bytes: bits 0 to 7 are used for even positions and bits 8 to
        // 15 for odd positions.
        val key0 = (offset xor key)
        var value0 = (0xff and key0) - shift
        // Keeps the start byte between 0 and 255 after the subtraction. For example, a low byte of
        // 0x10 with a shift of 0x20 gives -16, and adding 256 makes it 240.
        if (value0 < 0) value0 += 256
        // Converting to Short and back to Int sign-extends bit 15, but the ushr 8 and 0xff mask
        // still leave just bits 8 to 15.
        var value1 = (key0.toShort().toInt().ushr(8) and 0xff) - shift
        if (value1 < 0) value1 += 256
        for (i in chars.indices) {
            // Even and odd positions are unmasked by two separate running key bytes, so each byte
            // changes only on every other character.
            chars[i] = if (i % 2 == 0) {
                (chars[i].code xor value0).toChar().also {
                    // After a character is unmasked, the next key byte is that character XORed
                    // with the old key byte shifted left by 5 and OR-ed with it shifted right by
                    // 3, masked to 8 bits. The result therefore depends on every earlier character
                    // at the same parity.
                    value0 = (it.code xor (value0 shl 5 or (value0 ushr 3))) and 0xff
                }
            } else {
                (chars[i].code xor value1).toChar().also {
                    value1 = (it.code xor (value1 shl 5 or (value1 ushr 3))) and 0xff
                }
            }
        }
        // The unmasked name is interned and stored under the same index, so repeated requests
        // return the same String instance.
        val value = String(chars).intern()
        decodedCache[hash] = value
        return value
    }
}
