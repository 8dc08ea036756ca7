// PluginGeneratedSerialDescriptor is internal to kotlinx.serialization
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer

/**
 * SettingsSerializer is a kotlinx.serialization serializer for SessionConfig with sixteen
 * elements. deserialize reads the elements either in fixed order or by index, records which ones
 * arrived in a bitmask, and passes the values to SessionConfig's bitmask constructor, while
 * serialize hands the work to SessionConfig.write. The serial name and element names come from
 * decodeString, which reads stringTable (filled by unpackStrings) and caches each decoded result
 * in stringCache. Object properties initialize top to bottom, so stringKeys, stringTable and
 * stringCache must stay above descriptor, whose initializer already calls decodeString.
 */
@OptIn(InternalSerializationApi::class)
public object SettingsSerializer : GeneratedSerializer<SessionConfig> {
    /**
     * Lookup table of 256 entries, indexed by the low byte of a table entry's first character, so
     * every index from 0 to 255 lands inside it; the value read is the shift that decodeString
     * subtracts from both of its starting masks.
     */
    private val stringKeys = intArrayOf(
        30, 210, 232, 142, 2, 209, 198, 179, 14, 207,
        83, 18, 86, 139, 190, 16, 15, 156, 255, 243,
        26, 51, 164, 32, 158, 202, 226, 52, 192, 71,
        238, 149, 103, 239, 33, 74, 56, 217, 29, 240,
        67, 248, 94, 215, 57, 191, 13, 75, 143, 113,
        93, 246, 65, 237, 195, 197, 225, 99, 201, 230,
        152, 61, 162, 115, 40, 188, 205, 92, 9, 165,
        97, 43, 5, 233, 214, 213, 222, 169, 91, 3,
        44, 177, 46, 155, 171, 204, 121, 62, 76, 20,
        89, 118, 231, 88, 124, 199, 234, 148, 125, 221,
        180, 100, 109, 24, 119, 133, 17, 47, 82, 81,
        163, 134, 27, 185, 216, 196, 150, 193, 176, 168,
        130, 178, 25, 31, 45, 236, 21, 78, 23, 175,
        19, 219, 147, 102, 95, 206, 159, 129, 227, 161,
        37, 39, 145, 194, 251, 54, 79, 181, 4, 229,
        253, 1, 254, 128, 223, 53, 50, 85, 34, 203,
        160, 42, 108, 7, 241, 211, 144, 135, 63, 96,
        84, 245, 68, 73, 167, 247, 146, 90, 208, 123,
        184, 136, 8, 55, 70, 112, 138, 250, 48, 151,
        141, 183, 60, 59, 120, 244, 69, 117, 77, 72,
        132, 28, 218, 22, 98, 38, 153, 101, 212, 58,
        189, 105, 6, 131, 107, 111, 220, 154, 104, 172,
        228, 122, 200, 36, 166, 0, 170, 114, 157, 64,
        116, 49, 173, 137, 87, 127, 235, 252, 242, 224,
        140, 35, 187, 186, 80, 66, 182, 12, 106, 10,
        126, 110, 174, 249, 41, 11,
    )

    /**
     * Built once when the object initializes; decodeString dereferences stringTable[slot] with !!,
     * so each slot it asks for must have been filled by unpackStrings.
     */
    private val stringTable = unpackStrings()

    /**
     * Same size as the table and indexed by the same slot, so each entry is decoded only on its
     * first request and later calls return the stored string.
     */
    private val stringCache = arrayOfNulls<String>(20)

