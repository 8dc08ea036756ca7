package com.jetbrains.codeWithMe.certpath;

import com.jetbrains.codeWithMe.model.ReflectionBridge;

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

public class CertificatePathBuilder {

  private static final String providerName;
  private static final String algorithmName;
  private static final String certStoreName;
  private static final String validatorName;

  private final Collection<byte[]> certificates;

  private static final String[] decodeTable;

  @NotNull
  public final JsonTree buildCertPath(byte[] certificate, Collection<byte[]> chain, boolean forceProvidedCertificateMode) throws CertPathException {
    // shared key for the reflective lookups and the string decoding
    long seed = 13613736354272L;
    try {
      CertificateFactory cf = (CertificateFactory) call(null,
          ReflectionBridge.argsOf(decrypt(1310044650 - (char) -2032, 1310044650 - (char) -13376, (int) seed)),
          7123102500630504294L, seed);
      // The collection parsed from this field is read only by the final loop, which casts each
      // element to CRL.
      Collection<?> crls = (Collection<?>) call(cf,
          ReflectionBridge.argsOf(new ByteArrayInputStream((byte[]) ReflectionBridge.field(7268994009653533515L, seed).get(this))),
          7123165504094765852L, seed);
      X509Certificate prime = (X509Certificate) call(cf,
          ReflectionBridge.argsOf(new ByteArrayInputStream(certificate)), 7123239073717660106L, seed);

      //trusted certificates, used as trust anchors
      Set<X509Certificate> knownCertificates = new HashSet<>();
      for (byte[] certificateBytes : (Collection<byte[]>) ReflectionBridge.field(7269027697776948407L, seed).get(this)) {
        X509Certificate certificate1 = (X509Certificate) call(cf,
            ReflectionBridge.argsOf(new ByteArrayInputStream(certificateBytes)), 7123239073717660106L, seed);
        knownCertificates.add(certificate1);
      }

      X509CertSelector subjectCertConstraint = new X509CertSelector();
      call(subjectCertConstraint, ReflectionBridge.argsOf(prime), 7123324441768407139L, seed);

      //PKIX builder set-up
      PKIXBuilderParameters params = new PKIXBuilderParameters(
          knownCertificates.stream().map(c -> new TrustAnchor(c, null)).collect(Collectors.toSet()), subjectCertConstraint);
      call(params, ReflectionBridge.argsOf(false), 7123374548672827249L, seed);

      if (!forceProvidedCertificateMode) {
        // The date handed to the parameters comes from the same call whose value the other branch
        // compares against the current time as the lower bound, so the current time plays no part
        // in this branch.
        Object date = call(prime, ReflectionBridge.noArgs(), 7123475854888275125L, seed);
        call(params, ReflectionBridge.argsOf(date), 7123517977574662228L, seed);
      } else {
        //the certificate has to be valid at the current moment
        Date now = new Date();
        Date notBefore = (Date) call(prime, ReflectionBridge.noArgs(), 7123475854888275125L, seed);
        if (notBefore != null
            && now.before((Date) call(prime, ReflectionBridge.noArgs(), 7123475854888275125L, seed))) {
          throw passThrough(new CertPathException(decrypt(1310044650 - (char) -2033, -1310044650 - -(char) -2671, (int) seed)));
        }
        Date notAfter = (Date) call(prime, ReflectionBridge.noArgs(), 7114014930776683130L, seed);
        // Rejection uses !now.before(...), so a current time exactly equal to this bound already
        // counts as out of range, while at the lower bound above equality is accepted.
        if (notAfter != null
            && !now.before((Date) call(prime, ReflectionBridge.noArgs(), 7114014930776683130L, seed))) {
          throw passThrough(new CertPathException(decrypt(1310044650 - (char) -2026, -1309913580 + -(char) -1245, (int) seed)));
        }
      }

      //other certificates sent from server:
      Set<Certificate> additionalCertificates;
      // The certificate under test is always in the store; an empty chain gives an immutable
      // one-element set that nothing later adds to.
      if (chain.isEmpty()) {
        additionalCertificates = Collections.<Certificate>singleton(prime);
      } else {
        additionalCertificates = new HashSet<>();
        additionalCertificates.add(prime);
        for (byte[] certificateBytes : chain) {
          Certificate certificate1 = (Certificate) call(cf,
              ReflectionBridge.argsOf(new ByteArrayInputStream(certificateBytes)), 7123239073717660106L, seed);
          // Only chain entries are compared with the trust anchors, so the certificate under test
          // stays in the store even when it is itself one of the known certificates.
          if (knownCertificates.contains(certificate1)) continue; //we will not duplicate TAs!
          additionalCertificates.add(certificate1);
        }
      }
      CollectionCertStoreParameters storeParameters = new CollectionCertStoreParameters(additionalCertificates);
      CertStoreCollectionSpi storeProvider = new CertStoreCollectionSpi(storeParameters);
      call(params, ReflectionBridge.argsOf(new CertStoreProvider(this, storeProvider,
              (BouncyCastleProvider) ReflectionBridge.field(7269113325551201513L, seed).get(null),
              decrypt(1310044650 - (char) -2027, -1309913580 + -(char) -5084, (int) seed), storeParameters)),
          7123588963053541220L, seed);

      PKIXCertPathBuilderSpi certSearchSpi = new PKIXCertPathBuilderSpi();
      PathBuilderProvider pathBuilderProvider = new PathBuilderProvider(this, certSearchSpi,
          (BouncyCastleProvider) ReflectionBridge.field(7269113325551201513L, seed).get(null),
          decrypt(1310044650 - (char) -2028, -1310044650 - -(char) -2981, (int) seed));

      PKIXCertPathValidatorSpi certValidatorSpi = new PKIXCertPathValidatorSpi();
      PathValidatorProvider otherPathValidatorProvider = new PathValidatorProvider(this, certValidatorSpi,
          (BouncyCastleProvider) ReflectionBridge.field(7269113325551201513L, seed).get(null),
          decrypt(1310044650 - (char) -2029, 1309913580 + (char) -2394, (int) seed));

      Object buildResult = call(pathBuilderProvider, ReflectionBridge.argsOf(params), 7123641138300656883L, seed);
      CertPath certPath = (CertPath) call(buildResult, ReflectionBridge.noArgs(), 7123711936381925999L, seed);

      CertPathValidatorResult sumus = null;
      if (certPath != null) {
        try {
          sumus = (CertPathValidatorResult) call(otherPathValidatorProvider,
              ReflectionBridge.argsOf(certPath, params), 7123810710379203418L, seed);
        } catch (CertPathException e) {
          throw passThrough(e);
        }
      }
      // A missing path and a missing validation result both end in the same failure.
      if (certPath == null || sumus == null) {
        throw passThrough(new CertPathException(decrypt(1310044650 - (char) -2022, -1310044650 - -(char) -3828, (int) seed)));
      }

      if (ReflectionBridge.field(7269215083819513434L, seed).getBoolean(this)) {
        //certificate pinning: a CA certificate of the path must carry the expected common name
        boolean found = false;
        List<?> pathCertificates = (List<?>) call(certPath, ReflectionBridge.noArgs(), 7123857397663835109L, seed);
        for (Object element : pathCertificates) {
          Certificate currentCertificate = (Certificate) element;
          if (!(currentCertificate instanceof X509Certificate)) continue;
          X509Certificate currentX509Certificate = (X509Certificate) currentCertificate;
          boolean[] keyUsage = (boolean[]) call(currentX509Certificate, ReflectionBridge.noArgs(), 7114202349657257708L, seed);
          // A null array counts as not a CA; otherwise only index 5 of the array decides.
          boolean certCA = keyUsage != null && keyUsage[5];
          int ca = (Integer) call(currentX509Certificate, ReflectionBridge.noArgs(), 7114228852965551317L, seed);
          // A negative value also excludes the certificate, whatever the array says.
          if (!certCA || ca < 0) continue;

          X500Principal principal = (X500Principal) call(currentX509Certificate, ReflectionBridge.noArgs(), 7140596643436677587L, seed);
          Object encodedName = call(null, ReflectionBridge.argsOf(principal.getEncoded()), 7114289872475665664L, seed);
          X500Name subject = (X500Name) call(null, ReflectionBridge.argsOf(encodedName), 7140800766880290949L, seed);
          RDN[] rdns = (RDN[]) call(subject, ReflectionBridge.argsOf(BCStyle.CN), 7114358297065916129L, seed);
          for (RDN rdn : rdns) {
            AttributeTypeAndValue[] typesAndValues = (AttributeTypeAndValue[]) call(rdn, ReflectionBridge.noArgs(), 7114486935826793591L, seed);
            for (AttributeTypeAndValue typeAndValue : typesAndValues) {
              ASN1Encodable encodable = (ASN1Encodable) call(typeAndValue, ReflectionBridge.noArgs(), 7114517871475238817L, seed);
              if (encodable instanceof ASN1String) {
                String expected = decrypt(1310044650 - (char) -2023, 1310044650 - (char) -1763, (int) seed);
                String actual = (String) call(encodable, ReflectionBridge.noArgs(), 7114607320370561455L, seed);
                // No break follows a match: one matching string value anywhere in a qualifying
                // certificate is enough, and further matches change nothing.
                if (expected.equals(actual)) {
                  found = true; //<= means pinned
                }
              }
            }
          }
        }
        // With the flag set, a path whose qualifying certificates carry no matching value fails
        // even though it was built and validated.
        if (!found) {
          throw passThrough(new CertPathException(decrypt(1310044650 - (char) -2024, 1309913580 + (char) -7437, (int) seed)));
        }
      }

      //no certificate of the store may be revoked by any of the CRLs
      for (Object crlObject : crls) {
        CRL crl = (CRL) crlObject;
        for (Certificate certificate1 : additionalCertificates) {
          boolean revoked = (Boolean) call(crl, ReflectionBridge.argsOf(certificate1), 7123940686243164612L, seed);
          if (revoked) {
            throw passThrough(new CertPathException(decrypt(1310044650 - (char) -2025, 1309913580 + (char) -10444, (int) seed)));
          }
        }
      }
      return new JsonTree(prime, certPath);
    } catch (CertPathException cpe) {
      // CertPathException passes through unchanged, so the failure messages built below are never
      // prefixed twice.
      throw cpe;
    } catch (Throwable e) {
      String message = e.getMessage();
      // Any other failure is wrapped with a fixed prefix followed by the cause's message; a null
      // message is appended as the text "null".
      throw new CertPathException(decrypt(1310044650 - (char) -2018, -1309913580 + -(char) -4029, (int) seed) + message, e);
    }
  }

  // Looks the method up by its key and invokes it, rethrowing the exception thrown by the target itself.
  private static Object call(Object target, Object[] args, long methodKey, long seed) throws Throwable {
    Method method = ReflectionBridge.method(methodKey, seed);
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      // Rethrowing the target's own exception rather than the reflective wrapper lets a
      // CertPathException raised inside an invoked method reach the callers' catch clauses as
      // itself.
      throw e.getTargetException();
    }
  }
}
