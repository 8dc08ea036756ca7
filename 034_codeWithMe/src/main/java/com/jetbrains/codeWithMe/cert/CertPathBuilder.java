/*
 * Builds and validates a certificate path for an encoded end-entity certificate, using CA
 * certificates and CRLs read from instance fields, then adds two checks of its own. buildCertPath
 * parses everything with one CertificateFactory, turns the CA certificates into trust anchors, and
 * puts the end-entity certificate plus the extra non-anchor certificates in a collection store. It
 * builds a path to the end-entity certificate and validates it with the same parameters. It can
 * then require a CA certificate in the path to carry a given common name, and it rejects the
 * result if any supplied CRL lists a stored certificate. Every literal string comes from
 * decodeString, which decodes an entry of encodedStrings once and caches it in decodedCache.
 */
package com.jetbrains.codeWithMe.cert;

import com.jetbrains.codeWithMe.model.Reflection;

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
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Builds a certificate path from encoded certificates and CRLs, and validates it.
public class CertPathBuilder {
    private static final String primaryText;
    private static final String secondaryText;
    private static final String[] textTable;

    /**
     * Returns the end-entity certificate parsed from cert together with the path built to it.
     * certs holds further encoded certificates that the builder may chain through. checkValidity
     * chooses between checking the end-entity dates against the current time and validating as of
     * its notBefore date. The steps run in a fixed order: parse, date check, build, validate, name
     * check, CRL check. So a date failure is reported before any path is built, and revocation is
     * examined only for a path that already validated.
     */
    @NotNull
    public final CertPathResult buildCertPath(byte[] cert, Collection<byte[]> certs, boolean checkValidity) throws CertPathException {
        // Its low 32 bits, taken by the (int) casts, are the seed for every decodeString call
        // here. The full value is passed to Reflection.field to locate fields.
        long key = 24267539413257L;
        try {
            // The factory type name is decoded from the string table; this one factory parses the
            // CRLs, the end-entity certificate and every other certificate below.
            CertificateFactory cf = CertificateFactory.getInstance(
                    decodeString(974243310 - (char) -68, -974112240 + -(char) -8237, (int) key));

            // The CRL bytes come from an instance field reached through Reflection.field. The
            // parsed list is never added to the PKIX parameters and is consulted only by the loop
            // near the end.
            Collection<? extends CRL> crlList = cf.generateCRLs(
                    new ByteArrayInputStream((byte[]) Reflection.field(-393954400293902431L, key).get(this)));

            // A certificate that is not X.509 fails this cast, and the ClassCastException is
            // wrapped into a CertPathException by the final catch.
            X509Certificate clientX509 = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));

            // Holds the CA certificates parsed from another reflected field; they become the trust
            // anchors and are also used to drop duplicates from certs.
            Set<X509Certificate> caCerts = new HashSet<>();

