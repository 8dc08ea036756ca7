/*
 * Holds a serializable pair of a key and an optional value that implements KeyValue, with equality
 * based on both fields, a matching hash and a copy helper. Its toString builds text from two
 * entries of a private string table, which decodeString decodes on demand. The companion's init
 * unpacks that table into stringsStatic when the class loads. decodeString then reads entries by
 * slot and stores each result in decodedStrings, so later calls for the same slot reuse the stored
 * string.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.KeyValue

import kotlinx.serialization.Serializable

/**
 * The serialization plugin encodes the two constructor properties, and value falls back to its
 * null default when the input omits it.
 */
@Serializable
class StringPair(override val key: String, override val value: String? = null) : KeyValue {
  /**
   * Two pairs are equal only when both key and value match, so two pairs with the same key and
   * null values are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is StringPair) return false

    return key == other.key &&
           value == other.value
  }

  /**
   * Combines the key hash times 31 with the value hash, counting a null value as 0, so equal pairs
   * always hash alike; a key hashing to 1 with a null value gives 31.
   */
  override fun hashCode(): Int = 31 * key.hashCode() + (value?.hashCode() ?: 0)
  /**
   * A null value appears as the text null because string templates render null that way; the two
   * literal pieces come from the string table.
   */
  override fun toString(): String = "${decodeString(-1355424370, -1355446872, 1355417948)}$key${decodeString(-1355424369, 1355431484, 1355417948)}$value"

  /**
   * Omitted arguments keep this pair's fields, so copy(value = null) clears only the value and
   * keeps the key.
   */
  fun copy(key: String = this.key, value: String? = this.value) = StringPair(key, value)

  fun getKeyCopy() = key
  fun getValueCopy() = value

