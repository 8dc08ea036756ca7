/*
 * Checks CMS signed data against an expected leading payload and returns the bytes that follow it,
 * paired with a signer context. verify parses the input, applies signer and certificate count
 * checks, gathers the encoded certificates that match the signer, and builds a SignerContext. It
 * then passes the signer and a verifier built from the context's certificate to the verifies
 * check, and finally compares the start of the content. Almost every step goes through a private
 * static helper that lazily links a CallSite from a bootstrap handle, stores the link or its
 * linkage failure in a fixed slot of CallSiteLink.cache, and invokes the target with invokeExact.
 * Error messages come from decodeString, which unmasks entries of a pool the static initializer
 * fills and caches them.
 */
package com.jetbrains.codeWithMe.signing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;

/**
 * Verifies CMS signed data with a single signer and checks that the signed
 * content starts with an expected payload.
 */
public final class SignatureVerifier {

  /**
   * Built once in the static initializer from a digest calculator provider; being static, it is
   * shared by every instance.
   */
  private static final JcaSignerInfoVerifierBuilder verifierBuilder;

  /**
   * Set once by the constructor; verify passes this instance to the configOf call site and hands
   * the Endpoint it returns to newContext.
   */
  private final Endpoint config;
  /**
   * Set once by the constructor; verify gets a boolean from strictOf for this instance and negates
   * it when no markers were loaded, before passing it to newContext.
   */
  private final boolean strict;

  // Masked string pool, unmasked lazily by decodeString
  private static final String[] encodedStrings;
  /**
   * Per-index cache of unmasked strings, the same length as encodedStrings; a null slot means
   * decodeString has not yet unmasked that entry.
   */
  private static final String[] decodedStrings;

  static {
    // Receives up to six pool entries; each entry is a run of packed characters whose length is
    // the character just before it, except the first run of a segment, whose length is preset in
    // partLength.
    String[] pool = new String[6];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    // Length of the first run of the first segment, given as a char value.
    char partLength = '\n';
    // Starts one before the segment, so the pre-increment at the loop top lands on index 0; on
    // later passes that same increment steps over the length character.
    int position = -1;
    // Segment key; each character is XORed with key ^ mix, so the same mix cycle yields a
    // different mask for each segment.
    int key = 67;
    // Marks that the second segment is being read, so the loop stops after it instead of switching
    // again.
    boolean second = false;
    while (true) {
      position++;
      // substring copies the run from position up to position + partLength into a fresh array,
      // which is then unmasked in place.
      char[] chars = packed.substring(position, position + partLength).toCharArray();
      int i = 0;
      do {
        // The seven-entry mix cycle follows the character index within a run and restarts at zero
        // for each run; for example, index 9 uses the entry for 9 % 7 = 2.
        int mix = switch (i % 7) {
          case 0 -> 62;
          case 1 -> 78;
          case 2 -> 113;
          case 3 -> 20;
          case 4 -> 101;
          case 5 -> 64;
          default -> 7;
        };
        // XOR with the combined mask turns each stored character into its pool form; for example,
        // with key 67 and mix 62 the mask is 67 ^ 62 = 125.
        chars[i] = (char) (chars[i] ^ (key ^ mix));
        i++;
      } while (i < chars.length);
      // Interning lets equal entries share one String instance; count grows by one per run and
      // must stay below the pool size of six.
      pool[count++] = new String(chars).intern();
      // Moves past the run; if characters remain, the next one holds the following run's length.
      position += partLength;
      if (position < packedLength) {
        partLength = packed.charAt(position);
        continue;
      }
      // Both segments are done once the second runs out of characters.
      if (second) {
        break;
      }
      // Continue with the second packed segment
      second = true;
      packed = "";
      packedLength = packed.length();
      // The second segment's first run length and key replace the first segment's values, and
      // position resets so the same loop reads the new text from its start.
      partLength = '$';
      position = -1;
      key = 109;
    }
    // decodeString indexes encodedStrings and decodedStrings with the same index, so both arrays
    // have six slots.
    encodedStrings = pool;
    decodedStrings = new String[6];
    verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
  }

  /**
   * Stores both values without checking them.
   */
  public SignatureVerifier(Endpoint config, boolean strict) {
    this.config = config;
    this.strict = strict;
  }

