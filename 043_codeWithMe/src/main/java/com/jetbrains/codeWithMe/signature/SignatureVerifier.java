/*
 * Verifies a CMS signed-data blob against expected content and returns the signed bytes together
 * with a signer check. verify parses the blob with Bouncy Castle and then routes every later step
 * through small static wrappers: reading stores and signers, selecting certificates, building the
 * signature verifier, and extracting and comparing content. Each wrapper links a CallSite on first
 * use through a shared bootstrap method handle and caches it in its own slot of one
 * AtomicReferenceArray. It then invokes the target with its operands plus a trailing pair of
 * longs. Error messages come from decodeString, which lazily decodes entries of a table filled by
 * the static initializer, so that initializer must finish before any message is built.
 */
package com.jetbrains.codeWithMe.signature;

import com.jetbrains.rd.ide.model.BootstrapFactory;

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

public final class SignatureVerifier {

  /**
   * Held per instance. verify passes this object, not the field, to configOf, and the call-site
   * target decides what configuration reaches createCheck.
   */
  private final VerifierConfig config;
  /**
   * XORed with (flag == null) in verify to form the boolean given to createCheck. With a null
   * flag, false yields true and true yields false.
   */
  private final boolean inverted;

  /**
   * Stores both values as given; a null config is not rejected here.
   */
  public SignatureVerifier(VerifierConfig config, boolean inverted) {
    this.config = config;
    this.inverted = inverted;
  }

