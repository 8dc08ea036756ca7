/*
 * Checks that a certificate chains to one of a fixed set of trusted roots and returns it together
 * with the built path, or throws TokenException. The constructor stores the root certificates, CRL
 * bytes and the CA-name switch; validate parses them on every call, builds and validates a PKIX
 * path with Bouncy Castle, optionally enforces the validity window and a CA common name, then
 * consults the CRLs. Every literal text, such as factory types, algorithm names and error
 * messages, comes from decodeString, which decodes an entry of a static table selected by its
 * arguments and caches it. The static initializer creates the one provider that all adapters
 * share, and it creates the string tables.
 */
package com.jetbrains.codeWithMe.certs;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderResult;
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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Instances hold only immutable configuration and keep no state between validate calls, so one
 * validator can be reused for many certificates.
 */
public class CertificateChainValidator {
  /**
   * Shared by the cert store, path builder and path validator adapters that validate creates, so
   * all three run against the same provider instance.
   */
  private static final BouncyCastleProvider provider;
  private static final String[] encryptedStrings;
  /**
   * Cache of decoded strings; entry n holds the interned decoding of encryptedStrings[n] once it
   * has been requested, so both arrays must have the same length.
   */
  private static final String[] aliases;
  private final Collection<byte[]> trustedCerts;
  /**
   * Parsed into CRL objects anew on each validate call; the CRLs are only consulted after path
   * validation succeeds.
   */
  private final byte[] crlData;
  /**
   * When true, validate also demands that some CA certificate in the built path carries a specific
   * common name.
   */
  private final boolean checkCaName;

  public CertificateChainValidator(Collection<byte[]> trustedCerts, byte[] crlData, boolean checkCaName) {
    this.trustedCerts = trustedCerts;
    this.crlData = crlData;
    this.checkCaName = checkCaName;
  }

  @NotNull
  public final CipherStream validate(byte[] ourCert, Collection<byte[]> caCerts, boolean checkDates) throws TokenException {
    // Only the low 32 bits are used, through the (int) casts, as the third decodeString argument;
    // each call site differs only in its other two constants, which pick and unmask a different
    // table entry.
    long key = 67639862243521L;
    try {
      CertificateFactory factory = CertificateFactory.getInstance(decodeString(-1577689590 - 19937, 1577689590 + 3089, (int)key));
      Collection<? extends CRL> crls = factory.generateCRLs(new ByteArrayInputStream(this.crlData));

      // The cast assumes the factory yields X.509 certificates; a ClassCastException here is
      // wrapped by the Throwable handler at the end.
      X509Certificate certificate = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(ourCert));

      // A HashSet drops duplicate roots, because Certificate equality compares encoded forms, so
      // each distinct root becomes one TrustAnchor.
      Set<X509Certificate> trustedRootCerts = new HashSet<>();

      for (byte[] cert : this.trustedCerts) {
        X509Certificate trustedRootCert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(cert));
        trustedRootCerts.add(trustedRootCert);
      }

      // The selector pins the target of path building to exactly this certificate, so the builder
      // cannot end a path at some other certificate from the store.
      X509CertSelector ourCertVerifier = new X509CertSelector();
      ourCertVerifier.setCertificate(certificate);


      // Each root becomes an anchor with no name constraints (the null second argument).
      PKIXBuilderParameters buildParams = new PKIXBuilderParameters((Set<TrustAnchor>)trustedRootCerts.stream().map((certificate4) -> new TrustAnchor(certificate4, null)).collect(Collectors.toSet()),
                                                                    ourCertVerifier);
      //built-in revocation checking is off; the CRLs are checked below
      buildParams.setRevocationEnabled(false);

