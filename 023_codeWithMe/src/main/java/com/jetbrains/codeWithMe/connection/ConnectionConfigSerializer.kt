/*
 * Serializes and deserializes ConnectionParams through kotlinx.serialization as a structure of ten
 * indexed elements. The init block first unpacks a table of masked strings, and decodeString turns
 * that table into the serial name and element names of the descriptor. deserialize asks linkedKey
 * for a value from a call site that is linked at runtime through Bootstrap, and that value decides
 * how the elements are read. Each element read sets one bit in a presence mask, and the mask goes
 * to the ConnectionParams constructor with the values. The linked call sites and handles live in
 * the shared Linkage cells, so each one is resolved once and every later call reuses it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import com.jetbrains.codeWithMe.model.Bootstrap
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.net.URI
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
 * Opting in is required because GeneratedSerializer and PluginGeneratedSerialDescriptor belong to
 * the internal serialization API.
 */
@OptIn(InternalSerializationApi::class)
object `ConnectionConfigSerializer` : GeneratedSerializer<ConnectionParams> {

    /**
     * Has no initializer; init assigns it, and only after the string table has been filled,
     * because decodeString reads from that table.
     */
    final override val descriptor: SerialDescriptor

    /**
     * Gives one serializer per element, in index order 0 to 9. The nullable wrappers at 1, 4, 6, 8
     * and 9 match the elements that init adds as optional, and deserialize must use the same
     * serializer for each index.
     */
    final override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(String.serializer(), String.serializer().nullable, UriSerializer, UriSerializer, HostSerializer.nullable, SetSerializer(ClientModule.serializer()), String.serializer().nullable, ListSerializer(ExtraFileSerializer), Int.serializer().nullable, EndpointSerializer.nullable)
    }

    /**
     * Reads the elements into local slots and records each one read in bitMask0. The slots start
     * as null and are passed back as the previous value to each decode call, so an element that
     * never appears stays null and its bit stays clear.
     */
    final override fun deserialize(decoder0: Decoder): ConnectionParams {
        // Passed as the seed to every linked call in this method.
        val siteSeed = 134884069412366L
        val `$desc` = descriptor
        // Bit n is set when element n has been decoded. When all ten are read the mask is 0x3FF,
        // which is 1023; when only elements 0, 2 and 3 arrive it is 0x1 or 0x4 or 0x8, which is
        // 13.
        var bitMask0 = 0
        var field0 = null as String?
        var field1 = null as String?
        var field2 = null as URI?
        var field3 = null as URI?
        var field4 = null as Transport?
        var field5 = null as Set<ClientModule>?
        var field6 = null as String?
        var field7 = null as List<ExtraFile>?
        var field8 = null as Int?
        var field9 = null as Endpoint?
        // Without a linked key the fields are read eagerly and the structure is left open
        val siteKey = linkedKey(919064895197594434L, siteSeed)
        // The structure is opened before the linked key is checked, so an UnknownFieldException
        // raised here is not routed through linkedFailure.
        val composite0 = decoder0.beginStructure(`$desc`)
        // Sequential mode is chosen either when there is no key or when the decoder reports that
        // its elements arrive in index order with no index prefix.
        val sequential = try {
            siteKey == null || composite0.decodeSequentially()
        } catch (e: UnknownFieldException) {
            // An UnknownFieldException from decodeSequentially is handed to the linked failure
            // site. Whatever that site returns is thrown and caught right away, then passed to the
            // rethrow site, whose result is what finally leaves this method.
            val mapped = try {
                throw linkedFailure(e, 926764183405543466L, siteSeed)
            } catch (e1: UnknownFieldException) {
                e1
            }
            throw linkedRethrow(mapped, 926764183405543466L, siteSeed)
        }
        // In this branch every element is read once, in descriptor order, with no index lookups.
        // This relies on the decoder giving back all ten elements in that order.
        if (sequential) {
            field0 = composite0.decodeStringElement(`$desc`, 0)
            bitMask0 = bitMask0 or 0x1
            field1 = composite0.decodeNullableSerializableElement(`$desc`, 1, String.serializer(), field1)
            bitMask0 = bitMask0 or 0x2
            // Elements 2, 3, 5 and 7 use the non-nullable decode calls, so a null in the input for
            // them is left to their serializers to reject.
            field2 = composite0.decodeSerializableElement(`$desc`, 2, UriSerializer, field2)
            bitMask0 = bitMask0 or 0x4
            field3 = composite0.decodeSerializableElement(`$desc`, 3, UriSerializer, field3)
            bitMask0 = bitMask0 or 0x8
            field4 = composite0.decodeNullableSerializableElement(`$desc`, 4, HostSerializer, field4)
            bitMask0 = bitMask0 or 0x10
            field5 = composite0.decodeSerializableElement(`$desc`, 5, SetSerializer(ClientModule.serializer()), field5)
            bitMask0 = bitMask0 or 0x20
            field6 = composite0.decodeNullableSerializableElement(`$desc`, 6, String.serializer(), field6)
            bitMask0 = bitMask0 or 0x40
            field7 = composite0.decodeSerializableElement(`$desc`, 7, ListSerializer(ExtraFileSerializer), field7)
            bitMask0 = bitMask0 or 0x80
            field8 = composite0.decodeNullableSerializableElement(`$desc`, 8, Int.serializer(), field8)
            bitMask0 = bitMask0 or 0x100
            field9 = composite0.decodeNullableSerializableElement(`$desc`, 9, EndpointSerializer, field9)
            bitMask0 = bitMask0 or 0x200
        }
        // This is the indexed path. The decoder names each next element, which may come in any
        // order or be left out, until it returns DECODE_DONE.
        if (!sequential || siteKey == null) {
            var index0 = 0
            loop@while (true) {
                index0 = composite0.decodeElementIndex(`$desc`)
                // With no key, one index is taken from the decoder and the loop ends at once, so
                // none of the cases below is reached.
                if (siteKey == null) break@loop
                when (index0) {
                    0 -> {
                        field0 = composite0.decodeStringElement(`$desc`, 0)
                        bitMask0 = bitMask0 or 0x1
                    }
                    1 -> {
                        field1 = composite0.decodeNullableSerializableElement(`$desc`, 1, String.serializer(), field1)
                        bitMask0 = bitMask0 or 0x2
                    }
                    2 -> {
                        field2 = composite0.decodeSerializableElement(`$desc`, 2, UriSerializer, field2)
                        bitMask0 = bitMask0 or 0x4
                    }
                    3 -> {
                        field3 = composite0.decodeSerializableElement(`$desc`, 3, UriSerializer, field3)
                        bitMask0 = bitMask0 or 0x8
                    }
                    4 -> {
                        field4 = composite0.decodeNullableSerializableElement(`$desc`, 4, HostSerializer, field4)
                        bitMask0 = bitMask0 or 0x10
                    }
                    5 -> {
                        field5 = composite0.decodeSerializableElement(`$desc`, 5, SetSerializer(ClientModule.serializer()), field5)
                        bitMask0 = bitMask0 or 0x20
                    }
                    6 -> {
                        field6 = composite0.decodeNullableSerializableElement(`$desc`, 6, String.serializer(), field6)
                        bitMask0 = bitMask0 or 0x40
                    }
                    7 -> {
                        field7 = composite0.decodeSerializableElement(`$desc`, 7, ListSerializer(ExtraFileSerializer), field7)
                        bitMask0 = bitMask0 or 0x80
                    }
                    8 -> {
                        field8 = composite0.decodeNullableSerializableElement(`$desc`, 8, Int.serializer(), field8)
                        bitMask0 = bitMask0 or 0x100
                    }
                    9 -> {
                        field9 = composite0.decodeNullableSerializableElement(`$desc`, 9, EndpointSerializer, field9)
                        bitMask0 = bitMask0 or 0x200
                    }
                    // This is the normal end of the indexed loop. Any index outside 0 to 9 throws
                    // UnknownFieldException with that index.
                    CompositeDecoder.DECODE_DONE -> break@loop
                    else -> throw UnknownFieldException(index0)
                }
            }
        }
        // endStructure is called only when a key was obtained, which matches the existing note
        // about the structure being left open.
        if (siteKey != null) composite0.endStructure(`$desc`)
        val field0Value = field0
        val field1Value = field1
        val field2Value = field2
        val field3Value = field3
        val field4Value = field4
        val field5Value = field5
        val field6Value = field6
        val field7Value = field7
        val field8Value = field8
        val field9Value = field9
        // The mask comes before the ten values so the receiving constructor can tell which
        // elements were read. The trailing null fills its last parameter.
        return ConnectionParams(bitMask0, field0Value, field1Value, field2Value, field3Value, field4Value, field5Value, field6Value, field7Value, field8Value, field9Value, null)
    }

    /**
     * Encoding needs no linked key. The element writes are done by ConnectionParams.write between
     * the begin and end of the structure.
     */
    final override fun serialize(encoder0: Encoder, obj: ConnectionParams) {
        val `$desc` = descriptor
        val composite0 = encoder0.beginStructure(`$desc`)
        ConnectionParams.write(obj, composite0, `$desc`)
        composite0.endStructure(`$desc`)
    }

    private fun passThrough(e: UnknownFieldException): UnknownFieldException {
        return e
    }

    /**
     * Holds the masked strings that init unpacks in order. There are 14 slots, so the packs
     * together can supply at most 14 segments.
     */
    private val strings = arrayOfNulls<String?>(14)
    /**
     * Caches decodeString results, using the same index as strings. A slot fills on first use and
     * is never cleared.
     */
    private val decodedStrings = arrayOfNulls<String?>(14)

    // Decrypts a string of the table once and caches it; the rolling keys come from salt and seed
    private fun decodeString(id: Int, salt: Int, seed: Int): String {
        // Only the low 16 bits are kept, so the result is a value from 0 to 65535. It must still
        // land in 0 to 13, or the array access throws.
        val index = ((id xor seed) xor 0xFFFFFA43.toInt()) and 0xFFFF
        // A string already decoded is returned at once, so the shift and key work runs at most
        // once per slot.
        decodedStrings[index]?.let { return it }
        // Throws NullPointerException if init left this slot empty.
        val charArray = strings[index]!!.toCharArray()
        // The low byte of the first masked character picks a shift from a fixed 256-entry table.
        // Any value that is not listed falls to the else branch.
        val shift = when(charArray[0].code and 0xFF) {
            0->183
            1->213
            2->118
            3->91
            4->59
            5->112
            6->158
            7->43
            8->141
            9->254
            10->122
            11->195
            12->224
            13->137
            14->95
            15->120
            16->156
            17->100
            18->42
            19->24
            20->20
            21->232
            22->133
            23->147
            24->187
            25->17
            26->5
            27->140
            28->47
            29->56
            30->244
            31->126
            32->78
            33->45
            34->94
            35->87
            36->130
            37->76
            38->247
            39->75
            40->79
            41->169
            42->162
            43->50
            44->65
            45->135
            46->84
            47->225
            48->136
            49->8
            50->13
            51->198
            52->194
            53->0
            54->96
            55->203
            56->77
            57->178
            58->173
            59->219
            60->18
            61->11
            62->103
            63->108
            64->181
            65->177
            66->253
            67->155
            68->48
            69->165
            70->142
            71->10
            72->23
            73->171
            74->144
            75->12
            76->89
            77->222
            78->113
            79->41
            80->186
            81->235
            82->201
            83->51
            84->180
            85->238
            86->123
            87->216
            88->117
            89->227
            90->63
            91->66
            92->44
            93->34
            94->39
            95->2
            96->246
            97->53
            98->143
            99->98
            100->37
            101->4
            102->236
            103->125
            104->119
            105->172
            106->145
            107->134
            108->175
            109->189
            110->93
            111->148
            112->104
            113->176
            114->16
            115->163
            116->193
            117->196
            118->217
            119->251
            120->27
            121->170
            122->226
            123->229
            124->57
            125->182
            126->161
            127->60
            128->164
            129->159
            130->167
            131->215
            132->6
            133->81
            134->150
            135->131
            136->38
            137->245
            138->218
            139->221
            140->209
            141->29
            142->35
            143->132
            144->190
            145->22
            146->102
            147->111
            148->179
            149->69
            150->202
            151->152
            152->83
            153->14
            154->72
            155->230
            156->74
            157->62
            158->58
            159->114
            160->191
            161->3
            162->129
            163->49
            164->210
            165->153
            166->243
            167->160
            168->199
            169->105
            170->40
            171->71
            172->138
            173->240
            174->116
            175->25
            176->200
            177->21
            178->30
            179->109
            180->252
            181->26
            182->231
            183->106
            184->1
            185->32
            186->208
            187->211
            188->97
            189->33
            190->55
            191->139
            192->46
            193->237
            194->205
            195->228
            196->86
            197->255
            198->184
            199->188
            200->204
            201->80
            202->36
            203->90
            204->214
            205->9
            206->207
            207->73
            208->185
            209->250
            210->7
            211->192
            212->115
            213->149
            214->234
            215->54
            216->239
            217->31
            218->64
            219->121
            220->223
            221->85
            222->168
            223->212
            224->101
            225->146
            226->128
            227->197
            228->174
            229->220
            230->67
            231->242
            232->154
            233->233
            234->157
            235->99
            236->249
            237->88
            238->206
            239->15
            240->110
            241->151
            242->19
            243->127
            244->107
            245->28
            246->241
            247->124
            248->68
            249->92
            250->166
            251->70
            252->61
            253->248
            254->82
            else -> 52
        }
        val size = charArray.size
        // Two 8-bit keys are taken from salt xor seed, each lowered by the shift and wrapped into
        // 0 to 255. For example, with mixed 0x1234 and shift 0x40, evenKey is 0x34 - 0x40 = -12,
        // which wraps to 244, and oddKey is 0x12 - 0x40 = -46, which wraps to 210.
        val mixed = salt xor seed
        var evenKey = (mixed and 0xFF) - shift
        if (evenKey<0) evenKey+=256
        var oddKey = ((mixed and 0xFFFF).ushr(8)) - shift
        if (oddKey<0) oddKey+=256
        var position = 0
        while (position < size) {
            val encrypted = charArray[position]
            // Characters at even positions use evenKey and those at odd positions use oddKey, so
            // the two keys advance independently of each other. The first character is decoded as
            // well, even though it also chose the shift.
            val plain = when(position % 2)
            {
                0->{
                    val decoded = encrypted.code xor evenKey
                    // The next key is the decoded character xor the old key shifted right 3 or
                    // left 5, cut to 8 bits. For key 0x01 the shifted part is 0x20, so decoding
                    // 0x41 gives a next key of 0x61.
                    evenKey = (decoded xor ((evenKey ushr 3) or (evenKey shl 5))) and 0xFF
                    decoded.toChar()
                }
                else->{
                    val decoded = encrypted.code xor oddKey
                    oddKey = (decoded xor ((oddKey ushr 3) or (oddKey shl 5))) and 0xFF
                    decoded.toChar()
                }
            }
            charArray[position] = plain
            position++
        }
        // The result is interned and then stored, so repeated calls return the same instance.
        return String(charArray).intern().also { decodedStrings[index] = it }
    }

    /**
     * Cell 0 holds the call site with type (long, long) to String. The first caller links it
     * through the bootstrap handle. A LinkageError is stored in the cell, so every later call
     * throws that same error again instead of trying to link once more.
     */
    private fun linkedKey(key: Long, seed: Long): String? {
        val linked = Linkage.cells.get(0) ?: try {
            Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keySiteType()), null)
        } catch (error: LinkageError) {
            Linkage.keep(0, null, error)
        }
        try {
            // The String? cast sets the return type that invokeExact has to match exactly, so it
            // must agree with keySiteType. Anything the target throws goes through Linkage.pass,
            // which throws it again unchanged.
            return (linked.get() as CallSite).target.invokeExact(key, seed) as String?
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Cell 1 caches the static Bootstrap method found by findStatic. A reflective failure is
     * turned into the matching LinkageError, so the cached outcome is always either a handle or an
     * error.
     */
    private fun bootstrapHandle(): MethodHandle {
        val linked = Linkage.cells.get(1) ?: try {
            Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstrap::class.java, "", bootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
            Linkage.keep(1, null, Linkage.failure(error))
        } catch (error: LinkageError) {
            Linkage.keep(1, null, error)
        }
        return linked.get() as MethodHandle
    }

    /**
     * This is the usual bootstrap shape: a lookup, a name and a requested type, returning a
     * CallSite.
     */
    private fun bootstrapType(): MethodType {
        val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        return MethodType.methodType(CallSite::class.java, parameters)
    }

    /**
     * Both parameters are primitive longs, matching the Long arguments linkedKey passes to
     * invokeExact.
     */
    private fun keySiteType(): MethodType {
        val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
        return MethodType.methodType(String::class.java, parameters)
    }

    /**
     * Cell 2 links a failure site of type (Object, long, long) to UnknownFieldException.
     * deserialize uses it to map an exception from decodeSequentially.
     */
    private fun linkedFailure(failure: Any?, key: Long, seed: Long): UnknownFieldException {
        val linked = Linkage.cells.get(2) ?: try {
            Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureSiteType()), null)
        } catch (error: LinkageError) {
            Linkage.keep(2, null, error)
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(failure, key, seed) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * All five failure-mapping cells link against this one type, so their invokeExact calls share
     * the same argument and return casts.
     */
    private fun failureSiteType(): MethodType {
        val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
        return MethodType.methodType(UnknownFieldException::class.java, parameters)
    }

    /**
     * Cell 3 is linked and cached the same way as cell 2. deserialize throws its result as the
     * final exception for the sequential check.
     */
    private fun linkedRethrow(failure: Any?, key: Long, seed: Long): UnknownFieldException {
        val linked = Linkage.cells.get(3) ?: try {
            Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureSiteType()), null)
        } catch (error: LinkageError) {
            Linkage.keep(3, null, error)
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(failure, key, seed) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Cell 4 holds its own call site with the failure type and is linked and cached like cell 2.
     */
    private fun linkedIndexFailure(failure: Any?, key: Long, seed: Long): UnknownFieldException {
        val linked = Linkage.cells.get(4) ?: try {
            Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureSiteType()), null)
        } catch (error: LinkageError) {
            Linkage.keep(4, null, error)
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(failure, key, seed) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Cell 5 follows the same lazy linking and error caching as cell 2, using its own slot.
     */
    private fun linkedIndexRethrow(failure: Any?, key: Long, seed: Long): UnknownFieldException {
        val linked = Linkage.cells.get(5) ?: try {
            Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureSiteType()), null)
        } catch (error: LinkageError) {
            Linkage.keep(5, null, error)
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(failure, key, seed) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Cell 6 is the last slot of the seven-cell array and follows the same linking pattern.
     */
    private fun linkedLoopFailure(failure: Any?, key: Long, seed: Long): UnknownFieldException {
        val linked = Linkage.cells.get(6) ?: try {
            Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", failureSiteType()), null)
        } catch (error: LinkageError) {
            Linkage.keep(6, null, error)
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(failure, key, seed) as UnknownFieldException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    // Lazily linked call sites and handles, kept once per cell together with any linkage failure
    private class Linkage(val value: Any?, val error: LinkageError?) {

        /**
         * A cached linkage failure is thrown on every access, so a failed link is never retried.
         */
        fun get(): Any? {
            if (error != null) {
                throw error
            }
            return value
        }

        companion object {
            /**
             * Holds one slot per linked item: 0 for the key site, 1 for the bootstrap handle, and
             * 2 to 6 for the failure sites.
             */
            val cells = AtomicReferenceArray<Linkage>(7)

            /**
             * compareAndSet only fills an empty slot. The return value is read back from the cell,
             * so when two threads race, both use the entry that won.
             */
            fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
                cells.compareAndSet(cell, null, Linkage(value, error))
                return cells.get(cell)
            }

            /**
             * Calls the bootstrap with the lookup, the name and the requested type, then checks
             * that it returned a CallSite whose target type equals that requested type.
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
             * Requires a bootstrap that takes a Lookup first and at least two parameters.
             */
            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }
                    // Passing the result through an identity handle for the Class in arguments[2]
                    // checks it against that class before it is returned.
                    return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * Turns a reflective lookup failure into the LinkageError that direct linking would
             * raise. A cause that is already a LinkageError is returned as is. Otherwise the
             * mapping is access to IllegalAccessError, missing method to NoSuchMethodError,
             * missing field to NoSuchFieldError, and anything else to
             * IncompatibleClassChangeError.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                if (thrown.cause is LinkageError) {
                    return thrown.cause as LinkageError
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
                // Uses the original cause when there is one, so the stack trace points at the real
                // lookup failure rather than its wrapper.
                error.initCause(if (thrown.cause == null) thrown else thrown.cause)
                return error
            }

            /**
             * Always throws its argument. The declared return type lets callers write throw
             * Linkage.pass(thrown) so the compiler knows the call does not return.
             */
            fun pass(thrown: Throwable): RuntimeException {
                throw thrown
            }
        }
    }

    /**
     * The string table must be filled before the descriptor is built, because every element name
     * below is read through decodeString.
     */
    init {
        val seed = 25136725888444L
        // Unpacks two packs of length-prefixed segments, each char masked by the pack key and a 7-step pattern
        var count = 0
        var packed = ""
        var packedLength = packed.length
        // The first segment of the first pack is 7 characters long. Every later segment takes its
        // length from the character just before it.
        var segmentLength = 7
        var packKey = 29
        var firstPack = true
        var offset = -1
        while (true) {
            offset++
            val chars = packed.substring(offset, offset + segmentLength).toCharArray()
            var position = 0
            do {
                // The mask repeats every seven positions and is combined with the pack key. For
                // packKey 29, position 9 gives 9 % 7 = 2 and mask 28, so each character there is
                // xored with 29 xor 28 = 1.
                val mask = when (position % 7) {
                    0 -> 63
                    1 -> 39
                    2 -> 28
                    3 -> 75
                    4 -> 10
                    5 -> 64
                    else -> 108
                }
                chars[position] = (chars[position].code xor (packKey xor mask)).toChar()
                position++
            } while (position < chars.size)
            // Segments are stored in the order they are read, so the index a caller computes in
            // decodeString depends on that order.
            strings[count++] = String(chars).intern()
            offset += segmentLength
            // The offset now points at the length character of the next segment, if the pack has
            // one. Otherwise control moves to the pack switch below.
            if (offset < packedLength) {
                segmentLength = packed[offset].code
                continue
            }
            // The second pack restarts the offset, begins with a 23-character segment and uses key
            // 7. The loop stops after the second pack runs out.
            if (!firstPack) break
            firstPack = false
            packed = ""
            packedLength = packed.length
            segmentLength = 23
            packKey = 7
            offset = -1
        }
        // The serial name is read first, and the 10 reserved here has to match the number of
        // addElement calls below and the indices deserialize handles.
        descriptor = PluginGeneratedSerialDescriptor(decodeString(1717672350 + 24158, -1717672350 - 864, seed.toInt()), this, 10).apply {
            // The ids count down by one for each element, and the second argument marks it
            // optional. The true flags are on 1, 4, 6, 8 and 9, the same indices as the nullable
            // serializers in childSerializers.
            addElement(decodeString(1717672350 + 24157, 1717672350 + 11161, seed.toInt()), false)
            addElement(decodeString(1717672350 + 24156, 1717672350 + 7924, seed.toInt()), true)
            addElement(decodeString(1717672350 + 24155, -1717672350 - 6026, seed.toInt()), false)
            addElement(decodeString(1717672350 + 24154, 1717672350 + 22986, seed.toInt()), false)
            addElement(decodeString(1717672350 + 24153, 1717672350 + 11857, seed.toInt()), true)
            addElement(decodeString(1717672350 + 24152, 1717672350 + 1678, seed.toInt()), false)
            addElement(decodeString(1717672350 + 24151, -1717672350 - -3702, seed.toInt()), true)
            addElement(decodeString(1717672350 + 24150, -1717672350 - 21167, seed.toInt()), false)
            addElement(decodeString(1717672350 + 24149, 1717672350 + 22857, seed.toInt()), true)
            addElement(decodeString(1717672350 + 24148, 1717672350 - 5366, seed.toInt()), true)
        }
    }
}
