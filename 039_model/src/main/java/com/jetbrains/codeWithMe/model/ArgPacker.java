/*
 * Decodes stored text on demand, turns decoded descriptors into Class, Field and Method objects
 * through reflection, and boxes fixed argument lists into Object arrays. Two caches are kept in
 * step by index: cachedRefs holds an entry's stored text until a resolver swaps it for the Class,
 * Field or Method it names, and decodedStrings holds the text decodeString produced from that
 * stored text. resolveField and resolveMethod split their decoded descriptor into base-36 ids and
 * call resolveClass for each id, which caches classes the same way. decrypt has its own pair of
 * tables, encodedNames and decodedStrings2, and fillConstantPool copies its results into
 * cachedRefs. For those slots it has to run before decodeString, which only decodes an entry that
 * still holds text, while the packArgs and pack overloads share no state at all.
 */
package com.jetbrains.codeWithMe.model;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Holds two static tables. The method shown fills one contiguous run of the cachedRefs table,
 * calling decrypt once for each slot.
 *
 * Resolves classes, fields and methods from encoded descriptors through reflection, caching each
 * result by index, and boxes primitive and reference arguments into Object arrays in call order.
 *
 * Static helpers that bundle a fixed list of values into a fresh Object array, one element per
 * parameter and in parameter order. Each call allocates a new array, so callers may change the
 * result without touching anyone else's copy.
 */
public class ArgPacker {

    /**
     * Because this field is final, Java requires it to be assigned exactly once during class
     * initialization. fillConstantPool neither reads nor writes it.
     *
   * Indexed in step with cachedRefs; the text here is read only while the cached entry is still a
   * String.
   */
  private static final String[] decodedStrings;

    /**
     * Entries are addressed by slot number. fillConstantPool stores into slots 2263 through 4193,
     * so the array needs at least 4194 elements before that method runs. If it is shorter, the
     * first out-of-range store throws ArrayIndexOutOfBoundsException and every slot after it stays
     * unwritten. The final modifier fixes only the array reference; the elements can still be
     * changed.
     */
  // Resolved classes, fields and methods, cached by index; an entry still holding a String is unresolved.
  private static final Object[] cachedRefs;
  /**
   * Stored text that decrypt reads at the slot it computes. The low byte of an entry's first
   * character picks the table key, and then every character of the entry is decoded, so each entry
   * decrypt reaches must hold at least one character.
   */
  private static final String[] encodedNames;
  private static final String[] encodedKeys;
  /**
   * Cache of decrypt results, indexed by the same slot as encodedNames. A null entry means that
   * slot has not been decoded yet; a filled entry holds an interned String that later calls return
   * without decoding again.
   */
  private static final String[] decodedStrings2;

  // The encoded tables are not part of this build: they stay empty, so no entry can be decoded
  // or resolved from them.
  static {
    // The length given here bounds every index decodeString can return and every slot
    // fillConstantPool writes; decodeString alone can produce indices from 0 up to 262143.
    cachedRefs = new Object[0];
    // decodeString reads and writes this array with the same index it uses on cachedRefs, so this
    // array needs at least the same length.
    decodedStrings = new String[0];
    // decrypt indexes this array with slots from 0 to 65535, so its length limits which slots can
    // be decoded at all.
    encodedNames = new String[0];
    encodedKeys = new String[0];
    // decrypt uses one slot number on both this array and encodedNames, so the two need matching
    // lengths.
    decodedStrings2 = new String[0];
  }

  // Decodes the encoded entry selected by the mixed key on first use and caches the result;
  // returns the entry's index.
  private static int decodeString(long encodedKey, long salt) {
    // Shifting by 48 places the salt's low 16 bits at the top of the mask, and the OR also keeps
    // the salt in the low bits, since << binds tighter than |. Salt 0 leaves encodedKey unchanged;
    // salt 1 gives the mask 0x0001000000000001 and flips bits 0 and 48. A negative salt
    // sign-extends, so its OR covers the upper bits as well: salt -1 makes the mask all ones and
    // inverts every bit of encodedKey.
    long key = encodedKey ^ (salt << 48 | salt);

    // The top 18 bits give the index, 0 to 262143; >>> shifts in zeros, so the index is never
    // negative. Example: a key of 3L << 46 gives index 3. The index has to lie inside cachedRefs
    // and decodedStrings, or the array reads below throw ArrayIndexOutOfBoundsException.
    int i = (int)(key >>> 46);
    // Any key whose top 18 bits give this index returns here once decoding has happened. The text
    // decoded first for an index is therefore what every later caller reads, whatever the lower
    // bits of that caller's key.
    if (decodedStrings[i] != null) {
      return i;
    }

    // When the entry already holds a resolved Class, Field or Method, or null, nothing is decoded
    // and decodedStrings[i] stays null; only the index is returned, and the resolvers then read
    // their cached object at that index.
    Object obj = cachedRefs[i];
    if (obj instanceof String) {
      int shift;
      // Bits 42 to 47 choose the shift, and two of those bits, 46 and 47, are also the low bits of
      // the index. Selectors 0 to 62 each have their own case and 63 takes the default, so every
      // selector gets a shift between 0 and 63.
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
      // The offset is the chosen shift itself; it is subtracted from each 7-bit value below, with
      // the result taken modulo 128.
      int offset = 0 + shift;

      // Six 7-bit values are cut from the low 42 bits of the key, the first from bits 35 to 41 and
      // the last from bits 0 to 6.
      int[] array = new int[6];
      int pos = 0;
      while (pos < array.length) {
        // For pos 0 the shift is 35 and for pos 5 it is 0; & 127 keeps 7 bits. Example: if bits 35
        // to 41 hold 10 and the offset is 14, then 10 - 14 = -4, which the next line turns into
        // 124.
        int value = (int)(key >>> 7 * (5 - pos) & 127) - offset;
        // Adding 128 once is enough because the raw difference is never below 0 - 63 = -63, so
        // every stored value ends up between 0 and 127.
        if (value < 0) value += 128;
        array[pos] = value;
        pos++;
      }

      // toCharArray gives a new array, so the String in cachedRefs stays unchanged and is still
      // the text the resolvers treat as unresolved.
      char[] charArray = ((String)obj).toCharArray();
      pos = 0;
      while (pos < charArray.length) {
        char c = charArray[pos];
        // The six values repeat in a cycle: character 6 reuses array[0] and character 7 reuses
        // array[1].
        int value = array[pos % array.length];
        // A zero value ends decoding for good. If array[2] is the first zero, only characters 0
        // and 1 are changed; the rest keep their stored values, including those in later rounds of
        // six, because the loop does not resume.
        if (value == 0) {
          break;
        }
        // Every value is below 128, so only the low 7 bits of a character change, and the cast
        // back to char loses no bits.
        charArray[pos] = (char)(c ^ value);
        pos++;
      }
      // Storing the result is what sends later calls for this index down the early return above.
      // An empty stored String gives an empty decoded String, which is still non-null and so is
      // cached too.
      decodedStrings[i] = new String(charArray);
    }

    // The same index is returned whether the text was decoded now, earlier, or not at all, so
    // callers read cachedRefs[i] and decodedStrings[i] themselves to learn which case applies.
    return i;
  }