      // Without date checks, PKIX validity is evaluated at the leaf's notBefore instant instead of
      // now. Example: a leaf whose notAfter has passed still validates, as long as every
      // certificate in the chain was valid at that earlier instant.
      if (!checkDates) {
        //validate the chain as of the moment ourCert became valid
        buildParams.setDate(certificate.getNotBefore());
      }
      else {
        // Taken once so that both bounds are compared against the same instant.
        Date now = new Date();
        //check ourCert notBefore
        Date dateNotBefore = certificate.getNotBefore();
        if (dateNotBefore != null) {
          // The lower bound is inclusive: now equal to notBefore is not before it and passes.
          if (now.before(dateNotBefore)) {
            throw new TokenException(decodeString(-1577689590 - 19938, -1577689590 - 4892, (int)key));
          }
        }

        //check ourCert notAfter
        Date dateNotAfter1 = certificate.getNotAfter();
        if (dateNotAfter1 != null) {
          // The upper bound is exclusive: now equal to notAfter is not before it and is rejected.
          if (!now.before(dateNotAfter1)) {
            throw new TokenException(decodeString(-1577689590 - 19939, 1577689590 + 17917, (int)key));
          }
        }
      }

      // These certificates form the store the builder searches, and later the set checked against
      // the CRLs; the trust anchors never enter it.
      Set<Certificate> intermediateCerts;
      // With no CA certificates the store holds only the leaf, so a path exists only if the leaf
      // is issued directly by one of the roots.
      if (caCerts.isEmpty()) {
        //no untrusted ca certs
        intermediateCerts = Collections.singleton(certificate);
      }
      else { //ourCert plus every CA cert that is not already a trust anchor
        intermediateCerts = new HashSet<>();
        intermediateCerts.add(certificate);

        for (byte[] cert : caCerts) {
          Certificate intermediateCert = factory.generateCertificate(new ByteArrayInputStream(cert));
          // Skipping roots keeps a trusted root, sent again by the caller, from being treated as
          // an untrusted intermediate and from being revocation-checked below.
          if (!trustedRootCerts.contains(intermediateCert)) {
            intermediateCerts.add(intermediateCert);
          }
        }
      }

      // The collection is held by reference in the store parameters; intermediateCerts is not
      // changed after this point.
      CollectionCertStoreParameters intermediateCertStoreParameters = new CollectionCertStoreParameters(intermediateCerts);

      //store with ourCert and the untrusted CA certs for the path builder
      CertStoreAdapter trustCertStore = new CertStoreAdapter(this,
                                                             new CertStoreCollectionSpi(intermediateCertStoreParameters),
                                                             provider,
                                                             decodeString(-1577689590 - 19940, 1577689590 + 12373, (int)key),
                                                             intermediateCertStoreParameters);
      // Without this store the builder would know only the trust anchors and could not find the
      // leaf or its intermediates.
      buildParams.addCertStore(trustCertStore);
      //check client cert
      PathBuilderAdapter builder = new PathBuilderAdapter(this,
                                                          new PKIXCertPathBuilderSpi(),
                                                          provider,
                                                          decodeString(-1577689590 - 19941, 1577689590 - 4432, (int)key));

      PathValidatorAdapter validator = new PathValidatorAdapter(this,
                                                                new PKIXCertPathValidatorSpi(),
                                                                provider,
                                                                decodeString(-1577689590 - 19942, 1577689590 + 10945, (int)key));
      // If no path to an anchor is found, the exception reaches the Throwable handler and is
      // rethrown as a wrapped TokenException.
      CertPathBuilderResult buildResult = builder.build(buildParams);
      CertPath path = buildResult.getCertPath();