  /**
   * Throws VerificationException for every rule it enforces and for CMS, I/O and operator-creation
   * failures; other exceptions from call-site targets propagate unchanged. The steps run in a
   * fixed order: parse, pick the signer, pick its certificate, gather the signer's certificates,
   * build the check, verify the signature, then extract and compare content. expectedContent must
   * be non-null because its length is read unconditionally at the combine step.
   */
  public VerificationResult verify(byte[] signature, byte[] expectedContent) throws VerificationException {
    // A non-null flag skips the checks below.
    String flag = stringConstant(5651775763276255957L, 113515526114629L);
    // Assigned only inside the try. Any failure there leaves through an exception, so the debug
    // step below always sees a set value.
    VerificationResult result;
    try {
      // Parsing the raw bytes happens before any wrapper call; a malformed blob raises
      // CMSException, which the catch below rewraps.
      CMSSignedData cmsSignedData = new CMSSignedData(signature);

      // The store is read once and reused for both certificate queries further down.
      Store<X509CertificateHolder> certificatesStore =
        parseStore(cmsSignedData, 5647829305925171099L, 113515526114629L);

      SignerInformationStore signers =
        signerStoreOf(cmsSignedData, 5648048251632282177L, 113515526114629L);

      Collection<SignerInformation> signerCollection = collectionOf(signers, 5647992274959458580L, 113515526114629L);
      // With a null flag, a true containsSigner result aborts at once and signerTotal is then
      // replaced by countSigners. With a non-null flag, the 0 or 1 from this line is kept, so the
      // more-than-one test below can never fire.
      int signerTotal = containsSigner(signerCollection, 5647612582642763840L, 113515526114629L) ? 1 : 0;
      if (flag == null) {
        if (signerTotal != 0) {
          throw new VerificationException(decodeString(-459531420 - 843, -459531420 - -7980, (int) 113515526114629L));
        }
        signerTotal = countSigners(signerCollection, 5647563986659965537L, 113515526114629L);
      }
      // Example with a null flag: containsSigner returns false and countSigners returns 2, so 2 >
      // 1 throws; a count of exactly 1 passes. A count of 0 is not rejected by this test.
      if (signerTotal > 1) {
        throw new VerificationException(decodeString(-459531420 - 844, -459531420 - -10679, (int) 113515526114629L));
      }
      // Takes the first element through an iterator over the signer collection. When the flag is
      // null, the count check above leaves at most one signer.
      SignerInformation signerInfo =
        (SignerInformation) firstSignerInfo(signerIterator(signerCollection, 5647793879055705415L, 113515526114629L), 5647889934332186001L, 113515526114629L);

      // Queried from the certificate store with the SignerId read from signerInfo. When the flag
      // is null, the result must hold exactly one entry.
      Collection<X509CertificateHolder> selectedCerts =
        matchingCertificates(certificatesStore, signerIdOf(signerInfo, 5647713495999140604L, 113515526114629L), 5648497779584796734L,
                             113515526114629L);
      Object selectedCert = selectedCerts;
      if (flag == null) {
        // Zero results and several results both throw; only a single entry is unpacked into
        // selectedCert.
        if (signerCount(selectedCerts, 5647563986659965537L, 113515526114629L) != 1) {
          throw new VerificationException(decodeString(-459531420 - 841, 459531420 + 4242, (int) 113515526114629L));
        }
        selectedCert = firstCertHolder(certIterator(selectedCerts, 5647793879055705415L, 113515526114629L), 5647889934332186001L, 113515526114629L);
      }
      // The cast requires selectedCert to hold an X509CertificateHolder at this point.
      X509CertificateHolder certHolder = (X509CertificateHolder) selectedCert;

      // Collects encoded certificate bytes for createCheck. It stays empty when the flag is
      // non-null, because the loop adds nothing then.
      ArrayList<byte[]> extraCerts = new ArrayList<>();
      // A second query of the same store, this time through a Selector built from the SignerId,
      // which is read again via signerIdOfB.
      Collection<X509CertificateHolder> signerCertHolders =
        selectedCertificates(certificatesStore, signerSelector(signerIdOfB(signerInfo, 5647713495999140604L, 113515526114629L), 5648379145476121610L, 113515526114629L), 5648497779584796734L, 113515526114629L);
      Iterator<X509CertificateHolder> iterator =
        certIteratorB(signerCertHolders, 5647793879055705415L, 113515526114629L);
      // With a null flag, every element that is an X509CertificateHolder is encoded and appended
      // in iteration order, and other elements are skipped. With a non-null flag the loop stops
      // after reading one element.
      while (hasNext(iterator, 5649366496196907326L, 113515526114629L)) {
        Object signerCertHolder = nextElement(iterator, 5647889934332186001L, 113515526114629L);
        if (flag == null && signerCertHolder instanceof X509CertificateHolder) {
          byte[] certEncoded =
            encodedCertificate(signerCertHolder, 5648628556806268773L, 113515526114629L);
          addCertificate(extraCerts, certEncoded, 5649417975479619777L, 113515526114629L);
        }
        if (flag != null) {
          break;
        }
      }

      // The last boolean is isInverted(this) XOR (flag == null); for example, an instance value of
      // false and a null flag give true. The selected holder is encoded separately from the list
      // built in the loop.
      SignerCheck signerCheck = createCheck(configOf(this, 5648562877943057866L, 113515526114629L), holderEncoded(certHolder, 5648628556806268773L, 113515526114629L), extraCerts,
                                            isInverted(this, 5648152801739798778L, 113515526114629L) ^ (flag == null), 5648099104890953183L, 113515526114629L);

      // A builder comes from newVerifierBuilder and the certificate from the SignerCheck; the
      // resulting verifier is applied to signerInfo. A false result throws before any content is
      // read.
      if (!(signatureMatches(signerInfo, verifierFor(newVerifierBuilder(5648325236337476081L, 113515526114629L), certificateOf(signerCheck, 5648263459541012679L, 113515526114629L), 5651281881199496026L, 113515526114629L), 5651192492054390254L, 113515526114629L))) {
        throw new VerificationException(decodeString(-459531420 - 842, 459531420 - 666, (int) 113515526114629L));
      }

      // The signed content is written into an in-memory stream and copied out as one array, so the
      // whole payload is held in memory.
      ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
      writeContent(signedContent(cmsSignedData, 5651442531678587287L, 113515526114629L), contentStream, 5651328499859258946L, 113515526114629L);
      byte[] contentBytes = toByteArray(contentStream, 5651001015960242643L, 113515526114629L);

      byte[] contentForCheck = contentBytes;
      // Prefix rule, applied only with a null flag: the content must be at least as long as
      // expectedContent, and its leading bytes must equal it. Example: 10 content bytes against 4
      // expected bytes compares bytes 0 to 3, while 3 content bytes against 4 expected throws
      // before truncation.
      if (flag == null) {
        if (contentBytes.length < expectedContent.length) {
          throw new VerificationException(decodeString(-459531420 - 839, 459531420 + 79, (int) 113515526114629L));
        }
        // Truncation comes after the length test, so the requested length never exceeds the
        // content length here.
        contentForCheck = truncateBytes(contentForCheck, expectedContent.length, 5650900589459198492L, 113515526114629L);
        if (!(bytesEqual(contentForCheck, expectedContent, 5651154884792769145L, 113515526114629L))) {
          throw new VerificationException(decodeString(-459531420 - 840, -459531420 - -4542, (int) 113515526114629L));
        }
      }

      // Uses contentBytes, not the truncated copy, together with two bounds: the expected length
      // first and the full content length second.
      byte[] combinedContent = combineBytes(contentBytes, expectedContent.length, contentBytes.length, 5651092980258340786L, 113515526114629L);

      result = new VerificationResult(combinedContent, signerCheck);
    }
    catch (CMSException | IOException | OperatorCreationException e) {
      // Checked exceptions rethrown by CallSiteLinkage.pass from any wrapper land here, even from
      // wrappers that declare none, and are wrapped with the original as the cause.
      throw new VerificationException(errorMessage(e, 5651813581632884078L, 113515526114629L), e);
    }
    // Runs only after a successful verification and outside the try, so a failure in either call
    // escapes unwrapped.
    if (isDebugEnabled(5651983933333144807L, 113515526114629L) != 0) {
      reportEmpty("", 5651910035449996519L, 113515526114629L);
    }
    return result;
  }

  private static <T> Selector<T> wrapSelector(Selector<T> selector) {
    return new ModelSerializers(selector);
  }

  private static CMSException unwrap(CMSException e) {
    return e;
  }

  /**
   * Built once at class initialization from a Bouncy Castle digest calculator provider. verify
   * obtains its builder through newVerifierBuilder rather than by reading this field.
   */
  private static final JcaSignerInfoVerifierBuilder verifierBuilder;
  /**
   * Encoded message table filled by the static initializer; decodeString reads one entry on its
   * first request for that index.
   */
  private static final String[] encodedStrings;
  /**
   * Cache parallel to encodedStrings, also six entries long; a null entry means the message has
   * not been decoded yet.
   */
  private static final String[] decodedStrings;

