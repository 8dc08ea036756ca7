/*
 * Serializes and deserializes SessionConfig as a kotlinx.serialization structure of sixteen
 * elements. The init block fills encodedNames before the descriptor is built, and decryptString
 * turns those entries into the serial name and element names, caching each result in decodedNames.
 * deserialize takes one of two paths: it reads all elements in order, or it reads them by index
 * and records each one in a bit mask that it passes to the SessionConfig constructor. serialize
 * hands the writing to SessionConfig.writeSelf. The linkString and linkFieldError helpers resolve
 * method-handle call sites lazily through CallSiteLinkage, which stores each outcome, a value or a
 * LinkageError, in a shared atomic array so that later calls reuse it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.linkage

import com.jetbrains.rd.ide.model.s
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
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
 * Singleton serializer; its descriptor, childSerializers and the index cases in deserialize all
 * use the same sixteen element positions and must stay in step.
 */
object ModelSerializer : GeneratedSerializer<SessionConfig> {
    /**
     * Used as the seed of every decryptString call in the descriptor; only its low 32 bits get
     * there, through toInt().
     */
    private const val NAME_KEY = 125021310107097L

    /**
     * Returns its argument unchanged, so `throw passThrough(x)` throws x itself.
     */
    @Suppress("NOTHING_TO_INLINE")
    private inline fun passThrough(e: UnknownFieldException): UnknownFieldException {
        return e
    }

    /**
     * Cycled by position modulo 7 in the init block, so position 7 reuses key 0.
     */
    private val XOR_KEYS = intArrayOf(26, 124, 104, 79, 106, 88, 31)

    /**
     * decryptString indexes this by the low byte of a string's first char, so the index always
     * lies in 0..255.
     */
    private val SWITCH_TABLE = intArrayOf(10, 18, 98, 144, 150, 140, 205, 176, 27, 64, 106, 5, 25, 153, 198, 146, 28, 185, 230, 82, 202, 52, 219, 188, 239, 56, 61, 134, 184, 2, 24, 83, 210, 122, 84, 204, 79, 132, 246, 77, 164, 207, 62, 156, 36, 113, 93, 209, 232, 173, 169, 92, 19, 218, 189, 0, 213, 255, 151, 138, 186, 178, 38, 72, 128, 245, 13, 211, 125, 127, 241, 220, 114, 145, 58, 222, 252, 87, 78, 191, 110, 22, 183, 35, 118, 167, 105, 193, 226, 243, 177, 120, 227, 149, 80, 20, 48, 94, 32, 23, 66, 17, 96, 57, 14, 44, 53, 234, 157, 86, 34, 236, 33, 154, 100, 174, 248, 240, 29, 42, 4, 85, 165, 235, 201, 91, 102, 187, 137, 51, 21, 223, 37, 135, 45, 12, 81, 54, 142, 217, 99, 30, 117, 254, 70, 160, 47, 16, 147, 180, 175, 203, 237, 111, 194, 67, 249, 15, 63, 212, 170, 228, 168, 123, 159, 59, 49, 197, 109, 88, 41, 233, 221, 65, 129, 130, 141, 171, 108, 215, 152, 148, 131, 107, 166, 90, 195, 9, 68, 200, 208, 224, 7, 196, 182, 116, 3, 133, 50, 253, 136, 89, 190, 73, 163, 199, 39, 238, 74, 244, 225, 121, 115, 31, 103, 60, 11, 43, 75, 158, 76, 46, 8, 242, 97, 172, 229, 231, 216, 6, 214, 119, 162, 181, 95, 40, 101, 251, 179, 112, 192, 71, 124, 69, 139, 155, 247, 161, 250, 104, 126, 26, 55, 143, 1, 206)

    /**
     * Lazily filled by decryptString at the slot it computes; a null slot means that name has not
     * been produced yet.
     */
    private val decodedNames = arrayOfNulls<String>(20)

