/*
 * Converts ProjectSettings to and from a kotlinx.serialization structure of sixteen elements. The
 * init block unpacks a string table, and the descriptor's name and element names are then taken
 * from that table through decodeString, which finishes decoding each entry on first use and caches
 * it. deserialize first asks controlSite for a mode, then reads the elements either in declared
 * order or by index, recording each element read as one bit of a mask passed to the
 * ProjectSettings constructor. Call sites are linked lazily through a bootstrap method on
 * CallSiteBootstrap, and each link, or its failure, is kept in a slot of CallSiteLinkage.cells
 * that is shared across threads.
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

@OptIn(InternalSerializationApi::class)
object GeneratedRecordSerializer : GeneratedSerializer<ProjectSettings> {
    /**
     * Holds the partly decoded strings filled in by init, indexed by the slot number decodeString
     * computes; its entries are never changed after init.
     */
    private val decodedStrings: Array<String?>

    /**
     * Per-slot cache of fully decoded strings, the same size as decodedStrings; a null entry means
     * that slot has not been asked for yet.
     */
    private val decodeCache: Array<String?>

    /**
     * Built in init; the element indices 0 to 15 come from the order of the addElement calls and
     * must match childSerializers and both branches of deserialize.
     */
    override val descriptor: SerialDescriptor

    init {
		// Unpacks the string table: two blobs, each a run of length-prefixed chunks xored with a key.
		val table = arrayOfNulls<String>(20)
		// Counts the chunks written so far, so the chunks across both blobs must fit in the
		// table's 20 slots or the write below overflows the array.
		var count = 0
		var blob = ""
		var blobLength = blob.length
		// The first chunk's length is fixed here; each later chunk's length is read from the
		// character just before it.
		var chunkLength = 7
		// Starts at -1 so the increment at the top of the loop lands on 0 for the first chunk and,
		// afterwards, steps past each length character.
		var cursor = -1
		var key = 92
		var lastBlob = false
		while (true) {
			// For example, with chunkLength 7 this reads characters 0 to 6; the cursor then moves
			// to 7, that character gives the next length, and the next pass starts reading at 8.
			cursor++
			val chars = blob.substring(cursor, cursor + chunkLength).toCharArray()
			var position = 0
			do {
				// The per-position mask repeats every seven characters and is combined with the
				// current blob's key before the xor, so the same character decodes differently at
				// different positions and in different blobs.
				val mask = when (position % 7) {
					0 -> 4
					1 -> 11
					2 -> 79
					3 -> 68
					4 -> 99
					5 -> 95
					else -> 10
				}
				chars[position] = (chars[position].code xor (key xor mask)).toChar()
				position++
			} while (position < chars.size)
			// Chunks fill the table in order, so the first blob's chunks take the lowest slots and
			// the second blob's chunks follow them.
			table[count++] = String(chars).intern()
			cursor += chunkLength
			// More characters remain in this blob, so the character at the cursor is the next
			// chunk's length.
			if (cursor < blobLength) {
				chunkLength = blob[cursor].code
				continue
			}
			// The second blob has ended, so the table is complete.
			if (lastBlob) break
			blob = ""
			blobLength = blob.length
			// The second blob starts with a fixed chunk length of 8 and its own key, and lastBlob
			// makes its end stop the loop.
			chunkLength = 8
			cursor = -1
			key = 102
			lastBlob = true
		}
		decodedStrings = table
		decodeCache = arrayOfNulls(20)
		// Only the low 32 bits of seed, taken by toInt, reach decodeString as its third argument.
		val seed = 37533598977089L
		// The third argument, 16, is the element count; each addElement passes the element's name
		// and whether it is optional, which marks elements 3, 4 and 7 to 15 as optional and 0, 1,
		// 2, 5 and 6 as required.
		descriptor = PluginGeneratedSerialDescriptor(decodeString(-120191190 - 6439, -120191190 - 31756, seed.toInt()), this, 16).also {
			it.addElement(decodeString(-120191190 - 6438, -120191190 - 10731, seed.toInt()), false)
			it.addElement(decodeString(-120191190 - 6437, 120191190 + 29593, seed.toInt()), false)
			it.addElement(decodeString(-120191190 - 6436, -120191190 - 28304, seed.toInt()), false)
			it.addElement(decodeString(-120191190 - 6435, -120191190 - 23007, seed.toInt()), true)
			it.addElement(decodeString(-120191190 - 6434, 120191190 + 17820, seed.toInt()), true)
			it.addElement(decodeString(-120191190 - 6433, -120191190 - 17757, seed.toInt()), false)
			it.addElement(decodeString(-120191190 - 6432, 120191190 + 26403, seed.toInt()), false)
			it.addElement(decodeString(-120191190 - 6431, -120191190 - 16053, seed.toInt()), true)
			it.addElement(decodeString(-120191190 - 6430, 120191190 + 10540, seed.toInt()), true)
			it.addElement(decodeString(-120191190 - 6429, -120191190 - 21689, seed.toInt()), true)
			it.addElement(decodeString(-120191190 - 6428, 120191190 + 10533, seed.toInt()), true)
			it.addElement(decodeString(-120191190 - 6427, 120191190 + 26781, seed.toInt()), true)
			it.addElement(decodeString(-120191190 - 6426, 120191190 + 22482, seed.toInt()), true)
			it.addElement(decodeString(-120191190 - 6425, -120191190 - 4265, seed.toInt()), true)
			it.addElement(decodeString(-120191190 - 6424, -120191190 - 29438, seed.toInt()), true)
			it.addElement(decodeString(-120191190 - 6423, 120191190 + (-32251).toChar().code, seed.toInt()), true)
		}
	}

    /**
     * The position of each serializer is its element index; the nullable wrappers match the
     * elements that deserialize reads with decodeNullableSerializableElement, and element 10 uses
     * ConnectionModeSerializer directly.
     */
    public override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(
		String.serializer(),
		String.serializer(),
		Transport.serializer(),
		String.serializer().nullable,
		String.serializer().nullable,
		String.serializer(),
		String.serializer(),
		Boolean.serializer(),
		ListSerializer(String.serializer()).nullable,
		String.serializer().nullable,
		ConnectionModeSerializer.nullable,
		SetSerializer(Capability.serializer()).nullable,
		Boolean.serializer().nullable,
		String.serializer().nullable,
		MapSerializer(String.serializer(), String.serializer()).nullable,
		String.serializer().nullable,
	)

    /**
     * Reads one ProjectSettings; each element value is kept in a local until the structure ends,
     * and the constructor then gets all of them at once.
     */
    override fun deserialize(decoder: Decoder): ProjectSettings {
		val siteToken = 51269630553971L
		val descriptor = this.descriptor
		// Stays 1 until the decoder reports DECODE_DONE, which ends the indexed loop.
		var remaining = 1
		// Bit n is set when element n is read; for example, reading only elements 0, 2 and 7
		// leaves 1 or 4 or 0x80, which is 0x85.
		var seen = 0
		var firstString: String? = null
		var secondString: String? = null
		var transport: Transport? = null
		var firstOptionalString: String? = null
		var secondOptionalString: String? = null
		var thirdString: String? = null
		// A zero mode forces the in-order branch below and makes the function leave the structure
		// after one index read without calling endStructure; any other mode lets
		// decodeSequentially choose the branch.
		val mode = controlSite(-1311761798816738969L, siteToken)
		var fourthString: String? = null
		var flag = false
		var stringList: List<String>? = null
		var thirdOptionalString: String? = null
		var connectionMode: ConnectionMode? = null
		var capabilities: Set<Capability>? = null
		var optionalFlag: Boolean? = null
		var fourthOptionalString: String? = null
		var stringMap: Map<String, String>? = null
		var fifthOptionalString: String? = null
		decoder.beginStructure(descriptor).run {
			// An UnknownFieldException from decodeSequentially is passed to unknownFieldSite1,
			// whose result is thrown, caught again and then passed to unknownFieldSite2, whose
			// result is what leaves this function.
			val sequential = mode == 0 || try {
				decodeSequentially()
			} catch (e: UnknownFieldException) {
				val wrapped = try {
					throw unknownFieldSite1(e, -1312799181602312271L, siteToken)
				} catch (inner: UnknownFieldException) {
					inner
				}
				throw unknownFieldSite2(wrapped, -1312799181602312271L, siteToken)
			}
			// Reads all sixteen elements in declared order with no index calls, so seen ends as
			// 0xFFFF; each decode call must name the same index as its position in the descriptor.
			if (sequential) {
				firstString = decodeStringElement(descriptor, 0)
				seen = seen or 1
				secondString = decodeStringElement(descriptor, 1)
				seen = seen or 2
				transport = decodeSerializableElement(descriptor, 2, Transport.serializer(), transport)
				seen = seen or 4
				firstOptionalString = decodeNullableSerializableElement(descriptor, 3, String.serializer(), firstOptionalString)
				seen = seen or 8
				secondOptionalString = decodeNullableSerializableElement(descriptor, 4, String.serializer(), secondOptionalString)
				seen = seen or 0x10
				thirdString = decodeStringElement(descriptor, 5)
				seen = seen or 0x20
				fourthString = decodeStringElement(descriptor, 6)
				seen = seen or 0x40
				flag = decodeBooleanElement(descriptor, 7)
				seen = seen or 0x80
				stringList = decodeNullableSerializableElement(descriptor, 8, ListSerializer(String.serializer()), stringList)
				seen = seen or 0x100
				thirdOptionalString = decodeNullableSerializableElement(descriptor, 9, String.serializer(), thirdOptionalString)
				seen = seen or 0x200
				connectionMode = decodeNullableSerializableElement(descriptor, 10, ConnectionModeSerializer, connectionMode)
				seen = seen or 0x400
				capabilities = decodeNullableSerializableElement(descriptor, 11, SetSerializer(Capability.serializer()), capabilities)
				seen = seen or 0x800
				optionalFlag = decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), optionalFlag)
				seen = seen or 0x1000
				fourthOptionalString = decodeNullableSerializableElement(descriptor, 13, String.serializer(), fourthOptionalString)
				seen = seen or 0x2000
				stringMap = decodeNullableSerializableElement(descriptor, 14, MapSerializer(String.serializer(), String.serializer()), stringMap)
				seen = seen or 0x4000
				fifthOptionalString = decodeNullableSerializableElement(descriptor, 15, String.serializer(), fifthOptionalString)
				seen = seen or 0x8000
				// A nonzero mode ends the structure right after the in-order reads; a zero mode
				// falls through to the indexed loop.
				val finished = try {
					mode != 0
				} catch (e: UnknownFieldException) {
					throw unknownFieldSite5(e, -1312799181602312271L, siteToken)
				}
				if (finished) {
					endStructure(descriptor)
					return@run
				}
			}
			// Elements may arrive in any order; a repeated index overwrites the value read
			// earlier, and the earlier value is passed to the decode call as the old value.
			while (remaining != 0) {
				val index = decodeElementIndex(descriptor)
				val dispatch = try {
					// A zero mode leaves without ending the structure.
					if (mode == 0) return@run
					index
				} catch (e: UnknownFieldException) {
					val wrapped = try {
						throw unknownFieldSite3(e, -1312799181602312271L, siteToken)
					} catch (inner: UnknownFieldException) {
						inner
					}
					throw unknownFieldSite4(wrapped, -1312799181602312271L, siteToken)
				}
				when (dispatch) {
					// DECODE_DONE ends the loop; any index outside 0 to 15 reaches the else branch
					// and throws UnknownFieldException with that index.
					CompositeDecoder.DECODE_DONE -> remaining = 0
					0 -> {
						firstString = decodeStringElement(descriptor, 0)
						seen = seen or 1
					}
					1 -> {
						secondString = decodeStringElement(descriptor, 1)
						seen = seen or 2
					}
					2 -> {
						transport = decodeSerializableElement(descriptor, 2, Transport.serializer(), transport)
						seen = seen or 4
					}
					3 -> {
						firstOptionalString = decodeNullableSerializableElement(descriptor, 3, String.serializer(), firstOptionalString)
						seen = seen or 8
					}
					4 -> {
						secondOptionalString = decodeNullableSerializableElement(descriptor, 4, String.serializer(), secondOptionalString)
						seen = seen or 0x10
					}
					5 -> {
						thirdString = decodeStringElement(descriptor, 5)
						seen = seen or 0x20
					}
					6 -> {
						fourthString = decodeStringElement(descriptor, 6)
						seen = seen or 0x40
					}
					7 -> {
						flag = decodeBooleanElement(descriptor, 7)
						seen = seen or 0x80
					}
					8 -> {
						stringList = decodeNullableSerializableElement(descriptor, 8, ListSerializer(String.serializer()), stringList)
						seen = seen or 0x100
					}
					9 -> {
						thirdOptionalString = decodeNullableSerializableElement(descriptor, 9, String.serializer(), thirdOptionalString)
						seen = seen or 0x200
					}
					10 -> {
						connectionMode = decodeNullableSerializableElement(descriptor, 10, ConnectionModeSerializer, connectionMode)
						seen = seen or 0x400
					}
					11 -> {
						capabilities = decodeNullableSerializableElement(descriptor, 11, SetSerializer(Capability.serializer()), capabilities)
						seen = seen or 0x800
					}
					12 -> {
						optionalFlag = decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), optionalFlag)
						seen = seen or 0x1000
					}
					13 -> {
						fourthOptionalString = decodeNullableSerializableElement(descriptor, 13, String.serializer(), fourthOptionalString)
						seen = seen or 0x2000
					}
					14 -> {
						stringMap = decodeNullableSerializableElement(descriptor, 14, MapSerializer(String.serializer(), String.serializer()), stringMap)
						seen = seen or 0x4000
					}
					15 -> {
						fifthOptionalString = decodeNullableSerializableElement(descriptor, 15, String.serializer(), fifthOptionalString)
						seen = seen or 0x8000
					}
					else -> throw UnknownFieldException(index)
				}
			}
			// Reached only after the indexed loop ends with DECODE_DONE.
			endStructure(descriptor)
		}
		// Elements that were not read reach the constructor as null, or false for flag, and the
		// seen mask lets it tell those apart from elements that were read.
		return ProjectSettings(seen, firstString, secondString, transport, firstOptionalString, secondOptionalString, thirdString, fourthString, flag, stringList, thirdOptionalString, connectionMode, capabilities, optionalFlag, fourthOptionalString, stringMap, fifthOptionalString, null)
	}

    /**
     * The element order on write comes from ProjectSettings.$writeSelf, so it must keep the same
     * indices as this descriptor for deserialize to read the output back.
     */
    override fun serialize(encoder: Encoder, value: ProjectSettings) {
		val descriptor = this.descriptor
		encoder.beginStructure(descriptor).run {
			ProjectSettings.`$writeSelf`(value, this, descriptor)
			endStructure(descriptor)
		}
	}

    /**
     * Returns its argument unchanged.
     */
    private fun unwrapException(it: UnknownFieldException): UnknownFieldException = it

    /**
     * Finds a slot from index xor length xor 0x6241, masked to 16 bits; that slot must lie within
     * the 20-entry tables. The first call for a slot decodes and caches the string, and later
     * calls return the cached copy.
     */
    private fun decodeString(index: Int, previous: Int, length: Int): String {
		val key = (index xor length xor 0x6241) and 0xffff
		if (decodeCache[key] == null) {
			val chars = decodedStrings[key]!!.toCharArray()
			// The low byte of the entry's first character selects an offset from a fixed table of
			// 256 cases; that first character is itself decoded in the loop below.
			val offset = when (chars[0].code and 0xff) {
				0 -> 132
				1 -> 147
				2 -> 109
				3 -> 224
				4 -> 167
				5 -> 150
				6 -> 149
				7 -> 190
				8 -> 95
				9 -> 222
				10 -> 213
				11 -> 114
				12 -> 186
				13 -> 6
				14 -> 170
				15 -> 139
				16 -> 50
				17 -> 120
				18 -> 116
				19 -> 121
				20 -> 66
				21 -> 207
				22 -> 148
				23 -> 59
				24 -> 99
				25 -> 153
				26 -> 5
				27 -> 249
				28 -> 21
				29 -> 83
				30 -> 1
				31 -> 179
				32 -> 255
				33 -> 78
				34 -> 103
				35 -> 226
				36 -> 247
				37 -> 232
				38 -> 46
				39 -> 199
				40 -> 212
				41 -> 85
				42 -> 98
				43 -> 245
				44 -> 162
				45 -> 250
				46 -> 234
				47 -> 183
				48 -> 77
				49 -> 219
				50 -> 14
				51 -> 35
				52 -> 100
				53 -> 192
				54 -> 38
				55 -> 177
				56 -> 54
				57 -> 168
				58 -> 242
				59 -> 3
				60 -> 101
				61 -> 238
				62 -> 52
				63 -> 237
				64 -> 198
				65 -> 65
				66 -> 240
				67 -> 141
				68 -> 235
				69 -> 67
				70 -> 156
				71 -> 20
				72 -> 197
				73 -> 112
				74 -> 15
				75 -> 76
				76 -> 253
				77 -> 12
				78 -> 146
				79 -> 144
				80 -> 188
				81 -> 13
				82 -> 246
				83 -> 51
				84 -> 17
				85 -> 55
				86 -> 136
				87 -> 32
				88 -> 193
				89 -> 72
				90 -> 229
				91 -> 96
				92 -> 174
				93 -> 34
				94 -> 225
				95 -> 104
				96 -> 23
				97 -> 217
				98 -> 0
				99 -> 182
				100 -> 79
				101 -> 117
				102 -> 195
				103 -> 201
				104 -> 27
				105 -> 43
				106 -> 138
				107 -> 209
				108 -> 230
				109 -> 145
				110 -> 45
				111 -> 61
				112 -> 236
				113 -> 30
				114 -> 2
				115 -> 110
				116 -> 84
				117 -> 129
				118 -> 81
				119 -> 75
				120 -> 161
				121 -> 108
				122 -> 49
				123 -> 73
				124 -> 18
				125 -> 165
				126 -> 218
				127 -> 126
				128 -> 200
				129 -> 29
				130 -> 124
				131 -> 48
				132 -> 171
				133 -> 16
				134 -> 184
				135 -> 22
				136 -> 92
				137 -> 40
				138 -> 215
				139 -> 142
				140 -> 89
				141 -> 90
				142 -> 151
				143 -> 70
				144 -> 62
				145 -> 80
				146 -> 41
				147 -> 220
				148 -> 111
				149 -> 37
				150 -> 216
				151 -> 239
				152 -> 63
				153 -> 143
				154 -> 189
				155 -> 7
				156 -> 58
				157 -> 205
				158 -> 122
				159 -> 137
				160 -> 185
				161 -> 74
				162 -> 159
				163 -> 166
				164 -> 93
				165 -> 211
				166 -> 107
				167 -> 254
				168 -> 140
				169 -> 86
				170 -> 33
				171 -> 154
				172 -> 82
				173 -> 25
				174 -> 131
				175 -> 87
				176 -> 125
				177 -> 204
				178 -> 102
				179 -> 106
				180 -> 130
				181 -> 97
				182 -> 128
				183 -> 228
				184 -> 31
				185 -> 196
				186 -> 152
				187 -> 164
				188 -> 11
				189 -> 169
				190 -> 158
				191 -> 173
				192 -> 94
				193 -> 194
				194 -> 155
				195 -> 160
				196 -> 26
				197 -> 221
				198 -> 57
				199 -> 119
				200 -> 28
				201 -> 115
				202 -> 47
				203 -> 118
				204 -> 227
				205 -> 9
				206 -> 127
				207 -> 241
				208 -> 248
				209 -> 206
				210 -> 123
				211 -> 223
				212 -> 10
				213 -> 68
				214 -> 133
				215 -> 244
				216 -> 36
				217 -> 113
				218 -> 44
				219 -> 157
				220 -> 134
				221 -> 214
				222 -> 24
				223 -> 203
				224 -> 187
				225 -> 243
				226 -> 69
				227 -> 135
				228 -> 202
				229 -> 180
				230 -> 181
				231 -> 39
				232 -> 91
				233 -> 175
				234 -> 210
				235 -> 231
				236 -> 71
				237 -> 88
				238 -> 178
				239 -> 252
				240 -> 19
				241 -> 42
				242 -> 105
				243 -> 8
				244 -> 64
				245 -> 56
				246 -> 176
				247 -> 163
				248 -> 208
				249 -> 251
				250 -> 4
				251 -> 53
				252 -> 60
				253 -> 233
				254 -> 172
				else -> 191
			}
			// The low and high bytes of previous xor length, each minus the offset, seed the two
			// running keys; for example, a low byte of 10 with an offset of 20 gives -10, which
			// wraps to 246.
			val mixed = previous xor length
			var left = (mixed and 0xff) - offset
			if (left < 0) {
				left += 256
			}
			var right = ((mixed and 0xffff) ushr 8) - offset
			if (right < 0) {
				right += 256
			}
			// Even positions use the left key and odd positions the right one; after each
			// character its key is rotated right by three within eight bits and xored with the
			// decoded character, so every character depends on the decoded characters before it at
			// the same parity.
			for (position in chars.indices) {
				val current = chars[position]
				if (position % 2 == 0) {
					chars[position] = (current.code xor left).toChar()
					left = (((left ushr 3) or (left shl 5)) xor chars[position].code) and 0xff
				} else {
					chars[position] = (current.code xor right).toChar()
					right = (((right ushr 3) or (right shl 5)) xor chars[position].code) and 0xff
				}
			}
			// Interning makes every later call for this slot return the same String instance.
			decodeCache[key] = String(chars).intern()
		}
		return decodeCache[key]!!
	}

    /**
     * Links slot 0 on first use through the bootstrap handle with the type (long, long) int; a
     * LinkageError is stored instead, so each later call rethrows that same error from get().
     */
    private fun controlSite(siteKey: Long, siteToken: Long): Int {
		var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(0)
		if (linked == null) {
			linked = try {
				CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", controlSiteType()), null)
			} catch (error: LinkageError) {
				CallSiteLinkage.keep(0, null, error)
			}
		}
		try {
			// invokeExact requires the call's argument and result types to match controlSiteType
			// exactly, which the two Long arguments and the Int cast provide.
			return (linked.get() as CallSite).target.invokeExact(siteKey, siteToken) as Int
		} catch (thrown: Throwable) {
			throw CallSiteLinkage.pass(thrown)
		}
	}

    /**
     * Finds a static method of CallSiteBootstrap with bootstrapType and caches the handle in slot
     * 1; a reflective failure is turned into a LinkageError by failure and cached in its place.
     */
    private fun bootstrapHandle(): MethodHandle {
		var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(1)
		if (linked == null) {
			linked = try {
				CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "", bootstrapType()), null)
			} catch (error: ReflectiveOperationException) {
				CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
			} catch (error: LinkageError) {
				CallSiteLinkage.keep(1, null, error)
			}
		}
		return linked.get() as MethodHandle
	}

    /**
     * The type (Lookup, String, MethodType) CallSite, the usual shape of an invokedynamic
     * bootstrap method; site passes arguments in this order.
     */
    private fun bootstrapType(): MethodType {
		val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
		return MethodType.methodType(CallSite::class.java, parameters)
	}

    /**
     * The type (long, long) int that the slot 0 call site's target must have; site checks this
     * against the target it gets back.
     */
    private fun controlSiteType(): MethodType {
		val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
		return MethodType.methodType(java.lang.Integer.TYPE, parameters)
	}

    /**
     * The type (Object, long, long) UnknownFieldException shared by the five unknown-field sites.
     */
    private fun unknownFieldSiteType(): MethodType {
		val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
		return MethodType.methodType(UnknownFieldException::class.java, parameters)
	}

    /**
     * Uses slot 2 and is reached only when decodeSequentially throws; its result is thrown, caught
     * in deserialize and handed on to unknownFieldSite2.
     */
    private fun unknownFieldSite1(probe: Any?, sourceIndex: Long, siteToken: Long): UnknownFieldException {
		var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(2)
		if (linked == null) {
			linked = try {
				CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unknownFieldSiteType()), null)
			} catch (error: LinkageError) {
				CallSiteLinkage.keep(2, null, error)
			}
		}
		try {
			return (linked.get() as CallSite).target.invokeExact(probe, sourceIndex, siteToken) as UnknownFieldException
		} catch (thrown: Throwable) {
			throw CallSiteLinkage.pass(thrown)
		}
	}

    /**
     * Uses slot 3 and produces the exception that finally leaves deserialize when
     * decodeSequentially fails.
     */
    private fun unknownFieldSite2(probe: Any?, sourceIndex: Long, siteToken: Long): UnknownFieldException {
		var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(3)
		if (linked == null) {
			linked = try {
				CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unknownFieldSiteType()), null)
			} catch (error: LinkageError) {
				CallSiteLinkage.keep(3, null, error)
			}
		}
		try {
			return (linked.get() as CallSite).target.invokeExact(probe, sourceIndex, siteToken) as UnknownFieldException
		} catch (thrown: Throwable) {
			throw CallSiteLinkage.pass(thrown)
		}
	}

    /**
     * Uses slot 4 and handles an UnknownFieldException thrown while the indexed loop chooses its
     * branch; its result goes on to unknownFieldSite4.
     */
    private fun unknownFieldSite3(probe: Any?, sourceIndex: Long, siteToken: Long): UnknownFieldException {
		var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(4)
		if (linked == null) {
			linked = try {
				CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unknownFieldSiteType()), null)
			} catch (error: LinkageError) {
				CallSiteLinkage.keep(4, null, error)
			}
		}
		try {
			return (linked.get() as CallSite).target.invokeExact(probe, sourceIndex, siteToken) as UnknownFieldException
		} catch (thrown: Throwable) {
			throw CallSiteLinkage.pass(thrown)
		}
	}

    /**
     * Uses slot 5 and produces the exception that leaves deserialize on the indexed path.
     */
    private fun unknownFieldSite4(probe: Any?, sourceIndex: Long, siteToken: Long): UnknownFieldException {
		var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(5)
		if (linked == null) {
			linked = try {
				CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unknownFieldSiteType()), null)
			} catch (error: LinkageError) {
				CallSiteLinkage.keep(5, null, error)
			}
		}
		try {
			return (linked.get() as CallSite).target.invokeExact(probe, sourceIndex, siteToken) as UnknownFieldException
		} catch (thrown: Throwable) {
			throw CallSiteLinkage.pass(thrown)
		}
	}

    /**
     * Uses slot 6, the only unknown-field site tied to the end of the in-order branch.
     */
    private fun unknownFieldSite5(probe: Any?, sourceIndex: Long, siteToken: Long): UnknownFieldException {
		var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(6)
		if (linked == null) {
			linked = try {
				CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", unknownFieldSiteType()), null)
			} catch (error: LinkageError) {
				CallSiteLinkage.keep(6, null, error)
			}
		}
		try {
			return (linked.get() as CallSite).target.invokeExact(probe, sourceIndex, siteToken) as UnknownFieldException
		} catch (thrown: Throwable) {
			throw CallSiteLinkage.pass(thrown)
		}
	}

    // Caches each linked call site (or its linkage failure) once per slot.
    private class CallSiteLinkage private constructor(val target: Any?, val failure: LinkageError?) {
		companion object {
			/**
			 * Seven slots: 0 for controlSite, 1 for the bootstrap handle and 2 to 6 for the five
			 * unknown-field sites; an empty slot means not linked yet.
			 */
			val cells = AtomicReferenceArray<CallSiteLinkage>(7)

			/**
			 * compareAndSet installs an entry only into an empty slot, so when threads race, the
			 * first entry stored wins and every caller gets that one back.
			 */
			fun keep(code: Int, nativeEntry: Any?, error: LinkageError?): CallSiteLinkage {
				cells.compareAndSet(code, null, CallSiteLinkage(nativeEntry, error))
				return cells.get(code)
			}

			/**
			 * Calls the bootstrap with the lookup, name and type; a result that is not a CallSite,
			 * or whose target type differs from the type passed as arguments[2], is rejected.
			 * Errors pass through unchanged, and other throwables are wrapped in
			 * BootstrapMethodError.
			 */
			fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
				try {
					val created = bootstrap.invokeWithArguments(*arguments)
					if (created !is CallSite) throw ClassCastException()
					if (created.target.type() != arguments[2]) throw WrongMethodTypeException()
					return created
				} catch (error: Error) {
					throw error
				} catch (error: Throwable) {
					throw BootstrapMethodError(error)
				}
			}

			/**
			 * Requires a bootstrap taking at least two parameters with a Lookup first, and passes
			 * its result through an identity handle for the class given as arguments[2], which
			 * casts the result to that class.
			 */
			fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
				try {
					if (bootstrap.type().parameterCount() < 2) throw BootstrapMethodError()
					if (bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
					return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
				} catch (error: Error) {
					throw error
				} catch (error: Throwable) {
					throw BootstrapMethodError(error)
				}
			}

			/**
			 * Returns the cause as it is when it is already a LinkageError; otherwise it maps the
			 * exception to the matching error, so a NoSuchMethodException becomes a
			 * NoSuchMethodError, and anything not matched becomes an IncompatibleClassChangeError.
			 */
			fun failure(error: ReflectiveOperationException): LinkageError {
				val cause = error.cause
				if (cause is LinkageError) return cause
				var linked: LinkageError = IncompatibleClassChangeError(error.message)
				if (error is IllegalAccessException) linked = IllegalAccessError(error.message)
				if (error is NoSuchMethodException) linked = NoSuchMethodError(error.message)
				if (error is NoSuchFieldException) linked = NoSuchFieldError(error.message)
				linked.initCause(cause ?: error)
				return linked
			}

			/**
			 * Rethrows the throwable unchanged and never returns; the declared return type only
			 * lets callers write throw pass(thrown).
			 */
			fun pass(thrown: Throwable): RuntimeException {
				throw thrown
			}
		}

		/**
		 * Rethrows a stored linkage failure on every call, so a slot that failed to link keeps
		 * failing the same way and is never linked again.
		 */
		fun get(): Any? {
			if (failure != null) throw failure
			return target
		}
	}
}
