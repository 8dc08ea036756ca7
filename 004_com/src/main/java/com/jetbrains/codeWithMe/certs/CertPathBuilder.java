/*
 * Checks one encoded certificate by parsing the target, trusted roots, intermediates and CRLs with
 * a single CertificateFactory, then running a PKIX build and validation through provider objects
 * wrapped around BouncyCastle SPIs. The order of checks in verify is fixed: validity window, path
 * building, path validation, the optional CA common-name rule, then revocation against the bundled
 * CRLs. The constructor keeps the roots, the CRL bytes and the flag that verify reads on every
 * call. Factory types, algorithm labels and error messages all come from decode, which turns an
 * index into a string from static tables and caches it.
 */
package com.jetbrains.codeWithMe.certs;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPath;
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
import org.bouncycastle.asn1.ASN1Primitive;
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

// Verifies a certificate against the trusted roots, the given intermediate certificates and the bundled CRLs.
public class CertPathBuilder {
    public static final String NAME;
    /**
     * Encoded root certificates, parsed again on every verify call; the constructor keeps the
     * caller's collection itself, so later changes to it are seen by verify.
     */
    private final Collection<byte[]> trustedRootCertificates;
    /**
     * Raw CRL data handed to generateCRLs, so one stream may hold several CRLs; a malformed stream
     * makes every verify call fail with a wrapped CertPathException.
     */
    private final byte[] crlBytes;
    /**
     * When true, verify also demands a CA certificate in the built path whose subject common name
     * matches the expected value.
     */
    private final boolean checkCaName;
    /**
     * decode reads only the length of this array, as the guard before any cache or table access.
     */
    private static final String[] STRINGS;

    /**
     * The arguments are stored by reference and not parsed here, so bad root or CRL bytes surface
     * only when verify runs.
     */
    public CertPathBuilder(Collection<byte[]> trustedRootCertificates, byte[] crlBytes, boolean checkCaName) {
        this.trustedRootCertificates = trustedRootCertificates;
        this.crlBytes = crlBytes;
        this.checkCaName = checkCaName;
        // concat turns an IOException into an unchecked RuntimeException, so that failure escapes
        // the constructor unchecked.
        this.encodedCertPath = concat(trustedRootCertificates);
    }