    /**
     * Written once, at the end of init, and only read by decryptString afterwards.
     */
    private val encodedNames: Array<String?>
    /**
     * Must stay above the descriptor property: Kotlin runs initializers in textual order, and
     * descriptor calls decryptString, which reads encodedNames.
     */
    init {
        val arr = arrayOfNulls<String>(20)
        // Next free slot in arr; it advances once per finished segment.
        var idx = 0
        // Starts at -1 because each round increments i before taking the substring, so the first
        // segment starts at index 0.
        var i = -1
        var str = ""
        var maxLen = str.length
        // Length of the current segment; after the first segment it is read from the char that
        // follows the previous segment.
        var wnd = 7
        // Per-pass value XORed with XOR_KEYS[pos % 7]; for example, with 19 and key 26 the mask is
        // 19 xor 26 = 9.
        var char = 19
        // The loop runs two passes, each with its own window and char; it exits only after the
        // second pass runs out of data.
        var secondPart = false
        while (true) {
            // Moves past the length char (or from -1 to 0 on the first round), so that the
            // substring starts at the payload.
            i++
            val strBuf = str.substring(i, (i + wnd)).toCharArray()
            // the first character is always processed
            var pos = 0
            // Each char is XORed with char xor XOR_KEYS[pos % 7]; position 8, for instance, uses
            // XOR_KEYS[1].
            do {
                val keyChar = XOR_KEYS[pos % 7]
                strBuf[pos] = (strBuf[pos].code xor (char xor keyChar)).toChar()
                pos++
            } while (pos < strBuf.size)
            // Interning lets equal entries share one String instance.
            arr[(idx++)] = String(strBuf).intern() as String?
            i += wnd
            // While data remains, the char at i gives the length of the next segment, and the loop
            // continues in the same pass.
            if (i < maxLen) {
                wnd = str[i].code
                continue
            }
            // If the second pass is also used up, stop; otherwise reset the state below for the
            // second pass.
            if (secondPart) {
                break
            }
            // The second pass starts over, with its own data, window 8 and char value 4, while idx
            // keeps counting so its entries follow the first pass's.
            str = ""
            maxLen = str.length
            wnd = 8
            i = -1
            char = 4
            secondPart = true
        }
        // The property is assigned only after every segment is written.
        encodedNames = arr
    }

