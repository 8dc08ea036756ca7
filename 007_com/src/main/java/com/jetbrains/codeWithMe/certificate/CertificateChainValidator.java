package com.jetbrains.codeWithMe.certificate;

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

import com.jetbrains.codeWithMe.model.ReflectionSupport;

/**
 * Validates a certificate against the configured trust anchors, its validity dates,
 * an optional CA name requirement and the configured revocation lists.
 */
public class CertificateChainValidator {
    private static final String PROVIDER_NAME;

    public static final String VERSION_TAG;
    public static final String DEFAULT_ALGORITHM;

    private final Collection<byte[]> trustedCertificates;
    private final boolean requireCaName;
    private static final String[] STRING_TABLE;

  /**
   * @return the validated certificate together with its certification path
   */
  @NotNull
  public final CipherInstance validate(
    byte[] certificateBytes,
    Collection<byte[]> extraCertificates,
    boolean trustAnchoredCertExpiryDate
  ) throws CertificateValidationException {
    // Every reflective lookup and every decryptString call takes this value, and decryptString
    // gets only its low 32 bits through the (int) cast, so it has to stay identical across all of
    // them.
    long key = 138359607700680L;
    try {
      final CertificateFactory certificateFactory = (CertificateFactory) invokeUnwrapped(
        ReflectionSupport.method(-5795059108802499004L, key),
        null,
        ReflectionSupport.args(decryptString(-1531290810 - -(char) -21697, -1531159740 + -(char) -6696, (int) key))
      );
      // The revocation lists are parsed before any certificate is examined, so unreadable CRL data
      // fails every call, even for an otherwise acceptable certificate.
      final Collection<? extends CRL> crls = (Collection<? extends CRL>) invokeUnwrapped(
        ReflectionSupport.method(-5795089737073761354L, key),
        certificateFactory,
        ReflectionSupport.args(new ByteArrayInputStream((byte[]) ReflectionSupport.field(-6201442144667290312L, key).get(this)))
      );
      X509Certificate clientCertificate = (X509Certificate) invokeUnwrapped(
        ReflectionSupport.method(-5794901389236940869L, key),
        certificateFactory,
        ReflectionSupport.args(new ByteArrayInputStream(certificateBytes))
      );

      // The set drops duplicate trusted entries, because Certificate equality compares encoded
      // forms. The same equality lets the extra-certificate loop below skip copies of trust
      // anchors.
      Set<X509Certificate> loadedX509 = new HashSet<>();
      // Any trusted entry that fails to parse aborts the whole validation instead of being
      // skipped.
      for (byte[] trustedCertificateBytes : (Collection<byte[]>) ReflectionSupport.field(-6201234105092767792L, key).get(this)) {
        loadedX509.add((X509Certificate) invokeUnwrapped(
          ReflectionSupport.method(-5794901389236940869L, key),
          certificateFactory,
          ReflectionSupport.args(new ByteArrayInputStream(trustedCertificateBytes))
        ));
      }

      X509CertSelector targetConstraints = new X509CertSelector();
      invokeUnwrapped(ReflectionSupport.method(-5794951208359833860L, key), targetConstraints,
                      ReflectionSupport.args(clientCertificate));

      // Each trusted certificate becomes an anchor without name constraints. An empty trusted list
      // makes this constructor throw, which ends in the generic failure message.
      PKIXBuilderParameters params = new PKIXBuilderParameters(loadedX509.stream().map(
        it -> new TrustAnchor(it, null)
      ).collect(Collectors.toSet()), targetConstraints);
      invokeUnwrapped(ReflectionSupport.method(-5794731093639657094L, key), params, ReflectionSupport.args(false));
      // In this branch no date check runs here. A value read from the client certificate is handed
      // to the parameters instead.
      if (!trustAnchoredCertExpiryDate) {
        Object validationDate = invokeUnwrapped(ReflectionSupport.method(-5794851314510006120L, key), clientCertificate,
                                                ReflectionSupport.noArgs());
        invokeUnwrapped(ReflectionSupport.method(-5794606520735025294L, key), params,
                        ReflectionSupport.args(validationDate));
      } else {
        // In this branch the client certificate's own dates are checked against the current time
        // before any path is built.
        Date date = new Date();
        Date notBefore = (Date) invokeUnwrapped(ReflectionSupport.method(-5794851314510006120L, key), clientCertificate,
                                                ReflectionSupport.noArgs());
        // A null notBefore skips this check, so only a present start date that is still in the
        // future rejects the certificate.
        if (notBefore != null && date.before((Date) invokeUnwrapped(ReflectionSupport.method(-5794851314510006120L, key),
                                                                    clientCertificate, ReflectionSupport.noArgs()))) {
          throw wrapException(new CertificateValidationException(
            decryptString(-1531290810 - -(char) -21698, -1531290810 - -(char) -2615, (int) key)));
        }
        Date notAfter = (Date) invokeUnwrapped(ReflectionSupport.method(-5786255711579276301L, key), clientCertificate,
                                               ReflectionSupport.noArgs());
        // Because !before is used, a certificate whose notAfter equals the current instant is
        // already rejected. A null notAfter skips the check.
        if (notAfter != null && !date.before((Date) invokeUnwrapped(ReflectionSupport.method(-5786255711579276301L, key),
                                                                    clientCertificate, ReflectionSupport.noArgs()))) {
          throw wrapException(new CertificateValidationException(
            decryptString(-1531290810 - -(char) -21691, -1531290810 - -(char) -13653, (int) key)));
        }
      }

      Set<Certificate> certificatesForSelector;
      // The client certificate is always placed in the store so the builder can find the target.
      // With no extras, a singleton is enough.
      if (extraCertificates.isEmpty()) {
        certificatesForSelector = Collections.singleton(clientCertificate);
      } else {
        certificatesForSelector = new HashSet<>();
        certificatesForSelector.add(clientCertificate);
        for (byte[] loadedKeyBytes : extraCertificates) {
          Certificate loadedKey = (Certificate) invokeUnwrapped(ReflectionSupport.method(-5794901389236940869L, key),
                                                                certificateFactory,
                                                                ReflectionSupport.args(new ByteArrayInputStream(loadedKeyBytes)));
          // Extras equal to a trust anchor are left out, which also keeps them out of the
          // revocation loop below.
          if (!loadedX509.contains(loadedKey)) {
            certificatesForSelector.add(loadedKey);
          }
        }
      }
      var certStoreParams = new CollectionCertStoreParameters(certificatesForSelector);
      var certStore = new CertStoreProviderAdapter(
        this,
        new CertStoreCollectionSpi(certStoreParams),
        (BouncyCastleProvider) ReflectionSupport.field(-6201305254169489512L, key).get(null),
        decryptString(-1531290810 - -(char) -21692, 1531290810 - (char) -21424, (int) key),
        certStoreParams
      );
      invokeUnwrapped(ReflectionSupport.method(-5794669500927670202L, key), params, ReflectionSupport.args(certStore));

      CertPathBuilderAdapter builder = new CertPathBuilderAdapter(
        this,
        new PKIXCertPathBuilderSpi(),
        (BouncyCastleProvider) ReflectionSupport.field(-6201305254169489512L, key).get(null),
        decryptString(-1531290810 - -(char) -21693, -1531290810 - -(char) -22832, (int) key)
      );

      CertPathValidatorAdapter certPathValidator = new CertPathValidatorAdapter(
        this,
        new PKIXCertPathValidatorSpi(),
        (BouncyCastleProvider) ReflectionSupport.field(-6201305254169489512L, key).get(null),
        decryptString(-1531290810 - -(char) -21694, 1531159740 + (char) -2313, (int) key)
      );

      Object certPathBuilderResult = invokeUnwrapped(ReflectionSupport.method(-5794511755838129121L, key), builder,
                                                     ReflectionSupport.args(params));
      CertPath path = (CertPath) invokeUnwrapped(ReflectionSupport.method(-5794550580355462999L, key),
                                                 certPathBuilderResult, ReflectionSupport.noArgs());

      // A missing path and a missing validator result both end in the same rejection message.
      if (path == null || (CertPathValidatorResult) invokeUnwrapped(ReflectionSupport.method(-5794354891885809825L, key),
                                                                    certPathValidator,
                                                                    ReflectionSupport.args(path, params)) == null) {
        throw wrapException(new CertificateValidationException(
          decryptString(-1531290810 - -(char) -21687, -1531290810 - -(char) -14703, (int) key)));
      }

      // The CA-name requirement is checked only after the path has been built and validated.
      if (ReflectionSupport.field(-6201085553081627932L, key).getBoolean(this)) {
        // At least one CA of the path must carry the expected common name
        boolean valid = false;
        for (Certificate eachCertificate : (List<? extends Certificate>) invokeUnwrapped(
          ReflectionSupport.method(-5794388264836525921L, key), path, ReflectionSupport.noArgs())) {
          // Entries of the path that are not X.509 certificates can never satisfy the name
          // requirement.
          if (eachCertificate instanceof X509Certificate certificate) {
            boolean[] used = (boolean[]) invokeUnwrapped(ReflectionSupport.method(-5786111189567903058L, key), certificate,
                                                         ReflectionSupport.noArgs());
            // key usage bit 5: keyCertSign
            boolean canSignCertificates = used != null && used[5];
            int isCa = (Integer) invokeUnwrapped(ReflectionSupport.method(-5785918804674065084L, key), certificate,
                                                 ReflectionSupport.noArgs());
            // A negative value excludes the certificate even when it may sign certificates.
            if (canSignCertificates && isCa >= 0) {
              X500Principal subject = (X500Principal) invokeUnwrapped(ReflectionSupport.method(-5773932832365566260L, key),
                                                                      certificate, ReflectionSupport.noArgs());
              Object subjectPrimitive = invokeUnwrapped(ReflectionSupport.method(-5785954689210635827L, key), null,
                                                        ReflectionSupport.args(subject.getEncoded()));
              X500Name subjectName = (X500Name) invokeUnwrapped(ReflectionSupport.method(-5773871619499565233L, key), null,
                                                                ReflectionSupport.args(subjectPrimitive));
              RDN[] rdns = (RDN[]) invokeUnwrapped(ReflectionSupport.method(-5785756152888988531L, key), subjectName,
                                                   ReflectionSupport.args(BCStyle.CN));
              for (RDN rdn : rdns) {
                AttributeTypeAndValue[] values = (AttributeTypeAndValue[]) invokeUnwrapped(
                  ReflectionSupport.method(-5785846063297556564L, key), rdn, ReflectionSupport.noArgs());
                for (AttributeTypeAndValue value : values) {
                  ASN1Encodable encodable = (ASN1Encodable) invokeUnwrapped(
                    ReflectionSupport.method(-5785594403625236497L, key), value, ReflectionSupport.noArgs());
                  if (encodable instanceof ASN1String) {
                    String expectedName = decryptString(-1531290810 - -(char) -21688, 1531159740 + (char) -5091, (int) key);
                    String actualName = (String) invokeUnwrapped(ReflectionSupport.method(-5785687222643065008L, key),
                                                                 (ASN1String) encodable, ReflectionSupport.noArgs());
                    // The comparison is exact and case-sensitive. The loops do not stop at a
                    // match, and one match on any qualifying certificate is enough.
                    if (expectedName.equals(actualName)) {
                      valid = true;
                    }
                  }
                }
              }
            }
          }
        }
        if (!valid) {
          throw wrapException(new CertificateValidationException(
            decryptString(-1531290810 - -(char) -21689, -1531290810 - -(char) -10988, (int) key)));
        }
      }

      // Every CRL is checked against the client certificate and the stored extras, but not against
      // trust anchors. A single listed certificate rejects the whole call.
      for (CRL crl : crls) {
        for (Certificate certificate : certificatesForSelector) {
          if ((Boolean) invokeUnwrapped(ReflectionSupport.method(-5794173851754156955L, key), crl,
                                        ReflectionSupport.args(certificate))) {
            throw wrapException(new CertificateValidationException(
              decryptString(-1531290810 - -(char) -21690, -1531290810 - -(char) -23240, (int) key)));
          }
        }
      }

      return new CipherInstance(clientCertificate, path);
    } catch (CertificateValidationException certificateValidationException) {
      throw certificateValidationException;
    } catch (Throwable e) {
      // Any other failure, such as a parse or reflection error, gets the fixed prefix plus its own
      // message. When that message is null, the text "null" is appended.
      String message = e.getMessage();
      throw new CertificateValidationException(
        decryptString(-1531290810 - -(char) -21683, 1531290810 - (char) -1690, (int) key) + message, e);
    }
  }

  // Invokes a reflected method and rethrows what the invoked method threw
  private static Object invokeUnwrapped(Method method, Object target, Object[] arguments) throws Throwable {
    // Unwrapping InvocationTargetException lets the catch blocks in validate see the exception the
    // invoked method really threw, including CertificateValidationException.
    try {
      return method.invoke(target, arguments);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

}
