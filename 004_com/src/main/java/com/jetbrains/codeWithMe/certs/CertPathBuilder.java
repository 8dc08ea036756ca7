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

// Verifies a certificate against the trusted roots, the given intermediate certificates and the bundled CRLs.
public class CertPathBuilder {
    public static final String NAME;
    private final Collection<byte[]> trustedRootCertificates;
    private final byte[] crlBytes;
    private static final String[] STRINGS;

    /**
     * Builds and validates a path from the certificate to a trusted root, then applies the
     * optional CA name check and the CRLs, in that order. Every failure surfaces as
     * CertPathException.
     */
    @NotNull
    public final ValidatedCertPath verify(byte[] certificateBytes, Collection<byte[]> intermediateCertificates,
            boolean checkCurrentDate) throws CertPathException {
        // Shared by every decode call below; only its low 32 bits reach decode.
        long key = 31677887180183L;
        try {
            CertificateFactory factory = CertificateFactory.getInstance(
                    decode(-1791595830 - -4529, -1791595830 - 24573, (int) key));
            Collection<? extends CRL> crls = factory.generateCRLs(new ByteArrayInputStream(crlBytes));
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(certificateBytes));
            Set<X509Certificate> trustedRoots = new HashSet<>();
            for (byte[] rootBytes : trustedRootCertificates) {
                trustedRoots.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(rootBytes)));
            }
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(certificate);
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustedRoots.stream()
                    .map(root -> new TrustAnchor(root, null)).collect(Collectors.toSet()), selector);
            // Revocation is checked against the bundled CRLs further below
            parameters.setRevocationEnabled(false);
            if (!checkCurrentDate) {
                // Without the current-date check, validation runs as of the certificate's own
                // notBefore, so an expired certificate can still build and validate.
                parameters.setDate(certificate.getNotBefore());
            } else {
                Date now = new Date();
                if (certificate.getNotBefore() != null && now.before(certificate.getNotBefore())) {
                    throw new CertPathException(decode(-1791595830 - -4528, 1791595830 + 19719, (int) key));
                }
                // notAfter is treated as exclusive: a certificate fails once now equals its
                // notAfter, while notBefore is inclusive.
                if (certificate.getNotAfter() != null && !now.before(certificate.getNotAfter())) {
                    throw new CertPathException(decode(-1791595830 - -4523, 1791595830 + 13900, (int) key));
                }
            }

            Set<Certificate> storeCertificates;
            if (intermediateCertificates.isEmpty()) {
                // With no intermediates, the store holds only the leaf, so the path must go
                // straight from the leaf to a root.
                storeCertificates = Collections.singleton(certificate);
            } else {
                storeCertificates = new HashSet<>();
                storeCertificates.add(certificate);
                for (byte[] intermediateBytes : intermediateCertificates) {
                    Certificate intermediate = factory.generateCertificate(new ByteArrayInputStream(intermediateBytes));
                    // An intermediate equal to a trusted root is kept out of the store, so it is
                    // neither offered to the builder nor checked against the CRLs.
                    if (!trustedRoots.contains(intermediate)) {
                        storeCertificates.add(intermediate);
                    }
                }
            }

            CollectionCertStoreParameters storeParameters = new CollectionCertStoreParameters(storeCertificates);
            CertStoreCollectionSpi storeSpi = new CertStoreCollectionSpi(storeParameters);
            parameters.addCertStore(new CollectionCertStore(this, storeSpi, PROVIDER,
                    decode(-1791595830 - -4522, 1791595830 - 3624, (int) key), storeParameters));
            PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
            ProviderCertPathBuilder builder = new ProviderCertPathBuilder(this, builderSpi, PROVIDER,
                    decode(-1791595830 - -4525, 1791595830 + 12887, (int) key));
            PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
            ProviderCertPathValidator validator = new ProviderCertPathValidator(this, validatorSpi, PROVIDER,
                    decode(-1791595830 - -4524, -1791595830 - 1248, (int) key));
            CertPath path = builder.build(parameters).getCertPath();

            CertPathValidatorResult result = null;
            if (path != null) {
                result = validator.validate(path, parameters);
            }
            // A null path leaves result null, so it fails the same way as an unvalidated path.
            if (result == null) {
                throw new CertPathException(decode(-1791595830 - -4519, 1791595830 + 5911, (int) key));
            }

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
                    int basicConstraints = x509Certificate.getBasicConstraints();
                    // getBasicConstraints returns -1 for non-CA certificates, so a CA must both
                    // allow certificate signing and be marked CA.
                    if (canSignCertificates && basicConstraints >= 0) {
                        X500Principal principal = x509Certificate.getSubjectX500Principal();
                        // The principal is re-parsed into a BouncyCastle name so its CN values can
                        // be walked one by one; only string values are compared, case-sensitively.
                        X500Name name = X500Name.getInstance(ASN1Primitive.fromByteArray(principal.getEncoded()));
                        for (RDN rdn : name.getRDNs(BCStyle.CN)) {
                            for (AttributeTypeAndValue value : rdn.getTypesAndValues()) {
                                ASN1Encodable encodable = value.getValue();
                                if (encodable instanceof ASN1String
                                        && decode(-1791595830 - -4518, -1791595830 - 17810, (int) key)
                                                .equals(((ASN1String) encodable).getString())) {
                                    caNameFound = true;
                                }
                            }
                        }
                    }
                }
                if (!caNameFound) {
                    throw new CertPathException(decode(-1791595830 - -4521, 1791595830 + 7551, (int) key));
                }
            }

            // Only the leaf and the stored intermediates are checked here, never the roots; one
            // revoking CRL fails the call, and an empty CRL set revokes nothing.
            for (CRL crl : crls) {
                for (Certificate storeCertificate : storeCertificates) {
                    if (crl.isRevoked(storeCertificate)) {
                        throw new CertPathException(decode(-1791595830 - -4520, -1791595830 - -439, (int) key));
                    }
                }
            }
            return new ValidatedCertPath(certificate, path);
        } catch (CertPathException e) {
            throw e;
        } catch (Throwable e) {
            String message = e.getMessage();
            throw new CertPathException(decode(-1791595830 - -4515, -1791595830 - 3466, (int) key) + message, e);
        }
    }
}