    /**
     * Returns the parsed target together with the built path; every failure leaves as a
     * CertPathException, either one raised by the checks below or any other Throwable wrapped with
     * a prefixed message and the original cause.
     */
    @NotNull
    public final ValidatedCertPath verify(byte[] certificateBytes, Collection<byte[]> intermediateCertificates,
            boolean checkCurrentDate) throws CertPathException {
        // Cast to int, this value is the salt passed to every decode call in this method.
        long key = 31677887180183L;
        try {
            // The factory type is read from the string table, and this one factory then parses the
            // CRLs, the target, the roots and the intermediates.
            CertificateFactory factory = CertificateFactory.getInstance(
                    decode(-1791595830 - -4529, -1791595830 - 24573, (int) key));
            // CRLs are parsed before anything else, so a broken CRL stream fails the call even
            // when the certificate itself is fine.
            Collection<? extends CRL> crls = factory.generateCRLs(new ByteArrayInputStream(crlBytes));
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(certificateBytes));
            // A HashSet merges roots that Certificate.equals treats as equal (same encoding), so
            // duplicate root bytes yield a single trust anchor.
            Set<X509Certificate> trustedRoots = new HashSet<>();
            for (byte[] rootBytes : trustedRootCertificates) {
                trustedRoots.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(rootBytes)));
            }
            // Fixing the target certificate in the selector makes the builder accept only paths
            // that end at this exact certificate.
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(certificate);
            // Each root becomes an anchor with no name constraints; PKIXBuilderParameters rejects
            // an empty anchor set, so an empty root collection ends in a wrapped exception.
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustedRoots.stream()
                    .map(root -> new TrustAnchor(root, null)).collect(Collectors.toSet()), selector);
            // Revocation is checked against the bundled CRLs further below
            parameters.setRevocationEnabled(false);
            // Without the current-date check, validation runs at the target's notBefore instant,
            // so a target whose validity has since ended still passes, and every certificate in
            // the chain must be valid at that instant.
            if (!checkCurrentDate) {
                parameters.setDate(certificate.getNotBefore());
            } else {
                // Here the parameters keep their default date (the current time), and the target's
                // own window is checked explicitly first so it gets its own error messages.
                Date now = new Date();
                // notBefore is inclusive: only a moment strictly earlier than it is rejected.
                if (certificate.getNotBefore() != null && now.before(certificate.getNotBefore())) {
                    throw new CertPathException(decode(-1791595830 - -4528, 1791595830 + 19719, (int) key));
                }
                // notAfter is exclusive: a moment equal to it is already rejected, because
                // before() is false for equal instants.
                if (certificate.getNotAfter() != null && !now.before(certificate.getNotAfter())) {
                    throw new CertPathException(decode(-1791595830 - -4523, 1791595830 + 13900, (int) key));
                }
            }

            Set<Certificate> storeCertificates;
            // With no intermediates the store holds just the target; otherwise it holds the target
            // plus each intermediate that is not equal to a trusted root.
            if (intermediateCertificates.isEmpty()) {
                storeCertificates = Collections.singleton(certificate);
            } else {
                storeCertificates = new HashSet<>();
                storeCertificates.add(certificate);
                for (byte[] intermediateBytes : intermediateCertificates) {
                    Certificate intermediate = factory.generateCertificate(new ByteArrayInputStream(intermediateBytes));
                    // Keeping roots out of the store means they serve only as anchors and are
                    // never checked against the CRLs in the revocation loop below.
                    if (!trustedRoots.contains(intermediate)) {
                        storeCertificates.add(intermediate);
                    }
                }
            }

            // This single store is the only source of non-anchor certificates the builder gets, so
            // a needed intermediate missing from the arguments makes the build fail.
            CollectionCertStoreParameters storeParameters = new CollectionCertStoreParameters(storeCertificates);
            CertStoreCollectionSpi storeSpi = new CertStoreCollectionSpi(storeParameters);
            // The store type label comes from the string table; the SPI does the lookups over the
            // collection.
            parameters.addCertStore(new CollectionCertStore(this, storeSpi, PROVIDER,
                    decode(-1791595830 - -4522, 1791595830 - 3624, (int) key), storeParameters));
            PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
            // Builder and validator are created from fresh BouncyCastle SPIs on each call and
            // share the same parameters, so validation uses the same anchors, date and revocation
            // setting the build used.
            ProviderCertPathBuilder builder = new ProviderCertPathBuilder(this, builderSpi, PROVIDER,
                    decode(-1791595830 - -4525, 1791595830 + 12887, (int) key));
            PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
            ProviderCertPathValidator validator = new ProviderCertPathValidator(this, validatorSpi, PROVIDER,
                    decode(-1791595830 - -4524, -1791595830 - 1248, (int) key));
            // build throws when no path to an anchor exists; that exception is caught below and
            // wrapped.
            CertPath path = builder.build(parameters).getCertPath();

            // result stays null only if the builder returned no path or the validator returned
            // null; a failed validation throws instead and is wrapped below.
            CertPathValidatorResult result = null;
            if (path != null) {
                result = validator.validate(path, parameters);
            }
            if (result == null) {
                throw new CertPathException(decode(-1791595830 - -4519, 1791595830 + 5911, (int) key));
            }

            // A certificate counts only if it can sign certificates and is marked as a CA;
            // non-X.509 entries are skipped.
            if (checkCaName) {
                // Some CA certificate of the path must carry the expected common name
                boolean caNameFound = false;
                for (Certificate pathCertificate : path.getCertificates()) {
                    if (!(pathCertificate instanceof X509Certificate)) {
                        continue;
                    }
                    X509Certificate x509Certificate = (X509Certificate) pathCertificate;
                    boolean[] keyUsage = x509Certificate.getKeyUsage();
                    // bit 5 of the key usage is keyCertSign
                    boolean canSignCertificates = keyUsage != null && keyUsage[5];
                    // getBasicConstraints gives -1 for a non-CA certificate and the path length
                    // constraint (zero or more) for a CA, so the test below requires the CA flag.
                    int basicConstraints = x509Certificate.getBasicConstraints();
                    if (canSignCertificates && basicConstraints >= 0) {
                        X500Principal principal = x509Certificate.getSubjectX500Principal();
                        // The subject is re-parsed from its DER encoding into a BouncyCastle
                        // X500Name so its common-name RDNs can be walked one by one.
                        X500Name name = X500Name.getInstance(ASN1Primitive.fromByteArray(principal.getEncoded()));
                        for (RDN rdn : name.getRDNs(BCStyle.CN)) {
                            for (AttributeTypeAndValue value : rdn.getTypesAndValues()) {
                                ASN1Encodable encodable = value.getValue();
                                // Only string-typed values are compared, with exact,
                                // case-sensitive equality against the expected name from the
                                // string table; the loops go on after a match, which does not
                                // change the outcome.
                                if (encodable instanceof ASN1String
                                        && decode(-1791595830 - -4518, -1791595830 - 17810, (int) key)
                                                .equals(((ASN1String) encodable).getString())) {
                                    caNameFound = true;
                                }
                            }
                        }
                    }
                }
                // Reached after scanning the whole path, so the error means no qualifying CA
                // certificate carried the name.
                if (!caNameFound) {
                    throw new CertPathException(decode(-1791595830 - -4521, 1791595830 + 7551, (int) key));
                }
            }

            // Each CRL is tested against each store certificate, that is the target and the
            // non-root intermediates; with no CRLs the loop does nothing, and because it runs
            // last, a path failure is reported before any revocation.
            for (CRL crl : crls) {
                for (Certificate storeCertificate : storeCertificates) {
                    if (crl.isRevoked(storeCertificate)) {
                        throw new CertPathException(decode(-1791595830 - -4520, -1791595830 - -439, (int) key));
                    }
                }
            }
            // Only reached after every enabled check passed.
            return new ValidatedCertPath(certificate, path);
        } catch (CertPathException e) {
            // The method's own exceptions are rethrown unchanged so their messages are not
            // prefixed a second time.
            throw e;
        } catch (Throwable e) {
            // getMessage may return null, in which case string concatenation appends the text
            // "null" after the prefix.
            String message = e.getMessage();
            throw new CertPathException(decode(-1791595830 - -4515, -1791595830 - 3466, (int) key) + message, e);
        }
    }

  private static final String[] decodedCache;
  private static final String[] encodedStrings;
  private final byte[] encodedCertPath;

  // Joins the given byte arrays and appends a trailing string from the string table.
  private static byte[] concat(Collection<byte[]> parts) {
    // Cast to int, this value is the salt for the decode call that supplies the trailing string.
    long seed = 4230508669517L;
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // Parts are written in the collection's iteration order, so the result depends on that
      // order.
      for (byte[] part : parts) {
        stream.write(part);
      }
      // The appended string is encoded as UTF-8 bytes after all the parts.
      stream.write(decode(-34078200 + -(char) -31150, 34078200 + (char) -1489, (int) seed)
              .getBytes(StandardCharsets.UTF_8));
      return stream.toByteArray();
    } catch (IOException e) {
      // Declared by OutputStream.write, so it is rethrown unchecked to keep the signature free of
      // IOException.
      throw new RuntimeException(e);
    }
  }

  private static Exception passThrough(Exception e) {
    return e;
  }

  // Decodes an entry of the string table once and caches the interned result.
  private static String decode(int indexPart, int keyPart, int salt) {
    if (STRINGS.length == 0) return ""; // string table not shipped: empty strings
    // XOR-ing the index part with the salt and a fixed constant, then masking to 16 bits, gives an
    // index from 0 to 65535 that must fall inside the tables.
    int index = (indexPart ^ salt ^ 4586) & '\uffff';
    // An entry is decoded on its first request only; later calls return the cached string straight
    // away.
    if (decodedCache[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      int key;
      // The low byte of the entry's first character picks a per-entry key byte from a fixed table
      // of 256 values, with the default branch covering 255.
      switch (chars[0] & 255){
        case 0:
          key = 242;
          break;
        case 1:
          key = 107;
          break;
        case 2:
          key = 105;
          break;
        case 3:
          key = 239;
          break;
        case 4:
          key = 29;
          break;
        case 5:
          key = 1;
          break;
        case 6:
          key = 167;
          break;
        case 7:
          key = 219;
          break;
        case 8:
          key = 60;
          break;
        case 9:
          key = 9;
          break;
        case 10:
          key = 50;
          break;
        case 11:
          key = 168;
          break;
        case 12:
          key = 141;
          break;
        case 13:
          key = 8;
          break;
        case 14:
          key = 109;
          break;
        case 15:
          key = 16;
          break;
        case 16:
          key = 189;
          break;
        case 17:
          key = 255;
          break;
        case 18:
          key = 173;
          break;
        case 19:
          key = 157;
          break;
        case 20:
          key = 53;
          break;
        case 21:
          key = 123;
          break;
        case 22:
          key = 71;
          break;
        case 23:
          key = 209;
          break;
        case 24:
          key = 197;
          break;
        case 25:
          key = 187;
          break;
        case 26:
          key = 106;
          break;
        case 27:
          key = 212;
          break;
        case 28:
          key = 51;
          break;
        case 29:
          key = 34;
          break;
        case 30:
          key = 11;
          break;
        case 31:
          key = 207;
          break;
        case 32:
          key = 113;
          break;
        case 33:
          key = 27;
          break;
        case 34:
          key = 30;
          break;
        case 35:
          key = 250;
          break;
        case 36:
          key = 0;
          break;
        case 37:
          key = 83;
          break;
        case 38:
          key = 111;
          break;
        case 39:
          key = 194;
          break;
        case 40:
          key = 119;
          break;
        case 41:
          key = 13;
          break;
        case 42:
          key = 127;
          break;
        case 43:
          key = 26;
          break;
        case 44:
          key = 237;
          break;
        case 45:
          key = 135;
          break;
        case 46:
          key = 115;
          break;
        case 47:
          key = 139;
          break;
        case 48:
          key = 124;
          break;
        case 49:
          key = 156;
          break;
        case 50:
          key = 238;
          break;
        case 51:
          key = 153;
          break;
        case 52:
          key = 234;
          break;
        case 53:
          key = 81;
          break;
        case 54:
          key = 147;
          break;
        case 55:
          key = 25;
          break;
        case 56:
          key = 247;
          break;
        case 57:
          key = 6;
          break;
        case 58:
          key = 55;
          break;
        case 59:
          key = 144;
          break;
        case 60:
          key = 89;
          break;
        case 61:
          key = 69;
          break;
        case 62:
          key = 117;
          break;
        case 63:
          key = 152;
          break;
        case 64:
          key = 246;
          break;
        case 65:
          key = 213;
          break;
        case 66:
          key = 95;
          break;
        case 67:
          key = 21;
          break;
        case 68:
          key = 190;
          break;
        case 69:
          key = 138;
          break;
        case 70:
          key = 59;
          break;
        case 71:
          key = 120;
          break;
        case 72:
          key = 112;
          break;
        case 73:
          key = 94;
          break;
        case 74:
          key = 28;
          break;
        case 75:
          key = 171;
          break;
        case 76:
          key = 225;
          break;
        case 77:
          key = 175;
          break;
        case 78:
          key = 181;
          break;
        case 79:
          key = 98;
          break;
        case 80:
          key = 193;
          break;
        case 81:
          key = 231;
          break;
        case 82:
          key = 101;
          break;
        case 83:
          key = 61;
          break;
        case 84:
          key = 178;
          break;
        case 85:
          key = 3;
          break;
        case 86:
          key = 63;
          break;
        case 87:
          key = 42;
          break;
        case 88:
          key = 235;
          break;
        case 89:
          key = 74;
          break;
        case 90:
          key = 145;
          break;
        case 91:
          key = 128;
          break;
        case 92:
          key = 170;
          break;
        case 93:
          key = 18;
          break;
        case 94:
          key = 57;
          break;
        case 95:
          key = 103;
          break;
        case 96:
          key = 180;
          break;
        case 97:
          key = 208;
          break;
        case 98:
          key = 183;
          break;
        case 99:
          key = 172;
          break;
        case 100:
          key = 248;
          break;
        case 101:
          key = 38;
          break;
        case 102:
          key = 35;
          break;
        case 103:
          key = 133;
          break;
        case 104:
          key = 126;
          break;
        case 105:
          key = 73;
          break;
        case 106:
          key = 67;
          break;
        case 107:
          key = 241;
          break;
        case 108:
          key = 125;
          break;
        case 109:
          key = 148;
          break;
        case 110:
          key = 130;
          break;
        case 111:
          key = 228;
          break;
        case 112:
          key = 68;
          break;
        case 113:
          key = 102;
          break;
        case 114:
          key = 134;
          break;
        case 115:
          key = 169;
          break;
        case 116:
          key = 39;
          break;
        case 117:
          key = 160;
          break;
        case 118:
          key = 99;
          break;
        case 119:
          key = 210;
          break;
        case 120:
          key = 179;
          break;
        case 121:
          key = 86;
          break;
        case 122:
          key = 199;
          break;
        case 123:
          key = 215;
          break;
        case 124:
          key = 174;
          break;
        case 125:
          key = 244;
          break;
        case 126:
          key = 14;
          break;
        case 127:
          key = 66;
          break;
        case 128:
          key = 96;
          break;
        case 129:
          key = 226;
          break;
        case 130:
          key = 163;
          break;
        case 131:
          key = 7;
          break;
        case 132:
          key = 54;
          break;
        case 133:
          key = 36;
          break;
        case 134:
          key = 143;
          break;
        case 135:
          key = 155;
          break;
        case 136:
          key = 4;
          break;
        case 137:
          key = 88;
          break;
        case 138:
          key = 136;
          break;
        case 139:
          key = 92;
          break;
        case 140:
          key = 84;
          break;
        case 141:
          key = 10;
          break;
        case 142:
          key = 220;
          break;
        case 143:
          key = 17;
          break;
        case 144:
          key = 97;
          break;
        case 145:
          key = 206;
          break;
        case 146:
          key = 12;
          break;
        case 147:
          key = 154;
          break;
        case 148:
          key = 166;
          break;
        case 149:
          key = 195;
          break;
        case 150:
          key = 24;
          break;
        case 151:
          key = 185;
          break;
        case 152:
          key = 240;
          break;
        case 153:
          key = 93;
          break;
        case 154:
          key = 46;
          break;
        case 155:
          key = 79;
          break;
        case 156:
          key = 229;
          break;
        case 157:
          key = 41;
          break;
        case 158:
          key = 142;
          break;
        case 159:
          key = 116;
          break;
        case 160:
          key = 49;
          break;
        case 161:
          key = 52;
          break;
        case 162:
          key = 110;
          break;
        case 163:
          key = 230;
          break;
        case 164:
          key = 176;
          break;
        case 165:
          key = 78;
          break;
        case 166:
          key = 165;
          break;
        case 167:
          key = 182;
          break;
        case 168:
          key = 222;
          break;
        case 169:
          key = 205;
          break;
        case 170:
          key = 217;
          break;
        case 171:
          key = 159;
          break;
        case 172:
          key = 58;
          break;
        case 173:
          key = 198;
          break;
        case 174:
          key = 164;
          break;
        case 175:
          key = 64;
          break;
        case 176:
          key = 104;
          break;
        case 177:
          key = 252;
          break;
        case 178:
          key = 37;
          break;
        case 179:
          key = 44;
          break;
        case 180:
          key = 108;
          break;
        case 181:
          key = 62;
          break;
        case 182:
          key = 232;
          break;
        case 183:
          key = 218;
          break;
        case 184:
          key = 87;
          break;
        case 185:
          key = 121;
          break;
        case 186:
          key = 15;
          break;
        case 187:
          key = 32;
          break;
        case 188:
          key = 214;
          break;
        case 189:
          key = 162;
          break;
        case 190:
          key = 77;
          break;
        case 191:
          key = 203;
          break;
        case 192:
          key = 45;
          break;
        case 193:
          key = 5;
          break;
        case 194:
          key = 56;
          break;
        case 195:
          key = 90;
          break;
        case 196:
          key = 245;
          break;
        case 197:
          key = 70;
          break;
        case 198:
          key = 19;
          break;
        case 199:
          key = 236;
          break;
        case 200:
          key = 216;
          break;
        case 201:
          key = 140;
          break;
        case 202:
          key = 2;
          break;
        case 203:
          key = 149;
          break;
        case 204:
          key = 40;
          break;
        case 205:
          key = 202;
          break;
        case 206:
          key = 204;
          break;
        case 207:
          key = 100;
          break;
        case 208:
          key = 65;
          break;
        case 209:
          key = 75;
          break;
        case 210:
          key = 132;
          break;
        case 211:
          key = 72;
          break;
        case 212:
          key = 82;
          break;
        case 213:
          key = 85;
          break;
        case 214:
          key = 118;
          break;
        case 215:
          key = 184;
          break;
        case 216:
          key = 253;
          break;
        case 217:
          key = 233;
          break;
        case 218:
          key = 177;
          break;
        case 219:
          key = 43;
          break;
        case 220:
          key = 186;
          break;
        case 221:
          key = 23;
          break;
        case 222:
          key = 151;
          break;
        case 223:
          key = 31;
          break;
        case 224:
          key = 22;
          break;
        case 225:
          key = 188;
          break;
        case 226:
          key = 122;
          break;
        case 227:
          key = 227;
          break;
        case 228:
          key = 191;
          break;
        case 229:
          key = 146;
          break;
        case 230:
          key = 196;
          break;
        case 231:
          key = 192;
          break;
        case 232:
          key = 223;
          break;
        case 233:
          key = 221;
          break;
        case 234:
          key = 80;
          break;
        case 235:
          key = 47;
          break;
        case 236:
          key = 129;
          break;
        case 237:
          key = 211;
          break;
        case 238:
          key = 33;
          break;
        case 239:
          key = 137;
          break;
        case 240:
          key = 131;
          break;
        case 241:
          key = 150;
          break;
        case 242:
          key = 243;
          break;
        case 243:
          key = 158;
          break;
        case 244:
          key = 20;
          break;
        case 245:
          key = 76;
          break;
        case 246:
          key = 224;
          break;
        case 247:
          key = 251;
          break;
        case 248:
          key = 200;
          break;
        case 249:
          key = 91;
          break;
        case 250:
          key = 254;
          break;
        case 251:
          key = 114;
          break;
        case 252:
          key = 48;
          break;
        case 253:
          key = 201;
          break;
        case 254:
          key = 161;
          break;
        default:
          key = 249;
          break;
      }
      // XOR-ing the key part with the salt yields two bytes, and each minus the table key modulo
      // 256 becomes the starting key for even and odd positions; for a low byte of 16 and a table
      // key of 40, 16 - 40 = -24, and adding 256 gives 232.
      int mixed = keyPart ^ salt;
      int keyByte1 = (mixed & 255) - key;
      if (keyByte1 < 0) {
        keyByte1 += 256;
      }
      int keyByte2 = ((mixed & '\uffff') >>> 8) - key;
      if (keyByte2 < 0) {
        keyByte2 += 256;
      }
      // Even and odd positions use separate key streams, and the first character is decoded too,
      // so it is part of the returned string.
      for (int i = 0; i < chars.length; ++i) {
        if (i % 2 == 0) {
          // The XOR touches only the low 8 bits of the char, because the key byte never exceeds
          // 255.
          chars[i] ^= keyByte1;
          // The next key is the just-decoded character XOR an 8-bit right rotation of the old key
          // by 3; for key 1, 1 >>> 3 is 0 and 1 << 5 is 32, so the rotation gives 32.
          keyByte1
                  = (chars[i] ^ (keyByte1 >>> 3 | keyByte1 << 5))
                  & 255;
        } else {
          chars[i] ^= keyByte2;
          keyByte2
                  = (chars[i] ^ (keyByte2 >>> 3 | keyByte2 << 5))
                  & 255;
        }
      }
      // Interning makes repeated decodes of equal text share one String instance, and the cache
      // keeps it for later calls.
      decodedCache[index] = new String(chars).intern();
    }
    return decodedCache[index];
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  // the hidden-string tables are not shipped: they start empty, so every lookup gives ""
  static {
    NAME = "";
    STRINGS = new String[0];
    decodedCache = new String[0];
    encodedStrings = new String[0];
  }
}