  companion object {
    // Decodes entry (index xor salt) of the string table; the key seeds the rolling xor, results are cached
    private fun decodeString(index: Int, key: Int, salt: Int): String {
      if (stringsStatic.isEmpty()) return ""
      // Masking to 16 bits keeps the slot in 0..65535, but it must also fall inside the table,
      // which holds at most seven entries.
      val slot = (index xor salt xor -0x2b30) and 0xFFFF
      // A slot is decoded only while its cache entry is still null.
      if (decodedStrings[slot] == null) {
        val chars = stringsStatic[slot]!!.toCharArray()
        // The low byte of the first character picks a shift from this fixed table; only code 255
        // reaches the else branch.
        val shift = when (chars[0].code and 0xff) {
          0 -> 158
          1 -> 139
          2 -> 5
          3 -> 73
          4 -> 128
          5 -> 46
          6 -> 50
          7 -> 122
          8 -> 144
          9 -> 127
          10 -> 8
          11 -> 219
          12 -> 190
          13 -> 55
          14 -> 17
          15 -> 135
          16 -> 11
          17 -> 198
          18 -> 193
          19 -> 80
          20 -> 78
          21 -> 1
          22 -> 37
          23 -> 171
          24 -> 74
          25 -> 150
          26 -> 157
          27 -> 218
          28 -> 208
          29 -> 147
          30 -> 20
          31 -> 131
          32 -> 84
          33 -> 231
          34 -> 93
          35 -> 90
          36 -> 94
          37 -> 86
          38 -> 12
          39 -> 22
          40 -> 192
          41 -> 48
          42 -> 119
          43 -> 26
          44 -> 58
          45 -> 3
          46 -> 19
          47 -> 241
          48 -> 125
          49 -> 253
          50 -> 110
          51 -> 165
          52 -> 81
          53 -> 252
          54 -> 103
          55 -> 204
          56 -> 29
          57 -> 209
          58 -> 82
          59 -> 43
          60 -> 141
          61 -> 87
          62 -> 124
          63 -> 182
          64 -> 195
          65 -> 223
          66 -> 196
          67 -> 239
          68 -> 63
          69 -> 180
          70 -> 162
          71 -> 105
          72 -> 176
          73 -> 54
          74 -> 242
          75 -> 225
          76 -> 160
          77 -> 211
          78 -> 251
          79 -> 47
          80 -> 31
          81 -> 0
          82 -> 214
          83 -> 236
          84 -> 72
          85 -> 221
          86 -> 101
          87 -> 97
          88 -> 77
          89 -> 79
          90 -> 159
          91 -> 207
          92 -> 227
          93 -> 35
          94 -> 191
          95 -> 220
          96 -> 148
          97 -> 99
          98 -> 24
          99 -> 151
          100 -> 200
          101 -> 164
          102 -> 161
          103 -> 40
          104 -> 68
          105 -> 167
          106 -> 21
          107 -> 240
          108 -> 175
          109 -> 169
          110 -> 146
          111 -> 249
          112 -> 194
          113 -> 62
          114 -> 64
          115 -> 163
          116 -> 212
          117 -> 173
          118 -> 183
          119 -> 132
          120 -> 118
          121 -> 254
          122 -> 199
          123 -> 203
          124 -> 246
          125 -> 65
          126 -> 201
          127 -> 184
          128 -> 152
          129 -> 181
          130 -> 70
          131 -> 49
          132 -> 123
          133 -> 156
          134 -> 30
          135 -> 120
          136 -> 166
          137 -> 52
          138 -> 137
          139 -> 33
          140 -> 98
          141 -> 154
          142 -> 114
          143 -> 41
          144 -> 61
          145 -> 215
          146 -> 255
          147 -> 121
          148 -> 25
          149 -> 88
          150 -> 247
          151 -> 230
          152 -> 96
          153 -> 244
          154 -> 235
          155 -> 4
          156 -> 245
          157 -> 111
          158 -> 27
          159 -> 178
          160 -> 153
          161 -> 134
          162 -> 172
          163 -> 28
          164 -> 133
          165 -> 155
          166 -> 57
          167 -> 243
          168 -> 23
          169 -> 188
          170 -> 228
          171 -> 186
          172 -> 197
          173 -> 60
          174 -> 6
          175 -> 226
          176 -> 16
          177 -> 213
          178 -> 104
          179 -> 18
          180 -> 130
          181 -> 170
          182 -> 85
          183 -> 109
          184 -> 187
          185 -> 189
          186 -> 168
          187 -> 112
          188 -> 69
          189 -> 145
          190 -> 32
          191 -> 42
          192 -> 202
          193 -> 66
          194 -> 233
          195 -> 113
          196 -> 34
          197 -> 177
          198 -> 108
          199 -> 44
          200 -> 56
          201 -> 142
          202 -> 76
          203 -> 75
          204 -> 53
          205 -> 38
          206 -> 107
          207 -> 115
          208 -> 217
          209 -> 206
          210 -> 117
          211 -> 14
          212 -> 179
          213 -> 9
          214 -> 95
          215 -> 216
          216 -> 248
          217 -> 13
          218 -> 174
          219 -> 229
          220 -> 238
          221 -> 232
          222 -> 45
          223 -> 210
          224 -> 222
          225 -> 100
          226 -> 138
          227 -> 116
          228 -> 15
          229 -> 106
          230 -> 51
          231 -> 224
          232 -> 91
          233 -> 89
          234 -> 67
          235 -> 250
          236 -> 205
          237 -> 2
          238 -> 71
          239 -> 129
          240 -> 237
          241 -> 149
          242 -> 234
          243 -> 126
          244 -> 185
          245 -> 92
          246 -> 10
          247 -> 83
          248 -> 39
          249 -> 36
          250 -> 136
          251 -> 59
          252 -> 140
          253 -> 143
          254 -> 7
          else -> 102
        }

        // The low byte of key xor salt, minus the shift, is wrapped back into 0..255; a byte of
        // 0x10 with a shift of 0x30 gives -32, which becomes 224.
        var lowKey = ((key xor salt) and 0xFF) - shift
        if (lowKey < 0) {
          lowKey += 0x100
        }
        // Bits 8 to 15 of key xor salt go through the same subtract-and-wrap step to seed the key
        // for odd positions.
        var highKey = (((key xor salt) and 0xFFFF).ushr(8)) - shift
        if (highKey < 0) {
          highKey += 0x100
        }

        // Even positions use lowKey and odd positions use highKey. After each character, that key
        // is rotated right by 3 within 8 bits and xored with the character just produced, so each
        // output depends on earlier characters of the same parity. A key of 0x01 rotates to 0x20.
        for (position in chars.indices) {
          val current = chars[position]
          if (position % 2 == 0) {
            chars[position] = (current.code xor lowKey).toChar()
            lowKey = 0xff and ((lowKey.ushr(3) or (lowKey shl 5)) xor chars[position].code)
          } else {
            chars[position] = (current.code xor highKey).toChar()
            highKey = 0xff and ((highKey.ushr(3) or (highKey shl 5)) xor chars[position].code)
          }

        }
        // Interning makes repeated decodes of equal text share one String instance.
        decodedStrings[slot] = String(chars).intern()
      }
      // The non-null assertion holds because the slot was filled above if it was empty.
      return decodedStrings[slot]!!
    }

    /**
     * Holds the unpacked entries, still encoded, indexed by slot.
     */
    private val stringsStatic: Array<String?>
    /**
     * Caches decoded text per slot and has the same capacity as the unpacked table.
     */
    private val decodedStrings: Array<String?>

    // Unpacks the encrypted string table: two blocks of length-prefixed chunks, each xored with its own key
    init {
      // There is room for seven entries, and count tracks how many are filled.
      val decoded = arrayOfNulls<String>(7)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 15
      // Starting at -1 makes the increment at the top of the loop land on the first character. For
      // later chunks, the same increment steps over the length-prefix character.
      var position = -1
      var blockKey = 97
      var secondBlock = false
      while (dataLength > 0) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var charIndex = 0
        do {
          // The mask repeats every seven characters and is combined with the current block's key
          // before xoring.
          val mask = when (charIndex % 7) {
            0 -> 85
            1 -> 28
            2 -> 121
            3 -> 59
            4 -> 103
            5 -> 68
            else -> 67
          }
          chars[charIndex] = (chars[charIndex].code xor (blockKey xor mask)).toChar()
          charIndex++
        } while (charIndex < chars.size)
        decoded[count++] = String(chars).intern()
        // Position now points at the next chunk's length prefix, and that character's code becomes
        // the next chunk length.
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // The loop ends once the second block runs out of data.
        if (secondBlock) {
          break
        }
        // The loop switches to the second block, which has its own first chunk length and key.
        data = ""
        dataLength = data.length
        chunkLength = 6
        position = -1
        blockKey = 42
        secondBlock = true
      }
      // The table is trimmed to the entries actually unpacked, so unused capacity does not count
      // as valid slots.
      stringsStatic = decoded.copyOf(count)
      decodedStrings = arrayOfNulls(7)
    }
  }
}
