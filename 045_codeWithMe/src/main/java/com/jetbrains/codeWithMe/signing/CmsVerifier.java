/*
 * Checks a CMS signed-data blob against an expected leading byte sequence and returns the rest of
 * the signed content together with a chain-check result. verify parses the input with Bouncy
 * Castle's CMSSignedData. Almost every later step goes through private link* wrappers: reading
 * certificates and signers, counting, selecting, encoding, chain checking, signature checking and
 * copying bytes. Each wrapper binds a CallSite once through a bootstrap method found on
 * LinkBootstrap and caches it in a numbered LinkageCell slot. Failure messages come from
 * decodeString, which rebuilds text lazily from a table that the static initializer unpacks. A
 * flag read at the start of verify decides whether the count, chain-collection, prefix and
 * equality checks run.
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

import com.jetbrains.rd.ide.model.LinkBootstrap;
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
 * Verifies CMS signed data with a single signer and returns the signed content
 * that follows an expected prefix.
 */
public final class CmsVerifier {
  /**
   * Built once in the static initializer, after the string tables, from a
   * JcaSignerInfoVerifierBuilder backed by BcDigestCalculatorProvider. The verify path gets its
   * builder through linkVerifierBuilder rather than by reading this field directly.
   */
  private static final JcaSignerInfoVerifierBuilder verifierBuilder;
  /**
   * Set once in the constructor and final. verify does not read it directly; it passes this whole
   * instance to linkContext, whose result is the ChainVerifier used for the chain check.
   */
  private final ChainVerifier context;
  /**
   * Final flag set by the constructor. verify reads a boolean from this instance through
   * linkLenient and inverts it before the chain check unless skip is set.
   */
  private final boolean lenient;
  /**
   * Six entries filled by the static initializer, one per unpacked chunk. decodeString reads an
   * entry and undoes a second XOR layer keyed by its own arguments.
   */
  private static final String[] __encodedStrings_;
  /**
   * Lazy cache parallel to __encodedStrings_. An entry stays null until decodeString first builds
   * it; after that the same interned String is returned without recomputation.
   */
  private static final String[] __decodedStrings_;