    // Fills slots 2263 to 4193 of the cached table with decoded strings.
    private static void fillConstantPool() {
        // The array reference is read into a local once. The stores below go into the same array
        // object, so other code sees each slot as soon as it is written.
        Object[] cachedRefs = ArgPacker.cachedRefs;
        // Each decrypt call turns its first argument into the same number as the slot it is stored
        // under. -2061 is the bitwise complement of 2060 and -220 is the complement of 219, so
        // their XOR equals 2060 ^ 219 = 2263, the slot on the left. The second argument only
        // matters the first time that slot is decoded.
        cachedRefs[2263] = decrypt(-2061, 27565);
        cachedRefs[2264] = decrypt(-2052, -10758);
        cachedRefs[2265] = decrypt(-2051, 30344);
        cachedRefs[2266] = decrypt(-2050, 17514);
        cachedRefs[2267] = decrypt(-2049, -17545);
        cachedRefs[2268] = decrypt(-2056, -30947);
        cachedRefs[2269] = decrypt(-2055, 16441);
        cachedRefs[2270] = decrypt(-2054, 9911);
        cachedRefs[2271] = decrypt(-2053, 707);
        // Inside a run the first arguments look shuffled because XOR with 219 flips low bits.
        // -2108 gives 2107 ^ 219 = 2272 here, while -2053 on the line before gave 2052 ^ 219 =
        // 2271.
        cachedRefs[2272] = decrypt(-2108, 5986);
        cachedRefs[2273] = decrypt(-2107, 25652);
        cachedRefs[2274] = decrypt(-2106, -20079);
        cachedRefs[2275] = decrypt(-2105, 13920);
        cachedRefs[2276] = decrypt(-2112, 5654);
        cachedRefs[2277] = decrypt(-2111, 676);
        cachedRefs[2278] = decrypt(-2110, 19740);
        cachedRefs[2279] = decrypt(-2109, 9435);
        cachedRefs[2280] = decrypt(-2100, -14998);
        cachedRefs[2281] = decrypt(-2099, -20068);
        cachedRefs[2282] = decrypt(-2098, 8319);
        cachedRefs[2283] = decrypt(-2097, -24627);
        cachedRefs[2284] = decrypt(-2104, -2339);
        cachedRefs[2285] = decrypt(-2103, 22144);
        cachedRefs[2286] = decrypt(-2102, 24691);
        cachedRefs[2287] = decrypt(-2101, -1398);
        cachedRefs[2288] = decrypt(-2092, -28297);
        cachedRefs[2289] = decrypt(-2091, -25932);
        cachedRefs[2290] = decrypt(-2090, -12883);
        cachedRefs[2291] = decrypt(-2089, -10269);
        cachedRefs[2292] = decrypt(-2096, 7437);
        cachedRefs[2293] = decrypt(-2095, 4743);
        cachedRefs[2294] = decrypt(-2094, 4492);
        cachedRefs[2295] = decrypt(-2093, -12762);
        cachedRefs[2296] = decrypt(-2084, -24849);
        cachedRefs[2297] = decrypt(-2083, -24832);
        cachedRefs[2298] = decrypt(-2082, -6586);
        cachedRefs[2299] = decrypt(-2081, 22446);
        cachedRefs[2300] = decrypt(-2088, 22740);
        cachedRefs[2301] = decrypt(-2087, 4735);
        cachedRefs[2302] = decrypt(-2086, 11605);
        cachedRefs[2303] = decrypt(-2085, 7829);
        // 219 is below 256, so XOR with it only rearranges numbers inside each aligned block of
        // 256. Going from slot 2303 to 2304 therefore jumps the argument from -2085 to -2524,
        // because 2523 = 2304 + 219 and the XOR clears those low bits to give 2304.
        cachedRefs[2304] = decrypt(-2524, -5598);
        cachedRefs[2305] = decrypt(-2523, -5734);
        cachedRefs[2306] = decrypt(-2522, -22878);
        cachedRefs[2307] = decrypt(-2521, -2161);
        cachedRefs[2308] = decrypt(-2528, 32706);
        cachedRefs[2309] = decrypt(-2527, -5312);
        cachedRefs[2310] = decrypt(-2526, 24756);
        cachedRefs[2311] = decrypt(-2525, 17488);
        cachedRefs[2312] = decrypt(-2516, -4322);
        cachedRefs[2313] = decrypt(-2515, 22580);
        cachedRefs[2314] = decrypt(-2514, 2733);
        cachedRefs[2315] = decrypt(-2513, 3588);
        cachedRefs[2316] = decrypt(-2520, -12730);
        cachedRefs[2317] = decrypt(-2519, -19376);
        cachedRefs[2318] = decrypt(-2518, -31038);
        cachedRefs[2319] = decrypt(-2517, 18530);
        cachedRefs[2320] = decrypt(-2508, -975);
        cachedRefs[2321] = decrypt(-2507, -28533);
        cachedRefs[2322] = decrypt(-2506, 2168);
        cachedRefs[2323] = decrypt(-2505, 25836);
        cachedRefs[2324] = decrypt(-2512, 3442);
        cachedRefs[2325] = decrypt(-2511, 14757);
        cachedRefs[2326] = decrypt(-2510, -29879);
        cachedRefs[2327] = decrypt(-2509, -710);
        cachedRefs[2328] = decrypt(-2500, -3170);
        cachedRefs[2329] = decrypt(-2499, 22997);
        cachedRefs[2330] = decrypt(-2498, -29819);
        cachedRefs[2331] = decrypt(-2497, 25064);
        cachedRefs[2332] = decrypt(-2504, -19373);
        cachedRefs[2333] = decrypt(-2503, -21076);
        cachedRefs[2334] = decrypt(-2502, 9618);
        cachedRefs[2335] = decrypt(-2501, -25433);
        cachedRefs[2336] = decrypt(-2556, 12444);
        cachedRefs[2337] = decrypt(-2555, 19800);
        cachedRefs[2338] = decrypt(-2554, -31617);
        cachedRefs[2339] = decrypt(-2553, 3867);
        cachedRefs[2340] = decrypt(-2560, 228);
        cachedRefs[2341] = decrypt(-2559, -20763);
        cachedRefs[2342] = decrypt(-2558, 30357);
        cachedRefs[2343] = decrypt(-2557, -22359);
        cachedRefs[2344] = decrypt(-2548, 10508);
        cachedRefs[2345] = decrypt(-2547, 1189);
        cachedRefs[2346] = decrypt(-2546, 8627);
        cachedRefs[2347] = decrypt(-2545, -10637);
        cachedRefs[2348] = decrypt(-2552, -8541);
        cachedRefs[2349] = decrypt(-2551, 27065);
        cachedRefs[2350] = decrypt(-2550, 24801);
        cachedRefs[2351] = decrypt(-2549, -11855);
        cachedRefs[2352] = decrypt(-2540, 19362);
        cachedRefs[2353] = decrypt(-2539, -21663);
        cachedRefs[2354] = decrypt(-2538, -16061);
        cachedRefs[2355] = decrypt(-2537, 11364);
        cachedRefs[2356] = decrypt(-2544, 21862);
        cachedRefs[2357] = decrypt(-2543, 29888);
        cachedRefs[2358] = decrypt(-2542, 15621);
        cachedRefs[2359] = decrypt(-2541, -17576);
        cachedRefs[2360] = decrypt(-2532, -7862);
        cachedRefs[2361] = decrypt(-2531, -7437);
        cachedRefs[2362] = decrypt(-2530, -22692);
        cachedRefs[2363] = decrypt(-2529, -26729);
        cachedRefs[2364] = decrypt(-2536, 9826);
        cachedRefs[2365] = decrypt(-2535, 1495);
        cachedRefs[2366] = decrypt(-2534, -3040);
        cachedRefs[2367] = decrypt(-2533, -3444);
        cachedRefs[2368] = decrypt(-2460, -28789);
        cachedRefs[2369] = decrypt(-2459, -6373);
        cachedRefs[2370] = decrypt(-2458, -7610);
        cachedRefs[2371] = decrypt(-2457, -12242);
        cachedRefs[2372] = decrypt(-2464, 31525);
        cachedRefs[2373] = decrypt(-2463, -31555);
        cachedRefs[2374] = decrypt(-2462, -12073);
        cachedRefs[2375] = decrypt(-2461, -22267);
        cachedRefs[2376] = decrypt(-2452, -22002);
        cachedRefs[2377] = decrypt(-2451, 16104);
        cachedRefs[2378] = decrypt(-2450, -31562);
        cachedRefs[2379] = decrypt(-2449, 22792);
        cachedRefs[2380] = decrypt(-2456, 30878);
        cachedRefs[2381] = decrypt(-2455, -28161);
        cachedRefs[2382] = decrypt(-2454, -20951);
        cachedRefs[2383] = decrypt(-2453, -17109);
        cachedRefs[2384] = decrypt(-2444, 9547);
        cachedRefs[2385] = decrypt(-2443, -406);
        cachedRefs[2386] = decrypt(-2442, -11169);
        cachedRefs[2387] = decrypt(-2441, -464);
        cachedRefs[2388] = decrypt(-2448, -23797);
        cachedRefs[2389] = decrypt(-2447, 29922);
        cachedRefs[2390] = decrypt(-2446, -31768);
        cachedRefs[2391] = decrypt(-2445, 7118);
        cachedRefs[2392] = decrypt(-2436, -12531);
        cachedRefs[2393] = decrypt(-2435, -18602);
        cachedRefs[2394] = decrypt(-2434, 24823);
        cachedRefs[2395] = decrypt(-2433, 23033);
        cachedRefs[2396] = decrypt(-2440, -24716);
        cachedRefs[2397] = decrypt(-2439, -6429);
        cachedRefs[2398] = decrypt(-2438, -19930);
        cachedRefs[2399] = decrypt(-2437, 31303);
        cachedRefs[2400] = decrypt(-2492, -20307);
        cachedRefs[2401] = decrypt(-2491, 13033);
        cachedRefs[2402] = decrypt(-2490, 12120);
        cachedRefs[2403] = decrypt(-2489, -27058);
        cachedRefs[2404] = decrypt(-2496, 10168);
        cachedRefs[2405] = decrypt(-2495, -12250);
        cachedRefs[2406] = decrypt(-2494, -11001);
        cachedRefs[2407] = decrypt(-2493, 4048);
        cachedRefs[2408] = decrypt(-2484, 32564);
        cachedRefs[2409] = decrypt(-2483, 27082);
        cachedRefs[2410] = decrypt(-2482, -14155);
        cachedRefs[2411] = decrypt(-2481, 20673);
        cachedRefs[2412] = decrypt(-2488, -8747);
        cachedRefs[2413] = decrypt(-2487, -10397);
        cachedRefs[2414] = decrypt(-2486, 28764);
        cachedRefs[2415] = decrypt(-2485, -8022);
        cachedRefs[2416] = decrypt(-2476, 19552);
        cachedRefs[2417] = decrypt(-2475, 9326);
        cachedRefs[2418] = decrypt(-2474, 6719);
        cachedRefs[2419] = decrypt(-2473, 23921);
        cachedRefs[2420] = decrypt(-2480, -2458);
        cachedRefs[2421] = decrypt(-2479, 25529);
        cachedRefs[2422] = decrypt(-2478, 22142);
        cachedRefs[2423] = decrypt(-2477, 14936);
        cachedRefs[2424] = decrypt(-2468, -6572);
        cachedRefs[2425] = decrypt(-2467, 15167);
        cachedRefs[2426] = decrypt(-2466, 21423);
        cachedRefs[2427] = decrypt(-2465, -13155);
        cachedRefs[2428] = decrypt(-2472, -6191);
        cachedRefs[2429] = decrypt(-2471, 24106);
        cachedRefs[2430] = decrypt(-2470, -107);
        cachedRefs[2431] = decrypt(-2469, 9477);
        cachedRefs[2432] = decrypt(-2396, -22891);
        cachedRefs[2433] = decrypt(-2395, 6732);
        cachedRefs[2434] = decrypt(-2394, 8559);
        cachedRefs[2435] = decrypt(-2393, 13667);
        cachedRefs[2436] = decrypt(-2400, 8171);
        cachedRefs[2437] = decrypt(-2399, 1564);
        cachedRefs[2438] = decrypt(-2398, 18846);
        cachedRefs[2439] = decrypt(-2397, 11817);
        cachedRefs[2440] = decrypt(-2388, -8256);
        cachedRefs[2441] = decrypt(-2387, 16774);
        cachedRefs[2442] = decrypt(-2386, 15521);
        cachedRefs[2443] = decrypt(-2385, 11518);
        cachedRefs[2444] = decrypt(-2392, 25134);
        cachedRefs[2445] = decrypt(-2391, 9632);
        cachedRefs[2446] = decrypt(-2390, -1737);
        cachedRefs[2447] = decrypt(-2389, -26484);
        cachedRefs[2448] = decrypt(-2380, -14913);
        cachedRefs[2449] = decrypt(-2379, 3820);
        cachedRefs[2450] = decrypt(-2378, -26689);
        cachedRefs[2451] = decrypt(-2377, -997);
        cachedRefs[2452] = decrypt(-2384, -26918);
        cachedRefs[2453] = decrypt(-2383, 8142);
        cachedRefs[2454] = decrypt(-2382, 11876);
        cachedRefs[2455] = decrypt(-2381, 27405);
        cachedRefs[2456] = decrypt(-2372, 4337);
        cachedRefs[2457] = decrypt(-2371, 21880);
        cachedRefs[2458] = decrypt(-2370, -13665);
        cachedRefs[2459] = decrypt(-2369, 24416);
        cachedRefs[2460] = decrypt(-2376, 27932);
        cachedRefs[2461] = decrypt(-2375, -31616);
        cachedRefs[2462] = decrypt(-2374, -26928);
        cachedRefs[2463] = decrypt(-2373, 25375);
        cachedRefs[2464] = decrypt(-2428, 21325);
        cachedRefs[2465] = decrypt(-2427, -14849);
        cachedRefs[2466] = decrypt(-2426, 14533);
        cachedRefs[2467] = decrypt(-2425, -13239);
        cachedRefs[2468] = decrypt(-2432, -19863);
        cachedRefs[2469] = decrypt(-2431, -25946);
        cachedRefs[2470] = decrypt(-2430, -26217);
        cachedRefs[2471] = decrypt(-2429, 26277);
        cachedRefs[2472] = decrypt(-2420, 31987);
        cachedRefs[2473] = decrypt(-2419, 16197);
        cachedRefs[2474] = decrypt(-2418, -31501);
        cachedRefs[2475] = decrypt(-2417, 19622);
        cachedRefs[2476] = decrypt(-2424, 18667);
        cachedRefs[2477] = decrypt(-2423, 6926);
        cachedRefs[2478] = decrypt(-2422, 22371);
        cachedRefs[2479] = decrypt(-2421, 4237);
        cachedRefs[2480] = decrypt(-2412, -535);
        cachedRefs[2481] = decrypt(-2411, 22732);
        cachedRefs[2482] = decrypt(-2410, 31317);
        cachedRefs[2483] = decrypt(-2409, -9137);
        cachedRefs[2484] = decrypt(-2416, 20173);
        cachedRefs[2485] = decrypt(-2415, 26034);
        cachedRefs[2486] = decrypt(-2414, -31079);
        cachedRefs[2487] = decrypt(-2413, 23131);
        cachedRefs[2488] = decrypt(-2404, 2632);
        cachedRefs[2489] = decrypt(-2403, 15035);
        cachedRefs[2490] = decrypt(-2402, 25517);
        cachedRefs[2491] = decrypt(-2401, -15667);
        cachedRefs[2492] = decrypt(-2408, 3274);
        cachedRefs[2493] = decrypt(-2407, -17998);
        cachedRefs[2494] = decrypt(-2406, 25004);
        cachedRefs[2495] = decrypt(-2405, -15418);
        cachedRefs[2496] = decrypt(-2332, 26039);
        cachedRefs[2497] = decrypt(-2331, 16239);
        cachedRefs[2498] = decrypt(-2330, -4117);
        cachedRefs[2499] = decrypt(-2329, -30149);
        cachedRefs[2500] = decrypt(-2336, 22559);
        cachedRefs[2501] = decrypt(-2335, 22947);
        cachedRefs[2502] = decrypt(-2334, -11616);
        cachedRefs[2503] = decrypt(-2333, 6821);
        cachedRefs[2504] = decrypt(-2324, 14958);
        cachedRefs[2505] = decrypt(-2323, 5046);
        cachedRefs[2506] = decrypt(-2322, -31639);
        cachedRefs[2507] = decrypt(-2321, 21347);
        cachedRefs[2508] = decrypt(-2328, -22586);
        cachedRefs[2509] = decrypt(-2327, -10442);
        cachedRefs[2510] = decrypt(-2326, 9413);
        cachedRefs[2511] = decrypt(-2325, -8207);
        cachedRefs[2512] = decrypt(-2316, 29826);
        cachedRefs[2513] = decrypt(-2315, -28147);
        cachedRefs[2514] = decrypt(-2314, -23375);
        cachedRefs[2515] = decrypt(-2313, -26679);
        cachedRefs[2516] = decrypt(-2320, 10714);
        cachedRefs[2517] = decrypt(-2319, -27976);
        cachedRefs[2518] = decrypt(-2318, -7877);
        cachedRefs[2519] = decrypt(-2317, -3662);
        cachedRefs[2520] = decrypt(-2308, -12090);
        cachedRefs[2521] = decrypt(-2307, 1763);
        cachedRefs[2522] = decrypt(-2306, -31894);
        cachedRefs[2523] = decrypt(-2305, -22713);
        cachedRefs[2524] = decrypt(-2312, 7662);
        cachedRefs[2525] = decrypt(-2311, 30346);
        cachedRefs[2526] = decrypt(-2310, 19041);
        cachedRefs[2527] = decrypt(-2309, 27256);
        cachedRefs[2528] = decrypt(-2364, -27875);
        cachedRefs[2529] = decrypt(-2363, -18983);
        cachedRefs[2530] = decrypt(-2362, 5324);
        cachedRefs[2531] = decrypt(-2361, 21542);
        cachedRefs[2532] = decrypt(-2368, -8862);
        cachedRefs[2533] = decrypt(-2367, -10301);
        cachedRefs[2534] = decrypt(-2366, -19584);
        cachedRefs[2535] = decrypt(-2365, -12367);
        cachedRefs[2536] = decrypt(-2356, -13486);
        cachedRefs[2537] = decrypt(-2355, 28914);
        cachedRefs[2538] = decrypt(-2354, 20456);
        cachedRefs[2539] = decrypt(-2353, -25335);
        cachedRefs[2540] = decrypt(-2360, 15092);
        cachedRefs[2541] = decrypt(-2359, -26329);
        cachedRefs[2542] = decrypt(-2358, -13742);
        cachedRefs[2543] = decrypt(-2357, 9000);
        cachedRefs[2544] = decrypt(-2348, 30444);
        cachedRefs[2545] = decrypt(-2347, 20778);
        cachedRefs[2546] = decrypt(-2346, 32196);
        cachedRefs[2547] = decrypt(-2345, -16008);
        cachedRefs[2548] = decrypt(-2352, 12808);
        cachedRefs[2549] = decrypt(-2351, 5995);
        cachedRefs[2550] = decrypt(-2350, 5533);
        cachedRefs[2551] = decrypt(-2349, 20040);
        cachedRefs[2552] = decrypt(-2340, -15063);
        cachedRefs[2553] = decrypt(-2339, -2616);
        cachedRefs[2554] = decrypt(-2338, -17711);
        cachedRefs[2555] = decrypt(-2337, 26916);
        cachedRefs[2556] = decrypt(-2344, -3746);
        cachedRefs[2557] = decrypt(-2343, -29608);
        cachedRefs[2558] = decrypt(-2342, 9831);
        cachedRefs[2559] = decrypt(-2341, -6161);
        // The same pattern holds at each new block: -2780 is the complement of 2779, and 2779 =
        // 2560 + 219, so the XOR leaves exactly 2560.
        cachedRefs[2560] = decrypt(-2780, 21560);
        cachedRefs[2561] = decrypt(-2779, -23730);
        cachedRefs[2562] = decrypt(-2778, -29693);
        cachedRefs[2563] = decrypt(-2777, 16080);
        cachedRefs[2564] = decrypt(-2784, -4496);
        cachedRefs[2565] = decrypt(-2783, 25319);
        cachedRefs[2566] = decrypt(-2782, 20470);
        cachedRefs[2567] = decrypt(-2781, -19112);
        cachedRefs[2568] = decrypt(-2772, -21277);
        cachedRefs[2569] = decrypt(-2771, 24314);
        cachedRefs[2570] = decrypt(-2770, 10842);
        cachedRefs[2571] = decrypt(-2769, 14204);
        cachedRefs[2572] = decrypt(-2776, -4635);
        cachedRefs[2573] = decrypt(-2775, 30447);
        cachedRefs[2574] = decrypt(-2774, -19281);
        cachedRefs[2575] = decrypt(-2773, 17440);
        cachedRefs[2576] = decrypt(-2764, -5676);
        cachedRefs[2577] = decrypt(-2763, -27679);
        cachedRefs[2578] = decrypt(-2762, 6654);
        cachedRefs[2579] = decrypt(-2761, 13802);
        cachedRefs[2580] = decrypt(-2768, -14958);
        cachedRefs[2581] = decrypt(-2767, 16197);
        cachedRefs[2582] = decrypt(-2766, -22162);
        cachedRefs[2583] = decrypt(-2765, 28047);
        cachedRefs[2584] = decrypt(-2756, 1504);
        cachedRefs[2585] = decrypt(-2755, -17874);
        cachedRefs[2586] = decrypt(-2754, -25197);
        cachedRefs[2587] = decrypt(-2753, -22354);
        cachedRefs[2588] = decrypt(-2760, 32545);
        cachedRefs[2589] = decrypt(-2759, 21079);
        cachedRefs[2590] = decrypt(-2758, -29864);
        cachedRefs[2591] = decrypt(-2757, 12072);
        cachedRefs[2592] = decrypt(-2812, 23300);
        cachedRefs[2593] = decrypt(-2811, -5456);
        cachedRefs[2594] = decrypt(-2810, -7897);
        cachedRefs[2595] = decrypt(-2809, 14128);
        cachedRefs[2596] = decrypt(-2816, 18575);
        cachedRefs[2597] = decrypt(-2815, 27666);
        cachedRefs[2598] = decrypt(-2814, -11073);
        cachedRefs[2599] = decrypt(-2813, -17778);
        cachedRefs[2600] = decrypt(-2804, 27220);
        cachedRefs[2601] = decrypt(-2803, -5777);
        cachedRefs[2602] = decrypt(-2802, 27772);
        cachedRefs[2603] = decrypt(-2801, 7124);
        cachedRefs[2604] = decrypt(-2808, -9861);
        cachedRefs[2605] = decrypt(-2807, 3076);
        cachedRefs[2606] = decrypt(-2806, 3219);
        cachedRefs[2607] = decrypt(-2805, 24898);
        cachedRefs[2608] = decrypt(-2796, -20609);
        cachedRefs[2609] = decrypt(-2795, 12027);
        cachedRefs[2610] = decrypt(-2794, 30910);
        cachedRefs[2611] = decrypt(-2793, -16588);
        cachedRefs[2612] = decrypt(-2800, 10483);
        cachedRefs[2613] = decrypt(-2799, -29411);
        cachedRefs[2614] = decrypt(-2798, -28877);
        cachedRefs[2615] = decrypt(-2797, -17507);
        cachedRefs[2616] = decrypt(-2788, -28086);
        cachedRefs[2617] = decrypt(-2787, -19560);
        cachedRefs[2618] = decrypt(-2786, -23730);
        cachedRefs[2619] = decrypt(-2785, 9331);
        cachedRefs[2620] = decrypt(-2792, 7387);
        cachedRefs[2621] = decrypt(-2791, 3660);
        cachedRefs[2622] = decrypt(-2790, -13072);
        cachedRefs[2623] = decrypt(-2789, -15213);
        cachedRefs[2624] = decrypt(-2716, 21719);
        cachedRefs[2625] = decrypt(-2715, -30918);
        cachedRefs[2626] = decrypt(-2714, 5682);
        cachedRefs[2627] = decrypt(-2713, -31593);
        cachedRefs[2628] = decrypt(-2720, 19613);
        cachedRefs[2629] = decrypt(-2719, -19438);
        cachedRefs[2630] = decrypt(-2718, 26046);
        cachedRefs[2631] = decrypt(-2717, 29663);
        cachedRefs[2632] = decrypt(-2708, 3534);
        cachedRefs[2633] = decrypt(-2707, -25034);
        cachedRefs[2634] = decrypt(-2706, -19990);
        cachedRefs[2635] = decrypt(-2705, 20848);
        cachedRefs[2636] = decrypt(-2712, 21316);
        cachedRefs[2637] = decrypt(-2711, 25838);
        cachedRefs[2638] = decrypt(-2710, -26607);
        cachedRefs[2639] = decrypt(-2709, 31528);
        cachedRefs[2640] = decrypt(-2700, -31128);
        cachedRefs[2641] = decrypt(-2699, -23679);
        cachedRefs[2642] = decrypt(-2698, -19305);
        cachedRefs[2643] = decrypt(-2697, 16692);
        cachedRefs[2644] = decrypt(-2704, 20255);
        cachedRefs[2645] = decrypt(-2703, -7623);
        cachedRefs[2646] = decrypt(-2702, -8512);
        cachedRefs[2647] = decrypt(-2701, 12039);
        cachedRefs[2648] = decrypt(-2692, 9128);
        cachedRefs[2649] = decrypt(-2691, 19790);
        cachedRefs[2650] = decrypt(-2690, -2131);
        cachedRefs[2651] = decrypt(-2689, -29322);
        cachedRefs[2652] = decrypt(-2696, -8476);
        cachedRefs[2653] = decrypt(-2695, 441);
        cachedRefs[2654] = decrypt(-2694, -15566);
        cachedRefs[2655] = decrypt(-2693, -5727);
        cachedRefs[2656] = decrypt(-2748, -19704);
        cachedRefs[2657] = decrypt(-2747, 18226);
        cachedRefs[2658] = decrypt(-2746, 8666);
        cachedRefs[2659] = decrypt(-2745, -11150);
        cachedRefs[2660] = decrypt(-2752, -31463);
        cachedRefs[2661] = decrypt(-2751, 14293);
        cachedRefs[2662] = decrypt(-2750, 19053);
        cachedRefs[2663] = decrypt(-2749, -6296);
        cachedRefs[2664] = decrypt(-2740, 13307);
        cachedRefs[2665] = decrypt(-2739, -28117);
        cachedRefs[2666] = decrypt(-2738, 32562);
        cachedRefs[2667] = decrypt(-2737, -6753);
        cachedRefs[2668] = decrypt(-2744, 32243);
        cachedRefs[2669] = decrypt(-2743, 24021);
        cachedRefs[2670] = decrypt(-2742, 13426);
        cachedRefs[2671] = decrypt(-2741, -15818);
        cachedRefs[2672] = decrypt(-2732, -1809);
        cachedRefs[2673] = decrypt(-2731, -23926);
        cachedRefs[2674] = decrypt(-2730, 29124);
        cachedRefs[2675] = decrypt(-2729, 14972);
        cachedRefs[2676] = decrypt(-2736, -17794);
        cachedRefs[2677] = decrypt(-2735, -9602);
        cachedRefs[2678] = decrypt(-2734, 8677);
        cachedRefs[2679] = decrypt(-2733, 10621);
        cachedRefs[2680] = decrypt(-2724, -25102);
        cachedRefs[2681] = decrypt(-2723, 3205);
        cachedRefs[2682] = decrypt(-2722, 7783);
        cachedRefs[2683] = decrypt(-2721, 11453);
        cachedRefs[2684] = decrypt(-2728, -2637);
        cachedRefs[2685] = decrypt(-2727, -22850);
        cachedRefs[2686] = decrypt(-2726, -2452);
        cachedRefs[2687] = decrypt(-2725, 29404);
        cachedRefs[2688] = decrypt(-2652, -21070);
        cachedRefs[2689] = decrypt(-2651, 14906);
        cachedRefs[2690] = decrypt(-2650, -22068);
        cachedRefs[2691] = decrypt(-2649, 29304);
        cachedRefs[2692] = decrypt(-2656, -9129);
        cachedRefs[2693] = decrypt(-2655, 3595);
        cachedRefs[2694] = decrypt(-2654, 631);
        cachedRefs[2695] = decrypt(-2653, 2636);
        cachedRefs[2696] = decrypt(-2644, -3670);
        cachedRefs[2697] = decrypt(-2643, 19137);
        cachedRefs[2698] = decrypt(-2642, -17795);
        cachedRefs[2699] = decrypt(-2641, 6221);
        cachedRefs[2700] = decrypt(-2648, -25211);
        cachedRefs[2701] = decrypt(-2647, 30293);
        cachedRefs[2702] = decrypt(-2646, 10763);
        cachedRefs[2703] = decrypt(-2645, 23326);
        cachedRefs[2704] = decrypt(-2636, 7619);
        cachedRefs[2705] = decrypt(-2635, -21085);
        cachedRefs[2706] = decrypt(-2634, 8920);
        cachedRefs[2707] = decrypt(-2633, 26862);
        cachedRefs[2708] = decrypt(-2640, -11400);
        cachedRefs[2709] = decrypt(-2639, 8171);
        cachedRefs[2710] = decrypt(-2638, 19407);
        cachedRefs[2711] = decrypt(-2637, -18211);
        cachedRefs[2712] = decrypt(-2628, 27905);
        cachedRefs[2713] = decrypt(-2627, -537);
        cachedRefs[2714] = decrypt(-2626, 12318);
        cachedRefs[2715] = decrypt(-2625, -10434);
        cachedRefs[2716] = decrypt(-2632, -19649);
        cachedRefs[2717] = decrypt(-2631, -31958);
        cachedRefs[2718] = decrypt(-2630, 11422);
        cachedRefs[2719] = decrypt(-2629, -32301);
        cachedRefs[2720] = decrypt(-2684, 4933);
        cachedRefs[2721] = decrypt(-2683, 8352);
        cachedRefs[2722] = decrypt(-2682, -20259);
        cachedRefs[2723] = decrypt(-2681, -1543);
        cachedRefs[2724] = decrypt(-2688, 4732);
        cachedRefs[2725] = decrypt(-2687, 5360);
        cachedRefs[2726] = decrypt(-2686, 21934);
        cachedRefs[2727] = decrypt(-2685, 12647);
        cachedRefs[2728] = decrypt(-2676, -13915);
        cachedRefs[2729] = decrypt(-2675, 31617);
        cachedRefs[2730] = decrypt(-2674, -3198);
        cachedRefs[2731] = decrypt(-2673, 24780);
        cachedRefs[2732] = decrypt(-2680, -14767);
        cachedRefs[2733] = decrypt(-2679, 11263);
        cachedRefs[2734] = decrypt(-2678, -31197);
        cachedRefs[2735] = decrypt(-2677, -30992);
        cachedRefs[2736] = decrypt(-2668, -14409);
        cachedRefs[2737] = decrypt(-2667, 13105);
        cachedRefs[2738] = decrypt(-2666, 24569);
        cachedRefs[2739] = decrypt(-2665, -21184);
        cachedRefs[2740] = decrypt(-2672, -5679);
        cachedRefs[2741] = decrypt(-2671, 8575);
        cachedRefs[2742] = decrypt(-2670, -19547);
        cachedRefs[2743] = decrypt(-2669, -7226);
        cachedRefs[2744] = decrypt(-2660, 20256);
        cachedRefs[2745] = decrypt(-2659, 8400);
        cachedRefs[2746] = decrypt(-2658, 10832);
        cachedRefs[2747] = decrypt(-2657, -8612);
        cachedRefs[2748] = decrypt(-2664, 22184);
        cachedRefs[2749] = decrypt(-2663, -18159);
        cachedRefs[2750] = decrypt(-2662, 6283);
        cachedRefs[2751] = decrypt(-2661, 13896);
        cachedRefs[2752] = decrypt(-2588, -5707);
        cachedRefs[2753] = decrypt(-2587, 24660);
        cachedRefs[2754] = decrypt(-2586, 10441);
        cachedRefs[2755] = decrypt(-2585, 25800);
        cachedRefs[2756] = decrypt(-2592, -30699);
        cachedRefs[2757] = decrypt(-2591, 21029);
        cachedRefs[2758] = decrypt(-2590, -29524);
        cachedRefs[2759] = decrypt(-2589, -24425);
        cachedRefs[2760] = decrypt(-2580, -1813);
        cachedRefs[2761] = decrypt(-2579, 8483);
        cachedRefs[2762] = decrypt(-2578, 10000);
        cachedRefs[2763] = decrypt(-2577, -22062);
        cachedRefs[2764] = decrypt(-2584, -27316);
        cachedRefs[2765] = decrypt(-2583, 14131);
        cachedRefs[2766] = decrypt(-2582, -29938);
        cachedRefs[2767] = decrypt(-2581, -21918);
        cachedRefs[2768] = decrypt(-2572, -11031);
        cachedRefs[2769] = decrypt(-2571, -20032);
        cachedRefs[2770] = decrypt(-2570, 2911);
        cachedRefs[2771] = decrypt(-2569, -15509);
        cachedRefs[2772] = decrypt(-2576, 18984);
        cachedRefs[2773] = decrypt(-2575, -29794);
        cachedRefs[2774] = decrypt(-2574, 26358);
        cachedRefs[2775] = decrypt(-2573, -26936);
        cachedRefs[2776] = decrypt(-2564, -32373);
        cachedRefs[2777] = decrypt(-2563, 23487);
        cachedRefs[2778] = decrypt(-2562, -12325);
        cachedRefs[2779] = decrypt(-2561, -12211);
        cachedRefs[2780] = decrypt(-2568, 5458);
        cachedRefs[2781] = decrypt(-2567, -25016);
        cachedRefs[2782] = decrypt(-2566, -27625);
        cachedRefs[2783] = decrypt(-2565, 2856);
        cachedRefs[2784] = decrypt(-2620, -2756);
        cachedRefs[2785] = decrypt(-2619, 21552);
        cachedRefs[2786] = decrypt(-2618, 24769);
        cachedRefs[2787] = decrypt(-2617, 15561);
        cachedRefs[2788] = decrypt(-2624, 18196);
        cachedRefs[2789] = decrypt(-2623, 9372);
        cachedRefs[2790] = decrypt(-2622, 23024);
        cachedRefs[2791] = decrypt(-2621, 19837);
        cachedRefs[2792] = decrypt(-2612, 31138);
        cachedRefs[2793] = decrypt(-2611, -28956);
        cachedRefs[2794] = decrypt(-2610, 12925);
        cachedRefs[2795] = decrypt(-2609, -30280);
        cachedRefs[2796] = decrypt(-2616, -9525);
        cachedRefs[2797] = decrypt(-2615, 11817);
        cachedRefs[2798] = decrypt(-2614, -25005);
        cachedRefs[2799] = decrypt(-2613, 7403);
        cachedRefs[2800] = decrypt(-2604, -13934);
        cachedRefs[2801] = decrypt(-2603, -8190);
        cachedRefs[2802] = decrypt(-2602, 9638);
        cachedRefs[2803] = decrypt(-2601, -12070);
        cachedRefs[2804] = decrypt(-2608, 27650);
        cachedRefs[2805] = decrypt(-2607, 22669);
        cachedRefs[2806] = decrypt(-2606, 12769);
        cachedRefs[2807] = decrypt(-2605, -2612);
        cachedRefs[2808] = decrypt(-2596, -16518);
        cachedRefs[2809] = decrypt(-2595, 7166);
        cachedRefs[2810] = decrypt(-2594, 19203);
        cachedRefs[2811] = decrypt(-2593, -27849);
        cachedRefs[2812] = decrypt(-2600, -10598);
        cachedRefs[2813] = decrypt(-2599, 7915);
        cachedRefs[2814] = decrypt(-2598, 5433);
        cachedRefs[2815] = decrypt(-2597, -279);
        cachedRefs[2816] = decrypt(-3036, -31423);
        cachedRefs[2817] = decrypt(-3035, -32411);
        cachedRefs[2818] = decrypt(-3034, 13135);
        cachedRefs[2819] = decrypt(-3033, -30424);
        cachedRefs[2820] = decrypt(-3040, 2326);
        cachedRefs[2821] = decrypt(-3039, 4306);
        cachedRefs[2822] = decrypt(-3038, 13325);
        cachedRefs[2823] = decrypt(-3037, 8223);
        cachedRefs[2824] = decrypt(-3028, 11952);
        cachedRefs[2825] = decrypt(-3027, 7606);
        cachedRefs[2826] = decrypt(-3026, 20244);
        cachedRefs[2827] = decrypt(-3025, 32583);
        cachedRefs[2828] = decrypt(-3032, 24267);
        cachedRefs[2829] = decrypt(-3031, 12870);
        cachedRefs[2830] = decrypt(-3030, 5525);
        cachedRefs[2831] = decrypt(-3029, 26037);
        cachedRefs[2832] = decrypt(-3020, 198);
        cachedRefs[2833] = decrypt(-3019, -12096);
        cachedRefs[2834] = decrypt(-3018, 18052);
        cachedRefs[2835] = decrypt(-3017, -25998);
        cachedRefs[2836] = decrypt(-3024, 12989);
        cachedRefs[2837] = decrypt(-3023, 19146);
        cachedRefs[2838] = decrypt(-3022, -23220);
        cachedRefs[2839] = decrypt(-3021, -32473);
        cachedRefs[2840] = decrypt(-3012, 24603);
        cachedRefs[2841] = decrypt(-3011, 28872);
        cachedRefs[2842] = decrypt(-3010, 6849);
        cachedRefs[2843] = decrypt(-3009, -16213);
        cachedRefs[2844] = decrypt(-3016, 23055);
        cachedRefs[2845] = decrypt(-3015, 20494);
        cachedRefs[2846] = decrypt(-3014, -16988);
        cachedRefs[2847] = decrypt(-3013, 23689);
        cachedRefs[2848] = decrypt(-3068, -26742);
        cachedRefs[2849] = decrypt(-3067, -10996);
        cachedRefs[2850] = decrypt(-3066, -27794);
        cachedRefs[2851] = decrypt(-3065, -23422);
        cachedRefs[2852] = decrypt(-3072, -31786);
        cachedRefs[2853] = decrypt(-3071, 28373);
        cachedRefs[2854] = decrypt(-3070, -23625);
        cachedRefs[2855] = decrypt(-3069, -8885);
        cachedRefs[2856] = decrypt(-3060, -18728);
        cachedRefs[2857] = decrypt(-3059, -18616);
        cachedRefs[2858] = decrypt(-3058, -26502);
        cachedRefs[2859] = decrypt(-3057, -20979);
        cachedRefs[2860] = decrypt(-3064, 15032);
        cachedRefs[2861] = decrypt(-3063, -13935);
        cachedRefs[2862] = decrypt(-3062, 6254);
        cachedRefs[2863] = decrypt(-3061, 14139);
        cachedRefs[2864] = decrypt(-3052, 4743);
        cachedRefs[2865] = decrypt(-3051, -30419);
        cachedRefs[2866] = decrypt(-3050, 17535);
        cachedRefs[2867] = decrypt(-3049, 27451);
        cachedRefs[2868] = decrypt(-3056, -30995);
        cachedRefs[2869] = decrypt(-3055, -15428);
        cachedRefs[2870] = decrypt(-3054, -17698);
        cachedRefs[2871] = decrypt(-3053, -27886);
        cachedRefs[2872] = decrypt(-3044, -28250);
        cachedRefs[2873] = decrypt(-3043, -31283);
        cachedRefs[2874] = decrypt(-3042, -29768);
        cachedRefs[2875] = decrypt(-3041, -12064);
        cachedRefs[2876] = decrypt(-3048, -11294);
        cachedRefs[2877] = decrypt(-3047, -16083);
        cachedRefs[2878] = decrypt(-3046, -21611);
        cachedRefs[2879] = decrypt(-3045, -11058);
        cachedRefs[2880] = decrypt(-2972, 32528);
        cachedRefs[2881] = decrypt(-2971, -30144);
        cachedRefs[2882] = decrypt(-2970, -22421);
        cachedRefs[2883] = decrypt(-2969, -18502);
        cachedRefs[2884] = decrypt(-2976, -22860);
        cachedRefs[2885] = decrypt(-2975, 19335);
        cachedRefs[2886] = decrypt(-2974, -23060);
        cachedRefs[2887] = decrypt(-2973, -1571);
        cachedRefs[2888] = decrypt(-2964, 11993);
        cachedRefs[2889] = decrypt(-2963, -29377);
        cachedRefs[2890] = decrypt(-2962, -28121);
        cachedRefs[2891] = decrypt(-2961, 14138);
        cachedRefs[2892] = decrypt(-2968, -5374);
        cachedRefs[2893] = decrypt(-2967, -21719);
        cachedRefs[2894] = decrypt(-2966, 3821);
        cachedRefs[2895] = decrypt(-2965, -22717);
        cachedRefs[2896] = decrypt(-2956, -4767);
        cachedRefs[2897] = decrypt(-2955, -23996);
        cachedRefs[2898] = decrypt(-2954, 2045);
        cachedRefs[2899] = decrypt(-2953, 9301);
        cachedRefs[2900] = decrypt(-2960, -30406);
        cachedRefs[2901] = decrypt(-2959, -31386);
        cachedRefs[2902] = decrypt(-2958, -30982);
        cachedRefs[2903] = decrypt(-2957, 3388);
        cachedRefs[2904] = decrypt(-2948, -19310);
        cachedRefs[2905] = decrypt(-2947, 8344);
        cachedRefs[2906] = decrypt(-2946, -24713);
        cachedRefs[2907] = decrypt(-2945, 28947);
        cachedRefs[2908] = decrypt(-2952, 28286);
        cachedRefs[2909] = decrypt(-2951, 8701);
        cachedRefs[2910] = decrypt(-2950, 32220);
        cachedRefs[2911] = decrypt(-2949, 23130);
        cachedRefs[2912] = decrypt(-3004, 10821);
        cachedRefs[2913] = decrypt(-3003, -19482);
        cachedRefs[2914] = decrypt(-3002, -25261);
        cachedRefs[2915] = decrypt(-3001, 27112);
        cachedRefs[2916] = decrypt(-3008, -10709);
        cachedRefs[2917] = decrypt(-3007, -17320);
        cachedRefs[2918] = decrypt(-3006, -28757);
        cachedRefs[2919] = decrypt(-3005, -9872);
        cachedRefs[2920] = decrypt(-2996, 5044);
        cachedRefs[2921] = decrypt(-2995, -25540);
        cachedRefs[2922] = decrypt(-2994, -24905);
        cachedRefs[2923] = decrypt(-2993, 5402);
        cachedRefs[2924] = decrypt(-3000, 20108);
        cachedRefs[2925] = decrypt(-2999, 23413);
        cachedRefs[2926] = decrypt(-2998, 2572);
        cachedRefs[2927] = decrypt(-2997, 14990);
        cachedRefs[2928] = decrypt(-2988, -457);
        cachedRefs[2929] = decrypt(-2987, 20881);
        cachedRefs[2930] = decrypt(-2986, -19055);
        cachedRefs[2931] = decrypt(-2985, 24537);
        cachedRefs[2932] = decrypt(-2992, 16337);
        cachedRefs[2933] = decrypt(-2991, -21197);
        cachedRefs[2934] = decrypt(-2990, -28064);
        cachedRefs[2935] = decrypt(-2989, 2162);
        cachedRefs[2936] = decrypt(-2980, 18010);
        cachedRefs[2937] = decrypt(-2979, 6950);
        cachedRefs[2938] = decrypt(-2978, -8788);
        cachedRefs[2939] = decrypt(-2977, -26195);
        cachedRefs[2940] = decrypt(-2984, 13660);
        cachedRefs[2941] = decrypt(-2983, 3147);
        cachedRefs[2942] = decrypt(-2982, 22136);
        cachedRefs[2943] = decrypt(-2981, -9066);
        cachedRefs[2944] = decrypt(-2908, -13849);
        cachedRefs[2945] = decrypt(-2907, 18955);
        cachedRefs[2946] = decrypt(-2906, 5133);
        cachedRefs[2947] = decrypt(-2905, 9214);
        cachedRefs[2948] = decrypt(-2912, -14380);
        cachedRefs[2949] = decrypt(-2911, 25126);
        cachedRefs[2950] = decrypt(-2910, 16103);
        cachedRefs[2951] = decrypt(-2909, 28517);
        cachedRefs[2952] = decrypt(-2900, 686);
        cachedRefs[2953] = decrypt(-2899, 6346);
        cachedRefs[2954] = decrypt(-2898, -31377);
        cachedRefs[2955] = decrypt(-2897, 23777);
        cachedRefs[2956] = decrypt(-2904, 22755);
        cachedRefs[2957] = decrypt(-2903, -6769);
        cachedRefs[2958] = decrypt(-2902, 14886);
        cachedRefs[2959] = decrypt(-2901, -13190);
        cachedRefs[2960] = decrypt(-2892, 22016);
        cachedRefs[2961] = decrypt(-2891, 18655);
        cachedRefs[2962] = decrypt(-2890, -22242);
        cachedRefs[2963] = decrypt(-2889, 16781);
        cachedRefs[2964] = decrypt(-2896, -23772);
        cachedRefs[2965] = decrypt(-2895, 2868);
        cachedRefs[2966] = decrypt(-2894, 16598);
        cachedRefs[2967] = decrypt(-2893, -20371);
        cachedRefs[2968] = decrypt(-2884, 11672);
        cachedRefs[2969] = decrypt(-2883, 7818);
        cachedRefs[2970] = decrypt(-2882, -19965);
        cachedRefs[2971] = decrypt(-2881, -4161);
        cachedRefs[2972] = decrypt(-2888, 32366);
        cachedRefs[2973] = decrypt(-2887, -11276);
        cachedRefs[2974] = decrypt(-2886, -30015);
        cachedRefs[2975] = decrypt(-2885, 11466);
        cachedRefs[2976] = decrypt(-2940, -25893);
        cachedRefs[2977] = decrypt(-2939, 15913);
        cachedRefs[2978] = decrypt(-2938, 14873);
        cachedRefs[2979] = decrypt(-2937, -9768);
        cachedRefs[2980] = decrypt(-2944, -30275);
        cachedRefs[2981] = decrypt(-2943, -14089);
        cachedRefs[2982] = decrypt(-2942, -14337);
        cachedRefs[2983] = decrypt(-2941, -4850);
        cachedRefs[2984] = decrypt(-2932, 23910);
        cachedRefs[2985] = decrypt(-2931, 14247);
        cachedRefs[2986] = decrypt(-2930, 15832);
        cachedRefs[2987] = decrypt(-2929, -14910);
        cachedRefs[2988] = decrypt(-2936, 11978);
        cachedRefs[2989] = decrypt(-2935, 9504);
        cachedRefs[2990] = decrypt(-2934, -14881);
        cachedRefs[2991] = decrypt(-2933, -22332);
        cachedRefs[2992] = decrypt(-2924, -13435);
        cachedRefs[2993] = decrypt(-2923, 24213);
        cachedRefs[2994] = decrypt(-2922, -23505);
        cachedRefs[2995] = decrypt(-2921, 9555);
        cachedRefs[2996] = decrypt(-2928, 1036);
        cachedRefs[2997] = decrypt(-2927, 998);
        cachedRefs[2998] = decrypt(-2926, -83);
        cachedRefs[2999] = decrypt(-2925, -18642);
        cachedRefs[3000] = decrypt(-2916, -30274);
        cachedRefs[3001] = decrypt(-2915, 24515);
        cachedRefs[3002] = decrypt(-2914, -17208);
        cachedRefs[3003] = decrypt(-2913, 17809);
        cachedRefs[3004] = decrypt(-2920, -30286);
        cachedRefs[3005] = decrypt(-2919, -14012);
        cachedRefs[3006] = decrypt(-2918, 18073);
        cachedRefs[3007] = decrypt(-2917, 6239);
        cachedRefs[3008] = decrypt(-2844, 32223);
        cachedRefs[3009] = decrypt(-2843, 12581);
        cachedRefs[3010] = decrypt(-2842, 6796);
        cachedRefs[3011] = decrypt(-2841, -7575);
        cachedRefs[3012] = decrypt(-2848, -24920);
        cachedRefs[3013] = decrypt(-2847, -25946);
        cachedRefs[3014] = decrypt(-2846, 3099);
        cachedRefs[3015] = decrypt(-2845, -31522);
        cachedRefs[3016] = decrypt(-2836, -30631);
        cachedRefs[3017] = decrypt(-2835, -1516);
        cachedRefs[3018] = decrypt(-2834, 13832);
        cachedRefs[3019] = decrypt(-2833, 2788);
        cachedRefs[3020] = decrypt(-2840, 13760);
        cachedRefs[3021] = decrypt(-2839, -447);
        cachedRefs[3022] = decrypt(-2838, -2472);
        cachedRefs[3023] = decrypt(-2837, 25626);
        cachedRefs[3024] = decrypt(-2828, 4362);
        cachedRefs[3025] = decrypt(-2827, 3574);
        cachedRefs[3026] = decrypt(-2826, 16017);
        cachedRefs[3027] = decrypt(-2825, -29965);
        cachedRefs[3028] = decrypt(-2832, 3457);
        cachedRefs[3029] = decrypt(-2831, 26856);
        cachedRefs[3030] = decrypt(-2830, 13032);
        cachedRefs[3031] = decrypt(-2829, 10956);
        cachedRefs[3032] = decrypt(-2820, 8275);
        cachedRefs[3033] = decrypt(-2819, 19019);
        cachedRefs[3034] = decrypt(-2818, 21215);
        cachedRefs[3035] = decrypt(-2817, -19260);
        cachedRefs[3036] = decrypt(-2824, 7882);
        cachedRefs[3037] = decrypt(-2823, -16476);
        cachedRefs[3038] = decrypt(-2822, 22211);
        cachedRefs[3039] = decrypt(-2821, 25881);
        cachedRefs[3040] = decrypt(-2876, 16109);
        cachedRefs[3041] = decrypt(-2875, 31898);
        cachedRefs[3042] = decrypt(-2874, -30553);
        cachedRefs[3043] = decrypt(-2873, -25421);
        cachedRefs[3044] = decrypt(-2880, 14478);
        cachedRefs[3045] = decrypt(-2879, 18890);
        cachedRefs[3046] = decrypt(-2878, 16770);
        cachedRefs[3047] = decrypt(-2877, -12222);
        cachedRefs[3048] = decrypt(-2868, -4528);
        cachedRefs[3049] = decrypt(-2867, -27728);
        cachedRefs[3050] = decrypt(-2866, 2599);
        cachedRefs[3051] = decrypt(-2865, -21836);
        cachedRefs[3052] = decrypt(-2872, -27382);
        cachedRefs[3053] = decrypt(-2871, -28599);
        cachedRefs[3054] = decrypt(-2870, 22094);
        cachedRefs[3055] = decrypt(-2869, -18527);
        cachedRefs[3056] = decrypt(-2860, 10844);
        cachedRefs[3057] = decrypt(-2859, -22499);
        cachedRefs[3058] = decrypt(-2858, 11719);
        cachedRefs[3059] = decrypt(-2857, -15474);
        cachedRefs[3060] = decrypt(-2864, 7605);
        cachedRefs[3061] = decrypt(-2863, -23804);
        cachedRefs[3062] = decrypt(-2862, 12174);
        cachedRefs[3063] = decrypt(-2861, -9524);
        cachedRefs[3064] = decrypt(-2852, 4477);
        cachedRefs[3065] = decrypt(-2851, 15085);
        cachedRefs[3066] = decrypt(-2850, -4715);
        cachedRefs[3067] = decrypt(-2849, -30630);
        cachedRefs[3068] = decrypt(-2856, 7819);
        cachedRefs[3069] = decrypt(-2855, -31959);
        cachedRefs[3070] = decrypt(-2854, -12526);
        cachedRefs[3071] = decrypt(-2853, -2975);
        // A slot stored again here gets text back even if a resolver had cached a Class, Field or
        // Method in it. The next resolver call then resolves it again from decodedStrings at that
        // index, which still holds the text decoded earlier.
        cachedRefs[3072] = decrypt(-3292, -12923);
        cachedRefs[3073] = decrypt(-3291, -12619);
        cachedRefs[3074] = decrypt(-3290, 20390);
        cachedRefs[3075] = decrypt(-3289, 2733);
        cachedRefs[3076] = decrypt(-3296, -25280);
        cachedRefs[3077] = decrypt(-3295, -31575);
        cachedRefs[3078] = decrypt(-3294, -21740);
        cachedRefs[3079] = decrypt(-3293, 6481);
        cachedRefs[3080] = decrypt(-3284, 13274);
        cachedRefs[3081] = decrypt(-3283, -27082);
        cachedRefs[3082] = decrypt(-3282, 5123);
        cachedRefs[3083] = decrypt(-3281, 912);
        cachedRefs[3084] = decrypt(-3288, -11084);
        cachedRefs[3085] = decrypt(-3287, 19856);
        cachedRefs[3086] = decrypt(-3286, 6040);
        cachedRefs[3087] = decrypt(-3285, -14093);
        cachedRefs[3088] = decrypt(-3276, -252);
        cachedRefs[3089] = decrypt(-3275, 1896);
        cachedRefs[3090] = decrypt(-3274, -16734);
        cachedRefs[3091] = decrypt(-3273, 29690);
        cachedRefs[3092] = decrypt(-3280, 28391);
        cachedRefs[3093] = decrypt(-3279, -16091);
        cachedRefs[3094] = decrypt(-3278, 30756);
        cachedRefs[3095] = decrypt(-3277, -22948);
        cachedRefs[3096] = decrypt(-3268, 32393);
        cachedRefs[3097] = decrypt(-3267, -5595);
        cachedRefs[3098] = decrypt(-3266, -12111);
        cachedRefs[3099] = decrypt(-3265, -3984);
        cachedRefs[3100] = decrypt(-3272, -5289);
        cachedRefs[3101] = decrypt(-3271, -10821);
        cachedRefs[3102] = decrypt(-3270, -10320);
        cachedRefs[3103] = decrypt(-3269, 8925);
        cachedRefs[3104] = decrypt(-3324, -27099);
        cachedRefs[3105] = decrypt(-3323, -25368);
        cachedRefs[3106] = decrypt(-3322, 13433);
        cachedRefs[3107] = decrypt(-3321, 2521);
        cachedRefs[3108] = decrypt(-3328, 2669);
        cachedRefs[3109] = decrypt(-3327, -17654);
        cachedRefs[3110] = decrypt(-3326, -27879);
        cachedRefs[3111] = decrypt(-3325, -7465);
        cachedRefs[3112] = decrypt(-3316, 12205);
        cachedRefs[3113] = decrypt(-3315, 14646);
        cachedRefs[3114] = decrypt(-3314, -18124);
        cachedRefs[3115] = decrypt(-3313, 6429);
        cachedRefs[3116] = decrypt(-3320, 6748);
        cachedRefs[3117] = decrypt(-3319, 9519);
        cachedRefs[3118] = decrypt(-3318, 27002);
        cachedRefs[3119] = decrypt(-3317, 31771);
        cachedRefs[3120] = decrypt(-3308, -30710);
        cachedRefs[3121] = decrypt(-3307, 19968);
        cachedRefs[3122] = decrypt(-3306, -26307);
        cachedRefs[3123] = decrypt(-3305, -18508);
        cachedRefs[3124] = decrypt(-3312, -12835);
        cachedRefs[3125] = decrypt(-3311, 15097);
        cachedRefs[3126] = decrypt(-3310, 3663);
        cachedRefs[3127] = decrypt(-3309, 18446);
        cachedRefs[3128] = decrypt(-3300, 31664);
        cachedRefs[3129] = decrypt(-3299, -3422);
        cachedRefs[3130] = decrypt(-3298, 14609);
        cachedRefs[3131] = decrypt(-3297, -9166);
        cachedRefs[3132] = decrypt(-3304, 13801);
        cachedRefs[3133] = decrypt(-3303, -17805);
        cachedRefs[3134] = decrypt(-3302, -26964);
        cachedRefs[3135] = decrypt(-3301, 29513);
        cachedRefs[3136] = decrypt(-3228, 5881);
        cachedRefs[3137] = decrypt(-3227, -20036);
        cachedRefs[3138] = decrypt(-3226, -29455);
        cachedRefs[3139] = decrypt(-3225, 23690);
        cachedRefs[3140] = decrypt(-3232, 16001);
        cachedRefs[3141] = decrypt(-3231, -11942);
        cachedRefs[3142] = decrypt(-3230, -17813);
        cachedRefs[3143] = decrypt(-3229, -3134);
        cachedRefs[3144] = decrypt(-3220, 18772);
        cachedRefs[3145] = decrypt(-3219, 20635);
        cachedRefs[3146] = decrypt(-3218, 15580);
        cachedRefs[3147] = decrypt(-3217, 2642);
        cachedRefs[3148] = decrypt(-3224, 11684);
        cachedRefs[3149] = decrypt(-3223, -23096);
        cachedRefs[3150] = decrypt(-3222, 23958);
        cachedRefs[3151] = decrypt(-3221, -8005);
        cachedRefs[3152] = decrypt(-3212, 22542);
        cachedRefs[3153] = decrypt(-3211, 7623);
        cachedRefs[3154] = decrypt(-3210, 27330);
        cachedRefs[3155] = decrypt(-3209, -1968);
        cachedRefs[3156] = decrypt(-3216, -10728);
        cachedRefs[3157] = decrypt(-3215, -272);
        cachedRefs[3158] = decrypt(-3214, 30998);
        cachedRefs[3159] = decrypt(-3213, -31767);
        cachedRefs[3160] = decrypt(-3204, 302);
        cachedRefs[3161] = decrypt(-3203, -25838);
        cachedRefs[3162] = decrypt(-3202, -4680);
        cachedRefs[3163] = decrypt(-3201, -22863);
        cachedRefs[3164] = decrypt(-3208, -29920);
        cachedRefs[3165] = decrypt(-3207, 16546);
        cachedRefs[3166] = decrypt(-3206, -24120);
        cachedRefs[3167] = decrypt(-3205, -18643);
        cachedRefs[3168] = decrypt(-3260, 13628);
        cachedRefs[3169] = decrypt(-3259, -17789);
        cachedRefs[3170] = decrypt(-3258, -13924);
        cachedRefs[3171] = decrypt(-3257, -26263);
        cachedRefs[3172] = decrypt(-3264, -5207);
        cachedRefs[3173] = decrypt(-3263, -15884);
        cachedRefs[3174] = decrypt(-3262, -24969);
        cachedRefs[3175] = decrypt(-3261, 20281);
        cachedRefs[3176] = decrypt(-3252, -24164);
        cachedRefs[3177] = decrypt(-3251, 16773);
        cachedRefs[3178] = decrypt(-3250, -16220);
        cachedRefs[3179] = decrypt(-3249, -10166);
        cachedRefs[3180] = decrypt(-3256, 4984);
        cachedRefs[3181] = decrypt(-3255, -19244);
        cachedRefs[3182] = decrypt(-3254, 11882);
        cachedRefs[3183] = decrypt(-3253, 15543);
        cachedRefs[3184] = decrypt(-3244, -29178);
        cachedRefs[3185] = decrypt(-3243, 18892);
        cachedRefs[3186] = decrypt(-3242, -13044);
        cachedRefs[3187] = decrypt(-3241, -2749);
        cachedRefs[3188] = decrypt(-3248, -4892);
        cachedRefs[3189] = decrypt(-3247, -27226);
        cachedRefs[3190] = decrypt(-3246, 20041);
        cachedRefs[3191] = decrypt(-3245, 16528);
        cachedRefs[3192] = decrypt(-3236, 1745);
        cachedRefs[3193] = decrypt(-3235, 14268);
        cachedRefs[3194] = decrypt(-3234, -17742);
        cachedRefs[3195] = decrypt(-3233, 8183);
        cachedRefs[3196] = decrypt(-3240, 226);
        cachedRefs[3197] = decrypt(-3239, -31414);
        cachedRefs[3198] = decrypt(-3238, 17033);
        cachedRefs[3199] = decrypt(-3237, -28970);
        cachedRefs[3200] = decrypt(-3164, -2940);
        cachedRefs[3201] = decrypt(-3163, 29483);
        cachedRefs[3202] = decrypt(-3162, 11933);
        cachedRefs[3203] = decrypt(-3161, 1763);
        cachedRefs[3204] = decrypt(-3168, -7432);
        cachedRefs[3205] = decrypt(-3167, -21603);
        cachedRefs[3206] = decrypt(-3166, -6669);
        cachedRefs[3207] = decrypt(-3165, -10218);
        cachedRefs[3208] = decrypt(-3156, -1025);
        cachedRefs[3209] = decrypt(-3155, 11448);
        cachedRefs[3210] = decrypt(-3154, -27555);
        cachedRefs[3211] = decrypt(-3153, 11941);
        cachedRefs[3212] = decrypt(-3160, 28056);
        cachedRefs[3213] = decrypt(-3159, 19043);
        cachedRefs[3214] = decrypt(-3158, -21684);
        cachedRefs[3215] = decrypt(-3157, 19726);
        cachedRefs[3216] = decrypt(-3148, -12463);
        cachedRefs[3217] = decrypt(-3147, 4609);
        cachedRefs[3218] = decrypt(-3146, -12061);
        cachedRefs[3219] = decrypt(-3145, -22276);
        cachedRefs[3220] = decrypt(-3152, -14703);
        cachedRefs[3221] = decrypt(-3151, -28808);
        cachedRefs[3222] = decrypt(-3150, 16332);
        cachedRefs[3223] = decrypt(-3149, 26599);
        cachedRefs[3224] = decrypt(-3140, -3101);
        cachedRefs[3225] = decrypt(-3139, -23018);
        cachedRefs[3226] = decrypt(-3138, -19837);
        cachedRefs[3227] = decrypt(-3137, 6522);
        cachedRefs[3228] = decrypt(-3144, -5780);
        cachedRefs[3229] = decrypt(-3143, -32512);
        cachedRefs[3230] = decrypt(-3142, 22928);
        cachedRefs[3231] = decrypt(-3141, 16397);
        cachedRefs[3232] = decrypt(-3196, -13570);
        cachedRefs[3233] = decrypt(-3195, 29445);
        cachedRefs[3234] = decrypt(-3194, 28692);
        cachedRefs[3235] = decrypt(-3193, 16046);
        cachedRefs[3236] = decrypt(-3200, -550);
        cachedRefs[3237] = decrypt(-3199, -29200);
        cachedRefs[3238] = decrypt(-3198, 12915);
        cachedRefs[3239] = decrypt(-3197, -16588);
        cachedRefs[3240] = decrypt(-3188, 30689);
        cachedRefs[3241] = decrypt(-3187, -8789);
        cachedRefs[3242] = decrypt(-3186, -1624);
        cachedRefs[3243] = decrypt(-3185, -20334);
        cachedRefs[3244] = decrypt(-3192, 24868);
        cachedRefs[3245] = decrypt(-3191, -12968);
        cachedRefs[3246] = decrypt(-3190, -7725);
        cachedRefs[3247] = decrypt(-3189, 16283);
        cachedRefs[3248] = decrypt(-3180, 29081);
        cachedRefs[3249] = decrypt(-3179, 19533);
        cachedRefs[3250] = decrypt(-3178, 6571);
        cachedRefs[3251] = decrypt(-3177, -6162);
        cachedRefs[3252] = decrypt(-3184, 6177);
        cachedRefs[3253] = decrypt(-3183, 32445);
        cachedRefs[3254] = decrypt(-3182, -32686);
        cachedRefs[3255] = decrypt(-3181, -20016);
        cachedRefs[3256] = decrypt(-3172, 4206);
        cachedRefs[3257] = decrypt(-3171, -29392);
        cachedRefs[3258] = decrypt(-3170, -16054);
        cachedRefs[3259] = decrypt(-3169, -12573);
        cachedRefs[3260] = decrypt(-3176, 5189);
        cachedRefs[3261] = decrypt(-3175, 27018);
        cachedRefs[3262] = decrypt(-3174, -8794);
        cachedRefs[3263] = decrypt(-3173, -14628);
        cachedRefs[3264] = decrypt(-3100, -24115);
        cachedRefs[3265] = decrypt(-3099, 15313);
        cachedRefs[3266] = decrypt(-3098, -24807);
        cachedRefs[3267] = decrypt(-3097, -1665);
        cachedRefs[3268] = decrypt(-3104, -8169);
        cachedRefs[3269] = decrypt(-3103, 7029);
        cachedRefs[3270] = decrypt(-3102, -2626);
        cachedRefs[3271] = decrypt(-3101, 11313);
        cachedRefs[3272] = decrypt(-3092, 23694);
        cachedRefs[3273] = decrypt(-3091, -1551);
        cachedRefs[3274] = decrypt(-3090, -2925);
        cachedRefs[3275] = decrypt(-3089, 22799);
        cachedRefs[3276] = decrypt(-3096, 6054);
        cachedRefs[3277] = decrypt(-3095, -30594);
        cachedRefs[3278] = decrypt(-3094, 30676);
        cachedRefs[3279] = decrypt(-3093, -14696);
        cachedRefs[3280] = decrypt(-3084, 21034);
        cachedRefs[3281] = decrypt(-3083, -23752);
        cachedRefs[3282] = decrypt(-3082, 24544);
        cachedRefs[3283] = decrypt(-3081, 15569);
        cachedRefs[3284] = decrypt(-3088, 31098);
        cachedRefs[3285] = decrypt(-3087, 20713);
        cachedRefs[3286] = decrypt(-3086, 19341);
        cachedRefs[3287] = decrypt(-3085, 15330);
        cachedRefs[3288] = decrypt(-3076, -18534);
        cachedRefs[3289] = decrypt(-3075, 9409);
        cachedRefs[3290] = decrypt(-3074, -20839);
        cachedRefs[3291] = decrypt(-3073, -2527);
        cachedRefs[3292] = decrypt(-3080, -6014);
        cachedRefs[3293] = decrypt(-3079, 11966);
        cachedRefs[3294] = decrypt(-3078, -11006);
        cachedRefs[3295] = decrypt(-3077, 28441);
        cachedRefs[3296] = decrypt(-3132, 10003);
        cachedRefs[3297] = decrypt(-3131, -25680);
        cachedRefs[3298] = decrypt(-3130, -25778);
        cachedRefs[3299] = decrypt(-3129, 20291);
        cachedRefs[3300] = decrypt(-3136, 25328);
        cachedRefs[3301] = decrypt(-3135, 2404);
        cachedRefs[3302] = decrypt(-3134, -2793);
        cachedRefs[3303] = decrypt(-3133, -12390);
        cachedRefs[3304] = decrypt(-3124, 9784);
        cachedRefs[3305] = decrypt(-3123, 3279);
        cachedRefs[3306] = decrypt(-3122, 12277);
        cachedRefs[3307] = decrypt(-3121, 15590);
        cachedRefs[3308] = decrypt(-3128, -29346);
        cachedRefs[3309] = decrypt(-3127, 2243);
        cachedRefs[3310] = decrypt(-3126, -12770);
        cachedRefs[3311] = decrypt(-3125, -18288);
        cachedRefs[3312] = decrypt(-3116, 23504);
        cachedRefs[3313] = decrypt(-3115, 5369);
        cachedRefs[3314] = decrypt(-3114, 23000);
        cachedRefs[3315] = decrypt(-3113, 11446);
        cachedRefs[3316] = decrypt(-3120, 23330);
        cachedRefs[3317] = decrypt(-3119, 29397);
        cachedRefs[3318] = decrypt(-3118, -24187);
        cachedRefs[3319] = decrypt(-3117, 25528);
        cachedRefs[3320] = decrypt(-3108, 7662);
        cachedRefs[3321] = decrypt(-3107, -8835);
        cachedRefs[3322] = decrypt(-3106, -5480);
        cachedRefs[3323] = decrypt(-3105, 22281);
        cachedRefs[3324] = decrypt(-3112, 19916);
        cachedRefs[3325] = decrypt(-3111, -18152);
        cachedRefs[3326] = decrypt(-3110, 3556);
        cachedRefs[3327] = decrypt(-3109, -24623);
        cachedRefs[3328] = decrypt(-3548, 6114);
        cachedRefs[3329] = decrypt(-3547, 4201);
        cachedRefs[3330] = decrypt(-3546, 31939);
        cachedRefs[3331] = decrypt(-3545, 17903);
        cachedRefs[3332] = decrypt(-3552, -26511);
        cachedRefs[3333] = decrypt(-3551, -31300);
        cachedRefs[3334] = decrypt(-3550, -5392);
        cachedRefs[3335] = decrypt(-3549, 16695);
        cachedRefs[3336] = decrypt(-3540, 14729);
        cachedRefs[3337] = decrypt(-3539, -31373);
        cachedRefs[3338] = decrypt(-3538, 2353);
        cachedRefs[3339] = decrypt(-3537, -12430);
        cachedRefs[3340] = decrypt(-3544, -28470);
        cachedRefs[3341] = decrypt(-3543, 3836);
        cachedRefs[3342] = decrypt(-3542, -18315);
        cachedRefs[3343] = decrypt(-3541, 19387);
        cachedRefs[3344] = decrypt(-3532, 21445);
        cachedRefs[3345] = decrypt(-3531, -25946);
        cachedRefs[3346] = decrypt(-3530, -16452);
        cachedRefs[3347] = decrypt(-3529, 15561);
        cachedRefs[3348] = decrypt(-3536, 25196);
        cachedRefs[3349] = decrypt(-3535, -9263);
        cachedRefs[3350] = decrypt(-3534, 7954);
        cachedRefs[3351] = decrypt(-3533, -19661);
        cachedRefs[3352] = decrypt(-3524, -16868);
        cachedRefs[3353] = decrypt(-3523, 6543);
        cachedRefs[3354] = decrypt(-3522, -2152);
        cachedRefs[3355] = decrypt(-3521, 10939);
        cachedRefs[3356] = decrypt(-3528, 27920);
        cachedRefs[3357] = decrypt(-3527, -7167);
        cachedRefs[3358] = decrypt(-3526, -2479);
        cachedRefs[3359] = decrypt(-3525, -24139);
        cachedRefs[3360] = decrypt(-3580, -9335);
        cachedRefs[3361] = decrypt(-3579, -13203);
        cachedRefs[3362] = decrypt(-3578, -5683);
        cachedRefs[3363] = decrypt(-3577, -28533);
        cachedRefs[3364] = decrypt(-3584, -4131);
        cachedRefs[3365] = decrypt(-3583, 28680);
        cachedRefs[3366] = decrypt(-3582, -366);
        cachedRefs[3367] = decrypt(-3581, 487);
        cachedRefs[3368] = decrypt(-3572, -31430);
        cachedRefs[3369] = decrypt(-3571, -22501);
        cachedRefs[3370] = decrypt(-3570, 3191);
        cachedRefs[3371] = decrypt(-3569, 23200);
        cachedRefs[3372] = decrypt(-3576, -8622);
        cachedRefs[3373] = decrypt(-3575, 28318);
        cachedRefs[3374] = decrypt(-3574, -29674);
        cachedRefs[3375] = decrypt(-3573, 15436);
        cachedRefs[3376] = decrypt(-3564, 26742);
        cachedRefs[3377] = decrypt(-3563, -1177);
        cachedRefs[3378] = decrypt(-3562, -9954);
        cachedRefs[3379] = decrypt(-3561, 22405);
        cachedRefs[3380] = decrypt(-3568, -1576);
        cachedRefs[3381] = decrypt(-3567, 4288);
        cachedRefs[3382] = decrypt(-3566, 10135);
        cachedRefs[3383] = decrypt(-3565, 29820);
        cachedRefs[3384] = decrypt(-3556, -19761);
        cachedRefs[3385] = decrypt(-3555, 6700);
        cachedRefs[3386] = decrypt(-3554, 14109);
        cachedRefs[3387] = decrypt(-3553, 32264);
        cachedRefs[3388] = decrypt(-3560, 21575);
        cachedRefs[3389] = decrypt(-3559, -1113);
        cachedRefs[3390] = decrypt(-3558, -7384);
        cachedRefs[3391] = decrypt(-3557, 3374);
        cachedRefs[3392] = decrypt(-3484, 27423);
        cachedRefs[3393] = decrypt(-3483, 12614);
        cachedRefs[3394] = decrypt(-3482, 12697);
        cachedRefs[3395] = decrypt(-3481, 15904);
        cachedRefs[3396] = decrypt(-3488, 2269);
        cachedRefs[3397] = decrypt(-3487, -7300);
        cachedRefs[3398] = decrypt(-3486, 26306);
        cachedRefs[3399] = decrypt(-3485, 25723);
        cachedRefs[3400] = decrypt(-3476, -28412);
        cachedRefs[3401] = decrypt(-3475, 17660);
        cachedRefs[3402] = decrypt(-3474, -26586);
        cachedRefs[3403] = decrypt(-3473, 31475);
        cachedRefs[3404] = decrypt(-3480, -30154);
        cachedRefs[3405] = decrypt(-3479, 8091);
        cachedRefs[3406] = decrypt(-3478, -6710);
        cachedRefs[3407] = decrypt(-3477, -20609);
        cachedRefs[3408] = decrypt(-3468, -29694);
        cachedRefs[3409] = decrypt(-3467, -3553);
        cachedRefs[3410] = decrypt(-3466, -18655);
        cachedRefs[3411] = decrypt(-3465, 163);
        cachedRefs[3412] = decrypt(-3472, -1660);
        cachedRefs[3413] = decrypt(-3471, -13605);
        cachedRefs[3414] = decrypt(-3470, -18047);
        cachedRefs[3415] = decrypt(-3469, -19600);
        cachedRefs[3416] = decrypt(-3460, 15781);
        cachedRefs[3417] = decrypt(-3459, -24067);
        cachedRefs[3418] = decrypt(-3458, -14584);
        cachedRefs[3419] = decrypt(-3457, 31676);
        cachedRefs[3420] = decrypt(-3464, -17597);
        cachedRefs[3421] = decrypt(-3463, 12232);
        cachedRefs[3422] = decrypt(-3462, -15170);
        cachedRefs[3423] = decrypt(-3461, -2514);
        cachedRefs[3424] = decrypt(-3516, 13333);
        cachedRefs[3425] = decrypt(-3515, 27171);
        cachedRefs[3426] = decrypt(-3514, -28691);
        cachedRefs[3427] = decrypt(-3513, -20750);
        cachedRefs[3428] = decrypt(-3520, -15158);
        cachedRefs[3429] = decrypt(-3519, -31006);
        cachedRefs[3430] = decrypt(-3518, -7568);
        cachedRefs[3431] = decrypt(-3517, 12851);
        cachedRefs[3432] = decrypt(-3508, -7672);
        cachedRefs[3433] = decrypt(-3507, 30269);
        cachedRefs[3434] = decrypt(-3506, 6581);
        cachedRefs[3435] = decrypt(-3505, -11595);
        cachedRefs[3436] = decrypt(-3512, -24890);
        cachedRefs[3437] = decrypt(-3511, 16197);
        cachedRefs[3438] = decrypt(-3510, -9088);
        cachedRefs[3439] = decrypt(-3509, 22225);
        cachedRefs[3440] = decrypt(-3500, -16714);
        cachedRefs[3441] = decrypt(-3499, -16014);
        cachedRefs[3442] = decrypt(-3498, -1464);
        cachedRefs[3443] = decrypt(-3497, -7309);
        cachedRefs[3444] = decrypt(-3504, -12766);
        cachedRefs[3445] = decrypt(-3503, -13423);
        cachedRefs[3446] = decrypt(-3502, 25297);
        cachedRefs[3447] = decrypt(-3501, -26536);
        cachedRefs[3448] = decrypt(-3492, -14190);
        cachedRefs[3449] = decrypt(-3491, 3548);
        cachedRefs[3450] = decrypt(-3490, -25632);
        cachedRefs[3451] = decrypt(-3489, 19087);
        cachedRefs[3452] = decrypt(-3496, -7532);
        cachedRefs[3453] = decrypt(-3495, -23021);
        cachedRefs[3454] = decrypt(-3494, 1691);
        cachedRefs[3455] = decrypt(-3493, 31587);
        cachedRefs[3456] = decrypt(-3420, 216);
        cachedRefs[3457] = decrypt(-3419, 23491);
        cachedRefs[3458] = decrypt(-3418, -32255);
        cachedRefs[3459] = decrypt(-3417, 21896);
        cachedRefs[3460] = decrypt(-3424, 23067);
        cachedRefs[3461] = decrypt(-3423, 29459);
        cachedRefs[3462] = decrypt(-3422, 14916);
        cachedRefs[3463] = decrypt(-3421, 16448);
        cachedRefs[3464] = decrypt(-3412, 9674);
        cachedRefs[3465] = decrypt(-3411, 26083);
        cachedRefs[3466] = decrypt(-3410, 29934);
        cachedRefs[3467] = decrypt(-3409, -29696);
        cachedRefs[3468] = decrypt(-3416, -1852);
        cachedRefs[3469] = decrypt(-3415, 9000);
        cachedRefs[3470] = decrypt(-3414, 24057);
        cachedRefs[3471] = decrypt(-3413, -20096);
        cachedRefs[3472] = decrypt(-3404, 14438);
        cachedRefs[3473] = decrypt(-3403, -11564);
        cachedRefs[3474] = decrypt(-3402, -15518);
        cachedRefs[3475] = decrypt(-3401, 25648);
        cachedRefs[3476] = decrypt(-3408, 28341);
        cachedRefs[3477] = decrypt(-3407, -13173);
        cachedRefs[3478] = decrypt(-3406, 24023);
        cachedRefs[3479] = decrypt(-3405, -13141);
        cachedRefs[3480] = decrypt(-3396, 1902);
        cachedRefs[3481] = decrypt(-3395, 19846);
        cachedRefs[3482] = decrypt(-3394, -11163);
        cachedRefs[3483] = decrypt(-3393, -17461);
        cachedRefs[3484] = decrypt(-3400, -18750);
        cachedRefs[3485] = decrypt(-3399, -24406);
        cachedRefs[3486] = decrypt(-3398, -24988);
        cachedRefs[3487] = decrypt(-3397, -13083);
        cachedRefs[3488] = decrypt(-3452, 30188);
        cachedRefs[3489] = decrypt(-3451, 28207);
        cachedRefs[3490] = decrypt(-3450, 1070);
        cachedRefs[3491] = decrypt(-3449, -14075);
        cachedRefs[3492] = decrypt(-3456, -6593);
        cachedRefs[3493] = decrypt(-3455, -17908);
        cachedRefs[3494] = decrypt(-3454, -30453);
        cachedRefs[3495] = decrypt(-3453, 27556);
        cachedRefs[3496] = decrypt(-3444, -19786);
        cachedRefs[3497] = decrypt(-3443, -7761);
        cachedRefs[3498] = decrypt(-3442, 5299);
        cachedRefs[3499] = decrypt(-3441, -3357);
        cachedRefs[3500] = decrypt(-3448, -6516);
        cachedRefs[3501] = decrypt(-3447, 17366);
        cachedRefs[3502] = decrypt(-3446, 19543);
        cachedRefs[3503] = decrypt(-3445, -20168);
        cachedRefs[3504] = decrypt(-3436, 13662);
        cachedRefs[3505] = decrypt(-3435, 10620);
        cachedRefs[3506] = decrypt(-3434, 4316);
        cachedRefs[3507] = decrypt(-3433, 26253);
        cachedRefs[3508] = decrypt(-3440, -3586);
        cachedRefs[3509] = decrypt(-3439, 26033);
        cachedRefs[3510] = decrypt(-3438, -24865);
        cachedRefs[3511] = decrypt(-3437, 7978);
        cachedRefs[3512] = decrypt(-3428, 22996);
        cachedRefs[3513] = decrypt(-3427, 1407);
        cachedRefs[3514] = decrypt(-3426, 18789);
        cachedRefs[3515] = decrypt(-3425, -8217);
        cachedRefs[3516] = decrypt(-3432, 24028);
        cachedRefs[3517] = decrypt(-3431, -13379);
        cachedRefs[3518] = decrypt(-3430, -1120);
        cachedRefs[3519] = decrypt(-3429, -11651);
        cachedRefs[3520] = decrypt(-3356, -30440);
        cachedRefs[3521] = decrypt(-3355, 26245);
        cachedRefs[3522] = decrypt(-3354, -10055);
        cachedRefs[3523] = decrypt(-3353, -1636);
        cachedRefs[3524] = decrypt(-3360, 20950);
        cachedRefs[3525] = decrypt(-3359, -17696);
        cachedRefs[3526] = decrypt(-3358, 11201);
        cachedRefs[3527] = decrypt(-3357, -19408);
        cachedRefs[3528] = decrypt(-3348, 5772);
        cachedRefs[3529] = decrypt(-3347, -17502);
        cachedRefs[3530] = decrypt(-3346, -18566);
        cachedRefs[3531] = decrypt(-3345, 30690);
        cachedRefs[3532] = decrypt(-3352, 20694);
        cachedRefs[3533] = decrypt(-3351, 14255);
        cachedRefs[3534] = decrypt(-3350, 2541);
        cachedRefs[3535] = decrypt(-3349, -15530);
        cachedRefs[3536] = decrypt(-3340, 3760);
        cachedRefs[3537] = decrypt(-3339, -6577);
        cachedRefs[3538] = decrypt(-3338, 8);
        cachedRefs[3539] = decrypt(-3337, -27198);
        cachedRefs[3540] = decrypt(-3344, 22286);
        cachedRefs[3541] = decrypt(-3343, 17517);
        cachedRefs[3542] = decrypt(-3342, -13889);
        cachedRefs[3543] = decrypt(-3341, -25010);
        cachedRefs[3544] = decrypt(-3332, -15499);
        cachedRefs[3545] = decrypt(-3331, 25217);
        cachedRefs[3546] = decrypt(-3330, 7032);
        cachedRefs[3547] = decrypt(-3329, 9910);
        cachedRefs[3548] = decrypt(-3336, -2219);
        cachedRefs[3549] = decrypt(-3335, 19702);
        cachedRefs[3550] = decrypt(-3334, -7293);
        cachedRefs[3551] = decrypt(-3333, 31390);
        cachedRefs[3552] = decrypt(-3388, 9651);
        cachedRefs[3553] = decrypt(-3387, 27899);
        cachedRefs[3554] = decrypt(-3386, 17422);
        cachedRefs[3555] = decrypt(-3385, -851);
        cachedRefs[3556] = decrypt(-3392, -32227);
        cachedRefs[3557] = decrypt(-3391, -9214);
        cachedRefs[3558] = decrypt(-3390, -24942);
        cachedRefs[3559] = decrypt(-3389, 15466);
        cachedRefs[3560] = decrypt(-3380, -12012);
        cachedRefs[3561] = decrypt(-3379, 28637);
        cachedRefs[3562] = decrypt(-3378, 17912);
        cachedRefs[3563] = decrypt(-3377, 22569);
        cachedRefs[3564] = decrypt(-3384, -10669);
        cachedRefs[3565] = decrypt(-3383, -3596);
        cachedRefs[3566] = decrypt(-3382, -21271);
        cachedRefs[3567] = decrypt(-3381, 27036);
        cachedRefs[3568] = decrypt(-3372, 295);
        cachedRefs[3569] = decrypt(-3371, 12874);
        cachedRefs[3570] = decrypt(-3370, 28607);
        cachedRefs[3571] = decrypt(-3369, 28507);
        cachedRefs[3572] = decrypt(-3376, 24547);
        cachedRefs[3573] = decrypt(-3375, -20922);
        cachedRefs[3574] = decrypt(-3374, -1214);
        cachedRefs[3575] = decrypt(-3373, 25474);
        cachedRefs[3576] = decrypt(-3364, -3176);
        cachedRefs[3577] = decrypt(-3363, -29506);
        cachedRefs[3578] = decrypt(-3362, -9614);
        cachedRefs[3579] = decrypt(-3361, -8734);
        cachedRefs[3580] = decrypt(-3368, 23231);
        cachedRefs[3581] = decrypt(-3367, -8732);
        cachedRefs[3582] = decrypt(-3366, 16776);
        cachedRefs[3583] = decrypt(-3365, 4959);
        cachedRefs[3584] = decrypt(-3804, 25996);
        cachedRefs[3585] = decrypt(-3803, 26159);
        cachedRefs[3586] = decrypt(-3802, -21801);
        cachedRefs[3587] = decrypt(-3801, 1006);
        cachedRefs[3588] = decrypt(-3808, 21578);
        cachedRefs[3589] = decrypt(-3807, 7021);
        cachedRefs[3590] = decrypt(-3806, 11935);
        cachedRefs[3591] = decrypt(-3805, -19751);
        cachedRefs[3592] = decrypt(-3796, -25530);
        cachedRefs[3593] = decrypt(-3795, -9327);
        cachedRefs[3594] = decrypt(-3794, 14644);
        cachedRefs[3595] = decrypt(-3793, 29406);
        cachedRefs[3596] = decrypt(-3800, 9878);
        cachedRefs[3597] = decrypt(-3799, -12108);
        cachedRefs[3598] = decrypt(-3798, 7867);
        cachedRefs[3599] = decrypt(-3797, 16482);
        cachedRefs[3600] = decrypt(-3788, 15743);
        cachedRefs[3601] = decrypt(-3787, -2391);
        cachedRefs[3602] = decrypt(-3786, -7630);
        cachedRefs[3603] = decrypt(-3785, 17406);
        cachedRefs[3604] = decrypt(-3792, -29116);
        cachedRefs[3605] = decrypt(-3791, -28405);
        cachedRefs[3606] = decrypt(-3790, -25196);
        cachedRefs[3607] = decrypt(-3789, -27766);
        cachedRefs[3608] = decrypt(-3780, -9710);
        cachedRefs[3609] = decrypt(-3779, -13140);
        cachedRefs[3610] = decrypt(-3778, 13900);
        cachedRefs[3611] = decrypt(-3777, -17027);
        cachedRefs[3612] = decrypt(-3784, -31413);
        cachedRefs[3613] = decrypt(-3783, 1157);
        cachedRefs[3614] = decrypt(-3782, -24880);
        cachedRefs[3615] = decrypt(-3781, -30371);
        cachedRefs[3616] = decrypt(-3836, -30574);
        cachedRefs[3617] = decrypt(-3835, 6454);
        cachedRefs[3618] = decrypt(-3834, 745);
        cachedRefs[3619] = decrypt(-3833, 19375);
        cachedRefs[3620] = decrypt(-3840, -24875);
        cachedRefs[3621] = decrypt(-3839, -28231);
        cachedRefs[3622] = decrypt(-3838, 23428);
        cachedRefs[3623] = decrypt(-3837, -8065);
        cachedRefs[3624] = decrypt(-3828, -1840);
        cachedRefs[3625] = decrypt(-3827, -20576);
        cachedRefs[3626] = decrypt(-3826, 1715);
        cachedRefs[3627] = decrypt(-3825, -30731);
        cachedRefs[3628] = decrypt(-3832, 21249);
        cachedRefs[3629] = decrypt(-3831, -31617);
        cachedRefs[3630] = decrypt(-3830, -5039);
        cachedRefs[3631] = decrypt(-3829, -21403);
        cachedRefs[3632] = decrypt(-3820, -1626);
        cachedRefs[3633] = decrypt(-3819, -2182);
        cachedRefs[3634] = decrypt(-3818, -4506);
        cachedRefs[3635] = decrypt(-3817, 20555);
        cachedRefs[3636] = decrypt(-3824, -680);
        cachedRefs[3637] = decrypt(-3823, 14733);
        cachedRefs[3638] = decrypt(-3822, -29170);
        cachedRefs[3639] = decrypt(-3821, 10667);
        cachedRefs[3640] = decrypt(-3812, 13903);
        cachedRefs[3641] = decrypt(-3811, 32686);
        cachedRefs[3642] = decrypt(-3810, -22775);
        cachedRefs[3643] = decrypt(-3809, 17769);
        cachedRefs[3644] = decrypt(-3816, 26281);
        cachedRefs[3645] = decrypt(-3815, 27393);
        cachedRefs[3646] = decrypt(-3814, -32159);
        cachedRefs[3647] = decrypt(-3813, -27495);
        cachedRefs[3648] = decrypt(-3740, -3463);
        cachedRefs[3649] = decrypt(-3739, 3448);
        cachedRefs[3650] = decrypt(-3738, -16717);
        cachedRefs[3651] = decrypt(-3737, -4);
        cachedRefs[3652] = decrypt(-3744, 22753);
        cachedRefs[3653] = decrypt(-3743, -443);
        cachedRefs[3654] = decrypt(-3742, -25549);
        cachedRefs[3655] = decrypt(-3741, 13377);
        cachedRefs[3656] = decrypt(-3732, -23436);
        cachedRefs[3657] = decrypt(-3731, 883);
        cachedRefs[3658] = decrypt(-3730, -23619);
        cachedRefs[3659] = decrypt(-3729, -10688);
        cachedRefs[3660] = decrypt(-3736, -30989);
        cachedRefs[3661] = decrypt(-3735, -23601);
        cachedRefs[3662] = decrypt(-3734, 12113);
        cachedRefs[3663] = decrypt(-3733, -25172);
        cachedRefs[3664] = decrypt(-3724, 16830);
        cachedRefs[3665] = decrypt(-3723, 15484);
        cachedRefs[3666] = decrypt(-3722, -23661);
        cachedRefs[3667] = decrypt(-3721, 23607);
        cachedRefs[3668] = decrypt(-3728, 2851);
        cachedRefs[3669] = decrypt(-3727, -24296);
        cachedRefs[3670] = decrypt(-3726, 17906);
        cachedRefs[3671] = decrypt(-3725, 29071);
        cachedRefs[3672] = decrypt(-3716, -6395);
        cachedRefs[3673] = decrypt(-3715, -13951);
        cachedRefs[3674] = decrypt(-3714, -6553);
        cachedRefs[3675] = decrypt(-3713, -7298);
        cachedRefs[3676] = decrypt(-3720, -23597);
        cachedRefs[3677] = decrypt(-3719, 29565);
        cachedRefs[3678] = decrypt(-3718, -16825);
        cachedRefs[3679] = decrypt(-3717, -18677);
        cachedRefs[3680] = decrypt(-3772, 32186);
        cachedRefs[3681] = decrypt(-3771, 29839);
        cachedRefs[3682] = decrypt(-3770, -11337);
        cachedRefs[3683] = decrypt(-3769, 12252);
        cachedRefs[3684] = decrypt(-3776, -17217);
        cachedRefs[3685] = decrypt(-3775, -17491);
        cachedRefs[3686] = decrypt(-3774, -23970);
        cachedRefs[3687] = decrypt(-3773, 7212);
        cachedRefs[3688] = decrypt(-3764, 17819);
        cachedRefs[3689] = decrypt(-3763, 25634);
        cachedRefs[3690] = decrypt(-3762, -4998);
        cachedRefs[3691] = decrypt(-3761, 23617);
        cachedRefs[3692] = decrypt(-3768, -23036);
        cachedRefs[3693] = decrypt(-3767, -1484);
        cachedRefs[3694] = decrypt(-3766, 3846);
        cachedRefs[3695] = decrypt(-3765, -5616);
        cachedRefs[3696] = decrypt(-3756, -24086);
        cachedRefs[3697] = decrypt(-3755, 7579);
        cachedRefs[3698] = decrypt(-3754, 15046);
        cachedRefs[3699] = decrypt(-3753, -29260);
        cachedRefs[3700] = decrypt(-3760, 3598);
        cachedRefs[3701] = decrypt(-3759, 22115);
        cachedRefs[3702] = decrypt(-3758, -15629);
        cachedRefs[3703] = decrypt(-3757, -7039);
        cachedRefs[3704] = decrypt(-3748, -25004);
        cachedRefs[3705] = decrypt(-3747, -24841);
        cachedRefs[3706] = decrypt(-3746, -10738);
        cachedRefs[3707] = decrypt(-3745, 32029);
        cachedRefs[3708] = decrypt(-3752, -5266);
        cachedRefs[3709] = decrypt(-3751, 2134);
        cachedRefs[3710] = decrypt(-3750, 10803);
        cachedRefs[3711] = decrypt(-3749, 20838);
        cachedRefs[3712] = decrypt(-3676, -5447);
        cachedRefs[3713] = decrypt(-3675, -15666);
        cachedRefs[3714] = decrypt(-3674, -15846);
        cachedRefs[3715] = decrypt(-3673, -12916);
        cachedRefs[3716] = decrypt(-3680, 8963);
        cachedRefs[3717] = decrypt(-3679, 16374);
        cachedRefs[3718] = decrypt(-3678, -22060);
        cachedRefs[3719] = decrypt(-3677, -18170);
        cachedRefs[3720] = decrypt(-3668, 15394);
        cachedRefs[3721] = decrypt(-3667, 24919);
        cachedRefs[3722] = decrypt(-3666, -1516);
        cachedRefs[3723] = decrypt(-3665, 22309);
        cachedRefs[3724] = decrypt(-3672, 1606);
        cachedRefs[3725] = decrypt(-3671, 16341);
        cachedRefs[3726] = decrypt(-3670, -29061);
        cachedRefs[3727] = decrypt(-3669, -13097);
        cachedRefs[3728] = decrypt(-3660, -15322);
        cachedRefs[3729] = decrypt(-3659, -4072);
        cachedRefs[3730] = decrypt(-3658, 2791);
        cachedRefs[3731] = decrypt(-3657, 23902);
        cachedRefs[3732] = decrypt(-3664, -28446);
        cachedRefs[3733] = decrypt(-3663, 29080);
        cachedRefs[3734] = decrypt(-3662, 24499);
        cachedRefs[3735] = decrypt(-3661, -15749);
        cachedRefs[3736] = decrypt(-3652, 11915);
        cachedRefs[3737] = decrypt(-3651, -8245);
        cachedRefs[3738] = decrypt(-3650, 11638);
        cachedRefs[3739] = decrypt(-3649, -6942);
        cachedRefs[3740] = decrypt(-3656, 32397);
        cachedRefs[3741] = decrypt(-3655, 1029);
        cachedRefs[3742] = decrypt(-3654, -23875);
        cachedRefs[3743] = decrypt(-3653, 19268);
        cachedRefs[3744] = decrypt(-3708, -32014);
        cachedRefs[3745] = decrypt(-3707, 24370);
        cachedRefs[3746] = decrypt(-3706, 3739);
        cachedRefs[3747] = decrypt(-3705, -11474);
        cachedRefs[3748] = decrypt(-3712, 17969);
        cachedRefs[3749] = decrypt(-3711, 17073);
        cachedRefs[3750] = decrypt(-3710, 11397);
        cachedRefs[3751] = decrypt(-3709, -29170);
        cachedRefs[3752] = decrypt(-3700, -15557);
        cachedRefs[3753] = decrypt(-3699, -13914);
        cachedRefs[3754] = decrypt(-3698, 6824);
        cachedRefs[3755] = decrypt(-3697, 24787);
        cachedRefs[3756] = decrypt(-3704, 9472);
        cachedRefs[3757] = decrypt(-3703, 10168);
        cachedRefs[3758] = decrypt(-3702, -17540);
        cachedRefs[3759] = decrypt(-3701, -14336);
        cachedRefs[3760] = decrypt(-3692, 30290);
        cachedRefs[3761] = decrypt(-3691, 5219);
        cachedRefs[3762] = decrypt(-3690, -16318);
        cachedRefs[3763] = decrypt(-3689, -1822);
        cachedRefs[3764] = decrypt(-3696, 30089);
        cachedRefs[3765] = decrypt(-3695, 1178);
        cachedRefs[3766] = decrypt(-3694, -24951);
        cachedRefs[3767] = decrypt(-3693, 8803);
        cachedRefs[3768] = decrypt(-3684, 14250);
        cachedRefs[3769] = decrypt(-3683, -27243);
        cachedRefs[3770] = decrypt(-3682, 16622);
        cachedRefs[3771] = decrypt(-3681, -1066);
        cachedRefs[3772] = decrypt(-3688, 21725);
        cachedRefs[3773] = decrypt(-3687, -8599);
        cachedRefs[3774] = decrypt(-3686, -16059);
        cachedRefs[3775] = decrypt(-3685, -17636);
        cachedRefs[3776] = decrypt(-3612, -21304);
        cachedRefs[3777] = decrypt(-3611, 3332);
        cachedRefs[3778] = decrypt(-3610, 3337);
        cachedRefs[3779] = decrypt(-3609, -28564);
        cachedRefs[3780] = decrypt(-3616, 32072);
        cachedRefs[3781] = decrypt(-3615, 2137);
        cachedRefs[3782] = decrypt(-3614, 24270);
        cachedRefs[3783] = decrypt(-3613, -8879);
        cachedRefs[3784] = decrypt(-3604, 31652);
        cachedRefs[3785] = decrypt(-3603, 12578);
        cachedRefs[3786] = decrypt(-3602, 3120);
        cachedRefs[3787] = decrypt(-3601, -27704);
        cachedRefs[3788] = decrypt(-3608, -21229);
        cachedRefs[3789] = decrypt(-3607, 10696);
        cachedRefs[3790] = decrypt(-3606, 12756);
        cachedRefs[3791] = decrypt(-3605, 4084);
        cachedRefs[3792] = decrypt(-3596, 28601);
        cachedRefs[3793] = decrypt(-3595, -1053);
        cachedRefs[3794] = decrypt(-3594, 8723);
        cachedRefs[3795] = decrypt(-3593, 830);
        cachedRefs[3796] = decrypt(-3600, -31291);
        cachedRefs[3797] = decrypt(-3599, 28596);
        cachedRefs[3798] = decrypt(-3598, 18640);
        cachedRefs[3799] = decrypt(-3597, 16624);
        cachedRefs[3800] = decrypt(-3588, -4305);
        cachedRefs[3801] = decrypt(-3587, -16346);
        cachedRefs[3802] = decrypt(-3586, 18439);
        cachedRefs[3803] = decrypt(-3585, 13549);
        cachedRefs[3804] = decrypt(-3592, 3981);
        cachedRefs[3805] = decrypt(-3591, 26180);
        cachedRefs[3806] = decrypt(-3590, 1482);
        cachedRefs[3807] = decrypt(-3589, -9734);
        cachedRefs[3808] = decrypt(-3644, 539);
        cachedRefs[3809] = decrypt(-3643, -484);
        cachedRefs[3810] = decrypt(-3642, -8583);
        cachedRefs[3811] = decrypt(-3641, -6619);
        cachedRefs[3812] = decrypt(-3648, -6059);
        cachedRefs[3813] = decrypt(-3647, -5893);
        cachedRefs[3814] = decrypt(-3646, 30052);
        cachedRefs[3815] = decrypt(-3645, -5165);
        cachedRefs[3816] = decrypt(-3636, 1843);
        cachedRefs[3817] = decrypt(-3635, -30437);
        cachedRefs[3818] = decrypt(-3634, 21121);
        cachedRefs[3819] = decrypt(-3633, -31805);
        cachedRefs[3820] = decrypt(-3640, 28533);
        cachedRefs[3821] = decrypt(-3639, 30702);
        cachedRefs[3822] = decrypt(-3638, 29882);
        cachedRefs[3823] = decrypt(-3637, -7511);
        cachedRefs[3824] = decrypt(-3628, 25104);
        cachedRefs[3825] = decrypt(-3627, -31021);
        cachedRefs[3826] = decrypt(-3626, -2370);
        cachedRefs[3827] = decrypt(-3625, -6456);
        cachedRefs[3828] = decrypt(-3632, 22213);
        cachedRefs[3829] = decrypt(-3631, 31451);
        cachedRefs[3830] = decrypt(-3630, -14686);
        cachedRefs[3831] = decrypt(-3629, -27444);
        cachedRefs[3832] = decrypt(-3620, 15969);
        cachedRefs[3833] = decrypt(-3619, -19925);
        cachedRefs[3834] = decrypt(-3618, 21516);
        cachedRefs[3835] = decrypt(-3617, 30694);
        cachedRefs[3836] = decrypt(-3624, -4843);
        cachedRefs[3837] = decrypt(-3623, 11957);
        cachedRefs[3838] = decrypt(-3622, -13815);
        cachedRefs[3839] = decrypt(-3621, -29151);
        cachedRefs[3840] = decrypt(-4060, 28349);
        cachedRefs[3841] = decrypt(-4059, -15615);
        cachedRefs[3842] = decrypt(-4058, -24331);
        cachedRefs[3843] = decrypt(-4057, 7504);
        cachedRefs[3844] = decrypt(-4064, 9056);
        cachedRefs[3845] = decrypt(-4063, 8461);
        cachedRefs[3846] = decrypt(-4062, -22065);
        cachedRefs[3847] = decrypt(-4061, 15917);
        cachedRefs[3848] = decrypt(-4052, -4604);
        cachedRefs[3849] = decrypt(-4051, -2101);
        cachedRefs[3850] = decrypt(-4050, -18010);
        cachedRefs[3851] = decrypt(-4049, 4298);
        cachedRefs[3852] = decrypt(-4056, 27800);
        cachedRefs[3853] = decrypt(-4055, -32415);
        cachedRefs[3854] = decrypt(-4054, 22132);
        cachedRefs[3855] = decrypt(-4053, -4568);
        cachedRefs[3856] = decrypt(-4044, 32633);
        cachedRefs[3857] = decrypt(-4043, 26640);
        cachedRefs[3858] = decrypt(-4042, -2115);
        cachedRefs[3859] = decrypt(-4041, -29199);
        cachedRefs[3860] = decrypt(-4048, -11612);
        cachedRefs[3861] = decrypt(-4047, 5025);
        cachedRefs[3862] = decrypt(-4046, -24708);
        cachedRefs[3863] = decrypt(-4045, 20796);
        cachedRefs[3864] = decrypt(-4036, 25040);
        cachedRefs[3865] = decrypt(-4035, 26580);
        cachedRefs[3866] = decrypt(-4034, 6590);
        cachedRefs[3867] = decrypt(-4033, -15929);
        cachedRefs[3868] = decrypt(-4040, -1006);
        cachedRefs[3869] = decrypt(-4039, -2081);
        cachedRefs[3870] = decrypt(-4038, 25940);
        cachedRefs[3871] = decrypt(-4037, 31517);
        cachedRefs[3872] = decrypt(-4092, 17967);
        cachedRefs[3873] = decrypt(-4091, -5498);
        cachedRefs[3874] = decrypt(-4090, -1549);
        cachedRefs[3875] = decrypt(-4089, 12245);
        cachedRefs[3876] = decrypt(-4096, -28612);
        cachedRefs[3877] = decrypt(-4095, 14490);
        cachedRefs[3878] = decrypt(-4094, 5577);
        cachedRefs[3879] = decrypt(-4093, 8531);
        cachedRefs[3880] = decrypt(-4084, -1864);
        cachedRefs[3881] = decrypt(-4083, 28541);
        cachedRefs[3882] = decrypt(-4082, -18760);
        cachedRefs[3883] = decrypt(-4081, -23607);
        cachedRefs[3884] = decrypt(-4088, 28678);
        cachedRefs[3885] = decrypt(-4087, -13522);
        cachedRefs[3886] = decrypt(-4086, -10732);
        cachedRefs[3887] = decrypt(-4085, -4276);
        cachedRefs[3888] = decrypt(-4076, -32153);
        cachedRefs[3889] = decrypt(-4075, 15265);
        cachedRefs[3890] = decrypt(-4074, 22387);
        cachedRefs[3891] = decrypt(-4073, 30258);
        cachedRefs[3892] = decrypt(-4080, 13296);
        cachedRefs[3893] = decrypt(-4079, -19333);
        cachedRefs[3894] = decrypt(-4078, -25202);
        cachedRefs[3895] = decrypt(-4077, -11362);
        cachedRefs[3896] = decrypt(-4068, 20139);
        cachedRefs[3897] = decrypt(-4067, 11528);
        cachedRefs[3898] = decrypt(-4066, -17051);
        cachedRefs[3899] = decrypt(-4065, -1759);
        cachedRefs[3900] = decrypt(-4072, -11209);
        cachedRefs[3901] = decrypt(-4071, -10193);
        cachedRefs[3902] = decrypt(-4070, -30931);
        cachedRefs[3903] = decrypt(-4069, 2933);
        cachedRefs[3904] = decrypt(-3996, 5040);
        cachedRefs[3905] = decrypt(-3995, 18763);
        cachedRefs[3906] = decrypt(-3994, -13982);
        cachedRefs[3907] = decrypt(-3993, 21445);
        cachedRefs[3908] = decrypt(-4000, 21762);
        cachedRefs[3909] = decrypt(-3999, -27863);
        cachedRefs[3910] = decrypt(-3998, -6670);
        cachedRefs[3911] = decrypt(-3997, -28815);
        cachedRefs[3912] = decrypt(-3988, -10335);
        cachedRefs[3913] = decrypt(-3987, 32208);
        cachedRefs[3914] = decrypt(-3986, 4645);
        cachedRefs[3915] = decrypt(-3985, 7270);
        cachedRefs[3916] = decrypt(-3992, 258);
        cachedRefs[3917] = decrypt(-3991, 24646);
        cachedRefs[3918] = decrypt(-3990, 6947);
        cachedRefs[3919] = decrypt(-3989, 9306);
        cachedRefs[3920] = decrypt(-3980, -10089);
        cachedRefs[3921] = decrypt(-3979, -13367);
        cachedRefs[3922] = decrypt(-3978, 2392);
        cachedRefs[3923] = decrypt(-3977, 23295);
        cachedRefs[3924] = decrypt(-3984, 15828);
        cachedRefs[3925] = decrypt(-3983, -17944);
        cachedRefs[3926] = decrypt(-3982, 12838);
        cachedRefs[3927] = decrypt(-3981, -1494);
        cachedRefs[3928] = decrypt(-3972, 30866);
        cachedRefs[3929] = decrypt(-3971, 14827);
        cachedRefs[3930] = decrypt(-3970, -10008);
        cachedRefs[3931] = decrypt(-3969, -23962);
        cachedRefs[3932] = decrypt(-3976, 22325);
        cachedRefs[3933] = decrypt(-3975, -977);
        cachedRefs[3934] = decrypt(-3974, 4192);
        cachedRefs[3935] = decrypt(-3973, -13394);
        cachedRefs[3936] = decrypt(-4028, 28537);
        cachedRefs[3937] = decrypt(-4027, -9773);
        cachedRefs[3938] = decrypt(-4026, -8515);
        cachedRefs[3939] = decrypt(-4025, 2377);
        cachedRefs[3940] = decrypt(-4032, 2083);
        cachedRefs[3941] = decrypt(-4031, 7363);
        cachedRefs[3942] = decrypt(-4030, -6444);
        cachedRefs[3943] = decrypt(-4029, 160);
        cachedRefs[3944] = decrypt(-4020, -29253);
        cachedRefs[3945] = decrypt(-4019, -19038);
        cachedRefs[3946] = decrypt(-4018, -27402);
        cachedRefs[3947] = decrypt(-4017, -26133);
        cachedRefs[3948] = decrypt(-4024, -7232);
        cachedRefs[3949] = decrypt(-4023, 20374);
        cachedRefs[3950] = decrypt(-4022, 17217);
        cachedRefs[3951] = decrypt(-4021, -24198);
        cachedRefs[3952] = decrypt(-4012, -30263);
        cachedRefs[3953] = decrypt(-4011, -7809);
        cachedRefs[3954] = decrypt(-4010, 8500);
        cachedRefs[3955] = decrypt(-4009, -25734);
        cachedRefs[3956] = decrypt(-4016, 29250);
        cachedRefs[3957] = decrypt(-4015, -31886);
        cachedRefs[3958] = decrypt(-4014, 20089);
        cachedRefs[3959] = decrypt(-4013, 31414);
        cachedRefs[3960] = decrypt(-4004, -19317);
        cachedRefs[3961] = decrypt(-4003, -27193);
        cachedRefs[3962] = decrypt(-4002, 14007);
        cachedRefs[3963] = decrypt(-4001, 11439);
        cachedRefs[3964] = decrypt(-4008, -27177);
        cachedRefs[3965] = decrypt(-4007, -6172);
        cachedRefs[3966] = decrypt(-4006, -4834);
        cachedRefs[3967] = decrypt(-4005, 8620);
        cachedRefs[3968] = decrypt(-3932, -14913);
        cachedRefs[3969] = decrypt(-3931, -3070);
        cachedRefs[3970] = decrypt(-3930, -23257);
        cachedRefs[3971] = decrypt(-3929, 7003);
        cachedRefs[3972] = decrypt(-3936, -22314);
        cachedRefs[3973] = decrypt(-3935, -8225);
        cachedRefs[3974] = decrypt(-3934, 10771);
        cachedRefs[3975] = decrypt(-3933, 12435);
        cachedRefs[3976] = decrypt(-3924, -15717);
        cachedRefs[3977] = decrypt(-3923, 7410);
        cachedRefs[3978] = decrypt(-3922, 21456);
        cachedRefs[3979] = decrypt(-3921, 19482);
        cachedRefs[3980] = decrypt(-3928, 5911);
        cachedRefs[3981] = decrypt(-3927, 29797);
        cachedRefs[3982] = decrypt(-3926, -14788);
        cachedRefs[3983] = decrypt(-3925, 8116);
        cachedRefs[3984] = decrypt(-3916, -29721);
        cachedRefs[3985] = decrypt(-3915, 16172);
        cachedRefs[3986] = decrypt(-3914, -10485);
        cachedRefs[3987] = decrypt(-3913, -4245);
        cachedRefs[3988] = decrypt(-3920, -10078);
        cachedRefs[3989] = decrypt(-3919, 3098);
        cachedRefs[3990] = decrypt(-3918, -3773);
        cachedRefs[3991] = decrypt(-3917, -5342);
        cachedRefs[3992] = decrypt(-3908, -8261);
        cachedRefs[3993] = decrypt(-3907, -1053);
        cachedRefs[3994] = decrypt(-3906, -20800);
        cachedRefs[3995] = decrypt(-3905, -8640);
        cachedRefs[3996] = decrypt(-3912, -11207);
        cachedRefs[3997] = decrypt(-3911, 17593);
        cachedRefs[3998] = decrypt(-3910, 14426);
        cachedRefs[3999] = decrypt(-3909, 8235);
        cachedRefs[4000] = decrypt(-3964, -28598);
        cachedRefs[4001] = decrypt(-3963, -6192);
        cachedRefs[4002] = decrypt(-3962, 21996);
        cachedRefs[4003] = decrypt(-3961, -6692);
        cachedRefs[4004] = decrypt(-3968, -25456);
        cachedRefs[4005] = decrypt(-3967, -24487);
        cachedRefs[4006] = decrypt(-3966, -25471);
        cachedRefs[4007] = decrypt(-3965, 22714);
        cachedRefs[4008] = decrypt(-3956, -13315);
        cachedRefs[4009] = decrypt(-3955, -18202);
        cachedRefs[4010] = decrypt(-3954, 26167);
        cachedRefs[4011] = decrypt(-3953, -23964);
        cachedRefs[4012] = decrypt(-3960, 3155);
        cachedRefs[4013] = decrypt(-3959, -19664);
        cachedRefs[4014] = decrypt(-3958, 13204);
        cachedRefs[4015] = decrypt(-3957, -5883);
        cachedRefs[4016] = decrypt(-3948, -20030);
        cachedRefs[4017] = decrypt(-3947, 13549);
        cachedRefs[4018] = decrypt(-3946, 2165);
        cachedRefs[4019] = decrypt(-3945, -9471);
        cachedRefs[4020] = decrypt(-3952, 31304);
        cachedRefs[4021] = decrypt(-3951, -17146);
        cachedRefs[4022] = decrypt(-3950, 9404);
        cachedRefs[4023] = decrypt(-3949, 15422);
        cachedRefs[4024] = decrypt(-3940, -31974);
        cachedRefs[4025] = decrypt(-3939, 7107);
        cachedRefs[4026] = decrypt(-3938, 21701);
        cachedRefs[4027] = decrypt(-3937, -7413);
        cachedRefs[4028] = decrypt(-3944, -31252);
        cachedRefs[4029] = decrypt(-3943, -5226);
        cachedRefs[4030] = decrypt(-3942, -10829);
        cachedRefs[4031] = decrypt(-3941, 6917);
        cachedRefs[4032] = decrypt(-3868, 7565);
        cachedRefs[4033] = decrypt(-3867, 3774);
        cachedRefs[4034] = decrypt(-3866, 20300);
        cachedRefs[4035] = decrypt(-3865, 11061);
        cachedRefs[4036] = decrypt(-3872, 32048);
        cachedRefs[4037] = decrypt(-3871, -16728);
        cachedRefs[4038] = decrypt(-3870, 31760);
        cachedRefs[4039] = decrypt(-3869, 26467);
        cachedRefs[4040] = decrypt(-3860, -13179);
        cachedRefs[4041] = decrypt(-3859, -4707);
        cachedRefs[4042] = decrypt(-3858, -13026);
        cachedRefs[4043] = decrypt(-3857, -2148);
        cachedRefs[4044] = decrypt(-3864, -22774);
        cachedRefs[4045] = decrypt(-3863, -191);
        cachedRefs[4046] = decrypt(-3862, 22633);
        cachedRefs[4047] = decrypt(-3861, -32722);
        cachedRefs[4048] = decrypt(-3852, 21645);
        cachedRefs[4049] = decrypt(-3851, 20496);
        cachedRefs[4050] = decrypt(-3850, -14820);
        cachedRefs[4051] = decrypt(-3849, 6795);
        cachedRefs[4052] = decrypt(-3856, -14389);
        cachedRefs[4053] = decrypt(-3855, -6701);
        cachedRefs[4054] = decrypt(-3854, 30741);
        cachedRefs[4055] = decrypt(-3853, 30191);
        cachedRefs[4056] = decrypt(-3844, 18942);
        cachedRefs[4057] = decrypt(-3843, 31992);
        cachedRefs[4058] = decrypt(-3842, -21846);
        cachedRefs[4059] = decrypt(-3841, -17733);
        cachedRefs[4060] = decrypt(-3848, 6913);
        cachedRefs[4061] = decrypt(-3847, -9729);
        cachedRefs[4062] = decrypt(-3846, 20619);
        cachedRefs[4063] = decrypt(-3845, -16153);
        cachedRefs[4064] = decrypt(-3900, 3691);
        cachedRefs[4065] = decrypt(-3899, -30294);
        cachedRefs[4066] = decrypt(-3898, -5469);
        cachedRefs[4067] = decrypt(-3897, -8735);
        cachedRefs[4068] = decrypt(-3904, -7864);
        cachedRefs[4069] = decrypt(-3903, 11065);
        cachedRefs[4070] = decrypt(-3902, 20568);
        cachedRefs[4071] = decrypt(-3901, -19617);
        cachedRefs[4072] = decrypt(-3892, 32767);
        cachedRefs[4073] = decrypt(-3891, -12536);
        cachedRefs[4074] = decrypt(-3890, -23881);
        cachedRefs[4075] = decrypt(-3889, -11707);
        cachedRefs[4076] = decrypt(-3896, -8118);
        cachedRefs[4077] = decrypt(-3895, 4867);
        cachedRefs[4078] = decrypt(-3894, -27259);
        cachedRefs[4079] = decrypt(-3893, 30642);
        cachedRefs[4080] = decrypt(-3884, 31703);
        cachedRefs[4081] = decrypt(-3883, -25868);
        cachedRefs[4082] = decrypt(-3882, -17168);
        cachedRefs[4083] = decrypt(-3881, -31080);
        cachedRefs[4084] = decrypt(-3888, -25614);
        cachedRefs[4085] = decrypt(-3887, 28966);
        cachedRefs[4086] = decrypt(-3886, 16310);
        cachedRefs[4087] = decrypt(-3885, 9478);
        cachedRefs[4088] = decrypt(-3876, -26181);
        cachedRefs[4089] = decrypt(-3875, -24505);
        cachedRefs[4090] = decrypt(-3874, 3848);
        cachedRefs[4091] = decrypt(-3873, -31873);
        cachedRefs[4092] = decrypt(-3880, 3384);
        cachedRefs[4093] = decrypt(-3879, -14927);
        cachedRefs[4094] = decrypt(-3878, -5037);
        cachedRefs[4095] = decrypt(-3877, 13606);
        // Slot 4096 comes from -4316 because 4315 = 4096 + 219. decrypt masks its XOR to 16 bits,
        // and that mask leaves these small positive results unchanged.
        cachedRefs[4096] = decrypt(-4316, -4303);
        cachedRefs[4097] = decrypt(-4315, 15128);
        cachedRefs[4098] = decrypt(-4314, 31435);
        cachedRefs[4099] = decrypt(-4313, 15453);
        cachedRefs[4100] = decrypt(-4320, -4843);
        cachedRefs[4101] = decrypt(-4319, 31176);
        cachedRefs[4102] = decrypt(-4318, -29784);
        cachedRefs[4103] = decrypt(-4317, -17517);
        cachedRefs[4104] = decrypt(-4308, 6902);
        cachedRefs[4105] = decrypt(-4307, -15367);
        cachedRefs[4106] = decrypt(-4306, 31868);
        cachedRefs[4107] = decrypt(-4305, -22440);
        cachedRefs[4108] = decrypt(-4312, -10373);
        cachedRefs[4109] = decrypt(-4311, -28741);
        cachedRefs[4110] = decrypt(-4310, -7384);
        cachedRefs[4111] = decrypt(-4309, -15525);
        cachedRefs[4112] = decrypt(-4300, -6297);
        cachedRefs[4113] = decrypt(-4299, 5193);
        cachedRefs[4114] = decrypt(-4298, 31595);
        cachedRefs[4115] = decrypt(-4297, 21392);
        cachedRefs[4116] = decrypt(-4304, -8630);
        cachedRefs[4117] = decrypt(-4303, -3448);
        cachedRefs[4118] = decrypt(-4302, 5831);
        cachedRefs[4119] = decrypt(-4301, -11744);
        cachedRefs[4120] = decrypt(-4292, -27967);
        cachedRefs[4121] = decrypt(-4291, 19179);
        cachedRefs[4122] = decrypt(-4290, 22500);
        cachedRefs[4123] = decrypt(-4289, 31506);
        cachedRefs[4124] = decrypt(-4296, 11916);
        cachedRefs[4125] = decrypt(-4295, 28435);
        cachedRefs[4126] = decrypt(-4294, -5861);
        cachedRefs[4127] = decrypt(-4293, -24090);
        cachedRefs[4128] = decrypt(-4348, -26824);
        cachedRefs[4129] = decrypt(-4347, 30992);
        cachedRefs[4130] = decrypt(-4346, -23840);
        cachedRefs[4131] = decrypt(-4345, 23412);
        cachedRefs[4132] = decrypt(-4352, 7879);
        cachedRefs[4133] = decrypt(-4351, 22593);
        cachedRefs[4134] = decrypt(-4350, 32652);
        cachedRefs[4135] = decrypt(-4349, 25404);
        cachedRefs[4136] = decrypt(-4340, 29000);
        cachedRefs[4137] = decrypt(-4339, 28815);
        cachedRefs[4138] = decrypt(-4338, -5304);
        cachedRefs[4139] = decrypt(-4337, -1936);
        cachedRefs[4140] = decrypt(-4344, 27284);
        cachedRefs[4141] = decrypt(-4343, 12641);
        cachedRefs[4142] = decrypt(-4342, -26737);
        cachedRefs[4143] = decrypt(-4341, 13257);
        cachedRefs[4144] = decrypt(-4332, -26736);
        cachedRefs[4145] = decrypt(-4331, 11075);
        cachedRefs[4146] = decrypt(-4330, -18278);
        cachedRefs[4147] = decrypt(-4329, 30807);
        cachedRefs[4148] = decrypt(-4336, -12186);
        cachedRefs[4149] = decrypt(-4335, 5820);
        cachedRefs[4150] = decrypt(-4334, 17559);
        cachedRefs[4151] = decrypt(-4333, -29801);
        cachedRefs[4152] = decrypt(-4324, -21444);
        cachedRefs[4153] = decrypt(-4323, -6166);
        cachedRefs[4154] = decrypt(-4322, -24924);
        cachedRefs[4155] = decrypt(-4321, -28454);
        cachedRefs[4156] = decrypt(-4328, 17407);
        cachedRefs[4157] = decrypt(-4327, -13184);
        cachedRefs[4158] = decrypt(-4326, -8660);
        cachedRefs[4159] = decrypt(-4325, -21171);
        cachedRefs[4160] = decrypt(-4252, -6404);
        cachedRefs[4161] = decrypt(-4251, -16881);
        cachedRefs[4162] = decrypt(-4250, -11510);
        cachedRefs[4163] = decrypt(-4249, 32352);
        cachedRefs[4164] = decrypt(-4256, -13466);
        cachedRefs[4165] = decrypt(-4255, 11693);
        cachedRefs[4166] = decrypt(-4254, -32411);
        cachedRefs[4167] = decrypt(-4253, 3547);
        cachedRefs[4168] = decrypt(-4244, -11094);
        cachedRefs[4169] = decrypt(-4243, -5414);
        cachedRefs[4170] = decrypt(-4242, -13751);
        cachedRefs[4171] = decrypt(-4241, 8350);
        cachedRefs[4172] = decrypt(-4248, 1705);
        cachedRefs[4173] = decrypt(-4247, -2239);
        cachedRefs[4174] = decrypt(-4246, 27578);
        cachedRefs[4175] = decrypt(-4245, 1092);
        cachedRefs[4176] = decrypt(-4236, -19475);
        cachedRefs[4177] = decrypt(-4235, 3231);
        cachedRefs[4178] = decrypt(-4234, 19209);
        cachedRefs[4179] = decrypt(-4233, 15658);
        cachedRefs[4180] = decrypt(-4240, -13424);
        cachedRefs[4181] = decrypt(-4239, -6191);
        cachedRefs[4182] = decrypt(-4238, -30630);
        cachedRefs[4183] = decrypt(-4237, 12348);
        cachedRefs[4184] = decrypt(-4228, 11429);
        cachedRefs[4185] = decrypt(-4227, 18124);
        cachedRefs[4186] = decrypt(-4226, 4345);
        cachedRefs[4187] = decrypt(-4225, -32117);
        cachedRefs[4188] = decrypt(-4232, 15348);
        cachedRefs[4189] = decrypt(-4231, 1621);
        cachedRefs[4190] = decrypt(-4230, 4505);
        cachedRefs[4191] = decrypt(-4229, 11467);
        cachedRefs[4192] = decrypt(-4284, 15582);
        // The last store, slot 4193, comes from -4283: 4282 ^ 219 = 4096 + (186 ^ 219) = 4096 +
        // 97. Because decrypt caches per slot, running this method a second time stores the same
        // interned Strings again.
        cachedRefs[4193] = decrypt(-4283, 10942);
    }