      // Building alone does not settle acceptance; the path must also pass the separate validator
      // under the same parameters, and only a non-null result counts as success.
      if (path != null && validator.validate(path, buildParams) != null) {
        if (this.checkCaName) {
          //some certificate-signing CA in the path must carry the expected common name
          boolean caNameFound = false;
          // A PKIX path lists the target and intermediates but not the trust anchor, so the
          // expected name can only be found on the leaf or an untrusted CA.
          List<? extends Certificate> certsInPath = path.getCertificates();

          for (Certificate sanCert : certsInPath) {
            if (sanCert instanceof X509Certificate) {
              X509Certificate x509SanCert = (X509Certificate)sanCert;
              boolean[] bKeyUsage = x509SanCert.getKeyUsage();
              // Bit 5 of the X.509 key usage array is keyCertSign. A certificate with no key usage
              // extension gives null and so counts as unable to sign.
              boolean canSignCerts = bKeyUsage != null && bKeyUsage[5];

              // getBasicConstraints returns -1 for a non-CA certificate and the path length limit
              // otherwise, so pathLength >= 0 means the CA flag is set.
              int pathLength = x509SanCert.getBasicConstraints();
              boolean isCA = canSignCerts && pathLength >= 0;
              // Both conditions are required: a certificate that can sign others but lacks the CA
              // flag, or the reverse, is not searched for the name.
              if (!isCA)
                continue;
              X500Principal caPrincipal = x509SanCert.getSubjectX500Principal();

              // The principal is re-parsed from its DER encoding so Bouncy Castle can pick out the
              // CN attributes, including multi-valued RDNs.
              X500Name x500name = X500Name.getInstance(ASN1Primitive.fromByteArray(caPrincipal.getEncoded()));
              RDN[] allRDNs = x500name.getRDNs(BCStyle.CN);
              for (RDN rdn : allRDNs) {
                AttributeTypeAndValue[] atav = rdn.getTypesAndValues();
                for (AttributeTypeAndValue ata : atav) {
                  ASN1Encodable av = ata.getValue();

                  // Only string-typed values are compared, with exact case-sensitive equality; the
                  // loops keep running after a match, which does not change the outcome.
                  if (av instanceof ASN1String) {
                    if ((decodeString(-1577689590 - 19944, 1577689590 - 5146, (int)key).equals(((ASN1String)av).getString()))) {
                      caNameFound = true;
                    }
                  }
                }

              }
            }
          }

          if (!caNameFound) {
            throw new TokenException(decodeString(-1577689590 - 19945, 1577689590 + 16345, (int)key));
          }
        }

        //check revocation lists for ourCert and the untrusted CA certs
        for (CRL crl : crls) {
          for (Certificate pathForRevocationCert : intermediateCerts) {
            if (crl.isRevoked(pathForRevocationCert)) {
              throw new TokenException(decodeString(-1577689590 - 19946, 1577689590 + 10863, (int)key));
            }

          }

        }
        // Returns the parsed leaf with the validated path.
        return new CipherStream(certificate, path);
      }
      else {
        //certificate chain is unverifiable
        throw new TokenException(decodeString(-1577689590 - 19943, 1577689590 - 2636, (int)key));
      }
    }
    catch (TokenException tex) {
      // Caught first so that TokenExceptions raised above propagate unchanged instead of being
      // wrapped by the next handler.
      throw tex;
    }
    catch (Throwable ex) {
      String message = ex.getMessage();
      // Any other failure, such as parsing, lookup or path building, becomes a TokenException with
      // the cause attached; a null message is appended as the text null by string concatenation.
      throw new TokenException(decodeString(-1577689590 - 19915, -1577689590 - 3508, (int)key) + message, ex);
    }
  }

    private static final String algorithmName;



    /**
     * Joins the arrays in the collection's iteration order, then appends the UTF-8 bytes of one
     * decoded string.
     */
    private static byte[] concatenate(Collection<byte[]> lists) {
        long key = 101183296506692L;
        try {
            ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
            for (byte[] b : lists) {
                resultStream.write(b);
            }
            resultStream.write(decodeString(-1837994610 - 16851, 1837994610 + 16600, (int) key).getBytes(StandardCharsets.UTF_8));
            return resultStream.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream keeps its data in memory, but write(byte[]) is declared on
            // OutputStream to throw IOException, so that checked exception is wrapped here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static Exception passThrough(Exception e) {
        return e;
    }

    // Decodes the encrypted string selected by the arguments and caches the interned result.
    private static String decodeString(int m, int i, int j) {
    if (encryptedStrings.length == 0) return ""; // string table not shipped: empty strings
        // Table index comes from m, j and a constant, masked to 16 bits; for a given j each call
        // site's m selects its own entry.
        int id = (m ^ j ^ 8430) & 65535;
        // Decoding happens once per entry; later calls return the cached interned string.
        if (aliases[id] == null) {
            char[] data = encryptedStrings[id].toCharArray();
            int k;
            // The first character's low byte selects the starting offset k for both masks; the
            // selection is made before that character is itself unmasked.
            k = switch (data[0] & 0xff) {
                case 0 -> 96;
                case 1 -> 12;
                case 2 -> 145;
                case 3 -> 222;
                case 4 -> 136;
                case 5 -> 221;
                case 6 -> 216;
                case 7 -> 121;
                case 8 -> 54;
                case 9 -> 244;
                case 10 -> 170;
                case 11 -> 202;
                case 12 -> 208;
                case 13 -> 188;
                case 14 -> 59;
                case 15 -> 191;
                case 16 -> 167;
                case 17 -> 28;
                case 18 -> 19;
                case 19 -> 231;
                case 20 -> 38;
                case 21 -> 252;
                case 22 -> 122;
                case 23 -> 190;
                case 24 -> 73;
                case 25 -> 66;
                case 26 -> 138;
                case 27 -> 40;
                case 28 -> 62;
                case 29 -> 154;
                case 30 -> 233;
                case 31 -> 120;
                case 32 -> 91;
                case 33 -> 150;
                case 34 -> 26;
                case 35 -> 242;
                case 36 -> 86;
                case 37 -> 147;
                case 38 -> 94;
                case 39 -> 146;
                case 40 -> 41;
                case 41 -> 79;
                case 42 -> 6;
                case 43 -> 250;
                case 44 -> 193;
                case 45 -> 186;
                case 46 -> 220;
                case 47 -> 27;
                case 48 -> 13;
                case 49 -> 226;
                case 50 -> 5;
                case 51 -> 248;
                case 52 -> 31;
                case 53 -> 67;
                case 54 -> 16;
                case 55 -> 207;
                case 56 -> 71;
                case 57 -> 95;
                case 58 -> 238;
                case 59 -> 51;
                case 60 -> 22;
                case 61 -> 175;
                case 62 -> 189;
                case 63 -> 32;
                case 64 -> 47;
                case 65 -> 58;
                case 66 -> 230;
                case 67 -> 166;
                case 68 -> 56;
                case 69 -> 61;
                case 70 -> 83;
                case 71 -> 137;
                case 72 -> 158;
                case 73 -> 124;
                case 74 -> 169;
                case 75 -> 156;
                case 76 -> 165;
                case 77 -> 15;
                case 78 -> 29;
                case 79 -> 110;
                case 80 -> 254;
                case 81 -> 224;
                case 82 -> 223;
                case 83 -> 198;
                case 84 -> 65;
                case 85 -> 80;
                case 86 -> 8;
                case 87 -> 184;
                case 88 -> 183;
                case 89 -> 163;
                case 90 -> 74;
                case 91 -> 127;
                case 92 -> 171;
                case 93 -> 45;
                case 94 -> 217;
                case 95 -> 201;
                case 96 -> 34;
                case 97 -> 93;
                case 98 -> 174;
                case 99 -> 1;
                case 100 -> 60;
                case 101 -> 115;
                case 102 -> 245;
                case 103 -> 9;
                case 104 -> 106;
                case 105 -> 4;
                case 106 -> 23;
                case 107 -> 98;
                case 108 -> 229;
                case 109 -> 249;
                case 110 -> 237;
                case 111 -> 77;
                case 112 -> 112;
                case 113 -> 243;
                case 114 -> 21;
                case 115 -> 218;
                case 116 -> 247;
                case 117 -> 195;
                case 118 -> 125;
                case 119 -> 81;
                case 120 -> 149;
                case 121 -> 102;
                case 122 -> 215;
                case 123 -> 246;
                case 124 -> 33;
                case 125 -> 85;
                case 126 -> 52;
                case 127 -> 228;
                case 128 -> 14;
                case 129 -> 2;
                case 130 -> 225;
                case 131 -> 97;
                case 132 -> 185;
                case 133 -> 203;
                case 134 -> 109;
                case 135 -> 181;
                case 136 -> 53;
                case 137 -> 68;
                case 138 -> 55;
                case 139 -> 11;
                case 140 -> 153;
                case 141 -> 108;
                case 142 -> 205;
                case 143 -> 148;
                case 144 -> 164;
                case 145 -> 128;
                case 146 -> 69;
                case 147 -> 176;
                case 148 -> 178;
                case 149 -> 100;
                case 150 -> 20;
                case 151 -> 39;
                case 152 -> 161;
                case 153 -> 144;
                case 154 -> 18;
                case 155 -> 119;
                case 156 -> 75;
                case 157 -> 99;
                case 158 -> 88;
                case 159 -> 72;
                case 160 -> 206;
                case 161 -> 101;
                case 162 -> 200;
                case 163 -> 133;
                case 164 -> 234;
                case 165 -> 253;
                case 166 -> 134;
                case 167 -> 152;
                case 168 -> 118;
                case 169 -> 131;
                case 170 -> 135;
                case 171 -> 82;
                case 172 -> 187;
                case 173 -> 219;
                case 174 -> 239;
                case 175 -> 235;
                case 176 -> 236;
                case 177 -> 172;
                case 178 -> 255;
                case 179 -> 227;
                case 180 -> 126;
                case 181 -> 196;
                case 182 -> 63;
                case 183 -> 194;
                case 184 -> 155;
                case 185 -> 46;
                case 186 -> 213;
                case 187 -> 251;
                case 188 -> 87;
                case 189 -> 130;
                case 190 -> 50;
                case 191 -> 160;
                case 192 -> 107;
                case 193 -> 64;
                case 194 -> 143;
                case 195 -> 210;
                case 196 -> 168;
                case 197 -> 142;
                case 198 -> 35;
                case 199 -> 114;
                case 200 -> 76;
                case 201 -> 105;
                case 202 -> 25;
                case 203 -> 211;
                case 204 -> 84;
                case 205 -> 90;
                case 206 -> 139;
                case 207 -> 180;
                case 208 -> 103;
                case 209 -> 36;
                case 210 -> 212;
                case 211 -> 162;
                case 212 -> 179;
                case 213 -> 30;
                case 214 -> 17;
                case 215 -> 182;
                case 216 -> 78;
                case 217 -> 49;
                case 218 -> 111;
                case 219 -> 3;
                case 220 -> 116;
                case 221 -> 44;
                case 222 -> 132;
                case 223 -> 129;
                case 224 -> 0;
                case 225 -> 70;
                case 226 -> 43;
                case 227 -> 92;
                case 228 -> 117;
                case 229 -> 209;
                case 230 -> 159;
                case 231 -> 113;
                case 232 -> 173;
                case 233 -> 240;
                case 234 -> 89;
                case 235 -> 241;
                case 236 -> 157;
                case 237 -> 140;
                case 238 -> 57;
                case 239 -> 123;
                case 240 -> 7;
                case 241 -> 141;
                case 242 -> 214;
                case 243 -> 197;
                case 244 -> 204;
                case 245 -> 199;
                case 246 -> 104;
                case 247 -> 151;
                case 248 -> 177;
                case 249 -> 24;
                case 250 -> 42;
                case 251 -> 37;
                case 252 -> 192;
                case 253 -> 48;
                case 254 -> 232;
                default -> 10;
            };
            int a = k;
            int mask0;
            // mask1 is the low byte of i ^ j minus k, wrapped into 0..255. Example: a low byte of
            // 5 with k = 10 gives -5, and adding 256 gives 251.
            int mask1 = ((mask0 = i ^ j) & 255) - a;
            if (mask1 < 0) {
                mask1 += 256;
            }
            // mask2 does the same with the second byte of i ^ j, so the two masks are independent.
            int mask2 = ((mask0 & 65535) >>> 8) - a;
            if (mask2 < 0) {
                mask2 += 256;
            }
            // Even positions use mask1 and odd positions use mask2. After each character, its mask
            // is rotated right by 3 within 8 bits and mixed with the just-decoded character, so
            // each output depends on every earlier character in the same half.
            for (int i1 = 0; i1 < data.length; i1++) {
                if (i1 % 2 == 0) {
                    data[i1] ^= mask1;
                    mask1 = ((mask1 >>> 3 | mask1 << 5) ^ data[i1]) & 255;
                } else {
                    data[i1] ^= mask2;
                    mask2 = ((mask2 >>> 3 | mask2 << 5) ^ data[i1]) & 255;
                }
            }
            // Interning means repeated lookups of one entry return the same String instance.
            aliases[id] = (new String(data)).intern();
        }

        return aliases[id];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {throw (T) t;}

  // the hidden-string tables are not shipped: they start empty, so every lookup gives ""
  static {
    // Created once at class load and passed to every adapter that validate builds.
    provider = new BouncyCastleProvider();
    encryptedStrings = new String[0];
    // Kept the same length as encryptedStrings; the length-zero guard in decodeString returns
    // before aliases is indexed.
    aliases = new String[0];
    algorithmName = "";
  }
}
