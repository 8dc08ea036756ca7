/*
 * Turns SettingsData into a kotlinx.serialization structure of 16 indexed elements and reads it
 * back, acting as a GeneratedSerializer. The descriptor's element names come from decodeString,
 * which decrypts entries of the encodedStrings table using the shifts table and caches them in
 * decodedStrings. Those three properties are declared above descriptor, so they are initialized
 * before it when the object loads. deserialize reads the elements either in one fixed pass or by
 * asking the decoder for each index, records which ones arrived in a 16-bit mask and passes that
 * mask to SettingsData. serialize hands the writing to SettingsData.write. The suppression lets
 * the file reference declarations that visibility rules would otherwise hide from it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Several places share the element order 0 to 15: descriptor, childSerializers, both branches of
 * deserialize and the argument list of the SettingsData constructor call. Changing one without the
 * others pairs fields with the wrong serializers.
 */
object SettingsDataSerializer : GeneratedSerializer<SettingsData> {

    /**
     * Seven per-character keys. Character i of every chunk is XORed with partKey xor chunkKeys[i %
     * 7], so the cycle restarts at chunkKeys[0] with each new chunk.
     */
    private val chunkKeys = intArrayOf(116, 123, 3, 74, 49, 87, 29)

    // Unpacks the encrypted name table from its two packed literals.
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(20).also { table ->
        var count = 0
        var packed = ""
        // Length of the chunk about to be read. After the first chunk, it is taken from the
        // character that follows each chunk in packed.
        var chunkLength = 7
        // Starts at -1 because the loop increments position before reading. The first chunk
        // therefore begins at index 0, and each later increment steps over the length character.
        var position = -1
        // Key mixed into every character of the current part. It changes only when the second part
        // starts.
        var partKey = 9
        var lastPart = false
        while (true) {
            position++
            val cs = packed.substring(position, position + chunkLength).toCharArray()
            var i = 0
            do {
                // Each character is XORed in place, so cs ends up holding the decrypted text of
                // the chunk.
                cs[i] = (cs[i].toInt() xor (partKey xor chunkKeys[i % 7])).toChar()
                i++
            } while (i < cs.size)
            // Interning makes equal names share one String instance.
            table[count++] = String(cs).intern()
            // Moves position onto the character that stores the next chunk length. If that lies
            // past the end of packed, the current part is finished.
            position += chunkLength
            if (position < packed.length) {
                chunkLength = packed[position].toInt()
            } else if (lastPart) {
                break
            } else {
                packed = ""
                chunkLength = 8
                position = -1
                partKey = 98
                lastPart = true
            }
        }
    }
    /**
     * Cache of decrypted names, indexed like encodedStrings. A null slot means that entry has not
     * been decrypted yet.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(20)

    /**
     * Substitution table with 255 entries, indexed 0 to 254. decodeString looks it up by the low
     * byte of an entry's first character and uses the result to offset both starting keys.
     */
    private val shifts = intArrayOf(
        227, 14, 65, 248, 67, 62, 70, 89, 138, 64, 54, 116, 83, 218, 187, 240,
        24, 93, 202, 58, 193, 104, 242, 111, 244, 55, 200, 159, 206, 25, 209, 92,
        88, 169, 26, 225, 136, 19, 246, 9, 221, 197, 113, 112, 2, 110, 141, 1,
        101, 120, 123, 164, 107, 94, 145, 151, 63, 239, 74, 250, 211, 255, 213, 125,
        186, 166, 47, 69, 183, 53, 91, 130, 139, 154, 140, 184, 241, 205, 48, 121,
        148, 253, 199, 106, 126, 21, 79, 42, 6, 119, 18, 108, 243, 61, 85, 234,
        90, 170, 220, 153, 117, 182, 195, 133, 146, 167, 38, 192, 16, 127, 229, 254,
        8, 97, 13, 150, 224, 49, 208, 128, 161, 44, 142, 4, 60, 160, 32, 68,
        235, 214, 39, 80, 20, 105, 204, 23, 3, 17, 51, 137, 95, 158, 156, 109,
        252, 118, 135, 238, 7, 71, 171, 99, 212, 33, 165, 174, 122, 217, 35, 162,
        245, 59, 37, 57, 76, 236, 73, 219, 10, 176, 232, 152, 36, 230, 75, 27,
        102, 144, 52, 31, 72, 132, 179, 226, 175, 66, 178, 5, 129, 100, 231, 96,
        12, 41, 30, 84, 131, 233, 81, 15, 77, 155, 168, 56, 40, 50, 43, 82,
        78, 172, 11, 188, 249, 189, 216, 163, 251, 103, 34, 190, 157, 215, 124, 177,
        29, 201, 237, 181, 173, 114, 196, 185, 115, 198, 143, 194, 223, 210, 86, 45,
        228, 203, 0, 149, 247, 22, 98, 191, 180, 207, 222, 147, 87, 134, 28,
    )

