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
import org.bouncycastle.asn1.ASN1Primitive;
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
 * Validates a certificate against built-in trust anchors and CRLs, with an optional check on the
 * name of a signing CA.
 */
public class CertificateChainValidator {
  private static final BouncyCastleProvider provider;
  private static final String[] encryptedStrings;
  private static final String[] aliases;

  /**
   * Any failure, including parse errors and Errors, surfaces as TokenException; success returns
   * ourCert with its built path.
   */
  @NotNull
  public final CipherStream validate(byte[] ourCert, Collection<byte[]> caCerts, boolean checkDates) throws TokenException {
    long key = 67639862243521L;
    try {
      CertificateFactory factory = CertificateFactory.getInstance(decodeString(-1577689590 - 19937, 1577689590 + 3089, (int)key));
      // CRLs are parsed before anything else, so malformed crlData fails every validation.
      Collection<? extends CRL> crls = factory.generateCRLs(new ByteArrayInputStream(this.crlData));

      X509Certificate certificate = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(ourCert));

      Set<X509Certificate> trustedRootCerts = new HashSet<>();

      for (byte[] cert : this.trustedCerts) {
        X509Certificate trustedRootCert = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(cert));
        trustedRootCerts.add(trustedRootCert);
      }

      X509CertSelector ourCertVerifier = new X509CertSelector();
      ourCertVerifier.setCertificate(certificate);


      // Each trusted cert becomes an anchor with no name constraints.
      PKIXBuilderParameters buildParams = new PKIXBuilderParameters((Set<TrustAnchor>)trustedRootCerts.stream().map((certificate4) -> new TrustAnchor(certificate4, null)).collect(Collectors.toSet()),
                                                                    ourCertVerifier);
      //built-in revocation checking is off; the CRLs are checked below
      buildParams.setRevocationEnabled(false);

      // With checkDates off, an expired ourCert still passes, and so does any chain cert valid at
      // its notBefore.
      if (!checkDates) {
        //validate the chain as of the moment ourCert became valid
        buildParams.setDate(certificate.getNotBefore());
      }
      else {
        Date now = new Date();
        //check ourCert notBefore
        Date dateNotBefore = certificate.getNotBefore();
        if (dateNotBefore != null) {
          if (now.before(dateNotBefore)) {
            throw new TokenException(decodeString(-1577689590 - 19938, -1577689590 - 4892, (int)key));
          }
        }

        //check ourCert notAfter
        Date dateNotAfter1 = certificate.getNotAfter();
        if (dateNotAfter1 != null) {
          // Validity ends at notAfter itself: a time equal to notAfter is already rejected.
          if (!now.before(dateNotAfter1)) {
            throw new TokenException(decodeString(-1577689590 - 19939, 1577689590 + 17917, (int)key));
          }
        }
      }

      Set<Certificate> intermediateCerts;
      if (caCerts.isEmpty()) {
        //no untrusted ca certs
        intermediateCerts = Collections.singleton(certificate);
      }
      else { //ourCert plus every CA cert that is not already a trust anchor
        intermediateCerts = new HashSet<>();
        intermediateCerts.add(certificate);

        for (byte[] cert : caCerts) {
          Certificate intermediateCert = factory.generateCertificate(new ByteArrayInputStream(cert));
          // Certificate equality compares encodings, so a supplied copy of an anchor is left out
          // of the store and of the CRL check below.
          if (!trustedRootCerts.contains(intermediateCert)) {
            intermediateCerts.add(intermediateCert);
          }
        }
      }

      CollectionCertStoreParameters intermediateCertStoreParameters = new CollectionCertStoreParameters(intermediateCerts);

