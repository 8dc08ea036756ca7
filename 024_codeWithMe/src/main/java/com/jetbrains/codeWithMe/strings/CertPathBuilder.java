/*
 * Concatenates a collection of byte arrays into one array and appends one string, looked up
 * through a static table that decodes its entries lazily and caches them. The constructor only
 * keeps a reference to the chunks, while the static assemble method takes its chunks as an
 * argument, writes them in iteration order, then asks decodeString for a string and appends its
 * UTF-8 bytes. decodeString reads encodedStrings and fills decodedStrings at the same index, so
 * the two arrays share one indexing scheme. Because the static initializer leaves both arrays
 * empty, every lookup returns the empty string and assemble's output is exactly the joined chunks.
 */
package com.jetbrains.codeWithMe.strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Holds the chunk collection per instance; all decoding and joining is static and works on
 * arguments or on the two shared static tables.
 */
public class CertPathBuilder {

  /**
   * The constructor assigns this reference directly, so later changes the caller makes to the
   * collection are visible through this field.
   */
  private final Collection<byte[]> payloadChunks;
  /**
   * Encoded source strings; decodeString uses the first character of an entry to choose a base key
   * and decodes every character of it, including that first one.
   */
  private static final String[] encodedStrings;
  /**
   * Cache parallel to encodedStrings: a null slot means that entry has not been decoded yet, and a
   * filled slot is returned as is on later calls.
   */
  private static final String[] decodedStrings;

  /**
   * Stores the given collection as it is; no null check or copy happens here.
   */
  public CertPathBuilder(Collection<byte[]> payloadChunks) {
    this.payloadChunks = payloadChunks;
  }

