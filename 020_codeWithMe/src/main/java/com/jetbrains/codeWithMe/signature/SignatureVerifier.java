/*
 * Checks a CMS signed-data blob against the bytes the caller expects, and on success returns the
 * signed content that follows those bytes, paired with a SignatureChecker built from the signer's
 * certificate. The verify method parses the blob with Bouncy Castle, picks the single signer and
 * its certificate, collects encoded certificates, checks the signer information, and compares the
 * content prefix with rawData, throwing VerificationException at each failed step. Most library
 * calls go through private static helpers. Each helper links a CallSite once through a bootstrap
 * handle found in Bootstrap and keeps it in a fixed slot of the shared CallSiteCell.cells array.
 * Error messages come from decodeString, which reads the table filled by the static initializer.
 */
package com.jetbrains.codeWithMe.signature;

import com.jetbrains.codeWithMe.model.Bootstrap;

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
import java.util.List;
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

public final class SignatureVerifier {
  /**
   * Assigned once, at the end of the static initializer, only after the string table has been
   * unpacked, so the class must finish initializing before any instance exists. It is built over a
   * BcDigestCalculatorProvider.
   */
  private static final JcaSignerInfoVerifierBuilder verifierBuilder;

  /**
   * Supplied per instance. verify hands this verifier to a linked call whose SignatureContext
   * result is fed into the SignatureChecker.
   */
  private final SignatureContext context;

  /**
   * Supplied per instance. verify reads it back through a linked call before building the
   * SignatureChecker.
   */
  private final boolean lenient;

  /**
   * Holds the packed entries unpacked by the static initializer. decodeString indexes it by a
   * mixed index and only reads it; the cleartext goes to decodedStrings.
   */
  private static final String[] encodedStrings;

  /**
   * A lazy cache parallel to encodedStrings, with the same length of 6. An entry stays null until
   * decodeString first produces it. After that, the interned result is returned directly.
   */
  private static final String[] decodedStrings;

