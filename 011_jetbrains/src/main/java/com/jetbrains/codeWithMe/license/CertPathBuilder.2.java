package com.jetbrains.codeWithMe.license;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Decodes entries of a string table on demand and joins byte arrays with a fixed decoded suffix.
 */
public class CertPathBuilder {
  private final boolean enabled;
  private static final BouncyCastleProvider bouncyCastleProvider;
  private static final String[] encryptedStrings;
  /**
   * Indexed in step with encryptedStrings, so both must have the same length. A null slot means
   * that entry has not been decoded yet.
   */
  private static final String[] decryptedStrings;

  // Joins all given byte arrays and appends a fixed encoded suffix.
  private static byte[] concatBytes(Collection<byte[]> byteArrays) {
    // Only the low 32 bits of this value reach decryptString, because of the int cast below.
    long stringKey = 104295980334281L;
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      for (byte[] data : byteArrays) {
        byteArrayOutputStream.write(data);
      }
      // The suffix is written after all inputs, so it always ends the output.
      byteArrayOutputStream.write(decryptString(-1289466660 - 1354, 1289466660 - 12539, (int) stringKey).getBytes(StandardCharsets.UTF_8));
      return byteArrayOutputStream.toByteArray();
    } catch (IOException e) {
      // write(byte[]) is declared to throw IOException. Here that exception is turned into an
      // unchecked exception, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns its argument unchanged and adds no wrapping.
   */
  private static Exception asException(Exception e) {
    return e;
  }

  // Decodes an entry of the encoded string table once and caches the interned result.
  private static String decryptString(int key_1, int key_2, int key) {
    // Only the low 16 bits select the entry, so the index is always 0 to 65535 and must lie inside
    // both tables. If key_1 ^ key ends in 0xBB4B, then 0xBB4B ^ 0xBB4A = 1 and entry 1 is used.
    int index = (key_1 ^ key ^ 0xFFFF_BB4A) & 0xFFFF;
    String decryptedString = decryptedStrings[index];
    // The cache is keyed only by index. The first call for an index fixes the result, and later
    // calls with other key_2 or key values get that cached string back unchanged.
    if (decryptedString == null) {
      // An empty entry fails here or at the switch because element 0 is read, and a null entry
      // fails with a NullPointerException.
      char[] decryptedChars = encryptedStrings[index].toCharArray();
      int xorMask = 50;
      // The switch reads the first char before it is decoded. Its low byte picks the base mask,
      // and 255 matches no case, so it keeps the default of 50.
      switch (decryptedChars[0] & 0xFF) {
        case 0:
          xorMask = 154;
          break;
        case 1:
          xorMask = 224;
          break;
        case 2:
          xorMask = 117;
          break;
        case 3:
          xorMask = 103;
          break;
        case 4:
          xorMask = 69;
          break;
        case 5:
          xorMask = 232;
          break;
        case 6:
          xorMask = 111;
          break;
        case 7:
          xorMask = 70;
          break;
        case 8:
          xorMask = 166;
          break;
        case 9:
          xorMask = 0;
          break;
        case 10:
          xorMask = 95;
          break;
        case 11:
          xorMask = 125;
          break;
        case 12:
          xorMask = 122;
          break;
        case 13:
          xorMask = 146;
          break;
        case 14:
          xorMask = 82;
          break;
        case 15:
          xorMask = 252;
          break;
        case 16:
          xorMask = 81;
          break;
        case 17:
          xorMask = 231;
          break;
        case 18:
          xorMask = 51;
          break;
        case 19:
          xorMask = 187;
          break;
        case 20:
          xorMask = 216;
          break;
        case 21:
          xorMask = 235;
          break;
        case 22:
          xorMask = 156;
          break;
        case 23:
          xorMask = 124;
          break;
        case 24:
          xorMask = 131;
          break;
        case 25:
          xorMask = 139;
          break;
        case 26:
          xorMask = 215;
          break;
        case 27:
          xorMask = 123;
          break;
        case 28:
          xorMask = 217;
          break;
        case 29:
          xorMask = 36;
          break;
        case 30:
          xorMask = 28;
          break;
        case 31:
          xorMask = 44;
          break;
        case 32:
          xorMask = 178;
          break;
        case 33:
          xorMask = 20;
          break;
        case 34:
          xorMask = 29;
          break;
        case 35:
          xorMask = 52;
          break;
        case 36:
          xorMask = 177;
          break;
        case 37:
          xorMask = 205;
          break;
        case 38:
          xorMask = 221;
          break;
        case 39:
          xorMask = 63;
          break;
        case 40:
          xorMask = 88;
          break;
        case 41:
          xorMask = 11;
          break;
        case 42:
          xorMask = 198;
          break;
        case 43:
          xorMask = 239;
          break;
        case 44:
          xorMask = 64;
          break;
        case 45:
          xorMask = 222;
          break;
        case 46:
          xorMask = 67;
          break;
        case 47:
          xorMask = 110;
          break;
        case 48:
          xorMask = 74;
          break;
        case 49:
          xorMask = 220;
          break;
        case 50:
          xorMask = 17;
          break;
        case 51:
          xorMask = 90;
          break;
        case 52:
          xorMask = 240;
          break;
        case 53:
          xorMask = 161;
          break;
        case 54:
          xorMask = 121;
          break;
        case 55:
          xorMask = 227;
          break;
        case 56:
          xorMask = 155;
          break;
        case 57:
          xorMask = 160;
          break;
        case 58:
          xorMask = 140;
          break;
        case 59:
          xorMask = 101;
          break;
        case 60:
          xorMask = 68;
          break;
        case 61:
          xorMask = 213;
          break;
        case 62:
          xorMask = 71;
          break;
        case 63:
          xorMask = 255;
          break;
        case 64:
          xorMask = 43;
          break;
        case 65:
          xorMask = 32;
          break;
        case 66:
          xorMask = 181;
          break;
        case 67:
          xorMask = 72;
          break;
        case 68:
          xorMask = 137;
          break;
        case 69:
          xorMask = 171;
          break;
        case 70:
          xorMask = 219;
          break;
        case 71:
          xorMask = 247;
          break;
        case 72:
          xorMask = 237;
          break;
        case 73:
          xorMask = 31;
          break;
        case 74:
          xorMask = 133;
          break;
        case 75:
          xorMask = 56;
          break;
        case 76:
          xorMask = 143;
          break;
        case 77:
          xorMask = 19;
          break;
        case 78:
          xorMask = 4;
          break;
        case 79:
          xorMask = 158;
          break;
        case 80:
          xorMask = 242;
          break;
        case 81:
          xorMask = 40;
          break;
        case 82:
          xorMask = 120;
          break;
        case 83:
          xorMask = 188;
          break;
        case 84:
          xorMask = 53;
          break;
        case 85:
          xorMask = 194;
          break;
        case 86:
          xorMask = 6;
          break;
        case 87:
          xorMask = 142;
          break;
        case 88:
          xorMask = 13;
          break;
        case 89:
          xorMask = 54;
          break;
        case 90:
          xorMask = 134;
          break;
        case 91:
          xorMask = 208;
          break;
        case 92:
          xorMask = 180;
          break;
        case 93:
          xorMask = 182;
          break;
        case 94:
          xorMask = 206;
          break;
        case 95:
          xorMask = 39;
          break;
        case 96:
          xorMask = 203;
          break;
        case 97:
          xorMask = 184;
          break;
        case 98:
          xorMask = 243;
          break;
        case 99:
          xorMask = 141;
          break;
        case 100:
          xorMask = 183;
          break;
        case 101:
          xorMask = 151;
          break;
        case 102:
          xorMask = 25;
          break;
        case 103:
          xorMask = 226;
          break;
        case 104:
          xorMask = 93;
          break;
        case 105:
          xorMask = 173;
          break;
        case 106:
          xorMask = 116;
          break;
        case 107:
          xorMask = 250;
          break;
        case 108:
          xorMask = 147;
          break;
        case 109:
          xorMask = 211;
          break;
        case 110:
          xorMask = 212;
          break;
        case 111:
          xorMask = 202;
          break;
        case 112:
          xorMask = 86;
          break;
        case 113:
          xorMask = 24;
          break;
        case 114:
          xorMask = 148;
          break;
        case 115:
          xorMask = 73;
          break;
        case 116:
          xorMask = 186;
          break;
        case 117:
          xorMask = 100;
          break;
        case 118:
          xorMask = 193;
          break;
        case 119:
          xorMask = 115;
          break;
        case 120:
          xorMask = 85;
          break;
        case 121:
          xorMask = 14;
          break;
        case 122:
          xorMask = 9;
          break;
        case 123:
          xorMask = 107;
          break;
        case 124:
          xorMask = 179;
          break;
        case 125:
          xorMask = 27;
          break;
        case 126:
          xorMask = 61;
          break;
        case 127:
          xorMask = 83;
          break;
        case 128:
          xorMask = 15;
          break;
        case 129:
          xorMask = 109;
          break;
        case 130:
          xorMask = 126;
          break;
        case 131:
          xorMask = 254;
          break;
        case 132:
          xorMask = 204;
          break;
        case 133:
          xorMask = 214;
          break;
        case 134:
          xorMask = 96;
          break;
        case 135:
          xorMask = 87;
          break;
        case 136:
          xorMask = 112;
          break;
        case 137:
          xorMask = 164;
          break;
        case 138:
          xorMask = 136;
          break;
        case 139:
          xorMask = 128;
          break;
        case 140:
          xorMask = 114;
          break;
        case 141:
          xorMask = 59;
          break;
        case 142:
          xorMask = 102;
          break;
        case 143:
          xorMask = 58;
          break;
        case 144:
          xorMask = 106;
          break;
        case 145:
          xorMask = 233;
          break;
        case 146:
          xorMask = 105;
          break;
        case 147:
          xorMask = 76;
          break;
        case 148:
          xorMask = 26;
          break;
        case 149:
          xorMask = 207;
          break;
        case 150:
          xorMask = 230;
          break;
        case 151:
          xorMask = 241;
          break;
        case 152:
          xorMask = 201;
          break;
        case 153:
          xorMask = 104;
          break;
        case 154:
          xorMask = 251;
          break;
        case 155:
          xorMask = 246;
          break;
        case 156:
          xorMask = 99;
          break;
        case 157:
          xorMask = 253;
          break;
        case 158:
          xorMask = 167;
          break;
        case 159:
          xorMask = 12;
          break;
        case 160:
          xorMask = 234;
          break;
        case 161:
          xorMask = 244;
          break;
        case 162:
          xorMask = 23;
          break;
        case 163:
          xorMask = 223;
          break;
        case 164:
          xorMask = 97;
          break;
        case 165:
          xorMask = 210;
          break;
        case 166:
          xorMask = 163;
          break;
        case 167:
          xorMask = 55;
          break;
        case 168:
          xorMask = 108;
          break;
        case 169:
          xorMask = 228;
          break;
        case 170:
          xorMask = 41;
          break;
        case 171:
          xorMask = 62;
          break;
        case 172:
          xorMask = 75;
          break;
        case 173:
          xorMask = 34;
          break;
        case 174:
          xorMask = 92;
          break;
        case 175:
          xorMask = 191;
          break;
        case 176:
          xorMask = 172;
          break;
        case 177:
          xorMask = 79;
          break;
        case 178:
          xorMask = 47;
          break;
        case 179:
          xorMask = 46;
          break;
        case 180:
          xorMask = 57;
          break;
        case 181:
          xorMask = 8;
          break;
        case 182:
          xorMask = 229;
          break;
        case 183:
          xorMask = 89;
          break;
        case 184:
          xorMask = 169;
          break;
        case 185:
          xorMask = 209;
          break;
        case 186:
          xorMask = 65;
          break;
        case 187:
          xorMask = 129;
          break;
        case 188:
          xorMask = 174;
          break;
        case 189:
          xorMask = 60;
          break;
        case 190:
          xorMask = 135;
          break;
        case 191:
          xorMask = 168;
          break;
        case 192:
          xorMask = 98;
          break;
        case 193:
          xorMask = 249;
          break;
        case 194:
          xorMask = 49;
          break;
        case 195:
          xorMask = 132;
          break;
        case 196:
          xorMask = 138;
          break;
        case 197:
          xorMask = 218;
          break;
        case 198:
          xorMask = 189;
          break;
        case 199:
          xorMask = 2;
          break;
        case 200:
          xorMask = 33;
          break;
        case 201:
          xorMask = 77;
          break;
        case 202:
          xorMask = 118;
          break;
        case 203:
          xorMask = 195;
          break;
        case 204:
          xorMask = 38;
          break;
        case 205:
          xorMask = 152;
          break;
        case 206:
          xorMask = 192;
          break;
        case 207:
          xorMask = 153;
          break;
        case 208:
          xorMask = 238;
          break;
        case 209:
          xorMask = 196;
          break;
        case 210:
          xorMask = 42;
          break;
        case 211:
          xorMask = 190;
          break;
        case 212:
          xorMask = 165;
          break;
        case 213:
          xorMask = 10;
          break;
        case 214:
          xorMask = 21;
          break;
        case 215:
          xorMask = 157;
          break;
        case 216:
          xorMask = 185;
          break;
        case 217:
          xorMask = 35;
          break;
        case 218:
          xorMask = 162;
          break;
        case 219:
          xorMask = 150;
          break;
        case 220:
          xorMask = 225;
          break;
        case 221:
          xorMask = 30;
          break;
        case 222:
          xorMask = 16;
          break;
        case 223:
          xorMask = 5;
          break;
        case 224:
          xorMask = 37;
          break;
        case 225:
          xorMask = 127;
          break;
        case 226:
          xorMask = 80;
          break;
        case 227:
          xorMask = 84;
          break;
        case 228:
          xorMask = 130;
          break;
        case 229:
          xorMask = 18;
          break;
        case 230:
          xorMask = 245;
          break;
        case 231:
          xorMask = 22;
          break;
        case 232:
          xorMask = 7;
          break;
        case 233:
          xorMask = 91;
          break;
        case 234:
          xorMask = 78;
          break;
        case 235:
          xorMask = 175;
          break;
        case 236:
          xorMask = 66;
          break;
        case 237:
          xorMask = 170;
          break;
        case 238:
          xorMask = 236;
          break;
        case 239:
          xorMask = 200;
          break;
        case 240:
          xorMask = 248;
          break;
        case 241:
          xorMask = 119;
          break;
        case 242:
          xorMask = 1;
          break;
        case 243:
          xorMask = 113;
          break;
        case 244:
          xorMask = 94;
          break;
        case 245:
          xorMask = 48;
          break;
        case 246:
          xorMask = 45;
          break;
        case 247:
          xorMask = 159;
          break;
        case 248:
          xorMask = 176;
          break;
        case 249:
          xorMask = 3;
          break;
        case 250:
          xorMask = 144;
          break;
        case 251:
          xorMask = 149;
          break;
        case 252:
          xorMask = 145;
          break;
        case 253:
          xorMask = 197;
          break;
        case 254:
          xorMask = 199;
      }
      int xorAccumulator = (key_2 ^ key) & 255;
      // Subtraction wraps into 0 to 255. For a low byte of 16 and a base mask of 50, 16 - 50 =
      // -34, which becomes 222.
      int xorMask0 = xorAccumulator - xorMask;
      if (xorMask0 < 0) {
        xorMask0 += 256;
      }
      // Takes bits 8 to 15 of key_2 ^ key. Even positions start from the low byte and odd
      // positions from this byte.
      xorAccumulator = ((key_2 ^ key) & 65535) >>> 8;
      int xorMask1 = xorAccumulator - xorMask;
      if (xorMask1 < 0) {
        xorMask1 += 256;
      }
      // Even and odd positions use separate rolling masks.
      for (int charIndex = 0; charIndex < decryptedChars.length; ++charIndex) {
        // Chars at even positions and chars at odd positions each keep their own rolling mask.
        if (charIndex % 2 == 0) {
          decryptedChars[charIndex] = (char)(decryptedChars[charIndex] ^ xorMask0);
          // Rotates the 8-bit mask left by 5. With & 255 afterwards, 0x81 becomes 0x30.
          xorMask0 = ((xorMask0 << 5) | (xorMask0 >>> 3));
          // The next mask depends on the char just decoded, so an entry can only be decoded from
          // its first char forward, in order.
          xorMask0 ^= decryptedChars[charIndex];
          // Keeps the mask to one byte, because a decoded char can be wider than 8 bits.
          xorMask0 = (xorMask0 & 255);
        } else {
          decryptedChars[charIndex] = (char)(decryptedChars[charIndex] ^ xorMask1);
          xorMask1 = ((xorMask1 << 5) | (xorMask1 >>> 3));
          xorMask1 ^= decryptedChars[charIndex];
          xorMask1 = (xorMask1 & 255);
        }
      }
      // Interning makes equal decoded strings share one instance. Storing the result means each
      // entry is decoded at most once per index.
      decryptedStrings[index] = new String(decryptedChars).intern();
    }
    // Reads back from the table, so a cached value and a new value are returned the same way.
    return decryptedStrings[index];
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
