/*
 * Checks a CMS signed-data blob with Bouncy Castle and returns the signed content along with a
 * VerificationResult. verify parses the bytes, takes the first signer, finds the matching
 * certificate holders in the embedded store, collects certificate encodings, builds a
 * VerificationResult and asks a verifier built from that result's certificate to accept the
 * signer. It then writes out the signed content, compares its prefix with the expected content and
 * wraps the remaining bounds in a SignedResult. Almost every step goes through a private static
 * helper that lazily links a CallSite through a bootstrap method on BootstrapHost and caches it,
 * or its LinkageError, in Linkage.cells. Error messages come from a string pool that the static
 * initializer prepares and decodeString expands on first use, so the initializer must finish
 * before any message is built.
 */
package com.jetbrains.codeWithMe.signing;

import com.jetbrains.codeWithMe.linkage.CertChainLink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;

/**
 * Both instance fields are final and set only by the constructor. All shared mutable state is
 * static: the linked call sites in Linkage.cells and the decoded-string cache.
 */
public final class CmsSignatureVerifier {
  /**
   * The static initializer assigns this last, after both string pools are built, with a
   * BcDigestCalculatorProvider. verify gets its builder from the newVerifierBuilder call site
   * rather than from this field.
   */
  private static final JcaSignerInfoVerifierBuilder verifierBuilder;

  /**
   * verify never reads this directly. It passes this instance to the sourceOf call site and
   * forwards the returned SignerSource to newVerificationResult.
   */
  private final SignerSource source;
  /**
   * verify reads this through the isStrict call site, and the value it gets back is negated when
   * chain links are present.
   */
  private final boolean strict;

  /**
   * Stores both arguments as given, with no null check, so a null source only surfaces when a call
   * site uses it.
   */
  public CmsSignatureVerifier(SignerSource source,
                              boolean strict) {
    this.source = source;
    this.strict = strict;
  }