  /**
   * Verifies {@code cmsSignature} and checks that its signed content starts
   * with {@code expectedPayload}.
   *
   * @param cmsSignature CMS-encoded signed data
   * @param expectedPayload bytes the signed content is expected to start with
   * @return the signed content after the expected payload, with the signer context
   * @throws SignatureVerificationException on any parse, signer, signature or content mismatch
   */
  public VerificationResult verify(byte[] cmsSignature, byte[] expectedPayload)
    throws SignatureVerificationException {
    // The same key goes to every helper call and, cast to int and so cut to its low 32 bits, to
    // decodeString as keyHigh.
    long key = 24591077009248L;
    // When markers are present, the checks below are skipped.
    String[] markers = loadMarkers(-1893212108088428576L, key);
    // Assigned only on the success path inside the try; every failure leaves by an exception, so
    // it is always set when returned.
    VerificationResult result;
    try {
      // Parsing happens in the CMSSignedData constructor; malformed input surfaces as a
      // CMSException, which the catch below wraps.
      final CMSSignedData signed = new CMSSignedData(cmsSignature);
      // The certificate store and the signer collection both come from the parsed object, through
      // the call sites in slots 2, 4 and 3.
      final Store certStore = toStore(signed, -1894954571080869003L, key);
      final Collection signerInfos = toCollection(toSignerStore(signed, -1894858331873883875L, key),
        -1894786242620389266L, key);

      // Exactly one signer is required.
      int signerCount = hasSigners(signerInfos, -1894707747822780064L, key) ? 1 : 0;
      // With no markers, a true result from hasSigners is rejected at once and the count is then
      // replaced by sizeOf; with markers, signerCount stays 0 or 1, so neither check can fire.
      if (markers == null) {
        if (signerCount != 0) {
          // Inside decodeString, the first argument folded with the int key picks the pool slot,
          // and the second, XORed with the key, seeds the unmasking keys.
          throw new SignatureVerificationException(decodeString(-1905757800 - -14011, -1905757800 - -13741, (int) key));
        }
        signerCount = sizeOf(signerInfos, -1894640817086018572L, key);
      }
      // For example, sizeOf returning 2 reaches this branch and raises an error, while a count of
      // 1 passes on.
      if (signerCount > 1) {
        throw new SignatureVerificationException(decodeString(-1905757800 - -14010, 1905757800 - 19788, (int) key));
      }
      // Takes the first element from a fresh iterator over the signer collection; when no markers
      // were loaded, the count checks above leave it as the only candidate.
      final SignerInformation pinned = (SignerInformation) firstOf(
        signerIterator(signerInfos, -1894574742629174977L, key), -1894976627644459884L, key);

      // The certificate paired with the signer; exactly one match is required.
      final Collection matches = matchingHolders(certStore, signerIdOf(pinned, -1894531993398495104L, key),
        -1894426909175818776L, key);
      // Without markers, matched is replaced by the single element of matches once its count is
      // checked; with markers, the collection object itself reaches the cast below.
      Object matched = matches;
      if (markers == null) {
        // Any count other than 1, such as 0 or 2, fails here.
        if (countOf(matches, -1894640817086018572L, key) != 1) {
          throw new SignatureVerificationException(decodeString(-1905757800 - -14009, -1905757800 - -9585, (int) key));
        }
        matched = firstItem(holderIterator(matches, -1894574742629174977L, key), -1894976627644459884L, key);
      }
      final X509CertificateHolder signingCertHolder = (X509CertificateHolder) matched;

      // Collect the encoded certificates matching the signer.
      final ArrayList<byte[]> chain = new ArrayList<>();
      // A second, independent lookup: a Selector built from a freshly fetched signer id queries
      // the store again, and the loop walks the collection returned; it uses slots 23, 22, 21 and
      // 20, apart from the first lookup's slots.
      final Iterator certificates = certificateIterator(holdersMatching(certStore,
        selectorOf(signerIdFrom(pinned, -1894531993398495104L, key), -1894387245180189309L, key),
        -1894426909175818776L, key), -1894574742629174977L, key);
      // Without markers, every element that is an X509CertificateHolder is encoded and added to
      // chain in iteration order, and other elements are skipped; with markers, the loop ends
      // after its first element and adds nothing.
      while (hasNext(certificates, -1895067974408887355L, key)) {
        final Object candidate = next(certificates, -1894976627644459884L, key);
        if (markers == null && candidate instanceof X509CertificateHolder) {
          addCertificate(chain, certificateOf((X509CertificateHolder) candidate, -1894295000234296020L, key),
            -1895126832571971402L, key);
        }
        if (markers != null) {
          break;
        }
      }

      // Both instance values come from call sites that receive this as their first argument rather
      // than reading the fields here.
      final Endpoint endpoint = configOf(this, -1894203134370759771L, key);
      // The signing holder's encoding goes into the context apart from chain, which holds every
      // encoded match from the loop.
      final byte[] encodedCert = encodedHolder(signingCertHolder, -1894295000234296020L, key);
      // Example: with no markers, a true result from strictOf becomes false here before it reaches
      // newContext; with markers, it passes unchanged.
      boolean lenient = strictOf(this, -1894150249237651964L, key);
      if (markers == null) {
        lenient = !lenient;
      }
      // The context is built before the signature check because that check takes its certificate
      // from the context.
      final SignerContext context = newContext(endpoint, encodedCert, chain, lenient, -1894049147442969579L, key);

      // This check runs whether or not markers were loaded; a false result raises an error, and no
      // result is built.
      if (!verifies(pinned,
        buildVerifier(newBuilder(-1894025178559923775L, key), certificateOfContext(context, -1893939871374150791L, key),
          -1893857901691369668L, key), -1893780110841377162L, key)) {
        throw new SignatureVerificationException(decodeString(-1905757800 - -14008, -1905757800 - -22627, (int) key));
      }

      // Extract the signed content and compare its prefix with the expected payload.
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeTo(signedContent(signed, -1893756334912019412L, key), out, -1893654863253165428L, key);
      final byte[] signedPayload = toByteArray(out, -1893557810959201424L, key);
      byte[] prefix = signedPayload;
      if (markers == null) {
        // Rejecting short content first means truncate is never asked, when no markers were
        // loaded, for more bytes than the content holds.
        if (prefix.length < expectedPayload.length) {
          throw new SignatureVerificationException(decodeString(-1905757800 - -14015, 1905757800 - 21716, (int) key));
        }
        // prefix is compared with expectedPayload by bytesEqual, and a false result raises an
        // error.
        prefix = truncate(signedPayload, expectedPayload.length, -1893536677917239699L, key);
        if (!bytesEqual(prefix, expectedPayload, -1893443924607579370L, key)) {
          throw new SignatureVerificationException(decodeString(-1905757800 - -14014, 1905757800 - (char) -30395, (int) key));
        }
      }
      // The part of the signed content that follows the expected payload.
      final byte[] remaining = slice(signedPayload, expectedPayload.length, signedPayload.length,
        -1893383331502673237L, key);
      // The slice receives expectedPayload.length and signedPayload.length as bounds; for example,
      // 10 bytes of content and a 4-byte expected payload give truncate the length 4 and slice the
      // range 4 to 10.
      result = new VerificationResult(remaining, context);
    }
    catch (CMSException | IOException | OperatorCreationException e) {
      // Only the three listed types are wrapped here, with the original kept as the cause and the
      // message taken from the messageOf call site.
      throw new SignatureVerificationException(messageOf(e, -1893332362350247521L, key), e);
    }
    // A second, separate marker lookup runs only after success; when it yields an array,
    // reportMarkers receives a new three-slot String array whose slots are all null, and the
    // result is returned either way.
    if (markers(-1893157918502470506L, key) != null) {
      reportMarkers(new String[3], -1893129752651553943L, key);
    }
    return result;
  }

