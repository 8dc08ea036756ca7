/*
 * Joins byte arrays into one buffer with a decoded string appended, and turns entries of a static
 * string table into plain strings through a lazily filled cache. concatBytes calls decode with
 * fixed arguments; decode derives a 16-bit table index from its first argument and the key, then
 * reverses a per-character XOR stream seeded from its second argument and the entry's first
 * character. Both arrays are shared static state set once in the static initializer, which runs
 * before any method can reach them. Two small helpers return an exception unchanged or throw any
 * Throwable without declaring it.
 */
package com.jetbrains.codeWithMe.invite;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CertificatePathBuilder {
    /**
     * Has no initializer and is assigned only in the static block, so it is not a compile-time
     * constant and its value comes from that block.
     */
    public static final String marker;
    // Encoded string constants, decoded on demand by decode()
    private static final String[] encodedStrings;
    // Cache of already decoded strings, indexed like encodedStrings
    private static final String[] decodedCache;
    
    /**
     * Writes every chunk in the collection's iteration order, then appends the UTF-8 bytes of one
     * decoded string. An empty collection yields only that suffix, and a null chunk makes the
     * write throw NullPointerException.
     */
    private static byte[] concatBytes(Collection<byte[]> bytes) {
        // Narrowed to int when passed to decode, and decode uses only the low 16 bits of each
        // argument, so only those bits of this value affect the result.
        long key = 70612727838054L;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (byte[] chunk : bytes) {
                stream.write(chunk);
            }
            // Each char cast wraps a negative literal into 0..65535 before the addition, so (char)
            // -9583 is 55953 and (char) -6970 is 58566.
            stream.write(decode(829410960 + (char) -9583, 829542030 - (char) -6970, (int) key).getBytes(StandardCharsets.UTF_8));
            return stream.toByteArray();
        } catch (IOException e) {
            // OutputStream.write(byte[]) declares IOException even though a ByteArrayOutputStream
            // does not fail on it, so the checked exception is wrapped here.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns its argument unchanged.
     */
    private static Exception passThrough(Exception e) {
        return e;
    }
    
    // Decodes the string at the index derived from part1 and key, caching the result
    private static String decode(int part1, int part2, int key) {
        // Guards the indexing below: with no entries, any index would throw
        // ArrayIndexOutOfBoundsException.
        if (encodedStrings.length == 0) return "";
        // XORs the three values and keeps the low 16 bits, giving an index from 0 to 65535; both
        // arrays must be longer than any index reached this way.
        int hash = (part1 ^ key ^ 0xffff9c48) & 0xffff;
        // Each entry is decoded at most once per stored result; two threads racing here both
        // compute the same deterministic string and store equal values.
        if (decodedCache[hash] == null) {
            char[] decoded = encodedStrings[hash].toCharArray();
            // Maps the low byte of the entry's first character through a fixed 256-way table to a
            // value from 0 to 255. Reading decoded[0] requires each entry to be non-empty.
            int rol1 = (decoded[0] & 0xFF) == 255 ? 166 : (decoded[0] & 0xFF) == 254 ? 216 : (decoded[0] & 0xFF) == 253 ? 5 : (decoded[0] & 0xFF) == 252 ? 77 : (decoded[0] & 0xFF) == 251 ? 232 : (decoded[0] & 0xFF) == 250 ? 11 : (decoded[0] & 0xFF) == 249 ? 189 : (decoded[0] & 0xFF) == 248 ? 119 : (decoded[0] & 0xFF) == 247 ? 87 : (decoded[0] & 0xFF) == 246 ? 192 : (decoded[0] & 0xFF) == 245 ? 47 : (decoded[0] & 0xFF) == 244 ? 158 : (decoded[0] & 0xFF) == 243 ? 234 : (decoded[0] & 0xFF) == 242 ? 221 : (decoded[0] & 0xFF) == 241 ? 28 : (decoded[0] & 0xFF) == 240 ? 198 : (decoded[0] & 0xFF) == 239 ? 75 : (decoded[0] & 0xFF) == 238 ? 213 : (decoded[0] & 0xFF) == 237 ? 255 : (decoded[0] & 0xFF) == 236 ? 155 : (decoded[0] & 0xFF) == 235 ? 173 : (decoded[0] & 0xFF) == 234 ? 74 : (decoded[0] & 0xFF) == 233 ? 25 : (decoded[0] & 0xFF) == 232 ? 85 : (decoded[0] & 0xFF) == 231 ? 90 : (decoded[0] & 0xFF) == 230 ? 200 : (decoded[0] & 0xFF) == 229 ? 40 : (decoded[0] & 0xFF) == 228 ? 172 : (decoded[0] & 0xFF) == 227 ? 182 : (decoded[0] & 0xFF) == 226 ? 135 : (decoded[0] & 0xFF) == 225 ? 185 : (decoded[0] & 0xFF) == 224 ? 208 : (decoded[0] & 0xFF) == 223 ? 37 : (decoded[0] & 0xFF) == 222 ? 53 : (decoded[0] & 0xFF) == 221 ? 10 : (decoded[0] & 0xFF) == 220 ? 80 : (decoded[0] & 0xFF) == 219 ? 162 : (decoded[0] & 0xFF) == 218 ? 117 : (decoded[0] & 0xFF) == 217 ? 111 : (decoded[0] & 0xFF) == 216 ? 100 : (decoded[0] & 0xFF) == 215 ? 218 : (decoded[0] & 0xFF) == 214 ? 194 : (decoded[0] & 0xFF) == 213 ? 242 : (decoded[0] & 0xFF) == 212 ? 95 : (decoded[0] & 0xFF) == 211 ? 248 : (decoded[0] & 0xFF) == 210 ? 164 : (decoded[0] & 0xFF) == 209 ? 54 : (decoded[0] & 0xFF) == 208 ? 125 : (decoded[0] & 0xFF) == 207 ? 139 : (decoded[0] & 0xFF) == 206 ? 144 : (decoded[0] & 0xFF) == 205 ? 146 : (decoded[0] & 0xFF) == 204 ? 92 : (decoded[0] & 0xFF) == 203 ? 236 : (decoded[0] & 0xFF) == 202 ? 0 : (decoded[0] & 0xFF) == 201 ? 244 : (decoded[0] & 0xFF) == 200 ? 27 : (decoded[0] & 0xFF) == 199 ? 252 : (decoded[0] & 0xFF) == 198 ? 133 : (decoded[0] & 0xFF) == 197 ? 137 : (decoded[0] & 0xFF) == 196 ? 124 : (decoded[0] & 0xFF) == 195 ? 178 : (decoded[0] & 0xFF) == 194 ? 102 : (decoded[0] & 0xFF) == 193 ? 186 : (decoded[0] & 0xFF) == 192 ? 191 : (decoded[0] & 0xFF) == 191 ? 243 : (decoded[0] & 0xFF) == 190 ? 154 : (decoded[0] & 0xFF) == 189 ? 130 : (decoded[0] & 0xFF) == 188 ? 36 : (decoded[0] & 0xFF) == 187 ? 114 : (decoded[0] & 0xFF) == 186 ? 228 : (decoded[0] & 0xFF) == 185 ? 115 : (decoded[0] & 0xFF) == 184 ? 134 : (decoded[0] & 0xFF) == 183 ? 26 : (decoded[0] & 0xFF) == 182 ? 168 : (decoded[0] & 0xFF) == 181 ? 233 : (decoded[0] & 0xFF) == 180 ? 24 : (decoded[0] & 0xFF) == 179 ? 65 : (decoded[0] & 0xFF) == 178 ? 120 : (decoded[0] & 0xFF) == 177 ? 207 : (decoded[0] & 0xFF) == 176 ? 29 : (decoded[0] & 0xFF) == 175 ? 112 : (decoded[0] & 0xFF) == 174 ? 156 : (decoded[0] & 0xFF) == 173 ? 230 : (decoded[0] & 0xFF) == 172 ? 132 : (decoded[0] & 0xFF) == 171 ? 145 : (decoded[0] & 0xFF) == 170 ? 41 : (decoded[0] & 0xFF) == 169 ? 38 : (decoded[0] & 0xFF) == 168 ? 110 : (decoded[0] & 0xFF) == 167 ? 106 : (decoded[0] & 0xFF) == 166 ? 94 : (decoded[0] & 0xFF) == 165 ? 59 : (decoded[0] & 0xFF) == 164 ? 159 : (decoded[0] & 0xFF) == 163 ? 1 : (decoded[0] & 0xFF) == 162 ? 241 : (decoded[0] & 0xFF) == 161 ? 69 : (decoded[0] & 0xFF) == 160 ? 169 : (decoded[0] & 0xFF) == 159 ? 141 : (decoded[0] & 0xFF) == 158 ? 16 : (decoded[0] & 0xFF) == 157 ? 253 : (decoded[0] & 0xFF) == 156 ? 165 : (decoded[0] & 0xFF) == 155 ? 167 : (decoded[0] & 0xFF) == 154 ? 44 : (decoded[0] & 0xFF) == 153 ? 107 : (decoded[0] & 0xFF) == 152 ? 34 : (decoded[0] & 0xFF) == 151 ? 131 : (decoded[0] & 0xFF) == 150 ? 239 : (decoded[0] & 0xFF) == 149 ? 52 : (decoded[0] & 0xFF) == 148 ? 251 : (decoded[0] & 0xFF) == 147 ? 246 : (decoded[0] & 0xFF) == 146 ? 19 : (decoded[0] & 0xFF) == 145 ? 215 : (decoded[0] & 0xFF) == 144 ? 254 : (decoded[0] & 0xFF) == 143 ? 62 : (decoded[0] & 0xFF) == 142 ? 71 : (decoded[0] & 0xFF) == 141 ? 224 : (decoded[0] & 0xFF) == 140 ? 170 : (decoded[0] & 0xFF) == 139 ? 81 : (decoded[0] & 0xFF) == 138 ? 122 : (decoded[0] & 0xFF) == 137 ? 214 : (decoded[0] & 0xFF) == 136 ? 6 : (decoded[0] & 0xFF) == 135 ? 204 : (decoded[0] & 0xFF) == 134 ? 250 : (decoded[0] & 0xFF) == 133 ? 32 : (decoded[0] & 0xFF) == 132 ? 78 : (decoded[0] & 0xFF) == 131 ? 240 : (decoded[0] & 0xFF) == 130 ? 93 : (decoded[0] & 0xFF) == 129 ? 140 : (decoded[0] & 0xFF) == 128 ? 227 : (decoded[0] & 0xFF) == 127 ? 9 : (decoded[0] & 0xFF) == 126 ? 211 : (decoded[0] & 0xFF) == 125 ? 177 : (decoded[0] & 0xFF) == 124 ? 171 : (decoded[0] & 0xFF) == 123 ? 56 : (decoded[0] & 0xFF) == 122 ? 68 : (decoded[0] & 0xFF) == 121 ? 196 : (decoded[0] & 0xFF) == 120 ? 48 : (decoded[0] & 0xFF) == 119 ? 91 : (decoded[0] & 0xFF) == 118 ? 55 : (decoded[0] & 0xFF) == 117 ? 101 : (decoded[0] & 0xFF) == 116 ? 184 : (decoded[0] & 0xFF) == 115 ? 163 : (decoded[0] & 0xFF) == 114 ? 142 : (decoded[0] & 0xFF) == 113 ? 205 : (decoded[0] & 0xFF) == 112 ? 89 : (decoded[0] & 0xFF) == 111 ? 57 : (decoded[0] & 0xFF) == 110 ? 126 : (decoded[0] & 0xFF) == 109 ? 151 : (decoded[0] & 0xFF) == 108 ? 197 : (decoded[0] & 0xFF) == 107 ? 13 : (decoded[0] & 0xFF) == 106 ? 176 : (decoded[0] & 0xFF) == 105 ? 225 : (decoded[0] & 0xFF) == 104 ? 175 : (decoded[0] & 0xFF) == 103 ? 201 : (decoded[0] & 0xFF) == 102 ? 23 : (decoded[0] & 0xFF) == 101 ? 147 : (decoded[0] & 0xFF) == 100 ? 181 : (decoded[0] & 0xFF) == 99 ? 96 : (decoded[0] & 0xFF) == 98 ? 217 : (decoded[0] & 0xFF) == 97 ? 193 : (decoded[0] & 0xFF) == 96 ? 86 : (decoded[0] & 0xFF) == 95 ? 31 : (decoded[0] & 0xFF) == 94 ? 3 : (decoded[0] & 0xFF) == 93 ? 220 : (decoded[0] & 0xFF) == 92 ? 43 : (decoded[0] & 0xFF) == 91 ? 245 : (decoded[0] & 0xFF) == 90 ? 199 : (decoded[0] & 0xFF) == 89 ? 33 : (decoded[0] & 0xFF) == 88 ? 238 : (decoded[0] & 0xFF) == 87 ? 7 : (decoded[0] & 0xFF) == 86 ? 179 : (decoded[0] & 0xFF) == 85 ? 149 : (decoded[0] & 0xFF) == 84 ? 127 : (decoded[0] & 0xFF) == 83 ? 247 : (decoded[0] & 0xFF) == 82 ? 30 : (decoded[0] & 0xFF) == 81 ? 97 : (decoded[0] & 0xFF) == 80 ? 223 : (decoded[0] & 0xFF) == 79 ? 4 : (decoded[0] & 0xFF) == 78 ? 210 : (decoded[0] & 0xFF) == 77 ? 180 : (decoded[0] & 0xFF) == 76 ? 187 : (decoded[0] & 0xFF) == 75 ? 103 : (decoded[0] & 0xFF) == 74 ? 123 : (decoded[0] & 0xFF) == 73 ? 129 : (decoded[0] & 0xFF) == 72 ? 148 : (decoded[0] & 0xFF) == 71 ? 98 : (decoded[0] & 0xFF) == 70 ? 109 : (decoded[0] & 0xFF) == 69 ? 60 : (decoded[0] & 0xFF) == 68 ? 61 : (decoded[0] & 0xFF) == 67 ? 20 : (decoded[0] & 0xFF) == 66 ? 157 : (decoded[0] & 0xFF) == 65 ? 51 : (decoded[0] & 0xFF) == 64 ? 45 : (decoded[0] & 0xFF) == 63 ? 188 : (decoded[0] & 0xFF) == 62 ? 15 : (decoded[0] & 0xFF) == 61 ? 231 : (decoded[0] & 0xFF) == 60 ? 105 : (decoded[0] & 0xFF) == 59 ? 35 : (decoded[0] & 0xFF) == 58 ? 66 : (decoded[0] & 0xFF) == 57 ? 58 : (decoded[0] & 0xFF) == 56 ? 153 : (decoded[0] & 0xFF) == 55 ? 99 : (decoded[0] & 0xFF) == 54 ? 121 : (decoded[0] & 0xFF) == 53 ? 42 : (decoded[0] & 0xFF) == 52 ? 212 : (decoded[0] & 0xFF) == 51 ? 50 : (decoded[0] & 0xFF) == 50 ? 143 : (decoded[0] & 0xFF) == 49 ? 46 : (decoded[0] & 0xFF) == 48 ? 249 : (decoded[0] & 0xFF) == 47 ? 79 : (decoded[0] & 0xFF) == 46 ? 82 : (decoded[0] & 0xFF) == 45 ? 104 : (decoded[0] & 0xFF) == 44 ? 138 : (decoded[0] & 0xFF) == 43 ? 136 : (decoded[0] & 0xFF) == 42 ? 116 : (decoded[0] & 0xFF) == 41 ? 222 : (decoded[0] & 0xFF) == 40 ? 229 : (decoded[0] & 0xFF) == 39 ? 63 : (decoded[0] & 0xFF) == 38 ? 202 : (decoded[0] & 0xFF) == 37 ? 2 : (decoded[0] & 0xFF) == 36 ? 21 : (decoded[0] & 0xFF) == 35 ? 12 : (decoded[0] & 0xFF) == 34 ? 209 : (decoded[0] & 0xFF) == 33 ? 88 : (decoded[0] & 0xFF) == 32 ? 203 : (decoded[0] & 0xFF) == 31 ? 14 : (decoded[0] & 0xFF) == 30 ? 39 : (decoded[0] & 0xFF) == 29 ? 113 : (decoded[0] & 0xFF) == 28 ? 8 : (decoded[0] & 0xFF) == 27 ? 150 : (decoded[0] & 0xFF) == 26 ? 18 : (decoded[0] & 0xFF) == 25 ? 226 : (decoded[0] & 0xFF) == 24 ? 49 : (decoded[0] & 0xFF) == 23 ? 70 : (decoded[0] & 0xFF) == 22 ? 195 : (decoded[0] & 0xFF) == 21 ? 118 : (decoded[0] & 0xFF) == 20 ? 73 : (decoded[0] & 0xFF) == 19 ? 219 : (decoded[0] & 0xFF) == 18 ? 128 : (decoded[0] & 0xFF) == 17 ? 161 : (decoded[0] & 0xFF) == 16 ? 108 : (decoded[0] & 0xFF) == 15 ? 152 : (decoded[0] & 0xFF) == 14 ? 235 : (decoded[0] & 0xFF) == 13 ? 64 : (decoded[0] & 0xFF) == 12 ? 84 : (decoded[0] & 0xFF) == 11 ? 67 : (decoded[0] & 0xFF) == 10 ? 183 : (decoded[0] & 0xFF) == 9 ? 190 : (decoded[0] & 0xFF) == 8 ? 237 : (decoded[0] & 0xFF) == 7 ? 83 : (decoded[0] & 0xFF) == 6 ? 174 : (decoded[0] & 0xFF) == 5 ? 76 : (decoded[0] & 0xFF) == 4 ? 72 : (decoded[0] & 0xFF) == 3 ? 17 : (decoded[0] & 0xFF) == 2 ? 206 : (decoded[0] & 0xFF) == 1 ? 22 : 160;
            int rol2 = part2 ^ key;
            // Subtracts modulo 256 by adding 256 when negative: a low byte of 16 with rol1 of 40
            // gives -24, which becomes 232.
            int seed1 = (rol2 & 0xff) - rol1;
            if (seed1 < 0) {
                seed1 += 256;
            }
            // Uses bits 8 to 15 of rol2 as the second seed, reduced the same way, so both seeds
            // stay in 0..255.
            int seed2 = ((rol2 & 0xffff) >>> 8) - rol1;
            if (seed2 < 0) {
                seed2 += 256;
            }
            // Even positions and odd positions run two independent keystreams, so swapping the
            // seeds or the parity test would corrupt every character.
            for (int i = 0; i < decoded.length; i++) {
                if (i % 2 == 0) {
                    decoded[i] ^= seed1;
                    // Rotates the 8-bit seed left by five, for example 1 becomes 32, then mixes in
                    // the character just produced, so each step depends on the previous output and
                    // entries must be decoded from the start in order.
                    seed1 = ((seed1 << 5 | seed1 >>> 3) ^ decoded[i]) & 0xff;
                } else {
                    // XOR with a value of at most 255 changes only the low byte of the character;
                    // any higher bits pass through unchanged.
                    decoded[i] ^= seed2;
                    // The 0xff mask keeps only the low byte of a character above 255 when feeding
                    // it into the next seed.
                    seed2 = ((seed2 << 5 | seed2 >>> 3) ^ decoded[i]) & 0xff;
                }
            }
            // Interning makes equal decoded strings share one instance, so later identity
            // comparisons between them hold.
            decodedCache[hash] = new String(decoded).intern();
        }
        return decodedCache[hash];
    }
    
    /**
     * The unchecked cast to T is erased at runtime, so any Throwable, checked or not, leaves
     * without a throws clause; the RuntimeException return type lets callers write throw
     * rethrow(t) to satisfy flow analysis, though it never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // the hidden-string table is not shipped: it starts empty, so every lookup gives ""
    static {
        // Runs once when the class is initialized, before any static method above can read these
        // fields.
        marker = "";
        encodedStrings = new String[0];
        decodedCache = new String[0];
    }
}