  // Unpacks the encoded message table and creates the shared verifier builder.
  static {
    // The table has six slots, so the packed input must yield at most six chunks or count runs
    // past the array.
    String[] strings = new String[6];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // Each chunk follows a char that gives its length. The first length is the fixed char '\n',
    // that is 10.
    char chunkLength = '\n';
    int offset = -1;
    outer:
    while (true) {
      // Key for the first packed source. It is set again on each pass, because continue outer
      // restarts here.
      int key = 79;
      // Moves past the length char, or from -1 to 0 at the start, onto the first char of the
      // chunk.
      offset++;
      String chunk = packed.substring(offset, offset + chunkLength);
      // Stage -1 marks the first source and stage 0 the second; the switch below uses it to decide
      // what happens when a source runs out.
      int stage = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        int charOffset = 0;
        do {
          // Each char is XORed with key ^ mask, where mask cycles through seven constants by
          // position. Example: with key 79, position 0 uses 79 ^ 96 = 47, and position 7 reuses
          // that value.
          int mask = switch (charOffset % 7) {
            case 0 -> 96;
            case 1 -> 18;
            case 2 -> 111;
            case 3 -> 112;
            case 4 -> 124;
            case 5 -> 53;
            default -> 35;
          };
          chars[charOffset] = (char) (chars[charOffset] ^ (key ^ mask));
          charOffset++;
        } while (charOffset < chars.length);
        // Interned so that equal decoded strings share one instance.
        String decoded = new String(chars).intern();
        switch (stage) {
          // Second source: store the chunk. If input remains, read the next length and fall
          // through to the key-57 step below; otherwise publish the table, create the builder and
          // leave.
          case 0:
            strings[count++] = decoded;
            // offset moves to the length char after the chunk; reaching packedLength means the
            // source is used up.
            if ((offset += chunkLength) < packedLength) {
              chunkLength = packed.charAt(offset);
              break;
            }
            encodedStrings = strings;
            decodedStrings = new String[6];
            verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
            break outer;
          // First source: store the chunk and restart the outer loop with key 79 while input
          // remains. Once it is used up, switch to the second source with chunk length '$' (36)
          // and offset -1, then continue below in stage 0.
          default:
            strings[count++] = decoded;
            if ((offset += chunkLength) < packedLength) {
              chunkLength = packed.charAt(offset);
              continue outer;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '$';
            offset = -1;
            break;
        }
        // From here on, chunks use key 57, and stage 0 sends the next decoded chunk to the
        // second-source branch.
        key = 57;
        offset++;
        chunk = packed.substring(offset, offset + chunkLength);
        stage = 0;
      }
    }
  }