  /**
   * Returns a new WrappedSelector around s; s is passed on without a null check.
   */
  private static <T> Selector<T> wrapSelector(Selector<T> s) {
    return new WrappedSelector(s);
  }

  /**
   * Returns its argument unchanged.
   */
  private static CMSException passThrough(CMSException e) {
    return e;
  }

  /**
   * Unmasks one pool entry on first request and serves later calls from decodedStrings; seed and
   * keyHigh pick the slot, and keyLow ^ keyHigh seeds the two byte keys.
   */
  private static String decodeString(int seed, int keyLow, int keyHigh) {
      // Only the low 16 bits count, so index ranges from 0 to 65535, but it must fall in 0 to 5 to
      // address the six-entry arrays.
      int index = (seed ^ keyHigh ^ 0x4f33) & 0xFFFF;
      // Two threads may both decode the same slot; each stores an equal interned string.
      if (decodedStrings[index] == null) {
      	// toCharArray returns a copy, so encodedStrings keeps its masked form.
      	char[] chars = encodedStrings[index].toCharArray();
          // The base is chosen by the low byte of the first masked character, read before the loop
          // below changes it; every value 0 to 254 has its own case, and 255 falls to default.
          int base = switch (chars[0] & 0xFF) {
              case 0 -> 3;
              case 1 -> 180;
              case 2 -> 112;
              case 3 -> 14;
              case 4 -> 30;
              case 5 -> 119;
              case 6 -> 249;
              case 7 -> 110;
              case 8 -> 125;
              case 9 -> 10;
              case 10 -> 199;
              case 11 -> 57;
              case 12 -> 144;
              case 13 -> 208;
              case 14 -> 5;
              case 15 -> 49;
              case 16 -> 146;
              case 17 -> 237;
              case 18 -> 254;
              case 19 -> 58;
              case 20 -> 181;
              case 21 -> 82;
              case 22 -> 7;
              case 23 -> 132;
              case 24 -> 212;
              case 25 -> 191;
              case 26 -> 122;
              case 27 -> 67;
              case 28 -> 84;
              case 29 -> 247;
              case 30 -> 138;
              case 31 -> 100;
              case 32 -> 149;
              case 33 -> 68;
              case 34 -> 185;
              case 35 -> 225;
              case 36 -> 187;
              case 37 -> 126;
              case 38 -> 221;
              case 39 -> 150;
              case 40 -> 109;
              case 41 -> 231;
              case 42 -> 56;
              case 43 -> 85;
              case 44 -> 147;
              case 45 -> 213;
              case 46 -> 219;
              case 47 -> 217;
              case 48 -> 24;
              case 49 -> 234;
              case 50 -> 88;
              case 51 -> 22;
              case 52 -> 70;
              case 53 -> 17;
              case 54 -> 160;
              case 55 -> 94;
              case 56 -> 153;
              case 57 -> 45;
              case 58 -> 236;
              case 59 -> 250;
              case 60 -> 81;
              case 61 -> 0;
              case 62 -> 11;
              case 63 -> 251;
              case 64 -> 127;
              case 65 -> 90;
              case 66 -> 169;
              case 67 -> 135;
              case 68 -> 39;
              case 69 -> 33;
              case 70 -> 230;
              case 71 -> 242;
              case 72 -> 120;
              case 73 -> 133;
              case 74 -> 118;
              case 75 -> 8;
              case 76 -> 51;
              case 77 -> 155;
              case 78 -> 139;
              case 79 -> 203;
              case 80 -> 26;
              case 81 -> 46;
              case 82 -> 211;
              case 83 -> 186;
              case 84 -> 209;
              case 85 -> 224;
              case 86 -> 194;
              case 87 -> 16;
              case 88 -> 171;
              case 89 -> 173;
              case 90 -> 25;
              case 91 -> 12;
              case 92 -> 1;
              case 93 -> 200;
              case 94 -> 6;
              case 95 -> 161;
              case 96 -> 72;
              case 97 -> 129;
              case 98 -> 175;
              case 99 -> 107;
              case 100 -> 244;
              case 101 -> 9;
              case 102 -> 190;
              case 103 -> 121;
              case 104 -> 240;
              case 105 -> 158;
              case 106 -> 246;
              case 107 -> 102;
              case 108 -> 165;
              case 109 -> 198;
              case 110 -> 32;
              case 111 -> 154;
              case 112 -> 105;
              case 113 -> 164;
              case 114 -> 235;
              case 115 -> 183;
              case 116 -> 41;
              case 117 -> 87;
              case 118 -> 114;
              case 119 -> 83;
              case 120 -> 245;
              case 121 -> 59;
              case 122 -> 117;
              case 123 -> 80;
              case 124 -> 27;
              case 125 -> 192;
              case 126 -> 232;
              case 127 -> 163;
              case 128 -> 241;
              case 129 -> 60;
              case 130 -> 79;
              case 131 -> 86;
              case 132 -> 116;
              case 133 -> 2;
              case 134 -> 124;
              case 135 -> 182;
              case 136 -> 111;
              case 137 -> 73;
              case 138 -> 89;
              case 139 -> 113;
              case 140 -> 151;
              case 141 -> 166;
              case 142 -> 23;
              case 143 -> 98;
              case 144 -> 157;
              case 145 -> 29;
              case 146 -> 115;
              case 147 -> 148;
              case 148 -> 43;
              case 149 -> 195;
              case 150 -> 54;
              case 151 -> 4;
              case 152 -> 95;
              case 153 -> 206;
              case 154 -> 162;
              case 155 -> 193;
              case 156 -> 141;
              case 157 -> 131;
              case 158 -> 34;
              case 159 -> 184;
              case 160 -> 38;
              case 161 -> 179;
              case 162 -> 13;
              case 163 -> 19;
              case 164 -> 104;
              case 165 -> 196;
              case 166 -> 233;
              case 167 -> 97;
              case 168 -> 172;
              case 169 -> 220;
              case 170 -> 63;
              case 171 -> 145;
              case 172 -> 176;
              case 173 -> 205;
              case 174 -> 106;
              case 175 -> 216;
              case 176 -> 20;
              case 177 -> 178;
              case 178 -> 53;
              case 179 -> 170;
              case 180 -> 91;
              case 181 -> 93;
              case 182 -> 44;
              case 183 -> 159;
              case 184 -> 37;
              case 185 -> 136;
              case 186 -> 48;
              case 187 -> 215;
              case 188 -> 52;
              case 189 -> 36;
              case 190 -> 128;
              case 191 -> 61;
              case 192 -> 21;
              case 193 -> 189;
              case 194 -> 248;
              case 195 -> 253;
              case 196 -> 202;
              case 197 -> 188;
              case 198 -> 218;
              case 199 -> 77;
              case 200 -> 226;
              case 201 -> 64;
              case 202 -> 28;
              case 203 -> 66;
              case 204 -> 143;
              case 205 -> 255;
              case 206 -> 201;
              case 207 -> 142;
              case 208 -> 243;
              case 209 -> 197;
              case 210 -> 99;
              case 211 -> 69;
              case 212 -> 134;
              case 213 -> 71;
              case 214 -> 62;
              case 215 -> 152;
              case 216 -> 204;
              case 217 -> 222;
              case 218 -> 227;
              case 219 -> 55;
              case 220 -> 108;
              case 221 -> 130;
              case 222 -> 76;
              case 223 -> 31;
              case 224 -> 40;
              case 225 -> 167;
              case 226 -> 239;
              case 227 -> 96;
              case 228 -> 140;
              case 229 -> 228;
              case 230 -> 252;
              case 231 -> 214;
              case 232 -> 47;
              case 233 -> 65;
              case 234 -> 15;
              case 235 -> 50;
              case 236 -> 35;
              case 237 -> 75;
              case 238 -> 74;
              case 239 -> 92;
              case 240 -> 18;
              case 241 -> 168;
              case 242 -> 42;
              case 243 -> 156;
              case 244 -> 101;
              case 245 -> 174;
              case 246 -> 210;
              case 247 -> 123;
              case 248 -> 207;
              case 249 -> 137;
              case 250 -> 78;
              case 251 -> 229;
              case 252 -> 103;
              case 253 -> 238;
              case 254 -> 177;
              default -> 223;
          };
          // Example: if combined were 0x1234 and base 3, then k0 = 0x34 - 3 = 0x31 and k1 = 0x12 -
          // 3 = 0x0F; a negative difference wraps by adding 256, which keeps both keys in 0 to
          // 255.
          int combined = keyLow ^ keyHigh;
          int k0 = ((combined) & 0xFF) - base;
          if (k0 < 0) k0 += 256;
          int k1 = ((combined & 0xFFFF) >>> 8) - base;
          if (k1 < 0) k1 += 256;
          // Even positions use k0 and odd positions k1, and each key evolves from the character
          // just unmasked, so every character depends on all earlier ones of the same parity.
          for (int i = 0; i < chars.length; i++) {
              if (i % 2 == 0) {
                  chars[i] ^= k0;
                  // (k0 << 5) | (k0 >>> 3) rotates the 8-bit key left by 5; with k0 = 0x31 that
                  // gives 0x626, whose low byte 0x26 is XORed with the unmasked character and then
                  // cut to 8 bits.
                  k0 = (((k0 << 5) | (k0 >>> 3)) ^ chars[i]) & 0xFF;
              } else {
                  chars[i] ^= k1;
                  k1 = (((k1 << 5) | (k1 >>> 3)) ^ chars[i]) & 0xFF;
              }
          }
          // Interned so that repeated messages share one instance.
          decodedStrings[index] = new String(chars).intern();
      }
      return decodedStrings[index];
  }

