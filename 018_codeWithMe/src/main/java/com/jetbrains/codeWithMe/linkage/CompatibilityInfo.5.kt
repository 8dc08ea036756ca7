package com.jetbrains.codeWithMe.linkage

import com.jetbrains.rd.ide.model.BootstrapHost
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

@Serializable
class CompatibilityInfo(private val value: String?) {

  private companion object {
    // Encoded string table and its lazily filled cache of decoded strings.
    private val encodedStrings: Array<String>
    private val decodedStrings: Array<String?>

    // Decodes the string at the slot selected by the keys and caches it.
    private fun decode(slot: Int, seed: Int, mask: Int): String {
      // The slot and mask are combined with a fixed constant and cut to 16 bits, so the index is
      // always 0..65535. For example, when slot xor mask is 0 the index is 0xf237, which is 62007.
      // Both tables must be at least that long, or the lookup throws
      // ArrayIndexOutOfBoundsException.
      val index = (slot xor mask xor 0xfffff237.toInt()) and 0xffff
      // Each entry is decoded at most once per non-null result. Later calls return the cached,
      // interned string.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index].toCharArray()
        // The low byte of the first encoded char selects the shift from this fixed table. The
        // first char is then decoded like any other. An empty encoded entry throws here, before
        // any decoding.
        val shift = when (chars[0].code and 0xff) {
          0 -> 126
          1 -> 26
          2 -> 162
          3 -> 191
          4 -> 31
          5 -> 72
          6 -> 68
          7 -> 157
          8 -> 77
          9 -> 202
          10 -> 171
          11 -> 61
          12 -> 249
          13 -> 247
          14 -> 130
          15 -> 224
          16 -> 149
          17 -> 122
          18 -> 11
          19 -> 51
          20 -> 227
          21 -> 116
          22 -> 253
          23 -> 192
          24 -> 173
          25 -> 21
          26 -> 23
          27 -> 39
          28 -> 128
          29 -> 1
          30 -> 163
          31 -> 124
          32 -> 100
          33 -> 117
          34 -> 82
          35 -> 241
          36 -> 222
          37 -> 75
          38 -> 135
          39 -> 196
          40 -> 180
          41 -> 74
          42 -> 17
          43 -> 32
          44 -> 59
          45 -> 57
          46 -> 94
          47 -> 42
          48 -> 41
          49 -> 254
          50 -> 174
          51 -> 195
          52 -> 148
          53 -> 67
          54 -> 45
          55 -> 217
          56 -> 140
          57 -> 29
          58 -> 19
          59 -> 106
          60 -> 214
          61 -> 121
          62 -> 243
          63 -> 83
          64 -> 132
          65 -> 207
          66 -> 208
          67 -> 28
          68 -> 198
          69 -> 223
          70 -> 209
          71 -> 125
          72 -> 204
          73 -> 230
          74 -> 147
          75 -> 104
          76 -> 189
          77 -> 3
          78 -> 205
          79 -> 47
          80 -> 12
          81 -> 60
          82 -> 168
          83 -> 203
          84 -> 84
          85 -> 154
          86 -> 183
          87 -> 13
          88 -> 190
          89 -> 156
          90 -> 87
          91 -> 71
          92 -> 80
          93 -> 215
          94 -> 150
          95 -> 22
          96 -> 33
          97 -> 49
          98 -> 134
          99 -> 101
          100 -> 138
          101 -> 113
          102 -> 220
          103 -> 175
          104 -> 70
          105 -> 169
          106 -> 109
          107 -> 96
          108 -> 153
          109 -> 86
          110 -> 115
          111 -> 197
          112 -> 255
          113 -> 62
          114 -> 212
          115 -> 73
          116 -> 20
          117 -> 236
          118 -> 119
          119 -> 105
          120 -> 145
          121 -> 231
          122 -> 90
          123 -> 187
          124 -> 48
          125 -> 98
          126 -> 200
          127 -> 170
          128 -> 37
          129 -> 252
          130 -> 107
          131 -> 219
          132 -> 137
          133 -> 179
          134 -> 159
          135 -> 40
          136 -> 9
          137 -> 89
          138 -> 120
          139 -> 152
          140 -> 15
          141 -> 194
          142 -> 91
          143 -> 92
          144 -> 30
          145 -> 97
          146 -> 218
          147 -> 81
          148 -> 10
          149 -> 64
          150 -> 199
          151 -> 146
          152 -> 129
          153 -> 229
          154 -> 36
          155 -> 216
          156 -> 185
          157 -> 27
          158 -> 251
          159 -> 2
          160 -> 43
          161 -> 54
          162 -> 56
          163 -> 136
          164 -> 44
          165 -> 188
          166 -> 193
          167 -> 102
          168 -> 76
          169 -> 24
          170 -> 177
          171 -> 240
          172 -> 63
          173 -> 213
          174 -> 172
          175 -> 93
          176 -> 8
          177 -> 210
          178 -> 158
          179 -> 58
          180 -> 79
          181 -> 38
          182 -> 232
          183 -> 165
          184 -> 65
          185 -> 237
          186 -> 184
          187 -> 66
          188 -> 0
          189 -> 53
          190 -> 123
          191 -> 142
          192 -> 164
          193 -> 103
          194 -> 211
          195 -> 139
          196 -> 248
          197 -> 242
          198 -> 34
          199 -> 141
          200 -> 239
          201 -> 78
          202 -> 7
          203 -> 69
          204 -> 50
          205 -> 110
          206 -> 55
          207 -> 234
          208 -> 88
          209 -> 118
          210 -> 178
          211 -> 246
          212 -> 161
          213 -> 108
          214 -> 127
          215 -> 14
          216 -> 225
          217 -> 245
          218 -> 112
          219 -> 244
          220 -> 226
          221 -> 133
          222 -> 18
          223 -> 235
          224 -> 5
          225 -> 52
          226 -> 238
          227 -> 6
          228 -> 151
          229 -> 4
          230 -> 85
          231 -> 111
          232 -> 201
          233 -> 16
          234 -> 181
          235 -> 144
          236 -> 114
          237 -> 233
          238 -> 143
          239 -> 95
          240 -> 25
          241 -> 206
          242 -> 167
          243 -> 228
          244 -> 186
          245 -> 99
          246 -> 166
          247 -> 176
          248 -> 221
          249 -> 160
          250 -> 155
          251 -> 131
          252 -> 250
          253 -> 35
          254 -> 46
          else -> 182
        }
        val key = seed xor mask
        // Even positions take their key from bits 0-7 of seed xor mask, and odd positions from
        // bits 8-15. Both keys are reduced by the shift modulo 256. For example, a low byte of 16
        // with shift 126 gives 16 - 126 + 256 = 146.
        var evenKey = (key and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((key and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          val c = chars[i]
          if (i % 2 == 0) {
            chars[i] = (c.code xor evenKey).toChar()
            // This rotates the key right by 3 within 8 bits, so 0x01 becomes 0x20. It then mixes
            // in the just-decoded char. Each key depends on every earlier char of the same parity,
            // so entries must be decoded from the start in order. Only the low 8 bits of the char
            // reach the key.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning makes equal decoded strings share one instance.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    private fun linkString(first: Long, second: Long): String {
      // Cell 0 belongs only to this call site. Each cell index in this object has exactly one
      // owner: 0 is the string site, 1 is the bootstrap handle, and 2 to 7 are the
      // MissingFieldException sites. Sharing an index would hand one caller another caller's
      // cached target.
      var linked = CallSiteLinkage.cells.get(0)
      if (linked == null) {
        // The first call links the site. A LinkageError is stored in the cell in place of the
        // site, so the cell is filled either way.
        linked = try {
          CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", stringType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(0, null, error)
        }
      }
      try {
        // invokeExact needs the call shape to match stringType() exactly: two Long arguments and a
        // String result. Changing either side alone makes the call fail with
        // WrongMethodTypeException.
        return (linked.get() as CallSite).target.invokeExact(first, second) as String
      } catch (thrown: Throwable) {
        // Every throwable from the target, checked or not, goes through CallSiteLinkage.pass
        // before it leaves this method.
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun bootstrapHandle(): MethodHandle {
      var linked = CallSiteLinkage.cells.get(1)
      if (linked == null) {
        linked = try {
          // The bootstrap method must be a static "a" on BootstrapHost with the shape from
          // bootstrapType(). A missing or inaccessible method raises a
          // ReflectiveOperationException, which is wrapped by CallSiteLinkage.failure. A
          // LinkageError is kept as it is.
          CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(BootstrapHost::class.java, "a", bootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
          CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(1, null, error)
        }
      }
      return linked.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
      // This is the standard invokedynamic bootstrap shape (Lookup, name, MethodType) returning a
      // CallSite.
      val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun stringType(): MethodType {
      val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
      return MethodType.methodType(String::class.java, parameters)
    }

    private fun linkMissingField1(argument: Any?, first: Long, second: Long): MissingFieldException {
      var linked = CallSiteLinkage.cells.get(2)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", missingFieldType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(2, null, error)
        }
      }
      try {
        // The argument is passed as Any?, and the result is cast to MissingFieldException. This
        // matches missingFieldType() exactly, as invokeExact requires.
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun missingFieldType(): MethodType {
      val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
      return MethodType.methodType(MissingFieldException::class.java, parameters)
    }

    /**
     * This follows the same pattern as linkMissingField1 but owns cell 3. Keeping the sites
     * separate gives each one its own cached target, even though they share one method type.
     */
    private fun linkMissingField2(argument: Any?, first: Long, second: Long): MissingFieldException {
      var linked = CallSiteLinkage.cells.get(3)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", missingFieldType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(3, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField3(argument: Any?, first: Long, second: Long): MissingFieldException {
      var linked = CallSiteLinkage.cells.get(4)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", missingFieldType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(4, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField4(argument: Any?, first: Long, second: Long): MissingFieldException {
      var linked = CallSiteLinkage.cells.get(5)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", missingFieldType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(5, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField5(argument: Any?, first: Long, second: Long): MissingFieldException {
      var linked = CallSiteLinkage.cells.get(6)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", missingFieldType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(6, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField6(argument: Any?, first: Long, second: Long): MissingFieldException {
      var linked = CallSiteLinkage.cells.get(7)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", missingFieldType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(7, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
  }
}