  /**
   * Returns the class for an entry, loading it by name the first time and caching the Class object
   * in place of the stored text. A null slot makes this return null, and a slot holding any other
   * kind of object makes the final cast throw ClassCastException.
   */
  private static Class resolveClass(long l1, long l2) {
    // decodeString fills decodedStrings[i] only while the slot still holds text, which is exactly
    // the case handled below.
    int i = decodeString(l1,l2);
    Object o = cachedRefs[i];
    try {
      // Only an entry that still holds text is loaded; a cached Class, or any other object, goes
      // straight to the cast at the end.
      if (o instanceof String) {
        // Class.forName with one argument uses this class's own loader and initializes the named
        // class, so the target's static initializers run here on first resolution.
        Class cls = Class.forName(decodedStrings[i]);
        // Replacing the text with the Class means later calls skip both the name lookup and the
        // loading.
        cachedRefs[i] = cls;
        return cls;
      }
    } catch(Exception e) {
      // A checked failure such as ClassNotFoundException becomes an unchecked RuntimeException
      // whose message is the original exception's toString, and the slot keeps its text, so a
      // later call tries to load again. Errors such as ExceptionInInitializerError are not
      // Exceptions and pass through uncaught.
      throw new RuntimeException(e.toString());
    }
    return (Class)o;
  }

