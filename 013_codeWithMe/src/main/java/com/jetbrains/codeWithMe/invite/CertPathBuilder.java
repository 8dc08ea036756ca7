/*
 * Builds and checks an X.509 certificate chain from encoded bytes with BouncyCastle PKIX engines,
 * then adds its own checks on validity dates, a CA common name and CRL revocation. An instance
 * holds the encoded trust anchors and CRLs, and buildPath decodes the target and intermediates,
 * fills one PKIXBuilderParameters object, builds a path through the builder adapter and validates
 * it through the validator adapter with those same parameters. Type names, provider names and
 * exception messages come from decodeString, which reads static tables that the static initializer
 * must assign before any call. Any failure reaches the caller as a CertPathException. joinBytes,
 * passThrough and rethrow$ are small static helpers next to the main path.
 */
package com.jetbrains.codeWithMe.invite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;

import com.jetbrains.codeWithMe.Q.CertPathValidatorAdapter;
import com.jetbrains.codeWithMe.certpath.CertPathBuilderAdapter;

/**
 * A cert path builder for a cert path, CRLs and dates validity checks.
 *
 * Holds the byte-joining helper, the exception pass-through, the string decoder with its
 * lookup caches, and the generic rethrow helper.
 */
public class CertPathBuilder implements com.jetbrains.codeWithMe.signing.VerifierConfig {
  /**
   * Assigned once, in the static initializer, from decodeString.
   */
  private static final String defaultProviderName;
  private static final String certTypeName;
  public static final String providerName;

  /**
   * When true, buildPath also demands a CA certificate on the built path whose subject common name
   * matches a decoded value; the flag is not passed into the PKIX parameters.
   */
  private final boolean requireExplicitPolicy;

  private static final String[] strings;

  // The BouncyCastle provider that the cert store, builder and validator below are made with.
  private static final Provider bouncyCastleProvider = new BouncyCastleProvider();

  // Encoded trust anchor certificates and encoded CRLs this builder checks every path against.
  private final Collection<byte[]> anchorList;
  /**
   * One byte array that may hold several CRLs; buildPath parses all of them with
   * CertificateFactory.generateCRLs on each call.
   */
  private final byte[] crlList;

  /**
   * Keeps the given collection and array themselves, not copies, so changes the caller makes later
   * are seen by the next buildPath call.
   */
  public CertPathBuilder(Collection<byte[]> anchorList, byte[] crlList, boolean requireExplicitPolicy) {
    this.anchorList = anchorList;
    this.crlList = crlList;
    this.requireExplicitPolicy = requireExplicitPolicy;
  }

  // The encoded string tables are not part of this build: they stay empty and decode to "".
  static {
    strings = new String[0];
    // These two tables must be assigned before the decodeString calls below, since decodeString
    // reads both of them; decodedCache must be at least as long as encodedStrings.
    encodedStrings = new String[0];
    decodedCache = new String[0];
    defaultProviderName = decodeString(0, 0, 0);
    certTypeName = decodeString(0, 0, 0);
    providerName = decodeString(0, 0, 0);
  }

  /**
   * Builds and validates the certificate path of the target certificate.
   *
   * @param targetCert       the encoded target certificate which chain should be validated.
   * @param certs            encoded intermediate certificates.
   * @param checkValidityNow check the target certificate's validity period against the current time.
   * @return the target certificate and its validated path.
   * @throws CertPathException if the path is not valid.
   */
  @NotNull
  public final Flags buildPath(byte[] targetCert, Collection<byte[]> certs, boolean checkValidityNow) throws CertPathException {
    // Its low 32 bits, taken by the int casts, are the mask given to every decodeString call in
    // this method.
    long key = 127045600087241L;
    try {
      // This one factory parses the CRLs, the target, the anchors and the intermediates; its type
      // name comes from decodeString.
      CertificateFactory cf = CertificateFactory.getInstance(decodeString(467526690 - (char) -11075, 467526690 - 31038, (int) key));
      @SuppressWarnings("unchecked")
      Collection<CRL> crls = (Collection<CRL>) cf.generateCRLs(new ByteArrayInputStream(crlList));
      // The cast throws ClassCastException if the factory yields another certificate type; the
      // catch below wraps that as a CertPathException.
      var target = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(targetCert));
      // A set, so anchors with equal encodings are kept once; it is also used below to drop
      // anchors from the intermediates.
      Set<X509Certificate> trustAnchors = new HashSet<>();
      for (byte[] enc: anchorList) {
        var trustAnchor = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(enc));
        trustAnchors.add(trustAnchor);
      }