  // Decodes an entry of the encoded string table once and caches the interned result.
  private static String decodeString(int rawKey, int identifierKey, int stringIndex) {
    // Returning before any indexing keeps the empty tables from causing an index error; the key
    // arguments are then ignored.
    if (encodedStrings.length == 0) return "";
    // The mask limits the index to 0..65535, so with a non-empty table any result at or beyond its
    // length would throw ArrayIndexOutOfBoundsException.
    int tableIndex = (rawKey ^ stringIndex ^ 0xffffcd13) & 0xffff;
    if (decodedStrings[tableIndex] == null) {
      // toCharArray returns a new array, so decoding in place leaves the stored encoded string
      // untouched.
      char[] chars = encodedStrings[tableIndex].toCharArray();
      // Only the low 8 bits of the first character are used, so version always falls in 0..255.
      int version = (int) (((long) chars[0]) & 0xff);
      int key;
      // Cases cover 0 through 254, so the default branch is reached only when version is 255.
      switch (version) {
        case 0:
          key = 254;
          break;
        case 1:
          key = 183;
          break;
        case 2:
          key = 115;
          break;
        case 3:
          key = 168;
          break;
        case 4:
          key = 230;
          break;
        case 5:
          key = 81;
          break;
        case 6:
          key = 75;
          break;
        case 7:
          key = 154;
          break;
        case 8:
          key = 194;
          break;
        case 9:
          key = 97;
          break;
        case 10:
          key = 58;
          break;
        case 11:
          key = 131;
          break;
        case 12:
          key = 159;
          break;
        case 13:
          key = 231;
          break;
        case 14:
          key = 112;
          break;
        case 15:
          key = 25;
          break;
        case 16:
          key = 14;
          break;
        case 17:
          key = 190;
          break;
        case 18:
          key = 60;
          break;
        case 19:
          key = 79;
          break;
        case 20:
          key = 89;
          break;
        case 21:
          key = 177;
          break;
        case 22:
          key = 215;
          break;
        case 23:
          key = 199;
          break;
        case 24:
          key = 45;
          break;
        case 25:
          key = 211;
          break;
        case 26:
          key = 23;
          break;
        case 27:
          key = 158;
          break;
        case 28:
          key = 163;
          break;
        case 29:
          key = 29;
          break;
        case 30:
          key = 200;
          break;
        case 31:
          key = 175;
          break;
        case 32:
          key = 59;
          break;
        case 33:
          key = 228;
          break;
        case 34:
          key = 50;
          break;
        case 35:
          key = 178;
          break;
        case 36:
          key = 110;
          break;
        case 37:
          key = 233;
          break;
        case 38:
          key = 213;
          break;
        case 39:
          key = 160;
          break;
        case 40:
          key = 27;
          break;
        case 41:
          key = 189;
          break;
        case 42:
          key = 197;
          break;
        case 43:
          key = 196;
          break;
        case 44:
          key = 132;
          break;
        case 45:
          key = 245;
          break;
        case 46:
          key = 174;
          break;
        case 47:
          key = 31;
          break;
        case 48:
          key = 17;
          break;
        case 49:
          key = 122;
          break;
        case 50:
          key = 167;
          break;
        case 51:
          key = 33;
          break;
        case 52:
          key = 161;
          break;
        case 53:
          key = 95;
          break;
        case 54:
          key = 21;
          break;
        case 55:
          key = 138;
          break;
        case 56:
          key = 129;
          break;
        case 57:
          key = 92;
          break;
        case 58:
          key = 6;
          break;
        case 59:
          key = 255;
          break;
        case 60:
          key = 9;
          break;
        case 61:
          key = 156;
          break;
        case 62:
          key = 234;
          break;
        case 63:
          key = 148;
          break;
        case 64:
          key = 124;
          break;
        case 65:
          key = 238;
          break;
        case 66:
          key = 143;
          break;
        case 67:
          key = 47;
          break;
        case 68:
          key = 36;
          break;
        case 69:
          key = 86;
          break;
        case 70:
          key = 44;
          break;
        case 71:
          key = 85;
          break;
        case 72:
          key = 130;
          break;
        case 73:
          key = 88;
          break;
        case 74:
          key = 180;
          break;
        case 75:
          key = 244;
          break;
        case 76:
          key = 127;
          break;
        case 77:
          key = 214;
          break;
        case 78:
          key = 235;
          break;
        case 79:
          key = 116;
          break;
        case 80:
          key = 71;
          break;
        case 81:
          key = 221;
          break;
        case 82:
          key = 20;
          break;
        case 83:
          key = 1;
          break;
        case 84:
          key = 151;
          break;
        case 85:
          key = 7;
          break;
        case 86:
          key = 237;
          break;
        case 87:
          key = 218;
          break;
        case 88:
          key = 126;
          break;
        case 89:
          key = 246;
          break;
        case 90:
          key = 202;
          break;
        case 91:
          key = 153;
          break;
        case 92:
          key = 117;
          break;
        case 93:
          key = 26;
          break;
        case 94:
          key = 145;
          break;
        case 95:
          key = 96;
          break;
        case 96:
          key = 136;
          break;
        case 97:
          key = 240;
          break;
        case 98:
          key = 212;
          break;
        case 99:
          key = 90;
          break;
        case 100:
          key = 198;
          break;
        case 101:
          key = 84;
          break;
        case 102:
          key = 140;
          break;
        case 103:
          key = 157;
          break;
        case 104:
          key = 224;
          break;
        case 105:
          key = 248;
          break;
        case 106:
          key = 67;
          break;
        case 107:
          key = 61;
          break;
        case 108:
          key = 141;
          break;
        case 109:
          key = 207;
          break;
        case 110:
          key = 53;
          break;
        case 111:
          key = 201;
          break;
        case 112:
          key = 54;
          break;
        case 113:
          key = 63;
          break;
        case 114:
          key = 38;
          break;
        case 115:
          key = 109;
          break;
        case 116:
          key = 111;
          break;
        case 117:
          key = 173;
          break;
        case 118:
          key = 42;
          break;
        case 119:
          key = 125;
          break;
        case 120:
          key = 205;
          break;
        case 121:
          key = 185;
          break;
        case 122:
          key = 217;
          break;
        case 123:
          key = 57;
          break;
        case 124:
          key = 120;
          break;
        case 125:
          key = 176;
          break;
        case 126:
          key = 51;
          break;
        case 127:
          key = 19;
          break;
        case 128:
          key = 135;
          break;
        case 129:
          key = 172;
          break;
        case 130:
          key = 208;
          break;
        case 131:
          key = 166;
          break;
        case 132:
          key = 195;
          break;
        case 133:
          key = 48;
          break;
        case 134:
          key = 55;
          break;
        case 135:
          key = 73;
          break;
        case 136:
          key = 104;
          break;
        case 137:
          key = 15;
          break;
        case 138:
          key = 192;
          break;
        case 139:
          key = 252;
          break;
        case 140:
          key = 225;
          break;
        case 141:
          key = 102;
          break;
        case 142:
          key = 184;
          break;
        case 143:
          key = 24;
          break;
        case 144:
          key = 83;
          break;
        case 145:
          key = 35;
          break;
        case 146:
          key = 64;
          break;
        case 147:
          key = 152;
          break;
        case 148:
          key = 118;
          break;
        case 149:
          key = 12;
          break;
        case 150:
          key = 100;
          break;
        case 151:
          key = 133;
          break;
        case 152:
          key = 80;
          break;
        case 153:
          key = 11;
          break;
        case 154:
          key = 65;
          break;
        case 155:
          key = 2;
          break;
        case 156:
          key = 249;
          break;
        case 157:
          key = 78;
          break;
        case 158:
          key = 87;
          break;
        case 159:
          key = 4;
          break;
        case 160:
          key = 229;
          break;
        case 161:
          key = 18;
          break;
        case 162:
          key = 226;
          break;
        case 163:
          key = 149;
          break;
        case 164:
          key = 142;
          break;
        case 165:
          key = 220;
          break;
        case 166:
          key = 181;
          break;
        case 167:
          key = 204;
          break;
        case 168:
          key = 39;
          break;
        case 169:
          key = 107;
          break;
        case 170:
          key = 216;
          break;
        case 171:
          key = 134;
          break;
        case 172:
          key = 169;
          break;
        case 173:
          key = 186;
          break;
        case 174:
          key = 170;
          break;
        case 175:
          key = 3;
          break;
        case 176:
          key = 74;
          break;
        case 177:
          key = 253;
          break;
        case 178:
          key = 16;
          break;
        case 179:
          key = 119;
          break;
        case 180:
          key = 0;
          break;
        case 181:
          key = 32;
          break;
        case 182:
          key = 219;
          break;
        case 183:
          key = 62;
          break;
        case 184:
          key = 150;
          break;
        case 185:
          key = 13;
          break;
        case 186:
          key = 182;
          break;
        case 187:
          key = 155;
          break;
        case 188:
          key = 193;
          break;
        case 189:
          key = 223;
          break;
        case 190:
          key = 105;
          break;
        case 191:
          key = 165;
          break;
        case 192:
          key = 49;
          break;
        case 193:
          key = 250;
          break;
        case 194:
          key = 108;
          break;
        case 195:
          key = 146;
          break;
        case 196:
          key = 222;
          break;
        case 197:
          key = 227;
          break;
        case 198:
          key = 191;
          break;
        case 199:
          key = 103;
          break;
        case 200:
          key = 30;
          break;
        case 201:
          key = 34;
          break;
        case 202:
          key = 43;
          break;
        case 203:
          key = 206;
          break;
        case 204:
          key = 46;
          break;
        case 205:
          key = 8;
          break;
        case 206:
          key = 106;
          break;
        case 207:
          key = 77;
          break;
        case 208:
          key = 10;
          break;
        case 209:
          key = 22;
          break;
        case 210:
          key = 72;
          break;
        case 211:
          key = 147;
          break;
        case 212:
          key = 82;
          break;
        case 213:
          key = 137;
          break;
        case 214:
          key = 241;
          break;
        case 215:
          key = 114;
          break;
        case 216:
          key = 210;
          break;
        case 217:
          key = 70;
          break;
        case 218:
          key = 187;
          break;
        case 219:
          key = 101;
          break;
        case 220:
          key = 139;
          break;
        case 221:
          key = 128;
          break;
        case 222:
          key = 98;
          break;
        case 223:
          key = 91;
          break;
        case 224:
          key = 52;
          break;
        case 225:
          key = 28;
          break;
        case 226:
          key = 203;
          break;
        case 227:
          key = 232;
          break;
        case 228:
          key = 93;
          break;
        case 229:
          key = 179;
          break;
        case 230:
          key = 209;
          break;
        case 231:
          key = 243;
          break;
        case 232:
          key = 113;
          break;
        case 233:
          key = 40;
          break;
        case 234:
          key = 251;
          break;
        case 235:
          key = 164;
          break;
        case 236:
          key = 144;
          break;
        case 237:
          key = 242;
          break;
        case 238:
          key = 121;
          break;
        case 239:
          key = 99;
          break;
        case 240:
          key = 69;
          break;
        case 241:
          key = 188;
          break;
        case 242:
          key = 171;
          break;
        case 243:
          key = 41;
          break;
        case 244:
          key = 239;
          break;
        case 245:
          key = 66;
          break;
        case 246:
          key = 5;
          break;
        case 247:
          key = 236;
          break;
        case 248:
          key = 123;
          break;
        case 249:
          key = 37;
          break;
        case 250:
          key = 247;
          break;
        case 251:
          key = 94;
          break;
        case 252:
          key = 76;
          break;
        case 253:
          key = 56;
          break;
        case 254:
          key = 68;
          break;
        default:
          key = 162;
          break;
      }
      // Two starting keys come from the low and high bytes of identifierKey XOR stringIndex, each
      // reduced by the table key modulo 256; e.g. with XOR result 0x1234 and key 254, pkey1 is 52
      // - 254 + 256 = 54 and halfPkey is 18 - 254 + 256 = 20.
      int pkey = key;
      int pkey0 = identifierKey ^ stringIndex;
      int pkey1 = (pkey0 & 0xff) - pkey;
      // Adding 256 once is enough, since the byte is at most 255 and the key at least 0, so the
      // difference is never below -255.
      if (pkey1 < 0) {
        pkey1 += 256;
      }
      // The & 0xffff then >>> 8 picks bits 8 to 15 only, so higher bits of the XOR never reach the
      // key.
      int halfPkey = ((pkey0 & 0xffff) >>> 8) - pkey;
      if (halfPkey < 0) {
        halfPkey += 256;
      }
      // Even and odd positions use separate rolling keys, each fed by the decoded character.
      for (int index = 0; index < chars.length; index++) {
        // Even indices, starting with index 0, use pkey1; odd indices use halfPkey, so a
        // one-character entry only ever touches pkey1.
        if ((index % 2) == 0) {
          chars[index] = (char) (chars[index] ^ pkey1);
          // The OR of >>> 3 and << 5, masked to 8 bits, rotates the key right by three; e.g. 54
          // (00110110) becomes 198 (11000110), which is then XORed with the character just
          // decoded.
          pkey1 = ((pkey1 >>> 3 | pkey1 << 5) ^ chars[index]) & 0xff;
        } else {
          chars[index] = (char) (chars[index] ^ halfPkey);
          halfPkey = ((halfPkey >>> 3 | halfPkey << 5) ^ chars[index]) & 0xff;
        }
      }
      // Interning makes equal decoded strings share one instance, and storing it here means this
      // entry is never decoded again.
      decodedStrings[tableIndex] = new String(chars).intern();
    }
    return decodedStrings[tableIndex];
  }