  /**
   * Scans only the fields that cls itself declares, at any access level, and returns the first one
   * whose name equals name and whose type is exactly fieldcls. A field whose type is a subtype or
   * supertype does not match. Returns null when no field matches.
   */
  private static Field findDeclaredField(Class cls, String name, Class fieldcls) {
    Field fl;
    // getDeclaredFields returns its entries in no particular order. A class file cannot declare
    // two fields with the same name and type, so at most one entry can match.
    Field[] vfl = cls.getDeclaredFields();
    for (int i=0; i<vfl.length; i++) {
      fl = vfl[i];
      if (fl.getName().equals(name)&&(fl.getType()==fieldcls)) return fl;
    }
    return null;
  }

  /**
   * Checks cls first, then each direct interface in declaration order, going through each
   * interface's own superinterfaces before moving to the next one, so the first match in this
   * depth-first order wins. Superclasses are not searched here; resolveField walks them itself.
   */
  private static Field findField(Class cls, String name, Class fieldcls) {
    Field fl = findDeclaredField(cls, name, fieldcls);
    if (fl!=null) return fl;
    // getInterfaces lists only direct interfaces; the recursive call below reaches their
    // superinterfaces.
    Class[] is = cls.getInterfaces();
    if (is!=null)
      for (int i=0; i<is.length; i++) {
        fl = findField(is[i], name, fieldcls);
        if (fl!=null) return fl;
      }
    return null;
  }

