/*
 * Builds and validates a PKIX certificate path for one encoded certificate, using BouncyCastle
 * builder, validator and store SPIs that are wrapped in service objects. Most steps go through
 * reflective handles from MethodLookup, keyed by pairs of long values. The code parses the leaf
 * certificate, builds trust anchors from encoded certificates read from this instance, and sets a
 * validation date or checks the current time. It then builds and validates the path, optionally
 * requires a matching common name in the path, and rejects any certificate listed by the
 * instance's CRLs. Every literal text, such as messages and type names, comes from decodeString,
 * which decodes an entry of a static table and caches it.
 */
package com.jetbrains.codeWithMe.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
 * Instances are read through MethodLookup field handles inside buildCertPath, with no direct field
 * access, so a field that is renamed or retyped is only caught at run time when the lookup or cast
 * fails.
 */
public class CertPathBuilder {
  private static final BouncyCastleProvider bouncyCastleProvider;
  private final boolean enabled;
  /**
   * Parallel tables: decodeString reads the encoded text at an index from encryptedStrings and
   * stores the decoded form at the same index in decryptedStrings, so both arrays must be the same
   * length and cover every index that decodeString computes.
   */
  private static final String[] encryptedStrings;
  private static final String[] decryptedStrings;

  /**
   * Returns the parsed leaf paired with the built path, or throws CertPathException. The outer
   * catch rethrows a CertPathException untouched and wraps any other Throwable, including
   * reflection failures and bad casts, in a new CertPathException. When allowOutdatedCertificates
   * is false, a date taken from the leaf is handed to the builder parameters. When it is true, the
   * leaf's dates are compared with the current time here instead.
   */
  @NotNull
  public Certificate2 buildCertPath(byte[] certificate, Collection<byte[]> additionalCertificates, boolean allowOutdatedCertificates) throws CertPathException {
    try {

      CertificateFactory factory;
      try {
        // The factory comes from a static reflective call whose argument is a decoded table
        // string, and the result is cast to CertificateFactory, so a wrong handle fails with
        // ClassCastException and is wrapped by the outer catch.
        factory = (CertificateFactory)MethodLookup.findMethod(6255734288298859595L,37263608403343L).invoke(null, MethodLookup.args(decodeString(-472114140 - 11617, -472114140 + -(char) -30614, (int) 37263608403343L)));
      }
      catch (InvocationTargetException e) {
        // Each reflective block unwraps InvocationTargetException so that the real cause reaches
        // the outer catch, where it is either passed through as a CertPathException or wrapped
        // exactly once.
        throw e.getTargetException();
      }

      Collection<?> crls;
      {
        // An instance field, cast to a byte array, is parsed by the factory into a collection
        // whose elements the revocation loop later casts to CRL; these objects are built before
        // the leaf is parsed, so bad CRL bytes fail the call first.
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
          // The caller's bytes are parsed with the same factory; the cast to X509Certificate below
          // fails for any other certificate type, and that failure is wrapped by the outer catch.
          _legacyCertificate = (Certificate)MethodLookup.findMethod(6264326786228607322L,37263608403343L).invoke(factory, MethodLookup.args(new ByteArrayInputStream(certificate)));
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      X509Certificate certificateX509 = (X509Certificate)_legacyCertificate;
      // Collects the trust certificates parsed from an instance collection field; being a HashSet,
      // equal certificates collapse to one, and the set is reused later to keep trust certificates
      // out of the intermediate store.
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


      // The selector is configured reflectively with the leaf certificate and becomes the target
      // constraint of the builder parameters below.
      X509CertSelector selectorX509 = new X509CertSelector();
      try {
        MethodLookup.findMethod(6264429264620283412L,37263608403343L).invoke(selectorX509, MethodLookup.args(certificateX509));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // Each trust certificate becomes a TrustAnchor with no name constraints; the
      // PKIXBuilderParameters constructor throws InvalidAlgorithmParameterException for an empty
      // anchor set, so an empty trust collection fails here and is wrapped by the outer catch.
      PKIXBuilderParameters params = new PKIXBuilderParameters(keySet.stream().map(k -> new TrustAnchor(k, null)).collect(Collectors.toSet()), selectorX509);
      try {
        // A boolean false is applied to the parameters before any date handling; because the same
        // parameters are later passed to both the builder and the validator, the setting holds for
        // both.
        MethodLookup.findMethod(6264448617719347928L,37263608403343L).invoke(params, MethodLookup.args(false));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // Strict branch: the date the leaf returns from this handle, which the other branch treats
      // as its start of validity, is passed to a parameters method, and the builder and validator
      // then judge dates themselves.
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
        // Lenient branch: the leaf's own bounds are checked against the current time here. For
        // example, with validFrom at 10:00 and a clock at 09:59, currentDate.before(validFrom) is
        // true and the call fails.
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
        if (validFrom != null && currentDate.before(validFrom)) {
          // handleException returns its argument unchanged, so this throws the new
          // CertPathException itself, and the outer catch rethrows it without wrapping.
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
        // Date.before is strict, so a clock exactly equal to validUntil gives !before == true and
        // counts as expired; one millisecond earlier still passes.
        if (validUntil != null && !currentDate.before(validUntil)) {
          throw handleException(new CertPathException(decodeString(-472114140 - 11607, -472114140 + -(char) -30326, (int) 37263608403343L)));
        }
      }

      // The candidate store always holds the leaf. With no extra inputs it is an immutable
      // singleton; otherwise it also holds each parsed extra certificate that is not already a
      // trust certificate. Certificate.equals compares encodings, so a byte-identical copy of a
      // trust certificate is skipped.
      Set<Certificate> additionalKeySet;
      if (additionalCertificates.isEmpty()) {
        additionalKeySet = Collections.singleton(certificateX509);
      } else {
        additionalKeySet = new HashSet<>();
        additionalKeySet.add(certificateX509);
        for (byte[] val : additionalCertificates) {
          Certificate additionalCertificate;
          try {
            additionalCertificate = (Certificate)MethodLookup.findMethod(6264326786228607322L,37263608403343L).invoke(factory, MethodLookup.args(new ByteArrayInputStream(val)));
          }
          catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          if (!keySet.contains(additionalCertificate)) {
            additionalKeySet.add(additionalCertificate);
          }
        }
      }

      // The store built from the candidate set is wrapped in a CertStoreService, with the provider
      // read from a static field and a decoded type name, and is handed to the parameters so the
      // builder can find the leaf and intermediates.
      CollectionCertStoreParameters certStoreParameters = new CollectionCertStoreParameters(additionalKeySet);
      CertStoreCollectionSpi certStoreCollection = new CertStoreCollectionSpi(certStoreParameters);
      try {
        MethodLookup.findMethod(6264070155625077529L,37263608403343L).invoke(params, MethodLookup.args(
          new CertStoreService(this, certStoreCollection, (BouncyCastleProvider)MethodLookup.findField(5867677797954032958L,37263608403343L).get(null), decodeString(-472114140 - 11608, -472114140 - 26539, (int) 37263608403343L), certStoreParameters)));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // A new builder SPI and validator SPI are created and wrapped on each call, so no builder or
      // validator state is shared between calls.
      PKIXCertPathBuilderSpi pathBuilderBUILDSpi = new PKIXCertPathBuilderSpi();
      CertPathBuilderService pathBuilderBUILD = new CertPathBuilderService(this, pathBuilderBUILDSpi, (BouncyCastleProvider)MethodLookup.findField(5867677797954032958L,37263608403343L).get(null), decodeString(-472114140 - 11605, -472114140 - 15328, (int) 37263608403343L));
      PKIXCertPathValidatorSpi certPathValidatorBUILDSpi = new PKIXCertPathValidatorSpi();
      CertPathValidatorService certPathValidatorBUILD = new CertPathValidatorService(this, certPathValidatorBUILDSpi, (BouncyCastleProvider)MethodLookup.findField(5867677797954032958L,37263608403343L).get(null), decodeString(-472114140 - 11606, -472114140 - 13178, (int) 37263608403343L));
      Object __res;
      try {
         // The builder runs with the fully configured parameters; failure to find a path surfaces
         // as an exception from the invocation and is wrapped by the outer catch.
         __res = MethodLookup.findMethod(6264130622478737077L,37263608403343L).invoke(pathBuilderBUILD, MethodLookup.args(
           params));
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      CertPath pathBUILD;
      try {
        // The path is pulled from the builder result; a null path skips validation and falls
        // through to the final throw.
        pathBUILD = (CertPath)MethodLookup.findMethod(6264214776975157412L,37263608403343L).invoke(__res, MethodLookup.noArgs());
      }
      catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      if (pathBUILD != null) {
        CertPathValidatorResult _res;
        try {
          // The built path is validated again against the same parameters, so the same anchors,
          // date settings and store apply; a null result also leads to the final throw.
          _res = (CertPathValidatorResult)MethodLookup.findMethod(6263723715936283496L,37263608403343L).invoke(certPathValidatorBUILD, MethodLookup.args(
            pathBUILD,
          params));
        }
        catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        CertPathValidatorResult resultBUILDValidator = _res;
        if (resultBUILDValidator != null) {
          // A boolean read reflectively from this instance decides whether the common-name check
          // runs at all.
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
            // One matching certificate anywhere in the path is enough; the loop does not stop at a
            // match, so later certificates are still parsed and any failure in them still aborts
            // the call.
            boolean adequateCertificate = false;
            for (Certificate certificate1 : certificates) {
              Certificate legacy = certificate1;
              // Entries that are not X.509 cannot carry the flags or names checked below and are
              // skipped.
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
              // A null flag array leaves the certificate not significant; an array shorter than
              // six entries would throw ArrayIndexOutOfBoundsException, which the outer catch
              // wraps.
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
              // Both conditions must hold. For example, flag 5 true with an int result of 0 is
              // examined, while the same flag with -1 is skipped.
              if (certSignificant && basicConstraints >= 0) {
                X500Name subjectX500;
                X500Principal principal;
                try {
                  // The subject principal's DER bytes go through two static reflective calls, and
                  // the second result is cast to X500Name so its RDNs can be searched by attribute
                  // type.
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
                   // Asks the name for its RDNs of type BCStyle.CN; an RDN can be multi-valued, so
                   // the inner loop walks every type-and-value pair in it.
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
                    // Only string-typed ASN.1 values are compared; a common name encoded as
                    // another ASN.1 type never counts as a match.
                    if (asn1Object instanceof ASN1String) {
                      // The expected name is decoded on every candidate value, but decodeString
                      // caches it, so only the first call does the decoding work. The comparison
                      // is exact and case-sensitive.
                      String expectedName = decodeString(-472114140 - 11612, 472114140 + 7865, (int) 37263608403343L);
                      String __res_87;
                      try {
                         __res_87 = (String)MethodLookup.findMethod(6239279376447374903L,37263608403343L).invoke((ASN1String)asn1Object, MethodLookup.noArgs());
                      }
                      catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      if (expectedName.equals(__res_87)) {
                        adequateCertificate = true;
                      }
                    }
                  }
                }

              }
            }

            // No certificate in the path had both required properties and a matching name, so the
            // path is rejected even though it validated.
            if (!adequateCertificate) {
              throw handleException(new CertPathException(decodeString(-472114140 - 11609, 472114140 + 31274, (int) 37263608403343L)));
            }
          }

          // Each CRL is checked against every certificate in the candidate set, meaning the leaf
          // plus extra certificates but not the trust anchors. For example, 2 CRLs and 3
          // candidates give up to 6 checks, and the first positive result throws.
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
              // The reflective result is unboxed directly, so a null return would raise
              // NullPointerException, which the outer catch wraps.
              localCRLCheck = (Boolean)__res_90;
              if (localCRLCheck) {
                throw handleException(new CertPathException(decodeString(-472114140 - 11610, 472114140 + 25056, (int) 37263608403343L)));
              }
            }
          }

          // Reached only after the path is built and validated, the optional name check passes and
          // no CRL lists a candidate.
          return new Certificate2(certificateX509, pathBUILD);
        }
      }
      // Reached when the built path or the validator result is null.
      throw handleException(new CertPathException(decodeString(-472114140 - 11611, -472114140 + -(char) -32090, (int) 37263608403343L)));
    }
    catch (CertPathException e) {throw e;} catch (Throwable e) {
      // getMessage may be null, in which case string concatenation appends the text "null" after
      // the decoded prefix; the original throwable is kept as the cause.
      String message = e.getMessage();
      throw new CertPathException(decodeString(-472114140 - 11599, -472114140 - 22575, (int) 37263608403343L) + message, e);
    }
  }

  // Joins all given byte arrays and appends a fixed encoded suffix.
  private static byte[] concatBytes(Collection<byte[]> byteArrays) {
    // Only the low 32 bits of this value reach decodeString, because of the int cast below.
    long stringKey = 104295980334281L;
    // Parts are written in collection order, followed by the UTF-8 bytes of one decoded string.
    // For example, arrays of 2 and 3 bytes with a 4-byte suffix give a 9-byte result.
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      for (byte[] data : byteArrays) {
        byteArrayOutputStream.write(data);
      }
      byteArrayOutputStream.write(decodeString(-1289466660 - 1354, 1289466660 - 12539, (int) stringKey).getBytes(StandardCharsets.UTF_8));
      return byteArrayOutputStream.toByteArray();
    } catch (IOException e) {
      // ByteArrayOutputStream writes into memory, but write(byte[]) is declared to throw
      // IOException through OutputStream, so the checked exception is converted to an unchecked
      // one.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns its argument unchanged; callers write throw handleException(...) so the compiler
   * treats the statement as a throw.
   */
  private static Exception handleException(Exception e) {
    return e;
  }

  // Decodes an entry of the encoded string table once and caches the interned result.
  private static String decodeString(int key_1, int key_2, int key) {
    // The table index is the low 16 bits of key_1 ^ key ^ 0xFFFFBB4A, always in the range 0 to
    // 65535. For example, if key_1 ^ key is 3, then 3 ^ 0xFFFFBB4A is 0xFFFFBB49 and the index is
    // 0xBB49, which is 47945.
    int index = (key_1 ^ key ^ 0xFFFF_BB4A) & 0xFFFF;
    String decryptedString = decryptedStrings[index];
    // A null entry means the string has not been decoded yet. There is no locking, so two threads
    // may both decode the same entry, but decoding is deterministic and intern yields the same
    // instance either way.
    if (decryptedString == null) {
      char[] decryptedChars = encryptedStrings[index].toCharArray();
      int xorMask = 50;
      // The low byte of the first encoded char selects a base mask; a value of 255 matches no case
      // and keeps the default of 50. The first char is then decoded like every other char.
      switch (decryptedChars[0] & 0xFF) {
        case 0:
          xorMask = 154;
          break;
        case 1:
          xorMask = 224;
          break;
        case 2:
          xorMask = 117;
          break;
        case 3:
          xorMask = 103;
          break;
        case 4:
          xorMask = 69;
          break;
        case 5:
          xorMask = 232;
          break;
        case 6:
          xorMask = 111;
          break;
        case 7:
          xorMask = 70;
          break;
        case 8:
          xorMask = 166;
          break;
        case 9:
          xorMask = 0;
          break;
        case 10:
          xorMask = 95;
          break;
        case 11:
          xorMask = 125;
          break;
        case 12:
          xorMask = 122;
          break;
        case 13:
          xorMask = 146;
          break;
        case 14:
          xorMask = 82;
          break;
        case 15:
          xorMask = 252;
          break;
        case 16:
          xorMask = 81;
          break;
        case 17:
          xorMask = 231;
          break;
        case 18:
          xorMask = 51;
          break;
        case 19:
          xorMask = 187;
          break;
        case 20:
          xorMask = 216;
          break;
        case 21:
          xorMask = 235;
          break;
        case 22:
          xorMask = 156;
          break;
        case 23:
          xorMask = 124;
          break;
        case 24:
          xorMask = 131;
          break;
        case 25:
          xorMask = 139;
          break;
        case 26:
          xorMask = 215;
          break;
        case 27:
          xorMask = 123;
          break;
        case 28:
          xorMask = 217;
          break;
        case 29:
          xorMask = 36;
          break;
        case 30:
          xorMask = 28;
          break;
        case 31:
          xorMask = 44;
          break;
        case 32:
          xorMask = 178;
          break;
        case 33:
          xorMask = 20;
          break;
        case 34:
          xorMask = 29;
          break;
        case 35:
          xorMask = 52;
          break;
        case 36:
          xorMask = 177;
          break;
        case 37:
          xorMask = 205;
          break;
        case 38:
          xorMask = 221;
          break;
        case 39:
          xorMask = 63;
          break;
        case 40:
          xorMask = 88;
          break;
        case 41:
          xorMask = 11;
          break;
        case 42:
          xorMask = 198;
          break;
        case 43:
          xorMask = 239;
          break;
        case 44:
          xorMask = 64;
          break;
        case 45:
          xorMask = 222;
          break;
        case 46:
          xorMask = 67;
          break;
        case 47:
          xorMask = 110;
          break;
        case 48:
          xorMask = 74;
          break;
        case 49:
          xorMask = 220;
          break;
        case 50:
          xorMask = 17;
          break;
        case 51:
          xorMask = 90;
          break;
        case 52:
          xorMask = 240;
          break;
        case 53:
          xorMask = 161;
          break;
        case 54:
          xorMask = 121;
          break;
        case 55:
          xorMask = 227;
          break;
        case 56:
          xorMask = 155;
          break;
        case 57:
          xorMask = 160;
          break;
        case 58:
          xorMask = 140;
          break;
        case 59:
          xorMask = 101;
          break;
        case 60:
          xorMask = 68;
          break;
        case 61:
          xorMask = 213;
          break;
        case 62:
          xorMask = 71;
          break;
        case 63:
          xorMask = 255;
          break;
        case 64:
          xorMask = 43;
          break;
        case 65:
          xorMask = 32;
          break;
        case 66:
          xorMask = 181;
          break;
        case 67:
          xorMask = 72;
          break;
        case 68:
          xorMask = 137;
          break;
        case 69:
          xorMask = 171;
          break;
        case 70:
          xorMask = 219;
          break;
        case 71:
          xorMask = 247;
          break;
        case 72:
          xorMask = 237;
          break;
        case 73:
          xorMask = 31;
          break;
        case 74:
          xorMask = 133;
          break;
        case 75:
          xorMask = 56;
          break;
        case 76:
          xorMask = 143;
          break;
        case 77:
          xorMask = 19;
          break;
        case 78:
          xorMask = 4;
          break;
        case 79:
          xorMask = 158;
          break;
        case 80:
          xorMask = 242;
          break;
        case 81:
          xorMask = 40;
          break;
        case 82:
          xorMask = 120;
          break;
        case 83:
          xorMask = 188;
          break;
        case 84:
          xorMask = 53;
          break;
        case 85:
          xorMask = 194;
          break;
        case 86:
          xorMask = 6;
          break;
        case 87:
          xorMask = 142;
          break;
        case 88:
          xorMask = 13;
          break;
        case 89:
          xorMask = 54;
          break;
        case 90:
          xorMask = 134;
          break;
        case 91:
          xorMask = 208;
          break;
        case 92:
          xorMask = 180;
          break;
        case 93:
          xorMask = 182;
          break;
        case 94:
          xorMask = 206;
          break;
        case 95:
          xorMask = 39;
          break;
        case 96:
          xorMask = 203;
          break;
        case 97:
          xorMask = 184;
          break;
        case 98:
          xorMask = 243;
          break;
        case 99:
          xorMask = 141;
          break;
        case 100:
          xorMask = 183;
          break;
        case 101:
          xorMask = 151;
          break;
        case 102:
          xorMask = 25;
          break;
        case 103:
          xorMask = 226;
          break;
        case 104:
          xorMask = 93;
          break;
        case 105:
          xorMask = 173;
          break;
        case 106:
          xorMask = 116;
          break;
        case 107:
          xorMask = 250;
          break;
        case 108:
          xorMask = 147;
          break;
        case 109:
          xorMask = 211;
          break;
        case 110:
          xorMask = 212;
          break;
        case 111:
          xorMask = 202;
          break;
        case 112:
          xorMask = 86;
          break;
        case 113:
          xorMask = 24;
          break;
        case 114:
          xorMask = 148;
          break;
        case 115:
          xorMask = 73;
          break;
        case 116:
          xorMask = 186;
          break;
        case 117:
          xorMask = 100;
          break;
        case 118:
          xorMask = 193;
          break;
        case 119:
          xorMask = 115;
          break;
        case 120:
          xorMask = 85;
          break;
        case 121:
          xorMask = 14;
          break;
        case 122:
          xorMask = 9;
          break;
        case 123:
          xorMask = 107;
          break;
        case 124:
          xorMask = 179;
          break;
        case 125:
          xorMask = 27;
          break;
        case 126:
          xorMask = 61;
          break;
        case 127:
          xorMask = 83;
          break;
        case 128:
          xorMask = 15;
          break;
        case 129:
          xorMask = 109;
          break;
        case 130:
          xorMask = 126;
          break;
        case 131:
          xorMask = 254;
          break;
        case 132:
          xorMask = 204;
          break;
        case 133:
          xorMask = 214;
          break;
        case 134:
          xorMask = 96;
          break;
        case 135:
          xorMask = 87;
          break;
        case 136:
          xorMask = 112;
          break;
        case 137:
          xorMask = 164;
          break;
        case 138:
          xorMask = 136;
          break;
        case 139:
          xorMask = 128;
          break;
        case 140:
          xorMask = 114;
          break;
        case 141:
          xorMask = 59;
          break;
        case 142:
          xorMask = 102;
          break;
        case 143:
          xorMask = 58;
          break;
        case 144:
          xorMask = 106;
          break;
        case 145:
          xorMask = 233;
          break;
        case 146:
          xorMask = 105;
          break;
        case 147:
          xorMask = 76;
          break;
        case 148:
          xorMask = 26;
          break;
        case 149:
          xorMask = 207;
          break;
        case 150:
          xorMask = 230;
          break;
        case 151:
          xorMask = 241;
          break;
        case 152:
          xorMask = 201;
          break;
        case 153:
          xorMask = 104;
          break;
        case 154:
          xorMask = 251;
          break;
        case 155:
          xorMask = 246;
          break;
        case 156:
          xorMask = 99;
          break;
        case 157:
          xorMask = 253;
          break;
        case 158:
          xorMask = 167;
          break;
        case 159:
          xorMask = 12;
          break;
        case 160:
          xorMask = 234;
          break;
        case 161:
          xorMask = 244;
          break;
        case 162:
          xorMask = 23;
          break;
        case 163:
          xorMask = 223;
          break;
        case 164:
          xorMask = 97;
          break;
        case 165:
          xorMask = 210;
          break;
        case 166:
          xorMask = 163;
          break;
        case 167:
          xorMask = 55;
          break;
        case 168:
          xorMask = 108;
          break;
        case 169:
          xorMask = 228;
          break;
        case 170:
          xorMask = 41;
          break;
        case 171:
          xorMask = 62;
          break;
        case 172:
          xorMask = 75;
          break;
        case 173:
          xorMask = 34;
          break;
        case 174:
          xorMask = 92;
          break;
        case 175:
          xorMask = 191;
          break;
        case 176:
          xorMask = 172;
          break;
        case 177:
          xorMask = 79;
          break;
        case 178:
          xorMask = 47;
          break;
        case 179:
          xorMask = 46;
          break;
        case 180:
          xorMask = 57;
          break;
        case 181:
          xorMask = 8;
          break;
        case 182:
          xorMask = 229;
          break;
        case 183:
          xorMask = 89;
          break;
        case 184:
          xorMask = 169;
          break;
        case 185:
          xorMask = 209;
          break;
        case 186:
          xorMask = 65;
          break;
        case 187:
          xorMask = 129;
          break;
        case 188:
          xorMask = 174;
          break;
        case 189:
          xorMask = 60;
          break;
        case 190:
          xorMask = 135;
          break;
        case 191:
          xorMask = 168;
          break;
        case 192:
          xorMask = 98;
          break;
        case 193:
          xorMask = 249;
          break;
        case 194:
          xorMask = 49;
          break;
        case 195:
          xorMask = 132;
          break;
        case 196:
          xorMask = 138;
          break;
        case 197:
          xorMask = 218;
          break;
        case 198:
          xorMask = 189;
          break;
        case 199:
          xorMask = 2;
          break;
        case 200:
          xorMask = 33;
          break;
        case 201:
          xorMask = 77;
          break;
        case 202:
          xorMask = 118;
          break;
        case 203:
          xorMask = 195;
          break;
        case 204:
          xorMask = 38;
          break;
        case 205:
          xorMask = 152;
          break;
        case 206:
          xorMask = 192;
          break;
        case 207:
          xorMask = 153;
          break;
        case 208:
          xorMask = 238;
          break;
        case 209:
          xorMask = 196;
          break;
        case 210:
          xorMask = 42;
          break;
        case 211:
          xorMask = 190;
          break;
        case 212:
          xorMask = 165;
          break;
        case 213:
          xorMask = 10;
          break;
        case 214:
          xorMask = 21;
          break;
        case 215:
          xorMask = 157;
          break;
        case 216:
          xorMask = 185;
          break;
        case 217:
          xorMask = 35;
          break;
        case 218:
          xorMask = 162;
          break;
        case 219:
          xorMask = 150;
          break;
        case 220:
          xorMask = 225;
          break;
        case 221:
          xorMask = 30;
          break;
        case 222:
          xorMask = 16;
          break;
        case 223:
          xorMask = 5;
          break;
        case 224:
          xorMask = 37;
          break;
        case 225:
          xorMask = 127;
          break;
        case 226:
          xorMask = 80;
          break;
        case 227:
          xorMask = 84;
          break;
        case 228:
          xorMask = 130;
          break;
        case 229:
          xorMask = 18;
          break;
        case 230:
          xorMask = 245;
          break;
        case 231:
          xorMask = 22;
          break;
        case 232:
          xorMask = 7;
          break;
        case 233:
          xorMask = 91;
          break;
        case 234:
          xorMask = 78;
          break;
        case 235:
          xorMask = 175;
          break;
        case 236:
          xorMask = 66;
          break;
        case 237:
          xorMask = 170;
          break;
        case 238:
          xorMask = 236;
          break;
        case 239:
          xorMask = 200;
          break;
        case 240:
          xorMask = 248;
          break;
        case 241:
          xorMask = 119;
          break;
        case 242:
          xorMask = 1;
          break;
        case 243:
          xorMask = 113;
          break;
        case 244:
          xorMask = 94;
          break;
        case 245:
          xorMask = 48;
          break;
        case 246:
          xorMask = 45;
          break;
        case 247:
          xorMask = 159;
          break;
        case 248:
          xorMask = 176;
          break;
        case 249:
          xorMask = 3;
          break;
        case 250:
          xorMask = 144;
          break;
        case 251:
          xorMask = 149;
          break;
        case 252:
          xorMask = 145;
          break;
        case 253:
          xorMask = 197;
          break;
        case 254:
          xorMask = 199;
      }
      // The even-position mask starts as the low byte of key_2 ^ key minus the base mask, wrapped
      // into 0 to 255. For example, a low byte of 16 with a base mask of 50 gives -34, which
      // becomes 222.
      int xorAccumulator = (key_2 ^ key) & 255;
      int xorMask0 = xorAccumulator - xorMask;
      if (xorMask0 < 0) {
        xorMask0 += 256;
      }
      // The odd-position mask uses bits 8 to 15 of key_2 ^ key instead. For example, 0x1234 gives
      // 0x12, which is 18, and 18 - 50 = -32 becomes 224.
      xorAccumulator = ((key_2 ^ key) & 65535) >>> 8;
      int xorMask1 = xorAccumulator - xorMask;
      if (xorMask1 < 0) {
        xorMask1 += 256;
      }
      // Even and odd positions use separate rolling masks.
      for (int charIndex = 0; charIndex < decryptedChars.length; ++charIndex) {
        if (charIndex % 2 == 0) {
          // After each char is XORed, its mask is mixed for the next char in the same parity. The
          // mask is shifted left by 5 and ORed with itself shifted right by 3, then XORed with the
          // decoded char and cut to 8 bits. For example, 222 (0xDE) becomes 0x1BC0 | 0x1B =
          // 0x1BDB; XOR with a decoded 0x41 gives 0x1B9A, and the low byte is 0x9A, which is 154.
          decryptedChars[charIndex] = (char)(decryptedChars[charIndex] ^ xorMask0);
          xorMask0 = ((xorMask0 << 5) | (xorMask0 >>> 3));
          xorMask0 ^= decryptedChars[charIndex];
          xorMask0 = (xorMask0 & 255);
        } else {
          decryptedChars[charIndex] = (char)(decryptedChars[charIndex] ^ xorMask1);
          xorMask1 = ((xorMask1 << 5) | (xorMask1 >>> 3));
          xorMask1 ^= decryptedChars[charIndex];
          xorMask1 = (xorMask1 & 255);
        }
      }
      // The decoded text is interned before caching, so every later call for this index returns
      // the same String instance without decoding again.
      decryptedStrings[index] = new String(decryptedChars).intern();
    }
    return decryptedStrings[index];
  }

  /**
   * Because of erasure, the unchecked cast to T is not checked at run time, so any Throwable,
   * checked or not, is thrown without being declared. The RuntimeException return type lets
   * callers write throw rethrow(t).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
