/*
 * Checks an encoded client certificate against a set of encoded trust anchors and returns it with
 * the certification path that reaches one of them. validate parses every input through one
 * CertificateFactory and builds PKIX builder parameters from the anchors. It either hands a date
 * to those parameters or checks the current time against two dates read from the certificate. It
 * then builds and validates a path using Bouncy Castle SPIs wrapped in adapters, optionally
 * requires a CA common name on the path, and checks parsed revocation lists. Methods and fields
 * are reached through ArgPacker lookups keyed by a long, and text comes from decryptString, which
 * decodes cached string slots.
 */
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

import com.jetbrains.codeWithMe.model.ArgPacker;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Validates a certificate against the configured trust anchors, its validity dates,
 * an optional CA name requirement and the configured revocation lists.
 */
public class CertificateChainValidator {
    private static final String PROVIDER_NAME;

    public static final String VERSION_TAG;
    public static final String DEFAULT_ALGORITHM;

    /**
     * Holds the reference the constructor received, so later changes to the caller's collection
     * are visible to this validator.
     */
    private final Collection<byte[]> trustedCertificates;
    private final boolean requireCaName;
    private static final String[] STRING_TABLE;

    /**
     * Stores the three arguments as given; nothing is parsed or checked until validate runs, so
     * malformed bytes only surface there.
     */
    public CertificateChainValidator(Collection<byte[]> trustedCertificates, boolean requireCaName, boolean checkRevocation) {
        this.trustedCertificates = trustedCertificates;
        this.requireCaName = requireCaName;
        this.checkRevocation = checkRevocation;
    }