    /**
     * Element order here defines the indices that childSerializers and both deserialize branches
     * rely on; elements 0, 1, 2, 5 and 6 are required and the rest are optional.
     */
    override val descriptor: SerialDescriptor = run {
        // toInt keeps the low 32 bits of the literal; the same key feeds every decodeString call
        // below, so key, index and seed values only produce the right slot and masks as a set.
        val key = 112118791689721L.toInt()
        // The final 16 is the element count and must match the number of addElement calls; passing
        // this links the descriptor back to this generated serializer.
        PluginGeneratedSerialDescriptor(decodeString(1329574080 + 676, -1329574080 - 16026, key), this, 16).apply {
            addElement(decodeString(1329574080 + 675, 1329574080 + 1293, key), isOptional = false)
            addElement(decodeString(1329574080 + 674, 1329574080 + 13255, key), isOptional = false)
            addElement(decodeString(1329574080 + 673, 1329574080 + 16909, key), isOptional = false)
            addElement(decodeString(1329574080 + 672, -1329574080 - -1560, key), isOptional = true)
            addElement(decodeString(1329574080 + 687, 1329574080 - 4410, key), isOptional = true)
            addElement(decodeString(1329574080 + 686, 1329574080 + 11396, key), isOptional = false)
            addElement(decodeString(1329574080 + 685, -1329574080 - 19144, key), isOptional = false)
            addElement(decodeString(1329574080 + 684, 1329574080 - 10790, key), isOptional = true)
            addElement(decodeString(1329574080 + 683, -1329574080 - -2217, key), isOptional = true)
            addElement(decodeString(1329574080 + 682, -1329574080 - -7027, key), isOptional = true)
            addElement(decodeString(1329574080 + 681, 1329574080 - 6623, key), isOptional = true)
            addElement(decodeString(1329574080 + 680, 1329574080 + 1324, key), isOptional = true)
            addElement(decodeString(1329574080 + 695, 1329574080 + 18870, key), isOptional = true)
            addElement(decodeString(1329574080 + 694, 1329574080 + 3547, key), isOptional = true)
            addElement(decodeString(1329574080 + 693, 1329574080 + 14019, key), isOptional = true)
            addElement(decodeString(1329574080 + 692, 1329574080 + 8074, key), isOptional = true)
        }
    }

    /**
     * Returns its argument unchanged, so the throw at the call site still raises the
     * UnknownFieldException it was given.
     */
    private fun passThrough(e:UnknownFieldException):UnknownFieldException{return e}

