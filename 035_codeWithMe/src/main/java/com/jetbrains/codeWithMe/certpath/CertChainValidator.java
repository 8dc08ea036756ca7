/*
 * Checks a client certificate by building and validating a PKIX certificate path from it up to one
 * of a fixed set of trusted certificates, using Bouncy Castle's path builder and validator, then
 * optionally demands a CA certificate with a particular common name in that path, and finally
 * tests the client and supplied intermediate certificates against a set of CRLs. Data flows one
 * way: encoded bytes are parsed by a single CertificateFactory, turned into trust anchors, a
 * target selector and a collection cert store, handed to the builder, and the built path is then
 * validated and inspected. Every failure leaves the method as a LicenseException. All message and
 * algorithm strings come from decodeString, which unpacks entries of a shared static table on
 * first use and caches them for later calls.
 */
package com.jetbrains.codeWithMe.certpath;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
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
 * Holds the encoded trust anchors and the subject-name switch per instance; the provider and the
 * string tables are static and shared by all instances.
 */
public class CertChainValidator {
    private static final String stringKeyI;

    private static final String stringKeyD;
    private static final String label;

    /**
     * Encoded trusted certificates; each is parsed again on every call to buildValidatedPath and
     * becomes a trust anchor.
     */
    private final Collection<byte[]> trustedCertificates;
    /**
     * When true, buildValidatedPath also requires a CA certificate in the built path whose CN
     * equals an expected string.
     */
    private final boolean checkSubjectName;
    /**
     * Shared Bouncy Castle provider passed to every cert store, builder and validator wrapper this
     * class creates.
     */
    private static final BouncyCastleProvider bouncyCastleProvider;
    private static final String[] encodedStrings;

    /**
     * Builds a certificate path from the client certificate to one of the trusted certificates,
     * validates it and checks the certificates against the CRLs.
     */
    @NotNull
    public final CertPathHolder buildValidatedPath(final byte[] clientCert, final Collection<byte[]> intermediateCertificates, final boolean checkCertDate) throws LicenseException {
        // Only the low 32 bits of this constant are used, as the third argument of each
        // decodeString call below; the first two arguments are constant arithmetic where casting a
        // negative int to char wraps it into 0..65535 before the subtraction.
        long key = 25525476873151L;
        try {
            // One factory parses the CRLs, the client certificate, the trust anchors and the
            // intermediates, so all of them must be in the format this factory type accepts.
            final CertificateFactory cf = CertificateFactory.getInstance(decodeString(486269700 - 25518, 486269700 - (char) -27287, (int) key));

            // The CRLs are parsed before any path work, so a malformed CRL blob fails the call
            // even when the path itself would be valid; if no CRLs come out, the revocation loop
            // further down does nothing.
            final Collection<? extends CRL> crls = cf.generateCRLs(new ByteArrayInputStream(crlBytes));

            // The cast throws ClassCastException for a non-X.509 certificate; the catch-all at the
            // end turns that into a LicenseException.
            final X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(clientCert));

            // A HashSet collapses duplicates, because Certificate.equals compares encoded forms;
            // the same set is used later to keep anchors out of the intermediate store.
            final Set<X509Certificate> trustAnchorCerts = new HashSet<>();

            for (byte[] trustedCertificate : trustedCertificates) {
                X509Certificate tmpCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(trustedCertificate));
                trustAnchorCerts.add(tmpCert);
            }

            // Pins the end of the path to exactly this client certificate, so the builder cannot
            // pick some other certificate as the target.
            final X509CertSelector clientConstraints = new X509CertSelector();
            clientConstraints.setCertificate(cert);

