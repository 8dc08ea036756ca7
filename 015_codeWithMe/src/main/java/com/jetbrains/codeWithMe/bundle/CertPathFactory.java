package com.jetbrains.codeWithMe.bundle;

import com.intellij.ide.runtime.access.ReflectionHandles;
import com.jetbrains.codeWithMe.lobby.HideableString;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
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
 * Builds a PKIX path for one encoded certificate and checks it. The trust anchors come from the
 * certificate encodings held by this instance. Validity dates can be checked against the current
 * time. A CA whose common name matches a fixed expected value can be required. Every certificate
 * placed in the store is checked against the CRLs this instance holds.
 */
public class CertPathFactory {
    private static final String LABEL;
    private static final String TITLE;
    private static final String NOTE;
    public static final String DISPLAY_NAME;

    private final Collection<byte[]> intermediateCertBytes;
    private final byte[] certificateBytes;

    /**
     * Returns the target certificate with its built path, or throws PathBuildException. Failures
     * raised here keep their own message. Any other throwable is wrapped, with its message
     * appended to a fixed prefix.
     */
    @NotNull
    public ValidatedPath buildPath(byte[] encodedCertificate, Collection<byte[]> encodedCrls, boolean checkExpiredSignatures)
            throws PathBuildException {
        long msq = 70285866534589L;
        // A non-null marker takes the alternate branches throughout this method.
        String errorMessage = ValidatedPath.marker();
        try {
            // The reflected calls unwrap InvocationTargetException so the underlying exception
            // reaches the outer catch and is reported with its own message, not a reflection
            // wrapper.
            Object[] factoryArgs = ReflectionHandles.args(decodeString(1273213980 + (char) -18127, -1273213980 + -(char) -22046, (int) msq));
            Method getFactory = ReflectionHandles.method(-8804219299111820771L, msq);
            CertificateFactory factory;
            try {
                factory = (CertificateFactory) getFactory.invoke(null, factoryArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // CRLs are decoded once from this instance's stored bytes. They are applied after
            // validation; the PKIX revocation check itself stays off.
            Object[] crlArgs = ReflectionHandles.args(new ByteArrayInputStream((byte[]) ReflectionHandles.field(-9000205294953256061L, msq).get(this)));
            Method generateCrls = ReflectionHandles.method(-8804129810725056248L, msq);
            Collection<?> crls;
            try {
                crls = (Collection<?>) generateCrls.invoke(factory, crlArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] certificateArgs = ReflectionHandles.args(new ByteArrayInputStream(encodedCertificate));
            Method generateCertificate = ReflectionHandles.method(-8804110677225113754L, msq);
            Object generated;
            try {
                generated = generateCertificate.invoke(factory, certificateArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            X509Certificate certificate = (X509Certificate) generated;
            // A set, so duplicate encodings of the same certificate collapse into one trust
            // anchor.
            Set<X509Certificate> intermediateCerts = new HashSet<>();
            for (byte[] encodedAuthority : (Collection<byte[]>) ReflectionHandles.field(-8999534077303053492L, msq).get(this)) {
                Object[] authorityArgs = ReflectionHandles.args(new ByteArrayInputStream(encodedAuthority));
                Method generateAuthority = ReflectionHandles.method(-8804110677225113754L, msq);
                Object certificateAuthority;
                try {
                    certificateAuthority = generateAuthority.invoke(factory, authorityArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                intermediateCerts.add((X509Certificate) certificateAuthority);
                if (errorMessage != null) {
                    HideableString.record(new int[1]);
                    break;
                }
            }
            // Fixing the selector to the target certificate makes the builder accept only paths
            // that end at exactly this certificate.
            X509CertSelector certSelector = new X509CertSelector();
            Object[] selectorArgs = ReflectionHandles.args(certificate);
            Method setCertificate = ReflectionHandles.method(-8804013305394559589L, msq);
            try {
                setCertificate.invoke(certSelector, selectorArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Every stored certificate becomes a trust anchor with no name constraints.
            // PKIXBuilderParameters rejects an empty anchor set, so no stored encodings means the
            // build fails here. That failure reaches the generic wrapper below.
            PKIXBuilderParameters params = new PKIXBuilderParameters(intermediateCerts.stream().map(c -> new TrustAnchor(c, null)).collect(Collectors.toSet()), certSelector);
            // Revocation is off for the builder and validator because the CRLs are checked by hand
            // after the path is validated.
            Object[] revocationArgs = ReflectionHandles.args(false);
            Method setRevocationEnabled = ReflectionHandles.method(-8804473466540474383L, msq);
            try {
                setRevocationEnabled.invoke(params, revocationArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            boolean singleCertificate;
            // With checkExpiredSignatures false, the certificate is never compared with the
            // current time. An expired certificate still validates, because the check runs as of
            // its own notBefore date.
            if (errorMessage == null && !checkExpiredSignatures) {
                // Validate at the certificate's own start date instead of now
                Object[] notBeforeArgs = ReflectionHandles.noArgs();
                Method getNotBefore = ReflectionHandles.method(-8804422567754373158L, msq);
                Object notBefore;
                try {
                    notBefore = getNotBefore.invoke(certificate, notBeforeArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                Object[] dateArgs = ReflectionHandles.args(notBefore);
                Method setDate = ReflectionHandles.method(-8804344374730918675L, msq);
                try {
                    setDate.invoke(params, dateArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // With no extra encodings the store needs only the target certificate.
                singleCertificate = encodedCrls.isEmpty();
            } else {
                // Taken once so the start and end checks compare against the same instant.
                Date current = new Date();
                Object[] notBeforeArgs = ReflectionHandles.noArgs();
                Method getNotBefore = ReflectionHandles.method(-8804422567754373158L, msq);
                Date notBefore;
                try {
                    notBefore = (Date) getNotBefore.invoke(certificate, notBeforeArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                if (errorMessage != null) {
                    Object[] notAfterArgs = ReflectionHandles.noArgs();
                    Method getNotAfter = ReflectionHandles.method(-8851333064594814581L, msq);
                    Date notAfter;
                    try {
                        notAfter = (Date) getNotAfter.invoke(certificate, notAfterArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    singleCertificate = notBefore.before(notAfter);
                } else {
                    if (notBefore != null) {
                        Object[] startArgs = ReflectionHandles.noArgs();
                        Method getStart = ReflectionHandles.method(-8804422567754373158L, msq);
                        Date startDate;
                        try {
                            startDate = (Date) getStart.invoke(certificate, startArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        // Rejects a certificate that is not yet valid.
                        if (current.before(startDate)) {
                            throw asException(new PathBuildException(decodeString(1273213980 + (char) -18128, 1273213980 + (char) -15438, (int) msq)));
                        }
                    }
                    Object[] notAfterArgs = ReflectionHandles.noArgs();
                    Method getNotAfter = ReflectionHandles.method(-8851333064594814581L, msq);
                    Date notAfter;
                    try {
                        notAfter = (Date) getNotAfter.invoke(certificate, notAfterArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    if (notAfter != null) {
                        Object[] endArgs = ReflectionHandles.noArgs();
                        Method getEnd = ReflectionHandles.method(-8851333064594814581L, msq);
                        Date endDate;
                        try {
                            endDate = (Date) getEnd.invoke(certificate, endArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        // Rejects when now is at or after notAfter. A certificate whose notAfter
                        // equals the captured instant counts as expired.
                        if (!current.before(endDate)) {
                            throw asException(new PathBuildException(decodeString(1273213980 + (char) -18137, -1273213980 - 21638, (int) msq)));
                        }
                    }
                    singleCertificate = encodedCrls.isEmpty();
                }
            }
            Set<Certificate> usedCerts;
            if (singleCertificate && errorMessage == null) {
                usedCerts = Collections.singleton(certificate);
            } else {
                usedCerts = new HashSet<>();
                usedCerts.add(certificate);
                // Each entry is parsed with the same certificate handle as the target and cast to
                // Certificate. It becomes an extra candidate for building the path.
                for (byte[] encodedCrl : encodedCrls) {
                    Object[] crlCertArgs = ReflectionHandles.args(new ByteArrayInputStream(encodedCrl));
                    Method generateCrlCert = ReflectionHandles.method(-8804110677225113754L, msq);
                    Certificate crlCert;
                    try {
                        crlCert = (Certificate) generateCrlCert.invoke(factory, crlCertArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    // Certificate equality compares encoded forms. An entry already among the
                    // trust anchors is left out of the store.
                    boolean trusted = intermediateCerts.contains(crlCert);
                    if (errorMessage == null && !trusted) {
                        usedCerts.add(crlCert);
                    }
                    if (errorMessage != null) {
                        break;
                    }
                }
            }
            // Only the target and the extra entries go into the store. These are also the only
            // certificates checked against the CRLs below.
            CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(usedCerts);
            CertStoreCollectionSpi collectionSpi = new CertStoreCollectionSpi(certStoreParams);
            // The store, builder and validator are made from the BouncyCastle SPI classes
            // directly. The provider instance is read from a static field.
            Object[] storeArgs = ReflectionHandles.args(new CertStoreWrapper(this, collectionSpi, (BouncyCastleProvider) ReflectionHandles.field(-8999473777744849123L, msq).get(null), decodeString(1273213980 + (char) -18138, 1273213980 + 23098, (int) msq), certStoreParams));
            Method addCertStore = ReflectionHandles.method(-8804271224847769046L, msq);
            try {
                addCertStore.invoke(params, storeArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
            PathBuilderWrapper pathBuilder = new PathBuilderWrapper(this, builderSpi, (BouncyCastleProvider) ReflectionHandles.field(-8999473777744849123L, msq).get(null), decodeString(1273213980 + (char) -18139, -1273213980 + -(char) -31491, (int) msq));
            PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
            PathValidatorWrapper pathValidator = new PathValidatorWrapper(this, validatorSpi, (BouncyCastleProvider) ReflectionHandles.field(-8999473777744849123L, msq).get(null), decodeString(1273213980 + (char) -18140, -1273213980 + -(char) -17403, (int) msq));
            Object[] buildArgs = ReflectionHandles.args(params);
            Method build = ReflectionHandles.method(-8803685713975483807L, msq);
            Object result;
            try {
                result = build.invoke(pathBuilder, buildArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] pathArgs = ReflectionHandles.noArgs();
            Method getCertPath = ReflectionHandles.method(-8803617423141540994L, msq);
            CertPath path;
            try {
                path = (CertPath) getCertPath.invoke(result, pathArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // A missing path and a missing validation result fail with the same message.
            if (path == null) {
                throw asException(new PathBuildException(decodeString(1273213980 + (char) -18133, -1273213980 - 23213, (int) msq)));
            } else {
                Object[] validateArgs = ReflectionHandles.args(path, params);
                Method validate = ReflectionHandles.method(-8803500598459589426L, msq);
                CertPathValidatorResult pathValidatorResult;
                try {
                    pathValidatorResult = (CertPathValidatorResult) validate.invoke(pathValidator, validateArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                if (pathValidatorResult == null) {
                    throw asException(new PathBuildException(decodeString(1273213980 + (char) -18133, -1273213980 - 23213, (int) msq)));
                } else {
                    // When this flag is set, the validated path must contain a certificate-signing
                    // CA whose common name equals the expected value. Without one the whole build
                    // is rejected.
                    boolean needsIntermediateCA = ReflectionHandles.field(-8999426145085630813L, msq).getBoolean(this);
                    if (errorMessage != null || needsIntermediateCA) {
                        boolean hasIntermediateCA = errorMessage != null && needsIntermediateCA;
                        Object[] chainArgs = ReflectionHandles.noArgs();
                        Method getCertificates = ReflectionHandles.method(-8803439040768016546L, msq);
                        List<?> chainCertificates;
                        try {
                            chainCertificates = (List<?>) getCertificates.invoke(path, chainArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        Iterator<?> iterator = chainCertificates.iterator();
                        while (iterator.hasNext()) {
                            Certificate chainCertificate = (Certificate) iterator.next();
                            // Only X.509 entries can be inspected for key usage and basic
                            // constraints.
                            if (errorMessage == null && !(chainCertificate instanceof X509Certificate)) {
                                continue;
                            }
                            X509Certificate cert = (X509Certificate) chainCertificate;
                            Object[] keyUsageArgs = ReflectionHandles.noArgs();
                            Method getKeyUsage = ReflectionHandles.method(-8851767064306259276L, msq);
                            boolean[] keyUsage;
                            try {
                                keyUsage = (boolean[]) getKeyUsage.invoke(cert, keyUsageArgs);
                            } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                            }
                            // Bit 5 of the key usage marks a certificate signer
                            boolean isCertificateAuthority = (errorMessage != null || keyUsage != null) && keyUsage[5];
                            Object[] constraintsArgs = ReflectionHandles.noArgs();
                            Method getBasicConstraints = ReflectionHandles.method(-8851725989667787108L, msq);
                            int pathLen;
                            try {
                                // Unboxed straight to int. A null result would throw, and that is
                                // wrapped by the generic catch.
                                pathLen = (Integer) getBasicConstraints.invoke(cert, constraintsArgs);
                            } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                            }
                            // Certificates that cannot sign certificates never satisfy the CA
                            // requirement.
                            if (errorMessage == null && !isCertificateAuthority) {
                                continue;
                            }
                            // getBasicConstraints returns a negative value for a certificate that
                            // is not a CA. Only a path length of zero or more lets the name be
                            // inspected.
                            if (errorMessage != null || pathLen >= 0) {
                                Object[] principalArgs = ReflectionHandles.noArgs();
                                Method getPrincipal = ReflectionHandles.method(-8851671552571773939L, msq);
                                X500Principal principal;
                                try {
                                    principal = (X500Principal) getPrincipal.invoke(cert, principalArgs);
                                } catch (InvocationTargetException e) {
                                    throw e.getTargetException();
                                }
                                // The principal is re-parsed from its DER encoding into a
                                // BouncyCastle X500Name, so its RDNs can be read by attribute
                                // type.
                                Object[] encodedArgs = ReflectionHandles.args(principal.getEncoded());
                                Method parseEncoded = ReflectionHandles.method(-8851607904113577748L, msq);
                                Object parsedPrincipal;
                                try {
                                    parsedPrincipal = parseEncoded.invoke(null, encodedArgs);
                                } catch (InvocationTargetException e) {
                                    throw e.getTargetException();
                                }
                                Object[] nameArgs = ReflectionHandles.args(parsedPrincipal);
                                Method toX500Name = ReflectionHandles.method(-8850956814410116622L, msq);
                                X500Name certAuthority;
                                try {
                                    certAuthority = (X500Name) toX500Name.invoke(null, nameArgs);
                                } catch (InvocationTargetException e) {
                                    throw e.getTargetException();
                                }
                                // Only common-name RDNs are inspected. A multi-valued RDN
                                // contributes every attribute it holds.
                                Object[] rdnArgs = ReflectionHandles.args(BCStyle.CN);
                                Method getRdns = ReflectionHandles.method(-8850850402775756608L, msq);
                                RDN[] allRdns;
                                try {
                                    allRdns = (RDN[]) getRdns.invoke(certAuthority, rdnArgs);
                                } catch (InvocationTargetException e) {
                                    throw e.getTargetException();
                                }
                                for (RDN rdn : allRdns) {
                                    Object[] attributeArgs = ReflectionHandles.noArgs();
                                    Method getTypesAndValues = ReflectionHandles.method(-8850817079794959267L, msq);
                                    AttributeTypeAndValue[] attributes;
                                    try {
                                        attributes = (AttributeTypeAndValue[]) getTypesAndValues.invoke(rdn, attributeArgs);
                                    } catch (InvocationTargetException e) {
                                        throw e.getTargetException();
                                    }
                                    if (errorMessage != null) {
                                        break;
                                    }
                                    for (AttributeTypeAndValue attribute : attributes) {
                                        Object[] valueArgs = ReflectionHandles.noArgs();
                                        Method getValue = ReflectionHandles.method(-8850754575624751366L, msq);
                                        ASN1Encodable value;
                                        try {
                                            value = (ASN1Encodable) getValue.invoke(attribute, valueArgs);
                                        } catch (InvocationTargetException e) {
                                            throw e.getTargetException();
                                        }
                                        // Values that are not ASN.1 strings cannot be compared and
                                        // are skipped.
                                        if ((Object) value instanceof ASN1String) {
                                            String expectedOrganisation = decodeString(1273213980 + (char) -18134, -1273213980 + -(char) -32110, (int) msq);
                                            ASN1String string = (ASN1String) (Object) value;
                                            Object[] stringArgs = ReflectionHandles.noArgs();
                                            Method getString = ReflectionHandles.method(-8851261154300973274L, msq);
                                            String organisation;
                                            try {
                                                organisation = (String) getString.invoke(string, stringArgs);
                                            } catch (InvocationTargetException e) {
                                                throw e.getTargetException();
                                            }
                                            // One matching common name anywhere in the path is
                                            // enough. The loop does not stop early, so later
                                            // certificates are still read.
                                            if (expectedOrganisation.equals(organisation)) {
                                                hasIntermediateCA = true;
                                            }
                                        }
                                    }
                                }
                            }
                            if (errorMessage != null) {
                                break;
                            }
                        }
                        // Reached only when the CA requirement applies.
                        if (!hasIntermediateCA) {
                            throw asException(new PathBuildException(decodeString(1273213980 + (char) -18135, -1273213980 + -(char) -31272, (int) msq)));
                        }
                    }
                    // Every CRL is checked against every certificate in the store. No CRLs means
                    // the loop never runs and nothing is rejected as revoked.
                    Iterator<?> crlIterator = crls.iterator();
                    boolean pending = crlIterator.hasNext();
                    while (pending) {
                        CRL crl = (CRL) crlIterator.next();
                        for (Certificate usedCert : usedCerts) {
                            Object[] revokedArgs = ReflectionHandles.args(usedCert);
                            Method isRevoked = ReflectionHandles.method(-8803960529069046509L, msq);
                            try {
                                // The loop flag also holds the revocation result. It stays true
                                // only when a certificate is revoked, and that case throws at
                                // once.
                                pending = (Boolean) isRevoked.invoke(crl, revokedArgs);
                            } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                            }
                            if (errorMessage != null) {
                                break;
                            }
                            if (pending) {
                                throw asException(new PathBuildException(decodeString(1273213980 + (char) -18136, 1273213980 + (char) -14227, (int) msq)));
                            }
                        }
                        // After a CRL passes for all certificates, the flag is reset to whether
                        // another CRL remains.
                        if (errorMessage == null) {
                            pending = crlIterator.hasNext();
                        }
                    }
                    return new ValidatedPath(certificate, path);
                }
            }
        }
        catch(PathBuildException e )
        {
            // Rethrown unchanged so its message does not get the generic prefix twice.
            throw e;
        }
        catch(Throwable e) {
            String message = e.getMessage();
            // String concatenation turns a null message into the text "null". The original
            // throwable is kept as the cause.
            throw new PathBuildException(decodeString(1273213980 + (char) -18113, 1273213980 + (char) -27828, (int) msq) + message, e);
        }
    }

    private static final String[] encodedStrings;
}