  // Unpacks the encoded string table read by decodeString
  static {
    // Collects unpacked chunks in order. count is the next free slot, and the fixed size of 6
    // matches decodedStrings.
    String[] unpacked = new String[6];
    int count = 0;
    String packed = "";
    int packedLength = ""
        .length();
    // The first chunk length is the char value itself ('\n' is 10). Each later length is read from
    // the character that sits right after the previous chunk.
    char chunkLength = '\n';
    int offset = -1;
    unpack: while (true) {
      // The per-source seed. It is XORed together with a position-dependent salt into every
      // character of a chunk.
      int seed = 109;
      offset++;
      // offset was just advanced past the length character, so the chunk covers the chunkLength
      // characters that follow it.
      String chunk = packed.substring(offset, offset + chunkLength);
      // mode picks what happens when a chunk finishes. The default branch still has a second
      // source to move to. Mode 0 is the last source and assigns the static fields.
      int mode = -1;
      while (true) {
        int currentMode = mode;
        int previousMode = mode;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int position = 0;
        int limit = charCount;
        char[] buffer = chars;
        int key = seed;
        int done;
        // A chunk of zero or one characters starts at the transform step. A longer one starts at
        // the length check. In both cases, one character is transformed per pass, until position
        // reaches limit.
        if (charCount <= 1) {
          done = 0;
        } else {
          done = 1;
        }
        while (true) {
          if (done != 0) {
            int savedLimit = limit;
            char[] savedBuffer = buffer;
            int savedKey = key;
            limit = savedLimit;
            // The whole chunk has been transformed once position reaches the saved limit. Only
            // then is it turned into an interned string and stored.
            if (savedLimit <= position) {
              String text = new String(buffer).intern();
              int finalLimit = limit;
              switch (currentMode) {
                case 0:
                  unpacked[count++] = text;
                  // Moves offset past the finished chunk. If more input remains, the character
                  // found there becomes the next chunk's length and the loop continues within the
                  // same source.
                  if ((offset += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(offset);
                    break;
                  }
                  // The last source is exhausted. The table and the empty cache are published, and
                  // the verifier builder is created, before the outer loop is left.
                  encodedStrings = unpacked;
                  decodedStrings = new String[6];
                  verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
                  break unpack;
                default:
                  unpacked[count++] = text;
                  if ((offset += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(offset);
                    continue unpack;
                  }
                  // The first source is exhausted. The input is switched to the second source with
                  // its own first chunk length, and the code below resets the seed to 16 and sets
                  // mode 0.
                  packed = "";
                  packedLength = ""
                      .length();
                  chunkLength = '$';
                  offset = -1;
                  break;
              }
              // The second source uses seed 16, where the first used 109. The two sources are
              // therefore transformed with different masks.
              seed = 16;
              offset++;
              chunk = packed.substring(offset, offset + chunkLength);
              mode = 0;
              break;
            }
            done = 0;
            continue;
          }
          int stepKey = key;
          char[] target = buffer;
          int index = position;
          while (true) {
            char[] output = target;
            int slot = index;
            int mask = stepKey;
            char original = target[index];
            int salt;
            // The salt repeats with period 7 in the character position, so characters 0 and 7 of a
            // chunk get the same salt of 120.
            switch (position % 7) {
              case 0:
                salt = 120;
                break;
              case 1:
                salt = 58;
                break;
              case 2:
                salt = 93;
                break;
              case 3:
                salt = 20;
                break;
              case 4:
                salt = 43;
                break;
              case 5:
                salt = 103;
                break;
              default:
                salt = 89;
                break;
            }
            // Each character is XORed with seed ^ salt. For example, with seed 109 at position 0
            // the salt is 120, and 109 ^ 120 = 21, so that character is XORed with 21. Applying
            // the same mask again would restore it.
            output[slot] = (char) (original ^ (mask ^ salt));
            position++;
            // Both seeds used here are nonzero, so after every character control returns to the
            // length check instead of staying in this inner loop.
            if (key != 0) {
              done = 1;
              break;
            }
            stepKey = key;
            target = buffer;
            index = key;
          }
        }
      }
    }
  }

  /**
   * Only stores the two values. The certificate and signature work happens per call, in verify.
   */
  public SignatureVerifier(SignatureContext context, boolean lenient) {
    this.context = context;
    this.lenient = lenient;
  }

  /**
   * Parses signature as CMS signed data, selects one signer and its matching certificate, verifies
   * them, and returns the part of the signed content that follows rawData, wrapped with the
   * checker. Bouncy Castle and I/O failures are rethrown as VerificationException, with the
   * original kept as the cause.
   */
  public VerifiedData verify(byte[] signature, byte[] rawData) throws VerificationException {
    // siteKey is passed as the trailing argument of every linked helper, and its low 32 bits are
    // the third argument of decodeString.
    long siteKey = 113466429939348L;
    // Each labelled block below tests state. The checks described in these comments are the ones
    // taken when state is null.
    String[] state = loadStrings(2066171527124244156L, siteKey);
    VerifiedData result;
    try {
      // Parsing the raw bytes happens first. A malformed blob throws CMSException here, which the
      // catch at the end turns into a VerificationException.
      CMSSignedData cms = new CMSSignedData(signature);
      // This store is queried twice below: once for the signer's certificate, and once for the
      // certificates gathered into certList.
      Store certificates = signedDataStore(cms, 2073476327211549468L, siteKey);
      // The store is fetched through one linked call and converted to a collection through
      // another. The resulting signerInfos drives the signer count checks.
      Collection signerInfos = signerCollection(signerInfoStore(cms, 2073346021047203838L, siteKey), 2073567516431243529L, siteKey);

      Object signerEntry;
      pickSigner: {
        int signerCount;
        countSigners: {
          // signerCount briefly holds a flag: 1 when the collection is empty, 0 otherwise. It is
          // only replaced by the real size further down.
          signerCount = isEmpty(signerInfos, 2073044314167827341L, siteKey) ? 1 : 0;
          if (state != null) {
            break countSigners;
          }
          if (signerCount != 0) {
            // An empty signer collection is rejected before any size is read.
            throw new VerificationException(decodeString(1983875520 + 32576, 1983875520 + (char) -9211, (int) siteKey));
          }
          signerEntry = signerInfos;
          if (state != null) {
            break pickSigner;
          }
          // The same variable now holds the actual size, so the check below sees a real count.
          signerCount = size(signerEntry, 2072932826599700234L, siteKey);
        }
        // More than one signer is rejected. Because an empty collection was already rejected,
        // exactly one signer remains. For example, a size of 2 throws here and a size of 1
        // continues.
        if (signerCount > 1) {
          throw new VerificationException(decodeString(1983875520 + 32577, 1983875520 + (char) -3364, (int) siteKey));
        }
        // With one signer known, the first element of the collection's iterator is that signer.
        signerEntry = firstElement(iteratorOf(signerInfos, 2073142303843753128L, siteKey), 2065038879924660003L, siteKey);
      }

      // The cast works only if the linked calls above return SignerInformation elements. Anything
      // else fails here with ClassCastException, which is not among the caught types.
      SignerInformation signerInfo = (SignerInformation) signerEntry;
      // Looks up certificates in the store by the signer's SignerId. The result must hold exactly
      // one entry, checked below.
      Collection signingCerts = selectSigners(certificates, signerIdOf(signerInfo, 2073498401755100207L, siteKey),
          2073750938729513389L, siteKey);

      Object certEntry;
      pickCertificate: {
        certEntry = signingCerts;
        if (state != null) {
          break pickCertificate;
        }
        // Both zero and several matching certificates are rejected. A count of 1 is the only value
        // that continues.
        if (certificateCount(certEntry, 2072932826599700234L, siteKey) != 1) {
          throw new VerificationException(decodeString(1983875520 + 32578, -1983875520 + -(char) -10906, (int) siteKey));
        }
        // After the count check, the first element of the matches is the signer's certificate.
        certEntry = firstElementOf(iteratorOfMatches(signingCerts, 2073142303843753128L, siteKey), 2065038879924660003L, siteKey);
      }

      X509CertificateHolder signingCert = (X509CertificateHolder) certEntry;
      // Accumulates the encoded bytes of each matching certificate holder, in iteration order, for
      // the SignatureChecker.
      List<byte[]> certList = new ArrayList<>();
      // A second query against the same store, this time through a Selector built from the
      // signer's id. Its iterator feeds the loop below.
      Iterator certIterator = iteratorOfCerts(matchingCertificates(certificates,
          selectorOf(signerIdOfInfo(signerInfo, 2073498401755100207L, siteKey), 2073626153442258136L, siteKey),
          2073750938729513389L, siteKey), 2073142303843753128L, siteKey);
      // hasNext and next go through linked calls. The loop ends when the linked hasNext returns
      // false.
      while (hasNext(certIterator, 2067076835524640476L, siteKey)) {
        Object cert = next(certIterator, 2065038879924660003L, siteKey);
        // Entries that are not X509CertificateHolder instances are skipped instead of failing the
        // call.
        boolean isHolder = cert instanceof X509CertificateHolder;
        if (state == null && isHolder) {
          addCertificate(certList, encodedCertificate((X509CertificateHolder) cert, 2073892887119328510L, siteKey),
              2073781512780468648L, siteKey);
        }
        if (state != null) {
          break;
        }
      }

      // The context and lenient flag are read back through linked calls that receive this
      // verifier, not through direct field reads.
      SignatureContext verifierContext = contextOf(this, 2071785820151756244L, siteKey);
      // The encoded bytes of the signer's certificate become the checker's key material, separate
      // from certList.
      byte[] signerBytes = encodedKey(signingCert, 2073892887119328510L, siteKey);
      boolean lenientMode = lenientFlag(this, 2071656454468050489L, siteKey);
      if (state == null) {
        lenientMode = !lenientMode;
      }
      // The checker is built before the signature check, because the certificate used to verify
      // the signer information is taken from this checker.
      SignatureChecker checker = newSignatureChecker(verifierContext, signerBytes, certList, lenientMode, 2065703774242966273L, siteKey);

      // A false result from the linked verification rejects the blob. OperatorCreationException
      // from building the verifier is caught below.
      if (!verifySignerInfo(signerInfo,
          newVerifier(verifierBuilderFactory(2071900209161923400L, siteKey), certificateOf(checker, 2065627036104086401L, siteKey),
              2071851932387460669L, siteKey), 2072063561705879454L, siteKey)) {
        throw new VerificationException(decodeString(1983875520 + 32579, 1983875520 + (char) -8760, (int) siteKey));
      }

      // Receives the encapsulated signed content. This content is what gets compared with rawData
      // and sliced for the result.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      // IOException and CMSException thrown while writing the content reach the catch below,
      // because pass rethrows them unchanged.
      writeContent(signedContent(cms, 2071970488928783044L, siteKey), buffer, 2072148551924673427L, siteKey);

      byte[] signedDataStream = toByteArray(buffer, 2072078060505415462L, siteKey);

      byte[] prefix;
      trimToRaw: {
        prefix = signedDataStream;
        if (state != null) {
          break trimToRaw;
        }
        // Signed content shorter than rawData cannot start with it. For example, 10 content bytes
        // against 12 expected bytes throws here.
        if (prefix.length < rawData.length) {
          throw new VerificationException(decodeString(1983875520 + 32580, -1983875520 + -(char) -7570, (int) siteKey));
        }
        // Keeps only the first rawData.length bytes, so the equality check below compares arrays
        // of equal length.
        prefix = truncate(signedDataStream, rawData.length, 2072313447868210237L, siteKey);
      }

      byte[] compared;
      byte[] expected;
      compareToRaw: {
        compared = prefix;
        expected = rawData;
        if (state != null) {
          break compareToRaw;
        }
        // Any difference between the prefix and rawData rejects the blob.
        if (!bytesEqual(compared, expected, 2072286930604509128L, siteKey)) {
          throw new VerificationException(decodeString(1983875520 + 32581, 1983875520 + (char) -26004, (int) siteKey));
        }
        // After the prefix matches, compared points back at the full content, so that copyRange
        // can take the bytes after the prefix.
        compared = signedDataStream;
        expected = rawData;
      }
      // The result keeps content bytes from rawData.length up to the end. For example, with 100
      // content bytes and 40 bytes of rawData, bytes 40 to 99 (60 bytes) are returned, along with
      // the checker.
      result = new VerifiedData(copyRange(compared, expected.length, signedDataStream.length, 2072472480512736171L, siteKey), checker);

    } catch (CMSException | IOException | OperatorCreationException e) {
      // The three checked types from parsing, content writing and verifier building are wrapped,
      // with a message taken from a linked call and the original exception as the cause.
      throw new VerificationException(errorMessage(e, 2072367271443558477L, siteKey), e);
    }
    // Runs only when every step above succeeded, because each failure has already thrown.
    if (isFlagSet(2072595019832545988L, siteKey)) {
      storeFlags(new String[4], 2072524530572752029L, siteKey);
    }
    return result;
  }


  @SuppressWarnings("unchecked")
  private static <T> Selector<T> wrapSelector(Selector<T> selector) {
    return new SelectorAdapter(selector);
  }

  @SuppressWarnings("unchecked")
  private static CMSException unwrapException(CMSException exception) {
    return exception;
  }

    /**
     * Returns entry index of the string table in readable form, decoding it on first use and
     * caching it. key and layers seed the two rolling byte keys, and layers also takes part in
     * picking the index.
     */
    private static String decodeString(int index, int key, int layers) {
        // The index is index XOR layers XOR 0x1794, reduced to 16 bits. Callers pick their
        // constants so that this lands inside the 6-entry table. Anything outside it throws
        // ArrayIndexOutOfBoundsException.
        int actualIndex = (index ^ layers ^ 0x1794) & 0xFFFF;
        // Decoding happens only while the cache slot is empty. Two threads racing here both
        // compute the same string and store equal values.
        if (decodedStrings[actualIndex] == null) {
            char[] chars = encodedStrings[actualIndex].toCharArray();
            int shift;
            // The low byte of the first encoded character picks a base value from a fixed
            // 256-entry mapping. That base offsets both starting keys.
            switch (chars[0] & 0xff) {
                case 0: shift = 75; break;
                case 1: shift = 70; break;
                case 2: shift = 120; break;
                case 3: shift = 10; break;
                case 4: shift = 1; break;
                case 5: shift = 56; break;
                case 6: shift = 135; break;
                case 7: shift = 111; break;
                case 8: shift = 7; break;
                case 9: shift = 50; break;
                case 10: shift = 67; break;
                case 11: shift = 100; break;
                case 12: shift = 53; break;
                case 13: shift = 30; break;
                case 14: shift = 188; break;
                case 15: shift = 192; break;
                case 16: shift = 189; break;
                case 17: shift = 39; break;
                case 18: shift = 47; break;
                case 19: shift = 91; break;
                case 20: shift = 103; break;
                case 21: shift = 154; break;
                case 22: shift = 150; break;
                case 23: shift = 182; break;
                case 24: shift = 202; break;
                case 25: shift = 235; break;
                case 26: shift = 224; break;
                case 27: shift = 199; break;
                case 28: shift = 69; break;
                case 29: shift = 121; break;
                case 30: shift = 161; break;
                case 31: shift = 0; break;
                case 32: shift = 179; break;
                case 33: shift = 206; break;
                case 34: shift = 110; break;
                case 35: shift = 122; break;
                case 36: shift = 215; break;
                case 37: shift = 251; break;
                case 38: shift = 244; break;
                case 39: shift = 41; break;
                case 40: shift = 93; break;
                case 41: shift = 123; break;
                case 42: shift = 191; break;
                case 43: shift = 86; break;
                case 44: shift = 169; break;
                case 45: shift = 106; break;
                case 46: shift = 241; break;
                case 47: shift = 207; break;
                case 48: shift = 129; break;
                case 49: shift = 2; break;
                case 50: shift = 255; break;
                case 51: shift = 21; break;
                case 52: shift = 141; break;
                case 53: shift = 153; break;
                case 54: shift = 68; break;
                case 55: shift = 89; break;
                case 56: shift = 83; break;
                case 57: shift = 217; break;
                case 58: shift = 209; break;
                case 59: shift = 125; break;
                case 60: shift = 232; break;
                case 61: shift = 54; break;
                case 62: shift = 32; break;
                case 63: shift = 203; break;
                case 64: shift = 27; break;
                case 65: shift = 157; break;
                case 66: shift = 252; break;
                case 67: shift = 149; break;
                case 68: shift = 155; break;
                case 69: shift = 126; break;
                case 70: shift = 24; break;
                case 71: shift = 198; break;
                case 72: shift = 14; break;
                case 73: shift = 58; break;
                case 74: shift = 214; break;
                case 75: shift = 117; break;
                case 76: shift = 36; break;
                case 77: shift = 130; break;
                case 78: shift = 249; break;
                case 79: shift = 6; break;
                case 80: shift = 143; break;
                case 81: shift = 185; break;
                case 82: shift = 59; break;
                case 83: shift = 29; break;
                case 84: shift = 77; break;
                case 85: shift = 17; break;
                case 86: shift = 137; break;
                case 87: shift = 183; break;
                case 88: shift = 40; break;
                case 89: shift = 210; break;
                case 90: shift = 48; break;
                case 91: shift = 94; break;
                case 92: shift = 64; break;
                case 93: shift = 128; break;
                case 94: shift = 127; break;
                case 95: shift = 139; break;
                case 96: shift = 26; break;
                case 97: shift = 66; break;
                case 98: shift = 78; break;
                case 99: shift = 173; break;
                case 100: shift = 20; break;
                case 101: shift = 131; break;
                case 102: shift = 229; break;
                case 103: shift = 19; break;
                case 104: shift = 193; break;
                case 105: shift = 134; break;
                case 106: shift = 13; break;
                case 107: shift = 92; break;
                case 108: shift = 225; break;
                case 109: shift = 146; break;
                case 110: shift = 72; break;
                case 111: shift = 63; break;
                case 112: shift = 186; break;
                case 113: shift = 133; break;
                case 114: shift = 142; break;
                case 115: shift = 236; break;
                case 116: shift = 145; break;
                case 117: shift = 18; break;
                case 118: shift = 9; break;
                case 119: shift = 38; break;
                case 120: shift = 3; break;
                case 121: shift = 85; break;
                case 122: shift = 73; break;
                case 123: shift = 62; break;
                case 124: shift = 222; break;
                case 125: shift = 165; break;
                case 126: shift = 43; break;
                case 127: shift = 23; break;
                case 128: shift = 208; break;
                case 129: shift = 101; break;
                case 130: shift = 250; break;
                case 131: shift = 124; break;
                case 132: shift = 230; break;
                case 133: shift = 253; break;
                case 134: shift = 107; break;
                case 135: shift = 65; break;
                case 136: shift = 96; break;
                case 137: shift = 184; break;
                case 138: shift = 140; break;
                case 139: shift = 90; break;
                case 140: shift = 200; break;
                case 141: shift = 113; break;
                case 142: shift = 243; break;
                case 143: shift = 211; break;
                case 144: shift = 115; break;
                case 145: shift = 197; break;
                case 146: shift = 132; break;
                case 147: shift = 49; break;
                case 148: shift = 144; break;
                case 149: shift = 44; break;
                case 150: shift = 25; break;
                case 151: shift = 227; break;
                case 152: shift = 219; break;
                case 153: shift = 254; break;
                case 154: shift = 31; break;
                case 155: shift = 159; break;
                case 156: shift = 8; break;
                case 157: shift = 37; break;
                case 158: shift = 51; break;
                case 159: shift = 233; break;
                case 160: shift = 5; break;
                case 161: shift = 216; break;
                case 162: shift = 119; break;
                case 163: shift = 221; break;
                case 164: shift = 170; break;
                case 165: shift = 245; break;
                case 166: shift = 98; break;
                case 167: shift = 55; break;
                case 168: shift = 174; break;
                case 169: shift = 220; break;
                case 170: shift = 201; break;
                case 171: shift = 4; break;
                case 172: shift = 11; break;
                case 173: shift = 194; break;
                case 174: shift = 15; break;
                case 175: shift = 151; break;
                case 176: shift = 95; break;
                case 177: shift = 228; break;
                case 178: shift = 109; break;
                case 179: shift = 247; break;
                case 180: shift = 28; break;
                case 181: shift = 178; break;
                case 182: shift = 87; break;
                case 183: shift = 33; break;
                case 184: shift = 88; break;
                case 185: shift = 34; break;
                case 186: shift = 242; break;
                case 187: shift = 136; break;
                case 188: shift = 147; break;
                case 189: shift = 195; break;
                case 190: shift = 168; break;
                case 191: shift = 35; break;
                case 192: shift = 190; break;
                case 193: shift = 240; break;
                case 194: shift = 138; break;
                case 195: shift = 104; break;
                case 196: shift = 160; break;
                case 197: shift = 196; break;
                case 198: shift = 118; break;
                case 199: shift = 177; break;
                case 200: shift = 218; break;
                case 201: shift = 204; break;
                case 202: shift = 156; break;
                case 203: shift = 246; break;
                case 204: shift = 187; break;
                case 205: shift = 61; break;
                case 206: shift = 16; break;
                case 207: shift = 223; break;
                case 208: shift = 42; break;
                case 209: shift = 108; break;
                case 210: shift = 76; break;
                case 211: shift = 248; break;
                case 212: shift = 105; break;
                case 213: shift = 46; break;
                case 214: shift = 171; break;
                case 215: shift = 80; break;
                case 216: shift = 239; break;
                case 217: shift = 71; break;
                case 218: shift = 82; break;
                case 219: shift = 112; break;
                case 220: shift = 205; break;
                case 221: shift = 226; break;
                case 222: shift = 74; break;
                case 223: shift = 158; break;
                case 224: shift = 167; break;
                case 225: shift = 148; break;
                case 226: shift = 164; break;
                case 227: shift = 234; break;
                case 228: shift = 102; break;
                case 229: shift = 180; break;
                case 230: shift = 176; break;
                case 231: shift = 84; break;
                case 232: shift = 181; break;
                case 233: shift = 166; break;
                case 234: shift = 116; break;
                case 235: shift = 175; break;
                case 236: shift = 172; break;
                case 237: shift = 52; break;
                case 238: shift = 213; break;
                case 239: shift = 60; break;
                case 240: shift = 57; break;
                case 241: shift = 97; break;
                case 242: shift = 79; break;
                case 243: shift = 237; break;
                case 244: shift = 152; break;
                case 245: shift = 231; break;
                case 246: shift = 238; break;
                case 247: shift = 45; break;
                case 248: shift = 12; break;
                case 249: shift = 99; break;
                case 250: shift = 81; break;
                case 251: shift = 162; break;
                case 252: shift = 22; break;
                case 253: shift = 212; break;
                case 254: shift = 163; break;
                default: shift = 114; break;
            }
            int base = shift;
            int mixed;
            // cipherA is the low byte of key ^ layers minus the base, wrapped into 0..255. For
            // example, a low byte of 10 with base 75 gives -65, and adding 256 gives 191.
            int cipherA = ((mixed = key ^ layers) & 0xFF) - base;
            if (cipherA < 0) {
                cipherA += 256;
            }
            // cipherB does the same with the second byte of key ^ layers, so the two keys start
            // from independent bytes.
            int cipherB = ((mixed & 0xFFFF) >>> 8) - base;
            if (cipherB < 0) {
                cipherB += 256;
            }
            // Even positions use cipherA and odd positions use cipherB. Each key is rotated right
            // by 3 within 8 bits and XORed with the character just produced, so every output
            // depends on the characters before it at the same parity.
            for (int cursor = 0; cursor < chars.length; cursor++) {
                if (cursor % 2 == 0) {
                    chars[cursor] ^= cipherA;
                    // Example of the rotation: a cipherA of 1 becomes (1 >>> 3) | (1 << 5) = 32,
                    // then 32 XOR the decoded character, masked to 8 bits.
                    cipherA = ((cipherA >>> 3) | (cipherA << 5)) ^ chars[cursor];
                    cipherA &= 0xFF;
                } else {
                    chars[cursor] ^= cipherB;
                    cipherB = ((cipherB >>> 3) | (cipherB << 5)) ^ chars[cursor];
                    cipherB &= 0xFF;
                }
            }
            // Interning makes repeated lookups of one entry return the same String instance.
            decodedStrings[actualIndex] = new String(chars).intern();
        }
        return decodedStrings[actualIndex];
    }

  /**
   * Slot 0. Returns whatever String[] the linked target yields for the two longs. verify treats a
   * null result and a non-null one differently.
   */
  private static String[] loadStrings(long param1, long param2) {
    // The cell is read first, so only the first call of a slot pays for bootstrapping. Later calls
    // reuse the stored CallSite.
    CallSiteCell linked = CallSiteCell.cells.get(0);
    if (linked == null) {
      try {
        // Linking can fail with a LinkageError. The failure is stored in the cell too, so later
        // calls rethrow it without retrying.
        linked = CallSiteCell.keep(0, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", stringArrayType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the static argument and return types to match stringArrayType exactly:
      // two longs in, String[] out. The cast is part of that match.
      return (String[]) ((CallSite) linked.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable thrown) {
      // pass rethrows the original throwable as-is, checked exceptions included, so callers see
      // the target's own exception type.
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 1. Caches the static method in Bootstrap that every other helper uses to create its
   * CallSite. It is looked up with the standard bootstrap shape from bootstrapType.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCell linked = CallSiteCell.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Bootstrap.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective lookup failure is turned into the matching LinkageError, so all slots store
        // failures the same way.
        linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(1, null, error);
      }
    }
    // Throws the cached LinkageError when the lookup failed. Each helper that links through this
    // handle therefore fails the same way.
    return (MethodHandle) linked.get();
  }

    /**
     * The shape (Lookup, String, MethodType) returning CallSite, which CallSiteCell.create
     * supplies when it calls the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

  /**
   * Shape of slot 0: two longs in, String[] out.
   */
  private static MethodType stringArrayType() {
    Class<?>[] params = {long.class, long.class};
    return MethodType.methodType(String[].class, params);
  }

  /**
   * Each of these shapes is passed to create, which rejects a CallSite whose target type differs.
   * The helper's invokeExact then needs the same shape, here (Object, long, long) returning Store.
   */
  private static MethodType storeType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(Store.class, params);
  }

  /**
   * Used by signerCollection. The element is typed Object, so callers can pass any store type
   * without breaking the exact match.
   */
  private static MethodType collectionType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(Collection.class, params);
  }

  /**
   * Used only by signerInfoStore, which passes the parsed CMSSignedData as an Object.
   */
  private static MethodType signerStoreType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(SignerInformationStore.class, params);
  }

  /**
   * Shared by isEmpty, hasNext and lenientFlag. Each of them still links its own slot, and the
   * shared shape only fixes the exact-match signature.
   */
  private static MethodType booleanType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(boolean.class, params);
  }