  // The descriptor holds the owner class id (base 36), the field name and the field type id,
  // separated by the character 8.
  public static Field resolveField(long l1, long l2) {
    int i = decodeString(l1,l2);
    Object o = cachedRefs[i];
    // Only text is parsed here; a cached Field skips to the cast at the end.
    if (o instanceof String) {
      String cs = decodedStrings[i];
      // indexOf with an int looks for the char whose code is 8. If the descriptor has no such
      // char, indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
      int k1 = cs.indexOf(8);
      // The owner id is parsed as a base-36 long and passed with salt 0, so that number is the
      // whole key. Example: "a1" parses to 10 * 36 + 1 = 361, and since 361 is below 2^46 it
      // selects index 0. Text that is not base 36 throws NumberFormatException, which is not
      // wrapped.
      Class cls = resolveClass(Long.parseLong(cs.substring(0, k1), 36), 0L);
      k1++;
      // The search for the second separator starts just after the first one, so the name is the
      // text between them; an empty name matches no field.
      int k2 = cs.indexOf(8, k1);
      String name = cs.substring(k1, k2);
      k2++;
      // Everything after the second separator is parsed as the type id, so a trailing separator or
      // any extra text makes this parse throw.
      Class fieldcls = resolveClass(Long.parseLong(cs.substring(k2), 36), 0L);
      Class searchCls = cls;
      // At each level the class's own fields come first, then the fields of its interfaces and
      // their superinterfaces, and only then the superclass. A matching field from an interface of
      // a subclass is therefore found before a same-named field declared in a superclass.
      do {
        Field fl = findDeclaredField(searchCls, name, fieldcls);
        if (fl!=null) {
          // Caching the Field in the slot lets later calls return it without parsing or searching.
          cachedRefs[i] = fl;
          return fl;
        }
        // Only the interfaces of the class at this level are searched here; those of its
        // superclasses are covered as the walk moves up.
        Class[] is = searchCls.getInterfaces();
        if (is!=null)
          for (int j=0; j<is.length; j++) {
            fl = findField(is[j], name, fieldcls);
            if (fl!=null) {
              cachedRefs[i] = fl;
              return fl;
            }
          }
        // The walk stops once the class named java.lang.Object has been searched, matched by name
        // rather than by identity.
        if (searchCls.getName().equals("java.lang.Object")) break;
        searchCls = searchCls.getSuperclass();
        // getSuperclass returns null for interfaces and primitive types, and the walk then
        // continues from the class that resolveClass returns for a fixed key with salt 0.
        if (searchCls==null) searchCls = resolveClass(94224812650276L, 0L);
      } while (true);
      // The message gives the owner's name, the field type's name and the field name, for example
      // "NoSuchFieldException in p.Owner int count". The slot keeps its text, so the next call
      // parses and searches again.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ');
      sb.append(fieldcls.getName()).append(' ').append(name);
      throw new RuntimeException(sb.toString());
    }
    // A cached entry that is not a Field, such as a Class stored under the same index, makes this
    // cast throw ClassCastException.
    return (Field)o;
  }

