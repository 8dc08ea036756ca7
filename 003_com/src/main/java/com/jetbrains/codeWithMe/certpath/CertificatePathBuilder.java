/*
 * Builds and checks an X.509 certification path for one encoded certificate, using Bouncy Castle's
 * PKIX builder and validator SPIs, and returns the certificate together with the path in a
 * JsonTree. buildCertPath first parses CRLs and trusted certificates read from fields through one
 * CertificateFactory, and makes the trusted ones trust anchors. It then puts the given certificate
 * and any extra chain certificates into a collection store, builds a path and validates it with
 * the same parameters. Next it can require a signing certificate in the path whose common name
 * matches an expected string, and it rejects any store certificate that a CRL reports as revoked.
 * Library methods are reached through call, which resolves a Method from ArgPacker by a numeric
 * key and the shared seed, while message texts come from decrypt, which decodes entries of
 * decodeTable once and caches them in decryptedStrings. Any exception raised inside buildCertPath
 * reaches its caller as a CertPathException.
 */
package com.jetbrains.codeWithMe.certpath;

import com.jetbrains.codeWithMe.model.ArgPacker;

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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Static tables are filled once in the static initializer; an instance supplies the encoded
 * certificates, the CRL bytes and the pinning flag that buildCertPath reads through keyed field
 * lookups.
 */
public class CertificatePathBuilder {

  private static final String providerName;
  private static final String algorithmName;
  private static final String certStoreName;
  private static final String validatorName;

  private final Collection<byte[]> certificates = Collections.emptyList();

  /**
   * Encoded strings read by decrypt: an index derived from an id and the seed selects the entry,
   * and the entry's first character picks the base offset of both key streams.
   */
  private static final String[] decodeTable;

