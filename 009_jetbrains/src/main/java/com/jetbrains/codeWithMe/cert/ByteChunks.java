/*
 * Builds a PKIX certificate path that ends at a given target certificate and validates it, then
 * adds two checks: an optional common-name check and a revocation check against CRLs read from
 * this instance. The trust anchors and the CRL data are read from instance fields. Certificates
 * from the optional chain that are not already trusted go into a certificate store for the
 * BouncyCastle builder and validator SPIs. Most library calls go through MethodResolver, which
 * turns a numeric key plus chunkSeed into a reflective Method or Field. Strings come from
 * decodeString, which decodes entries of encodedStrings into decodedCache once and then reuses
 * them. Every failure leaves buildCertPath as a CertPathException.
 */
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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ByteChunks {
    private static final String providerPrefix;

    private static final String algorithmName;

    public static final String defaultAlgorithm;

    private final Collection<byte[]> chunks;

    private final byte[] certBytes;

    /**
     * Source table for decodeString: an entry is chosen by the 16-bit index computed there,
     * decoded on first use and then served from decodedCache.
     */
    private static final String[] encodedStrings;

    /**
     * Builds a certificate path from the given certificate to the trusted certificates and validates it,
     * including the revocation lists held by this instance.
     */
    @NotNull
    public final JsonReader buildCertPath(byte[] caPem, Collection<byte[]> chain, boolean checkValidity) throws CertPathException {
        // chunkSeed is the key for every MethodResolver lookup in this method and, cut to an int,
        // the salt of every decodeString call; decodeString folds the salt into its table index,
        // so another value would select other table entries.
        long chunkSeed = 108848196224405L;
        // A non-null channelUtils changes control flow throughout the method: the
        // trusted-certificate, chain, name-attribute and CRL loops stop after their first element,
        // the validity window is not compared with the current time, no chain certificate is added
        // to the store, and a revoked result never throws.
        ChannelUtils[] channelUtils = JsonReader.channelUtils();

        try {

            CertificateFactory certFactory;
            // The resolved method is invoked with a null receiver, so it is static; its result is
            // the factory that parses every CRL and certificate below.
            val factoryArgs = MethodResolver.argsOf(decodeString(-840027630 + -(char) -26432, -840027630 + -(char) -31073,
                    (int) chunkSeed));
            val getFactory = MethodResolver.decodeToMethod(489071000318279246L, chunkSeed);
            // Unwrapping InvocationTargetException lets the real failure reach the outer handlers:
            // a CertPathException thrown by the target passes through unchanged, and anything else
            // is wrapped with the decoded prefix message. Each reflective call below repeats this
            // pattern.
            try {
                certFactory = (CertificateFactory) getFactory.invoke(null, factoryArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }

            Collection<? extends CRL> crls;
            // An instance byte[] field is read reflectively and given to certFactory; the result
            // is cast to a CRL collection that the revocation loop at the end walks.
            val crlArgs = MethodResolver.argsOf(new ByteArrayInputStream((byte[]) MethodResolver.decodeToField(93415520168543455L, chunkSeed).get(this)));
            val generateCrls = MethodResolver.decodeToMethod(488777682107535321L, chunkSeed);
            try {
                crls = (Collection<? extends CRL>) generateCrls.invoke(certFactory, crlArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }

            X509Certificate targetCert;
            val targetArgs = MethodResolver.argsOf(new ByteArrayInputStream(caPem));
            // caPem is parsed as the target certificate: the end the built path must reach, and
            // the certificate whose dates are read below.
            val generateTarget = MethodResolver.decodeToMethod(488684623063973670L, chunkSeed);
            try {
                targetCert = (X509Certificate) generateTarget.invoke(certFactory, targetArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }

            Set<X509Certificate> trustedCaCerts = new HashSet<X509Certificate>();
            // Each entry of an instance Collection<byte[]> field is parsed into a trusted
            // certificate. The set drops duplicates by Certificate.equals, which compares encoded
            // forms.
            for (byte[] trustedCert : ((Collection<byte[]>) MethodResolver.decodeToField(93311096488087628L, chunkSeed).get(this))) {
                X509Certificate caCert;
                val caArgs = MethodResolver.argsOf(new ByteArrayInputStream(trustedCert));
                val generateCa = MethodResolver.decodeToMethod(488684623063973670L, chunkSeed);
                try {
                    caCert = (X509Certificate) generateCa.invoke(certFactory, caArgs);
                } catch (InvocationTargetException e) { throw e.getTargetException(); }
                trustedCaCerts.add(caCert);
                // With channelUtils non-null, the loop collects only the first trusted certificate
                // and then breaks.
                if (channelUtils != null) {
                    ChannelUtils.mark(new int[1]);
                    break;
                }
            }

            X509CertSelector targetConstraints = new X509CertSelector();

            /* Set the target certificate. */
            val selectorArgs = MethodResolver.argsOf(targetCert);
            // The resolved method receives targetCert on the selector, which becomes the builder's
            // target constraint, so only paths ending at that certificate are accepted.
            val setTarget = MethodResolver.decodeToMethod(488910458149167726L, chunkSeed);
            try {
                setTarget.invoke(targetConstraints, selectorArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }

            /**
             * Set the parameters for a build
             */
            Set<TrustAnchor> trustAnchors = trustedCaCerts.stream().map(it -> new TrustAnchor(it, null)).collect(Collectors.toSet());
            // Each trusted certificate becomes a TrustAnchor without name constraints.
            // PKIXBuilderParameters rejects an empty anchor set with
            // InvalidAlgorithmParameterException, which the outer catch turns into a
            // CertPathException, so at least one trusted certificate is required.
            val params = new PKIXBuilderParameters(trustAnchors, targetConstraints);

            // The resolved setter is called on params with false. Revocation of the store
            // certificates is tested separately, by the CRL loop near the end of this method.
            val revocationArgs = MethodResolver.argsOf(false);
            val setRevocation = MethodResolver.decodeToMethod(488818677205578489L, chunkSeed);
            try {
                setRevocation.invoke(params, revocationArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }

            // singleCert decides, together with channelUtils, whether the store holds only
            // targetCert; every branch below assigns it.
            boolean singleCert;
            // This branch runs only when channelUtils is null and checkValidity is false; it makes
            // no comparison with the current time.
            if (channelUtils == null && !checkValidity) {
                /* Validate the path as of the date the target certificate starts to be valid */
                val notBeforeArgs = MethodResolver.noArgs();
                val getNotBefore = MethodResolver.decodeToMethod(468838956189480543L, chunkSeed);
                Object notBefore;
                try {
                    // The start date stays typed as Object because it is only forwarded to the
                    // params setter.
                    notBefore = getNotBefore.invoke(targetCert, notBeforeArgs);
                } catch (InvocationTargetException e) { throw e.getTargetException(); }
                val dateArgs = MethodResolver.argsOf(notBefore);
                val setDate = MethodResolver.decodeToMethod(489624151141304826L, chunkSeed);
                try {
                    setDate.invoke(params, dateArgs);
                } catch (InvocationTargetException e) { throw e.getTargetException(); }
                // An empty chain means the store needs nothing beyond targetCert.
                singleCert = chain.isEmpty();
            } else {
                // now is taken once, so both window checks below compare against the same instant.
                val now = new Date();
                Date notBefore;
                val notBeforeArgs = MethodResolver.noArgs();
                val getNotBefore = MethodResolver.decodeToMethod(468838956189480543L, chunkSeed);
                try {
                    notBefore = (Date) getNotBefore.invoke(targetCert, notBeforeArgs);
                } catch (InvocationTargetException e) { throw e.getTargetException(); }
                // With channelUtils non-null, the dates are read but never compared with now, so
                // nothing in this branch throws.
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
                        // The lower bound is inclusive: with a start of 10:00, a now of 09:59
                        // throws, while exactly 10:00 passes.
                        if (now.before(start)) {
                            // asException returns its argument unchanged, so this throws the
                            // CertPathException itself, and the first catch rethrows it as is.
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
                        // The upper bound is exclusive: with an end of 12:00, a now of exactly
                        // 12:00 fails because now.before(end) is false, while 11:59 passes.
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
            // The store is the immutable singleton of targetCert only when the chain is empty and
            // channelUtils is null; otherwise it is a mutable set seeded with the target.
            if (singleCert && channelUtils == null) {
                storeCerts = Collections.singleton(targetCert);
            } else {
                storeCerts = new HashSet<Certificate>();
                storeCerts.add(targetCert);
                // Each chain entry is parsed; entries equal to a trusted certificate are left out
                // because they are already anchors. storeCerts therefore holds the target plus the
                // untrusted intermediates, and the CRL loop inspects that same set.
                for (byte[] interCert : chain) {
                    Certificate certificate;
                    val interArgs = MethodResolver.argsOf(new ByteArrayInputStream(interCert));
                    val generateInter = MethodResolver.decodeToMethod(488684623063973670L, chunkSeed);
                    try {
                        certificate = (Certificate) generateInter.invoke(certFactory, interArgs);
                    } catch (InvocationTargetException e) { throw e.getTargetException(); }
                    if (channelUtils == null && !trustedCaCerts.contains(certificate)) {
                        storeCerts.add(certificate);
                    }
                    // With channelUtils non-null, only the first chain entry is parsed and none is
                    // added.
                    if (channelUtils != null) break;
                }
            }
            // The collection store offers storeCerts to the builder as candidate certificates when
            // it searches for a path.
            val storeParams = new CollectionCertStoreParameters(storeCerts);
            val internalStore = new CertStoreCollectionSpi(storeParams);

            // The store SPI is wrapped with a BouncyCastleProvider read from a static field (get
            // with null) and a decoded type string. It is then attached to params through the
            // resolved method, so building can find the target and the intermediates.
            val storeArgs = MethodResolver.argsOf(new CertStoreWrapper(this, internalStore,
                    (BouncyCastleProvider) MethodResolver.decodeToField(93010134460890412L, chunkSeed).get(null),
                    decodeString(-840027630 + -(char) -26443, -840027630 + -(char) -32573, (int) chunkSeed),
                    storeParams));
            val addStore = MethodResolver.decodeToMethod(489516137254034608L, chunkSeed);
            try {
                addStore.invoke(params, storeArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }

            // Builder and validator are the BouncyCastle PKIX SPIs, each wrapped with the same
            // provider. Both receive the same params, so building and validation share the trust
            // anchors, target constraint, store and any date set above.
            val builderImpl = new PKIXCertPathBuilderSpi();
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
                // The resolved method builds with params, and the returned result is then asked
                // for its CertPath. If no path can be built, the call throws and the failure ends
                // up as a wrapped CertPathException.
                builderResult = build.invoke(builder, buildArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }
            val pathArgs = MethodResolver.noArgs();
            val getPath = MethodResolver.decodeToMethod(489662638309734661L, chunkSeed);
            CertPath path;
            try {
                path = (CertPath) getPath.invoke(builderResult, pathArgs);
            } catch (InvocationTargetException e) { throw e.getTargetException(); }
            // A null path, or a null validation result, falls through to the generic failure after
            // these blocks.
            if (path != null) {
                val validateArgs = MethodResolver.argsOf(path, params);
                val validate = MethodResolver.decodeToMethod(489287749585882452L, chunkSeed);
                CertPathValidatorResult validationResult;
                try {
                    // The built path is validated again with the same params; a failed validation
                    // throws from the invoked method.
                    validationResult = (CertPathValidatorResult) validate.invoke(validator, validateArgs);
                } catch (InvocationTargetException e) { throw e.getTargetException(); }
                if (validationResult != null) {
                    // An instance boolean field decides, together with channelUtils, whether the
                    // common-name check below runs.
                    boolean crlCheck = MethodResolver.decodeToField(92949917059152592L, chunkSeed).getBoolean(this);

                    /* A CA certificate in the path must carry the expected common name */
                    if (channelUtils != null || crlCheck) {
                        // nameFound starts false when channelUtils is null; with channelUtils
                        // non-null it starts as the field value and may already be true.
                        boolean nameFound = channelUtils == null ? false : crlCheck;
                        val certsArgs = MethodResolver.noArgs();
                        val getCertificates = MethodResolver.decodeToMethod(468602709252052584L, chunkSeed);
                        List<? extends Certificate> pathCerts;
                        try {
                            pathCerts = (List<? extends Certificate>) getCertificates.invoke(path, certsArgs);
                        } catch (InvocationTargetException e) { throw e.getTargetException(); }

                        // Every certificate in the path is examined, not only the anchor; one
                        // qualifying certificate with the expected name is enough.
                        for (Certificate certInPath : pathCerts) {
                            if (certInPath instanceof X509Certificate) {

                                X509Certificate x509CertInPath = (X509Certificate) certInPath;

                                val keyUsageArgs = MethodResolver.noArgs();
                                val getKeyUsage = MethodResolver.decodeToMethod(468576133352277666L, chunkSeed);
                                boolean[] keyUsage;
                                try {
                                    keyUsage = (boolean[]) getKeyUsage.invoke(x509CertInPath, keyUsageArgs);
                                } catch (InvocationTargetException e) { throw e.getTargetException(); }

                                // Index 5 of the X.509 key-usage bits is keyCertSign. A null
                                // array, meaning the certificate has no key-usage extension,
                                // counts as not allowed to sign certificates.
                                boolean keyUsageAllowCertSign = keyUsage != null && keyUsage[5];

                                val constraintsArgs = MethodResolver.noArgs();
                                val getConstraints = MethodResolver.decodeToMethod(469309831881614505L, chunkSeed);
                                int basicConstraints;
                                try {
                                    basicConstraints = (Integer) getConstraints.invoke(x509CertInPath, constraintsArgs);
                                } catch (InvocationTargetException e) { throw e.getTargetException(); }

                                // Only certificates that may sign certificates and whose
                                // constraint value is zero or more are inspected; a value below
                                // zero skips the certificate.
                                if (keyUsageAllowCertSign && basicConstraints >= 0) {
                                    val principalArgs = MethodResolver.noArgs();
                                    val getPrincipal = MethodResolver.decodeToMethod(469272889401882923L, chunkSeed);
                                    X500Principal principal;
                                    try {
                                        principal = (X500Principal) getPrincipal.invoke(x509CertInPath, principalArgs);
                                    } catch (InvocationTargetException e) { throw e.getTargetException(); }
                                    // The subject's DER encoding is parsed and converted to an
                                    // X500Name, so its attributes can be looked up by OID.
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

                                    // BCStyle.CN selects only the common-name RDNs; a subject
                                    // without a CN gives an empty array and contributes nothing.
                                    val rdnArgs = MethodResolver.argsOf(BCStyle.CN);
                                    val getRdns = MethodResolver.decodeToMethod(469043542097201926L, chunkSeed);
                                    RDN[] commonNameRdns;
                                    try {
                                        commonNameRdns = (RDN[]) getRdns.invoke(subject, rdnArgs);
                                    } catch (InvocationTargetException e) { throw e.getTargetException(); }
                                    // An RDN can be multi-valued, so every type-and-value pair
                                    // inside it is examined.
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
                                            // Only string-typed values are compared. The expected
                                            // name is a decoded constant, and the comparison is an
                                            // exact, case-sensitive equals. A match sets
                                            // nameFound, but scanning continues over the remaining
                                            // values.
                                            if (value instanceof ASN1String) {
                                                String expectedName = decodeString(-840027630 + -(char) -26439,
                                                        -840027630 - 14765, (int) chunkSeed);
                                                val stringArgs = MethodResolver.noArgs();
                                                val getString = MethodResolver.decodeToMethod(469135096554257667L, chunkSeed);
                                                String actualName;
                                                try {
                                                    actualName = (String) getString.invoke((ASN1String) value, stringArgs);
                                                } catch (InvocationTargetException e) { throw e.getTargetException(); }
                                                if (expectedName.equals(actualName)) {
                                                    nameFound = true;
                                                }
                                            }
                                            // With channelUtils non-null, the scan stops after the
                                            // first attribute, the first RDN and the first path
                                            // certificate.
                                            if (channelUtils != null) break;
                                        }
                                        if (channelUtils != null) break;
                                    }
                                }
                            }
                            if (channelUtils != null) break;
                        }
                        // If no qualifying certificate carried the expected name, the path is
                        // rejected even though building and validation succeeded.
                        if (!nameFound) {
                            throw asException(new CertPathException(decodeString(-840027630 + -(char) -26440,
                                    -840027630 - 26280, (int) chunkSeed)));
                        }
                    }

                    /* Let's see if any certificate has been revoked */
                    for (CRL crl : crls) {
                        // Every CRL is tested against every store certificate, the target and the
                        // untrusted chain certificates; the trust anchors themselves are not
                        // tested. An empty crls collection skips revocation entirely. Example: two
                        // CRLs and three store certificates give up to six checks, ending at the
                        // first revoked certificate.
                        for (Certificate cert : storeCerts) {
                            val revokedArgs = MethodResolver.argsOf(cert);
                            val isRevoked = MethodResolver.decodeToMethod(489254826548507197L, chunkSeed);
                            boolean revoked;
                            try {
                                revoked = (Boolean) isRevoked.invoke(crl, revokedArgs);
                            } catch (InvocationTargetException e) { throw e.getTargetException(); }
                            // With channelUtils non-null, a revoked result never throws and only
                            // the first pair is tested.
                            if (channelUtils == null && revoked) {
                                throw asException(new CertPathException(decodeString(-840027630 + -(char) -26441,
                                        -840027630 + -(char) -26898, (int) chunkSeed)));
                            }
                            if (channelUtils != null) break;
                        }
                        if (channelUtils != null) break;
                    }

                    // Reached only after a path was built and validated, passed the optional name
                    // check and had no revoked store certificate.
                    return new JsonReader(targetCert, path);
                }
            }

            // Reached when the builder gave no path or the validator gave no result.
            throw asException(new CertPathException(decodeString(-840027630 + -(char) -26438, 840027630 + 28597,
                    (int) chunkSeed)));
        } catch (CertPathException ex) {
            // CertPathExceptions raised above keep their own message and are not wrapped again.
            throw ex;
        } catch (Throwable t) {
            // Every other Throwable, including unwrapped reflective targets and parsing errors,
            // becomes a CertPathException. Its message is a decoded prefix followed by the
            // original message; a null message is appended as the text null.
            final String errorMessage = t.getMessage();
            throw new CertPathException(decodeString(-840027630 + -(char) -26418, 840027630 + 26454, (int) chunkSeed)
                    + errorMessage, t);
        }
    }


  private static final String constantText;



  /**
   * Parallel to encodedStrings: slot i stays null until decodeString first decodes entry i, then
   * holds the interned result.
   */
  private static final String[] decodedCache;

  /**
   * Writes all chunks one after another and appends the UTF-8 bytes of a fixed decoded string.
   */
  private static byte[] concatenate(Collection<byte[]> chunks) {
    long key = 125205122185418L;
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      for (byte[] chunk : chunks) {
        outputStream.write(chunk);
      }

      outputStream.write(decodeString(1764464340 - 12986, -1764464340 - -10037, (int) key).getBytes(StandardCharsets.UTF_8));
      return outputStream.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns its argument unchanged; wrapping a new exception in it changes neither the type nor
   * the message that is thrown.
   */
  private static Exception asException(Exception exception) {
    return exception;
  }

  /**
   * Decodes an entry of the encoded string table once and caches the interned result.
   */
  private static String decodeString(int indexPart, int seedPart, int salt) {
    // Only the low 16 bits of indexPart ^ salt ^ 0xffff9cc1 are kept, so index lies in 0..65535
    // and must fall inside encodedStrings. Example: if indexPart ^ salt is 0xffff9cc3, the XOR
    // gives 2 and index is 2.
    int index = (indexPart ^ salt ^ 0xffff9cc1) & '\uffff';
    // A cached entry skips all decoding below, so the work for an index happens only on a call
    // that finds its slot still null.
    if (decodedCache[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      int shift;
      // The low byte of the first encoded char picks base from this table: each value from 0 to
      // 254 has its own case, and only 255 reaches default. The first char is itself decoded by
      // the loop below like every other char.
      switch (chars[0] & 255) {
        case 0:
          shift = 208;
          break;
        case 1:
          shift = 243;
          break;
        case 2:
          shift = 20;
          break;
        case 3:
          shift = 5;
          break;
        case 4:
          shift = 56;
          break;
        case 5:
          shift = 155;
          break;
        case 6:
          shift = 6;
          break;
        case 7:
          shift = 176;
          break;
        case 8:
          shift = 180;
          break;
        case 9:
          shift = 232;
          break;
        case 10:
          shift = 122;
          break;
        case 11:
          shift = 80;
          break;
        case 12:
          shift = 103;
          break;
        case 13:
          shift = 173;
          break;
        case 14:
          shift = 157;
          break;
        case 15:
          shift = 239;
          break;
        case 16:
          shift = 18;
          break;
        case 17:
          shift = 164;
          break;
        case 18:
          shift = 229;
          break;
        case 19:
          shift = 210;
          break;
        case 20:
          shift = 24;
          break;
        case 21:
          shift = 92;
          break;
        case 22:
          shift = 200;
          break;
        case 23:
          shift = 58;
          break;
        case 24:
          shift = 82;
          break;
        case 25:
          shift = 109;
          break;
        case 26:
          shift = 193;
          break;
        case 27:
          shift = 241;
          break;
        case 28:
          shift = 126;
          break;
        case 29:
          shift = 178;
          break;
        case 30:
          shift = 11;
          break;
        case 31:
          shift = 90;
          break;
        case 32:
          shift = 252;
          break;
        case 33:
          shift = 237;
          break;
        case 34:
          shift = 159;
          break;
        case 35:
          shift = 233;
          break;
        case 36:
          shift = 136;
          break;
        case 37:
          shift = 231;
          break;
        case 38:
          shift = 247;
          break;
        case 39:
          shift = 156;
          break;
        case 40:
          shift = 238;
          break;
        case 41:
          shift = 26;
          break;
        case 42:
          shift = 199;
          break;
        case 43:
          shift = 149;
          break;
        case 44:
          shift = 59;
          break;
        case 45:
          shift = 171;
          break;
        case 46:
          shift = 49;
          break;
        case 47:
          shift = 7;
          break;
        case 48:
          shift = 133;
          break;
        case 49:
          shift = 21;
          break;
        case 50:
          shift = 70;
          break;
        case 51:
          shift = 185;
          break;
        case 52:
          shift = 41;
          break;
        case 53:
          shift = 68;
          break;
        case 54:
          shift = 172;
          break;
        case 55:
          shift = 248;
          break;
        case 56:
          shift = 75;
          break;
        case 57:
          shift = 220;
          break;
        case 58:
          shift = 0;
          break;
        case 59:
          shift = 234;
          break;
        case 60:
          shift = 113;
          break;
        case 61:
          shift = 145;
          break;
        case 62:
          shift = 165;
          break;
        case 63:
          shift = 194;
          break;
        case 64:
          shift = 153;
          break;
        case 65:
          shift = 253;
          break;
        case 66:
          shift = 53;
          break;
        case 67:
          shift = 219;
          break;
        case 68:
          shift = 87;
          break;
        case 69:
          shift = 130;
          break;
        case 70:
          shift = 36;
          break;
        case 71:
          shift = 177;
          break;
        case 72:
          shift = 224;
          break;
        case 73:
          shift = 197;
          break;
        case 74:
          shift = 182;
          break;
        case 75:
          shift = 137;
          break;
        case 76:
          shift = 188;
          break;
        case 77:
          shift = 102;
          break;
        case 78:
          shift = 112;
          break;
        case 79:
          shift = 29;
          break;
        case 80:
          shift = 15;
          break;
        case 81:
          shift = 150;
          break;
        case 82:
          shift = 72;
          break;
        case 83:
          shift = 27;
          break;
        case 84:
          shift = 154;
          break;
        case 85:
          shift = 63;
          break;
        case 86:
          shift = 139;
          break;
        case 87:
          shift = 9;
          break;
        case 88:
          shift = 191;
          break;
        case 89:
          shift = 196;
          break;
        case 90:
          shift = 169;
          break;
        case 91:
          shift = 95;
          break;
        case 92:
          shift = 105;
          break;
        case 93:
          shift = 161;
          break;
        case 94:
          shift = 106;
          break;
        case 95:
          shift = 147;
          break;
        case 96:
          shift = 202;
          break;
        case 97:
          shift = 79;
          break;
        case 98:
          shift = 119;
          break;
        case 99:
          shift = 104;
          break;
        case 100:
          shift = 48;
          break;
        case 101:
          shift = 60;
          break;
        case 102:
          shift = 240;
          break;
        case 103:
          shift = 86;
          break;
        case 104:
          shift = 16;
          break;
        case 105:
          shift = 84;
          break;
        case 106:
          shift = 187;
          break;
        case 107:
          shift = 245;
          break;
        case 108:
          shift = 99;
          break;
        case 109:
          shift = 186;
          break;
        case 110:
          shift = 64;
          break;
        case 111:
          shift = 19;
          break;
        case 112:
          shift = 77;
          break;
        case 113:
          shift = 1;
          break;
        case 114:
          shift = 181;
          break;
        case 115:
          shift = 166;
          break;
        case 116:
          shift = 97;
          break;
        case 117:
          shift = 175;
          break;
        case 118:
          shift = 124;
          break;
        case 119:
          shift = 142;
          break;
        case 120:
          shift = 93;
          break;
        case 121:
          shift = 138;
          break;
        case 122:
          shift = 215;
          break;
        case 123:
          shift = 83;
          break;
        case 124:
          shift = 46;
          break;
        case 125:
          shift = 39;
          break;
        case 126:
          shift = 30;
          break;
        case 127:
          shift = 91;
          break;
        case 128:
          shift = 14;
          break;
        case 129:
          shift = 235;
          break;
        case 130:
          shift = 204;
          break;
        case 131:
          shift = 125;
          break;
        case 132:
          shift = 183;
          break;
        case 133:
          shift = 143;
          break;
        case 134:
          shift = 198;
          break;
        case 135:
          shift = 121;
          break;
        case 136:
          shift = 135;
          break;
        case 137:
          shift = 65;
          break;
        case 138:
          shift = 25;
          break;
        case 139:
          shift = 107;
          break;
        case 140:
          shift = 54;
          break;
        case 141:
          shift = 37;
          break;
        case 142:
          shift = 118;
          break;
        case 143:
          shift = 100;
          break;
        case 144:
          shift = 57;
          break;
        case 145:
          shift = 23;
          break;
        case 146:
          shift = 31;
          break;
        case 147:
          shift = 76;
          break;
        case 148:
          shift = 174;
          break;
        case 149:
          shift = 85;
          break;
        case 150:
          shift = 251;
          break;
        case 151:
          shift = 50;
          break;
        case 152:
          shift = 96;
          break;
        case 153:
          shift = 134;
          break;
        case 154:
          shift = 223;
          break;
        case 155:
          shift = 51;
          break;
        case 156:
          shift = 189;
          break;
        case 157:
          shift = 207;
          break;
        case 158:
          shift = 158;
          break;
        case 159:
          shift = 128;
          break;
        case 160:
          shift = 71;
          break;
        case 161:
          shift = 131;
          break;
        case 162:
          shift = 148;
          break;
        case 163:
          shift = 211;
          break;
        case 164:
          shift = 190;
          break;
        case 165:
          shift = 8;
          break;
        case 166:
          shift = 45;
          break;
        case 167:
          shift = 214;
          break;
        case 168:
          shift = 69;
          break;
        case 169:
          shift = 52;
          break;
        case 170:
          shift = 228;
          break;
        case 171:
          shift = 217;
          break;
        case 172:
          shift = 127;
          break;
        case 173:
          shift = 209;
          break;
        case 174:
          shift = 81;
          break;
        case 175:
          shift = 250;
          break;
        case 176:
          shift = 222;
          break;
        case 177:
          shift = 132;
          break;
        case 178:
          shift = 146;
          break;
        case 179:
          shift = 152;
          break;
        case 180:
          shift = 218;
          break;
        case 181:
          shift = 255;
          break;
        case 182:
          shift = 13;
          break;
        case 183:
          shift = 111;
          break;
        case 184:
          shift = 144;
          break;
        case 185:
          shift = 170;
          break;
        case 186:
          shift = 2;
          break;
        case 187:
          shift = 42;
          break;
        case 188:
          shift = 179;
          break;
        case 189:
          shift = 98;
          break;
        case 190:
          shift = 213;
          break;
        case 191:
          shift = 192;
          break;
        case 192:
          shift = 33;
          break;
        case 193:
          shift = 123;
          break;
        case 194:
          shift = 4;
          break;
        case 195:
          shift = 12;
          break;
        case 196:
          shift = 141;
          break;
        case 197:
          shift = 168;
          break;
        case 198:
          shift = 47;
          break;
        case 199:
          shift = 236;
          break;
        case 200:
          shift = 55;
          break;
        case 201:
          shift = 225;
          break;
        case 202:
          shift = 88;
          break;
        case 203:
          shift = 227;
          break;
        case 204:
          shift = 249;
          break;
        case 205:
          shift = 140;
          break;
        case 206:
          shift = 110;
          break;
        case 207:
          shift = 151;
          break;
        case 208:
          shift = 116;
          break;
        case 209:
          shift = 38;
          break;
        case 210:
          shift = 230;
          break;
        case 211:
          shift = 216;
          break;
        case 212:
          shift = 28;
          break;
        case 213:
          shift = 114;
          break;
        case 214:
          shift = 129;
          break;
        case 215:
          shift = 35;
          break;
        case 216:
          shift = 17;
          break;
        case 217:
          shift = 108;
          break;
        case 218:
          shift = 117;
          break;
        case 219:
          shift = 184;
          break;
        case 220:
          shift = 34;
          break;
        case 221:
          shift = 44;
          break;
        case 222:
          shift = 67;
          break;
        case 223:
          shift = 10;
          break;
        case 224:
          shift = 22;
          break;
        case 225:
          shift = 120;
          break;
        case 226:
          shift = 66;
          break;
        case 227:
          shift = 221;
          break;
        case 228:
          shift = 163;
          break;
        case 229:
          shift = 254;
          break;
        case 230:
          shift = 61;
          break;
        case 231:
          shift = 43;
          break;
        case 232:
          shift = 32;
          break;
        case 233:
          shift = 101;
          break;
        case 234:
          shift = 244;
          break;
        case 235:
          shift = 40;
          break;
        case 236:
          shift = 201;
          break;
        case 237:
          shift = 203;
          break;
        case 238:
          shift = 62;
          break;
        case 239:
          shift = 162;
          break;
        case 240:
          shift = 74;
          break;
        case 241:
          shift = 195;
          break;
        case 242:
          shift = 115;
          break;
        case 243:
          shift = 206;
          break;
        case 244:
          shift = 167;
          break;
        case 245:
          shift = 160;
          break;
        case 246:
          shift = 89;
          break;
        case 247:
          shift = 73;
          break;
        case 248:
          shift = 246;
          break;
        case 249:
          shift = 226;
          break;
        case 250:
          shift = 212;
          break;
        case 251:
          shift = 78;
          break;
        case 252:
          shift = 242;
          break;
        case 253:
          shift = 205;
          break;
        case 254:
          shift = 3;
          break;
        default:
          shift = 94;
      }

      int base = shift;
      // evenKey is the low byte of seedPart ^ salt minus base, wrapped into 0..255. Example: a low
      // byte of 10 and a base of 20 give -10, corrected to 246.
      int lowByte = (seedPart ^ salt) & 255;
      int evenKey = lowByte - base;
      if (evenKey < 0) {
        evenKey += 256;
      }

      // oddKey uses bits 8 to 15 of seedPart ^ salt in the same way. Example: with seedPart ^ salt
      // equal to 0x1234, the high byte is 0x12 (18), and a base of 20 gives -2, corrected to 254.
      int highByte = (seedPart ^ salt) & '\uffff';
      highByte >>>= 8;
      int oddKey = highByte - base;
      if (oddKey < 0) {
        oddKey += 256;
      }

      // Chars at even positions use evenKey and chars at odd positions use oddKey. After each use,
      // the key is rotated right by 3 within 8 bits and XORed with the char just decoded, so each
      // output depends on all earlier chars of the same parity.
      for (int i = 0; i < chars.length; ++i) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          // Example: an evenKey of 0x81 rotated right by 3 is 0x30, and XOR with a decoded 'A'
          // (0x41) gives 0x71. The & 255 also drops the high byte of any char above 0xFF.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 255;
        } else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 255;
        }
      }

      // Interning makes equal decoded strings share one instance; the slot is filled only after
      // the whole array is decoded, so a reader never sees a partial result.
      decodedCache[index] = (new String(chars)).intern();
    }

    return decodedCache[index];
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
