package com.jetbrains.codeWithMe.session

import com.jetbrains.rd.ide.model.Bootstrap
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

/**
 * Because description has an initializer, input that lacks the field decodes to null instead of
 * failing with MissingFieldException.
 */
@Serializable
class CallSiteHolder {
    private val description: String? = null

    companion object {
        /**
         * Accessing this before assignment throws UninitializedPropertyAccessException.
         */
        lateinit var serializer: Serializer

        private lateinit var encodedStrings: Array<String>
        /**
         * Must be assigned before decodeString runs. A computed index is used on both arrays, so
         * it must be in range for each.
         */
        private lateinit var stringTable: Array<String?>

        // Decodes an entry of the encoded string table once and caches the interned result.
        private fun decodeString(value: Int, secret: Int, selector: Int): String? {
            // Kotlin infix calls group left to right, so this is ((value xor selector) xor 0xeeb6)
            // and 0xffff. The index is 0..65535, and any index past the array ends throws. For
            // example, value xor selector == 0xeeb6 gives index 0.
            val index = value xor selector xor 0xeeb6 and 0xffff
            // Once an entry is filled it is returned for any secret and selector. Every call for
            // one index must use the same pair, or callers get the first decoding.
            if (stringTable[index] == null) {
                // An empty encoded entry throws here, because chars[0] is read next.
                val chars = encodedStrings[index].toCharArray()
                // The low byte of the first encoded char picks a per-entry offset. Cases cover
                // 0..254, and the mask leaves only 255 for else. The first char is still decoded
                // below like every other char.
                val rotation = when (chars[0].code and 0xff) {
                    0 -> 117
                    1 -> 196
                    2 -> 217
                    3 -> 200
                    4 -> 126
                    5 -> 213
                    6 -> 165
                    7 -> 202
                    8 -> 88
                    9 -> 239
                    10 -> 86
                    11 -> 20
                    12 -> 4
                    13 -> 25
                    14 -> 124
                    15 -> 144
                    16 -> 251
                    17 -> 180
                    18 -> 246
                    19 -> 10
                    20 -> 106
                    21 -> 47
                    22 -> 189
                    23 -> 129
                    24 -> 34
                    25 -> 203
                    26 -> 45
                    27 -> 103
                    28 -> 164
                    29 -> 209
                    30 -> 236
                    31 -> 153
                    32 -> 56
                    33 -> 152
                    34 -> 39
                    35 -> 28
                    36 -> 92
                    37 -> 242
                    38 -> 21
                    39 -> 85
                    40 -> 69
                    41 -> 32
                    42 -> 132
                    43 -> 186
                    44 -> 102
                    45 -> 138
                    46 -> 26
                    47 -> 133
                    48 -> 49
                    49 -> 99
                    50 -> 252
                    51 -> 115
                    52 -> 131
                    53 -> 98
                    54 -> 212
                    55 -> 41
                    56 -> 128
                    57 -> 156
                    58 -> 139
                    59 -> 78
                    60 -> 167
                    61 -> 185
                    62 -> 216
                    63 -> 222
                    64 -> 219
                    65 -> 50
                    66 -> 33
                    67 -> 134
                    68 -> 136
                    69 -> 218
                    70 -> 182
                    71 -> 223
                    72 -> 43
                    73 -> 146
                    74 -> 125
                    75 -> 15
                    76 -> 187
                    77 -> 160
                    78 -> 254
                    79 -> 228
                    80 -> 51
                    81 -> 214
                    82 -> 141
                    83 -> 172
                    84 -> 70
                    85 -> 57
                    86 -> 175
                    87 -> 80
                    88 -> 53
                    89 -> 215
                    90 -> 30
                    91 -> 127
                    92 -> 61
                    93 -> 142
                    94 -> 74
                    95 -> 171
                    96 -> 249
                    97 -> 177
                    98 -> 22
                    99 -> 46
                    100 -> 181
                    101 -> 104
                    102 -> 221
                    103 -> 59
                    104 -> 17
                    105 -> 207
                    106 -> 224
                    107 -> 24
                    108 -> 227
                    109 -> 94
                    110 -> 8
                    111 -> 116
                    112 -> 73
                    113 -> 137
                    114 -> 31
                    115 -> 72
                    116 -> 91
                    117 -> 93
                    118 -> 66
                    119 -> 230
                    120 -> 84
                    121 -> 205
                    122 -> 148
                    123 -> 111
                    124 -> 229
                    125 -> 145
                    126 -> 234
                    127 -> 195
                    128 -> 60
                    129 -> 147
                    130 -> 44
                    131 -> 255
                    132 -> 183
                    133 -> 52
                    134 -> 37
                    135 -> 13
                    136 -> 9
                    137 -> 208
                    138 -> 79
                    139 -> 101
                    140 -> 194
                    141 -> 120
                    142 -> 118
                    143 -> 163
                    144 -> 77
                    145 -> 206
                    146 -> 82
                    147 -> 204
                    148 -> 161
                    149 -> 38
                    150 -> 241
                    151 -> 155
                    152 -> 7
                    153 -> 42
                    154 -> 248
                    155 -> 23
                    156 -> 220
                    157 -> 76
                    158 -> 184
                    159 -> 199
                    160 -> 225
                    161 -> 89
                    162 -> 174
                    163 -> 119
                    164 -> 97
                    165 -> 18
                    166 -> 169
                    167 -> 65
                    168 -> 121
                    169 -> 107
                    170 -> 154
                    171 -> 112
                    172 -> 244
                    173 -> 243
                    174 -> 68
                    175 -> 176
                    176 -> 179
                    177 -> 162
                    178 -> 12
                    179 -> 168
                    180 -> 158
                    181 -> 36
                    182 -> 29
                    183 -> 16
                    184 -> 105
                    185 -> 75
                    186 -> 109
                    187 -> 96
                    188 -> 140
                    189 -> 135
                    190 -> 54
                    191 -> 0
                    192 -> 150
                    193 -> 110
                    194 -> 113
                    195 -> 151
                    196 -> 170
                    197 -> 211
                    198 -> 123
                    199 -> 178
                    200 -> 62
                    201 -> 193
                    202 -> 210
                    203 -> 232
                    204 -> 143
                    205 -> 81
                    206 -> 40
                    207 -> 201
                    208 -> 233
                    209 -> 100
                    210 -> 35
                    211 -> 2
                    212 -> 240
                    213 -> 1
                    214 -> 3
                    215 -> 108
                    216 -> 19
                    217 -> 87
                    218 -> 247
                    219 -> 190
                    220 -> 235
                    221 -> 159
                    222 -> 245
                    223 -> 90
                    224 -> 192
                    225 -> 253
                    226 -> 122
                    227 -> 63
                    228 -> 231
                    229 -> 166
                    230 -> 6
                    231 -> 188
                    232 -> 226
                    233 -> 83
                    234 -> 5
                    235 -> 11
                    236 -> 64
                    237 -> 237
                    238 -> 238
                    239 -> 55
                    240 -> 58
                    241 -> 71
                    242 -> 173
                    243 -> 67
                    244 -> 198
                    245 -> 191
                    246 -> 14
                    247 -> 48
                    248 -> 197
                    249 -> 250
                    250 -> 95
                    251 -> 130
                    252 -> 27
                    253 -> 149
                    254 -> 157
                    else -> 114
                }
                // This takes the low byte of secret xor selector minus the offset, giving
                // -255..255. For example, low byte 10 and offset 20 give -10, which wraps to 246.
                val secretLow = (secret xor selector and 0xff) - rotation
                var lowState = if (secretLow < 0) secretLow + 256 else secretLow
                // Bits 8..15 of secret xor selector, after the mask and shift, lie in 0..255
                // before the same offset and wrap.
                val secretHigh = (secret xor selector and 0xffff).ushr(8) - rotation
                var highState = if (secretHigh < 0) secretHigh + 256 else secretHigh
                // Even positions use the low state and odd positions the high one. Each state is
                // then rotated left by 5 bits within 8 bits and mixed with the char just decoded.
                // Every char therefore depends on all earlier ones, so an entry can only be
                // decoded whole, from index 0.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        // Only the low 8 bits of the char change, because the state always stays
                        // in 0..255.
                        chars[i] = (chars[i].code xor lowState).toChar()
                        lowState = (lowState shl 5 or lowState.ushr(3) xor chars[i].code) and 255
                    } else {
                        chars[i] = (chars[i].code xor highState).toChar()
                        highState = (highState shl 5 or highState.ushr(3) xor chars[i].code) and 255
                    }
                }
                // Interning makes equal decoded strings share one instance. After this line the
                // entry is non-null, so the nullable return is only a declared type.
                stringTable[index] = String(chars).intern()
            }
            return stringTable[index]
        }

        // Links the call site once and caches it, or caches the linkage error.
        private fun site0(arg0: Long, arg1: Long): String {
            // Slot 0 is used only by this method. Each call site owns one cell index (0 and
            // 2..11), and slot 1 holds the bootstrap handle shared by all of them.
            val linked = CallSiteLinkage.cells[0] ?: try {
                // The bootstrap handle is resolved first, because site() needs it. Name and type
                // must match the invokeExact call below.
                CallSiteLinkage.keep(0, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", stringCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(0, null, error)
            }
            try {
                // invokeExact needs an exact type match with (long, long)String. The Long
                // parameters and the String cast supply that. Changing stringCallType alone makes
                // every call fail with WrongMethodTypeException.
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1) as String
            } catch (thrown: Throwable) {
                // Every throwable from the target, checked or not, is handed to pass, and whatever
                // it returns is thrown.
                throw CallSiteLinkage.pass(thrown)
            }
        }

        // Resolves the bootstrap method once and caches it, or caches the resolution error.
        private fun lookupHandle(): MethodHandle {
            // Resolved lazily on the first site linking, then read from slot 1 by every later
            // site.
            val linked = CallSiteLinkage.cells[1] ?: try {
                // Looks up a static method "a" on Bootstrap with the shape (Lookup, String,
                // MethodType) -> CallSite.
                CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Bootstrap::class.java, "a", lookupType()), null)
            } catch (error: ReflectiveOperationException) {
                // Reflective failures such as a missing or inaccessible method are converted
                // through failure before being stored. LinkageError below is stored unchanged.
                CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(1, null, error)
            }
            // No catch surrounds this read, so whatever get() does with a stored failure reaches
            // the linking caller directly.
            return linked.get() as MethodHandle
        }

        /**
         * The parameter list is the standard bootstrap shape: lookup, name, type.
         */
        private fun lookupType(): MethodType {
            val parameterTypes: Array<Class<*>> = arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
            return MethodType.methodType(CallSite::class.java, *parameterTypes)
        }

        private fun stringCallType(): MethodType {
            // Primitive long for both arguments, matching the Long values passed to invokeExact.
            val parameterTypes: Array<Class<*>> = arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(String::class.java, *parameterTypes)
        }

        /**
         * Slot 2. Slots 2..11 share a name and a type but each gets its own CallSite, so they can
         * be bound to different targets.
         */
        private fun missingFieldLink1(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            val linked = CallSiteLinkage.cells[2] ?: try {
                CallSiteLinkage.keep(2, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(2, null, error)
            }
            try {
                // arg0 is typed Any, so it is passed as Object, matching missingFieldCallType
                // exactly. The result cast must stay MissingFieldException.
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun missingFieldCallType(): MethodType {
            // The first parameter is Object, so any reference is accepted without adaptation. The
            // Long.TYPE entries must stay primitive long.
            val parameterTypes: Array<Class<*>> = arrayOf(java.lang.Object::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(MissingFieldException::class.java, *parameterTypes)
        }

        /**
         * Slot 3, otherwise identical to missingFieldLink1.
         */
        private fun missingFieldLink2(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            val linked = CallSiteLinkage.cells[3] ?: try {
                CallSiteLinkage.keep(3, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(3, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Slot 4.
         */
        private fun missingFieldLink3(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            val linked = CallSiteLinkage.cells[4] ?: try {
                CallSiteLinkage.keep(4, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(4, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Slot 5.
         */
        private fun missingFieldLink4(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            val linked = CallSiteLinkage.cells[5] ?: try {
                CallSiteLinkage.keep(5, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(5, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Slot 6.
         */
        private fun missingFieldLink5(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            val linked = CallSiteLinkage.cells[6] ?: try {
                CallSiteLinkage.keep(6, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(6, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Slot 7.
         */
        private fun missingFieldLink6(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            val linked = CallSiteLinkage.cells[7] ?: try {
                CallSiteLinkage.keep(7, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(7, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Slot 8.
         */
        private fun missingFieldLink7(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            val linked = CallSiteLinkage.cells[8] ?: try {
                CallSiteLinkage.keep(8, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(8, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Slot 9.
         */
        private fun missingFieldLink8(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            val linked = CallSiteLinkage.cells[9] ?: try {
                CallSiteLinkage.keep(9, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(9, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Slot 10.
         */
        private fun missingFieldLink9(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            val linked = CallSiteLinkage.cells[10] ?: try {
                CallSiteLinkage.keep(10, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(10, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Slot 11, the highest cell index used.
         */
        private fun missingFieldLink10(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            val linked = CallSiteLinkage.cells[11] ?: try {
                CallSiteLinkage.keep(11, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(11, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }
    }
}