  /**
   * Returns the first method declared by cls, at any access level, whose name, exact return type
   * and exact parameter types all match. numArgs is how many leading entries of argsClasses are
   * compared, so argsClasses must hold at least that many. Returns null when no method matches.
   */
  private static Method findDeclaredMethod(Class cls, String name, Class mcls, int numArgs, Class[] argsClasses) {
    Method m;
    Method[] vm = cls.getDeclaredMethods();
    for (int j=0; j<vm.length; j++) {
      m = vm[j];
      // The return type is compared by identity, so a method returning a subtype of mcls does not
      // match.
      if (m.getName().equals(name)&&(m.getReturnType()==mcls)) {
        Class[] prclass = m.getParameterTypes();
        // A different parameter count skips the method at once, so the loop below never reads past
        // the end of prclass.
        if (prclass.length!=numArgs) continue;
        int i = 0;
        for (; i<numArgs; i++) {
          // Types are compared with ==, which for Class objects means the same class from the same
          // loader; int and Integer do not match, nor do a type and its subtype.
          if (prclass[i]!=argsClasses[i]) break;
        }
        // i reaches numArgs only when no parameter broke the loop. With numArgs 0 the loop does
        // not run, so any same-named method with the right return type and no parameters matches.
        if (i>=numArgs) return m;
      }
    }
    return null;
  }

  /**
   * Applies the same depth-first walk as findField to methods: first the methods cls declares,
   * then each direct interface with its superinterfaces, one after another.
   */
  private static Method findMethod(Class cls, String name, Class mcls, int numArgs, Class[] argsClasses) {
    Method m = findDeclaredMethod(cls, name, mcls, numArgs, argsClasses);
    if (m!=null) return m;
    Class[] is = cls.getInterfaces();
    if (is!=null)
      for (int i=0; i<is.length; i++) {
        m = findMethod(is[i], name, mcls, numArgs, argsClasses);
        if (m!=null) return m;
      }
    return null;
  }

