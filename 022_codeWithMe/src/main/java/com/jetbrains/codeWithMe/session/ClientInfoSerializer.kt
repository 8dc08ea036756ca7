/*
 * Serializes and deserializes ClientInfo as a kotlinx.serialization structure of 15 elements. The
 * element names in the descriptor are built from two packed tables: encodedNames is unpacked once
 * when the object is created, and decodeString turns each entry into a name the first time it is
 * asked for. deserialize reads the elements in order or by index, sets one bit per element it
 * reads, and passes the values and that mask to the ClientInfo constructor. A flag and every
 * UnknownFieldException raised while decoding go through dynamically linked call sites, and
 * CallSiteLinkage links each of those sites once. Object properties start up in the order they are
 * declared, so DECODE_KEYS, table, encodedNames and cache must stay above descriptor, which calls
 * decodeString as it is built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.model.CallSiteBootstrap
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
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

/**
 * Singleton serializer. The descriptor names this object as its serializer, and the position of
 * each entry in childSerializers is the element index used in deserialize.
 */
@OptIn(InternalSerializationApi::class)
object ClientInfoSerializer : GeneratedSerializer<ClientInfo> {

    /**
     * Seven XOR values, picked by character position modulo 7 and combined with the key of the
     * table being unpacked.
     */
    private val DECODE_KEYS = intArrayOf(0xf, 0x16, 0x5d, 0x1e, 0x1d, 0x12, 8)
    /**
     * Lookup used by decodeString: the low byte of the first encoded character selects the entry,
     * and that entry is the offset subtracted from both seed bytes.
     */
    private val table = intArrayOf(
        100, 235, 183, 6, 79, 151, 103, 213, 117, 27, 92, 159, 23, 38, 26, 54,
        93, 64, 33, 178, 234, 122, 137, 39, 174, 40, 53, 253, 111, 59, 135, 89,
        106, 169, 88, 196, 216, 212, 0, 120, 102, 1, 5, 49, 199, 242, 184, 225,
        87, 50, 104, 56, 176, 222, 245, 12, 42, 43, 147, 209, 155, 126, 51, 230,
        247, 84, 57, 215, 99, 63, 240, 95, 116, 218, 138, 146, 129, 204, 114, 107,
        186, 65, 163, 179, 166, 31, 192, 188, 130, 221, 83, 231, 125, 198, 127, 25,
        165, 156, 182, 246, 244, 37, 94, 15, 197, 19, 108, 136, 97, 7, 8, 219,
        68, 249, 141, 21, 145, 233, 78, 134, 142, 77, 45, 22, 195, 148, 105, 202,
        226, 30, 101, 109, 124, 154, 52, 72, 91, 243, 10, 115, 217, 132, 152, 140,
        133, 210, 47, 82, 62, 232, 255, 207, 96, 11, 206, 112, 161, 36, 41, 237,
        175, 187, 60, 58, 123, 75, 214, 24, 203, 28, 181, 66, 194, 211, 185, 16,
        205, 98, 158, 238, 160, 4, 227, 69, 200, 208, 180, 44, 164, 173, 119, 70,
        34, 48, 61, 157, 74, 201, 224, 9, 168, 85, 153, 14, 32, 71, 131, 177,
        110, 254, 3, 223, 17, 149, 128, 193, 113, 228, 236, 150, 191, 250, 162, 251,
        55, 81, 190, 220, 46, 73, 13, 121, 29, 252, 80, 189, 20, 229, 143, 139,
        86, 171, 241, 76, 18, 239, 170, 144, 172, 35, 167, 118, 67, 2, 248
    )

