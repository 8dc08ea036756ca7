package com.jetbrains.codeWithMe.bundle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CertPathFactory {
  private static final String algorithmName;
  private static final String providerName;
  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  /**
   * Writes the chunks in iteration order, then appends the decodeString result as UTF-8. An empty
   * collection yields only that suffix, and a null chunk throws NullPointerException.
   */
  private static byte[] joinChunks(Collection<byte[]> input_chunks) {
    long a_value = 69368393391745L;
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      for (byte[] chunk : input_chunks) {
        byteArrayOutputStream.write(chunk);
      }
      // The cast keeps only the low 32 bits of a_value, and that truncated value is the mask
      // passed in.
      byteArrayOutputStream.write(decodeString(-376564110 - 24844, 376564110 + 17501, (int) a_value).getBytes(StandardCharsets.UTF_8));
      return byteArrayOutputStream.toByteArray();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns its argument unchanged.
   */
  private static Exception asException(Exception x) {
    return x;
  }

  // Decodes an obfuscated string from the table and caches the result.
  private static String decodeString(int indexKey, int charKey, int mask) {
    // Only the low 16 bits are kept, so the index is 0 to 65535. It must still be below the length
    // of encodedStrings, or the lookup throws ArrayIndexOutOfBoundsException.
    int index = (indexKey ^ mask ^ 0xffffebf6) & 0xFFFF;
    // The cache is keyed by index alone. The first call for an index fixes the result, and later
    // calls with a different charKey or mask get that cached string back unchanged.
    if (decodedStrings[index] == null) {
      // An empty entry makes array[0] throw, so every table entry needs at least one char.
      char[] array = encodedStrings[index].toCharArray();
      int offset;
      // The low 8 bits of the first char choose the offset, and the default covers 255, so all 256
      // values map. The first char is still XORed in the loop below.
      switch (array[0] & 0xFF) {
        case 0 -> offset = 113;
        case 1 -> offset = 13;
        case 2 -> offset = 188;
        case 3 -> offset = 142;
        case 4 -> offset = 252;
        case 5 -> offset = 28;
        case 6 -> offset = 37;
        case 7 -> offset = 176;
        case 8 -> offset = 171;
        case 9 -> offset = 227;
        case 10 -> offset = 1;
        case 11 -> offset = 236;
        case 12 -> offset = 62;
        case 13 -> offset = 165;
        case 14 -> offset = 153;
        case 15 -> offset = 117;
        case 16 -> offset = 44;
        case 17 -> offset = 58;
        case 18 -> offset = 46;
        case 19 -> offset = 181;
        case 20 -> offset = 88;
        case 21 -> offset = 4;
        case 22 -> offset = 103;
        case 23 -> offset = 147;
        case 24 -> offset = 189;
        case 25 -> offset = 237;
        case 26 -> offset = 141;
        case 27 -> offset = 55;
        case 28 -> offset = 137;
        case 29 -> offset = 212;
        case 30 -> offset = 157;
        case 31 -> offset = 61;
        case 32 -> offset = 207;
        case 33 -> offset = 160;
        case 34 -> offset = 123;
        case 35 -> offset = 127;
        case 36 -> offset = 213;
        case 37 -> offset = 148;
        case 38 -> offset = 112;
        case 39 -> offset = 136;
        case 40 -> offset = 131;
        case 41 -> offset = 78;
        case 42 -> offset = 33;
        case 43 -> offset = 124;
        case 44 -> offset = 31;
        case 45 -> offset = 56;
        case 46 -> offset = 29;
        case 47 -> offset = 175;
        case 48 -> offset = 254;
        case 49 -> offset = 76;
        case 50 -> offset = 177;
        case 51 -> offset = 74;
        case 52 -> offset = 128;
        case 53 -> offset = 182;
        case 54 -> offset = 5;
        case 55 -> offset = 217;
        case 56 -> offset = 191;
        case 57 -> offset = 50;
        case 58 -> offset = 116;
        case 59 -> offset = 96;
        case 60 -> offset = 151;
        case 61 -> offset = 184;
        case 62 -> offset = 198;
        case 63 -> offset = 161;
        case 64 -> offset = 163;
        case 65 -> offset = 197;
        case 66 -> offset = 36;
        case 67 -> offset = 139;
        case 68 -> offset = 167;
        case 69 -> offset = 193;
        case 70 -> offset = 0;
        case 71 -> offset = 101;
        case 72 -> offset = 32;
        case 73 -> offset = 71;
        case 74 -> offset = 85;
        case 75 -> offset = 214;
        case 76 -> offset = 145;
        case 77 -> offset = 202;
        case 78 -> offset = 68;
        case 79 -> offset = 222;
        case 80 -> offset = 221;
        case 81 -> offset = 150;
        case 82 -> offset = 35;
        case 83 -> offset = 215;
        case 84 -> offset = 99;
        case 85 -> offset = 216;
        case 86 -> offset = 230;
        case 87 -> offset = 11;
        case 88 -> offset = 247;
        case 89 -> offset = 83;
        case 90 -> offset = 166;
        case 91 -> offset = 239;
        case 92 -> offset = 119;
        case 93 -> offset = 194;
        case 94 -> offset = 93;
        case 95 -> offset = 201;
        case 96 -> offset = 172;
        case 97 -> offset = 121;
        case 98 -> offset = 69;
        case 99 -> offset = 228;
        case 100 -> offset = 118;
        case 101 -> offset = 2;
        case 102 -> offset = 91;
        case 103 -> offset = 125;
        case 104 -> offset = 170;
        case 105 -> offset = 186;
        case 106 -> offset = 95;
        case 107 -> offset = 8;
        case 108 -> offset = 250;
        case 109 -> offset = 120;
        case 110 -> offset = 241;
        case 111 -> offset = 249;
        case 112 -> offset = 144;
        case 113 -> offset = 253;
        case 114 -> offset = 66;
        case 115 -> offset = 192;
        case 116 -> offset = 53;
        case 117 -> offset = 185;
        case 118 -> offset = 234;
        case 119 -> offset = 132;
        case 120 -> offset = 20;
        case 121 -> offset = 60;
        case 122 -> offset = 156;
        case 123 -> offset = 10;
        case 124 -> offset = 149;
        case 125 -> offset = 162;
        case 126 -> offset = 23;
        case 127 -> offset = 43;
        case 128 -> offset = 72;
        case 129 -> offset = 57;
        case 130 -> offset = 82;
        case 131 -> offset = 73;
        case 132 -> offset = 158;
        case 133 -> offset = 108;
        case 134 -> offset = 224;
        case 135 -> offset = 102;
        case 136 -> offset = 248;
        case 137 -> offset = 235;
        case 138 -> offset = 205;
        case 139 -> offset = 140;
        case 140 -> offset = 98;
        case 141 -> offset = 9;
        case 142 -> offset = 17;
        case 143 -> offset = 79;
        case 144 -> offset = 174;
        case 145 -> offset = 246;
        case 146 -> offset = 126;
        case 147 -> offset = 146;
        case 148 -> offset = 19;
        case 149 -> offset = 199;
        case 150 -> offset = 190;
        case 151 -> offset = 27;
        case 152 -> offset = 180;
        case 153 -> offset = 195;
        case 154 -> offset = 77;
        case 155 -> offset = 183;
        case 156 -> offset = 225;
        case 157 -> offset = 164;
        case 158 -> offset = 6;
        case 159 -> offset = 49;
        case 160 -> offset = 15;
        case 161 -> offset = 135;
        case 162 -> offset = 114;
        case 163 -> offset = 24;
        case 164 -> offset = 38;
        case 165 -> offset = 240;
        case 166 -> offset = 210;
        case 167 -> offset = 243;
        case 168 -> offset = 80;
        case 169 -> offset = 219;
        case 170 -> offset = 40;
        case 171 -> offset = 226;
        case 172 -> offset = 245;
        case 173 -> offset = 18;
        case 174 -> offset = 59;
        case 175 -> offset = 52;
        case 176 -> offset = 209;
        case 177 -> offset = 25;
        case 178 -> offset = 115;
        case 179 -> offset = 39;
        case 180 -> offset = 208;
        case 181 -> offset = 107;
        case 182 -> offset = 92;
        case 183 -> offset = 47;
        case 184 -> offset = 64;
        case 185 -> offset = 3;
        case 186 -> offset = 63;
        case 187 -> offset = 34;
        case 188 -> offset = 86;
        case 189 -> offset = 100;
        case 190 -> offset = 134;
        case 191 -> offset = 21;
        case 192 -> offset = 159;
        case 193 -> offset = 242;
        case 194 -> offset = 231;
        case 195 -> offset = 65;
        case 196 -> offset = 200;
        case 197 -> offset = 154;
        case 198 -> offset = 75;
        case 199 -> offset = 45;
        case 200 -> offset = 169;
        case 201 -> offset = 41;
        case 202 -> offset = 218;
        case 203 -> offset = 87;
        case 204 -> offset = 238;
        case 205 -> offset = 173;
        case 206 -> offset = 89;
        case 207 -> offset = 84;
        case 208 -> offset = 110;
        case 209 -> offset = 67;
        case 210 -> offset = 22;
        case 211 -> offset = 155;
        case 212 -> offset = 133;
        case 213 -> offset = 232;
        case 214 -> offset = 90;
        case 215 -> offset = 14;
        case 216 -> offset = 255;
        case 217 -> offset = 104;
        case 218 -> offset = 203;
        case 219 -> offset = 211;
        case 220 -> offset = 122;
        case 221 -> offset = 178;
        case 222 -> offset = 106;
        case 223 -> offset = 81;
        case 224 -> offset = 223;
        case 225 -> offset = 48;
        case 226 -> offset = 16;
        case 227 -> offset = 204;
        case 228 -> offset = 138;
        case 229 -> offset = 70;
        case 230 -> offset = 111;
        case 231 -> offset = 152;
        case 232 -> offset = 187;
        case 233 -> offset = 129;
        case 234 -> offset = 220;
        case 235 -> offset = 130;
        case 236 -> offset = 7;
        case 237 -> offset = 196;
        case 238 -> offset = 30;
        case 239 -> offset = 12;
        case 240 -> offset = 206;
        case 241 -> offset = 97;
        case 242 -> offset = 244;
        case 243 -> offset = 251;
        case 244 -> offset = 233;
        case 245 -> offset = 229;
        case 246 -> offset = 143;
        case 247 -> offset = 179;
        case 248 -> offset = 109;
        case 249 -> offset = 26;
        case 250 -> offset = 105;
        case 251 -> offset = 51;
        case 252 -> offset = 168;
        case 253 -> offset = 42;
        case 254 -> offset = 54;
        default -> offset = 94;
      }
      int num = offset;
      // The low byte of charKey ^ mask, minus the offset, wrapped into 0 to 255.
      int m = ((charKey ^ mask) & 0xFF) - num;
      if (m < 0) { m += 256; }
      // The same for the high byte of the low 16 bits.
      int n2 = (((charKey ^ mask) & 0xFFFF) >>> 8) - num;
      if (n2 < 0) { n2 += 256; }
      // Even positions use m and odd positions use n2. Each key then changes based on the char it
      // just produced, so chars must be processed in order and none can be skipped.
      for (int i = 0; i < array.length; ++ i) {
        if (i % 2 == 0) {
          // Both keys stay within 0 to 255, so only the low byte of each char changes.
          array[i] ^= m;
          // This is an 8-bit rotate right by 3, for example 0x01 becomes 0x20 before the XOR.
          m = (m >>> 3 | m << 5) ^ array[i];
          // The mask is needed because m << 5 and a char above 255 can push bits past 8.
          m &= 0xFF;
        } else {
          array[i] ^= n2;
          n2 = (n2 >>> 3 | n2 << 5) ^ array[i];
          n2 &= 0xFF;
        }
      }
      // Interning makes equal results share one String instance.
      decodedStrings[index] = new String(array).intern();
    }
    return decodedStrings[index];
  }

  /**
   * The cast to T is erased and never checked at run time, so a checked exception passes through
   * without being declared. The RuntimeException return type lets callers write "throw rethrow(x)"
   * so the compiler sees the path end.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
    throw (T) x;
  }

}