  /**
   * expectedSignedContent must be non-null, because its length is read when the SignedResult is
   * built whether or not chain links are present. CMSException, IOException and
   * OperatorCreationException are rethrown as VerificationException with the original as cause.
   * Other runtime exceptions and errors, including cached LinkageErrors, escape unwrapped.
   */
  public SignedResult verify(byte[] signedResult,
                             byte[] expectedSignedContent) throws VerificationException {
    // The same long is passed as the last argument to every helper call in this method, and its
    // int cast is the third argument of every decodeString call, where it enters both the pool
    // index and the character key.
    long key = 6464651666397L;
    // When no chain links are loaded, the checks below are skipped
    CertChainLink[] chainLinks = loadChainLinks(2412282162297547755L, key);
    // Declared outside the try so the post-check after the catch can still return it. It is always
    // assigned on reaching that point, because the catch block always throws.
    SignedResult result;

    try {
      // The CMSSignedData constructor throws CMSException for input it cannot parse, and the catch
      // below turns that into a VerificationException.
      final CMSSignedData cms = new CMSSignedData(signedResult);
      final Store store = certificateStore(cms, 2405495585632492577L, key);
      // Two call sites in sequence: the first turns the parsed data into a SignerInformationStore,
      // the second turns that store into the Collection used for counting and iteration below.
      final Collection signers = signerCollection(signerInfoStore(cms, 2405592191603823681L, key), 2405654492064185353L, key);

      // Computed before the branch so the same value is tested whether or not chain links exist.
      // When they exist, a true value rejects the input with a pooled message.
      final boolean signersFlag = hasSigners(signers, 2405078502271330956L, key);
      if (chainLinks != null) {
        if (signersFlag) {
          throw new VerificationException(decodeString(-725865660 - 18168, 725865660 + 21420, (int) key));
        }
        // With chain links present, a count above one is rejected, so at most one signer can reach
        // the next step.
        if (countSigners(signers, 2405196406671214211L, key) > 1) {
          throw new VerificationException(decodeString(-725865660 - 18167, 725865660 + 25829, (int) key));
        }
      }

      // Takes the first element from the signer iterator. The cast throws ClassCastException if
      // the call site returns anything other than SignerInformation, and that exception is not
      // among the types the catch wraps.
      final SignerInformation signerInformation = (SignerInformation) firstElement(iteratorOf(signers, 2405827554092147330L, key), 2411530921425737056L, key);

      // Queries the certificate store with the signer's id. The same id is fetched again through a
      // separate call site, in its own cell, for the CA query below.
      final Collection signingCertificateHolders = certificatesFor(store, signerIdOf(signerInformation, 2405745509790246005L, key), 2386067103237502179L, key);
      Object signingCertificateCandidate = signingCertificateHolders;
      if (chainLinks != null) {
        // When chain links are present, exactly one matching certificate holder is required: zero
        // matches or two matches both raise VerificationException.
        if (countElements(signingCertificateHolders, 2405196406671214211L, key) != 1) {
          throw new VerificationException(decodeString(-725865660 - 18166, 725865660 + 27334, (int) key));
        }
        // Replaces the collection with its only element, taken through an iterator and a
        // first-element call site that each have their own cells.
        signingCertificateCandidate = firstHolder(holderIterator(signingCertificateHolders, 2405827554092147330L, key), 2411530921425737056L, key);
      }
      final X509CertificateHolder signingCertificateHolder = (X509CertificateHolder) signingCertificateCandidate;

      // Receives one byte array per X509CertificateHolder candidate, in iteration order. It is
      // handed to newVerificationResult as the CA list.
      final ArrayList caCertificates = new ArrayList<>();
      // A second store query that uses a Selector built from the signer id, which is separate from
      // the Collection query used for the signing certificate.
      final Iterator candidates = candidateIterator(holderMatches(store,
        selectorFor(signerIdOfInfo(signerInformation, 2405745509790246005L, key), 2386141914802455998L, key),
        2386067103237502179L, key), 2405827554092147330L, key);
      // Candidates that are not X509CertificateHolder are skipped without error. For example, a
      // store yielding two holders and one other object adds two arrays.
      while (hasNext(candidates, 2411403893658558662L, key)) {
        final Object candidate = next(candidates, 2411530921425737056L, key);
        if (chainLinks != null && candidate instanceof X509CertificateHolder) {
          addCertificate(caCertificates, certificateEncoding((X509CertificateHolder) candidate, 2386262414193946420L, key), 2386284831457737763L, key);
        }
        // Without chain links the loop stops after consuming the first candidate and adds nothing,
        // so the CA list stays empty.
        if (chainLinks == null) {
          break;
        }
      }

      // Both values come from call sites that receive this verifier instance, not from direct
      // field reads.
      final SignerSource signerSource = sourceOf(this, 2385823552421351363L, key);
      final byte[] signingCertificate = holderEncoding(signingCertificateHolder, 2386262414193946420L, key);
      boolean strictMode = isStrict(this, 2385856290925809197L, key);
      // Whatever isStrict returned is negated here when chain links exist, so a true result
      // reaches newVerificationResult as false.
      if (chainLinks != null) {
        strictMode = !strictMode;
      }

      // Must be built before the verifier, because the verifier's certificate is extracted from
      // this result by the certificateOf call site.
      final VerificationResult verificationResult = newVerificationResult(signerSource, signingCertificate, caCertificates, strictMode, 2409966625739992094L, key);

      // A fresh builder from the newVerifierBuilder call site is combined with the certificate
      // from the result. buildVerifier declares OperatorCreationException so its passed-through
      // failures match the catch clause, and a false answer raises VerificationException.
      if (!verifiesWith(signerInformation,
        buildVerifier(newVerifierBuilder(2385969094351638477L, key), certificateOf(verificationResult, 2409495063357665665L, key), 2386018539683908652L, key),
        2386691977657963200L, key)) {
        throw new VerificationException(decodeString(-725865660 - 18165, 725865660 + (char) -30528, (int) key));
      }

      // Collects the bytes that writeSignedData emits for the content object taken from the parsed
      // CMS data.
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // writeSignedData declares IOException. Without that declaration the IOException alternative
      // in the catch below would not compile, because no other call in the try throws it.
      writeSignedData(signedContentOf(cms, 2386740400510336223L, key), baos, 2386825529934566715L, key);

      // May be longer than the expected content: the expected bytes are checked as a prefix and
      // anything after them is kept for the result.
      final byte[] signedContentWithAppendices = toBytes(baos, 2386888768392156465L, key);

      if (chainLinks != null) {
        // Runs before copyPrefix so the prefix copy never asks for more bytes than exist. For
        // example, 80 bytes of content against 100 expected bytes is rejected here.
        if (signedContentWithAppendices.length < expectedSignedContent.length) {
          throw new VerificationException(decodeString(-725865660 - 18172, 725865660 + 11094, (int) key));
        }
        // For example, with 120 content bytes and 100 expected bytes, the first 100 bytes are
        // copied and compared byte for byte by the bytesEqual call site.
        final byte[] signedContent = copyPrefix(signedContentWithAppendices, expectedSignedContent.length, 2386365338711592492L, key);
        if (!bytesEqual(signedContent, expectedSignedContent, 2386433698371525248L, key)) {
          throw new VerificationException(decodeString(-725865660 - 18171, 725865660 + 30162, (int) key));
        }
      }

      // signedPart receives the full content plus the expected length and the total length as
      // bounds, which are 100 and 120 in the example above, together with the VerificationResult.
      result = new SignedResult(
        signedPart(signedContentWithAppendices, expectedSignedContent.length, signedContentWithAppendices.length, 2386536687832593051L, key),
        verificationResult
      );
    } catch (CMSException | IOException | OperatorCreationException e) {
      // The message is taken from the caught exception through the messageOf call site, and the
      // exception itself is kept as the cause.
      throw new VerificationException(messageOf(e, 2386568972232219726L, key), e);
    }

    // Runs only after a SignedResult was built without any exception. When the flag call site
    // returns false, reportChainLinks receives a new four-element array whose slots are all null.
    if (!checkFlag(2384948166476804230L, key)) {
      reportChainLinks(new CertChainLink[4], 2385019894270748898L, key);
    }
    return result;
  }

  /**
   * Wraps the given selector in SelectorAdapter. The raw construction makes the conversion to
   * Selector<T> unchecked.
   */
  private static <T> Selector<T> selector(Selector<T> selector) {
    return new SelectorAdapter(selector);
  }

  /**
   * Returns its argument unchanged, without wrapping or unwrapping anything.
   */
  private static CMSException unwrapCmsException(CMSException e) {
    return e;
  }

  /**
   * Filled once by the static initializer, one entry per chunk from the two pools. decodeString
   * reads an entry only the first time its index is requested.
   */
  private static final String[] encodedStrings;
  /**
   * Cache parallel to encodedStrings, also of length six. A null slot means that index has not
   * been decoded yet.
   */
  private static final String[] decodedStrings;

