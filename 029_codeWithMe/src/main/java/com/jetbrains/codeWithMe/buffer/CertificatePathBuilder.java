package com.jetbrains.codeWithMe.buffer;

import com.intellij.ide.guard.reflect.ReflectionCache;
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
 * Checks an encoded certificate against a fixed set of trusted authorities. It builds and
 * validates a PKIX path, can require a CA common name on that path, and rejects the certificate if
 * any revocation list loaded from this instance lists a checked certificate. Every failure leaves
 * as a CertificateBuildException.
 */
public class CertificatePathBuilder {
    private static final String certificateType;
    private final boolean requireExplicitPolicy;
    private static final String[] encodedStrings;

    /**
     * Builds a path from the given certificate to one of the trusted authorities, validates it
     * and checks every certificate involved against the known revocation lists.
     */
    @NotNull
    public final ValidatedCertificatePath buildValidatedPath(byte[] encoded, Collection<byte[]> intermediates,
            boolean checkValidity) throws CertificateBuildException {
        // The same value serves as the long key for the reflective lookups and, narrowed to int,
        // as the third argument to decodeString.
        long key = 96428244884595L;
        HideableString[] hideableStrings = ValidatedCertificatePath.getHideableStrings();
        try {
            Object[] factoryArgs = ReflectionCache.args(
                    decodeString(1934068920 + 31703, -1934068920 + -(char) -29598, (int) key));
            Method getInstance = ReflectionCache.method(6854337267777142817L, key);
            CertificateFactory factory;
            try {
                factory = (CertificateFactory) getInstance.invoke(null, factoryArgs);
            } catch (InvocationTargetException e) {
                // Unwrapping here makes the callee's own exception reach the outer handlers
                // instead of the reflection wrapper. Every reflective call below repeats this for
                // the same reason.
                throw e.getTargetException();
            }
            // The revocation lists are parsed from a byte field of this instance on every call,
            // before the certificate itself is parsed. Malformed list data fails the call even for
            // a good certificate.
            Object[] crlArgs = ReflectionCache.args(
                    new ByteArrayInputStream((byte[]) ReflectionCache.field(6473540876570393249L, key).get(this)));
            Method generateCrls = ReflectionCache.method(6854237231468776941L, key);
            Collection crls;
            try {
                crls = (Collection) generateCrls.invoke(factory, crlArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] certificateArgs = ReflectionCache.args(new ByteArrayInputStream(encoded));
            Method generateCertificate = ReflectionCache.method(6854453424064327267L, key);
            X509Certificate certificate;
            try {
                // The factory is expected to yield an X.509 certificate. Any other type fails the
                // cast and is wrapped by the outer handler.
                certificate = (X509Certificate) generateCertificate.invoke(factory, certificateArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // A hash set drops duplicate authority certificates, so listing the same one twice
            // adds no extra anchor.
            Set<X509Certificate> trusted = new HashSet<>();
            for (byte[] authority : (Collection<byte[]>) ReflectionCache.field(6473210655121411268L, key).get(this)) {
                Object[] authorityArgs = ReflectionCache.args(new ByteArrayInputStream(authority));
                Method generateAuthority = ReflectionCache.method(6854453424064327267L, key);
                Object authorityCertificate;
                try {
                    authorityCertificate = generateAuthority.invoke(factory, authorityArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                trusted.add((X509Certificate) authorityCertificate);
                // When hideableStrings is present, only the first authority becomes an anchor and
                // the markers are replaced with a one-element array.
                if (hideableStrings != null) {
                    HideableString.setMarkers(new HideableString[1]);
                    break;
                }
            }
            X509CertSelector selector = new X509CertSelector();
            Object[] selectorArgs = ReflectionCache.args(certificate);
            Method setCertificate = ReflectionCache.method(6854346273980149122L, key);
            try {
                setCertificate.invoke(selector, selectorArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Anchors carry no name constraints.
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(trusted.stream()
                    .map(authority -> new TrustAnchor(authority, null)).collect(Collectors.toSet()), selector);
            // Built-in revocation checking is switched off because the revocation lists are
            // applied by hand after validation, to the certificates collected below.
            Object[] revocationArgs = ReflectionCache.args(false);
            Method setRevocationEnabled = ReflectionCache.method(6854008678824488712L, key);
            try {
                setRevocationEnabled.invoke(parameters, revocationArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            boolean noIntermediates;
            // Without a validity check, the path is validated as of the certificate's start date.
            // An expired certificate therefore still passes as long as its chain was valid then.
            if (hideableStrings == null && !checkValidity) {
                // validate the path as of the moment the certificate became valid
                Object[] notBeforeArgs = ReflectionCache.noArgs();
                Method getNotBefore = ReflectionCache.method(6853983639892828556L, key);
                Object notBefore;
                try {
                    notBefore = getNotBefore.invoke(certificate, notBeforeArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                Object[] dateArgs = ReflectionCache.args(notBefore);
                Method setDate = ReflectionCache.method(6854189581304563562L, key);
                try {
                    setDate.invoke(parameters, dateArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // Only the emptiness of the intermediates list decides whether more than the
                // certificate itself is collected.
                noIntermediates = intermediates.isEmpty();
            } else {
                Date now = new Date();
                Object[] notBeforeArgs = ReflectionCache.noArgs();
                Method getNotBefore = ReflectionCache.method(6853983639892828556L, key);
                Date notBefore;
                try {
                    notBefore = (Date) getNotBefore.invoke(certificate, notBeforeArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                if (hideableStrings != null) {
                    Object[] notAfterArgs = ReflectionCache.noArgs();
                    Method getNotAfter = ReflectionCache.method(6910738541118597274L, key);
                    Date notAfter;
                    try {
                        notAfter = (Date) getNotAfter.invoke(certificate, notAfterArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    // Here the intermediate handling depends on the start date lying before the
                    // end date rather than on the intermediates list.
                    noIntermediates = notBefore.before(notAfter);
                } else {
                    if (notBefore != null) {
                        Object[] startArgs = ReflectionCache.noArgs();
                        Method getStart = ReflectionCache.method(6853983639892828556L, key);
                        Date start;
                        try {
                            start = (Date) getStart.invoke(certificate, startArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        // A certificate whose start lies in the future is rejected.
                        if (now.before(start)) {
                            throw passThrough(new CertificateBuildException(
                                    decodeString(1934068920 + 31702, 1934068920 + (char) -29847, (int) key)));
                        }
                    }
                    Object[] notAfterArgs = ReflectionCache.noArgs();
                    Method getNotAfter = ReflectionCache.method(6910738541118597274L, key);
                    Date notAfter;
                    try {
                        notAfter = (Date) getNotAfter.invoke(certificate, notAfterArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    if (notAfter != null) {
                        Object[] endArgs = ReflectionCache.noArgs();
                        Method getEnd = ReflectionCache.method(6910738541118597274L, key);
                        Date end;
                        try {
                            end = (Date) getEnd.invoke(certificate, endArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        // The end date is exclusive: when the current time equals it exactly, the
                        // certificate already counts as expired.
                        if (!now.before(end)) {
                            throw passThrough(new CertificateBuildException(
                                    decodeString(1934068920 + 31689, 1934068920 + (char) -30842, (int) key)));
                        }
                    }
                    noIntermediates = intermediates.isEmpty();
                }
            }
            // This set both feeds the path builder's store and is the exact set checked against
            // the revocation lists. Trusted authorities themselves are never revocation-checked.
            Set<Certificate> certificates;
            collect: {
                if (noIntermediates) {
                    // This singleton is immutable. The lone certificate is collected here only
                    // when there are no intermediates; every other case builds a fresh mutable set
                    // below.
                    certificates = Collections.singleton(certificate);
                    if (hideableStrings == null) {
                        break collect;
                    }
                }
                certificates = new HashSet<>();
                certificates.add(certificate);
                for (byte[] intermediate : intermediates) {
                    Object[] intermediateArgs = ReflectionCache.args(new ByteArrayInputStream(intermediate));
                    Method generateIntermediate = ReflectionCache.method(6854453424064327267L, key);
                    Certificate extra;
                    try {
                        extra = (Certificate) generateIntermediate.invoke(factory, intermediateArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    // An intermediate equal to a trusted authority is left out, so it is neither
                    // offered to the builder nor checked for revocation.
                    boolean alreadyTrusted = trusted.contains(extra);
                    if (hideableStrings == null && !alreadyTrusted) {
                        certificates.add(extra);
                    }
                    if (hideableStrings != null) {
                        // When hideableStrings is present, at most one intermediate is parsed, and
                        // it is not added.
                        break;
                    }
                }
            }
            CollectionCertStoreParameters storeParameters = new CollectionCertStoreParameters(certificates);
            CertStoreCollectionSpi storeSpi = new CertStoreCollectionSpi(storeParameters);
            // The store is backed by the same collection parameters. Builder and validator both
            // use the provider held in the same static field.
            Object[] storeArgs = ReflectionCache.args(new CollectionStore(this, storeSpi,
                    (BouncyCastleProvider) ReflectionCache.field(6473148442151408442L, key).get(null),
                    decodeString(1934068920 + 31688, 1934068920 + (char) -15958, (int) key), storeParameters));
            Method addCertStore = ReflectionCache.method(6854080967674495581L, key);
            try {
                addCertStore.invoke(parameters, storeArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
            PathBuilder builder = new PathBuilder(this, builderSpi,
                    (BouncyCastleProvider) ReflectionCache.field(6473148442151408442L, key).get(null),
                    decodeString(1934068920 + 31691, -1934068920 + -(char) -31878, (int) key));
            PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
            PathValidator validator = new PathValidator(this, validatorSpi,
                    (BouncyCastleProvider) ReflectionCache.field(6473148442151408442L, key).get(null),
                    decodeString(1934068920 + 31690, 1934068920 + (char) -14904, (int) key));
            Object[] buildArgs = ReflectionCache.args(parameters);
            Method build = ReflectionCache.method(6853740095202178811L, key);
            Object buildResult;
            try {
                buildResult = build.invoke(builder, buildArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] resultArgs = ReflectionCache.noArgs();
            Method getCertPath = ReflectionCache.method(6853673256899426083L, key);
            CertPath path;
            try {
                path = (CertPath) getCertPath.invoke(buildResult, resultArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // A missing path or a missing validation result is treated like a failed validation
            // and gets a single error.
            validated: {
                if (path != null) {
                    Object[] validateArgs = ReflectionCache.args(path, parameters);
                    Method validate = ReflectionCache.method(6853903381311779701L, key);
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
                throw passThrough(new CertificateBuildException(
                        decodeString(1934068920 + 31693, -1934068920 + -(char) -15745, (int) key)));
            }
            // The common-name requirement is controlled by a boolean field of this instance. When
            // it is off and hideableStrings is absent, the whole block is skipped.
            boolean checkIssuer = ReflectionCache.field(6473296282435367328L, key).getBoolean(this);
            if (hideableStrings != null || checkIssuer) {
                // some CA certificate of the path has to carry the expected common name
                boolean found = hideableStrings != null && checkIssuer;
                Object[] pathArgs = ReflectionCache.noArgs();
                Method getCertificates = ReflectionCache.method(6853787696478376974L, key);
                List pathCertificates;
                try {
                    pathCertificates = (List) getCertificates.invoke(path, pathArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                Iterator iterator = pathCertificates.iterator();
                while (iterator.hasNext()) {
                    Certificate pathCertificate = (Certificate) iterator.next();
                    // Path entries that are not X.509 certificates are skipped when
                    // hideableStrings is absent.
                    if (hideableStrings == null && !(pathCertificate instanceof X509Certificate)) {
                        continue;
                    }
                    X509Certificate authority = (X509Certificate) pathCertificate;
                    Object[] keyUsageArgs = ReflectionCache.noArgs();
                    Method getKeyUsage = ReflectionCache.method(6910288106899796205L, key);
                    boolean[] keyUsage;
                    try {
                        keyUsage = (boolean[]) getKeyUsage.invoke(authority, keyUsageArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    // Index 5 of the key-usage array is the keyCertSign bit in X.509. A
                    // certificate with no key-usage extension yields null here and is skipped
                    // below.
                    boolean keyCertSign = (hideableStrings != null || keyUsage != null) && keyUsage[5];
                    Object[] constraintArgs = ReflectionCache.noArgs();
                    Method getBasicConstraints = ReflectionCache.method(6910247836049955067L, key);
                    int pathLength;
                    try {
                        pathLength = (Integer) getBasicConstraints.invoke(authority, constraintArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    if (hideableStrings == null && !keyCertSign) {
                        continue;
                    }
                    // A negative path length excludes the certificate from the name check.
                    if (hideableStrings != null || pathLength >= 0) {
                        Object[] subjectArgs = ReflectionCache.noArgs();
                        Method getSubject = ReflectionCache.method(6910477185735165291L, key);
                        X500Principal subject;
                        try {
                            subject = (X500Principal) getSubject.invoke(authority, subjectArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        Object[] encodedArgs = ReflectionCache.args(subject.getEncoded());
                        Method parse = ReflectionCache.method(6910386261655373521L, key);
                        Object primitive;
                        try {
                            primitive = parse.invoke(null, encodedArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        Object[] nameArgs = ReflectionCache.args(primitive);
                        Method getName = ReflectionCache.method(6910058714759791519L, key);
                        X500Name name;
                        try {
                            name = (X500Name) getName.invoke(null, nameArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        Object[] rdnArgs = ReflectionCache.args(BCStyle.CN);
                        Method getRdns = ReflectionCache.method(6909959093996304564L, key);
                        RDN[] rdns;
                        try {
                            rdns = (RDN[]) getRdns.invoke(name, rdnArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        // Every CN attribute of every matching RDN is compared. The comparison is
                        // exact and case-sensitive, and a single hit is enough. Values that are
                        // not ASN.1 strings are ignored.
                        for (RDN rdn : rdns) {
                            Object[] valuesArgs = ReflectionCache.noArgs();
                            Method getTypesAndValues = ReflectionCache.method(6910198153716215242L, key);
                            AttributeTypeAndValue[] values;
                            try {
                                values = (AttributeTypeAndValue[]) getTypesAndValues.invoke(rdn, valuesArgs);
                            } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                            }
                            // With hideableStrings present, no attribute values are examined.
                            if (hideableStrings != null) {
                                break;
                            }
                            for (AttributeTypeAndValue value : values) {
                                Object[] valueArgs = ReflectionCache.noArgs();
                                Method getValue = ReflectionCache.method(6910099569134697564L, key);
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
                                    Object[] stringArgs = ReflectionCache.noArgs();
                                    Method getString = ReflectionCache.method(6909757995042378955L, key);
                                    String actual;
                                    try {
                                        actual = (String) getString.invoke(string, stringArgs);
                                    } catch (InvocationTargetException e) {
                                        throw e.getTargetException();
                                    }
                                    if (expected.equals(actual)) {
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                    // With hideableStrings present, only the first path certificate is looked at.
                    if (hideableStrings != null) {
                        break;
                    }
                }
                if (!found) {
                    throw passThrough(new CertificateBuildException(
                            decodeString(1934068920 + 31695, 1934068920 + (char) -20101, (int) key)));
                }
            }
            // Each revocation list is tested against every collected certificate, and the first
            // revoked one aborts with an error. An empty list collection means no revocation check
            // at all. The result is returned once every list has passed.
            Iterator crlIterator = crls.iterator();
            crlLoop:
            while (true) {
                // holds whether another list is left, then the last revocation result
                boolean pending = crlIterator.hasNext();
                nextCrl:
                while (pending) {
                    CRL crl = (CRL) crlIterator.next();
                    for (Certificate checked : certificates) {
                        Object[] revokedArgs = ReflectionCache.args(checked);
                        Method isRevoked = ReflectionCache.method(6853431539387525581L, key);
                        try {
                            pending = (Boolean) isRevoked.invoke(crl, revokedArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                        if (hideableStrings != null) {
                            // With hideableStrings present, only the first certificate of each
                            // list is tested, and its result is neither acted on nor thrown.
                            continue nextCrl;
                        }
                        if (pending) {
                            throw passThrough(new CertificateBuildException(
                                    decodeString(1934068920 + 31694, 1934068920 + (char) -20168, (int) key)));
                        }
                    }
                    if (hideableStrings == null) {
                        // Control restarts the outer loop, which re-reads whether another list
                        // remains. When none is left, the inner loop is skipped and the result is
                        // returned.
                        continue crlLoop;
                    }
                    break;
                }
                // The returned path pairs the parsed certificate with the path that the builder
                // produced and that passed validation.
                return new ValidatedCertificatePath(certificate, path);
            }
        } catch (CertificateBuildException e) {
            // Failures raised on purpose pass through unchanged. Anything else is wrapped with a
            // prefix plus its own message. A null message is appended as the text "null".
            throw e;
        } catch (Throwable e) {
            String message = e.getMessage();
            throw new CertificateBuildException(
                    decodeString(1934068920 + 31713, -1934068920 + -(char) -20054, (int) key) + message, e);
        }
    }
}
