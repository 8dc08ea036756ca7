/*
 * Holds a session's client certificate set, session id, project name and user name as a
 * serializable record, whose text form joins the fields with label strings recovered at run time.
 * When the companion object loads, unpackStrings splits packed text into chunks and XORs each char
 * with a cycling mask to fill stringTable. decrypt then picks an entry by index, unscrambles it
 * with two rolling bytes and caches the result.
 */
package com.jetbrains.codeWithMe.certificates

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionInfo(
  val client: CertificateSet,
  val sessionId: Long,
  val projectName: String,
  var userName: String
) {
  override fun toString(): String {
    // toInt keeps the low 32 bits of the Long literal; all four decrypt calls share this seed.
    val seed = 69858896194479L.toInt()
    // Each first argument, XORed with the seed and 32660, picks a table index; each second
    // argument, XORed with the seed, supplies the two starting bytes.
    return decrypt(1253160270 - 24849, 1253160270 - 41348, seed) + client +
      decrypt(1253160270 - 24850, 1253160270 - 16854, seed) + sessionId +
      decrypt(1253160270 - 24859, -1253160270 + 25045, seed) + projectName +
      decrypt(1253160270 - 24860, 1253160270 - 22474, seed) + userName + ""
  }

  companion object {
    // Substitution table indexed by the low byte of an entry's first char
    private val key = intArrayOf(
      207, 187, 159, 36, 215, 48, 251, 104, 178, 246, 16, 5, 8, 138, 20, 42,
      79, 123, 150, 87, 221, 2, 120, 27, 253, 134, 247, 163, 45, 137, 71, 93,
      23, 96, 95, 161, 173, 236, 81, 200, 70, 109, 114, 162, 201, 231, 103, 180,
      111, 252, 31, 50, 188, 9, 59, 132, 107, 153, 0, 21, 67, 61, 154, 37,
      44, 184, 198, 235, 122, 205, 181, 144, 83, 241, 65, 255, 126, 118, 238, 127,
      218, 206, 208, 194, 91, 18, 68, 195, 110, 1, 108, 74, 186, 209, 239, 113,
      227, 69, 131, 234, 228, 182, 78, 167, 177, 210, 14, 170, 54, 133, 223, 147,
      214, 129, 99, 64, 13, 229, 12, 90, 145, 190, 191, 3, 189, 72, 41, 29,
      60, 237, 222, 28, 98, 220, 46, 240, 169, 216, 34, 15, 139, 248, 166, 66,
      142, 73, 92, 51, 230, 160, 249, 172, 224, 225, 49, 213, 25, 175, 97, 156,
      245, 164, 199, 203, 88, 52, 148, 24, 128, 32, 101, 183, 219, 89, 157, 226,
      185, 217, 174, 197, 165, 243, 193, 63, 102, 100, 30, 53, 204, 39, 35, 80,
      94, 202, 17, 158, 179, 38, 130, 121, 58, 140, 117, 84, 4, 112, 155, 233,
      135, 192, 212, 26, 19, 22, 57, 119, 136, 242, 152, 47, 77, 85, 116, 196,
      146, 250, 6, 86, 254, 7, 244, 176, 106, 211, 141, 43, 115, 171, 105, 124,
      143, 168, 10, 82, 33, 75, 62, 11, 232, 40, 76, 149, 125, 56, 151, 55
    )

    private val stringTable: Array<String?> = unpackStrings()

    /**
     * One slot per table entry, left null until decrypt first builds that string.
     */
    private val stringCache: Array<String?> = arrayOfNulls(14)

    private fun unpackStrings(): Array<String?> {
      // The size must cover the chunks of both blobs together, or table[count++] throws.
      val table = arrayOfNulls<String>(14)
      val count = unpackBlob("", 9, 100, table, 0)
      // The second blob appends from the count the first returned.
      unpackBlob("", 10, 28, table, count)
      return table
    }

    // Each chunk's length is stored in the char just before it; the first length is given
    private fun unpackBlob(blob: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var chunkLength = firstLength
      // Starting at -1 makes the increment at the top land on 0 for the first chunk and later skip
      // the length char.
      var pos = -1
      while (true) {
        pos++
        val chars = blob.substring(pos, pos + chunkLength).toCharArray()
        var j = 0
        do {
          val mix = when (j % 7) {
            0 -> 92
            1 -> 25
            2 -> 17
            3 -> 55
            4 -> 91
            5 -> 114
            else -> 64
          }
          // XOR with the same mask is self-inverse, so this restores the packed chars.
          chars[j] = (chars[j].code xor (seed xor mix)).toChar()
          j++
        } while (j < chars.size)
        table[count++] = String(chars).intern()
        pos += chunkLength
        // Returns the next free index.
        if (pos >= blob.length) return count
        chunkLength = blob[pos].code
      }
    }

    private fun decrypt(i0: Int, i1: Int, i2: Int): String {
      val i = (i0 xor i2 xor 32660) and 0xFFFF
      if (stringCache[i] == null) {
        val chars = stringTable[i]!!.toCharArray()
        val mask = 255
        val codeOffset = key[chars[0].code and mask]
        val mixed = i1 xor i2
        // Negative bases wrap into 0..255; for example a low byte of 10 with offset 30 gives -20,
        // then 236.
        var currentBase = (mixed and mask) - codeOffset
        if (currentBase < 0) currentBase += 256
        var alternateBase = ((mixed and 0xFFFF) ushr 8) - codeOffset
        if (alternateBase < 0) alternateBase += 256
        for (pos in chars.indices) {
          val chr = chars[pos]
          if (pos % 2 == 0) {
            chars[pos] = (chr.code xor currentBase).toChar()
            // Rotates the base right by 3 within 8 bits, then mixes in the decoded char, so each
            // even position depends on the earlier even ones; odd positions do the same with their
            // own base.
            currentBase = (((currentBase ushr 3) or (currentBase shl 5)) xor chars[pos].code) and mask
          } else {
            chars[pos] = (chr.code xor alternateBase).toChar()
            alternateBase = (((alternateBase ushr 3) or (alternateBase shl 5)) xor chars[pos].code) and mask
          }
        }
        stringCache[i] = String(chars).intern()
      }
      return stringCache[i]!!
    }
  }
}
