/*
 * Parses a target certificate, trust anchors, optional intermediates and revocation lists with one
 * CertificateFactory, runs a Bouncy Castle PKIX builder and then a validator over them, and
 * returns the target together with the built path. Library calls go through methods and fields
 * that ArgPacker resolves from numeric ids. Each reflective invocation unwraps
 * InvocationTargetException, so the underlying error reaches one outer handler. The anchors and
 * the revocation-list bytes come from fields of the instance, so a caller passes only the target,
 * the intermediates and whether to check the validity window against the clock. Inline strings
 * come from decodeString, which needs the static tables in place before its first call.
 */
package com.jetbrains.codeWithMe.buffer;

import com.jetbrains.codeWithMe.Q.CertPathValidatorAdapter;
import com.jetbrains.codeWithMe.certpath.CertPathBuilderAdapter;
import com.jetbrains.codeWithMe.invite.CertPathException;
import com.jetbrains.codeWithMe.invite.CertStoreProvider;
import com.jetbrains.codeWithMe.model.ArgPacker;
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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Checks an encoded certificate against a fixed set of trusted authorities. It builds and
 * validates a PKIX path, can require a CA common name on that path, and rejects the certificate if
 * any revocation list loaded from this instance lists a checked certificate. Every failure leaves
 * as a CertPathException.
 */
public class CertificatePathBuilder {
    /**
     * Computed once in the static initializer by decodeString, after the tables that decodeString
     * reads have been assigned.
     */
    private static final String certificateType;
    private final boolean requireExplicitPolicy;
    private static final String[] encodedStrings;

    /**
     * Stores the two flags only. The anchors and revocation-list bytes read later by
     * buildValidatedPath are reached through fields resolved by reflection, not through these
     * parameters.
     */
    public CertificatePathBuilder(boolean requireExplicitPolicy, boolean checkCaConstraints) {
        this.requireExplicitPolicy = requireExplicitPolicy;
        this.checkCaConstraints = checkCaConstraints;
    }

    // The encoded string table is not part of this build: it stays empty and decodes to "".
    static {
        // Both tables are assigned before certificateType is computed, because decodeString reads
        // encodedStrings and decodedCache and would meet a null array if it were called earlier.
        encodedStrings = new String[0];
        decodedCache = new String[0];
        certificateType = decodeString(0, 0, 0);
    }

