/*
 * Checks that a key certificate chains to trusted certificates and returns it with its certificate
 * path. The encoded certificates given to the constructor become PKIX trust anchors, and a cert
 * store holds the key certificate plus any authority certificates that are not already anchors. A
 * path is built from that store, then validated with the same parameters. Optional checks follow
 * for a CA common name and for revocation against the stored CRL data. Any failure other than a
 * CertPathException is wrapped in one, with the cause's message appended.
 */
package com.jetbrains.codeWithMe.codec;

import java.io.ByteArrayInputStream;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderResult;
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

import com.jetbrains.codeWithMe.Q.CertPathValidatorAdapter;
import com.jetbrains.codeWithMe.certpath.CertPathBuilderAdapter;
import com.jetbrains.codeWithMe.invite.CertPathException;
import com.jetbrains.codeWithMe.invite.CertStoreProvider;
import com.jetbrains.codeWithMe.invite.Flags;

/**
 * Builds and validates a certificate path from encoded certificates.
 */
public class CertPathFinder {
  private static final String DESCRIPTION;
  public static final String NAME;
  /**
   * Encoded certificates, each turned into a trust anchor on every build call.
   */
  private final Collection<byte[]> encodedCerts;
  /**
   * One provider instance shared by the cert store, builder and validator adapters.
   */
  private static final BouncyCastleProvider bcProvider;
  // Encoded CRLs every path is checked against, and whether a CA certificate of the path must
  // carry the expected common name.
  private final byte[] crlData;
  private final boolean checkIdentity;

  public CertPathFinder(Collection<byte[]> encodedCerts, byte[] crlData, boolean checkIdentity) {
    this.encodedCerts = encodedCerts;
    this.crlData = crlData;
    this.checkIdentity = checkIdentity;
  }

  // The hidden-string table and its decoder are not part of this file: every lookup gives "".
  static {
    DESCRIPTION = "";
    NAME = "";
    bcProvider = new BouncyCastleProvider();
  }

  private static String decryptString(int index, int key, int seed) {
    return "";
  }

