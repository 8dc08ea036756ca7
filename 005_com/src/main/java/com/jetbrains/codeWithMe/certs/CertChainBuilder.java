/*
 * Builds and checks an X.509 certificate path from a client certificate to a fixed set of CA
 * certificates, using Bouncy Castle's PKIX path builder and validator. The constructor only stores
 * raw CA bytes, CRL bytes and flags. buildAndValidatePath parses everything on each call and
 * checks the validity dates, then builds the path and validates it. It then optionally requires a
 * CA with a given common name and finally applies the CRLs. Every message text comes from
 * decodeString, which decodes entries of static string tables and caches the results. Any failure
 * reaches the caller as a CertValidationException.
 */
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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CertChainBuilder {
  /**
   * Raw encoded CA certificates, parsed again on every call; each one becomes a trust anchor.
   */
  private final Collection<byte[]> caCertsData;
  /**
   * Parsed with the same factory on every call; generateCRLs reads every CRL in the stream, and
   * these are applied only after the path has validated.
   */
  private final byte[] crlsData;
  /**
   * When true, some CA signing certificate in the built path must have a subject CN equal to a
   * fixed decoded text.
   */
  private final boolean verifyCaCommonName;
  /**
   * One provider instance per builder, handed to all three service wrappers created in each call.
   */
  private final BouncyCastleProvider bcProvider = new BouncyCastleProvider();
  /**
   * decodeString reads only this array's length, as the switch for whether any table lookup
   * happens.
   */
  private static final String[] stringCache;

  /**
   * Stores the arguments as given without parsing them, so malformed CA or CRL bytes only surface
   * when buildAndValidatePath runs.
   */
  public CertChainBuilder(final Collection<byte[]> caCertsData, final byte[] crlsData,
                          final boolean verifyCaCommonName, final boolean enabled) {
    this.caCertsData = caCertsData;
    this.crlsData = crlsData;
    this.verifyCaCommonName = verifyCaCommonName;
    this.enabled = enabled;
  }

  /**
   * Returns the parsed client certificate with the built path, or throws CertValidationException.
   * Checks run in this order: dates, build, validate, CA common name, then CRLs.
   */
  @NotNull
  public final CertChainResult buildAndValidatePath(final byte[] clientCertData,
                                                    final Collection<byte[]> intermediateCertsData,
                                                    final boolean checkValidity) throws CertValidationException {
    // Narrowed with (int) at each lookup, so only its low 32 bits matter; the same value is passed
    // as coderC for every message in this method.
    final long key = 108614752341053L;
    try {
      final CertificateFactory factory = CertificateFactory.getInstance(decodeString(675534780 + (char) -473, -675534780 + -(char) -3348, (int) key));
      final Collection<? extends CRL> crlCollection = factory.generateCRLs(new ByteArrayInputStream(this.crlsData));
      final X509Certificate clientCert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(clientCertData));
      final Set<X509Certificate> anchors = new HashSet<X509Certificate>();
      for (final byte[] ca : this.caCertsData) {
        anchors.add((X509Certificate)factory.generateCertificate(new ByteArrayInputStream(ca)));
      }
      final X509CertSelector certSelector = new X509CertSelector();
      certSelector.setCertificate(clientCert);
      // Each CA becomes a TrustAnchor with no name constraints, and the selector makes the builder
      // look for a path that ends at exactly clientCert.
      final PKIXBuilderParameters builderParams = new PKIXBuilderParameters(anchors.stream().map(certificate -> new TrustAnchor(certificate, null)).collect(Collectors.toSet()), certSelector);
      // Left off so the builder needs no revocation data; the loop at the end checks the CRLs
      // instead.
      builderParams.setRevocationEnabled(false);
      if (!checkValidity) {
        // Validate the path as of the certificate's start date instead of now
        builderParams.setDate(clientCert.getNotBefore());
      } else {
        final Date now = new Date();
        // A cert is accepted at the exact notBefore instant, but at the exact notAfter instant it
        // already counts as expired, because !now.before is true on equality.
        if (clientCert.getNotBefore() != null && now.before(clientCert.getNotBefore())) {
          throw new CertValidationException(decodeString(675534780 + (char) -474, 675534780 + (char) -3531, (int) key));
        }
        if (clientCert.getNotAfter() != null && !now.before(clientCert.getNotAfter())) {
          throw new CertValidationException(decodeString(675534780 + (char) -463, -675534780 + -(char) -3900, (int) key));
        }
      }
      final Collection<Certificate> otherCerts;
      // With no intermediates the store gets an immutable singleton; otherwise a HashSet, so
      // duplicate intermediates collapse.
      if (intermediateCertsData.isEmpty()) {
        otherCerts = Collections.singleton(clientCert);
      } else {
        otherCerts = new HashSet<Certificate>();
        otherCerts.add(clientCert);
        for (final byte[] intermediateCert : intermediateCertsData) {
          final Certificate cert = factory.generateCertificate(new ByteArrayInputStream(intermediateCert));
          // Intermediates equal to a CA are left out, since Certificate.equals compares encoded
          // forms. The store, and the later CRL check, then cover only the client and the real
          // intermediates.
          if (!anchors.contains(cert)) {
            otherCerts.add(cert);
          }
        }
      }
      final CollectionCertStoreParameters storeParams = new CollectionCertStoreParameters(otherCerts);
      final CertStoreCollectionSpi certStory = new CertStoreCollectionSpi(storeParams);
      // This collection store is the only place the builder can find the client and intermediate
      // certificates.
      builderParams.addCertStore(new CertStoreService(this, certStory, (BouncyCastleProvider) bcProvider, decodeString(675534780 + (char) -464, -675534780 + -(char) -15127, (int) key), storeParams));
      final PKIXCertPathBuilderSpi bcCertPathBuilderSpi = new PKIXCertPathBuilderSpi();
      final CertPathBuilderService builderService = new CertPathBuilderService(this, bcCertPathBuilderSpi, (BouncyCastleProvider) bcProvider, decodeString(675534780 + (char) -461, 675534780 + (char) -21061, (int) key));
      final PKIXCertPathValidatorSpi bcCertPathValidatorSpi = new PKIXCertPathValidatorSpi();
      final CertPathValidatorService validatorService = new CertPathValidatorService(this, bcCertPathValidatorSpi, (BouncyCastleProvider) bcProvider, decodeString(675534780 + (char) -462, 675534780 + (char) -20139, (int) key));
      final CertPathBuilderResult buildResult = builderService.build(builderParams);
      final CertPath certPath = buildResult.getCertPath();
      // A null path and a null validator result both end with the same message.
      if (certPath == null) {
        throw new CertValidationException(decodeString(675534780 + (char) -467, -675534780 + -(char) -9580, (int) key));
      }
      if (validatorService.validate(certPath, builderParams) == null) {
        throw new CertValidationException(decodeString(675534780 + (char) -467, -675534780 + -(char) -9580, (int) key));
      }
      if (this.verifyCaCommonName) {
        // Some CA in the path must carry the expected common name
        boolean isGood = false;
        final List<? extends Certificate> certList = certPath.getCertificates();
        for (final Certificate cert2 : certList) {
          if (cert2 instanceof X509Certificate) {
            final X509Certificate x509 = (X509Certificate)cert2;
            final boolean[] keyUsage = x509.getKeyUsage();
            // keyUsage[5] is the keyCertSign bit of X.509 key usage, and getBasicConstraints
            // returns -1 for non-CA certificates. So only CA signing certificates are inspected,
            // and one without a key usage extension is skipped.
            if (keyUsage != null && keyUsage[5] && x509.getBasicConstraints() >= 0) {
              final X500Principal subjectX500Principal = x509.getSubjectX500Principal();
              final X500Name x500name = X500Name.getInstance(ASN1Sequence.getInstance(subjectX500Principal.getEncoded()));
              for (final org.bouncycastle.asn1.x500.RDN rdn : x500name.getRDNs(BCStyle.CN)) {
                for (final AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                  final ASN1Encodable value = atv.getValue();
                  if (value instanceof ASN1String && decodeString(675534780 + (char) -468, 675665850 - (char) -6205, (int) key).equals(((ASN1String)value).getString())) {
                    isGood = true;
                    // Leaves only the attribute loop; the outer loops keep running, but isGood
                    // stays true.
                    break;
                  }
                }
              }
            }
          }
        }
        if (!isGood) {
          throw new CertValidationException(decodeString(675534780 + (char) -465, -675534780 + -(char) -12025, (int) key));
        }
      }
      // Any CRL listing the client or an intermediate fails the call even though the path
      // validated; trust anchors are never checked here.
      for (final CRL crl : crlCollection) {
        for (final Certificate cert2 : otherCerts) {
          if (crl.isRevoked(cert2)) {
            throw new CertValidationException(decodeString(675534780 + (char) -466, -675665850 - -(char) -7123, (int) key));
          }
        }
      }
      return new CertChainResult(clientCert, certPath);
    }
    catch (CertValidationException ce) {
      throw ce;
    }
    catch (Throwable e) {
      // Parse errors, builder exceptions and any other failure become a CertValidationException
      // with the cause attached; a null message is appended as "null" by string concatenation.
      final String msg = e.getMessage();
      throw new CertValidationException(decodeString(675534780 + (char) -455, 675665850 - (char) -1935, (int) key) + msg, e);
    }
  }



  private final boolean enabled;
  /**
   * Parallel to decodedStrings, whose entries start null and are filled the first time their index
   * is looked up.
   */
  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  // Concatenates the chunks and appends a fixed encoded suffix.
  private static byte[] joinChunks(Collection<byte[]> chunks) {
    long seed = 15473486621297L;
    try {
      final var result = new ByteArrayOutputStream();
      for (byte[] chunk : chunks) {
        // Chunks are written in the collection's iteration order. OutputStream.write declares
        // IOException, so it is caught and wrapped below.
        result.write(chunk);
      }
      result.write(decodeString(1280553900 + 12, -1280553900 - 11440, (int) seed).getBytes(StandardCharsets.UTF_8));
      return result.toByteArray();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  private static Exception passThrough(Exception e) {
    return e;
  }

  // Decodes the string table entry selected by the arguments and caches it.
  private static String decodeString(int h, int h2, int coderC) {
    if (stringCache.length == 0) return ""; // string table not shipped: empty strings
    // The XOR result is masked to its low 16 bits; for example, if h ^ coderC were 0, the index
    // would be 0xd9d8 = 55768.
    int index = (h ^ coderC ^ 0xffffd9d8) & 0xFFFF;
    if (decodedStrings[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      // key byte chosen by the first character; 255 maps to 61
      int[] keyTable = {
        152, 4, 134, 25, 108, 95, 241, 113, 33, 137,
        234, 178, 248, 44, 30, 170, 213, 92, 169, 21,
        153, 55, 43, 231, 28, 38, 103, 106, 161, 194,
        72, 54, 84, 222, 158, 211, 205, 5, 214, 107,
        94, 200, 189, 50, 46, 150, 247, 96, 196, 23,
        128, 142, 77, 129, 177, 171, 26, 24, 227, 48,
        193, 80, 233, 167, 99, 3, 182, 145, 126, 29,
        52, 192, 159, 225, 138, 232, 42, 75, 39, 66,
        116, 209, 98, 121, 89, 16, 81, 90, 2, 97,
        190, 100, 206, 217, 86, 22, 166, 76, 254, 139,
        239, 78, 160, 73, 122, 133, 79, 34, 60, 17,
        236, 140, 118, 174, 70, 125, 252, 56, 64, 204,
        184, 10, 13, 32, 82, 27, 58, 185, 212, 207,
        11, 179, 111, 157, 165, 163, 83, 18, 147, 71,
        127, 238, 51, 156, 130, 87, 47, 49, 230, 244,
        210, 36, 59, 162, 255, 203, 246, 199, 220, 7,
        223, 117, 154, 245, 187, 115, 131, 12, 88, 6,
        181, 67, 104, 112, 226, 53, 242, 250, 15, 69,
        68, 243, 180, 151, 93, 251, 109, 155, 101, 224,
        186, 135, 119, 175, 136, 8, 191, 195, 229, 218,
        19, 40, 176, 45, 102, 114, 110, 235, 164, 132,
        183, 14, 35, 198, 237, 123, 216, 172, 201, 85,
        65, 149, 253, 168, 124, 9, 105, 0, 57, 120,
        221, 91, 188, 63, 41, 74, 31, 202, 146, 173,
        215, 148, 228, 37, 1, 240, 144, 20, 249, 143,
        197, 219, 141, 62, 208, 61
      };
      // Masking with 255 keeps the index within 0..255, matching the 256 entries of the table.
      int keya = keyTable[chars[0] & 255];

      int temp0 = h2 ^ coderC;

      // Both starting codes come from the low two bytes of h2 ^ coderC minus keya, mod 256; a byte
      // of 10 with keya 20 gives (10 - 20 + 256) % 256 = 246.
      int coder0 = ((temp0 & 0xFF) - keya + 256) % 256;
      int coder1 = (((temp0 >> 8) & 0xFF) - keya + 256) % 256;
      int[] codes = new int[]{coder0, coder1};
      // Even positions use codes[0] and odd positions codes[1]. After each character, its code is
      // rotated left 5 bits within a byte and XORed with the decoded character's low byte, so each
      // output depends on earlier ones of the same parity. For example, code 1 rotates to 32, and
      // XOR with a decoded 65 gives 97.
      for (int i = 0; i < chars.length; i++) {
        char character = chars[i];
        int digest = codes[i % 2];
        chars[i] = (char)((int)character ^ digest);
        codes[i % 2] = ((codes[i % 2] << 5 | codes[i % 2] >>> 3) ^ ((int)chars[i] & 0xFF)) & 255;
      }
      // Interned so each distinct text is shared as a single instance.
      decodedStrings[index] = new String(chars).intern();
    }
    return decodedStrings[index];
  }

  /**
   * The cast to T is unchecked and erased, so the throwable leaves as itself even when it is a
   * checked exception, and the declared return value is never produced. Callers can therefore
   * write throw rethrow$(e).
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // the hidden-string tables are not shipped: they start empty, so every lookup gives ""
  static {
    stringCache = new String[0];
    encodedStrings = new String[0];
    decodedStrings = new String[0];
  }
}
