/*
 * Verifies a CMS signed-data blob and returns its signed content, minus a leading expected-version
 * prefix, together with a signer context. The public verify method drives the whole flow. It
 * parses the blob with Bouncy Castle, then runs each later step through a private static helper
 * that invokes a lazily linked call site, so the bootstrap-supplied targets do most of the work.
 * Each helper caches its CallSite, or the LinkageError that linking raised, in its own slot of the
 * shared Linkage.cells array, and the first entry stored in a slot is kept from then on. Whether
 * the certificate set loaded first is null decides which signer, chain and prefix checks run.
 */
package com.jetbrains.codeWithMe.signing;

import com.jetbrains.codeWithMe.certificates.CertificateSet;
import com.jetbrains.rd.ide.model.CallSiteBootstrap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles.Lookup;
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

import static java.lang.invoke.MethodHandles.identity;
import static java.lang.invoke.MethodHandles.lookup;
import static java.lang.invoke.MethodType.methodType;

/**
 * Instances hold only the settings and the lenient flag. The linked call sites, the string cache
 * and the verifier builder are all static, so every instance shares them.
 */
public final class SignatureVerifier {
  /**
   * verify does not read this field directly: it passes this to settingsOf and uses the returned
   * VerifierSettings for the signer context.
   */
  private final VerifierSettings settings;
  /**
   * verify passes this to isLenient and, when the certificate set is null, inverts the returned
   * flag before handing it to createSignerContext.
   */
  private final boolean lenient;

  /**
   * Created once in the static initializer with a Bouncy Castle digest calculator provider. verify
   * gets its builder through sharedBuilder and passes it to buildVerifier along with the signer
   * context's certificate.
   */
  private static final JcaSignerInfoVerifierBuilder verifierBuilder;

  /**
   * Stores both values as given, with no null check.
   */
  public SignatureVerifier(VerifierSettings settings, boolean lenient) {
    this.settings = settings;
    this.lenient = lenient;
  }