  // The descriptor holds the owner class id, the method name, then the parameter type ids
  // followed by the return type id, each ended by the character 8.
  public static Method resolveMethod(long l1, long l2) {
    int i = decodeString(l1,l2);
    Object o = cachedRefs[i];
    if (o instanceof String) {
      String cs = decodedStrings[i];
      int k1 = cs.indexOf(8);
      Class cls = resolveClass(Long.parseLong(cs.substring(0, k1), 36), 0);
      k1++;
      int k2 = cs.indexOf(8, k1);
      String name = cs.substring(k1, k2);
      // numArgs ends up as the number of separators after the one that closes the name, which is
      // one per type id, return type included. Example: for the owner, the name, then ids A, B and
      // R each followed by a separator, the loop finds three separators and numArgs is 3.
      int numArgs = -1;
      int pos = k2;
      do {
        numArgs++;
        pos++;
      } while ((pos=cs.indexOf(8, pos))>-1);
      Class[] argclasses;
      // The last id is the return type, so there are numArgs - 1 parameters, two in the example. A
      // descriptor with no type id after the name gives numArgs 0, and new Class[-1] then throws
      // NegativeArraySizeException.
      argclasses = new Class[numArgs-1];
      Class mcls = null;
      k2 = k2+1;
      for (int i1=0; i1<numArgs; i1++) {
        // Each id runs up to its own separator, so a last id without a closing separator makes
        // indexOf return -1 and substring throw. k1 is reused here to hold that separator's
        // position.
        mcls = resolveClass(Long.parseLong(cs.substring(k2, k1=cs.indexOf(8, k2)), 36), 0L);
        // The ids before the last one fill argclasses in order; after the loop mcls holds the last
        // id's class, which is the return type R in the example.
        if (i1<argclasses.length) argclasses[i1] = mcls;
        k2 = k1+1;
      }
      Method m = null;
      Class cs2 = cls;
      // The first pass walks from the owner up through its superclasses using only declared
      // methods, leaving interfaces to the second pass. Unlike resolveField, a match declared in
      // any superclass wins over one from an interface of the owner.
      for (;;) {
        // argclasses.length is passed as the count, so every parameter type is compared.
        m = findDeclaredMethod(cs2, name, mcls, argclasses.length, argclasses);
        if (m!=null) {
          cachedRefs[i] = m;
          return m;
        }
        if (cs2.getName().equals("java.lang.Object")) break;
        cs2 = cs2.getSuperclass();
        // A null superclass means the walk started at an interface or a primitive type. The
        // fixed-key class is resolved, its result is not used, and the first pass ends.
        if (cs2==null) {
          resolveClass(94224812650276L, 0L);
          break;
        }
      }
      // The second pass starts again at the owner and, at each level, searches that class's
      // interfaces depth-first before moving on to its superclass.
      cs2 = cls;
      do {
        m = null;
        Class[] is;
        if ((is=cs2.getInterfaces())!=null)
          for (int j=0; j<is.length; j++) {
            m = findMethod(is[j], name, mcls, argclasses.length, argclasses);
            if (m!=null) {
              cachedRefs[i] = m;
              return m;
            }
          }
        if (cs2.getName().equals("java.lang.Object")) break;
        cs2 = cs2.getSuperclass();
        // As in resolveField, a null superclass lets the walk continue from the class that
        // resolveClass returns for a fixed key with salt 0.
        if (cs2==null) cs2 = resolveClass(94224812650276L, 0L);
      } while (true);
      // Example message for a missing method with no arguments: "NoSuchMethodException in p.Owner
      // int size()". The slot keeps its text, so the next call parses and searches again.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ');
      sb.append(mcls.getName()).append(' ').append(name).append('(');
      // j is advanced inside the condition, so ", " goes only between names: for parameters int
      // and java.lang.String the text reads (int, java.lang.String).
      for (int j=0; j<argclasses.length; ) {
        sb.append(argclasses[j].getName());
        if ((++j)<argclasses.length) {
          sb.append(", ");
        }
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    // A cached entry that is not a Method makes this cast throw ClassCastException.
    return (Method)o;
  }

  /**
   * The argument is stored as given, including null. An Object[] argument becomes the single
   * element and is not spread out, because this parameter is a plain Object rather than varargs.
   * An Integer argument picks this overload over the int one, since widening a reference is tried
   * before unboxing, so the element is that same Integer instance.
   */
  public static Object[] packArgs(Object arg1) {
    Object a1 = arg1;
    return new Object[] {  a1 };
  }

  /**
   * The result has length 0, so looping over its elements does nothing and reading index 0 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static Object[] packArgs() {
    return new Object[] {  };
  }

  /**
   * Boxing goes through Integer.valueOf, so values from -128 to 127 come back as shared instances.
   * byte, short and char arguments also land here, by widening rather than on the Object overload,
   * so packArgs('a') stores Integer 97, not a Character.
   */
  public static Object[] packArgs(int i1) {
    Object a1 = i1;
    return new Object[] {  a1 };
  }

  /**
   * The element is always Boolean.TRUE or Boolean.FALSE, because boxing a boolean yields those
   * shared instances. A Boolean argument does not come here: it fits the Object overload without
   * unboxing and is stored as passed, null included.
   */
  public static Object[] packArgs(boolean arg1) {
    Object a1 = arg1;
    return new Object[] {  a1 };
  }

  /**
   * Only a long-typed argument reaches this overload; an int argument prefers the int version, so
   * packArgs(5) stores Integer 5 while packArgs(5L) stores Long 5.
   */
  public static Object[] packArgs(long arg1) {
    Object a1 = arg1;
    return new Object[] {  a1 };
  }

  /**
   * An int first argument picks packArgs(int, Object) instead, so packArgs(3, x) stores Integer 3;
   * pass 3L to reach this overload and get a Long.
   */
  public static Object[] packArgs(long arg1, Object arg2) {
    Object a1 = arg1;
    Object a2 = arg2;
    return new Object[] {  a1,a2 };
  }

  /**
   * packArgs(x, 7) resolves to packArgs(Object, int) and stores Integer 7; only a long second
   * argument such as 7L comes here and is stored as a Long.
   */
  public static Object[] packArgs(Object arg1, long arg2) {
    Object a1 = arg1;
    Object a2 = arg2;
    return new Object[] {  a1,a2 };
  }

  /**
   * Element 0 is Boolean.TRUE or Boolean.FALSE, element 1 is the reference as given, and element 2
   * is a Long. An int third argument widens to long here, because no three-parameter overload with
   * a boolean first has an int in that position.
   */
  public static Object[] packArgs(boolean arg1, Object arg2, long arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * packArgs('a', 'b', 1) also fits packArgs(long, long, long) by widening, but this overload is
   * more specific, so the two chars stay Character and the last value becomes an Integer.
   */
  public static Object[] packArgs(char q1, char q2, int q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Both long parameters accept int arguments by widening, and no closer overload exists, so
   * packArgs(1, x, 2) stores Long 1 and Long 2 around the reference.
   */
  public static Object[] packArgs(long q1, Object q2, long q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * packArgs(a, b, 7) lands here rather than on packArgs(Object, Object, Object), because widening
   * 7 to long is tried before boxing it. The third element is therefore Long 7, not Integer 7.
   */
  public static Object[] packArgs(Object arg1, Object arg2, long arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * An int middle argument picks packArgs(Object, int, Object) instead and is stored as an
   * Integer; this overload is reached with a long-typed middle argument.
   */
  public static Object[] packArgs(Object q1, long q2, Object q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Two Integer arguments come here unchanged, since reference widening is tried before unboxing.
   * A char second argument goes to packArgs(Object, int) instead and is stored as an Integer, so
   * 'c' becomes 99.
   */
  public static Object[] packArgs(Object q1, Object q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  /**
   * packArgs(a, b, c, 4) resolves here rather than to the four-Object overload, so the last
   * element is Long 4.
   */
  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, long arg4) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * packArgs(true, 5) widens 5 to long and stores Long 5, because there is no packArgs(boolean,
   * int).
   */
  public static Object[] packArgs(boolean q1, long q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  /**
   * Elements are Character, the reference, Character, Integer. A short or byte passed for the last
   * parameter widens to int and is stored as an Integer.
   */
  public static Object[] packArgs(char q1, Object q2, char q3, int q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Only reached when no argument is a primitive that another three-parameter overload takes
   * without boxing: packArgs(a, b, 7) goes to the long variant, packArgs(a, 7, c) to the int
   * variant, and packArgs(7, b, c) to packArgs(long, Object, Object).
   */
  public static Object[] packArgs(Object q1, Object q2, Object q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Seven elements, the last boxed as Long even when an int is passed, because the parameter is
   * long; the six references keep their identity, null included.
   */
  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, long arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  /**
   * packArgs(1, 2L) comes here, and its first element is Long 1 after widening. packArgs(1, 2)
   * does not come here: it picks packArgs(int, int) and stores two Integers.
   */
  public static Object[] packArgs(long q1, long q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  /**
   * packArgs(1, 2, 3) lands here because every int widens to long, so the three elements are Long
   * 1, Long 2 and Long 3. packArgs(char, char, int) is not applicable to that call, since an int
   * is never narrowed to char here.
   */
  public static Object[] packArgs(long arg1, long arg2, long arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Elements are Character, reference, reference, Character, reference, Integer; chars keep their
   * type because the char positions have no wider alternative in this six-parameter shape.
   */
  public static Object[] packArgs(char arg1, Object arg2, Object arg3, char arg4, Object arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * packArgs(a, b, 3, d) stores Long 3 at index 2, since no four-parameter overload has an int
   * there between reference parameters.
   */
  public static Object[] packArgs(Object q1, Object q2, long q3, Object q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Index 3 is boxed as Long, and an int passed there is widened first; the other six elements are
   * the references as given.
   */
  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, long arg4, Object arg5, Object arg6, Object arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  /**
   * packArgs(1, b, c) widens 1 and stores Long 1; the two references are stored unchanged.
   */
  public static Object[] packArgs(long q1, Object q2, Object q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Elements are Character, Character, the reference, Integer; a short or byte fourth argument
   * widens to int and is stored as an Integer.
   */
  public static Object[] packArgs(char q1, char q2, Object q3, int q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Index 2 is boxed as Integer, and indexes 3 and 5 as Long. An int passed for either long
   * parameter is widened first, so the Long keeps the same value.
   */
  public static Object[] packArgs(Object q1, Object q2, int q3, long q4, Object q5, long q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Index 2 becomes an Integer, indexes 4 and 6 become Long, and the four reference positions keep
   * what was passed.
   */
  public static Object[] packArgs(Object arg1, Object arg2, int arg3, Object arg4, long arg5, Object arg6, long arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  /**
   * Elements are Character, Character, two references, then Integer for the last argument.
   */
  public static Object[] packArgs(char arg1, char arg2, Object arg3, Object arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Both middle positions are boxed as Long, so packArgs(x, 1, 2, y) stores Long 1 and Long 2.
   */
  public static Object[] packArgs(Object q1, long q2, long q3, Object q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Element 1 is one of the two shared Boolean constants and element 2 is a Long, widened from an
   * int argument if needed.
   */
  public static Object[] packArgs(Object arg1, boolean arg2, long arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * packArgs(1, b, c, d) widens 1 and stores Long 1; with four references instead, the four-Object
   * overload is used and an Integer first argument stays an Integer.
   */
  public static Object[] packArgs(long q1, Object q2, Object q3, Object q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * packArgs(5, true) widens 5 and stores Long 5, because there is no packArgs(int, boolean).
   */
  public static Object[] packArgs(long q1, boolean q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  /**
   * Elements are Character, Character, Integer, then the reference.
   */
  public static Object[] packArgs(char q1, char q2, int q3, Object q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * packArgs(x, 2, y, z) stores Long 2 at index 1, since no four-parameter overload has int in
   * that position between references.
   */
  public static Object[] packArgs(Object q1, long q2, Object q3, Object q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Elements are the reference, Character, Character, Integer, the reference.
   */
  public static Object[] packArgs(Object arg1, char arg2, char arg3, int arg4, Object arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * The three flags are shared Boolean constants and the last element is an Integer.
   */
  public static Object[] packArgs(boolean q1, boolean q2, boolean q3, int q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Index 2 becomes a Long, and an int passed there is widened first; the other four positions are
   * references.
   */
  public static Object[] packArgs(Object arg1, Object arg2, long arg3, Object arg4, Object arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * packArgs(5, 'a', 'b', 1) picks this overload rather than packArgs(Object, char, char, int),
   * because the int parameter needs no boxing; the first element is then Integer 5.
   */
  public static Object[] packArgs(int q1, char q2, char q3, int q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Preferred over packArgs(long, Object) for int, short, byte and char first arguments, because
   * int is the closer widening target; a first argument 'a' is stored as Integer 97.
   */
  public static Object[] packArgs(int q1, Object q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  /**
   * Element 1 is a Long and element 2 a shared Boolean constant.
   */
  public static Object[] packArgs(Object q1, long q2, boolean q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Elements are Character, Character, Integer, then two references.
   */
  public static Object[] packArgs(char q1, char q2, int q3, Object q4, Object q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Element 0 is a Long, widened from an int if needed; element 2 is a shared Boolean constant.
   */
  public static Object[] packArgs(long q1, Object q2, boolean q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Chosen when the first argument is a reference; a primitive int first argument picks
   * packArgs(int, char, char, int) instead.
   */
  public static Object[] packArgs(Object q1, char q2, char q3, int q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * A Boolean third argument fits packArgs(Object, Object, Object) by reference widening and is
   * stored as passed; only a primitive boolean comes here.
   */
  public static Object[] packArgs(Object q1, Object q2, boolean q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Index 2 is a Long, and the five reference positions keep what was passed, nulls included.
   */
  public static Object[] packArgs(Object q1, Object q2, long q3, Object q4, Object q5, Object q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Elements alternate Character and reference at the start, then Integer at index 4 and a
   * reference last.
   */
  public static Object[] packArgs(char arg1, Object arg2, char arg3, Object arg4, int arg5, Object arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * packArgs(a, 7, c) resolves here rather than to packArgs(Object, long, Object), so the middle
   * element is Integer 7.
   */
  public static Object[] packArgs(Object arg1, int arg2, Object arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Index 3 is boxed as Long even for an int argument.
   */
  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, long arg4, Object arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Two Characters lead, index 3 is an Integer and the last element is a Long.
   */
  public static Object[] packArgs(char arg1, char arg2, Object arg3, int arg4, Object arg5, Object arg6, long arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  /**
   * The char positions box to Character, the two flags to shared Boolean constants, and the last
   * position to Integer.
   */
  public static Object[] packArgs(Object arg1, char arg2, boolean arg3, char arg4, boolean arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Element 0 is a Long; the two flags are shared Boolean constants.
   */
  public static Object[] packArgs(long q1, Object q2, boolean q3, boolean q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Elements are the reference, Character, Character, the reference, Integer.
   */
  public static Object[] packArgs(Object arg1, char arg2, char arg3, Object arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Element 1 is a Long; the two flags at the end are shared Boolean constants.
   */
  public static Object[] packArgs(Object q1, long q2, boolean q3, boolean q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * packArgs(1, 2) comes here and stores two Integers; once either argument is a long,
   * packArgs(long, long) is chosen instead.
   */
  public static Object[] packArgs(int q1, int q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  /**
   * Elements are Character, reference, reference, Character, Integer.
   */
  public static Object[] packArgs(char arg1, Object arg2, Object arg3, char arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  public static Object[] packArgs(Object arg1, char arg2, Object arg3, Object arg4, char arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Every argument is stored as given; a primitive passed here is boxed to its wrapper only if no
   * four-parameter overload takes it without boxing.
   */
  public static Object[] packArgs(Object q1, Object q2, Object q3, Object q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Element 1 is a shared Boolean constant, followed by two Characters and an Integer.
   */
  public static Object[] packArgs(Object q1, boolean q2, char q3, char q4, int q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Eleven elements: char positions box to Character, int positions to Integer, and the long at
   * index 2 to Long.
   */
  public static Object[] packArgs(Object arg1, char arg2, long arg3, Object arg4, Object arg5, char arg6, int arg7, Object arg8, Object arg9, int arg10, Object arg11) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    Object a8 = arg8;
    Object a9 = arg9;
    Object a10 = arg10;
    Object a11 = arg11;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7,a8,a9,a10,a11 };
  }

  /**
   * Indexes 1 and 3 are boxed as Long, and the four reference positions keep their objects.
   */
  public static Object[] packArgs(Object q1, long q2, Object q3, long q4, Object q5, Object q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Indexes 2, 3 and 6 become Long; the rest are references.
   */
  public static Object[] packArgs(Object arg1, Object arg2, long arg3, long arg4, Object arg5, Object arg6, long arg7, Object arg8) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    Object a8 = arg8;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7,a8 };
  }

  /**
   * Elements are Character, reference, Character, Integer, reference.
   */
  public static Object[] packArgs(char q1, Object q2, char q3, int q4, Object q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Chosen over packArgs(Object, long) for int arguments and, by widening, for char, short and
   * byte ones, all of which are stored as Integer.
   */
  public static Object[] packArgs(Object arg1, int arg2) {
    Object a1 = arg1;
    Object a2 = arg2;
    return new Object[] {  a1,a2 };
  }

  /**
   * Eight elements: a Boolean constant at index 2, Characters at 3 and 5, and an Integer last.
   */
  public static Object[] packArgs(Object arg1, Object arg2, boolean arg3, char arg4, Object arg5, char arg6, Object arg7, int arg8) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    Object a8 = arg8;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7,a8 };
  }

  /**
   * A shared Boolean constant leads, then two Characters, the reference and an Integer.
   */
  public static Object[] packArgs(boolean q1, char q2, char q3, Object q4, int q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Element 1 is a shared Boolean constant and the last element a Long.
   */
  public static Object[] packArgs(Object q1, boolean q2, Object q3, Object q4, long q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Element 0 is a Long, index 3 an Integer, and the two trailing flags shared Boolean constants.
   */
  public static Object[] packArgs(long q1, Object q2, Object q3, int q4, boolean q5, boolean q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Seven elements ending in an Integer and a shared Boolean constant; the Characters sit at
   * indexes 0 and 3.
   */
  public static Object[] packArgs(char arg1, Object arg2, Object arg3, char arg4, Object arg5, int arg6, boolean arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  /**
   * Element 1 is a Long and element 3 a shared Boolean constant.
   */
  public static Object[] packArgs(Object q1, long q2, Object q3, boolean q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Elements are Character, reference, Character, reference, Integer.
   */
  public static Object[] packArgs(char arg1, Object arg2, char arg3, Object arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Characters at indexes 1 and 2, an Integer at 4, references elsewhere.
   */
  public static Object[] packArgs(Object q1, char q2, char q3, Object q4, int q5, Object q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Indexes 2 and 4 become Long and the last element is a shared Boolean constant.
   */
  public static Object[] packArgs(Object q1, Object q2, long q3, Object q4, long q5, boolean q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * packArgs(1, a, b, c, d) widens 1 and stores Long 1 before the four references.
   */
  public static Object[] packArgs(long q1, Object q2, Object q3, Object q4, Object q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Both elements are shared Boolean constants; passing two Boolean objects instead picks
   * packArgs(Object, Object).
   */
  public static Object[] packArgs(boolean q1, boolean q2) {
    Object a1 = q1;
    Object a2 = q2;
    return new Object[] {  a1,a2 };
  }

  /**
   * Elements are Character, Character, two references, Integer, reference.
   */
  public static Object[] packArgs(char arg1, char arg2, Object arg3, Object arg4, int arg5, Object arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Element 0 is a Long and the two flags are shared Boolean constants.
   */
  public static Object[] packArgs(long arg1, boolean arg2, boolean arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Element 1 is a shared Boolean constant and element 3 a Long.
   */
  public static Object[] packArgs(Object arg1, boolean arg2, Object arg3, long arg4) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Elements are the reference, Character, the reference, Character, Integer.
   */
  public static Object[] packArgs(Object arg1, char arg2, Object arg3, char arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Ten elements: Characters at indexes 3 and 7, Integers at 5 and 9, and a Long at 8.
   */
  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, char arg4, Object arg5, int arg6, Object arg7, char arg8, long arg9, int arg10) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    Object a8 = arg8;
    Object a9 = arg9;
    Object a10 = arg10;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7,a8,a9,a10 };
  }

  /**
   * Two Characters lead, then the reference, two shared Boolean constants and an Integer.
   */
  public static Object[] packArgs(char arg1, char arg2, Object arg3, boolean arg4, boolean arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Elements are Character, a shared Boolean constant, Character, Integer.
   */
  public static Object[] packArgs(char q1, boolean q2, char q3, int q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Twelve elements: Characters at indexes 1 and 4, an Integer at 6, a shared Boolean constant at
   * 7, references elsewhere.
   */
  public static Object[] packArgs(Object arg1, char arg2, Object arg3, Object arg4, char arg5, Object arg6, int arg7, boolean arg8, Object arg9, Object arg10, Object arg11, Object arg12) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    Object a8 = arg8;
    Object a9 = arg9;
    Object a10 = arg10;
    Object a11 = arg11;
    Object a12 = arg12;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7,a8,a9,a10,a11,a12 };
  }

  /**
   * Element 0 is a Long and the last element a shared Boolean constant.
   */
  public static Object[] packArgs(long arg1, Object arg2, Object arg3, boolean arg4) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Characters at indexes 3 and 4 and an Integer at 5, with references around them.
   */
  public static Object[] packArgs(Object q1, Object q2, Object q3, char q4, char q5, int q6, Object q7) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    Object a7 = q7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  /**
   * Elements are Character, Character, reference, Integer, reference.
   */
  public static Object[] packArgs(char arg1, char arg2, Object arg3, int arg4, Object arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Characters at indexes 2 and 4 and an Integer last.
   */
  public static Object[] packArgs(Object arg1, Object arg2, char arg3, Object arg4, char arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Characters at indexes 1 and 3, an Integer at 4, references elsewhere.
   */
  public static Object[] packArgs(Object arg1, char arg2, Object arg3, char arg4, int arg5, Object arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * packArgs(x, 1, 2) fits both this overload and packArgs(Object, long, int); this one is more
   * specific, so both numbers are stored as Integer.
   */
  public static Object[] packArgs(Object q1, int q2, int q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Reached only with a long-typed middle argument, for example packArgs(x, 1L, 2), which stores
   * Long 1 and Integer 2.
   */
  public static Object[] packArgs(Object q1, long q2, int q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Character at 1 and 3, Integer at 2 and 4, and a Long last.
   */
  public static Object[] packArgs(Object q1, char q2, int q3, char q4, int q5, Object q6, long q7) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    Object a7 = q7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  /**
   * Index 3 and index 6 become Long and index 4 an Integer.
   */
  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, long arg4, int arg5, Object arg6, long arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  /**
   * Element 1 is a Long; the three flags are shared Boolean constants.
   */
  public static Object[] packArgs(boolean q1, long q2, boolean q3, boolean q4) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * Element 0 is a Long and element 1 a shared Boolean constant.
   */
  public static Object[] packArgs(long q1, boolean q2, Object q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * The last element is a Long, widened from an int argument when needed.
   */
  public static Object[] packArgs(Object arg1, Object arg2, Object arg3, Object arg4, long arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Index 2 is a Long, indexes 3 and 4 Integers, and index 5 a shared Boolean constant.
   */
  public static Object[] packArgs(Object q1, Object q2, long q3, int q4, int q5, boolean q6, Object q7) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    Object a7 = q7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  /**
   * Characters at 0 and 4, a Boolean constant at 3, and an Integer last.
   */
  public static Object[] packArgs(char arg1, Object arg2, Object arg3, boolean arg4, char arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Characters at indexes 1 and 5, a Boolean constant at 4, an Integer last.
   */
  public static Object[] packArgs(Object arg1, char arg2, Object arg3, Object arg4, boolean arg5, char arg6, int arg7) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    Object a7 = arg7;
    return new Object[] {  a1,a2,a3,a4,a5,a6,a7 };
  }

  /**
   * A shared Boolean constant at index 2 and a Long at index 3.
   */
  public static Object[] packArgs(Object arg1, Object arg2, boolean arg3, long arg4, Object arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * A Long at index 1 and shared Boolean constants at 2 and 4.
   */
  public static Object[] packArgs(Object q1, long q2, boolean q3, Object q4, boolean q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * A Boolean constant at 1, Characters at 2 and 3, an Integer last.
   */
  public static Object[] packArgs(Object arg1, boolean arg2, char arg3, char arg4, Object arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Boolean constants at indexes 1 and 5, and a Long at 2.
   */
  public static Object[] packArgs(Object q1, boolean q2, long q3, Object q4, Object q5, boolean q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * An Integer at index 3 and a shared Boolean constant at 4.
   */
  public static Object[] packArgs(Object q1, Object q2, Object q3, int q4, boolean q5, Object q6) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    Object a6 = q6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Index 1 is a Long; the remaining five positions are references.
   */
  public static Object[] packArgs(Object arg1, long arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Two references, two Characters, then an Integer.
   */
  public static Object[] packArgs(Object arg1, Object arg2, char arg3, char arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * A Long, the reference, then a Character; a char third argument stays a Character because this
   * parameter is char.
   */
  public static Object[] packArgs(long arg1, Object arg2, char arg3) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * The middle element is a shared Boolean constant; a Boolean object passed there fits
   * packArgs(Object, Object, Object) instead and is stored as passed.
   */
  public static Object[] packArgs(Object q1, boolean q2, Object q3) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    return new Object[] {  a1,a2,a3 };
  }

  /**
   * Elements are Character, reference, Boolean constant, Character, Integer.
   */
  public static Object[] packArgs(char q1, Object q2, boolean q3, char q4, int q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Two Characters, the reference, an Integer, then two references.
   */
  public static Object[] packArgs(char arg1, char arg2, Object arg3, int arg4, Object arg5, Object arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Integers at indexes 1 and 3 surround a Long at index 2.
   */
  public static Object[] packArgs(Object arg1, int arg2, long arg3, int arg4) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * A Boolean constant, Character, reference, Character, Integer.
   */
  public static Object[] packArgs(boolean arg1, char arg2, Object arg3, char arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * Two Characters, the reference, then two Integers.
   */
  public static Object[] packArgs(char q1, char q2, Object q3, int q4, int q5) {
    Object a1 = q1;
    Object a2 = q2;
    Object a3 = q3;
    Object a4 = q4;
    Object a5 = q5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

  /**
   * A Long first, then the reference and two Integers.
   */
  public static Object[] packArgs(long arg1, Object arg2, int arg3, int arg4) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    return new Object[] {  a1,a2,a3,a4 };
  }

  /**
   * packArgs(5L, 'c') fits this overload and packArgs(long, long), and this one is more specific,
   * so 'c' stays a Character.
   */
  public static Object[] packArgs(long arg1, char arg2) {
    Object a1 = arg1;
    Object a2 = arg2;
    return new Object[] {  a1,a2 };
  }

  /**
   * Two references followed by four Integers.
   */
  public static Object[] packArgs(Object arg1, Object arg2, int arg3, int arg4, int arg5, int arg6) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    Object a6 = arg6;
    return new Object[] {  a1,a2,a3,a4,a5,a6 };
  }

  /**
   * Integers at indexes 1, 3 and 4.
   */
  public static Object[] packArgs(Object arg1, int arg2, Object arg3, int arg4, int arg5) {
    Object a1 = arg1;
    Object a2 = arg2;
    Object a3 = arg3;
    Object a4 = arg4;
    Object a5 = arg5;
    return new Object[] {  a1,a2,a3,a4,a5 };
  }

    /**
     * Every byte value boxes to a shared Byte instance. An int literal does not fit here, because
     * method calls never narrow an int constant, so pack(o, 1) needs the cast (byte) 1.
     */
    public static Object[] pack(Object first, byte second) {
        return new Object[]{first, second};
    }

    /**
     * The byte third parameter takes no plain int literal; a cast is needed, and the value is
     * stored as a shared Byte.
     */
    public static Object[] pack(char first, char second, byte third, Object fourth, int fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * Two Characters, the reference, an Integer and a shared Boolean constant.
     */
    public static Object[] pack(char first, char second, Object third, int fourth, boolean fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * pack(o, 1, 2, 3) widens 1 to long and stores Long 1 before two Integers.
     */
    public static Object[] pack(Object first, long second, int third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * Boxes each argument in the same way as the two-step overloads above; the initializer
     * converts every primitive to its wrapper directly.
     */
    public static Object[] packArgs(Object first, char second, int third, int fourth, char fifth, int sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    /**
     * Two Characters, an Integer, the reference, another Integer.
     */
    public static Object[] pack(char first, char second, int third, Object fourth, int fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * pack(1, a, 2) goes to pack(int, Object, int) instead, so this overload is reached only with
     * a long-typed third argument.
     */
    public static Object[] pack(int first, Object second, long third) {
        return new Object[]{first, second, third};
    }

    /**
     * pack(1, 2, a) fits both this overload and pack(long, int, Object), and neither is more
     * specific, so that call does not compile; one number must be a long.
     */
    public static Object[] pack(int first, long second, Object third) {
        return new Object[]{first, second, third};
    }

    /**
     * Reached with a long-typed first argument, such as pack(1L, 2, a), which stores Long 1 and
     * Integer 2.
     */
    public static Object[] pack(long first, int second, Object third) {
        return new Object[]{first, second, third};
    }

    /**
     * Three references, two Characters and an Integer.
     */
    public static Object[] pack(Object first, Object second, Object third, char fourth, char fifth, int sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    /**
     * pack(1, a, b) comes here; pack(1, a, 2) goes to pack(int, Object, int) instead, because 2
     * needs no boxing there.
     */
    public static Object[] pack(int first, Object second, Object third) {
        return new Object[]{first, second, third};
    }

    /**
     * Characters at indexes 1 and 2, an Integer at 3, and a shared Boolean constant last.
     */
    public static Object[] packArgs(Object first, char second, char third, int fourth, Object fifth, boolean sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    /**
     * pack(a, 1, 2) fits this overload, pack(Object, int, long) and pack(Object, long, long); this
     * one is the most specific, so both numbers are stored as Integer.
     */
    public static Object[] pack(Object first, int second, int third) {
        return new Object[]{first, second, third};
    }

    /**
     * Characters at 1 and 2 followed by three Integers.
     */
    public static Object[] packArgs(Object first, char second, char third, int fourth, int fifth, int sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    /**
     * An int first argument picks pack(int, Object, int) instead and stores an Integer; with a
     * byte third argument and a long first, pack(long, Object, byte) wins.
     */
    public static Object[] pack(long first, Object second, int third) {
        return new Object[]{first, second, third};
    }

    /**
     * pack(1, 2) is ambiguous between this overload and pack(int, long), and does not compile; one
     * argument must be a long.
     */
    public static Object[] pack(long first, int second) {
        return new Object[]{first, second};
    }

    /**
     * Reached with a long second argument, as in pack(1, 2L), which stores Integer 1 and Long 2.
     */
    public static Object[] pack(int first, long second) {
        return new Object[]{first, second};
    }

    /**
     * pack(true, 1, false) widens 1 and stores Long 1 between two shared Boolean constants.
     */
    public static Object[] pack(boolean first, long second, boolean third) {
        return new Object[]{first, second, third};
    }

    /**
     * Eight elements: Integers at 0, 3, 6 and 7, Characters at 1 and 4.
     */
    public static Object[] packArgs(int first, char second, Object third, int fourth, char fifth, Object sixth, int seventh, int eighth) {
        return new Object[]{first, second, third, fourth, fifth, sixth, seventh, eighth};
    }

    /**
     * A Long followed by three Integers and the reference.
     */
    public static Object[] packArgs(long first, int second, int third, int fourth, Object fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * A Long first, Integers at 1 and 5, references elsewhere.
     */
    public static Object[] packArgs(long first, int second, Object third, Object fourth, Object fifth, int sixth, Object seventh) {
        return new Object[]{first, second, third, fourth, fifth, sixth, seventh};
    }

    /**
     * An Integer first and a Long last around three references.
     */
    public static Object[] packArgs(int first, Object second, Object third, Object fourth, long fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * Two Characters, three Integers, then the reference.
     */
    public static Object[] pack(char first, char second, int third, int fourth, int fifth, Object sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    /**
     * Two Integers, two references, and a Long last.
     */
    public static Object[] packArgs(int first, int second, Object third, Object fourth, long fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * An Integer, a Long, then the reference, an Integer, the reference, an Integer.
     */
    public static Object[] packArgs(int first, long second, Object third, int fourth, Object fifth, int sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    /**
     * A Long first and Integers at 1 and 3.
     */
    public static Object[] pack(long first, int second, Object third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * A Boolean object passed second reaches this overload only by unboxing, so a null Boolean
     * throws NullPointerException before the array is built.
     */
    public static Object[] pack(Object first, boolean second) {
        return new Object[]{first, second};
    }

    /**
     * pack(1, 2, 3, 4) resolves here and stores Long 3 at index 2, since no four-int pack overload
     * exists.
     */
    public static Object[] pack(int first, int second, long third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * Three Integers followed by the reference.
     */
    public static Object[] pack(int first, int second, int third, Object fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * pack('a', 'b', 1, 'c') fits this overload and pack(char, char, int, int); this one is more
     * specific, so 'c' stays a Character.
     */
    public static Object[] pack(char first, char second, int third, char fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * An Integer at index 2 and a Long at index 3.
     */
    public static Object[] pack(Object first, Object second, int third, long fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * Two Characters, the reference, a shared Boolean constant and an Integer.
     */
    public static Object[] pack(char first, char second, Object third, boolean fourth, int fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * pack(1, 2, 3) goes to pack(int, int, int) instead; this overload is reached with a long
     * first argument, as in pack(1L, 2, 3).
     */
    public static Object[] pack(long first, int second, int third) {
        return new Object[]{first, second, third};
    }

    /**
     * pack('a', 1L) resolves here and keeps 'a' as a Character; pack('a', 1) also fits pack(long,
     * int) and is ambiguous.
     */
    public static Object[] pack(char first, long second) {
        return new Object[]{first, second};
    }

    /**
     * A Character, a Boolean constant, a Character and two Integers.
     */
    public static Object[] pack(char first, boolean second, char third, int fourth, int fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * A Boolean constant, an Integer, a Long and the reference.
     */
    public static Object[] pack(boolean first, int second, long third, Object fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * pack(o, 1, 2) goes to pack(Object, int, int) instead; this one is reached when both numbers
     * are long-typed.
     */
    public static Object[] pack(Object first, long second, long third) {
        return new Object[]{first, second, third};
    }

    /**
     * pack(1, a, 2) fits this overload, pack(int, Object, long) and pack(long, Object, int); this
     * one is the most specific, so both numbers stay Integer.
     */
    public static Object[] pack(int first, Object second, int third) {
        return new Object[]{first, second, third};
    }

    /**
     * Two Characters and two Integers; a char fourth argument picks pack(char, char, int, char)
     * instead.
     */
    public static Object[] pack(char first, char second, int third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * Reached with a long third argument, as in pack(o, 1, 2L); two int arguments go to
     * pack(Object, int, int).
     */
    public static Object[] pack(Object first, int second, long third) {
        return new Object[]{first, second, third};
    }

    /**
     * A Long, two references and an Integer.
     */
    public static Object[] pack(long first, Object second, Object third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * pack(1L, o, (byte) 2) picks this overload over pack(long, Object, int), and the last element
     * is a shared Byte; an uncast 2 goes to the int version.
     */
    public static Object[] pack(long first, Object second, byte third) {
        return new Object[]{first, second, third};
    }

    /**
     * Seven elements: a Boolean constant, a Long, two Integers with the reference between them,
     * one more Integer, and a shared Byte last.
     */
    public static Object[] pack(boolean first, long second, int third, Object fourth, int fifth, int sixth, byte seventh) {
        return new Object[]{first, second, third, fourth, fifth, sixth, seventh};
    }

    /**
     * pack(true, 1, 2) widens 1 and stores Long 1 and Integer 2.
     */
    public static Object[] pack(boolean first, long second, int third) {
        return new Object[]{first, second, third};
    }

    /**
     * The byte parameter needs a cast at the call, as in pack('a', (byte) 1, 'b', 2).
     */
    public static Object[] pack(char first, byte second, char third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * pack(1L, 'a', 'b', 2) is clean. With an int first argument the call also fits pack(int, int,
     * long, int), neither overload is more specific, and it does not compile.
     */
    public static Object[] pack(long first, char second, char third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * A Character, the reference, an Integer, a Character and an Integer.
     */
    public static Object[] pack(char first, Object second, int third, char fourth, int fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * pack(1, 2, 3) resolves here over pack(long, int, int) and pack(Object, int, int), storing
     * three Integers.
     */
    public static Object[] pack(int first, int second, int third) {
        return new Object[]{first, second, third};
    }

    /**
     * A Long, the reference, an Integer, the reference.
     */
    public static Object[] pack(long first, Object second, int third, Object fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * Longs at indexes 0 and 2, with an Integer last.
     */
    public static Object[] pack(long first, Object second, long third, int fourth) {
        return new Object[]{first, second, third, fourth};
    }

    /**
     * Integers at 1, 3 and 5, Characters at 2 and 4.
     */
    public static Object[] packArgs(Object first, int second, char third, int fourth, char fifth, int sixth, Object seventh) {
        return new Object[]{first, second, third, fourth, fifth, sixth, seventh};
    }

    /**
     * Two Characters, an Integer, the reference, two Integers.
     */
    public static Object[] pack(char first, char second, int third, Object fourth, int fifth, int sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    /**
     * Integers at 1, 2 and 5, and a Long at 3.
     */
    public static Object[] packArgs(Object first, int second, int third, long fourth, Object fifth, int sixth) {
        return new Object[]{first, second, third, fourth, fifth, sixth};
    }

    /**
     * Two Characters, an Integer, the reference, and a Character last.
     */
    public static Object[] pack(char first, char second, int third, Object fourth, char fifth) {
        return new Object[]{first, second, third, fourth, fifth};
    }

    /**
     * An Integer first, then three references.
     */
    public static Object[] pack(int first, Object second, Object third, Object fourth) {
        return new Object[]{first, second, third, fourth};
    }

    // Decodes the encoded string at the given slot once and caches the interned result.
    private static String decrypt(int index, int seed) {
        // XOR with -220 followed by the 16-bit mask maps any index into 0 to 65535. For the
        // negative indices in fillConstantPool both operands are negative, so the result equals
        // (-index - 1) ^ 219: -2061 gives 2060 ^ 219 = 2263.
        int slot = index ^ -220;
        // The mask matters for non-negative indices: index 0 gives -220, which the mask turns into
        // 65316.
        slot &= 65535;
        // The seed is used only the first time a slot is decoded; once cached, any later call for
        // the slot returns the stored text whatever seed it passes.
        if (decodedStrings2[slot] == null) {
            // toCharArray returns a fresh copy, so the stored entry is left unchanged.
            char[] chars = encodedNames[slot].toCharArray();
            int key;
            // The low byte of the first stored character picks the table key, so first characters
            // that differ only above bit 7 pick the same key. An empty stored entry has no
            // chars[0] and throws ArrayIndexOutOfBoundsException here.
            switch (chars[0] & 255) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 220;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 145;
                    break;
                case 4:
                    key = 172;
                    break;
                case 5:
                    key = 147;
                    break;
                case 6:
                    key = 182;
                    break;
                case 7:
                    key = 167;
                    break;
                case 8:
                    key = 196;
                    break;
                case 9:
                    key = 136;
                    break;
                case 10:
                    key = 251;
                    break;
                case 11:
                    key = 120;
                    break;
                case 12:
                    key = 123;
                    break;
                case 13:
                    key = 128;
                    break;
                case 14:
                    key = 121;
                    break;
                case 15:
                    key = 214;
                    break;
                case 16:
                    key = 151;
                    break;
                case 17:
                    key = 189;
                    break;
                case 18:
                    key = 29;
                    break;
                case 19:
                    key = 219;
                    break;
                case 20:
                    key = 125;
                    break;
                case 21:
                    key = 170;
                    break;
                case 22:
                    key = 94;
                    break;
                case 23:
                    key = 65;
                    break;
                case 24:
                    key = 180;
                    break;
                case 25:
                    key = 138;
                    break;
                case 26:
                    key = 232;
                    break;
                case 27:
                    key = 7;
                    break;
                case 28:
                    key = 81;
                    break;
                case 29:
                    key = 3;
                    break;
                case 30:
                    key = 90;
                    break;
                case 31:
                    key = 13;
                    break;
                case 32:
                    key = 155;
                    break;
                case 33:
                    key = 206;
                    break;
                case 34:
                    key = 173;
                    break;
                case 35:
                    key = 21;
                    break;
                case 36:
                    key = 117;
                    break;
                case 37:
                    key = 169;
                    break;
                case 38:
                    key = 153;
                    break;
                case 39:
                    key = 159;
                    break;
                case 40:
                    key = 238;
                    break;
                case 41:
                    key = 26;
                    break;
                case 42:
                    key = 67;
                    break;
                case 43:
                    key = 31;
                    break;
                case 44:
                    key = 215;
                    break;
                case 45:
                    key = 109;
                    break;
                case 46:
                    key = 104;
                    break;
                case 47:
                    key = 68;
                    break;
                case 48:
                    key = 102;
                    break;
                case 49:
                    key = 25;
                    break;
                case 50:
                    key = 0;
                    break;
                case 51:
                    key = 242;
                    break;
                case 52:
                    key = 161;
                    break;
                case 53:
                    key = 227;
                    break;
                case 54:
                    key = 129;
                    break;
                case 55:
                    key = 14;
                    break;
                case 56:
                    key = 132;
                    break;
                case 57:
                    key = 95;
                    break;
                case 58:
                    key = 106;
                    break;
                case 59:
                    key = 98;
                    break;
                case 60:
                    key = 69;
                    break;
                case 61:
                    key = 19;
                    break;
                case 62:
                    key = 38;
                    break;
                case 63:
                    key = 84;
                    break;
                case 64:
                    key = 199;
                    break;
                case 65:
                    key = 115;
                    break;
                case 66:
                    key = 168;
                    break;
                case 67:
                    key = 186;
                    break;
                case 68:
                    key = 205;
                    break;
                case 69:
                    key = 5;
                    break;
                case 70:
                    key = 245;
                    break;
                case 71:
                    key = 184;
                    break;
                case 72:
                    key = 139;
                    break;
                case 73:
                    key = 108;
                    break;
                case 74:
                    key = 87;
                    break;
                case 75:
                    key = 55;
                    break;
                case 76:
                    key = 17;
                    break;
                case 77:
                    key = 71;
                    break;
                case 78:
                    key = 72;
                    break;
                case 79:
                    key = 83;
                    break;
                case 80:
                    key = 255;
                    break;
                case 81:
                    key = 11;
                    break;
                case 82:
                    key = 41;
                    break;
                case 83:
                    key = 77;
                    break;
                case 84:
                    key = 76;
                    break;
                case 85:
                    key = 61;
                    break;
                case 86:
                    key = 226;
                    break;
                case 87:
                    key = 113;
                    break;
                case 88:
                    key = 27;
                    break;
                case 89:
                    key = 188;
                    break;
                case 90:
                    key = 240;
                    break;
                case 91:
                    key = 163;
                    break;
                case 92:
                    key = 193;
                    break;
                case 93:
                    key = 150;
                    break;
                case 94:
                    key = 114;
                    break;
                case 95:
                    key = 103;
                    break;
                case 96:
                    key = 130;
                    break;
                case 97:
                    key = 6;
                    break;
                case 98:
                    key = 187;
                    break;
                case 99:
                    key = 201;
                    break;
                case 100:
                    key = 23;
                    break;
                case 101:
                    key = 230;
                    break;
                case 102:
                    key = 124;
                    break;
                case 103:
                    key = 142;
                    break;
                case 104:
                    key = 253;
                    break;
                case 105:
                    key = 122;
                    break;
                case 106:
                    key = 85;
                    break;
                case 107:
                    key = 53;
                    break;
                case 108:
                    key = 58;
                    break;
                case 109:
                    key = 119;
                    break;
                case 110:
                    key = 42;
                    break;
                case 111:
                    key = 204;
                    break;
                case 112:
                    key = 70;
                    break;
                case 113:
                    key = 247;
                    break;
                case 114:
                    key = 231;
                    break;
                case 115:
                    key = 141;
                    break;
                case 116:
                    key = 223;
                    break;
                case 117:
                    key = 213;
                    break;
                case 118:
                    key = 4;
                    break;
                case 119:
                    key = 12;
                    break;
                case 120:
                    key = 203;
                    break;
                case 121:
                    key = 209;
                    break;
                case 122:
                    key = 110;
                    break;
                case 123:
                    key = 54;
                    break;
                case 124:
                    key = 137;
                    break;
                case 125:
                    key = 218;
                    break;
                case 126:
                    key = 66;
                    break;
                case 127:
                    key = 192;
                    break;
                case 128:
                    key = 35;
                    break;
                case 129:
                    key = 63;
                    break;
                case 130:
                    key = 32;
                    break;
                case 131:
                    key = 134;
                    break;
                case 132:
                    key = 178;
                    break;
                case 133:
                    key = 154;
                    break;
                case 134:
                    key = 222;
                    break;
                case 135:
                    key = 202;
                    break;
                case 136:
                    key = 24;
                    break;
                case 137:
                    key = 2;
                    break;
                case 138:
                    key = 200;
                    break;
                case 139:
                    key = 36;
                    break;
                case 140:
                    key = 207;
                    break;
                case 141:
                    key = 158;
                    break;
                case 142:
                    key = 211;
                    break;
                case 143:
                    key = 49;
                    break;
                case 144:
                    key = 74;
                    break;
                case 145:
                    key = 47;
                    break;
                case 146:
                    key = 157;
                    break;
                case 147:
                    key = 131;
                    break;
                case 148:
                    key = 59;
                    break;
                case 149:
                    key = 73;
                    break;
                case 150:
                    key = 250;
                    break;
                case 151:
                    key = 165;
                    break;
                case 152:
                    key = 190;
                    break;
                case 153:
                    key = 16;
                    break;
                case 154:
                    key = 140;
                    break;
                case 155:
                    key = 246;
                    break;
                case 156:
                    key = 105;
                    break;
                case 157:
                    key = 79;
                    break;
                case 158:
                    key = 234;
                    break;
                case 159:
                    key = 118;
                    break;
                case 160:
                    key = 80;
                    break;
                case 161:
                    key = 34;
                    break;
                case 162:
                    key = 216;
                    break;
                case 163:
                    key = 43;
                    break;
                case 164:
                    key = 15;
                    break;
                case 165:
                    key = 116;
                    break;
                case 166:
                    key = 185;
                    break;
                case 167:
                    key = 91;
                    break;
                case 168:
                    key = 191;
                    break;
                case 169:
                    key = 127;
                    break;
                case 170:
                    key = 244;
                    break;
                case 171:
                    key = 64;
                    break;
                case 172:
                    key = 225;
                    break;
                case 173:
                    key = 181;
                    break;
                case 174:
                    key = 224;
                    break;
                case 175:
                    key = 1;
                    break;
                case 176:
                    key = 86;
                    break;
                case 177:
                    key = 40;
                    break;
                case 178:
                    key = 50;
                    break;
                case 179:
                    key = 93;
                    break;
                case 180:
                    key = 241;
                    break;
                case 181:
                    key = 237;
                    break;
                case 182:
                    key = 166;
                    break;
                case 183:
                    key = 18;
                    break;
                case 184:
                    key = 126;
                    break;
                case 185:
                    key = 52;
                    break;
                case 186:
                    key = 177;
                    break;
                case 187:
                    key = 162;
                    break;
                case 188:
                    key = 179;
                    break;
                case 189:
                    key = 183;
                    break;
                case 190:
                    key = 37;
                    break;
                case 191:
                    key = 112;
                    break;
                case 192:
                    key = 197;
                    break;
                case 193:
                    key = 212;
                    break;
                case 194:
                    key = 28;
                    break;
                case 195:
                    key = 99;
                    break;
                case 196:
                    key = 135;
                    break;
                case 197:
                    key = 30;
                    break;
                case 198:
                    key = 107;
                    break;
                case 199:
                    key = 160;
                    break;
                case 200:
                    key = 221;
                    break;
                case 201:
                    key = 198;
                    break;
                case 202:
                    key = 254;
                    break;
                case 203:
                    key = 146;
                    break;
                case 204:
                    key = 51;
                    break;
                case 205:
                    key = 101;
                    break;
                case 206:
                    key = 148;
                    break;
                case 207:
                    key = 144;
                    break;
                case 208:
                    key = 48;
                    break;
                case 209:
                    key = 46;
                    break;
                case 210:
                    key = 100;
                    break;
                case 211:
                    key = 171;
                    break;
                case 212:
                    key = 92;
                    break;
                case 213:
                    key = 243;
                    break;
                case 214:
                    key = 143;
                    break;
                case 215:
                    key = 235;
                    break;
                case 216:
                    key = 236;
                    break;
                case 217:
                    key = 75;
                    break;
                case 218:
                    key = 88;
                    break;
                case 219:
                    key = 39;
                    break;
                case 220:
                    key = 89;
                    break;
                case 221:
                    key = 228;
                    break;
                case 222:
                    key = 9;
                    break;
                case 223:
                    key = 175;
                    break;
                case 224:
                    key = 57;
                    break;
                case 225:
                    key = 210;
                    break;
                case 226:
                    key = 97;
                    break;
                case 227:
                    key = 194;
                    break;
                case 228:
                    key = 78;
                    break;
                case 229:
                    key = 96;
                    break;
                case 230:
                    key = 33;
                    break;
                case 231:
                    key = 45;
                    break;
                case 232:
                    key = 82;
                    break;
                case 233:
                    key = 217;
                    break;
                case 234:
                    key = 62;
                    break;
                case 235:
                    key = 248;
                    break;
                case 236:
                    key = 164;
                    break;
                case 237:
                    key = 133;
                    break;
                case 238:
                    key = 60;
                    break;
                case 239:
                    key = 10;
                    break;
                case 240:
                    key = 233;
                    break;
                case 241:
                    key = 156;
                    break;
                case 242:
                    key = 195;
                    break;
                case 243:
                    key = 22;
                    break;
                case 244:
                    key = 20;
                    break;
                case 245:
                    key = 174;
                    break;
                case 246:
                    key = 8;
                    break;
                case 247:
                    key = 249;
                    break;
                case 248:
                    key = 239;
                    break;
                case 249:
                    key = 176;
                    break;
                case 250:
                    key = 252;
                    break;
                case 251:
                    key = 44;
                    break;
                case 252:
                    key = 208;
                    break;
                case 253:
                    key = 229;
                    break;
                case 254:
                    key = 149;
                    break;
                // Cases 0 to 254 are all listed and the selector is masked to 0..255, so only 255
                // reaches the default.
                default:
                    key = 152;
            }

            // The low byte of the seed starts the key for even positions. Example: seed 27565 is
            // 107 * 256 + 173; with table key 56 this gives 173 - 56 = 117.
            int evenKey = (seed & 255) - key;
            // A negative difference wraps into 0..255; for example 173 - 220 = -47 becomes 209.
            if (evenKey < 0) {
                evenKey += 256;
            }

            // Bits 8 to 15 of the seed start the key for odd positions: for 27565 that is 107, and
            // 107 - 56 = 51. Bits above 15 are ignored; seed -10758 masks to 54778 = 213 * 256 +
            // 250, giving bytes 213 and 250.
            int oddKey = ((seed & 65535) >>> 8) - key;
            if (oddKey < 0) {
                oddKey += 256;
            }

            // Even and odd positions each carry their own running key, and each key evolves only
            // from the characters of its own parity.
            for (int pos = 0; pos < chars.length; ++pos) {
                if (pos % 2 == 0) {
                    // The key is at most 255, so XOR changes only the low 8 bits of the character
                    // and the upper byte passes through.
                    chars[pos] = (char) (chars[pos] ^ evenKey);
                    int decodedChar = chars[pos] & '\uffff';
                    // An 8-bit rotate right by 3, mixed with the character just decoded. Example:
                    // 117 >>> 3 = 14 and the low byte of 117 << 5 is 160, so the rotation is 174,
                    // which is then XORed with the decoded character. Each key step depends on the
                    // previous decoded character, so the characters must be processed in order.
                    evenKey = (evenKey >>> 3 | evenKey << 5) ^ decodedChar;
                    // The mask drops the bits pushed up by << 5 and the upper byte of the decoded
                    // character, keeping the key in 0..255.
                    evenKey &= 255;
                } else {
                    // Odd positions follow the same steps with their own key, so a change in an
                    // even character never affects how odd characters decode.
                    chars[pos] = (char) (chars[pos] ^ oddKey);
                    int decodedChar = chars[pos] & '\uffff';
                    oddKey = (oddKey >>> 3 | oddKey << 5) ^ decodedChar;
                    oddKey &= 255;
                }
            }

            // Interning means equal decoded text from different slots shares one String instance.
            decodedStrings2[slot] = (new String(chars)).intern();
        }

        // After the first successful decode this is never null, and repeated calls for the slot
        // return the same instance.
        return decodedStrings2[slot];
    }
}
