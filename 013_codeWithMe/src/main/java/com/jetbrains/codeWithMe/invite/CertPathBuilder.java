package com.jetbrains.codeWithMe.invite;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPath;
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
 * A cert path builder for a cert path, CRLs and dates validity checks.
 */
public class CertPathBuilder {
  private static final String defaultProviderName;
  private static final String certTypeName;
  public static final String providerName;

  private final boolean requireExplicitPolicy;

  private static final String[] strings;

  /**
   * Builds and validates the certificate path of the target certificate.
   *
   * @param targetCert       the encoded target certificate which chain should be validated.
   * @param certs            encoded intermediate certificates.
   * @param checkValidityNow check the target certificate's validity period against the current time.
   * @return the target certificate and its validated path.
   * @throws CertPathException if the path is not valid.
   */
  @NotNull
  public final Flags buildPath(byte[] targetCert, Collection<byte[]> certs, boolean checkValidityNow) throws CertPathException {
    // The same key feeds every decodeString call below, and the int cast passes only its low 32
    // bits.
    long key = 127045600087241L;
    try {
      CertificateFactory cf = CertificateFactory.getInstance(decodeString(467526690 - (char) -11075, 467526690 - 31038, (int) key));
      @SuppressWarnings("unchecked")
      Collection<CRL> crls = (Collection<CRL>) cf.generateCRLs(new ByteArrayInputStream(crlList));
      var target = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(targetCert));
      Set<X509Certificate> trustAnchors = new HashSet<>();
      for (byte[] enc: anchorList) {
        var trustAnchor = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(enc));
        trustAnchors.add(trustAnchor);
      }

      X509CertSelector selector = new X509CertSelector();
      selector.setCertificate(target);
      PKIXBuilderParameters params = new PKIXBuilderParameters(
        trustAnchors.stream()
          .map(t -> new TrustAnchor(t, null))
          .collect(Collectors.toSet()),
        selector
      );
      // The PKIX revocation check is off; CRLs from crlList are applied by hand after validation
      // instead.
      params.setRevocationEnabled(false);

      if (!checkValidityNow) {
        // Without the current-time check, the path is validated at the target's notBefore date.
        params.setDate(target.getNotBefore());
      } else {
        Date now = new Date();
        Date targetDate = target.getNotBefore();
        if (targetDate != null) {
          if (now.before(targetDate)) {
            throw new CertPathException(decodeString(467526690 - (char) -11074, 467526690 - (char) -17017, (int) key));
          }
        }

        Date targetDateEnd = target.getNotAfter();
        if (targetDateEnd != null) {
          // A current time equal to notAfter already counts as expired, because the test is
          // !before rather than after.
          if (!now.before(targetDateEnd)) {
            throw new CertPathException(decodeString(467526690 - (char) -11081, -467526690 - -(char) -21735, (int) key));
          }
        }
      }

      Set<Certificate> certsSet;
      // The singleton is immutable, while the other branch builds a HashSet in which duplicate
      // encodings collapse into one entry.
      if (certs.isEmpty()) {
        certsSet = Collections.singleton(target);
      } else {
        certsSet = new HashSet<>();
        certsSet.add(target); // must be always included.

        for (byte[] encodedCert: certs) {
          Certificate cert = cf.generateCertificate(new ByteArrayInputStream(encodedCert));
          // X509Certificate equality compares encoded forms, so a supplied copy of an anchor is
          // matched even though it is a separate object.
          if (trustAnchors.contains(cert)) {
            // Skip roots.
            continue;
          }
          certsSet.add(cert);
        }
      }
      CollectionCertStoreParameters trustedCertStoreParams = new CollectionCertStoreParameters(certsSet);
      params.addCertStore(new CertStoreProvider(
        this,
        new CertStoreCollectionSpi(trustedCertStoreParams),
        (BouncyCastleProvider) bouncyCastleProvider,
        decodeString(467526690 - (char) -11080, 467526690 - 30113, (int) key),
        trustedCertStoreParams
      ));
      PKIXCertPathBuilderSpi buildSpi = new PKIXCertPathBuilderSpi();

