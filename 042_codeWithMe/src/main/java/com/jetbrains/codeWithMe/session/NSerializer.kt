/*
 * Serializes and deserializes SessionInfo as a kotlinx.serialization structure of 15 elements,
 * whose descriptor names are decoded from a packed string table when the object is initialized.
 * Reading accepts both a sequential decoder and index-driven decoding, and records which elements
 * arrived in a bitmask passed to the SessionInfo constructor. Writing hands the element encoding
 * to SessionInfo.write. A guard array and the wrapping of UnknownFieldException come from call
 * sites made through a bootstrap method handle. These call sites are linked on first use and kept,
 * together with any linking error, in a shared atomic cell array.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.session

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import com.jetbrains.rd.ide.model.u
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * A generated serializer for [SessionInfo].
 */
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
/**
 * Singleton serializer; the init block must fill encodedStrings before the descriptor is built,
 * because the element names are read through decodeString.
 */
@OptIn(InternalSerializationApi::class)
object NSerializer: GeneratedSerializer<SessionInfo> {
    // Start keys of the string cipher, chosen by the first char of an encoded string.
    private val firstCharKeys = intArrayOf(
            49, 220, 80, 254, 141, 129, 219, 157, 27, 47,
            15, 64, 96, 144, 135, 147, 44, 236, 123, 52,
            173, 174, 72, 176, 6, 34, 4, 48, 33, 244,
            159, 252, 35, 175, 119, 45, 2, 43, 53, 138,
            179, 231, 180, 90, 199, 197, 54, 71, 242, 163,
            0, 154, 187, 203, 181, 246, 84, 204, 143, 161,
            146, 232, 209, 137, 17, 151, 160, 39, 50, 57,
            107, 240, 162, 41, 101, 30, 211, 121, 185, 172,
            86, 213, 74, 9, 243, 225, 10, 29, 156, 136,
            120, 130, 196, 79, 8, 75, 65, 63, 116, 73,
            229, 91, 95, 110, 7, 189, 68, 18, 183, 112,
            28, 87, 215, 210, 230, 109, 5, 128, 250, 22,
            171, 208, 3, 166, 182, 241, 214, 124, 102, 134,
            59, 117, 60, 193, 113, 237, 177, 207, 103, 21,
            247, 32, 122, 14, 99, 227, 108, 148, 66, 239,
            217, 178, 188, 42, 88, 145, 104, 206, 93, 24,
            55, 1, 253, 62, 105, 198, 114, 23, 25, 153,
            190, 51, 205, 200, 149, 31, 118, 251, 20, 140,
            127, 125, 131, 83, 169, 212, 82, 235, 223, 76,
            233, 164, 133, 234, 111, 218, 38, 158, 97, 192,
            89, 222, 13, 150, 85, 78, 249, 70, 16, 26,
            228, 92, 170, 202, 216, 126, 224, 238, 201, 115,
            245, 81, 165, 36, 19, 61, 195, 168, 139, 46,
            37, 100, 191, 155, 167, 40, 226, 152, 56, 94,
            67, 184, 11, 255, 132, 106, 221, 194, 12, 77,
            186, 98, 69, 58, 142, 248
    )

    // Per-position masks used when splitting the packed string table.
    private val chunkMasks = intArrayOf(93, 46, 120, 20, 53, 76, 59)

    /** Serial descriptor for [SessionInfo]. */
    override val descriptor: SerialDescriptor

    /**
     * Encoded string table with 19 slots, filled once in init and read by decodeString at the
     * index it derives.
     */
    private val encodedStrings: Array<String?>

    /**
     * Cache of decoded strings, parallel to encodedStrings; a slot stays null until its entry is
     * first decoded.
     */
    private val decodedStrings = arrayOfNulls<String>(19)

