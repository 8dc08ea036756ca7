/*
 * Provides a byte-joining helper and a keyed string decoder with a per-slot cache. concatenate
 * writes each input array in order and then appends the UTF-8 bytes of one string obtained from
 * decodeString. decodeString folds its id and third key into a 16-bit slot and returns the cached
 * string for that slot if there is one. Otherwise it decodes the entry of encodedStrings at that
 * slot with two byte-wide running XOR keys and stores the interned result. The two remaining
 * static helpers hand back or throw a given exception unchanged.
 */
package com.jetbrains.codeWithMe.invite;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CertChainBuilder {
  public static final String lookupName;

  private final byte[] data;
  private final boolean explicitPolicyRequired;

  /**
   * Source strings indexed by the 16-bit slot computed in decodeString. An entry must exist at
   * every slot that is requested; a short array fails with an index error and a null entry fails
   * with NullPointerException.
   */
  private static final String[] encodedStrings;

  /**
   * Decoded results are stored at the same slot as their source, so each slot is normally decoded
   * once and later calls return the same interned instance. Reads and writes are unsynchronized,
   * so concurrent first calls may both decode; each then writes an equal string.
   */
  private static final String[] decodedCache;

  /**
   * Joins the arrays in the collection's iteration order and then appends the UTF-8 bytes of one
   * decoded string, so an empty collection yields only those appended bytes. A null element makes
   * write throw NullPointerException.
   */
  private static byte[] concatenate(Collection<byte[]> arraysToJoin) {
    // Narrowed to int when passed to decodeString, which keeps only its low 32 bits as the third
    // argument.
    long stringKey = 38349221696615L;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      for (byte[] ba : arraysToJoin) {
        // write(byte[]) is inherited from OutputStream and declared to throw IOException, which is
        // why the catch below exists even though every write goes to memory.
        baos.write(ba);
      }
      // Casting each negative literal to char maps it into 0..65535 before the subtraction, so
      // both computed ints stay positive; for example (char) -1 is 65535. The suffix always
      // follows all input arrays.
      baos.write(decodeString(541319100 - (char) -22030, 541319100 - (char) -12381, (int) stringKey).getBytes(StandardCharsets.UTF_8));
      return baos.toByteArray();
    }
    catch (IOException e) {
      // Wraps the checked exception so callers of concatenate need not handle any checked type.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns its argument unchanged, null included, with no wrapping.
   */
  private static Exception passThrough(Exception ex){
    return ex;
  }

  /**
   * Looks up or decodes the string for a slot derived from id and key1, while key and key1
   * together seed the decoding keys. Callers must pass a matching key for a slot on every call,
   * because only the first decode is stored and later calls ignore key entirely.
   */
  private static String decodeString(int id, int key, int key1) {
    // XOR with a fixed mask and then masking with 0xFFFF keeps the slot in 0..65535 whatever the
    // signs of id and key1; for example, if id ^ key1 is 0 the slot is 0xA1BC.
    int hash = (id ^ key1 ^ 0xffffa1bc) & 0xFFFF;
    // A cache hit returns before encodedStrings is read, so each source entry is read only on the
    // first request for its slot.
    if (decodedCache[hash] != null) return decodedCache[hash];

    // toCharArray gives a fresh array, so decoding in place leaves encodedStrings unchanged. An
    // empty source string makes encoded[0] below throw ArrayIndexOutOfBoundsException.
    char[] encoded = encodedStrings[hash].toCharArray();
    // Being final, it must be set on every path through the switch, and each case sets it exactly
    // once.
    final int initialDecodeKey;
    // the first character selects the starting key offset
    switch (encoded[0] & 0xFF) {
      // Only the low byte of the first character is used, so a character above 255 selects by that
      // byte alone. Each case from 0 to 254 sets a value within 0..255.
      case 0 : { initialDecodeKey = 136; break; }
      case 1 : { initialDecodeKey =  29; break; }
      case 2 : { initialDecodeKey = 206; break; }
      case 3 : { initialDecodeKey = 216; break; }
      case 4 : { initialDecodeKey = 165; break; }
      case 5 : { initialDecodeKey = 242; break; }
      case 6 : { initialDecodeKey = 130; break; }
      case 7 : { initialDecodeKey =  51; break; }
      case 8 : { initialDecodeKey =  76; break; }
      case 9 : { initialDecodeKey =  82; break; }
      case 10 : { initialDecodeKey = 144; break; }
      case 11 : { initialDecodeKey = 126; break; }
      case 12 : { initialDecodeKey =  31; break; }
      case 13 : { initialDecodeKey = 200; break; }
      case 14 : { initialDecodeKey =  35; break; }
      case 15 : { initialDecodeKey =  20; break; }
      case 16 : { initialDecodeKey =  46; break; }
      case 17 : { initialDecodeKey =  93; break; }
      case 18 : { initialDecodeKey =  67; break; }
      case 19 : { initialDecodeKey = 134; break; }
      case 20 : { initialDecodeKey = 207; break; }
      case 21 : { initialDecodeKey = 185; break; }
      case 22 : { initialDecodeKey = 251; break; }
      case 23 : { initialDecodeKey = 217; break; }
      case 24 : { initialDecodeKey =  17; break; }
      case 25 : { initialDecodeKey = 201; break; }
      case 26 : { initialDecodeKey =  24; break; }
      case 27 : { initialDecodeKey = 120; break; }
      case 28 : { initialDecodeKey = 177; break; }
      case 29 : { initialDecodeKey = 234; break; }
      case 30 : { initialDecodeKey =  66; break; }
      case 31 : { initialDecodeKey =   2; break; }
      case 32 : { initialDecodeKey = 189; break; }
      case 33 : { initialDecodeKey =  77; break; }
      case 34 : { initialDecodeKey = 247; break; }
      case 35 : { initialDecodeKey = 194; break; }
      case 36 : { initialDecodeKey =  10; break; }
      case 37 : { initialDecodeKey = 100; break; }
      case 38 : { initialDecodeKey =  71; break; }
      case 39 : { initialDecodeKey = 244; break; }
      case 40 : { initialDecodeKey = 227; break; }
      case 41 : { initialDecodeKey =  63; break; }
      case 42 : { initialDecodeKey = 180; break; }
      case 43 : { initialDecodeKey =  83; break; }
      case 44 : { initialDecodeKey =  25; break; }
      case 45 : { initialDecodeKey = 132; break; }
      case 46 : { initialDecodeKey = 154; break; }
      case 47 : { initialDecodeKey =  59; break; }
      case 48 : { initialDecodeKey =  73; break; }
      case 49 : { initialDecodeKey =  15; break; }
      case 50 : { initialDecodeKey =  16; break; }
      case 51 : { initialDecodeKey = 255; break; }
      case 52 : { initialDecodeKey = 153; break; }
      case 53 : { initialDecodeKey = 211; break; }
      case 54 : { initialDecodeKey = 161; break; }
      case 55 : { initialDecodeKey =  49; break; }
      case 56 : { initialDecodeKey = 183; break; }
      case 57 : { initialDecodeKey =  21; break; }
      case 58 : { initialDecodeKey =   1; break; }
      case 59 : { initialDecodeKey =  50; break; }
      case 60 : { initialDecodeKey =  32; break; }
      case 61 : { initialDecodeKey = 187; break; }
      case 62 : { initialDecodeKey =   4; break; }
      case 63 : { initialDecodeKey = 196; break; }
      case 64 : { initialDecodeKey = 203; break; }
      case 65 : { initialDecodeKey = 252; break; }
      case 66 : { initialDecodeKey = 163; break; }
      case 67 : { initialDecodeKey = 195; break; }
      case 68 : { initialDecodeKey =  81; break; }
      case 69 : { initialDecodeKey = 111; break; }
      case 70 : { initialDecodeKey = 224; break; }
      case 71 : { initialDecodeKey = 213; break; }
      case 72 : { initialDecodeKey = 125; break; }
      case 73 : { initialDecodeKey = 151; break; }
      case 74 : { initialDecodeKey = 142; break; }
      case 75 : { initialDecodeKey = 173; break; }
      case 76 : { initialDecodeKey = 243; break; }
      case 77 : { initialDecodeKey = 197; break; }
      case 78 : { initialDecodeKey = 232; break; }
      case 79 : { initialDecodeKey = 107; break; }
      case 80 : { initialDecodeKey = 159; break; }
      case 81 : { initialDecodeKey =  55; break; }
      case 82 : { initialDecodeKey = 246; break; }
      case 83 : { initialDecodeKey = 138; break; }
      case 84 : { initialDecodeKey =  80; break; }
      case 85 : { initialDecodeKey =  64; break; }
      case 86 : { initialDecodeKey = 110; break; }
      case 87 : { initialDecodeKey =  37; break; }
      case 88 : { initialDecodeKey = 220; break; }
      case 89 : { initialDecodeKey = 179; break; }
      case 90 : { initialDecodeKey = 198; break; }
      case 91 : { initialDecodeKey = 103; break; }
      case 92 : { initialDecodeKey = 116; break; }
      case 93 : { initialDecodeKey = 122; break; }
      case 94 : { initialDecodeKey = 235; break; }
      case 95 : { initialDecodeKey = 226; break; }
      case 96 : { initialDecodeKey = 155; break; }
      case 97 : { initialDecodeKey = 202; break; }
      case 98 : { initialDecodeKey =  88; break; }
      case 99 : { initialDecodeKey = 228; break; }
      case 100 : { initialDecodeKey =  53; break; }
      case 101 : { initialDecodeKey = 166; break; }
      case 102 : { initialDecodeKey = 114; break; }
      case 103 : { initialDecodeKey =  22; break; }
      case 104 : { initialDecodeKey = 225; break; }
      case 105 : { initialDecodeKey = 191; break; }
      case 106 : { initialDecodeKey =  44; break; }
      case 107 : { initialDecodeKey = 160; break; }
      case 108 : { initialDecodeKey =  65; break; }
      case 109 : { initialDecodeKey = 205; break; }
      case 110 : { initialDecodeKey =  41; break; }
      case 111 : { initialDecodeKey = 204; break; }
      case 112 : { initialDecodeKey = 112; break; }
      case 113 : { initialDecodeKey = 230; break; }
      case 114 : { initialDecodeKey = 210; break; }
      case 115 : { initialDecodeKey = 124; break; }
      case 116 : { initialDecodeKey = 219; break; }
      case 117 : { initialDecodeKey =  68; break; }
      case 118 : { initialDecodeKey =   5; break; }
      case 119 : { initialDecodeKey =  33; break; }
      case 120 : { initialDecodeKey =  47; break; }
      case 121 : { initialDecodeKey =  79; break; }
      case 122 : { initialDecodeKey =  42; break; }
      case 123 : { initialDecodeKey =  62; break; }
      case 124 : { initialDecodeKey =  94; break; }
      case 125 : { initialDecodeKey = 175; break; }
      case 126 : { initialDecodeKey =  52; break; }
      case 127 : { initialDecodeKey = 137; break; }
      case 128 : { initialDecodeKey = 240; break; }
      case 129 : { initialDecodeKey =  58; break; }
      case 130 : { initialDecodeKey = 123; break; }
      case 131 : { initialDecodeKey = 241; break; }
      case 132 : { initialDecodeKey =  98; break; }
      case 133 : { initialDecodeKey =  14; break; }
      case 134 : { initialDecodeKey =  75; break; }
      case 135 : { initialDecodeKey = 118; break; }
      case 136 : { initialDecodeKey = 141; break; }
      case 137 : { initialDecodeKey = 143; break; }
      case 138 : { initialDecodeKey = 222; break; }
      case 139 : { initialDecodeKey = 152; break; }
      case 140 : { initialDecodeKey =   8; break; }
      case 141 : { initialDecodeKey = 221; break; }
      case 142 : { initialDecodeKey = 127; break; }
      case 143 : { initialDecodeKey =  69; break; }
      case 144 : { initialDecodeKey = 108; break; }
      case 145 : { initialDecodeKey =  38; break; }
      case 146 : { initialDecodeKey = 190; break; }
      case 147 : { initialDecodeKey = 237; break; }
      case 148 : { initialDecodeKey = 131; break; }
      case 149 : { initialDecodeKey = 193; break; }
      case 150 : { initialDecodeKey = 117; break; }
      case 151 : { initialDecodeKey =  95; break; }
      case 152 : { initialDecodeKey = 172; break; }
      case 153 : { initialDecodeKey =  87; break; }
      case 154 : { initialDecodeKey =  18; break; }
      case 155 : { initialDecodeKey = 254; break; }
      case 156 : { initialDecodeKey =  45; break; }
      case 157 : { initialDecodeKey = 250; break; }
      case 158 : { initialDecodeKey = 176; break; }
      case 159 : { initialDecodeKey = 231; break; }
      case 160 : { initialDecodeKey = 245; break; }
      case 161 : { initialDecodeKey = 128; break; }
      case 162 : { initialDecodeKey = 186; break; }
      case 163 : { initialDecodeKey = 102; break; }
      case 164 : { initialDecodeKey =  48; break; }
      case 165 : { initialDecodeKey =  19; break; }
      case 166 : { initialDecodeKey = 248; break; }
      case 167 : { initialDecodeKey = 238; break; }
      case 168 : { initialDecodeKey =  60; break; }
      case 169 : { initialDecodeKey = 174; break; }
      case 170 : { initialDecodeKey = 164; break; }
      case 171 : { initialDecodeKey = 236; break; }
      case 172 : { initialDecodeKey = 140; break; }
      case 173 : { initialDecodeKey = 119; break; }
      case 174 : { initialDecodeKey = 146; break; }
      case 175 : { initialDecodeKey =  74; break; }
      case 176 : { initialDecodeKey = 169; break; }
      case 177 : { initialDecodeKey =  91; break; }
      case 178 : { initialDecodeKey = 168; break; }
      case 179 : { initialDecodeKey = 209; break; }
      case 180 : { initialDecodeKey =  56; break; }
      case 181 : { initialDecodeKey = 214; break; }
      case 182 : { initialDecodeKey = 148; break; }
      case 183 : { initialDecodeKey = 133; break; }
      case 184 : { initialDecodeKey = 104; break; }
      case 185 : { initialDecodeKey = 156; break; }
      case 186 : { initialDecodeKey = 157; break; }
      case 187 : { initialDecodeKey =  72; break; }
      case 188 : { initialDecodeKey =  11; break; }
      case 189 : { initialDecodeKey = 239; break; }
      case 190 : { initialDecodeKey =  39; break; }
      case 191 : { initialDecodeKey = 192; break; }
      case 192 : { initialDecodeKey =  43; break; }
      case 193 : { initialDecodeKey = 106; break; }
      case 194 : { initialDecodeKey = 135; break; }
      case 195 : { initialDecodeKey =   7; break; }
      case 196 : { initialDecodeKey =  85; break; }
      case 197 : { initialDecodeKey = 113; break; }
      case 198 : { initialDecodeKey =  86; break; }
      case 199 : { initialDecodeKey =  28; break; }
      case 200 : { initialDecodeKey = 233; break; }
      case 201 : { initialDecodeKey = 145; break; }
      case 202 : { initialDecodeKey =  54; break; }
      case 203 : { initialDecodeKey =  34; break; }
      case 204 : { initialDecodeKey = 162; break; }
      case 205 : { initialDecodeKey =  99; break; }
      case 206 : { initialDecodeKey =  57; break; }
      case 207 : { initialDecodeKey = 158; break; }
      case 208 : { initialDecodeKey = 150; break; }
      case 209 : { initialDecodeKey =  27; break; }
      case 210 : { initialDecodeKey = 215; break; }
      case 211 : { initialDecodeKey = 212; break; }
      case 212 : { initialDecodeKey = 115; break; }
      case 213 : { initialDecodeKey = 182; break; }
      case 214 : { initialDecodeKey =  26; break; }
      case 215 : { initialDecodeKey = 218; break; }
      case 216 : { initialDecodeKey = 208; break; }
      case 217 : { initialDecodeKey =  89; break; }
      case 218 : { initialDecodeKey = 109; break; }
      case 219 : { initialDecodeKey =   6; break; }
      case 220 : { initialDecodeKey = 105; break; }
      case 221 : { initialDecodeKey = 129; break; }
      case 222 : { initialDecodeKey = 184; break; }
      case 223 : { initialDecodeKey =  13; break; }
      case 224 : { initialDecodeKey = 178; break; }
      case 225 : { initialDecodeKey =  97; break; }
      case 226 : { initialDecodeKey =  92; break; }
      case 227 : { initialDecodeKey = 147; break; }
      case 228 : { initialDecodeKey = 199; break; }
      case 229 : { initialDecodeKey =   9; break; }
      case 230 : { initialDecodeKey =  30; break; }
      case 231 : { initialDecodeKey = 171; break; }
      case 232 : { initialDecodeKey =  36; break; }
      case 233 : { initialDecodeKey =  96; break; }
      case 234 : { initialDecodeKey =  23; break; }
      case 235 : { initialDecodeKey = 181; break; }
      case 236 : { initialDecodeKey = 170; break; }
      case 237 : { initialDecodeKey = 249; break; }
      case 238 : { initialDecodeKey =  70; break; }
      case 239 : { initialDecodeKey = 223; break; }
      case 240 : { initialDecodeKey = 139; break; }
      case 241 : { initialDecodeKey = 121; break; }
      case 242 : { initialDecodeKey =  61; break; }
      case 243 : { initialDecodeKey =  90; break; }
      case 244 : { initialDecodeKey =   3; break; }
      case 245 : { initialDecodeKey = 101; break; }
      case 246 : { initialDecodeKey = 253; break; }
      case 247 : { initialDecodeKey = 229; break; }
      case 248 : { initialDecodeKey =  12; break; }
      case 249 : { initialDecodeKey =   0; break; }
      case 250 : { initialDecodeKey =  84; break; }
      case 251 : { initialDecodeKey =  40; break; }
      case 252 : { initialDecodeKey = 149; break; }
      case 253 : { initialDecodeKey = 188; break; }
      case 254 : { initialDecodeKey =  78; break; }
      // Reached only for a low byte of 255, because the mask limits the switch value to 0..255 and
      // the cases cover 0 through 254.
      default : initialDecodeKey = 0xA7;
    }

    // Combines the second and third arguments; only its low 16 bits are used below.
    int mixedKey = key ^ key1;
    // separate running keys for even and odd positions
    int evenKey = (mixedKey & 0xFF) - initialDecodeKey;
    // A single +256 is enough because both operands lie in 0..255, so the difference is never
    // below -255.
    if (evenKey < 0) {
      evenKey += 256;
    }
    // Masking to 16 bits and then shifting right by 8 leaves the second byte in 0..255 (0x1234
    // yields 0x12). The same subtraction and wrap as the even key then apply.
    int oddKey = ((mixedKey & 0xFFFF) >>> 8) - initialDecodeKey;
    if (oddKey < 0) {
      oddKey += 256;
    }

    // Positions must be processed strictly in order, because each key update depends on the
    // character just decoded at the previous position of the same parity.
    for (int position = 0; position < encoded.length; position++) {
      if (position % 2 == 0) {
        // Position 0 is decoded as well, so the selector character becomes part of the result.
        // Only the low 8 bits of each char change, since the key is below 256.
        encoded[position] = (char) (encoded[position] ^ evenKey);
        // Rotates the 8-bit key right by 3 (1 becomes 32: 1 >>> 3 is 0 and 1 << 5 is 32), then
        // XORs in the decoded char. The final mask keeps the key to one byte even when the char
        // exceeds 255.
        evenKey = ((evenKey >>> 3 | evenKey << 5) ^ encoded[position]) & 0xFF;
      }
      else {
        // Odd positions use the key seeded from the second byte of mixedKey and never touch
        // evenKey, so the two streams advance independently of each other.
        encoded[position] = (char) (encoded[position] ^ oddKey);
        oddKey = ((oddKey >>> 3 | oddKey << 5) ^ encoded[position]) & 0xFF;
      }
    }
    // Interning makes the result the pooled instance shared with equal string constants. Storing
    // it lets the early return above serve every later call for this slot.
    decodedCache[hash] = new String(encoded).intern();
    return decodedCache[hash];
  }

  /**
   * Throws any Throwable, checked ones included, without declaring them. Because T is erased, the
   * cast is unchecked and the original object is thrown as is. The RuntimeException return type
   * lets a caller write throw rethrow$(e) so the branch visibly ends, but the method itself never
   * returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable ex) throws T {
    throw (T) ex;
  }

}