  /**
   * Returns the given certificate and the validated path. chain holds further encoded certificates
   * offered as intermediates and may be empty; forceProvidedCertificateMode replaces the
   * certificate's own date with a check against the current clock.
   */
  @NotNull
  public final JsonTree buildCertPath(byte[] certificate, Collection<byte[]> chain, boolean forceProvidedCertificateMode) throws CertPathException {
    // shared key for the reflective lookups and the string decoding
    long seed = 13613736354272L;
    try {
      // The factory comes from a static method (null target) whose argument is a decoded string;
      // the same factory parses the CRLs and every certificate below.
      CertificateFactory cf = (CertificateFactory) call(null,
          ArgPacker.packArgs(decrypt(1310044650 - (char) -2032, 1310044650 - (char) -13376, (int) seed)),
          7123102500630504294L, seed);
      // Parses a byte-array field of this instance, resolved by key, into a collection of CRLs;
      // they are used only at the very end, after the path has been built and validated.
      Collection<?> crls = (Collection<?>) call(cf,
          ArgPacker.packArgs(new ByteArrayInputStream((byte[]) ArgPacker.resolveField(7268994009653533515L, seed).get(this))),
          7123165504094765852L, seed);
      // The certificate under test: it becomes the selector's constraint, the first member of the
      // store and the first part of the returned JsonTree.
      X509Certificate prime = (X509Certificate) call(cf,
          ArgPacker.packArgs(new ByteArrayInputStream(certificate)), 7123239073717660106L, seed);

      //trusted certificates, used as trust anchors
      Set<X509Certificate> knownCertificates = new HashSet<>();
      // Each encoded certificate in this field becomes a trust anchor with no name constraints
      // (the null second TrustAnchor argument); one that cannot be parsed aborts the whole call
      // through the outer catch.
      for (byte[] certificateBytes : (Collection<byte[]>) ArgPacker.resolveField(7269027697776948407L, seed).get(this)) {
        X509Certificate certificate1 = (X509Certificate) call(cf,
            ArgPacker.packArgs(new ByteArrayInputStream(certificateBytes)), 7123239073717660106L, seed);
        // The set drops duplicate certificates, since Certificate.equals compares encodings; it is
        // consulted again below to keep anchors out of the store.
        knownCertificates.add(certificate1);
      }

      X509CertSelector subjectCertConstraint = new X509CertSelector();
      // The selector receives the parsed certificate, so the builder's target criteria refer to
      // exactly that certificate.
      call(subjectCertConstraint, ArgPacker.packArgs(prime), 7123324441768407139L, seed);

      //PKIX builder set-up
      PKIXBuilderParameters params = new PKIXBuilderParameters(
          knownCertificates.stream().map(c -> new TrustAnchor(c, null)).collect(Collectors.toSet()), subjectCertConstraint);
      call(params, ArgPacker.packArgs(false), 7123374548672827249L, seed);

      // Without forced mode the parameters get the same date value that the forced branch treats
      // as the lower bound, so the clock is not consulted here.
      if (!forceProvidedCertificateMode) {
        Object date = call(prime, ArgPacker.packArgs(), 7123475854888275125L, seed);
        call(params, ArgPacker.packArgs(date), 7123517977574662228L, seed);
      } else {
        //the certificate has to be valid at the current moment
        Date now = new Date();
        Date notBefore = (Date) call(prime, ArgPacker.packArgs(), 7123475854888275125L, seed);
        // Lower bound: for a start date of tomorrow, now.before returns true and the call fails; a
        // null date skips the check.
        if (notBefore != null
            && now.before((Date) call(prime, ArgPacker.packArgs(), 7123475854888275125L, seed))) {
          throw passThrough(new CertPathException(decrypt(1310044650 - (char) -2033, -1310044650 - -(char) -2671, (int) seed)));
        }
        Date notAfter = (Date) call(prime, ArgPacker.packArgs(), 7114014930776683130L, seed);
        // The upper bound is exclusive: an end date equal to now to the millisecond makes
        // now.before false, so the certificate is rejected just as for an end date in the past.
        if (notAfter != null
            && !now.before((Date) call(prime, ArgPacker.packArgs(), 7114014930776683130L, seed))) {
          throw passThrough(new CertPathException(decrypt(1310044650 - (char) -2026, -1309913580 + -(char) -1245, (int) seed)));
        }
      }

      //other certificates sent from server:
      Set<Certificate> additionalCertificates;
      // With no chain the store holds only the target; an immutable singleton is enough because
      // nothing is added to it.
      if (chain.isEmpty()) {
        additionalCertificates = Collections.<Certificate>singleton(prime);
      } else {
        additionalCertificates = new HashSet<>();
        additionalCertificates.add(prime);
        // Chain certificates are parsed with the same factory; a bad entry throws and is wrapped
        // by the outer catch.
        for (byte[] certificateBytes : chain) {
          Certificate certificate1 = (Certificate) call(cf,
              ArgPacker.packArgs(new ByteArrayInputStream(certificateBytes)), 7123239073717660106L, seed);
          // For a chain of an intermediate and a root that is also trusted, the store ends up as
          // the target plus the intermediate.
          if (knownCertificates.contains(certificate1)) continue; //we will not duplicate TAs!
          additionalCertificates.add(certificate1);
        }
      }
      // The builder looks for the target and any intermediates in this store.
      CollectionCertStoreParameters storeParameters = new CollectionCertStoreParameters(additionalCertificates);
      CertStoreCollectionSpi storeProvider = new CertStoreCollectionSpi(storeParameters);
      // The store reaches the parameters through a CertStoreProvider that also receives a Bouncy
      // Castle provider object read from a static field (get with null) and a decoded name.
      call(params, ArgPacker.packArgs(new CertStoreProvider(this, storeProvider,
              (BouncyCastleProvider) ArgPacker.resolveField(7269113325551201513L, seed).get(null),
              decrypt(1310044650 - (char) -2027, -1309913580 + -(char) -5084, (int) seed), storeParameters)),
          7123588963053541220L, seed);

      PKIXCertPathBuilderSpi certSearchSpi = new PKIXCertPathBuilderSpi();
      // The builder and the validator below share this instance and the same provider object, each
      // with its own decoded name.
      PathBuilderProvider pathBuilderProvider = new PathBuilderProvider(this, certSearchSpi,
          (BouncyCastleProvider) ArgPacker.resolveField(7269113325551201513L, seed).get(null),
          decrypt(1310044650 - (char) -2028, -1310044650 - -(char) -2981, (int) seed));

      PKIXCertPathValidatorSpi certValidatorSpi = new PKIXCertPathValidatorSpi();
      PathValidatorProvider otherPathValidatorProvider = new PathValidatorProvider(this, certValidatorSpi,
          (BouncyCastleProvider) ArgPacker.resolveField(7269113325551201513L, seed).get(null),
          decrypt(1310044650 - (char) -2029, 1309913580 + (char) -2394, (int) seed));

      // Runs the build with the prepared parameters and then takes the CertPath out of the result;
      // a build failure surfaces here as the target exception that call rethrows.
      Object buildResult = call(pathBuilderProvider, ArgPacker.packArgs(params), 7123641138300656883L, seed);
      CertPath certPath = (CertPath) call(buildResult, ArgPacker.packArgs(), 7123711936381925999L, seed);

      CertPathValidatorResult sumus = null;
      // Validation reuses the build parameters, so the same anchors, date and store apply as
      // during building.
      if (certPath != null) {
        try {
          sumus = (CertPathValidatorResult) call(otherPathValidatorProvider,
              ArgPacker.packArgs(certPath, params), 7123810710379203418L, seed);
        } catch (CertPathException e) {
          // A CertPathException from validation keeps its own message, because the outer catch
          // rethrows that type unchanged.
          throw passThrough(e);
        }
      }
      // A missing path and a missing validation result end in the same error.
      if (certPath == null || sumus == null) {
        throw passThrough(new CertPathException(decrypt(1310044650 - (char) -2022, -1310044650 - -(char) -3828, (int) seed)));
      }

      // Pinning is switched on by a boolean field of this instance resolved by key; when it is
      // false the path is accepted without the name check.
      if (ArgPacker.resolveField(7269215083819513434L, seed).getBoolean(this)) {
        //certificate pinning: a CA certificate of the path must carry the expected common name
        boolean found = false;
        List<?> pathCertificates = (List<?>) call(certPath, ArgPacker.packArgs(), 7123857397663835109L, seed);
        // Every path certificate is scanned even after a match; found only ever goes from false to
        // true, so one matching certificate anywhere in the path is enough.
        for (Object element : pathCertificates) {
          Certificate currentCertificate = (Certificate) element;
          if (!(currentCertificate instanceof X509Certificate)) continue;
          X509Certificate currentX509Certificate = (X509Certificate) currentCertificate;
          // A null key-usage array counts as bit 5 being unset; an array shorter than six entries
          // would throw and be wrapped by the outer catch.
          boolean[] keyUsage = (boolean[]) call(currentX509Certificate, ArgPacker.packArgs(), 7114202349657257708L, seed);
          boolean certCA = keyUsage != null && keyUsage[5];
          // The integer read next must be zero or more; a certificate failing either this test or
          // the bit-5 test is skipped, so only certificates passing both are searched for a name.
          int ca = (Integer) call(currentX509Certificate, ArgPacker.packArgs(), 7114228852965551317L, seed);
          if (!certCA || ca < 0) continue;

          X500Principal principal = (X500Principal) call(currentX509Certificate, ArgPacker.packArgs(), 7140596643436677587L, seed);
          // The principal's encoding goes through two static steps to become a Bouncy Castle
          // X500Name whose attributes can be read by type.
          Object encodedName = call(null, ArgPacker.packArgs(principal.getEncoded()), 7114289872475665664L, seed);
          X500Name subject = (X500Name) call(null, ArgPacker.packArgs(encodedName), 7140800766880290949L, seed);
          // Only RDNs of the common-name type are returned; an empty array leaves found unchanged.
          RDN[] rdns = (RDN[]) call(subject, ArgPacker.packArgs(BCStyle.CN), 7114358297065916129L, seed);
          for (RDN rdn : rdns) {
            AttributeTypeAndValue[] typesAndValues = (AttributeTypeAndValue[]) call(rdn, ArgPacker.packArgs(), 7114486935826793591L, seed);
            for (AttributeTypeAndValue typeAndValue : typesAndValues) {
              ASN1Encodable encodable = (ASN1Encodable) call(typeAndValue, ArgPacker.packArgs(), 7114517871475238817L, seed);
              // Values that are not ASN1String are ignored; the comparison with the expected text
              // is exact and case-sensitive.
              if (encodable instanceof ASN1String) {
                String expected = decrypt(1310044650 - (char) -2023, 1310044650 - (char) -1763, (int) seed);
                String actual = (String) call(encodable, ArgPacker.packArgs(), 7114607320370561455L, seed);
                if (expected.equals(actual)) {
                  found = true; //<= means pinned
                }
              }
            }
          }
        }
        if (!found) {
          throw passThrough(new CertPathException(decrypt(1310044650 - (char) -2024, 1309913580 + (char) -7437, (int) seed)));
        }
      }

      //no certificate of the store may be revoked by any of the CRLs
      for (Object crlObject : crls) {
        // Each CRL is tested against each store certificate, that is, the target and the extra
        // chain certificates; two CRLs and three store certificates make six tests, and the first
        // revocation aborts.
        CRL crl = (CRL) crlObject;
        for (Certificate certificate1 : additionalCertificates) {
          boolean revoked = (Boolean) call(crl, ArgPacker.packArgs(certificate1), 7123940686243164612L, seed);
          if (revoked) {
            throw passThrough(new CertPathException(decrypt(1310044650 - (char) -2025, 1309913580 + (char) -10444, (int) seed)));
          }
        }
      }
      // Reaching this line means building, validation, the optional pinning check and the
      // revocation check have all passed.
      return new JsonTree(prime, certPath);
    } catch (CertPathException cpe) {
      // Errors already raised as CertPathException pass through with their own message.
      throw cpe;
    } catch (Throwable e) {
      // Anything else, such as a failed lookup, a cast or a parsing error, is wrapped with a
      // decoded prefix followed by the original message; a null message is appended as the text
      // null.
      String message = e.getMessage();
      throw new CertPathException(decrypt(1310044650 - (char) -2018, -1309913580 + -(char) -4029, (int) seed) + message, e);
    }
  }