      // Restricts the builder to paths that end in exactly this target certificate.
      X509CertSelector selector = new X509CertSelector();
      selector.setCertificate(target);
      // Each anchor gets no name constraints; an empty anchor set makes this constructor throw
      // InvalidAlgorithmParameterException, which the catch wraps.
      PKIXBuilderParameters params = new PKIXBuilderParameters(
        trustAnchors.stream()
          .map(t -> new TrustAnchor(t, null))
          .collect(Collectors.toSet()),
        selector
      );
      // PKIX's own revocation checking is turned off; revocation is checked instead by the CRL
      // loop near the end, against the certificates in certsSet.
      params.setRevocationEnabled(false);

      if (!checkValidityNow) {
        // Without the current-time check, the path is validated at the target's notBefore date.
        params.setDate(target.getNotBefore());
      } else {
        // The date on the parameters stays unset here, so PKIX checks validity at the current time
        // as well; these explicit checks give distinct messages for a target that is not yet valid
        // or has expired.
        Date now = new Date();
        Date targetDate = target.getNotBefore();
        if (targetDate != null) {
          if (now.before(targetDate)) {
            throw new CertPathException(decodeString(467526690 - (char) -11074, 467526690 - (char) -17017, (int) key));
          }
        }

        Date targetDateEnd = target.getNotAfter();
        if (targetDateEnd != null) {
          // A current time equal to notAfter counts as expired, because before() is false for
          // equal dates.
          if (!now.before(targetDateEnd)) {
            throw new CertPathException(decodeString(467526690 - (char) -11081, -467526690 - -(char) -21735, (int) key));
          }
        }
      }

      Set<Certificate> certsSet;
      // With no intermediates the store holds only the target, in an immutable set that is never
      // changed later.
      if (certs.isEmpty()) {
        certsSet = Collections.singleton(target);
      } else {
        certsSet = new HashSet<>();
        certsSet.add(target); // must be always included.

        for (byte[] encodedCert: certs) {
          // Equality of certificates compares their encodings, so a supplied copy of an anchor is
          // found in trustAnchors and is not added.
          Certificate cert = cf.generateCertificate(new ByteArrayInputStream(encodedCert));
          if (trustAnchors.contains(cert)) {
            // Skip roots.
            continue;
          }
          certsSet.add(cert);
        }
      }
      // The builder searches this store for the target and intermediates; the anchors come from
      // the parameters instead.
      CollectionCertStoreParameters trustedCertStoreParams = new CollectionCertStoreParameters(certsSet);
      // The store is built from the BouncyCastle collection store SPI, the shared provider and a
      // decoded type name.
      params.addCertStore(new CertStoreProvider(
        this,
        new CertStoreCollectionSpi(trustedCertStoreParams),
        (BouncyCastleProvider) bouncyCastleProvider,
        decodeString(467526690 - (char) -11080, 467526690 - 30113, (int) key),
        trustedCertStoreParams
      ));
      PKIXCertPathBuilderSpi buildSpi = new PKIXCertPathBuilderSpi();

      CertPathBuilderAdapter builder = new CertPathBuilderAdapter(
        this,
        buildSpi,
        (BouncyCastleProvider) bouncyCastleProvider,
        decodeString(467526690 - (char) -11079, 467526690 - (char) -29488, (int) key)
      );

      // The validator is built here but used only after the builder returns a path.
      PKIXCertPathValidatorSpi spi = new PKIXCertPathValidatorSpi();
      CertPathValidatorAdapter validator = new CertPathValidatorAdapter(
        this,
        spi,
        (BouncyCastleProvider) bouncyCastleProvider,
        decodeString(467526690 - (char) -11078, -467526690 - -(char) -25024, (int) key)
      );

