/*
 * Joins a collection of byte arrays into one array and appends a UTF-8 string taken from a string
 * table that is decoded on demand. decodeString turns a slot and mask into a 16-bit table index,
 * decodes that entry the first time it is asked for, and stores the result in decodedCache. Later
 * calls read the cached string. concatenate and decodeString share only the static arrays, and the
 * two arrays must stay parallel so that one index names the same entry in each. identity and
 * rethrow$ are small exception helpers that keep no state.
 */
package com.jetbrains.codeWithMe.bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

// Helpers that concatenate byte arrays and decode the obfuscated string table.
public class CertificatePathValidator {
  private static final String text;
  /**
   * Source entries for decodeString, addressed by the index it derives. Every entry reached must
   * hold at least one char, because its first char picks the starting offset.
   */
  private static final String[] encodedStrings;
  /**
   * Parallel to encodedStrings, where null means not decoded yet. Once a slot is filled it is
   * returned as is and never decoded again.
   */
  private static final String[] decodedCache;

  // Joins all arrays and appends a decoded string as UTF-8.
  private static byte[] concatenate(final Collection<byte[]> collection) {
    // Narrowed to int at the call below, so only its low 32 bits act as the mask.
    final long seed = 74534688498294L;
    try {
      final ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // Arrays are written in the collection's iteration order. An empty collection yields just
      // the appended string's bytes, and a null element fails with a NullPointerException.
      for (final byte[] bytes : collection) {
        stream.write(bytes);
      }
      stream.write(decodeString(-173929890 - 23973, -173929890 - 11899, (int) seed).getBytes(StandardCharsets.UTF_8));
      return stream.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns its argument unchanged, null included.
   */
  private static Exception identity(final Exception e) {
    return e;
  }

  // Decodes an entry of the string table once and caches the interned result.
  private static String decodeString(final int slot, final int key, final int mask) {
    // XOR of slot, mask and a constant, kept to 16 bits, so the index lies in 0..65535 and must be
    // below both arrays' lengths or the lookup throws ArrayIndexOutOfBoundsException.
    final int index = (slot ^ mask ^ 0xede) & 0xffff;
    if (decodedCache[index] == null) {
      final char[] chars = encodedStrings[index].toCharArray();
      int degFixed = 0;
      // Only the low byte of the first char picks the starting offset. Every value 0..254 has its
      // own case and 255 falls to default, so each entry gets an offset in 0..255.
      switch (chars[0] & 0xff) {
        case 0 -> degFixed = 3;
        case 1 -> degFixed = 230;
        case 2 -> degFixed = 194;
        case 3 -> degFixed = 240;
        case 4 -> degFixed = 188;
        case 5 -> degFixed = 56;
        case 6 -> degFixed = 54;
        case 7 -> degFixed = 172;
        case 8 -> degFixed = 218;
        case 9 -> degFixed = 126;
        case 10 -> degFixed = 46;
        case 11 -> degFixed = 195;
        case 12 -> degFixed = 39;
        case 13 -> degFixed = 83;
        case 14 -> degFixed = 250;
        case 15 -> degFixed = 58;
        case 16 -> degFixed = 22;
        case 17 -> degFixed = 114;
        case 18 -> degFixed = 232;
        case 19 -> degFixed = 76;
        case 20 -> degFixed = 65;
        case 21 -> degFixed = 190;
        case 22 -> degFixed = 79;
        case 23 -> degFixed = 201;
        case 24 -> degFixed = 23;
        case 25 -> degFixed = 209;
        case 26 -> degFixed = 118;
        case 27 -> degFixed = 237;
        case 28 -> degFixed = 127;
        case 29 -> degFixed = 41;
        case 30 -> degFixed = 238;
        case 31 -> degFixed = 124;
        case 32 -> degFixed = 116;
        case 33 -> degFixed = 45;
        case 34 -> degFixed = 29;
        case 35 -> degFixed = 31;
        case 36 -> degFixed = 66;
        case 37 -> degFixed = 236;
        case 38 -> degFixed = 38;
        case 39 -> degFixed = 61;
        case 40 -> degFixed = 26;
        case 41 -> degFixed = 34;
        case 42 -> degFixed = 102;
        case 43 -> degFixed = 164;
        case 44 -> degFixed = 88;
        case 45 -> degFixed = 14;
        case 46 -> degFixed = 227;
        case 47 -> degFixed = 147;
        case 48 -> degFixed = 200;
        case 49 -> degFixed = 149;
        case 50 -> degFixed = 92;
        case 51 -> degFixed = 97;
        case 52 -> degFixed = 82;
        case 53 -> degFixed = 166;
        case 54 -> degFixed = 137;
        case 55 -> degFixed = 249;
        case 56 -> degFixed = 63;
        case 57 -> degFixed = 186;
        case 58 -> degFixed = 91;
        case 59 -> degFixed = 21;
        case 60 -> degFixed = 182;
        case 61 -> degFixed = 18;
        case 62 -> degFixed = 67;
        case 63 -> degFixed = 13;
        case 64 -> degFixed = 141;
        case 65 -> degFixed = 125;
        case 66 -> degFixed = 42;
        case 67 -> degFixed = 48;
        case 68 -> degFixed = 143;
        case 69 -> degFixed = 253;
        case 70 -> degFixed = 84;
        case 71 -> degFixed = 112;
        case 72 -> degFixed = 78;
        case 73 -> degFixed = 217;
        case 74 -> degFixed = 213;
        case 75 -> degFixed = 16;
        case 76 -> degFixed = 229;
        case 77 -> degFixed = 7;
        case 78 -> degFixed = 184;
        case 79 -> degFixed = 225;
        case 80 -> degFixed = 37;
        case 81 -> degFixed = 133;
        case 82 -> degFixed = 77;
        case 83 -> degFixed = 235;
        case 84 -> degFixed = 89;
        case 85 -> degFixed = 228;
        case 86 -> degFixed = 51;
        case 87 -> degFixed = 70;
        case 88 -> degFixed = 199;
        case 89 -> degFixed = 32;
        case 90 -> degFixed = 167;
        case 91 -> degFixed = 224;
        case 92 -> degFixed = 146;
        case 93 -> degFixed = 1;
        case 94 -> degFixed = 0;
        case 95 -> degFixed = 55;
        case 96 -> degFixed = 104;
        case 97 -> degFixed = 68;
        case 98 -> degFixed = 247;
        case 99 -> degFixed = 193;
        case 100 -> degFixed = 25;
        case 101 -> degFixed = 28;
        case 102 -> degFixed = 87;
        case 103 -> degFixed = 168;
        case 104 -> degFixed = 178;
        case 105 -> degFixed = 255;
        case 106 -> degFixed = 60;
        case 107 -> degFixed = 140;
        case 108 -> degFixed = 206;
        case 109 -> degFixed = 20;
        case 110 -> degFixed = 245;
        case 111 -> degFixed = 165;
        case 112 -> degFixed = 179;
        case 113 -> degFixed = 185;
        case 114 -> degFixed = 96;
        case 115 -> degFixed = 122;
        case 116 -> degFixed = 52;
        case 117 -> degFixed = 170;
        case 118 -> degFixed = 53;
        case 119 -> degFixed = 242;
        case 120 -> degFixed = 36;
        case 121 -> degFixed = 159;
        case 122 -> degFixed = 157;
        case 123 -> degFixed = 219;
        case 124 -> degFixed = 145;
        case 125 -> degFixed = 142;
        case 126 -> degFixed = 215;
        case 127 -> degFixed = 241;
        case 128 -> degFixed = 109;
        case 129 -> degFixed = 99;
        case 130 -> degFixed = 5;
        case 131 -> degFixed = 111;
        case 132 -> degFixed = 128;
        case 133 -> degFixed = 187;
        case 134 -> degFixed = 177;
        case 135 -> degFixed = 214;
        case 136 -> degFixed = 248;
        case 137 -> degFixed = 90;
        case 138 -> degFixed = 47;
        case 139 -> degFixed = 69;
        case 140 -> degFixed = 94;
        case 141 -> degFixed = 148;
        case 142 -> degFixed = 180;
        case 143 -> degFixed = 158;
        case 144 -> degFixed = 233;
        case 145 -> degFixed = 8;
        case 146 -> degFixed = 192;
        case 147 -> degFixed = 85;
        case 148 -> degFixed = 72;
        case 149 -> degFixed = 110;
        case 150 -> degFixed = 50;
        case 151 -> degFixed = 211;
        case 152 -> degFixed = 176;
        case 153 -> degFixed = 189;
        case 154 -> degFixed = 234;
        case 155 -> degFixed = 121;
        case 156 -> degFixed = 198;
        case 157 -> degFixed = 139;
        case 158 -> degFixed = 254;
        case 159 -> degFixed = 171;
        case 160 -> degFixed = 19;
        case 161 -> degFixed = 117;
        case 162 -> degFixed = 138;
        case 163 -> degFixed = 115;
        case 164 -> degFixed = 136;
        case 165 -> degFixed = 154;
        case 166 -> degFixed = 6;
        case 167 -> degFixed = 10;
        case 168 -> degFixed = 181;
        case 169 -> degFixed = 30;
        case 170 -> degFixed = 106;
        case 171 -> degFixed = 33;
        case 172 -> degFixed = 64;
        case 173 -> degFixed = 2;
        case 174 -> degFixed = 40;
        case 175 -> degFixed = 119;
        case 176 -> degFixed = 226;
        case 177 -> degFixed = 107;
        case 178 -> degFixed = 150;
        case 179 -> degFixed = 98;
        case 180 -> degFixed = 12;
        case 181 -> degFixed = 246;
        case 182 -> degFixed = 151;
        case 183 -> degFixed = 163;
        case 184 -> degFixed = 11;
        case 185 -> degFixed = 129;
        case 186 -> degFixed = 62;
        case 187 -> degFixed = 252;
        case 188 -> degFixed = 221;
        case 189 -> degFixed = 130;
        case 190 -> degFixed = 174;
        case 191 -> degFixed = 207;
        case 192 -> degFixed = 80;
        case 193 -> degFixed = 216;
        case 194 -> degFixed = 57;
        case 195 -> degFixed = 208;
        case 196 -> degFixed = 169;
        case 197 -> degFixed = 212;
        case 198 -> degFixed = 220;
        case 199 -> degFixed = 93;
        case 200 -> degFixed = 103;
        case 201 -> degFixed = 134;
        case 202 -> degFixed = 101;
        case 203 -> degFixed = 74;
        case 204 -> degFixed = 108;
        case 205 -> degFixed = 175;
        case 206 -> degFixed = 49;
        case 207 -> degFixed = 59;
        case 208 -> degFixed = 152;
        case 209 -> degFixed = 153;
        case 210 -> degFixed = 155;
        case 211 -> degFixed = 27;
        case 212 -> degFixed = 210;
        case 213 -> degFixed = 251;
        case 214 -> degFixed = 86;
        case 215 -> degFixed = 223;
        case 216 -> degFixed = 196;
        case 217 -> degFixed = 205;
        case 218 -> degFixed = 243;
        case 219 -> degFixed = 15;
        case 220 -> degFixed = 75;
        case 221 -> degFixed = 73;
        case 222 -> degFixed = 24;
        case 223 -> degFixed = 135;
        case 224 -> degFixed = 17;
        case 225 -> degFixed = 203;
        case 226 -> degFixed = 239;
        case 227 -> degFixed = 144;
        case 228 -> degFixed = 173;
        case 229 -> degFixed = 44;
        case 230 -> degFixed = 162;
        case 231 -> degFixed = 9;
        case 232 -> degFixed = 4;
        case 233 -> degFixed = 123;
        case 234 -> degFixed = 113;
        case 235 -> degFixed = 244;
        case 236 -> degFixed = 132;
        case 237 -> degFixed = 231;
        case 238 -> degFixed = 35;
        case 239 -> degFixed = 95;
        case 240 -> degFixed = 105;
        case 241 -> degFixed = 71;
        case 242 -> degFixed = 156;
        case 243 -> degFixed = 161;
        case 244 -> degFixed = 81;
        case 245 -> degFixed = 100;
        case 246 -> degFixed = 160;
        case 247 -> degFixed = 131;
        case 248 -> degFixed = 120;
        case 249 -> degFixed = 204;
        case 250 -> degFixed = 222;
        case 251 -> degFixed = 191;
        case 252 -> degFixed = 183;
        case 253 -> degFixed = 202;
        case 254 -> degFixed = 197;
        default -> degFixed = 43;
      }
      final int degKey = degFixed;
      // The low byte of key ^ mask, less the offset and wrapped into 0..255, seeds the key for
      // even positions. For example, with key ^ mask = 0x1234 and offset 3, evenKey = 0x34 - 3 =
      // 0x31 (49).
      int evenKey = (key ^ mask) & 0xff;
      evenKey -= degKey;
      if (evenKey < 0) {
        evenKey += 256;
      }
      // The second byte seeds the odd-position key the same way. With the same 0x1234 and offset
      // 3, oddKey = 0x12 - 3 = 0x0F (15). An offset larger than the byte, say 0x02 - 3, gives -1
      // and wraps to 255.
      int oddKey = ((key ^ mask) & 0xffff) >>> 8;
      oddKey -= degKey;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions use two independent key streams, and the first char is decoded too.
      // Each stream feeds on its own decoded chars, so every char depends on all earlier chars of
      // the same parity, and the entries must be decoded from left to right.
      for (int i = 0; i < chars.length; ++i) {
        if (i % 2 == 0) {
          chars[i] ^= evenKey;
          // Rotates the 8-bit key right by 3 and mixes in the char just decoded. For 0x31, 0x31
          // >>> 3 = 0x06 and 0x31 << 5 = 0x620, which ORs to 0x626. Once XORed with the char and
          // masked to 0xff, this leaves 0x26 ^ (char & 0xff).
          evenKey = (evenKey >>> 3 | evenKey << 5) ^ chars[i];
          // The shift left pushes bits past bit 7, and a decoded char can exceed 0xff, so the mask
          // keeps the key a single byte for the next XOR.
          evenKey &= 0xff;
        } else {
          chars[i] ^= oddKey;
          oddKey = (oddKey >>> 3 | oddKey << 5) ^ chars[i];
          oddKey &= 0xff;
        }
      }
      // Interning makes every call for the same entry return one shared String instance, even
      // after the cache is filled.
      decodedCache[index] = new String(chars).intern();
    }
    return decodedCache[index];
  }

  /**
   * Generic erasure turns the cast into a cast to Throwable, so any Throwable, checked ones
   * included, escapes without a throws clause. The RuntimeException return type lets a caller
   * write throw rethrow$(e), but the method never actually returns.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