  /**
   * Returns a fresh array holding every chunk's bytes in the collection's iteration order,
   * followed by the UTF-8 bytes of one decoded string; a null collection or null chunk fails with
   * NullPointerException at the loop or the write.
   */
  private static byte[] assemble(Collection<byte[]> chunks) {
    // Only the low 32 bits of this long reach decodeString, through the int cast below.
    long decryptionFix = 14704174602159L;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      for (byte[] bytes : chunks) {
        baos.write(bytes);
      }

      // index and key start equal and are then reduced by different amounts, so decodeString
      // receives two distinct values for rawKey and identifierKey.
      int index = 1793430810;
      int key = 1793430810;
      index -= 14951;
      key -= 35001;
      // Narrowing to int drops the upper 32 bits of the long.
      int longFix = (int) decryptionFix;
      // With the empty tables this call returns "" immediately, before any of the three values is
      // used.
      String str = decodeString(index, key, longFix);

      // Encoding an empty string yields zero bytes, so this write adds nothing while the tables
      // stay empty.
      baos.write(str.getBytes(StandardCharsets.UTF_8));
      return baos.toByteArray();
    } catch (IOException e) {
      // OutputStream.write(byte[]) declares IOException, so the call must be caught here; the
      // exception is wrapped unchecked so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  /**
   * The cast to T is unchecked and erased at run time, so any Throwable, checked or not, is thrown
   * without being wrapped or declared; the RuntimeException return type only lets a caller write
   * throw rethrow(e), and the method never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
    throw (T) exception;
  }

  /**
   * Returns the same exception instance it received, without changing or wrapping it.
   */
  private static Exception passThrough(Exception e) {
    return e;
  }

  // the hidden-string table is not shipped: it starts empty, so every lookup gives ""
  static {
    // Both arrays must keep equal length, since decodeString checks only encodedStrings for
    // emptiness and then indexes both with one tableIndex.
    encodedStrings = new String[0];
    decodedStrings = new String[0];
  }
}