            // Each entry must be one encoded certificate; a parse failure aborts the whole call
            // through the outer catch.
            for (byte[] data : (Collection<byte[]>) Reflection.field(-393898893440753765L, key).get(this)) {
                X509Certificate certObj = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(data));
                caCerts.add(certObj);
            }

            // The selector fixes the target, so the builder must end its path at exactly this
            // certificate.
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(clientX509);

            // Each CA becomes a TrustAnchor with no name constraints (the null argument).
            // PKIXBuilderParameters rejects an empty anchor set, so with no CA certificates the
            // constructor throws and the outer catch wraps that failure.
            PKIXBuilderParameters params = new PKIXBuilderParameters(caCerts.stream()
                    .map(certx -> new TrustAnchor(certx, null)).collect(Collectors.toSet()), selector);

            // Turns off the built-in PKIX revocation checking for both the build step and the
            // validate step, so neither needs CRLs or online lookups.
            params.setRevocationEnabled(false);

            // When checkValidity is set, only the end-entity dates are compared with the clock
            // here. The PKIX date stays unset, so building and validation also check every
            // certificate in the path against the current time.
            if (checkValidity) {
                Date now = new Date();

                try {
                    // Rejects a certificate whose notBefore lies in the future; a notBefore equal
                    // to now passes, because before is strict.
                    if (clientX509.getNotBefore() != null && now.before(clientX509.getNotBefore())) {
                        throw new CertPathException(decodeString(974243310 - (char) -69,
                                974112240 + (char) -4992, (int) key));
                    }
                } catch (final CertPathException ex) {
                    // asException returns its argument unchanged, so this rethrows the same
                    // exception, and the outer catch passes it through untouched.
                    throw asException(ex);
                }

                try {
                    // Rejects when now is at or after notAfter: if notAfter equals now, before is
                    // false, so the certificate already counts as out of date.
                    if (clientX509.getNotAfter() != null && !now.before(clientX509.getNotAfter())) {
                        throw new CertPathException(decodeString(974243310 - (char) -66,
                                974112240 + (char) -14010, (int) key));
                    }
                } catch (final CertPathException ex) {
                    throw asException(ex);
                }
            } else {
                // Validate as of the certificate's start date so that its validity period is not enforced
                params.setDate(clientX509.getNotBefore());
            }

            // These are the certificates the builder may search: the end-entity certificate in
            // every case, plus each entry of certs that is not also a trust anchor.
            Set<Certificate> certs4builder;
            if (certs.isEmpty()) {
                // With no extra certificates an immutable one-element set is enough; the builder
                // then has no intermediate certificates from this store to chain through.
                certs4builder = Collections.<Certificate>singleton(clientX509);
            } else {
                // A HashSet collapses identical duplicates, because certificate equality compares
                // encoded forms.
                certs4builder = new HashSet<>();
                certs4builder.add(clientX509);

                for (byte[] certData : certs) {
                    Certificate cert2Insert = cf.generateCertificate(new ByteArrayInputStream(certData));

                    // Trusted CA certificates are already supplied as trust anchors
                    if (!caCerts.contains(cert2Insert)) {
                        certs4builder.add(cert2Insert);
                    }
                }
            }

            // The collection store serves the contents of certs4builder to the builder through the
            // CertStore registered below.
            CollectionCertStoreParameters storeParams = new CollectionCertStoreParameters(certs4builder);
            CertStoreCollectionSpi storeSpi = new CertStoreCollectionSpi(storeParams);

            // CertStoreService wraps the collection store SPI together with a provider read from a
            // static field (hence get(null)) and a decoded type name. It is the only CertStore
            // added to the parameters.
            params.addCertStore(new CertStoreService(this, storeSpi,
                    (BouncyCastleProvider) Reflection.field(-393814339980087480L, key).get(null),
                    decodeString(974243310 - (char) -67, 974112240 + (char) -5671, (int) key), storeParams));

            // The builder and the validator are PKIX SPIs created directly and wrapped by services
            // that share the same provider field; each service gets its own decoded algorithm
            // name.
            PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
            CertPathBuilderService certPathBuilder = new CertPathBuilderService(this, builderSpi,
                    (BouncyCastleProvider) Reflection.field(-393814339980087480L, key).get(null),
                    decodeString(974243310 - (char) -80, 974243310 - (char) -4292, (int) key));

            PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
            CertPathValidatorService certPathValidator = new CertPathValidatorService(this, validatorSpi,
                    (BouncyCastleProvider) Reflection.field(-393814339980087480L, key).get(null),
                    decodeString(974243310 - (char) -81, 974112240 + (char) -12526, (int) key));

            // Any exception thrown by build reaches the final catch and is wrapped with a decoded
            // message prefix.
            CertPathBuilderResult result = certPathBuilder.build(params);
            CertPath certPath = result.getCertPath();

            // Validation reuses params, so the anchors, the date and the disabled revocation
            // checking are the same as during the build.
            CertPathValidatorResult validationResult = null;
            if (certPath != null) {
                validationResult = certPathValidator.validate(certPath, params);
            }

            try {
                // A null path or a null validation result becomes a CertPathException, just like a
                // thrown failure.
                if (certPath == null || validationResult == null) {
                    throw new CertPathException(decodeString(974243310 - (char) -78,
                            974243310 - (char) -536, (int) key));
                }
            } catch (final CertPathException ex) {
                throw asException(ex);
            }

            // When enabled, some CA certificate in the path must carry the expected common name
            if (Reflection.field(-393172149068413076L, key).getBoolean(this)) {
                boolean nameMatched = false;

                // Only certificates inside the built path are scanned. A PKIX path excludes its
                // trust anchor, so a name carried only by an anchor certificate does not satisfy
                // this check.
                for (Certificate pathCert : certPath.getCertificates()) {
                    if (!(pathCert instanceof X509Certificate)) {
                        continue;
                    }

                    X509Certificate x509 = (X509Certificate) pathCert;
                    boolean[] keyUsage = x509.getKeyUsage();
                    // keyCertSign bit
                    boolean canSignCerts = keyUsage != null && keyUsage[5];
                    // getBasicConstraints returns -1 for a non-CA certificate and the path length
                    // limit otherwise, so a negative value marks a certificate that cannot act as
                    // a CA.
                    int basicConstraints = x509.getBasicConstraints();

                    // Both keyCertSign and CA basic constraints are required; a certificate with
                    // no key usage extension is skipped.
                    if (!canSignCerts || basicConstraints < 0) {
                        continue;
                    }

                    X500Principal subject = x509.getSubjectX500Principal();
                    // Re-parses the subject from its DER encoding so that its relative
                    // distinguished names can be filtered by attribute type.
                    X500Name name = X500Name.getInstance(ASN1Sequence.getInstance(subject.getEncoded()));
                    // Only RDNs that contain a CN attribute are returned. A multi-valued RDN may
                    // also carry other attribute types, and the inner loop still compares those
                    // values too.
                    RDN[] cnArray = name.getRDNs(BCStyle.CN);

                    for (RDN rdnVal : cnArray) {
                        AttributeTypeAndValue[] values = rdnVal.getTypesAndValues();

                        for (AttributeTypeAndValue valValue : values) {
                            ASN1Encodable encodable = valValue.getValue();
                            // Values that are not ASN1String are ignored.
                            if (encodable instanceof ASN1String) {
                                // The expected name is decoded on every pass, but after the first
                                // call decodeString only does an array lookup.
                                String keyName = decodeString(974243310 - (char) -79,
                                        974112240 + (char) -17788, (int) key);
                                String encodeableStringRepr = ((ASN1String) encodable).getString();
                                // Matching is exact and case-sensitive. Once set, the flag stays
                                // true, and the loops do not stop early.
                                if (keyName.equals(encodeableStringRepr)) {
                                    nameMatched = true;
                                }
                            }
                        }
                    }
                }

                try {
                    if (!nameMatched) {
                        throw new CertPathException(decodeString(974243310 - (char) -76,
                                974112240 + (char) -12003, (int) key));
                    }
                } catch (final CertPathException ex) {
                    throw asException(ex);
                }
            }

            // Revocation is checked here against the supplied CRLs instead of by the validator
            for (CRL crl : crlList) {
                // Checks each CRL against the end-entity certificate and the extra non-anchor
                // certificates; trust anchors are not in this set, so they are never checked. With
                // no CRLs the body never runs.
                for (Certificate storedCert : certs4builder) {
                    boolean revoked = crl.isRevoked(storedCert);
                    try {
                        if (revoked) {
                            throw new CertPathException(decodeString(974243310 - (char) -77,
                                    -974243310 - -(char) -10577, (int) key));
                        }
                    } catch (final CertPathException ex) {
                        throw asException(ex);
                    }
                }
            }

            // The result pairs the parsed end-entity certificate with the path built for it.
            return new CertPathResult(clientX509, certPath);
        } catch (final CertPathException capturedCertPathException) {
            throw capturedCertPathException;
        } catch (final Throwable t) {
            // getMessage may return null, in which case string concatenation appends the text null
            // after the decoded prefix; the original exception is kept as the cause.
            String tMsg = t.getMessage();
            throw new CertPathException(decodeString(974243310 - (char) -74, 974243310 - (char) -5883, (int) key)
                    + tMsg, t);
        }
    }
  private static final String cryptoAlgorithm;
  /**
   * Encoded string table read by decodeString at the computed slot; decoding works on a copy, so
   * entries are never modified.
   */
  private static final String[] encodedStrings;
  /**
   * Cache of decoded strings with one slot per encodedStrings entry; a null slot means that entry
   * has not been decoded yet.
   */
  private static final String[] decodedCache;

  /**
   * Writes the arrays in iteration order and appends the UTF-8 bytes of one decoded string as a
   * trailer. A null element makes write throw NullPointerException.
   */
  private static byte[] concatBytes(Collection<byte[]> bytesList) {
    long seed = 67843490130630L;
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      for (byte[] bytes : bytesList) {
        outputStream.write(bytes);
      }
      outputStream.write(decodeString(186774750 - (char)-8472, 186774750 - (char)-9374, (int) seed).getBytes(StandardCharsets.UTF_8));
      return outputStream.toByteArray();
    }
    catch (IOException ex) {
      // OutputStream.write(byte[]) declares IOException even though a ByteArrayOutputStream does
      // not fail this way, so the checked exception is rethrown as unchecked.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Identity helper that returns the given exception, so callers can write throw asException(ex).
   */
  private static Exception asException(Exception exception) {
    return exception;
  }

  /**
   * Returns the decoded string for a slot and decodes it on first use. index1 and seed choose the
   * slot. index2 and seed, together with the slot's first character, set the two starting keys.
   */
  private static String decodeString(int index1, int index2, int seed) {
    // XOR then a 16-bit mask, so the slot is always in 0..65535 whatever the signs of the inputs;
    // both arrays must be long enough for every slot that is used.
    int index = (index1 ^ seed ^ 16191) & 65535;
    // Once a slot is filled, later calls skip decoding and return the cached instance.
    if (decodedCache[index] == null) {
      // toCharArray returns a copy, so decoding in place leaves the table alone. An empty entry
      // would fail on chars[0].
      char[] chars = encodedStrings[index].toCharArray();
      int tableKey;
      // the first character selects the base key from a fixed permutation table
      switch ((int)chars[0] & 255) {
        case 0:
          tableKey = 223;
          break;
        case 1:
          tableKey = 249;
          break;
        case 2:
          tableKey = 144;
          break;
        case 3:
          tableKey = 200;
          break;
        case 4:
          tableKey = 30;
          break;
        case 5:
          tableKey = 28;
          break;
        case 6:
          tableKey = 181;
          break;
        case 7:
          tableKey = 175;
          break;
        case 8:
          tableKey = 57;
          break;
        case 9:
          tableKey = 186;
          break;
        case 10:
          tableKey = 4;
          break;
        case 11:
          tableKey = 240;
          break;
        case 12:
          tableKey = 156;
          break;
        case 13:
          tableKey = 118;
          break;
        case 14:
          tableKey = 137;
          break;
        case 15:
          tableKey = 231;
          break;
        case 16:
          tableKey = 98;
          break;
        case 17:
          tableKey = 205;
          break;
        case 18:
          tableKey = 84;
          break;
        case 19:
          tableKey = 161;
          break;
        case 20:
          tableKey = 224;
          break;
        case 21:
          tableKey = 230;
          break;
        case 22:
          tableKey = 147;
          break;
        case 23:
          tableKey = 39;
          break;
        case 24:
          tableKey = 78;
          break;
        case 25:
          tableKey = 0;
          break;
        case 26:
          tableKey = 16;
          break;
        case 27:
          tableKey = 115;
          break;
        case 28:
          tableKey = 185;
          break;
        case 29:
          tableKey = 117;
          break;
        case 30:
          tableKey = 35;
          break;
        case 31:
          tableKey = 102;
          break;
        case 32:
          tableKey = 128;
          break;
        case 33:
          tableKey = 227;
          break;
        case 34:
          tableKey = 44;
          break;
        case 35:
          tableKey = 61;
          break;
        case 36:
          tableKey = 215;
          break;
        case 37:
          tableKey = 87;
          break;
        case 38:
          tableKey = 34;
          break;
        case 39:
          tableKey = 33;
          break;
        case 40:
          tableKey = 235;
          break;
        case 41:
          tableKey = 119;
          break;
        case 42:
          tableKey = 11;
          break;
        case 43:
          tableKey = 64;
          break;
        case 44:
          tableKey = 5;
          break;
        case 45:
          tableKey = 157;
          break;
        case 46:
          tableKey = 160;
          break;
        case 47:
          tableKey = 22;
          break;
        case 48:
          tableKey = 204;
          break;
        case 49:
          tableKey = 6;
          break;
        case 50:
          tableKey = 13;
          break;
        case 51:
          tableKey = 132;
          break;
        case 52:
          tableKey = 38;
          break;
        case 53:
          tableKey = 179;
          break;
        case 54:
          tableKey = 62;
          break;
        case 55:
          tableKey = 219;
          break;
        case 56:
          tableKey = 245;
          break;
        case 57:
          tableKey = 136;
          break;
        case 58:
          tableKey = 79;
          break;
        case 59:
          tableKey = 148;
          break;
        case 60:
          tableKey = 187;
          break;
        case 61:
          tableKey = 170;
          break;
        case 62:
          tableKey = 239;
          break;
        case 63:
          tableKey = 159;
          break;
        case 64:
          tableKey = 70;
          break;
        case 65:
          tableKey = 107;
          break;
        case 66:
          tableKey = 12;
          break;
        case 67:
          tableKey = 69;
          break;
        case 68:
          tableKey = 198;
          break;
        case 69:
          tableKey = 97;
          break;
        case 70:
          tableKey = 183;
          break;
        case 71:
          tableKey = 23;
          break;
        case 72:
          tableKey = 210;
          break;
        case 73:
          tableKey = 176;
          break;
        case 74:
          tableKey = 2;
          break;
        case 75:
          tableKey = 124;
          break;
        case 76:
          tableKey = 169;
          break;
        case 77:
          tableKey = 42;
          break;
        case 78:
          tableKey = 202;
          break;
        case 79:
          tableKey = 207;
          break;
        case 80:
          tableKey = 83;
          break;
        case 81:
          tableKey = 26;
          break;
        case 82:
          tableKey = 131;
          break;
        case 83:
          tableKey = 173;
          break;
        case 84:
          tableKey = 197;
          break;
        case 85:
          tableKey = 66;
          break;
        case 86:
          tableKey = 32;
          break;
        case 87:
          tableKey = 141;
          break;
        case 88:
          tableKey = 121;
          break;
        case 89:
          tableKey = 158;
          break;
        case 90:
          tableKey = 167;
          break;
        case 91:
          tableKey = 203;
          break;
        case 92:
          tableKey = 255;
          break;
        case 93:
          tableKey = 123;
          break;
        case 94:
          tableKey = 99;
          break;
        case 95:
          tableKey = 199;
          break;
        case 96:
          tableKey = 9;
          break;
        case 97:
          tableKey = 189;
          break;
        case 98:
          tableKey = 113;
          break;
        case 99:
          tableKey = 226;
          break;
        case 100:
          tableKey = 232;
          break;
        case 101:
          tableKey = 237;
          break;
        case 102:
          tableKey = 172;
          break;
        case 103:
          tableKey = 25;
          break;
        case 104:
          tableKey = 31;
          break;
        case 105:
          tableKey = 182;
          break;
        case 106:
          tableKey = 152;
          break;
        case 107:
          tableKey = 253;
          break;
        case 108:
          tableKey = 109;
          break;
        case 109:
          tableKey = 242;
          break;
        case 110:
          tableKey = 212;
          break;
        case 111:
          tableKey = 54;
          break;
        case 112:
          tableKey = 112;
          break;
        case 113:
          tableKey = 151;
          break;
        case 114:
          tableKey = 76;
          break;
        case 115:
          tableKey = 214;
          break;
        case 116:
          tableKey = 68;
          break;
        case 117:
          tableKey = 250;
          break;
        case 118:
          tableKey = 208;
          break;
        case 119:
          tableKey = 190;
          break;
        case 120:
          tableKey = 108;
          break;
        case 121:
          tableKey = 241;
          break;
        case 122:
          tableKey = 65;
          break;
        case 123:
          tableKey = 201;
          break;
        case 124:
          tableKey = 104;
          break;
        case 125:
          tableKey = 37;
          break;
        case 126:
          tableKey = 77;
          break;
        case 127:
          tableKey = 243;
          break;
        case 128:
          tableKey = 180;
          break;
        case 129:
          tableKey = 96;
          break;
        case 130:
          tableKey = 191;
          break;
        case 131:
          tableKey = 50;
          break;
        case 132:
          tableKey = 111;
          break;
        case 133:
          tableKey = 220;
          break;
        case 134:
          tableKey = 153;
          break;
        case 135:
          tableKey = 92;
          break;
        case 136:
          tableKey = 100;
          break;
        case 137:
          tableKey = 150;
          break;
        case 138:
          tableKey = 143;
          break;
        case 139:
          tableKey = 67;
          break;
        case 140:
          tableKey = 3;
          break;
        case 141:
          tableKey = 209;
          break;
        case 142:
          tableKey = 40;
          break;
        case 143:
          tableKey = 91;
          break;
        case 144:
          tableKey = 55;
          break;
        case 145:
          tableKey = 217;
          break;
        case 146:
          tableKey = 206;
          break;
        case 147:
          tableKey = 19;
          break;
        case 148:
          tableKey = 218;
          break;
        case 149:
          tableKey = 178;
          break;
        case 150:
          tableKey = 192;
          break;
        case 151:
          tableKey = 246;
          break;
        case 152:
          tableKey = 114;
          break;
        case 153:
          tableKey = 58;
          break;
        case 154:
          tableKey = 188;
          break;
        case 155:
          tableKey = 213;
          break;
        case 156:
          tableKey = 149;
          break;
        case 157:
          tableKey = 252;
          break;
        case 158:
          tableKey = 85;
          break;
        case 159:
          tableKey = 80;
          break;
        case 160:
          tableKey = 73;
          break;
        case 161:
          tableKey = 251;
          break;
        case 162:
          tableKey = 221;
          break;
        case 163:
          tableKey = 94;
          break;
        case 164:
          tableKey = 168;
          break;
        case 165:
          tableKey = 244;
          break;
        case 166:
          tableKey = 47;
          break;
        case 167:
          tableKey = 82;
          break;
        case 168:
          tableKey = 142;
          break;
        case 169:
          tableKey = 36;
          break;
        case 170:
          tableKey = 225;
          break;
        case 171:
          tableKey = 145;
          break;
        case 172:
          tableKey = 164;
          break;
        case 173:
          tableKey = 103;
          break;
        case 174:
          tableKey = 222;
          break;
        case 175:
          tableKey = 234;
          break;
        case 176:
          tableKey = 127;
          break;
        case 177:
          tableKey = 163;
          break;
        case 178:
          tableKey = 195;
          break;
        case 179:
          tableKey = 20;
          break;
        case 180:
          tableKey = 238;
          break;
        case 181:
          tableKey = 247;
          break;
        case 182:
          tableKey = 133;
          break;
        case 183:
          tableKey = 116;
          break;
        case 184:
          tableKey = 43;
          break;
        case 185:
          tableKey = 45;
          break;
        case 186:
          tableKey = 74;
          break;
        case 187:
          tableKey = 135;
          break;
        case 188:
          tableKey = 140;
          break;
        case 189:
          tableKey = 15;
          break;
        case 190:
          tableKey = 165;
          break;
        case 191:
          tableKey = 60;
          break;
        case 192:
          tableKey = 184;
          break;
        case 193:
          tableKey = 216;
          break;
        case 194:
          tableKey = 7;
          break;
        case 195:
          tableKey = 174;
          break;
        case 196:
          tableKey = 122;
          break;
        case 197:
          tableKey = 101;
          break;
        case 198:
          tableKey = 51;
          break;
        case 199:
          tableKey = 48;
          break;
        case 200:
          tableKey = 72;
          break;
        case 201:
          tableKey = 81;
          break;
        case 202:
          tableKey = 17;
          break;
        case 203:
          tableKey = 248;
          break;
        case 204:
          tableKey = 90;
          break;
        case 205:
          tableKey = 105;
          break;
        case 206:
          tableKey = 75;
          break;
        case 207:
          tableKey = 41;
          break;
        case 208:
          tableKey = 194;
          break;
        case 209:
          tableKey = 88;
          break;
        case 210:
          tableKey = 236;
          break;
        case 211:
          tableKey = 56;
          break;
        case 212:
          tableKey = 211;
          break;
        case 213:
          tableKey = 29;
          break;
        case 214:
          tableKey = 1;
          break;
        case 215:
          tableKey = 177;
          break;
        case 216:
          tableKey = 21;
          break;
        case 217:
          tableKey = 8;
          break;
        case 218:
          tableKey = 24;
          break;
        case 219:
          tableKey = 46;
          break;
        case 220:
          tableKey = 228;
          break;
        case 221:
          tableKey = 196;
          break;
        case 222:
          tableKey = 155;
          break;
        case 223:
          tableKey = 233;
          break;
        case 224:
          tableKey = 138;
          break;
        case 225:
          tableKey = 53;
          break;
        case 226:
          tableKey = 10;
          break;
        case 227:
          tableKey = 139;
          break;
        case 228:
          tableKey = 146;
          break;
        case 229:
          tableKey = 110;
          break;
        case 230:
          tableKey = 166;
          break;
        case 231:
          tableKey = 130;
          break;
        case 232:
          tableKey = 49;
          break;
        case 233:
          tableKey = 52;
          break;
        case 234:
          tableKey = 18;
          break;
        case 235:
          tableKey = 59;
          break;
        case 236:
          tableKey = 14;
          break;
        case 237:
          tableKey = 89;
          break;
        case 238:
          tableKey = 27;
          break;
        case 239:
          tableKey = 106;
          break;
        case 240:
          tableKey = 171;
          break;
        case 241:
          tableKey = 134;
          break;
        case 242:
          tableKey = 193;
          break;
        case 243:
          tableKey = 93;
          break;
        case 244:
          tableKey = 162;
          break;
        case 245:
          tableKey = 154;
          break;
        case 246:
          tableKey = 125;
          break;
        case 247:
          tableKey = 254;
          break;
        case 248:
          tableKey = 86;
          break;
        case 249:
          tableKey = 63;
          break;
        case 250:
          tableKey = 229;
          break;
        case 251:
          tableKey = 95;
          break;
        case 252:
          tableKey = 126;
          break;
        case 253:
          tableKey = 120;
          break;
        case 254:
          tableKey = 71;
          break;
        // The switch operand is masked to 0..255 and cases 0 through 254 are all listed, so only
        // the value 255 reaches this default.
        default:
          tableKey = 129;
      }

      int currentKey = tableKey;
      // The low byte of seed ^ index2 minus the base key, wrapped into 0..255, is the starting
      // even-position key. For example, a low byte of 10 with a base key of 30 gives -20, which is
      // corrected to 236.
      int oddKey = (seed ^ index2) & 255;
      int evenKey = oddKey - currentKey;
      if (evenKey < 0) {
        evenKey += 256;
      }

      // The odd-position key uses bits 8 to 15 of seed ^ index2, again minus the base key and
      // wrapped into 0..255.
      oddKey = (((seed ^ index2) & '\uffff') >>> 8) - currentKey;
      if (oddKey < 0) {
        oddKey += 256;
      }

      // even and odd positions use separate rolling keys fed by the decoded characters
      for(int i = 0; i < chars.length; ++i) {
        if (i % 2 == 0) {
          // The key is at most 255, so only the low 8 bits of each char change. The first
          // character, which chose the base key, is decoded as well.
          chars[i] = (char)(chars[i] ^ evenKey);
          // (k >>> 3 | k << 5) & 255 rotates the 8-bit key right by three; for example, 1 becomes
          // 32. The result is then mixed with the decoded character, so each key depends on every
          // earlier character of the same parity.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 255;
        } else {
          chars[i] = (char)(chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 255;
        }
      }

      // Interning makes equal decoded strings share one instance.
      decodedCache[index] = (new String(chars)).intern();
    }

    return decodedCache[index];
  }

  /**
   * Throws any Throwable without declaring it: the cast to T is unchecked after erasure, and the
   * RuntimeException return type only lets callers write throw rethrow$(e). The method never
   * returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable exception) throws T {
    throw (T) exception;
  }
}