    // Decrypts an entry of the name table and caches the result.
    private inline fun decodeString(slot: Int, keyBits: Int, seed: Int): String {
        // Only the low 16 bits of slot xor seed xor the constant are used, as the index into both
        // encodedStrings and decodedStrings.
        val key = (slot xor seed) xor 0xffffb58f.toInt()
        // A cached result is returned directly. The decryption below runs only while the cache
        // slot is still null.
        return decodedStrings[0xffff and key] ?: run {
            // The !! throws NullPointerException when the chosen slot of encodedStrings was never
            // filled.
            val cs = encodedStrings[0xffff and key]!!.toCharArray()
            // index is the starting key for even positions and comes from the low byte of keyBits
            // xor seed. index2 below takes the next byte and serves the odd positions.
            var index = (keyBits xor seed) and 0xff
            // getOrElse falls back to 46 when the first character's low byte is 255, the one value
            // past the end of shifts.
            index -= shifts.getOrElse(cs[0].toInt() and 0xff) { 46 }
            // The subtraction can go negative, so 256 is added to keep the key in 0..255. For
            // example, 10 minus 30 gives -20, which becomes 236.
            if (index < 0) index += 256
            var index2 = ((keyBits xor seed) and 0xffff) ushr 8
            index2 -= shifts.getOrElse(cs[0].toInt() and 0xff) { 46 }
            if (index2 < 0) index2 += 256
            cs.indices.forEach { i ->
                val c = cs[i]
                // Even and odd positions use separate key streams, and each stream advances only
                // on its own characters.
                if (i % 2 == 0) {
                    cs[i] = (c.toInt() xor index).toChar()
                    // The next key is the previous key rotated right by 3 within 8 bits, XORed
                    // with the character just decrypted. A wrong character therefore corrupts
                    // every later character in the same stream. For example, a key of 0b00000001
                    // rotates to 0b00100000 before the XOR.
                    index = (cs[i].toInt() xor (index ushr 3 or (index shl 5))) and 0xff
                } else {
                    cs[i] = (c.toInt() xor index2).toChar()
                    index2 = (cs[i].toInt() xor (index2 ushr 3 or (index2 shl 5))) and 0xff
                }
            }
            // Stores the interned result in the cache slot. The return leaves decodeString itself,
            // not only the run block.
            return String(cs).intern().also {
                decodedStrings[0xffff and key] = it
            }
        }
    }


