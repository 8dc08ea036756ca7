/*
 * Checks one X.509 certificate against a fixed set of trusted root certificates and returns the
 * result as a JsonReader built from the certificate and its path. buildPath parses the target, the
 * trust anchors, any extra certificates and the CRLs with a single CertificateFactory. It then has
 * BouncyCastle's PKIX builder find a chain from the target to an anchor and validates that chain
 * with the same parameters. When configured to, it also requires a CA certificate with a given
 * common name in the chain, and finally rejects any known certificate listed in a CRL. Every
 * failure, including Errors, reaches the caller as a CertPathException. Text literals come from
 * decode, which decodes entries of the static string tables on first use and caches them, so all
 * instances share that cache.
 */
package com.jetbrains.codeWithMe.certificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertStore;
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

public class CertificatePathBuilder {

  private static final String KEYSTORE_PASSWORD;

  public static final String ALIAS;

  /**
   * DER or PEM bytes of the certificates used as trust anchors, stored as the caller's collection
   * itself, so later changes to it affect later buildPath calls. They are parsed again on each
   * call and were also joined into certificateBytes at construction.
   */
  private final Collection<byte[]> trustedCertificateBytes;

  /**
   * Raw CRL data, parsed with generateCRLs on each buildPath call, so it may hold several CRLs or
   * none; an empty CRL collection simply skips the revocation loop.
   */
  private final byte[] crlBytes;

  /**
   * When true, buildPath additionally demands a CA certificate with a particular common name
   * somewhere in the built path.
   */
  private final boolean checkCertificateAuthorities;

  /**
   * Only its length is read, in decode, where an empty array short-circuits every lookup before
   * the tables are indexed.
   */
  private static final String[] stringKey;

  public CertificatePathBuilder(Collection<byte[]> trustedCertificateBytes, byte[] crlBytes, boolean checkCertificateAuthorities) {
    this.trustedCertificateBytes = trustedCertificateBytes;
    this.crlBytes = crlBytes;
    this.checkCertificateAuthorities = checkCertificateAuthorities;
    // Computed eagerly from the trusted bytes, so an IOException while joining surfaces here as a
    // RuntimeException rather than during buildPath.
    this.certificateBytes = concatBytes(trustedCertificateBytes);
  }