  /**
   * Verifies the CMS signed data and checks that its signed content starts with expectedVersion.
   *
   * @return the signed content following expectedVersion, together with the signer context
   */
  public VerificationResult verify(byte[] signedVersionFileCMSSignedData, byte[] expectedVersion) throws VerificationException {
    // The same key is the last argument to every call-site helper below and, narrowed to int, the
    // key of each decodeString call.
    long key = 35201908657442L;
    // verify uses the returned array only for its null test. The later branches on it decide
    // whether the signer count, the single-certificate match, the chain collection, the flag
    // inversion and the version-prefix checks apply.
    final CertificateSet[] certificateSet = loadCertificates(-3467193537105236764L, key);
    VerificationResult result;
    try {
      // Parsing the raw bytes can throw CMSException, which the catch at the end turns into a
      // VerificationException with the cause attached.
      CMSSignedData signedData = new CMSSignedData(signedVersionFileCMSSignedData);
      // The store returned here is searched twice below, once for the signer's certificate and
      // once for the chain certificates.
      Store<X509CertificateHolder> certificates = signedDataStore(signedData, -3459986876485746905L, key);
      SignerInformationStore signerStore = signerStoreOf(signedData, -3459920969136824441L, key);
      Collection<SignerInformation> signers = signersOf(signerStore, -3460953398851642497L, key);
      // holds 1 for an empty signer collection until it is replaced by the real size
      int signerCount = isEmpty(signers, -3460409385784101052L, key) ? 1 : 0;
      // The signer count is enforced only when the certificate set is null. An empty signer
      // collection throws; otherwise the count becomes the real size. Example: two signers give
      // signerCount 2, which fails the next check, while one signer gives 1 and passes.
      if (certificateSet == null) {
        if (signerCount != 0) {
          throw new VerificationException(decodeString(356641470 + (char) -7250, 356641470 + (char) -4048, (int) key));
        }
        signerCount = sizeOf(signers, -3460346925194466472L, key);
      }
      // With a non-null certificate set, signerCount is still 0 or 1 here, so this check can only
      // fail in the null case.
      if (signerCount > 1) {
        throw new VerificationException(decodeString(356641470 + (char) -7249, -356641470 + -(char) -7349, (int) key));
      }
      // Takes the first signer from a fresh iterator; in the null case the checks above guarantee
      // there is exactly one.
      SignerInformation signerInfo = (SignerInformation) nextElement(
        iteratorOf(signers, -3460264715346875349L, key), -3467403144305515190L, key);
      // Looks up the certificates that match the signer's id in the store taken from the CMS data.
      Collection<X509CertificateHolder> signerCertificates = getMatches(certificates,
        signerIdOf(signerInfo, -3460910867062066298L, key), -3460830388442526689L, key);
      // Starts as the whole match collection. In the null case it is replaced by the single match,
      // after checking that exactly one certificate matched; zero or several matches throw.
      Object signerCertificate = signerCertificates;
      if (certificateSet == null) {
        if (matchCount(signerCertificates, -3460346925194466472L, key) != 1) {
          throw new VerificationException(decodeString(356641470 + (char) -7248, -356641470 + -(char) -19978, (int) key));
        }
        signerCertificate = nextCertificate(
          certificateIterator(signerCertificates, -3460264715346875349L, key), -3467403144305515190L, key);
      }
      X509CertificateHolder signerX509Certificate = (X509CertificateHolder) signerCertificate;
      // Receives the encoded form of each collected chain certificate and is passed to
      // createSignerContext. It stays empty when the certificate set is non-null.
      ArrayList<byte[]> builtInCertificates = new ArrayList<>();
      // Iterates a second match of the same store, this time with a selector derived from the
      // signer id through selectorFor.
      Iterator<X509CertificateHolder> builtInCertificatesIterator = chainIterator(chainMatches(certificates,
        selectorFor(chainSignerId(signerInfo, -3460910867062066298L, key), -3460762581967973354L, key),
        -3460830388442526689L, key), -3460264715346875349L, key);
      // In the null case, every element that is an X509CertificateHolder is encoded and appended,
      // and other elements are skipped. In the non-null case the loop leaves after the first
      // element without adding anything.
      while (hasNext(builtInCertificatesIterator, -3467445324603133111L, key)) {
        Object builtInCertificate = nextChainElement(builtInCertificatesIterator, -3467403144305515190L, key);
        if (certificateSet == null && builtInCertificate instanceof X509CertificateHolder) {
          addToList(builtInCertificates,
            encodedBytes((X509CertificateHolder) builtInCertificate, -3460706741418285998L, key),
            -3460662042454184435L, key);
        }
        if (certificateSet != null) {
          break;
        }
      }
      // The settings and the lenient flag are obtained from this instance through their call sites
      // rather than by field access.
      VerifierSettings verifierSettings = settingsOf(this, -3460566206969729949L, key);
      byte[] signerCertificateEncoded = signerCertificateBytes(signerX509Certificate, -3460706741418285998L, key);
      // Example: with a null certificate set, a returned false becomes true before
      // createSignerContext receives it; with a non-null set the value passes unchanged.
      boolean strict = isLenient(this, -3460500636954350521L, key);
      if (certificateSet == null) {
        strict = !strict;
      }
      // The context bundles the settings, the signer certificate bytes, the collected chain and
      // the flag. It also supplies the certificate that the signature is checked against next.
      SignerContext signerContext = createSignerContext(verifierSettings, signerCertificateEncoded, builtInCertificates,
        strict, -3465568869546309544L, key);
      // The verifier is built from the shared builder and the certificate that certificateOf
      // extracts from the context. The signature is therefore checked against that certificate,
      // not against signerX509Certificate directly.
      SignerInformationVerifier verifier = buildVerifier(sharedBuilder(-3459302463208042031L, key),
        certificateOf(signerContext, -3466585070574213933L, key), -3459211733418936460L, key);
      // A false result is the only way this branch throws. Exceptions raised during the check
      // either propagate or are caught below by type.
      if (!verifySignature(signerInfo, verifier, -3459173627814320444L, key)) {
        throw new VerificationException(decodeString(356641470 + (char) -7247, -356641470 + -(char) -26138, (int) key));
      }
      // The signed content is written fully into memory and copied out as one array, so memory use
      // grows with the content size.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeContent(signedContent(signedData, -3459064675415444085L, key), out, -3459028673445003638L, key);
      byte[] versionFileDecryptedContent = toByteArray(out, -3458943790654732429L, key);
      // Example: with a 3-byte expected version and 10 bytes of content, the first 3 bytes must
      // equal expectedVersion and raw receives the other 7. Content of 2 bytes throws at the
      // length check before any copy is made.
      if (certificateSet == null) {
        if (versionFileDecryptedContent.length < expectedVersion.length) {
          throw new VerificationException(decodeString(356641470 + (char) -7254, -356641470 + -(char) -7245, (int) key));
        }
        byte[] versionPrefix = copyOf(versionFileDecryptedContent, expectedVersion.length, -3458836239308867125L, key);
        if (!contentEquals(versionPrefix, expectedVersion, -3458778497907511890L, key)) {
          throw new VerificationException(decodeString(356641470 + (char) -7253, 356641470 + (char) -16557, (int) key));
        }
      }
      // The prefix length is stripped even when the prefix check was skipped for a non-null
      // certificate set. When from equals the content length, raw is an empty array.
      byte[] raw = subArray(versionFileDecryptedContent, expectedVersion.length, versionFileDecryptedContent.length,
        -3459843975104721316L, key);
      result = new VerificationResult(raw, signerContext);
    } catch (CMSException | IOException | OperatorCreationException e) {
      throw new VerificationException(messageOf(e, -3459773649624940585L, key), e);
    }
    // Runs only after a successful verification, since every failure above leaves the method by
    // exception. A mode of 0 hands a fresh five-slot array to cacheCertificates.
    if (checkMode(-3459697896500721403L, key) == 0) {
      cacheCertificates(new CertificateSet[5], -3459671482737784386L, key);
    }
    return result;
  }

  private static <T> Selector<T> wrapSelector(Selector<T> selector) {
    return new SelectorWrapper(selector);
  }

  private static CMSException passException(CMSException e) {
    return e;
  }