  @NotNull
  public Flags buildValidatedPath(byte[] keyCertificate, Collection<byte[]> authorityCertificates, boolean checkValidity)
    throws CertPathException {
    long key = 21145008173579L;
    try {
      CertificateFactory certFactory = CertificateFactory.getInstance(decryptString(-884198220 - -(char) -19186, 884198220 - (char) -21429, (int) key));
      Collection<? extends CRL> revocationList = certFactory.generateCRLs(new ByteArrayInputStream(crlData));
      X509Certificate keyCert = (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(keyCertificate));
      Set<X509Certificate> knownKeys = new HashSet<>();
      for (byte[] it : encodedCerts) {
        knownKeys.add((X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(it)));
      }
      X509CertSelector targetConstraints = new X509CertSelector();
      targetConstraints.setCertificate(keyCert);
      // Each known certificate becomes an anchor with no name constraints, and the selector limits
      // the build to paths ending at exactly the key certificate.
      PKIXBuilderParameters params = new PKIXBuilderParameters(knownKeys.stream().map(it -> new TrustAnchor(it, null)).collect(Collectors.toSet()), targetConstraints);
      // The provider's own revocation checking is turned off, so revocation is judged only by the
      // CRL loop near the end.
      params.setRevocationEnabled(false);
      // Without the validity check, validation runs as of the key certificate's notBefore, so an
      // expired chain can still pass.
      if (!checkValidity) {
        // Validate the path as of the key certificate's start date
        params.setDate(keyCert.getNotBefore());
      }
      else {
        // Check the validity period of the key certificate against the current time
        Date now = new Date();
        if (keyCert.getNotBefore() != null && now.before(keyCert.getNotBefore())) {
          throw new CertPathException(decryptString(-884198220 - -(char) -19185, -884198220 - -30219, (int) key));
        }
        // The end is exclusive: if now equals notAfter, the certificate is already rejected. The
        // parameter date is left unset here, so validation uses the current time.
        if (keyCert.getNotAfter() != null && !now.before(keyCert.getNotAfter())) {
          throw new CertPathException(decryptString(-884198220 - -(char) -19176, 884198220 - (char) -32267, (int) key));
        }
      }
      // Authority certificates equal to a trust anchor are skipped, and duplicates collapse in the
      // set. With no authority certificates, an immutable singleton holding just the key
      // certificate is used.
      Set<Certificate> pathSet =
        authorityCertificates.isEmpty() ? Collections.singleton(keyCert) : new HashSet<>() {{
          add(keyCert);
          for (byte[] key: authorityCertificates) {
            Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(key));
            if (!knownKeys.contains(cert)) {
              add(cert);
            }
          }
        }};
      CollectionCertStoreParameters params3 = new CollectionCertStoreParameters(pathSet);
      CertStore certStore = new CertStoreProvider(this, new CertStoreCollectionSpi(params3), bcProvider,
        decryptString(-884198220 - -(char) -19175, 884198220 - 25552, (int) key), params3);
      params.addCertStore(certStore);
      CertPathBuilderResult builderResult = new CertPathBuilderAdapter(this, new PKIXCertPathBuilderSpi(), bcProvider,
        decryptString(-884198220 - -(char) -19174, 884198220 - (char) -18597, (int) key)).build(params);
      CertPath path = builderResult.getCertPath();
      CertPathValidatorResult result2;
      // Short-circuiting means validate runs only when a path was built; a null path or a null
      // result both give the same exception.
      if (path == null || (result2 = new CertPathValidatorAdapter(this, new PKIXCertPathValidatorSpi(), bcProvider,
        decryptString(-884198220 - -(char) -19173, -884198220 - -26354, (int) key)).validate(path, params)) == null) {
        throw new CertPathException(decryptString(-884198220 - -(char) -19180, -884198220 - -(char) -28784, (int) key));
      }
      if (checkIdentity) {
        boolean identityFound = false;
        // A PKIX path does not include its trust anchor, so the expected name must be on the key
        // certificate or an intermediate in the path.
        for (Certificate it : path.getCertificates()) {
          if (it instanceof X509Certificate) {
            X509Certificate cert = (X509Certificate)it;
            // only certificates that may sign other certificates are checked
            final boolean[] keyUsage = cert.getKeyUsage();
            // Index 5 of key usage is keyCertSign, and getBasicConstraints returns -1 for non-CA
            // certificates, so only signing CA certificates are checked.
            if (keyUsage != null && keyUsage[5] && (cert.getBasicConstraints() >= 0)) {
              // The subject is parsed again as a Bouncy Castle X500Name so its CN attributes can
              // be read one by one.
              X500Name subject = X500Name.getInstance(ASN1Sequence.getInstance(cert.getSubjectX500Principal().getEncoded()));
              for (RDN rdn : subject.getRDNs(BCStyle.CN)) {
                for (AttributeTypeAndValue value : rdn.getTypesAndValues()) {
                  ASN1Encodable encodable = value.getValue();
                  // The match is an exact, case-sensitive string comparison. One matching CN
                  // anywhere in the path is enough.
                  if (encodable instanceof ASN1String &&
                      decryptString(-884198220 - -(char) -19179, -884198220 - -32134, (int) key).equals(((ASN1String)encodable).getString())) {
                    identityFound = true;
                  }
                }
              }
            }
          }
        }
        if (!identityFound) {
          throw new CertPathException(decryptString(-884198220 - -(char) -19178, -884198220 - -(char) -20581, (int) key));
        }
      }
      // Every CRL is checked against every certificate in pathSet, including the key certificate
      // and authority certificates the built path may not use. Trust anchors are never checked
      // here.
      for (CRL crl: revocationList) {
        for (Certificate authCert: pathSet) {
          if (crl.isRevoked(authCert)) {
            throw new CertPathException(decryptString(-884198220 - -(char) -19177, -884198220 - -(char) -13548, (int) key));
          }
        }
      }
      return new Flags(keyCert, path);
    }
    catch (CertPathException e) {
      // Rethrown as is, so the specific messages above are not wrapped a second time.
      throw e;
    }
    catch (Throwable e) {
      // Parse errors, wrong casts and builder or validator failures all end up here. A cause with
      // no message appends the text "null".
      throw new CertPathException(decryptString(-884198220 - -(char) -19168, 884198220 - 32078, (int) key) + e.getMessage(), e);
    }
  }
}