    // Decrypts an entry of the string table and caches it interned.
    private fun decodeString(indexKey: Int, cipherKey: Int, seed: Int): String {
        // The slot index is indexKey xor seed xor 0x3079, cut to 16 bits; for example, if indexKey
        // xor seed equals 0x3079, the index is 0. The result must lie in 0..18, or the array
        // access throws.
        val index = (indexKey xor seed xor 0x3079) and 0xFFFF
        // A repeated request for the same slot returns the cached interned instance without
        // decoding again.
        decodedStrings[index]?.let { return it }

        // The !! throws NullPointerException if init left this slot unfilled.
        val chars = encodedStrings[index]!!.toCharArray()

        // The low byte of the first, still-encoded char picks one of the 256 start values; an
        // empty entry would fail here on chars[0].
        val c = firstCharKeys[chars[0].code and 0xFF]
        // r1 is the low byte of cipherKey xor seed minus c, wrapped into 0..255; for example, a
        // low byte of 10 with c = 49 gives -39 + 256 = 217.
        var r1 = ((cipherKey xor seed) and 0xFF) - c
        if (r1 < 0) r1 += 256
        // r2 is built the same way from the second byte of cipherKey xor seed.
        var r2 = (((cipherKey xor seed) and 0xFFFF) ushr 8) - c
        if (r2 < 0) r2 += 256

        for ((i, char) in chars.withIndex()) {
            // Even positions use r1 and odd positions use r2, so the two lanes evolve on their
            // own.
            if ((i and 1) == 0) {
                chars[i] = (char.code xor r1).toChar()
                // Rotates the byte left by 5 bits within 8 bits; for example, r1 = 1 becomes 32
                // and r1 = 8 becomes 1.
                r1 = ((r1 shl 5) or (r1 ushr 3)) and 0xFF
                // The key then absorbs the decoded char, so each char depends on all earlier chars
                // in its lane, and decoding must run left to right.
                r1 = (r1 xor chars[i].code) and 0xFF
            } else {
                chars[i] = (char.code xor r2).toChar()
                r2 = ((r2 shl 5) or (r2 ushr 3)) and 0xFF
                r2 = (r2 xor chars[i].code) and 0xFF
            }
        }

        // The interned result is stored before it is returned, so later calls for this slot return
        // the same instance.
        return chars.concatToString().intern().also { decodedStrings[index] = it }
    }

