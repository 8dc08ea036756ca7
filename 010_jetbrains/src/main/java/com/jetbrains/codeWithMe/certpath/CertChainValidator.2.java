package com.jetbrains.codeWithMe.certpath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CertChainValidator {
  private static final String encryptedNameF;
  public static final String TAG;
  private final Collection<byte[]> chunks;
  private static final String[] encodedStrings;
  private static final String[] decodedCache;

  // Joins all chunks and appends a trailing encoded constant.
  private static byte[] concatenate(Collection<byte[]> collection) {
    // Only the low 32 bits of this value reach decode, through the int cast in the call below.
    long key = 3592806963979L;
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      for (byte[] bs : collection) {
        // A null chunk is not skipped. OutputStream.write(byte[]) reads its length and fails with
        // NullPointerException.
        stream.write(bs);
      }
      // The decoded constant is encoded as UTF-8, so its byte count can exceed its char count.
      stream.write(decode(-2080605180 + -(char) -18079, 2080605180 + (char) -23863, (int) key).getBytes(StandardCharsets.UTF_8));
      return stream.toByteArray();
    }
    catch(IOException e) {
      // ByteArrayOutputStream does not throw IOException in practice. The catch exists because
      // OutputStream.write(byte[]) declares it, and it is rethrown unchecked with the cause kept.
      throw new RuntimeException(e);
    }
  }

  /**
   * The exception is returned unchanged and is not thrown here.
   */
  private static Exception passThrough(Exception e) {
    return e;
  }

  // Decodes an encoded string constant once and caches the interned result.
  private static String decode(int index, int salt, int mask) {
    // Masking with 0xffff keeps the slot in 0..65535 whatever the signs of index and mask. The
    // slot must still be below the length of encodedStrings and decodedCache, which are indexed in
    // parallel.
    int slot = (index ^ mask ^ 22969) & 0xffff;
    // A slot is decoded only while its cache entry is null. Without locking, two threads may both
    // decode the same slot, and each stores an equal interned string.
    if (decodedCache[slot] == null) {
      char[] chars = encodedStrings[slot].toCharArray();
      int shift;
      // Only the low byte of the first char selects the offset k. The first char is then decoded
      // like all the others. Values 0..254 have their own entries and 255 falls through to the
      // default. An empty encoded entry would fail here with ArrayIndexOutOfBoundsException, so
      // every entry must hold at least one char.
      switch (chars[0] & 255) {
        case 0: {
          shift = 64;
          break;
        }
        case 1: {
          shift = 220;
          break;
        }
        case 2: {
          shift = 109;
          break;
        }
        case 3: {
          shift = 11;
          break;
        }
        case 4: {
          shift = 207;
          break;
        }
        case 5: {
          shift = 121;
          break;
        }
        case 6: {
          shift = 103;
          break;
        }
        case 7: {
          shift = 177;
          break;
        }
        case 8: {
          shift = 88;
          break;
        }
        case 9: {
          shift = 108;
          break;
        }
        case 10: {
          shift = 180;
          break;
        }
        case 11: {
          shift = 51;
          break;
        }
        case 12: {
          shift = 125;
          break;
        }
        case 13: {
          shift = 240;
          break;
        }
        case 14: {
          shift = 104;
          break;
        }
        case 15: {
          shift = 212;
          break;
        }
        case 16: {
          shift = 137;
          break;
        }
        case 17: {
          shift = 95;
          break;
        }
        case 18: {
          shift = 30;
          break;
        }
        case 19: {
          shift = 0;
          break;
        }
        case 20: {
          shift = 122;
          break;
        }
        case 21: {
          shift = 87;
          break;
        }
        case 22: {
          shift = 79;
          break;
        }
        case 23: {
          shift = 59;
          break;
        }
        case 24: {
          shift = 5;
          break;
        }
        case 25: {
          shift = 37;
          break;
        }
        case 26: {
          shift = 69;
          break;
        }
        case 27: {
          shift = 85;
          break;
        }
        case 28: {
          shift = 74;
          break;
        }
        case 29: {
          shift = 83;
          break;
        }
        case 30: {
          shift = 94;
          break;
        }
        case 31: {
          shift = 211;
          break;
        }
        case 32: {
          shift = 183;
          break;
        }
        case 33: {
          shift = 89;
          break;
        }
        case 34: {
          shift = 15;
          break;
        }
        case 35: {
          shift = 145;
          break;
        }
        case 36: {
          shift = 21;
          break;
        }
        case 37: {
          shift = 175;
          break;
        }
        case 38: {
          shift = 156;
          break;
        }
        case 39: {
          shift = 2;
          break;
        }
        case 40: {
          shift = 31;
          break;
        }
        case 41: {
          shift = 56;
          break;
        }
        case 42: {
          shift = 98;
          break;
        }
        case 43: {
          shift = 147;
          break;
        }
        case 44: {
          shift = 92;
          break;
        }
        case 45: {
          shift = 47;
          break;
        }
        case 46: {
          shift = 194;
          break;
        }
        case 47: {
          shift = 182;
          break;
        }
        case 48: {
          shift = 206;
          break;
        }
        case 49: {
          shift = 32;
          break;
        }
        case 50: {
          shift = 55;
          break;
        }
        case 51: {
          shift = 168;
          break;
        }
        case 52: {
          shift = 127;
          break;
        }
        case 53: {
          shift = 160;
          break;
        }
        case 54: {
          shift = 27;
          break;
        }
        case 55: {
          shift = 28;
          break;
        }
        case 56: {
          shift = 152;
          break;
        }
        case 57: {
          shift = 248;
          break;
        }
        case 58: {
          shift = 111;
          break;
        }
        case 59: {
          shift = 231;
          break;
        }
        case 60: {
          shift = 153;
          break;
        }
        case 61: {
          shift = 187;
          break;
        }
        case 62: {
          shift = 66;
          break;
        }
        case 63: {
          shift = 174;
          break;
        }
        case 64: {
          shift = 254;
          break;
        }
        case 65: {
          shift = 25;
          break;
        }
        case 66: {
          shift = 42;
          break;
        }
        case 67: {
          shift = 97;
          break;
        }
        case 68: {
          shift = 205;
          break;
        }
        case 69: {
          shift = 210;
          break;
        }
        case 70: {
          shift = 22;
          break;
        }
        case 71: {
          shift = 239;
          break;
        }
        case 72: {
          shift = 3;
          break;
        }
        case 73: {
          shift = 68;
          break;
        }
        case 74: {
          shift = 114;
          break;
        }
        case 75: {
          shift = 93;
          break;
        }
        case 76: {
          shift = 41;
          break;
        }
        case 77: {
          shift = 50;
          break;
        }
        case 78: {
          shift = 253;
          break;
        }
        case 79: {
          shift = 67;
          break;
        }
        case 80: {
          shift = 139;
          break;
        }
        case 81: {
          shift = 4;
          break;
        }
        case 82: {
          shift = 135;
          break;
        }
        case 83: {
          shift = 46;
          break;
        }
        case 84: {
          shift = 115;
          break;
        }
        case 85: {
          shift = 155;
          break;
        }
        case 86: {
          shift = 198;
          break;
        }
        case 87: {
          shift = 173;
          break;
        }
        case 88: {
          shift = 169;
          break;
        }
        case 89: {
          shift = 90;
          break;
        }
        case 90: {
          shift = 82;
          break;
        }
        case 91: {
          shift = 238;
          break;
        }
        case 92: {
          shift = 247;
          break;
        }
        case 93: {
          shift = 73;
          break;
        }
        case 94: {
          shift = 53;
          break;
        }
        case 95: {
          shift = 132;
          break;
        }
        case 96: {
          shift = 197;
          break;
        }
        case 97: {
          shift = 126;
          break;
        }
        case 98: {
          shift = 157;
          break;
        }
        case 99: {
          shift = 29;
          break;
        }
        case 100: {
          shift = 16;
          break;
        }
        case 101: {
          shift = 77;
          break;
        }
        case 102: {
          shift = 19;
          break;
        }
        case 103: {
          shift = 9;
          break;
        }
        case 104: {
          shift = 245;
          break;
        }
        case 105: {
          shift = 118;
          break;
        }
        case 106: {
          shift = 12;
          break;
        }
        case 107: {
          shift = 143;
          break;
        }
        case 108: {
          shift = 38;
          break;
        }
        case 109: {
          shift = 213;
          break;
        }
        case 110: {
          shift = 48;
          break;
        }
        case 111: {
          shift = 106;
          break;
        }
        case 112: {
          shift = 80;
          break;
        }
        case 113: {
          shift = 58;
          break;
        }
        case 114: {
          shift = 45;
          break;
        }
        case 115: {
          shift = 102;
          break;
        }
        case 116: {
          shift = 167;
          break;
        }
        case 117: {
          shift = 35;
          break;
        }
        case 118: {
          shift = 166;
          break;
        }
        case 119: {
          shift = 255;
          break;
        }
        case 120: {
          shift = 91;
          break;
        }
        case 121: {
          shift = 136;
          break;
        }
        case 122: {
          shift = 23;
          break;
        }
        case 123: {
          shift = 149;
          break;
        }
        case 124: {
          shift = 36;
          break;
        }
        case 125: {
          shift = 140;
          break;
        }
        case 126: {
          shift = 130;
          break;
        }
        case 127: {
          shift = 209;
          break;
        }
        case 128: {
          shift = 192;
          break;
        }
        case 129: {
          shift = 78;
          break;
        }
        case 130: {
          shift = 244;
          break;
        }
        case 131: {
          shift = 202;
          break;
        }
        case 132: {
          shift = 163;
          break;
        }
        case 133: {
          shift = 208;
          break;
        }
        case 134: {
          shift = 96;
          break;
        }
        case 135: {
          shift = 26;
          break;
        }
        case 136: {
          shift = 221;
          break;
        }
        case 137: {
          shift = 199;
          break;
        }
        case 138: {
          shift = 218;
          break;
        }
        case 139: {
          shift = 71;
          break;
        }
        case 140: {
          shift = 227;
          break;
        }
        case 141: {
          shift = 33;
          break;
        }
        case 142: {
          shift = 158;
          break;
        }
        case 143: {
          shift = 75;
          break;
        }
        case 144: {
          shift = 72;
          break;
        }
        case 145: {
          shift = 52;
          break;
        }
        case 146: {
          shift = 142;
          break;
        }
        case 147: {
          shift = 234;
          break;
        }
        case 148: {
          shift = 84;
          break;
        }
        case 149: {
          shift = 124;
          break;
        }
        case 150: {
          shift = 61;
          break;
        }
        case 151: {
          shift = 237;
          break;
        }
        case 152: {
          shift = 100;
          break;
        }
        case 153: {
          shift = 13;
          break;
        }
        case 154: {
          shift = 219;
          break;
        }
        case 155: {
          shift = 133;
          break;
        }
        case 156: {
          shift = 228;
          break;
        }
        case 157: {
          shift = 243;
          break;
        }
        case 158: {
          shift = 129;
          break;
        }
        case 159: {
          shift = 138;
          break;
        }
        case 160: {
          shift = 99;
          break;
        }
        case 161: {
          shift = 223;
          break;
        }
        case 162: {
          shift = 116;
          break;
        }
        case 163: {
          shift = 191;
          break;
        }
        case 164: {
          shift = 65;
          break;
        }
        case 165: {
          shift = 252;
          break;
        }
        case 166: {
          shift = 164;
          break;
        }
        case 167: {
          shift = 49;
          break;
        }
        case 168: {
          shift = 34;
          break;
        }
        case 169: {
          shift = 107;
          break;
        }
        case 170: {
          shift = 201;
          break;
        }
        case 171: {
          shift = 144;
          break;
        }
        case 172: {
          shift = 233;
          break;
        }
        case 173: {
          shift = 60;
          break;
        }
        case 174: {
          shift = 81;
          break;
        }
        case 175: {
          shift = 196;
          break;
        }
        case 176: {
          shift = 222;
          break;
        }
        case 177: {
          shift = 120;
          break;
        }
        case 178: {
          shift = 141;
          break;
        }
        case 179: {
          shift = 8;
          break;
        }
        case 180: {
          shift = 1;
          break;
        }
        case 181: {
          shift = 112;
          break;
        }
        case 182: {
          shift = 131;
          break;
        }
        case 183: {
          shift = 62;
          break;
        }
        case 184: {
          shift = 190;
          break;
        }
        case 185: {
          shift = 70;
          break;
        }
        case 186: {
          shift = 171;
          break;
        }
        case 187: {
          shift = 134;
          break;
        }
        case 188: {
          shift = 150;
          break;
        }
        case 189: {
          shift = 113;
          break;
        }
        case 190: {
          shift = 214;
          break;
        }
        case 191: {
          shift = 57;
          break;
        }
        case 192: {
          shift = 10;
          break;
        }
        case 193: {
          shift = 217;
          break;
        }
        case 194: {
          shift = 54;
          break;
        }
        case 195: {
          shift = 101;
          break;
        }
        case 196: {
          shift = 230;
          break;
        }
        case 197: {
          shift = 179;
          break;
        }
        case 198: {
          shift = 63;
          break;
        }
        case 199: {
          shift = 170;
          break;
        }
        case 200: {
          shift = 215;
          break;
        }
        case 201: {
          shift = 185;
          break;
        }
        case 202: {
          shift = 76;
          break;
        }
        case 203: {
          shift = 184;
          break;
        }
        case 204: {
          shift = 246;
          break;
        }
        case 205: {
          shift = 44;
          break;
        }
        case 206: {
          shift = 123;
          break;
        }
        case 207: {
          shift = 224;
          break;
        }
        case 208: {
          shift = 159;
          break;
        }
        case 209: {
          shift = 148;
          break;
        }
        case 210: {
          shift = 18;
          break;
        }
        case 211: {
          shift = 14;
          break;
        }
        case 212: {
          shift = 203;
          break;
        }
        case 213: {
          shift = 251;
          break;
        }
        case 214: {
          shift = 43;
          break;
        }
        case 215: {
          shift = 7;
          break;
        }
        case 216: {
          shift = 241;
          break;
        }
        case 217: {
          shift = 181;
          break;
        }
        case 218: {
          shift = 236;
          break;
        }
        case 219: {
          shift = 39;
          break;
        }
        case 220: {
          shift = 188;
          break;
        }
        case 221: {
          shift = 204;
          break;
        }
        case 222: {
          shift = 24;
          break;
        }
        case 223: {
          shift = 40;
          break;
        }
        case 224: {
          shift = 105;
          break;
        }
        case 225: {
          shift = 17;
          break;
        }
        case 226: {
          shift = 154;
          break;
        }
        case 227: {
          shift = 225;
          break;
        }
        case 228: {
          shift = 176;
          break;
        }
        case 229: {
          shift = 249;
          break;
        }
        case 230: {
          shift = 161;
          break;
        }
        case 231: {
          shift = 162;
          break;
        }
        case 232: {
          shift = 195;
          break;
        }
        case 233: {
          shift = 6;
          break;
        }
        case 234: {
          shift = 229;
          break;
        }
        case 235: {
          shift = 165;
          break;
        }
        case 236: {
          shift = 119;
          break;
        }
        case 237: {
          shift = 232;
          break;
        }
        case 238: {
          shift = 200;
          break;
        }
        case 239: {
          shift = 189;
          break;
        }
        case 240: {
          shift = 250;
          break;
        }
        case 241: {
          shift = 178;
          break;
        }
        case 242: {
          shift = 86;
          break;
        }
        case 243: {
          shift = 193;
          break;
        }
        case 244: {
          shift = 216;
          break;
        }
        case 245: {
          shift = 117;
          break;
        }
        case 246: {
          shift = 151;
          break;
        }
        case 247: {
          shift = 172;
          break;
        }
        case 248: {
          shift = 20;
          break;
        }
        case 249: {
          shift = 110;
          break;
        }
        case 250: {
          shift = 226;
          break;
        }
        case 251: {
          shift = 128;
          break;
        }
        case 252: {
          shift = 235;
          break;
        }
        case 253: {
          shift = 242;
          break;
        }
        case 254: {
          shift = 146;
          break;
        }
        default: {
          shift = 186;
        }
      }
      int k = shift;
      // salt and mask are combined here, while mask also helped choose the slot above. Changing
      // mask therefore moves both the entry read and the key used to read it.
      int keyBits = salt ^ mask;
      // The subtraction can go below zero and is wrapped back into 0..255. For example, a low byte
      // of 10 with k = 64 gives -54, which becomes 202.
      int evenKey = (keyBits & 255) - k;
      if (evenKey < 0) {
        evenKey += 256;
      }
      // The odd-position key comes from bits 8..15 of salt ^ mask, and the even key from bits
      // 0..7. If the low 16 bits are 0x1234, the even key starts from 0x34 and the odd key from
      // 0x12, each then reduced by k modulo 256.
      int oddKey = ((keyBits & 65535) >>> 8) - k;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions each run their own rolling key. Both keys stay in 0..255, so only
      // the low byte of each char changes and any higher bits pass through unchanged.
      for (int pos = 0; pos < chars.length; pos++) {
        int parity = pos % 2;
        int at = pos;
        char c = chars[at];
        if (parity == 0) {
          chars[at] = (char) (c ^ evenKey);
          // The key for the next same-parity character is the previous key rotated right by 3
          // within one byte and XORed with the decoded character, not the encoded one. For
          // example, a key of 1 rotates to 32. Characters must therefore be processed front to
          // back, and changing one encoded character alters every later character of the same
          // parity.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 255;
        } else {
          chars[at] = (char) (c ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 255;
        }
      }
      // Interning makes every caller of a slot, and any equal string literal, share one instance.
      decodedCache[slot] = new String(chars).intern();
    }
    return decodedCache[slot];
  }

  /**
   * Because of erasure the cast to T is unchecked and does nothing at run time. The original
   * Throwable, checked or not, is thrown without wrapping and without a throws clause at the call
   * site. The RuntimeException return type is never produced, and it only lets callers write
   * "throw rethrow$(e)" so the compiler sees the path end.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
