/*
 * Parses a certificate from bytes, builds and validates a PKIX path from it to trust anchors
 * parsed from certificate bytes held by this instance, and returns a Codec holding the certificate
 * and the path. Every library call goes through a Method fetched from Reflection2 with one shared
 * seed. Each InvocationTargetException is unwrapped so the final catch blocks see the real cause.
 * Before the build, optional checks compare the current time with two dates read from the
 * certificate. After validation, an optional common-name check walks the path, and every
 * revocation list parsed from stored bytes is consulted for each certificate in the store. Any
 * failure ends as a TokenException.
 */
package com.jetbrains.codeWithMe.bytes;

import com.intellij.platform.split.connection.property.CallDepth;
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
import java.util.Iterator;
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
 * The instance supplies, through fields read by reflection, the trusted certificate bytes, the
 * revocation list bytes and the flag that switches on the name check. A static field reached the
 * same way supplies the BouncyCastleProvider shared by the store, builder and validator wrappers.
 */
public class CertificatePathValidator {
  private static final String providerName;
  private static final String factoryName;
  private final Collection<byte[]> extraCertificates = Collections.emptyList();
  private static final String[] encodedStrings;

  /**
   * Builds a certificate path for the given certificate against the trusted certificates,
   * optionally checks its validity dates, a common name in the path and the revocation lists.
   */
  @NotNull
  public final Codec buildValidatedPath(byte[] certificateBytes, Collection<byte[]> intermediateBytes, boolean checkTime) throws TokenException {
    // seed goes with every Reflection2 lookup and, truncated to int, with every decodeString call,
    // so all lookups in one call share it.
    long seed = 9330120876797L;
    // probe comes from Codec.controlFlag() and is tested at many branches; the comments below
    // follow the path taken when it is null.
    String probe = Codec.controlFlag();

    try {
      // The factory comes from a static method, invoked on null, whose argument is a string from
      // decodeString. Its result is the CertificateFactory used for every parse below.
      Object[] factoryArgs = ArgPacker.packArgs(decodeString(1451912229, 1451892664, (int) seed));
      Method factoryMethod = ArgPacker.resolveMethod(7033963529078010701L, seed);
      CertificateFactory certFactory;
      try {
        certFactory = (CertificateFactory) factoryMethod.invoke(null, factoryArgs);
      } catch (InvocationTargetException e) {
        // Unwrapping passes the exception thrown inside the invoked method, not the reflective
        // wrapper, to the catch blocks at the end, so the cause's own message appears in the
        // resulting TokenException.
        throw e.getTargetException();
      }

      // The byte array held in an instance field is parsed by the factory into a Collection. Its
      // entries are later cast to CRL and consulted once the path has been validated.
      Object[] crlArgs = ArgPacker.packArgs(new ByteArrayInputStream((byte[]) ArgPacker.resolveField(7474871172544355073L, seed).get(this)));
      Method crlMethod = ArgPacker.resolveMethod(7034059481285043593L, seed);
      Collection crlCollection;
      try {
        crlCollection = (Collection) crlMethod.invoke(certFactory, crlArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // The caller's bytes become the target certificate. A parse failure, or a result that is not
      // an X509Certificate (a ClassCastException at the cast), ends in the generic TokenException
      // at the end.
      Object[] certificateArgs = ArgPacker.packArgs(new ByteArrayInputStream(certificateBytes));
      Method certificateMethod = ArgPacker.resolveMethod(7033513058207267108L, seed);
      Object generatedCertificate;
      try {
        generatedCertificate = certificateMethod.invoke(certFactory, certificateArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      X509Certificate certificate = (X509Certificate) generatedCertificate;

      // Each byte array in an instance Collection is parsed into the trusted set; the HashSet
      // drops duplicates, since Certificate equality compares encodings. With probe non-null the
      // loop stops after the first entry and CallDepth is raised by one.
      Set<X509Certificate> trustedCertificates = new HashSet<>();
      for (byte[] trustedBytes : (Collection<byte[]>) ArgPacker.resolveField(7474967189479705164L, seed).get(this)) {
        Object[] trustedArgs = ArgPacker.packArgs(new ByteArrayInputStream(trustedBytes));
        Method trustedMethod = ArgPacker.resolveMethod(7033513058207267108L, seed);
        Object generated;
        try {
          generated = trustedMethod.invoke(certFactory, trustedArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        trustedCertificates.add((X509Certificate) generated);
        if (probe != null) {
          int callDepth = CallDepth.get();
          CallDepth.set(callDepth + 1);
          break;
        }
      }

      // The selector is configured with the target certificate and then passed as the builder's
      // target constraints, so the build searches for a path ending at that certificate.
      X509CertSelector certSelector = new X509CertSelector();
      Object[] selectorArgs = ArgPacker.packArgs(certificate);
      Method selectorMethod = ArgPacker.resolveMethod(7033628166704174865L, seed);
      try {
        selectorMethod.invoke(certSelector, selectorArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // Each trusted certificate becomes a TrustAnchor without name constraints. An empty trusted
      // set makes the PKIXBuilderParameters constructor throw InvalidAlgorithmParameterException,
      // which the final catch wraps.
      PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustedCertificates.stream().map(trustedCertificate -> new TrustAnchor(trustedCertificate, null)).collect(Collectors.toSet()), certSelector);

      // The nested labels pick one of two routes, using a start date and an end date read from the
      // certificate by two accessors. With checkTime false, the parameters receive the start date
      // and no manual comparison runs. With checkTime true, the current time is compared with both
      // dates. Both routes finish by setting useSingleton to whether intermediateBytes is empty.
      boolean useSingleton;
      validity: {
        intermediates: {
          checkDates: {
            configured: {
              // A boolean false is passed to a method of the parameters before anything else; the
              // parsed CRL collection is examined separately after validation.
              Object[] revocationArgs = ArgPacker.packArgs(false);
              Method revocationMethod = ArgPacker.resolveMethod(7033648933041768804L, seed);
              try {
                revocationMethod.invoke(parameters, revocationArgs);
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              if (probe != null) {
                break configured;
              }
              // Without the time check, the start date is passed to another method of the
              // parameters. Control then jumps past the manual comparisons straight to the
              // useSingleton assignment.
              if (!checkTime) {
                Object[] notBeforeArgs = ArgPacker.packArgs();
                Method notBeforeMethod = ArgPacker.resolveMethod(7033711515970602907L, seed);
                Object notBefore;
                try {
                  notBefore = notBeforeMethod.invoke(certificate, notBeforeArgs);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                Object[] dateArgs = ArgPacker.packArgs(notBefore);
                Method dateMethod = ArgPacker.resolveMethod(7034350914376811108L, seed);
                try {
                  dateMethod.invoke(parameters, dateArgs);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                break configured;
              }
              break checkDates;
            }
            if (probe == null) {
              break intermediates;
            }
          }

          // now is read once, so the start and end comparisons use the same instant.
          Date now = new Date();
          Date validityDate;
          datesRead: {
            readNotAfter: {
              Object[] notBeforeArgs = ArgPacker.packArgs();
              Method notBeforeMethod = ArgPacker.resolveMethod(7033711515970602907L, seed);
              try {
                validityDate = (Date) notBeforeMethod.invoke(certificate, notBeforeArgs);
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              if (probe != null) {
                break datesRead;
              }
              // A null start date skips the start comparison. before is strict, so a now equal to
              // the start date passes. For example, with the start date one hour ahead of now,
              // now.before(start) is true and the TokenException is thrown.
              if (validityDate != null) {
                validityDate = now;
                if (probe == null) {
                  Object[] startArgs = ArgPacker.packArgs();
                  Method startMethod = ArgPacker.resolveMethod(7033711515970602907L, seed);
                  Date notBefore;
                  try {
                    notBefore = (Date) startMethod.invoke(certificate, startArgs);
                  } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                  }
                  if (validityDate.before(notBefore)) {
                    throw identity(new TokenException(decodeString(1451912228, -1451888486, (int) seed)));
                  }
                  break readNotAfter;
                }
                break datesRead;
              }
            }
            // The end date is fetched on both ways out of the start check, so it is always read
            // when checkTime is true.
            Object[] notAfterArgs = ArgPacker.packArgs();
            Method notAfterMethod = ArgPacker.resolveMethod(7024911546058954444L, seed);
            try {
              validityDate = (Date) notAfterMethod.invoke(certificate, notAfterArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }

          // A null end date skips the expiry comparison and goes directly to the useSingleton
          // assignment.
          if (probe == null) {
            if (validityDate == null) {
              break intermediates;
            }
            validityDate = now;
          }
          Object[] endArgs = ArgPacker.packArgs();
          Method endMethod = ArgPacker.resolveMethod(7024911546058954444L, seed);
          Date notAfter;
          try {
            notAfter = (Date) endMethod.invoke(certificate, endArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // before is strict, so a now at or after the end date gives false and the exception
          // below. An end date one second ago fails, while one a second from now passes.
          // useSingleton only carries this result briefly and is overwritten at the end of the
          // block.
          useSingleton = validityDate.before(notAfter);
          if (probe != null) {
            break validity;
          }
          if (!useSingleton) {
            throw identity(new TokenException(decodeString(1451912235, 1451912461, (int) seed)));
          }
        }
        // From here on, useSingleton means no intermediates were supplied, so the store can hold
        // the target certificate alone.
        useSingleton = intermediateBytes.isEmpty();
      }

      Set<Certificate> chainCertificates;
      chain: {
        if (useSingleton) {
          chainCertificates = Collections.singleton(certificate);
          if (probe == null) {
            break chain;
          }
        }
        // Otherwise the store set starts with the target and gains each parsed intermediate. The
        // HashSet collapses an intermediate supplied twice.
        chainCertificates = new HashSet<>();
        chainCertificates.add(certificate);
        for (byte[] bytes : intermediateBytes) {
          Object[] intermediateArgs = ArgPacker.packArgs(new ByteArrayInputStream(bytes));
          Method intermediateMethod = ArgPacker.resolveMethod(7033513058207267108L, seed);
          Certificate intermediate;
          try {
            intermediate = (Certificate) intermediateMethod.invoke(certFactory, intermediateArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // trusted certificates are anchors already and stay out of the store
          boolean trusted = trustedCertificates.contains(intermediate);
          // With probe non-null nothing is added and the loop stops after the first parse.
          if (probe == null && !trusted) {
            chainCertificates.add(intermediate);
          }
          if (probe != null) {
            break;
          }
        }
      }

      // The store set is wrapped first in Bouncy Castle's collection store SPI, then in a
      // PkixCertStore with the shared provider and a decoded string. That wrapper is passed to a
      // method of the parameters object, which the build and validate calls below receive.
      CollectionCertStoreParameters certStoreParameters = new CollectionCertStoreParameters(chainCertificates);
      CertStoreCollectionSpi certStoreCollectionSpi = new CertStoreCollectionSpi(certStoreParameters);
      Object[] certStoreArgs = ArgPacker.packArgs(new PkixCertStore(this,
                                                                  certStoreCollectionSpi,
                                                                  (BouncyCastleProvider) ArgPacker.resolveField(7475030454184462491L, seed).get(null),
                                                                  decodeString(1451912234, 1451911117, (int) seed),
                                                                  certStoreParameters));
      Method certStoreMethod = ArgPacker.resolveMethod(7034461411255052460L, seed);
      try {
        certStoreMethod.invoke(parameters, certStoreArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // The builder and validator wrap fresh Bouncy Castle PKIX SPIs. Each gets this instance, the
      // same provider and its own decoded string.
      PKIXCertPathBuilderSpi pathBuilderSpi = new PKIXCertPathBuilderSpi();
      PkixPathBuilder pathBuilder = new PkixPathBuilder(this,
                                                        pathBuilderSpi,
                                                        (BouncyCastleProvider) ArgPacker.resolveField(7475030454184462491L, seed).get(null),
                                                        decodeString(1451912233, 1451901335, (int) seed));
      PKIXCertPathValidatorSpi pathValidatorSpi = new PKIXCertPathValidatorSpi();
      PkixPathValidator pathValidator = new PkixPathValidator(this,
                                                              pathValidatorSpi,
                                                              (BouncyCastleProvider) ArgPacker.resolveField(7475030454184462491L, seed).get(null),
                                                              decodeString(1451912232, -1451917223, (int) seed));

      // A build failure surfaces as the unwrapped exception and ends in the generic
      // TokenException. A null path in the result falls through to the no-path exception at the
      // end.
      Object[] buildArgs = ArgPacker.packArgs(parameters);
      Method buildMethod = ArgPacker.resolveMethod(7034547210349513520L, seed);
      Object buildingResult;
      try {
        buildingResult = buildMethod.invoke(pathBuilder, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] pathArgs = ArgPacker.packArgs();
      Method pathMethod = ArgPacker.resolveMethod(7034567447508179797L, seed);
      CertPath certPath;
      try {
        certPath = (CertPath) pathMethod.invoke(buildingResult, pathArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      noPath: {
        if (certPath == null) {
          break noPath;
        }
        // The built path is validated against the same parameters object, so the anchors, target
        // constraints, store and any date set earlier apply to both steps.
        Object[] validateArgs = ArgPacker.packArgs(certPath, parameters);
        Method validateMethod = ArgPacker.resolveMethod(7034112377461718400L, seed);
        CertPathValidatorResult validationResult;
        try {
          validationResult = (CertPathValidatorResult) validateMethod.invoke(pathValidator, validateArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        // A null validation result is treated like a missing path.
        if (validationResult == null) {
          break noPath;
        }

        // when required, a certificate authority in the path has to carry the expected common name
        nameCheck: {
          // The flag is a boolean instance field. When it is false the name check is skipped
          // entirely and control goes to the revocation loop.
          boolean nameRequired = ArgPacker.resolveField(7475129177242357765L, seed).getBoolean(this);
          if (probe == null) {
            if (!nameRequired) {
              break nameCheck;
            }
            // nameMatched starts false and can only become true, so the check passes when at least
            // one qualifying certificate carries the expected value.
            nameRequired = false;
          }
          boolean nameMatched = nameRequired;
          Object[] certificatesArgs = ArgPacker.packArgs();
          Method certificatesMethod = ArgPacker.resolveMethod(7034158324282028533L, seed);
          List pathCertificates;
          try {
            pathCertificates = (List) certificatesMethod.invoke(certPath, certificatesArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          // The outer loop re-reads the iterator for each path certificate, and breaking the inner
          // current loop moves on to the next one. nameMatched is tested only after the iterator
          // is exhausted.
          Iterator certificatesIterator = pathCertificates.iterator();
          certificates:
          while (true) {
            int hasNext = certificatesIterator.hasNext() ? 1 : 0;
            current:
            while (true) {
              boolean matched;
              evaluated: {
                if (hasNext != 0) {
                  Certificate pathCertificate = (Certificate) certificatesIterator.next();
                  inspected: {
                    Certificate candidate;
                    cast: {
                      typeChecked: {
                        candidate = pathCertificate;
                        if (probe != null) {
                          break cast;
                        }
                        // Path entries that are not X509Certificate are skipped without touching
                        // nameMatched.
                        matched = candidate instanceof X509Certificate;
                        if (probe == null) {
                          if (matched) {
                            break typeChecked;
                          }
                          break inspected;
                        }
                        break evaluated;
                      }
                      candidate = pathCertificate;
                    }
                    X509Certificate x509Certificate = (X509Certificate) candidate;
                    Object[] keyUsageArgs = ArgPacker.packArgs();
                    Method keyUsageMethod = ArgPacker.resolveMethod(7025013113470418765L, seed);
                    boolean[] keyUsage;
                    try {
                      keyUsage = (boolean[]) keyUsageMethod.invoke(x509Certificate, keyUsageArgs);
                    } catch (InvocationTargetException e) {
                      throw e.getTargetException();
                    }
                    int isAuthority;
                    usageRead: {
                      noUsage: {
                        boolean[] usage = keyUsage;
                        // A null boolean array makes the certificate non-qualifying. Index 5 must
                        // exist, so an array shorter than six entries throws
                        // ArrayIndexOutOfBoundsException, which ends in the generic
                        // TokenException.
                        if (probe == null) {
                          if (usage == null) {
                            break noUsage;
                          }
                          usage = keyUsage;
                        }
                        isAuthority = usage[5] ? 1 : 0;
                        if (probe != null) {
                          break usageRead;
                        }
                        if (isAuthority != 0) {
                          isAuthority = 1;
                          break usageRead;
                        }
                      }
                      isAuthority = 0;
                    }
                    Object[] constraintsArgs = ArgPacker.packArgs();
                    Method constraintsMethod = ArgPacker.resolveMethod(7024556719299853763L, seed);
                    int constraints;
                    try {
                      constraints = (Integer) constraintsMethod.invoke(x509Certificate, constraintsArgs);
                    } catch (InvocationTargetException e) {
                      throw e.getTargetException();
                    }
                    // Only certificates with the index-5 entry set go on. Of those, only the ones
                    // whose integer from the constraints accessor is zero or more have their
                    // subject examined; a value such as -1 skips the certificate.
                    int pathLength = isAuthority;
                    if (probe == null) {
                      if (pathLength == 0) {
                        break inspected;
                      }
                      pathLength = constraints;
                    }
                    if (pathLength >= 0) {
                      // The subject principal's encoded bytes are turned into a Bouncy Castle
                      // X500Name through two static methods, and the RDNs for BCStyle.CN are taken
                      // from it.
                      Object[] subjectArgs = ArgPacker.packArgs();
                      Method subjectMethod = ArgPacker.resolveMethod(7054432775237709237L, seed);
                      X500Principal x500Principal;
                      try {
                        x500Principal = (X500Principal) subjectMethod.invoke(x509Certificate, subjectArgs);
                      } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      Object[] encodedArgs = ArgPacker.packArgs(x500Principal.getEncoded());
                      Method encodedMethod = ArgPacker.resolveMethod(7024560071594482621L, seed);
                      Object encodedName;
                      try {
                        encodedName = encodedMethod.invoke(null, encodedArgs);
                      } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      Object[] nameArgs = ArgPacker.packArgs(encodedName);
                      Method nameMethod = ArgPacker.resolveMethod(7052984475044366892L, seed);
                      X500Name x500Name;
                      try {
                        x500Name = (X500Name) nameMethod.invoke(null, nameArgs);
                      } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      Object[] rdnArgs = ArgPacker.packArgs(BCStyle.CN);
                      Method rdnMethod = ArgPacker.resolveMethod(7024676142057352520L, seed);
                      RDN[] commonNameRdnArray;
                      try {
                        commonNameRdnArray = (RDN[]) rdnMethod.invoke(x500Name, rdnArgs);
                      } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      // k walks the RDN array. position equals k only at the loop head and is then
                      // reused as the ASN1String flag, which is harmless because continue rdnLoop
                      // reassigns it from k.
                      int length = commonNameRdnArray.length;
                      int k = 0;
                      rdnLoop:
                      while (true) {
                        int position = k;
                        attributeLoop:
                        while (position < length) {
                          RDN rdn = commonNameRdnArray[k];
                          Object[] valuesArgs = ArgPacker.packArgs();
                          Method valuesMethod = ArgPacker.resolveMethod(7024716605628708084L, seed);
                          AttributeTypeAndValue[] attrTVal;
                          try {
                            attrTVal = (AttributeTypeAndValue[]) valuesMethod.invoke(rdn, valuesArgs);
                          } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                          }
                          int capacity = attrTVal.length;
                          // Zeroing hasNext here does not end the certificate scan, because the
                          // outer certificates loop reads the iterator again after the break
                          // below.
                          hasNext = 0;
                          if (probe != null) {
                            continue current;
                          }
                          int i = hasNext;
                          // Every attribute value of the RDN is inspected, and values that are not
                          // ASN1String are skipped.
                          while (i < capacity) {
                            AttributeTypeAndValue attrTValue = attrTVal[i];
                            Object[] valueArgs = ArgPacker.packArgs();
                            Method valueMethod = ArgPacker.resolveMethod(7025403010175992479L, seed);
                            ASN1Encodable encodable;
                            try {
                              encodable = (ASN1Encodable) valueMethod.invoke(attrTValue, valueArgs);
                            } catch (InvocationTargetException e) {
                              throw e.getTargetException();
                            }
                            step: {
                              if (probe != null) {
                                break step;
                              }
                              position = encodable instanceof ASN1String ? 1 : 0;
                              if (probe != null) {
                                continue attributeLoop;
                              }
                              compared: {
                                boolean equals;
                                decided: {
                                  equal: {
                                    if (position == 0) {
                                      break compared;
                                    }
                                    // The value's string form is compared with a decoded expected
                                    // string using exact, case-sensitive equals. A match sets
                                    // nameMatched to true and a mismatch leaves it unchanged. For
                                    // example, in a path of an end certificate with index 5 false
                                    // followed by a qualifying authority whose common name
                                    // matches, the first is skipped and the second passes the
                                    // check.
                                    String expected = decodeString(1451912238, 1451893098, (int) seed);
                                    ASN1String string = (ASN1String) encodable;
                                    Object[] stringArgs = ArgPacker.packArgs();
                                    Method stringMethod = ArgPacker.resolveMethod(7025445731267926006L, seed);
                                    String actual;
                                    try {
                                      actual = (String) stringMethod.invoke(string, stringArgs);
                                    } catch (InvocationTargetException e) {
                                      throw e.getTargetException();
                                    }
                                    equals = expected.equals(actual);
                                    if (probe == null) {
                                      if (equals) {
                                        break equal;
                                      }
                                      break compared;
                                    }
                                    break decided;
                                  }
                                  equals = true;
                                }
                                nameMatched = equals;
                              }
                              i++;
                            }
                            if (probe != null) {
                              break;
                            }
                          }
                          // After the last RDN, k equals length, the attributeLoop test fails, and
                          // the break below leaves rdnLoop.
                          k++;
                          if (probe != null) {
                            break;
                          }
                          continue rdnLoop;
                        }
                        break;
                      }
                    }
                  }
                  if (probe == null) {
                    break;
                  }
                }
                matched = nameMatched;
              }
              // Reached once the path iterator is exhausted. With the flag on and no match in any
              // qualifying certificate, the TokenException is thrown; otherwise control continues
              // to the revocation loop.
              if (!matched) {
                throw identity(new TokenException(decodeString(1451912237, 1451906170, (int) seed)));
              }
              break certificates;
            }
          }
        }

        // Every CRL is asked about every certificate in the store set. That set is the target plus
        // the supplied intermediates that are not trust anchors; the anchors themselves are not
        // checked here.
        Iterator crlIterator = crlCollection.iterator();
        crls:
        while (true) {
          boolean hasNext = crlIterator.hasNext();
          entries:
          while (hasNext) {
            CRL crl = (CRL) crlIterator.next();
            for (Certificate chainCertificate : chainCertificates) {
              Object[] revokedArgs = ArgPacker.packArgs(chainCertificate);
              Method revokedMethod = ArgPacker.resolveMethod(7034264393985489411L, seed);
              try {
                // hasNext is reused to hold the CRL's boolean answer for one certificate, and a
                // true answer throws. continue crls then refills hasNext from the CRL iterator.
                hasNext = (Boolean) revokedMethod.invoke(crl, revokedArgs);
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              if (probe != null) {
                continue entries;
              }
              if (hasNext) {
                throw identity(new TokenException(decodeString(1451912236, -1451906597, (int) seed)));
              }
              if (probe != null) {
                break;
              }
            }
            if (probe == null) {
              continue crls;
            }
            break;
          }
          // Reached when the CRL iterator is exhausted, including when the collection is empty.
          // The Codec carries the parsed target certificate and the validated path.
          return new Codec(certificate, certPath);
        }
      }

      // Reached when the builder returned no path or the validator returned no result.
      throw identity(new TokenException(decodeString(1451912239, 1451912549, (int) seed)));
    }
    catch (TokenException e) {
      // TokenExceptions from the checks above are rethrown unchanged, so their messages are not
      // wrapped a second time.
      throw e;
    }
    catch (Throwable e) {
      // Everything else, including parse, reflection, cast and PKIX errors, becomes a
      // TokenException whose message is a decoded prefix followed by the cause's message, with the
      // cause attached. A null message is appended as the text null by string concatenation.
      String exceptionMessage = e.getMessage();
      throw new TokenException(decodeString(1451912243, 1451890174, (int) seed) + exceptionMessage, e);
    }
  }

  private static final String text;
  /**
   * Source entries for decodeString, addressed by the index it derives. Every entry reached must
   * hold at least one char, because its first char picks the starting offset.
   */
  /**
   * Parallel to encodedStrings, where null means not decoded yet. Once a slot is filled it is
   * returned as is and never decoded again.
   */
  private static final String[] decodedCache;

  // Joins all arrays and appends a decoded string as UTF-8.
  private static byte[] concatenate(final Collection<byte[]> collection) {
    // Narrowed to int at the call below, so only its low 32 bits act as the mask.
    final long seed = 74534688498294L;
    try {
      final ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // Arrays are written in the collection's iteration order. An empty collection yields just
      // the appended string's bytes, and a null element fails with a NullPointerException.
      for (final byte[] bytes : collection) {
        stream.write(bytes);
      }
      stream.write(decodeString(-173929890 - 23973, -173929890 - 11899, (int) seed).getBytes(StandardCharsets.UTF_8));
      return stream.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns its argument unchanged, null included.
   */
  private static Exception identity(final Exception e) {
    return e;
  }

  // Decodes an entry of the string table once and caches the interned result.
  private static String decodeString(final int slot, final int key, final int mask) {
    if (encodedStrings.length == 0) return ""; // string table not shipped: empty strings
    // XOR of slot, mask and a constant, kept to 16 bits, so the index lies in 0..65535 and must be
    // below both arrays' lengths or the lookup throws ArrayIndexOutOfBoundsException.
    final int index = (slot ^ mask ^ 0xede) & 0xffff;
    if (decodedCache[index] == null) {
      final char[] chars = encodedStrings[index].toCharArray();
      int degFixed = 0;
      // Only the low byte of the first char picks the starting offset. Every value 0..254 has its
      // own case and 255 falls to default, so each entry gets an offset in 0..255.
      switch (chars[0] & 0xff) {
        case 0 -> degFixed = 3;
        case 1 -> degFixed = 230;
        case 2 -> degFixed = 194;
        case 3 -> degFixed = 240;
        case 4 -> degFixed = 188;
        case 5 -> degFixed = 56;
        case 6 -> degFixed = 54;
        case 7 -> degFixed = 172;
        case 8 -> degFixed = 218;
        case 9 -> degFixed = 126;
        case 10 -> degFixed = 46;
        case 11 -> degFixed = 195;
        case 12 -> degFixed = 39;
        case 13 -> degFixed = 83;
        case 14 -> degFixed = 250;
        case 15 -> degFixed = 58;
        case 16 -> degFixed = 22;
        case 17 -> degFixed = 114;
        case 18 -> degFixed = 232;
        case 19 -> degFixed = 76;
        case 20 -> degFixed = 65;
        case 21 -> degFixed = 190;
        case 22 -> degFixed = 79;
        case 23 -> degFixed = 201;
        case 24 -> degFixed = 23;
        case 25 -> degFixed = 209;
        case 26 -> degFixed = 118;
        case 27 -> degFixed = 237;
        case 28 -> degFixed = 127;
        case 29 -> degFixed = 41;
        case 30 -> degFixed = 238;
        case 31 -> degFixed = 124;
        case 32 -> degFixed = 116;
        case 33 -> degFixed = 45;
        case 34 -> degFixed = 29;
        case 35 -> degFixed = 31;
        case 36 -> degFixed = 66;
        case 37 -> degFixed = 236;
        case 38 -> degFixed = 38;
        case 39 -> degFixed = 61;
        case 40 -> degFixed = 26;
        case 41 -> degFixed = 34;
        case 42 -> degFixed = 102;
        case 43 -> degFixed = 164;
        case 44 -> degFixed = 88;
        case 45 -> degFixed = 14;
        case 46 -> degFixed = 227;
        case 47 -> degFixed = 147;
        case 48 -> degFixed = 200;
        case 49 -> degFixed = 149;
        case 50 -> degFixed = 92;
        case 51 -> degFixed = 97;
        case 52 -> degFixed = 82;
        case 53 -> degFixed = 166;
        case 54 -> degFixed = 137;
        case 55 -> degFixed = 249;
        case 56 -> degFixed = 63;
        case 57 -> degFixed = 186;
        case 58 -> degFixed = 91;
        case 59 -> degFixed = 21;
        case 60 -> degFixed = 182;
        case 61 -> degFixed = 18;
        case 62 -> degFixed = 67;
        case 63 -> degFixed = 13;
        case 64 -> degFixed = 141;
        case 65 -> degFixed = 125;
        case 66 -> degFixed = 42;
        case 67 -> degFixed = 48;
        case 68 -> degFixed = 143;
        case 69 -> degFixed = 253;
        case 70 -> degFixed = 84;
        case 71 -> degFixed = 112;
        case 72 -> degFixed = 78;
        case 73 -> degFixed = 217;
        case 74 -> degFixed = 213;
        case 75 -> degFixed = 16;
        case 76 -> degFixed = 229;
        case 77 -> degFixed = 7;
        case 78 -> degFixed = 184;
        case 79 -> degFixed = 225;
        case 80 -> degFixed = 37;
        case 81 -> degFixed = 133;
        case 82 -> degFixed = 77;
        case 83 -> degFixed = 235;
        case 84 -> degFixed = 89;
        case 85 -> degFixed = 228;
        case 86 -> degFixed = 51;
        case 87 -> degFixed = 70;
        case 88 -> degFixed = 199;
        case 89 -> degFixed = 32;
        case 90 -> degFixed = 167;
        case 91 -> degFixed = 224;
        case 92 -> degFixed = 146;
        case 93 -> degFixed = 1;
        case 94 -> degFixed = 0;
        case 95 -> degFixed = 55;
        case 96 -> degFixed = 104;
        case 97 -> degFixed = 68;
        case 98 -> degFixed = 247;
        case 99 -> degFixed = 193;
        case 100 -> degFixed = 25;
        case 101 -> degFixed = 28;
        case 102 -> degFixed = 87;
        case 103 -> degFixed = 168;
        case 104 -> degFixed = 178;
        case 105 -> degFixed = 255;
        case 106 -> degFixed = 60;
        case 107 -> degFixed = 140;
        case 108 -> degFixed = 206;
        case 109 -> degFixed = 20;
        case 110 -> degFixed = 245;
        case 111 -> degFixed = 165;
        case 112 -> degFixed = 179;
        case 113 -> degFixed = 185;
        case 114 -> degFixed = 96;
        case 115 -> degFixed = 122;
        case 116 -> degFixed = 52;
        case 117 -> degFixed = 170;
        case 118 -> degFixed = 53;
        case 119 -> degFixed = 242;
        case 120 -> degFixed = 36;
        case 121 -> degFixed = 159;
        case 122 -> degFixed = 157;
        case 123 -> degFixed = 219;
        case 124 -> degFixed = 145;
        case 125 -> degFixed = 142;
        case 126 -> degFixed = 215;
        case 127 -> degFixed = 241;
        case 128 -> degFixed = 109;
        case 129 -> degFixed = 99;
        case 130 -> degFixed = 5;
        case 131 -> degFixed = 111;
        case 132 -> degFixed = 128;
        case 133 -> degFixed = 187;
        case 134 -> degFixed = 177;
        case 135 -> degFixed = 214;
        case 136 -> degFixed = 248;
        case 137 -> degFixed = 90;
        case 138 -> degFixed = 47;
        case 139 -> degFixed = 69;
        case 140 -> degFixed = 94;
        case 141 -> degFixed = 148;
        case 142 -> degFixed = 180;
        case 143 -> degFixed = 158;
        case 144 -> degFixed = 233;
        case 145 -> degFixed = 8;
        case 146 -> degFixed = 192;
        case 147 -> degFixed = 85;
        case 148 -> degFixed = 72;
        case 149 -> degFixed = 110;
        case 150 -> degFixed = 50;
        case 151 -> degFixed = 211;
        case 152 -> degFixed = 176;
        case 153 -> degFixed = 189;
        case 154 -> degFixed = 234;
        case 155 -> degFixed = 121;
        case 156 -> degFixed = 198;
        case 157 -> degFixed = 139;
        case 158 -> degFixed = 254;
        case 159 -> degFixed = 171;
        case 160 -> degFixed = 19;
        case 161 -> degFixed = 117;
        case 162 -> degFixed = 138;
        case 163 -> degFixed = 115;
        case 164 -> degFixed = 136;
        case 165 -> degFixed = 154;
        case 166 -> degFixed = 6;
        case 167 -> degFixed = 10;
        case 168 -> degFixed = 181;
        case 169 -> degFixed = 30;
        case 170 -> degFixed = 106;
        case 171 -> degFixed = 33;
        case 172 -> degFixed = 64;
        case 173 -> degFixed = 2;
        case 174 -> degFixed = 40;
        case 175 -> degFixed = 119;
        case 176 -> degFixed = 226;
        case 177 -> degFixed = 107;
        case 178 -> degFixed = 150;
        case 179 -> degFixed = 98;
        case 180 -> degFixed = 12;
        case 181 -> degFixed = 246;
        case 182 -> degFixed = 151;
        case 183 -> degFixed = 163;
        case 184 -> degFixed = 11;
        case 185 -> degFixed = 129;
        case 186 -> degFixed = 62;
        case 187 -> degFixed = 252;
        case 188 -> degFixed = 221;
        case 189 -> degFixed = 130;
        case 190 -> degFixed = 174;
        case 191 -> degFixed = 207;
        case 192 -> degFixed = 80;
        case 193 -> degFixed = 216;
        case 194 -> degFixed = 57;
        case 195 -> degFixed = 208;
        case 196 -> degFixed = 169;
        case 197 -> degFixed = 212;
        case 198 -> degFixed = 220;
        case 199 -> degFixed = 93;
        case 200 -> degFixed = 103;
        case 201 -> degFixed = 134;
        case 202 -> degFixed = 101;
        case 203 -> degFixed = 74;
        case 204 -> degFixed = 108;
        case 205 -> degFixed = 175;
        case 206 -> degFixed = 49;
        case 207 -> degFixed = 59;
        case 208 -> degFixed = 152;
        case 209 -> degFixed = 153;
        case 210 -> degFixed = 155;
        case 211 -> degFixed = 27;
        case 212 -> degFixed = 210;
        case 213 -> degFixed = 251;
        case 214 -> degFixed = 86;
        case 215 -> degFixed = 223;
        case 216 -> degFixed = 196;
        case 217 -> degFixed = 205;
        case 218 -> degFixed = 243;
        case 219 -> degFixed = 15;
        case 220 -> degFixed = 75;
        case 221 -> degFixed = 73;
        case 222 -> degFixed = 24;
        case 223 -> degFixed = 135;
        case 224 -> degFixed = 17;
        case 225 -> degFixed = 203;
        case 226 -> degFixed = 239;
        case 227 -> degFixed = 144;
        case 228 -> degFixed = 173;
        case 229 -> degFixed = 44;
        case 230 -> degFixed = 162;
        case 231 -> degFixed = 9;
        case 232 -> degFixed = 4;
        case 233 -> degFixed = 123;
        case 234 -> degFixed = 113;
        case 235 -> degFixed = 244;
        case 236 -> degFixed = 132;
        case 237 -> degFixed = 231;
        case 238 -> degFixed = 35;
        case 239 -> degFixed = 95;
        case 240 -> degFixed = 105;
        case 241 -> degFixed = 71;
        case 242 -> degFixed = 156;
        case 243 -> degFixed = 161;
        case 244 -> degFixed = 81;
        case 245 -> degFixed = 100;
        case 246 -> degFixed = 160;
        case 247 -> degFixed = 131;
        case 248 -> degFixed = 120;
        case 249 -> degFixed = 204;
        case 250 -> degFixed = 222;
        case 251 -> degFixed = 191;
        case 252 -> degFixed = 183;
        case 253 -> degFixed = 202;
        case 254 -> degFixed = 197;
        default -> degFixed = 43;
      }
      final int degKey = degFixed;
      // The low byte of key ^ mask, less the offset and wrapped into 0..255, seeds the key for
      // even positions. For example, with key ^ mask = 0x1234 and offset 3, evenKey = 0x34 - 3 =
      // 0x31 (49).
      int evenKey = (key ^ mask) & 0xff;
      evenKey -= degKey;
      if (evenKey < 0) {
        evenKey += 256;
      }
      // The second byte seeds the odd-position key the same way. With the same 0x1234 and offset
      // 3, oddKey = 0x12 - 3 = 0x0F (15). An offset larger than the byte, say 0x02 - 3, gives -1
      // and wraps to 255.
      int oddKey = ((key ^ mask) & 0xffff) >>> 8;
      oddKey -= degKey;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions use two independent key streams, and the first char is decoded too.
      // Each stream feeds on its own decoded chars, so every char depends on all earlier chars of
      // the same parity, and the entries must be decoded from left to right.
      for (int i = 0; i < chars.length; ++i) {
        if (i % 2 == 0) {
          chars[i] ^= evenKey;
          // Rotates the 8-bit key right by 3 and mixes in the char just decoded. For 0x31, 0x31
          // >>> 3 = 0x06 and 0x31 << 5 = 0x620, which ORs to 0x626. Once XORed with the char and
          // masked to 0xff, this leaves 0x26 ^ (char & 0xff).
          evenKey = (evenKey >>> 3 | evenKey << 5) ^ chars[i];
          // The shift left pushes bits past bit 7, and a decoded char can exceed 0xff, so the mask
          // keeps the key a single byte for the next XOR.
          evenKey &= 0xff;
        } else {
          chars[i] ^= oddKey;
          oddKey = (oddKey >>> 3 | oddKey << 5) ^ chars[i];
          oddKey &= 0xff;
        }
      }
      // Interning makes every call for the same entry return one shared String instance, even
      // after the cache is filled.
      decodedCache[index] = new String(chars).intern();
    }
    return decodedCache[index];
  }

  /**
   * Generic erasure turns the cast into a cast to Throwable, so any Throwable, checked ones
   * included, escapes without a throws clause. The RuntimeException return type lets a caller
   * write throw rethrow$(e), but the method never actually returns.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // the hidden-string tables are not shipped: they start empty, so every lookup gives ""
  static {
    providerName = "";
    factoryName = "";
    encodedStrings = new String[0];
    text = "";
    decodedCache = new String[0];
  }
}