  /**
   * Returns a result for a certificate only after path building, path validation, the optional
   * CA-name check and the CRL check have all passed, in that order. javaCosCertificates supplies
   * candidate intermediates; it must not be null, because isEmpty is called on it. When sudo is
   * true, the certificate's validity is checked against the current time; when false, path checks
   * are evaluated at the certificate's notBefore instead.
   */
  @NotNull
  public JsonReader buildPath(byte[] certificate, Collection<byte[]> javaCosCertificates, boolean sudo) throws CertPathException {
    long decodeKey = 56373974558602L; // key for the string decoder
    try {
      // Every certificate, CRL and algorithm name below is produced through decode with the same
      // decodeKey, so these decode calls must keep using it.
      var certificateFactory = CertificateFactory.getInstance(decode(-1766168250 - 5204, -1766168250 - 9868, (int) decodeKey));

      var certificateRevocationLists = certificateFactory.generateCRLs(new ByteArrayInputStream(this.crlBytes));
      // A certificate that is not X.509 fails this cast with ClassCastException, which the final
      // catch turns into a CertPathException.
      var certificateUnderTest = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(certificate));

      // A set, so identical trusted certificates given twice collapse into one anchor.
      Set<X509Certificate> trustedCertificates = new HashSet<>();
      for (byte[] ourCertificate : this.trustedCertificateBytes) {
        trustedCertificates.add((X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(ourCertificate)));
      }

      // Selects exactly this certificate as the end of the path, so the builder cannot finish on
      // any other certificate in the store.
      X509CertSelector targetConstraints = new X509CertSelector();
      targetConstraints.setCertificate(certificateUnderTest);

      // Each anchor carries null name constraints. The constructor rejects an empty anchor set
      // with an exception, which ends up wrapped by the Throwable catch.
      PKIXBuilderParameters params = new PKIXBuilderParameters(trustedCertificates.stream()
          .map(trustedCert -> new TrustAnchor(trustedCert, null))
          .collect(Collectors.toSet()), targetConstraints);
      params.setRevocationEnabled(false); // CRLs are checked below

      // In this branch nothing compares the certificate with the current clock; the builder and
      // validator see notBefore as "now", so for them the certificate is valid at its first
      // instant.
      if (!sudo) {
        // Validate the path as of the moment the certificate became valid
        params.setDate(certificateUnderTest.getNotBefore());
      }
      else {
        // Check the certificate validity period against the current time
        Date now = new Date();
        // Rejects a certificate that is not yet valid. For example, with notBefore one hour in the
        // future, now.before(notBefore) is true and the call fails.
        if (certificateUnderTest.getNotBefore() != null && now.before(certificateUnderTest.getNotBefore())) {
          throw asException(new CertPathException(decode(-1766168250 - 5203, -1766168250 - 24672, (int) decodeKey)));
        }
        // !now.before(notAfter) means now is at or past notAfter, so a certificate whose notAfter
        // equals the current millisecond is already treated as expired.
        if (certificateUnderTest.getNotAfter() != null && !now.before(certificateUnderTest.getNotAfter())) {
          throw asException(new CertPathException(decode(-1766168250 - 5194, -1766168250 - 21230, (int) decodeKey)));
        }
      }

      // Assemble all the known certificates
      Set<Certificate> knownCertificates;
      // With no extra certificates the store holds only the target, so the builder can succeed
      // only if the target is issued directly by an anchor.
      if (javaCosCertificates.isEmpty()) {
        knownCertificates = Collections.singleton(certificateUnderTest);
      } else {
        knownCertificates = new HashSet<>();
        knownCertificates.add(certificateUnderTest);
        for (byte[] ourCertificate : javaCosCertificates) {
          Certificate certificateParsed = certificateFactory.generateCertificate(new ByteArrayInputStream(ourCertificate));
          // Certificate.equals compares encoded forms, so any supplied copy of a trusted root is
          // left out. As a result, those roots are never fed to the CRL loop below.
          if (!trustedCertificates.contains(certificateParsed)) {
            knownCertificates.add(certificateParsed);
          }
        }
      }

      // The set is the store's only content; the builder looks up issuers here when linking the
      // target toward an anchor.
      CollectionCertStoreParameters certStoreParameters = new CollectionCertStoreParameters(knownCertificates);
      // The store is wrapped around BouncyCastle's collection SPI and the shadowed provider, with
      // this builder passed along; the decoded string is the store type name.
      CertStore intermediateStore = new CertStoreWrapper(this, new CertStoreCollectionSpi(certStoreParameters),
                                                         ShadowedBouncyCastleProvider.provider,
                                                         decode(-1766168250 - 5193, -1766168250 - 22252, (int) decodeKey),
                                                         certStoreParameters);
      // Without this store the builder sees only the anchors and the target selector, so any
      // intermediate certificate would be unreachable.
      params.addCertStore(intermediateStore);

      // The builder and the validator are both created from the same shadowed provider and receive
      // this instance, matching the store above.
      CertPathBuilder builder = new CertPathBuilderWrapper(this, new PKIXCertPathBuilderSpi(),
                                                           ShadowedBouncyCastleProvider.provider,
                                                           decode(-1766168250 - 5192, -1766168250 - 524, (int) decodeKey));

      CertPathValidator validator = new CertPathValidatorWrapper(this, new PKIXCertPathValidatorSpi(),
                                                                 ShadowedBouncyCastleProvider.provider,
                                                                 decode(-1766168250 - 5191, 1766168250 + 13682, (int) decodeKey));

      // build throws when no chain to an anchor is found. The exception is not a
      // CertPathException, so it is wrapped with the prefixed message in the final catch.
      CertPathBuilderResult builderResult = builder.build(params);
      // A standard PKIX path starts at the target and leads up to the anchor, without including
      // the anchor certificate itself.
      CertPath certPath = builderResult.getCertPath(); // Throws on invalid cert chain

      if (certPath != null) {
        // Passing the same params means validation uses the same anchors, the same date and the
        // same disabled revocation as the build.
        CertPathValidatorResult validatorResult = validator.validate(certPath, params); // Throws on invalid cert chain
        if (validatorResult != null) {

          // Require a certificate in the path that may sign certificates and carries the expected common name
          if (this.checkCertificateAuthorities) {
            // Labeled block: finding a matching certificate breaks out of it and skips the throw
            // at its end, so reaching that throw means no certificate in the path qualified.
            certAuthoritiesCheck:
            {
              // Only the certificates in the path are examined. Because the anchor is not part of
              // the path, a trusted root alone never satisfies this check.
              for (Certificate certInChain : certPath.getCertificates()) {
                if (certInChain instanceof X509Certificate) {
                  // getKeyUsage returns null when the extension is absent; such certificates are
                  // skipped rather than treated as permitted.
                  boolean[] keyUsage = ((X509Certificate)certInChain).getKeyUsage();
                  if (keyUsage != null) {
                    // Index 5 of the key-usage bits is keyCertSign in RFC 5280 order.
                    boolean canSignOthers = keyUsage[5];
                    if (canSignOthers) {
                      // getBasicConstraints returns -1 for a non-CA certificate and the
                      // path-length limit otherwise, so any value of 0 or more marks a CA.
                      int basicConstraints = ((X509Certificate)certInChain).getBasicConstraints();
                      if (basicConstraints >= 0) {
                        X500Principal subjectX500Principal = ((X509Certificate)certInChain).getSubjectX500Principal();
                        // The subject is re-parsed from its DER encoding into a BouncyCastle
                        // X500Name, so individual RDNs and attribute values can be read.
                        var subjectX500Name = X500Name.getInstance(ASN1Sequence.getInstance(subjectX500Principal.getEncoded()));
                        // Only common-name RDNs are returned. The inner loop also covers
                        // multi-valued RDNs, where one RDN holds several type/value pairs.
                        RDN[] names = subjectX500Name.getRDNs(BCStyle.CN);
                        for (RDN name : names) {
                          for (AttributeTypeAndValue value : name.getTypesAndValues()) {
                            ASN1Encodable e = value.getValue();
                            // Values that are not ASN.1 strings cannot match. The comparison with
                            // equals is exact and case-sensitive.
                            if (e instanceof ASN1String) {
                              if (decode(-1766168250 - 5197, 1766168250 + 8704, (int) decodeKey).equals(((ASN1String)e).getString())) {
                                break certAuthoritiesCheck;
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }

              throw asException(new CertPathException(decode(-1766168250 - 5196, 1766168250 + 16357, (int) decodeKey)));
            }
          }

          // Each CRL is tested against the target and the supplied intermediates, not just the
          // chain that was actually built. A revoked extra certificate that is unused in the path
          // still causes a failure.
          for (CRL crl : certificateRevocationLists) {

            // Check CRL revocation
            for (Certificate certificateAndCAs : knownCertificates) {
              // isRevoked only reports a match; it does not check the CRL's signature or issuer
              // here.
              if (crl.isRevoked(certificateAndCAs)) {
                throw asException(new CertPathException(decode(-1766168250 - 5195, 1766168250 + 25529, (int) decodeKey)));
              }
            }
          }

          // Reached only after the path was built and validated, the CA-name check (when enabled)
          // passed, and no CRL listed a known certificate.
          return new JsonReader(certificateUnderTest, certPath);
        }
      }

      // Reached when the builder returned a null path or the validator a null result, since both
      // of those skip the checks above.
      throw asException(new CertPathException(decode(-1766168250 - 5198, -1766168250 - 61, (int) decodeKey)));
    }
    catch (CertPathException e) {
      // Rethrown as-is so messages already built above are not wrapped a second time by the catch
      // below.
      throw e;
    }
    catch (Throwable e) { // Don't limit to merely Exceptions
      // getMessage may be null, in which case string concatenation appends the text "null" after
      // the prefix.
      String message = e.getMessage();
      throw new CertPathException(decode(-1766168250 - 5218, -1766168250 - 532, (int) decodeKey) + message, e);
    }
  }


  /**
   * The trusted certificate bytes joined in iteration order, followed by one decoded suffix. It is
   * assigned once in the constructor.
   */
  private final byte[] certificateBytes;
    /**
     * Parallel to decodedStrings: decode reads entry i here and caches its plain form at the same
     * index i there.
     */
    private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  // Joins all byte arrays in order and appends a trailing encoded string.
  private static byte[] concatBytes(Collection<byte[]> bytes) {
    long decodeKey = 104696071291136L;
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      for (byte[] certBytes : bytes) {
        stream.write(certBytes);
      }
      stream.write(decode(1948486620 + 9875, -1948486620 - 7359, (int) decodeKey).getBytes(StandardCharsets.UTF_8));
      return stream.toByteArray();
    }
    catch (IOException e) {
      // ByteArrayOutputStream does not perform I/O, but write(byte[]) is declared on OutputStream
      // with IOException, so that checked exception is converted to an unchecked one.
      throw new RuntimeException(e);
    }
  }

        /**
         * Returns its argument unchanged; callers write throw asException(x), which behaves
         * exactly like throw x.
         */
        private static Exception asException(Exception ex) {
            return ex;
        }
    /**
     * Maps a pair of numbers to a string from the static tables. k1 and k together pick the table
     * index, while k2 and k together seed the two byte keys. Results are cached per index, so each
     * string is decoded at most once for the life of the class.
     */
    private static String decode(int k1, int k2, int k) {
    if (stringKey.length == 0) return ""; // string table not shipped: empty strings

        // Only the low 16 bits are kept, so the index lies in 0 to 65535 and must fall inside both
        // tables.
        int bytesSize = (k1 ^ k ^ 0x337e) & 0xffff;

        // A null slot means this index has not been decoded yet; later calls skip straight to the
        // return.
        if (decodedStrings[bytesSize] == null) {
          // toCharArray returns a copy, so decoding in place leaves encodedStrings untouched.
          char[] bytes = encodedStrings[bytesSize].toCharArray();

          int shift_10 = 0;

          // The first character's low byte selects a shift from a fixed 256-entry permutation,
          // with default covering 255. That first character is itself decoded in the loop like
          // every other character.
          switch (bytes[0] & 0xff) {
            case 0:
              shift_10 = 63;
              break;
            case 1:
              shift_10 = 2;
              break;
            case 2:
              shift_10 = 184;
              break;
            case 3:
              shift_10 = 32;
              break;
            case 4:
              shift_10 = 90;
              break;
            case 5:
              shift_10 = 96;
              break;
            case 6:
              shift_10 = 108;
              break;
            case 7:
              shift_10 = 60;
              break;
            case 8:
              shift_10 = 18;
              break;
            case 9:
              shift_10 = 53;
              break;
            case 10:
              shift_10 = 211;
              break;
            case 11:
              shift_10 = 150;
              break;
            case 12:
              shift_10 = 212;
              break;
            case 13:
              shift_10 = 28;
              break;
            case 14:
              shift_10 = 97;
              break;
            case 15:
              shift_10 = 82;
              break;
            case 16:
              shift_10 = 124;
              break;
            case 17:
              shift_10 = 190;
              break;
            case 18:
              shift_10 = 85;
              break;
            case 19:
              shift_10 = 91;
              break;
            case 20:
              shift_10 = 199;
              break;
            case 21:
              shift_10 = 99;
              break;
            case 22:
              shift_10 = 196;
              break;
            case 23:
              shift_10 = 224;
              break;
            case 24:
              shift_10 = 127;
              break;
            case 25:
              shift_10 = 58;
              break;
            case 26:
              shift_10 = 210;
              break;
            case 27:
              shift_10 = 4;
              break;
            case 28:
              shift_10 = 95;
              break;
            case 29:
              shift_10 = 43;
              break;
            case 30:
              shift_10 = 47;
              break;
            case 31:
              shift_10 = 245;
              break;
            case 32:
              shift_10 = 242;
              break;
            case 33:
              shift_10 = 94;
              break;
            case 34:
              shift_10 = 136;
              break;
            case 35:
              shift_10 = 31;
              break;
            case 36:
              shift_10 = 231;
              break;
            case 37:
              shift_10 = 156;
              break;
            case 38:
              shift_10 = 10;
              break;
            case 39:
              shift_10 = 229;
              break;
            case 40:
              shift_10 = 135;
              break;
            case 41:
              shift_10 = 198;
              break;
            case 42:
              shift_10 = 215;
              break;
            case 43:
              shift_10 = 228;
              break;
            case 44:
              shift_10 = 159;
              break;
            case 45:
              shift_10 = 74;
              break;
            case 46:
              shift_10 = 37;
              break;
            case 47:
              shift_10 = 176;
              break;
            case 48:
              shift_10 = 249;
              break;
            case 49:
              shift_10 = 93;
              break;
            case 50:
              shift_10 = 172;
              break;
            case 51:
              shift_10 = 105;
              break;
            case 52:
              shift_10 = 175;
              break;
            case 53:
              shift_10 = 13;
              break;
            case 54:
              shift_10 = 221;
              break;
            case 55:
              shift_10 = 1;
              break;
            case 56:
              shift_10 = 237;
              break;
            case 57:
              shift_10 = 106;
              break;
            case 58:
              shift_10 = 25;
              break;
            case 59:
              shift_10 = 116;
              break;
            case 60:
              shift_10 = 86;
              break;
            case 61:
              shift_10 = 142;
              break;
            case 62:
              shift_10 = 154;
              break;
            case 63:
              shift_10 = 11;
              break;
            case 64:
              shift_10 = 15;
              break;
            case 65:
              shift_10 = 149;
              break;
            case 66:
              shift_10 = 168;
              break;
            case 67:
              shift_10 = 89;
              break;
            case 68:
              shift_10 = 181;
              break;
            case 69:
              shift_10 = 72;
              break;
            case 70:
              shift_10 = 143;
              break;
            case 71:
              shift_10 = 158;
              break;
            case 72:
              shift_10 = 68;
              break;
            case 73:
              shift_10 = 69;
              break;
            case 74:
              shift_10 = 203;
              break;
            case 75:
              shift_10 = 165;
              break;
            case 76:
              shift_10 = 73;
              break;
            case 77:
              shift_10 = 214;
              break;
            case 78:
              shift_10 = 179;
              break;
            case 79:
              shift_10 = 141;
              break;
            case 80:
              shift_10 = 241;
              break;
            case 81:
              shift_10 = 217;
              break;
            case 82:
              shift_10 = 160;
              break;
            case 83:
              shift_10 = 84;
              break;
            case 84:
              shift_10 = 180;
              break;
            case 85:
              shift_10 = 57;
              break;
            case 86:
              shift_10 = 29;
              break;
            case 87:
              shift_10 = 140;
              break;
            case 88:
              shift_10 = 153;
              break;
            case 89:
              shift_10 = 98;
              break;
            case 90:
              shift_10 = 146;
              break;
            case 91:
              shift_10 = 119;
              break;
            case 92:
              shift_10 = 41;
              break;
            case 93:
              shift_10 = 234;
              break;
            case 94:
              shift_10 = 112;
              break;
            case 95:
              shift_10 = 81;
              break;
            case 96:
              shift_10 = 192;
              break;
            case 97:
              shift_10 = 178;
              break;
            case 98:
              shift_10 = 61;
              break;
            case 99:
              shift_10 = 194;
              break;
            case 100:
              shift_10 = 220;
              break;
            case 101:
              shift_10 = 101;
              break;
            case 102:
              shift_10 = 131;
              break;
            case 103:
              shift_10 = 195;
              break;
            case 104:
              shift_10 = 87;
              break;
            case 105:
              shift_10 = 70;
              break;
            case 106:
              shift_10 = 46;
              break;
            case 107:
              shift_10 = 17;
              break;
            case 108:
              shift_10 = 173;
              break;
            case 109:
              shift_10 = 161;
              break;
            case 110:
              shift_10 = 50;
              break;
            case 111:
              shift_10 = 166;
              break;
            case 112:
              shift_10 = 8;
              break;
            case 113:
              shift_10 = 111;
              break;
            case 114:
              shift_10 = 253;
              break;
            case 115:
              shift_10 = 125;
              break;
            case 116:
              shift_10 = 79;
              break;
            case 117:
              shift_10 = 126;
              break;
            case 118:
              shift_10 = 104;
              break;
            case 119:
              shift_10 = 3;
              break;
            case 120:
              shift_10 = 16;
              break;
            case 121:
              shift_10 = 183;
              break;
            case 122:
              shift_10 = 128;
              break;
            case 123:
              shift_10 = 193;
              break;
            case 124:
              shift_10 = 137;
              break;
            case 125:
              shift_10 = 187;
              break;
            case 126:
              shift_10 = 174;
              break;
            case 127:
              shift_10 = 182;
              break;
            case 128:
              shift_10 = 223;
              break;
            case 129:
              shift_10 = 255;
              break;
            case 130:
              shift_10 = 56;
              break;
            case 131:
              shift_10 = 65;
              break;
            case 132:
              shift_10 = 133;
              break;
            case 133:
              shift_10 = 12;
              break;
            case 134:
              shift_10 = 120;
              break;
            case 135:
              shift_10 = 235;
              break;
            case 136:
              shift_10 = 239;
              break;
            case 137:
              shift_10 = 54;
              break;
            case 138:
              shift_10 = 7;
              break;
            case 139:
              shift_10 = 22;
              break;
            case 140:
              shift_10 = 123;
              break;
            case 141:
              shift_10 = 204;
              break;
            case 142:
              shift_10 = 30;
              break;
            case 143:
              shift_10 = 14;
              break;
            case 144:
              shift_10 = 200;
              break;
            case 145:
              shift_10 = 169;
              break;
            case 146:
              shift_10 = 189;
              break;
            case 147:
              shift_10 = 0;
              break;
            case 148:
              shift_10 = 185;
              break;
            case 149:
              shift_10 = 144;
              break;
            case 150:
              shift_10 = 236;
              break;
            case 151:
              shift_10 = 167;
              break;
            case 152:
              shift_10 = 19;
              break;
            case 153:
              shift_10 = 83;
              break;
            case 154:
              shift_10 = 206;
              break;
            case 155:
              shift_10 = 49;
              break;
            case 156:
              shift_10 = 201;
              break;
            case 157:
              shift_10 = 138;
              break;
            case 158:
              shift_10 = 226;
              break;
            case 159:
              shift_10 = 51;
              break;
            case 160:
              shift_10 = 254;
              break;
            case 161:
              shift_10 = 186;
              break;
            case 162:
              shift_10 = 33;
              break;
            case 163:
              shift_10 = 163;
              break;
            case 164:
              shift_10 = 197;
              break;
            case 165:
              shift_10 = 162;
              break;
            case 166:
              shift_10 = 151;
              break;
            case 167:
              shift_10 = 222;
              break;
            case 168:
              shift_10 = 132;
              break;
            case 169:
              shift_10 = 78;
              break;
            case 170:
              shift_10 = 118;
              break;
            case 171:
              shift_10 = 77;
              break;
            case 172:
              shift_10 = 100;
              break;
            case 173:
              shift_10 = 251;
              break;
            case 174:
              shift_10 = 139;
              break;
            case 175:
              shift_10 = 20;
              break;
            case 176:
              shift_10 = 107;
              break;
            case 177:
              shift_10 = 170;
              break;
            case 178:
              shift_10 = 110;
              break;
            case 179:
              shift_10 = 5;
              break;
            case 180:
              shift_10 = 188;
              break;
            case 181:
              shift_10 = 121;
              break;
            case 182:
              shift_10 = 233;
              break;
            case 183:
              shift_10 = 238;
              break;
            case 184:
              shift_10 = 52;
              break;
            case 185:
              shift_10 = 39;
              break;
            case 186:
              shift_10 = 92;
              break;
            case 187:
              shift_10 = 27;
              break;
            case 188:
              shift_10 = 117;
              break;
            case 189:
              shift_10 = 48;
              break;
            case 190:
              shift_10 = 219;
              break;
            case 191:
              shift_10 = 44;
              break;
            case 192:
              shift_10 = 147;
              break;
            case 193:
              shift_10 = 34;
              break;
            case 194:
              shift_10 = 227;
              break;
            case 195:
              shift_10 = 218;
              break;
            case 196:
              shift_10 = 66;
              break;
            case 197:
              shift_10 = 225;
              break;
            case 198:
              shift_10 = 250;
              break;
            case 199:
              shift_10 = 76;
              break;
            case 200:
              shift_10 = 246;
              break;
            case 201:
              shift_10 = 207;
              break;
            case 202:
              shift_10 = 45;
              break;
            case 203:
              shift_10 = 208;
              break;
            case 204:
              shift_10 = 130;
              break;
            case 205:
              shift_10 = 80;
              break;
            case 206:
              shift_10 = 9;
              break;
            case 207:
              shift_10 = 152;
              break;
            case 208:
              shift_10 = 145;
              break;
            case 209:
              shift_10 = 164;
              break;
            case 210:
              shift_10 = 36;
              break;
            case 211:
              shift_10 = 240;
              break;
            case 212:
              shift_10 = 71;
              break;
            case 213:
              shift_10 = 102;
              break;
            case 214:
              shift_10 = 35;
              break;
            case 215:
              shift_10 = 191;
              break;
            case 216:
              shift_10 = 243;
              break;
            case 217:
              shift_10 = 213;
              break;
            case 218:
              shift_10 = 103;
              break;
            case 219:
              shift_10 = 64;
              break;
            case 220:
              shift_10 = 109;
              break;
            case 221:
              shift_10 = 42;
              break;
            case 222:
              shift_10 = 247;
              break;
            case 223:
              shift_10 = 230;
              break;
            case 224:
              shift_10 = 114;
              break;
            case 225:
              shift_10 = 205;
              break;
            case 226:
              shift_10 = 177;
              break;
            case 227:
              shift_10 = 62;
              break;
            case 228:
              shift_10 = 171;
              break;
            case 229:
              shift_10 = 122;
              break;
            case 230:
              shift_10 = 248;
              break;
            case 231:
              shift_10 = 129;
              break;
            case 232:
              shift_10 = 232;
              break;
            case 233:
              shift_10 = 202;
              break;
            case 234:
              shift_10 = 134;
              break;
            case 235:
              shift_10 = 244;
              break;
            case 236:
              shift_10 = 6;
              break;
            case 237:
              shift_10 = 38;
              break;
            case 238:
              shift_10 = 21;
              break;
            case 239:
              shift_10 = 148;
              break;
            case 240:
              shift_10 = 55;
              break;
            case 241:
              shift_10 = 59;
              break;
            case 242:
              shift_10 = 67;
              break;
            case 243:
              shift_10 = 26;
              break;
            case 244:
              shift_10 = 115;
              break;
            case 245:
              shift_10 = 23;
              break;
            case 246:
              shift_10 = 75;
              break;
            case 247:
              shift_10 = 24;
              break;
            case 248:
              shift_10 = 209;
              break;
            case 249:
              shift_10 = 216;
              break;
            case 250:
              shift_10 = 252;
              break;
            case 251:
              shift_10 = 113;
              break;
            case 252:
              shift_10 = 157;
              break;
            case 253:
              shift_10 = 40;
              break;
            case 254:
              shift_10 = 88;
              break;
            default:
              shift_10 = 155;
              break;
          }

          // The key for even positions is the low byte of k2 ^ k minus the shift, wrapped into 0
          // to 255. For example, a low byte of 10 with shift 63 gives -53, and adding 256 gives
          // 203.
          int k_10 = ((k2 ^ k) & 0xff) - shift_10;
          if (k_10 < 0) {
            k_10 += 256;
          }

          // Same as above but using the second byte of k2 ^ k, which gives an independent key for
          // odd positions.
          int k_11 = (((k2 ^ k) & 0xffff) >>> 8) - shift_10;
          if (k_11 < 0) {
            k_11 += 256;
          }

          // Even and odd positions use separate running keys. Each key depends on the characters
          // already decoded, so the characters must be processed strictly from first to last.
          for (int i = 0; i < bytes.length; i++) {
            if (i % 2 == 0) {
              // k_10 stays within 0 to 255, so only the low 8 bits of a character change and
              // higher bits pass through unchanged.
              bytes[i] = (char) (bytes[i] ^ k_10);
              // Rotates the key right by 3 within 8 bits, then mixes in the decoded character. For
              // example, key 1 becomes 32 (1 >>> 3 is 0, and 1 << 5 is 32), and XOR with character
              // 65 gives 97.
              k_10 = ((k_10 >>> 3 | k_10 << 5) ^ bytes[i]) & 0xff;
            }
            else {
              // Odd positions follow the same steps as even ones, using k_11.
              bytes[i] = (char) (bytes[i] ^ k_11);
              k_11 = ((k_11 >>> 3 | k_11 << 5) ^ bytes[i]) & 0xff;
            }
          }

          // Interning makes repeated lookups return one shared String instance, the same one as
          // any equal literal.
          decodedStrings[bytesSize] = new String(bytes).intern();
        }

        return decodedStrings[bytesSize];
      }

        /**
         * The cast to T is unchecked and erased at runtime, so any Throwable, checked or not, is
         * thrown without a declaration. The declared RuntimeException return value is never
         * produced.
         */
        private static <T extends Throwable> RuntimeException rethrow$(Throwable ex) throws T { throw (T) ex; }

  // the hidden-string tables are not shipped: they start empty, so every lookup gives ""
  static {
    KEYSTORE_PASSWORD = "";
    ALIAS = "";
    stringKey = new String[0];
    encodedStrings = new String[0];
    // The decoded table must be at least as long as the encoded table, because decode uses one
    // index for both.
    decodedStrings = new String[0];
  }
}