  // Decodes the two string pools (chunk lengths are stored inline) before the verifier builder is created
  static {
    String src = "";
    String[] out = new String[6];
    // start_idx starts at -1 because the loop increments it before slicing. crypt_len is the
    // length of the first chunk and key is the XOR base for the first pool.
    int out_idx = 0, src_len = src.length(), crypt_len = 10, start_idx = -1, key = 79;
    boolean second_pool = false;
    while (true) {
      start_idx++;
      // Takes the next crypt_len characters as one chunk. Each later chunk length is read from the
      // character that follows the previous chunk.
      char[] chars = src.substring(start_idx, start_idx + crypt_len).toCharArray();
      int xor_round = 0;
      do {
        int x;
        // Position i in a chunk is XORed with key combined with one of seven constants chosen by i
        // % 7. For example, position 8 uses the case-1 constant, because 8 % 7 is 1.
        switch (xor_round % 7) {
          case 0 -> x = 63;
          case 1 -> x = 69;
          case 2 -> x = 8;
          case 3 -> x = 41;
          case 4 -> x = 121;
          case 5 -> x = 111;
          default -> x = 57;
        }
        chars[xor_round] = (char)(chars[xor_round] ^ (key ^ x));
        xor_round++;
      } while (xor_round < chars.length);
      // Each transformed chunk fills the next slot of out, interned so that equal chunks share one
      // instance.
      out[out_idx++] = new String(chars).intern();
      // Example of the layout: a first chunk spans indices 0 to 9, index 10 holds the next length
      // L, and the next pass increments start_idx to 11 and slices 11 to 10+L.
      if ((start_idx += crypt_len) < src_len) {
        crypt_len = src.charAt(start_idx);
        continue;
      }
      // Stops after the second pool runs out. After the first pool, control falls through to
      // switch pools instead.
      if (second_pool) {
        break;
      }
      // The second pool restarts from index -1 with its own first chunk length ('$', that is 36)
      // and key 23, while out_idx keeps counting so its chunks follow the first pool's.
      src = "";
      src_len = src.length();
      crypt_len = '$';
      start_idx = -1;
      key = 23;
      second_pool = true;
    }
    // out has six slots, so the two pools together must yield at most six chunks, or the store at
    // the intern step throws ArrayIndexOutOfBoundsException.
    encodedStrings = out;
    decodedStrings = new String[6];
    verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
  }

