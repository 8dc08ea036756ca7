/*
 * Builds and checks an X.509 certificate path with Bouncy Castle's PKIX builder and validator, and
 * returns the root certificate with the built path in a Cipher. Each certificate in a collection
 * of encoded certificates read from a field of this object becomes a trust anchor. The root
 * certificate sets the selector, and the root plus any non-anchor certificates from crtChain form
 * the intermediate store. After building and validating, the path may also be required to contain
 * a CA certificate whose common name matches an expected string. Every certificate in the store is
 * then checked against CRLs decoded from the stored data. Every failure is thrown as
 * CertPathBuildException.
 */
package com.jetbrains.codeWithMe.certpath;

import com.jetbrains.codeWithMe.model.ModelReflection;
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle;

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

public class CertPathBuilder {
  private static final String providerName;
  public static final String CHAIN_NAME;

  /**
   * Encoded CRL data; buildCertPath reads it through a field lookup and decodes it as a collection
   * of CRLs.
   */
  private final byte[] data;
  private final boolean checkRevocation;
  private static final String[] strings;

  /**
   * Keeps references to the caller's array rather than copies, so later changes to that array are
   * seen by buildCertPath.
   */
  public CertPathBuilder(byte[] data, boolean checkRevocation) {
    this.data = data;
    this.checkRevocation = checkRevocation;
  }