  /**
   * Links once into cache slot 0 with descriptor1, (long, long) returning String[]; verify runs
   * its checks only when this returns null, and a linkage failure is stored and rethrown on this
   * and every later call.
   */
  private static String[] loadMarkers(long key1, long key2) {
      // A non-null slot, whether it holds a call site or a stored failure, skips linking entirely.
      CallSiteLink link = CallSiteLink.cache.get(0);
      if (link == null) {
          try {
              // bind calls the bootstrap handle with a lookup scoped to this class, a name and the
              // descriptor, then checks the returned target's type.
              link = CallSiteLink.put(0, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor1()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(0, null, err);
          }
      }
      try {
          // invokeExact needs the static call type to match the target exactly, so the cast to
          // String[] and the two long arguments must stay as written; any Throwable from the
          // target, checked or not, leaves through rethrow unchanged.
          return (String[]) ((CallSite) link.resolve()).getTarget().invokeExact(key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Resolves the bootstrap handle once, from a static method of ModelBootstrap with the shape in
   * descriptor0, and caches it in slot 1; every linking helper calls this before binding its own
   * site.
   */
  private static MethodHandle bootstrap() {
      CallSiteLink link = CallSiteLink.cache.get(1);
      if (link == null) {
          try {
              link = CallSiteLink.put(1,
                  MethodHandles.lookup().findStatic(com.jetbrains.rd.ide.model.ModelBootstrap.class, "", descriptor0()), null);
          } catch (ReflectiveOperationException ex) {
              // Reflective lookup failures become the matching LinkageError, so they can be cached
              // and rethrown like any other linkage failure.
              link = CallSiteLink.put(1, null, CallSiteLink.toError(ex));
          } catch (LinkageError err) {
              link = CallSiteLink.put(1, null, err);
          }
      }
      // Throws the cached failure on every call once the lookup has failed.
      return (MethodHandle) link.resolve();
  }

  /**
   * The standard bootstrap shape: a lookup, a name and the requested type in, a CallSite out.
   */
  private static MethodType descriptor0() {
      Class<?>[] parameters = new Class<?>[] {
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class
      };
      return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Must agree with the static types of the invokeExact call in loadMarkers; a mismatch fails
   * either in bind or with WrongMethodTypeException at call time.
   */
  private static MethodType descriptor1() {
      Class<?>[] parameters = new Class<?>[] { long.class, long.class };
      return MethodType.methodType(String[].class, parameters);
  }

  /**
   * Holds the outcome of one linking attempt, either a target or the LinkageError it raised, plus
   * the static cache of those outcomes indexed by call-site slot.
   */
  private static final class CallSiteLink {
    /**
     * In every link the helpers create, exactly one of target and failure is non-null.
     */
    final Object target;
    final LinkageError failure;

    CallSiteLink(Object target, LinkageError failure) {
      this.target = target;
      this.failure = failure;
    }

    /**
     * The 53 slots cover indexes 0 to 52; only some are used, and each helper owns one fixed
     * index.
     */
    static final AtomicReferenceArray<CallSiteLink> cache = new AtomicReferenceArray<>(53);

    /**
     * compareAndSet installs the new link only if the slot is still empty, and the slot is then
     * read back, so racing threads all return the first link stored and later ones are discarded.
     */
    static CallSiteLink put(int index, Object target, LinkageError failure) {
      cache.compareAndSet(index, null, new CallSiteLink(target, failure));
      return cache.get(index);
    }

    /**
     * Replays a stored failure on every call, so a site that failed to link is never retried.
     */
    Object resolve() {
        if (failure != null) throw failure;
        return target;
    }

    /**
     * Expects info to hold a lookup, a name and a MethodType; the site's target type must equal
     * that MethodType because callers use invokeExact. Errors pass through as they are, and any
     * other throwable is wrapped in BootstrapMethodError.
     */
    static Object bind(MethodHandle h, Object... info) {
      try {
        Object site = h.invokeWithArguments(info);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) site).getTarget().type().equals(info[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Accepts only handles with at least two parameters whose first is a Lookup; the handle's
     * result is passed through identity for the class in info[2], which converts it to that type,
     * and any other shape raises BootstrapMethodError.
     */
    static Object constant(MethodHandle h, Object... info) {
      try {
        if (h.type().parameterCount() >= 2 && h.type().parameterType(0) == MethodHandles.Lookup.class) return MethodHandles.identity((Class<?>) info[2]).invoke(h.invokeWithArguments(info));
        throw new BootstrapMethodError();
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the default IncompatibleClassChangeError
     * is replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match the
     * exception type, keeping the message, and the cause is set to the inner cause or, if there is
     * none, to ex.
     */
    static LinkageError toError(ReflectiveOperationException ex) {
        if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
        LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) e = new IllegalAccessError(ex.getMessage());
        if (ex instanceof NoSuchMethodException) e = new NoSuchMethodError(ex.getMessage());
        if (ex instanceof NoSuchFieldException) e = new NoSuchFieldError(ex.getMessage());
        e.initCause(ex.getCause() == null ? ex : ex.getCause());
        return e;
    }

    /**
     * The cast to T is erased, so t is thrown as is even when it is checked; the RuntimeException
     * return type lets callers write throw rethrow(t), so the compiler treats that path as ending.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

  }

  /**
   * Slot 2; calls the site with the parsed data and both keys and returns its Store. Like every
   * helper below, it links lazily through bootstrap, caches the link or the failure, and rethrows
   * target exceptions unchanged.
   */
  private static Store toStore(Object signed, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(2);
      if (link == null) {
          try {
              link = CallSiteLink.put(2, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor2()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(2, null, err);
          }
      }
      try {
          return (Store) ((CallSite) link.resolve()).getTarget().invokeExact(signed, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Declaring the first parameter as Object keeps the call type independent of the caller's static
   * type, since invokeExact compares against these declared types.
   */
  private static MethodType descriptor2() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(Store.class, parameters);
  }

  /**
   * Slot 3; turns the store from toSignerStore into the Collection that verify counts and
   * iterates.
   */
  private static Collection toCollection(Object signerStore, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(3);
      if (link == null) {
          try {
              link = CallSiteLink.put(3, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor3()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(3, null, err);
          }
      }
      try {
          return (Collection) ((CallSite) link.resolve()).getTarget().invokeExact(signerStore, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Same parameters as descriptor2 and descriptor4; only the return type differs, and it must
   * match the cast in toCollection.
   */
  private static MethodType descriptor3() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(Collection.class, parameters);
  }

  /**
   * Slot 4; its result goes straight into toCollection.
   */
  private static SignerInformationStore toSignerStore(Object signed, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(4);
      if (link == null) {
          try {
              link = CallSiteLink.put(4, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor4()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(4, null, err);
          }
      }
      try {
          return (SignerInformationStore) ((CallSite) link.resolve()).getTarget().invokeExact(signed, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  private static MethodType descriptor4() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(SignerInformationStore.class, parameters);
  }

  /**
   * Slot 5; in verify, a true result with no markers loaded raises the first error.
   */
  private static boolean hasSigners(Object signers, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(5);
      if (link == null) {
          try {
              link = CallSiteLink.put(5, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor5()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(5, null, err);
          }
      }
      try {
          return (boolean) ((CallSite) link.resolve()).getTarget().invokeExact(signers, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Shared by hasSigners, hasNext and strictOf, whose invokeExact calls all have the static type
   * (Object, long, long) returning boolean.
   */
  private static MethodType descriptor5() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(boolean.class, parameters);
  }

  /**
   * Slot 8; the int it returns is the signer count that verify compares against 1 when no markers
   * were loaded.
   */
  private static int sizeOf(Object signers, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(8);
      if (link == null) {
          try {
              link = CallSiteLink.put(8, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor7()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(8, null, err);
          }
      }
      try {
          return (int) ((CallSite) link.resolve()).getTarget().invokeExact(signers, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Shared by sizeOf and countOf, both of which return an int.
   */
  private static MethodType descriptor7() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(int.class, parameters);
  }

  /**
   * Slot 11; verify passes it the signer iterator and casts the Object returned to
   * SignerInformation.
   */
  private static Object firstOf(Object iterator, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(11);
      if (link == null) {
          try {
              link = CallSiteLink.put(11, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor8()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(11, null, err);
          }
      }
      try {
          return (Object) ((CallSite) link.resolve()).getTarget().invokeExact(iterator, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Shared by firstOf, firstItem and next, which all return a plain Object for the caller to cast
   * or test.
   */
  private static MethodType descriptor8() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Slot 12; the iterator over the signer collection, consumed only by firstOf.
   */
  private static Iterator signerIterator(Object signerInfos, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(12);
      if (link == null) {
          try {
              link = CallSiteLink.put(12, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor9()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(12, null, err);
          }
      }
      try {
          return (Iterator) ((CallSite) link.resolve()).getTarget().invokeExact(signerInfos, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Shared by the three iterator helpers in slots 12, 19 and 20.
   */
  private static MethodType descriptor9() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(Iterator.class, parameters);
  }

  /**
   * Slot 13; takes the certificate store and a signer id and returns the collection whose size
   * countOf checks.
   */
  private static Collection matchingHolders(Object holders, Object signerId, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(13);
      if (link == null) {
          try {
              link = CallSiteLink.put(13, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor10()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(13, null, err);
          }
      }
      try {
          return (Collection) ((CallSite) link.resolve()).getTarget().invokeExact(holders, signerId, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Shared by matchingHolders and holdersMatching, which both pass two Object arguments before the
   * keys.
   */
  private static MethodType descriptor10() {
      Class<?>[] parameters = new Class<?>[] { Object.class, Object.class, long.class, long.class };
      return MethodType.methodType(Collection.class, parameters);
  }

  /**
   * Slot 14; the signer id for the first certificate lookup; signerIdFrom has the same shape and
   * key1 but its own slot, 23.
   */
  private static SignerId signerIdOf(Object signerInfo, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(14);
      if (link == null) {
          try {
              link = CallSiteLink.put(14, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor11()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(14, null, err);
          }
      }
      try {
          return (SignerId) ((CallSite) link.resolve()).getTarget().invokeExact(signerInfo, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Shared by signerIdOf and signerIdFrom.
   */
  private static MethodType descriptor11() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(SignerId.class, parameters);
  }

  /**
   * Slot 15; with no markers loaded, any result other than 1 makes verify fail.
   */
  private static int countOf(Object holders, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(15);
      if (link == null) {
          try {
              link = CallSiteLink.put(15, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor7()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(15, null, err);
          }
      }
      try {
          return (int) ((CallSite) link.resolve()).getTarget().invokeExact(holders, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 18; takes the single element of the matches once their count is known to be 1.
   */
  private static Object firstItem(Object iterator, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(18);
      if (link == null) {
          try {
              link = CallSiteLink.put(18, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor8()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(18, null, err);
          }
      }
      try {
          return (Object) ((CallSite) link.resolve()).getTarget().invokeExact(iterator, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 19; supplies the iterator that firstItem reads.
   */
  private static Iterator holderIterator(Object holders, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(19);
      if (link == null) {
          try {
              link = CallSiteLink.put(19, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor9()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(19, null, err);
          }
      }
      try {
          return (Iterator) ((CallSite) link.resolve()).getTarget().invokeExact(holders, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 20; the iterator that the chain loop drains with hasNext and next.
   */
  private static Iterator certificateIterator(Object collection, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(20);
      if (link == null) {
          try {
              link = CallSiteLink.put(20, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor9()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(20, null, err);
          }
      }
      try {
          return (Iterator) ((CallSite) link.resolve()).getTarget().invokeExact(collection, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 21; a second query on the certificate store, this time with a Selector instead of a
   * signer id.
   */
  private static Collection holdersMatching(Object holders, Object selector, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(21);
      if (link == null) {
          try {
              link = CallSiteLink.put(21, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor10()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(21, null, err);
          }
      }
      try {
          return (Collection) ((CallSite) link.resolve()).getTarget().invokeExact(holders, selector, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 22; a Selector built from the signer id that signerIdFrom returns.
   */
  private static Selector selectorOf(Object signerId, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(22);
      if (link == null) {
          try {
              link = CallSiteLink.put(22, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor12()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(22, null, err);
          }
      }
      try {
          return (Selector) ((CallSite) link.resolve()).getTarget().invokeExact(signerId, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * The return type must match the cast to Selector in selectorOf.
   */
  private static MethodType descriptor12() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(Selector.class, parameters);
  }

  /**
   * Slot 23; the signer id for the selector-based lookup.
   */
  private static SignerId signerIdFrom(Object signerInfo, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(23);
      if (link == null) {
          try {
              link = CallSiteLink.put(23, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor11()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(23, null, err);
          }
      }
      try {
          return (SignerId) ((CallSite) link.resolve()).getTarget().invokeExact(signerInfo, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 24; the chain loop's condition, evaluated before each next call.
   */
  private static boolean hasNext(Object iterator, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(24);
      if (link == null) {
          try {
              link = CallSiteLink.put(24, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor5()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(24, null, err);
          }
      }
      try {
          return (boolean) ((CallSite) link.resolve()).getTarget().invokeExact(iterator, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 25; each element it returns is tested for X509CertificateHolder before use.
   */
  private static Object next(Object iterator, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(25);
      if (link == null) {
          try {
              link = CallSiteLink.put(25, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor8()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(25, null, err);
          }
      }
      try {
          return (Object) ((CallSite) link.resolve()).getTarget().invokeExact(iterator, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 27; adds encoded bytes to chain, and verify ignores the boolean it returns.
   */
  private static boolean addCertificate(Object chain, Object cert, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(27);
      if (link == null) {
          try {
              link = CallSiteLink.put(27, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor13()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(27, null, err);
          }
      }
      try {
          return (boolean) ((CallSite) link.resolve()).getTarget().invokeExact(chain, cert, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Shared by addCertificate, verifies and bytesEqual: two Object arguments and two keys,
   * returning boolean.
   */
  private static MethodType descriptor13() {
      Class<?>[] parameters = new Class<?>[] { Object.class, Object.class, long.class, long.class };
      return MethodType.methodType(boolean.class, parameters);
  }

  /**
   * Slot 28; encodes a holder that has already passed the instanceof test in the chain loop.
   */
  private static byte[] certificateOf(Object holder, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(28);
      if (link == null) {
          try {
              link = CallSiteLink.put(28, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor14()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(28, null, err);
          }
      }
      try {
          return (byte[]) ((CallSite) link.resolve()).getTarget().invokeExact(holder, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Shared by certificateOf, encodedHolder and toByteArray, which all return byte[].
   */
  private static MethodType descriptor14() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(byte[].class, parameters);
  }

  /**
   * Slot 30; verify passes the verifier itself, and the Endpoint returned goes to newContext.
   */
  private static Endpoint configOf(Object verifier, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(30);
      if (link == null) {
          try {
              link = CallSiteLink.put(30, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor15()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(30, null, err);
          }
      }
      try {
          return (Endpoint) ((CallSite) link.resolve()).getTarget().invokeExact(verifier, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  private static MethodType descriptor15() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(Endpoint.class, parameters);
  }

  /**
   * Slot 31; same shape and key1 as certificateOf, used for the single signing holder.
   */
  private static byte[] encodedHolder(Object holder, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(31);
      if (link == null) {
          try {
              link = CallSiteLink.put(31, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor14()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(31, null, err);
          }
      }
      try {
          return (byte[]) ((CallSite) link.resolve()).getTarget().invokeExact(holder, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 32; verify negates its boolean when no markers were loaded.
   */
  private static boolean strictOf(Object verifier, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(32);
      if (link == null) {
          try {
              link = CallSiteLink.put(32, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor5()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(32, null, err);
          }
      }
      try {
          return (boolean) ((CallSite) link.resolve()).getTarget().invokeExact(verifier, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 34; the flag is passed as a primitive, so the descriptor lists boolean.class in that
   * position.
   */
  private static SignerContext newContext(Object config, Object encodedCert, Object chain, boolean flag, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(34);
      if (link == null) {
          try {
              link = CallSiteLink.put(34, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor16()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(34, null, err);
          }
      }
      try {
          return (SignerContext) ((CallSite) link.resolve()).getTarget().invokeExact(config, encodedCert, chain, flag, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * The order must match the argument order of the invokeExact call in newContext: three Objects,
   * a boolean, then the two keys.
   */
  private static MethodType descriptor16() {
      Class<?>[] parameters = new Class<?>[] { Object.class, Object.class, Object.class, boolean.class, long.class, long.class };
      return MethodType.methodType(SignerContext.class, parameters);
  }

  /**
   * Slot 35; a false result makes verify raise an error after the context has been built.
   */
  private static boolean verifies(Object info, Object verifier, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(35);
      if (link == null) {
          try {
              link = CallSiteLink.put(35, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor13()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(35, null, err);
          }
      }
      try {
          return (boolean) ((CallSite) link.resolve()).getTarget().invokeExact(info, verifier, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 36; the throws clause lets callers catch OperatorCreationException, which rethrow can
   * pass out of the target.
   */
  private static SignerInformationVerifier buildVerifier(Object verifierBuilder, Object cert, long key1, long key2)
      throws OperatorCreationException {
      CallSiteLink link = CallSiteLink.cache.get(36);
      if (link == null) {
          try {
              link = CallSiteLink.put(36, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor17()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(36, null, err);
          }
      }
      try {
          return (SignerInformationVerifier) ((CallSite) link.resolve()).getTarget().invokeExact(verifierBuilder, cert, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Must match the cast to SignerInformationVerifier in buildVerifier.
   */
  private static MethodType descriptor17() {
      Class<?>[] parameters = new Class<?>[] { Object.class, Object.class, long.class, long.class };
      return MethodType.methodType(SignerInformationVerifier.class, parameters);
  }

  /**
   * Slot 37; takes only the keys and returns the builder used for the signature check.
   */
  private static JcaSignerInfoVerifierBuilder newBuilder(long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(37);
      if (link == null) {
          try {
              link = CallSiteLink.put(37, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor18()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(37, null, err);
          }
      }
      try {
          return (JcaSignerInfoVerifierBuilder) ((CallSite) link.resolve()).getTarget().invokeExact(key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Takes no Object argument; the two keys are the only inputs.
   */
  private static MethodType descriptor18() {
      Class<?>[] parameters = new Class<?>[] { long.class, long.class };
      return MethodType.methodType(JcaSignerInfoVerifierBuilder.class, parameters);
  }

  /**
   * Slot 38; the certificate that the signature check relies on comes from the context, not
   * directly from the holder.
   */
  private static X509Certificate certificateOfContext(Object context, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(38);
      if (link == null) {
          try {
              link = CallSiteLink.put(38, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", certificateDescriptor()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(38, null, err);
          }
      }
      try {
          return (X509Certificate) ((CallSite) link.resolve()).getTarget().invokeExact(context, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Must match the cast to X509Certificate in certificateOfContext.
   */
  private static MethodType certificateDescriptor() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(X509Certificate.class, parameters);
  }

  /**
   * Slot 40; the target is void, so the invokeExact call is a bare statement with no cast; it
   * writes the content into the given stream.
   */
  private static void writeTo(Object content, Object stream, long key1, long key2) throws IOException, CMSException {
      CallSiteLink link = CallSiteLink.cache.get(40);
      if (link == null) {
          try {
              link = CallSiteLink.put(40, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor19()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(40, null, err);
          }
      }
      try {
          ((CallSite) link.resolve()).getTarget().invokeExact(content, stream, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * The void return matches the bare invokeExact statement in writeTo; a non-void type would not
   * match exactly.
   */
  private static MethodType descriptor19() {
      Class<?>[] parameters = new Class<?>[] { Object.class, Object.class, long.class, long.class };
      return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 41; the content object whose bytes writeTo copies into the stream.
   */
  private static CMSTypedData signedContent(Object signed, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(41);
      if (link == null) {
          try {
              link = CallSiteLink.put(41, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor20()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(41, null, err);
          }
      }
      try {
          return (CMSTypedData) ((CallSite) link.resolve()).getTarget().invokeExact(signed, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Must match the cast to CMSTypedData in signedContent.
   */
  private static MethodType descriptor20() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(CMSTypedData.class, parameters);
  }

  /**
   * Slot 42; called after writeTo, so it sees everything written.
   */
  private static byte[] toByteArray(Object stream, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(42);
      if (link == null) {
          try {
              link = CallSiteLink.put(42, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor14()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(42, null, err);
          }
      }
      try {
          return (byte[]) ((CallSite) link.resolve()).getTarget().invokeExact(stream, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 45; length is passed as a primitive int, matching descriptor21.
   */
  private static byte[] truncate(Object bytes, int length, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(45);
      if (link == null) {
          try {
              link = CallSiteLink.put(45, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor21()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(45, null, err);
          }
      }
      try {
          return (byte[]) ((CallSite) link.resolve()).getTarget().invokeExact(bytes, length, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * The int parameter sits between the Object and the keys, as in the call in truncate.
   */
  private static MethodType descriptor21() {
      Class<?>[] parameters = new Class<?>[] { Object.class, int.class, long.class, long.class };
      return MethodType.methodType(byte[].class, parameters);
  }

  /**
   * Slot 46; compares the truncated content with the expected payload.
   */
  private static boolean bytesEqual(Object left, Object right, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(46);
      if (link == null) {
          try {
              link = CallSiteLink.put(46, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor13()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(46, null, err);
          }
      }
      try {
          return (boolean) ((CallSite) link.resolve()).getTarget().invokeExact(left, right, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Slot 49; verify passes from as expectedPayload.length and to as signedPayload.length.
   */
  private static byte[] slice(Object bytes, int from, int to, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(49);
      if (link == null) {
          try {
              link = CallSiteLink.put(49, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor22()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(49, null, err);
          }
      }
      try {
          return (byte[]) ((CallSite) link.resolve()).getTarget().invokeExact(bytes, from, to, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Two int bounds follow the Object, in the same order as the call in slice.
   */
  private static MethodType descriptor22() {
      Class<?>[] parameters = new Class<?>[] { Object.class, int.class, int.class, long.class, long.class };
      return MethodType.methodType(byte[].class, parameters);
  }

  /**
   * Slot 50; supplies the message for the wrapping exception in verify's catch.
   */
  private static String messageOf(Object e, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(50);
      if (link == null) {
          try {
              link = CallSiteLink.put(50, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor23()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(50, null, err);
          }
      }
      try {
          return (String) ((CallSite) link.resolve()).getTarget().invokeExact(e, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Must match the cast to String in messageOf.
   */
  private static MethodType descriptor23() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(String.class, parameters);
  }

  /**
   * Slot 51; separate from loadMarkers in slot 0, with its own key1 and a Marker array result.
   */
  private static com.jetbrains.codeWithMe.support.Marker[] markers(long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(51);
      if (link == null) {
          try {
              link = CallSiteLink.put(51, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor24()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(51, null, err);
          }
      }
      try {
          return (com.jetbrains.codeWithMe.support.Marker[]) ((CallSite) link.resolve()).getTarget().invokeExact(key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * Takes only the two keys, like descriptor1, but returns a Marker array.
   */
  private static MethodType descriptor24() {
      Class<?>[] parameters = new Class<?>[] { long.class, long.class };
      return MethodType.methodType(com.jetbrains.codeWithMe.support.Marker[].class, parameters);
  }

  /**
   * Slot 52; a void target, called only when markers returns non-null.
   */
  private static void reportMarkers(Object values, long key1, long key2) {
      CallSiteLink link = CallSiteLink.cache.get(52);
      if (link == null) {
          try {
              link = CallSiteLink.put(52, CallSiteLink.bind(bootstrap(), MethodHandles.lookup(), "", descriptor25()), null);
          } catch (LinkageError err) {
              link = CallSiteLink.put(52, null, err);
          }
      }
      try {
          ((CallSite) link.resolve()).getTarget().invokeExact(values, key1, key2);
      } catch (Throwable t) {
          throw CallSiteLink.rethrow(t);
      }
  }

  /**
   * The same void shape as descriptor19, with one Object argument fewer.
   */
  private static MethodType descriptor25() {
      Class<?>[] parameters = new Class<?>[] { Object.class, long.class, long.class };
      return MethodType.methodType(void.class, parameters);
  }
}
