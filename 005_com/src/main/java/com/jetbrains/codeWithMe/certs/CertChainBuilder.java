package com.jetbrains.codeWithMe.certs;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderResult;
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

/**
 * Builds a certificate path from a client certificate to one of the configured CA certificates,
 * then applies an optional CA common-name check and CRL checks.
 */
public class CertChainBuilder {
  private final byte[] crlsData;
  private final boolean verifyCaCommonName;
  private static final String[] stringCache;

  /**
   * Every failure surfaces as CertValidationException. Other errors, including parse errors, are
   * wrapped with their message appended.
   */
  @NotNull
  public final CertChainResult buildAndValidatePath(final byte[] clientCertData,
                                                    final Collection<byte[]> intermediateCertsData,
                                                    final boolean checkValidity) throws CertValidationException {
    final long key = 108614752341053L;
    try {
      final CertificateFactory factory = CertificateFactory.getInstance(decryptString(675534780 + (char) -473, -675534780 + -(char) -3348, (int) key));
      final Collection<? extends CRL> crlCollection = factory.generateCRLs(new ByteArrayInputStream(this.crlsData));
      final X509Certificate clientCert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(clientCertData));
      final Set<X509Certificate> anchors = new HashSet<X509Certificate>();
      for (final byte[] ca : this.caCertsData) {
        anchors.add((X509Certificate)factory.generateCertificate(new ByteArrayInputStream(ca)));
      }
      final X509CertSelector certSelector = new X509CertSelector();
      certSelector.setCertificate(clientCert);
      // Each CA certificate becomes a trust anchor with no name constraints (null). The selector
      // makes the builder look for a path that ends at this exact client certificate.
      final PKIXBuilderParameters builderParams = new PKIXBuilderParameters(anchors.stream().map(certificate -> new TrustAnchor(certificate, null)).collect(Collectors.toSet()), certSelector);
      // Revocation is checked by hand against the parsed CRLs once the path is built, so the
      // built-in PKIX revocation check is turned off.
      builderParams.setRevocationEnabled(false);
      // With checks off, the path is judged as of the client's notBefore, so an expired client
      // certificate still builds.
      if (!checkValidity) {
        // Validate the path as of the certificate's start date instead of now
        builderParams.setDate(clientCert.getNotBefore());
      } else {
        final Date now = new Date();
        // notBefore is inclusive and notAfter is exclusive. A certificate whose notAfter equals
        // the current instant is rejected.
        if (clientCert.getNotBefore() != null && now.before(clientCert.getNotBefore())) {
          throw new CertValidationException(decryptString(675534780 + (char) -474, 675534780 + (char) -3531, (int) key));
        }
        if (clientCert.getNotAfter() != null && !now.before(clientCert.getNotAfter())) {
          throw new CertValidationException(decryptString(675534780 + (char) -463, -675534780 + -(char) -3900, (int) key));
        }
      }
      final Collection<Certificate> otherCerts;
      // The store must hold the client certificate itself, because the selector matches only that
      // certificate.
      if (intermediateCertsData.isEmpty()) {
        otherCerts = Collections.singleton(clientCert);
      } else {
        otherCerts = new HashSet<Certificate>();
        otherCerts.add(clientCert);
        for (final byte[] intermediateCert : intermediateCertsData) {
          final Certificate cert = factory.generateCertificate(new ByteArrayInputStream(intermediateCert));
          // Certificates equal to a trust anchor stay out of the store. X509Certificate equality
          // compares encodings, and anchors left out here are also skipped by the CRL loop below.
          if (!anchors.contains(cert)) {
            otherCerts.add(cert);
          }
        }
      }
      final CollectionCertStoreParameters storeParams = new CollectionCertStoreParameters(otherCerts);
      final CertStoreCollectionSpi certStory = new CertStoreCollectionSpi(storeParams);
      builderParams.addCertStore(new CertStoreService(this, certStory, (BouncyCastleProvider) bcProvider, decryptString(675534780 + (char) -464, -675534780 + -(char) -15127, (int) key), storeParams));
      final PKIXCertPathBuilderSpi bcCertPathBuilderSpi = new PKIXCertPathBuilderSpi();
      final CertPathBuilderService builderService = new CertPathBuilderService(this, bcCertPathBuilderSpi, (BouncyCastleProvider) bcProvider, decryptString(675534780 + (char) -461, 675534780 + (char) -21061, (int) key));
      final PKIXCertPathValidatorSpi bcCertPathValidatorSpi = new PKIXCertPathValidatorSpi();
      final CertPathValidatorService validatorService = new CertPathValidatorService(this, bcCertPathValidatorSpi, (BouncyCastleProvider) bcProvider, decryptString(675534780 + (char) -462, 675534780 + (char) -20139, (int) key));
      final CertPathBuilderResult buildResult = builderService.build(builderParams);
      final CertPath certPath = buildResult.getCertPath();
      if (certPath == null) {
        throw new CertValidationException(decryptString(675534780 + (char) -467, -675534780 + -(char) -9580, (int) key));
      }
      // A null validation result counts as failure, with the same message as a missing path.
      if (validatorService.validate(certPath, builderParams) == null) {
        throw new CertValidationException(decryptString(675534780 + (char) -467, -675534780 + -(char) -9580, (int) key));
      }
      if (this.verifyCaCommonName) {
        // Some CA in the path must carry the expected common name
        boolean isGood = false;
        final List<? extends Certificate> certList = certPath.getCertificates();
        for (final Certificate cert2 : certList) {
          if (cert2 instanceof X509Certificate) {
            final X509Certificate x509 = (X509Certificate)cert2;
            final boolean[] keyUsage = x509.getKeyUsage();
            // keyUsage[5] is keyCertSign, and getBasicConstraints() of 0 or more marks a CA. Only
            // such certificates in the path are checked for the common name.
            if (keyUsage != null && keyUsage[5] && x509.getBasicConstraints() >= 0) {
              final X500Principal subjectX500Principal = x509.getSubjectX500Principal();
              // The subject is re-parsed with Bouncy Castle to reach the CN RDNs. Only
              // string-typed values are compared.
              final X500Name x500name = X500Name.getInstance(ASN1Sequence.getInstance(subjectX500Principal.getEncoded()));
              for (final org.bouncycastle.asn1.x500.RDN rdn : x500name.getRDNs(BCStyle.CN)) {
                for (final AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                  final ASN1Encodable value = atv.getValue();
                  if (value instanceof ASN1String && decryptString(675534780 + (char) -468, 675665850 - (char) -6205, (int) key).equals(((ASN1String)value).getString())) {
                    isGood = true;
                    break;
                  }
                }
              }
            }
          }
        }
        if (!isGood) {
          throw new CertValidationException(decryptString(675534780 + (char) -465, -675534780 + -(char) -12025, (int) key));
        }
      }
      // Only the client and intermediate certificates in the store are tested. Any match in any
      // CRL rejects the chain.
      for (final CRL crl : crlCollection) {
        for (final Certificate cert2 : otherCerts) {
          if (crl.isRevoked(cert2)) {
            throw new CertValidationException(decryptString(675534780 + (char) -466, -675665850 - -(char) -7123, (int) key));
          }
        }
      }
      return new CertChainResult(clientCert, certPath);
    }
    catch (CertValidationException ce) {
      throw ce;
    }
    catch (Throwable e) {
      final String msg = e.getMessage();
      // A null message is appended as the text "null".
      throw new CertValidationException(decryptString(675534780 + (char) -455, 675665850 - (char) -1935, (int) key) + msg, e);
    }
  }

}