  // Methods and fields are looked up by key through ModelReflection and invoked reflectively.
  @NotNull
  public final Cipher buildCertPath(byte[] rootCrt, Collection<byte[]> crtChain, boolean isValidateChain) throws CertPathBuildException {
    // Passed as the second key to every ModelReflection lookup and, cast to int, to every
    // decryptString call in this method.
    long methodId = 77607030850152L;
    // The result is used only in the anchor loop below, where null ends that loop early.
    String x = Cipher.probe();
    try {
    CertificateFactory certificateFactory;
    try {
      certificateFactory = (CertificateFactory) ModelReflection.findMethod(-9151804882501979255L, methodId).invoke(null, ModelReflection.args(decryptString(-1266791550 - 8257, 1266791550 - 9109, (int) methodId)));
    } catch (InvocationTargetException e) {
      // Rethrows the exception raised by the invoked method itself, so the outer catch sees the
      // real cause rather than the reflection wrapper.
      throw e.getTargetException();
    }
    Collection<? extends CRL> crls;
    try {
      // Parses all CRLs from the stored byte array through the factory created above.
      crls = (Collection<? extends CRL>) ModelReflection.findMethod(-9151823576658154581L, methodId).invoke(certificateFactory, ModelReflection.args(new ByteArrayInputStream((byte[]) ModelReflection.findField(-9090759104223248044L, methodId).get(this))));
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    X509Certificate rootCrtX509;
    try {
      rootCrtX509 = (X509Certificate) ModelReflection.findMethod(-9151655934954647141L, methodId).invoke(certificateFactory, ModelReflection.args(new ByteArrayInputStream(rootCrt)));
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    Set<X509Certificate> allCrts = new HashSet<>();
    // The anchor certificates come from a field of this object, not from the crtChain argument.
    for (byte[] crt : (Collection<byte[]>) ModelReflection.findField(-9090538970016992193L, methodId).get(this)) {
      try {
        allCrts.add((X509Certificate) ModelReflection.findMethod(-9151655934954647141L, methodId).invoke(certificateFactory, ModelReflection.args(new ByteArrayInputStream(crt))));
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // When the probe returned null, a state is recorded and the loop stops after the first
      // certificate, so the anchor set then holds at most one entry.
      if (x == null) {
        CodeWithMePlatformBundle.markState(new CodeWithMePlatformBundle[1]);
        break;
      }
    }
    X509CertSelector certSelector = new X509CertSelector();
    try {
      ModelReflection.findMethod(-9151695608990962286L, methodId).invoke(certSelector, ModelReflection.args(rootCrtX509));
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    // Every anchor is built with null name constraints, and the selector configured from
    // rootCrtX509 picks the target of the path.
    PKIXBuilderParameters params = new PKIXBuilderParameters(allCrts.stream().map(crt -> new TrustAnchor(crt, null)).collect(Collectors.toSet()), certSelector);
    try {
      ModelReflection.findMethod(-9151517196854659493L, methodId).invoke(params, ModelReflection.args(false));
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    // Without chain validation, a date read from the root certificate is set on the parameters, so
    // the path is judged at that moment rather than now.
    if (!isValidateChain) {
      Object validationDate;
      try {
        validationDate = ModelReflection.findMethod(-9208000385179991872L, methodId).invoke(rootCrtX509, ModelReflection.noArgs());
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      try {
        ModelReflection.findMethod(-9151528792267250986L, methodId).invoke(params, ModelReflection.args(validationDate));
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } else {
      Date now = new Date();
      Date notBefore;
      try {
        notBefore = (Date) ModelReflection.findMethod(-9208000385179991872L, methodId).invoke(rootCrtX509, ModelReflection.noArgs());
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // A null date skips this check.
      if (notBefore != null) {
        Date currentNotBefore;
        try {
          currentNotBefore = (Date) ModelReflection.findMethod(-9208000385179991872L, methodId).invoke(rootCrtX509, ModelReflection.noArgs());
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // If the date read from the root is later than now, for example tomorrow, the root is
        // treated as not yet valid and building stops here.
        if (now.before(currentNotBefore)) {
          throw new CertPathBuildException(decryptString(-1266791550 - 8258, -1266791550 - 8797, (int) methodId));
        }
      }
      Date notAfter;
      try {
        notAfter = (Date) ModelReflection.findMethod(-9207762442416660385L, methodId).invoke(rootCrtX509, ModelReflection.noArgs());
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if (notAfter != null) {
        Date currentNotAfter;
        try {
          currentNotAfter = (Date) ModelReflection.findMethod(-9207762442416660385L, methodId).invoke(rootCrtX509, ModelReflection.noArgs());
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // The test is !before, so a current time exactly equal to this date already fails.
        if (!now.before(currentNotAfter)) {
          throw new CertPathBuildException(decryptString(-1266791550 - 8243, -1266791550 - 2183, (int) methodId));
        }
      }
    }
    Set<Certificate> chainCrts;
    // With no extra certificates, the store holds only the root, in an immutable single-element
    // set.
    if (crtChain.isEmpty()) {
      chainCrts = Collections.singleton(rootCrtX509);
    } else {
      chainCrts = new HashSet<>();
      chainCrts.add(rootCrtX509);
      for (byte[] crt : crtChain) {
        Certificate certificate;
        try {
          certificate = (Certificate) ModelReflection.findMethod(-9151655934954647141L, methodId).invoke(certificateFactory, ModelReflection.args(new ByteArrayInputStream(crt)));
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // Trusted certificates are not added to the intermediate store.
        if (!allCrts.contains(certificate)) {
          // The set drops duplicates, so a certificate listed twice in crtChain is stored once.
          chainCrts.add(certificate);
        }
      }
    }
    CollectionCertStoreParameters certStoreParameters = new CollectionCertStoreParameters(chainCrts);
    CertStoreCollectionSpi collectionCertStoreSpi = new CertStoreCollectionSpi(certStoreParameters);
    try {
      // The collection store is wrapped with the Bouncy Castle provider from a static field and
      // added to the builder parameters, making the chain certificates available to the builder.
      ModelReflection.findMethod(-9151355767197800502L, methodId).invoke(params, ModelReflection.args(new CertStoreSpec(this, collectionCertStoreSpi, (BouncyCastleProvider) ModelReflection.findField(-9090646375417977949L, methodId).get(null), decryptString(-1266791550 - 8244, -1266791550 - 17236, (int) methodId), certStoreParameters)));
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }

    PKIXCertPathBuilderSpi certPathBuilderSpi = new PKIXCertPathBuilderSpi();
    // Builder and validator wrappers share this object, the same provider and the same parameters,
    // so both work under the same trust anchors, store and date.
    PathBuilderSpec builder = new PathBuilderSpec(this, certPathBuilderSpi, (BouncyCastleProvider) ModelReflection.findField(-9090646375417977949L, methodId).get(null), decryptString(-1266791550 - 8245, -1266791550 - -4969, (int) methodId));

    PKIXCertPathValidatorSpi certPathValidatorSpi = new PKIXCertPathValidatorSpi();
    PathValidatorSpec validator = new PathValidatorSpec(this, certPathValidatorSpi, (BouncyCastleProvider) ModelReflection.findField(-9090646375417977949L, methodId).get(null), decryptString(-1266791550 - 8246, -1266791550 - 18767, (int) methodId));

    Object result1;
    try {
      result1 = ModelReflection.findMethod(-9151423989155471890L, methodId).invoke(builder, ModelReflection.args(params));
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    CertPath certPath;
    try {
      // The built path is read from the builder's result; a null path leads to the failure below.
      certPath = (CertPath) ModelReflection.findMethod(-9155747349798409668L, methodId).invoke(result1, ModelReflection.noArgs());
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    CertPathValidatorResult validatorResult = null;
    if (certPath != null) {
      try {
        // The validator runs only when a path exists, using the same parameters as the builder.
        validatorResult = (CertPathValidatorResult) ModelReflection.findMethod(-9155808625025001471L, methodId).invoke(validator, ModelReflection.args(certPath, params));
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }
    // Either a missing path or a missing validation result ends with the same exception.
    if (certPath == null || validatorResult == null) {
      throw new CertPathBuildException(decryptString(-1266791550 - 8247, 1266791550 + 12786, (int) methodId));
    }
    // When required, some CA certificate in the path must carry the expected common name.
    if (ModelReflection.findField(-9103937020453891023L, methodId).getBoolean(this)) {

      boolean trusted = false;

    List<? extends Certificate> crList;
    try {
      crList = (List<? extends Certificate>) ModelReflection.findMethod(-9207609551833318976L, methodId).invoke(certPath, ModelReflection.noArgs());
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    for (Certificate certificate : crList) {
      if (certificate instanceof X509Certificate) {
        X509Certificate x509Certificate = (X509Certificate) certificate;
        boolean[] keyUsage;
        try {
          keyUsage = (boolean[]) ModelReflection.findMethod(-9207693525934757661L, methodId).invoke(x509Certificate, ModelReflection.noArgs());
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // A null array means the certificate states no key usage, and it is then treated as not
        // allowed; otherwise index 5 of the array decides.
        boolean keyCertSignAllowed = keyUsage != null && keyUsage[5];

        int pathLenConstraint;
        try {
          pathLenConstraint = (Integer) ModelReflection.findMethod(-9220999676202694127L, methodId).invoke(x509Certificate, ModelReflection.noArgs());
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // Only certificates that pass the index-5 test and return a non-negative integer are
        // searched for a name; a negative value, such as -1, skips the certificate.
        if (keyCertSignAllowed && pathLenConstraint >= 0) {
          X500Principal x500Principal;
          try {
            x500Principal = (X500Principal) ModelReflection.findMethod(-9221089025889536969L, methodId).invoke(x509Certificate, ModelReflection.noArgs());
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          Object encodedName;
          try {
            // The encoded principal is parsed in two steps into an X500Name so that its RDNs can
            // be filtered by the CN attribute type.
            encodedName = ModelReflection.findMethod(-9220907376521156050L, methodId).invoke(null, ModelReflection.args(x500Principal.getEncoded()));
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          X500Name x500Name;
          try {
            x500Name = (X500Name) ModelReflection.findMethod(-9220926497639319101L, methodId).invoke(null, ModelReflection.args(encodedName));
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          RDN[] rdns;
          try {
            rdns = (RDN[]) ModelReflection.findMethod(-9220757091930098160L, methodId).invoke(x500Name, ModelReflection.args(BCStyle.CN));
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }

          for (RDN rdn : rdns) {
            AttributeTypeAndValue[] atvs;
            try {
              atvs = (AttributeTypeAndValue[]) ModelReflection.findMethod(-9220784678723860658L, methodId).invoke(rdn, ModelReflection.noArgs());
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            for (AttributeTypeAndValue atv : atvs) {
              ASN1Encodable atvValue;
              try {
                atvValue = (ASN1Encodable) ModelReflection.findMethod(-9220575186426315100L, methodId).invoke(atv, ModelReflection.noArgs());
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              // Values that are not ASN1String are skipped, since only string values can be
              // compared with the expected name.
              if (atvValue instanceof ASN1String) {
                String expectedName = decryptString(-1266791550 - 8248, 1266791550 - 5257, (int) methodId);
                String atvString;
                try {
                  atvString = (String) ModelReflection.findMethod(-9220693314406384096L, methodId).invoke((ASN1String) atvValue, ModelReflection.noArgs());
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                // One match anywhere in the path is enough; the loops keep running, but trusted
                // never returns to false.
                if (expectedName.equals(atvString)) {
                  trusted = true;
                }
              }
            }

          }
        }
      }
    }
    if (!trusted) {
      throw new CertPathBuildException(decryptString(-1266791550 - 8249, 1266791550 - 12355, (int) methodId));
    }
    }

    // Every CRL is checked against every certificate in the store, including the root, and the
    // first revoked certificate ends the method.
    for (CRL crl : crls) {
      for (Certificate cert : chainCrts) {
        boolean revoked;
        try {
          revoked = (Boolean) ModelReflection.findMethod(-9155560243853102601L, methodId).invoke(crl, ModelReflection.args(cert));
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (revoked) {
          throw new CertPathBuildException(decryptString(-1266791550 - 8250, 1266791550 + 12113, (int) methodId));
        }
      }
    }

    // The returned object pairs the parsed root with the validated path.
    return new Cipher(rootCrtX509, certPath);
  } catch (CertPathBuildException e) {
    // Exceptions already built by this method pass through unchanged, keeping their specific
    // message.
    throw e;
  } catch (Throwable e) {
      String message = e.getMessage();

    // Any other error, including unwrapped reflection targets, is wrapped with a decoded prefix
    // plus the cause's message; a null message is appended as the text "null".
    throw new CertPathBuildException(decryptString(-1266791550 - 8235, 1266791550 + 8519, (int) methodId) + message, e);
  }
 }
}
