/*
 * Concatenates byte chunks into one array and appends a UTF-8 string that is recovered at runtime
 * from a static table of encoded strings. concatChunks calls decryptString with three integer
 * arguments; decryptString turns the index and mask into a table slot, decodes that slot's entry
 * once, and keeps the interned result in a parallel cache so later calls with the same slot return
 * the same String instance. decryptString reads encodedStrings and decodedCache at the same slot,
 * so both arrays must reach any slot a caller can produce. Two small helpers hand back or rethrow
 * exceptions without wrapping them.
 */
package com.jetbrains.codeWithMe.certpath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CertPathBuilder {
  private static final String encodedName;

  /**
   * Encoded entries read by slot. Each entry's first char selects an offset used in key setup, and
   * every char of the entry, including that first one, is transformed during decoding.
   */
  private static final String[] encodedStrings;

  /**
   * Decoded strings by slot, filled lazily; a null slot means that entry has not been decoded yet.
   */
  private static final String[] decodedCache;

  // Joins the chunks into one buffer and appends a decoded trailer string.
  private static byte[] concatChunks(final Collection<byte[]> chunks)  {
    // Only the low 32 bits survive the (int) cast below, and those bits are what decryptString
    // receives as its mask.
    long seed = 63101048161219L;
    try {
      // OutputStream.write(byte[]) declares IOException, which is why this block sits in a try
      // even though the buffer grows in memory.
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      // Chunks are appended in the collection's iteration order. An empty collection yields only
      // the trailer bytes, a null collection throws NullPointerException at the loop, and a null
      // element throws at write.
      for (byte[] chunk : chunks) os.write(chunk);
      // The char cast wraps -29707 into 0..65535 as 35829, so the second argument is -611310480 -
      // 35829. Changing any of these constants selects a different slot or key, which gives
      // different text or an out-of-range index.
      String trailer = decryptString(-611310480 - 12302, -611310480 + -(char) -29707, (int) seed);
      // Non-ASCII chars in the trailer take several bytes each in UTF-8, so the appended length
      // can exceed the string's length.
      os.write(trailer.getBytes(StandardCharsets.UTF_8));
      return os.toByteArray();
    } catch (IOException ex) {
      // Wrapping the IOException in RuntimeException keeps this method free of a checked throws
      // clause.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Returns its argument unchanged, so a call site can use it as an expression of type Exception.
   */
  private static Exception passException(Exception exception) {
    return exception;
  }

  // Decrypts the string-table entry selected by index and mask, caching the result.
  private static String decryptString(int index, int keyBits, int mask) {
    // Only the low 16 bits are kept, so the slot is always in 0..65535. For example, if index ^
    // mask equals 30638, the slot is 0.
    int key = ((index ^ mask) ^ 30638) & 0xFFFF;
    // Each slot is decoded at most once per cache fill; later calls skip straight to the return.
    if (decodedCache[key] == null) {
      // toCharArray returns a new array, so the in-place XOR below leaves the table entry
      // unchanged. An empty entry throws ArrayIndexOutOfBoundsException at chars[0].
      final char[] chars = encodedStrings[key].toCharArray();
      int keyXOR;
      // The switch reads only the low 8 bits of the first char, giving 0..255. Cases cover 0..254,
      // so the default branch is reached only for 255.
      switch (chars[0] & 0xFF) {
        case 0: keyXOR = 42; break;
        case 1: keyXOR = 65; break;
        case 2: keyXOR = 200; break;
        case 3: keyXOR = 178; break;
        case 4: keyXOR = 154; break;
        case 5: keyXOR = 117; break;
        case 6: keyXOR = 125; break;
        case 7: keyXOR = 70; break;
        case 8: keyXOR = 38; break;
        case 9: keyXOR = 71; break;
        case 10: keyXOR = 98; break;
        case 11: keyXOR = 4; break;
        case 12: keyXOR = 216; break;
        case 13: keyXOR = 213; break;
        case 14: keyXOR = 158; break;
        case 15: keyXOR = 201; break;
        case 16: keyXOR = 186; break;
        case 17: keyXOR = 102; break;
        case 18: keyXOR = 44; break;
        case 19: keyXOR = 22; break;
        case 20: keyXOR = 162; break;
        case 21: keyXOR = 247; break;
        case 22: keyXOR = 210; break;
        case 23: keyXOR = 226; break;
        case 24: keyXOR = 57; break;
        case 25: keyXOR = 106; break;
        case 26: keyXOR = 124; break;
        case 27: keyXOR = 34; break;
        case 28: keyXOR = 74; break;
        case 29: keyXOR = 144; break;
        case 30: keyXOR = 95; break;
        case 31: keyXOR = 69; break;
        case 32: keyXOR = 97; break;
        case 33: keyXOR = 28; break;
        case 34: keyXOR = 221; break;
        case 35: keyXOR = 56; break;
        case 36: keyXOR = 236; break;
        case 37: keyXOR = 23; break;
        case 38: keyXOR = 136; break;
        case 39: keyXOR = 17; break;
        case 40: keyXOR = 255; break;
        case 41: keyXOR = 132; break;
        case 42: keyXOR = 185; break;
        case 43: keyXOR = 19; break;
        case 44: keyXOR = 194; break;
        case 45: keyXOR = 85; break;
        case 46: keyXOR = 174; break;
        case 47: keyXOR = 49; break;
        case 48: keyXOR = 13; break;
        case 49: keyXOR = 196; break;
        case 50: keyXOR = 119; break;
        case 51: keyXOR = 15; break;
        case 52: keyXOR = 206; break;
        case 53: keyXOR = 172; break;
        case 54: keyXOR = 94; break;
        case 55: keyXOR = 88; break;
        case 56: keyXOR = 134; break;
        case 57: keyXOR = 164; break;
        case 58: keyXOR = 27; break;
        case 59: keyXOR = 218; break;
        case 60: keyXOR = 5; break;
        case 61: keyXOR = 182; break;
        case 62: keyXOR = 37; break;
        case 63: keyXOR = 245; break;
        case 64: keyXOR = 246; break;
        case 65: keyXOR = 51; break;
        case 66: keyXOR = 145; break;
        case 67: keyXOR = 177; break;
        case 68: keyXOR = 47; break;
        case 69: keyXOR = 135; break;
        case 70: keyXOR = 150; break;
        case 71: keyXOR = 240; break;
        case 72: keyXOR = 161; break;
        case 73: keyXOR = 183; break;
        case 74: keyXOR = 73; break;
        case 75: keyXOR = 171; break;
        case 76: keyXOR = 41; break;
        case 77: keyXOR = 253; break;
        case 78: keyXOR = 250; break;
        case 79: keyXOR = 239; break;
        case 80: keyXOR = 30; break;
        case 81: keyXOR = 7; break;
        case 82: keyXOR = 147; break;
        case 83: keyXOR = 142; break;
        case 84: keyXOR = 197; break;
        case 85: keyXOR = 168; break;
        case 86: keyXOR = 83; break;
        case 87: keyXOR = 180; break;
        case 88: keyXOR = 68; break;
        case 89: keyXOR = 40; break;
        case 90: keyXOR = 204; break;
        case 91: keyXOR = 36; break;
        case 92: keyXOR = 175; break;
        case 93: keyXOR = 39; break;
        case 94: keyXOR = 148; break;
        case 95: keyXOR = 76; break;
        case 96: keyXOR = 8; break;
        case 97: keyXOR = 101; break;
        case 98: keyXOR = 61; break;
        case 99: keyXOR = 24; break;
        case 100: keyXOR = 199; break;
        case 101: keyXOR = 202; break;
        case 102: keyXOR = 138; break;
        case 103: keyXOR = 249; break;
        case 104: keyXOR = 224; break;
        case 105: keyXOR = 122; break;
        case 106: keyXOR = 0; break;
        case 107: keyXOR = 25; break;
        case 108: keyXOR = 227; break;
        case 109: keyXOR = 192; break;
        case 110: keyXOR = 112; break;
        case 111: keyXOR = 228; break;
        case 112: keyXOR = 173; break;
        case 113: keyXOR = 96; break;
        case 114: keyXOR = 128; break;
        case 115: keyXOR = 127; break;
        case 116: keyXOR = 208; break;
        case 117: keyXOR = 167; break;
        case 118: keyXOR = 78; break;
        case 119: keyXOR = 235; break;
        case 120: keyXOR = 238; break;
        case 121: keyXOR = 109; break;
        case 122: keyXOR = 6; break;
        case 123: keyXOR = 163; break;
        case 124: keyXOR = 92; break;
        case 125: keyXOR = 241; break;
        case 126: keyXOR = 108; break;
        case 127: keyXOR = 233; break;
        case 128: keyXOR = 222; break;
        case 129: keyXOR = 179; break;
        case 130: keyXOR = 14; break;
        case 131: keyXOR = 212; break;
        case 132: keyXOR = 35; break;
        case 133: keyXOR = 141; break;
        case 134: keyXOR = 229; break;
        case 135: keyXOR = 146; break;
        case 136: keyXOR = 54; break;
        case 137: keyXOR = 129; break;
        case 138: keyXOR = 58; break;
        case 139: keyXOR = 50; break;
        case 140: keyXOR = 79; break;
        case 141: keyXOR = 81; break;
        case 142: keyXOR = 243; break;
        case 143: keyXOR = 155; break;
        case 144: keyXOR = 137; break;
        case 145: keyXOR = 152; break;
        case 146: keyXOR = 90; break;
        case 147: keyXOR = 77; break;
        case 148: keyXOR = 153; break;
        case 149: keyXOR = 133; break;
        case 150: keyXOR = 84; break;
        case 151: keyXOR = 99; break;
        case 152: keyXOR = 230; break;
        case 153: keyXOR = 18; break;
        case 154: keyXOR = 33; break;
        case 155: keyXOR = 103; break;
        case 156: keyXOR = 111; break;
        case 157: keyXOR = 63; break;
        case 158: keyXOR = 209; break;
        case 159: keyXOR = 100; break;
        case 160: keyXOR = 207; break;
        case 161: keyXOR = 143; break;
        case 162: keyXOR = 89; break;
        case 163: keyXOR = 60; break;
        case 164: keyXOR = 251; break;
        case 165: keyXOR = 93; break;
        case 166: keyXOR = 131; break;
        case 167: keyXOR = 26; break;
        case 168: keyXOR = 2; break;
        case 169: keyXOR = 121; break;
        case 170: keyXOR = 139; break;
        case 171: keyXOR = 113; break;
        case 172: keyXOR = 52; break;
        case 173: keyXOR = 195; break;
        case 174: keyXOR = 248; break;
        case 175: keyXOR = 205; break;
        case 176: keyXOR = 82; break;
        case 177: keyXOR = 59; break;
        case 178: keyXOR = 126; break;
        case 179: keyXOR = 105; break;
        case 180: keyXOR = 232; break;
        case 181: keyXOR = 29; break;
        case 182: keyXOR = 12; break;
        case 183: keyXOR = 120; break;
        case 184: keyXOR = 149; break;
        case 185: keyXOR = 123; break;
        case 186: keyXOR = 87; break;
        case 187: keyXOR = 176; break;
        case 188: keyXOR = 160; break;
        case 189: keyXOR = 55; break;
        case 190: keyXOR = 86; break;
        case 191: keyXOR = 10; break;
        case 192: keyXOR = 170; break;
        case 193: keyXOR = 75; break;
        case 194: keyXOR = 43; break;
        case 195: keyXOR = 252; break;
        case 196: keyXOR = 46; break;
        case 197: keyXOR = 1; break;
        case 198: keyXOR = 62; break;
        case 199: keyXOR = 188; break;
        case 200: keyXOR = 64; break;
        case 201: keyXOR = 244; break;
        case 202: keyXOR = 118; break;
        case 203: keyXOR = 20; break;
        case 204: keyXOR = 242; break;
        case 205: keyXOR = 219; break;
        case 206: keyXOR = 187; break;
        case 207: keyXOR = 193; break;
        case 208: keyXOR = 220; break;
        case 209: keyXOR = 107; break;
        case 210: keyXOR = 32; break;
        case 211: keyXOR = 9; break;
        case 212: keyXOR = 157; break;
        case 213: keyXOR = 31; break;
        case 214: keyXOR = 169; break;
        case 215: keyXOR = 223; break;
        case 216: keyXOR = 211; break;
        case 217: keyXOR = 48; break;
        case 218: keyXOR = 3; break;
        case 219: keyXOR = 72; break;
        case 220: keyXOR = 21; break;
        case 221: keyXOR = 254; break;
        case 222: keyXOR = 189; break;
        case 223: keyXOR = 165; break;
        case 224: keyXOR = 91; break;
        case 225: keyXOR = 191; break;
        case 226: keyXOR = 198; break;
        case 227: keyXOR = 203; break;
        case 228: keyXOR = 66; break;
        case 229: keyXOR = 114; break;
        case 230: keyXOR = 231; break;
        case 231: keyXOR = 115; break;
        case 232: keyXOR = 190; break;
        case 233: keyXOR = 80; break;
        case 234: keyXOR = 16; break;
        case 235: keyXOR = 184; break;
        case 236: keyXOR = 67; break;
        case 237: keyXOR = 234; break;
        case 238: keyXOR = 151; break;
        case 239: keyXOR = 110; break;
        case 240: keyXOR = 140; break;
        case 241: keyXOR = 217; break;
        case 242: keyXOR = 53; break;
        case 243: keyXOR = 104; break;
        case 244: keyXOR = 214; break;
        case 245: keyXOR = 181; break;
        case 246: keyXOR = 156; break;
        case 247: keyXOR = 237; break;
        case 248: keyXOR = 159; break;
        case 249: keyXOR = 166; break;
        case 250: keyXOR = 45; break;
        case 251: keyXOR = 215; break;
        case 252: keyXOR = 130; break;
        case 253: keyXOR = 225; break;
        case 254: keyXOR = 116; break;
        default: keyXOR = 11; break;
      }
      // key0 is the low byte of keyBits ^ mask minus the offset, wrapped back into 0..255. For
      // example, a low byte of 10 with an offset of 42 gives -32, which the next line turns into
      // 224.
      int key0 = ((keyBits ^ mask) & 0xFF) - keyXOR;
      if (key0 < 0) key0 += 256;
      // key1 is built the same way from bits 8..15 of keyBits ^ mask.
      int key1 = (((keyBits ^ mask) & 0xFFFF) >>> 0x8) - keyXOR;
      if (key1 < 0) key1 += 256;
      // Even positions are decoded with the key0 stream and odd positions with key1, so the two
      // halves of the string evolve independently.
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] ^= key0;
          // This rotates the 8-bit key right by 3. For example, 1 becomes (0 | 32) & 0xFF = 32.
          key0 = (key0 >>> 0x3 | key0 << 0x5) & 0xFF;
          // chars[i] now holds the decoded char, so each key depends on every earlier output at
          // its parity, and an error in one char carries forward to later chars of the same
          // parity.
          key0 ^= chars[i];
          // A char can exceed 255, so the key is masked again to stay a single byte; without this,
          // later XORs would also change the chars' high bytes.
          key0 &= 0xFF;
        } else {
          chars[i] ^= key1;
          key1 = (key1 >>> 0x3 | key1 << 0x5) & 0xFF;
          key1 ^= chars[i];
          key1 &= 0xFF;
        }
      }
      // Interning makes equal decoded strings share one instance, and storing the result in the
      // cache lets later calls return it without decoding again.
      decodedCache[key] = new String(chars).intern();
    }
    return decodedCache[key];
  }

  /**
   * Throws the given Throwable as it is, including checked exceptions, without declaring them. The
   * cast to T is erased, so nothing is checked at runtime, and the RuntimeException return type
   * lets callers write throw rethrow$(t) even though the method never returns normally.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
    // If throwable is null, this statement throws NullPointerException instead.
    throw (T)throwable;
  }
}
