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
import com.jetbrains.codeWithMe.model.Reflection2;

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

/**
 * The instance supplies, through fields read by reflection, the trusted certificate bytes, the
 * revocation list bytes and the flag that switches on the name check. A static field reached the
 * same way supplies the BouncyCastleProvider shared by the store, builder and validator wrappers.
 */
public class CertificatePathValidator {
  private static final String providerName;
  private static final String factoryName;
  private final Collection<byte[]> extraCertificates;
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
      Object[] factoryArgs = Reflection2.args(decodeString(1451912229, 1451892664, (int) seed));
      Method factoryMethod = Reflection2.method(7033963529078010701L, seed);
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
      Object[] crlArgs = Reflection2.args(new ByteArrayInputStream((byte[]) Reflection2.field(7474871172544355073L, seed).get(this)));
      Method crlMethod = Reflection2.method(7034059481285043593L, seed);
      Collection crlCollection;
      try {
        crlCollection = (Collection) crlMethod.invoke(certFactory, crlArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      // The caller's bytes become the target certificate. A parse failure, or a result that is not
      // an X509Certificate (a ClassCastException at the cast), ends in the generic TokenException
      // at the end.
      Object[] certificateArgs = Reflection2.args(new ByteArrayInputStream(certificateBytes));
      Method certificateMethod = Reflection2.method(7033513058207267108L, seed);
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
      for (byte[] trustedBytes : (Collection<byte[]>) Reflection2.field(7474967189479705164L, seed).get(this)) {
        Object[] trustedArgs = Reflection2.args(new ByteArrayInputStream(trustedBytes));
        Method trustedMethod = Reflection2.method(7033513058207267108L, seed);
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
      Object[] selectorArgs = Reflection2.args(certificate);
      Method selectorMethod = Reflection2.method(7033628166704174865L, seed);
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
              Object[] revocationArgs = Reflection2.args(false);
              Method revocationMethod = Reflection2.method(7033648933041768804L, seed);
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
                Object[] notBeforeArgs = Reflection2.noArgs();
                Method notBeforeMethod = Reflection2.method(7033711515970602907L, seed);
                Object notBefore;
                try {
                  notBefore = notBeforeMethod.invoke(certificate, notBeforeArgs);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                Object[] dateArgs = Reflection2.args(notBefore);
                Method dateMethod = Reflection2.method(7034350914376811108L, seed);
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
              Object[] notBeforeArgs = Reflection2.noArgs();
              Method notBeforeMethod = Reflection2.method(7033711515970602907L, seed);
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
                  Object[] startArgs = Reflection2.noArgs();
                  Method startMethod = Reflection2.method(7033711515970602907L, seed);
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
            Object[] notAfterArgs = Reflection2.noArgs();
            Method notAfterMethod = Reflection2.method(7024911546058954444L, seed);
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
          Object[] endArgs = Reflection2.noArgs();
          Method endMethod = Reflection2.method(7024911546058954444L, seed);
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
          Object[] intermediateArgs = Reflection2.args(new ByteArrayInputStream(bytes));
          Method intermediateMethod = Reflection2.method(7033513058207267108L, seed);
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
      Object[] certStoreArgs = Reflection2.args(new PkixCertStore(this,
                                                                  certStoreCollectionSpi,
                                                                  (BouncyCastleProvider) Reflection2.field(7475030454184462491L, seed).get(null),
                                                                  decodeString(1451912234, 1451911117, (int) seed),
                                                                  certStoreParameters));
      Method certStoreMethod = Reflection2.method(7034461411255052460L, seed);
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
                                                        (BouncyCastleProvider) Reflection2.field(7475030454184462491L, seed).get(null),
                                                        decodeString(1451912233, 1451901335, (int) seed));
      PKIXCertPathValidatorSpi pathValidatorSpi = new PKIXCertPathValidatorSpi();
      PkixPathValidator pathValidator = new PkixPathValidator(this,
                                                              pathValidatorSpi,
                                                              (BouncyCastleProvider) Reflection2.field(7475030454184462491L, seed).get(null),
                                                              decodeString(1451912232, -1451917223, (int) seed));

      // A build failure surfaces as the unwrapped exception and ends in the generic
      // TokenException. A null path in the result falls through to the no-path exception at the
      // end.
      Object[] buildArgs = Reflection2.args(parameters);
      Method buildMethod = Reflection2.method(7034547210349513520L, seed);
      Object buildingResult;
      try {
        buildingResult = buildMethod.invoke(pathBuilder, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] pathArgs = Reflection2.noArgs();
      Method pathMethod = Reflection2.method(7034567447508179797L, seed);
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
        Object[] validateArgs = Reflection2.args(certPath, parameters);
        Method validateMethod = Reflection2.method(7034112377461718400L, seed);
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
          boolean nameRequired = Reflection2.field(7475129177242357765L, seed).getBoolean(this);
          if (probe == null) {
            if (!nameRequired) {
              break nameCheck;
            }
            // nameMatched starts false and can only become true, so the check passes when at least
            // one qualifying certificate carries the expected value.
            nameRequired = false;
          }
          boolean nameMatched = nameRequired;
          Object[] certificatesArgs = Reflection2.noArgs();
          Method certificatesMethod = Reflection2.method(7034158324282028533L, seed);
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
                    Object[] keyUsageArgs = Reflection2.noArgs();
                    Method keyUsageMethod = Reflection2.method(7025013113470418765L, seed);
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
                    Object[] constraintsArgs = Reflection2.noArgs();
                    Method constraintsMethod = Reflection2.method(7024556719299853763L, seed);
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
                      Object[] subjectArgs = Reflection2.noArgs();
                      Method subjectMethod = Reflection2.method(7054432775237709237L, seed);
                      X500Principal x500Principal;
                      try {
                        x500Principal = (X500Principal) subjectMethod.invoke(x509Certificate, subjectArgs);
                      } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      Object[] encodedArgs = Reflection2.args(x500Principal.getEncoded());
                      Method encodedMethod = Reflection2.method(7024560071594482621L, seed);
                      Object encodedName;
                      try {
                        encodedName = encodedMethod.invoke(null, encodedArgs);
                      } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      Object[] nameArgs = Reflection2.args(encodedName);
                      Method nameMethod = Reflection2.method(7052984475044366892L, seed);
                      X500Name x500Name;
                      try {
                        x500Name = (X500Name) nameMethod.invoke(null, nameArgs);
                      } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      Object[] rdnArgs = Reflection2.args(BCStyle.CN);
                      Method rdnMethod = Reflection2.method(7024676142057352520L, seed);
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
                          Object[] valuesArgs = Reflection2.noArgs();
                          Method valuesMethod = Reflection2.method(7024716605628708084L, seed);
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
                            Object[] valueArgs = Reflection2.noArgs();
                            Method valueMethod = Reflection2.method(7025403010175992479L, seed);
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
                                    Object[] stringArgs = Reflection2.noArgs();
                                    Method stringMethod = Reflection2.method(7025445731267926006L, seed);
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
              Object[] revokedArgs = Reflection2.args(chainCertificate);
              Method revokedMethod = Reflection2.method(7034264393985489411L, seed);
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
}