    /**
     * Builds a path from the given certificate to one of the trusted authorities, validates it
     * and checks every certificate involved against the known revocation lists.
     */
    @NotNull
    public final ValidatedCertificatePath buildValidatedPath(byte[] encoded, Collection<byte[]> intermediates,
            boolean checkValidity) throws CertPathException {
        // The same key goes as the mask into every decodeString call in this method and into every
        // ArgPacker lookup, so the seeds and ids below are always used together with it.
        long key = 96428244884595L;
        // The marker array returned here steers many branches below. The flow described in these
        // comments is the one taken when it is null.
        HideableString[] hideableStrings = ValidatedCertificatePath.getHideableStrings();
        try {
            // One CertificateFactory, obtained through a static reflective call with a decoded
            // type name, parses the revocation lists, the target, every authority and every
            // intermediate.
            Object[] factoryArgs = ArgPacker.packArgs(
                    decodeString(1934068920 + 31703, -1934068920 + -(char) -29598, (int) key));
            Method getInstance = ArgPacker.resolveMethod(6854337267777142817L, key);
            CertificateFactory factory;
            try {
                factory = (CertificateFactory) getInstance.invoke(null, factoryArgs);
            } catch (InvocationTargetException e) {
                // Unwrapping the reflective wrapper lets the original exception reach the outer
                // handler. There a CertPathException passes through unchanged and anything else is
                // wrapped together with its message. Every invoke below repeats this pattern.
                throw e.getTargetException();
            }
            // The revocation lists come from a byte array held in a field of this instance. The
            // collection built from it is iterated at the end as CRL objects, and one array may
            // yield several of them.
            Object[] crlArgs = ArgPacker.packArgs(
                    new ByteArrayInputStream((byte[]) ArgPacker.resolveField(6473540876570393249L, key).get(this)));
            Method generateCrls = ArgPacker.resolveMethod(6854237231468776941L, key);
            Collection crls;
            try {
                crls = (Collection) generateCrls.invoke(factory, crlArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // The target must parse to an X509Certificate. Any other certificate type fails the
            // cast, and that failure comes back wrapped as a CertPathException.
            Object[] certificateArgs = ArgPacker.packArgs(new ByteArrayInputStream(encoded));
            Method generateCertificate = ArgPacker.resolveMethod(6854453424064327267L, key);
            X509Certificate certificate;
            try {
                certificate = (X509Certificate) generateCertificate.invoke(factory, certificateArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // A hash set collapses authorities that parse to equal certificates. The same set is
            // used later to drop intermediates that are already trust anchors.
            Set<X509Certificate> trusted = new HashSet<>();
            for (byte[] authority : (Collection<byte[]>) ArgPacker.resolveField(6473210655121411268L, key).get(this)) {
                Object[] authorityArgs = ArgPacker.packArgs(new ByteArrayInputStream(authority));
                Method generateAuthority = ArgPacker.resolveMethod(6854453424064327267L, key);
                Object authorityCertificate;
                try {
                    authorityCertificate = generateAuthority.invoke(factory, authorityArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                trusted.add((X509Certificate) authorityCertificate);
                if (hideableStrings != null) {
                    HideableString.setMarkers(new HideableString[1]);
                    break;
                }
            }
            // Pinning the selector to the target certificate makes the builder search only for a
            // path that ends at it.
            X509CertSelector selector = new X509CertSelector();
            Object[] selectorArgs = ArgPacker.packArgs(certificate);
            Method setCertificate = ArgPacker.resolveMethod(6854346273980149122L, key);
            try {
                setCertificate.invoke(selector, selectorArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Each authority becomes a trust anchor without name constraints. The PKIXParameters
            // constructor rejects an empty anchor set, and that error reaches the outer handler as
            // a wrapped CertPathException.
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(trusted.stream()
                    .map(authority -> new TrustAnchor(authority, null)).collect(Collectors.toSet()), selector);
            // The PKIX engine's own revocation checking is switched off. Revocation is checked at
            // the end instead, against the lists parsed above, for every certificate in the store
            // set.
            Object[] revocationArgs = ArgPacker.packArgs(false);
            Method setRevocationEnabled = ArgPacker.resolveMethod(6854008678824488712L, key);
            try {
                setRevocationEnabled.invoke(parameters, revocationArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            boolean noIntermediates;
            // When checkValidity is false, the target's window is never compared with the current
            // clock, so an expired target still passes if its path was valid on its start date.
            // The anchors and intermediates are also judged at that date.
            if (hideableStrings == null && !checkValidity) {
                // validate the path as of the moment the certificate became valid
                Object[] notBeforeArgs = ArgPacker.packArgs();
                Method getNotBefore = ArgPacker.resolveMethod(6853983639892828556L, key);
                Object notBefore;
                try {
                    notBefore = getNotBefore.invoke(certificate, notBeforeArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                Object[] dateArgs = ArgPacker.packArgs(notBefore);
                Method setDate = ArgPacker.resolveMethod(6854189581304563562L, key);
                try {
                    setDate.invoke(parameters, dateArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                noIntermediates = intermediates.isEmpty();
            } else {
                // One timestamp is taken before both comparisons so they agree. The parameters get
                // no explicit date on this branch, so the PKIX engines also judge the path at
                // their own current time.
                Date now = new Date();
                Object[] notBeforeArgs = ArgPacker.packArgs();
                Method getNotBefore = ArgPacker.resolveMethod(6853983639892828556L, key);
                Date notBefore;
                try {
                    notBefore = (Date) getNotBefore.invoke(certificate, notBeforeArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                if (hideableStrings != null) {
                    Object[] notAfterArgs = ArgPacker.packArgs();
                    Method getNotAfter = ArgPacker.resolveMethod(6910738541118597274L, key);
                    Date notAfter;
                    try {
                        notAfter = (Date) getNotAfter.invoke(certificate, notAfterArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    noIntermediates = notBefore.before(notAfter);
                } else {
                    // A target that is not yet valid is rejected. With notBefore one second after
                    // now, now.before(start) is true and a CertPathException is thrown.
                    if (notBefore != null) {
                        Object[] startArgs = ArgPacker.packArgs();
                        Method getStart = ArgPacker.resolveMethod(6853983639892828556L, key);
                        Date start;
                        try {
                            start = (Date) getStart.invoke(certificate, startArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        if (now.before(start)) {
                            throw passThrough(new CertPathException(
                                    decodeString(1934068920 + 31702, 1934068920 + (char) -29847, (int) key)));
                        }
                    }
                    Object[] notAfterArgs = ArgPacker.packArgs();
                    Method getNotAfter = ArgPacker.resolveMethod(6910738541118597274L, key);
                    Date notAfter;
                    try {
                        notAfter = (Date) getNotAfter.invoke(certificate, notAfterArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    if (notAfter != null) {
                        Object[] endArgs = ArgPacker.packArgs();
                        Method getEnd = ArgPacker.resolveMethod(6910738541118597274L, key);
                        Date end;
                        try {
                            end = (Date) getEnd.invoke(certificate, endArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        // The end check uses !now.before(end), so the window is half-open: the
                        // target is already rejected at the exact instant of notAfter, not only
                        // after it.
                        if (!now.before(end)) {
                            throw passThrough(new CertPathException(
                                    decodeString(1934068920 + 31689, 1934068920 + (char) -30842, (int) key)));
                        }
                    }
                    noIntermediates = intermediates.isEmpty();
                }
            }
            // This set does two jobs: it backs the cert store the builder searches, and it is the
            // list of certificates checked against every revocation list at the end.
            Set<Certificate> certificates;
            collect: {
                // With no intermediates the store holds only the target, so a path can be found
                // only if the target's issuer is one of the trust anchors.
                if (noIntermediates) {
                    certificates = Collections.singleton(certificate);
                    if (hideableStrings == null) {
                        break collect;
                    }
                }
                certificates = new HashSet<>();
                certificates.add(certificate);
                // Intermediates are parsed in iteration order. Any that equal a trust anchor are
                // left out, so they are neither offered to the builder nor checked against the
                // revocation lists. Duplicates among the rest collapse in the hash set.
                for (byte[] intermediate : intermediates) {
                    Object[] intermediateArgs = ArgPacker.packArgs(new ByteArrayInputStream(intermediate));
                    Method generateIntermediate = ArgPacker.resolveMethod(6854453424064327267L, key);
                    Certificate extra;
                    try {
                        extra = (Certificate) generateIntermediate.invoke(factory, intermediateArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    boolean alreadyTrusted = trusted.contains(extra);
                    if (hideableStrings == null && !alreadyTrusted) {
                        certificates.add(extra);
                    }
                    if (hideableStrings != null) {
                        break;
                    }
                }
            }
            // The collection store wraps the set. Its provider comes from a static field and its
            // type from a decoded name, and the store is attached to the parameters before the
            // build call reads them.
            CollectionCertStoreParameters storeParameters = new CollectionCertStoreParameters(certificates);
            CertStoreCollectionSpi storeSpi = new CertStoreCollectionSpi(storeParameters);
            Object[] storeArgs = ArgPacker.packArgs(new CertStoreProvider(this, storeSpi,
                    (BouncyCastleProvider) ArgPacker.resolveField(6473148442151408442L, key).get(null),
                    decodeString(1934068920 + 31688, 1934068920 + (char) -15958, (int) key), storeParameters));
            Method addCertStore = ArgPacker.resolveMethod(6854080967674495581L, key);
            try {
                addCertStore.invoke(parameters, storeArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Builder and validator are both Bouncy Castle PKIX engines, each wrapped in an
            // adapter constructed with this instance. Both run against the same parameters object,
            // so they share its anchors, store and date.
            PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
            CertPathBuilderAdapter builder = new CertPathBuilderAdapter(this, builderSpi,
                    (BouncyCastleProvider) ArgPacker.resolveField(6473148442151408442L, key).get(null),
                    decodeString(1934068920 + 31691, -1934068920 + -(char) -31878, (int) key));
            PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
            CertPathValidatorAdapter validator = new CertPathValidatorAdapter(this, validatorSpi,
                    (BouncyCastleProvider) ArgPacker.resolveField(6473148442151408442L, key).get(null),
                    decodeString(1934068920 + 31690, 1934068920 + (char) -14904, (int) key));
            Object[] buildArgs = ArgPacker.packArgs(parameters);
            Method build = ArgPacker.resolveMethod(6853740095202178811L, key);
            Object buildResult;
            try {
                // When no path to an anchor can be found, the builder throws, and that leaves
                // through the outer handler as a wrapped CertPathException.
                buildResult = build.invoke(builder, buildArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] resultArgs = ArgPacker.packArgs();
            Method getCertPath = ArgPacker.resolveMethod(6853673256899426083L, key);
            CertPath path;
            try {
                path = (CertPath) getCertPath.invoke(buildResult, resultArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // The built path is validated again with the same parameters. A null path or a null
            // validator result falls through to the CertPathException below; leaving the block by
            // break is the only way to go on.
            validated: {
                if (path != null) {
                    Object[] validateArgs = ArgPacker.packArgs(path, parameters);
                    Method validate = ArgPacker.resolveMethod(6853903381311779701L, key);
                    CertPathValidatorResult result;
                    try {
                        result = (CertPathValidatorResult) validate.invoke(validator, validateArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    if (result != null) {
                        break validated;
                    }
                }
                throw passThrough(new CertPathException(
                        decodeString(1934068920 + 31693, -1934068920 + -(char) -15745, (int) key)));
            }
            // A boolean field of the instance, read by reflection, turns on the requirement that a
            // CA certificate on the path carries an expected common name.
            boolean checkIssuer = ArgPacker.resolveField(6473296282435367328L, key).getBoolean(this);
            if (hideableStrings != null || checkIssuer) {
                // some CA certificate of the path has to carry the expected common name
                boolean found = hideableStrings != null && checkIssuer;
                Object[] pathArgs = ArgPacker.packArgs();
                Method getCertificates = ArgPacker.resolveMethod(6853787696478376974L, key);
                List pathCertificates;
                try {
                    pathCertificates = (List) getCertificates.invoke(path, pathArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // A PKIX path lists the target and any intermediates but not the trust anchor, so
                // the expected name has to appear on one of those certificates.
                Iterator iterator = pathCertificates.iterator();
                while (iterator.hasNext()) {
                    Certificate pathCertificate = (Certificate) iterator.next();
                    // Non-X.509 entries are skipped before the cast below, so the cast cannot fail
                    // on this branch.
                    if (hideableStrings == null && !(pathCertificate instanceof X509Certificate)) {
                        continue;
                    }
                    X509Certificate authority = (X509Certificate) pathCertificate;
                    Object[] keyUsageArgs = ArgPacker.packArgs();
                    Method getKeyUsage = ArgPacker.resolveMethod(6910288106899796205L, key);
                    boolean[] keyUsage;
                    try {
                        keyUsage = (boolean[]) getKeyUsage.invoke(authority, keyUsageArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    // Bit 5 of the key-usage array is keyCertSign. A certificate without a
                    // key-usage extension yields a null array and is skipped, and the null test
                    // runs before the index so no exception arises.
                    boolean keyCertSign = (hideableStrings != null || keyUsage != null) && keyUsage[5];
                    Object[] constraintArgs = ArgPacker.packArgs();
                    Method getBasicConstraints = ArgPacker.resolveMethod(6910247836049955067L, key);
                    // getBasicConstraints returns -1 for a non-CA certificate and the path-length
                    // limit otherwise, so pathLength >= 0 keeps only CA certificates. A CA without
                    // a length limit gives Integer.MAX_VALUE and still qualifies.
                    int pathLength;
                    try {
                        pathLength = (Integer) getBasicConstraints.invoke(authority, constraintArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    if (hideableStrings == null && !keyCertSign) {
                        continue;
                    }
                    if (hideableStrings != null || pathLength >= 0) {
                        Object[] subjectArgs = ArgPacker.packArgs();
                        Method getSubject = ArgPacker.resolveMethod(6910477185735165291L, key);
                        X500Principal subject;
                        try {
                            subject = (X500Principal) getSubject.invoke(authority, subjectArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        // The subject's DER encoding is turned, through two static calls, into an
                        // X500Name, so that its attributes can be read as ASN.1 values.
                        Object[] encodedArgs = ArgPacker.packArgs(subject.getEncoded());
                        Method parse = ArgPacker.resolveMethod(6910386261655373521L, key);
                        Object primitive;
                        try {
                            primitive = parse.invoke(null, encodedArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        Object[] nameArgs = ArgPacker.packArgs(primitive);
                        Method getName = ArgPacker.resolveMethod(6910058714759791519L, key);
                        X500Name name;
                        try {
                            name = (X500Name) getName.invoke(null, nameArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        // Only RDNs of the CN type come back. A subject without a CN yields an
                        // empty array and leaves found unchanged.
                        Object[] rdnArgs = ArgPacker.packArgs(BCStyle.CN);
                        Method getRdns = ArgPacker.resolveMethod(6909959093996304564L, key);
                        RDN[] rdns;
                        try {
                            rdns = (RDN[]) getRdns.invoke(name, rdnArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        for (RDN rdn : rdns) {
                            Object[] valuesArgs = ArgPacker.packArgs();
                            Method getTypesAndValues = ArgPacker.resolveMethod(6910198153716215242L, key);
                            AttributeTypeAndValue[] values;
                            try {
                                values = (AttributeTypeAndValue[]) getTypesAndValues.invoke(rdn, valuesArgs);
                            } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                            }
                            if (hideableStrings != null) {
                                break;
                            }
                            // A multi-valued RDN is walked value by value. Values that are not
                            // ASN.1 strings are ignored.
                            for (AttributeTypeAndValue value : values) {
                                Object[] valueArgs = ArgPacker.packArgs();
                                Method getValue = ArgPacker.resolveMethod(6910099569134697564L, key);
                                ASN1Encodable encodable;
                                try {
                                    encodable = (ASN1Encodable) getValue.invoke(value, valueArgs);
                                } catch (InvocationTargetException e) {
                                    throw e.getTargetException();
                                }
                                if (encodable instanceof ASN1String) {
                                    String expected = decodeString(1934068920 + 31692,
                                            1934068920 + (char) -5533, (int) key);
                                    ASN1String string = (ASN1String) encodable;
                                    Object[] stringArgs = ArgPacker.packArgs();
                                    Method getString = ArgPacker.resolveMethod(6909757995042378955L, key);
                                    String actual;
                                    try {
                                        actual = (String) getString.invoke(string, stringArgs);
                                    } catch (InvocationTargetException e) {
                                        throw e.getTargetException();
                                    }
                                    // A match on any qualifying certificate is enough. Found is
                                    // never reset, and the loop still runs over the rest of the
                                    // path.
                                    if (expected.equals(actual)) {
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                    if (hideableStrings != null) {
                        break;
                    }
                }
                // When no CA certificate on the path carries the expected name, the target is
                // rejected.
                if (!found) {
                    throw passThrough(new CertPathException(
                            decodeString(1934068920 + 31695, 1934068920 + (char) -20101, (int) key)));
                }
            }
            // Each list is checked against every certificate in the store set. Two lists and three
            // certificates mean six isRevoked calls, and the first revoked hit throws at once.
            Iterator crlIterator = crls.iterator();
            crlLoop:
            while (true) {
                // holds whether another list is left, then the last revocation result
                boolean pending = crlIterator.hasNext();
                nextCrl:
                while (pending) {
                    CRL crl = (CRL) crlIterator.next();
                    for (Certificate checked : certificates) {
                        Object[] revokedArgs = ArgPacker.packArgs(checked);
                        Method isRevoked = ArgPacker.resolveMethod(6853431539387525581L, key);
                        try {
                            pending = (Boolean) isRevoked.invoke(crl, revokedArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        if (hideableStrings != null) {
                            continue nextCrl;
                        }
                        if (pending) {
                            throw passThrough(new CertPathException(
                                    decodeString(1934068920 + 31694, 1934068920 + (char) -20168, (int) key)));
                        }
                    }
                    // Continuing crlLoop re-reads hasNext. Once the lists run out, pending is
                    // false, the inner loop is skipped and the result is returned, so an empty
                    // revocation collection returns straight away.
                    if (hideableStrings == null) {
                        continue crlLoop;
                    }
                    break;
                }
                // The result pairs the parsed target with the path the builder produced, which has
                // already been validated and, where enabled, name-checked.
                return new ValidatedCertificatePath(certificate, path);
            }
        } catch (CertPathException e) {
            // A CertPathException, including those thrown above, is rethrown unchanged so that its
            // own message is kept.
            throw e;
        } catch (Throwable e) {
            // Any other failure, such as a parse error, a failed cast or a failed build, is
            // wrapped with a decoded prefix followed by the cause's message. A null message is
            // appended as the text null.
            String message = e.getMessage();
            throw new CertPathException(
                    decodeString(1934068920 + 31713, -1934068920 + -(char) -20054, (int) key) + message, e);
        }
    }

    private final boolean checkCaConstraints;


    /**
     * Holds each decoded string at the slot decodeString computes. A slot is filled on first use
     * and is then served from here.
     */
    private static final String[] decodedCache;

    /**
     * Joins the arrays in the collection's iteration order and appends a decoded suffix as UTF-8
     * bytes. An empty collection yields only the suffix.
     */
    private static byte[] concatenate(Collection<byte[]> certCols) {
        long key = 35977062320376L;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (byte[] certCol : certCols) {
                baos.write(certCol);
            }
            baos.write(decodeString(-1878757380 - -(char) -5097, 1878757380 - (char) -23846, (int) key)
                    .getBytes(StandardCharsets.UTF_8));

            return baos.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream writes to memory, but the inherited write(byte[]) declares
            // IOException, so the exception is wrapped unchecked here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns its argument unchanged so call sites can write throw passThrough(...). Because those
     * arguments are CertPathExceptions, the outer handler rethrows them as they are.
     */
    private static Exception passThrough(Exception e) {
        return e;
    }

    // Decodes the encoded string picked by the keys and caches the result.
    private static String decodeString(int seed, int k, int mask) {
        if (encodedStrings.length == 0) return "";
        // The slot is the low 16 bits of seed, mask and a fixed constant XORed together, so a seed
        // selects the same slot only when it is paired with the same mask.
        final int _original_str_index = ((seed ^ mask ^ 0x54fa) & 0xffff);
        if (decodedCache[_original_str_index] == null) {
            char[] chars = encodedStrings[_original_str_index].toCharArray();
            // The low byte of the first char selects a base value from this table. Each byte value
            // from 0 to 254 has its own case, and 255 takes the default.
            final int _base_value = switch (chars[0] & 0xff) {
                case 0 -> 109;
                case 1 -> 223;
                case 2 -> 192;
                case 3 -> 132;
                case 4 -> 56;
                case 5 -> 239;
                case 6 -> 222;
                case 7 -> 161;
                case 8 -> 33;
                case 9 -> 49;
                case 10 -> 31;
                case 11 -> 136;
                case 12 -> 151;
                case 13 -> 177;
                case 14 -> 5;
                case 15 -> 137;
                case 16 -> 102;
                case 17 -> 191;
                case 18 -> 205;
                case 19 -> 186;
                case 20 -> 85;
                case 21 -> 104;
                case 22 -> 2;
                case 23 -> 15;
                case 24 -> 129;
                case 25 -> 86;
                case 26 -> 17;
                case 27 -> 233;
                case 28 -> 178;
                case 29 -> 83;
                case 30 -> 159;
                case 31 -> 255;
                case 32 -> 127;
                case 33 -> 243;
                case 34 -> 51;
                case 35 -> 183;
                case 36 -> 203;
                case 37 -> 245;
                case 38 -> 142;
                case 39 -> 62;
                case 40 -> 42;
                case 41 -> 12;
                case 42 -> 135;
                case 43 -> 216;
                case 44 -> 231;
                case 45 -> 153;
                case 46 -> 182;
                case 47 -> 156;
                case 48 -> 28;
                case 49 -> 84;
                case 50 -> 237;
                case 51 -> 163;
                case 52 -> 120;
                case 53 -> 91;
                case 54 -> 40;
                case 55 -> 96;
                case 56 -> 43;
                case 57 -> 55;
                case 58 -> 65;
                case 59 -> 253;
                case 60 -> 114;
                case 61 -> 57;
                case 62 -> 240;
                case 63 -> 16;
                case 64 -> 196;
                case 65 -> 206;
                case 66 -> 249;
                case 67 -> 107;
                case 68 -> 224;
                case 69 -> 7;
                case 70 -> 93;
                case 71 -> 26;
                case 72 -> 197;
                case 73 -> 106;
                case 74 -> 126;
                case 75 -> 150;
                case 76 -> 248;
                case 77 -> 13;
                case 78 -> 69;
                case 79 -> 10;
                case 80 -> 228;
                case 81 -> 185;
                case 82 -> 188;
                case 83 -> 254;
                case 84 -> 143;
                case 85 -> 89;
                case 86 -> 154;
                case 87 -> 92;
                case 88 -> 146;
                case 89 -> 229;
                case 90 -> 53;
                case 91 -> 59;
                case 92 -> 46;
                case 93 -> 235;
                case 94 -> 210;
                case 95 -> 171;
                case 96 -> 213;
                case 97 -> 3;
                case 98 -> 73;
                case 99 -> 147;
                case 100 -> 160;
                case 101 -> 38;
                case 102 -> 72;
                case 103 -> 48;
                case 104 -> 54;
                case 105 -> 81;
                case 106 -> 121;
                case 107 -> 201;
                case 108 -> 176;
                case 109 -> 236;
                case 110 -> 70;
                case 111 -> 18;
                case 112 -> 82;
                case 113 -> 194;
                case 114 -> 215;
                case 115 -> 77;
                case 116 -> 232;
                case 117 -> 98;
                case 118 -> 166;
                case 119 -> 87;
                case 120 -> 24;
                case 121 -> 44;
                case 122 -> 61;
                case 123 -> 174;
                case 124 -> 4;
                case 125 -> 170;
                case 126 -> 234;
                case 127 -> 71;
                case 128 -> 37;
                case 129 -> 47;
                case 130 -> 19;
                case 131 -> 208;
                case 132 -> 30;
                case 133 -> 145;
                case 134 -> 6;
                case 135 -> 139;
                case 136 -> 134;
                case 137 -> 251;
                case 138 -> 148;
                case 139 -> 110;
                case 140 -> 238;
                case 141 -> 113;
                case 142 -> 45;
                case 143 -> 133;
                case 144 -> 36;
                case 145 -> 41;
                case 146 -> 244;
                case 147 -> 214;
                case 148 -> 117;
                case 149 -> 152;
                case 150 -> 39;
                case 151 -> 21;
                case 152 -> 209;
                case 153 -> 60;
                case 154 -> 141;
                case 155 -> 164;
                case 156 -> 198;
                case 157 -> 14;
                case 158 -> 105;
                case 159 -> 199;
                case 160 -> 173;
                case 161 -> 99;
                case 162 -> 242;
                case 163 -> 184;
                case 164 -> 67;
                case 165 -> 50;
                case 166 -> 189;
                case 167 -> 172;
                case 168 -> 119;
                case 169 -> 116;
                case 170 -> 79;
                case 171 -> 200;
                case 172 -> 227;
                case 173 -> 138;
                case 174 -> 25;
                case 175 -> 63;
                case 176 -> 95;
                case 177 -> 162;
                case 178 -> 108;
                case 179 -> 128;
                case 180 -> 20;
                case 181 -> 165;
                case 182 -> 52;
                case 183 -> 149;
                case 184 -> 124;
                case 185 -> 101;
                case 186 -> 202;
                case 187 -> 175;
                case 188 -> 179;
                case 189 -> 94;
                case 190 -> 204;
                case 191 -> 144;
                case 192 -> 187;
                case 193 -> 250;
                case 194 -> 123;
                case 195 -> 157;
                case 196 -> 11;
                case 197 -> 103;
                case 198 -> 1;
                case 199 -> 74;
                case 200 -> 247;
                case 201 -> 181;
                case 202 -> 9;
                case 203 -> 111;
                case 204 -> 217;
                case 205 -> 118;
                case 206 -> 220;
                case 207 -> 27;
                case 208 -> 225;
                case 209 -> 122;
                case 210 -> 218;
                case 211 -> 64;
                case 212 -> 34;
                case 213 -> 23;
                case 214 -> 140;
                case 215 -> 76;
                case 216 -> 158;
                case 217 -> 252;
                case 218 -> 90;
                case 219 -> 230;
                case 220 -> 78;
                case 221 -> 22;
                case 222 -> 58;
                case 223 -> 190;
                case 224 -> 68;
                case 225 -> 195;
                case 226 -> 130;
                case 227 -> 88;
                case 228 -> 32;
                case 229 -> 180;
                case 230 -> 207;
                case 231 -> 80;
                case 232 -> 112;
                case 233 -> 221;
                case 234 -> 125;
                case 235 -> 131;
                case 236 -> 211;
                case 237 -> 0;
                case 238 -> 226;
                case 239 -> 167;
                case 240 -> 155;
                case 241 -> 246;
                case 242 -> 168;
                case 243 -> 193;
                case 244 -> 29;
                case 245 -> 66;
                case 246 -> 8;
                case 247 -> 100;
                case 248 -> 75;
                case 249 -> 35;
                case 250 -> 219;
                case 251 -> 115;
                case 252 -> 241;
                case 253 -> 169;
                case 254 -> 212;
                default -> 97;
            };
            // Two running keys come from the low and high bytes of k XOR mask. Each is reduced by
            // the base value and wrapped back into 0..255; for a low byte of 10 and a base of 40,
            // 10 - 40 = -30 becomes 226.
            int k_0_8 = (k ^ mask) & 0xff;
            k_0_8 -= _base_value;
            if (k_0_8 < 0) {
                k_0_8 += 256;
            }
            int k_8_16 = ((k ^ mask) & 0xffff) >>> 8;
            k_8_16 -= _base_value;
            if (k_8_16 < 0) {
                k_8_16 += 256;
            }
            // Even positions use the low-byte key and odd positions the high-byte key, and the
            // first char is transformed as well. After each XOR, the key is rotated right by three
            // bits within a byte and mixed with the char just produced, so a key of 1 rotates to
            // 32 before the mix.
            for (int i = 0; i < chars.length; ++i) {
                if (i % 2 == 0) {
                    chars[i] ^= k_0_8;
                    k_0_8 = ((k_0_8 >>> 3 | k_0_8 << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] ^= k_8_16;
                    k_8_16 = ((k_8_16 >>> 3 | k_8_16 << 5) ^ chars[i]) & 0xff;
                }
            }
            // Interning makes equal decoded text share one String. Caching it by slot skips the
            // whole loop on later calls with the same slot.
            decodedCache[_original_str_index] = new String(chars).intern();
        }
        return decodedCache[_original_str_index];
    }

    /**
     * Throws any Throwable without a throws clause for it. The cast to T is erased, so the
     * original object is thrown unchanged, and the RuntimeException return type lets a caller
     * write throw rethrow$(t) to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