  // Decodes a pooled string on first use and caches it
  private static String decodeString(int id, int key0, int key1) {
    // Only the low 16 bits of id XORed with key1 and the constant are kept. The result must fall
    // within 0 to 5, or the array access throws.
    int arr_id = (id ^ key1 ^ 0xFFFFC791) & 0xFFFF;
    // Not synchronized: concurrent first calls may both decode the same slot, and both write equal
    // interned strings, so the later write changes nothing visible.
    if (decodedStrings[arr_id] == null) {
      char[] str = encodedStrings[arr_id].toCharArray();
      // The low byte of the first encoded character, a value from 0 to 255, selects a replacement
      // from the fixed table below. The default arm handles 255, the only value without its own
      // case.
      int offset = (char)((int)str[0] & 0xFF);
      switch (offset) {
        case   0: offset = 191; break;
        case   1: offset = 121; break;
        case   2: offset = 157; break;
        case   3: offset = 13 ; break;
        case   4: offset = 119; break;
        case   5: offset = 178; break;
        case   6: offset = 12 ; break;
        case   7: offset = 215; break;
        case   8: offset = 246; break;
        case   9: offset = 252; break;
        case  10: offset = 123; break;
        case  11: offset = 241; break;
        case  12: offset = 64 ; break;
        case  13: offset = 166; break;
        case  14: offset = 232; break;
        case  15: offset = 187; break;
        case  16: offset = 206; break;
        case  17: offset = 40 ; break;
        case  18: offset = 209; break;
        case  19: offset = 181; break;
        case  20: offset = 52 ; break;
        case  21: offset = 72 ; break;
        case  22: offset = 23 ; break;
        case  23: offset = 207; break;
        case  24: offset = 39 ; break;
        case  25: offset = 129; break;
        case  26: offset = 230; break;
        case  27: offset = 97 ; break;
        case  28: offset = 65 ; break;
        case  29: offset = 107; break;
        case  30: offset = 21 ; break;
        case  31: offset = 171; break;
        case  32: offset = 224; break;
        case  33: offset = 235; break;
        case  34: offset = 193; break;
        case  35: offset = 25 ; break;
        case  36: offset = 41 ; break;
        case  37: offset = 170; break;
        case  38: offset = 186; break;
        case  39: offset = 4  ; break;
        case  40: offset = 217; break;
        case  41: offset = 73 ; break;
        case  42: offset = 118; break;
        case  43: offset = 182; break;
        case  44: offset = 98 ; break;
        case  45: offset = 179; break;
        case  46: offset = 255; break;
        case  47: offset = 104; break;
        case  48: offset = 223; break;
        case  49: offset = 62 ; break;
        case  50: offset = 32 ; break;
        case  51: offset = 173; break;
        case  52: offset = 103; break;
        case  53: offset = 1  ; break;
        case  54: offset = 172; break;
        case  55: offset = 120; break;
        case  56: offset = 218; break;
        case  57: offset = 36 ; break;
        case  58: offset = 20 ; break;
        case  59: offset = 130; break;
        case  60: offset = 175; break;
        case  61: offset = 76 ; break;
        case  62: offset = 59 ; break;
        case  63: offset = 42 ; break;
        case  64: offset = 88 ; break;
        case  65: offset = 81 ; break;
        case  66: offset = 167; break;
        case  67: offset = 106; break;
        case  68: offset = 168; break;
        case  69: offset = 69 ; break;
        case  70: offset = 57 ; break;
        case  71: offset = 86 ; break;
        case  72: offset = 198; break;
        case  73: offset = 37 ; break;
        case  74: offset = 183; break;
        case  75: offset = 138; break;
        case  76: offset = 101; break;
        case  77: offset = 203; break;
        case  78: offset = 85 ; break;
        case  79: offset = 140; break;
        case  80: offset = 150; break;
        case  81: offset = 55 ; break;
        case  82: offset = 105; break;
        case  83: offset = 27 ; break;
        case  84: offset = 176; break;
        case  85: offset = 102; break;
        case  86: offset = 63 ; break;
        case  87: offset = 93 ; break;
        case  88: offset = 16 ; break;
        case  89: offset = 245; break;
        case  90: offset = 50 ; break;
        case  91: offset = 15 ; break;
        case  92: offset = 116; break;
        case  93: offset = 38 ; break;
        case  94: offset = 197; break;
        case  95: offset = 161; break;
        case  96: offset = 5  ; break;
        case  97: offset = 249; break;
        case  98: offset = 48 ; break;
        case  99: offset = 158; break;
        case 100: offset = 227; break;
        case 101: offset = 26 ; break;
        case 102: offset = 60 ; break;
        case 103: offset = 164; break;
        case 104: offset = 68 ; break;
        case 105: offset = 70 ; break;
        case 106: offset = 80 ; break;
        case 107: offset = 74 ; break;
        case 108: offset = 82 ; break;
        case 109: offset = 17 ; break;
        case 110: offset = 22 ; break;
        case 111: offset = 188; break;
        case 112: offset = 58 ; break;
        case 113: offset = 139; break;
        case 114: offset = 77 ; break;
        case 115: offset = 177; break;
        case 116: offset = 214; break;
        case 117: offset = 91 ; break;
        case 118: offset = 210; break;
        case 119: offset = 162; break;
        case 120: offset = 142; break;
        case 121: offset = 149; break;
        case 122: offset = 228; break;
        case 123: offset = 190; break;
        case 124: offset = 184; break;
        case 125: offset = 114; break;
        case 126: offset = 66 ; break;
        case 127: offset = 250; break;
        case 128: offset = 31 ; break;
        case 129: offset = 9  ; break;
        case 130: offset = 24 ; break;
        case 131: offset = 196; break;
        case 132: offset = 202; break;
        case 133: offset = 0  ; break;
        case 134: offset = 18 ; break;
        case 135: offset = 225; break;
        case 136: offset = 95 ; break;
        case 137: offset = 199; break;
        case 138: offset = 79 ; break;
        case 139: offset = 229; break;
        case 140: offset = 201; break;
        case 141: offset = 234; break;
        case 142: offset = 49 ; break;
        case 143: offset = 131; break;
        case 144: offset = 83 ; break;
        case 145: offset = 216; break;
        case 146: offset = 160; break;
        case 147: offset = 159; break;
        case 148: offset = 163; break;
        case 149: offset = 169; break;
        case 150: offset = 251; break;
        case 151: offset = 156; break;
        case 152: offset = 29 ; break;
        case 153: offset = 112; break;
        case 154: offset = 152; break;
        case 155: offset = 126; break;
        case 156: offset = 3  ; break;
        case 157: offset = 111; break;
        case 158: offset = 243; break;
        case 159: offset = 135; break;
        case 160: offset = 180; break;
        case 161: offset = 8  ; break;
        case 162: offset = 115; break;
        case 163: offset = 43 ; break;
        case 164: offset = 204; break;
        case 165: offset = 11 ; break;
        case 166: offset = 194; break;
        case 167: offset = 212; break;
        case 168: offset = 30 ; break;
        case 169: offset = 153; break;
        case 170: offset = 108; break;
        case 171: offset = 133; break;
        case 172: offset = 195; break;
        case 173: offset = 14 ; break;
        case 174: offset = 78 ; break;
        case 175: offset = 185; break;
        case 176: offset = 127; break;
        case 177: offset = 2  ; break;
        case 178: offset = 254; break;
        case 179: offset = 113; break;
        case 180: offset = 200; break;
        case 181: offset = 222; break;
        case 182: offset = 99 ; break;
        case 183: offset = 248; break;
        case 184: offset = 148; break;
        case 185: offset = 244; break;
        case 186: offset = 19 ; break;
        case 187: offset = 71 ; break;
        case 188: offset = 125; break;
        case 189: offset = 237; break;
        case 190: offset = 54 ; break;
        case 191: offset = 143; break;
        case 192: offset = 44 ; break;
        case 193: offset = 90 ; break;
        case 194: offset = 205; break;
        case 195: offset = 242; break;
        case 196: offset = 75 ; break;
        case 197: offset = 146; break;
        case 198: offset = 239; break;
        case 199: offset = 231; break;
        case 200: offset = 128; break;
        case 201: offset = 145; break;
        case 202: offset = 87 ; break;
        case 203: offset = 247; break;
        case 204: offset = 134; break;
        case 205: offset = 53 ; break;
        case 206: offset = 96 ; break;
        case 207: offset = 7  ; break;
        case 208: offset = 141; break;
        case 209: offset = 136; break;
        case 210: offset = 35 ; break;
        case 211: offset = 137; break;
        case 212: offset = 238; break;
        case 213: offset = 89 ; break;
        case 214: offset = 33 ; break;
        case 215: offset = 28 ; break;
        case 216: offset = 117; break;
        case 217: offset = 151; break;
        case 218: offset = 132; break;
        case 219: offset = 233; break;
        case 220: offset = 213; break;
        case 221: offset = 124; break;
        case 222: offset = 51 ; break;
        case 223: offset = 174; break;
        case 224: offset = 6  ; break;
        case 225: offset = 144; break;
        case 226: offset = 61 ; break;
        case 227: offset = 154; break;
        case 228: offset = 100; break;
        case 229: offset = 56 ; break;
        case 230: offset = 208; break;
        case 231: offset = 92 ; break;
        case 232: offset = 45 ; break;
        case 233: offset = 192; break;
        case 234: offset = 211; break;
        case 235: offset = 236; break;
        case 236: offset = 219; break;
        case 237: offset = 84 ; break;
        case 238: offset = 109; break;
        case 239: offset = 46 ; break;
        case 240: offset = 221; break;
        case 241: offset = 165; break;
        case 242: offset = 67 ; break;
        case 243: offset = 47 ; break;
        case 244: offset = 226; break;
        case 245: offset = 110; break;
        case 246: offset = 155; break;
        case 247: offset = 189; break;
        case 248: offset = 34 ; break;
        case 249: offset = 122; break;
        case 250: offset = 94 ; break;
        case 251: offset = 253; break;
        case 252: offset = 220; break;
        case 253: offset = 10 ; break;
        case 254: offset = 240; break;
        default:  offset = 147; break;
      }
      // x combines both keys. v1 is its low byte minus offset and v2 its second byte minus offset,
      // each wrapped into 0 to 255. For example, a low byte of 16 with offset 40 gives -24, which
      // becomes 232.
      int x = key0 ^ key1, v1 = (x & 0xFF) - offset, v2 = ((x & 0xFFFF) >>> 8) - offset;
      if (v1 < 0) v1 += 256;
      if (v2 < 0) v2 += 256;
      // Even positions use v1 and odd positions use v2. After each character, that key becomes the
      // decoded character XOR the previous key rotated right by three within eight bits, so a key
      // of 1 becomes 32. Each output therefore depends on every earlier character of the same
      // parity.
      for (int i = 0; i < str.length; i++) {
        if (i % 2 == 0) {
          str[i] = (char)((int)str[i] ^ v1);
          v1 = ((int)str[i] ^ (v1 << 5 | v1 >>> 3)) & 0xFF;
        } else {
          str[i] = (char)((int)str[i] ^ v2);
          v2 = ((int)str[i] ^ (v2 << 5 | v2 >>> 3)) & 0xFF;
        }
      }
      // The interned result is cached so later calls with the same index skip decoding entirely.
      decodedStrings[arr_id] = new String(str).intern();
    }
    return decodedStrings[arr_id];
  }