      //store with ourCert and the untrusted CA certs for the path builder
      CertStoreAdapter trustCertStore = new CertStoreAdapter(this,
                                                             new CertStoreCollectionSpi(intermediateCertStoreParameters),
                                                             provider,
                                                             decodeString(-1577689590 - 19940, 1577689590 + 12373, (int)key),
                                                             intermediateCertStoreParameters);
      buildParams.addCertStore(trustCertStore);
      //check client cert
      PathBuilderAdapter builder = new PathBuilderAdapter(this,
                                                          new PKIXCertPathBuilderSpi(),
                                                          provider,
                                                          decodeString(-1577689590 - 19941, 1577689590 - 4432, (int)key));

      PathValidatorAdapter validator = new PathValidatorAdapter(this,
                                                                new PKIXCertPathValidatorSpi(),
                                                                provider,
                                                                decodeString(-1577689590 - 19942, 1577689590 + 10945, (int)key));
      CertPathBuilderResult buildResult = builder.build(buildParams);
      CertPath path = buildResult.getCertPath();

      // The built path is validated again with the same parameters; a null result counts as
      // unverifiable.
      if (path != null && validator.validate(path, buildParams) != null) {
        if (this.checkCaName) {
          //some certificate-signing CA in the path must carry the expected common name
          boolean caNameFound = false;
          List<? extends Certificate> certsInPath = path.getCertificates();

          for (Certificate sanCert : certsInPath) {
            if (sanCert instanceof X509Certificate) {
              X509Certificate x509SanCert = (X509Certificate)sanCert;
              boolean[] bKeyUsage = x509SanCert.getKeyUsage();
              // Index 5 is the X.509 keyCertSign bit; a missing KeyUsage extension yields null and
              // the cert does not count.
              boolean canSignCerts = bKeyUsage != null && bKeyUsage[5];

              // Returns -1 for a non-CA cert, otherwise the path length limit, so any value from 0
              // up means CA.
              int pathLength = x509SanCert.getBasicConstraints();
              boolean isCA = canSignCerts && pathLength >= 0;
              if (!isCA)
                continue;
              X500Principal caPrincipal = x509SanCert.getSubjectX500Principal();

              // The principal is re-parsed so that each CN value can be read as a string; a CA may
              // carry several CNs and any one may match.
              X500Name x500name = X500Name.getInstance(ASN1Primitive.fromByteArray(caPrincipal.getEncoded()));
              RDN[] allRDNs = x500name.getRDNs(BCStyle.CN);
              for (RDN rdn : allRDNs) {
                AttributeTypeAndValue[] atav = rdn.getTypesAndValues();
                for (AttributeTypeAndValue ata : atav) {
                  ASN1Encodable av = ata.getValue();

                  if (av instanceof ASN1String) {
                    // Exact, case-sensitive match on the CN string.
                    if ((decodeString(-1577689590 - 19944, 1577689590 - 5146, (int)key).equals(((ASN1String)av).getString()))) {
                      caNameFound = true;
                    }
                  }
                }

              }
            }
          }

          if (!caNameFound) {
            throw new TokenException(decodeString(-1577689590 - 19945, 1577689590 + 16345, (int)key));
          }
        }

        //check revocation lists for ourCert and the untrusted CA certs
        for (CRL crl : crls) {
          // Every supplied CA cert is checked, even one the path does not use; trust anchors are
          // never checked here.
          for (Certificate pathForRevocationCert : intermediateCerts) {
            if (crl.isRevoked(pathForRevocationCert)) {
              throw new TokenException(decodeString(-1577689590 - 19946, 1577689590 + 10863, (int)key));
            }

          }

        }
        return new CipherStream(certificate, path);
      }
      else {
        //certificate chain is unverifiable
        throw new TokenException(decodeString(-1577689590 - 19943, 1577689590 - 2636, (int)key));
      }
    }
    catch (TokenException tex) {
      // Rethrown as is, so the Throwable handler does not wrap it a second time.
      throw tex;
    }
    catch (Throwable ex) {
      String message = ex.getMessage();
      // A null exception message is appended as the text "null".
      throw new TokenException(decodeString(-1577689590 - 19915, -1577689590 - 3508, (int)key) + message, ex);
    }
  }
}