      // Builds using the same params that the validator uses next, so date, anchors and the store
      // agree between build and validate.
      var result = builder.build(params);

      CertPath certPath = result.getCertPath();

      // A null path, or a null validation result below, skips the remaining checks and reaches the
      // final throw after the try block.
      if (certPath != null) {
        var validated = validator.validate(certPath, params);
        if (validated != null) {
          if (requireExplicitPolicy) {
            // At least one CA certificate of the path must carry the expected common name.
            boolean cn_ok = false;
            // A path from a PKIX builder does not include the trust anchor, so only the target and
            // intermediates on the path are checked here.
            List<? extends Certificate> certificates = certPath.getCertificates();
            for (Certificate chainCert: certificates) {
              if (!(chainCert instanceof X509Certificate)) {
                continue;
              }
              X509Certificate chainX509 = (X509Certificate)chainCert;
              boolean[] usage = chainX509.getKeyUsage();
              // Index 5 of the key usage array is the keyCertSign bit; a certificate without the
              // key usage extension returns null and is treated as unable to sign certificates.
              boolean certSignUsage = usage != null && usage[5];
              // getBasicConstraints returns -1 for a non-CA certificate and the allowed path
              // length otherwise; for example a CA with pathLen 0 gives 0 and is checked, and an
              // end-entity gives -1 and is skipped.
              int maxPathLengthConstraint = chainX509.getBasicConstraints();
              if (certSignUsage && maxPathLengthConstraint >= 0) {
                X500Principal chainP = chainX509.getSubjectX500Principal();
                byte[] encoded = chainP.getEncoded();
                // The subject is re-parsed as BouncyCastle's X500Name so its CN attributes can be
                // read; a parse failure throws IOException, which the catch wraps.
                ASN1Primitive chainAsn1 = ASN1Primitive.fromByteArray(encoded);
                X500Name chainN = X500Name.getInstance(chainAsn1);

                RDN[] rdns = chainN.getRDNs(BCStyle.CN);
                for (RDN rdn:rdns) {
                  for (AttributeTypeAndValue atav: rdn.getTypesAndValues()) {
                    ASN1Encodable value = atav.getValue();
                    // Only string-typed values are compared; values of any other ASN.1 type are
                    // ignored.
                    if (value instanceof ASN1String) {
                      String content = decodeString(467526690 - (char) -11084, 467526690 - 31657, (int) key);
                      // The match is exact and case-sensitive, and one match anywhere on the path
                      // is enough; later certificates cannot reset cn_ok.
                      if (content.equals(((ASN1String)value).getString())) {
                        cn_ok = true;
                      }
                    }
                  }
                }
              }
            }

            if (!cn_ok) {
              throw new CertPathException(decodeString(467526690 - (char) -11083, 467526690 - (char) -18018, (int) key));
            }
          }

          // Every parsed CRL is tested against every certificate in certsSet, including supplied
          // intermediates that did not end up on the built path; with no CRLs nothing is rejected
          // here.
          for (CRL crl: crls) {
            for (Certificate certificate:certsSet) {
              if (crl.isRevoked(certificate)) {
                throw new CertPathException(decodeString(467526690 - (char) -11082, 467526690 - 27591, (int) key));
              }
            }
          }

          // The only successful return, reached after building, validation, the optional
          // common-name check and the CRL check all pass.
          return new Flags(target, certPath);
        }
      }
    } catch (CertPathException e) {
      // Rethrown unchanged so that messages from the checks above are not wrapped a second time.
      throw e;
    } catch (Throwable e) {
      var msg = e.getMessage();
      // Any other failure becomes a CertPathException that keeps the cause; a null message is
      // appended as the text "null" by string concatenation.
      throw new CertPathException(decodeString(467526690 - (char) -11089, -467526690 - -26079, (int) key) + msg, e);
    }

    // Reached only when the builder returned no path or the validator returned null.
    throw new CertPathException(decodeString(467526690 - (char) -11085, -467526690 - -(char) -8653, (int) key));
  }

  private static Exception passThrough(final Exception e) {
    // Returns its argument unchanged.
    return e;
  }

  /**
   * Concatenates the arrays in the collection's iteration order, then appends the UTF-8 bytes of
   * one decoded string.
   */
  private static byte[] joinBytes(Collection<byte[]> arrays) {
    long _jetb_decryption_magic_number = 35348545594667L;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // The catch is needed because write(byte[]) is declared on OutputStream with IOException.
      for (byte[] b : arrays) bos.write(b);
      bos.write(decodeString(964806270 - (char)57326, 964806270 - (char)54369, (int)_jetb_decryption_magic_number).getBytes(StandardCharsets.UTF_8));
      return bos.toByteArray();
    }
    catch (IOException e) {
      // should never happen
      throw new RuntimeException(e);
    }
  }

  private static final String[] encodedStrings;
  private static final String[] decodedCache;
  // Decodes the cached string selected by the arguments, caching the result.
  private static String decodeString(int seed, int seed1, int mask) {
    if (encodedStrings.length == 0) return "";
    // The id is the 16-bit index into both tables; for example seed 5 and mask 0 give 5 ^ 0x3aa =
    // 0x3af, which is 943, and it must be below the table length or the array access throws.
    int id = (seed ^ mask ^ 0x3aa) & 0xFFFF;
    if (decodedCache[id] == null) {
        final char[] buffer = encodedStrings[id].toCharArray();
        // The low byte of the first character selects one of 256 key values; the loop below starts
        // at index 0, so this character is decoded as well.
        final int lv = (buffer[0] & 0xFF);
        final int key;
        switch (lv) {
          case 0: key = 26; break;
          case 1: key = 40; break;
          case 2: key = 37; break;
          case 3: key = 1; break;
          case 4: key = 96; break;
          case 5: key = 183; break;
          case 6: key = 51; break;
          case 7: key = 190; break;
          case 8: key = 84; break;
          case 9: key = 144; break;
          case 10: key = 17; break;
          case 11: key = 59; break;
          case 12: key = 249; break;
          case 13: key = 157; break;
          case 14: key = 18; break;
          case 15: key = 124; break;
          case 16: key = 239; break;
          case 17: key = 179; break;
          case 18: key = 78; break;
          case 19: key = 86; break;
          case 20: key = 95; break;
          case 21: key = 76; break;
          case 22: key = 228; break;
          case 23: key = 189; break;
          case 24: key = 34; break;
          case 25: key = 148; break;
          case 26: key = 161; break;
          case 27: key = 41; break;
          case 28: key = 169; break;
          case 29: key = 117; break;
          case 30: key = 231; break;
          case 31: key = 180; break;
          case 32: key = 121; break;
          case 33: key = 155; break;
          case 34: key = 9; break;
          case 35: key = 170; break;
          case 36: key = 176; break;
          case 37: key = 251; break;
          case 38: key = 15; break;
          case 39: key = 118; break;
          case 40: key = 244; break;
          case 41: key = 215; break;
          case 42: key = 61; break;
          case 43: key = 135; break;
          case 44: key = 140; break;
          case 45: key = 6; break;
          case 46: key = 69; break;
          case 47: key = 235; break;
          case 48: key = 214; break;
          case 49: key = 74; break;
          case 50: key = 212; break;
          case 51: key = 158; break;
          case 52: key = 53; break;
          case 53: key = 182; break;
          case 54: key = 128; break;
          case 55: key = 221; break;
          case 56: key = 226; break;
          case 57: key = 216; break;
          case 58: key = 175; break;
          case 59: key = 205; break;
          case 60: key = 201; break;
          case 61: key = 136; break;
          case 62: key = 151; break;
          case 63: key = 5; break;
          case 64: key = 107; break;
          case 65: key = 24; break;
          case 66: key = 145; break;
          case 67: key = 177; break;
          case 68: key = 171; break;
          case 69: key = 191; break;
          case 70: key = 172; break;
          case 71: key = 50; break;
          case 72: key = 105; break;
          case 73: key = 108; break;
          case 74: key = 23; break;
          case 75: key = 2; break;
          case 76: key = 168; break;
          case 77: key = 60; break;
          case 78: key = 211; break;
          case 79: key = 56; break;
          case 80: key = 247; break;
          case 81: key = 58; break;
          case 82: key = 62; break;
          case 83: key = 38; break;
          case 84: key = 97; break;
          case 85: key = 68; break;
          case 86: key = 243; break;
          case 87: key = 12; break;
          case 88: key = 160; break;
          case 89: key = 20; break;
          case 90: key = 159; break;
          case 91: key = 109; break;
          case 92: key = 48; break;
          case 93: key = 146; break;
          case 94: key = 120; break;
          case 95: key = 156; break;
          case 96: key = 174; break;
          case 97: key = 139; break;
          case 98: key = 149; break;
          case 99: key = 250; break;
          case 100: key = 94; break;
          case 101: key = 210; break;
          case 102: key = 153; break;
          case 103: key = 19; break;
          case 104: key = 110; break;
          case 105: key = 125; break;
          case 106: key = 75; break;
          case 107: key = 255; break;
          case 108: key = 143; break;
          case 109: key = 131; break;
          case 110: key = 225; break;
          case 111: key = 138; break;
          case 112: key = 229; break;
          case 113: key = 132; break;
          case 114: key = 150; break;
          case 115: key = 241; break;
          case 116: key = 147; break;
          case 117: key = 218; break;
          case 118: key = 67; break;
          case 119: key = 42; break;
          case 120: key = 88; break;
          case 121: key = 77; break;
          case 122: key = 64; break;
          case 123: key = 71; break;
          case 124: key = 253; break;
          case 125: key = 0; break;
          case 126: key = 154; break;
          case 127: key = 240; break;
          case 128: key = 133; break;
          case 129: key = 213; break;
          case 130: key = 83; break;
          case 131: key = 184; break;
          case 132: key = 104; break;
          case 133: key = 101; break;
          case 134: key = 4; break;
          case 135: key = 45; break;
          case 136: key = 248; break;
          case 137: key = 14; break;
          case 138: key = 81; break;
          case 139: key = 162; break;
          case 140: key = 106; break;
          case 141: key = 91; break;
          case 142: key = 199; break;
          case 143: key = 33; break;
          case 144: key = 246; break;
          case 145: key = 252; break;
          case 146: key = 129; break;
          case 147: key = 220; break;
          case 148: key = 194; break;
          case 149: key = 242; break;
          case 150: key = 30; break;
          case 151: key = 31; break;
          case 152: key = 152; break;
          case 153: key = 137; break;
          case 154: key = 103; break;
          case 155: key = 7; break;
          case 156: key = 57; break;
          case 157: key = 25; break;
          case 158: key = 100; break;
          case 159: key = 113; break;
          case 160: key = 203; break;
          case 161: key = 224; break;
          case 162: key = 47; break;
          case 163: key = 54; break;
          case 164: key = 32; break;
          case 165: key = 223; break;
          case 166: key = 219; break;
          case 167: key = 164; break;
          case 168: key = 166; break;
          case 169: key = 55; break;
          case 170: key = 167; break;
          case 171: key = 206; break;
          case 172: key = 204; break;
          case 173: key = 65; break;
          case 174: key = 185; break;
          case 175: key = 70; break;
          case 176: key = 188; break;
          case 177: key = 236; break;
          case 178: key = 44; break;
          case 179: key = 99; break;
          case 180: key = 142; break;
          case 181: key = 186; break;
          case 182: key = 3; break;
          case 183: key = 198; break;
          case 184: key = 227; break;
          case 185: key = 46; break;
          case 186: key = 187; break;
          case 187: key = 181; break;
          case 188: key = 85; break;
          case 189: key = 222; break;
          case 190: key = 92; break;
          case 191: key = 27; break;
          case 192: key = 49; break;
          case 193: key = 93; break;
          case 194: key = 21; break;
          case 195: key = 115; break;
          case 196: key = 238; break;
          case 197: key = 209; break;
          case 198: key = 63; break;
          case 199: key = 28; break;
          case 200: key = 134; break;
          case 201: key = 119; break;
          case 202: key = 102; break;
          case 203: key = 237; break;
          case 204: key = 116; break;
          case 205: key = 82; break;
          case 206: key = 230; break;
          case 207: key = 123; break;
          case 208: key = 112; break;
          case 209: key = 39; break;
          case 210: key = 111; break;
          case 211: key = 254; break;
          case 212: key = 233; break;
          case 213: key = 217; break;
          case 214: key = 232; break;
          case 215: key = 126; break;
          case 216: key = 80; break;
          case 217: key = 196; break;
          case 218: key = 192; break;
          case 219: key = 22; break;
          case 220: key = 202; break;
          case 221: key = 207; break;
          case 222: key = 163; break;
          case 223: key = 178; break;
          case 224: key = 208; break;
          case 225: key = 16; break;
          case 226: key = 127; break;
          case 227: key = 114; break;
          case 228: key = 35; break;
          case 229: key = 98; break;
          case 230: key = 13; break;
          case 231: key = 89; break;
          case 232: key = 173; break;
          case 233: key = 90; break;
          case 234: key = 8; break;
          case 235: key = 165; break;
          case 236: key = 197; break;
          case 237: key = 87; break;
          case 238: key = 11; break;
          case 239: key = 43; break;
          case 240: key = 10; break;
          case 241: key = 36; break;
          case 242: key = 122; break;
          case 243: key = 195; break;
          case 244: key = 73; break;
          case 245: key = 66; break;
          case 246: key = 130; break;
          case 247: key = 200; break;
          case 248: key = 52; break;
          case 249: key = 29; break;
          case 250: key = 72; break;
          case 251: key = 193; break;
          case 252: key = 141; break;
          case 253: key = 234; break;
          case 254: key = 79; break;
          default: key = 245;
        }
        // seed1 and the mask together give two running keys: one from the low byte of auth, one
        // from its second byte.
        final int auth = (seed1 ^ mask);
        // Subtraction is wrapped into 0..255; for example a low byte of 10 with key 26 gives -16,
        // which becomes 240.
        int alv = (auth & 0xFF) - key;
        if (alv < 0) alv += 256;
        // The second byte of auth; for example auth 0x1234 gives 0x12, which is 18, and with key
        // 26 gives -8, which becomes 248.
        int aRandomlySelected = ((auth & 0xFFFF) >>> 8) - key;
        if (aRandomlySelected < 0) aRandomlySelected += 256;
        // Even positions use alv and odd positions use aRandomlySelected, so the two running keys
        // alternate character by character.
        for (int i = 0; i < buffer.length; i++) {
            if (i % 2 == 0) {
              buffer[i] = (char)(((int) buffer[i]) ^ alv);
              // Rotates the 8-bit key right by 3; for example 240 (11110000) becomes 30
              // (00011110). It is then mixed with the character just decoded, so each position
              // depends on all earlier characters of the same parity and the string has to be
              // decoded in order.
              alv = (alv >>> 3 | alv << 5) & 0xFF;
              alv = (alv ^ ((int) buffer[i])) & 0xFF;
            } else {
              buffer[i] = (char)(((int) buffer[i]) ^ aRandomlySelected);
              aRandomlySelected = (aRandomlySelected >>> 3 | aRandomlySelected << 5) & 0xFF;
              aRandomlySelected = (aRandomlySelected ^ ((int) buffer[i])) & 0xFF;
            }
        }
        // The decoded text is interned and stored, so repeated calls with the same id skip the
        // loop.
        decodedCache[id] = new String(buffer).intern();
    }
    return decodedCache[id];
  }
  /**
   * Casts t to the unchecked type parameter and throws it, which lets a checked exception leave a
   * method that does not declare it; the RuntimeException return type lets a caller write throw
   * rethrow$(t) so the compiler sees the branch end.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T { throw (T) t; }
}