            // Each trusted certificate becomes an anchor without name constraints; an empty
            // trustedCertificates collection makes this constructor throw, which surfaces as a
            // wrapped LicenseException.
            final PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchorCerts
                    .stream()
                    .map(anchor -> new TrustAnchor(anchor, null))
                    .collect(Collectors.toSet()), clientConstraints);

            // Built-in PKIX revocation checking is switched off because revocation is tested by
            // hand against crls after validation succeeds.
            params.setRevocationEnabled(false);
            // Without the date check, path validity is judged at the client certificate's
            // notBefore instant, so an expired client certificate still passes; intermediates and
            // anchors are also judged at that same instant.
            if (!checkCertDate) {
                params.setDate(cert.getNotBefore());
            } else {
                // With the date check, the client certificate must satisfy notBefore <= now <
                // notAfter; for example, now equal to notAfter counts as expired, while now equal
                // to notBefore passes. The path itself is then validated at the default (current)
                // time.
                Date currentDate = new Date();
                if (cert.getNotBefore() != null && currentDate.before(cert.getNotBefore())) {
                    throw new LicenseException(decodeString(486269700 - 25517, 486269700 - (char) -10991, (int) key));
                }
                if (cert.getNotAfter() != null && !currentDate.before(cert.getNotAfter())) {
                    throw new LicenseException(decodeString(486269700 - 25520, -486269700 - -(char) -32227, (int) key));
                }
            }

            // The store must contain the client certificate itself, because the builder finds its
            // target through the selector in the cert stores; an empty intermediate list leaves
            // the client certificate as the only entry.
            Set<Certificate> intermediateCerts;
            if (intermediateCertificates.isEmpty()) {
                intermediateCerts = Collections.singleton(cert);
            } else {
                intermediateCerts = new HashSet<>();
                intermediateCerts.add(cert);
                for (byte[] bytes : intermediateCertificates) {
                    Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(bytes));
                    // Certificates already used as anchors are not offered as intermediates;
                    // equality is by encoding, so a re-encoded copy of an anchor would still be
                    // added.
                    if (
                            !trustAnchorCerts.contains(certificate)
                    ) {
                        intermediateCerts.add(certificate);
                    }

                }
            }
            // The store is built over the set of certificates just collected; the same parameters
            // object is given both to the Bouncy Castle collection SPI and to the wrapper.
            CollectionCertStoreParameters intCertStoreParams = new CollectionCertStoreParameters(intermediateCerts);
            // The wrapper receives this instance, the collection SPI, the shared provider and a
            // store type name from decodeString, and is used wherever a CertStore is required.
            CertStore intStore = new CertStoreSpiHolder(this, new CertStoreCollectionSpi(
                    intCertStoreParams),
                    bouncyCastleProvider,
                    decodeString(486269700 - 25519, -486269700 - -(char) -25238, (int) key),
                    intCertStoreParams
            );
            // This is the only extra store on params, so any intermediate the path needs must come
            // from intermediateCertificates.
            params.addCertStore(intStore);

            //Building the Certificate Path
            CertPathBuilder builder = new CertPathBuilderProvider(this, new PKIXCertPathBuilderSpi(), bouncyCastleProvider, decodeString(486269700 - 25514, -486269700 - -(char) -12740, (int) key));
            CertPathValidator validator = new CertPathValidatorProvider(this, new PKIXCertPathValidatorSpi(), bouncyCastleProvider, decodeString(486269700 - 25513, 486269700 - 32303, (int) key));
            // build throws if no path links the client certificate to an anchor under params; that
            // exception is caught below and wrapped with a prefix message.
            CertPath cp = builder.build(params).getCertPath();
            // Validation reuses the same params (anchors, date, revocation off); a failed check
            // throws rather than returning, so the null tests only guard the else branch for null
            // results.
            if (cp != null && validator.validate(cp, params) != null) {
                // Runs only when the instance was created with the subject-name switch; it does
                // not stop the CRL check that follows.
                if (checkSubjectName) {
                    // Look for a CA certificate in the path that carries the expected common name
                    final List<? extends Certificate> certList = cp.getCertificates();
                    // Set once any qualifying certificate carries the expected CN and never
                    // cleared, so the outcome does not depend on the order of certificates in the
                    // path.
                    boolean codeSigningFound = false;

                    for (final Certificate c : certList) {
                        if (!(c instanceof X509Certificate)) continue;
                        final X509Certificate x509Cert = (X509Certificate) c;
                        // getKeyUsage returns null when the extension is absent, which counts as
                        // no match; index 5 of the key usage bits is keyCertSign in X.509,
                        // whatever the local name says.
                        final boolean[] keyUsage = x509Cert.getKeyUsage();
                        final boolean codeSigning = keyUsage != null && keyUsage[5];
                        // getBasicConstraints is -1 for a non-CA certificate and the path length
                        // limit otherwise, so only CA certificates with keyCertSign set get past
                        // the next test.
                        final int basicConstraints = x509Cert.getBasicConstraints();
                        if (!codeSigning || basicConstraints < 0) continue;
                        final X500Principal certPrincipal = x509Cert.getSubjectX500Principal();
                        // The subject is re-parsed from its DER encoding into a Bouncy Castle
                        // X500Name so that CN values can be read per RDN.
                        final X500Name x500name = X500Name.getInstance(ASN1Primitive.fromByteArray(certPrincipal.getEncoded()));
                        // Multi-valued RDNs are walked in full; values that are not ASN.1 strings
                        // are skipped rather than failing the call.
                        for (final RDN rdn : x500name.getRDNs(BCStyle.CN)) {
                            for (final AttributeTypeAndValue av : rdn.getTypesAndValues()) {
                                final ASN1Encodable value = av.getValue();
                                if (!(value instanceof ASN1String)) continue;
                                // The comparison is exact and case-sensitive against the string
                                // from decodeString, using the string value of the ASN.1 entry.
                                if (
                                        decodeString(486269700 - 25515, 486269700 - (char) -29826, (int) key).equals(((ASN1String) value).getString())
                                ) {
                                    codeSigningFound = true;
                                }
                            }
                        }
                    }
                    // Reached only after the whole path was scanned; no qualifying CA certificate
                    // with the expected CN means failure even though the path validated.
                    if (!codeSigningFound) {
                        throw new LicenseException(
                                decodeString(486269700 - 25510, 486269700 - 25529, (int) key)
                        );
                    }
                }

                //CRL check
                for (final CRL crl : crls) {
                    // Check the client and intermediate certificates against every CRL
                    for (final Certificate tmpCertificate : intermediateCerts) {
                        // Each CRL is checked against the client certificate and every supplied
                        // intermediate except those equal to an anchor, and the first revoked one
                        // ends the call; anchors themselves are never tested against the CRLs.
                        if (
                                crl.isRevoked(tmpCertificate)
                        ) {
                            throw new LicenseException(decodeString(486269700 - 25509, -486269700 - -(char) -19539, (int) key));
                        }
                    }
                }
                // The result pairs the parsed client certificate with the built path; reaching it
                // means building, validation, the optional CN test and the CRL test all passed.
                return new CertPathHolder(cert, cp);
            } else
                throw new LicenseException(decodeString(486269700 - 25516, -486269700 - -(char) -30227, (int) key));
        } catch (LicenseException licenseException) {
            // LicenseExceptions raised above pass through unchanged so their messages are not
            // wrapped a second time.
            throw licenseException;
        } catch (Throwable e) {
            // getMessage may be null, in which case string concatenation appends the text "null"
            // to the prefix.
            final String msg = e.getMessage();
            // Any other Throwable, including Errors, builder and validator exceptions and parse
            // failures, becomes a LicenseException with a decoded prefix plus the original
            // message, keeping the original as the cause.
            throw new LicenseException(decodeString(486269700 - 25512, -486269700 - -(char) -15171, (int) key) + msg, e);
        }
    }

    private static byte[] concatBytes(Collection<byte[]> byteArrays) {
        long decodeKey = 134392306753417L;
        byte[] result;
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            for (byte[] array : byteArrays) {
                outputStream.write(array);
            }
            outputStream.write(decodeString(-1514907060 - -6431, 1514907060 + 8955, (int) decodeKey).getBytes(StandardCharsets.UTF_8));
            result = outputStream.toByteArray();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    private static Exception asException(Exception th) {
        return th;
    }

    /**
     * Packed source strings; decodeString reads the entry at a computed index, and its first
     * character selects the key shift.
     */
    private static final String[] encryptedStrings;

    /**
     * Cache that runs in parallel with encryptedStrings; a null slot means that entry has not been
     * unpacked yet, so each entry is unpacked at most once per class load by a single thread.
     */
    private static final String[] decryptedStrings;

    // Decodes a packed string once and caches the interned result.
    private static String decodeString(int seed, int keyA, int keyB) {
        // XORing seed, keyB and a constant, then masking to 16 bits, gives an index in 0..65535;
        // for example seed 0x1234 with keyB 0 gives 0x1234 ^ 0x2ced = 0x3ed9. Callers must pass
        // combinations whose index lands inside both arrays.
        int index = (seed ^ keyB ^ 0x2ced) & 0xFFFF;
        if (decryptedStrings[index] == null) {
            // toCharArray gives a private copy, so decoding in place leaves the stored packed
            // string untouched.
            char[] chars = encryptedStrings[index].toCharArray();
            // Only the low byte of the first character picks the case below, so the values 0..254
            // have their own cases and 255 falls to default.
            int keyIndex = chars[0] & 255;
            int shift;
            // The first character selects the key shift.
            switch (keyIndex) {
                case 0:
                    shift = 199;
                    break;
                case 1:
                    shift = 206;
                    break;
                case 2:
                    shift = 149;
                    break;
                case 3:
                    shift = 90;
                    break;
                case 4:
                    shift = 132;
                    break;
                case 5:
                    shift = 213;
                    break;
                case 6:
                    shift = 248;
                    break;
                case 7:
                    shift = 197;
                    break;
                case 8:
                    shift = 11;
                    break;
                case 9:
                    shift = 246;
                    break;
                case 10:
                    shift = 88;
                    break;
                case 11:
                    shift = 163;
                    break;
                case 12:
                    shift = 174;
                    break;
                case 13:
                    shift = 109;
                    break;
                case 14:
                    shift = 167;
                    break;
                case 15:
                    shift = 2;
                    break;
                case 16:
                    shift = 113;
                    break;
                case 17:
                    shift = 198;
                    break;
                case 18:
                    shift = 20;
                    break;
                case 19:
                    shift = 121;
                    break;
                case 20:
                    shift = 190;
                    break;
                case 21:
                    shift = 63;
                    break;
                case 22:
                    shift = 134;
                    break;
                case 23:
                    shift = 148;
                    break;
                case 24:
                    shift = 222;
                    break;
                case 25:
                    shift = 65;
                    break;
                case 26:
                    shift = 210;
                    break;
                case 27:
                    shift = 195;
                    break;
                case 28:
                    shift = 194;
                    break;
                case 29:
                    shift = 242;
                    break;
                case 30:
                    shift = 146;
                    break;
                case 31:
                    shift = 3;
                    break;
                case 32:
                    shift = 220;
                    break;
                case 33:
                    shift = 48;
                    break;
                case 34:
                    shift = 225;
                    break;
                case 35:
                    shift = 140;
                    break;
                case 36:
                    shift = 207;
                    break;
                case 37:
                    shift = 102;
                    break;
                case 38:
                    shift = 209;
                    break;
                case 39:
                    shift = 137;
                    break;
                case 40:
                    shift = 161;
                    break;
                case 41:
                    shift = 120;
                    break;
                case 42:
                    shift = 204;
                    break;
                case 43:
                    shift = 135;
                    break;
                case 44:
                    shift = 40;
                    break;
                case 45:
                    shift = 43;
                    break;
                case 46:
                    shift = 69;
                    break;
                case 47:
                    shift = 249;
                    break;
                case 48:
                    shift = 28;
                    break;
                case 49:
                    shift = 57;
                    break;
                case 50:
                    shift = 118;
                    break;
                case 51:
                    shift = 45;
                    break;
                case 52:
                    shift = 173;
                    break;
                case 53:
                    shift = 5;
                    break;
                case 54:
                    shift = 253;
                    break;
                case 55:
                    shift = 10;
                    break;
                case 56:
                    shift = 16;
                    break;
                case 57:
                    shift = 179;
                    break;
                case 58:
                    shift = 91;
                    break;
                case 59:
                    shift = 46;
                    break;
                case 60:
                    shift = 83;
                    break;
                case 61:
                    shift = 38;
                    break;
                case 62:
                    shift = 66;
                    break;
                case 63:
                    shift = 180;
                    break;
                case 64:
                    shift = 201;
                    break;
                case 65:
                    shift = 84;
                    break;
                case 66:
                    shift = 236;
                    break;
                case 67:
                    shift = 106;
                    break;
                case 68:
                    shift = 255;
                    break;
                case 69:
                    shift = 27;
                    break;
                case 70:
                    shift = 81;
                    break;
                case 71:
                    shift = 98;
                    break;
                case 72:
                    shift = 74;
                    break;
                case 73:
                    shift = 252;
                    break;
                case 74:
                    shift = 145;
                    break;
                case 75:
                    shift = 172;
                    break;
                case 76:
                    shift = 185;
                    break;
                case 77:
                    shift = 114;
                    break;
                case 78:
                    shift = 21;
                    break;
                case 79:
                    shift = 247;
                    break;
                case 80:
                    shift = 125;
                    break;
                case 81:
                    shift = 143;
                    break;
                case 82:
                    shift = 78;
                    break;
                case 83:
                    shift = 142;
                    break;
                case 84:
                    shift = 214;
                    break;
                case 85:
                    shift = 112;
                    break;
                case 86:
                    shift = 129;
                    break;
                case 87:
                    shift = 53;
                    break;
                case 88:
                    shift = 51;
                    break;
                case 89:
                    shift = 85;
                    break;
                case 90:
                    shift = 24;
                    break;
                case 91:
                    shift = 150;
                    break;
                case 92:
                    shift = 71;
                    break;
                case 93:
                    shift = 33;
                    break;
                case 94:
                    shift = 60;
                    break;
                case 95:
                    shift = 234;
                    break;
                case 96:
                    shift = 159;
                    break;
                case 97:
                    shift = 59;
                    break;
                case 98:
                    shift = 92;
                    break;
                case 99:
                    shift = 250;
                    break;
                case 100:
                    shift = 223;
                    break;
                case 101:
                    shift = 100;
                    break;
                case 102:
                    shift = 196;
                    break;
                case 103:
                    shift = 221;
                    break;
                case 104:
                    shift = 156;
                    break;
                case 105:
                    shift = 128;
                    break;
                case 106:
                    shift = 176;
                    break;
                case 107:
                    shift = 127;
                    break;
                case 108:
                    shift = 41;
                    break;
                case 109:
                    shift = 166;
                    break;
                case 110:
                    shift = 29;
                    break;
                case 111:
                    shift = 254;
                    break;
                case 112:
                    shift = 200;
                    break;
                case 113:
                    shift = 26;
                    break;
                case 114:
                    shift = 192;
                    break;
                case 115:
                    shift = 55;
                    break;
                case 116:
                    shift = 111;
                    break;
                case 117:
                    shift = 122;
                    break;
                case 118:
                    shift = 75;
                    break;
                case 119:
                    shift = 182;
                    break;
                case 120:
                    shift = 237;
                    break;
                case 121:
                    shift = 47;
                    break;
                case 122:
                    shift = 184;
                    break;
                case 123:
                    shift = 17;
                    break;
                case 124:
                    shift = 193;
                    break;
                case 125:
                    shift = 34;
                    break;
                case 126:
                    shift = 136;
                    break;
                case 127:
                    shift = 9;
                    break;
                case 128:
                    shift = 93;
                    break;
                case 129:
                    shift = 61;
                    break;
                case 130:
                    shift = 165;
                    break;
                case 131:
                    shift = 31;
                    break;
                case 132:
                    shift = 231;
                    break;
                case 133:
                    shift = 218;
                    break;
                case 134:
                    shift = 7;
                    break;
                case 135:
                    shift = 227;
                    break;
                case 136:
                    shift = 141;
                    break;
                case 137:
                    shift = 35;
                    break;
                case 138:
                    shift = 115;
                    break;
                case 139:
                    shift = 175;
                    break;
                case 140:
                    shift = 208;
                    break;
                case 141:
                    shift = 68;
                    break;
                case 142:
                    shift = 107;
                    break;
                case 143:
                    shift = 183;
                    break;
                case 144:
                    shift = 18;
                    break;
                case 145:
                    shift = 169;
                    break;
                case 146:
                    shift = 215;
                    break;
                case 147:
                    shift = 130;
                    break;
                case 148:
                    shift = 138;
                    break;
                case 149:
                    shift = 36;
                    break;
                case 150:
                    shift = 30;
                    break;
                case 151:
                    shift = 99;
                    break;
                case 152:
                    shift = 229;
                    break;
                case 153:
                    shift = 168;
                    break;
                case 154:
                    shift = 203;
                    break;
                case 155:
                    shift = 187;
                    break;
                case 156:
                    shift = 19;
                    break;
                case 157:
                    shift = 151;
                    break;
                case 158:
                    shift = 25;
                    break;
                case 159:
                    shift = 226;
                    break;
                case 160:
                    shift = 15;
                    break;
                case 161:
                    shift = 116;
                    break;
                case 162:
                    shift = 39;
                    break;
                case 163:
                    shift = 243;
                    break;
                case 164:
                    shift = 235;
                    break;
                case 165:
                    shift = 157;
                    break;
                case 166:
                    shift = 224;
                    break;
                case 167:
                    shift = 144;
                    break;
                case 168:
                    shift = 13;
                    break;
                case 169:
                    shift = 52;
                    break;
                case 170:
                    shift = 164;
                    break;
                case 171:
                    shift = 160;
                    break;
                case 172:
                    shift = 96;
                    break;
                case 173:
                    shift = 152;
                    break;
                case 174:
                    shift = 105;
                    break;
                case 175:
                    shift = 238;
                    break;
                case 176:
                    shift = 153;
                    break;
                case 177:
                    shift = 123;
                    break;
                case 178:
                    shift = 32;
                    break;
                case 179:
                    shift = 50;
                    break;
                case 180:
                    shift = 80;
                    break;
                case 181:
                    shift = 72;
                    break;
                case 182:
                    shift = 233;
                    break;
                case 183:
                    shift = 251;
                    break;
                case 184:
                    shift = 110;
                    break;
                case 185:
                    shift = 77;
                    break;
                case 186:
                    shift = 232;
                    break;
                case 187:
                    shift = 73;
                    break;
                case 188:
                    shift = 22;
                    break;
                case 189:
                    shift = 23;
                    break;
                case 190:
                    shift = 14;
                    break;
                case 191:
                    shift = 189;
                    break;
                case 192:
                    shift = 67;
                    break;
                case 193:
                    shift = 188;
                    break;
                case 194:
                    shift = 228;
                    break;
                case 195:
                    shift = 42;
                    break;
                case 196:
                    shift = 8;
                    break;
                case 197:
                    shift = 162;
                    break;
                case 198:
                    shift = 241;
                    break;
                case 199:
                    shift = 6;
                    break;
                case 200:
                    shift = 155;
                    break;
                case 201:
                    shift = 171;
                    break;
                case 202:
                    shift = 186;
                    break;
                case 203:
                    shift = 79;
                    break;
                case 204:
                    shift = 101;
                    break;
                case 205:
                    shift = 86;
                    break;
                case 206:
                    shift = 87;
                    break;
                case 207:
                    shift = 58;
                    break;
                case 208:
                    shift = 139;
                    break;
                case 209:
                    shift = 124;
                    break;
                case 210:
                    shift = 56;
                    break;
                case 211:
                    shift = 191;
                    break;
                case 212:
                    shift = 181;
                    break;
                case 213:
                    shift = 104;
                    break;
                case 214:
                    shift = 154;
                    break;
                case 215:
                    shift = 147;
                    break;
                case 216:
                    shift = 131;
                    break;
                case 217:
                    shift = 4;
                    break;
                case 218:
                    shift = 89;
                    break;
                case 219:
                    shift = 202;
                    break;
                case 220:
                    shift = 76;
                    break;
                case 221:
                    shift = 44;
                    break;
                case 222:
                    shift = 37;
                    break;
                case 223:
                    shift = 239;
                    break;
                case 224:
                    shift = 12;
                    break;
                case 225:
                    shift = 108;
                    break;
                case 226:
                    shift = 1;
                    break;
                case 227:
                    shift = 62;
                    break;
                case 228:
                    shift = 49;
                    break;
                case 229:
                    shift = 82;
                    break;
                case 230:
                    shift = 117;
                    break;
                case 231:
                    shift = 230;
                    break;
                case 232:
                    shift = 97;
                    break;
                case 233:
                    shift = 211;
                    break;
                case 234:
                    shift = 177;
                    break;
                case 235:
                    shift = 219;
                    break;
                case 236:
                    shift = 240;
                    break;
                case 237:
                    shift = 54;
                    break;
                case 238:
                    shift = 178;
                    break;
                case 239:
                    shift = 119;
                    break;
                case 240:
                    shift = 216;
                    break;
                case 241:
                    shift = 245;
                    break;
                case 242:
                    shift = 126;
                    break;
                case 243:
                    shift = 244;
                    break;
                case 244:
                    shift = 133;
                    break;
                case 245:
                    shift = 70;
                    break;
                case 246:
                    shift = 103;
                    break;
                case 247:
                    shift = 95;
                    break;
                case 248:
                    shift = 217;
                    break;
                case 249:
                    shift = 170;
                    break;
                case 250:
                    shift = 0;
                    break;
                case 251:
                    shift = 94;
                    break;
                case 252:
                    shift = 205;
                    break;
                case 253:
                    shift = 64;
                    break;
                case 254:
                    shift = 212;
                    break;
                default:
                    shift = 158;
                    break;
            }
            // The low byte of keyB ^ keyA minus the shift, wrapped into 0..255, seeds the key for
            // even positions; for example keyB ^ keyA = 0x1A2B and shift 64 give 0x2B - 64 = -21,
            // which wraps to 235.
            int evenKey = ((keyB ^ keyA) & 255) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The second byte of keyB ^ keyA, minus the same shift and wrapped the same way, seeds
            // the key for odd positions; with 0x1A2B and shift 64 that is 0x1A - 64 = -38, which
            // wraps to 218.
            int oddKey = ((keyB ^ keyA) & 65535) >>> 8 & 255;
            oddKey -= shift;
            if (oddKey < 0) {
                oddKey += 256;
            }
            int pos = 0;
            // Position 0 is decoded too, even though it already chose the shift; even and odd
            // positions run as two independent key streams.
            while (pos < chars.length) {
                if (pos % 2 == 0) {
                    // The key is at most 255, so only the low byte of each 16-bit char is changed.
                    chars[pos] = (char) (chars[pos] ^ evenKey);
                    // The next key is the newly decoded char XORed with the old key rotated right
                    // by 3 within 8 bits; for example a key of 1 rotates to 32. Because each key
                    // depends on the previous decoded char of the same parity, decoding has to run
                    // strictly left to right.
                    evenKey = (chars[pos] ^ (evenKey >>> 3 | evenKey << 5)) & 255;
                } else {
                    chars[pos] = (char) (chars[pos] ^ oddKey);
                    // Same chained update as the even branch, but fed only from odd positions.
                    oddKey = (chars[pos] ^ (oddKey >>> 3 | oddKey << 5)) & 255;
                }
                pos++;
            }
            // The result is interned and cached, so later calls with the same index return the
            // identical String instance without decoding again.
            decryptedStrings[index] = new String(chars).intern();
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
