package com.jetbrains.codeWithMe.license;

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

import com.jetbrains.codeWithMe.model.MethodLookup;

/**
 * Builds and checks a certificate path for a target certificate against the trust anchors held by
 * this instance. Every failure leaves as a CertPathException.
 */
public class CertPathBuilder {
  private static final BouncyCastleProvider bouncyCastleProvider;

  /**
   * Parses the target, builds a path from it to one of the anchors and validates that path. When
   * the flag field is set, it also requires a certificate with a matching common name, and it
   * rejects the result if any CRL matches a certificate in the store. Returns the target together
   * with the built path.
   */
  @NotNull
  public Certificate2 buildCertPath(byte[] certificate, Collection<byte[]> additionalCertificates, boolean allowOutdatedCertificates) throws CertPathException {
    try {

      CertificateFactory factory;
      try {
        factory = (CertificateFactory)MethodLookup.findMethod(6255734288298859595L,37263608403343L).invoke(null, MethodLookup.args(decodeString(-472114140 - 11617, -472114140 + -(char) -30614, (int) 37263608403343L)));
      }
      catch (InvocationTargetException e) {
        // Rethrowing the underlying exception lets the outer handler wrap the real failure rather
        // than the reflection wrapper.
        throw e.getTargetException();
      }

      Collection<?> crls;
      {
        // The CRL bytes are parsed before the target, so malformed CRL data fails the whole call
        // even when the target itself is valid.
        Object __obj = MethodLookup.findField(5868100784926400691L,37263608403343L).get(this);
        try {
          crls = (Collection<?>)MethodLookup.findMethod(6264248297638628938L,37263608403343L).invoke(factory, MethodLookup.args(new ByteArrayInputStream((byte[])__obj)));
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }


      Certificate _legacyCertificate;
      {
        try {
          _legacyCertificate = (Certificate)MethodLookup.findMethod(6264326786228607322L,37263608403343L).invoke(factory, MethodLookup.args(new ByteArrayInputStream(certificate)));
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      X509Certificate certificateX509 = (X509Certificate)_legacyCertificate;
      // These parsed certificates become the trust anchors. Duplicate encodings collapse into one
      // entry in the set.
      Set<X509Certificate> keySet = new HashSet<>();
      //noinspection unchecked
      for(byte[] encoded : (Collection<byte[]>)MethodLookup.findField(5868185055648450106L,37263608403343L).get(this)) {
        try {
          _legacyCertificate = (Certificate)MethodLookup.findMethod(6264326786228607322L,37263608403343L).invoke(factory, MethodLookup.args(new ByteArrayInputStream(encoded)));
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        keySet.add((X509Certificate)_legacyCertificate);
      }


      X509CertSelector selectorX509 = new X509CertSelector();
      try {
        MethodLookup.findMethod(6264429264620283412L,37263608403343L).invoke(selectorX509, MethodLookup.args(certificateX509));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // Each anchor is created without name constraints. An empty anchor set makes this
      // constructor throw, and that failure reaches the caller wrapped by the outer handler.
      PKIXBuilderParameters params = new PKIXBuilderParameters(keySet.stream().map(k -> new TrustAnchor(k, null)).collect(Collectors.toSet()), selectorX509);
      try {
        MethodLookup.findMethod(6264448617719347928L,37263608403343L).invoke(params, MethodLookup.args(false));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if (!allowOutdatedCertificates) {
        Object __obj;
        try {
          __obj = MethodLookup.findMethod(6240108365531187481L,37263608403343L).invoke(certificateX509, MethodLookup.noArgs());
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        try {
          MethodLookup.findMethod(6263961736773382443L,37263608403343L).invoke(params, MethodLookup.args(__obj));
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      } else {
        // The time is read once, so both bounds are checked against the same instant.
        Date currentDate = new Date();
        Date validFrom;
        try {
          validFrom = (Date)MethodLookup.findMethod(6240108365531187481L,37263608403343L).invoke(certificateX509, MethodLookup.noArgs());
          if (validFrom != null) {
            validFrom = (Date)MethodLookup.findMethod(6240108365531187481L,37263608403343L).invoke(certificateX509, MethodLookup.noArgs());
          }
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // A certificate that is not yet valid is rejected. A null start date skips this check.
        if (validFrom != null && currentDate.before(validFrom)) {
          throw handleException(new CertPathException(decodeString(-472114140 - 11618, -472114140 - 15052, (int) 37263608403343L)));
        }
        Date validUntil;
        try {
          validUntil = (Date)MethodLookup.findMethod(6240192559954111262L,37263608403343L).invoke(certificateX509, MethodLookup.noArgs());
          if (validUntil != null) {
            validUntil = (Date)MethodLookup.findMethod(6240192559954111262L,37263608403343L).invoke(certificateX509, MethodLookup.noArgs());
          }
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // The end date is exclusive. If the end date equals the current instant, the certificate
        // already counts as expired.
        if (validUntil != null && !currentDate.before(validUntil)) {
          throw handleException(new CertPathException(decodeString(-472114140 - 11607, -472114140 + -(char) -30326, (int) 37263608403343L)));
        }
      }

      Set<Certificate> additionalKeySet;
      // With no extra certificates the store holds only the target, in an immutable single-element
      // set.
      if (additionalCertificates.isEmpty()) {
        additionalKeySet = Collections.singleton(certificateX509);
      } else {
        additionalKeySet = new HashSet<>();
        // The target is always in the store so the builder can select it as the start of the path.
        additionalKeySet.add(certificateX509);
        for (byte[] val : additionalCertificates) {
          Certificate additionalCertificate;
          try {
            additionalCertificate = (Certificate)MethodLookup.findMethod(6264326786228607322L,37263608403343L).invoke(factory, MethodLookup.args(new ByteArrayInputStream(val)));
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // An extra certificate equal to one of the anchors is left out of the store. Equality
          // here compares certificates, not the byte arrays.
          if (!keySet.contains(additionalCertificate)) {
            additionalKeySet.add(additionalCertificate);
          }
        }
      }

      CollectionCertStoreParameters certStoreParameters = new CollectionCertStoreParameters(additionalKeySet);
      CertStoreCollectionSpi certStoreCollection = new CertStoreCollectionSpi(certStoreParameters);
      try {
        MethodLookup.findMethod(6264070155625077529L,37263608403343L).invoke(params, MethodLookup.args(
          new CertStoreService(this, certStoreCollection, (BouncyCastleProvider)MethodLookup.findField(5867677797954032958L,37263608403343L).get(null), decodeString(-472114140 - 11608, -472114140 - 26539, (int) 37263608403343L), certStoreParameters)));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Builder and validator services are created for each call and share the provider held in
      // the static field.
      PKIXCertPathBuilderSpi pathBuilderBUILDSpi = new PKIXCertPathBuilderSpi();
      CertPathBuilderService pathBuilderBUILD = new CertPathBuilderService(this, pathBuilderBUILDSpi, (BouncyCastleProvider)MethodLookup.findField(5867677797954032958L,37263608403343L).get(null), decodeString(-472114140 - 11605, -472114140 - 15328, (int) 37263608403343L));
      PKIXCertPathValidatorSpi certPathValidatorBUILDSpi = new PKIXCertPathValidatorSpi();
      CertPathValidatorService certPathValidatorBUILD = new CertPathValidatorService(this, certPathValidatorBUILDSpi, (BouncyCastleProvider)MethodLookup.findField(5867677797954032958L,37263608403343L).get(null), decodeString(-472114140 - 11606, -472114140 - 13178, (int) 37263608403343L));
      Object __res;
      try {
         __res = MethodLookup.findMethod(6264130622478737077L,37263608403343L).invoke(pathBuilderBUILD, MethodLookup.args(
           params));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      CertPath pathBUILD;
      try {
        pathBUILD = (CertPath)MethodLookup.findMethod(6264214776975157412L,37263608403343L).invoke(__res, MethodLookup.noArgs());
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // A null path or a null validation result falls through to the generic failure thrown at the
      // end.
      if (pathBUILD != null) {
        CertPathValidatorResult _res;
        try {
          _res = (CertPathValidatorResult)MethodLookup.findMethod(6263723715936283496L,37263608403343L).invoke(certPathValidatorBUILD, MethodLookup.args(
            pathBUILD,
          params));
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        CertPathValidatorResult resultBUILDValidator = _res;
        if (resultBUILDValidator != null) {
          boolean pathBUILD_bool = MethodLookup.findField(5867744877844261580L,37263608403343L).getBoolean(this);
          // When enabled, a CA certificate of the path must carry the expected common name
          if(pathBUILD_bool) {
            Object __res_79;
            try {
               __res_79 = MethodLookup.findMethod(6239755403164692100L,37263608403343L).invoke(pathBUILD, MethodLookup.noArgs());
            }
            catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            //noinspection unchecked
            List<Certificate> certificates = (List<Certificate>)__res_79;
            // The flag becomes true if any qualifying certificate anywhere in the path carries the
            // expected name. The loop does not stop at the first match.
            boolean adequateCertificate = false;
            for (Certificate certificate1 : certificates) {
              Certificate legacy = certificate1;
              // Entries that are not X.509 are ignored and cannot satisfy the name check.
              if (!(legacy instanceof X509Certificate)) {
                continue;
              }
              X509Certificate certX509 = (X509Certificate)legacy;
              boolean[] boolean50;
              try {
                boolean50 = (boolean[])MethodLookup.findMethod(6239819449119490671L,37263608403343L).invoke(certX509, MethodLookup.noArgs());
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              boolean certSignificant = false;
              // A null array counts as unset. An array with fewer than six entries throws here,
              // and the outer handler wraps that exception.
              if (boolean50 != null) {
                certSignificant = boolean50[5];
              }
              int basicConstraints;
              int __res_81;
              try {
                __res_81 = (Integer)MethodLookup.findMethod(6239907553030274962L,37263608403343L).invoke(certX509, MethodLookup.noArgs());
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              basicConstraints = __res_81;
              // A certificate is inspected only if index 5 of the array is set and the integer is
              // non-negative. Other certificates are skipped even when their name matches.
              if (certSignificant && basicConstraints >= 0) {
                X500Name subjectX500;
                X500Principal principal;
                try {
                  principal = (X500Principal)MethodLookup.findMethod(6239976997780597865L,37263608403343L).invoke(certX509, MethodLookup.noArgs());
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                Object __obj;
                try {
                  __obj = MethodLookup.findMethod(6239467356027674980L,37263608403343L).invoke(null, MethodLookup.args(principal.getEncoded()));
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                try {
                  subjectX500 = (X500Name)MethodLookup.findMethod(6239568690123835336L,37263608403343L).invoke(null, MethodLookup.args(__obj));
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                Object __res_84;
                try {
                   __res_84 = MethodLookup.findMethod(6239662887331044059L,37263608403343L).invoke(subjectX500, MethodLookup.args(BCStyle.CN));
                }
                catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                for (RDN rdn : (RDN[])__res_84) {
                  Object __res_85;
                  try {
                     __res_85 = MethodLookup.findMethod(6239710502802023179L,37263608403343L).invoke(rdn, MethodLookup.noArgs());
                  }
                  catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  for (AttributeTypeAndValue typeAndValue : (AttributeTypeAndValue[])__res_85) {
                    Object __res_86;
                    try {
                       __res_86 = MethodLookup.findMethod(6239215775804475637L,37263608403343L).invoke(typeAndValue, MethodLookup.noArgs());
                    }
                    catch (InvocationTargetException e) {
                      throw e.getTargetException();
                    }
                    ASN1Encodable asn1Object = (ASN1Encodable)__res_86;
                    // Only string-typed attribute values are compared. Any other encoding never
                    // matches.
                    if (asn1Object instanceof ASN1String) {
                      String expectedName = decodeString(-472114140 - 11612, 472114140 + 7865, (int) 37263608403343L);
                      String __res_87;
                      try {
                         __res_87 = (String)MethodLookup.findMethod(6239279376447374903L,37263608403343L).invoke((ASN1String)asn1Object, MethodLookup.noArgs());
                      }
                      catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      // The comparison is exact and case-sensitive.
                      if (expectedName.equals(__res_87)) {
                        adequateCertificate = true;
                      }
                    }
                  }
                }

              }
            }

            if (!adequateCertificate) {
              throw handleException(new CertPathException(decodeString(-472114140 - 11609, 472114140 + 31274, (int) 37263608403343L)));
            }
          }

          // No CRLs means no revocation failure. Otherwise every CRL is tested against every
          // certificate in the store, which holds the target and the extra certificates but not
          // the anchors.
          boolean localCRLCheck = false;
          for (Object crl : crls) {
            CRL crlRev = (CRL)crl;
            for(Certificate pc : additionalKeySet) {
              Object __res_90;
              try {
                 __res_90 = MethodLookup.findMethod(6263770272860175409L,37263608403343L).invoke(crlRev, MethodLookup.args(
                  pc));
              }
              catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              localCRLCheck = (Boolean)__res_90;
              // The first positive result aborts the call, so later CRLs are not consulted.
              if (localCRLCheck) {
                throw handleException(new CertPathException(decodeString(-472114140 - 11610, 472114140 + 25056, (int) 37263608403343L)));
              }
            }
          }

          // Reached only after a non-null path, a non-null validation result, the optional name
          // check and the CRL scan.
          return new Certificate2(certificateX509, pathBUILD);
        }
      }
      throw handleException(new CertPathException(decodeString(-472114140 - 11611, -472114140 + -(char) -32090, (int) 37263608403343L)));
    }
    catch (CertPathException e) {throw e;} catch (Throwable e) {
      String message = e.getMessage();
      throw new CertPathException(decodeString(-472114140 - 11599, -472114140 - 22575, (int) 37263608403343L) + message, e);
    }
  }
}