  /**
   * @return the validated certificate together with its certification path
   */
  @NotNull
  public final CipherInstance validate(
    byte[] certificateBytes,
    Collection<byte[]> extraCertificates,
    boolean trustAnchoredCertExpiryDate
  ) throws CertificateValidationException {
    // The same long is passed to every ArgPacker lookup and, narrowed with (int), to every
    // decryptString call in this method, so changing it changes what every lookup and decoded
    // string resolves to.
    long key = 138359607700680L;
    try {
      // The factory obtained here is reused for the revocation lists, the client certificate, the
      // trusted certificates and the extra certificates, so all of them are parsed by one factory
      // type.
      final CertificateFactory certificateFactory = (CertificateFactory) invokeUnwrapped(
        ArgPacker.resolveMethod(-5795059108802499004L, key),
        null,
        ArgPacker.packArgs(decryptString(-1531290810 - -(char) -21697, -1531159740 + -(char) -6696, (int) key))
      );
      // A byte array read from this instance is parsed into a collection of CRLs; if it holds
      // none, the revocation loop at the end of validate has nothing to check.
      final Collection<? extends CRL> crls = (Collection<? extends CRL>) invokeUnwrapped(
        ArgPacker.resolveMethod(-5795089737073761354L, key),
        certificateFactory,
        ArgPacker.packArgs(new ByteArrayInputStream((byte[]) ArgPacker.resolveField(-6201442144667290312L, key).get(this)))
      );
      // The same lookup key parses the trusted and extra certificates below; malformed bytes throw
      // here and end up in the generic catch, where they are wrapped with a prefixed message.
      X509Certificate clientCertificate = (X509Certificate) invokeUnwrapped(
        ArgPacker.resolveMethod(-5794901389236940869L, key),
        certificateFactory,
        ArgPacker.packArgs(new ByteArrayInputStream(certificateBytes))
      );

      // A HashSet collapses trusted certificates whose encodings are equal, and the set is reused
      // later to keep trusted certificates out of the revocation set.
      Set<X509Certificate> loadedX509 = new HashSet<>();
      // Each encoded certificate in a collection read reflectively from this instance becomes one
      // trust anchor candidate.
      for (byte[] trustedCertificateBytes : (Collection<byte[]>) ArgPacker.resolveField(-6201234105092767792L, key).get(this)) {
        loadedX509.add((X509Certificate) invokeUnwrapped(
          ArgPacker.resolveMethod(-5794901389236940869L, key),
          certificateFactory,
          ArgPacker.packArgs(new ByteArrayInputStream(trustedCertificateBytes))
        ));
      }

      // The selector is configured with the client certificate, so the path builder must end its
      // path at that certificate.
      X509CertSelector targetConstraints = new X509CertSelector();
      invokeUnwrapped(ArgPacker.resolveMethod(-5794951208359833860L, key), targetConstraints,
                      ArgPacker.packArgs(clientCertificate));

      // Each trusted certificate becomes a TrustAnchor with no name constraints; an empty anchor
      // set makes the PKIXBuilderParameters constructor throw, which the generic catch wraps.
      PKIXBuilderParameters params = new PKIXBuilderParameters(loadedX509.stream().map(
        it -> new TrustAnchor(it, null)
      ).collect(Collectors.toSet()), targetConstraints);
      // A boolean option of the parameters is switched off through a reflective call before any
      // date handling.
      invokeUnwrapped(ArgPacker.resolveMethod(-5794731093639657094L, key), params, ArgPacker.packArgs(false));
      // The two branches treat the validity period differently: one hands a value read from the
      // certificate to the parameters, the other compares the current time with two dates read
      // from the certificate.
      if (!trustAnchoredCertExpiryDate) {
        // The result of the lookup used for the lower bound in the other branch is passed
        // unchanged into the parameters.
        Object validationDate = invokeUnwrapped(ArgPacker.resolveMethod(-5794851314510006120L, key), clientCertificate,
                                                ArgPacker.packArgs());
        invokeUnwrapped(ArgPacker.resolveMethod(-5794606520735025294L, key), params,
                        ArgPacker.packArgs(validationDate));
      } else {
        Date date = new Date();
        // The current time must not be earlier than this date; a null result skips the lower-bound
        // check.
        Date notBefore = (Date) invokeUnwrapped(ArgPacker.resolveMethod(-5794851314510006120L, key), clientCertificate,
                                                ArgPacker.packArgs());
        // The comparison reads the date a second time through the same lookup rather than reusing
        // notBefore.
        if (notBefore != null && date.before((Date) invokeUnwrapped(ArgPacker.resolveMethod(-5794851314510006120L, key),
                                                                    clientCertificate, ArgPacker.packArgs()))) {
          throw wrapException(new CertificateValidationException(
            decryptString(-1531290810 - -(char) -21698, -1531290810 - -(char) -2615, (int) key)));
        }
        // The upper bound is exclusive: if the current time equals this date,
        // !date.before(notAfter) is true and the certificate is rejected. A null result skips the
        // check.
        Date notAfter = (Date) invokeUnwrapped(ArgPacker.resolveMethod(-5786255711579276301L, key), clientCertificate,
                                               ArgPacker.packArgs());
        if (notAfter != null && !date.before((Date) invokeUnwrapped(ArgPacker.resolveMethod(-5786255711579276301L, key),
                                                                    clientCertificate, ArgPacker.packArgs()))) {
          throw wrapException(new CertificateValidationException(
            decryptString(-1531290810 - -(char) -21691, -1531290810 - -(char) -13653, (int) key)));
        }
      }

      // The set always contains the client certificate; the extras are added only if there are
      // any.
      Set<Certificate> certificatesForSelector;
      if (extraCertificates.isEmpty()) {
        // Collections.singleton is immutable, which is fine because nothing is added to the set on
        // this branch.
        certificatesForSelector = Collections.singleton(clientCertificate);
      } else {
        certificatesForSelector = new HashSet<>();
        certificatesForSelector.add(clientCertificate);
        for (byte[] loadedKeyBytes : extraCertificates) {
          Certificate loadedKey = (Certificate) invokeUnwrapped(ArgPacker.resolveMethod(-5794901389236940869L, key),
                                                                certificateFactory,
                                                                ArgPacker.packArgs(new ByteArrayInputStream(loadedKeyBytes)));
          // An extra certificate equal to a trusted one is left out, so anchors are not offered to
          // the builder again as intermediates and are not checked against the CRLs below.
          if (!loadedX509.contains(loadedKey)) {
            certificatesForSelector.add(loadedKey);
          }
        }
      }
      // The cert store sees only the client certificate and the extras; the trust anchors reach
      // the builder through params.
      var certStoreParams = new CollectionCertStoreParameters(certificatesForSelector);
      // The adapter receives this validator, a collection-store SPI over the parameters above, the
      // provider read from a static field and a decoded name.
      var certStore = new CertStoreProviderAdapter(
        this,
        new CertStoreCollectionSpi(certStoreParams),
        (BouncyCastleProvider) ArgPacker.resolveField(-6201305254169489512L, key).get(null),
        decryptString(-1531290810 - -(char) -21692, 1531290810 - (char) -21424, (int) key),
        certStoreParams
      );
      // The store is attached to params, so the builder can take intermediates from it.
      invokeUnwrapped(ArgPacker.resolveMethod(-5794669500927670202L, key), params, ArgPacker.packArgs(certStore));

      // The builder and the validator below use the same provider field and are built the same way
      // as the store adapter, each with its own SPI and decoded name.
      CertPathBuilderAdapter builder = new CertPathBuilderAdapter(
        this,
        new PKIXCertPathBuilderSpi(),
        (BouncyCastleProvider) ArgPacker.resolveField(-6201305254169489512L, key).get(null),
        decryptString(-1531290810 - -(char) -21693, -1531290810 - -(char) -22832, (int) key)
      );

      CertPathValidatorAdapter certPathValidator = new CertPathValidatorAdapter(
        this,
        new PKIXCertPathValidatorSpi(),
        (BouncyCastleProvider) ArgPacker.resolveField(-6201305254169489512L, key).get(null),
        decryptString(-1531290810 - -(char) -21694, 1531159740 + (char) -2313, (int) key)
      );

      // Building with params yields a result object, from which the certification path is read in
      // the next step.
      Object certPathBuilderResult = invokeUnwrapped(ArgPacker.resolveMethod(-5794511755838129121L, key), builder,
                                                     ArgPacker.packArgs(params));
      CertPath path = (CertPath) invokeUnwrapped(ArgPacker.resolveMethod(-5794550580355462999L, key),
                                                 certPathBuilderResult, ArgPacker.packArgs());

      // The || short-circuits, so the validator is not called when no path was produced; a null
      // validation result is rejected in the same way.
      if (path == null || (CertPathValidatorResult) invokeUnwrapped(ArgPacker.resolveMethod(-5794354891885809825L, key),
                                                                    certPathValidator,
                                                                    ArgPacker.packArgs(path, params)) == null) {
        throw wrapException(new CertificateValidationException(
          decryptString(-1531290810 - -(char) -21687, -1531290810 - -(char) -14703, (int) key)));
      }

      // A boolean read reflectively from this instance decides whether the CA name check runs at
      // all.
      if (ArgPacker.resolveField(-6201085553081627932L, key).getBoolean(this)) {
        // At least one CA of the path must carry the expected common name
        boolean valid = false;
        // The loop does not stop at the first match; every certificate in the path is examined,
        // and a path with no certificates leaves valid false.
        for (Certificate eachCertificate : (List<? extends Certificate>) invokeUnwrapped(
          ArgPacker.resolveMethod(-5794388264836525921L, key), path, ArgPacker.packArgs())) {
          // Elements that are not X509Certificate are skipped without affecting valid.
          if (eachCertificate instanceof X509Certificate certificate) {
            boolean[] used = (boolean[]) invokeUnwrapped(ArgPacker.resolveMethod(-5786111189567903058L, key), certificate,
                                                         ArgPacker.packArgs());
            // key usage bit 5: keyCertSign
            boolean canSignCertificates = used != null && used[5];
            // A negative value excludes the certificate from the name check even when it may sign
            // certificates.
            int isCa = (Integer) invokeUnwrapped(ArgPacker.resolveMethod(-5785918804674065084L, key), certificate,
                                                 ArgPacker.packArgs());
            // Both conditions are needed: for example a certificate with bit 5 set but a value of
            // -1 here is skipped.
            if (canSignCertificates && isCa >= 0) {
              X500Principal subject = (X500Principal) invokeUnwrapped(ArgPacker.resolveMethod(-5773932832365566260L, key),
                                                                      certificate, ArgPacker.packArgs());
              // The subject is re-encoded and parsed in two static steps (null target) so its
              // attributes can be read as a Bouncy Castle X500Name.
              Object subjectPrimitive = invokeUnwrapped(ArgPacker.resolveMethod(-5785954689210635827L, key), null,
                                                        ArgPacker.packArgs(subject.getEncoded()));
              X500Name subjectName = (X500Name) invokeUnwrapped(ArgPacker.resolveMethod(-5773871619499565233L, key), null,
                                                                ArgPacker.packArgs(subjectPrimitive));
              // Only the relative distinguished names of the CN type are returned, so other
              // subject attributes never reach the comparison.
              RDN[] rdns = (RDN[]) invokeUnwrapped(ArgPacker.resolveMethod(-5785756152888988531L, key), subjectName,
                                                   ArgPacker.packArgs(BCStyle.CN));
              for (RDN rdn : rdns) {
                // A multi-valued RDN contributes all of its values, and each is compared.
                AttributeTypeAndValue[] values = (AttributeTypeAndValue[]) invokeUnwrapped(
                  ArgPacker.resolveMethod(-5785846063297556564L, key), rdn, ArgPacker.packArgs());
                for (AttributeTypeAndValue value : values) {
                  ASN1Encodable encodable = (ASN1Encodable) invokeUnwrapped(
                    ArgPacker.resolveMethod(-5785594403625236497L, key), value, ArgPacker.packArgs());
                  // Values that are not ASN1String are ignored, so a CN stored in some other
                  // encoding never matches.
                  if (encodable instanceof ASN1String) {
                    // The expected name is decoded on every iteration, but decryptString caches it
                    // after the first decode.
                    String expectedName = decryptString(-1531290810 - -(char) -21688, 1531159740 + (char) -5091, (int) key);
                    String actualName = (String) invokeUnwrapped(ArgPacker.resolveMethod(-5785687222643065008L, key),
                                                                 (ASN1String) encodable, ArgPacker.packArgs());
                    // The comparison is exact and case-sensitive; a null actualName compares as
                    // not equal.
                    if (expectedName.equals(actualName)) {
                      valid = true;
                    }
                  }
                }
              }
            }
          }
        }
        // The exception is thrown only after the whole path has been scanned without a single
        // match.
        if (!valid) {
          throw wrapException(new CertificateValidationException(
            decryptString(-1531290810 - -(char) -21689, -1531290810 - -(char) -10988, (int) key)));
        }
      }

      // Every CRL is checked against the client certificate and each added extra; the first pair
      // for which the reflective check returns true aborts validation.
      for (CRL crl : crls) {
        for (Certificate certificate : certificatesForSelector) {
          if ((Boolean) invokeUnwrapped(ArgPacker.resolveMethod(-5794173851754156955L, key), crl,
                                        ArgPacker.packArgs(certificate))) {
            throw wrapException(new CertificateValidationException(
              decryptString(-1531290810 - -(char) -21690, -1531290810 - -(char) -23240, (int) key)));
          }
        }
      }

      // The returned instance pairs the parsed client certificate with the path built above, and
      // is created only after every check has passed.
      return new CipherInstance(clientCertificate, path);
    } catch (CertificateValidationException certificateValidationException) {
      // This exception is rethrown unchanged so its message does not get the generic prefix added
      // again; wrapException returns its argument as is, so checks that throw
      // CertificateValidationException land here.
      throw certificateValidationException;
    } catch (Throwable e) {
      // Any other throwable, including reflection and parsing failures, is wrapped with the
      // original as cause; a null message is concatenated as the text "null".
      String message = e.getMessage();
      throw new CertificateValidationException(
        decryptString(-1531290810 - -(char) -21683, 1531290810 - (char) -1690, (int) key) + message, e);
    }
  }