  // Decodes an entry of the string table once and caches it
  private static String decodeString(int index, int seed, int key) {
    int hash = (index ^ key ^ 0x34e) & 0xffff;
    // The seed plays no part in choosing the slot, so once a slot is decoded, later calls get that
    // result even if they pass a different seed.
    if (decoded[hash] == null) {
      char[] data = strings[hash].toCharArray();
      int k1;
      // The low byte of the entry's first character selects the starting value k1 from this table;
      // only the value 255 reaches the default.
      switch (data[0] & 0xff) {
        case 0 -> k1 = 0x41;
        case 1 -> k1 = 0xf;
        case 2 -> k1 = 0xa5;
        case 3 -> k1 = 0xe1;
        case 4 -> k1 = 0x6d;
        case 5 -> k1 = 0x6a;
        case 6 -> k1 = 0x8a;
        case 7 -> k1 = 0xc3;
        case 8 -> k1 = 0x21;
        case 9 -> k1 = 0x73;
        case 10 -> k1 = 0x22;
        case 11 -> k1 = 0x83;
        case 12 -> k1 = 0x3f;
        case 13 -> k1 = 0x1;
        case 14 -> k1 = 0xd5;
        case 15 -> k1 = 0x87;
        case 16 -> k1 = 0x18;
        case 17 -> k1 = 0x79;
        case 18 -> k1 = 0x8b;
        case 19 -> k1 = 0xc9;
        case 20 -> k1 = 0x95;
        case 21 -> k1 = 0xe;
        case 22 -> k1 = 0x69;
        case 23 -> k1 = 0xe6;
        case 24 -> k1 = 0x1d;
        case 25 -> k1 = 0x8c;
        case 26 -> k1 = 0x64;
        case 27 -> k1 = 0x7e;
        case 28 -> k1 = 0x84;
        case 29 -> k1 = 0xbe;
        case 30 -> k1 = 0xb8;
        case 31 -> k1 = 0xb;
        case 32 -> k1 = 0x6f;
        case 33 -> k1 = 0xed;
        case 34 -> k1 = 0x35;
        case 35 -> k1 = 0xe4;
        case 36 -> k1 = 0x47;
        case 37 -> k1 = 0xf6;
        case 38 -> k1 = 0xba;
        case 39 -> k1 = 0xa7;
        case 40 -> k1 = 0xbf;
        case 41 -> k1 = 0xf8;
        case 42 -> k1 = 0x70;
        case 43 -> k1 = 0x45;
        case 44 -> k1 = 0xdf;
        case 45 -> k1 = 0x1f;
        case 46 -> k1 = 0x72;
        case 47 -> k1 = 0x5f;
        case 48 -> k1 = 0x61;
        case 49 -> k1 = 0x80;
        case 50 -> k1 = 0xc8;
        case 51 -> k1 = 0xe5;
        case 52 -> k1 = 0x17;
        case 53 -> k1 = 0xbd;
        case 54 -> k1 = 0x15;
        case 55 -> k1 = 0xaf;
        case 56 -> k1 = 0x58;
        case 57 -> k1 = 0x29;
        case 58 -> k1 = 0xfa;
        case 59 -> k1 = 0x57;
        case 60 -> k1 = 0xab;
        case 61 -> k1 = 0xf5;
        case 62 -> k1 = 0xbc;
        case 63 -> k1 = 0x3;
        case 64 -> k1 = 0xca;
        case 65 -> k1 = 0x4d;
        case 66 -> k1 = 0xc2;
        case 67 -> k1 = 0x4a;
        case 68 -> k1 = 0x34;
        case 69 -> k1 = 0x3d;
        case 70 -> k1 = 0xd;
        case 71 -> k1 = 0x60;
        case 72 -> k1 = 0x4c;
        case 73 -> k1 = 0x40;
        case 74 -> k1 = 0x89;
        case 75 -> k1 = 0xf9;
        case 76 -> k1 = 0x3e;
        case 77 -> k1 = 0x1b;
        case 78 -> k1 = 0x96;
        case 79 -> k1 = 0x5d;
        case 80 -> k1 = 0x16;
        case 81 -> k1 = 0x7a;
        case 82 -> k1 = 0x6;
        case 83 -> k1 = 0x6b;
        case 84 -> k1 = 0xac;
        case 85 -> k1 = 0xdb;
        case 86 -> k1 = 0xec;
        case 87 -> k1 = 0x5e;
        case 88 -> k1 = 0xd0;
        case 89 -> k1 = 0xc;
        case 90 -> k1 = 0xb2;
        case 91 -> k1 = 0xf3;
        case 92 -> k1 = 0x37;
        case 93 -> k1 = 0x63;
        case 94 -> k1 = 0x43;
        case 95 -> k1 = 0xe3;
        case 96 -> k1 = 0x5;
        case 97 -> k1 = 0x9d;
        case 98 -> k1 = 0x14;
        case 99 -> k1 = 0x8;
        case 100 -> k1 = 0x8f;
        case 101 -> k1 = 0x92;
        case 102 -> k1 = 0x99;
        case 103 -> k1 = 0x2;
        case 104 -> k1 = 0x50;
        case 105 -> k1 = 0xfe;
        case 106 -> k1 = 0x7c;
        case 107 -> k1 = 0xd8;
        case 108 -> k1 = 0x4f;
        case 109 -> k1 = 0xde;
        case 110 -> k1 = 0x77;
        case 111 -> k1 = 0xae;
        case 112 -> k1 = 0x12;
        case 113 -> k1 = 0x98;
        case 114 -> k1 = 0x9;
        case 115 -> k1 = 0x9c;
        case 116 -> k1 = 0xd7;
        case 117 -> k1 = 0x2b;
        case 118 -> k1 = 0xee;
        case 119 -> k1 = 0xff;
        case 120 -> k1 = 0x8d;
        case 121 -> k1 = 0x62;
        case 122 -> k1 = 0x94;
        case 123 -> k1 = 0x5c;
        case 124 -> k1 = 0x2f;
        case 125 -> k1 = 0x6c;
        case 126 -> k1 = 0x76;
        case 127 -> k1 = 0xb0;
        case 128 -> k1 = 0xeb;
        case 129 -> k1 = 0x42;
        case 130 -> k1 = 0x20;
        case 131 -> k1 = 0x7;
        case 132 -> k1 = 0xcf;
        case 133 -> k1 = 0x32;
        case 134 -> k1 = 0xbb;
        case 135 -> k1 = 0xa8;
        case 136 -> k1 = 0xd6;
        case 137 -> k1 = 0x86;
        case 138 -> k1 = 0x5a;
        case 139 -> k1 = 0xcd;
        case 140 -> k1 = 0x65;
        case 141 -> k1 = 0x1a;
        case 142 -> k1 = 0x82;
        case 143 -> k1 = 0xc7;
        case 144 -> k1 = 0x2d;
        case 145 -> k1 = 0xd4;
        case 146 -> k1 = 0x7d;
        case 147 -> k1 = 0xc6;
        case 148 -> k1 = 0xf4;
        case 149 -> k1 = 0x5b;
        case 150 -> k1 = 0x3b;
        case 151 -> k1 = 0x88;
        case 152 -> k1 = 0xc1;
        case 153 -> k1 = 0xf1;
        case 154 -> k1 = 0x28;
        case 155 -> k1 = 0xa6;
        case 156 -> k1 = 0x53;
        case 157 -> k1 = 0x1c;
        case 158 -> k1 = 0xd3;
        case 159 -> k1 = 0x71;
        case 160 -> k1 = 0xfd;
        case 161 -> k1 = 0x4e;
        case 162 -> k1 = 0x9e;
        case 163 -> k1 = 0xc5;
        case 164 -> k1 = 0x48;
        case 165 -> k1 = 0x10;
        case 166 -> k1 = 0x26;
        case 167 -> k1 = 0xad;
        case 168 -> k1 = 0x49;
        case 169 -> k1 = 0xf7;
        case 170 -> k1 = 0xc4;
        case 171 -> k1 = 0x67;
        case 172 -> k1 = 0x2e;
        case 173 -> k1 = 0xf0;
        case 174 -> k1 = 0xfc;
        case 175 -> k1 = 0xd1;
        case 176 -> k1 = 0x97;
        case 177 -> k1 = 0x31;
        case 178 -> k1 = 0x52;
        case 179 -> k1 = 0x68;
        case 180 -> k1 = 0x36;
        case 181 -> k1 = 0xce;
        case 182 -> k1 = 0xe0;
        case 183 -> k1 = 0x9a;
        case 184 -> k1 = 0x19;
        case 185 -> k1 = 0x46;
        case 186 -> k1 = 0x24;
        case 187 -> k1 = 0x38;
        case 188 -> k1 = 0x3c;
        case 189 -> k1 = 0x6e;
        case 190 -> k1 = 0x90;
        case 191 -> k1 = 0xa2;
        case 192 -> k1 = 0x66;
        case 193 -> k1 = 0xa9;
        case 194 -> k1 = 0x44;
        case 195 -> k1 = 0x4b;
        case 196 -> k1 = 0xb9;
        case 197 -> k1 = 0xdd;
        case 198 -> k1 = 0x27;
        case 199 -> k1 = 0x25;
        case 200 -> k1 = 0x30;
        case 201 -> k1 = 0x33;
        case 202 -> k1 = 0xe2;
        case 203 -> k1 = 0xb3;
        case 204 -> k1 = 0xcc;
        case 205 -> k1 = 0x55;
        case 206 -> k1 = 0x23;
        case 207 -> k1 = 0x85;
        case 208 -> k1 = 0x7f;
        case 209 -> k1 = 0xd9;
        case 210 -> k1 = 0x75;
        case 211 -> k1 = 0xa4;
        case 212 -> k1 = 0x3a;
        case 213 -> k1 = 0xa;
        case 214 -> k1 = 0x56;
        case 215 -> k1 = 0xda;
        case 216 -> k1 = 0xd2;
        case 217 -> k1 = 0xa0;
        case 218 -> k1 = 0x4;
        case 219 -> k1 = 0xb5;
        case 220 -> k1 = 0x39;
        case 221 -> k1 = 0x74;
        case 222 -> k1 = 0x7b;
        case 223 -> k1 = 0xfb;
        case 224 -> k1 = 0xb7;
        case 225 -> k1 = 0xc0;
        case 226 -> k1 = 0xcb;
        case 227 -> k1 = 0x54;
        case 228 -> k1 = 0x9f;
        case 229 -> k1 = 0;
        case 230 -> k1 = 0xaa;
        case 231 -> k1 = 0x11;
        case 232 -> k1 = 0x8e;
        case 233 -> k1 = 0xea;
        case 234 -> k1 = 0xe8;
        case 235 -> k1 = 0x81;
        case 236 -> k1 = 0x78;
        case 237 -> k1 = 0xa1;
        case 238 -> k1 = 0x13;
        case 239 -> k1 = 0x1e;
        case 240 -> k1 = 0xb4;
        case 241 -> k1 = 0xef;
        case 242 -> k1 = 0x59;
        case 243 -> k1 = 0xe9;
        case 244 -> k1 = 0xdc;
        case 245 -> k1 = 0x2c;
        case 246 -> k1 = 0xe7;
        case 247 -> k1 = 0x2a;
        case 248 -> k1 = 0x51;
        case 249 -> k1 = 0x93;
        case 250 -> k1 = 0xa3;
        case 251 -> k1 = 0xf2;
        case 252 -> k1 = 0x9b;
        case 253 -> k1 = 0xb6;
        case 254 -> k1 = 0xb1;
        default -> k1 = 0x91;
      }
      int k2 = k1;
      int k3;
      int k4;
      {
        // Both running keys start from seed ^ key minus k1, taken modulo 256: k3 from the low byte
        // and k4 from the next byte. Example: a low byte of 0x10 with a k1 of 0x41 gives -49,
        // which the correction turns into 207.
        k3 = ((seed ^ key) & 0xff) - k2;
        if (k3 < 0) {
          k3 += 256;
        }
        k4 = (((seed ^ key) & 0xffff) >>> 8) - k2;
        if (k4 < 0) {
          k4 += 256;
        }

      }
      // Even positions use k3 and odd positions use k4. After each character, its key is rotated
      // left by five bits within a byte, XORed with the newly decoded character and cut back to
      // eight bits. Each output character therefore depends on every earlier character of the same
      // parity.
      for (int i = 0; i < data.length; i++) {
        switch (i % 2) {
          case 0 -> {
            data[i] = (char) (data[i] ^ k3);
            k3 = (k3 << 5 | (k3 >>> 3)) ^ data[i];
            k3 &= 0xff;
          }
          case 1 -> {
            data[i] = (char) (data[i] ^ k4);
            k4 = (k4 << 5 | (k4 >>> 3)) ^ data[i];
            k4 &= 0xff;
          }
        }
      }
      // Interning makes repeated decodes of equal text share one String instance.
      decoded[hash] = new String(data).intern();
    }
    return decoded[hash];
  }