    /**
     * One serializer per element in descriptor order; elements 3, 4 and 8 to 15 are wrapped as
     * nullable, while element 7 is a plain Boolean even though the descriptor marks it optional.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        ProcessType.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer(),
        String.serializer(),
        Boolean.serializer(),
        ListSerializer(String.serializer()).nullable,
        String.serializer().nullable,
        ClientModeSerializer.nullable,
        SetSerializer(Participant.serializer()).nullable,
        Boolean.serializer().nullable,
        String.serializer().nullable,
        MapSerializer(String.serializer(), String.serializer()).nullable,
        String.serializer().nullable,
    )

    /**
     * Each element has one local and one bit in seen1; locals start as null, or false for element
     * 7, and keep that value when the element never arrives.
     */
    override fun deserialize(decoder: Decoder): SessionConfig = decoder.decodeStructure(descriptor) {
        var seen1 = 0
        var local0: String? = null
        var local1: String? = null
        var local2: ProcessType? = null
        var local3: String? = null
        var local4: String? = null
        var local5: String? = null
        var local6: String? = null
        var local7 = false
        var local8: List<String>? = null
        var local9: String? = null
        var local10: ClientMode? = null
        var local11: Set<Participant>? = null
        var local12: Boolean? = null
        var local13: String? = null
        var local14: Map<String, String>? = null
        var local15: String? = null
        // When the format reports sequential decoding, every element is read once in index order
        // without asking for indices, so all sixteen bits get set and seen1 ends as 0xFFFF.
        if (decodeSequentially()) {
            local0 = decodeStringElement(descriptor, 0)
            seen1 = seen1 or 0x1
            local1 = decodeStringElement(descriptor, 1)
            seen1 = seen1 or 0x2
            // The current local is passed as the previous value; in this branch it is always still
            // null.
            local2 = decodeSerializableElement(descriptor, 2, ProcessType.serializer(), local2)
            seen1 = seen1 or 0x4
            local3 = decodeNullableSerializableElement(descriptor, 3, String.serializer(), local3)
            seen1 = seen1 or 0x8
            local4 = decodeNullableSerializableElement(descriptor, 4, String.serializer(), local4)
            seen1 = seen1 or 0x10
            local5 = decodeStringElement(descriptor, 5)
            seen1 = seen1 or 0x20
            local6 = decodeStringElement(descriptor, 6)
            seen1 = seen1 or 0x40
            local7 = decodeBooleanElement(descriptor, 7)
            seen1 = seen1 or 0x80
            local8 = decodeNullableSerializableElement(descriptor, 8, ListSerializer(String.serializer()), local8)
            seen1 = seen1 or 0x100
            local9 = decodeNullableSerializableElement(descriptor, 9, String.serializer(), local9)
            seen1 = seen1 or 0x200
            local10 = decodeNullableSerializableElement(descriptor, 10, ClientModeSerializer, local10)
            seen1 = seen1 or 0x400
            local11 = decodeNullableSerializableElement(descriptor, 11, SetSerializer(Participant.serializer()), local11)
            seen1 = seen1 or 0x800
            local12 = decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), local12)
            seen1 = seen1 or 0x1000
            local13 = decodeNullableSerializableElement(descriptor, 13, String.serializer(), local13)
            seen1 = seen1 or 0x2000
            local14 = decodeNullableSerializableElement(descriptor, 14, MapSerializer(String.serializer(), String.serializer()), local14)
            seen1 = seen1 or 0x4000
            local15 = decodeNullableSerializableElement(descriptor, 15, String.serializer(), local15)
            seen1 = seen1 or 0x8000
        } else {
            // Elements may arrive in any order; a repeated index decodes again with the earlier
            // value passed as the previous value and overwrites the local.
            while (true) {
                val index = decodeElementIndex(descriptor)
                // Any index outside 0 to 15 reaches the else branch and throws
                // UnknownFieldException for that index.
                when (index) {
                    // DECODE_DONE ends the loop, and the structure is then built from whatever was
                    // collected.
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        local0 = decodeStringElement(descriptor, 0)
                        seen1 = seen1 or 0x1
                    }
                    1 -> {
                        local1 = decodeStringElement(descriptor, 1)
                        seen1 = seen1 or 0x2
                    }
                    2 -> {
                        local2 = decodeSerializableElement(descriptor, 2, ProcessType.serializer(), local2)
                        seen1 = seen1 or 0x4
                    }
                    3 -> {
                        local3 = decodeNullableSerializableElement(descriptor, 3, String.serializer(), local3)
                        seen1 = seen1 or 0x8
                    }
                    4 -> {
                        local4 = decodeNullableSerializableElement(descriptor, 4, String.serializer(), local4)
                        seen1 = seen1 or 0x10
                    }
                    5 -> {
                        local5 = decodeStringElement(descriptor, 5)
                        seen1 = seen1 or 0x20
                    }
                    6 -> {
                        local6 = decodeStringElement(descriptor, 6)
                        seen1 = seen1 or 0x40
                    }
                    7 -> {
                        local7 = decodeBooleanElement(descriptor, 7)
                        seen1 = seen1 or 0x80
                    }
                    8 -> {
                        local8 = decodeNullableSerializableElement(descriptor, 8, ListSerializer(String.serializer()), local8)
                        seen1 = seen1 or 0x100
                    }
                    9 -> {
                        local9 = decodeNullableSerializableElement(descriptor, 9, String.serializer(), local9)
                        seen1 = seen1 or 0x200
                    }
                    10 -> {
                        local10 = decodeNullableSerializableElement(descriptor, 10, ClientModeSerializer, local10)
                        seen1 = seen1 or 0x400
                    }
                    11 -> {
                        local11 = decodeNullableSerializableElement(descriptor, 11, SetSerializer(Participant.serializer()), local11)
                        seen1 = seen1 or 0x800
                    }
                    12 -> {
                        local12 = decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), local12)
                        seen1 = seen1 or 0x1000
                    }
                    13 -> {
                        local13 = decodeNullableSerializableElement(descriptor, 13, String.serializer(), local13)
                        seen1 = seen1 or 0x2000
                    }
                    14 -> {
                        local14 = decodeNullableSerializableElement(descriptor, 14, MapSerializer(String.serializer(), String.serializer()), local14)
                        seen1 = seen1 or 0x4000
                    }
                    15 -> {
                        local15 = decodeNullableSerializableElement(descriptor, 15, String.serializer(), local15)
                        seen1 = seen1 or 0x8000
                    }
                    else -> throw passThrough(UnknownFieldException(index))
                }
            }
        }
        // seen1 goes first so the constructor can tell which elements were present; for example,
        // receiving only elements 0, 1, 2, 5 and 6 gives 0x1 or 0x2 or 0x4 or 0x20 or 0x40 = 0x67.
        // The trailing null fills the plugin's serialization-constructor marker parameter.
        SessionConfig(
            seen1,
            local0,
            local1,
            local2,
            local3,
            local4,
            local5,
            local6,
            local7,
            local8,
            local9,
            local10,
            local11,
            local12,
            local13,
            local14,
            local15,
            null,
        )
    }

    /**
     * encodeStructure opens the composite encoder, lets SessionConfig.write emit the fields
     * against this descriptor, and ends the structure afterwards.
     */
    override fun serialize(encoder: Encoder, value: SessionConfig): Unit = encoder.encodeStructure(descriptor) {
        SessionConfig.write(value, this, descriptor)
    }

    // Splits the packed table into length-prefixed chunks and unmasks each chunk
    private fun unpackStrings(): Array<String?> {
        // Per-position keys used in a cycle through j % 7 and combined with the current part's
        // mask.
        val chunkKeys = intArrayOf(87, 105, 25, 8, 107, 48, 57)
        // Results are stored in order of unpacking, so the array position of each string is the
        // slot number decodeString uses.
        val strings = arrayOfNulls<String>(20)
        var count = 0
        var packed = ""
        var length = packed.length
        // The first chunk has a fixed length of 7 and no prefix; the length of every later chunk
        // is read from the character just before it.
        var chunkLength = 7
        var mask = 108
        var secondPart = false
        // Starting at -1 means the first increment lands on 0, and later increments step over the
        // length-prefix character.
        var pos = -1
        while (true) {
            pos++
            val chars = packed.substring(pos, pos + chunkLength).toCharArray()
            for (j in chars.indices) {
                // Each character is XORed with the part mask combined with its cyclic key, for
                // example position 8 uses chunkKeys[1].
                chars[j] = (chars[j].code xor (mask xor chunkKeys[j % 7])).toChar()
            }
            strings[count++] = String(chars).intern()
            pos += chunkLength
            // If characters remain, the one at pos holds the next chunk's length, and the loop
            // continues so that pos++ skips past it.
            if (pos < length) {
                chunkLength = packed[pos].code
                continue
            }
            // The loop returns only after the second part runs out, which makes exactly two packed
            // parts.
            if (secondPart) {
                return strings
            }
            // The second part starts over with its own source, a first chunk length of 8 and mask
            // 78, and strings keeps filling from the current count.
            packed = ""
            length = packed.length
            chunkLength = 8
            pos = -1
            mask = 78
            secondPart = true
        }
    }

    // Decodes a table entry once with two rolling byte masks and caches the result
    private fun decodeString(index: Int, seed: Int, key: Int): String {
        // The slot is the low 16 bits of index XOR key XOR a constant, and it must fall below the
        // 20 entries of both arrays.
        val slot = (index xor key xor 0xffffe69e.toInt()) and 0xffff
        if (stringCache[slot] == null) {
            val chars = stringTable[slot]!!.toCharArray()
            // Only the first character's low byte selects the shift, so it always lies within
            // stringKeys.
            val shift = stringKeys[chars[0].code and 0xff]
            val mixed = seed xor key
            // Uses the low byte of seed XOR key minus the shift, wrapped into 0 to 255; for
            // example a byte of 16 with shift 30 gives -14, which becomes 242.
            var evenMask = (mixed and 0xff) - shift
            if (evenMask < 0) {
                evenMask += 256
            }
            // Uses the second byte of the same value, with the same subtraction and wrap.
            var oddMask = ((mixed and 0xffff) ushr 8) - shift
            if (oddMask < 0) {
                oddMask += 256
            }
            // Even and odd positions use separate masks, so each character depends only on the
            // decoded characters before it at the same parity, and decoding has to run left to
            // right.
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenMask).toChar()
                    // Rotates the 8-bit mask right by three, for example 0x01 becomes 0x20, then
                    // mixes in the character just decoded and keeps the low byte.
                    evenMask = ((evenMask ushr 3 or (evenMask shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddMask).toChar()
                    oddMask = ((oddMask ushr 3 or (oddMask shl 5)) xor chars[j].code) and 0xff
                }
            }
            // The result is interned and cached under its slot, so later calls with the same slot
            // skip decoding and return the same instance.
            stringCache[slot] = String(chars).intern()
        }
        return stringCache[slot]!!
    }


}
