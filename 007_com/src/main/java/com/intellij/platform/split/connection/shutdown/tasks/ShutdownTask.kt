/*
 * Runs a connection's shutdown pump: it repeatedly reads frames from the owning FrameChannel and
 * hands each one back through sendFrame until the coroutine scope is cancelled, the channel closes
 * or readFrame returns null. Expected ways of stopping, such as cancellation, interrupts or a
 * closed channel, are only logged. Any other Throwable may be reported through sendError. After
 * the loop, whatever the exit path, the channel and the outgoing and error write buffers are
 * closed in that order, and each close ignores its own failure. The companion masks the log texts
 * and unmasks each one lazily into a cache.
 */
package com.intellij.platform.split.connection.shutdown.tasks

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import tlschannel.NeedsReadException
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException

/**
 * Holds no state of its own; it acts on the owner's channel, frame reader and sender, and its
 * outgoing and errors buffers.
 */
internal class ShutdownTask(private val owner: FrameChannel) {
  /**
   * Suspends until the loop ends, then always runs the three cleanup steps before it returns.
   */
  suspend fun run(scope: CoroutineScope) {
    val logger: Logger = FrameChannel.LOG
    logger.info(owner.name + decodeString(679860090 + 14533, 679860090 + 13127, STRING_KEY))
    try {
      // Both conditions are checked before each read, so a cancellation or a close during
      // sendFrame stops the loop at the next turn.
      while (scope.isActive && owner.channel.isOpen) {
        val frame = owner.readFrame()
        // A null frame is treated as end of input: it is logged and the loop ends without any
        // error report.
        if (frame == null) {
          logger.info(owner.name + decodeString(679860090 + 14532, 679860090 + 34398, STRING_KEY))
          break
        }
        owner.sendFrame(frame)
      }
    }
    catch (ce: CancellationException) {
      // The first five handlers only log. ClosedByInterruptException must stay ahead of
      // ClosedChannelException because it is a subclass and would otherwise be caught by the
      // broader handler.
      logger.info(owner.name + decodeString(679860090 + 14531, 679860090 + 35316, STRING_KEY))
    }
    catch (ex: ClosedByInterruptException) {
      logger.info(owner.name + decodeString(679860090 + 14530, 679860090 + 34384, STRING_KEY))
    }
    catch (ex: InterruptedException) {
      logger.info(owner.name + decodeString(679860090 + 14529, -679860090 - 42343, STRING_KEY))
    }
    catch (ex: ClosedChannelException) {
      logger.info(owner.name + decodeString(679860090 + 14528, -679860090 - 27460, STRING_KEY))
    }
    catch (e: NeedsReadException) {
      logger.info(owner.name + decodeString(679860090 + 14527, -679860090 - 30258, STRING_KEY))
    }
    catch (e: Throwable) {
      // Every unexpected failure logs its message first; the message may be null, and then it is
      // appended as "null".
      logger.info(owner.name + decodeString(679860090 + 14526, 679860090 + 24791, STRING_KEY) + e.message)
      // A message containing the marker text is logged but not reported. A null message makes the
      // check evaluate to null, which is not true, so such a failure is reported.
      if (e.message?.contains(decodeString(679860090 + 14525, 679860090 + 29439, STRING_KEY)) != true) {
        // Only non-IO failures are also logged at error level with their stack trace; IOExceptions
        // still reach sendError below.
        if (e !is IOException) {
          logger.error(owner.name + decodeString(679860090 + 14524, -679860090 - 35009, STRING_KEY) + e.message, e)
        }
        logger.info(owner.name + decodeString(679860090 + 14523, -679860090 - 36149, STRING_KEY) + e.message)
        owner.sendError(e)
      }
    }
    // Cleanup happens outside the loop's try, so it runs after normal ends and after caught
    // failures alike; an empty catch keeps the later steps running.
    try {
      // Logs the channel's identity hash and whether it was still open just before the close.
      logger.info(owner.name + decodeString(679860090 + 14522, 679860090 + 24172, STRING_KEY) +
                  owner.channel.hashCode() + decodeString(679860090 + 14521, 679860090 + 34575, STRING_KEY) +
                  owner.channel.isOpen)
      owner.channel.close()
    }
    catch (e: Throwable) {
    }
    try {
      logger.info(owner.name + decodeString(679860090 + 14520, 679860090 + 41482, STRING_KEY))
      // Closed after the channel, so no frame reader is still running when the outgoing buffer is
      // closed.
      owner.outgoing.createWriteBuffer().close()
    }
    catch (e: Throwable) {
    }
    try {
      logger.info(owner.name + decodeString(679860090 + 14519, 679860090 + 39575, STRING_KEY))
      owner.errors.createWriteBuffer().close()
    }
    catch (e: Throwable) {
    }
  }