    // Unpacks the length-prefixed chunks of the two packed name tables.
    private val encodedNames: Array<String?> = arrayOfNulls<String>(19).also { values ->
        var count = 0
        // Holds the table being unpacked. It is replaced by the second table once the first one
        // runs out.
        var packed = ""
        var packedLength = packed.length
        var chunkLength = 7
        // Starts at -1 because the loop steps past a length character before it reads each chunk.
        // The first chunk of a table has no length character and uses the starting chunkLength.
        var position = -1
        var key = 68
        var secondTable = false
        while (true) {
            position++
            val chars = packed.substring(position, position + chunkLength).toCharArray()
            var index = 0
            do {
                // XORs each character with the table key combined with the DECODE_KEYS entry for
                // its position, so the same character decodes differently at positions 0 and 7
                // only if those values differ.
                chars[index] = (chars[index].code xor (key xor DECODE_KEYS[index % 7])).toChar()
                index++
            } while (index < chars.size)
            // Each chunk fills the next slot in order. Both tables together must supply at most 19
            // chunks, the size of values.
            values[count++] = String(chars).intern()
            position += chunkLength
            // After a chunk, position points at the character holding the length of the next
            // chunk. Reaching the end of the table ends that table instead.
            if (position < packedLength) {
                chunkLength = packed[position].code
            } else if (!secondTable) {
                secondTable = true
                packed = ""
                packedLength = packed.length
                chunkLength = 12
                position = -1
                key = 35
            } else {
                break
            }
        }
    }

    /**
     * Memo of decoded names, indexed the same way as encodedNames. A null slot means the name has
     * not been decoded yet.
     */
    private val cache = arrayOfNulls<String>(19)

    /**
     * The Long is truncated to its low 32 bits. The same key goes into every decodeString call
     * here, and the order of addElement calls fixes the element indices 0 to 14.
     */
    override val descriptor: SerialDescriptor = 5012140668511L.toInt().let { key ->
        PluginGeneratedSerialDescriptor(
            decodeString(-86157360, 86175613, key),
            ClientInfoSerializer,
            15
        ).apply {
            // Elements marked optional are the nullable ones in childSerializers (indices 2, 3, 8,
            // 10, 11, 13 and 14). The rest must appear in the input.
            addElement(decodeString(-86157353, 86167789, key), isOptional = false)
            addElement(decodeString(-86157354, 86163756, key), isOptional = false)
            addElement(decodeString(-86157355, -86156930, key), isOptional = true)
            addElement(decodeString(-86157356, 86150160, key), isOptional = true)
            addElement(decodeString(-86157349, -86161745, key), isOptional = false)
            addElement(decodeString(-86157350, 86160555, key), isOptional = false)
            addElement(decodeString(-86157351, 86156163, key), isOptional = false)
            addElement(decodeString(-86157352, -86152190, key), isOptional = false)
            addElement(decodeString(-86157345, 86171552, key), isOptional = true)
            addElement(decodeString(-86157346, -86147543, key), isOptional = false)
            addElement(decodeString(-86157347, -86156500, key), isOptional = true)
            addElement(decodeString(-86157348, -86174024, key), isOptional = true)
            addElement(decodeString(-86157373, 86153172, key), isOptional = false)
            addElement(decodeString(-86157374, 86168312, key), isOptional = true)
            addElement(decodeString(-86157375, 86150473, key), isOptional = true)
        }
    }

