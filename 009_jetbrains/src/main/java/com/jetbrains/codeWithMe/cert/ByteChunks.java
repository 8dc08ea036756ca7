package com.jetbrains.codeWithMe.cert;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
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
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import com.jetbrains.codeWithMe.model.MethodResolver;
import com.jetbrains.rd.platform.codeWithMe.property.ChannelUtils;

import lombok.val;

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

public class ByteChunks {
    private static final String providerPrefix;

    private static final String algorithmName;

    public static final String defaultAlgorithm;

    private final Collection<byte[]> chunks;

    private final byte[] certBytes;

    private static final String[] encodedStrings;

    /**
     * Builds a certificate path from the given certificate to the trusted certificates and validates it,
     * including the revocation lists held by this instance.
     */
    @NotNull
    public final JsonReader buildCertPath(byte[] caPem, Collection<byte[]> chain, boolean checkValidity) throws CertPathException {
        // The same seed is passed to every method, field and string lookup in this method.
        long chunkSeed = 108848196224405L;
        ChannelUtils[] channelUtils = JsonReader.channelUtils();

        try {

            CertificateFactory certFactory;
            val factoryArgs = MethodResolver.argsOf(decodeString(-840027630 + -(char) -26432, -840027630 + -(char) -31073,
                    (int) chunkSeed));
            val getFactory = MethodResolver.decodeToMethod(489071000318279246L, chunkSeed);
            try {
                certFactory = (CertificateFactory) getFactory.invoke(null, factoryArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }

            Collection<? extends CRL> crls;
            // The CRL bytes come from an instance field and are parsed before any certificate. A
            // parse failure aborts the whole check through the outer catch.
            val crlArgs = MethodResolver.argsOf(new ByteArrayInputStream((byte[]) MethodResolver.decodeToField(93415520168543455L, chunkSeed).get(this)));
            val generateCrls = MethodResolver.decodeToMethod(488777682107535321L, chunkSeed);
            try {
                crls = (Collection<? extends CRL>) generateCrls.invoke(certFactory, crlArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }

            X509Certificate targetCert;
            // The certificate to be validated comes from caPem. It becomes the selector's target
            // and is always the first entry in the store.
            val targetArgs = MethodResolver.argsOf(new ByteArrayInputStream(caPem));
            val generateTarget = MethodResolver.decodeToMethod(488684623063973670L, chunkSeed);
            try {
                targetCert = (X509Certificate) generateTarget.invoke(certFactory, targetArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }

            // A HashSet means identical trusted certificates become a single trust anchor. Later
            // it lets chain certificates be checked for membership.
            Set<X509Certificate> trustedCaCerts = new HashSet<X509Certificate>();
            for (byte[] trustedCert : ((Collection<byte[]>) MethodResolver.decodeToField(93311096488087628L, chunkSeed).get(this))) {
                X509Certificate caCert;
                val caArgs = MethodResolver.argsOf(new ByteArrayInputStream(trustedCert));
                val generateCa = MethodResolver.decodeToMethod(488684623063973670L, chunkSeed);
                try {
                    caCert = (X509Certificate) generateCa.invoke(certFactory, caArgs);
                } catch (InvocationTargetException e) { throw e.getTargetException(); }
                trustedCaCerts.add(caCert);
                // When channelUtils is non-null, only the first trusted certificate is added and
                // the loop stops.
                if (channelUtils != null) {
                    ChannelUtils.mark(new int[1]);
                    break;
                }
            }

            X509CertSelector targetConstraints = new X509CertSelector();

            /* Set the target certificate. */
            val selectorArgs = MethodResolver.argsOf(targetCert);
            val setTarget = MethodResolver.decodeToMethod(488910458149167726L, chunkSeed);
            try {
                setTarget.invoke(targetConstraints, selectorArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }

            /**
             * Set the parameters for a build
             */
            Set<TrustAnchor> trustAnchors = trustedCaCerts.stream().map(it -> new TrustAnchor(it, null)).collect(Collectors.toSet());
            val params = new PKIXBuilderParameters(trustAnchors, targetConstraints);

            val revocationArgs = MethodResolver.argsOf(false);
            val setRevocation = MethodResolver.decodeToMethod(488818677205578489L, chunkSeed);
            try {
                // The builder parameters get a false flag here. Revocation is checked by hand
                // against the CRLs after validation.
                setRevocation.invoke(params, revocationArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }

            boolean singleCert;
            // With no validity check requested, the path is validated as of the target's notBefore
            // date. An expired target therefore still builds and validates, as long as the path
            // was valid when the target began.
            if (channelUtils == null && !checkValidity) {
                /* Validate the path as of the date the target certificate starts to be valid */
                val notBeforeArgs = MethodResolver.noArgs();
                val getNotBefore = MethodResolver.decodeToMethod(468838956189480543L, chunkSeed);
                Object notBefore;
                try {
                    notBefore = getNotBefore.invoke(targetCert, notBeforeArgs);
                } catch (InvocationTargetException e) { throw e.getTargetException(); }
                val dateArgs = MethodResolver.argsOf(notBefore);
                val setDate = MethodResolver.decodeToMethod(489624151141304826L, chunkSeed);
                try {
                    setDate.invoke(params, dateArgs);
                } catch (InvocationTargetException e) { throw e.getTargetException(); }
                // In this branch an empty chain means the store will hold only the target.
                singleCert = chain.isEmpty();
            } else {
                val now = new Date();
                Date notBefore;
                val notBeforeArgs = MethodResolver.noArgs();
                val getNotBefore = MethodResolver.decodeToMethod(468838956189480543L, chunkSeed);
                try {
                    notBefore = (Date) getNotBefore.invoke(targetCert, notBeforeArgs);
                } catch (InvocationTargetException e) { throw e.getTargetException(); }
                // When channelUtils is non-null, the start and end dates are compared with each
                // other instead of with the current time.
                if (channelUtils != null) {
                    val notAfterArgs = MethodResolver.noArgs();
                    val getNotAfter = MethodResolver.decodeToMethod(468467255212750686L, chunkSeed);
                    Date notAfter;
                    try {
                        notAfter = (Date) getNotAfter.invoke(targetCert, notAfterArgs);
                    } catch (InvocationTargetException e) { throw e.getTargetException(); }
                    singleCert = notBefore.before(notAfter);
                } else {
                    if (notBefore != null) {
                        val startArgs = MethodResolver.noArgs();
                        val getStart = MethodResolver.decodeToMethod(468838956189480543L, chunkSeed);
                        Date start;
                        try {
                            start = (Date) getStart.invoke(targetCert, startArgs);
                        } catch (InvocationTargetException e) { throw e.getTargetException(); }
                        // A target whose start date is still in the future is rejected before any
                        // path is built.
                        if (now.before(start)) {
                            throw asException(new CertPathException(decodeString(-840027630 + -(char) -26433,
                                    840027630 + (char) -27050, (int) chunkSeed)));
                        }
                    }
                    Date notAfter;
                    val notAfterArgs = MethodResolver.noArgs();
                    val getNotAfter = MethodResolver.decodeToMethod(468467255212750686L, chunkSeed);
                    try {
                        notAfter = (Date) getNotAfter.invoke(targetCert, notAfterArgs);
                    } catch (InvocationTargetException e) { throw e.getTargetException(); }
                    if (notAfter != null) {
                        val endArgs = MethodResolver.noArgs();
                        val getEnd = MethodResolver.decodeToMethod(468467255212750686L, chunkSeed);
                        Date end;
                        try {
                            end = (Date) getEnd.invoke(targetCert, endArgs);
                        } catch (InvocationTargetException e) { throw e.getTargetException(); }
                        // The end date itself already counts as expired: when now equals notAfter,
                        // the certificate is rejected.
                        if (!now.before(end)) {
                            throw asException(new CertPathException(decodeString(-840027630 + -(char) -26442,
                                    -840027630 - 29837, (int) chunkSeed)));
                        }
                    }
                    singleCert = chain.isEmpty();
                }
            }

            /* The store holds the target certificate and the chain certificates that are not trusted already */
            Set<Certificate> storeCerts;
            // With an empty chain the store holds only the target certificate.
            if (singleCert && channelUtils == null) {
                storeCerts = Collections.singleton(targetCert);
            } else {
                storeCerts = new HashSet<Certificate>();
                storeCerts.add(targetCert);
                // Each chain entry is parsed separately. A malformed entry throws, and the outer
                // catch wraps it.
                for (byte[] interCert : chain) {
                    Certificate certificate;
                    val interArgs = MethodResolver.argsOf(new ByteArrayInputStream(interCert));
                    val generateInter = MethodResolver.decodeToMethod(488684623063973670L, chunkSeed);
                    try {
                        certificate = (Certificate) generateInter.invoke(certFactory, interArgs);
                    } catch (InvocationTargetException e) { throw e.getTargetException(); }
                    // Chain certificates equal to a trusted certificate stay out of the store. The
                    // revocation loop below walks only the store, so trusted certificates are
                    // never checked against the CRLs.
                    if (channelUtils == null && !trustedCaCerts.contains(certificate)) {
                        storeCerts.add(certificate);
                    }
                    if (channelUtils != null) break;
                }
            }
            // The store and the builder parameters are built once from the final certificate set.
            // Certificates added to the set after this point would not be seen by the builder.
            val storeParams = new CollectionCertStoreParameters(storeCerts);
            val internalStore = new CertStoreCollectionSpi(storeParams);

            // The store is wrapped with the provider read from a static field and is added to the
            // builder parameters. The builder finds untrusted intermediates only through this
            // store.
            val storeArgs = MethodResolver.argsOf(new CertStoreWrapper(this, internalStore,
                    (BouncyCastleProvider) MethodResolver.decodeToField(93010134460890412L, chunkSeed).get(null),
                    decodeString(-840027630 + -(char) -26443, -840027630 + -(char) -32573, (int) chunkSeed),
                    storeParams));
            val addStore = MethodResolver.decodeToMethod(489516137254034608L, chunkSeed);
            try {
                addStore.invoke(params, storeArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }

            val builderImpl = new PKIXCertPathBuilderSpi();
            // Builder and validator are created directly from the provider's SPI classes with the
            // same provider instance as the store.
            CertPathBuilderWrapper builder = new CertPathBuilderWrapper(this, builderImpl,
                    (BouncyCastleProvider) MethodResolver.decodeToField(93010134460890412L, chunkSeed).get(null),
                    decodeString(-840027630 + -(char) -26444, 840027630 + (char) -23459, (int) chunkSeed));
            val validatorImpl = new PKIXCertPathValidatorSpi();
            CertPathValidatorWrapper validator = new CertPathValidatorWrapper(this, validatorImpl,
                    (BouncyCastleProvider) MethodResolver.decodeToField(93010134460890412L, chunkSeed).get(null),
                    decodeString(-840027630 + -(char) -26445, -840027630 + -(char) -22871, (int) chunkSeed));

            Object builderResult;
            val buildArgs = MethodResolver.argsOf(params);
            val build = MethodResolver.decodeToMethod(489724721883568859L, chunkSeed);
            try {
                builderResult = build.invoke(builder, buildArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }
            val pathArgs = MethodResolver.noArgs();
            val getPath = MethodResolver.decodeToMethod(489662638309734661L, chunkSeed);
            CertPath path;
            try {
                path = (CertPath) getPath.invoke(builderResult, pathArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }
            // A null path from the builder, or a null validator result, falls through to the
            // failure exception below.
            if (path != null) {
                // The path is validated against the same parameters used to build it, including
                // the date set above.
                val validateArgs = MethodResolver.argsOf(path, params);
                val validate = MethodResolver.decodeToMethod(489287749585882452L, chunkSeed);
                CertPathValidatorResult validationResult;
                try {
                    validationResult = (CertPathValidatorResult) validate.invoke(validator, validateArgs);
                } catch (InvocationTargetException e) { throw e.getTargetException(); }
                if (validationResult != null) {
                    // This stored flag decides whether the common-name check runs at all. When it
                    // is false and channelUtils is null, any path that validates is accepted
                    // without a name match.
                    boolean crlCheck = MethodResolver.decodeToField(92949917059152592L, chunkSeed).getBoolean(this);

                    /* A CA certificate in the path must carry the expected common name */
                    if (channelUtils != null || crlCheck) {
                        // When channelUtils is null the flag starts false, so at least one signing
                        // certificate in the built path must carry the expected common name.
                        // Otherwise the flag starts from the stored boolean.
                        boolean nameFound = channelUtils == null ? false : crlCheck;
                        val certsArgs = MethodResolver.noArgs();
                        val getCertificates = MethodResolver.decodeToMethod(468602709252052584L, chunkSeed);
                        List<? extends Certificate> pathCerts;
                        try {
                            pathCerts = (List<? extends Certificate>) getCertificates.invoke(path, certsArgs);
                        } catch (InvocationTargetException e) { throw e.getTargetException(); }

                        for (Certificate certInPath : pathCerts) {
                            // Certificates in the path that are not X.509 are skipped for the name
                            // check.
                            if (certInPath instanceof X509Certificate) {

                                X509Certificate x509CertInPath = (X509Certificate) certInPath;

                                val keyUsageArgs = MethodResolver.noArgs();
                                val getKeyUsage = MethodResolver.decodeToMethod(468576133352277666L, chunkSeed);
                                boolean[] keyUsage;
                                try {
                                    keyUsage = (boolean[]) getKeyUsage.invoke(x509CertInPath, keyUsageArgs);
                                } catch (InvocationTargetException e) { throw e.getTargetException(); }

                                // Index 5 of an X.509 key usage array is the keyCertSign bit. A
                                // null array, meaning the certificate has no key usage extension,
                                // counts as not allowed to sign. A shorter array throws, and the
                                // outer catch turns that into a CertPathException.
                                boolean keyUsageAllowCertSign = keyUsage != null && keyUsage[5];

                                val constraintsArgs = MethodResolver.noArgs();
                                val getConstraints = MethodResolver.decodeToMethod(469309831881614505L, chunkSeed);
                                int basicConstraints;
                                try {
                                    // The result is unboxed, so a null value throws here and is
                                    // wrapped by the outer catch.
                                    basicConstraints = (Integer) getConstraints.invoke(x509CertInPath, constraintsArgs);
                                } catch (InvocationTargetException e) { throw e.getTargetException(); }

                                // Only certificates that may sign and whose constraints value is 0
                                // or more are searched for the common name. A value of -1 skips
                                // the certificate, so a leaf certificate can never satisfy the
                                // name rule.
                                if (keyUsageAllowCertSign && basicConstraints >= 0) {
                                    val principalArgs = MethodResolver.noArgs();
                                    val getPrincipal = MethodResolver.decodeToMethod(469272889401882923L, chunkSeed);
                                    X500Principal principal;
                                    try {
                                        principal = (X500Principal) getPrincipal.invoke(x509CertInPath, principalArgs);
                                    } catch (InvocationTargetException e) { throw e.getTargetException(); }
                                    val encodedArgs = MethodResolver.argsOf(principal.getEncoded());
                                    val parseEncoded = MethodResolver.decodeToMethod(469474293579116938L, chunkSeed);
                                    Object parsedSubject;
                                    try {
                                        parsedSubject = parseEncoded.invoke(null, encodedArgs);
                                    } catch (InvocationTargetException e) { throw e.getTargetException(); }

                                    val nameArgs = MethodResolver.argsOf(parsedSubject);
                                    val getName = MethodResolver.decodeToMethod(469362073219834253L, chunkSeed);
                                    X500Name subject;
                                    try {
                                        subject = (X500Name) getName.invoke(null, nameArgs);
                                    } catch (InvocationTargetException e) { throw e.getTargetException(); }

                                    val rdnArgs = MethodResolver.argsOf(BCStyle.CN);
                                    val getRdns = MethodResolver.decodeToMethod(469043542097201926L, chunkSeed);
                                    RDN[] commonNameRdns;
                                    try {
                                        commonNameRdns = (RDN[]) getRdns.invoke(subject, rdnArgs);
                                    } catch (InvocationTargetException e) { throw e.getTargetException(); }
                                    // All CN values are examined, and any one that matches sets
                                    // the flag. The loop keeps going after a match.
                                    for (RDN rdn : commonNameRdns) {
                                        val typesArgs = MethodResolver.noArgs();
                                        val getTypesAndValues = MethodResolver.decodeToMethod(468973242586727303L, chunkSeed);
                                        AttributeTypeAndValue[] typesAndValues;
                                        try {
                                            typesAndValues = (AttributeTypeAndValue[]) getTypesAndValues.invoke(rdn, typesArgs);
                                        } catch (InvocationTargetException e) { throw e.getTargetException(); }
                                        for (AttributeTypeAndValue rdnTypeAndValue : typesAndValues) {
                                            val valueArgs = MethodResolver.noArgs();
                                            val getValue = MethodResolver.decodeToMethod(469210753625901849L, chunkSeed);
                                            ASN1Encodable value;
                                            try {
                                                value = (ASN1Encodable) getValue.invoke(rdnTypeAndValue, valueArgs);
                                            } catch (InvocationTargetException e) { throw e.getTargetException(); }
                                            // Values that are not ASN.1 strings are skipped and
                                            // cannot match.
                                            if (value instanceof ASN1String) {
                                                String expectedName = decodeString(-840027630 + -(char) -26439,
                                                        -840027630 - 14765, (int) chunkSeed);
                                                val stringArgs = MethodResolver.noArgs();
                                                val getString = MethodResolver.decodeToMethod(469135096554257667L, chunkSeed);
                                                String actualName;
                                                try {
                                                    actualName = (String) getString.invoke((ASN1String) value, stringArgs);
                                                } catch (InvocationTargetException e) { throw e.getTargetException(); }
                                                // The comparison is exact and case-sensitive.
                                                if (expectedName.equals(actualName)) {
                                                    nameFound = true;
                                                }
                                            }
                                            if (channelUtils != null) break;
                                        }
                                        if (channelUtils != null) break;
                                    }
                                }
                            }
                            if (channelUtils != null) break;
                        }
                        if (!nameFound) {
                            throw asException(new CertPathException(decodeString(-840027630 + -(char) -26440,
                                    -840027630 - 26280, (int) chunkSeed)));
                        }
                    }

                    /* Let's see if any certificate has been revoked */
                    for (CRL crl : crls) {
                        // Every CRL is checked against every store certificate, that is the target
                        // plus the untrusted chain certificates. If there are no CRLs, nothing is
                        // checked for revocation.
                        for (Certificate cert : storeCerts) {
                            val revokedArgs = MethodResolver.argsOf(cert);
                            val isRevoked = MethodResolver.decodeToMethod(489254826548507197L, chunkSeed);
                            boolean revoked;
                            try {
                                revoked = (Boolean) isRevoked.invoke(crl, revokedArgs);
                            } catch (InvocationTargetException e) { throw e.getTargetException(); }
                            // A single revoked store certificate in any CRL rejects the whole
                            // path.
                            if (channelUtils == null && revoked) {
                                throw asException(new CertPathException(decodeString(-840027630 + -(char) -26441,
                                        -840027630 + -(char) -26898, (int) chunkSeed)));
                            }
                            if (channelUtils != null) break;
                        }
                        if (channelUtils != null) break;
                    }

                    // Success returns the target certificate together with the validated path.
                    return new JsonReader(targetCert, path);
                }
            }

            // This is reached only when building or validating produced no usable result.
            throw asException(new CertPathException(decodeString(-840027630 + -(char) -26438, 840027630 + 28597,
                    (int) chunkSeed)));
        } catch (CertPathException ex) {
            throw ex;
        } catch (Throwable t) {
            // The message can be null. String concatenation then appends the text "null" after the
            // prefix.
            final String errorMessage = t.getMessage();
            throw new CertPathException(decodeString(-840027630 + -(char) -26418, 840027630 + 26454, (int) chunkSeed)
                    + errorMessage, t);
        }
    }

}
