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

public class CertPathValidator {
    private static final String textOne;
    private static final String textTwo;
    private static final String textThree;
    private final byte[] crlBytes;
    private static final String[] encodedStrings;

    public final @NotNull Guard validate(byte[] certificate, Collection<byte[]> crtChain, boolean allowOutdated) throws TokenException {
        long key = 6441288873389L;
        try {

            CertificateFactory factory = CertificateFactory.getInstance(decodeString(1162066620 - 10512, 1162066620 + 11414, (int) key));

            Collection<? extends CRL> crl = factory.generateCRLs(new ByteArrayInputStream(this.crlBytes));
            X509Certificate mainCertificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate));

            Set<X509Certificate> trustedCerts = new HashSet<>();
            for (byte[] crt : this.trustedCertificates) {
                trustedCerts.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(crt)));
            }

            X509CertSelector certSelector = new X509CertSelector();
            // The selector fixes the end of the path to exactly this certificate, so the builder
            // cannot pick a different certificate from the store.
            certSelector.setCertificate(mainCertificate);

            PKIXBuilderParameters builderParams = new PKIXBuilderParameters(
                    trustedCerts.stream().map(certificate1 -> new TrustAnchor(certificate1, null)).collect(Collectors.toSet()),
                    certSelector
            );
            // Revocation is left off in the builder because CRLs are checked by hand at the end
            // against every certificate in the store, after the path has been built and validated.
            builderParams.setRevocationEnabled(false);

            // With allowOutdated the current time is never compared with the main certificate's
            // validity, so an expired certificate can still pass.
            if (allowOutdated) {
                // validate the path as of the moment the certificate became valid
                builderParams.setDate(mainCertificate.getNotBefore());
            } else {
                Date now = new Date();
                Date notBefore = mainCertificate.getNotBefore();
                // Rejects only when now is strictly before notBefore; a certificate is already
                // valid at the exact notBefore instant.
                if (notBefore != null && now.before(notBefore)) {
                    throw new TokenException(decodeString(1162066620 - 10511, -1162066620 - 12741, (int) key));
                }
                Date notAfter = mainCertificate.getNotAfter();
                // Rejects when now equals or is after notAfter, so the notAfter instant itself
                // already counts as expired.
                if (notAfter != null && !now.before(notAfter)) {
                    throw new TokenException(decodeString(1162066620 - 10522, 1162066620 + 7512, (int) key));
                }
            }

            Set<Certificate> storeCertificates;
            if (crtChain.isEmpty()) {
                // With an empty chain the store holds only the main certificate, so a path can be
                // built only if a trust anchor issued it directly.
                storeCertificates = Collections.singleton(mainCertificate);
            } else {
                storeCertificates = new HashSet<>();
                storeCertificates.add(mainCertificate);
                for (byte[] crt : crtChain) {
                    Certificate certificateTmp = (Certificate) factory.generateCertificate(new ByteArrayInputStream(crt));
                    // Chain entries equal to a trust anchor are left out of the store, so the CRL
                    // loop below never checks anchors, only the main certificate and the other
                    // chain certificates.
                    if (!trustedCerts.contains(certificateTmp)) {
                        storeCertificates.add(certificateTmp);
                    }
                }
            }

            CollectionCertStoreParameters params = new CollectionCertStoreParameters(storeCertificates);
            CertStoreCollectionSpi collectionCertStore = new CertStoreCollectionSpi(params);
            CertStoreParametersWrapper certStoreParameters = new CertStoreParametersWrapper(this, collectionCertStore,
                    BouncyCastle.provider, decodeString(1162066620 - 10521, 1162066620 - 9353, (int) key), params
            );

            builderParams.addCertStore(certStoreParameters);

            PKIXCertPathBuilderSpi certPathBuilderSpi = new PKIXCertPathBuilderSpi();
            CertPathBuilderWrapper certPathBuilder = new CertPathBuilderWrapper(
                    this, certPathBuilderSpi, BouncyCastle.provider, decodeString(1162066620 - 10524, 1162066620 - 6057, (int) key)
            );

            PKIXCertPathValidatorSpi certPathValidatorSpi = new PKIXCertPathValidatorSpi();
            CertPathValidatorWrapper certPathValidator = new CertPathValidatorWrapper(
                    this, certPathValidatorSpi, BouncyCastle.provider, decodeString(1162066620 - 10523, -1162066620 - 11375, (int) key)
            );

            CertPathBuilderResult certPathBuilderResult = certPathBuilder.build(builderParams);
            CertPath path = certPathBuilderResult.getCertPath();
            // A null path or a null validator result falls through to the generic failure below.
            if (path != null) {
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
                                // getBasicConstraints returns -1 for a non-CA certificate, so only
                                // CA certificates with keyCertSign set are checked for the name.
                                int bc = x509.getBasicConstraints();
                                if (clientAuthSupported && bc >= 0) {
                                    X500Principal subject = x509.getSubjectX500Principal();
                                    // The subject is parsed again with BouncyCastle so CN values
                                    // can be read per RDN, including multi-valued RDNs; only
                                    // string values are compared, exactly and case-sensitively.
                                    X500Name x500Name = X500Name.getInstance(ASN1Sequence.getInstance(subject.getEncoded()));
                                    for (RDN rdn : x500Name.getRDNs(BCStyle.CN)) {
                                        for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                                            ASN1Encodable ant = tv.getValue();
                                            if (ant instanceof ASN1String) {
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
                        if (!clientAuth) {
                            throw new TokenException(decodeString(1162066620 - 10520, -1162066620 - 2185, (int) key));

                        }
                    }
                    for (CRL cert : crl) {
                        for (Certificate certificateStore : storeCertificates) {
                            // A single revoked certificate rejects the whole result, even after
                            // the path has validated; an empty CRL set skips this check.
                            if (cert.isRevoked(certificateStore)) {
                                throw new TokenException(decodeString(1162066620 - 10519, 1162066620 + 10143, (int) key));
                            }
                        }
                    }

                    return new Guard(mainCertificate, path);
                }
            }

            throw new TokenException(decodeString(1162066620 - 10518, 1162066620 - 5733, (int) key));
        } catch (TokenException e) {
            throw e;
        } catch (Throwable t) {
            String message = t.getMessage();
            throw new TokenException(decodeString(1162066620 - 10498, 1162066620 - 10177, (int) key) + message, t);
        }
    }
}
