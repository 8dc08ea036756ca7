package com.jetbrains.codeWithMe.cert;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class ByteChunks {

  private static final String constantText;

  private final Collection<byte[]> chunks;

  private static final String[] encodedStrings;

  private static final String[] decodedCache;

  /**
   * Writes all chunks one after another and appends the UTF-8 bytes of a fixed decoded string.
   */
  private static byte[] concatenate(Collection<byte[]> chunks) {
    // Only the low 32 bits of this value reach decodeString, through the (int) cast below.
    long key = 125205122185418L;
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      for (byte[] chunk : chunks) {
        outputStream.write(chunk);
      }

      // The fixed text is written after every chunk, so the result always ends with it. An empty
      // collection yields just those bytes. Chunks are written in the collection's iteration
      // order.
      outputStream.write(decodeString(1764464340 - 12986, -1764464340 - -10037, (int) key).getBytes(StandardCharsets.UTF_8));
      return outputStream.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the same instance unchanged, with no wrapping.
   */
  private static Exception asException(Exception exception) {
    return exception;
  }

  /**
   * Decodes an entry of the encoded string table once and caches the interned result.
   */
  private static String decodeString(int indexPart, int seedPart, int salt) {
    // The index is cut to 16 bits, so it falls in 0..65535. It must also be below
    // encodedStrings.length, or the lookups below throw ArrayIndexOutOfBoundsException. The
    // caller's arguments are chosen so that, after the XOR with salt and the constant, they land
    // on a real slot.
    int index = (indexPart ^ salt ^ 0xffff9cc1) & '\uffff';
    // The cache is keyed by index alone. Once a slot is filled, later calls return it and ignore
    // seedPart and salt. There is no locking, so two threads can decode the same slot at once.
    // With the same arguments both get equal text, and the second write only replaces an equal
    // interned string.
    if (decodedCache[index] == null) {
      // toCharArray returns a new array, so decoding in place leaves the table entry untouched. An
      // empty entry would make chars[0] throw.
      char[] chars = encodedStrings[index].toCharArray();
      int shift;
      // The low byte of the first character picks the starting value. Bytes 0 to 254 are listed,
      // and 255 falls to the default.
      switch (chars[0] & 255) {
        case 0:
          shift = 208;
          break;
        case 1:
          shift = 243;
          break;
        case 2:
          shift = 20;
          break;
        case 3:
          shift = 5;
          break;
        case 4:
          shift = 56;
          break;
        case 5:
          shift = 155;
          break;
        case 6:
          shift = 6;
          break;
        case 7:
          shift = 176;
          break;
        case 8:
          shift = 180;
          break;
        case 9:
          shift = 232;
          break;
        case 10:
          shift = 122;
          break;
        case 11:
          shift = 80;
          break;
        case 12:
          shift = 103;
          break;
        case 13:
          shift = 173;
          break;
        case 14:
          shift = 157;
          break;
        case 15:
          shift = 239;
          break;
        case 16:
          shift = 18;
          break;
        case 17:
          shift = 164;
          break;
        case 18:
          shift = 229;
          break;
        case 19:
          shift = 210;
          break;
        case 20:
          shift = 24;
          break;
        case 21:
          shift = 92;
          break;
        case 22:
          shift = 200;
          break;
        case 23:
          shift = 58;
          break;
        case 24:
          shift = 82;
          break;
        case 25:
          shift = 109;
          break;
        case 26:
          shift = 193;
          break;
        case 27:
          shift = 241;
          break;
        case 28:
          shift = 126;
          break;
        case 29:
          shift = 178;
          break;
        case 30:
          shift = 11;
          break;
        case 31:
          shift = 90;
          break;
        case 32:
          shift = 252;
          break;
        case 33:
          shift = 237;
          break;
        case 34:
          shift = 159;
          break;
        case 35:
          shift = 233;
          break;
        case 36:
          shift = 136;
          break;
        case 37:
          shift = 231;
          break;
        case 38:
          shift = 247;
          break;
        case 39:
          shift = 156;
          break;
        case 40:
          shift = 238;
          break;
        case 41:
          shift = 26;
          break;
        case 42:
          shift = 199;
          break;
        case 43:
          shift = 149;
          break;
        case 44:
          shift = 59;
          break;
        case 45:
          shift = 171;
          break;
        case 46:
          shift = 49;
          break;
        case 47:
          shift = 7;
          break;
        case 48:
          shift = 133;
          break;
        case 49:
          shift = 21;
          break;
        case 50:
          shift = 70;
          break;
        case 51:
          shift = 185;
          break;
        case 52:
          shift = 41;
          break;
        case 53:
          shift = 68;
          break;
        case 54:
          shift = 172;
          break;
        case 55:
          shift = 248;
          break;
        case 56:
          shift = 75;
          break;
        case 57:
          shift = 220;
          break;
        case 58:
          shift = 0;
          break;
        case 59:
          shift = 234;
          break;
        case 60:
          shift = 113;
          break;
        case 61:
          shift = 145;
          break;
        case 62:
          shift = 165;
          break;
        case 63:
          shift = 194;
          break;
        case 64:
          shift = 153;
          break;
        case 65:
          shift = 253;
          break;
        case 66:
          shift = 53;
          break;
        case 67:
          shift = 219;
          break;
        case 68:
          shift = 87;
          break;
        case 69:
          shift = 130;
          break;
        case 70:
          shift = 36;
          break;
        case 71:
          shift = 177;
          break;
        case 72:
          shift = 224;
          break;
        case 73:
          shift = 197;
          break;
        case 74:
          shift = 182;
          break;
        case 75:
          shift = 137;
          break;
        case 76:
          shift = 188;
          break;
        case 77:
          shift = 102;
          break;
        case 78:
          shift = 112;
          break;
        case 79:
          shift = 29;
          break;
        case 80:
          shift = 15;
          break;
        case 81:
          shift = 150;
          break;
        case 82:
          shift = 72;
          break;
        case 83:
          shift = 27;
          break;
        case 84:
          shift = 154;
          break;
        case 85:
          shift = 63;
          break;
        case 86:
          shift = 139;
          break;
        case 87:
          shift = 9;
          break;
        case 88:
          shift = 191;
          break;
        case 89:
          shift = 196;
          break;
        case 90:
          shift = 169;
          break;
        case 91:
          shift = 95;
          break;
        case 92:
          shift = 105;
          break;
        case 93:
          shift = 161;
          break;
        case 94:
          shift = 106;
          break;
        case 95:
          shift = 147;
          break;
        case 96:
          shift = 202;
          break;
        case 97:
          shift = 79;
          break;
        case 98:
          shift = 119;
          break;
        case 99:
          shift = 104;
          break;
        case 100:
          shift = 48;
          break;
        case 101:
          shift = 60;
          break;
        case 102:
          shift = 240;
          break;
        case 103:
          shift = 86;
          break;
        case 104:
          shift = 16;
          break;
        case 105:
          shift = 84;
          break;
        case 106:
          shift = 187;
          break;
        case 107:
          shift = 245;
          break;
        case 108:
          shift = 99;
          break;
        case 109:
          shift = 186;
          break;
        case 110:
          shift = 64;
          break;
        case 111:
          shift = 19;
          break;
        case 112:
          shift = 77;
          break;
        case 113:
          shift = 1;
          break;
        case 114:
          shift = 181;
          break;
        case 115:
          shift = 166;
          break;
        case 116:
          shift = 97;
          break;
        case 117:
          shift = 175;
          break;
        case 118:
          shift = 124;
          break;
        case 119:
          shift = 142;
          break;
        case 120:
          shift = 93;
          break;
        case 121:
          shift = 138;
          break;
        case 122:
          shift = 215;
          break;
        case 123:
          shift = 83;
          break;
        case 124:
          shift = 46;
          break;
        case 125:
          shift = 39;
          break;
        case 126:
          shift = 30;
          break;
        case 127:
          shift = 91;
          break;
        case 128:
          shift = 14;
          break;
        case 129:
          shift = 235;
          break;
        case 130:
          shift = 204;
          break;
        case 131:
          shift = 125;
          break;
        case 132:
          shift = 183;
          break;
        case 133:
          shift = 143;
          break;
        case 134:
          shift = 198;
          break;
        case 135:
          shift = 121;
          break;
        case 136:
          shift = 135;
          break;
        case 137:
          shift = 65;
          break;
        case 138:
          shift = 25;
          break;
        case 139:
          shift = 107;
          break;
        case 140:
          shift = 54;
          break;
        case 141:
          shift = 37;
          break;
        case 142:
          shift = 118;
          break;
        case 143:
          shift = 100;
          break;
        case 144:
          shift = 57;
          break;
        case 145:
          shift = 23;
          break;
        case 146:
          shift = 31;
          break;
        case 147:
          shift = 76;
          break;
        case 148:
          shift = 174;
          break;
        case 149:
          shift = 85;
          break;
        case 150:
          shift = 251;
          break;
        case 151:
          shift = 50;
          break;
        case 152:
          shift = 96;
          break;
        case 153:
          shift = 134;
          break;
        case 154:
          shift = 223;
          break;
        case 155:
          shift = 51;
          break;
        case 156:
          shift = 189;
          break;
        case 157:
          shift = 207;
          break;
        case 158:
          shift = 158;
          break;
        case 159:
          shift = 128;
          break;
        case 160:
          shift = 71;
          break;
        case 161:
          shift = 131;
          break;
        case 162:
          shift = 148;
          break;
        case 163:
          shift = 211;
          break;
        case 164:
          shift = 190;
          break;
        case 165:
          shift = 8;
          break;
        case 166:
          shift = 45;
          break;
        case 167:
          shift = 214;
          break;
        case 168:
          shift = 69;
          break;
        case 169:
          shift = 52;
          break;
        case 170:
          shift = 228;
          break;
        case 171:
          shift = 217;
          break;
        case 172:
          shift = 127;
          break;
        case 173:
          shift = 209;
          break;
        case 174:
          shift = 81;
          break;
        case 175:
          shift = 250;
          break;
        case 176:
          shift = 222;
          break;
        case 177:
          shift = 132;
          break;
        case 178:
          shift = 146;
          break;
        case 179:
          shift = 152;
          break;
        case 180:
          shift = 218;
          break;
        case 181:
          shift = 255;
          break;
        case 182:
          shift = 13;
          break;
        case 183:
          shift = 111;
          break;
        case 184:
          shift = 144;
          break;
        case 185:
          shift = 170;
          break;
        case 186:
          shift = 2;
          break;
        case 187:
          shift = 42;
          break;
        case 188:
          shift = 179;
          break;
        case 189:
          shift = 98;
          break;
        case 190:
          shift = 213;
          break;
        case 191:
          shift = 192;
          break;
        case 192:
          shift = 33;
          break;
        case 193:
          shift = 123;
          break;
        case 194:
          shift = 4;
          break;
        case 195:
          shift = 12;
          break;
        case 196:
          shift = 141;
          break;
        case 197:
          shift = 168;
          break;
        case 198:
          shift = 47;
          break;
        case 199:
          shift = 236;
          break;
        case 200:
          shift = 55;
          break;
        case 201:
          shift = 225;
          break;
        case 202:
          shift = 88;
          break;
        case 203:
          shift = 227;
          break;
        case 204:
          shift = 249;
          break;
        case 205:
          shift = 140;
          break;
        case 206:
          shift = 110;
          break;
        case 207:
          shift = 151;
          break;
        case 208:
          shift = 116;
          break;
        case 209:
          shift = 38;
          break;
        case 210:
          shift = 230;
          break;
        case 211:
          shift = 216;
          break;
        case 212:
          shift = 28;
          break;
        case 213:
          shift = 114;
          break;
        case 214:
          shift = 129;
          break;
        case 215:
          shift = 35;
          break;
        case 216:
          shift = 17;
          break;
        case 217:
          shift = 108;
          break;
        case 218:
          shift = 117;
          break;
        case 219:
          shift = 184;
          break;
        case 220:
          shift = 34;
          break;
        case 221:
          shift = 44;
          break;
        case 222:
          shift = 67;
          break;
        case 223:
          shift = 10;
          break;
        case 224:
          shift = 22;
          break;
        case 225:
          shift = 120;
          break;
        case 226:
          shift = 66;
          break;
        case 227:
          shift = 221;
          break;
        case 228:
          shift = 163;
          break;
        case 229:
          shift = 254;
          break;
        case 230:
          shift = 61;
          break;
        case 231:
          shift = 43;
          break;
        case 232:
          shift = 32;
          break;
        case 233:
          shift = 101;
          break;
        case 234:
          shift = 244;
          break;
        case 235:
          shift = 40;
          break;
        case 236:
          shift = 201;
          break;
        case 237:
          shift = 203;
          break;
        case 238:
          shift = 62;
          break;
        case 239:
          shift = 162;
          break;
        case 240:
          shift = 74;
          break;
        case 241:
          shift = 195;
          break;
        case 242:
          shift = 115;
          break;
        case 243:
          shift = 206;
          break;
        case 244:
          shift = 167;
          break;
        case 245:
          shift = 160;
          break;
        case 246:
          shift = 89;
          break;
        case 247:
          shift = 73;
          break;
        case 248:
          shift = 246;
          break;
        case 249:
          shift = 226;
          break;
        case 250:
          shift = 212;
          break;
        case 251:
          shift = 78;
          break;
        case 252:
          shift = 242;
          break;
        case 253:
          shift = 205;
          break;
        case 254:
          shift = 3;
          break;
        default:
          shift = 94;
      }

      int base = shift;
      // The low byte of seedPart ^ salt, less the base, is wrapped into 0..255. For example,
      // lowByte 10 and base 20 give -10, which becomes 246.
      int lowByte = (seedPart ^ salt) & 255;
      int evenKey = lowByte - base;
      if (evenKey < 0) {
        evenKey += 256;
      }

      // Bits 8 to 15 of seedPart ^ salt are taken, so 0x1234 gives 0x12. The same wrap as above
      // keeps oddKey in 0..255.
      int highByte = (seedPart ^ salt) & '\uffff';
      highByte >>>= 8;
      int oddKey = highByte - base;
      if (oddKey < 0) {
        oddKey += 256;
      }

      // Characters at even positions use evenKey and those at odd positions use oddKey. The two
      // streams advance on their own.
      for (int i = 0; i < chars.length; ++i) {
        if (i % 2 == 0) {
          // The key is below 256, so only the low byte of each char changes and higher bits pass
          // through.
          chars[i] = (char) (chars[i] ^ evenKey);
          // Rotates the 8-bit key right by 3, then mixes in the character just decoded, so each
          // key depends on all earlier output at its parity. The XOR above must run first. For
          // example, a key of 0x01 rotates to 0x20 (0x00 | 0x20). Bits shifted past 8 by the left
          // shift are dropped by the final & 255. The rotation stays exact only because the key is
          // always below 256.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 255;
        } else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 255;
        }
      }

      // Interning lets equal decoded texts share one instance across the JVM.
      decodedCache[index] = (new String(chars)).intern();
    }

    return decodedCache[index];
  }

  /**
   * The cast to T is unchecked and erased at run time. Any Throwable, checked ones included,
   * therefore leaves without being declared. The method never returns normally. Its
   * RuntimeException return type lets a caller write "throw rethrow(e)" so the compiler sees the
   * path end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