  /**
   * Filled by the static initializer; decodeString reads the entry at its computed slot.
   */
  private static final String[] strings;
  /**
   * A cache parallel to strings, holding each entry once it has been decoded on first request.
   */
  private static final String[] decoded;

  // Unpacks the string table: two packed blocks of length-prefixed chunks, each chunk XOR-encoded
  static {
    // values has six slots, so the two blocks together must yield at most six chunks, or the store
    // into values throws.
    String[] values = new String[6];
    int count = 0;
    String packed = "";
    int length = packed.length();
    // The first chunk length and the XOR mask of each block are given directly; each later chunk
    // length is read from the character just after the previous chunk.
    char chunkLength = (char) 10;
    // Starting at -1 lets the increment at the top of the loop skip the length character. The
    // first chunk thus begins at 0, and every later one begins just after its length character.
    int offset = -1;
    int mask = 10;
    boolean lastBlock = false;
    while (true) {
      offset++;
      char[] chunk = packed.substring(offset, offset + chunkLength).toCharArray();
      int j = 0;
      do {
        // Each character is XORed with the block mask combined with one of seven constants, chosen
        // by its position modulo 7, so the pattern repeats every seven characters.
        chunk[j] = (char) (chunk[j] ^ (mask ^ switch (j % 7) {
          case 0 -> 0x1e;
          case 1 -> 0x45;
          case 2 -> 0x34;
          case 3 -> 0x54;
          case 4 -> 0x2c;
          case 5 -> 0x3d;
          default -> 0x70;
        }));
        j++;
      } while (j < chunk.length);
      values[count++] = new String(chunk).intern();
      // If the offset still lies inside the block, the character there gives the next chunk
      // length; otherwise the block is finished.
      if ((offset += chunkLength) < length) {
        chunkLength = packed.charAt(offset);
        continue;
      }
      // After the second block the loop ends; after the first, it switches to the second block
      // with that block's own first length and mask.
      if (lastBlock) {
        break;
      }
      packed = "";
      length = packed.length();
      chunkLength = '$';
      offset = -1;
      mask = 41;
      lastBlock = true;
    }
    strings = values;
    decoded = new String[6];
    // Built once for the whole class, after the string tables are in place.
    verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
  }