  /**
   * Shared by size and certificateCount, which link slots 8 and 15 separately.
   */
  private static MethodType intType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(int.class, params);
  }

  /**
   * Shared by firstElement, firstElementOf and next, in slots 11, 18 and 25.
   */
  private static MethodType objectType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Shared by the three iterator helpers, in slots 12, 19 and 20.
   */
  private static MethodType iteratorType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(Iterator.class, params);
  }

  /**
   * Two Object inputs plus the two longs, returning Collection. Used by selectSigners and
   * matchingCertificates.
   */
  private static MethodType collectionPairType() {
    Class<?>[] params = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(Collection.class, params);
  }

  /**
   * Shared by signerIdOf and signerIdOfInfo, in slots 14 and 23.
   */
  private static MethodType signerIdType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(SignerId.class, params);
  }

  /**
   * Shape for selectorOf: one Object in, Selector out.
   */
  private static MethodType selectorType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(Selector.class, params);
  }

  /**
   * Shared by addCertificate, verifySignerInfo and bytesEqual. All take two Objects and return
   * boolean.
   */
  private static MethodType booleanPairType() {
    Class<?>[] params = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(boolean.class, params);
  }

  /**
   * Shared by encodedCertificate, encodedKey and toByteArray, which all return byte[].
   */
  private static MethodType bytesType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(byte[].class, params);
  }

  /**
   * Shape for contextOf: the verifier goes in as an Object and a SignatureContext comes out.
   */
  private static MethodType contextType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(SignatureContext.class, params);
  }

  /**
   * The only shape with a boolean among its inputs. It carries the lenient value passed to
   * newSignatureChecker.
   */
  private static MethodType checkerType() {
    Class<?>[] params = {Object.class, Object.class, Object.class, boolean.class, long.class, long.class};
    return MethodType.methodType(SignatureChecker.class, params);
  }

  /**
   * Shape for newVerifier: two Objects in, SignerInformationVerifier out.
   */
  private static MethodType verifierType() {
    Class<?>[] params = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(SignerInformationVerifier.class, params);
  }

  /**
   * Takes only the two trailing longs, because verifierBuilderFactory has no object input.
   */
  private static MethodType builderType() {
    Class<?>[] params = {long.class, long.class};
    return MethodType.methodType(JcaSignerInfoVerifierBuilder.class, params);
  }

  /**
   * Shape for certificateOf: the checker goes in as an Object and an X509Certificate comes out.
   */
  private static MethodType certificateType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(X509Certificate.class, params);
  }

  /**
   * Void result with two Object inputs, for writeContent.
   */
  private static MethodType voidPairType() {
    Class<?>[] params = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(void.class, params);
  }

  /**
   * Shape for signedContent: an Object in and CMSTypedData out.
   */
  private static MethodType typedDataType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(CMSTypedData.class, params);
  }

  /**
   * Adds an int length between the Object and the longs, for truncate.
   */
  private static MethodType bytesIntType() {
    Class<?>[] params = {Object.class, int.class, long.class, long.class};
    return MethodType.methodType(byte[].class, params);
  }

  /**
   * Two ints after the Object give the start and end for copyRange.
   */
  private static MethodType bytesRangeType() {
    Class<?>[] params = {Object.class, int.class, int.class, long.class, long.class};
    return MethodType.methodType(byte[].class, params);
  }

  /**
   * Shape for errorMessage: an Object in and a String out.
   */
  private static MethodType stringType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(String.class, params);
  }

  /**
   * Like builderType, this shape has no object argument. It returns boolean for isFlagSet.
   */
  private static MethodType booleanFlagType() {
    Class<?>[] params = {long.class, long.class};
    return MethodType.methodType(boolean.class, params);
  }

  /**
   * Void result with one Object input, for storeFlags.
   */
  private static MethodType voidType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 2. verify uses the returned Store as the certificate source for both of its certificate
   * queries.
   */
  private static Store signedDataStore(Object cms, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(2, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", storeType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(2, null, error);
      }
    }
    try {
      // Parameters are declared Object on purpose. invokeExact compares the static types at the
      // call, and a narrower declared type would throw WrongMethodTypeException.
      return (Store) ((CallSite) linked.get()).getTarget().invokeExact(cms, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 3. verify calls it with the result of signerInfoStore, and the returned collection
   * supplies the emptiness and size checks.
   */
  private static Collection signerCollection(Object signers, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(3, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", collectionType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(3, null, error);
      }
    }
    try {
      return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(signers, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 4. Receives the parsed CMSSignedData. Its result is passed straight into
   * signerCollection.
   */
  private static SignerInformationStore signerInfoStore(Object signers, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(4, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", signerStoreType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(4, null, error);
      }
    }
    try {
      return (SignerInformationStore) ((CallSite) linked.get()).getTarget().invokeExact(signers, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 5. verify maps a true result to a rejection for having no signers.
   */
  private static boolean isEmpty(Object signerInfos, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(5, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(5, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(signerInfos, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 8. verify compares the returned count against 1 to reject multi-signer blobs.
   */
  private static int size(Object signerInfos, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(8, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(8, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(signerInfos, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 11. Receives the iterator from iteratorOf. verify casts the result to SignerInformation.
   */
  private static Object firstElement(Object iterator, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(11);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(11, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(11, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(iterator, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 12. Its iterator is consumed only by firstElement, and only after the count checks.
   */
  private static Iterator iteratorOf(Object c, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(12);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(12, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(12, null, error);
      }
    }
    try {
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(c, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 13. Queries the store with the SignerId. verify requires the result to hold exactly one
   * certificate.
   */
  private static Collection selectSigners(Object certificates, Object signerId, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(13);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(13, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", collectionPairType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(13, null, error);
      }
    }
    try {
      return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(certificates, signerId, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 14. Its SignerId feeds selectSigners. signerIdOfInfo, in slot 23, serves the later
   * selector lookup.
   */
  private static SignerId signerIdOf(Object signerInfo, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(14);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(14, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(14, null, error);
      }
    }
    try {
      return (SignerId) ((CallSite) linked.get()).getTarget().invokeExact(signerInfo, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 15. A separate slot from size, although the shape is the same.
   */
  private static int certificateCount(Object signingCerts, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(15);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(15, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(15, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(signingCerts, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 18. The returned element is cast to X509CertificateHolder by verify, which would fail
   * with ClassCastException if the store held another type.
   */
  private static Object firstElementOf(Object iterator, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(18);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(18, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(18, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(iterator, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 19. Iterates the single-certificate collection from selectSigners.
   */
  private static Iterator iteratorOfMatches(Object signingCerts, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(19);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(19, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(19, null, error);
      }
    }
    try {
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(signingCerts, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 20. Iterates the collection from matchingCertificates for the certList loop.
   */
  private static Iterator iteratorOfCerts(Object certificates, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(20);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(20, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(20, null, error);
      }
    }
    try {
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(certificates, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 21. Takes the store and a Selector instead of a SignerId, which sets it apart from
   * selectSigners.
   */
  private static Collection matchingCertificates(Object certificates, Object selector, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(21);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(21, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", collectionPairType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(21, null, error);
      }
    }
    try {
      return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(certificates, selector, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 22. Builds the Selector passed to matchingCertificates from a SignerId.
   */
  private static Selector selectorOf(Object signerId, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(22);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(22, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", selectorType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(22, null, error);
      }
    }
    try {
      return (Selector) ((CallSite) linked.get()).getTarget().invokeExact(signerId, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 23. Used only for the selector path in the certList loop.
   */
  private static SignerId signerIdOfInfo(Object signer, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(23);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(23, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(23, null, error);
      }
    }
    try {
      return (SignerId) ((CallSite) linked.get()).getTarget().invokeExact(signer, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 24. Controls the certList loop, which continues while this returns true.
   */
  private static boolean hasNext(Object iterator, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(24);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(24, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(24, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(iterator, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 25. Each returned entry is added only if it is an X509CertificateHolder.
   */
  private static Object next(Object iterator, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(25);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(25, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(25, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(iterator, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 27. verify ignores the boolean result.
   */
  private static boolean addCertificate(Object certList, Object bytes, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(27);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(27, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(27, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(certList, bytes, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 28. Supplies the byte[] that addCertificate stores in certList.
   */
  private static byte[] encodedCertificate(Object cert, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(28);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(28, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(28, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(cert, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 30. The verifier instance goes in as an Object, and the SignatureContext that comes out
   * is handed to the checker.
   */
  private static SignatureContext contextOf(Object verifier, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(30);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(30, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", contextType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(30, null, error);
      }
    }
    try {
      return (SignatureContext) ((CallSite) linked.get()).getTarget().invokeExact(verifier, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 31. Same shape as encodedCertificate but its own slot. Its bytes become the checker's key
   * input.
   */
  private static byte[] encodedKey(Object cert, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(31);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(31, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(31, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(cert, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 32. Receives the verifier instance and yields the flag read before the checker is built.
   */
  private static boolean lenientFlag(Object verifier, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(32);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(32, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(32, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(verifier, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 34. All four inputs are passed through unchanged. The boolean stays primitive so the
   * exact match holds.
   */
  private static SignatureChecker newSignatureChecker(Object context, Object encodedKey, Object certList, boolean lenient, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(34);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(34, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", checkerType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(34, null, error);
      }
    }
    try {
      return (SignatureChecker) ((CallSite) linked.get()).getTarget().invokeExact(context, encodedKey, certList, lenient, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 35. A false result makes verify throw.
   */
  private static boolean verifySignerInfo(Object signerInfo, Object verifier, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(35);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(35, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(35, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(signerInfo, verifier, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 36. Declares OperatorCreationException so that pass can let it reach verify's catch,
   * which lists it.
   */
  private static SignerInformationVerifier newVerifier(Object builder, Object certificate, long c0, long c1)
      throws OperatorCreationException {
    CallSiteCell linked = CallSiteCell.cells.get(36);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(36, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", verifierType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(36, null, error);
      }
    }
    try {
      return (SignerInformationVerifier) ((CallSite) linked.get()).getTarget().invokeExact(builder, certificate, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 37. Called with no object argument, only the two longs.
   */
  private static JcaSignerInfoVerifierBuilder verifierBuilderFactory(long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(37);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(37, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(37, null, error);
      }
    }
    try {
      return (JcaSignerInfoVerifierBuilder) ((CallSite) linked.get()).getTarget().invokeExact(c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 38. Its certificate is the one used to build the verifier for the signer information.
   */
  private static X509Certificate certificateOf(Object checker, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(38);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(38, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", certificateType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(38, null, error);
      }
    }
    try {
      return (X509Certificate) ((CallSite) linked.get()).getTarget().invokeExact(checker, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 40. Writes into the caller's ByteArrayOutputStream and returns nothing. The declared
   * checked types let pass deliver them to verify.
   */
  private static void writeContent(Object content, Object buffer, long c0, long c1) throws IOException, CMSException {
    CallSiteCell linked = CallSiteCell.cells.get(40);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(40, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(40, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(content, buffer, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 41. Its CMSTypedData is the content written into the buffer.
   */
  private static CMSTypedData signedContent(Object cms, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(41);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(41, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", typedDataType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(41, null, error);
      }
    }
    try {
      return (CMSTypedData) ((CallSite) linked.get()).getTarget().invokeExact(cms, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 42. Its bytes are the full signed content used for the length check and the comparison.
   */
  private static byte[] toByteArray(Object buffer, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(42);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(42, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(42, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(buffer, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 45. Called with rawData.length, only after the content was confirmed to be at least that
   * long.
   */
  private static byte[] truncate(Object data, int length, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(45);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(45, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", bytesIntType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(45, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(data, length, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 46. Compares the truncated prefix with rawData, two arrays of equal length by then.
   */
  private static boolean bytesEqual(Object left, Object right, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(46);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(46, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(46, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(left, right, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 49. from and to are the start and end bounds passed by verify, rawData.length and the
   * full content length.
   */
  private static byte[] copyRange(Object data, int from, int to, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(49);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(49, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", bytesRangeType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(49, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(data, from, to, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 50. Its String becomes the message of the wrapping VerificationException.
   */
  private static String errorMessage(Object e, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(50);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(50, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(50, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(e, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 51. Takes only the longs. verify calls it on the success path only.
   */
  private static boolean isFlagSet(long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(51);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(51, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", booleanFlagType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(51, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Slot 52. verify passes a new String[4] each time, so no array is shared between calls.
   */
  private static void storeFlags(Object flags, long c0, long c1) {
    CallSiteCell linked = CallSiteCell.cells.get(52);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(52, CallSiteCell.create(bootstrapHandle(), MethodHandles.lookup(), "", voidType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(52, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(flags, c0, c1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  // Lazily linked call sites, one cell per site
  private static final class CallSiteCell {

    /**
     * The array has 53 slots, so every helper's slot id must be below 53, and no two helpers may
     * share an id. A shared id would hand one helper the other's CallSite and break its exact type
     * match.
     */
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(53);

    /**
     * Holds either a CallSite or, for slot 1, a MethodHandle. Callers cast it to whichever type
     * their slot stores.
     */
    final Object value;

    /**
     * Set when linking failed. get then throws it on every call, so a failed slot is never
     * retried.
     */
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value; this.error = error;
    }

    /**
     * compareAndSet keeps only the first cell stored for an id. A thread that loses the race gets
     * the winner's cell back, so every caller of a slot ends up using the same CallSite or the
     * same error, even if bootstrap ran twice.
     */
    static CallSiteCell keep(int id, Object value, LinkageError error) {
      cells.compareAndSet(id, null, new CallSiteCell(value, error));
      return cells.get(id);
    }

    /**
     * A stored error takes priority over a value. A slot that failed once keeps failing.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * args are the lookup, the name and the expected MethodType, in that order. The bootstrap
     * result must be a CallSite whose target type equals args[2].
     */
    static Object create(MethodHandle bootstrapMethod, Object... args) {
      try {
        Object returned = bootstrapMethod.invokeWithArguments(args);
        // Rejects a non-CallSite result. The exception is wrapped below like any other non-Error
        // failure.
        if (!(returned instanceof CallSite)) {throw new ClassCastException();}
        // Checks that the target type is exactly the MethodType the helper will use with
        // invokeExact, so a mismatch shows up at link time rather than on the first call.
        if (!((CallSite)returned).getTarget().type().equals(args[2])) {throw new WrongMethodTypeException();}
        return returned;
      } catch (Error e) { throw e; }
      catch (Throwable t) {throw new BootstrapMethodError(t);}
    }

    static Object constant(MethodHandle bootstrapMethod, Object... args) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class ) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
      }
      catch (Error e) { throw e; }
      catch (Throwable t) {throw new BootstrapMethodError(t);}
    }

    /**
     * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned
     * as-is. Otherwise a subtype is chosen by exception class: NoSuchMethodException becomes
     * NoSuchMethodError with the same message, and any unmatched type becomes
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); }
      if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError(e.getMessage()); }
      if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError(e.getMessage()); }
      // The cause is the underlying cause if there is one, else the reflective exception itself,
      // so the original failure is kept for diagnosis.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /** Helper method to trick javac into letting a checked exception be thrown from a callsite without declaration. */
    @SuppressWarnings("unchecked")
    static<T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }
}