    /**
     * Order must match the element indices 0..14 used in the descriptor and in deserialize; the
     * nullable serializers sit exactly at the elements the descriptor marks optional: 2, 3, 8, 10,
     * 11, 13 and 14.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
                StringSerializer,
                StringSerializer,
                StringSerializer.nullable,
                StringSerializer.nullable,
                StringSerializer,
                StringSerializer,
                StringSerializer,
                StringSerializer,
                ClientRoleSerializer.nullable,
                ArrayListSerializer(StringSerializer),
                StringSerializer.nullable,
                CapabilitySerializer.nullable,
                LinkedHashSetSerializer(Permission.serializer()),
                StringSerializer.nullable,
                StringSerializer.nullable
        )
    }

    /**
     * Reads every element into local slots, then builds SessionInfo from them and from the bitmask
     * of elements seen.
     */
    override fun deserialize(decoder: Decoder): SessionInfo {
        // Seed shared by the guard lookup and both error-wrapping calls below.
        val seed = 47243098741557L
        val descriptor = this.descriptor
        // Bit i is set once element i has been read, so the constructor can tell elements that
        // were absent from ones that were present.
        var bitmask = 0
        var value0: String? = null
        var value1: String? = null
        var value2: String? = null
        var value3: String? = null
        var value4: String? = null
        var value5: String? = null
        var value6: String? = null
        var value7: String? = null
        // The generic elements are held as Any? and cast to their real types only when the
        // constructor is called.
        var value8: Any? = null
        var value9: Any? = null
        var value10: String? = null
        var value11: Any? = null
        var value12: Any? = null
        var value13: String? = null
        var value14: String? = null
        // The guard call site is linked or reused before the structure is opened; a linking
        // failure propagates from here.
        val guards = loadGuards(6367561269969227285L, seed)
        val compositeDecoder: CompositeDecoder = decoder.beginStructure(descriptor)
        // Cleared only on the guard path, which leaves the structure without calling endStructure.
        var endStructure = true
        // A non-null guard array forces the sequential path.
        val sequential = guards != null || try {
            // decodeSequentially reports that the decoder delivers all elements in declaration
            // order, so no element indices need to be read.
            compositeDecoder.decodeSequentially()
        } catch (e: UnknownFieldException) {
            // An UnknownFieldException is passed to the wrap call site; the exception it throws is
            // caught and given to the rewrap call site, whose result is thrown. Any other
            // exception from the wrap step propagates unchanged.
            val wrapped = try {
                throw wrapSequentialError(e, 6360440618568045712L, seed)
            } catch (inner: UnknownFieldException) {
                inner
            }
            throw rewrapSequentialError(wrapped, 6360440618568045712L, seed)
        }
        // The sequential path reads all 15 elements in order, and 0x7FFF sets all 15 bits at once.
        if (sequential) {
            value0 = compositeDecoder.decodeStringElement(descriptor, 0)
            value1 = compositeDecoder.decodeStringElement(descriptor, 1)
            value2 = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, StringSerializer, value2)
            value3 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, StringSerializer, value3)
            value4 = compositeDecoder.decodeStringElement(descriptor, 4)
            value5 = compositeDecoder.decodeStringElement(descriptor, 5)
            value6 = compositeDecoder.decodeStringElement(descriptor, 6)
            value7 = compositeDecoder.decodeStringElement(descriptor, 7)
            value8 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, ClientRoleSerializer, value8)
            value9 = compositeDecoder.decodeSerializableElement(descriptor, 9, ArrayListSerializer(StringSerializer), value9)
            value10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, StringSerializer, value10)
            value11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, CapabilitySerializer, value11)
            value12 = compositeDecoder.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer(Permission.serializer()), value12)
            value13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, value13)
            value14 = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, StringSerializer, value14)
            bitmask = 0x7FFF
        }
        // The indexed loop also runs when guards is non-null, even after a sequential read.
        if (!sequential || guards != null) {
            loop@ while (true) {
                // Returns the next element index, or DECODE_DONE when the structure has no more
                // elements.
                val elementIndex = compositeDecoder.decodeElementIndex(descriptor)
                // With a guard array the structure is left without being ended.
                if (guards != null) {
                    // On the guard path one index is consumed and the loop stops at once.
                    endStructure = false
                    break@loop
                }
                // Each branch decodes one element and sets bit (1 shl index); for example, index 9
                // sets 512. A repeated index overwrites the slot, and the previous value is passed
                // to the decoder as the old value.
                when (elementIndex) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        value0 = compositeDecoder.decodeStringElement(descriptor, 0)
                        bitmask = bitmask or 1
                    }
                    1 -> {
                        value1 = compositeDecoder.decodeStringElement(descriptor, 1)
                        bitmask = bitmask or 2
                    }
                    2 -> {
                        value2 = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, StringSerializer, value2)
                        bitmask = bitmask or 4
                    }
                    3 -> {
                        value3 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, StringSerializer, value3)
                        bitmask = bitmask or 8
                    }
                    4 -> {
                        value4 = compositeDecoder.decodeStringElement(descriptor, 4)
                        bitmask = bitmask or 16
                    }
                    5 -> {
                        value5 = compositeDecoder.decodeStringElement(descriptor, 5)
                        bitmask = bitmask or 32
                    }
                    6 -> {
                        value6 = compositeDecoder.decodeStringElement(descriptor, 6)
                        bitmask = bitmask or 64
                    }
                    7 -> {
                        value7 = compositeDecoder.decodeStringElement(descriptor, 7)
                        bitmask = bitmask or 128
                    }
                    8 -> {
                        value8 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, ClientRoleSerializer, value8)
                        bitmask = bitmask or 256
                    }
                    9 -> {
                        value9 = compositeDecoder.decodeSerializableElement(descriptor, 9, ArrayListSerializer(StringSerializer), value9)
                        bitmask = bitmask or 512
                    }
                    10 -> {
                        value10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, StringSerializer, value10)
                        bitmask = bitmask or 1024
                    }
                    11 -> {
                        value11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, CapabilitySerializer, value11)
                        bitmask = bitmask or 2048
                    }
                    12 -> {
                        value12 = compositeDecoder.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer(Permission.serializer()), value12)
                        bitmask = bitmask or 4096
                    }
                    13 -> {
                        value13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, value13)
                        bitmask = bitmask or 8192
                    }
                    14 -> {
                        value14 = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, StringSerializer, value14)
                        bitmask = bitmask or 16384
                    }
                    else -> throw UnknownFieldException(elementIndex)
                }
            }
        }
        // Skipped only when the guard path cleared endStructure.
        if (endStructure) {
            compositeDecoder.endStructure(descriptor)
        }
        // The constructor receives the bitmask, the 15 values in index order and a trailing null.
        @Suppress("UNCHECKED_CAST")
        return SessionInfo(bitmask, value0, value1, value2, value3, value4, value5, value6, value7, value8 as ClientRole?, value9 as List<String>?, value10, value11 as Capability?, value12 as Set<Permission>?, value13, value14, null)
    }

    /**
     * Opens the structure, lets SessionInfo.write emit the elements and closes it, in that order.
     */
    override fun serialize(encoder: Encoder, value: SessionInfo) {
        val descriptor = this.descriptor
        val compositeEncoder = encoder.beginStructure(descriptor)
        SessionInfo.write(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    /**
     * No type parameters are declared here, so the default result of the superclass is returned.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    /**
     * Builds the string table first and only then the descriptor, whose element names depend on
     * it.
     */
    init {
        // Only the low 32 bits of the literal are kept as the seed.
        val seed = 22354561449846L.toInt()
        // Holds 19 entries; more chunks than that would overflow the array through count.
        val encoded = arrayOfNulls<String>(19)
        var count = 0

        // The table is packed in two parts; each chunk is preceded by its length.
        var source = ""
        // The first chunk is 7 chars long; every later length is read from the char just before
        // its chunk.
        var chunkLength = 7
        // Starts at -1 because offset is incremented before each read; the same increment later
        // skips over each length char.
        var offset = -1
        var key = 9
        var lastPart = false
        while (true) {
            offset++
            val encodedChars = source.substring(offset, offset + chunkLength).toCharArray()

            var position = 0
            do {
                // Each char is xored with key xor chunkMasks[position % 7]; for example, with key
                // 9 at position 0 the mask is 9 xor 93 = 84.
                encodedChars[position] = (encodedChars[position].code xor (key xor chunkMasks[position % 7])).toChar()
                position++
            } while (position < encodedChars.size)

            encoded[count++] = String(encodedChars).intern()

            // Moves offset onto the length char of the next chunk, if there is one.
            offset += chunkLength
            if (offset < source.length) {
                chunkLength = source[offset].code
                continue
            }
            // The loop ends only after the second part is used up.
            if (lastPart) {
                break
            }
            // Resets for the second part, with a first chunk length of 12 and key 19.
            source = ""
            chunkLength = 12
            offset = -1
            key = 19
            lastPart = true
        }
        encodedStrings = encoded

        // Descriptor of 15 elements, with names taken from the decoded table. The second argument
        // of addElement marks an element optional, and it is true for the seven elements that are
        // nullable in childSerializers. The index keys differ per element, so each name comes from
        // its own slot.
        descriptor = PluginGeneratedSerialDescriptor(decodeString(-743338228, 743325755, seed), this, 15).apply {
            addElement(decodeString(-743338229, -743311028, seed), false)
            addElement(decodeString(-743338230, 743309810, seed), false)
            addElement(decodeString(-743338231, 743338883, seed), true)
            addElement(decodeString(-743338232, 743331452, seed), true)
            addElement(decodeString(-743338233, 743319254, seed), false)
            addElement(decodeString(-743338234, 743329517, seed), false)
            addElement(decodeString(-743338235, 743339847, seed), false)
            addElement(decodeString(-743338236, 743325137, seed), false)
            addElement(decodeString(-743338237, 743333668, seed), true)
            addElement(decodeString(-743338238, -743329581, seed), false)
            addElement(decodeString(-743338239, -743338744, seed), true)
            addElement(decodeString(-743338240, 743341923, seed), true)
            addElement(decodeString(-743338209, -743326589, seed), false)
            addElement(decodeString(-743338210, 743319968, seed), true)
            addElement(decodeString(-743338211, -743312461, seed), true)
        }
    }

    // Resolves the guard array through a call site created by the bootstrap method.
    @Suppress("UNCHECKED_CAST")
    private fun loadGuards(first: Long, second: Long): Array<Guard>? {
        // Cell 0 holds the guard call site, or the error met while linking it.
        var linked = Linkage.cells.get(0)
        if (linked == null) {
            linked = try {
                // Only a LinkageError is cached; get then rethrows that same error on every later
                // call.
                Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", guardsType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(0, null, error)
            }
        }
        try {
            // invokeExact needs the (long, long) to Guard[] type exactly; site has already checked
            // that the target type matches guardsType.
            return (linked.get() as CallSite).target.invokeExact(first, second) as Array<Guard>?
        } catch (thrown: Throwable) {
            // pass rethrows the throwable as it is; its RuntimeException return type only lets
            // this line be written as a throw.
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Finds the static bootstrap method on u once and keeps it in cell 1; every call site in this
     * object is created through it.
     */
    private fun bootstrapHandle(): MethodHandle {
        var linked = Linkage.cells.get(1)
        if (linked == null) {
            linked = try {
                Linkage.keep(1, MethodHandles.lookup().findStatic(u::class.java, "", bootstrapType()), null)
            } catch (error: ReflectiveOperationException) {
                // Reflection failures are turned into the matching LinkageError before they are
                // cached.
                Linkage.keep(1, null, Linkage.failure(error))
            } catch (error: LinkageError) {
                Linkage.keep(1, null, error)
            }
        }
        return linked.get() as MethodHandle
    }

    /**
     * The standard bootstrap signature of (Lookup, String, MethodType) returning CallSite.
     */
    private fun bootstrapType(): MethodType {
        val parameters: Array<Class<*>> = arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        return MethodType.methodType(CallSite::class.java, parameters)
    }

    /**
     * Call site type for loadGuards: two longs in, a nullable Guard array out.
     */
    private fun guardsType(): MethodType {
        val parameters: Array<Class<*>> = arrayOf(Long::class.java, Long::class.java)
        return MethodType.methodType(Array<Guard>::class.java, parameters)
    }

    /**
     * Call site type shared by the wrap and rewrap steps: an error object and two longs in, an
     * UnknownFieldException out.
     */
    private fun wrapType(): MethodType {
        val parameters: Array<Class<*>> = arrayOf(Any::class.java, Long::class.java, Long::class.java)
        return MethodType.methodType(UnknownFieldException::class.java, parameters)
    }

    /**
     * Links its call site into cell 2 on first use and returns the exception the target produces.
     */
    private fun wrapSequentialError(error: Any?, first: Long, second: Long): UnknownFieldException {
        var linked = Linkage.cells.get(2)
        if (linked == null) {
            linked = try {
                Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType()), null)
            } catch (linkageError: LinkageError) {
                Linkage.keep(2, null, linkageError)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(error, first, second) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Same type as the wrap step, but kept in its own cell 3, so it is linked as a separate call
     * site.
     */
    private fun rewrapSequentialError(error: Any?, first: Long, second: Long): UnknownFieldException {
        var linked = Linkage.cells.get(3)
        if (linked == null) {
            linked = try {
                Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", wrapType()), null)
            } catch (linkageError: LinkageError) {
                Linkage.keep(3, null, linkageError)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(error, first, second) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    // Caches linked call sites and method handles, or the error met while linking them.
    private class Linkage(val value: Any?, val error: LinkageError?) {
        /**
         * A failed link is never retried; the stored error is thrown again on each access.
         */
        fun get(): Any? {
            if (error != null) {
                throw error
            }
            return value
        }

        companion object {
            /**
             * Slots shared by every lookup in this object, each filled at most once.
             */
            val cells: AtomicReferenceArray<Linkage?> = AtomicReferenceArray<Linkage?>(7)

            /**
             * compareAndSet keeps the first value stored, so concurrent linkers all get that one,
             * and the losing value is dropped.
             */
            fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
                cells.compareAndSet(cell, null, Linkage(value, error))
                return cells.get(cell)!!
            }

            /**
             * arguments[2] is the expected MethodType. The returned object must be a CallSite
             * whose target type equals it; Errors pass through and any other throwable is wrapped
             * in BootstrapMethodError.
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

            /**
             * A LinkageError cause is returned as it is. Otherwise the result defaults to
             * IncompatibleClassChangeError and is replaced by the error that matches the
             * exception's type, with the original cause, or the exception itself, as the cause.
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
             * Throws the given throwable directly, so it never returns.
             */
            fun pass(thrown: Throwable): RuntimeException {
                throw thrown
            }
        }
    }
}