  // Looks the method up by its key and invokes it, rethrowing the exception thrown by the target itself.
  private static Object call(Object target, Object[] args, long methodKey, long seed) throws Throwable {
    Method method = ArgPacker.resolveMethod(methodKey, seed);
    try {
      // A null target serves static methods; arguments that do not fit the resolved method make
      // invoke throw IllegalArgumentException, which is not unwrapped here.
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      // Unwrapping lets buildCertPath catch a CertPathException from the invoked code by its own
      // type rather than as an InvocationTargetException.
      throw e.getTargetException();
    }
  }

  /**
   * Parallel to decodeTable: a slot stays null until decrypt has decoded that entry, then holds
   * the interned result.
   */
  private static final String[] decryptedStrings;


  /**
   * Concatenates the chunks in iteration order and appends the UTF-8 bytes of a decoded suffix;
   * chunks of 3 and 5 bytes give 8 bytes plus the suffix length.
   */
  private static byte[] joinChunks(Collection<byte[]> chunks)
  {
    long seed = 55065655777470L;
    try {
      ByteArrayOutputStream resourceOutputStream = new ByteArrayOutputStream();
      for (byte[] chunk : chunks) {
        resourceOutputStream.write(chunk);
      }
      resourceOutputStream.write(decrypt(119929050 - 14407, -119929050 - -26458, (int) seed).getBytes(StandardCharsets.UTF_8));
      return resourceOutputStream.toByteArray();
    }
    catch (IOException e) {
      // OutputStream declares IOException on write(byte[]), so it is rethrown unchecked here.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns its argument unchanged, so a call site can write throw passThrough(...) and let the
   * surrounding catch blocks handle the broader Exception type.
   */
  private static Exception passThrough(Exception e) {
    return e;
  }

  /**
   * Decodes the table entry picked by id and seed with streams derived from key and seed, and
   * caches the result so each entry is decoded at most once.
   */
  private static String decrypt(int id, int key, int seed) {
    if (decodeTable.length == 0) return ""; // string table not shipped: empty strings
    // The mask keeps the index within 0 to 65535 whatever id and seed are.
    int index = (id ^ seed ^ 0xffffd83c) & 0xffff;
    if (CertificatePathBuilder.decryptedStrings[index] == null) {
      // toCharArray returns a new array, so decoding works on a copy and the table entry itself is
      // never changed.
      char[] charArray = CertificatePathBuilder.decodeTable[index].toCharArray();
      int n;
      // The first character selects the base offset of both key streams
      switch (charArray[0] & 0xff) {
        case 0: {
          n = 146;
          break;
        }
        case 1: {
          n = 128;
          break;
        }
        case 2: {
          n = 167;
          break;
        }
        case 3: {
          n = 50;
          break;
        }
        case 4: {
          n = 64;
          break;
        }
        case 5: {
          n = 154;
          break;
        }
        case 6: {
          n = 164;
          break;
        }
        case 7: {
          n = 240;
          break;
        }
        case 8: {
          n = 45;
          break;
        }
        case 9: {
          n = 67;
          break;
        }
        case 10: {
          n = 31;
          break;
        }
        case 11: {
          n = 23;
          break;
        }
        case 12: {
          n = 233;
          break;
        }
        case 13: {
          n = 196;
          break;
        }
        case 14: {
          n = 244;
          break;
        }
        case 15: {
          n = 239;
          break;
        }
        case 16: {
          n = 43;
          break;
        }
        case 17: {
          n = 22;
          break;
        }
        case 18: {
          n = 221;
          break;
        }
        case 19: {
          n = 193;
          break;
        }
        case 20: {
          n = 116;
          break;
        }
        case 21: {
          n = 166;
          break;
        }
        case 22: {
          n = 229;
          break;
        }
        case 23: {
          n = 59;
          break;
        }
        case 24: {
          n = 25;
          break;
        }
        case 25: {
          n = 85;
          break;
        }
        case 26: {
          n = 230;
          break;
        }
        case 27: {
          n = 161;
          break;
        }
        case 28: {
          n = 186;
          break;
        }
        case 29: {
          n = 93;
          break;
        }
        case 30: {
          n = 199;
          break;
        }
        case 31: {
          n = 156;
          break;
        }
        case 32: {
          n = 88;
          break;
        }
        case 33: {
          n = 207;
          break;
        }
        case 34: {
          n = 5;
          break;
        }
        case 35: {
          n = 177;
          break;
        }
        case 36: {
          n = 142;
          break;
        }
        case 37: {
          n = 171;
          break;
        }
        case 38: {
          n = 255;
          break;
        }
        case 39: {
          n = 119;
          break;
        }
        case 40: {
          n = 118;
          break;
        }
        case 41: {
          n = 189;
          break;
        }
        case 42: {
          n = 62;
          break;
        }
        case 43: {
          n = 68;
          break;
        }
        case 44: {
          n = 191;
          break;
        }
        case 45: {
          n = 190;
          break;
        }
        case 46: {
          n = 234;
          break;
        }
        case 47: {
          n = 101;
          break;
        }
        case 48: {
          n = 102;
          break;
        }
        case 49: {
          n = 21;
          break;
        }
        case 50: {
          n = 130;
          break;
        }
        case 51: {
          n = 175;
          break;
        }
        case 52: {
          n = 179;
          break;
        }
        case 53: {
          n = 215;
          break;
        }
        case 54: {
          n = 219;
          break;
        }
        case 55: {
          n = 74;
          break;
        }
        case 56: {
          n = 224;
          break;
        }
        case 57: {
          n = 60;
          break;
        }
        case 58: {
          n = 243;
          break;
        }
        case 59: {
          n = 204;
          break;
        }
        case 60: {
          n = 187;
          break;
        }
        case 61: {
          n = 41;
          break;
        }
        case 62: {
          n = 100;
          break;
        }
        case 63: {
          n = 195;
          break;
        }
        case 64: {
          n = 137;
          break;
        }
        case 65: {
          n = 226;
          break;
        }
        case 66: {
          n = 117;
          break;
        }
        case 67: {
          n = 79;
          break;
        }
        case 68: {
          n = 162;
          break;
        }
        case 69: {
          n = 139;
          break;
        }
        case 70: {
          n = 158;
          break;
        }
        case 71: {
          n = 96;
          break;
        }
        case 72: {
          n = 26;
          break;
        }
        case 73: {
          n = 53;
          break;
        }
        case 74: {
          n = 122;
          break;
        }
        case 75: {
          n = 112;
          break;
        }
        case 76: {
          n = 232;
          break;
        }
        case 77: {
          n = 211;
          break;
        }
        case 78: {
          n = 129;
          break;
        }
        case 79: {
          n = 227;
          break;
        }
        case 80: {
          n = 160;
          break;
        }
        case 81: {
          n = 99;
          break;
        }
        case 82: {
          n = 133;
          break;
        }
        case 83: {
          n = 33;
          break;
        }
        case 84: {
          n = 214;
          break;
        }
        case 85: {
          n = 103;
          break;
        }
        case 86: {
          n = 155;
          break;
        }
        case 87: {
          n = 84;
          break;
        }
        case 88: {
          n = 52;
          break;
        }
        case 89: {
          n = 30;
          break;
        }
        case 90: {
          n = 209;
          break;
        }
        case 91: {
          n = 107;
          break;
        }
        case 92: {
          n = 115;
          break;
        }
        case 93: {
          n = 169;
          break;
        }
        case 94: {
          n = 131;
          break;
        }
        case 95: {
          n = 54;
          break;
        }
        case 96: {
          n = 10;
          break;
        }
        case 97: {
          n = 247;
          break;
        }
        case 98: {
          n = 40;
          break;
        }
        case 99: {
          n = 82;
          break;
        }
        case 100: {
          n = 174;
          break;
        }
        case 101: {
          n = 172;
          break;
        }
        case 102: {
          n = 149;
          break;
        }
        case 103: {
          n = 176;
          break;
        }
        case 104: {
          n = 132;
          break;
        }
        case 105: {
          n = 217;
          break;
        }
        case 106: {
          n = 210;
          break;
        }
        case 107: {
          n = 188;
          break;
        }
        case 108: {
          n = 83;
          break;
        }
        case 109: {
          n = 159;
          break;
        }
        case 110: {
          n = 147;
          break;
        }
        case 111: {
          n = 18;
          break;
        }
        case 112: {
          n = 201;
          break;
        }
        case 113: {
          n = 44;
          break;
        }
        case 114: {
          n = 16;
          break;
        }
        case 115: {
          n = 185;
          break;
        }
        case 116: {
          n = 36;
          break;
        }
        case 117: {
          n = 228;
          break;
        }
        case 118: {
          n = 144;
          break;
        }
        case 119: {
          n = 114;
          break;
        }
        case 120: {
          n = 254;
          break;
        }
        case 121: {
          n = 90;
          break;
        }
        case 122: {
          n = 203;
          break;
        }
        case 123: {
          n = 135;
          break;
        }
        case 124: {
          n = 58;
          break;
        }
        case 125: {
          n = 178;
          break;
        }
        case 126: {
          n = 220;
          break;
        }
        case 127: {
          n = 143;
          break;
        }
        case 128: {
          n = 72;
          break;
        }
        case 129: {
          n = 152;
          break;
        }
        case 130: {
          n = 212;
          break;
        }
        case 131: {
          n = 78;
          break;
        }
        case 132: {
          n = 138;
          break;
        }
        case 133: {
          n = 46;
          break;
        }
        case 134: {
          n = 157;
          break;
        }
        case 135: {
          n = 108;
          break;
        }
        case 136: {
          n = 98;
          break;
        }
        case 137: {
          n = 252;
          break;
        }
        case 138: {
          n = 237;
          break;
        }
        case 139: {
          n = 153;
          break;
        }
        case 140: {
          n = 197;
          break;
        }
        case 141: {
          n = 246;
          break;
        }
        case 142: {
          n = 208;
          break;
        }
        case 143: {
          n = 134;
          break;
        }
        case 144: {
          n = 253;
          break;
        }
        case 145: {
          n = 213;
          break;
        }
        case 146: {
          n = 181;
          break;
        }
        case 147: {
          n = 248;
          break;
        }
        case 148: {
          n = 57;
          break;
        }
        case 149: {
          n = 38;
          break;
        }
        case 150: {
          n = 168;
          break;
        }
        case 151: {
          n = 7;
          break;
        }
        case 152: {
          n = 106;
          break;
        }
        case 153: {
          n = 110;
          break;
        }
        case 154: {
          n = 71;
          break;
        }
        case 155: {
          n = 70;
          break;
        }
        case 156: {
          n = 182;
          break;
        }
        case 157: {
          n = 113;
          break;
        }
        case 158: {
          n = 241;
          break;
        }
        case 159: {
          n = 92;
          break;
        }
        case 160: {
          n = 2;
          break;
        }
        case 161: {
          n = 13;
          break;
        }
        case 162: {
          n = 34;
          break;
        }
        case 163: {
          n = 121;
          break;
        }
        case 164: {
          n = 32;
          break;
        }
        case 165: {
          n = 218;
          break;
        }
        case 166: {
          n = 170;
          break;
        }
        case 167: {
          n = 251;
          break;
        }
        case 168: {
          n = 11;
          break;
        }
        case 169: {
          n = 75;
          break;
        }
        case 170: {
          n = 124;
          break;
        }
        case 171: {
          n = 250;
          break;
        }
        case 172: {
          n = 145;
          break;
        }
        case 173: {
          n = 3;
          break;
        }
        case 174: {
          n = 19;
          break;
        }
        case 175: {
          n = 198;
          break;
        }
        case 176: {
          n = 231;
          break;
        }
        case 177: {
          n = 105;
          break;
        }
        case 178: {
          n = 69;
          break;
        }
        case 179: {
          n = 47;
          break;
        }
        case 180: {
          n = 89;
          break;
        }
        case 181: {
          n = 127;
          break;
        }
        case 182: {
          n = 49;
          break;
        }
        case 183: {
          n = 120;
          break;
        }
        case 184: {
          n = 17;
          break;
        }
        case 185: {
          n = 63;
          break;
        }
        case 186: {
          n = 150;
          break;
        }
        case 187: {
          n = 12;
          break;
        }
        case 188: {
          n = 180;
          break;
        }
        case 189: {
          n = 222;
          break;
        }
        case 190: {
          n = 86;
          break;
        }
        case 191: {
          n = 223;
          break;
        }
        case 192: {
          n = 15;
          break;
        }
        case 193: {
          n = 225;
          break;
        }
        case 194: {
          n = 65;
          break;
        }
        case 195: {
          n = 9;
          break;
        }
        case 196: {
          n = 8;
          break;
        }
        case 197: {
          n = 236;
          break;
        }
        case 198: {
          n = 94;
          break;
        }
        case 199: {
          n = 140;
          break;
        }
        case 200: {
          n = 200;
          break;
        }
        case 201: {
          n = 87;
          break;
        }
        case 202: {
          n = 24;
          break;
        }
        case 203: {
          n = 76;
          break;
        }
        case 204: {
          n = 1;
          break;
        }
        case 205: {
          n = 56;
          break;
        }
        case 206: {
          n = 111;
          break;
        }
        case 207: {
          n = 39;
          break;
        }
        case 208: {
          n = 194;
          break;
        }
        case 209: {
          n = 66;
          break;
        }
        case 210: {
          n = 97;
          break;
        }
        case 211: {
          n = 73;
          break;
        }
        case 212: {
          n = 136;
          break;
        }
        case 213: {
          n = 42;
          break;
        }
        case 214: {
          n = 29;
          break;
        }
        case 215: {
          n = 242;
          break;
        }
        case 216: {
          n = 206;
          break;
        }
        case 217: {
          n = 51;
          break;
        }
        case 218: {
          n = 148;
          break;
        }
        case 219: {
          n = 61;
          break;
        }
        case 220: {
          n = 238;
          break;
        }
        case 221: {
          n = 37;
          break;
        }
        case 222: {
          n = 77;
          break;
        }
        case 223: {
          n = 141;
          break;
        }
        case 224: {
          n = 27;
          break;
        }
        case 225: {
          n = 48;
          break;
        }
        case 226: {
          n = 249;
          break;
        }
        case 227: {
          n = 235;
          break;
        }
        case 228: {
          n = 151;
          break;
        }
        case 229: {
          n = 4;
          break;
        }
        case 230: {
          n = 91;
          break;
        }
        case 231: {
          n = 163;
          break;
        }
        case 232: {
          n = 245;
          break;
        }
        case 233: {
          n = 95;
          break;
        }
        case 234: {
          n = 123;
          break;
        }
        case 235: {
          n = 205;
          break;
        }
        case 236: {
          n = 104;
          break;
        }
        case 237: {
          n = 216;
          break;
        }
        case 238: {
          n = 20;
          break;
        }
        case 239: {
          n = 125;
          break;
        }
        case 240: {
          n = 81;
          break;
        }
        case 241: {
          n = 109;
          break;
        }
        case 242: {
          n = 192;
          break;
        }
        case 243: {
          n = 184;
          break;
        }
        case 244: {
          n = 126;
          break;
        }
        case 245: {
          n = 35;
          break;
        }
        case 246: {
          n = 28;
          break;
        }
        case 247: {
          n = 165;
          break;
        }
        case 248: {
          n = 183;
          break;
        }
        case 249: {
          n = 55;
          break;
        }
        case 250: {
          n = 80;
          break;
        }
        case 251: {
          n = 173;
          break;
        }
        case 252: {
          n = 14;
          break;
        }
        case 253: {
          n = 0;
          break;
        }
        case 254: {
          n = 6;
          break;
        }
        // Reached only for 255: the switch value is masked to 0 to 255, and every lower value has
        // its own case.
        default: {
          n = 202;
          break;
        }
      }
      final int k = n;
      // Both streams start from key XOR seed: the low byte seeds the even positions and the second
      // byte the odd ones, each reduced by k modulo 256; a low byte of 10 with k = 30 gives -20,
      // corrected to 236.
      int m = key ^ seed;
      int n3 = (m & 0xFF) - k;
      if (n3 < 0) {
        n3 += 256;
      }
      int n4 = ((m & 0xFFFF) >>> 8) - k;
      if (n4 < 0) {
        n4 += 256;
      }
      // After each character its stream is rotated right by three bits within one byte and mixed
      // with the decoded character, so each output depends on the earlier ones of the same parity;
      // a stream value of 0x10 rotates to 0x02 before that XOR, and as stream values stay below
      // 256 only the low byte of each char changes.
      for (int n7 = 0; n7 < charArray.length; ++n7) {
        if (n7 % 2 == 0) {
          charArray[n7] ^= (char)n3;
          n3 = ((n3 >>> 3 | n3 << 5) ^ charArray[n7]) & 0xff;
        }
        else {
          charArray[n7] ^= (char)n4;
          n4 = ((n4 >>> 3 | n4 << 5) ^ charArray[n7]) & 0xff;
        }
      }
      // Interning makes equal decoded texts share one String instance; later calls with the same
      // index return this cached value.
      CertificatePathBuilder.decryptedStrings[index] = new String(charArray).intern();
    }
    return CertificatePathBuilder.decryptedStrings[index];
  }

  /**
   * Throws any Throwable without declaring it: the cast to T is unchecked and erased, so a checked
   * exception passes, and the RuntimeException return type lets a caller write throw rethrow$(x).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T)thrown;
  }

  // the hidden-string tables are not shipped: they start empty, so every lookup gives ""
  static {
    providerName = "";
    algorithmName = "";
    certStoreName = "";
    validatorName = "";
    // Both tables have length zero, so decrypt returns at its length check before it indexes
    // decryptedStrings.
    decodeTable = new String[0];
    decryptedStrings = new String[0];
  }
}
