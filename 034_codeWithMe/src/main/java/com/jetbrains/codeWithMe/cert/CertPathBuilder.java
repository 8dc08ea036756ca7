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

// Builds a certificate path from encoded certificates and CRLs, and validates it.
public class CertPathBuilder {
    private static final String primaryText;
    private static final String secondaryText;
    private static final String[] textTable;

    @NotNull
    public final CertPathResult buildCertPath(byte[] cert, Collection<byte[]> certs, boolean checkValidity) throws CertPathException {
        long key = 24267539413257L;
        try {
            CertificateFactory cf = CertificateFactory.getInstance(
                    decodeString(974243310 - (char) -68, -974112240 + -(char) -8237, (int) key));

            Collection<? extends CRL> crlList = cf.generateCRLs(
                    new ByteArrayInputStream((byte[]) Reflection.field(-393954400293902431L, key).get(this)));

            // A parse failure here, or anywhere else in the method, ends up in the generic handler
            // as a wrapped exception.
            X509Certificate clientX509 = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));

            Set<X509Certificate> caCerts = new HashSet<>();

            for (byte[] data : (Collection<byte[]>) Reflection.field(-393898893440753765L, key).get(this)) {
                X509Certificate certObj = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(data));
                caCerts.add(certObj);
            }

            X509CertSelector selector = new X509CertSelector();
            // The target of the build is exactly the client certificate, not any certificate
            // matching its fields.
            selector.setCertificate(clientX509);

            // Every configured CA certificate becomes an anchor with no name constraints. An empty
            // CA collection makes this constructor throw, which the generic handler below wraps.
            PKIXBuilderParameters params = new PKIXBuilderParameters(caCerts.stream()
                    .map(certx -> new TrustAnchor(certx, null)).collect(Collectors.toSet()), selector);

            // Revocation is turned off in the PKIX parameters because no CRL store is attached,
            // and PKIX with revocation on and no revocation data fails. The supplied CRLs are
            // checked by hand after validation.
            params.setRevocationEnabled(false);

            if (checkValidity) {
                Date now = new Date();

                try {
                    if (clientX509.getNotBefore() != null && now.before(clientX509.getNotBefore())) {
                        throw new CertPathException(decodeString(974243310 - (char) -69,
                                974112240 + (char) -4992, (int) key));
                    }
                } catch (final CertPathException ex) {
                    throw asException(ex);
                }

                try {
                    // The end check uses "not before", so a certificate is rejected at the exact
                    // expiry instant. The start check rejects only times strictly earlier.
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

            Set<Certificate> certs4builder;
            // With no extra certificates, a singleton is enough. Otherwise the set also drops
            // duplicate certificates.
            if (certs.isEmpty()) {
                certs4builder = Collections.<Certificate>singleton(clientX509);
            } else {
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

            CollectionCertStoreParameters storeParams = new CollectionCertStoreParameters(certs4builder);
            CertStoreCollectionSpi storeSpi = new CertStoreCollectionSpi(storeParams);

            params.addCertStore(new CertStoreService(this, storeSpi,
                    (BouncyCastleProvider) Reflection.field(-393814339980087480L, key).get(null),
                    decodeString(974243310 - (char) -67, 974112240 + (char) -5671, (int) key), storeParams));

            PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
            CertPathBuilderService certPathBuilder = new CertPathBuilderService(this, builderSpi,
                    (BouncyCastleProvider) Reflection.field(-393814339980087480L, key).get(null),
                    decodeString(974243310 - (char) -80, 974243310 - (char) -4292, (int) key));

            PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
            CertPathValidatorService certPathValidator = new CertPathValidatorService(this, validatorSpi,
                    (BouncyCastleProvider) Reflection.field(-393814339980087480L, key).get(null),
                    decodeString(974243310 - (char) -81, 974112240 + (char) -12526, (int) key));

            CertPathBuilderResult result = certPathBuilder.build(params);
            CertPath certPath = result.getCertPath();

            CertPathValidatorResult validationResult = null;
            if (certPath != null) {
                validationResult = certPathValidator.validate(certPath, params);
            }

            try {
                // A null path or result is turned into an error, so callers only ever get a built
                // and validated path.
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

                // The PKIX path does not contain the trust anchor, so a matching anchor
                // certificate never satisfies this check. Only the client certificate or
                // intermediates can match.
                for (Certificate pathCert : certPath.getCertificates()) {
                    if (!(pathCert instanceof X509Certificate)) {
                        continue;
                    }

                    X509Certificate x509 = (X509Certificate) pathCert;
                    boolean[] keyUsage = x509.getKeyUsage();
                    // keyCertSign bit
                    boolean canSignCerts = keyUsage != null && keyUsage[5];
                    int basicConstraints = x509.getBasicConstraints();

                    // A certificate without a key usage extension, or with basic constraints of -1
                    // (not a CA), is skipped even if its subject name would match.
                    if (!canSignCerts || basicConstraints < 0) {
                        continue;
                    }

                    X500Principal subject = x509.getSubjectX500Principal();
                    X500Name name = X500Name.getInstance(ASN1Sequence.getInstance(subject.getEncoded()));
                    RDN[] cnArray = name.getRDNs(BCStyle.CN);

                    for (RDN rdnVal : cnArray) {
                        AttributeTypeAndValue[] values = rdnVal.getTypesAndValues();

                        for (AttributeTypeAndValue valValue : values) {
                            ASN1Encodable encodable = valValue.getValue();
                            if (encodable instanceof ASN1String) {
                                String keyName = decodeString(974243310 - (char) -79,
                                        974112240 + (char) -17788, (int) key);
                                String encodeableStringRepr = ((ASN1String) encodable).getString();
                                // The match is exact and case-sensitive. The loops do not stop
                                // early, and one match anywhere in the path is enough.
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
                // This checks every certificate handed to the store, including supplied ones the
                // built path may not use. CA certificates left out at the earlier step are never
                // checked here.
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

            return new CertPathResult(clientX509, certPath);
        } catch (final CertPathException capturedCertPathException) {
            throw capturedCertPathException;
        } catch (final Throwable t) {
            // The message may be null. String concatenation then appends the text "null".
            String tMsg = t.getMessage();
            throw new CertPathException(decodeString(974243310 - (char) -74, 974243310 - (char) -5883, (int) key)
                    + tMsg, t);
        }
    }
}