  // Log texts are kept masked and unmasked lazily on first use.
  private companion object {
    /**
     * toInt keeps only the low 32 bits of the long literal.
     */
    private val STRING_KEY = 88965272691479L.toInt()

    /**
     * Filled once when the companion initialises; decodedStrings caches the fully unmasked text
     * for each slot of the same index.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(16)

    // Splits the two packed blocks into length-prefixed segments and removes the first mask layer.
    private fun unpackStrings(): Array<String?> {
      // Holds up to 16 segments; count advances once per segment across both blocks.
      val result = arrayOfNulls<String>(16)
      var count = 0
      var data = ""
      // Length of the first segment; each later length is read from the character that follows the
      // previous segment.
      var segmentLength = '+'.code
      var key = 81
      var position = -1
      var secondBlock = false
      while (true) {
        // Skips past the length character; on the first turn it moves from -1 to 0.
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        for (index in chars.indices) {
          // Each character is XORed with the block key combined with a mask that repeats every
          // seven positions within the segment.
          chars[index] = (chars[index].code xor (key xor segmentMask(index))).toChar()
        }
        result[count++] = String(chars).intern()
        position += segmentLength
        // If characters remain, the one at position is the next segment's length, and the segment
        // after it starts one character later.
        if (position < data.length) {
          segmentLength = data[position].code
          continue
        }
        // The second block ends unpacking; the first block instead switches data, first length and
        // key, then continues.
        if (secondBlock) {
          return result
        }
        data = ""
        segmentLength = '3'.code
        key = 93
        position = -1
        secondBlock = true
      }
    }

    /**
     * Cycles with period 7 by index, so index 7 reuses the mask of index 0.
     */
    private fun segmentMask(index: Int): Int = when (index % 7) {
      0 -> 36
      1 -> 109
      2 -> 125
      3 -> 7
      4 -> 96
      5 -> 123
      else -> 9
    }

    /**
     * Maps id to a cache slot, unmasks that slot's text on first use with two rolling keys, one
     * for even positions and one for odd positions, and returns the cached string afterwards.
     */
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      val index = (id xor key xor 0xfffff328.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first masked character picks an offset that is subtracted from both
        // starting keys.
        val offset = charKeyOffset(chars[0].code and 0xff)
        val mixed = seed xor key
        // The low byte of seed xor key seeds the even key; a negative result wraps, so 10 - 30
        // becomes 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3, so 1 becomes 32, then mixes in the just-unmasked
            // character; each position therefore depends on the earlier ones of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * A fixed byte-to-offset table for the values 0 through 254; 255 falls through to the else
     * branch.
     */
    private fun charKeyOffset(value: Int): Int = when (value) {
      0 -> 160
      1 -> 204
      2 -> 25
      3 -> 252
      4 -> 2
      5 -> 191
      6 -> 156
      7 -> 79
      8 -> 171
      9 -> 105
      10 -> 198
      11 -> 45
      12 -> 57
      13 -> 135
      14 -> 214
      15 -> 62
      16 -> 46
      17 -> 64
      18 -> 90
      19 -> 56
      20 -> 92
      21 -> 127
      22 -> 131
      23 -> 77
      24 -> 236
      25 -> 118
      26 -> 72
      27 -> 253
      28 -> 238
      29 -> 143
      30 -> 104
      31 -> 134
      32 -> 61
      33 -> 122
      34 -> 83
      35 -> 7
      36 -> 111
      37 -> 241
      38 -> 161
      39 -> 167
      40 -> 220
      41 -> 32
      42 -> 147
      43 -> 19
      44 -> 249
      45 -> 233
      46 -> 221
      47 -> 189
      48 -> 38
      49 -> 130
      50 -> 166
      51 -> 59
      52 -> 207
      53 -> 197
      54 -> 49
      55 -> 188
      56 -> 8
      57 -> 185
      58 -> 85
      59 -> 172
      60 -> 107
      61 -> 54
      62 -> 9
      63 -> 157
      64 -> 82
      65 -> 50
      66 -> 232
      67 -> 250
      68 -> 162
      69 -> 23
      70 -> 138
      71 -> 128
      72 -> 226
      73 -> 1
      74 -> 5
      75 -> 29
      76 -> 74
      77 -> 132
      78 -> 245
      79 -> 187
      80 -> 88
      81 -> 222
      82 -> 159
      83 -> 243
      84 -> 75
      85 -> 137
      86 -> 200
      87 -> 153
      88 -> 12
      89 -> 202
      90 -> 69
      91 -> 146
      92 -> 229
      93 -> 175
      94 -> 133
      95 -> 170
      96 -> 3
      97 -> 48
      98 -> 4
      99 -> 6
      100 -> 208
      101 -> 65
      102 -> 101
      103 -> 240
      104 -> 190
      105 -> 155
      106 -> 42
      107 -> 230
      108 -> 17
      109 -> 31
      110 -> 192
      111 -> 66
      112 -> 103
      113 -> 37
      114 -> 123
      115 -> 144
      116 -> 168
      117 -> 55
      118 -> 180
      119 -> 129
      120 -> 235
      121 -> 246
      122 -> 15
      123 -> 173
      124 -> 184
      125 -> 181
      126 -> 52
      127 -> 108
      128 -> 86
      129 -> 212
      130 -> 234
      131 -> 102
      132 -> 158
      133 -> 255
      134 -> 33
      135 -> 149
      136 -> 237
      137 -> 81
      138 -> 174
      139 -> 116
      140 -> 206
      141 -> 216
      142 -> 53
      143 -> 151
      144 -> 28
      145 -> 97
      146 -> 194
      147 -> 223
      148 -> 34
      149 -> 26
      150 -> 100
      151 -> 94
      152 -> 117
      153 -> 22
      154 -> 164
      155 -> 16
      156 -> 119
      157 -> 40
      158 -> 213
      159 -> 186
      160 -> 93
      161 -> 35
      162 -> 217
      163 -> 91
      164 -> 21
      165 -> 139
      166 -> 163
      167 -> 115
      168 -> 154
      169 -> 87
      170 -> 210
      171 -> 227
      172 -> 30
      173 -> 242
      174 -> 209
      175 -> 218
      176 -> 51
      177 -> 98
      178 -> 113
      179 -> 203
      180 -> 24
      181 -> 78
      182 -> 58
      183 -> 14
      184 -> 68
      185 -> 201
      186 -> 182
      187 -> 148
      188 -> 13
      189 -> 89
      190 -> 63
      191 -> 84
      192 -> 244
      193 -> 0
      194 -> 219
      195 -> 224
      196 -> 70
      197 -> 43
      198 -> 39
      199 -> 215
      200 -> 95
      201 -> 96
      202 -> 121
      203 -> 176
      204 -> 152
      205 -> 20
      206 -> 142
      207 -> 141
      208 -> 193
      209 -> 254
      210 -> 239
      211 -> 150
      212 -> 247
      213 -> 165
      214 -> 120
      215 -> 110
      216 -> 178
      217 -> 177
      218 -> 179
      219 -> 18
      220 -> 183
      221 -> 248
      222 -> 140
      223 -> 73
      224 -> 60
      225 -> 195
      226 -> 41
      227 -> 145
      228 -> 36
      229 -> 106
      230 -> 169
      231 -> 126
      232 -> 47
      233 -> 231
      234 -> 76
      235 -> 112
      236 -> 109
      237 -> 228
      238 -> 124
      239 -> 71
      240 -> 80
      241 -> 125
      242 -> 136
      243 -> 251
      244 -> 27
      245 -> 44
      246 -> 205
      247 -> 114
      248 -> 225
      249 -> 211
      250 -> 196
      251 -> 10
      252 -> 99
      253 -> 11
      254 -> 199
      else -> 67
    }
  }
}