      CertPathBuilderProvider builder = new CertPathBuilderProvider(
        this,
        buildSpi,
        (BouncyCastleProvider) bouncyCastleProvider,
        decodeString(467526690 - (char) -11079, 467526690 - (char) -29488, (int) key)
      );

      PKIXCertPathValidatorSpi spi = new PKIXCertPathValidatorSpi();
      CertPathValidatorProvider validator = new CertPathValidatorProvider(
        this,
        spi,
        (BouncyCastleProvider) bouncyCastleProvider,
        decodeString(467526690 - (char) -11078, -467526690 - -(char) -25024, (int) key)
      );

      // The builder searches for a chain from the target to one of the anchors, using the cert
      // store added above.
      var result = builder.build(params);

      CertPath certPath = result.getCertPath();

      if (certPath != null) {
        // The built path is checked again by a separate validator with the same parameters,
        // including the date chosen above.
        var validated = validator.validate(certPath, params);
        if (validated != null) {
          if (requireExplicitPolicy) {
            // At least one CA certificate of the path must carry the expected common name.
            boolean cn_ok = false;
            List<? extends Certificate> certificates = certPath.getCertificates();
            for (Certificate chainCert: certificates) {
              if (!(chainCert instanceof X509Certificate)) {
                continue;
              }
              X509Certificate chainX509 = (X509Certificate)chainCert;
              boolean[] usage = chainX509.getKeyUsage();
              // Bit 5 of keyUsage is keyCertSign; a basicConstraints value of -1 marks a non-CA,
              // so only CA certificates reach the name check, including a CA target.
              boolean certSignUsage = usage != null && usage[5];
              int maxPathLengthConstraint = chainX509.getBasicConstraints();
              if (certSignUsage && maxPathLengthConstraint >= 0) {
                X500Principal chainP = chainX509.getSubjectX500Principal();
                byte[] encoded = chainP.getEncoded();
                ASN1Primitive chainAsn1 = ASN1Primitive.fromByteArray(encoded);
                X500Name chainN = X500Name.getInstance(chainAsn1);

                RDN[] rdns = chainN.getRDNs(BCStyle.CN);
                for (RDN rdn:rdns) {
                  for (AttributeTypeAndValue atav: rdn.getTypesAndValues()) {
                    ASN1Encodable value = atav.getValue();
                    // Only string-typed CN values are compared, and any other encoding is ignored.
                    if (value instanceof ASN1String) {
                      String content = decodeString(467526690 - (char) -11084, 467526690 - 31657, (int) key);
                      if (content.equals(((ASN1String)value).getString())) {
                        cn_ok = true;
                      }
                    }
                  }
                }
              }
            }

            if (!cn_ok) {
              throw new CertPathException(decodeString(467526690 - (char) -11083, 467526690 - (char) -18018, (int) key));
            }
          }

          // Only certificates in certsSet are checked here: the target plus the supplied ones,
          // without the anchors dropped above. A hit in any CRL fails the whole path.
          for (CRL crl: crls) {
            for (Certificate certificate:certsSet) {
              if (crl.isRevoked(certificate)) {
                throw new CertPathException(decodeString(467526690 - (char) -11082, 467526690 - 27591, (int) key));
              }
            }
          }

          return new Flags(target, certPath);
        }
      }
    } catch (CertPathException e) {
      throw e;
    } catch (Throwable e) {
      // The message may be null, in which case the concatenation appends the text "null".
      var msg = e.getMessage();
      throw new CertPathException(decodeString(467526690 - (char) -11089, -467526690 - -26079, (int) key) + msg, e);
    }

    // This is reached when the builder returns no path or the validator returns null.
    throw new CertPathException(decodeString(467526690 - (char) -11085, -467526690 - -(char) -8653, (int) key));
  }
}