  // The call sites below are linked lazily through the bootstrap method and cached in Linkage.cells
  private static CertChainLink[] loadChainLinks(long a, long b) {
    // Cell 0 holds this helper's link. Each helper below follows the same pattern: it links on
    // first use, caches either the CallSite or the error, then invokes the target with exact
    // types.
    var site = Linkage.cells.get(0);
    if (site == null) {
      try {
        // The bootstrap receives this class's lookup, a name and the expected (long, long)
        // returning CertChainLink[] type. If two threads race, keep stores only the first result
        // and both use it.
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", chainLinksType()), null);
      } catch (LinkageError e) {
        // A failed link is cached, so every later call rethrows the same error through get instead
        // of bootstrapping again.
        site = Linkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the call's static types, (long, long) returning CertChainLink[], to
      // match the target type exactly. Linkage.site already checked that match when linking.
      return (CertChainLink[]) ((CallSite) site.get()).getTarget().invokeExact(a, b);
    } catch (Throwable t) {
      // pass rethrows the Throwable unchanged, checked exceptions included. The throw keyword is
      // only there so the compiler sees the method end.
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolves the static bootstrap method on BootstrapHost once and caches the handle in cell 1.
   * Every other helper calls this while linking.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    var site = Linkage.cells.get(1);
    if (site == null) {
      try {
        // Looks up a static method whose type is bootstrapType(), the standard invokedynamic
        // bootstrap shape of Lookup, String and MethodType returning CallSite.
        site = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(com.jetbrains.rd.ide.model.BootstrapHost.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // Reflective lookup failures are converted to the matching LinkageError subtype before
        // caching, so get can rethrow them unchecked.
        site = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(1, null, e);
      }
    }
    // On a cached failure, get throws the stored error. Otherwise the cached handle is returned.
    return (java.lang.invoke.MethodHandle) site.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    final Class<?>[] types = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
  }

  /**
   * Must match the argument types used at the loadChainLinks invokeExact call, or linking fails
   * with WrongMethodTypeException.
   */
  private static java.lang.invoke.MethodType chainLinksType() {
    final Class<?>[] types = {long.class, long.class};
    return java.lang.invoke.MethodType.methodType(CertChainLink[].class, types);
  }

  /**
   * Cell 2. verify passes the parsed CMSSignedData as the Object argument and receives the
   * certificate Store.
   */
  private static org.bouncycastle.util.Store certificateStore(Object a, long b, long c) {
    var site = Linkage.cells.get(2);
    if (site == null) {
      try {
        site = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", storeType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(2, null, e);
      }
    }
    try {
      // The Store cast and the Object, long, long arguments together form the exact descriptor
      // that storeType() declares.
      return (org.bouncycastle.util.Store) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType storeType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(org.bouncycastle.util.Store.class, types);
  }

  /**
   * Cell 3. verify uses it to turn the SignerInformationStore into a Collection.
   */
  private static java.util.Collection signerCollection(Object a, long b, long c) {
    var site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", collectionType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(3, null, e);
      }
    }
    try {
      return (java.util.Collection) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType collectionType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(java.util.Collection.class, types);
  }

  /**
   * Cell 4. Takes the parsed CMS data and returns its SignerInformationStore, which
   * signerCollection consumes next.
   */
  private static org.bouncycastle.cms.SignerInformationStore signerInfoStore(Object a, long b, long c) {
    var site = Linkage.cells.get(4);
    if (site == null) {
      try {
        site = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signerStoreType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(4, null, e);
      }
    }
    try {
      return (org.bouncycastle.cms.SignerInformationStore) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType signerStoreType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(org.bouncycastle.cms.SignerInformationStore.class, types);
  }

  /**
   * Cell 5. Its boolean answer becomes signersFlag in verify.
   */
  private static boolean hasSigners(Object a, long b, long c) {
    var site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(5, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by hasSigners, hasNext and isStrict. All three take one Object and two longs and return
   * boolean.
   */
  private static java.lang.invoke.MethodType booleanType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(boolean.class, types);
  }

  /**
   * Cell 8. Its int result is compared against one to limit the number of signers.
   */
  private static int countSigners(Object a, long b, long c) {
    var site = Linkage.cells.get(8);
    if (site == null) {
      try {
        site = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(8, null, e);
      }
    }
    try {
      return (int) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by countSigners and countElements, which differ only in their cells, 8 and 15.
   */
  private static java.lang.invoke.MethodType intType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(int.class, types);
  }

  /**
   * Cell 11. Gives verify the first element from the signer iterator as an Object, which the
   * caller then casts.
   */
  private static java.lang.Object firstElement(Object a, long b, long c) {
    var site = Linkage.cells.get(11);
    if (site == null) {
      try {
        site = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(11, null, e);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType objectType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
  }

  /**
   * Cell 12. Produces the iterator whose first element becomes the SignerInformation.
   */
  private static java.util.Iterator iteratorOf(Object a, long b, long c) {
    var site = Linkage.cells.get(12);
    if (site == null) {
      try {
        site = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(12, null, e);
      }
    }
    try {
      return (java.util.Iterator) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType iteratorType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(java.util.Iterator.class, types);
  }

  /**
   * Cell 13. Takes the certificate store and a SignerId, and returns the matching holders as a
   * Collection.
   */
  private static java.util.Collection certificatesFor(Object a, Object b, long c, long d) {
    var site = Linkage.cells.get(13);
    if (site == null) {
      try {
        site = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchesType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(13, null, e);
      }
    }
    try {
      return (java.util.Collection) ((CallSite) site.get()).getTarget().invokeExact(a, b, c, d);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by certificatesFor and holderMatches. Both take two Objects and two longs and return a
   * Collection.
   */
  private static java.lang.invoke.MethodType matchesType() {
    final Class<?>[] types = {java.lang.Object.class, java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(java.util.Collection.class, types);
  }

  /**
   * Cell 14. Extracts the SignerId used for the signing-certificate lookup.
   */
  private static org.bouncycastle.cms.SignerId signerIdOf(Object a, long b, long c) {
    var site = Linkage.cells.get(14);
    if (site == null) {
      try {
        site = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(14, null, e);
      }
    }
    try {
      return (org.bouncycastle.cms.SignerId) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType signerIdType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(org.bouncycastle.cms.SignerId.class, types);
  }

  /**
   * Cell 15. verify requires its result to equal one when chain links are present.
   */
  private static int countElements(Object a, long b, long c) {
    var site = Linkage.cells.get(15);
    if (site == null) {
      try {
        site = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(15, null, e);
      }
    }
    try {
      return (int) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 18. Returns the single holder once countElements has confirmed there is exactly one.
   */
  private static java.lang.Object firstHolder(Object a, long b, long c) {
    var site = Linkage.cells.get(18);
    if (site == null) {
      try {
        site = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(18, null, e);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 19. Iterates the signing-certificate holders and feeds firstHolder.
   */
  private static java.util.Iterator holderIterator(Object a, long b, long c) {
    var site = Linkage.cells.get(19);
    if (site == null) {
      try {
        site = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(19, null, e);
      }
    }
    try {
      return (java.util.Iterator) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 20. Iterates the results of the Selector-based store query for CA candidates.
   */
  private static java.util.Iterator candidateIterator(Object a, long b, long c) {
    var site = Linkage.cells.get(20);
    if (site == null) {
      try {
        site = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(20, null, e);
      }
    }
    try {
      return (java.util.Iterator) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 21. Same type as certificatesFor but its own cell. It receives the store and a Selector
   * instead of a SignerId.
   */
  private static java.util.Collection holderMatches(Object a, Object b, long c, long d) {
    var site = Linkage.cells.get(21);
    if (site == null) {
      try {
        site = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchesType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(21, null, e);
      }
    }
    try {
      return (java.util.Collection) ((CallSite) site.get()).getTarget().invokeExact(a, b, c, d);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 22. Builds the Selector from a SignerId for holderMatches.
   */
  private static org.bouncycastle.util.Selector selectorFor(Object a, long b, long c) {
    var site = Linkage.cells.get(22);
    if (site == null) {
      try {
        site = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", selectorType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(22, null, e);
      }
    }
    try {
      return (org.bouncycastle.util.Selector) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType selectorType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(org.bouncycastle.util.Selector.class, types);
  }

  /**
   * Cell 23. Same type as signerIdOf but its own cell. It supplies the id for the Selector query.
   */
  private static org.bouncycastle.cms.SignerId signerIdOfInfo(Object a, long b, long c) {
    var site = Linkage.cells.get(23);
    if (site == null) {
      try {
        site = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(23, null, e);
      }
    }
    try {
      return (org.bouncycastle.cms.SignerId) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 24. Drives the candidate loop in verify, and the loop ends when it returns false.
   */
  private static boolean hasNext(Object a, long b, long c) {
    var site = Linkage.cells.get(24);
    if (site == null) {
      try {
        site = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(24, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 25. Supplies each candidate. The caller tests instanceof before using it as a certificate
   * holder.
   */
  private static java.lang.Object next(Object a, long b, long c) {
    var site = Linkage.cells.get(25);
    if (site == null) {
      try {
        site = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(25, null, e);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 27. Appends one certificate encoding to the CA list. verify ignores its boolean result.
   */
  private static boolean addCertificate(Object a, Object b, long c, long d) {
    var site = Linkage.cells.get(27);
    if (site == null) {
      try {
        site = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(27, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(a, b, c, d);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by addCertificate, verifiesWith and bytesEqual. All three take two Objects and two
   * longs and return boolean.
   */
  private static java.lang.invoke.MethodType booleanPairType() {
    final Class<?>[] types = {java.lang.Object.class, java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(boolean.class, types);
  }

  /**
   * Cell 28. Turns a CA candidate holder into a byte array for the CA list.
   */
  private static byte[] certificateEncoding(Object a, long b, long c) {
    var site = Linkage.cells.get(28);
    if (site == null) {
      try {
        site = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(28, null, e);
      }
    }
    try {
      return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Shared by certificateEncoding, holderEncoding and toBytes, all of which return byte[] from one
   * Object.
   */
  private static java.lang.invoke.MethodType bytesType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(byte[].class, types);
  }

  /**
   * Cell 30. Receives the verifier instance and returns the SignerSource passed to
   * newVerificationResult.
   */
  private static SignerSource sourceOf(Object a, long b, long c) {
    var site = Linkage.cells.get(30);
    if (site == null) {
      try {
        site = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", sourceType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(30, null, e);
      }
    }
    try {
      return (SignerSource) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType sourceType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(SignerSource.class, types);
  }

  /**
   * Cell 31. Same type as certificateEncoding but its own cell. It encodes the signing certificate
   * holder.
   */
  private static byte[] holderEncoding(Object a, long b, long c) {
    var site = Linkage.cells.get(31);
    if (site == null) {
      try {
        site = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(31, null, e);
      }
    }
    try {
      return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 32. Receives the verifier instance. verify negates its answer when chain links exist.
   */
  private static boolean isStrict(Object a, long b, long c) {
    var site = Linkage.cells.get(32);
    if (site == null) {
      try {
        site = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(32, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 34. The catch variable is named e0 because e is already a parameter. The boolean argument
   * stays unboxed in the exact descriptor.
   */
  private static VerificationResult newVerificationResult(Object a, Object b, Object c, boolean d, long e, long f) {
    var site = Linkage.cells.get(34);
    if (site == null) {
      try {
        site = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resultType()), null);
      } catch (LinkageError e0) {
        site = Linkage.keep(34, null, e0);
      }
    }
    try {
      return (VerificationResult) ((CallSite) site.get()).getTarget().invokeExact(a, b, c, d, e, f);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Three Objects, a boolean and two longs, in the order the invokeExact call passes them.
   */
  private static java.lang.invoke.MethodType resultType() {
    final Class<?>[] types = {java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, boolean.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(VerificationResult.class, types);
  }

  /**
   * Cell 35. Takes the SignerInformation and the built verifier. A false result makes verify
   * throw.
   */
  private static boolean verifiesWith(Object a, Object b, long c, long d) {
    var site = Linkage.cells.get(35);
    if (site == null) {
      try {
        site = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(35, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(a, b, c, d);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 36. The throws clause lets verify catch OperatorCreationException passed through
   * Linkage.pass, since javac would otherwise reject that catch alternative.
   */
  private static org.bouncycastle.cms.SignerInformationVerifier buildVerifier(Object a, Object b, long c, long d) throws OperatorCreationException {
    var site = Linkage.cells.get(36);
    if (site == null) {
      try {
        site = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", verifierType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(36, null, e);
      }
    }
    try {
      return (org.bouncycastle.cms.SignerInformationVerifier) ((CallSite) site.get()).getTarget().invokeExact(a, b, c, d);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType verifierType() {
    final Class<?>[] types = {java.lang.Object.class, java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(org.bouncycastle.cms.SignerInformationVerifier.class, types);
  }

  /**
   * Cell 37. Takes only the two longs and returns a builder, so verify gets a builder from here on
   * each call rather than reusing the static one.
   */
  private static org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder newVerifierBuilder(long a, long b) {
    var site = Linkage.cells.get(37);
    if (site == null) {
      try {
        site = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(37, null, e);
      }
    }
    try {
      return (org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder) ((CallSite) site.get()).getTarget().invokeExact(a, b);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType builderType() {
    final Class<?>[] types = {long.class, long.class};
    return java.lang.invoke.MethodType.methodType(org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder.class, types);
  }

  /**
   * Cell 38. Extracts the X509Certificate from the VerificationResult for building the verifier.
   */
  private static java.security.cert.X509Certificate certificateOf(Object a, long b, long c) {
    var site = Linkage.cells.get(38);
    if (site == null) {
      try {
        site = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", certificateType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(38, null, e);
      }
    }
    try {
      return (java.security.cert.X509Certificate) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType certificateType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(java.security.cert.X509Certificate.class, types);
  }

  /**
   * Cell 40. The void target writes the content object into the stream, and the throws clause
   * makes IOException catchable in verify.
   */
  private static void writeSignedData(Object a, Object b, long c, long d) throws IOException {
    var site = Linkage.cells.get(40);
    if (site == null) {
      try {
        site = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(40, null, e);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(a, b, c, d);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType voidPairType() {
    final Class<?>[] types = {java.lang.Object.class, java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(void.class, types);
  }

  /**
   * Cell 41. Returns the CMSTypedData content that writeSignedData serializes.
   */
  private static org.bouncycastle.cms.CMSTypedData signedContentOf(Object a, long b, long c) {
    var site = Linkage.cells.get(41);
    if (site == null) {
      try {
        site = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contentType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(41, null, e);
      }
    }
    try {
      return (org.bouncycastle.cms.CMSTypedData) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType contentType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(org.bouncycastle.cms.CMSTypedData.class, types);
  }

  /**
   * Cell 42. Converts the filled ByteArrayOutputStream into the byte array that is checked and
   * split.
   */
  private static byte[] toBytes(Object a, long b, long c) {
    var site = Linkage.cells.get(42);
    if (site == null) {
      try {
        site = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(42, null, e);
      }
    }
    try {
      return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 45. The int argument is the expected length. verify calls this only after confirming the
   * content is at least that long.
   */
  private static byte[] copyPrefix(Object a, int b, long c, long d) {
    var site = Linkage.cells.get(45);
    if (site == null) {
      try {
        site = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", copyPrefixType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(45, null, e);
      }
    }
    try {
      return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(a, b, c, d);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType copyPrefixType() {
    final Class<?>[] types = {java.lang.Object.class, int.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(byte[].class, types);
  }

  /**
   * Cell 46. Compares the copied prefix with the expected content. A false result raises
   * VerificationException.
   */
  private static boolean bytesEqual(Object a, Object b, long c, long d) {
    var site = Linkage.cells.get(46);
    if (site == null) {
      try {
        site = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(46, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(a, b, c, d);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 49. The catch variable is named ex because e is already a parameter. The two int bounds
   * are the expected length and the total length.
   */
  private static byte[] signedPart(Object a, int b, int c, long d, long e) {
    var site = Linkage.cells.get(49);
    if (site == null) {
      try {
        site = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signedPartType()), null);
      } catch (LinkageError ex) {
        site = Linkage.keep(49, null, ex);
      }
    }
    try {
      return (byte[]) ((CallSite) site.get()).getTarget().invokeExact(a, b, c, d, e);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType signedPartType() {
    final Class<?>[] types = {java.lang.Object.class, int.class, int.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(byte[].class, types);
  }

  /**
   * Cell 50. Supplies the message for wrapped checked exceptions in verify's catch.
   */
  private static java.lang.String messageOf(Object a, long b, long c) {
    var site = Linkage.cells.get(50);
    if (site == null) {
      try {
        site = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(50, null, e);
      }
    }
    try {
      return (java.lang.String) ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType stringType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(java.lang.String.class, types);
  }

  /**
   * Cell 51. Takes only the two longs. A false answer triggers reportChainLinks after a successful
   * verify.
   */
  private static boolean checkFlag(long a, long b) {
    var site = Linkage.cells.get(51);
    if (site == null) {
      try {
        site = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(51, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) site.get()).getTarget().invokeExact(a, b);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType flagType() {
    final Class<?>[] types = {long.class, long.class};
    return java.lang.invoke.MethodType.methodType(boolean.class, types);
  }

  /**
   * Cell 52. verify passes it a new four-slot CertChainLink array and ignores the outcome, since
   * the target is void.
   */
  private static void reportChainLinks(Object a, long b, long c) {
    var site = Linkage.cells.get(52);
    if (site == null) {
      try {
        site = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(52, null, e);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(a, b, c);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static java.lang.invoke.MethodType voidType() {
    final Class<?>[] types = {java.lang.Object.class, long.class, long.class};
    return java.lang.invoke.MethodType.methodType(void.class, types);
  }

  /**
   * Pairs a linked value with the LinkageError from linking it, so a cell records either success
   * or failure permanently.
   */
  private static final class Linkage {
    /**
     * Fifty-three slots, indices 0 to 52. Each helper owns a fixed index, and two helpers sharing
     * an index would both get whichever link was stored first.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(53);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first Linkage stored at an index. The re-read returns that
     * winner even when this thread's own attempt lost the race.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Throws the stored error on every call, so a cell that failed to link never retries. The
     * error instance is shared across calls.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * rest holds the lookup, the name and the expected MethodType, in that order. The result must
     * be a CallSite whose target type equals rest[2].
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... rest) {
      try {
        Object site = bootstrap.invokeWithArguments(rest);
        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(rest[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        // Any non-Error failure becomes a BootstrapMethodError, which is a LinkageError, so the
        // helpers' catch clause caches it.
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters whose first is a Lookup. The bootstrap's
     * result is passed through an identity handle of the class in rest[2], which converts it to
     * that type.
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... rest) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) rest[2]).invoke(bootstrap.invokeWithArguments(rest));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise the later checks take precedence:
     * NoSuchFieldException becomes NoSuchFieldError, NoSuchMethodException becomes
     * NoSuchMethodError, IllegalAccessException becomes IllegalAccessError, and anything else
     * becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The new error was created with a message only, so initCause can set the original cause, or
      // the reflective exception itself when it has none.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, leaves here without being
     * wrapped. The method never returns normally, and the RuntimeException return type only lets
     * callers write throw.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
