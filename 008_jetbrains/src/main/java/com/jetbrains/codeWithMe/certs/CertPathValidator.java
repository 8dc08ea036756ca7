/*
 * Checks that an X.509 certificate chains to the certificates in trustedCertificates, and returns
 * a Guard holding it and its path or throws TokenException. validate parses the certificate, any
 * supplied intermediates, the trusted certificates and the stored CRL with one CertificateFactory.
 * It then builds a path through the supplied certificates with the library's PKIX builder,
 * validates that path again, and applies its own issuer-name and revocation checks. The strings
 * passed to the factory, the wrappers and each exception come from decodeString. decrypt turns an
 * index into a string from encodedStrings and caches the result in decodedStrings.
 */
package com.jetbrains.codeWithMe.certs;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidatorResult;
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
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertPathValidator {
    private static final String textOne;
    private static final String textTwo;
    private static final String textThree;
    /**
     * CRL data that validate parses again on each call; every certificate placed in the cert store
     * is tested against the resulting CRLs.
     */
    private final byte[] crlBytes;
    /**
     * Indexed by the value decrypt computes from its arguments; the low byte of an entry's first
     * char picks the starting shift for decoding that entry.
     */
    private static final String[] encodedStrings;

    /**
     * Returns a Guard only when a path is built and validated, the optional issuer-name check
     * passes, and no stored certificate is revoked. Every failure ends as a TokenException: checks
     * inside the method throw it directly, and any other Throwable is wrapped. An empty crtChain
     * is allowed, in which case the main certificate must be issued directly by a trust anchor.
     */
    public final @NotNull Guard validate(byte[] certificate, Collection<byte[]> crtChain, boolean allowOutdated) throws TokenException {
        // (int) key keeps only the low 32 bits, so each decodeString call below receives the same
        // third argument.
        long key = 6441288873389L;
        try {

            // One factory parses the CRLs, the target certificate, the trusted certificates and
            // the chain, so all of them must use the encoding this factory type accepts.
            CertificateFactory factory = CertificateFactory.getInstance(decodeString(1162066620 - 10512, 1162066620 + 11414, (int) key));

            // Parsed before any check, so malformed CRL data fails the call even for an otherwise
            // good certificate.
            Collection<? extends CRL> crl = factory.generateCRLs(new ByteArrayInputStream(this.crlBytes));
            X509Certificate mainCertificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate));

            // HashSet relies on X509Certificate equality, which compares encoded forms, so
            // duplicate trusted entries collapse to one.
            Set<X509Certificate> trustedCerts = new HashSet<>();
            for (byte[] crt : this.trustedCertificates) {
                trustedCerts.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(crt)));
            }

            // The selector pins the path's target to exactly this certificate, so the builder
            // cannot end on some other certificate found in the store.
            X509CertSelector certSelector = new X509CertSelector();
            certSelector.setCertificate(mainCertificate);

            // Each trusted certificate becomes a TrustAnchor with no name constraints.
            PKIXBuilderParameters builderParams = new PKIXBuilderParameters(
                    trustedCerts.stream().map(certificate1 -> new TrustAnchor(certificate1, null)).collect(Collectors.toSet()),
                    certSelector
            );
            // The builder does no revocation checking; the loop over crl near the end does it
            // instead, using only the locally parsed CRLs.
            builderParams.setRevocationEnabled(false);

            if (allowOutdated) {
                // validate the path as of the moment the certificate became valid
                builderParams.setDate(mainCertificate.getNotBefore());
            } else {
                // Validity is checked by hand against the current time. For example, a certificate
                // valid from 10:00 to 12:00 fails here at 09:59 with one message and at 12:00
                // exactly with another, because !now.before(notAfter) rejects the end instant
                // itself.
                Date now = new Date();
                Date notBefore = mainCertificate.getNotBefore();
                if (notBefore != null && now.before(notBefore)) {
                    throw new TokenException(decodeString(1162066620 - 10511, -1162066620 - 12741, (int) key));
                }
                Date notAfter = mainCertificate.getNotAfter();
                if (notAfter != null && !now.before(notAfter)) {
                    throw new TokenException(decodeString(1162066620 - 10522, 1162066620 + 7512, (int) key));
                }
            }

            Set<Certificate> storeCertificates;
            // The store always contains the main certificate, because the builder looks up the
            // target through the cert stores.
            if (crtChain.isEmpty()) {
                storeCertificates = Collections.singleton(mainCertificate);
            } else {
                storeCertificates = new HashSet<>();
                storeCertificates.add(mainCertificate);
                for (byte[] crt : crtChain) {
                    Certificate certificateTmp = (Certificate) factory.generateCertificate(new ByteArrayInputStream(crt));
                    // Certificates that equal a trust anchor are left out of the store, so the
                    // revocation loop never tests them.
                    if (!trustedCerts.contains(certificateTmp)) {
                        storeCertificates.add(certificateTmp);
                    }
                }
            }

            // The same collection backs the BouncyCastle store SPI and the wrapper passed to the
            // builder parameters; storeCertificates is also reused for the revocation check.
            CollectionCertStoreParameters params = new CollectionCertStoreParameters(storeCertificates);
            CertStoreCollectionSpi collectionCertStore = new CertStoreCollectionSpi(params);
            CertStoreParametersWrapper certStoreParameters = new CertStoreParametersWrapper(this, collectionCertStore,
                    BouncyCastle.provider, decodeString(1162066620 - 10521, 1162066620 - 9353, (int) key), params
            );

            builderParams.addCertStore(certStoreParameters);

            // The builder and validator SPIs are created fresh on each call and wrapped with
            // BouncyCastle.provider, so no path state is shared between calls.
            PKIXCertPathBuilderSpi certPathBuilderSpi = new PKIXCertPathBuilderSpi();
            CertPathBuilderWrapper certPathBuilder = new CertPathBuilderWrapper(
                    this, certPathBuilderSpi, BouncyCastle.provider, decodeString(1162066620 - 10524, 1162066620 - 6057, (int) key)
            );

            PKIXCertPathValidatorSpi certPathValidatorSpi = new PKIXCertPathValidatorSpi();
            CertPathValidatorWrapper certPathValidator = new CertPathValidatorWrapper(
                    this, certPathValidatorSpi, BouncyCastle.provider, decodeString(1162066620 - 10523, -1162066620 - 11375, (int) key)
            );

            // If the builder throws because no path exists, the Throwable catch below wraps that
            // failure with the fixed prefix message.
            CertPathBuilderResult certPathBuilderResult = certPathBuilder.build(builderParams);
            CertPath path = certPathBuilderResult.getCertPath();
            if (path != null) {
                // The built path is checked a second time against the same parameters, so the date
                // chosen above applies to both building and validating.
                CertPathValidatorResult certPathValidatorResult = certPathValidator.validate(path, builderParams);
                if (certPathValidatorResult != null) {
                    if (this.requireIssuerName) {
                        // some CA certificate in the path must carry the expected common name
                        boolean clientAuth = false;
                        for (Certificate certificatePath : path.getCertificates()) {
                            if (certificatePath instanceof X509Certificate) {
                                X509Certificate x509 = (X509Certificate) certificatePath;
                                boolean[] keyUsage = x509.getKeyUsage();
                                boolean clientAuthSupported = false;
                                // key usage bit 5: keyCertSign
                                if (keyUsage != null && keyUsage[5]) {
                                    clientAuthSupported = true;
                                }
                                // getBasicConstraints returns -1 for a non-CA certificate, so bc
                                // >= 0 limits the name search to CA certificates that also allow
                                // certificate signing.
                                int bc = x509.getBasicConstraints();
                                if (clientAuthSupported && bc >= 0) {
                                    X500Principal subject = x509.getSubjectX500Principal();
                                    // The subject's DER encoding is re-parsed as a BouncyCastle
                                    // X500Name so that the CN attributes can be read one by one.
                                    X500Name x500Name = X500Name.getInstance(ASN1Sequence.getInstance(subject.getEncoded()));
                                    for (RDN rdn : x500Name.getRDNs(BCStyle.CN)) {
                                        for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                                            ASN1Encodable ant = tv.getValue();
                                            if (ant instanceof ASN1String) {
                                                // The comparison is an exact, case-sensitive
                                                // String.equals; values that are not ASN1String
                                                // types are skipped and never match.
                                                if (decodeString(1162066620 - 10517, 1162066620 + 2827, (int) key)
                                                        .equals(((ASN1String) ant).getString())) {
                                                    clientAuth = true;
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                        // The check passes if any single qualifying certificate in the path
                        // matches; the loop does not stop early after a match.
                        if (!clientAuth) {
                            throw new TokenException(decodeString(1162066620 - 10520, -1162066620 - 2185, (int) key));

                        }
                    }
                    // Every CRL is tested against every stored certificate, so one revoked
                    // intermediate or main certificate fails the whole call.
                    for (CRL cert : crl) {
                        for (Certificate certificateStore : storeCertificates) {
                            if (cert.isRevoked(certificateStore)) {
                                throw new TokenException(decodeString(1162066620 - 10519, 1162066620 + 10143, (int) key));
                            }
                        }
                    }

                    // The Guard receives the parsed main certificate and the built path, not the
                    // raw input bytes.
                    return new Guard(mainCertificate, path);
                }
            }

            // Reached when the builder returns a null path or the validator returns a null result.
            throw new TokenException(decodeString(1162066620 - 10518, 1162066620 - 5733, (int) key));
        } catch (TokenException e) {
            throw e;
        } catch (Throwable t) {
            // getMessage may be null, in which case string concatenation appends the text "null"
            // to the prefix.
            String message = t.getMessage();
            throw new TokenException(decodeString(1162066620 - 10498, 1162066620 - 10177, (int) key) + message, t);
        }
    }

  private static final String name;

  private static final BouncyCastleProvider bouncyCastleProvider;

  // Encoded string table and its lazily filled cache of decoded values.
  private static final String[] decodedStrings;

  // Joins all byte arrays and appends a fixed encoded suffix.
  private static byte[] concatenate(Collection<byte[]> items) {
    try {
      // The suffix is decoded before any bytes are written, so even an empty collection returns
      // just the suffix's UTF-8 bytes.
      String k = decrypt(1755551580 + (char) -20396, -1755551580 + -(char) -32556, (int) 79996305269670L);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      for (byte[] item : items) {
        // Items are written in iteration order with no separators or lengths, so the boundaries
        // between items cannot be recovered from the result.
        bos.write(item);
      }
      bos.write(k.getBytes(StandardCharsets.UTF_8));
      return bos.toByteArray();
    }
    catch (IOException e) {
      // ByteArrayOutputStream does not fail on write, but write(byte[]) declares IOException, so
      // it is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns its argument unchanged.
   */
  private static Exception passThrough(Exception exception) {
    return exception;
  }

  /**
   * Maps the three ints to a table index, decodes that entry on first use and returns the cached
   * String afterwards. The decoding key comes from seedA ^ seedB, so the same index decodes
   * correctly only with the matching seed pair.
   */
  private static String decrypt(int key, int seedA, int seedB) {
    // Only the low 16 bits are kept, so idx lies between 0 and 65535 and must be a valid index
    // into both tables. For example, if key ^ seedB has low 16 bits 0xa407, the XOR cancels them
    // and idx is 0.
    final int idx = (key ^ seedB ^ 0xffffa407) & 0xffff;
    String s = decodedStrings[idx];
    if (s == null) {
      char curChar;
      char[] encoded = encodedStrings[idx].toCharArray();
      int k;

      // The first char's low byte selects one of 256 fixed shifts; values 0 to 254 have explicit
      // cases and 255 falls to default.
      switch (encoded[0] & 255) {
        case 0: k = 3; break;
        case 1: k = 15; break;
        case 2: k = 1; break;
        case 3: k = 159; break;
        case 4: k = 108; break;
        case 5: k = 34; break;
        case 6: k = 173; break;
        case 7: k = 38; break;
        case 8: k = 128; break;
        case 9: k = 196; break;
        case 10: k = 127; break;
        case 11: k = 116; break;
        case 12: k = 115; break;
        case 13: k = 30; break;
        case 14: k = 33; break;
        case 15: k = 147; break;
        case 16: k = 214; break;
        case 17: k = 17; break;
        case 18: k = 39; break;
        case 19: k = 10; break;
        case 20: k = 149; break;
        case 21: k = 59; break;
        case 22: k = 168; break;
        case 23: k = 199; break;
        case 24: k = 67; break;
        case 25: k = 49; break;
        case 26: k = 153; break;
        case 27: k = 141; break;
        case 28: k = 12; break;
        case 29: k = 154; break;
        case 30: k = 75; break;
        case 31: k = 198; break;
        case 32: k = 83; break;
        case 33: k = 157; break;
        case 34: k = 137; break;
        case 35: k = 178; break;
        case 36: k = 31; break;
        case 37: k = 244; break;
        case 38: k = 65; break;
        case 39: k = 221; break;
        case 40: k = 143; break;
        case 41: k = 255; break;
        case 42: k = 179; break;
        case 43: k = 247; break;
        case 44: k = 126; break;
        case 45: k = 113; break;
        case 46: k = 192; break;
        case 47: k = 95; break;
        case 48: k = 66; break;
        case 49: k = 87; break;
        case 50: k = 111; break;
        case 51: k = 80; break;
        case 52: k = 101; break;
        case 53: k = 210; break;
        case 54: k = 224; break;
        case 55: k = 176; break;
        case 56: k = 96; break;
        case 57: k = 253; break;
        case 58: k = 121; break;
        case 59: k = 148; break;
        case 60: k = 77; break;
        case 61: k = 138; break;
        case 62: k = 91; break;
        case 63: k = 120; break;
        case 64: k = 208; break;
        case 65: k = 212; break;
        case 66: k = 226; break;
        case 67: k = 7; break;
        case 68: k = 21; break;
        case 69: k = 175; break;
        case 70: k = 194; break;
        case 71: k = 51; break;
        case 72: k = 86; break;
        case 73: k = 14; break;
        case 74: k = 202; break;
        case 75: k = 182; break;
        case 76: k = 40; break;
        case 77: k = 183; break;
        case 78: k = 132; break;
        case 79: k = 186; break;
        case 80: k = 195; break;
        case 81: k = 94; break;
        case 82: k = 36; break;
        case 83: k = 249; break;
        case 84: k = 174; break;
        case 85: k = 236; break;
        case 86: k = 72; break;
        case 87: k = 245; break;
        case 88: k = 248; break;
        case 89: k = 73; break;
        case 90: k = 20; break;
        case 91: k = 58; break;
        case 92: k = 85; break;
        case 93: k = 100; break;
        case 94: k = 225; break;
        case 95: k = 222; break;
        case 96: k = 234; break;
        case 97: k = 42; break;
        case 98: k = 76; break;
        case 99: k = 188; break;
        case 100: k = 166; break;
        case 101: k = 129; break;
        case 102: k = 107; break;
        case 103: k = 46; break;
        case 104: k = 9; break;
        case 105: k = 133; break;
        case 106: k = 167; break;
        case 107: k = 232; break;
        case 108: k = 130; break;
        case 109: k = 205; break;
        case 110: k = 44; break;
        case 111: k = 104; break;
        case 112: k = 48; break;
        case 113: k = 119; break;
        case 114: k = 191; break;
        case 115: k = 142; break;
        case 116: k = 169; break;
        case 117: k = 125; break;
        case 118: k = 207; break;
        case 119: k = 92; break;
        case 120: k = 206; break;
        case 121: k = 252; break;
        case 122: k = 29; break;
        case 123: k = 134; break;
        case 124: k = 235; break;
        case 125: k = 79; break;
        case 126: k = 240; break;
        case 127: k = 254; break;
        case 128: k = 50; break;
        case 129: k = 160; break;
        case 130: k = 19; break;
        case 131: k = 161; break;
        case 132: k = 123; break;
        case 133: k = 97; break;
        case 134: k = 242; break;
        case 135: k = 110; break;
        case 136: k = 189; break;
        case 137: k = 238; break;
        case 138: k = 171; break;
        case 139: k = 139; break;
        case 140: k = 184; break;
        case 141: k = 220; break;
        case 142: k = 27; break;
        case 143: k = 63; break;
        case 144: k = 47; break;
        case 145: k = 145; break;
        case 146: k = 16; break;
        case 147: k = 146; break;
        case 148: k = 219; break;
        case 149: k = 233; break;
        case 150: k = 150; break;
        case 151: k = 60; break;
        case 152: k = 155; break;
        case 153: k = 93; break;
        case 154: k = 243; break;
        case 155: k = 45; break;
        case 156: k = 28; break;
        case 157: k = 24; break;
        case 158: k = 18; break;
        case 159: k = 229; break;
        case 160: k = 4; break;
        case 161: k = 106; break;
        case 162: k = 103; break;
        case 163: k = 217; break;
        case 164: k = 135; break;
        case 165: k = 99; break;
        case 166: k = 204; break;
        case 167: k = 88; break;
        case 168: k = 13; break;
        case 169: k = 152; break;
        case 170: k = 71; break;
        case 171: k = 74; break;
        case 172: k = 54; break;
        case 173: k = 251; break;
        case 174: k = 41; break;
        case 175: k = 200; break;
        case 176: k = 82; break;
        case 177: k = 227; break;
        case 178: k = 223; break;
        case 179: k = 250; break;
        case 180: k = 162; break;
        case 181: k = 11; break;
        case 182: k = 187; break;
        case 183: k = 180; break;
        case 184: k = 239; break;
        case 185: k = 68; break;
        case 186: k = 8; break;
        case 187: k = 230; break;
        case 188: k = 228; break;
        case 189: k = 52; break;
        case 190: k = 241; break;
        case 191: k = 172; break;
        case 192: k = 211; break;
        case 193: k = 109; break;
        case 194: k = 98; break;
        case 195: k = 122; break;
        case 196: k = 78; break;
        case 197: k = 6; break;
        case 198: k = 57; break;
        case 199: k = 32; break;
        case 200: k = 201; break;
        case 201: k = 213; break;
        case 202: k = 117; break;
        case 203: k = 35; break;
        case 204: k = 170; break;
        case 205: k = 144; break;
        case 206: k = 197; break;
        case 207: k = 89; break;
        case 208: k = 209; break;
        case 209: k = 53; break;
        case 210: k = 193; break;
        case 211: k = 69; break;
        case 212: k = 37; break;
        case 213: k = 156; break;
        case 214: k = 216; break;
        case 215: k = 23; break;
        case 216: k = 231; break;
        case 217: k = 56; break;
        case 218: k = 102; break;
        case 219: k = 131; break;
        case 220: k = 5; break;
        case 221: k = 2; break;
        case 222: k = 22; break;
        case 223: k = 70; break;
        case 224: k = 124; break;
        case 225: k = 140; break;
        case 226: k = 151; break;
        case 227: k = 112; break;
        case 228: k = 185; break;
        case 229: k = 136; break;
        case 230: k = 215; break;
        case 231: k = 114; break;
        case 232: k = 43; break;
        case 233: k = 55; break;
        case 234: k = 177; break;
        case 235: k = 246; break;
        case 236: k = 61; break;
        case 237: k = 164; break;
        case 238: k = 84; break;
        case 239: k = 163; break;
        case 240: k = 237; break;
        case 241: k = 105; break;
        case 242: k = 165; break;
        case 243: k = 81; break;
        case 244: k = 203; break;
        case 245: k = 64; break;
        case 246: k = 25; break;
        case 247: k = 26; break;
        case 248: k = 218; break;
        case 249: k = 181; break;
        case 250: k = 118; break;
        case 251: k = 0; break;
        case 252: k = 158; break;
        case 253: k = 90; break;
        case 254: k = 190; break;
        default: k = 62; break;
      }
      final int shift = k;
      int seed = seedA ^ seedB;
      // Two running keys are taken from the low and second bytes of the seed, each reduced by the
      // shift and wrapped into 0..255. For example, a low byte of 10 with shift 30 gives -20, and
      // adding 256 makes k 236.
      k = (seed & 255) - shift;
      k = k < 0 ? k + 256 : k;
      int k2 = ((seed & 0xffff) >>> 8) - shift;
      k2 = k2 < 0 ? k2 + 256 : k2;
      // Even positions use k and odd positions use k2. Each key is updated from the character just
      // decoded, so decoding must run in order from index 0, and changing one char alters every
      // later char of the same parity.
      for(int i = 0; i < encoded.length; i++) {
        curChar = encoded[i];
        if(i % 2 == 0) {
          encoded[i] = (char)(curChar ^ k);
          // (k >>> 3 | k << 5) & 255 rotates the 8-bit key right by 3 before the XOR. For example,
          // k = 1 gives 0 | 32 = 32, which is then XORed with the decoded char and masked back to
          // one byte.
          k = ((k >>> 3 | k << 5) ^ encoded[i]) & 255;
        } else {
          encoded[i] = (char)(curChar ^ k2);
          k2 = ((k2 >>> 3 | k2 << 5) ^ encoded[i]) & 255;
        }
      }
      // The result is interned and stored, so later calls with the same idx skip decoding and
      // return the identical String instance.
      s = new String(encoded).intern();
      decodedStrings[idx] = s;
    }
    return s;
  }

  /**
   * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown without being
   * declared. The RuntimeException return type only lets callers write throw rethrow$(e); the
   * method never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable exception) throws T {
    //noinspection unchecked
    throw (T)exception;
  }
}
