/*
 * Validates an X.509 certificate by building and checking a PKIX certificate path, then applies an
 * issuer-name check and a CRL check before returning the parsed certificate and its chain.
 * buildPath drives the whole flow. It parses every input with one CertificateFactory and builds
 * PKIXBuilderParameters from trust anchors, a target selector, an optional date and an in-memory
 * certificate store. It then builds a path with a Bouncy Castle builder SPI and validates that
 * path with a Bouncy Castle validator SPI. Calls on the factory, certificates, parameters, builder
 * and validator go through a Method or Field that ArgPacker looks up by a numeric id and a shared
 * seed, with arguments packed into an Object array. Messages, type names and the expected issuer
 * name come from decodeString, and every failure leaves buildPath as a CertPathException.
 */
package com.jetbrains.codeWithMe.auth;

import com.jetbrains.codeWithMe.Q.CertPathValidatorAdapter;
import com.jetbrains.codeWithMe.certpath.CertPathBuilderAdapter;
import com.jetbrains.codeWithMe.invite.CertPathException;
import com.jetbrains.codeWithMe.invite.CertStoreProvider;
import com.jetbrains.codeWithMe.model.ArgPacker;
import com.jetbrains.codeWithMe.lobby.HideableString;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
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

public class CertificatePathValidator {
  private static final String builderAlgorithm;
  private static final String label;
  private static final String certStoreAlgorithm;
  public static final String ALGORITHM_NAME;
  /**
   * Holds the byte array passed to the constructor by reference, not a copy, so later changes to
   * the caller's array are seen here.
   */
  private final byte[] encodedCertificate;
  private final boolean checkValidity;
  /**
   * Created once when the class loads and shared by every instance of the class.
   */
  private static final BouncyCastleProvider bcProvider;
  private static final String[] encodedStrings;

  /**
   * Only stores its arguments. No parsing or checking happens until buildPath runs.
   */
  public CertificatePathValidator(byte[] encodedCertificate, boolean checkValidity, boolean strict) {
    this.encodedCertificate = encodedCertificate;
    this.checkValidity = checkValidity;
    this.strict = strict;
  }

  // The encoded string table is not part of this build: it stays empty and decodes to "".
  static {
    // Both string tables must exist before the decodeString calls below, because decodeString
    // reads encodedStrings and writes into decodedStrings.
    encodedStrings = new String[0];
    decodedStrings = new String[0];
    builderAlgorithm = decodeString(0, 0, 0);
    label = decodeString(0, 0, 0);
    certStoreAlgorithm = decodeString(0, 0, 0);
    ALGORITHM_NAME = decodeString(0, 0, 0);
    // Created after the string fields. It does not depend on them, so it is the last step of class
    // setup.
    bcProvider = new BouncyCastleProvider();
  }

