package com.jetbrains.codeWithMe.certs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CertChainBuilder {

  private final boolean enabled;
  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  // Concatenates the chunks and appends a fixed encoded suffix.
  private static byte[] joinChunks(Collection<byte[]> chunks) {
    long seed = 15473486621297L;
    try {
      final var result = new ByteArrayOutputStream();
      for (byte[] chunk : chunks) {
        result.write(chunk);
      }
      // The suffix is always appended after all chunks, so an empty collection still yields the
      // UTF-8 suffix bytes alone.
      result.write(decodeString(1280553900 + 12, -1280553900 - 11440, (int) seed).getBytes(StandardCharsets.UTF_8));
      return result.toByteArray();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  private static Exception passThrough(Exception e) {
    return e;
  }

  // Decodes the string table entry selected by the arguments and caches it.
  private static String decodeString(int h, int h2, int coderC) {
    // Only the low 16 bits of the mixed arguments pick the entry, so both tables must be long
    // enough for every index the callers produce.
    int index = (h ^ coderC ^ 0xffffd9d8) & 0xFFFF;
    if (decodedStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      // key byte chosen by the first character; 255 maps to 61
      int[] keyTable = {
        152, 4, 134, 25, 108, 95, 241, 113, 33, 137,
        234, 178, 248, 44, 30, 170, 213, 92, 169, 21,
        153, 55, 43, 231, 28, 38, 103, 106, 161, 194,
        72, 54, 84, 222, 158, 211, 205, 5, 214, 107,
        94, 200, 189, 50, 46, 150, 247, 96, 196, 23,
        128, 142, 77, 129, 177, 171, 26, 24, 227, 48,
        193, 80, 233, 167, 99, 3, 182, 145, 126, 29,
        52, 192, 159, 225, 138, 232, 42, 75, 39, 66,
        116, 209, 98, 121, 89, 16, 81, 90, 2, 97,
        190, 100, 206, 217, 86, 22, 166, 76, 254, 139,
        239, 78, 160, 73, 122, 133, 79, 34, 60, 17,
        236, 140, 118, 174, 70, 125, 252, 56, 64, 204,
        184, 10, 13, 32, 82, 27, 58, 185, 212, 207,
        11, 179, 111, 157, 165, 163, 83, 18, 147, 71,
        127, 238, 51, 156, 130, 87, 47, 49, 230, 244,
        210, 36, 59, 162, 255, 203, 246, 199, 220, 7,
        223, 117, 154, 245, 187, 115, 131, 12, 88, 6,
        181, 67, 104, 112, 226, 53, 242, 250, 15, 69,
        68, 243, 180, 151, 93, 251, 109, 155, 101, 224,
        186, 135, 119, 175, 136, 8, 191, 195, 229, 218,
        19, 40, 176, 45, 102, 114, 110, 235, 164, 132,
        183, 14, 35, 198, 237, 123, 216, 172, 201, 85,
        65, 149, 253, 168, 124, 9, 105, 0, 57, 120,
        221, 91, 188, 63, 41, 74, 31, 202, 146, 173,
        215, 148, 228, 37, 1, 240, 144, 20, 249, 143,
        197, 219, 141, 62, 208, 61
      };
      int keya = keyTable[chars[0] & 255];

      int temp0 = h2 ^ coderC;

      // Adding 256 before the modulo keeps the result in 0..255 even when the key byte is larger.
      int coder0 = ((temp0 & 0xFF) - keya + 256) % 256;
      int coder1 = (((temp0 >> 8) & 0xFF) - keya + 256) % 256;
      int[] codes = new int[]{coder0, coder1};
      for (int i = 0; i < chars.length; i++) {
        char character = chars[i];
        int digest = codes[i % 2];
        chars[i] = (char)((int)character ^ digest);
        // Each stream's next key depends on the byte just decoded, so characters must be decoded
        // strictly in order.
        codes[i % 2] = ((codes[i % 2] << 5 | codes[i % 2] >>> 3) ^ ((int)chars[i] & 0xFF)) & 255;
      }
      decodedStrings[index] = new String(chars).intern();
    }
    return decodedStrings[index];
  }

  /**
   * The erased cast throws the original throwable unchanged, letting callers write throw
   * rethrow$(e) for checked exceptions.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