  /**
   * Returns a message from a lazily filled cache. The index is (id ^ timingSeed ^ 0x555C) masked
   * to 16 bits and must land in 0..5; any other value throws ArrayIndexOutOfBoundsException. The
   * first char of the encoded entry selects k1 from a fixed 256-case table, and minusId ^
   * timingSeed supplies two key bytes. There is no locking, but decoding is deterministic, so
   * racing threads store equal interned strings.
   */
  private static String decodeString(int id, int minusId, int timingSeed) {
    int index = (id ^ timingSeed ^ 0x0000555C) & 0x0000FFFF;
    if (decodedStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      // Only the low eight bits of the first char choose the case; the default covers 255.
      int k1 = switch (chars[0] & 255) {
        case 0 -> 103;
        case 1 -> 144;
        case 2 -> 64;
        case 3 -> 221;
        case 4 -> 119;
        case 5 -> 225;
        case 6 -> 131;
        case 7 -> 71;
        case 8 -> 159;
        case 9 -> 165;
        case 10 -> 253;
        case 11 -> 140;
        case 12 -> 48;
        case 13 -> 190;
        case 14 -> 141;
        case 15 -> 196;
        case 16 -> 96;
        case 17 -> 55;
        case 18 -> 169;
        case 19 -> 114;
        case 20 -> 230;
        case 21 -> 78;
        case 22 -> 53;
        case 23 -> 220;
        case 24 -> 91;
        case 25 -> 61;
        case 26 -> 67;
        case 27 -> 89;
        case 28 -> 156;
        case 29 -> 207;
        case 30 -> 120;
        case 31 -> 224;
        case 32 -> 200;
        case 33 -> 158;
        case 34 -> 111;
        case 35 -> 171;
        case 36 -> 235;
        case 37 -> 178;
        case 38 -> 80;
        case 39 -> 36;
        case 40 -> 142;
        case 41 -> 234;
        case 42 -> 106;
        case 43 -> 112;
        case 44 -> 70;
        case 45 -> 167;
        case 46 -> 72;
        case 47 -> 32;
        case 48 -> 54;
        case 49 -> 149;
        case 50 -> 77;
        case 51 -> 191;
        case 52 -> 90;
        case 53 -> 102;
        case 54 -> 118;
        case 55 -> 232;
        case 56 -> 35;
        case 57 -> 217;
        case 58 -> 97;
        case 59 -> 222;
        case 60 -> 110;
        case 61 -> 84;
        case 62 -> 172;
        case 63 -> 60;
        case 64 -> 195;
        case 65 -> 69;
        case 66 -> 46;
        case 67 -> 201;
        case 68 -> 52;
        case 69 -> 26;
        case 70 -> 17;
        case 71 -> 204;
        case 72 -> 254;
        case 73 -> 57;
        case 74 -> 109;
        case 75 -> 206;
        case 76 -> 237;
        case 77 -> 168;
        case 78 -> 177;
        case 79 -> 231;
        case 80 -> 183;
        case 81 -> 192;
        case 82 -> 83;
        case 83 -> 21;
        case 84 -> 245;
        case 85 -> 124;
        case 86 -> 108;
        case 87 -> 202;
        case 88 -> 95;
        case 89 -> 251;
        case 90 -> 79;
        case 91 -> 29;
        case 92 -> 19;
        case 93 -> 13;
        case 94 -> 94;
        case 95 -> 182;
        case 96 -> 227;
        case 97 -> 30;
        case 98 -> 181;
        case 99 -> 188;
        case 100 -> 99;
        case 101 -> 86;
        case 102 -> 244;
        case 103 -> 184;
        case 104 -> 125;
        case 105 -> 139;
        case 106 -> 154;
        case 107 -> 4;
        case 108 -> 8;
        case 109 -> 160;
        case 110 -> 187;
        case 111 -> 248;
        case 112 -> 194;
        case 113 -> 42;
        case 114 -> 228;
        case 115 -> 214;
        case 116 -> 123;
        case 117 -> 242;
        case 118 -> 74;
        case 119 -> 87;
        case 120 -> 246;
        case 121 -> 59;
        case 122 -> 116;
        case 123 -> 31;
        case 124 -> 10;
        case 125 -> 153;
        case 126 -> 249;
        case 127 -> 6;
        case 128 -> 81;
        case 129 -> 255;
        case 130 -> 5;
        case 131 -> 218;
        case 132 -> 49;
        case 133 -> 163;
        case 134 -> 179;
        case 135 -> 16;
        case 136 -> 105;
        case 137 -> 56;
        case 138 -> 117;
        case 139 -> 134;
        case 140 -> 44;
        case 141 -> 25;
        case 142 -> 174;
        case 143 -> 186;
        case 144 -> 197;
        case 145 -> 247;
        case 146 -> 223;
        case 147 -> 148;
        case 148 -> 185;
        case 149 -> 205;
        case 150 -> 137;
        case 151 -> 132;
        case 152 -> 147;
        case 153 -> 162;
        case 154 -> 211;
        case 155 -> 28;
        case 156 -> 3;
        case 157 -> 11;
        case 158 -> 161;
        case 159 -> 2;
        case 160 -> 45;
        case 161 -> 146;
        case 162 -> 226;
        case 163 -> 107;
        case 164 -> 41;
        case 165 -> 152;
        case 166 -> 82;
        case 167 -> 58;
        case 168 -> 166;
        case 169 -> 219;
        case 170 -> 88;
        case 171 -> 18;
        case 172 -> 138;
        case 173 -> 12;
        case 174 -> 241;
        case 175 -> 68;
        case 176 -> 215;
        case 177 -> 208;
        case 178 -> 122;
        case 179 -> 239;
        case 180 -> 157;
        case 181 -> 250;
        case 182 -> 189;
        case 183 -> 34;
        case 184 -> 33;
        case 185 -> 173;
        case 186 -> 93;
        case 187 -> 170;
        case 188 -> 213;
        case 189 -> 236;
        case 190 -> 128;
        case 191 -> 133;
        case 192 -> 212;
        case 193 -> 229;
        case 194 -> 113;
        case 195 -> 209;
        case 196 -> 164;
        case 197 -> 43;
        case 198 -> 27;
        case 199 -> 51;
        case 200 -> 210;
        case 201 -> 75;
        case 202 -> 39;
        case 203 -> 37;
        case 204 -> 73;
        case 205 -> 1;
        case 206 -> 115;
        case 207 -> 50;
        case 208 -> 180;
        case 209 -> 66;
        case 210 -> 143;
        case 211 -> 252;
        case 212 -> 136;
        case 213 -> 76;
        case 214 -> 0;
        case 215 -> 100;
        case 216 -> 233;
        case 217 -> 9;
        case 218 -> 20;
        case 219 -> 85;
        case 220 -> 176;
        case 221 -> 199;
        case 222 -> 101;
        case 223 -> 92;
        case 224 -> 175;
        case 225 -> 98;
        case 226 -> 155;
        case 227 -> 7;
        case 228 -> 135;
        case 229 -> 126;
        case 230 -> 63;
        case 231 -> 14;
        case 232 -> 24;
        case 233 -> 240;
        case 234 -> 203;
        case 235 -> 22;
        case 236 -> 38;
        case 237 -> 238;
        case 238 -> 62;
        case 239 -> 129;
        case 240 -> 121;
        case 241 -> 127;
        case 242 -> 193;
        case 243 -> 104;
        case 244 -> 65;
        case 245 -> 150;
        case 246 -> 151;
        case 247 -> 47;
        case 248 -> 15;
        case 249 -> 145;
        case 250 -> 216;
        case 251 -> 23;
        case 252 -> 40;
        case 253 -> 198;
        case 254 -> 243;
        default -> 130;
      };
      // The low byte of seed keys even positions and the next byte keys odd positions, each
      // reduced by k1.
      int seed = minusId ^ timingSeed;
      int evenKey = (seed & 0xFF) - k1;
      // Wraps a negative difference back into 0..255: a low byte of 10 with k1 of 20 gives -10,
      // which becomes 246.
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((seed & 0xFFFF) >>> 8) - k1;
      if (oddKey < 0) {
        oddKey += 256;
      }

      // Even and odd positions use separate rolling keys. After each char, its key is rotated
      // right by three bits within a byte and XORed with the char just produced, so each output
      // depends on every earlier char of the same parity. Example: key 8 becomes (1 ^ c) masked to
      // eight bits.
      for (int position = 0; position < chars.length; position++) {
        switch (position % 2) {
          case 0:
            chars[position] = (char) (chars[position] ^ evenKey);
            evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[position]) & 0xFF;
            break;
          default:
            chars[position] = (char) (chars[position] ^ oddKey);
            oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[position]) & 0xFF;
        }
      }