    /**
     * The name arguments are integer expressions: `(-11100).toChar().code` wraps -11100 to 16
     * bits, giving 54436. The element count 16 must match the addElement calls below.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        decryptString(-892848840 + -(-11100).toChar().code, 892848840 + (-14457).toChar().code, NAME_KEY.toInt()),
        this,
        16
    ).also {
        // The second argument of addElement marks the element optional: elements 0, 1, 2, 5 and 6
        // are required, and 3, 4 and 7 to 15 are optional. The call order fixes each element's
        // index.
        it.addElement(decryptString(-892848840 + -(-11099).toChar().code, 892848840 + (-3489).toChar().code, NAME_KEY.toInt()), false)
        it.addElement(decryptString(-892848840 + -(-11098).toChar().code, 892979910 - (-11033).toChar().code, NAME_KEY.toInt()), false)
        it.addElement(decryptString(-892848840 + -(-11097).toChar().code, 892979910 - (-1049).toChar().code, NAME_KEY.toInt()), false)
        it.addElement(decryptString(-892848840 + -(-11096).toChar().code, 892979910 - (-3024).toChar().code, NAME_KEY.toInt()), true)
        it.addElement(decryptString(-892848840 + -(-11111).toChar().code, -892848840 + -(-3351).toChar().code, NAME_KEY.toInt()), true)
        it.addElement(decryptString(-892848840 + -(-11110).toChar().code, 892848840 + (-18387).toChar().code, NAME_KEY.toInt()), false)
        it.addElement(decryptString(-892848840 + -(-11109).toChar().code, 892848840 + (-8682).toChar().code, NAME_KEY.toInt()), false)
        it.addElement(decryptString(-892848840 + -(-11108).toChar().code, -892848840 + -(-8990).toChar().code, NAME_KEY.toInt()), true)
        it.addElement(decryptString(-892848840 + -(-11107).toChar().code, 892979910 - (-12468).toChar().code, NAME_KEY.toInt()), true)
        it.addElement(decryptString(-892848840 + -(-11106).toChar().code, 892979910 - (-714).toChar().code, NAME_KEY.toInt()), true)
        it.addElement(decryptString(-892848840 + -(-11105).toChar().code, 892848840 + (-6861).toChar().code, NAME_KEY.toInt()), true)
        it.addElement(decryptString(-892848840 + -(-11104).toChar().code, 892848840 + (-15465).toChar().code, NAME_KEY.toInt()), true)
        it.addElement(decryptString(-892848840 + -(-11087).toChar().code, -892848840 + -(-5029).toChar().code, NAME_KEY.toInt()), true)
        it.addElement(decryptString(-892848840 + -(-11086).toChar().code, -892979910 - -(-1611).toChar().code, NAME_KEY.toInt()), true)
        it.addElement(decryptString(-892848840 + -(-11085).toChar().code, 892979910 - (-8887).toChar().code, NAME_KEY.toInt()), true)
        it.addElement(decryptString(-892848840 + -(-11084).toChar().code, 892848840 + (-8594).toChar().code, NAME_KEY.toInt()), true)
    }

    /**
     * Keeps the interface default for type parameter serializers.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /**
     * The array position equals the element index; the nullable wrappers match the nullable local
     * variables in deserialize. For example, element 7 is a plain Boolean and element 12 is
     * Boolean?.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer, StringSerializer, ClientIdentity.serializer(), StringSerializer.nullable,
        StringSerializer.nullable, EndpointSerializer, EndpointSerializer, BooleanSerializer,
        ArrayListSerializer(EndpointSerializer).nullable, EndpointSerializer.nullable,
        CapabilitiesSerializer.nullable, LinkedHashSetSerializer(Flag.serializer()).nullable,
        BooleanSerializer.nullable, StringSerializer.nullable, LinkedHashMapSerializer(StringSerializer, StringSerializer).nullable, StringSerializer.nullable
    )


    /**
     * Builds a SessionConfig from up to sixteen decoded elements; it follows the sequential
     * protocol when allowed, and otherwise reads elements by index until DECODE_DONE.
     */
    override fun deserialize(decoder: Decoder): SessionConfig {
        // Passed as the second long argument to every linked call in this method.
        val linkKey = 78429490625910L
        // value of the linked call site; when it is non-null, decoding takes the short path and the structure is left open
        val linkedMarker = linkString(-4750626226537314407L, linkKey)
        val descriptor = this.descriptor
        // Cleared when decodeElementIndex returns DECODE_DONE, which ends the index loop.
        var readMore = true
        // Bit n is set once element n has been decoded, for example bit 0x400 for index 10; the
        // mask is the first constructor argument.
        var seenMask = 0
        var field0: String? = null
        var field1: String? = null
        var field2: ClientIdentity? = null
        var field3: String? = null
        var field4: String? = null
        var field5: Endpoint? = null
        var field6: Endpoint? = null
        // The only element held in a non-null local, so it starts at false rather than null.
        var field7 = false
        var field8: List<Endpoint>? = null
        var field9: Endpoint? = null
        var field10: Capabilities? = null
        var field11: Set<Flag>? = null
        var field12: Boolean? = null
        var field13: String? = null
        var field14: Map<String, String>? = null
        var field15: String? = null
        // Paired with endStructure at the end, unless skipEnd is set.
        val compositeDecoder = decoder.beginStructure(descriptor)
        // Set only when the index loop leaves through the linkedMarker branch, which skips
        // endStructure.
        var skipEnd = false

        // When linkedMarker is non-null, `||` short-circuits and decodeSequentially is not called.
        // An UnknownFieldException raised here is passed through linkFieldError1 and then
        // linkFieldError2, and the result of the second call is thrown.
        val sequential = try {
            linkedMarker != null || compositeDecoder.decodeSequentially()
        } catch (e: UnknownFieldException) {
            // Whether linkFieldError1 returns the exception (which is then thrown) or throws one
            // itself, the UnknownFieldException ends up in rethrown; any other throwable
            // propagates.
            val rethrown = try {
                throw linkFieldError1(e, -4751113480449146560L, linkKey)
            } catch (inner: UnknownFieldException) {
                inner
            }
            throw linkFieldError2(rethrown, -4751113480449146560L, linkKey)
        }

        // Reads every element in index order without calling decodeElementIndex, as
        // CompositeDecoder permits once decodeSequentially returns true.
        if (sequential) { // sequential decoding protocol
            field0 = compositeDecoder.decodeStringElement(descriptor, 0)
            field1 = compositeDecoder.decodeStringElement(descriptor, 1)
            field2 = compositeDecoder.decodeSerializableElement(descriptor, 2, ClientIdentity.serializer(), field2)
            field3 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, StringSerializer, field3)
            field4 = compositeDecoder.decodeNullableSerializableElement(descriptor, 4, StringSerializer, field4)
            field5 = compositeDecoder.decodeSerializableElement(descriptor, 5, EndpointSerializer, field5)
            field6 = compositeDecoder.decodeSerializableElement(descriptor, 6, EndpointSerializer, field6)
            field7 = compositeDecoder.decodeBooleanElement(descriptor, 7)
            field8 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(EndpointSerializer), field8)
            field9 = compositeDecoder.decodeNullableSerializableElement(descriptor, 9, EndpointSerializer, field9)
            field10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, CapabilitiesSerializer, field10)
            field11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Flag.serializer()), field11)
            field12 = compositeDecoder.decodeNullableSerializableElement(descriptor, 12, BooleanSerializer, field12)
            field13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, field13)
            field14 = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(StringSerializer, StringSerializer), field14)
            field15 = compositeDecoder.decodeNullableSerializableElement(descriptor, 15, StringSerializer, field15)
            // all 16 elements are present
            seenMask = seenMask or 0xFFFF
        }
        // Runs when sequential decoding was refused, and also when linkedMarker is non-null; in
        // that case the sequential block above has already run.
        if (!sequential || linkedMarker != null) {
            loop@ while (true) {
                try {
                    if (!readMore) break@loop
                } catch (e: UnknownFieldException) {
                    throw linkFieldError5(e, -4751113480449146560L, linkKey)
                }
                // Called before the linkedMarker check, so on the short path one element index is
                // still consumed before the loop exits.
                val index = compositeDecoder.decodeElementIndex(descriptor)
                val fieldIndex = try {
                    if (linkedMarker != null) {
                        skipEnd = true
                        break@loop
                    }
                    index
                } catch (e: UnknownFieldException) {
                    // Same routing as in the sequential check: the exception passes through
                    // linkFieldError3 and then linkFieldError4.
                    val rethrown = try {
                        throw linkFieldError3(e, -4751113480449146560L, linkKey)
                    } catch (inner: UnknownFieldException) {
                        inner
                    }
                    throw linkFieldError4(rethrown, -4751113480449146560L, linkKey)
                }
                // Each index decodes one element and sets bit (1 shl index). A repeated index
                // overwrites the local, and for serializable elements the earlier value is passed
                // to the decoder as the previous value.
                when (fieldIndex) {
                    CompositeDecoder.DECODE_DONE -> readMore = false
                    0 -> {
                        field0 = compositeDecoder.decodeStringElement(descriptor, 0)
                        seenMask = seenMask or 0x1
                    }
                    1 -> {
                        field1 = compositeDecoder.decodeStringElement(descriptor, 1)
                        seenMask = seenMask or 0x2
                    }
                    2 -> {
                        field2 = compositeDecoder.decodeSerializableElement(descriptor, 2, ClientIdentity.serializer(), field2)
                        seenMask = seenMask or 0x4
                    }
                    3 -> {
                        field3 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, StringSerializer, field3)
                        seenMask = seenMask or 0x8
                    }
                    4 -> {
                        field4 = compositeDecoder.decodeNullableSerializableElement(descriptor, 4, StringSerializer, field4)
                        seenMask = seenMask or 0x10
                    }
                    5 -> {
                        field5 = compositeDecoder.decodeSerializableElement(descriptor, 5, EndpointSerializer, field5)
                        seenMask = seenMask or 0x20
                    }
                    6 -> {
                        field6 = compositeDecoder.decodeSerializableElement(descriptor, 6, EndpointSerializer, field6)
                        seenMask = seenMask or 0x40
                    }
                    7 -> {
                        field7 = compositeDecoder.decodeBooleanElement(descriptor, 7)
                        seenMask = seenMask or 0x80
                    }
                    8 -> {
                        field8 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(EndpointSerializer), field8)
                        seenMask = seenMask or 0x100
                    }
                    9 -> {
                        field9 = compositeDecoder.decodeNullableSerializableElement(descriptor, 9, EndpointSerializer, field9)
                        seenMask = seenMask or 0x200
                    }
                    10 -> {
                        field10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, CapabilitiesSerializer, field10)
                        seenMask = seenMask or 0x400
                    }
                    11 -> {
                        field11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Flag.serializer()), field11)
                        seenMask = seenMask or 0x800
                    }
                    12 -> {
                        field12 = compositeDecoder.decodeNullableSerializableElement(descriptor, 12, BooleanSerializer, field12)
                        seenMask = seenMask or 0x1000
                    }
                    13 -> {
                        field13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, field13)
                        seenMask = seenMask or 0x2000
                    }
                    14 -> {
                        field14 = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(StringSerializer, StringSerializer), field14)
                        seenMask = seenMask or 0x4000
                    }
                    15 -> {
                        field15 = compositeDecoder.decodeNullableSerializableElement(descriptor, 15, StringSerializer, field15)
                        seenMask = seenMask or 0x8000
                    }
                    else -> throw passThrough(UnknownFieldException(index))
                }
            }
        }

        // Skipped only on the linkedMarker path, which leaves the structure open.
        if (!skipEnd) {
            compositeDecoder.endStructure(descriptor)
        }
        // The arguments are the mask, the sixteen locals in element order, and null for the final
        // parameter.
        return SessionConfig(seenMask, field0, field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11, field12, field13, field14, field15, null)
    }

    /**
     * Brackets the writing with beginStructure and endStructure; SessionConfig.writeSelf writes
     * the elements between them.
     */
    override fun serialize(encoder: Encoder, value: SessionConfig) {
        val descriptor = this.descriptor
        val compositeEncoder = encoder.beginStructure(descriptor)
        SessionConfig.writeSelf(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    /**
     * Holds one linkage outcome: a value, or a LinkageError that get() rethrows on each call, so
     * that a failed link fails the same way every time.
     */
    private class CallSiteLinkage private constructor(private val value: Any?, private val error: LinkageError?) {
        fun get(): Any? {
            val error = error
            if (error != null) {
                throw error
            }
            return value
        }

        companion object {
            /**
             * Seven slots: 0 for linkString, 1 for bootstrapHandle, and 2 to 6 for linkFieldError1
             * to linkFieldError5.
             */
            val cells = AtomicReferenceArray<CallSiteLinkage>(7)

            @Suppress("NOTHING_TO_INLINE")
            inline fun pass(thrown: Throwable): RuntimeException {
                throw thrown
            }

            /**
             * compareAndSet installs the new outcome only if the slot is still null. When callers
             * race, the first stored outcome wins, and every caller gets the stored instance back.
             */
            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells.get(cell)
            }

            /**
             * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
             * parameters. The result is converted to the class in arguments[2] through an identity
             * handle; an Error passes through unchanged, and any other throwable becomes a
             * BootstrapMethodError.
             */
            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                return try {
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }
                    MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * Invokes the bootstrap with (lookup, name, type). It requires a CallSite whose target
             * type equals arguments[2]; a mismatch raises ClassCastException or
             * WrongMethodTypeException, which is then wrapped in BootstrapMethodError.
             */
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                return try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) {
                        throw ClassCastException()
                    }
                    if (made.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    made
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it
             * is; otherwise the default is IncompatibleClassChangeError, and one of the narrower
             * errors below replaces it when the exception type matches.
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
                // The new error's cause is the original cause when there is one, else the
                // reflective exception itself.
                error.initCause(cause ?: thrown)
                return error
            }
        }
    }

    /**
     * The id must fall in 0..19 to index the 20-slot arrays. The result is computed once per id
     * and then served from decodedNames.
     */
    private fun decryptString(hash: Int, key: Int, seed: Int): String {
        val id = (hash xor seed xor 0x5d4e) and 0xffff
        if (decodedNames[id] == null) {
            val strBuf = encodedNames[id]!!.toCharArray()
            val strLen = strBuf.size
            // The table value taken from the first char is subtracted from both per-parity keys
            // below.
            val v1 = SWITCH_TABLE[(strBuf[0]).code and 0xFF]
            // Two 8-bit keys come from key xor seed. For example, if v3 = 0x1234 and v1 = 0x20,
            // then c000 = 0x12 - 0x20 = -14, wrapped to 242, and c001 = 0x34 - 0x20 = 20.
            val v2 = key xor seed
            val v3 = v2 and 0xFFFF
            var c000 = ((v3 ushr 8) - v1)
            if (c000 < 0)
                c000 += 0x100
            var c001 = ((v2 and 0xFF) - v1)
            if (c001 < 0)
                c001 += 0x100
            // Even positions use c001 and odd positions c000. After each char its key is rotated
            // right by 3 within 8 bits and mixed with the char just produced; for example,
            // rotating 20 gives 130 before the XOR.
            for (i in 0 until strLen) {
                if (i % 2 == 0) {
                    strBuf[i] = (strBuf[i].code xor c001).toChar()
                    c001 = ((c001 ushr 3) or (c001 shl 5))
                    c001 = (c001 xor strBuf[i].code) and 0xFF
                } else {
                    strBuf[i] = (strBuf[i].code xor c000).toChar()
                    c000 = ((c000 ushr 3) or (c000 shl 5))
                    c000 = (c000 xor strBuf[i].code) and 0xFF
                }
            }
            // Interned and cached, so later calls with the same id return this instance without
            // decoding again.
            decodedNames[id] = String(strBuf).intern()
        }
        return decodedNames[id]!!
    }

    /**
     * Slot 1 holds the bootstrap handle found by findStatic with bootstrapType(). A reflective
     * failure is converted by failure() and stored, so every later call rethrows the same error.
     */
    private fun bootstrapHandle(): MethodHandle {
        val linked = CallSiteLinkage.cells.get(1) ?: try {
            CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(s::class.java, "", bootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
            CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(1, null, error)
        }
        return linked.get() as MethodHandle
    }

    /**
     * Has the (Lookup, String, MethodType) -> CallSite shape, the shape site() passes arguments
     * for.
     */
    private fun bootstrapType(): MethodType {
        return MethodType.methodType(
            CallSite::class.java,
            arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        )
    }

    /**
     * (long, long) -> String; linkString's invokeExact call must match this type exactly, or it
     * throws WrongMethodTypeException.
     */
    private fun stringSiteType(): MethodType {
        return MethodType.methodType(String::class.java, arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE))
    }

    /**
     * Links slot 0 on first use; site() checks that the target's type equals stringSiteType(). A
     * LinkageError is stored instead of the site.
     */
    private fun linkString(p0: Long, p1: Long): String? {
        val linked = CallSiteLinkage.cells.get(0) ?: try {
            CallSiteLinkage.keep(
                0,
                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                null
            )
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(0, null, error)
        }
        // Whatever the target throws propagates unchanged through pass.
        return try {
            (linked.get() as CallSite).target.invokeExact(p0, p1) as String?
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

    /**
     * (Object, long, long) -> UnknownFieldException, shared by the five linkFieldError helpers.
     */
    private fun fieldSiteType(): MethodType {
        return MethodType.methodType(
            UnknownFieldException::class.java,
            arrayOf(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
        )
    }

    /**
     * Slot 2; p0 receives the caught exception as Any?. The linking and invocation follow the same
     * pattern as linkString.
     */
    private fun linkFieldError1(p0: Any?, p1: Long, p2: Long): UnknownFieldException {
        val linked = CallSiteLinkage.cells.get(2) ?: try {
            CallSiteLinkage.keep(
                2,
                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fieldSiteType()),
                null
            )
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(2, null, error)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

    /**
     * Slot 3; it keeps its own call site, so it is linked independently of the other helpers even
     * though the type is the same.
     */
    private fun linkFieldError2(p0: Any?, p1: Long, p2: Long): UnknownFieldException {
        val linked = CallSiteLinkage.cells.get(3) ?: try {
            CallSiteLinkage.keep(
                3,
                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fieldSiteType()),
                null
            )
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(3, null, error)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

    /**
     * Slot 4; same pattern, with its own cached outcome.
     */
    private fun linkFieldError3(p0: Any?, p1: Long, p2: Long): UnknownFieldException {
        val linked = CallSiteLinkage.cells.get(4) ?: try {
            CallSiteLinkage.keep(
                4,
                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fieldSiteType()),
                null
            )
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(4, null, error)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

    /**
     * Slot 5; same pattern, with its own cached outcome.
     */
    private fun linkFieldError4(p0: Any?, p1: Long, p2: Long): UnknownFieldException {
        val linked = CallSiteLinkage.cells.get(5) ?: try {
            CallSiteLinkage.keep(
                5,
                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fieldSiteType()),
                null
            )
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(5, null, error)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

    /**
     * Slot 6; same pattern, with its own cached outcome.
     */
    private fun linkFieldError5(p0: Any?, p1: Long, p2: Long): UnknownFieldException {
        val linked = CallSiteLinkage.cells.get(6) ?: try {
            CallSiteLinkage.keep(
                6,
                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fieldSiteType()),
                null
            )
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(6, null, error)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }
}