    /**
     * The order here must match the element indices in descriptor and in deserialize. A list or
     * set element is not nullable even though its local starts as null.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(String.serializer(), String.serializer(), String.serializer().nullable, String.serializer().nullable, String.serializer(), String.serializer(), String.serializer(), String.serializer(), AddressSerializer.nullable, ListSerializer(String.serializer()), String.serializer().nullable, SettingsFlagSerializer.nullable, SetSerializer(Capability.serializer()), String.serializer().nullable, String.serializer().nullable)

    override fun deserialize(decoder: Decoder): ClientInfo {
        // Passed with a fixed token to every call site in this method.
        val key = 125048728168145L
        // Control flag supplied by the linked call site; zero selects the regular decoding path.
        val flag = callSite0(-6599894165209273190L, key)
        val descriptor = this.descriptor
        // Bit i is set when element i has been read. Example: reading only elements 0, 1 and 9
        // gives 1 or 2 or 512 = 515.
        var bitMask0 = 0
        // Each local stays null until its element is decoded. The nulls go to the constructor
        // unchanged along with the mask.
        var local0: String? = null
        var local1: String? = null
        var local2: String? = null
        var local3: String? = null
        var local4: String? = null
        var local5: String? = null
        var local6: String? = null
        var local7: String? = null
        var local8: Address? = null
        var local9: List<String>? = null
        var local10: String? = null
        var local11: SettingsFlag? = null
        var local12: Set<Capability>? = null
        var local13: String? = null
        var local14: String? = null
        decoder.beginStructure(descriptor).let { decomposition ->
            val sequential = try {
                // A non-zero flag short-circuits the check, so decodeSequentially is never called
                // and the in-order path is taken.
                flag != 0 || decomposition.decodeSequentially()
            } catch (exception: UnknownFieldException) {
                // The exception from decodeSequentially goes to callSite1. Its result is thrown,
                // caught again if it is an UnknownFieldException, then handed to callSite2, whose
                // result is what leaves this method.
                val translated = try {
                    throw callSite1(exception, -6623943374913436266L, key)
                } catch (rethrown: UnknownFieldException) {
                    rethrown
                }
                throw callSite2(translated, -6623943374913436266L, key)
            }
            if (sequential) {
                // The in-order path reads every index from 0 to 14 exactly once, with no index
                // lookups.
                local0 = decomposition.decodeStringElement(descriptor, 0)
                local1 = decomposition.decodeStringElement(descriptor, 1)
                local2 = decomposition.decodeNullableSerializableElement(descriptor, 2, String.serializer(), local2)
                local3 = decomposition.decodeNullableSerializableElement(descriptor, 3, String.serializer(), local3)
                local4 = decomposition.decodeStringElement(descriptor, 4)
                local5 = decomposition.decodeStringElement(descriptor, 5)
                local6 = decomposition.decodeStringElement(descriptor, 6)
                local7 = decomposition.decodeStringElement(descriptor, 7)
                local8 = decomposition.decodeNullableSerializableElement(descriptor, 8, AddressSerializer, local8)
                local9 = decomposition.decodeSerializableElement(descriptor, 9, ListSerializer(String.serializer()), local9)
                local10 = decomposition.decodeNullableSerializableElement(descriptor, 10, String.serializer(), local10)
                local11 = decomposition.decodeNullableSerializableElement(descriptor, 11, SettingsFlagSerializer, local11)
                local12 = decomposition.decodeSerializableElement(descriptor, 12, SetSerializer(Capability.serializer()), local12)
                local13 = decomposition.decodeNullableSerializableElement(descriptor, 13, String.serializer(), local13)
                local14 = decomposition.decodeNullableSerializableElement(descriptor, 14, String.serializer(), local14)
                // 32767 is 2^15 - 1, which marks all 15 elements as read.
                bitMask0 = 32767
            }
            val finished = try {
                // True only when the in-order path ran with a zero flag. In every other case the
                // index loop below runs, even after an in-order read.
                sequential && flag == 0
            } catch (exception: UnknownFieldException) {
                throw callSite5(exception, -6623943374913436266L, key)
            }
            if (!finished) {
                loop@ while (true) {
                    // Asks the decoder for the next element index. It returns DECODE_DONE when no
                    // elements remain.
                    val element = decomposition.decodeElementIndex(descriptor)
                    try {
                        // A non-zero flag leaves without ending the structure.
                        if (flag != 0) return@let
                    } catch (exception: UnknownFieldException) {
                        // Same two-step translation as above, through callSite3 and then
                        // callSite4.
                        val translated = try {
                            throw callSite3(exception, -6623943374913436266L, key)
                        } catch (rethrown: UnknownFieldException) {
                            rethrown
                        }
                        throw callSite4(translated, -6623943374913436266L, key)
                    }
                    when (element) {
                        // Leaves the loop and falls through to endStructure.
                        CompositeDecoder.DECODE_DONE -> break@loop
                                0 -> {
                                    local0 = decomposition.decodeStringElement(descriptor, 0)
                                    // Each branch ORs in 1 shl index. If an element appears twice,
                                    // the later value replaces the earlier one and its bit is
                                    // simply set again.
                                    bitMask0 = bitMask0 or 1
                                }
                                1 -> {
                                    local1 = decomposition.decodeStringElement(descriptor, 1)
                                    bitMask0 = bitMask0 or 2
                                }
                                2 -> {
                                    // The value already held is passed as the previous value, so
                                    // the element serializer gets it on a repeated element.
                                    local2 = decomposition.decodeNullableSerializableElement(descriptor, 2, String.serializer(), local2)
                                    bitMask0 = bitMask0 or 4
                                }
                                3 -> {
                                    local3 = decomposition.decodeNullableSerializableElement(descriptor, 3, String.serializer(), local3)
                                    bitMask0 = bitMask0 or 8
                                }
                                4 -> {
                                    local4 = decomposition.decodeStringElement(descriptor, 4)
                                    bitMask0 = bitMask0 or 16
                                }
                                5 -> {
                                    local5 = decomposition.decodeStringElement(descriptor, 5)
                                    bitMask0 = bitMask0 or 32
                                }
                                6 -> {
                                    local6 = decomposition.decodeStringElement(descriptor, 6)
                                    bitMask0 = bitMask0 or 64
                                }
                                7 -> {
                                    local7 = decomposition.decodeStringElement(descriptor, 7)
                                    bitMask0 = bitMask0 or 128
                                }
                                8 -> {
                                    local8 = decomposition.decodeNullableSerializableElement(descriptor, 8, AddressSerializer, local8)
                                    bitMask0 = bitMask0 or 256
                                }
                                9 -> {
                                    local9 = decomposition.decodeSerializableElement(descriptor, 9, ListSerializer(String.serializer()), local9)
                                    bitMask0 = bitMask0 or 512
                                }
                                10 -> {
                                    local10 = decomposition.decodeNullableSerializableElement(descriptor, 10, String.serializer(), local10)
                                    bitMask0 = bitMask0 or 1024
                                }
                                11 -> {
                                    local11 = decomposition.decodeNullableSerializableElement(descriptor, 11, SettingsFlagSerializer, local11)
                                    bitMask0 = bitMask0 or 2048
                                }
                                12 -> {
                                    local12 = decomposition.decodeSerializableElement(descriptor, 12, SetSerializer(Capability.serializer()), local12)
                                    bitMask0 = bitMask0 or 4096
                                }
                                13 -> {
                                    local13 = decomposition.decodeNullableSerializableElement(descriptor, 13, String.serializer(), local13)
                                    bitMask0 = bitMask0 or 8192
                                }
                                14 -> {
                                    local14 = decomposition.decodeNullableSerializableElement(descriptor, 14, String.serializer(), local14)
                                    bitMask0 = bitMask0 or 16384
                                }
                                        else -> throw UnknownFieldException(element)
                    }
                }
            }
            // Reached on the sequential path and after DECODE_DONE, but not on the early return
            // inside the loop.
            decomposition.endStructure(descriptor)
        }
        // seen0 carries the bit mask, and the locals follow in element-index order 0 to 14.
        return ClientInfo(seen0 = bitMask0, local0, local1, local2, local3, local4, local5, local6, local7, local8, local9, local10, local11, local12, local13, local14, serializationConstructorMarker = null)
    }

    /**
     * Opens the structure, lets ClientInfo.writeSelf write the fields through the composite
     * encoder, and then closes the structure. The name encoder inside the lambda refers to the
     * composite encoder, not the parameter.
     */
    override fun serialize(encoder: Encoder, value: ClientInfo) {
        val descriptor = this.descriptor
        (encoder.beginStructure(descriptor)).let { encoder ->
            ClientInfo.writeSelf(value, encoder, descriptor)
            encoder.endStructure(descriptor)
        }
    }