      // The cached result lets later calls with the same index skip decoding entirely.
      decodedStrings[index] = new String(chars).intern();
    }

    return decodedStrings[index];
  }

  /**
   * A write-once record per slot, holding either the linked value or the LinkageError that linking
   * produced.
   */
  private static final class CallSiteLinkage {
    /**
     * 53 slots indexed by fixed numbers. Slot 1 holds the bootstrap MethodHandle and the wrappers'
     * slots hold CallSites. Each slot keeps the first value stored, so two wrappers with different
     * MethodTypes must never share a slot.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(53);
    final Object value;
    final LinkageError error;
    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet from null keeps the first record stored. A thread that loses the race gets the
     * winner's record from the following get, so every caller of a slot sees one outcome.
     */
    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }
    /**
     * A stored error is thrown again on every access, so a slot that failed to link keeps failing
     * the same way instead of retrying.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * args are the lookup, the name and the expected MethodType, in that order. A result that is
     * not a CallSite, or whose target type differs from args[2], raises ClassCastException or
     * WrongMethodTypeException. The catch turns those, like any other non-Error throwable, into
     * BootstrapMethodError, while Errors pass through.
     */
    static Object link(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite callSite)) {
          throw new ClassCastException();
        }
        if (!callSite.getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap whose first parameter, of at least two, is MethodHandles.Lookup. The
     * bootstrap's result goes through identity(args[2]), which casts it to the class held in
     * args[2]. Failures are wrapped as in link.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
     * otherwise at most one of the three type checks matches, with IncompatibleClassChangeError as
     * the default. The new error's cause is the original cause if there is one, else the exception
     * itself.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError linkageError) {
        return linkageError;
      }
      LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(error.getMessage());
      }
      linkageError.initCause(error.getCause() == null ? error : error.getCause());
      return linkageError;
    }

    /**
     * Rethrows any throwable without wrapping. The cast to T is erased, so checked exceptions
     * escape methods that do not declare them. The RuntimeException return type only lets callers
     * write throw pass(e); the method never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }

  /**
   * Resolves the bootstrap once into slot 1 as a static method of BootstrapFactory with the
   * (Lookup, String, MethodType) CallSite shape. Reflective failures are converted by failure and
   * cached like any other linkage error, so every later call rethrows the same error.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
    if (linkage == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(BootstrapFactory.class,
                                                                "",
                                                                bootstrapType());
        linkage = CallSiteLinkage.keep(1, handle, null);
      }
      catch (ReflectiveOperationException e) {
        linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(1, null, e);
      }
    }
    // Slot 1 only ever stores a MethodHandle or an error, so this cast matches whatever get
    // returns.
    return (MethodHandle) linkage.get();
  }

  /**
   * The standard bootstrap shape passed to findStatic: lookup, name and call-site type in,
   * CallSite out.
   */
  private static MethodType bootstrapType() {
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, params);
  }

  /**
   * Slot 0, and the pattern every wrapper below follows: link a CallSite with the shared bootstrap
   * on first use, cache it, then invokeExact the target. invokeExact needs the static argument and
   * result types to equal stringType() exactly, hence the direct String cast. verify branches on
   * whether the result is null.
   */
  private static String stringConstant(long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
        linkage = CallSiteLinkage.keep(0, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(0, null, e);
      }
    }
    // Exceptions from the target itself are not cached; pass rethrows them unchanged on each call,
    // whether checked or not.
    try {
      CallSite cs = (CallSite) linkage.get();
      return (String) cs.getTarget().invokeExact(ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Must match the (long, long) arguments and the String cast used at invokeExact above; link also
   * compares it against the target's type.
   */
  private static MethodType stringType() {
    Class<?>[] params = {long.class, long.class};
    return MethodType.methodType(String.class, params);
  }

  /**
   * Slot 2; returns the Store that verify uses for both certificate queries. The parameter is
   * typed Object so the call matches storeType() under invokeExact.
   */
  private static Store parseStore(Object cmsSignedData, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", storeType());
        linkage = CallSiteLinkage.keep(2, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(2, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (Store) cs.getTarget().invokeExact(cmsSignedData, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * The (Object, long, long) parameter shape recurs in most builders below; only the return type
   * differs.
   */
  private static MethodType storeType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(Store.class, params);
  }

  /**
   * Slot 3. verify passes it the signer store and feeds the result to containsSigner, countSigners
   * and signerIterator.
   */
  private static Collection collectionOf(Object signers, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", collectionType());
        linkage = CallSiteLinkage.keep(3, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(3, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (Collection) cs.getTarget().invokeExact(signers, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static MethodType collectionType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(Collection.class, params);
  }

  /**
   * Slot 4; the result is the SignerInformationStore handed to collectionOf.
   */
  private static SignerInformationStore signerStoreOf(Object cmsSignedData, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", signerStoreType());
        linkage = CallSiteLinkage.keep(4, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(4, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (SignerInformationStore) cs.getTarget().invokeExact(cmsSignedData, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static MethodType signerStoreType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(SignerInformationStore.class, params);
  }

  /**
   * Slot 5. verify treats true as a failure when the flag is null and as a count of one otherwise.
   */
  private static boolean containsSigner(Object signerCollection, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanType());
        linkage = CallSiteLinkage.keep(5, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(5, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (boolean) cs.getTarget().invokeExact(signerCollection, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Reused by containsSigner, hasNext and isInverted, each with its own slot.
   */
  private static MethodType booleanType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(boolean.class, params);
  }

  /**
   * Slot 8. It shares intType with signerCount but keeps its own slot and call site, so the two
   * targets can differ.
   */
  private static int countSigners(Object signerCollection, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", intType());
        linkage = CallSiteLinkage.keep(8, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(8, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (int) cs.getTarget().invokeExact(signerCollection, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * (Object, long, long) returning int; signerCount uses it too.
   */
  private static MethodType intType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(int.class, params);
  }

  /**
   * Slot 11. verify casts the Object result to SignerInformation, so a target yielding another
   * type causes a ClassCastException there.
   */
  private static Object firstSignerInfo(Object signerIterator, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectType());
        linkage = CallSiteLinkage.keep(11, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(11, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (Object) cs.getTarget().invokeExact(signerIterator, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Returns Object so that one shape serves firstSignerInfo, firstCertHolder and nextElement,
   * whose callers cast afterwards.
   */
  private static MethodType objectType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Slot 12; the iterator feeds firstSignerInfo.
   */
  private static Iterator signerIterator(Object signerCollection, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType());
        linkage = CallSiteLinkage.keep(12, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(12, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (Iterator) cs.getTarget().invokeExact(signerCollection, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Shared by signerIterator, certIterator and certIteratorB.
   */
  private static MethodType iteratorType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(Iterator.class, params);
  }

  /**
   * Slot 13. It is queried with the store and the SignerId from signerIdOf, and with a null flag
   * its result must hold exactly one entry.
   */
  private static Collection matchingCertificates(Object certificatesStore, Object signerId, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", collectionPairType());
        linkage = CallSiteLinkage.keep(13, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(13, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (Collection) cs.getTarget().invokeExact(certificatesStore, signerId, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Two Object operands plus the long pair; matchingCertificates and selectedCertificates share
   * it.
   */
  private static MethodType collectionPairType() {
    Class<?>[] params = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(Collection.class, params);
  }

  /**
   * Slot 14. signerIdOfB reads the same signerInfo through slot 23, so the two lookups are linked
   * independently.
   */
  private static SignerId signerIdOf(Object signerInfo, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType());
        linkage = CallSiteLinkage.keep(14, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(14, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (SignerId) cs.getTarget().invokeExact(signerInfo, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Shared by signerIdOf and signerIdOfB.
   */
  private static MethodType signerIdType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(SignerId.class, params);
  }

  /**
   * Slot 15. With a null flag, verify throws unless this returns exactly 1.
   */
  private static int signerCount(Object selectedCerts, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", intType());
        linkage = CallSiteLinkage.keep(15, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(15, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (int) cs.getTarget().invokeExact(selectedCerts, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 18. The result becomes selectedCert and is later cast to X509CertificateHolder in verify.
   */
  private static Object firstCertHolder(Object certIterator, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectType());
        linkage = CallSiteLinkage.keep(18, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(18, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (Object) cs.getTarget().invokeExact(certIterator, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 19; iterates the collection from matchingCertificates once its size has been checked.
   */
  private static Iterator certIterator(Object selectedCerts, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType());
        linkage = CallSiteLinkage.keep(19, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(19, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (Iterator) cs.getTarget().invokeExact(selectedCerts, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 20; drives the while loop in verify through hasNext and nextElement.
   */
  private static Iterator certIteratorB(Object signerCertHolders, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType());
        linkage = CallSiteLinkage.keep(20, cs, null);
      }
      catch (LinkageError ex) {
        linkage = CallSiteLinkage.keep(20, null, ex);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (Iterator) cs.getTarget().invokeExact(signerCertHolders, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 21. Unlike matchingCertificates, it is passed a Selector built by signerSelector rather
   * than the SignerId itself.
   */
  private static Collection selectedCertificates(Object certificatesStore, Object selector, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", collectionPairType());
        linkage = CallSiteLinkage.keep(21, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(21, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (Collection) cs.getTarget().invokeExact(certificatesStore, selector, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 22; built from the SignerId returned by signerIdOfB.
   */
  private static Selector signerSelector(Object signerId, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(22);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", selectorType());
        linkage = CallSiteLinkage.keep(22, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(22, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (Selector) cs.getTarget().invokeExact(signerId, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * (Object, long, long) returning the raw Selector type, matching the cast at invokeExact.
   */
  private static MethodType selectorType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(Selector.class, params);
  }

  /**
   * Slot 23, separate from signerIdOf's slot 14 even though the shape is the same.
   */
  private static SignerId signerIdOfB(Object signerInfo, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(23);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType());
        linkage = CallSiteLinkage.keep(23, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(23, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (SignerId) cs.getTarget().invokeExact(signerInfo, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 24; the loop condition for the certificate iterator in verify.
   */
  private static boolean hasNext(Object signerCertIterator, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(24);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanType());
        linkage = CallSiteLinkage.keep(24, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(24, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (boolean) cs.getTarget().invokeExact(signerCertIterator, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 25. It returns Object so verify can test instanceof X509CertificateHolder before
   * encoding.
   */
  private static Object nextElement(Object signerCertIterator, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(25);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectType());
        linkage = CallSiteLinkage.keep(25, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(25, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (Object) cs.getTarget().invokeExact(signerCertIterator, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 27; verify ignores the boolean result.
   */
  private static boolean addCertificate(Object extraCerts, Object certEncoded, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(27);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType());
        linkage = CallSiteLinkage.keep(27, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(27, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (boolean) cs.getTarget().invokeExact(extraCerts, certEncoded, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Shared by addCertificate, signatureMatches and bytesEqual.
   */
  private static MethodType booleanPairType() {
    Class<?>[] params = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(boolean.class, params);
  }

  /**
   * Slot 28; produces the bytes appended to extraCerts for each certificate holder in the loop.
   */
  private static byte[] encodedCertificate(Object signerCertHolder, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(28);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", byteArrayType());
        linkage = CallSiteLinkage.keep(28, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(28, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (byte[]) cs.getTarget().invokeExact(signerCertHolder, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Shared by encodedCertificate, holderEncoded and toByteArray.
   */
  private static MethodType byteArrayType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(byte[].class, params);
  }

  /**
   * Slot 30. verify passes the SignatureVerifier itself, so the target receives the instance
   * rather than a field value.
   */
  private static VerifierConfig configOf(Object instance, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(30);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", configType());
        linkage = CallSiteLinkage.keep(30, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(30, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (VerifierConfig) cs.getTarget().invokeExact(instance, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * The VerifierConfig return type must match both this MethodType and the cast at invokeExact.
   */
  private static MethodType configType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(VerifierConfig.class, params);
  }

  /**
   * Slot 31; encodes the selected holder for createCheck. It uses the same byteArrayType as
   * encodedCertificate but its own call site.
   */
  private static byte[] holderEncoded(Object certHolder, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(31);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", byteArrayType());
        linkage = CallSiteLinkage.keep(31, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(31, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (byte[]) cs.getTarget().invokeExact(certHolder, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 32; its result is XORed with (flag == null) before createCheck.
   */
  private static boolean isInverted(Object instance, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(32);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanType());
        linkage = CallSiteLinkage.keep(32, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(32, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (boolean) cs.getTarget().invokeExact(instance, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 34; the boolean is the XOR computed in verify. The returned SignerCheck supplies the
   * certificate for the signature check and is stored in the result.
   */
  private static SignerCheck createCheck(Object config, Object certHolderEncoded, Object extraCerts, boolean signatureMustBeValid, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(34);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", checkType());
        linkage = CallSiteLinkage.keep(34, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(34, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (SignerCheck) cs.getTarget().invokeExact(config, certHolderEncoded, extraCerts, signatureMustBeValid, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Six parameters: three Object operands, the boolean, then the long pair, in the order
   * invokeExact passes them.
   */
  private static MethodType checkType() {
    Class<?>[] params = {Object.class, Object.class, Object.class, boolean.class, long.class, long.class};
    return MethodType.methodType(SignerCheck.class, params);
  }

  /**
   * Slot 35; a false result makes verify throw before the content is read.
   */
  private static boolean signatureMatches(Object signerInfo, Object verifier, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(35);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType());
        linkage = CallSiteLinkage.keep(35, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(35, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (boolean) cs.getTarget().invokeExact(signerInfo, verifier, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 36. It declares OperatorCreationException, though pass can rethrow that from any wrapper
   * anyway.
   */
  private static SignerInformationVerifier verifierFor(Object builder, Object certificate, long ms, long j) throws OperatorCreationException {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(36);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", verifierType());
        linkage = CallSiteLinkage.keep(36, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(36, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (SignerInformationVerifier) cs.getTarget().invokeExact(builder, certificate, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static MethodType verifierType() {
    Class<?>[] params = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(SignerInformationVerifier.class, params);
  }

  /**
   * Slot 37; takes only the long pair. The static verifierBuilder field is not passed, so verify
   * uses whatever the target returns.
   */
  private static JcaSignerInfoVerifierBuilder newVerifierBuilder(long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(37);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", builderType());
        linkage = CallSiteLinkage.keep(37, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(37, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (JcaSignerInfoVerifierBuilder) cs.getTarget().invokeExact(ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static MethodType builderType() {
    Class<?>[] params = {long.class, long.class};
    return MethodType.methodType(JcaSignerInfoVerifierBuilder.class, params);
  }

  /**
   * Slot 38. The certificate comes from the SignerCheck, not directly from the CMS store.
   */
  private static X509Certificate certificateOf(Object signerCheck, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(38);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", certificateType());
        linkage = CallSiteLinkage.keep(38, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(38, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (X509Certificate) cs.getTarget().invokeExact(signerCheck, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static MethodType certificateType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(X509Certificate.class, params);
  }

  /**
   * Slot 40. Its void target is invoked as a statement with no cast. The IOException it declares
   * is rewrapped by verify's catch.
   */
  private static void writeContent(Object signedContent, Object outputStream, long ms, long j) throws IOException {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(40);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType());
        linkage = CallSiteLinkage.keep(40, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(40, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      cs.getTarget().invokeExact(signedContent, outputStream, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Returns void; a non-void target type would fail the type comparison in link.
   */
  private static MethodType voidPairType() {
    Class<?>[] params = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 41; yields the CMSTypedData that verify passes to writeContent.
   */
  private static CMSTypedData signedContent(Object cmsSignedData, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(41);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typedDataType());
        linkage = CallSiteLinkage.keep(41, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(41, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (CMSTypedData) cs.getTarget().invokeExact(cmsSignedData, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  private static MethodType typedDataType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(CMSTypedData.class, params);
  }

  /**
   * Slot 42; verify uses it to read out the stream that writeContent filled.
   */
  private static byte[] toByteArray(Object outputStream, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(42);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", byteArrayType());
        linkage = CallSiteLinkage.keep(42, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(42, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (byte[]) cs.getTarget().invokeExact(outputStream, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 45. verify calls it only after confirming the content is at least length bytes long.
   */
  private static byte[] truncateBytes(Object contentForCheck, int length, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(45);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", byteArrayIntType());
        linkage = CallSiteLinkage.keep(45, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(45, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (byte[]) cs.getTarget().invokeExact(contentForCheck, length, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * The int sits between the Object and the long pair, matching the argument order at invokeExact.
   */
  private static MethodType byteArrayIntType() {
    Class<?>[] params = {Object.class, int.class, long.class, long.class};
    return MethodType.methodType(byte[].class, params);
  }

  /**
   * Slot 46. With a null flag, a false result makes verify throw.
   */
  private static boolean bytesEqual(Object contentForCheck, Object expectedContent, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(46);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType());
        linkage = CallSiteLinkage.keep(46, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(46, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (boolean) cs.getTarget().invokeExact(contentForCheck, expectedContent, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Slot 49. Despite the parameter names, verify passes the full content, then
   * expectedContent.length as the first int and contentBytes.length as the second.
   */
  private static byte[] combineBytes(Object contentForCheck, int contentBytesLength, int contentForCheckLength, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(49);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", byteArrayIntIntType());
        linkage = CallSiteLinkage.keep(49, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(49, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (byte[]) cs.getTarget().invokeExact(contentForCheck, contentBytesLength, contentForCheckLength, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Two int operands, in the same order as the call above.
   */
  private static MethodType byteArrayIntIntType() {
    Class<?>[] params = {Object.class, int.class, int.class, long.class, long.class};
    return MethodType.methodType(byte[].class, params);
  }

  /**
   * Slot 50; builds the message for the wrapping VerificationException from the caught exception.
   */
  private static String errorMessage(Object ex, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(50);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringObjectType());
        linkage = CallSiteLinkage.keep(50, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(50, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (String) cs.getTarget().invokeExact(ex, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * The stringType shape with a leading Object parameter, which is why it needs its own builder.
   */
  private static MethodType stringObjectType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(String.class, params);
  }

  /**
   * Slot 51. verify compares the int to zero rather than expecting a boolean.
   */
  private static int isDebugEnabled(long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(51);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", intLongType());
        linkage = CallSiteLinkage.keep(51, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(51, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      return (int) cs.getTarget().invokeExact(ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * (long, long) returning int.
   */
  private static MethodType intLongType() {
    Class<?>[] params = {long.class, long.class};
    return MethodType.methodType(int.class, params);
  }

  /**
   * Slot 52. verify invokes this void target after a successful verification when isDebugEnabled
   * is nonzero.
   */
  private static void reportEmpty(Object message, long ms, long j) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(52);
    if (linkage == null) {
      try {
        CallSite cs = (CallSite) CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidType());
        linkage = CallSiteLinkage.keep(52, cs, null);
      }
      catch (LinkageError e) {
        linkage = CallSiteLinkage.keep(52, null, e);
      }
    }
    try {
      CallSite cs = (CallSite) linkage.get();
      cs.getTarget().invokeExact(message, ms, j);
    }
    catch (Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Returns void with a single Object operand, unlike the two in voidPairType.
   */
  private static MethodType voidType() {
    Class<?>[] params = {Object.class, long.class, long.class};
    return MethodType.methodType(void.class, params);
  }
}
