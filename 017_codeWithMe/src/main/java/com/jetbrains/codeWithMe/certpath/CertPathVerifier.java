/*
 * Builds and checks an X.509 certificate chain for a leaf certificate. Trust anchors come from
 * encodedTrustedCertificates, and the leaf plus the supplied intermediates go into an in-memory
 * store. A path is built and validated with Bouncy Castle's PKIX builder and validator. The code
 * then optionally requires a CA in the path with a given common name, and finally checks the
 * stored certificates against CRLs parsed from encodedCrl. Every failure is reported as a
 * CertPathException.
 */
package com.jetbrains.codeWithMe.certpath;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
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

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;

public class CertPathVerifier {

  public static final String encodedKey;

  private static final String encodedName;

  private static final String[] encodedStrings;

  /**
   * Returns the leaf and its validated path. A failure in any parsing, building or validating call
   * becomes a CertPathException, and a CertPathException raised here goes through passThrough
   * before it is rethrown.
   */
  public final @NotNull CertPathHolder buildCertPath(
    byte[] encodedLeaf,
    Collection<byte[]> encodedTrustedOrIntermediates,
    boolean treatEncodedAsTrust
    ) throws CertPathException {
    long key = 41805717191205L;
    try {
      CertificateFactory certFactory = CertificateFactory.getInstance(decryptString(-1494460140 - 2949, 1494460140 - 321, (int) key));

      Collection<CRL> crls = (Collection<CRL>)certFactory.generateCRLs(new ByteArrayInputStream(encodedCrl));
      X509Certificate certificate = (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(encodedLeaf));

      Set<X509Certificate> trustedCerts = new HashSet<>();
      for (byte[] encoded : encodedTrustedCertificates) {
        trustedCerts.add((X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(encoded)));
      }

      X509CertSelector selector = new X509CertSelector();
      selector.setCertificate(certificate);

      // Each trusted certificate becomes an anchor with no name constraints. The selector means
      // any path that is built must end at exactly this leaf.
      PKIXBuilderParameters params = new PKIXBuilderParameters(trustedCerts.stream().map((c) -> new TrustAnchor(c, null)).collect(Collectors.toSet()), selector);

      // PKIX revocation checking is off, so revocation is handled only by the CRL loop after
      // validation.
      params.setRevocationEnabled(false);
      // When the flag is false, validation uses the leaf's notBefore date. A leaf that has expired
      // by now can therefore still pass.
      if (!treatEncodedAsTrust) {
        // Validate the path as of the moment the certificate became valid
        params.setDate(certificate.getNotBefore());
      }
      else {
        Date now = new Date();
        try {
          Date notBefore = certificate.getNotBefore();
          // Rejects a leaf that is not yet valid at the current time.
          if (notBefore != null && now.before(notBefore)) {
            throw new CertPathException(decryptString(-1494460140 - 2950, 1494460140 + 21850, (int) key));
          }
        }
        catch (CertPathException e) {
          throw passThrough(e);
        }
        try {
          Date notAfter = certificate.getNotAfter();
          // The expiry test uses !before, so a notAfter equal to the current time already counts
          // as expired.
          if (notAfter != null && !now.before(notAfter)) {
            throw new CertPathException(decryptString(-1494460140 - 2951, 1494460140 + 17711, (int) key));
          }
        }
        catch (CertPathException e) {
          throw passThrough(e);
        }
      }

      Set<Certificate> intermediates;
      // With no extra certificates, the store holds only the leaf, so the path can only run from
      // the leaf straight to an anchor.
      if (encodedTrustedOrIntermediates.isEmpty()) {
        intermediates = Collections.singleton(certificate);
      }
      else {
        intermediates = new HashSet<>();
        intermediates.add(certificate);

        for (byte[] intermediateEnc : encodedTrustedOrIntermediates) {
          Certificate e = certFactory.generateCertificate(new ByteArrayInputStream(intermediateEnc));
          // X509Certificate equality compares encoded forms. A supplied certificate that is also a
          // trust anchor is kept out of the store and out of the CRL check.
          if (trustedCerts.contains(e)) {
            continue;
          }

          intermediates.add(e);
        }
      }


      CollectionCertStoreParameters trustedOrIntermediateStoreParams = new CollectionCertStoreParameters(intermediates);
      // The constructors of CertStore, CertPathBuilder and CertPathValidator are protected, hence the anonymous subclasses
      params.addCertStore(new CertStore(new CertStoreCollectionSpi(trustedOrIntermediateStoreParams), BOUNCY_CASTLE_PROVIDER, decryptString(-1494460140 - 2952, -1494460140 - 4192, (int) key), trustedOrIntermediateStoreParams) {});

      CertPathBuilder builder = new CertPathBuilder(new PKIXCertPathBuilderSpi(), BOUNCY_CASTLE_PROVIDER, decryptString(-1494460140 - 2961, -1494460140 - 20577, (int) key)) {};
      CertPathValidator validator = new CertPathValidator(new PKIXCertPathValidatorSpi(), BOUNCY_CASTLE_PROVIDER, decryptString(-1494460140 - 2962, -1494460140 - 3090, (int) key)) {};
      // If no path to an anchor exists, build throws, and the generic catch below wraps that
      // exception.
      CertPathBuilderResult pathResult = builder.build(params);
      CertPath certPath = pathResult.getCertPath();
      if (certPath != null && validator.validate(certPath, params) != null) {
        if (CHECK_RECURSIVE_TRUST) {
          // Some CA certificate in the path has to carry the expected common name
          boolean hasExpectedSigner = false;
          // Only certificates that have a keyUsage extension, assert keyCertSign (index 5 in the
          // RFC 5280 order) and are CAs (getBasicConstraints returns -1 for non-CAs) are
          // inspected.
          for (Certificate cert : certPath.getCertificates()) {
            if (!(cert instanceof X509Certificate)) {
              continue;
            }

            boolean[] keyUsage = ((X509Certificate)cert).getKeyUsage();
            if (keyUsage == null) {
              continue;
            }

            boolean
              canActuallySignItself = keyUsage[5],
              hasExtensions = ((X509Certificate)cert).getBasicConstraints() >= 0;

            if (canActuallySignItself && hasExtensions) {
              // The subject is re-parsed as a Bouncy Castle X500Name to read its CN attributes,
              // including every value of a multi-valued RDN.
              RDN[] commonNames = X500Name.getInstance(ASN1Primitive.fromByteArray(((X509Certificate)cert).getSubjectX500Principal().getEncoded())).getRDNs(BCStyle.CN);
              for (RDN name : commonNames) {
                for (AttributeTypeAndValue val : name.getTypesAndValues()) {
                  // The match is an exact, case-sensitive string comparison, and non-string values
                  // are ignored. One matching CA is enough.
                  if (val.getValue() instanceof ASN1String && decryptString(-1494460140 - 2964, 1494460140 - 9873, (int) key).equals((((ASN1String)val.getValue()).getString()))) {
                    hasExpectedSigner = true;
                  }
                }
              }
            }
          }

          try {
            if (!hasExpectedSigner) {
              throw new CertPathException(decryptString(-1494460140 - 2957, 1494460140 + 4088, (int) key));
            }
          }
          catch (CertPathException e) {
            throw passThrough(e);
          }
        }

        // Every CRL is checked against every certificate in the store, including the leaf, but not
        // against the trust anchors. The first revoked certificate aborts the method.
        for (CRL crl : crls) {
          for (Certificate cert : intermediates) {
            try {
              if (crl.isRevoked(cert)) {
                throw new CertPathException(decryptString(-1494460140 - 2958, -1494460140 - -7635, (int) key));
              }
            }
            catch (CertPathException e) {
              throw passThrough(e);
            }
          }
        }

        return new CertPathHolder(certificate, certPath);
      }

      try {
        // Reached when the built path is null or validate returned null.
        throw new CertPathException(decryptString(-1494460140 - 2963, 1494460140 - 1999, (int) key));
      }
      catch (CertPathException e) {
        throw passThrough(e);
      }
    }
    catch (CertPathException e) {
      // Keeps this method's own failures from being wrapped a second time by the Throwable
      // handler.
      throw e;
    }
    catch (Throwable e) {
      // The cause's message is appended to a fixed prefix, and the cause is kept for its stack
      // trace.
      throw new CertPathException(decryptString(-1494460140 - 2959, 1494460140 + 20368, (int) key) + e.getMessage(), e);
    }
  }
}