  /**
   * Returns a non-null result holding the parsed target and its validated path, or throws
   * CertPathException. trustedIntermediates only adds certificates to the store the builder
   * searches; they are never trust anchors. When disableChecks is set, no validation date is
   * placed on the parameters, and the certificate's own dates are compared with the current time
   * instead.
   */
  @NotNull
  public final ValidationResult buildPath(
    byte[] certificateBytes,
    Collection<byte[]> trustedIntermediates,
    boolean disableChecks
  ) throws CertPathException {
    // The same seed goes to every ArgPacker lookup in this method and, cast to int, is the last
    // argument of every decodeString call here.
    long seed = 27837134386077L;
    // Read once and reused throughout. When it is true, several loops below stop after their first
    // element and several skip conditions are bypassed.
    boolean flagged = ValidationResult.isFlagged();
    try {
      // Every library call below follows one pattern: pack the arguments, look up the Method by id
      // and seed, then invoke it. The target here is null, so this lookup is a static method, and
      // its result is the single factory used for every parse in this call.
      Object[] factoryArgs = ArgPacker.packArgs(decodeString(-1451338110 - 2873, 1451338110 + 13746, (int) seed));
      Method getFactory = ArgPacker.resolveMethod(-5695218537360607390L, seed);
      CertificateFactory certFactory;
      try {
        certFactory = (CertificateFactory) getFactory.invoke(null, factoryArgs);
      } catch (InvocationTargetException ex) {
        // Method.invoke wraps whatever the target throws in InvocationTargetException. Rethrowing
        // the target exception lets the outer handler see and wrap the real cause, and each later
        // call repeats this unwrapping.
        throw ex.getTargetException();
      }

      // The CRL bytes come from a byte[] field of this instance, not from a parameter. They are
      // parsed before the target, so a malformed CRL blob fails first. The resulting collection
      // may be empty and is used only by the revocation loop at the end.
      Object[] crlArgs = ArgPacker.packArgs(new ByteArrayInputStream((byte[]) ArgPacker.resolveField(-5316414385906338383L, seed).get(this)));
      Method generateCrls = ArgPacker.resolveMethod(-5695149778435863708L, seed);
      Collection crls;
      try {
        crls = (Collection) generateCrls.invoke(certFactory, crlArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }

      // The cast to X509Certificate turns a non-X.509 result into a ClassCastException, which the
      // outer handler wraps like any other failure.
      Object[] certificateArgs = ArgPacker.packArgs(new ByteArrayInputStream(certificateBytes));
      Method generateCertificate = ArgPacker.resolveMethod(-5696755423026313795L, seed);
      X509Certificate certificate;
      try {
        certificate = (X509Certificate) generateCertificate.invoke(certFactory, certificateArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }

      // The trusted certificates come from a Collection<byte[]> field of this instance. Collecting
      // them in a HashSet drops duplicates, because Certificate.equals compares encoded forms.
      Set<X509Certificate> trustAnchors = new HashSet<>();
      for (byte[] bytes : (Collection<byte[]>) ArgPacker.resolveField(-5316341167870240157L, seed).get(this)) {
        Object[] anchorArgs = ArgPacker.packArgs(new ByteArrayInputStream(bytes));
        Method generateAnchor = ArgPacker.resolveMethod(-5696755423026313795L, seed);
        Object trustedCertificate;
        try {
          trustedCertificate = generateAnchor.invoke(certFactory, anchorArgs);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        trustAnchors.add((X509Certificate) trustedCertificate);
        // On the flagged path, the loop flips HideableString's marked state and keeps only the
        // first trusted certificate.
        if (flagged) {
          HideableString.setMarked(!HideableString.isMarked());
          break;
        }
      }

      // The selector restricts the builder to paths that end at exactly this parsed certificate.
      X509CertSelector targetConstraints = new X509CertSelector();
      Object[] selectorArgs = ArgPacker.packArgs(certificate);
      Method setTarget = ArgPacker.resolveMethod(-5696640471010499925L, seed);
      try {
        setTarget.invoke(targetConstraints, selectorArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      // Each trusted certificate becomes a TrustAnchor with no name constraints. If the set is
      // empty, this constructor throws InvalidAlgorithmParameterException, which the outer handler
      // wraps.
      PKIXBuilderParameters clientTrustStore = new PKIXBuilderParameters(
        trustAnchors.stream().map(it -> new TrustAnchor(it, null)).collect(Collectors.toSet()),
        targetConstraints
      );
      // One boolean option on the parameters is set to false before any date or store is added.
      Object[] optionArgs = ArgPacker.packArgs(false);
      Method setOption = ArgPacker.resolveMethod(-5696615585083951463L, seed);
      try {
        setOption.invoke(clientTrustStore, optionArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }

      boolean useSingleton;
      if (!flagged && !disableChecks) {
        // Validate the chain as of the start of the certificate's validity period.
        Object[] startArgs = ArgPacker.packArgs();
        // The lookup takes no arguments and is invoked on the target certificate. Its result is
        // passed straight to the date setter without a cast.
        Method getStart = ArgPacker.resolveMethod(-5696542084367296245L, seed);
        Object start;
        try {
          start = getStart.invoke(certificate, startArgs);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        Object[] dateArgs = ArgPacker.packArgs(start);
        Method setDate = ArgPacker.resolveMethod(-5697022664746251588L, seed);
        try {
          setDate.invoke(clientTrustStore, dateArgs);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        // Without intermediates, the store needs only the target certificate.
        useSingleton = trustedIntermediates.isEmpty();
      } else {
        // No date is placed on the parameters in this branch, so PKIX uses the current time. Here
        // 'now' is captured once, and both bounds below are compared against that same instant.
        Date now = new Date();
        Object[] startArgs = ArgPacker.packArgs();
        Method getStart = ArgPacker.resolveMethod(-5696542084367296245L, seed);
        Date notBeforeDate;
        try {
          notBeforeDate = (Date) getStart.invoke(certificate, startArgs);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        if (flagged) {
          Object[] endArgs = ArgPacker.packArgs();
          Method getEnd = ArgPacker.resolveMethod(-5762014129554370236L, seed);
          Date notAfterDate;
          try {
            notAfterDate = (Date) getEnd.invoke(certificate, endArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          // Reached only on the flagged path. It compares the two certificate dates with each
          // other rather than with the current time.
          useSingleton = notBeforeDate.before(notAfterDate);
        } else {
          // A null first date skips the lower-bound check entirely.
          if (notBeforeDate != null) {
            Object[] recheckStartArgs = ArgPacker.packArgs();
            Method recheckStart = ArgPacker.resolveMethod(-5696542084367296245L, seed);
            Date validFrom;
            try {
              validFrom = (Date) recheckStart.invoke(certificate, recheckStartArgs);
            } catch (InvocationTargetException ex) {
              throw ex.getTargetException();
            }
            // For example, if now is 10:00 and validFrom is 11:00, then now.before(validFrom) is
            // true and the call fails as not yet valid.
            if (now.before(validFrom)) {
              throw passThrough(new CertPathException(decodeString(-1451338110 - 2874, -1451338110 - 1303, (int) seed)));
            }
          }
          Object[] endArgs = ArgPacker.packArgs();
          Method getEnd = ArgPacker.resolveMethod(-5762014129554370236L, seed);
          Date notAfterDate;
          try {
            notAfterDate = (Date) getEnd.invoke(certificate, endArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          // A null second date likewise skips the upper-bound check.
          if (notAfterDate != null) {
            Object[] recheckEndArgs = ArgPacker.packArgs();
            Method recheckEnd = ArgPacker.resolveMethod(-5762014129554370236L, seed);
            Date validUntil;
            try {
              validUntil = (Date) recheckEnd.invoke(certificate, recheckEndArgs);
            } catch (InvocationTargetException ex) {
              throw ex.getTargetException();
            }
            // The upper bound is exclusive. If validUntil is exactly 10:00 and now is 10:00,
            // before() is false, so the certificate is rejected at that instant.
            if (!now.before(validUntil)) {
              throw passThrough(new CertPathException(decodeString(-1451338110 - 2875, 1451338110 + 15643, (int) seed)));
            }
          }
          useSingleton = trustedIntermediates.isEmpty();
        }
      }

      Set<Certificate> certStore;
      // An immutable singleton is enough when nothing else will be added. Otherwise a mutable
      // HashSet is built with the target first.
      if (useSingleton && !flagged) {
        certStore = Collections.singleton(certificate);
      } else {
        certStore = new HashSet<>();
        certStore.add(certificate);
        // Intermediates that are already trust anchors are not added to the store.
        for (byte[] bytes : trustedIntermediates) {
          Object[] intermediateArgs = ArgPacker.packArgs(new ByteArrayInputStream(bytes));
          Method generateIntermediate = ArgPacker.resolveMethod(-5696755423026313795L, seed);
          Certificate intermediate;
          try {
            intermediate = (Certificate) generateIntermediate.invoke(certFactory, intermediateArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          // contains uses Certificate.equals, which compares encodings. An intermediate
          // byte-identical to a trust anchor is therefore left out of the store, but it can still
          // serve as an anchor.
          boolean trusted = trustAnchors.contains(intermediate);
          if (!flagged && !trusted) {
            certStore.add(intermediate);
          }
          if (flagged) {
            break;
          }
        }
      }

      // The store set goes into a Bouncy Castle collection SPI. That SPI is wrapped in
      // CertStoreProvider together with the static provider read by id and a decoded type name,
      // and the wrapper is added to the parameters as a store.
      CollectionCertStoreParameters params = new CollectionCertStoreParameters(certStore);
      CertStoreCollectionSpi collectionSpi = new CertStoreCollectionSpi(params);
      Object[] storeArgs = ArgPacker.packArgs(new CertStoreProvider(this, collectionSpi,
        (BouncyCastleProvider) ArgPacker.resolveField(-5316249571879598680L, seed).get(null),
        decodeString(-1451338110 - 2876, 1451338110 + 2024, (int) seed), params));
      Method addStore = ArgPacker.resolveMethod(-5696917440442745425L, seed);
      try {
        addStore.invoke(clientTrustStore, storeArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }

      // A fresh builder SPI and validator SPI are created on each call, so no path state carries
      // over between calls. Each is wrapped with this instance, the shared provider and a decoded
      // algorithm name.
      PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
      CertPathBuilderAdapter builder = new CertPathBuilderAdapter(this, builderSpi,
        (BouncyCastleProvider) ArgPacker.resolveField(-5316249571879598680L, seed).get(null),
        decodeString(-1451338110 - 2877, 1451338110 + 12870, (int) seed));
      PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
      CertPathValidatorAdapter validator = new CertPathValidatorAdapter(this, validatorSpi,
        (BouncyCastleProvider) ArgPacker.resolveField(-5316249571879598680L, seed).get(null),
        decodeString(-1451338110 - 2878, -1451338110 - 1349, (int) seed));

      // The builder searches from the target selector through the added store toward one of the
      // trust anchors. A failed search throws from inside invoke and ends up wrapped by the outer
      // handler.
      Object[] buildArgs = ArgPacker.packArgs(clientTrustStore);
      Method build = ArgPacker.resolveMethod(-5696876244011360949L, seed);
      Object builderResult;
      try {
        builderResult = build.invoke(builder, buildArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      Object[] pathArgs = ArgPacker.packArgs();
      Method getPath = ArgPacker.resolveMethod(-5696838914376321451L, seed);
      CertPath certPath;
      try {
        certPath = (CertPath) getPath.invoke(builderResult, pathArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      // A null path from the builder result is rejected explicitly rather than left to fail later.
      if (certPath == null) {
        throw passThrough(new CertPathException(decodeString(-1451338110 - 2879, -1451338110 - 14343, (int) seed)));
      }
      // Validation reuses the same parameters, so it sees the same anchors, date, option and store
      // as the build.
      Object[] validateArgs = ArgPacker.packArgs(certPath, clientTrustStore);
      Method validate = ArgPacker.resolveMethod(-5696175283568978744L, seed);
      CertPathValidatorResult validatorResult;
      try {
        validatorResult = (CertPathValidatorResult) validate.invoke(validator, validateArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      if (validatorResult == null) {
        // Uses the same message entry as the null-path case above.
        throw passThrough(new CertPathException(decodeString(-1451338110 - 2879, -1451338110 - 14343, (int) seed)));
      }

      // A boolean field of this instance, read by id, decides whether the issuer-name check runs
      // at all.
      boolean issuerCheck = ArgPacker.resolveField(-5315620708951152118L, seed).getBoolean(this);
      if (flagged || issuerCheck) {
        // Some CA certificate in the path must carry the expected issuer common name.
        boolean issuerFound = flagged && issuerCheck;
        Object[] chainArgs = ArgPacker.packArgs();
        Method getCertificates = ArgPacker.resolveMethod(-5696135939722080592L, seed);
        List chain;
        try {
          chain = (List) getCertificates.invoke(certPath, chainArgs);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        Iterator chainIterator = chain.iterator();
        while (chainIterator.hasNext()) {
          Certificate certInChain = (Certificate) chainIterator.next();
          // Certificates that are not X.509 are skipped, since key usage and issuer lookups need
          // the X.509 type.
          if (!flagged && !(certInChain instanceof X509Certificate)) {
            continue;
          }
          X509Certificate x509Certificate = (X509Certificate) certInChain;
          Object[] usageArgs = ArgPacker.packArgs();
          Method getKeyUsage = ArgPacker.resolveMethod(-5761889054069007561L, seed);
          boolean[] keyUsage;
          try {
            keyUsage = (boolean[]) getKeyUsage.invoke(x509Certificate, usageArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          // Index 5 in the X.509 key-usage bit order is keyCertSign. For example, a leaf whose key
          // usage has only digitalSignature set has index 5 false and is skipped, and so is a
          // certificate with no key-usage extension.
          boolean signsCertificates = (flagged || keyUsage != null) && keyUsage[5];
          Object[] constraintArgs = ArgPacker.packArgs();
          Method getConstraints = ArgPacker.resolveMethod(-5761824579926397280L, seed);
          int pathLength;
          try {
            pathLength = (Integer) getConstraints.invoke(x509Certificate, constraintArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          // The constraint lookup result is cast to Integer, and any negative value also skips the
          // certificate. Only certificates that can sign certificates reach the name comparison.
          if (!flagged && (!signsCertificates || pathLength < 0)) {
            continue;
          }

          // The name taken here is the issuer of the CA certificate, not its subject. The check
          // therefore asks who signed each qualifying certificate.
          Object[] issuerArgs = ArgPacker.packArgs();
          Method getIssuer = ArgPacker.resolveMethod(-5762337539102603132L, seed);
          X500Principal issuer;
          try {
            issuer = (X500Principal) getIssuer.invoke(x509Certificate, issuerArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          // The issuer's DER encoding is parsed by one static lookup and turned into an X500Name
          // by another, so the common-name RDNs can be read with BCStyle.CN.
          Object[] parseArgs = ArgPacker.packArgs(issuer.getEncoded());
          Method parseIssuer = ArgPacker.resolveMethod(-5762238528223611579L, seed);
          Object parsedIssuer;
          try {
            parsedIssuer = parseIssuer.invoke(null, parseArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          Object[] nameArgs = ArgPacker.packArgs(parsedIssuer);
          Method toName = ArgPacker.resolveMethod(-5762204015361408206L, seed);
          X500Name issuer500Name;
          try {
            issuer500Name = (X500Name) toName.invoke(null, nameArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          Object[] rdnArgs = ArgPacker.packArgs(BCStyle.CN);
          Method getRdns = ArgPacker.resolveMethod(-5762122068758431126L, seed);
          RDN[] rdns;
          try {
            rdns = (RDN[]) getRdns.invoke(issuer500Name, rdnArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }

          // A name can hold several CN RDNs, and an RDN can hold several attributes. Every
          // attribute value is examined, and one match is enough.
          for (RDN rdn : rdns) {
            Object[] valuesArgs = ArgPacker.packArgs();
            Method getTypesAndValues = ArgPacker.resolveMethod(-5761457386235368939L, seed);
            AttributeTypeAndValue[] attrTypeValues;
            try {
              attrTypeValues = (AttributeTypeAndValue[]) getTypesAndValues.invoke(rdn, valuesArgs);
            } catch (InvocationTargetException ex) {
              throw ex.getTargetException();
            }
            if (flagged) {
              break;
            }
            for (AttributeTypeAndValue attrTypeValue : attrTypeValues) {
              Object[] valueArgs = ArgPacker.packArgs();
              Method getValue = ArgPacker.resolveMethod(-5761379700565656552L, seed);
              ASN1Encodable value;
              try {
                value = (ASN1Encodable) getValue.invoke(attrTypeValue, valueArgs);
              } catch (InvocationTargetException ex) {
                throw ex.getTargetException();
              }
              // Only string-typed ASN.1 values are compared, and the comparison is exact and
              // case-sensitive. Values of other types are ignored, never rejected.
              if (value instanceof ASN1String) {
                String expectedIssuer = decodeString(-1451338110 - 2880, -1451338110 - 16955, (int) seed);
                Object[] stringArgs = ArgPacker.packArgs();
                Method getString = ArgPacker.resolveMethod(-5761314525193296896L, seed);
                String actualIssuer;
                try {
                  actualIssuer = (String) getString.invoke((ASN1String) value, stringArgs);
                } catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
                }
                if (expectedIssuer.equals(actualIssuer)) {
                  issuerFound = true;
                }
              }
            }
          }
          if (flagged) {
            break;
          }
        }
        // Reached only after every path certificate has been examined. Without a match, the whole
        // validation fails even though PKIX accepted the path.
        if (!issuerFound) {
          throw passThrough(new CertPathException(decodeString(-1451338110 - 2881, 1451338110 - 2639, (int) seed)));
        }
      }

      // The revocation check runs after PKIX validation and the issuer check. Each CRL is tested
      // against every certificate in certStore, which holds the target plus the intermediates that
      // were added, not the trust anchors. With 2 CRLs and 3 stored certificates, up to 6 tests
      // run, and the first revoked hit throws.
      Iterator crlIterator = crls.iterator();
      boolean moreCrls = crlIterator.hasNext();
      while (moreCrls) {
        CRL crl = (CRL) crlIterator.next();
        // Cleared before the inner loop and refreshed from the iterator afterwards. This keeps the
        // loop equivalent to walking each CRL once, and an empty collection skips the loop
        // entirely.
        moreCrls = false;
        for (Certificate certInStore : certStore) {
          Object[] revokedArgs = ArgPacker.packArgs(certInStore);
          Method isRevoked = ArgPacker.resolveMethod(-5696030936001334857L, seed);
          boolean revoked;
          try {
            revoked = (Boolean) isRevoked.invoke(crl, revokedArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          if (flagged) {
            moreCrls = revoked;
            break;
          }
          if (revoked) {
            throw passThrough(new CertPathException(decodeString(-1451338110 - 2882, -1451338110 - 14129, (int) seed)));
          }
        }
        if (!flagged) {
          moreCrls = crlIterator.hasNext();
        }
      }

      // The returned certificate is the one parsed from certificateBytes. The path is the one the
      // builder produced and the validator accepted.
      return new ValidationResult(
        certificate,
        certPath
      );
    } catch (CertPathException e) {
      // CertPathExceptions pass through unchanged, including those raised by the explicit checks
      // above, so their messages are not prefixed twice.
      throw e;
    } catch (Throwable t) {
      String ms = t.getMessage();
      // Every other Throwable, including Errors and unwrapped invoke targets, becomes a
      // CertPathException with the cause attached. If the cause has no message, string
      // concatenation appends the text "null".
      throw new CertPathException(decodeString(-1451338110 - 2851, -1451338110 - -8082, (int) seed) + ms, t);
    }
  }

  // Decodes an entry of the encoded string table once and caches the result.
  private static String decodeString(int idx1, int idx2, int removeLater) {
    if (encodedStrings.length == 0) return "";
    // The table index is the first argument XORed with the seed and a fixed mask, then cut to its
    // low 16 bits. Any int input therefore maps into the range 0 to 65535.
    int idx = (idx1 ^ removeLater ^ 0xfffff8d2) & 65535;
    // A null slot means this entry has not been decoded yet, and a filled slot is returned
    // directly.
    if (decodedStrings[idx] == null) {
      char[] encoded = encodedStrings[idx].toCharArray();
      int p;
      // The low byte of the first encoded character selects a key byte from this fixed mapping.
      // Values 0 to 254 are listed and 255 falls to the default.
      switch (encoded[0] & 255) {
        case 0:
          p = 169;
          break;
        case 1:
          p = 70;
          break;
        case 2:
          p = 174;
          break;
        case 3:
          p = 193;
          break;
        case 4:
          p = 71;
          break;
        case 5:
          p = 7;
          break;
        case 6:
          p = 43;
          break;
        case 7:
          p = 21;
          break;
        case 8:
          p = 68;
          break;
        case 9:
          p = 67;
          break;
        case 10:
          p = 51;
          break;
        case 11:
          p = 130;
          break;
        case 12:
          p = 180;
          break;
        case 13:
          p = 168;
          break;
        case 14:
          p = 250;
          break;
        case 15:
          p = 145;
          break;
        case 16:
          p = 202;
          break;
        case 17:
          p = 133;
          break;
        case 18:
          p = 33;
          break;
        case 19:
          p = 231;
          break;
        case 20:
          p = 26;
          break;
        case 21:
          p = 136;
          break;
        case 22:
          p = 181;
          break;
        case 23:
          p = 56;
          break;
        case 24:
          p = 119;
          break;
        case 25:
          p = 100;
          break;
        case 26:
          p = 201;
          break;
        case 27:
          p = 214;
          break;
        case 28:
          p = 105;
          break;
        case 29:
          p = 226;
          break;
        case 30:
          p = 131;
          break;
        case 31:
          p = 50;
          break;
        case 32:
          p = 191;
          break;
        case 33:
          p = 218;
          break;
        case 34:
          p = 40;
          break;
        case 35:
          p = 252;
          break;
        case 36:
          p = 94;
          break;
        case 37:
          p = 232;
          break;
        case 38:
          p = 82;
          break;
        case 39:
          p = 241;
          break;
        case 40:
          p = 125;
          break;
        case 41:
          p = 4;
          break;
        case 42:
          p = 205;
          break;
        case 43:
          p = 112;
          break;
        case 44:
          p = 246;
          break;
        case 45:
          p = 6;
          break;
        case 46:
          p = 251;
          break;
        case 47:
          p = 91;
          break;
        case 48:
          p = 139;
          break;
        case 49:
          p = 55;
          break;
        case 50:
          p = 204;
          break;
        case 51:
          p = 12;
          break;
        case 52:
          p = 224;
          break;
        case 53:
          p = 221;
          break;
        case 54:
          p = 60;
          break;
        case 55:
          p = 234;
          break;
        case 56:
          p = 147;
          break;
        case 57:
          p = 118;
          break;
        case 58:
          p = 5;
          break;
        case 59:
          p = 166;
          break;
        case 60:
          p = 146;
          break;
        case 61:
          p = 237;
          break;
        case 62:
          p = 195;
          break;
        case 63:
          p = 244;
          break;
        case 64:
          p = 115;
          break;
        case 65:
          p = 124;
          break;
        case 66:
          p = 211;
          break;
        case 67:
          p = 84;
          break;
        case 68:
          p = 154;
          break;
        case 69:
          p = 212;
          break;
        case 70:
          p = 196;
          break;
        case 71:
          p = 141;
          break;
        case 72:
          p = 48;
          break;
        case 73:
          p = 127;
          break;
        case 74:
          p = 18;
          break;
        case 75:
          p = 182;
          break;
        case 76:
          p = 101;
          break;
        case 77:
          p = 10;
          break;
        case 78:
          p = 184;
          break;
        case 79:
          p = 153;
          break;
        case 80:
          p = 80;
          break;
        case 81:
          p = 194;
          break;
        case 82:
          p = 197;
          break;
        case 83:
          p = 175;
          break;
        case 84:
          p = 167;
          break;
        case 85:
          p = 83;
          break;
        case 86:
          p = 9;
          break;
        case 87:
          p = 104;
          break;
        case 88:
          p = 132;
          break;
        case 89:
          p = 34;
          break;
        case 90:
          p = 25;
          break;
        case 91:
          p = 30;
          break;
        case 92:
          p = 110;
          break;
        case 93:
          p = 228;
          break;
        case 94:
          p = 138;
          break;
        case 95:
          p = 63;
          break;
        case 96:
          p = 164;
          break;
        case 97:
          p = 249;
          break;
        case 98:
          p = 233;
          break;
        case 99:
          p = 235;
          break;
        case 100:
          p = 208;
          break;
        case 101:
          p = 192;
          break;
        case 102:
          p = 121;
          break;
        case 103:
          p = 96;
          break;
        case 104:
          p = 113;
          break;
        case 105:
          p = 76;
          break;
        case 106:
          p = 52;
          break;
        case 107:
          p = 58;
          break;
        case 108:
          p = 217;
          break;
        case 109:
          p = 39;
          break;
        case 110:
          p = 122;
          break;
        case 111:
          p = 137;
          break;
        case 112:
          p = 106;
          break;
        case 113:
          p = 142;
          break;
        case 114:
          p = 203;
          break;
        case 115:
          p = 248;
          break;
        case 116:
          p = 229;
          break;
        case 117:
          p = 189;
          break;
        case 118:
          p = 188;
          break;
        case 119:
          p = 111;
          break;
        case 120:
          p = 162;
          break;
        case 121:
          p = 69;
          break;
        case 122:
          p = 159;
          break;
        case 123:
          p = 46;
          break;
        case 124:
          p = 140;
          break;
        case 125:
          p = 254;
          break;
        case 126:
          p = 129;
          break;
        case 127:
          p = 220;
          break;
        case 128:
          p = 36;
          break;
        case 129:
          p = 187;
          break;
        case 130:
          p = 209;
          break;
        case 131:
          p = 183;
          break;
        case 132:
          p = 2;
          break;
        case 133:
          p = 120;
          break;
        case 134:
          p = 245;
          break;
        case 135:
          p = 47;
          break;
        case 136:
          p = 57;
          break;
        case 137:
          p = 200;
          break;
        case 138:
          p = 54;
          break;
        case 139:
          p = 35;
          break;
        case 140:
          p = 95;
          break;
        case 141:
          p = 86;
          break;
        case 142:
          p = 158;
          break;
        case 143:
          p = 49;
          break;
        case 144:
          p = 223;
          break;
        case 145:
          p = 126;
          break;
        case 146:
          p = 77;
          break;
        case 147:
          p = 59;
          break;
        case 148:
          p = 99;
          break;
        case 149:
          p = 1;
          break;
        case 150:
          p = 23;
          break;
        case 151:
          p = 53;
          break;
        case 152:
          p = 116;
          break;
        case 153:
          p = 61;
          break;
        case 154:
          p = 107;
          break;
        case 155:
          p = 128;
          break;
        case 156:
          p = 98;
          break;
        case 157:
          p = 190;
          break;
        case 158:
          p = 45;
          break;
        case 159:
          p = 8;
          break;
        case 160:
          p = 247;
          break;
        case 161:
          p = 92;
          break;
        case 162:
          p = 225;
          break;
        case 163:
          p = 219;
          break;
        case 164:
          p = 243;
          break;
        case 165:
          p = 215;
          break;
        case 166:
          p = 103;
          break;
        case 167:
          p = 172;
          break;
        case 168:
          p = 185;
          break;
        case 169:
          p = 206;
          break;
        case 170:
          p = 198;
          break;
        case 171:
          p = 29;
          break;
        case 172:
          p = 64;
          break;
        case 173:
          p = 222;
          break;
        case 174:
          p = 236;
          break;
        case 175:
          p = 14;
          break;
        case 176:
          p = 135;
          break;
        case 177:
          p = 144;
          break;
        case 178:
          p = 74;
          break;
        case 179:
          p = 19;
          break;
        case 180:
          p = 102;
          break;
        case 181:
          p = 151;
          break;
        case 182:
          p = 73;
          break;
        case 183:
          p = 37;
          break;
        case 184:
          p = 148;
          break;
        case 185:
          p = 88;
          break;
        case 186:
          p = 171;
          break;
        case 187:
          p = 32;
          break;
        case 188:
          p = 210;
          break;
        case 189:
          p = 157;
          break;
        case 190:
          p = 199;
          break;
        case 191:
          p = 176;
          break;
        case 192:
          p = 161;
          break;
        case 193:
          p = 143;
          break;
        case 194:
          p = 89;
          break;
        case 195:
          p = 31;
          break;
        case 196:
          p = 227;
          break;
        case 197:
          p = 108;
          break;
        case 198:
          p = 207;
          break;
        case 199:
          p = 72;
          break;
        case 200:
          p = 42;
          break;
        case 201:
          p = 78;
          break;
        case 202:
          p = 0;
          break;
        case 203:
          p = 79;
          break;
        case 204:
          p = 44;
          break;
        case 205:
          p = 24;
          break;
        case 206:
          p = 27;
          break;
        case 207:
          p = 13;
          break;
        case 208:
          p = 16;
          break;
        case 209:
          p = 150;
          break;
        case 210:
          p = 152;
          break;
        case 211:
          p = 90;
          break;
        case 212:
          p = 81;
          break;
        case 213:
          p = 114;
          break;
        case 214:
          p = 239;
          break;
        case 215:
          p = 177;
          break;
        case 216:
          p = 213;
          break;
        case 217:
          p = 87;
          break;
        case 218:
          p = 22;
          break;
        case 219:
          p = 179;
          break;
        case 220:
          p = 65;
          break;
        case 221:
          p = 242;
          break;
        case 222:
          p = 75;
          break;
        case 223:
          p = 97;
          break;
        case 224:
          p = 238;
          break;
        case 225:
          p = 15;
          break;
        case 226:
          p = 38;
          break;
        case 227:
          p = 165;
          break;
        case 228:
          p = 11;
          break;
        case 229:
          p = 93;
          break;
        case 230:
          p = 156;
          break;
        case 231:
          p = 255;
          break;
        case 232:
          p = 240;
          break;
        case 233:
          p = 160;
          break;
        case 234:
          p = 170;
          break;
        case 235:
          p = 134;
          break;
        case 236:
          p = 230;
          break;
        case 237:
          p = 85;
          break;
        case 238:
          p = 28;
          break;
        case 239:
          p = 186;
          break;
        case 240:
          p = 20;
          break;
        case 241:
          p = 253;
          break;
        case 242:
          p = 3;
          break;
        case 243:
          p = 17;
          break;
        case 244:
          p = 109;
          break;
        case 245:
          p = 216;
          break;
        case 246:
          p = 178;
          break;
        case 247:
          p = 62;
          break;
        case 248:
          p = 163;
          break;
        case 249:
          p = 123;
          break;
        case 250:
          p = 66;
          break;
        case 251:
          p = 117;
          break;
        case 252:
          p = 149;
          break;
        case 253:
          p = 41;
          break;
        case 254:
          p = 173;
          break;
        default:
          p = 155;
      }
      int k2 = p;
      // The second argument is mixed with the seed. Its low byte and its next byte then seed two
      // separate running states.
      idx2 ^= removeLater;
      // The subtraction wraps into 0 to 255. For example, a low byte of 5 with key byte 10 gives
      // -5, which becomes 251.
      int state1 = (idx2 & 255) - k2;
      if (state1 < 0) {
        state1 += 256;
      }
      int state2 = ((idx2 & 65535) >>> 8) - k2;
      if (state2 < 0) {
        state2 += 256;
      }
      // Even positions use state1 and odd positions use state2. The two interleaved streams evolve
      // independently.
      for  (int i = 0; i < encoded.length; i++) {
        if (i % 2 == 0) {
          encoded[i] = (char)(encoded[i] ^ state1);
          // Each state is rotated right by 3 within 8 bits and then XORed with the character just
          // decoded. For example, state 0x10 rotates to 0x02 before the XOR.
          state1 = (state1 >>> 3 | state1 << (8 - 3)) ^ encoded[i];
          state1 &= 255;
        } else {
          encoded[i] = (char)(encoded[i] ^ state2);
          state2 = (state2 >>> 3 | state2 << (8 - 3)) ^ encoded[i];
          state2 &= 255;
        }

      }

      // Interning lets equal decoded strings share one instance. The cached value is what every
      // later call for this index returns.
      decodedStrings[idx] = new String(encoded).intern();
    }

    return decodedStrings[idx];
  }
  private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable)
    throws T {
    throw (T)throwable;
  }

  /**
   * Returns its argument unchanged, so throw passThrough(x) throws x itself. A CertPathException
   * thrown this way is caught by the first handler in buildPath and rethrown without wrapping.
   */
  private static Exception passThrough(Exception exception) {
    return exception;
  }

  private static byte[] joinBytes(Collection<byte[]> byteArrays) {
    try {
      var output = new ByteArrayOutputStream();
      for (var bytes : byteArrays) {
        output.write(bytes);
      }
      output.write(decodeString(-688117500 - -(char) -22177, 688117500 - 31357, (int) 17846277188256L).getBytes(StandardCharsets.UTF_8));
      return output.toByteArray();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private final boolean strict;

  /**
   * A cache parallel to encodedStrings, indexed the same way. Each slot is filled the first time
   * its entry is decoded.
   */
  private static final String[] decodedStrings;
}
