package com.jetbrains.codeWithMe.buffer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CertificatePathBuilder {

    private final boolean checkCaConstraints;

    private static final String[] encodedStrings;

    /**
     * Null entries mean not yet decoded. Each entry matches encodedStrings by index.
     */
    private static final String[] decodedCache;

    /**
     * Writes the arrays in iteration order, then appends a fixed decoded suffix as UTF-8. An empty
     * collection yields the suffix alone, and a null element makes write throw.
     */
    private static byte[] concatenate(Collection<byte[]> certCols) {
        long key = 35977062320376L;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (byte[] certCol : certCols) {
                baos.write(certCol);
            }
            // The same key goes in as mask, so it affects both which entry is chosen and how that
            // entry is decoded. Changing any of the three arguments selects or yields different
            // text.
            baos.write(decodeString(-1878757380 - -(char) -5097, 1878757380 - (char) -23846, (int) key)
                    .getBytes(StandardCharsets.UTF_8));

            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static Exception passThrough(Exception e) {
        return e;
    }

    // Decodes the encoded string picked by the keys and caches the result.
    private static String decodeString(int seed, int k, int mask) {
        // Only the low 16 bits count, so the index is 0..65535. It must stay below both array
        // lengths.
        final int _original_str_index = ((seed ^ mask ^ 0x54fa) & 0xffff);
        // No locking. Concurrent callers may both decode the same entry, and they compute and
        // store equal strings.
        if (decodedCache[_original_str_index] == null) {
            // An empty entry fails at chars[0]. The first char both selects the base value and is
            // decoded as part of the output, because the loop starts at 0.
            char[] chars = encodedStrings[_original_str_index].toCharArray();
            // Keyed on the low byte of the first char. Each value 0..254 has its own case, and 255
            // falls to the default.
            final int _base_value = switch (chars[0] & 0xff) {
                case 0 -> 109;
                case 1 -> 223;
                case 2 -> 192;
                case 3 -> 132;
                case 4 -> 56;
                case 5 -> 239;
                case 6 -> 222;
                case 7 -> 161;
                case 8 -> 33;
                case 9 -> 49;
                case 10 -> 31;
                case 11 -> 136;
                case 12 -> 151;
                case 13 -> 177;
                case 14 -> 5;
                case 15 -> 137;
                case 16 -> 102;
                case 17 -> 191;
                case 18 -> 205;
                case 19 -> 186;
                case 20 -> 85;
                case 21 -> 104;
                case 22 -> 2;
                case 23 -> 15;
                case 24 -> 129;
                case 25 -> 86;
                case 26 -> 17;
                case 27 -> 233;
                case 28 -> 178;
                case 29 -> 83;
                case 30 -> 159;
                case 31 -> 255;
                case 32 -> 127;
                case 33 -> 243;
                case 34 -> 51;
                case 35 -> 183;
                case 36 -> 203;
                case 37 -> 245;
                case 38 -> 142;
                case 39 -> 62;
                case 40 -> 42;
                case 41 -> 12;
                case 42 -> 135;
                case 43 -> 216;
                case 44 -> 231;
                case 45 -> 153;
                case 46 -> 182;
                case 47 -> 156;
                case 48 -> 28;
                case 49 -> 84;
                case 50 -> 237;
                case 51 -> 163;
                case 52 -> 120;
                case 53 -> 91;
                case 54 -> 40;
                case 55 -> 96;
                case 56 -> 43;
                case 57 -> 55;
                case 58 -> 65;
                case 59 -> 253;
                case 60 -> 114;
                case 61 -> 57;
                case 62 -> 240;
                case 63 -> 16;
                case 64 -> 196;
                case 65 -> 206;
                case 66 -> 249;
                case 67 -> 107;
                case 68 -> 224;
                case 69 -> 7;
                case 70 -> 93;
                case 71 -> 26;
                case 72 -> 197;
                case 73 -> 106;
                case 74 -> 126;
                case 75 -> 150;
                case 76 -> 248;
                case 77 -> 13;
                case 78 -> 69;
                case 79 -> 10;
                case 80 -> 228;
                case 81 -> 185;
                case 82 -> 188;
                case 83 -> 254;
                case 84 -> 143;
                case 85 -> 89;
                case 86 -> 154;
                case 87 -> 92;
                case 88 -> 146;
                case 89 -> 229;
                case 90 -> 53;
                case 91 -> 59;
                case 92 -> 46;
                case 93 -> 235;
                case 94 -> 210;
                case 95 -> 171;
                case 96 -> 213;
                case 97 -> 3;
                case 98 -> 73;
                case 99 -> 147;
                case 100 -> 160;
                case 101 -> 38;
                case 102 -> 72;
                case 103 -> 48;
                case 104 -> 54;
                case 105 -> 81;
                case 106 -> 121;
                case 107 -> 201;
                case 108 -> 176;
                case 109 -> 236;
                case 110 -> 70;
                case 111 -> 18;
                case 112 -> 82;
                case 113 -> 194;
                case 114 -> 215;
                case 115 -> 77;
                case 116 -> 232;
                case 117 -> 98;
                case 118 -> 166;
                case 119 -> 87;
                case 120 -> 24;
                case 121 -> 44;
                case 122 -> 61;
                case 123 -> 174;
                case 124 -> 4;
                case 125 -> 170;
                case 126 -> 234;
                case 127 -> 71;
                case 128 -> 37;
                case 129 -> 47;
                case 130 -> 19;
                case 131 -> 208;
                case 132 -> 30;
                case 133 -> 145;
                case 134 -> 6;
                case 135 -> 139;
                case 136 -> 134;
                case 137 -> 251;
                case 138 -> 148;
                case 139 -> 110;
                case 140 -> 238;
                case 141 -> 113;
                case 142 -> 45;
                case 143 -> 133;
                case 144 -> 36;
                case 145 -> 41;
                case 146 -> 244;
                case 147 -> 214;
                case 148 -> 117;
                case 149 -> 152;
                case 150 -> 39;
                case 151 -> 21;
                case 152 -> 209;
                case 153 -> 60;
                case 154 -> 141;
                case 155 -> 164;
                case 156 -> 198;
                case 157 -> 14;
                case 158 -> 105;
                case 159 -> 199;
                case 160 -> 173;
                case 161 -> 99;
                case 162 -> 242;
                case 163 -> 184;
                case 164 -> 67;
                case 165 -> 50;
                case 166 -> 189;
                case 167 -> 172;
                case 168 -> 119;
                case 169 -> 116;
                case 170 -> 79;
                case 171 -> 200;
                case 172 -> 227;
                case 173 -> 138;
                case 174 -> 25;
                case 175 -> 63;
                case 176 -> 95;
                case 177 -> 162;
                case 178 -> 108;
                case 179 -> 128;
                case 180 -> 20;
                case 181 -> 165;
                case 182 -> 52;
                case 183 -> 149;
                case 184 -> 124;
                case 185 -> 101;
                case 186 -> 202;
                case 187 -> 175;
                case 188 -> 179;
                case 189 -> 94;
                case 190 -> 204;
                case 191 -> 144;
                case 192 -> 187;
                case 193 -> 250;
                case 194 -> 123;
                case 195 -> 157;
                case 196 -> 11;
                case 197 -> 103;
                case 198 -> 1;
                case 199 -> 74;
                case 200 -> 247;
                case 201 -> 181;
                case 202 -> 9;
                case 203 -> 111;
                case 204 -> 217;
                case 205 -> 118;
                case 206 -> 220;
                case 207 -> 27;
                case 208 -> 225;
                case 209 -> 122;
                case 210 -> 218;
                case 211 -> 64;
                case 212 -> 34;
                case 213 -> 23;
                case 214 -> 140;
                case 215 -> 76;
                case 216 -> 158;
                case 217 -> 252;
                case 218 -> 90;
                case 219 -> 230;
                case 220 -> 78;
                case 221 -> 22;
                case 222 -> 58;
                case 223 -> 190;
                case 224 -> 68;
                case 225 -> 195;
                case 226 -> 130;
                case 227 -> 88;
                case 228 -> 32;
                case 229 -> 180;
                case 230 -> 207;
                case 231 -> 80;
                case 232 -> 112;
                case 233 -> 221;
                case 234 -> 125;
                case 235 -> 131;
                case 236 -> 211;
                case 237 -> 0;
                case 238 -> 226;
                case 239 -> 167;
                case 240 -> 155;
                case 241 -> 246;
                case 242 -> 168;
                case 243 -> 193;
                case 244 -> 29;
                case 245 -> 66;
                case 246 -> 8;
                case 247 -> 100;
                case 248 -> 75;
                case 249 -> 35;
                case 250 -> 219;
                case 251 -> 115;
                case 252 -> 241;
                case 253 -> 169;
                case 254 -> 212;
                default -> 97;
            };
            // Low byte of k ^ mask minus the base, wrapped into 0..255. For example, a low byte of
            // 10 with base 109 gives -99, which becomes 157.
            int k_0_8 = (k ^ mask) & 0xff;
            k_0_8 -= _base_value;
            if (k_0_8 < 0) {
                k_0_8 += 256;
            }
            // Same as above for bits 8..15 of k ^ mask.
            int k_8_16 = ((k ^ mask) & 0xffff) >>> 8;
            k_8_16 -= _base_value;
            if (k_8_16 < 0) {
                k_8_16 += 256;
            }
            // Positions alternate between two key bytes: even indexes use the first, odd indexes
            // the second. After each step the key is rotated right by 3 within 8 bits (0x01
            // becomes 0x20) and mixed with the low byte of the just-decoded char. Each char
            // therefore depends on every earlier char of the same parity, so decoding must run in
            // order from index 0.
            for (int i = 0; i < chars.length; ++i) {
                if (i % 2 == 0) {
                    // The key is always 0..255, so only the low byte of the char changes. The high
                    // byte passes through unchanged.
                    chars[i] ^= k_0_8;
                    k_0_8 = ((k_0_8 >>> 3 | k_0_8 << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] ^= k_8_16;
                    k_8_16 = ((k_8_16 >>> 3 | k_8_16 << 5) ^ chars[i]) & 0xff;
                }
            }
            // Interned, so equal decoded text shares one instance.
            decodedCache[_original_str_index] = new String(chars).intern();
        }
        return decodedCache[_original_str_index];
    }

    /**
     * The cast to T is erased, so any Throwable, including a checked one, is thrown without being
     * declared. It never returns, and the return type only lets callers write "throw rethrow$(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
