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

/**
 * Checks a client certificate chain against fixed trust anchors and CRLs, optionally requiring a
 * CA with a given common name.
 */
public class CertChainValidator {
    private static final String stringKeyI;

    private static final String stringKeyD;
    private static final String label;

    private final Collection<byte[]> trustedCertificates;
    private final boolean checkSubjectName;
    private static final BouncyCastleProvider bouncyCastleProvider;
    private static final String[] encodedStrings;

    /**
     * Builds a certificate path from the client certificate to one of the trusted certificates,
     * validates it and checks the certificates against the CRLs.
     */
    @NotNull
    public final CertPathHolder buildValidatedPath(final byte[] clientCert, final Collection<byte[]> intermediateCertificates, final boolean checkCertDate) throws LicenseException {
        long key = 25525476873151L;
        try {
            final CertificateFactory cf = CertificateFactory.getInstance(decodeString(486269700 - 25518, 486269700 - (char) -27287, (int) key));

            final Collection<? extends CRL> crls = cf.generateCRLs(new ByteArrayInputStream(crlBytes));

            final X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(clientCert));

            final Set<X509Certificate> trustAnchorCerts = new HashSet<>();

            // Duplicate trusted certificates collapse in the set, and a malformed one fails the
            // whole call.
            for (byte[] trustedCertificate : trustedCertificates) {
                X509Certificate tmpCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(trustedCertificate));
                trustAnchorCerts.add(tmpCert);
            }

            final X509CertSelector clientConstraints = new X509CertSelector();
            clientConstraints.setCertificate(cert);

            // Anchors carry no name constraints.
            final PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchorCerts
                    .stream()
                    .map(anchor -> new TrustAnchor(anchor, null))
                    .collect(Collectors.toSet()), clientConstraints);

            // Built-in revocation checking is off because the CRLs are checked by hand further
            // down, once a path has validated.
            params.setRevocationEnabled(false);
            if (!checkCertDate) {
                // With date checks off, path validation runs at the client certificate's notBefore
                // instant, so an expired or not-yet-valid chain still builds and validates.
                params.setDate(cert.getNotBefore());
            } else {
                Date currentDate = new Date();
                if (cert.getNotBefore() != null && currentDate.before(cert.getNotBefore())) {
                    throw new LicenseException(decodeString(486269700 - 25517, 486269700 - (char) -10991, (int) key));
                }
                // notAfter is exclusive: the instant it is reached counts as expired, while
                // notBefore itself is already valid.
                if (cert.getNotAfter() != null && !currentDate.before(cert.getNotAfter())) {
                    throw new LicenseException(decodeString(486269700 - 25520, -486269700 - -(char) -32227, (int) key));
                }
            }

            Set<Certificate> intermediateCerts;
            if (intermediateCertificates.isEmpty()) {
                // The client certificate must be in the store so the builder can find the target
                // named by the selector. This singleton is immutable.
                intermediateCerts = Collections.singleton(cert);
            } else {
                intermediateCerts = new HashSet<>();
                intermediateCerts.add(cert);
                for (byte[] bytes : intermediateCertificates) {
                    Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(bytes));
                    // Certificates equal to a trust anchor are kept out of the store and so are
                    // never CRL-checked.
                    if (
                            !trustAnchorCerts.contains(certificate)
                    ) {
                        intermediateCerts.add(certificate);
                    }

                }
            }
            CollectionCertStoreParameters intCertStoreParams = new CollectionCertStoreParameters(intermediateCerts);
            CertStore intStore = new CertStoreSpiHolder(this, new CertStoreCollectionSpi(
                    intCertStoreParams),
                    bouncyCastleProvider,
                    decodeString(486269700 - 25519, -486269700 - -(char) -25238, (int) key),
                    intCertStoreParams
            );
            params.addCertStore(intStore);

            //Building the Certificate Path
            CertPathBuilder builder = new CertPathBuilderProvider(this, new PKIXCertPathBuilderSpi(), bouncyCastleProvider, decodeString(486269700 - 25514, -486269700 - -(char) -12740, (int) key));
            CertPathValidator validator = new CertPathValidatorProvider(this, new PKIXCertPathValidatorSpi(), bouncyCastleProvider, decodeString(486269700 - 25513, 486269700 - 32303, (int) key));
            CertPath cp = builder.build(params).getCertPath();
            if (cp != null && validator.validate(cp, params) != null) {
                if (checkSubjectName) {
                    // Look for a CA certificate in the path that carries the expected common name
                    final List<? extends Certificate> certList = cp.getCertificates();
                    boolean codeSigningFound = false;

                    for (final Certificate c : certList) {
                        if (!(c instanceof X509Certificate)) continue;
                        final X509Certificate x509Cert = (X509Certificate) c;
                        final boolean[] keyUsage = x509Cert.getKeyUsage();
                        // Index 5 of the key usage array is keyCertSign in X.509. A negative
                        // basic-constraints value means the certificate is not a CA, so only CA
                        // certificates with that bit set are examined.
                        final boolean codeSigning = keyUsage != null && keyUsage[5];
                        final int basicConstraints = x509Cert.getBasicConstraints();
                        if (!codeSigning || basicConstraints < 0) continue;
                        final X500Principal certPrincipal = x509Cert.getSubjectX500Principal();
                        // The principal is re-parsed so CN values can be read per RDN.
                        // Multi-valued RDNs are walked in full, and values that are not strings
                        // are skipped.
                        final X500Name x500name = X500Name.getInstance(ASN1Primitive.fromByteArray(certPrincipal.getEncoded()));
                        for (final RDN rdn : x500name.getRDNs(BCStyle.CN)) {
                            for (final AttributeTypeAndValue av : rdn.getTypesAndValues()) {
                                final ASN1Encodable value = av.getValue();
                                if (!(value instanceof ASN1String)) continue;
                                if (
                                        decodeString(486269700 - 25515, 486269700 - (char) -29826, (int) key).equals(((ASN1String) value).getString())
                                ) {
                                    codeSigningFound = true;
                                }
                            }
                        }
                    }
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
                        // Every supplied certificate is checked, including any that did not end up
                        // in the built path, so revocation of any of them rejects the license.
                        if (
                                crl.isRevoked(tmpCertificate)
                        ) {
                            throw new LicenseException(decodeString(486269700 - 25509, -486269700 - -(char) -19539, (int) key));
                        }
                    }
                }
                return new CertPathHolder(cert, cp);
            } else
                throw new LicenseException(decodeString(486269700 - 25516, -486269700 - -(char) -30227, (int) key));
        } catch (LicenseException licenseException) {
            // Rethrown as is so its message does not get the generic prefix. Any other failure,
            // including no buildable path, is wrapped, and a null message is appended as "null".
            throw licenseException;
        } catch (Throwable e) {
            final String msg = e.getMessage();
            throw new LicenseException(decodeString(486269700 - 25512, -486269700 - -(char) -15171, (int) key) + msg, e);
        }
    }
}
