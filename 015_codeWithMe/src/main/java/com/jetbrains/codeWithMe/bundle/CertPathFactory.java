/*
 * Builds and checks an X.509 certificate path for one encoded certificate, using the Bouncy Castle
 * PKIX builder and validator SPIs behind local adapter classes. buildPath decodes the target
 * certificate, the certificates in a byte-array collection field (they become trust anchors) and a
 * byte-array field whose contents are later iterated as CRLs. It then picks a validation date,
 * puts the target and any extra certificates into an in-memory store, builds a path and validates
 * it. It can also require a certificate in the path whose common name matches a decoded value, and
 * finally checks the stored certificates against each CRL. Library calls mostly go through methods
 * and fields that ArgPacker resolves by numeric id, and message text comes from decodeString's
 * cached static table.
 */
package com.jetbrains.codeWithMe.bundle;

import com.jetbrains.codeWithMe.Q.CertPathValidatorAdapter;
import com.jetbrains.codeWithMe.certpath.CertPathBuilderAdapter;
import com.jetbrains.codeWithMe.invite.CertPathException;
import com.jetbrains.codeWithMe.invite.CertStoreProvider;
import com.jetbrains.codeWithMe.model.ArgPacker;
import com.jetbrains.codeWithMe.lobby.HideableString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
 * Instances only hold the encoded inputs. All shared state is static: the two string tables and
 * the constants derived from them, which are fixed once the static initializer has finished.
 */
public class CertPathFactory {
    /**
     * Assigned once in the static initializer from decodeString. The call arguments select which
     * table entry each constant gets.
     */
    private static final String LABEL;
    private static final String TITLE;
    private static final String NOTE;
    /**
     * Public, so other classes read the value fixed at class initialization; it cannot change
     * afterwards.
     */
    public static final String DISPLAY_NAME;
    private static final String algorithmName;
    private static final String providerName;
    /**
     * Cache parallel to encodedStrings: slot i holds the decoded, interned form of entry i after
     * its first request and null before that. It must be at least as long as encodedStrings, or
     * decodeString indexes past its end.
     */
    private static final String[] decodedStrings;

    /**
     * Byte-array collection and single byte array kept exactly as the caller passed them, so later
     * changes made by the caller through its own references are seen by buildPath.
     */
    private final Collection<byte[]> intermediateCertBytes;
    private final byte[] certificateBytes;

    /**
     * Stores both references without checking them; a null only fails later, when buildPath reads
     * the field and dereferences it.
     */
    public CertPathFactory(Collection<byte[]> intermediateCertBytes, byte[] certificateBytes) {
        this.intermediateCertBytes = intermediateCertBytes;
        this.certificateBytes = certificateBytes;
    }

    // The encoded string table is not part of this build: it stays empty and decodes to "".
    static {
        // These two assignments must come before the decodeString calls below, which read both
        // tables. The later declaration of encodedStrings has no initializer, so nothing replaces
        // this value after the block runs.
        encodedStrings = new String[0];
        decodedStrings = new String[0];
        // Runs in textual order during class initialization; an exception thrown inside
        // decodeString here would make initialization of the whole class fail.
        LABEL = decodeString(0, 0, 0);
        TITLE = decodeString(0, 0, 0);
        NOTE = decodeString(0, 0, 0);
        DISPLAY_NAME = decodeString(0, 0, 0);
        algorithmName = decodeString(0, 0, 0);
        providerName = decodeString(0, 0, 0);
    }

