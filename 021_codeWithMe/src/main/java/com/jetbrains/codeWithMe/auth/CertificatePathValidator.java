package com.jetbrains.codeWithMe.auth;

import com.intellij.ide.z.W.kp;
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
 * Builds a PKIX path from a certificate to the trust anchors held by this instance, validates it,
 * and optionally requires a CA in the path to carry an expected issuer common name. It then
 * rejects the path if any certificate in the store appears on a configured CRL.
 */
public class CertificatePathValidator {
  private static final String builderAlgorithm;
  private static final String label;
  private static final String certStoreAlgorithm;
  public static final String ALGORITHM_NAME;
  private final byte[] encodedCertificate;
  private final boolean checkValidity;
  private static final BouncyCastleProvider bcProvider;
  private static final String[] encodedStrings;

  /**
   * Returns the parsed target certificate with its built path. Every failure surfaces as
   * CertPathException: those thrown here pass through unchanged, and all other throwables are
   * wrapped with their message.
   */
  @NotNull
  public final ValidationResult buildPath(
    byte[] certificateBytes,
    Collection<byte[]> trustedIntermediates,
    boolean disableChecks
  ) throws CertPathException {
    long seed = 27837134386077L;
    boolean flagged = ValidationResult.isFlagged();
    try {
      Object[] factoryArgs = kp.a(decodeString(-1451338110 - 2873, 1451338110 + 13746, (int) seed));
      Method getFactory = kp.d(-5695218537360607390L, seed);
      CertificateFactory certFactory;
      try {
        certFactory = (CertificateFactory) getFactory.invoke(null, factoryArgs);
      } catch (InvocationTargetException ex) {
        // Unwrapping lets the real cause reach the outer handlers. A CertPathException then keeps
        // its own message, and anything else is wrapped with the cause's message appended.
        throw ex.getTargetException();
      }

      Object[] crlArgs = kp.a(new ByteArrayInputStream((byte[]) kp.c(-5316414385906338383L, seed).get(this)));
      Method generateCrls = kp.d(-5695149778435863708L, seed);
      Collection crls;
      try {
        crls = (Collection) generateCrls.invoke(certFactory, crlArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }

      Object[] certificateArgs = kp.a(new ByteArrayInputStream(certificateBytes));
      Method generateCertificate = kp.d(-5696755423026313795L, seed);
      X509Certificate certificate;
      try {
        certificate = (X509Certificate) generateCertificate.invoke(certFactory, certificateArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }

      // Certificate equality compares encoded forms, so the same anchor supplied twice collapses
      // to one entry. The membership test on intermediates below relies on the same rule.
      Set<X509Certificate> trustAnchors = new HashSet<>();
      for (byte[] bytes : (Collection<byte[]>) kp.c(-5316341167870240157L, seed).get(this)) {
        Object[] anchorArgs = kp.a(new ByteArrayInputStream(bytes));
        Method generateAnchor = kp.d(-5696755423026313795L, seed);
        Object trustedCertificate;
        try {
          trustedCertificate = generateAnchor.invoke(certFactory, anchorArgs);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        trustAnchors.add((X509Certificate) trustedCertificate);
        if (flagged) {
          HideableString.setMarked(!HideableString.isMarked());
          break;
        }
      }

      X509CertSelector targetConstraints = new X509CertSelector();
      Object[] selectorArgs = kp.a(certificate);
      Method setTarget = kp.d(-5696640471010499925L, seed);
      try {
        setTarget.invoke(targetConstraints, selectorArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      // Each anchor is used with no name constraints.
      PKIXBuilderParameters clientTrustStore = new PKIXBuilderParameters(
        trustAnchors.stream().map(it -> new TrustAnchor(it, null)).collect(Collectors.toSet()),
        targetConstraints
      );
      Object[] optionArgs = kp.a(false);
      Method setOption = kp.d(-5696615585083951463L, seed);
      try {
        setOption.invoke(clientTrustStore, optionArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }

      boolean useSingleton;
      if (!flagged && !disableChecks) {
        // Validate the chain as of the start of the certificate's validity period.
        Object[] startArgs = kp.d();
        Method getStart = kp.d(-5696542084367296245L, seed);
        Object start;
        try {
          start = getStart.invoke(certificate, startArgs);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        Object[] dateArgs = kp.a(start);
        Method setDate = kp.d(-5697022664746251588L, seed);
        try {
          setDate.invoke(clientTrustStore, dateArgs);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        // With no intermediates given, the store holds only the target certificate.
        useSingleton = trustedIntermediates.isEmpty();
      } else {
        // With checks disabled, validity is tested by hand against the current clock. A start date
        // in the future fails. An end date equal to or earlier than now also fails, because the
        // test is not "before".
        Date now = new Date();
        Object[] startArgs = kp.d();
        Method getStart = kp.d(-5696542084367296245L, seed);
        Date notBeforeDate;
        try {
          notBeforeDate = (Date) getStart.invoke(certificate, startArgs);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        if (flagged) {
          Object[] endArgs = kp.d();
          Method getEnd = kp.d(-5762014129554370236L, seed);
          Date notAfterDate;
          try {
            notAfterDate = (Date) getEnd.invoke(certificate, endArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          useSingleton = notBeforeDate.before(notAfterDate);
        } else {
          if (notBeforeDate != null) {
            Object[] recheckStartArgs = kp.d();
            Method recheckStart = kp.d(-5696542084367296245L, seed);
            Date validFrom;
            try {
              validFrom = (Date) recheckStart.invoke(certificate, recheckStartArgs);
            } catch (InvocationTargetException ex) {
              throw ex.getTargetException();
            }
            if (now.before(validFrom)) {
              throw passThrough(new CertPathException(decodeString(-1451338110 - 2874, -1451338110 - 1303, (int) seed)));
            }
          }
          Object[] endArgs = kp.d();
          Method getEnd = kp.d(-5762014129554370236L, seed);
          Date notAfterDate;
          try {
            notAfterDate = (Date) getEnd.invoke(certificate, endArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          if (notAfterDate != null) {
            Object[] recheckEndArgs = kp.d();
            Method recheckEnd = kp.d(-5762014129554370236L, seed);
            Date validUntil;
            try {
              validUntil = (Date) recheckEnd.invoke(certificate, recheckEndArgs);
            } catch (InvocationTargetException ex) {
              throw ex.getTargetException();
            }
            if (!now.before(validUntil)) {
              throw passThrough(new CertPathException(decodeString(-1451338110 - 2875, 1451338110 + 15643, (int) seed)));
            }
          }
          useSingleton = trustedIntermediates.isEmpty();
        }
      }

      Set<Certificate> certStore;
      // An immutable one-element set is enough when nothing else is added. The CRL loop below only
      // reads the store.
      if (useSingleton && !flagged) {
        certStore = Collections.singleton(certificate);
      } else {
        certStore = new HashSet<>();
        certStore.add(certificate);
        // Intermediates that are already trust anchors are not added to the store.
        for (byte[] bytes : trustedIntermediates) {
          Object[] intermediateArgs = kp.a(new ByteArrayInputStream(bytes));
          Method generateIntermediate = kp.d(-5696755423026313795L, seed);
          Certificate intermediate;
          try {
            intermediate = (Certificate) generateIntermediate.invoke(certFactory, intermediateArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          // Intermediates that equal an anchor are skipped. The store therefore holds the target
          // plus any intermediates that are not themselves anchors.
          boolean trusted = trustAnchors.contains(intermediate);
          if (!flagged && !trusted) {
            certStore.add(intermediate);
          }
          if (flagged) {
            break;
          }
        }
      }

      // Store, builder and validator come straight from the Bouncy Castle SPI classes plus the
      // provider held in a static field. Path building does not depend on which providers are
      // registered.
      CollectionCertStoreParameters params = new CollectionCertStoreParameters(certStore);
      CertStoreCollectionSpi collectionSpi = new CertStoreCollectionSpi(params);
      Object[] storeArgs = kp.a(new CertStoreHolder(this, collectionSpi,
        (BouncyCastleProvider) kp.c(-5316249571879598680L, seed).get(null),
        decodeString(-1451338110 - 2876, 1451338110 + 2024, (int) seed), params));
      Method addStore = kp.d(-5696917440442745425L, seed);
      try {
        addStore.invoke(clientTrustStore, storeArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }

      PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
      CertPathBuilderWrapper builder = new CertPathBuilderWrapper(this, builderSpi,
        (BouncyCastleProvider) kp.c(-5316249571879598680L, seed).get(null),
        decodeString(-1451338110 - 2877, 1451338110 + 12870, (int) seed));
      PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
      CertPathValidatorWrapper validator = new CertPathValidatorWrapper(this, validatorSpi,
        (BouncyCastleProvider) kp.c(-5316249571879598680L, seed).get(null),
        decodeString(-1451338110 - 2878, -1451338110 - 1349, (int) seed));

      Object[] buildArgs = kp.a(clientTrustStore);
      Method build = kp.d(-5696876244011360949L, seed);
      Object builderResult;
      try {
        builderResult = build.invoke(builder, buildArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      Object[] pathArgs = kp.d();
      Method getPath = kp.d(-5696838914376321451L, seed);
      CertPath certPath;
      try {
        certPath = (CertPath) getPath.invoke(builderResult, pathArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      // A missing path and a missing validator result are reported with the same message.
      if (certPath == null) {
        throw passThrough(new CertPathException(decodeString(-1451338110 - 2879, -1451338110 - 14343, (int) seed)));
      }
      Object[] validateArgs = kp.a(certPath, clientTrustStore);
      Method validate = kp.d(-5696175283568978744L, seed);
      CertPathValidatorResult validatorResult;
      try {
        validatorResult = (CertPathValidatorResult) validate.invoke(validator, validateArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      if (validatorResult == null) {
        throw passThrough(new CertPathException(decodeString(-1451338110 - 2879, -1451338110 - 14343, (int) seed)));
      }

      boolean issuerCheck = kp.c(-5315620708951152118L, seed).getBoolean(this);
      // The issuer check runs only when the instance flag read here is set. When it is not set, no
      // CRL or path result is enough, and a qualifying CA must be found.
      if (flagged || issuerCheck) {
        // Some CA certificate in the path must carry the expected issuer common name.
        boolean issuerFound = flagged && issuerCheck;
        Object[] chainArgs = kp.d();
        Method getCertificates = kp.d(-5696135939722080592L, seed);
        List chain;
        try {
          chain = (List) getCertificates.invoke(certPath, chainArgs);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        Iterator chainIterator = chain.iterator();
        while (chainIterator.hasNext()) {
          Certificate certInChain = (Certificate) chainIterator.next();
          // Certificates that are not X.509 cannot carry key usage or a common name, so they are
          // passed over.
          if (!flagged && !(certInChain instanceof X509Certificate)) {
            continue;
          }
          X509Certificate x509Certificate = (X509Certificate) certInChain;
          Object[] usageArgs = kp.d();
          Method getKeyUsage = kp.d(-5761889054069007561L, seed);
          boolean[] keyUsage;
          try {
            keyUsage = (boolean[]) getKeyUsage.invoke(x509Certificate, usageArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          // In the X.509 key-usage bit array, index 5 is keyCertSign. A certificate with no
          // key-usage extension yields null and does not count as signing.
          boolean signsCertificates = (flagged || keyUsage != null) && keyUsage[5];
          Object[] constraintArgs = kp.d();
          Method getConstraints = kp.d(-5761824579926397280L, seed);
          int pathLength;
          try {
            pathLength = (Integer) getConstraints.invoke(x509Certificate, constraintArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          // Only certificates that may sign others and report a non-negative path length are
          // considered. A negative value marks a certificate that is not a CA.
          if (!flagged && (!signsCertificates || pathLength < 0)) {
            continue;
          }

          // The name compared is the CA certificate's issuer, not its subject.
          Object[] issuerArgs = kp.d();
          Method getIssuer = kp.d(-5762337539102603132L, seed);
          X500Principal issuer;
          try {
            issuer = (X500Principal) getIssuer.invoke(x509Certificate, issuerArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          Object[] parseArgs = kp.a(issuer.getEncoded());
          Method parseIssuer = kp.d(-5762238528223611579L, seed);
          Object parsedIssuer;
          try {
            parsedIssuer = parseIssuer.invoke(null, parseArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          Object[] nameArgs = kp.a(parsedIssuer);
          Method toName = kp.d(-5762204015361408206L, seed);
          X500Name issuer500Name;
          try {
            issuer500Name = (X500Name) toName.invoke(null, nameArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          Object[] rdnArgs = kp.a(BCStyle.CN);
          Method getRdns = kp.d(-5762122068758431126L, seed);
          RDN[] rdns;
          try {
            rdns = (RDN[]) getRdns.invoke(issuer500Name, rdnArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }

          // A match in any common-name value of any RDN is enough. Later entries are still scanned
          // but cannot clear a match.
          for (RDN rdn : rdns) {
            Object[] valuesArgs = kp.d();
            Method getTypesAndValues = kp.d(-5761457386235368939L, seed);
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
              Object[] valueArgs = kp.d();
              Method getValue = kp.d(-5761379700565656552L, seed);
              ASN1Encodable value;
              try {
                value = (ASN1Encodable) getValue.invoke(attrTypeValue, valueArgs);
              } catch (InvocationTargetException ex) {
                throw ex.getTargetException();
              }
              if (value instanceof ASN1String) {
                String expectedIssuer = decodeString(-1451338110 - 2880, -1451338110 - 16955, (int) seed);
                Object[] stringArgs = kp.d();
                Method getString = kp.d(-5761314525193296896L, seed);
                String actualIssuer;
                try {
                  actualIssuer = (String) getString.invoke((ASN1String) value, stringArgs);
                } catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
                }
                // The comparison is exact and case-sensitive. Values that are not ASN.1 strings
                // are ignored.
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
        if (!issuerFound) {
          throw passThrough(new CertPathException(decodeString(-1451338110 - 2881, 1451338110 - 2639, (int) seed)));
        }
      }

      // An empty CRL collection skips the revocation check entirely. Otherwise every CRL is tested
      // against every certificate in the store. Anchors are never tested unless they were also the
      // target.
      Iterator crlIterator = crls.iterator();
      boolean moreCrls = crlIterator.hasNext();
      while (moreCrls) {
        CRL crl = (CRL) crlIterator.next();
        moreCrls = false;
        for (Certificate certInStore : certStore) {
          Object[] revokedArgs = kp.a(certInStore);
          Method isRevoked = kp.d(-5696030936001334857L, seed);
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
            // The first revoked certificate ends validation. Remaining CRLs are not examined.
            throw passThrough(new CertPathException(decodeString(-1451338110 - 2882, -1451338110 - 14129, (int) seed)));
          }
        }
        if (!flagged) {
          moreCrls = crlIterator.hasNext();
        }
      }

      return new ValidationResult(
        certificate,
        certPath
      );
    } catch (CertPathException e) {
      throw e;
    } catch (Throwable t) {
      String ms = t.getMessage();
      // A null cause message is appended as the text "null" by string concatenation.
      throw new CertPathException(decodeString(-1451338110 - 2851, -1451338110 - -8082, (int) seed) + ms, t);
    }
  }
}