    /**
     * decodeString produces the serial name and all 16 element names during object initialization.
     * The 16 must equal both the number of addElement calls and the number of childSerializers
     * entries.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(decodeString(-1159443211, -1159448500, 1159461241), this, 16).apply {
        // Elements 0, 1, 2, 5 and 6 are marked required and the rest optional. A format may omit
        // an optional element, in which case its seenMask bit stays clear in the index-driven
        // branch.
        addElement(decodeString(-1159443214, 1159443757, 1159461241), isOptional = false)
        addElement(decodeString(-1159443213, -1159452029, 1159461241), isOptional = false)
        addElement(decodeString(-1159443216, 1159461910, 1159461241), isOptional = false)
        addElement(decodeString(-1159443215, -1159453390, 1159461241), isOptional = true)
        addElement(decodeString(-1159443202, -1159456847, 1159461241), isOptional = true)
        addElement(decodeString(-1159443201, 1159439018, 1159461241), isOptional = false)
        addElement(decodeString(-1159443204, -1159433880, 1159461241), isOptional = false)
        addElement(decodeString(-1159443203, -1159460007, 1159461241), isOptional = true)
        addElement(decodeString(-1159443206, 1159448639, 1159461241), isOptional = true)
        addElement(decodeString(-1159443205, -1159440702, 1159461241), isOptional = true)
        addElement(decodeString(-1159443208, 1159438173, 1159461241), isOptional = true)
        addElement(decodeString(-1159443207, 1159450686, 1159461241), isOptional = true)
        addElement(decodeString(-1159443226, -1159432812, 1159461241), isOptional = true)
        addElement(decodeString(-1159443225, -1159461835, 1159461241), isOptional = true)
        addElement(decodeString(-1159443228, -1159440102, 1159461241), isOptional = true)
        addElement(decodeString(-1159443227, -1159460401, 1159461241), isOptional = true)
    }

    private inline fun unwrapUnknownField(exception: UnknownFieldException) = exception

    /**
     * Returns one serializer per element in descriptor order. Elements that deserialize reads with
     * decodeNullableSerializableElement are wrapped as nullable here.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        ProjectInfo.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        OptionsSerializer,
        OptionsSerializer,
        Boolean.serializer(),
        ListSerializer(OptionsSerializer).nullable,
        OptionsSerializer.nullable,
        PermissionsSerializer.nullable,
        SetSerializer(Feature.serializer()).nullable,
        Boolean.serializer().nullable,
        String.serializer().nullable,
        MapSerializer(String.serializer(), String.serializer()).nullable,
        String.serializer().nullable
    )


    /**
     * Collects all 16 element values into locals and builds SettingsData only after the whole
     * structure has been read.
     */
    override fun deserialize(decoder: Decoder): SettingsData {
        val descriptor = this.descriptor
        val compositeDecoder = decoder.beginStructure(descriptor)
        var isDone = false
        // Bit i is set when element i is decoded. For example, reading only elements 0 and 5
        // leaves 0x21.
        var seenMask = 0
        var input00: String? = null
        var input01: String? = null
        var input02: ProjectInfo? = null
        var input03: String? = null
        var input04: String? = null
        var input05: Options? = null
        var input06: Options? = null
        // Element 7 is the only plain Boolean, so it starts as false rather than null and stays
        // false if the input never contains it.
        var input07 = false
        var input08: List<Options>? = null
        var input09: Options? = null
        var input10: Permissions? = null
        var input11: Set<Feature>? = null
        var input12: Boolean? = null
        var input13: String? = null
        var input14: Map<String, String>? = null
        var input15: String? = null

        // In sequential mode, elements are read strictly in index order 0 to 15 with no index
        // lookups, and every element counts as present.
        if (compositeDecoder.decodeSequentially()) {
            input00 = compositeDecoder.decodeStringElement(descriptor, 0)
            input01 = compositeDecoder.decodeStringElement(descriptor, 1)
            input02 = compositeDecoder.decodeSerializableElement(descriptor, 2, ProjectInfo.serializer(), input02)
            input03 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, String.serializer(), input03)
            input04 = compositeDecoder.decodeNullableSerializableElement(descriptor, 4, String.serializer(), input04)
            input05 = compositeDecoder.decodeSerializableElement(descriptor, 5, OptionsSerializer, input05)
            input06 = compositeDecoder.decodeSerializableElement(descriptor, 6, OptionsSerializer, input06)
            input07 = compositeDecoder.decodeBooleanElement(descriptor, 7)
            input08 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, ListSerializer(OptionsSerializer), input08)
            input09 = compositeDecoder.decodeNullableSerializableElement(descriptor, 9, OptionsSerializer, input09)
            input10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, PermissionsSerializer, input10)
            input11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, SetSerializer(Feature.serializer()), input11)
            input12 = compositeDecoder.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), input12)
            input13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, String.serializer(), input13)
            input14 = compositeDecoder.decodeNullableSerializableElement(
                descriptor, 14,
                MapSerializer(String.serializer(), String.serializer()), input14
            )
            input15 = compositeDecoder.decodeNullableSerializableElement(descriptor, 15, String.serializer(), input15)
            // All 16 bits are set because this branch reads every element.
            seenMask = 0xFFFF
        } else {
            // Loops until the decoder returns DECODE_DONE, accepting the elements in any order.
            while (!isDone) {
                val index = compositeDecoder.decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> isDone = true

                    // Each branch decodes one element and ORs in the bit 1 shl index. If an index
                    // appears twice, the later value replaces the earlier one, and the
                    // serializable-element calls receive the earlier value as their previous
                    // value.
                    0x00000000 -> {
                        input00 = compositeDecoder.decodeStringElement(descriptor, index)
                        seenMask = seenMask or 0x1
                    }

                    0x00000001 -> {
                        input01 = compositeDecoder.decodeStringElement(descriptor, index)
                        seenMask = seenMask or 0x2
                    }

                    0x00000002 -> {
                        input02 = compositeDecoder.decodeSerializableElement(
                            descriptor,
                            index,
                            ProjectInfo.serializer(),
                            input02
                        )
                        seenMask = seenMask or 0x4
                    }

                    0x00000003 -> {
                        input03 = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            index,
                            String.serializer(),
                            input03
                        )
                        seenMask = seenMask or 0x8
                    }

                    0x00000004 -> {
                        input04 = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            index,
                            String.serializer(),
                            input04
                        )
                        seenMask = seenMask or 0x10
                    }

                    0x00000005 -> {
                        input05 = compositeDecoder.decodeSerializableElement(
                            descriptor,
                            index,
                            OptionsSerializer,
                            input05
                        )
                        seenMask = seenMask or 0x20
                    }

                    0x00000006 -> {
                        input06 = compositeDecoder.decodeSerializableElement(
                            descriptor,
                            index,
                            OptionsSerializer,
                            input06
                        )
                        seenMask = seenMask or 0x40
                    }

                    0x00000007 -> {
                        input07 = compositeDecoder.decodeBooleanElement(descriptor, index)
                        seenMask = seenMask or 0x80
                    }

                    0x00000008 -> {
                        input08 = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            index,
                            ListSerializer(OptionsSerializer),
                            input08
                        )
                        seenMask = seenMask or 0x100
                    }

                    0x00000009 -> {
                        input09 = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            index,
                            OptionsSerializer,
                            input09
                        )
                        seenMask = seenMask or 0x200
                    }

                    0x0000000A -> {
                        input10 = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            index,
                            PermissionsSerializer,
                            input10
                        )
                        seenMask = seenMask or 0x400
                    }

                    0x0000000B -> {
                        input11 = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            index,
                            SetSerializer(Feature.serializer()),
                            input11
                        )
                        seenMask = seenMask or 0x800
                    }

                    0x0000000C -> {
                        input12 = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            index,
                            Boolean.serializer(),
                            input12
                        )
                        seenMask = seenMask or 0x1000
                    }

                    0x0000000D -> {
                        input13 = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            index,
                            String.serializer(),
                            input13
                        )
                        seenMask = seenMask or 0x2000
                    }

                    0x0000000E -> {
                        input14 = compositeDecoder.decodeNullableSerializableElement(
                            descriptor, index,
                            MapSerializer(String.serializer(), String.serializer()), input14
                        )
                        seenMask = seenMask or 0x4000
                    }

                    0x0000000F -> {
                        input15 = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            index,
                            String.serializer(),
                            input15
                        )
                        seenMask = seenMask or 0x8000
                    }


                    else -> {
                        // An index outside 0 to 15 stops decoding with UnknownFieldException
                        // carrying that index, before endStructure is reached.
                        throw UnknownFieldException(index)
                    }

                }
            }
        }
        // Runs only after every element has been read, so the decoder can close the structure.
        compositeDecoder.endStructure(descriptor)
        // The mask comes first, then the elements in index order. The final null fills the
        // constructor's last parameter.
        return SettingsData(
            seenMask, input00, input01, input02, input03, input04, input05, input06,
            input07, input08, input09, input10, input11, input12, input13, input14, input15, null,
        )
    }


    /**
     * Mirrors deserialize: opens the structure with the same descriptor, lets SettingsData.write
     * emit the elements, then closes the structure.
     */
    override fun serialize(encoder: Encoder, value: SettingsData) {
        val descriptor = this.descriptor
        val compositeEncoder = encoder.beginStructure(descriptor)
        // The element encoding itself lives in SettingsData.write, which receives the open
        // composite encoder and this descriptor.
        SettingsData.write(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }
}