    /**
     * Returns the target certificate with its built path, or throws CertPathException. Failures
     * raised here keep their own message. Any other throwable is wrapped, with its message
     * appended to a fixed prefix.
     */
    @NotNull
    public ValidatedPath buildPath(byte[] encodedCertificate, Collection<byte[]> encodedCrls, boolean checkExpiredSignatures)
            throws CertPathException {
        // Truncated to int, this is the mask in every decodeString call of this method, and it is
        // also handed to each ArgPacker lookup. Changing it changes which table entries the
        // decoded indices point to.
        long msq = 70285866534589L;
        // A non-null marker takes the alternate branches throughout this method.
        String errorMessage = ValidatedPath.marker();
        try {
            // The resolved method is invoked statically (null receiver) with one decoded string
            // argument. Its result, cast to CertificateFactory, decodes every certificate and CRL
            // in the rest of the method.
            Object[] factoryArgs = ArgPacker.packArgs(decodeString(1273213980 + (char) -18127, -1273213980 + -(char) -22046, (int) msq));
            Method getFactory = ArgPacker.resolveMethod(-8804219299111820771L, msq);
            CertificateFactory factory;
            try {
                factory = (CertificateFactory) getFactory.invoke(null, factoryArgs);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so the real cause propagates. This pattern
                // repeats after every invoke below, and such a cause still reaches the Throwable
                // handler at the end, which wraps it unless it is already a CertPathException.
                throw e.getTargetException();
            }
            // Reads a byte-array field of this instance reflectively and decodes it with the
            // factory. The collection is kept until the end, where each element is cast to CRL in
            // the revocation loop.
            Object[] crlArgs = ArgPacker.packArgs(new ByteArrayInputStream((byte[]) ArgPacker.resolveField(-9000205294953256061L, msq).get(this)));
            Method generateCrls = ArgPacker.resolveMethod(-8804129810725056248L, msq);
            Collection<?> crls;
            try {
                crls = (Collection<?>) generateCrls.invoke(factory, crlArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] certificateArgs = ArgPacker.packArgs(new ByteArrayInputStream(encodedCertificate));
            Method generateCertificate = ArgPacker.resolveMethod(-8804110677225113754L, msq);
            Object generated;
            try {
                // Decodes the caller's certificate bytes. The cast on the next line throws
                // ClassCastException if the factory yields a non-X.509 certificate, and that ends
                // as a wrapped CertPathException.
                generated = generateCertificate.invoke(factory, certificateArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            X509Certificate certificate = (X509Certificate) generated;
            // Filled from a byte-array collection field. The HashSet drops entries that decode to
            // equal certificates, because Certificate.equals compares encoded forms.
            Set<X509Certificate> intermediateCerts = new HashSet<>();
            for (byte[] encodedAuthority : (Collection<byte[]>) ArgPacker.resolveField(-8999534077303053492L, msq).get(this)) {
                Object[] authorityArgs = ArgPacker.packArgs(new ByteArrayInputStream(encodedAuthority));
                Method generateAuthority = ArgPacker.resolveMethod(-8804110677225113754L, msq);
                Object certificateAuthority;
                try {
                    certificateAuthority = generateAuthority.invoke(factory, authorityArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                intermediateCerts.add((X509Certificate) certificateAuthority);
                // With a marker present, only the first entry is decoded before the loop is left.
                if (errorMessage != null) {
                    HideableString.record(new int[1]);
                    break;
                }
            }
            // The target certificate is passed to this selector through a resolved method. The
            // selector then becomes the builder's target constraint in the parameters created
            // next.
            X509CertSelector certSelector = new X509CertSelector();
            Object[] selectorArgs = ArgPacker.packArgs(certificate);
            Method setCertificate = ArgPacker.resolveMethod(-8804013305394559589L, msq);
            try {
                setCertificate.invoke(certSelector, selectorArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Each collected certificate becomes a TrustAnchor with no name constraints.
            // PKIXBuilderParameters rejects an empty anchor set with
            // InvalidAlgorithmParameterException, so an empty collection ends here as a wrapped
            // CertPathException.
            PKIXBuilderParameters params = new PKIXBuilderParameters(intermediateCerts.stream().map(c -> new TrustAnchor(c, null)).collect(Collectors.toSet()), certSelector);
            // Passes false to a resolved method on the parameters. Revocation is examined by the
            // explicit CRL loop near the end of the method.
            Object[] revocationArgs = ArgPacker.packArgs(false);
            Method setRevocationEnabled = ArgPacker.resolveMethod(-8804473466540474383L, msq);
            try {
                setRevocationEnabled.invoke(params, revocationArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            boolean singleCertificate;
            // Chooses how time is checked. In both non-marker branches, singleCertificate records
            // whether the extra certificate list is empty, which decides the shape of the store
            // built below.
            if (errorMessage == null && !checkExpiredSignatures) {
                // Validate at the certificate's own start date instead of now
                Object[] notBeforeArgs = ArgPacker.packArgs();
                Method getNotBefore = ArgPacker.resolveMethod(-8804422567754373158L, msq);
                Object notBefore;
                try {
                    notBefore = getNotBefore.invoke(certificate, notBeforeArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                Object[] dateArgs = ArgPacker.packArgs(notBefore);
                Method setDate = ArgPacker.resolveMethod(-8804344374730918675L, msq);
                try {
                    setDate.invoke(params, dateArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // True when no extra certificates were passed, so the store below holds the target
                // alone.
                singleCertificate = encodedCrls.isEmpty();
            } else {
                // Captured once, so the start and end comparisons below use the same instant.
                Date current = new Date();
                Object[] notBeforeArgs = ArgPacker.packArgs();
                Method getNotBefore = ArgPacker.resolveMethod(-8804422567754373158L, msq);
                Date notBefore;
                try {
                    notBefore = (Date) getNotBefore.invoke(certificate, notBeforeArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // Marker branch: singleCertificate is true only when the start date precedes the
                // end date, and the current time is not compared.
                if (errorMessage != null) {
                    Object[] notAfterArgs = ArgPacker.packArgs();
                    Method getNotAfter = ArgPacker.resolveMethod(-8851333064594814581L, msq);
                    Date notAfter;
                    try {
                        notAfter = (Date) getNotAfter.invoke(certificate, notAfterArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    singleCertificate = notBefore.before(notAfter);
                } else {
                    // A null start date skips the not-yet-valid check rather than failing.
                    if (notBefore != null) {
                        Object[] startArgs = ArgPacker.packArgs();
                        Method getStart = ArgPacker.resolveMethod(-8804422567754373158L, msq);
                        Date startDate;
                        try {
                            startDate = (Date) getStart.invoke(certificate, startArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        // Rejects a certificate that is not yet valid. For example, a start date
                        // one day ahead makes current.before(start) true, and the method throws.
                        if (current.before(startDate)) {
                            // asException returns the same CertPathException typed as Exception.
                            // The CertPathException catch at the bottom still matches its runtime
                            // type, so it is rethrown unwrapped.
                            throw asException(new CertPathException(decodeString(1273213980 + (char) -18128, 1273213980 + (char) -15438, (int) msq)));
                        }
                    }
                    Object[] notAfterArgs = ArgPacker.packArgs();
                    Method getNotAfter = ArgPacker.resolveMethod(-8851333064594814581L, msq);
                    Date notAfter;
                    try {
                        notAfter = (Date) getNotAfter.invoke(certificate, notAfterArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    // A null end date skips the expiry check.
                    if (notAfter != null) {
                        Object[] endArgs = ArgPacker.packArgs();
                        Method getEnd = ArgPacker.resolveMethod(-8851333064594814581L, msq);
                        Date endDate;
                        try {
                            endDate = (Date) getEnd.invoke(certificate, endArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        // Fails when now is at or after the end date. Because !before is also true
                        // for equal instants, a certificate whose end date equals the captured
                        // instant is already rejected.
                        if (!current.before(endDate)) {
                            throw asException(new CertPathException(decodeString(1273213980 + (char) -18137, -1273213980 - 21638, (int) msq)));
                        }
                    }
                    singleCertificate = encodedCrls.isEmpty();
                }
            }
            Set<Certificate> usedCerts;
            // No extra certificates gives an immutable one-element set with just the target.
            // Otherwise the set holds the target plus each extra certificate that is not already a
            // trust anchor.
            if (singleCertificate && errorMessage == null) {
                usedCerts = Collections.singleton(certificate);
            } else {
                usedCerts = new HashSet<>();
                usedCerts.add(certificate);
                // Each entry is decoded with the same resolved method as the target certificate
                // and cast to Certificate, so every entry must be a certificate encoding.
                for (byte[] encodedCrl : encodedCrls) {
                    Object[] crlCertArgs = ArgPacker.packArgs(new ByteArrayInputStream(encodedCrl));
                    Method generateCrlCert = ArgPacker.resolveMethod(-8804110677225113754L, msq);
                    Certificate crlCert;
                    try {
                        crlCert = (Certificate) generateCrlCert.invoke(factory, crlCertArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    // contains relies on Certificate.equals, which compares encoded forms. An
                    // extra certificate that duplicates a trust anchor is therefore kept out of
                    // the store.
                    boolean trusted = intermediateCerts.contains(crlCert);
                    if (errorMessage == null && !trusted) {
                        usedCerts.add(crlCert);
                    }
                    if (errorMessage != null) {
                        break;
                    }
                }
            }
            // Certificates other than the anchors reach the builder only through this store. The
            // anchors themselves come from the parameters.
            CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(usedCerts);
            CertStoreCollectionSpi collectionSpi = new CertStoreCollectionSpi(certStoreParams);
            // The store adapter gets this instance, the collection SPI, a BouncyCastleProvider
            // read from a static field, a decoded name and the same store parameters. It is then
            // attached to the builder parameters through a resolved method.
            Object[] storeArgs = ArgPacker.packArgs(new CertStoreProvider(this, collectionSpi, (BouncyCastleProvider) ArgPacker.resolveField(-8999473777744849123L, msq).get(null), decodeString(1273213980 + (char) -18138, 1273213980 + 23098, (int) msq), certStoreParams));
            Method addCertStore = ArgPacker.resolveMethod(-8804271224847769046L, msq);
            try {
                addCertStore.invoke(params, storeArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Builder and validator adapters each get a fresh Bouncy Castle SPI, the same provider
            // object and a decoded name. Both use the same params, so the anchors, date, selector
            // and store apply to building and to validation alike.
            PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
            CertPathBuilderAdapter pathBuilder = new CertPathBuilderAdapter(this, builderSpi, (BouncyCastleProvider) ArgPacker.resolveField(-8999473777744849123L, msq).get(null), decodeString(1273213980 + (char) -18139, -1273213980 + -(char) -31491, (int) msq));
            PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
            CertPathValidatorAdapter pathValidator = new CertPathValidatorAdapter(this, validatorSpi, (BouncyCastleProvider) ArgPacker.resolveField(-8999473777744849123L, msq).get(null), decodeString(1273213980 + (char) -18140, -1273213980 + -(char) -17403, (int) msq));
            Object[] buildArgs = ArgPacker.packArgs(params);
            Method build = ArgPacker.resolveMethod(-8803685713975483807L, msq);
            Object result;
            try {
                result = build.invoke(pathBuilder, buildArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] pathArgs = ArgPacker.packArgs();
            Method getCertPath = ArgPacker.resolveMethod(-8803617423141540994L, msq);
            CertPath path;
            try {
                path = (CertPath) getCertPath.invoke(result, pathArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // A null path and a null validation result throw with identical decodeString
            // arguments, so both failures carry the same message.
            if (path == null) {
                throw asException(new CertPathException(decodeString(1273213980 + (char) -18133, -1273213980 - 23213, (int) msq)));
            } else {
                Object[] validateArgs = ArgPacker.packArgs(path, params);
                Method validate = ArgPacker.resolveMethod(-8803500598459589426L, msq);
                CertPathValidatorResult pathValidatorResult;
                try {
                    pathValidatorResult = (CertPathValidatorResult) validate.invoke(pathValidator, validateArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                if (pathValidatorResult == null) {
                    throw asException(new CertPathException(decodeString(1273213980 + (char) -18133, -1273213980 - 23213, (int) msq)));
                } else {
                    // Boolean read reflectively from this instance. When it is false and no marker
                    // is present, the whole common-name check is skipped.
                    boolean needsIntermediateCA = ArgPacker.resolveField(-8999426145085630813L, msq).getBoolean(this);
                    if (errorMessage != null || needsIntermediateCA) {
                        // Starts true only when the marker and the flag are both present.
                        // Otherwise at least one qualifying certificate in the path has to set it.
                        boolean hasIntermediateCA = errorMessage != null && needsIntermediateCA;
                        Object[] chainArgs = ArgPacker.packArgs();
                        Method getCertificates = ArgPacker.resolveMethod(-8803439040768016546L, msq);
                        List<?> chainCertificates;
                        try {
                            chainCertificates = (List<?>) getCertificates.invoke(path, chainArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        Iterator<?> iterator = chainCertificates.iterator();
                        while (iterator.hasNext()) {
                            Certificate chainCertificate = (Certificate) iterator.next();
                            // Without a marker, chain entries that are not X.509 are passed over
                            // instead of failing on the cast.
                            if (errorMessage == null && !(chainCertificate instanceof X509Certificate)) {
                                continue;
                            }
                            X509Certificate cert = (X509Certificate) chainCertificate;
                            Object[] keyUsageArgs = ArgPacker.packArgs();
                            Method getKeyUsage = ArgPacker.resolveMethod(-8851767064306259276L, msq);
                            boolean[] keyUsage;
                            try {
                                keyUsage = (boolean[]) getKeyUsage.invoke(cert, keyUsageArgs);
                            } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                            }
                            // Bit 5 of the key usage marks a certificate signer
                            boolean isCertificateAuthority = (errorMessage != null || keyUsage != null) && keyUsage[5];
                            Object[] constraintsArgs = ArgPacker.packArgs();
                            Method getBasicConstraints = ArgPacker.resolveMethod(-8851725989667787108L, msq);
                            // Unboxed from the resolved call. Only values of 0 or more let a
                            // signer certificate on to the name check, and a null result would
                            // throw on unboxing.
                            int pathLen;
                            try {
                                pathLen = (Integer) getBasicConstraints.invoke(cert, constraintsArgs);
                            } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                            }
                            if (errorMessage == null && !isCertificateAuthority) {
                                continue;
                            }
                            if (errorMessage != null || pathLen >= 0) {
                                // Reads a principal from the certificate, re-parses its DER
                                // encoding into a Bouncy Castle X500Name and takes the RDNs
                                // selected by BCStyle.CN.
                                Object[] principalArgs = ArgPacker.packArgs();
                                Method getPrincipal = ArgPacker.resolveMethod(-8851671552571773939L, msq);
                                X500Principal principal;
                                try {
                                    principal = (X500Principal) getPrincipal.invoke(cert, principalArgs);
                                } catch (InvocationTargetException e) {
                                    throw e.getTargetException();
                                }
                                Object[] encodedArgs = ArgPacker.packArgs(principal.getEncoded());
                                Method parseEncoded = ArgPacker.resolveMethod(-8851607904113577748L, msq);
                                Object parsedPrincipal;
                                try {
                                    parsedPrincipal = parseEncoded.invoke(null, encodedArgs);
                                } catch (InvocationTargetException e) {
                                    throw e.getTargetException();
                                }
                                Object[] nameArgs = ArgPacker.packArgs(parsedPrincipal);
                                Method toX500Name = ArgPacker.resolveMethod(-8850956814410116622L, msq);
                                X500Name certAuthority;
                                try {
                                    certAuthority = (X500Name) toX500Name.invoke(null, nameArgs);
                                } catch (InvocationTargetException e) {
                                    throw e.getTargetException();
                                }
                                Object[] rdnArgs = ArgPacker.packArgs(BCStyle.CN);
                                Method getRdns = ArgPacker.resolveMethod(-8850850402775756608L, msq);
                                RDN[] allRdns;
                                try {
                                    allRdns = (RDN[]) getRdns.invoke(certAuthority, rdnArgs);
                                } catch (InvocationTargetException e) {
                                    throw e.getTargetException();
                                }
                                for (RDN rdn : allRdns) {
                                    Object[] attributeArgs = ArgPacker.packArgs();
                                    Method getTypesAndValues = ArgPacker.resolveMethod(-8850817079794959267L, msq);
                                    AttributeTypeAndValue[] attributes;
                                    try {
                                        attributes = (AttributeTypeAndValue[]) getTypesAndValues.invoke(rdn, attributeArgs);
                                    } catch (InvocationTargetException e) {
                                        throw e.getTargetException();
                                    }
                                    if (errorMessage != null) {
                                        break;
                                    }
                                    // Only string-valued attributes are compared. A match sets the
                                    // flag, but the loops keep running over the remaining
                                    // attributes and certificates. For example, in a
                                    // three-certificate path where only the middle one matches,
                                    // the flag ends true and nothing is thrown.
                                    for (AttributeTypeAndValue attribute : attributes) {
                                        Object[] valueArgs = ArgPacker.packArgs();
                                        Method getValue = ArgPacker.resolveMethod(-8850754575624751366L, msq);
                                        ASN1Encodable value;
                                        try {
                                            value = (ASN1Encodable) getValue.invoke(attribute, valueArgs);
                                        } catch (InvocationTargetException e) {
                                            throw e.getTargetException();
                                        }
                                        if ((Object) value instanceof ASN1String) {
                                            // Decoded again for every attribute, but after the
                                            // first call this is a cache lookup in decodedStrings.
                                            String expectedOrganisation = decodeString(1273213980 + (char) -18134, -1273213980 + -(char) -32110, (int) msq);
                                            ASN1String string = (ASN1String) (Object) value;
                                            Object[] stringArgs = ArgPacker.packArgs();
                                            Method getString = ArgPacker.resolveMethod(-8851261154300973274L, msq);
                                            String organisation;
                                            try {
                                                organisation = (String) getString.invoke(string, stringArgs);
                                            } catch (InvocationTargetException e) {
                                                throw e.getTargetException();
                                            }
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
                        // Reached when no qualifying certificate in the path carried a matching
                        // name.
                        if (!hasIntermediateCA) {
                            throw asException(new CertPathException(decodeString(1273213980 + (char) -18135, -1273213980 + -(char) -31272, (int) msq)));
                        }
                    }
                    // Checks every certificate in usedCerts against each CRL in turn; anchors and
                    // other path members that are not in usedCerts are not checked here. With two
                    // CRLs and a store of the target plus one extra, the resolved check runs four
                    // times unless one reports revocation. An empty CRL collection skips the loop.
                    Iterator<?> crlIterator = crls.iterator();
                    boolean pending = crlIterator.hasNext();
                    while (pending) {
                        CRL crl = (CRL) crlIterator.next();
                        for (Certificate usedCert : usedCerts) {
                            Object[] revokedArgs = ArgPacker.packArgs(usedCert);
                            Method isRevoked = ArgPacker.resolveMethod(-8803960529069046509L, msq);
                            try {
                                // pending is reused here: inside the inner loop it holds the check
                                // result. A true result throws at once, and after the inner loop
                                // pending is reset from the iterator.
                                pending = (Boolean) isRevoked.invoke(crl, revokedArgs);
                            } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                            }
                            if (errorMessage != null) {
                                break;
                            }
                            if (pending) {
                                throw asException(new CertPathException(decodeString(1273213980 + (char) -18136, 1273213980 + (char) -14227, (int) msq)));
                            }
                        }
                        if (errorMessage == null) {
                            pending = crlIterator.hasNext();
                        }
                    }
                    // Success: the decoded target paired with the built and validated path.
                    return new ValidatedPath(certificate, path);
                }
            }
        }
        catch(CertPathException e )
        {
            // Failures raised in this method are rethrown as they are, so they are not wrapped a
            // second time by the handler below.
            throw e;
        }
        catch(Throwable e) {
            // A null message becomes the text "null" through string concatenation. The original
            // throwable is kept as the cause.
            String message = e.getMessage();
            throw new CertPathException(decodeString(1273213980 + (char) -18113, 1273213980 + (char) -27828, (int) msq) + message, e);
        }
    }

    /**
     * No initializer on purpose: the static block assigns it, and an initializer here would run
     * after that block and replace the table.
     */
    private static final String[] encodedStrings;

  /**
   * Concatenates the chunks in iteration order and then appends the UTF-8 bytes of one decoded
   * string. For example, chunks of 3 and 4 bytes followed by a 5-byte suffix give a 12-byte array.
   */
  private static byte[] joinChunks(Collection<byte[]> input_chunks) {
    long a_value = 69368393391745L;
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      for (byte[] chunk : input_chunks) {
        // A null chunk throws NullPointerException, which is not caught here.
        byteArrayOutputStream.write(chunk);
      }
      byteArrayOutputStream.write(decodeString(-376564110 - 24844, 376564110 + 17501, (int) a_value).getBytes(StandardCharsets.UTF_8));
      return byteArrayOutputStream.toByteArray();
    }
    catch (IOException e) {
      // ByteArrayOutputStream does not actually fail on write, but write(byte[]) is declared on
      // OutputStream with IOException, so the checked exception has to be handled. It is turned
      // into an unchecked one.
      throw new RuntimeException(e);
    }
  }

  /**
   * Identity helper: it returns its argument, so call sites can write throw asException(...) with
   * the static type Exception.
   */
  private static Exception asException(Exception x) {
    return x;
  }

  // Decodes an obfuscated string from the table and caches the result.
  private static String decodeString(int indexKey, int charKey, int mask) {
    // With an empty table the method returns before any index arithmetic, so no argument
    // combination can fail on indexing.
    if (encodedStrings.length == 0) return "";
    // The index is the low 16 bits of indexKey XOR mask XOR a fixed constant. For example, if the
    // XOR comes to 0x00120007, the index is 7. Any result at or above the table length throws
    // ArrayIndexOutOfBoundsException.
    int index = (indexKey ^ mask ^ 0xffffebf6) & 0xFFFF;
    // Decoding happens only on the first request for an index. Later calls return the cached
    // string without repeating the work.
    if (decodedStrings[index] == null) {
      char[] array = encodedStrings[index].toCharArray();
      int offset;
      // The low byte of the first character selects the starting offset from this table. That
      // first character is then decoded by the loop like every other character.
      switch (array[0] & 0xFF) {
        case 0 -> offset = 113;
        case 1 -> offset = 13;
        case 2 -> offset = 188;
        case 3 -> offset = 142;
        case 4 -> offset = 252;
        case 5 -> offset = 28;
        case 6 -> offset = 37;
        case 7 -> offset = 176;
        case 8 -> offset = 171;
        case 9 -> offset = 227;
        case 10 -> offset = 1;
        case 11 -> offset = 236;
        case 12 -> offset = 62;
        case 13 -> offset = 165;
        case 14 -> offset = 153;
        case 15 -> offset = 117;
        case 16 -> offset = 44;
        case 17 -> offset = 58;
        case 18 -> offset = 46;
        case 19 -> offset = 181;
        case 20 -> offset = 88;
        case 21 -> offset = 4;
        case 22 -> offset = 103;
        case 23 -> offset = 147;
        case 24 -> offset = 189;
        case 25 -> offset = 237;
        case 26 -> offset = 141;
        case 27 -> offset = 55;
        case 28 -> offset = 137;
        case 29 -> offset = 212;
        case 30 -> offset = 157;
        case 31 -> offset = 61;
        case 32 -> offset = 207;
        case 33 -> offset = 160;
        case 34 -> offset = 123;
        case 35 -> offset = 127;
        case 36 -> offset = 213;
        case 37 -> offset = 148;
        case 38 -> offset = 112;
        case 39 -> offset = 136;
        case 40 -> offset = 131;
        case 41 -> offset = 78;
        case 42 -> offset = 33;
        case 43 -> offset = 124;
        case 44 -> offset = 31;
        case 45 -> offset = 56;
        case 46 -> offset = 29;
        case 47 -> offset = 175;
        case 48 -> offset = 254;
        case 49 -> offset = 76;
        case 50 -> offset = 177;
        case 51 -> offset = 74;
        case 52 -> offset = 128;
        case 53 -> offset = 182;
        case 54 -> offset = 5;
        case 55 -> offset = 217;
        case 56 -> offset = 191;
        case 57 -> offset = 50;
        case 58 -> offset = 116;
        case 59 -> offset = 96;
        case 60 -> offset = 151;
        case 61 -> offset = 184;
        case 62 -> offset = 198;
        case 63 -> offset = 161;
        case 64 -> offset = 163;
        case 65 -> offset = 197;
        case 66 -> offset = 36;
        case 67 -> offset = 139;
        case 68 -> offset = 167;
        case 69 -> offset = 193;
        case 70 -> offset = 0;
        case 71 -> offset = 101;
        case 72 -> offset = 32;
        case 73 -> offset = 71;
        case 74 -> offset = 85;
        case 75 -> offset = 214;
        case 76 -> offset = 145;
        case 77 -> offset = 202;
        case 78 -> offset = 68;
        case 79 -> offset = 222;
        case 80 -> offset = 221;
        case 81 -> offset = 150;
        case 82 -> offset = 35;
        case 83 -> offset = 215;
        case 84 -> offset = 99;
        case 85 -> offset = 216;
        case 86 -> offset = 230;
        case 87 -> offset = 11;
        case 88 -> offset = 247;
        case 89 -> offset = 83;
        case 90 -> offset = 166;
        case 91 -> offset = 239;
        case 92 -> offset = 119;
        case 93 -> offset = 194;
        case 94 -> offset = 93;
        case 95 -> offset = 201;
        case 96 -> offset = 172;
        case 97 -> offset = 121;
        case 98 -> offset = 69;
        case 99 -> offset = 228;
        case 100 -> offset = 118;
        case 101 -> offset = 2;
        case 102 -> offset = 91;
        case 103 -> offset = 125;
        case 104 -> offset = 170;
        case 105 -> offset = 186;
        case 106 -> offset = 95;
        case 107 -> offset = 8;
        case 108 -> offset = 250;
        case 109 -> offset = 120;
        case 110 -> offset = 241;
        case 111 -> offset = 249;
        case 112 -> offset = 144;
        case 113 -> offset = 253;
        case 114 -> offset = 66;
        case 115 -> offset = 192;
        case 116 -> offset = 53;
        case 117 -> offset = 185;
        case 118 -> offset = 234;
        case 119 -> offset = 132;
        case 120 -> offset = 20;
        case 121 -> offset = 60;
        case 122 -> offset = 156;
        case 123 -> offset = 10;
        case 124 -> offset = 149;
        case 125 -> offset = 162;
        case 126 -> offset = 23;
        case 127 -> offset = 43;
        case 128 -> offset = 72;
        case 129 -> offset = 57;
        case 130 -> offset = 82;
        case 131 -> offset = 73;
        case 132 -> offset = 158;
        case 133 -> offset = 108;
        case 134 -> offset = 224;
        case 135 -> offset = 102;
        case 136 -> offset = 248;
        case 137 -> offset = 235;
        case 138 -> offset = 205;
        case 139 -> offset = 140;
        case 140 -> offset = 98;
        case 141 -> offset = 9;
        case 142 -> offset = 17;
        case 143 -> offset = 79;
        case 144 -> offset = 174;
        case 145 -> offset = 246;
        case 146 -> offset = 126;
        case 147 -> offset = 146;
        case 148 -> offset = 19;
        case 149 -> offset = 199;
        case 150 -> offset = 190;
        case 151 -> offset = 27;
        case 152 -> offset = 180;
        case 153 -> offset = 195;
        case 154 -> offset = 77;
        case 155 -> offset = 183;
        case 156 -> offset = 225;
        case 157 -> offset = 164;
        case 158 -> offset = 6;
        case 159 -> offset = 49;
        case 160 -> offset = 15;
        case 161 -> offset = 135;
        case 162 -> offset = 114;
        case 163 -> offset = 24;
        case 164 -> offset = 38;
        case 165 -> offset = 240;
        case 166 -> offset = 210;
        case 167 -> offset = 243;
        case 168 -> offset = 80;
        case 169 -> offset = 219;
        case 170 -> offset = 40;
        case 171 -> offset = 226;
        case 172 -> offset = 245;
        case 173 -> offset = 18;
        case 174 -> offset = 59;
        case 175 -> offset = 52;
        case 176 -> offset = 209;
        case 177 -> offset = 25;
        case 178 -> offset = 115;
        case 179 -> offset = 39;
        case 180 -> offset = 208;
        case 181 -> offset = 107;
        case 182 -> offset = 92;
        case 183 -> offset = 47;
        case 184 -> offset = 64;
        case 185 -> offset = 3;
        case 186 -> offset = 63;
        case 187 -> offset = 34;
        case 188 -> offset = 86;
        case 189 -> offset = 100;
        case 190 -> offset = 134;
        case 191 -> offset = 21;
        case 192 -> offset = 159;
        case 193 -> offset = 242;
        case 194 -> offset = 231;
        case 195 -> offset = 65;
        case 196 -> offset = 200;
        case 197 -> offset = 154;
        case 198 -> offset = 75;
        case 199 -> offset = 45;
        case 200 -> offset = 169;
        case 201 -> offset = 41;
        case 202 -> offset = 218;
        case 203 -> offset = 87;
        case 204 -> offset = 238;
        case 205 -> offset = 173;
        case 206 -> offset = 89;
        case 207 -> offset = 84;
        case 208 -> offset = 110;
        case 209 -> offset = 67;
        case 210 -> offset = 22;
        case 211 -> offset = 155;
        case 212 -> offset = 133;
        case 213 -> offset = 232;
        case 214 -> offset = 90;
        case 215 -> offset = 14;
        case 216 -> offset = 255;
        case 217 -> offset = 104;
        case 218 -> offset = 203;
        case 219 -> offset = 211;
        case 220 -> offset = 122;
        case 221 -> offset = 178;
        case 222 -> offset = 106;
        case 223 -> offset = 81;
        case 224 -> offset = 223;
        case 225 -> offset = 48;
        case 226 -> offset = 16;
        case 227 -> offset = 204;
        case 228 -> offset = 138;
        case 229 -> offset = 70;
        case 230 -> offset = 111;
        case 231 -> offset = 152;
        case 232 -> offset = 187;
        case 233 -> offset = 129;
        case 234 -> offset = 220;
        case 235 -> offset = 130;
        case 236 -> offset = 7;
        case 237 -> offset = 196;
        case 238 -> offset = 30;
        case 239 -> offset = 12;
        case 240 -> offset = 206;
        case 241 -> offset = 97;
        case 242 -> offset = 244;
        case 243 -> offset = 251;
        case 244 -> offset = 233;
        case 245 -> offset = 229;
        case 246 -> offset = 143;
        case 247 -> offset = 179;
        case 248 -> offset = 109;
        case 249 -> offset = 26;
        case 250 -> offset = 105;
        case 251 -> offset = 51;
        case 252 -> offset = 168;
        case 253 -> offset = 42;
        case 254 -> offset = 54;
        default -> offset = 94;
      }
      int num = offset;
      // Both running keys come from charKey XOR mask minus the offset, wrapped into 0..255. For
      // example, with low bits 0x1234 and an offset of 64, m = 0x34 - 64 = -12, giving 244, and n2
      // = 0x12 - 64 = -46, giving 210.
      int m = ((charKey ^ mask) & 0xFF) - num;
      if (m < 0) { m += 256; }
      int n2 = (((charKey ^ mask) & 0xFFFF) >>> 8) - num;
      if (n2 < 0) { n2 += 256; }
      // Even positions use m and odd positions use n2. After each XOR, the key is rotated right by
      // 3 within 8 bits, mixed with the decoded character and masked. For example, m = 244 rotates
      // to 158 before the mix, so each character depends on every earlier character of the same
      // parity.
      for (int i = 0; i < array.length; ++ i) {
        if (i % 2 == 0) {
          array[i] ^= m;
          m = (m >>> 3 | m << 5) ^ array[i];
          m &= 0xFF;
        } else {
          array[i] ^= n2;
          n2 = (n2 >>> 3 | n2 << 5) ^ array[i];
          n2 &= 0xFF;
        }
      }
      // Interned, so equal decoded strings share one instance, and stored so that later calls skip
      // decoding.
      decodedStrings[index] = new String(array).intern();
    }
    return decodedStrings[index];
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
    throw (T) x;
  }
}
