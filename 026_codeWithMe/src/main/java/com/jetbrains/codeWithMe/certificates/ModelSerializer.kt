// Generated-style serializers reach the library's internal classes the same way plugin output does.
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.certificates

import com.jetbrains.rd.ide.model.s
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Serializes and deserializes SessionDescriptor values with kotlinx.serialization as a structure
 * of sixteen indexed elements whose names decrypt rebuilds from the strings array. Writing goes to
 * SessionDescriptor.write. Reading, in deserialize, fills one local per element, either in index
 * order or through a loop over decodeElementIndex, and sets one bit per decoded index in bitField0
 * before it calls the SessionDescriptor constructor. loadStrings runs once when the object is
 * initialised, and decrypt memoises decoded names in cache. deserialize also calls flowFlags,
 * which links a call site through the Linkage cells on first use; whether it returns null picks
 * the decode path.
 */
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object ModelSerializer : GeneratedSerializer<SessionDescriptor> {
    /**
     * Filled once by loadStrings during object initialisation. decrypt reads an entry by slot
     * number and requires it to be non-null, because it uses the non-null assertion on it.
     */
    private val strings: Array<String?> = loadStrings()

    /**
     * Holds decoded names by the same slot numbers as strings. A null entry means decrypt has not
     * decoded that slot yet, so it decodes it on the next request and keeps the result.
     */
    private val cache: Array<String?> = arrayOfNulls(20)

    /**
     * decrypt indexes this with the low byte of a character, so every index from 0 to 255 must be
     * present.
     */
    private val table: IntArray = intArrayOf(62, 218, 106, 249, 250, 190, 171, 2, 213, 235, 255, 176, 168, 63, 254, 211, 228, 14, 67, 201, 212, 245, 129, 23, 10, 175, 186, 87, 79, 180, 0, 233, 244, 189, 141, 115, 3, 52, 154, 94, 59, 64, 241, 114, 178, 61, 226, 160, 27, 22, 188, 153, 133, 97, 48, 158, 239, 60, 147, 199, 77, 128, 195, 135, 38, 222, 163, 242, 183, 42, 98, 93, 236, 116, 74, 253, 44, 181, 191, 8, 83, 140, 101, 205, 90, 145, 136, 21, 112, 6, 192, 96, 95, 120, 137, 84, 82, 100, 49, 31, 58, 217, 30, 130, 221, 76, 65, 220, 34, 164, 124, 1, 184, 108, 134, 86, 210, 203, 56, 173, 230, 146, 150, 36, 107, 159, 28, 13, 102, 66, 73, 126, 33, 104, 55, 161, 15, 117, 170, 75, 207, 209, 238, 143, 204, 156, 229, 80, 123, 162, 103, 215, 208, 50, 149, 41, 243, 39, 26, 68, 194, 167, 46, 5, 57, 227, 165, 231, 223, 20, 29, 151, 248, 121, 252, 47, 18, 251, 169, 206, 118, 125, 105, 152, 144, 54, 172, 197, 216, 78, 51, 185, 4, 113, 24, 138, 99, 127, 182, 37, 131, 40, 196, 202, 179, 110, 247, 43, 88, 234, 71, 219, 132, 19, 89, 148, 119, 45, 11, 7, 35, 81, 91, 16, 193, 177, 12, 240, 246, 53, 25, 174, 224, 9, 69, 109, 166, 157, 198, 17, 139, 155, 142, 85, 70, 111, 214, 92, 225, 32, 122, 232, 200, 237, 72, 187)

    /**
     * Must stay declared after strings, cache and table, because object properties initialise top
     * to bottom and decrypt reads all three while this block runs.
     */
    override val descriptor: SerialDescriptor = run {
        // toInt keeps only the low 32 bits of the Long, and that truncated value is the salt every
        // decrypt call below receives.
        val salt = 47375207028208L.toInt()
        // The element count of 16 must match the length of childSerializers and the index branches
        // in deserialize. Elements are added in index order 0 to 15.
        PluginGeneratedSerialDescriptor(decrypt(-1717735555, 1717751051, salt), this, 16).apply {
            // The second argument marks an element optional. Here indices 0, 1, 2, 5 and 6 are
            // required, and 3, 4 and 7 to 15 are optional.
            addElement(decrypt(-1717735558, -1717753165, salt), false)
            addElement(decrypt(-1717735557, -1717757813, salt), false)
            addElement(decrypt(-1717735560, -1717740174, salt), false)
            addElement(decrypt(-1717735559, -1717745598, salt), true)
            addElement(decrypt(-1717735562, 1717756024, salt), true)
            addElement(decrypt(-1717735561, 1717762630, salt), false)
            addElement(decrypt(-1717735564, 1717750790, salt), false)
            addElement(decrypt(-1717735563, -1717761331, salt), true)
            addElement(decrypt(-1717735566, -1717746168, salt), true)
            addElement(decrypt(-1717735565, -1717736359, salt), true)
            addElement(decrypt(-1717735568, -1717763588, salt), true)
            addElement(decrypt(-1717735567, -1717733999, salt), true)
            addElement(decrypt(-1717735570, -1717759419, salt), true)
            addElement(decrypt(-1717735569, -1717734136, salt), true)
            addElement(decrypt(-1717735572, 1717747347, salt), true)
            addElement(decrypt(-1717735571, -1717753964, salt), true)
        }
    }


    /**
     * The structure is opened and closed here, so SessionDescriptor.write only emits elements into
     * the composite encoder it is handed, using this descriptor.
     */
    override fun serialize(encoder: Encoder, value: SessionDescriptor) {
        val composite = encoder.beginStructure(descriptor)
        SessionDescriptor.write(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    /**
     * The position in this array is the element index. Each entry must match the type that
     * deserialize decodes at that index; for example, index 7 is a non-null Boolean even though
     * the descriptor marks it optional.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
	StringSerializer,
	StringSerializer,
	SessionModel.serializer(),
	StringSerializer.nullable,
	StringSerializer.nullable,
	StringSerializer,
	StringSerializer,
	BooleanSerializer,
	ArrayListSerializer(StringSerializer).nullable,
	StringSerializer.nullable,
	ModeSettings.serializer().nullable,
	LinkedHashSetSerializer(Tag.serializer()).nullable,
	BooleanSerializer.nullable,
	StringSerializer.nullable,
	LinkedHashMapSerializer(StringSerializer, StringSerializer).nullable,
	StringSerializer.nullable
    )

    override fun deserialize(decoder: Decoder): SessionDescriptor {
        // Passed with a fixed seed to flowFlags and, on failure, to the translate functions.
        val salt = 72261525829346L
        // Flow key from the obfuscator's bootstrap; a null key takes the odd paths below.
        val flowKey = flowFlags(-749861646178283007L, salt)
        // readMore ends the index loop on DECODE_DONE. closeStructure decides whether endStructure
        // runs at the end.
        var readMore = true
        var closeStructure = true
        // Bit n is set when element n is decoded. For example, decoding indices 0, 2 and 7 leaves
        // 0x1 or 0x4 or 0x80 = 0x85.
        var bitField0 = 0
        // Each local keeps its initial value when its element never arrives. flag stays false, and
        // every other local stays null.
        var firstText: String? = null
	var secondText: String? = null
	var model: SessionModel? = null
	var firstOptionalText: String? = null
	var secondOptionalText: String? = null
	var thirdText: String? = null
	var fourthText: String? = null
	var flag: Boolean = false
	var items: List<String>? = null
	var thirdOptionalText: String? = null
	var modeSettings: ModeSettings? = null
	var tags: Set<Tag>? = null
	var optionalFlag: Boolean? = null
	var fourthOptionalText: String? = null
	var properties: Map<String, String>? = null
	var fifthOptionalText: String? = null

        // Every path below decodes through this one composite decoder, and endStructure may be
        // skipped later depending on closeStructure.
        val composite = decoder.beginStructure(descriptor)
        // A null flowKey forces the sequential block without asking the decoder. Otherwise the
        // decoder's own answer is used.
        val sequential = try {
            flowKey == null || composite.decodeSequentially()
        } catch (e: UnknownFieldException) {
            // The first translated failure is thrown. If translating it raises an
            // UnknownFieldException instead, that one is translated a second time with the same
            // seed and salt.
            try {
                throw translateSequentialFailure(e, -749252309880278003L, salt)
            } catch (inner: UnknownFieldException) {
                throw translateDecodeFailure(inner, -749252309880278003L, salt)
            }
        }
        // Reads all sixteen elements in order 0 to 15 and sets every bit, ending with bitField0 =
        // 0xFFFF. Each nullable element receives the current local as its previous value.
        if (sequential) {
            firstText = composite.decodeStringElement(descriptor, 0); bitField0 = bitField0 or 0x1
            secondText = composite.decodeStringElement(descriptor, 1); bitField0 = bitField0 or 0x2
            model = composite.decodeSerializableElement(descriptor, 2, SessionModel.serializer(), model); bitField0 = bitField0 or 0x4
            firstOptionalText = composite.decodeNullableSerializableElement(descriptor, 3, StringSerializer, firstOptionalText); bitField0 = bitField0 or 0x8
            secondOptionalText = composite.decodeNullableSerializableElement(descriptor, 4, StringSerializer, secondOptionalText); bitField0 = bitField0 or 0x10
            thirdText = composite.decodeStringElement(descriptor, 5); bitField0 = bitField0 or 0x20
            fourthText = composite.decodeStringElement(descriptor, 6); bitField0 = bitField0 or 0x40
            flag = composite.decodeBooleanElement(descriptor, 7); bitField0 = bitField0 or 0x80
            items = composite.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(StringSerializer), items); bitField0 = bitField0 or 0x100
            thirdOptionalText = composite.decodeNullableSerializableElement(descriptor, 9, StringSerializer, thirdOptionalText); bitField0 = bitField0 or 0x200
            modeSettings = composite.decodeNullableSerializableElement(descriptor, 10, ModeSettings.serializer(), modeSettings); bitField0 = bitField0 or 0x400
            tags = composite.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Tag.serializer()), tags); bitField0 = bitField0 or 0x800
            optionalFlag = composite.decodeNullableSerializableElement(descriptor, 12, BooleanSerializer, optionalFlag); bitField0 = bitField0 or 0x1000
            fourthOptionalText = composite.decodeNullableSerializableElement(descriptor, 13, StringSerializer, fourthOptionalText); bitField0 = bitField0 or 0x2000
            properties = composite.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(StringSerializer, StringSerializer), properties); bitField0 = bitField0 or 0x4000
            fifthOptionalText = composite.decodeNullableSerializableElement(descriptor, 15, StringSerializer, fifthOptionalText); bitField0 = bitField0 or 0x8000
        }
        // With a non-null flowKey this loop runs only when the decoder is not sequential. With a
        // null flowKey it runs right after the sequential block.
        if (!sequential || flowKey == null) {
            while (readMore) {
                // Returns DECODE_DONE or an element index in any order, so elements can arrive
                // unordered or be skipped.
                val index = composite.decodeElementIndex(descriptor)
                // With a null flowKey, exactly one index is requested and then ignored before the
                // loop is left.
                if (flowKey == null) {
                    // Leaves without ending the structure.
                    closeStructure = false
                    break
                }
                // A repeated index overwrites its local, and the bit is simply set again. For the
                // serializable elements, the earlier value is handed in as previousValue. Any
                // index outside 0 to 15 other than DECODE_DONE raises UnknownFieldException.
                when (index) {
                    CompositeDecoder.DECODE_DONE -> readMore = false
		    0 -> {firstText = composite.decodeStringElement(descriptor, 0); bitField0 = bitField0 or 0x1}
		    1 -> {secondText = composite.decodeStringElement(descriptor, 1); bitField0 = bitField0 or 0x2}
		    2 -> {model = composite.decodeSerializableElement(descriptor, 2, SessionModel.serializer(), model); bitField0 = bitField0 or 0x4}
		    3 -> {firstOptionalText = composite.decodeNullableSerializableElement(descriptor, 3, StringSerializer, firstOptionalText); bitField0 = bitField0 or 0x8}
		    4 -> {secondOptionalText = composite.decodeNullableSerializableElement(descriptor, 4, StringSerializer, secondOptionalText); bitField0 = bitField0 or 0x10}
		    5 -> {thirdText = composite.decodeStringElement(descriptor, 5); bitField0 = bitField0 or 0x20}
		    6 -> {fourthText = composite.decodeStringElement(descriptor, 6); bitField0 = bitField0 or 0x40}
		    7 -> {flag = composite.decodeBooleanElement(descriptor, 7); bitField0 = bitField0 or 0x80}
		    8 -> {items = composite.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(StringSerializer), items); bitField0 = bitField0 or 0x100}
		    9 -> {thirdOptionalText = composite.decodeNullableSerializableElement(descriptor, 9, StringSerializer, thirdOptionalText); bitField0 = bitField0 or 0x200}
		    10 -> {modeSettings = composite.decodeNullableSerializableElement(descriptor, 10, ModeSettings.serializer(), modeSettings); bitField0 = bitField0 or 0x400}
		    11 -> {tags = composite.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Tag.serializer()), tags); bitField0 = bitField0 or 0x800}
		    12 -> {optionalFlag = composite.decodeNullableSerializableElement(descriptor, 12, BooleanSerializer, optionalFlag); bitField0 = bitField0 or 0x1000}
		    13 -> {fourthOptionalText = composite.decodeNullableSerializableElement(descriptor, 13, StringSerializer, fourthOptionalText); bitField0 = bitField0 or 0x2000}
		    14 -> {properties = composite.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(StringSerializer, StringSerializer), properties); bitField0 = bitField0 or 0x4000}
		    15 -> {fifthOptionalText = composite.decodeNullableSerializableElement(descriptor, 15, StringSerializer, fifthOptionalText); bitField0 = bitField0 or 0x8000}

                    else -> throw UnknownFieldException(index)
                }
            }
        }


        // Skipped only after the null-flowKey early break, so in that case endStructure is never
        // called on the composite.
        if (closeStructure) {
            composite.endStructure(descriptor)
        }

        // Arguments follow descriptor index order, preceded by bitField0 and followed by a
        // trailing null. Which elements are required is left to the constructor, which receives
        // the seen-bits.
        return SessionDescriptor(bitField0, firstText, secondText, model, firstOptionalText, secondOptionalText, thirdText, fourthText, flag, items, thirdOptionalText, modeSettings, tags, optionalFlag, fourthOptionalText, properties, fifthOptionalText, null)
    }

    private fun sameFailure(failure: UnknownFieldException): UnknownFieldException = failure

    // Unpacks the string table in two passes, each with its own key and first chunk length.
    private fun loadStrings(): Array<String?> {
        // Both passes together fill at most these 20 slots, which matches the size of cache. count
        // carries over between passes, so the second pass appends after the first.
        val loaded = arrayOfNulls<String>(20)
        var count = 0
        var blob = ""
        // length is read once per pass and must be refreshed whenever blob is replaced, as the
        // second-pass reset below does.
        var length = blob.length
        var chunkLength = 7
        var key = 91
        // Starting at -1 makes the increment at the top of the loop point to index 0 for the first
        // chunk.
        var position = -1
        var secondPass = false
        while (true) {
            // After the first chunk, this increment steps over the one-character length prefix
            // read below, so the next chunk starts just after it.
            position++
            loaded[count++] = decodeChunk(blob.substring(position, position + chunkLength), key)
            // position now points at the character after the chunk. If that is inside blob, its
            // character code gives the next chunk's length. For example, with a first chunk of 7,
            // the prefix sits at index 7 and the next chunk starts at 8.
            position += chunkLength
            if (position < length) {
                chunkLength = blob[position].code
                continue
            }
            // Reaching the end of blob in the first pass loads the second blob and parameters.
            // Reaching it in the second pass returns the filled array.
            if (secondPass) {
                return loaded
            }
            blob = ""
            length = blob.length
            chunkLength = 8
            position = -1
            key = 104
            secondPass = true
        }
    }

    /**
     * XORs every character with key xor a mask taken from a cycle of seven values by position
     * modulo 7. For example, position 8 uses the mask for position 1. The do-while touches index 0
     * before it checks the size, so a chunk must hold at least one character.
     */
    private fun decodeChunk(chunk: String, key: Int): String {
        val chars = chunk.toCharArray()
        var position = 0
        do {
            val mask = when (position % 7) {
                0 -> 59
                1 -> 109
                2 -> 96
                3 -> 101
                4 -> 106
                5 -> 109
                else -> 70
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
            position++
        } while (position < chars.size)
        // Interning makes equal decoded chunks share one String instance.
        return String(chars).intern()
    }

    /**
     * Maps id and salt to a slot, decodes strings at that slot once, and serves later calls from
     * cache. The key is mixed with salt to make two starting byte keys, one for even positions and
     * one for odd positions.
     */
    private fun decrypt(id: Int, key: Int, salt: Int): String {
        // Only the low 16 bits are kept, and the result must index strings and cache, so it has to
        // fall in 0 to 19.
        val slot = (id xor salt xor 0xffffba8e.toInt()) and 0xffff
        if (cache[slot] == null) {
            val chars = strings[slot]!!.toCharArray()
            // The first character's low byte selects a shift from table, which is subtracted from
            // both starting keys.
            val shift = table[chars[0].code and 0xff]
            val mixed = key xor salt
            // Subtracting the shift can go negative, so adding 256 wraps the key back into 0..255.
            // For example, 10 minus a shift of 20 gives -10, which becomes 246.
            var even = (mixed and 0xff) - shift
            if (even < 0) {
                even += 256
            }
            var odd = ((mixed and 0xffff) ushr 8) - shift
            if (odd < 0) {
                odd += 256
            }
            // Even and odd positions each keep their own running key. After each character is
            // XORed, its key is rotated right by 3 within 8 bits and then mixed with the decoded
            // character. For example, a key of 8 rotates to 1 before that mixing.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor even).toChar()
                    even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor odd).toChar()
                    odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Stored interned, so repeated calls for the same slot return the identical instance.
            cache[slot] = String(chars).intern()
        }
        return cache[slot]!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun flowFlags(seed: Long, salt: Long): Array<String>? {
        var linked = Linkage.cells.get(0)
        if (linked == null) {
            linked = try {
                Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flowFlagsType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(0, null, error)
            }
        }
        try {
            // Linkage.pass rethrows whatever the target throws, unchanged. Writing throw here only
            // satisfies the compiler.
            return (linked.get() as CallSite).target.invoke(seed, salt) as Array<String>?
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Cell 1 caches the static method named by an empty string on the class s, looked up with the
     * standard bootstrap signature from bootstrapType. Reflective lookup failures are turned into
     * LinkageErrors by Linkage.failure, so get rethrows them on every call.
     */
    private fun bootstrapHandle(): MethodHandle {
        var linked = Linkage.cells.get(1)
        if (linked == null) {
            linked = try {
                Linkage.keep(1, MethodHandles.lookup().findStatic(s::class.java, "", bootstrapType()), null)
            } catch (error: ReflectiveOperationException) {
                Linkage.keep(1, null, Linkage.failure(error))
            } catch (error: LinkageError) {
                Linkage.keep(1, null, error)
            }
        }
        return linked.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
        // Lookup, name and requested type are the three leading arguments the JVM passes to a
        // call-site bootstrap method, and Linkage.site passes the same three.
        val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun flowFlagsType(): MethodType {
        val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
        return MethodType.methodType(Array<String>::class.java, parameters)
    }

    /**
     * Same lazy linking as flowFlags, in cell 2, with the failure type (Object, long, long) to
     * UnknownFieldException. deserialize throws the returned exception instead of returning it.
     */
    private fun translateSequentialFailure(failure: Any?, seed: Long, salt: Long): UnknownFieldException {
        var linked = Linkage.cells.get(2)
        if (linked == null) {
            linked = try {
                Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(2, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invoke(failure, seed, salt) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    private fun failureType(): MethodType {
        val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
        return MethodType.methodType(UnknownFieldException::class.java, parameters)
    }

    /**
     * Same pattern in cell 3, and it shares bootstrapHandle. deserialize calls it only when
     * translateSequentialFailure itself fails with UnknownFieldException.
     */
    private fun translateDecodeFailure(failure: Any?, seed: Long, salt: Long): UnknownFieldException {
        var linked = Linkage.cells.get(3)
        if (linked == null) {
            linked = try {
                Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(3, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invoke(failure, seed, salt) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    private fun translateIndexFailure(failure: Any?, seed: Long, salt: Long): UnknownFieldException {
        var linked = Linkage.cells.get(4)
        if (linked == null) {
            linked = try {
                Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(4, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invoke(failure, seed, salt) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    private fun translateDispatchFailure(failure: Any?, seed: Long, salt: Long): UnknownFieldException {
        var linked = Linkage.cells.get(5)
        if (linked == null) {
            linked = try {
                Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(5, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invoke(failure, seed, salt) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    private fun translateLoopFailure(failure: Any?, seed: Long, salt: Long): UnknownFieldException {
        var linked = Linkage.cells.get(6)
        if (linked == null) {
            linked = try {
                Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(6, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invoke(failure, seed, salt) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    // Holds a linked call site or the error that linking it raised.
    private class Linkage(val value: Any?, val error: LinkageError?) {
        /**
         * A stored error is thrown on every call, so one failed link keeps failing for the life of
         * the process.
         */
        fun get(): Any? {
            if (error != null) {
                throw error
            }
            return value
        }

        companion object {
            /**
             * One cell per linked item. Indices 0 to 6 are used by the functions above, and 1
             * holds the bootstrap handle itself.
             */
            val cells = AtomicReferenceArray<Linkage>(7)

            fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
                // compareAndSet only stores into an empty cell. Threads racing to link the same
                // cell therefore all return whichever result landed first, even if their own
                // attempt differed.
                cells.compareAndSet(cell, null, Linkage(value, error))
                return cells.get(cell)
            }

            /**
             * The arguments are lookup, name and requested type, in that order. The result must be
             * a CallSite whose target type equals arguments[2]. Errors pass through unchanged,
             * while any other throwable is wrapped in BootstrapMethodError.
             */
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) {
                        throw ClassCastException()
                    }
                    if (made.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    return made
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }
                    return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * A LinkageError cause is returned as is. Otherwise the exception type picks the
             * error, falling back to IncompatibleClassChangeError, and the new error's cause is
             * the original cause or, if there is none, the exception itself.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                val cause = thrown.cause
                if (cause is LinkageError) {
                    return cause
                }
                var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                if (thrown is IllegalAccessException) {
                    error = IllegalAccessError(thrown.message)
                }
                if (thrown is NoSuchMethodException) {
                    error = NoSuchMethodError(thrown.message)
                }
                if (thrown is NoSuchFieldException) {
                    error = NoSuchFieldError(thrown.message)
                }
                error.initCause(thrown.cause ?: thrown)
                return error
            }

            /**
             * Never returns. Its RuntimeException return type lets callers write throw
             * Linkage.pass(x) while x, even a checked exception, propagates unwrapped.
             */
            fun pass(thrown: Throwable): RuntimeException = throw thrown
        }
    }
}