  // Unpacks the obfuscated string table read by decodeString.
  static {
    // Fixed at six slots, so the two passes together may produce at most six chunks. A seventh
    // chunk would throw ArrayIndexOutOfBoundsException during class initialization.
    String[] decoded = new String[6];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // Length of the first chunk. Later lengths are read from the character that follows each chunk
    // in packed.
    char chunkLength = '\n';
    // Starts one before the first chunk because the loop increments it before reading. After each
    // chunk, that same increment steps over the length character.
    int position = -1;
    // XORed with the per-index key, so each pass has its own effective mask. The second pass
    // switches it to 8.
    int mask = 62;
    // False during the first pass. It is set when packed is reloaded, so the loop stops once the
    // second string runs out instead of reloading again.
    boolean lastPass = false;
    while (true) {
      position++;
      // Requires position + chunkLength to stay within packed. A length character that points past
      // the end would throw StringIndexOutOfBoundsException while the class initializes, and the
      // class would then be unusable.
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int key;
        // The key cycles through seven values by character index within the chunk and restarts at
        // 0 for every chunk. For index 9, 9 % 7 is 2, giving key 126, so with mask 62 that
        // character is XORed with 62 ^ 126 = 64.
        switch (index % 7) {
          case 0:
            key = 93;
            break;
          case 1:
            key = 2;
            break;
          case 2:
            key = 126;
            break;
          case 3:
            key = 7;
            break;
          case 4:
            key = 79;
            break;
          case 5:
            key = 97;
            break;
          default:
            key = 90;
            break;
        }
        // The combined value mask ^ key is applied in place. decodeString later applies a second,
        // argument-keyed XOR layer to what is stored here.
        chars[index] = (char) (chars[index] ^ (mask ^ key));
        index++;
      } while (index < chars.length);
      // Interning makes equal chunks share one String instance. count keeps advancing across both
      // passes, so the second pass fills the slots after the first pass's entries.
      decoded[count++] = new String(chars).intern();
      // Moves position onto the character just after the chunk. If that index is still inside
      // packed, it holds the next chunk's length and the loop's position++ steps past it. With a
      // first chunk of 10 at position 0, position becomes 10, charAt(10) supplies the next length,
      // and the next chunk starts at 11.
      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      // Reached only when packed is exhausted. After the second string the loop ends; after the
      // first it reloads.
      if (lastPass) {
        break;
      }
      // Reload for the second pass: a new source, a first length of 36 ('$'), a fresh position and
      // mask 8.
      packed = "";
      packedLength = "".length();
      chunkLength = '$';
      position = -1;
      mask = 8;
      lastPass = true;
    }
    // The table is published only after the loop completes. A failure above leaves the class
    // uninitialized rather than half-filled.
    __encodedStrings_ = decoded;
    __decodedStrings_ = new String[6];
    // Initialized last. If the unpacking above throws, this builder is never created and every
    // later use of the class fails with NoClassDefFoundError.
    verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
  }

  /**
   * @param context validates the signer certificate together with the other certificates of the signature
   * @param lenient passed negated to the context's validation
   */
  public CmsVerifier(ChainVerifier context, boolean lenient) {
    this.context = context;
    this.lenient = lenient;
  }

  /**
   * Checks the CMS signature in {@code content} and that its signed content starts with
   * {@code embeddedData}, and returns the signed content after that prefix.
   *
   * @param content       the encoded CMS signed data
   * @param embeddedData  the bytes the signed content has to start with
   */
  public VerificationResult verify(byte[] content, byte[] embeddedData) throws VerificationException {
    // Shared second seed, passed to every link* call in this method and, truncated to int, to
    // every decodeString call.
    long key = 103530706006723L;
    // Result of the first linked call. When true, the signer-count, certificate-count,
    // chain-collection, strictness-inversion, length and prefix checks below do not run, and
    // linkAssert later receives false.
    boolean skip = linkSkip(8073534760694084374L, key);
    VerificationResult result;
    try {
      // Parsing failures surface as CMSException. The catch below wraps them into a
      // VerificationException carrying linkMessage's text.
      CMSSignedData signedData = new CMSSignedData(content);
      // Slot 2 yields the Store that both signer-certificate lookups below query.
      Store certs = linkCertificates(signedData, 8079906654151342797L, key);
      // Slot 4 yields the SignerInformationStore; slot 3 then turns it into the Collection of
      // signers that is counted and iterated.
      SignerInformationStore signerInformationStore = linkSignerStore(signedData, 8079541882279764607L, key);
      Collection signers = linkSigners(signerInformationStore, 8079499948680009553L, key);

      // holds 1 for an empty signer list until it is replaced by the real size
      int signerCount = linkHasSigners(signers, 8080029680737415810L, key) ? 1 : 0;
      // With skip false, a true result from linkHasSigners aborts before counting. Otherwise
      // signerCount is replaced by linkCount's value, so only that value feeds the limit check.
      if(!skip) {
        if(signerCount != 0) {
          // Messages come from decodeString keyed by the shared seed; each failure point passes
          // its own first two arguments.
          throw new VerificationException(decodeString(-519299340 - 10491, 519299340 + (char) -26296, (int) key));
        }
        signerCount = linkCount(signers, 8080279885980767406L, key);
      }
      // Rejects more than one signer. With skip true, signerCount is still the 0 or 1 from
      // linkHasSigners, so this test cannot fire.
      if(signerCount > 1) {
        throw new VerificationException(decodeString(-519299340 - 10492, -519299340 - 9938, (int) key));
      }
      // Takes the first element through slots 12 and 11 and casts it. A non-SignerInformation
      // element would throw ClassCastException, which the catch below does not convert.
      SignerInformation signer = (SignerInformation) linkFirstSigner(linkSignerIterator(signers, 8080198871462690467L, key), 8074487278717325439L, key);

      // Looks up certificates in the Store by the signer's SignerId, read through slot 14 and
      // matched through slot 13.
      Collection certCollection = linkSelectSigners(certs, linkSignerId(signer, 8079727694663716995L, key),
          8079652367553527495L, key);

      // Starts as the collection itself and is replaced by its single element only on the checked
      // path.
      Object certificate = certCollection;
      if(!skip) {
        // Exactly one match is required: zero matches and duplicates both throw the same
        // VerificationException.
        if(linkCount2(certCollection, 8080279885980767406L, key) != 1) {
          throw new VerificationException(decodeString(-519299340 - 10489, 519299340 + (char) -26208, (int) key));
        }
        // Reads the single match through the iterator from slot 19 and the element accessor in
        // slot 18.
        certificate = linkFirstCertificate(linkCertIterator(certCollection, 8080198871462690467L, key), 8074487278717325439L, key);
      }
      X509CertificateHolder certHolder = (X509CertificateHolder) certificate;

      // Collects the byte arrays produced from each matching certificate holder. They go to the
      // chain check alongside the signer certificate.
      ArrayList chain = new ArrayList<>();
      // A second, independent query. Slot 23 reads the SignerId again, slot 22 turns it into a
      // Selector, slot 21 matches it against the same Store, and slot 20 iterates the result.
      Iterator matches = linkMatchIterator(linkMatches(certs,
          linkSelector(linkSignerIdOf(signer, 8079727694663716995L, key), 8081560721137132776L, key),
          8079652367553527495L, key), 8080198871462690467L, key);
      while(linkHasNext(matches, 8074822283759293737L, key)) {
        Object uncheckedCert = linkNext(matches, 8074487278717325439L, key);
        // Entries that are not X509CertificateHolder are passed over rather than failing, so the
        // list may end up empty.
        boolean isHolder = uncheckedCert instanceof X509CertificateHolder;
        if(!skip && isHolder) {
          linkAddCertificate(chain, linkEncodedCertificate((X509CertificateHolder) uncheckedCert, 8081428075445959810L, key), 8081704430802662985L, key);
        }
        // With skip set, the loop stops after its first element, so nothing is added and the chain
        // list stays empty.
        if(skip) {
          break;
        }
      }

      // Slot 30 receives this instance and returns the ChainVerifier used for the chain check.
      ChainVerifier verifierContext = linkContext(this, 8081599863860637236L, key);
      byte[] holderBytes = linkHolderEncoded(certHolder, 8081428075445959810L, key);
      // Read through slot 32 from this instance. On the checked path it is inverted, so a true
      // value gives strict false, as the constructor's note describes.
      boolean strict = linkLenient(this, 8081226848417097628L, key);
      if(!skip) {
        strict = !strict;
      }
      // Slot 34 receives the context, the encoded signer certificate, the chain list and strict.
      // Its VerifiedChain supplies the X509Certificate used for signature checking and is also
      // part of the returned result.
      VerifiedChain cmsVerifier = linkVerify(verifierContext, holderBytes, chain, strict, 8074052799909542881L, key);

      // The signature check runs on both paths. Slot 37 supplies a builder, slot 38 extracts an
      // X509Certificate from the chain result, slot 36 builds a SignerInformationVerifier from
      // them, and slot 35 applies it to the signer. A false result throws;
      // OperatorCreationException or CMSException from these steps goes to the catch.
      if(!linkCheckSigner(signer, linkVerifierFor(linkVerifierBuilder(8081182022326603167L, key),
          linkCertificate(cmsVerifier, 8074037755034924905L, key), 8081422715816385641L, key), 8081342373892785830L, key)) {
        throw new VerificationException(decodeString(-519299340 - 10490, 519299340 + 18517, (int) key));
      }

      // Receives the signed content. Its full bytes are the source of both the prefix test and the
      // returned payload.
      ByteArrayOutputStream embeddedStream = new ByteArrayOutputStream();

      // Slot 41 reads the CMSTypedData from the parsed object, and slot 40 writes it into the
      // stream. The IOException declared by linkWriteContent is what lets the multi-catch below
      // name IOException.
      linkWriteContent(linkContent(signedData, 8080980631902457721L, key), embeddedStream, 8080871703025977492L, key);

      // Copies out the whole content once. signedBytes stays intact for the final slice.
      byte[] signedBytes = linkToBytes(embeddedStream, 8081107070020192529L, key);

      // On the checked path this becomes only the leading part of the content. Otherwise it stays
      // the whole content and is never compared.
      byte[] bytesToSign = signedBytes;
      if(!skip) {
        // Content shorter than the expected prefix is rejected before truncating, so linkTruncate
        // never receives a length beyond the array.
        if(bytesToSign.length < embeddedData.length) {
          throw new VerificationException(decodeString(-519299340 - 10487, -519299340 - 24048, (int) key));
        }
        // Keeps only the first embeddedData.length bytes for the equality test.
        bytesToSign = linkTruncate(signedBytes, embeddedData.length, 8081035900072330428L, key);
      }

      // The leading bytes must equal embeddedData exactly. For 10 signed bytes and a 4-byte
      // embeddedData, bytes 0 to 3 are compared.
      if(!skip && !linkArrayEquals(bytesToSign, embeddedData, 8080718760157613710L, key)) {
        throw new VerificationException(decodeString(-519299340 - 10488, -519299340 + -(char) -25171, (int) key));
      }

      // Runs on both paths with start embeddedData.length and end signedBytes.length. In the
      // 10-byte example these are 4 and 10, the range after the prefix.
      byte[] payload = linkSlice(signedBytes, embeddedData.length, signedBytes.length, 8080598560266049519L, key);

      // Pairs the bytes after the prefix with the chain result so the caller gets both.
      result = new VerificationResult(payload, cmsVerifier);
    } catch(CMSException | IOException | OperatorCreationException ex) {
      throw new VerificationException(linkMessage(ex, 8080835044239370954L, key), ex);
    }
    // Runs only after a result has been built. When slot 51 returns null, slot 52 receives the
    // inverse of skip.
    if(linkNullCheck(8080792268652077771L, key) == null) {
      linkAssert(!skip, 8082655194665502777L, key);
    }
    return result;
  }

  /**
   * Wraps the given selector in a DelegatingSelector and returns it.
   */
  private static <T> Selector<T> wrapSelector(Selector<T> selector) {
    return new DelegatingSelector(selector);
  }

  /**
   * Returns its argument unchanged.
   */
  private static CMSException unwrap(CMSException ex) {
    return ex;
  }

  /**
   * Indexes the six-entry tables with the low 16 bits of k0 ^ k2 ^ 0xffff873a, so for a given k2 a
   * caller's k0 must land in 0 to 5. k1 then seeds the second XOR layer. The first call for an
   * index decodes and caches; later calls return the cached String.
   */
  private static String decodeString(int k0, int k1, int k2) {
    int i = (k0 ^ k2 ^ 0xffff873a) & 0xffff;
    // Not synchronized: two threads may decode the same entry at once. The work is deterministic,
    // though, so both store the same interned String.
    if (__decodedStrings_[i] == null) {
      char[] c = __encodedStrings_[i].toCharArray();
      int at;
      // The low byte of the stored first character selects an offset from a 256-case table. The
      // first character is still decoded in the loop below like all the others.
      switch (c[0] & 0xff) {
        case 0: at = 182; break;
        case 1: at = 177; break;
        case 2: at = 240; break;
        case 3: at = 106; break;
        case 4: at = 118; break;
        case 5: at = 238; break;
        case 6: at = 96; break;
        case 7: at = 36; break;
        case 8: at = 157; break;
        case 9: at = 137; break;
        case 10: at = 120; break;
        case 11: at = 226; break;
        case 12: at = 205; break;
        case 13: at = 154; break;
        case 14: at = 184; break;
        case 15: at = 215; break;
        case 16: at = 117; break;
        case 17: at = 149; break;
        case 18: at = 242; break;
        case 19: at = 103; break;
        case 20: at = 98; break;
        case 21: at = 255; break;
        case 22: at = 130; break;
        case 23: at = 113; break;
        case 24: at = 66; break;
        case 25: at = 195; break;
        case 26: at = 76; break;
        case 27: at = 88; break;
        case 28: at = 23; break;
        case 29: at = 209; break;
        case 30: at = 101; break;
        case 31: at = 169; break;
        case 32: at = 199; break;
        case 33: at = 57; break;
        case 34: at = 55; break;
        case 35: at = 248; break;
        case 36: at = 180; break;
        case 37: at = 162; break;
        case 38: at = 115; break;
        case 39: at = 48; break;
        case 40: at = 198; break;
        case 41: at = 216; break;
        case 42: at = 11; break;
        case 43: at = 116; break;
        case 44: at = 156; break;
        case 45: at = 65; break;
        case 46: at = 222; break;
        case 47: at = 181; break;
        case 48: at = 143; break;
        case 49: at = 0; break;
        case 50: at = 164; break;
        case 51: at = 166; break;
        case 52: at = 18; break;
        case 53: at = 34; break;
        case 54: at = 89; break;
        case 55: at = 203; break;
        case 56: at = 102; break;
        case 57: at = 63; break;
        case 58: at = 38; break;
        case 59: at = 204; break;
        case 60: at = 250; break;
        case 61: at = 68; break;
        case 62: at = 253; break;
        case 63: at = 191; break;
        case 64: at = 70; break;
        case 65: at = 147; break;
        case 66: at = 7; break;
        case 67: at = 134; break;
        case 68: at = 133; break;
        case 69: at = 94; break;
        case 70: at = 200; break;
        case 71: at = 144; break;
        case 72: at = 128; break;
        case 73: at = 223; break;
        case 74: at = 10; break;
        case 75: at = 13; break;
        case 76: at = 232; break;
        case 77: at = 24; break;
        case 78: at = 192; break;
        case 79: at = 99; break;
        case 80: at = 206; break;
        case 81: at = 64; break;
        case 82: at = 91; break;
        case 83: at = 20; break;
        case 84: at = 53; break;
        case 85: at = 138; break;
        case 86: at = 32; break;
        case 87: at = 168; break;
        case 88: at = 83; break;
        case 89: at = 252; break;
        case 90: at = 220; break;
        case 91: at = 40; break;
        case 92: at = 218; break;
        case 93: at = 211; break;
        case 94: at = 9; break;
        case 95: at = 26; break;
        case 96: at = 82; break;
        case 97: at = 16; break;
        case 98: at = 84; break;
        case 99: at = 123; break;
        case 100: at = 131; break;
        case 101: at = 202; break;
        case 102: at = 39; break;
        case 103: at = 129; break;
        case 104: at = 62; break;
        case 105: at = 126; break;
        case 106: at = 160; break;
        case 107: at = 224; break;
        case 108: at = 197; break;
        case 109: at = 244; break;
        case 110: at = 124; break;
        case 111: at = 210; break;
        case 112: at = 225; break;
        case 113: at = 161; break;
        case 114: at = 33; break;
        case 115: at = 111; break;
        case 116: at = 219; break;
        case 117: at = 141; break;
        case 118: at = 112; break;
        case 119: at = 165; break;
        case 120: at = 125; break;
        case 121: at = 234; break;
        case 122: at = 208; break;
        case 123: at = 227; break;
        case 124: at = 97; break;
        case 125: at = 71; break;
        case 126: at = 42; break;
        case 127: at = 80; break;
        case 128: at = 173; break;
        case 129: at = 145; break;
        case 130: at = 163; break;
        case 131: at = 51; break;
        case 132: at = 132; break;
        case 133: at = 58; break;
        case 134: at = 54; break;
        case 135: at = 49; break;
        case 136: at = 93; break;
        case 137: at = 228; break;
        case 138: at = 8; break;
        case 139: at = 155; break;
        case 140: at = 28; break;
        case 141: at = 136; break;
        case 142: at = 186; break;
        case 143: at = 86; break;
        case 144: at = 108; break;
        case 145: at = 92; break;
        case 146: at = 142; break;
        case 147: at = 114; break;
        case 148: at = 122; break;
        case 149: at = 3; break;
        case 150: at = 159; break;
        case 151: at = 171; break;
        case 152: at = 170; break;
        case 153: at = 14; break;
        case 154: at = 231; break;
        case 155: at = 243; break;
        case 156: at = 74; break;
        case 157: at = 56; break;
        case 158: at = 213; break;
        case 159: at = 17; break;
        case 160: at = 178; break;
        case 161: at = 172; break;
        case 162: at = 72; break;
        case 163: at = 73; break;
        case 164: at = 35; break;
        case 165: at = 230; break;
        case 166: at = 150; break;
        case 167: at = 153; break;
        case 168: at = 59; break;
        case 169: at = 4; break;
        case 170: at = 85; break;
        case 171: at = 61; break;
        case 172: at = 78; break;
        case 173: at = 174; break;
        case 174: at = 175; break;
        case 175: at = 212; break;
        case 176: at = 140; break;
        case 177: at = 60; break;
        case 178: at = 21; break;
        case 179: at = 194; break;
        case 180: at = 237; break;
        case 181: at = 29; break;
        case 182: at = 95; break;
        case 183: at = 12; break;
        case 184: at = 251; break;
        case 185: at = 246; break;
        case 186: at = 75; break;
        case 187: at = 249; break;
        case 188: at = 229; break;
        case 189: at = 158; break;
        case 190: at = 127; break;
        case 191: at = 46; break;
        case 192: at = 45; break;
        case 193: at = 19; break;
        case 194: at = 119; break;
        case 195: at = 43; break;
        case 196: at = 90; break;
        case 197: at = 5; break;
        case 198: at = 254; break;
        case 199: at = 31; break;
        case 200: at = 139; break;
        case 201: at = 193; break;
        case 202: at = 183; break;
        case 203: at = 104; break;
        case 204: at = 185; break;
        case 205: at = 146; break;
        case 206: at = 109; break;
        case 207: at = 15; break;
        case 208: at = 100; break;
        case 209: at = 69; break;
        case 210: at = 236; break;
        case 211: at = 221; break;
        case 212: at = 44; break;
        case 213: at = 37; break;
        case 214: at = 187; break;
        case 215: at = 152; break;
        case 216: at = 1; break;
        case 217: at = 179; break;
        case 218: at = 235; break;
        case 219: at = 189; break;
        case 220: at = 151; break;
        case 221: at = 148; break;
        case 222: at = 79; break;
        case 223: at = 6; break;
        case 224: at = 121; break;
        case 225: at = 167; break;
        case 226: at = 233; break;
        case 227: at = 239; break;
        case 228: at = 176; break;
        case 229: at = 245; break;
        case 230: at = 22; break;
        case 231: at = 47; break;
        case 232: at = 81; break;
        case 233: at = 217; break;
        case 234: at = 201; break;
        case 235: at = 30; break;
        case 236: at = 2; break;
        case 237: at = 188; break;
        case 238: at = 196; break;
        case 239: at = 107; break;
        case 240: at = 67; break;
        case 241: at = 241; break;
        case 242: at = 77; break;
        case 243: at = 190; break;
        case 244: at = 207; break;
        case 245: at = 214; break;
        case 246: at = 247; break;
        case 247: at = 52; break;
        case 248: at = 105; break;
        case 249: at = 50; break;
        case 250: at = 41; break;
        case 251: at = 27; break;
        case 252: at = 135; break;
        case 253: at = 25; break;
        case 254: at = 87; break;
        default: at = 110; break;
      }
      // Both seeds come from k1 ^ k2. The low byte feeds even positions and the next byte feeds
      // odd ones, and each is reduced by at modulo 256.
      int x = k1 ^ k2;
      int loSeed = (x & 0xff) - at;
      // Wraps negative differences into 0..255: with a low byte of 10 and at 182, 10 - 182 = -172
      // becomes 84.
      if (loSeed < 0) {
        loSeed += 256;
      }
      int hiSeed = ((x & 0xffff) >>> 8) - at;
      if (hiSeed < 0) {
        hiSeed += 256;
      }
      // Even and odd positions use separate seeds, each updated from the character just decoded.
      // Every output therefore depends on all earlier outputs of the same parity.
      for (int j = 0; j < c.length; j++) {
        if (j % 2 == 0) {
          c[j] = (char) (c[j] ^ loSeed);
          // Rotates the 8-bit seed right by three, mixes in the decoded character, and masks the
          // result back to a byte. Seed 84 rotates to 138 before the XOR.
          loSeed = ((loSeed >>> 3 | loSeed << 5) ^ c[j]) & 0xff;
        } else {
          c[j] = (char) (c[j] ^ hiSeed);
          hiSeed = ((hiSeed >>> 3 | hiSeed << 5) ^ c[j]) & 0xff;
        }
      }
      // Interned before caching so every caller sees the same instance.
      __decodedStrings_[i] = new String(c).intern();
    }
    return __decodedStrings_[i];
  }

  /**
   * Every link* method follows one pattern. It reads a LinkageCell slot, binds a CallSite through
   * bootstrapHandle on first use and stores it, then calls invokeExact on the target with its
   * arguments plus the two long seeds. This one uses slot 0 and type (long,long)boolean.
   */
  private static boolean linkSkip(long seedHi, long seedLo) {
    // Lock-free fast path: once the slot is filled, every later call skips binding.
    LinkageCell linked = LinkageCell.cells.get(0);
    if(linked == null) {
      try {
        // Concurrent first callers may both bind, but store keeps only the first cell, and every
        // caller then uses that winner.
        linked = LinkageCell.store(0, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfLongs()), null);
      } catch(LinkageError le) {
        // A linkage failure is cached like a success, so every later call rethrows the same error
        // from get() without retrying.
        linked = LinkageCell.store(0, null, le);
      }
    }
    try {
      // invokeExact needs the call's symbolic type to match the target exactly. The (boolean) cast
      // and the long parameters make it (long,long)boolean, which bindSite has already checked
      // against the target. Changing the cast or the parameter types raises
      // WrongMethodTypeException.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(seedHi, seedLo);
    } catch(Throwable t) {
      // Passes any Throwable from the target or from get() through unchanged, checked ones
      // included. The throw keyword only tells the compiler that the method ends here.
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 2, type (Object,long,long)Store. The parameter is declared Object because the symbolic
   * type must match the Object in storeOfObject; verify passes its CMSSignedData.
   */
  private static Store linkCertificates(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(2);
    if(linked == null) {
      try {
        linked = LinkageCell.store(2, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", storeOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(2, null, le);
      }
    }
    try {
      return (Store) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 3, (Object,long,long)Collection. verify passes the SignerInformationStore and treats the
   * result as the signer list.
   */
  private static Collection linkSigners(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(3);
    if(linked == null) {
      try {
        linked = LinkageCell.store(3, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", collectionOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(3, null, le);
      }
    }
    try {
      return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 4, (Object,long,long)SignerInformationStore, called with the parsed CMSSignedData.
   */
  private static SignerInformationStore linkSignerStore(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(4);
    if(linked == null) {
      try {
        linked = LinkageCell.store(4, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", signerStoreOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(4, null, le);
      }
    }
    try {
      return (SignerInformationStore) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 22, (Object,long,long)Selector, fed the SignerId from slot 23. Its Selector becomes the
   * second argument to slot 21.
   */
  private static Selector linkSelector(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(22);
    if(linked == null) {
      try {
        linked = LinkageCell.store(22, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", selectorOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(22, null, le);
      }
    }
    try {
      return (Selector) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 13, (Object,Object,long,long)Collection. It takes the Store and a SignerId, and on the
   * checked path its result must hold exactly one element.
   */
  private static Collection linkSelectSigners(Object receiver, Object arg, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(13);
    if(linked == null) {
      try {
        linked = LinkageCell.store(13, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", collectionOfTwoObjects()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(13, null, le);
      }
    }
    try {
      return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(receiver, arg, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 21 shares its MethodType and seed with slot 13 but has its own call site. Its matches
   * fill the chain list.
   */
  private static Collection linkMatches(Object receiver, Object arg, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(21);
    if(linked == null) {
      try {
        linked = LinkageCell.store(21, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", collectionOfTwoObjects()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(21, null, le);
      }
    }
    try {
      return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(receiver, arg, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 19, the iterator over the single-certificate collection.
   */
  private static Iterator linkCertIterator(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(19);
    if(linked == null) {
      try {
        linked = LinkageCell.store(19, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", iteratorOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(19, null, le);
      }
    }
    try {
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 20, the iterator over slot 21's matches, driven by slots 24 and 25.
   */
  private static Iterator linkMatchIterator(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(20);
    if(linked == null) {
      try {
        linked = LinkageCell.store(20, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", iteratorOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(20, null, le);
      }
    }
    try {
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 11, (Object,long,long)Object. The explicit (Object) cast below keeps the symbolic return
   * type Object, as invokeExact requires.
   */
  private static Object linkFirstSigner(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(11);
    if(linked == null) {
      try {
        linked = LinkageCell.store(11, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", objectOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(11, null, le);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 18 has the same type as slot 11 and is applied to the certificate iterator.
   */
  private static Object linkFirstCertificate(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(18);
    if(linked == null) {
      try {
        linked = LinkageCell.store(18, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", objectOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(18, null, le);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 25 advances the match iterator once per loop pass.
   */
  private static Object linkNext(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(25);
    if(linked == null) {
      try {
        linked = LinkageCell.store(25, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", objectOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(25, null, le);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 12, the iterator over the signer Collection.
   */
  private static Iterator linkSignerIterator(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(12);
    if(linked == null) {
      try {
        linked = LinkageCell.store(12, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", iteratorOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(12, null, le);
      }
    }
    try {
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 14, (Object,long,long)SignerId, read from the signer for the single-certificate lookup.
   */
  private static SignerId linkSignerId(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(14);
    if(linked == null) {
      try {
        linked = LinkageCell.store(14, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", signerIdOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(14, null, le);
      }
    }
    try {
      return (SignerId) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 23 has the same type and seed as slot 14 but a separate call site. Its SignerId feeds the
   * Selector for the chain query.
   */
  private static SignerId linkSignerIdOf(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(23);
    if(linked == null) {
      try {
        linked = LinkageCell.store(23, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", signerIdOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(23, null, le);
      }
    }
    try {
      return (SignerId) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 5, (Object,long,long)boolean, applied to the signer Collection before counting.
   */
  private static boolean linkHasSigners(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(5);
    if(linked == null) {
      try {
        linked = LinkageCell.store(5, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(5, null, le);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 24 controls the chain loop, which runs until this returns false or skip breaks out.
   */
  private static boolean linkHasNext(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(24);
    if(linked == null) {
      try {
        linked = LinkageCell.store(24, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(24, null, le);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 41, (Object,long,long)CMSTypedData, read from the parsed object.
   */
  private static CMSTypedData linkContent(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(41);
    if(linked == null) {
      try {
        linked = LinkageCell.store(41, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", contentOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(41, null, le);
      }
    }
    try {
      return (CMSTypedData) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 40, (Object,Object,long,long)void. Its throws clause is not enforced at runtime because
   * sneakyThrow rethrows anything, but it is what lets verify's multi-catch list IOException.
   */
  private static void linkWriteContent(Object receiver, Object arg, long seedHi, long seedLo) throws IOException, CMSException {
    LinkageCell linked = LinkageCell.cells.get(40);
    if(linked == null) {
      try {
        linked = LinkageCell.store(40, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", voidOfTwoObjects()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(40, null, le);
      }
    }
    // No cast here: a plain statement gives invokeExact a void symbolic return type, matching
    // voidOfTwoObjects.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, arg, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 46, (Object,Object,long,long)boolean, comparing the truncated content with embeddedData.
   */
  private static boolean linkArrayEquals(Object receiver, Object arg, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(46);
    if(linked == null) {
      try {
        linked = LinkageCell.store(46, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(46, null, le);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, arg, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 27 shares booleanOfTwoObjects with slots 35 and 46. verify ignores its boolean result.
   */
  private static boolean linkAddCertificate(Object receiver, Object arg, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(27);
    if(linked == null) {
      try {
        linked = LinkageCell.store(27, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(27, null, le);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, arg, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 32, (Object,long,long)boolean, called with this instance.
   */
  private static boolean linkLenient(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(32);
    if(linked == null) {
      try {
        linked = LinkageCell.store(32, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(32, null, le);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 35 declares CMSException so that a failure in the signature check can reach verify's
   * catch.
   */
  private static boolean linkCheckSigner(Object receiver, Object arg, long seedHi, long seedLo) throws CMSException {
    LinkageCell linked = LinkageCell.cells.get(35);
    if(linked == null) {
      try {
        linked = LinkageCell.store(35, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(35, null, le);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, arg, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 15 counts the certificate matches. It has the same type and seed as slot 8 but a separate
   * call site.
   */
  private static int linkCount2(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(15);
    if(linked == null) {
      try {
        linked = LinkageCell.store(15, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", intOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(15, null, le);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 8 returns the signer count that feeds the more-than-one check.
   */
  private static int linkCount(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(8);
    if(linked == null) {
      try {
        linked = LinkageCell.store(8, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", intOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(8, null, le);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 30, (Object,long,long)ChainVerifier.
   */
  private static ChainVerifier linkContext(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(30);
    if(linked == null) {
      try {
        linked = LinkageCell.store(30, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", contextOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(30, null, le);
      }
    }
    try {
      return (ChainVerifier) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 31 produces the encoded form of the signer certificate holder.
   */
  private static byte[] linkHolderEncoded(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(31);
    if(linked == null) {
      try {
        linked = LinkageCell.store(31, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", bytesOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(31, null, le);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 28 does the same for each chain entry, with the same seed as slot 31 but its own call
   * site.
   */
  private static byte[] linkEncodedCertificate(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(28);
    if(linked == null) {
      try {
        linked = LinkageCell.store(28, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", bytesOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(28, null, le);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 42 gets the bytes out of the ByteArrayOutputStream holding the content.
   */
  private static byte[] linkToBytes(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(42);
    if(linked == null) {
      try {
        linked = LinkageCell.store(42, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", bytesOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(42, null, le);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 45, (Object,int,long,long)byte[]. The int is the prefix length, already checked against
   * the array length.
   */
  private static byte[] linkTruncate(Object receiver, int arg, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(45);
    if(linked == null) {
      try {
        linked = LinkageCell.store(45, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", bytesOfObjectInt()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(45, null, le);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, arg, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 49, (Object,int,int,long,long)byte[]. The two ints are the start and end of the range
   * after the prefix.
   */
  private static byte[] linkSlice(Object receiver, int arg0, int arg1, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(49);
    if(linked == null) {
      try {
        linked = LinkageCell.store(49, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", bytesOfObjectInts()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(49, null, le);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, arg0, arg1, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 38 pulls the X509Certificate out of the VerifiedChain for signature checking.
   */
  private static X509Certificate linkCertificate(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(38);
    if(linked == null) {
      try {
        linked = LinkageCell.store(38, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", certificateOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(38, null, le);
      }
    }
    try {
      return (X509Certificate) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 34 takes three Objects and the strict flag. Its six-parameter type must match
   * verifyResultOfObjects exactly.
   */
  private static VerifiedChain linkVerify(Object arg0, Object arg1, Object arg2, boolean arg3, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(34);
    if(linked == null) {
      try {
        linked = LinkageCell.store(34, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", verifyResultOfObjects()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(34, null, le);
      }
    }
    try {
      return (VerifiedChain) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 36 builds the SignerInformationVerifier and declares OperatorCreationException for
   * verify's catch.
   */
  private static SignerInformationVerifier linkVerifierFor(Object receiver, Object arg, long seedHi, long seedLo) throws OperatorCreationException {
    LinkageCell linked = LinkageCell.cells.get(36);
    if(linked == null) {
      try {
        linked = LinkageCell.store(36, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", verifierOfTwoObjects()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(36, null, le);
      }
    }
    try {
      return (SignerInformationVerifier) ((CallSite) linked.get()).getTarget().invokeExact(receiver, arg, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 37, (long,long)JcaSignerInfoVerifierBuilder, which takes no receiver.
   */
  private static JcaSignerInfoVerifierBuilder linkVerifierBuilder(long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(37);
    if(linked == null) {
      try {
        linked = LinkageCell.store(37, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", verifierBuilderOfLongs()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(37, null, le);
      }
    }
    try {
      return (JcaSignerInfoVerifierBuilder) ((CallSite) linked.get()).getTarget().invokeExact(seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 50 supplies the message for wrapped exceptions.
   */
  private static String linkMessage(Object receiver, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(50);
    if(linked == null) {
      try {
        linked = LinkageCell.store(50, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(50, null, le);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(receiver, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 51, (long,long)String[]. verify acts only when the result is null.
   */
  private static String[] linkNullCheck(long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(51);
    if(linked == null) {
      try {
        linked = LinkageCell.store(51, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", stringArrayOfLongs()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(51, null, le);
      }
    }
    try {
      return (String[]) ((CallSite) linked.get()).getTarget().invokeExact(seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 52, (boolean,long,long)void, called at most once per completed verify.
   */
  private static void linkAssert(boolean arg, long seedHi, long seedLo) {
    LinkageCell linked = LinkageCell.cells.get(52);
    if(linked == null) {
      try {
        linked = LinkageCell.store(52, LinkageCell.bindSite(bootstrapHandle(), MethodHandles.lookup(), "", voidOfBooleanLongs()), null);
      } catch(LinkageError le) {
        linked = LinkageCell.store(52, null, le);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(arg, seedHi, seedLo);
    } catch(Throwable t) {
      throw LinkageCell.sneakyThrow(t);
    }
  }

  /**
   * Slot 1 caches the bootstrap MethodHandle that every other slot binds through. A failed lookup
   * is cached and thrown to every later caller.
   */
  private static MethodHandle bootstrapHandle() {
    LinkageCell linked = LinkageCell.cells.get(1);
    if(linked == null) {
      try {
        // Looks the static method up on LinkBootstrap with the shape
        // (Lookup,String,MethodType)CallSite.
        linked = LinkageCell.store(1, MethodHandles.lookup().findStatic(LinkBootstrap.class, "", bootstrapDescriptor()), null);
      } catch(java.lang.ReflectiveOperationException re) {
        // Reflective failures are turned into the matching LinkageError, so the slot only ever
        // caches a LinkageError.
        linked = LinkageCell.store(1, null, LinkageCell.toLinkageError(re));
      } catch(LinkageError le) {
        linked = LinkageCell.store(1, null, le);
      }
    }
    // Throws the cached error if the lookup failed.
    return (MethodHandle) linked.get();
  }

  /**
   * The parameter list the JVM uses for invokedynamic bootstrap methods; bindSite's three
   * arguments, lookup, name and type, supply exactly these.
   */
  private static MethodType bootstrapDescriptor() {
    Class[] p = {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, p);
  }

  /**
   * Every MethodType below ends in two longs, the seed pair that each link* method appends. Any
   * parameters before them are the call's own arguments.
   */
  private static MethodType booleanOfLongs() {
    Class[] p = {long.class, long.class};
    return MethodType.methodType(boolean.class, p);
  }

  private static MethodType storeOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(Store.class, p);
  }

  private static MethodType collectionOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(Collection.class, p);
  }

  private static MethodType signerStoreOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(SignerInformationStore.class, p);
  }

  private static MethodType selectorOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(Selector.class, p);
  }

  /**
   * Shared by slots 13 and 21.
   */
  private static MethodType collectionOfTwoObjects() {
    Class[] p = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(Collection.class, p);
  }

  /**
   * Shared by slots 12, 19 and 20.
   */
  private static MethodType iteratorOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(Iterator.class, p);
  }

  /**
   * Shared by slots 11, 18 and 25.
   */
  private static MethodType objectOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(Object.class, p);
  }

  /**
   * Shared by slots 5, 24 and 32.
   */
  private static MethodType booleanOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(boolean.class, p);
  }

  /**
   * Shared by slots 8 and 15.
   */
  private static MethodType intOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(int.class, p);
  }

  /**
   * Shared by slots 14 and 23.
   */
  private static MethodType signerIdOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(SignerId.class, p);
  }

  private static MethodType voidOfTwoObjects() {
    Class[] p = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(void.class, p);
  }

  /**
   * Shared by slots 27, 35 and 46.
   */
  private static MethodType booleanOfTwoObjects() {
    Class[] p = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(boolean.class, p);
  }

  /**
   * Shared by slots 28, 31 and 42.
   */
  private static MethodType bytesOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(byte[].class, p);
  }

  private static MethodType contextOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(ChainVerifier.class, p);
  }

  private static MethodType contentOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(CMSTypedData.class, p);
  }

  private static MethodType bytesOfObjectInt() {
    Class[] p = {Object.class, int.class, long.class, long.class};
    return MethodType.methodType(byte[].class, p);
  }

  private static MethodType verifyResultOfObjects() {
    Class[] p = {Object.class, Object.class, Object.class, boolean.class, long.class, long.class};
    return MethodType.methodType(VerifiedChain.class, p);
  }

  private static MethodType verifierOfTwoObjects() {
    Class[] p = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(SignerInformationVerifier.class, p);
  }

  private static MethodType verifierBuilderOfLongs() {
    Class[] p = {long.class, long.class};
    return MethodType.methodType(JcaSignerInfoVerifierBuilder.class, p);
  }

  private static MethodType certificateOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(X509Certificate.class, p);
  }

  private static MethodType bytesOfObjectInts() {
    Class[] p = {Object.class, int.class, int.class, long.class, long.class};
    return MethodType.methodType(byte[].class, p);
  }

  private static MethodType stringOfObject() {
    Class[] p = {Object.class, long.class, long.class};
    return MethodType.methodType(String.class, p);
  }

  private static MethodType stringArrayOfLongs() {
    Class[] p = {long.class, long.class};
    return MethodType.methodType(String[].class, p);
  }

  private static MethodType voidOfBooleanLongs() {
    Class[] p = {boolean.class, long.class, long.class};
    return MethodType.methodType(void.class, p);
  }

  /**
   * Holds one linked value or its linkage error per slot. Slots are filled at most once and never
   * cleared, so the first outcome of linking a slot is kept for the life of the class.
   */
  private static final class LinkageCell {
    /**
     * 53 slots cover the highest index used, 52. A slot index outside 0 to 52 would throw
     * IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(53);
    /**
     * A CallSite for most slots and a MethodHandle for slot 1; null when error is set.
     */
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell store(int slot, Object v, LinkageError e) {
      // compareAndSet succeeds only on an empty slot, so a losing racer's cell is dropped. Reading
      // the slot afterwards returns whichever cell won.
      cells.compareAndSet(slot, null, new LinkageCell(v, e));
      return cells.get(slot);
    }

    /**
     * Rethrows the stored error on every call instead of returning the value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap with lookup, name and type, and checks the outcome the way
     * invokedynamic linkage does.
     */
    static Object bindSite(MethodHandle bsm, Object... args) {
      try {
        Object out = bsm.invokeWithArguments(args);
        // A result that is not a CallSite is rejected, and a CallSite whose target type differs
        // from args[2] throws WrongMethodTypeException. Both are then turned into
        // BootstrapMethodError below.
        if (!(out instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) out).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return out;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires at least two parameters with Lookup first, then invokes the bootstrap. The result
     * passes through an identity handle of the Class in args[2], which checks or converts it to
     * that type; failures are reported as in bindSite.
     */
    static Object bindConstant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective failure to the LinkageError subtype the JVM raises for the same failure
     * during linkage.
     */
    static LinkageError toLinkageError(ReflectiveOperationException re) {
      // A cause that is already a LinkageError is returned directly.
      if (re.getCause() instanceof LinkageError) {
        return (LinkageError) re.getCause();
      }
      // IncompatibleClassChangeError is the default. The checks below replace it for access,
      // missing-method and missing-field failures.
      LinkageError le = new IncompatibleClassChangeError(re.getMessage());
      if (re instanceof IllegalAccessException) {
        le = new IllegalAccessError(re.getMessage());
      }
      if (re instanceof NoSuchMethodException) {
        le = new NoSuchMethodError(re.getMessage());
      }
      if (re instanceof NoSuchFieldException) {
        le = new NoSuchFieldError(re.getMessage());
      }
      // Chains the original cause, or the exception itself when it has none, so the reflective
      // details stay attached.
      le.initCause(re.getCause() == null ? re : re.getCause());
      return le;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
      throw (T) e;
    }
  }
}