  // Invokes a reflected method and rethrows what the invoked method threw
  private static Object invokeUnwrapped(Method method, Object target, Object[] arguments) throws Throwable {
    try {
      // A null target is used for the static calls in validate.
      return method.invoke(target, arguments);
    } catch (InvocationTargetException e) {
      // Unwrapping makes a CertificateValidationException thrown by the invoked method reach
      // validate's first catch directly. Other reflection errors, such as IllegalAccessException,
      // pass through as they are.
      throw e.getTargetException();
    }
  }


    private final boolean checkRevocation;

    /**
     * Joins the parts in iteration order and then appends a decoded string as UTF-8 bytes, so the
     * result is always longer than the parts alone whenever that string is non-empty.
     */
    private static byte[] concatenate(Collection<byte[]> parts) {
        // The long is narrowed with (int) at the call below, so only its low 32 bits reach
        // decryptString.
        long seed = 85016486929826L;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // An empty collection produces only the trailing decoded bytes.
            for (byte[] part : parts) baos.write(part);
            baos.write(decryptString(-1904316030 - -(char) -8586, 1904316030 - (char) -3417, (int) seed)
                    .getBytes(StandardCharsets.UTF_8));
            return baos.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream writes to memory, but write(byte[]) is declared on
            // OutputStream to throw IOException, so it is converted to an unchecked exception
            // here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the same object, so the thrown exception keeps its runtime type and validate's first
     * catch still recognises it.
     */
    private static Exception wrapException(Exception e) { return e; }

    /**
     * These two arrays are parallel: the same slot index selects an encoded entry and its cached
     * decoded form.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    // Decodes an encoded string constant once and caches the interned result.
    private static String decryptString(int id, int key, int seed) {
    if (STRING_TABLE.length == 0) return ""; // string table not shipped: empty strings
        // Only the low 16 bits of seed ^ id ^ 0xFFFFAA4B form the slot, so the index is in
        // 0..65535 and must be within both arrays.
        int index = 0xFFFF & (seed ^ id ^ 0xFFFFAA4B);
        // A slot is decoded only the first time it is requested; later calls return the cached
        // string directly.
        if (decodedStrings[index] == null) {
            // The encoded entry must be non-empty, because its first char is read below to choose
            // an offset.
            char[] chars = encodedStrings[index].toCharArray();
            int tableValue;
            // Masking with 0xFF gives 0..255, so each case covers one value of the first char's
            // low byte and only 0xff reaches the default.
            switch ((chars[0] & 0xFF)) {
                case 0x00: tableValue = 0x5b; break;
                case 0x01: tableValue = 0x0b; break;
                case 0x02: tableValue = 0xef; break;
                case 0x03: tableValue = 0x75; break;
                case 0x04: tableValue = 0x3e; break;
                case 0x05: tableValue = 0x70; break;
                case 0x06: tableValue = 0x04; break;
                case 0x07: tableValue = 0x0d; break;
                case 0x08: tableValue = 0xbf; break;
                case 0x09: tableValue = 0x2a; break;
                case 0x0a: tableValue = 0x92; break;
                case 0x0b: tableValue = 0x9b; break;
                case 0x0c: tableValue = 0x9c; break;
                case 0x0d: tableValue = 0x79; break;
                case 0x0e: tableValue = 0x31; break;
                case 0x0f: tableValue = 0xd7; break;
                case 0x10: tableValue = 0x48; break;
                case 0x11: tableValue = 0xcd; break;
                case 0x12: tableValue = 0x6f; break;
                case 0x13: tableValue = 0x84; break;
                case 0x14: tableValue = 0x0e; break;
                case 0x15: tableValue = 0xfa; break;
                case 0x16: tableValue = 0x36; break;
                case 0x17: tableValue = 0x71; break;
                case 0x18: tableValue = 0xf4; break;
                case 0x19: tableValue = 0x1b; break;
                case 0x1a: tableValue = 0x73; break;
                case 0x1b: tableValue = 0x39; break;
                case 0x1c: tableValue = 0x3f; break;
                case 0x1d: tableValue = 0xa8; break;
                case 0x1e: tableValue = 0xf2; break;
                case 0x1f: tableValue = 0xf6; break;
                case 0x20: tableValue = 0x6e; break;
                case 0x21: tableValue = 0x41; break;
                case 0x22: tableValue = 0xb4; break;
                case 0x23: tableValue = 0xe0; break;
                case 0x24: tableValue = 0x5c; break;
                case 0x25: tableValue = 0x86; break;
                case 0x26: tableValue = 0x63; break;
                case 0x27: tableValue = 0xc4; break;
                case 0x28: tableValue = 0x1c; break;
                case 0x29: tableValue = 0x7e; break;
                case 0x2a: tableValue = 0x58; break;
                case 0x2b: tableValue = 0x24; break;
                case 0x2c: tableValue = 0xe3; break;
                case 0x2d: tableValue = 0x3d; break;
                case 0x2e: tableValue = 0x3b; break;
                case 0x2f: tableValue = 0xa3; break;
                case 0x30: tableValue = 0xd1; break;
                case 0x31: tableValue = 0xa5; break;
                case 0x32: tableValue = 0xb7; break;
                case 0x33: tableValue = 0x45; break;
                case 0x34: tableValue = 0x02; break;
                case 0x35: tableValue = 0x4d; break;
                case 0x36: tableValue = 0xb6; break;
                case 0x37: tableValue = 0xd3; break;
                case 0x38: tableValue = 0xc8; break;
                case 0x39: tableValue = 0x97; break;
                case 0x3a: tableValue = 0xb9; break;
                case 0x3b: tableValue = 0xdf; break;
                case 0x3c: tableValue = 0x4f; break;
                case 0x3d: tableValue = 0xfe; break;
                case 0x3e: tableValue = 0x7a; break;
                case 0x3f: tableValue = 0x88; break;
                case 0x40: tableValue = 0xc5; break;
                case 0x41: tableValue = 0x6b; break;
                case 0x42: tableValue = 0x55; break;
                case 0x43: tableValue = 0x4a; break;
                case 0x44: tableValue = 0x7c; break;
                case 0x45: tableValue = 0x34; break;
                case 0x46: tableValue = 0x72; break;
                case 0x47: tableValue = 0x38; break;
                case 0x48: tableValue = 0xfd; break;
                case 0x49: tableValue = 0xac; break;
                case 0x4a: tableValue = 0x08; break;
                case 0x4b: tableValue = 0xda; break;
                case 0x4c: tableValue = 0xd0; break;
                case 0x4d: tableValue = 0x4e; break;
                case 0x4e: tableValue = 0x30; break;
                case 0x4f: tableValue = 0x98; break;
                case 0x50: tableValue = 0xe2; break;
                case 0x51: tableValue = 0x8d; break;
                case 0x52: tableValue = 0x3a; break;
                case 0x53: tableValue = 0x0f; break;
                case 0x54: tableValue = 0x90; break;
                case 0x55: tableValue = 0xe7; break;
                case 0x56: tableValue = 0x66; break;
                case 0x57: tableValue = 0xc0; break;
                case 0x58: tableValue = 0xa6; break;
                case 0x59: tableValue = 0x5d; break;
                case 0x5a: tableValue = 0xed; break;
                case 0x5b: tableValue = 0xee; break;
                case 0x5c: tableValue = 0x0c; break;
                case 0x5d: tableValue = 0x09; break;
                case 0x5e: tableValue = 0xbc; break;
                case 0x5f: tableValue = 0x9f; break;
                case 0x60: tableValue = 0xbd; break;
                case 0x61: tableValue = 0xab; break;
                case 0x62: tableValue = 0xf5; break;
                case 0x63: tableValue = 0xc9; break;
                case 0x64: tableValue = 0x11; break;
                case 0x65: tableValue = 0xf3; break;
                case 0x66: tableValue = 0xb2; break;
                case 0x67: tableValue = 0xa9; break;
                case 0x68: tableValue = 0xaa; break;
                case 0x69: tableValue = 0xea; break;
                case 0x6a: tableValue = 0x60; break;
                case 0x6b: tableValue = 0xe5; break;
                case 0x6c: tableValue = 0x44; break;
                case 0x6d: tableValue = 0x61; break;
                case 0x6e: tableValue = 0x94; break;
                case 0x6f: tableValue = 0x1d; break;
                case 0x70: tableValue = 0xf8; break;
                case 0x71: tableValue = 0xb8; break;
                case 0x72: tableValue = 0x53; break;
                case 0x73: tableValue = 0x8c; break;
                case 0x74: tableValue = 0x7d; break;
                case 0x75: tableValue = 0x85; break;
                case 0x76: tableValue = 0x22; break;
                case 0x77: tableValue = 0x14; break;
                case 0x78: tableValue = 0x76; break;
                case 0x79: tableValue = 0x8e; break;
                case 0x7a: tableValue = 0xdc; break;
                case 0x7b: tableValue = 0x62; break;
                case 0x7c: tableValue = 0x9a; break;
                case 0x7d: tableValue = 0x42; break;
                case 0x7e: tableValue = 0x5a; break;
                case 0x7f: tableValue = 0x19; break;
                case 0x80: tableValue = 0xdb; break;
                case 0x81: tableValue = 0xd9; break;
                case 0x82: tableValue = 0x27; break;
                case 0x83: tableValue = 0x7f; break;
                case 0x84: tableValue = 0x9d; break;
                case 0x85: tableValue = 0x25; break;
                case 0x86: tableValue = 0x12; break;
                case 0x87: tableValue = 0x68; break;
                case 0x88: tableValue = 0x46; break;
                case 0x89: tableValue = 0xca; break;
                case 0x8a: tableValue = 0xd2; break;
                case 0x8b: tableValue = 0x16; break;
                case 0x8c: tableValue = 0x40; break;
                case 0x8d: tableValue = 0x4c; break;
                case 0x8e: tableValue = 0xa0; break;
                case 0x8f: tableValue = 0xc6; break;
                case 0x90: tableValue = 0x1a; break;
                case 0x91: tableValue = 0x35; break;
                case 0x92: tableValue = 0x6c; break;
                case 0x93: tableValue = 0xcf; break;
                case 0x94: tableValue = 0xd6; break;
                case 0x95: tableValue = 0x33; break;
                case 0x96: tableValue = 0xcc; break;
                case 0x97: tableValue = 0xbb; break;
                case 0x98: tableValue = 0xdd; break;
                case 0x99: tableValue = 0xb5; break;
                case 0x9a: tableValue = 0x4b; break;
                case 0x9b: tableValue = 0x6a; break;
                case 0x9c: tableValue = 0xff; break;
                case 0x9d: tableValue = 0x51; break;
                case 0x9e: tableValue = 0x5f; break;
                case 0x9f: tableValue = 0x21; break;
                case 0xa0: tableValue = 0xad; break;
                case 0xa1: tableValue = 0x82; break;
                case 0xa2: tableValue = 0x07; break;
                case 0xa3: tableValue = 0xe1; break;
                case 0xa4: tableValue = 0xae; break;
                case 0xa5: tableValue = 0xd4; break;
                case 0xa6: tableValue = 0x05; break;
                case 0xa7: tableValue = 0x77; break;
                case 0xa8: tableValue = 0x1f; break;
                case 0xa9: tableValue = 0x8f; break;
                case 0xaa: tableValue = 0xb3; break;
                case 0xab: tableValue = 0x74; break;
                case 0xac: tableValue = 0x9e; break;
                case 0xad: tableValue = 0xf1; break;
                case 0xae: tableValue = 0xf0; break;
                case 0xaf: tableValue = 0x03; break;
                case 0xb0: tableValue = 0x00; break;
                case 0xb1: tableValue = 0x2f; break;
                case 0xb2: tableValue = 0xb1; break;
                case 0xb3: tableValue = 0xa7; break;
                case 0xb4: tableValue = 0x81; break;
                case 0xb5: tableValue = 0x95; break;
                case 0xb6: tableValue = 0x5e; break;
                case 0xb7: tableValue = 0xf7; break;
                case 0xb8: tableValue = 0xec; break;
                case 0xb9: tableValue = 0xbe; break;
                case 0xba: tableValue = 0x2d; break;
                case 0xbb: tableValue = 0x6d; break;
                case 0xbc: tableValue = 0xfc; break;
                case 0xbd: tableValue = 0x50; break;
                case 0xbe: tableValue = 0x2c; break;
                case 0xbf: tableValue = 0x54; break;
                case 0xc0: tableValue = 0x2b; break;
                case 0xc1: tableValue = 0x15; break;
                case 0xc2: tableValue = 0x26; break;
                case 0xc3: tableValue = 0x52; break;
                case 0xc4: tableValue = 0x93; break;
                case 0xc5: tableValue = 0x64; break;
                case 0xc6: tableValue = 0x8a; break;
                case 0xc7: tableValue = 0xa2; break;
                case 0xc8: tableValue = 0xa1; break;
                case 0xc9: tableValue = 0x89; break;
                case 0xca: tableValue = 0x18; break;
                case 0xcb: tableValue = 0xce; break;
                case 0xcc: tableValue = 0x49; break;
                case 0xcd: tableValue = 0xe9; break;
                case 0xce: tableValue = 0xd8; break;
                case 0xcf: tableValue = 0x37; break;
                case 0xd0: tableValue = 0xcb; break;
                case 0xd1: tableValue = 0x06; break;
                case 0xd2: tableValue = 0xe8; break;
                case 0xd3: tableValue = 0x65; break;
                case 0xd4: tableValue = 0x80; break;
                case 0xd5: tableValue = 0x43; break;
                case 0xd6: tableValue = 0xc7; break;
                case 0xd7: tableValue = 0xfb; break;
                case 0xd8: tableValue = 0xe4; break;
                case 0xd9: tableValue = 0xc3; break;
                case 0xda: tableValue = 0x20; break;
                case 0xdb: tableValue = 0x91; break;
                case 0xdc: tableValue = 0x28; break;
                case 0xdd: tableValue = 0x99; break;
                case 0xde: tableValue = 0x2e; break;
                case 0xdf: tableValue = 0xaf; break;
                case 0xe0: tableValue = 0x47; break;
                case 0xe1: tableValue = 0xba; break;
                case 0xe2: tableValue = 0x87; break;
                case 0xe3: tableValue = 0x1e; break;
                case 0xe4: tableValue = 0x3c; break;
                case 0xe5: tableValue = 0x78; break;
                case 0xe6: tableValue = 0x0a; break;
                case 0xe7: tableValue = 0x13; break;
                case 0xe8: tableValue = 0xc2; break;
                case 0xe9: tableValue = 0x56; break;
                case 0xea: tableValue = 0x23; break;
                case 0xeb: tableValue = 0xf9; break;
                case 0xec: tableValue = 0x57; break;
                case 0xed: tableValue = 0x8b; break;
                case 0xee: tableValue = 0xe6; break;
                case 0xef: tableValue = 0x10; break;
                case 0xf0: tableValue = 0x59; break;
                case 0xf1: tableValue = 0x7b; break;
                case 0xf2: tableValue = 0x69; break;
                case 0xf3: tableValue = 0x17; break;
                case 0xf4: tableValue = 0xa4; break;
                case 0xf5: tableValue = 0xb0; break;
                case 0xf6: tableValue = 0xd5; break;
                case 0xf7: tableValue = 0x83; break;
                case 0xf8: tableValue = 0xeb; break;
                case 0xf9: tableValue = 0x67; break;
                case 0xfa: tableValue = 0xde; break;
                case 0xfb: tableValue = 0x29; break;
                case 0xfc: tableValue = 0x32; break;
                case 0xfd: tableValue = 0xc1; break;
                case 0xfe: tableValue = 0x01; break;
                default: tableValue = 0x96; break;
            }
            int offset = tableValue;
            // The even key starts from the low byte of seed ^ key minus the offset, wrapped into
            // 0..255: for example 0x10 - 0x20 = -16, which becomes 240.
            int evenKey = 0xFF & (seed ^ key);
            evenKey = evenKey - offset;
            if (evenKey < 0) evenKey += 256;
            // Here >>> binds tighter than &, so bits 8..15 of seed ^ key are taken, the offset is
            // subtracted, and the outer 0xFF mask wraps the result into 0..255.
            int oddKey = 0xFF & (0xFFFF & (seed ^ key) >>> 8) - offset;
            if (oddKey < 0) oddKey += 256;
            // Even and odd positions use two independent key streams, and the first char is
            // transformed as well.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    // After the XOR, chars[i] holds the decoded char, which feeds the next key.
                    chars[i] ^= evenKey;
                    // The key is rotated right by 3 within 8 bits and mixed with the decoded char,
                    // so each position's key depends on every earlier decoded char of the same
                    // parity.
                    evenKey = 0xFF & ((evenKey >>> 3 | evenKey << 5) ^ chars[i]);
                } else {
                    chars[i] ^= oddKey;
                    oddKey = 0xFF & ((oddKey >>> 3 | oddKey << 5) ^ chars[i]);
                }
            }
            // The decoded text is interned before caching, so repeated lookups of the same slot
            // return the same String instance.
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }

    /**
     * Casting to the type parameter T, which erases to Throwable, lets any throwable, checked or
     * not, leave the method without being declared by the caller; the RuntimeException return type
     * is never actually produced.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }


  // the hidden-string tables are not shipped: they start empty, so every lookup gives ""
  static {
    // Every static final field without an initializer must be assigned exactly once here,
    // including those that validate and decryptString read.
    PROVIDER_NAME = "";
    VERSION_TAG = "";
    DEFAULT_ALGORITHM = "";
    STRING_TABLE = new String[0];
    encodedStrings = new String[0];
    decodedStrings = new String[0];
  }
}
