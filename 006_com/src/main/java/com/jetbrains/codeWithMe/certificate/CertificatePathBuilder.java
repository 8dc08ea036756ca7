package com.jetbrains.codeWithMe.certificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorResult;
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

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.CertStoreCollectionSpi;
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi;
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi;
import org.jetbrains.annotations.NotNull;

public class CertificatePathBuilder {

  private static final String KEYSTORE_PASSWORD;

  public static final String ALIAS;

  private final byte[] crlBytes;

  private static final String[] stringKey;


  @NotNull
  public JsonReader buildPath(byte[] certificate, Collection<byte[]> javaCosCertificates, boolean sudo) throws CertPathException {
    long decodeKey = 56373974558602L; // key for the string decoder
    try {
      var certificateFactory = CertificateFactory.getInstance(decode(-1766168250 - 5204, -1766168250 - 9868, (int) decodeKey));

      var certificateRevocationLists = certificateFactory.generateCRLs(new ByteArrayInputStream(this.crlBytes));
      var certificateUnderTest = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(certificate));

      Set<X509Certificate> trustedCertificates = new HashSet<>();
      for (byte[] ourCertificate : this.trustedCertificateBytes) {
        trustedCertificates.add((X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(ourCertificate)));
      }

      X509CertSelector targetConstraints = new X509CertSelector();
      targetConstraints.setCertificate(certificateUnderTest);

      // An empty trusted set makes this constructor throw InvalidAlgorithmParameterException,
      // which the catch-all below wraps.
      PKIXBuilderParameters params = new PKIXBuilderParameters(trustedCertificates.stream()
          .map(trustedCert -> new TrustAnchor(trustedCert, null))
          .collect(Collectors.toSet()), targetConstraints);
      params.setRevocationEnabled(false); // CRLs are checked below

      // When sudo is false, the path is checked as of the target's notBefore date. A certificate
      // that has since expired still passes if its chain was valid when it was issued.
      if (!sudo) {
        // Validate the path as of the moment the certificate became valid
        params.setDate(certificateUnderTest.getNotBefore());
      }
      else {
        // Check the certificate validity period against the current time
        Date now = new Date();
        // The start time is inclusive: a notBefore equal to now is accepted, and only an earlier
        // now fails.
        if (certificateUnderTest.getNotBefore() != null && now.before(certificateUnderTest.getNotBefore())) {
          throw asException(new CertPathException(decode(-1766168250 - 5203, -1766168250 - 24672, (int) decodeKey)));
        }
        // The end time is exclusive: now equal to notAfter already counts as expired.
        if (certificateUnderTest.getNotAfter() != null && !now.before(certificateUnderTest.getNotAfter())) {
          throw asException(new CertPathException(decode(-1766168250 - 5194, -1766168250 - 21230, (int) decodeKey)));
        }
      }

      // Assemble all the known certificates
      Set<Certificate> knownCertificates;
      if (javaCosCertificates.isEmpty()) {
        // This is an immutable one-element set; it is only read after this point.
        knownCertificates = Collections.singleton(certificateUnderTest);
      } else {
        knownCertificates = new HashSet<>();
        knownCertificates.add(certificateUnderTest);
        for (byte[] ourCertificate : javaCosCertificates) {
          Certificate certificateParsed = certificateFactory.generateCertificate(new ByteArrayInputStream(ourCertificate));
          // Trusted certificates stay out of the store because they serve only as anchors. As a
          // result, the CRL loop below never tests them.
          if (!trustedCertificates.contains(certificateParsed)) {
            knownCertificates.add(certificateParsed);
          }
        }
      }

      CollectionCertStoreParameters certStoreParameters = new CollectionCertStoreParameters(knownCertificates);
      CertStore intermediateStore = new CertStoreWrapper(this, new CertStoreCollectionSpi(certStoreParameters),
                                                         ShadowedBouncyCastleProvider.provider,
                                                         decode(-1766168250 - 5193, -1766168250 - 22252, (int) decodeKey),
                                                         certStoreParameters);
      params.addCertStore(intermediateStore);

      CertPathBuilder builder = new CertPathBuilderWrapper(this, new PKIXCertPathBuilderSpi(),
                                                           ShadowedBouncyCastleProvider.provider,
                                                           decode(-1766168250 - 5192, -1766168250 - 524, (int) decodeKey));

      CertPathValidator validator = new CertPathValidatorWrapper(this, new PKIXCertPathValidatorSpi(),
                                                                 ShadowedBouncyCastleProvider.provider,
                                                                 decode(-1766168250 - 5191, 1766168250 + 13682, (int) decodeKey));

      CertPathBuilderResult builderResult = builder.build(params);
      CertPath certPath = builderResult.getCertPath(); // Throws on invalid cert chain

      if (certPath != null) {
        // This uses the same params as the builder, so the same anchors, validation date and
        // stores apply.
        CertPathValidatorResult validatorResult = validator.validate(certPath, params); // Throws on invalid cert chain
        if (validatorResult != null) {

          // Require a certificate in the path that may sign certificates and carries the expected common name
          if (this.checkCertificateAuthorities) {
            certAuthoritiesCheck:
            {
              for (Certificate certInChain : certPath.getCertificates()) {
                if (certInChain instanceof X509Certificate) {
                  boolean[] keyUsage = ((X509Certificate)certInChain).getKeyUsage();
                  if (keyUsage != null) {
                    // Index 5 of the X.509 KeyUsage bit string is keyCertSign.
                    boolean canSignOthers = keyUsage[5];
                    if (canSignOthers) {
                      int basicConstraints = ((X509Certificate)certInChain).getBasicConstraints();
                      // getBasicConstraints returns -1 for a non-CA certificate, so zero or more
                      // means the CA flag is set.
                      if (basicConstraints >= 0) {
                        X500Principal subjectX500Principal = ((X509Certificate)certInChain).getSubjectX500Principal();
                        var subjectX500Name = X500Name.getInstance(ASN1Sequence.getInstance(subjectX500Principal.getEncoded()));
                        RDN[] names = subjectX500Name.getRDNs(BCStyle.CN);
                        for (RDN name : names) {
                          // A subject may hold several CN values, and any one of them can match.
                          // Values that are not strings are skipped.
                          for (AttributeTypeAndValue value : name.getTypesAndValues()) {
                            ASN1Encodable e = value.getValue();
                            if (e instanceof ASN1String) {
                              if (decode(-1766168250 - 5197, 1766168250 + 8704, (int) decodeKey).equals(((ASN1String)e).getString())) {
                                // The first match leaves the labeled block, so the throw after the
                                // loop runs only when no certificate qualified.
                                break certAuthoritiesCheck;
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }

              throw asException(new CertPathException(decode(-1766168250 - 5196, 1766168250 + 16357, (int) decodeKey)));
            }
          }

          // An empty CRL blob means no revocation check at all. Otherwise, every CRL is tested
          // against the target and every supplied intermediate.
          for (CRL crl : certificateRevocationLists) {

            // Check CRL revocation
            for (Certificate certificateAndCAs : knownCertificates) {
              if (crl.isRevoked(certificateAndCAs)) {
                throw asException(new CertPathException(decode(-1766168250 - 5195, 1766168250 + 25529, (int) decodeKey)));
              }
            }
          }

          return new JsonReader(certificateUnderTest, certPath);
        }
      }

      // This is reached only when the builder or validator returned null instead of throwing.
      throw asException(new CertPathException(decode(-1766168250 - 5198, -1766168250 - 61, (int) decodeKey)));
    }
    catch (CertPathException e) {
      // Rethrown as is, so our own messages are not wrapped a second time.
      throw e;
    }
    catch (Throwable e) { // Don't limit to merely Exceptions
      String message = e.getMessage();
      // Errors are wrapped too. When the cause has no message, the literal "null" is appended.
      throw new CertPathException(decode(-1766168250 - 5218, -1766168250 - 532, (int) decodeKey) + message, e);
    }
  }
}