    private fun identity(exception: UnknownFieldException): UnknownFieldException = exception

    // Decodes one packed name on first use and caches it.
    private fun decodeString(index: Int, seed: Int, key: Int): String {
        // Keeps 16 bits of index xor key xor 0x618c. The result must fall in 0 to 18 to address
        // cache and encodedNames.
        val cacheIndex = (index xor key xor 0x618c) and 0xffff
        if (cache[cacheIndex] == null) {
            val encodedChars = encodedNames[cacheIndex]!!.toCharArray()
            // An index past the end of table falls back to 90.
            val offset = (encodedChars[0].code and 0xff).let { value ->
                if (value < table.size) table[value] else 90
            }
            val mixed = seed xor key
            // Subtracting the offset can go negative, and adding 256 wraps it back into a byte.
            // For example, a byte of 10 with an offset of 30 gives -20, then 236.
            var low = (mixed and 0xff) - offset
            if (low < 0) {
                low += 256
            }
            var high = ((mixed and 0xffff) ushr 8) - offset
            if (high < 0) {
                high += 256
            }
            for (position in encodedChars.indices) {
                // Characters at even positions use the low state and those at odd positions use
                // the high state, so the two states step forward independently.
                if (position % 2 == 0) {
                    encodedChars[position] = (encodedChars[position].code xor low).toChar()
                    // Rotates the 8-bit state right by 3 and XORs in the character just decoded,
                    // so each output character depends on every earlier one at the same parity.
                    // Example: state 1 rotates to 32 before the XOR.
                    low = (((low ushr 3) or (low shl 5)) xor encodedChars[position].code) and 0xff
                } else {
                    encodedChars[position] = (encodedChars[position].code xor high).toChar()
                    high = (((high ushr 3) or (high shl 5)) xor encodedChars[position].code) and 0xff
                }
            }
            // Stored interned, so later calls return the same instance.
            cache[cacheIndex] = String(encodedChars).intern()
        }
        return cache[cacheIndex]!!
    }