  /**
   * Links slot 0 on first use with the bootstrap handle, a fresh lookup and the type
   * (long,long)CertificateSet[]. A LinkageError from linking is stored in the slot, so every later
   * call rethrows that same error without retrying. The target is then invoked with the two longs,
   * and anything it throws escapes unchanged through rethrow.
   */
  private static CertificateSet[] loadCertificates(long id, long key) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(0, Linkage.callSite(bootstrapHandle(), lookup(), "", certificatesSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(0, null, thrown);
      }
    }
    try {
      // invokeExact needs the static types at the call to match the site type exactly. The long
      // arguments and the CertificateSet[] cast must stay in step with certificatesSiteType, or a
      // WrongMethodTypeException is thrown.
      return (CertificateSet[]) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Resolves the static method of CallSiteBootstrap with type (Lookup,String,MethodType)CallSite
   * once and caches it in slot 1. A reflective failure is converted to the matching LinkageError
   * and cached as well. Any helper that then tries to link rethrows that error and caches it in
   * its own slot too.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(1, lookup().findStatic(CallSiteBootstrap.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage.remember(1, null, Linkage.asLinkageError(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(1, null, thrown);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * The standard bootstrap shape, matching what Linkage.callSite passes: a lookup, a name and a
   * method type.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {Lookup.class, String.class, MethodType.class};
    return methodType(CallSite.class, parameters);
  }

  /**
   * Site type for loadCertificates; Linkage.callSite rejects a linked target whose type differs
   * from this one.
   */
  private static MethodType certificatesSiteType() {
    Class<?>[] parameters = {long.class, long.class};
    return methodType(CertificateSet[].class, parameters);
  }

  /**
   * Slot 2, type (Object,long,long)Store. verify searches the returned store with both getMatches
   * and chainMatches.
   */
  private static Store signedDataStore(Object signedData, long id, long key) {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(2, Linkage.callSite(bootstrapHandle(), lookup(), "", storeSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(2, null, thrown);
      }
    }
    try {
      return (Store) ((CallSite) linkage.get()).getTarget().invokeExact(signedData, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * The parameter list must stay identical to the one implied by the invokeExact call in
   * signedDataStore.
   */
  private static MethodType storeSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(Store.class, parameters);
  }

  /**
   * Slot 3. verify passes the signer store and uses the returned collection for the empty test,
   * the size and the iterator that yields the signer.
   */
  private static Collection signersOf(Object store, long id, long key) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(3, Linkage.callSite(bootstrapHandle(), lookup(), "", collectionSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(3, null, thrown);
      }
    }
    try {
      return (Collection) ((CallSite) linkage.get()).getTarget().invokeExact(store, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType collectionSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(Collection.class, parameters);
  }

  /**
   * Slot 4. It receives the parsed CMSSignedData, and its result feeds signersOf.
   */
  private static SignerInformationStore signerStoreOf(Object signedData, long id, long key) {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(4, Linkage.callSite(bootstrapHandle(), lookup(), "", signerStoreSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(4, null, thrown);
      }
    }
    try {
      return (SignerInformationStore) ((CallSite) linkage.get()).getTarget().invokeExact(signedData, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType signerStoreSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(SignerInformationStore.class, parameters);
  }

  /**
   * Slot 5. The primitive boolean cast on the result is part of the exact type that invokeExact
   * checks.
   */
  private static boolean isEmpty(Object collection, long id, long key) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(5, Linkage.callSite(bootstrapHandle(), lookup(), "", booleanSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(5, null, thrown);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(collection, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Shared by isEmpty, hasNext and isLenient; each still links separately in its own slot.
   */
  private static MethodType booleanSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(boolean.class, parameters);
  }

  /**
   * Slot 8, reached only with a null certificate set. Any result above 1 makes verify throw.
   */
  private static int sizeOf(Object collection, long id, long key) {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(8, Linkage.callSite(bootstrapHandle(), lookup(), "", intSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(8, null, thrown);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(collection, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Shared by sizeOf and matchCount, which link in slots 8 and 15.
   */
  private static MethodType intSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(int.class, parameters);
  }

  /**
   * Slot 11. verify casts the result to SignerInformation, so a target returning any other type at
   * run time causes a ClassCastException.
   */
  private static Object nextElement(Object iterator, long id, long key) {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(11, Linkage.callSite(bootstrapHandle(), lookup(), "", objectSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(11, null, thrown);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(iterator, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Shared by nextElement, nextCertificate and nextChainElement.
   */
  private static MethodType objectSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(Object.class, parameters);
  }

  /**
   * Slot 12; it supplies the iterator from which verify takes the single signer.
   */
  private static Iterator iteratorOf(Object collection, long id, long key) {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(12, Linkage.callSite(bootstrapHandle(), lookup(), "", iteratorSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(12, null, thrown);
      }
    }
    try {
      return (Iterator) ((CallSite) linkage.get()).getTarget().invokeExact(collection, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Shared by iteratorOf, certificateIterator and chainIterator.
   */
  private static MethodType iteratorSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(Iterator.class, parameters);
  }

  /**
   * Slot 13, with two object arguments: the certificate store and the signer id, passed in that
   * order.
   */
  private static Collection getMatches(Object store, Object selector, long id, long key) {
    Linkage linkage = Linkage.cells.get(13);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(13, Linkage.callSite(bootstrapHandle(), lookup(), "", collectionPairSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(13, null, thrown);
      }
    }
    try {
      return (Collection) ((CallSite) linkage.get()).getTarget().invokeExact(store, selector, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Shared by getMatches and chainMatches, both of which take a store and a selector.
   */
  private static MethodType collectionPairSiteType() {
    Class<?>[] parameters = {Object.class, Object.class, long.class, long.class};
    return methodType(Collection.class, parameters);
  }

  /**
   * Slot 14; its result is the second argument verify passes to getMatches.
   */
  private static SignerId signerIdOf(Object signerInfo, long id, long key) {
    Linkage linkage = Linkage.cells.get(14);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(14, Linkage.callSite(bootstrapHandle(), lookup(), "", signerIdSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(14, null, thrown);
      }
    }
    try {
      return (SignerId) ((CallSite) linkage.get()).getTarget().invokeExact(signerInfo, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Shared by signerIdOf and chainSignerId.
   */
  private static MethodType signerIdSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(SignerId.class, parameters);
  }

  /**
   * Slot 15. verify throws unless the result is exactly 1.
   */
  private static int matchCount(Object collection, long id, long key) {
    Linkage linkage = Linkage.cells.get(15);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(15, Linkage.callSite(bootstrapHandle(), lookup(), "", intSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(15, null, thrown);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(collection, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 18. verify casts the result to X509CertificateHolder as the signer certificate.
   */
  private static Object nextCertificate(Object iterator, long id, long key) {
    Linkage linkage = Linkage.cells.get(18);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(18, Linkage.callSite(bootstrapHandle(), lookup(), "", objectSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(18, null, thrown);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(iterator, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 19; it iterates the collection of matches for the signer id.
   */
  private static Iterator certificateIterator(Object collection, long id, long key) {
    Linkage linkage = Linkage.cells.get(19);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(19, Linkage.callSite(bootstrapHandle(), lookup(), "", iteratorSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(19, null, thrown);
      }
    }
    try {
      return (Iterator) ((CallSite) linkage.get()).getTarget().invokeExact(collection, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 20. verify iterates the result to the end in the null case, or takes at most one element
   * otherwise.
   */
  private static Iterator chainIterator(Object collection, long id, long key) {
    Linkage linkage = Linkage.cells.get(20);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(20, Linkage.callSite(bootstrapHandle(), lookup(), "", iteratorSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(20, null, thrown);
      }
    }
    try {
      return (Iterator) ((CallSite) linkage.get()).getTarget().invokeExact(collection, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 21; the selector argument comes from selectorFor.
   */
  private static Collection chainMatches(Object store, Object selector, long id, long key) {
    Linkage linkage = Linkage.cells.get(21);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(21, Linkage.callSite(bootstrapHandle(), lookup(), "", collectionPairSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(21, null, thrown);
      }
    }
    try {
      return (Collection) ((CallSite) linkage.get()).getTarget().invokeExact(store, selector, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 22, built from the id that chainSignerId returns.
   */
  private static Selector selectorFor(Object sid, long id, long key) {
    Linkage linkage = Linkage.cells.get(22);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(22, Linkage.callSite(bootstrapHandle(), lookup(), "", selectorSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(22, null, thrown);
      }
    }
    try {
      return (Selector) ((CallSite) linkage.get()).getTarget().invokeExact(sid, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType selectorSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(Selector.class, parameters);
  }

  /**
   * Slot 23, used only to feed selectorFor.
   */
  private static SignerId chainSignerId(Object signerInfo, long id, long key) {
    Linkage linkage = Linkage.cells.get(23);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(23, Linkage.callSite(bootstrapHandle(), lookup(), "", signerIdSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(23, null, thrown);
      }
    }
    try {
      return (SignerId) ((CallSite) linkage.get()).getTarget().invokeExact(signerInfo, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 24; it serves as the condition of verify's chain loop.
   */
  private static boolean hasNext(Object iterator, long id, long key) {
    Linkage linkage = Linkage.cells.get(24);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(24, Linkage.callSite(bootstrapHandle(), lookup(), "", booleanSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(24, null, thrown);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(iterator, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 25. verify ignores elements that are not X509CertificateHolder instances.
   */
  private static Object nextChainElement(Object iterator, long id, long key) {
    Linkage linkage = Linkage.cells.get(25);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(25, Linkage.callSite(bootstrapHandle(), lookup(), "", objectSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(25, null, thrown);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(iterator, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 27. verify ignores the returned boolean.
   */
  private static boolean addToList(Object list, Object bytes, long id, long key) {
    Linkage linkage = Linkage.cells.get(27);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(27, Linkage.callSite(bootstrapHandle(), lookup(), "", booleanPairSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(27, null, thrown);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(list, bytes, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Shared by addToList, verifySignature and contentEquals.
   */
  private static MethodType booleanPairSiteType() {
    Class<?>[] parameters = {Object.class, Object.class, long.class, long.class};
    return methodType(boolean.class, parameters);
  }

  /**
   * Slot 28; it is called once for each chain certificate appended in verify.
   */
  private static byte[] encodedBytes(Object certificateHolder, long id, long key) {
    Linkage linkage = Linkage.cells.get(28);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(28, Linkage.callSite(bootstrapHandle(), lookup(), "", bytesSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(28, null, thrown);
      }
    }
    try {
      return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(certificateHolder, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Shared by encodedBytes, signerCertificateBytes and toByteArray.
   */
  private static MethodType bytesSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(byte[].class, parameters);
  }

  /**
   * Slot 30; verify passes the verifier instance itself.
   */
  private static VerifierSettings settingsOf(Object verifier, long id, long key) {
    Linkage linkage = Linkage.cells.get(30);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(30, Linkage.callSite(bootstrapHandle(), lookup(), "", settingsSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(30, null, thrown);
      }
    }
    try {
      return (VerifierSettings) ((CallSite) linkage.get()).getTarget().invokeExact(verifier, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType settingsSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(VerifierSettings.class, parameters);
  }

  /**
   * Slot 31, a separate slot from encodedBytes even though both have the same type; it supplies
   * the bytes passed to createSignerContext.
   */
  private static byte[] signerCertificateBytes(Object certificateHolder, long id, long key) {
    Linkage linkage = Linkage.cells.get(31);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(31, Linkage.callSite(bootstrapHandle(), lookup(), "", bytesSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(31, null, thrown);
      }
    }
    try {
      return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(certificateHolder, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 32; verify passes this, and the result may be inverted before use.
   */
  private static boolean isLenient(Object verifier, long id, long key) {
    Linkage linkage = Linkage.cells.get(32);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(32, Linkage.callSite(bootstrapHandle(), lookup(), "", booleanSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(32, null, thrown);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(verifier, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 34, with a six-part type that includes a primitive boolean. The argument order (settings,
   * certificate bytes, chain list, flag) must match signerContextSiteType.
   */
  private static SignerContext createSignerContext(Object settings, Object certificate, Object chain, boolean flag, long id, long key) {
    Linkage linkage = Linkage.cells.get(34);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(34, Linkage.callSite(bootstrapHandle(), lookup(), "", signerContextSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(34, null, thrown);
      }
    }
    try {
      return (SignerContext) ((CallSite) linkage.get()).getTarget().invokeExact(settings, certificate, chain, flag, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType signerContextSiteType() {
    Class<?>[] parameters = {Object.class, Object.class, Object.class, boolean.class, long.class, long.class};
    return methodType(SignerContext.class, parameters);
  }

  /**
   * Slot 35. A false result makes verify throw.
   */
  private static boolean verifySignature(Object signerInfo, Object verifier, long id, long key) {
    Linkage linkage = Linkage.cells.get(35);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(35, Linkage.callSite(bootstrapHandle(), lookup(), "", booleanPairSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(35, null, thrown);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(signerInfo, verifier, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 36. The throws clause lets verify's catch of OperatorCreationException compile. Because
   * rethrow passes any Throwable through, the target's checked exceptions reach verify unchanged.
   */
  private static SignerInformationVerifier buildVerifier(Object builder, Object certificate, long id, long key)
    throws OperatorCreationException {
    Linkage linkage = Linkage.cells.get(36);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(36, Linkage.callSite(bootstrapHandle(), lookup(), "", verifierSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(36, null, thrown);
      }
    }
    try {
      return (SignerInformationVerifier) ((CallSite) linkage.get()).getTarget().invokeExact(builder, certificate, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType verifierSiteType() {
    Class<?>[] parameters = {Object.class, Object.class, long.class, long.class};
    return methodType(SignerInformationVerifier.class, parameters);
  }

  /**
   * Slot 37, which takes only the two longs and no object argument.
   */
  private static JcaSignerInfoVerifierBuilder sharedBuilder(long id, long key) {
    Linkage linkage = Linkage.cells.get(37);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(37, Linkage.callSite(bootstrapHandle(), lookup(), "", builderSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(37, null, thrown);
      }
    }
    try {
      return (JcaSignerInfoVerifierBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType builderSiteType() {
    Class<?>[] parameters = {long.class, long.class};
    return methodType(JcaSignerInfoVerifierBuilder.class, parameters);
  }

  /**
   * Slot 38. The returned certificate is what buildVerifier receives.
   */
  private static X509Certificate certificateOf(Object signerContext, long id, long key) {
    Linkage linkage = Linkage.cells.get(38);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(38, Linkage.callSite(bootstrapHandle(), lookup(), "", certificateSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(38, null, thrown);
      }
    }
    try {
      return (X509Certificate) ((CallSite) linkage.get()).getTarget().invokeExact(signerContext, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType certificateSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(X509Certificate.class, parameters);
  }

  /**
   * Slot 40, a void target. The invokeExact call has no cast and stands as a statement, which
   * gives it the void return type the site requires. The declared IOException and CMSException let
   * verify catch what the target throws.
   */
  private static void writeContent(Object content, Object outputStream, long id, long key)
    throws IOException, CMSException {
    Linkage linkage = Linkage.cells.get(40);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(40, Linkage.callSite(bootstrapHandle(), lookup(), "", voidPairSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(40, null, thrown);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(content, outputStream, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType voidPairSiteType() {
    Class<?>[] parameters = {Object.class, Object.class, long.class, long.class};
    return methodType(void.class, parameters);
  }

  /**
   * Slot 41; it receives the parsed CMSSignedData.
   */
  private static CMSTypedData signedContent(Object signedData, long id, long key) {
    Linkage linkage = Linkage.cells.get(41);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(41, Linkage.callSite(bootstrapHandle(), lookup(), "", contentSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(41, null, thrown);
      }
    }
    try {
      return (CMSTypedData) ((CallSite) linkage.get()).getTarget().invokeExact(signedData, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType contentSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(CMSTypedData.class, parameters);
  }

  /**
   * Slot 42; verify passes the in-memory stream after writeContent has filled it.
   */
  private static byte[] toByteArray(Object byteArrayOutputStream, long id, long key) {
    Linkage linkage = Linkage.cells.get(42);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(42, Linkage.callSite(bootstrapHandle(), lookup(), "", bytesSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(42, null, thrown);
      }
    }
    try {
      return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(byteArrayOutputStream, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 45. The length is a primitive int in the site type.
   */
  private static byte[] copyOf(Object original, int newLength, long id, long key) {
    Linkage linkage = Linkage.cells.get(45);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(45, Linkage.callSite(bootstrapHandle(), lookup(), "", bytesIntSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(45, null, thrown);
      }
    }
    try {
      return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(original, newLength, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType bytesIntSiteType() {
    Class<?>[] parameters = {Object.class, int.class, long.class, long.class};
    return methodType(byte[].class, parameters);
  }

  /**
   * Slot 46. A false result makes verify throw.
   */
  private static boolean contentEquals(Object first, Object second, long id, long key) {
    Linkage linkage = Linkage.cells.get(46);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(46, Linkage.callSite(bootstrapHandle(), lookup(), "", booleanPairSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(46, null, thrown);
      }
    }
    try {
      return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(first, second, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  /**
   * Slot 49, taking the start and end bounds as primitive ints.
   */
  private static byte[] subArray(Object original, int from, int to, long id, long key) {
    Linkage linkage = Linkage.cells.get(49);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(49, Linkage.callSite(bootstrapHandle(), lookup(), "", bytesIntIntSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(49, null, thrown);
      }
    }
    try {
      return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(original, from, to, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType bytesIntIntSiteType() {
    Class<?>[] parameters = {Object.class, int.class, int.class, long.class, long.class};
    return methodType(byte[].class, parameters);
  }

  /**
   * Slot 50. It is called from verify's catch block to build the message of the wrapping
   * VerificationException.
   */
  private static String messageOf(Object failure, long id, long key) {
    Linkage linkage = Linkage.cells.get(50);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(50, Linkage.callSite(bootstrapHandle(), lookup(), "", stringSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(50, null, thrown);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(failure, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType stringSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(String.class, parameters);
  }

  /**
   * Slot 51, which takes no object argument. verify compares the result with 0.
   */
  private static int checkMode(long id, long key) {
    Linkage linkage = Linkage.cells.get(51);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(51, Linkage.callSite(bootstrapHandle(), lookup(), "", intLongSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(51, null, thrown);
      }
    }
    try {
      return (int) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType intLongSiteType() {
    Class<?>[] parameters = {long.class, long.class};
    return methodType(int.class, parameters);
  }

  /**
   * Slot 52, a void target invoked as a statement, like writeContent.
   */
  private static void cacheCertificates(Object certificates, long id, long key) {
    Linkage linkage = Linkage.cells.get(52);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(52, Linkage.callSite(bootstrapHandle(), lookup(), "", voidSiteType()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage.remember(52, null, thrown);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(certificates, id, key);
    } catch (Throwable thrown) {
      throw Linkage.rethrow(thrown);
    }
  }

  private static MethodType voidSiteType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return methodType(void.class, parameters);
  }

  // Lazily linked call sites, each resolved once through the bootstrap method and cached by index
  private static final class Linkage {
    /**
     * The linked object, either a CallSite or the bootstrap MethodHandle; it is null when linking
     * failed.
     */
    final Object value;

    /**
     * Set instead of value when linking failed; get rethrows it on every access.
     */
    final LinkageError error;

    /**
     * One slot per helper index; 53 slots cover the highest index in use, 52. A slot never changes
     * after its first write.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(53);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps whichever Linkage reaches the slot first. When threads race, the loser's
     * own result is dropped, and every caller returns the same stored entry, success or error.
     */
    static Linkage remember(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Throws the stored LinkageError each time instead of returning, so a failed link is never
     * retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments are the lookup, the name and the expected MethodType, in that order. A
     * non-CallSite result, or a target whose type differs from arguments[2], is rejected. Both
     * rejections are RuntimeExceptions, so they reach the caller wrapped in BootstrapMethodError,
     * a LinkageError that the helpers cache; Errors pass through as thrown.
     */
    static Object callSite(MethodHandle bootstrap, Object... arguments) {
      try {
        var uncheckedCallSite = bootstrap.invokeWithArguments(arguments);
        if (!(uncheckedCallSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) uncheckedCallSite).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return uncheckedCallSite;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constantValue(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
          throw new BootstrapMethodError();
        }
        var type = (Class<?>) arguments[2];
        var identity = identity(type);
        return identity.invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Returns an existing LinkageError cause as it is. Otherwise it maps IllegalAccessException to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError and anything else to IncompatibleClassChangeError, each keeping the
     * message. The cast holds because each of these extends LinkageError.
     */
    static LinkageError asLinkageError(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      Error err = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        err = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(ex.getMessage());
      }
      // The new error's cause is the original cause when there is one, and otherwise the
      // reflective exception itself.
      err.initCause((ex.getCause() == null) ? ex : ex.getCause());
      return (LinkageError) err;
    }

    /**
     * Through erasure, the cast to T is unchecked and disappears, so any Throwable, checked or
     * not, is thrown as it is without being declared. The method never returns; its
     * RuntimeException return type only lets callers write throw before the call so the compiler
     * sees that path end.
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
