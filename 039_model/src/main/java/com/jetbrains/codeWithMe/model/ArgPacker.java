package com.jetbrains.codeWithMe.model;

public class ArgPacker {
  private static final Object[] cachedRefs;

  private static final String[] decodedStrings;

  // Decodes the encoded entry selected by the mixed key on first use and caches the result;
  // returns the entry's index.
  private static int decodeString(long encodedKey, long salt) {
    long key = encodedKey ^ (salt << 48 | salt);

    // The top 18 bits select the entry, so i must lie within both arrays or the lookups throw.
    int i = (int)(key >>> 46);
    // Entries that are not Strings are never cached, so they are checked again on every call and
    // their index comes back with a null entry.
    if (decodedStrings[i] != null) {
      return i;
    }

    Object obj = cachedRefs[i];
    if (obj instanceof String) {
      int shift;
      // Bits 42 to 47 pick the shift, which overlaps the two lowest index bits.
      switch ((int)(key >>> 42 & 63)) {
        case 0: shift = 14; break;
        case 1: shift = 5; break;
        case 2: shift = 27; break;
        case 3: shift = 29; break;
        case 4: shift = 39; break;
        case 5: shift = 35; break;
        case 6: shift = 56; break;
        case 7: shift = 41; break;
        case 8: shift = 50; break;
        case 9: shift = 37; break;
        case 10: shift = 46; break;
        case 11: shift = 6; break;
        case 12: shift = 47; break;
        case 13: shift = 62; break;
        case 14: shift = 24; break;
        case 15: shift = 61; break;
        case 16: shift = 60; break;
        case 17: shift = 58; break;
        case 18: shift = 32; break;
        case 19: shift = 34; break;
        case 20: shift = 0; break;
        case 21: shift = 1; break;
        case 22: shift = 2; break;
        case 23: shift = 28; break;
        case 24: shift = 15; break;
        case 25: shift = 20; break;
        case 26: shift = 21; break;
        case 27: shift = 49; break;
        case 28: shift = 43; break;
        case 29: shift = 12; break;
        case 30: shift = 13; break;
        case 31: shift = 42; break;
        case 32: shift = 8; break;
        case 33: shift = 38; break;
        case 34: shift = 45; break;
        case 35: shift = 7; break;
        case 36: shift = 33; break;
        case 37: shift = 40; break;
        case 38: shift = 44; break;
        case 39: shift = 54; break;
        case 40: shift = 63; break;
        case 41: shift = 53; break;
        case 42: shift = 26; break;
        case 43: shift = 4; break;
        case 44: shift = 18; break;
        case 45: shift = 59; break;
        case 46: shift = 9; break;
        case 47: shift = 31; break;
        case 48: shift = 16; break;
        case 49: shift = 17; break;
        case 50: shift = 48; break;
        case 51: shift = 51; break;
        case 52: shift = 52; break;
        case 53: shift = 36; break;
        case 54: shift = 55; break;
        case 55: shift = 19; break;
        case 56: shift = 23; break;
        case 57: shift = 11; break;
        case 58: shift = 30; break;
        case 59: shift = 57; break;
        case 60: shift = 25; break;
        case 61: shift = 10; break;
        case 62: shift = 22; break;
        default: shift = 3; break;
      }
      int offset = 0 + shift;

      int[] array = new int[6];
      int pos = 0;
      while (pos < array.length) {
        // Six 7-bit groups come from the low 42 bits, highest group first, minus the shift mod
        // 128. For example, a group of 10 with a shift of 14 gives 124.
        int value = (int)(key >>> 7 * (5 - pos) & 127) - offset;
        if (value < 0) value += 128;
        array[pos] = value;
        pos++;
      }

      char[] charArray = ((String)obj).toCharArray();
      pos = 0;
      while (pos < charArray.length) {
        char c = charArray[pos];
        int value = array[pos % array.length];
        // A zero value stops the loop and leaves the remaining characters unchanged.
        if (value == 0) {
          break;
        }
        // The six values repeat every six characters.
        charArray[pos] = (char)(c ^ value);
        pos++;
      }
      decodedStrings[i] = new String(charArray);
    }

    return i;
  }
}