    // The callSite functions below link and invoke dynamic call sites through the bootstrap method.
    private fun callSite0(token: Long, key: Long): Int {
        // Links cell INT_CALL_SITE on first use with a (long, long) int call site. A LinkageError
        // is stored in the cell, and every later call rethrows it through get.
        val linkage = CallSiteLinkage.cells[INT_CALL_SITE] ?: try {
            CallSiteLinkage.keep(INT_CALL_SITE, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(INT_CALL_SITE, null, error)
        }
        try {
            // invokeExact needs the target type to match (long, long) int exactly. site has
            // already checked the type when linking.
            return (linkage.get() as CallSite).target.invokeExact(token, key) as Int
        } catch (thrown: Throwable) {
            // pass rethrows any failure unchanged, checked exceptions included. Its return type
            // only lets this line be written as a throw.
            throw CallSiteLinkage.pass(thrown)
        }
    }

    /**
     * Looks up the static bootstrap method on CallSiteBootstrap once and caches it in cell
     * BOOTSTRAP_CALL_SITE. Reflection failures are turned into a LinkageError by failure so that
     * they can be stored.
     */
    private fun bootstrapHandle(): MethodHandle {
        val linkage = CallSiteLinkage.cells[BOOTSTRAP_CALL_SITE] ?: try {
            CallSiteLinkage.keep(BOOTSTRAP_CALL_SITE, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "", bootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
            CallSiteLinkage.keep(BOOTSTRAP_CALL_SITE, null, CallSiteLinkage.failure(error))
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(BOOTSTRAP_CALL_SITE, null, error)
        }
        return linkage.get() as MethodHandle
    }

    /**
     * The standard invokedynamic bootstrap shape: lookup, name and requested type in, CallSite
     * out.
     */
    private fun bootstrapType(): MethodType =
        MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)

    private fun flagType(): MethodType =
        MethodType.methodType(Int::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)

    /**
     * Target type shared by all five exception call sites: any object and two longs in, an
     * UnknownFieldException out.
     */
    private fun exceptionType(): MethodType =
        MethodType.methodType(
            UnknownFieldException::class.java,
            Any::class.java,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType
        )

    /**
     * Uses cell 2. Each exception call site has its own cell, so each one is linked separately
     * even though they share a type.
     */
    private fun callSite1(thrown: Any, token: Long, key: Long): UnknownFieldException {
        val linkage = CallSiteLinkage.cells[THROWABLE_CALL_SITE] ?: try {
            CallSiteLinkage.keep(THROWABLE_CALL_SITE, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(THROWABLE_CALL_SITE, null, error)
        }
        try {
            return (linkage.get() as CallSite).target.invokeExact(thrown, token, key) as UnknownFieldException
        } catch (failure: Throwable) {
            throw CallSiteLinkage.pass(failure)
        }
    }

    private fun callSite2(thrown: Any, token: Long, key: Long): UnknownFieldException {
        // Cells 3 to 6 serve callSite2 to callSite5 and are written as literals instead of named
        // constants.
        val linkage = CallSiteLinkage.cells[3] ?: try {
            CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(3, null, error)
        }
        try {
            return (linkage.get() as CallSite).target.invokeExact(thrown, token, key) as UnknownFieldException
        } catch (failure: Throwable) {
            throw CallSiteLinkage.pass(failure)
        }
    }

    private fun callSite3(thrown: Any, token: Long, key: Long): UnknownFieldException {
        val linkage = CallSiteLinkage.cells[4] ?: try {
            CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(4, null, error)
        }
        try {
            return (linkage.get() as CallSite).target.invokeExact(thrown, token, key) as UnknownFieldException
        } catch (failure: Throwable) {
            throw CallSiteLinkage.pass(failure)
        }
    }

    private fun callSite4(thrown: Any, token: Long, key: Long): UnknownFieldException {
        val linkage = CallSiteLinkage.cells[5] ?: try {
            CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(5, null, error)
        }
        try {
            return (linkage.get() as CallSite).target.invokeExact(thrown, token, key) as UnknownFieldException
        } catch (failure: Throwable) {
            throw CallSiteLinkage.pass(failure)
        }
    }

    private fun callSite5(thrown: Any, token: Long, key: Long): UnknownFieldException {
        val linkage = CallSiteLinkage.cells[6] ?: try {
            CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(6, null, error)
        }
        try {
            return (linkage.get() as CallSite).target.invokeExact(thrown, token, key) as UnknownFieldException
        } catch (failure: Throwable) {
            throw CallSiteLinkage.pass(failure)
        }
    }

    /**
     * One linking outcome per cell: either the linked value or the LinkageError that stopped it,
     * never both in practice.
     */
    private class CallSiteLinkage private constructor(
        private val value: Any?,
        private val error: LinkageError?
    ) {
        fun get(): Any? {
            // A failed link stays failed: every call rethrows the same stored error instead of
            // trying again.
            error?.let { throw it }
            return value
        }

        companion object {
            /**
             * Seven cells: 0 for the flag site, 1 for the bootstrap handle, and 2 to 6 for the
             * exception sites.
             */
            val cells = AtomicReferenceArray<CallSiteLinkage>(7)

            fun keep(
                cell: Int,
                value: Any?,
                error: LinkageError?
            ): CallSiteLinkage {
                // Stores the new outcome only if the cell is still empty. Under a race the first
                // stored result wins, and every caller gets that one back while its own result is
                // dropped.
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells[cell]!!
            }

            fun site(
                bootstrap: MethodHandle,
                vararg arguments: Any?
            ): Any {
                return try {
                    // Calls the bootstrap method with the lookup, name and requested type, in that
                    // order, as passed by the callSite functions.
                    val callSite = bootstrap.invokeWithArguments(*arguments)
                    if (callSite !is CallSite) {
                        throw ClassCastException()
                    }
                    // arguments[2] is the requested MethodType. A site whose target has a
                    // different type is rejected here, before invokeExact could fail on it.
                    if (callSite.target.type() != arguments[2]) {
                         throw WrongMethodTypeException()
                    }
                    callSite
                } catch (error: Error) {
                    throw error
                } catch (throwable: Throwable) {
                    throw BootstrapMethodError(throwable)
                }
            }

            fun constant(
                bootstrap: MethodHandle,
                vararg arguments: Any?
            ): Any? {
                return try {
                    // Rejects a bootstrap handle with fewer than two parameters or whose first
                    // parameter is not Lookup. The result is then passed through an identity
                    // handle for the class given in arguments[2].
                    if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }
                    MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (throwable: Throwable) {
                    throw BootstrapMethodError(throwable)
                }
            }

            /**
             * Reuses the cause if it is already a LinkageError. Otherwise it maps the reflective
             * exception to the matching error.
             */
            fun failure(error: ReflectiveOperationException): LinkageError {
                val existing = error.cause as? LinkageError
                if (existing != null) return existing
                val linkage = when (error) {
                    is IllegalAccessException -> IllegalAccessError(error.message)
                    is NoSuchMethodException -> NoSuchMethodError(error.message)
                    is NoSuchFieldException -> NoSuchFieldError(error.message)
                    else -> IncompatibleClassChangeError(error.message)
                }
                // The new error's cause is the original cause if there is one, otherwise the
                // exception itself. Example: a NoSuchMethodException with no cause becomes a
                // NoSuchMethodError caused by that exception.
                linkage.initCause(error.cause ?: error)
                return linkage
            }

            /**
             * Never returns. It throws its argument as is, and the declared type only lets callers
             * write throw pass(x).
             */
            fun pass(error: Throwable): RuntimeException {
                throw error
            }
        }
    }

    /**
     * Cell indices in CallSiteLinkage.cells for the flag site, the bootstrap handle and the first
     * exception site.
     */
    private const val INT_CALL_SITE = 0
    private const val BOOTSTRAP_CALL_SITE = 1
    private const val THROWABLE_CALL_SITE = 2
}
