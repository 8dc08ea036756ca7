package com.jetbrains.codeWithMe.certpath;

import com.jetbrains.codeWithMe.model.MethodLookup;
import com.jetbrains.rd.platform.codeWithMe.transport.ActiveCounter;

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
 * Checks an encoded certificate by building and validating a PKIX path to anchors read from this
 * object. It then applies a subject name check and a CRL check. Every failure leaves the method as
 * a CertValidationException.
 */
public class CertChainValidator {
  private static final String PRIMARY_TEXT;
  private static final String SECONDARY_TEXT;
  private final Collection<byte[]> chunks;
  private static final String[] STRINGS;

  // Parses the encoded certificate and returns it together with the certification path built for it.
  // All members are reached reflectively through MethodLookup.
  public final @NotNull FeatureFlags validate(byte[] encoded, Collection<byte[]> extra, boolean skipExtra) throws CertValidationException {
    // Every MethodLookup and decode call below receives this same key, so it must keep one value
    // for the whole method.
    long key = 110541389243096L;
    // This is read once. When it is false, several steps below are cut short; for example, only
    // the first trusted certificate is parsed. The notes below follow the path taken when it is
    // true.
    boolean active = FeatureFlags.isEnabled();
    try {
      Object[] factoryArgs = MethodLookup.args(decode(1815974850 - 6235, -1815974850 - -12837, (int) key));
      Method factoryMethod = MethodLookup.method(2429775617342612361L, key);
      CertificateFactory factory;
      try {
        factory = (CertificateFactory) factoryMethod.invoke(null, factoryArgs);
      } catch (InvocationTargetException ex) {
        // Unwrapping lets the callee's own exception reach the handlers at the end. There a
        // CertValidationException passes through unchanged and anything else is wrapped. The same
        // pattern follows every reflective call below.
        throw ex.getTargetException();
      }
      CertificateFactory certFactory = factory;
      // These bytes come from an instance field and are parsed by the same factory as the
      // certificates. The resulting collection is used only by the revocation pass, after the path
      // has been validated.
      Object[] crlArgs = MethodLookup.args(new ByteArrayInputStream((byte[]) MethodLookup.field(2754157662674090377L, key).get(this)));
      Method crlMethod = MethodLookup.method(2429748413735501299L, key);
      Collection parsedCrls;
      try {
        parsedCrls = (Collection) crlMethod.invoke(certFactory, crlArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      Collection crls = parsedCrls;
      Object[] targetArgs = MethodLookup.args(new ByteArrayInputStream(encoded));
      Method targetMethod = MethodLookup.method(2429946309484135549L, key);
      Object parsedTarget;
      try {
        parsedTarget = targetMethod.invoke(certFactory, targetArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      // A non-X.509 encoding fails this cast with a ClassCastException, which the final handler
      // wraps like any other error.
      X509Certificate target = (X509Certificate) parsedTarget;
      Set<X509Certificate> trusted = new HashSet<>();
      // Each chunk in the field becomes one trust anchor, and equal certificates collapse in the
      // HashSet. With the flag off, the loop stops after the first chunk and ActiveCounter goes up
      // by one.
      for (byte[] chunk : (Collection<byte[]>) MethodLookup.field(2754306282922435109L, key).get(this)) {
        Object[] certArgs = MethodLookup.args(new ByteArrayInputStream(chunk));
        Method certMethod = MethodLookup.method(2429946309484135549L, key);
        Object parsedCert;
        try {
          parsedCert = certMethod.invoke(certFactory, certArgs);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        trusted.add((X509Certificate) parsedCert);
        if (!active) {
          int count = ActiveCounter.get();
          count++;
          ActiveCounter.set(count);
          break;
        }
      }
      // The selector is filled from the target below, so the builder searches for a path that ends
      // in this certificate.
      X509CertSelector selector = new X509CertSelector();
      Object[] selectorArgs = MethodLookup.args(target);
      Method selectorMethod = MethodLookup.method(2429846241230413425L, key);
      try {
        selectorMethod.invoke(selector, selectorArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      // The anchors carry no name constraints. An empty trusted set makes this constructor throw
      // InvalidAlgorithmParameterException, which ends up wrapped at the end.
      PKIXBuilderParameters parameters = new PKIXBuilderParameters((Set) trusted.stream()
          .map(trustedCert -> new TrustAnchor(trustedCert, null)).collect(Collectors.toSet()), selector);
      // The labeled blocks below are left by break to choose the next step. Follow the break
      // targets, not the nesting, to see the order of checks.
      boolean noExtra;
      extraCheck: {
        validityChecked: {
          validityCheck: {
            dateConfigured: {
              CertValidationException failure;
              try {
                // This setting is switched off on the parameters before any date is handled.
                Object[] flagArgs = MethodLookup.args(false);
                Method flagMethod = MethodLookup.method(2430057348747626156L, key);
                try {
                  flagMethod.invoke(parameters, flagArgs);
                } catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
                }
                if (!active) {
                  break dateConfigured;
                }
                try {
                  // With skipExtra false, a date read from the target is set on the parameters and
                  // the manual window check is skipped. With skipExtra true, the target's own
                  // window is checked against the current time instead. The extra certificates are
                  // used in both cases.
                  if (!skipExtra) {
                    Object[] dateArgs = MethodLookup.noArgs();
                    Method dateMethod = MethodLookup.method(2436157807052097850L, key);
                    Object dateValue;
                    try {
                      dateValue = dateMethod.invoke(target, dateArgs);
                    } catch (InvocationTargetException ex) {
                      throw ex.getTargetException();
                    }
                    Object[] paramDateArgs = MethodLookup.args(dateValue);
                    Method paramDateMethod = MethodLookup.method(2430009489392100936L, key);
                    try {
                      paramDateMethod.invoke(parameters, paramDateArgs);
                      break dateConfigured;
                    } catch (InvocationTargetException ex) {
                      throw ex.getTargetException();
                    }
                  }
                  break validityCheck;
                } catch (CertValidationException inner) {
                  failure = inner;
                }
              } catch (CertValidationException inner) {
                try {
                  throw passThrough(inner);
                } catch (CertValidationException outer) {
                  failure = outer;
                }
              }
              throw passThrough(failure);
            }
            if (active) {
              break validityChecked;
            }
          }
          // Manual window check. The first date read from the target acts as a lower bound and the
          // second as an upper bound, and both are compared with this one now. A null bound skips
          // its side of the check.
          Date now = new Date();
          Date checkDate;
          firstDateRead: {
            firstDateChecked: {
              CertValidationException failure;
              firstFailure: {
                CertValidationException inner;
                secondFailure: {
                  CertValidationException outer;
                  try {
                    Object[] dateArgs = MethodLookup.noArgs();
                    Method dateMethod = MethodLookup.method(2436157807052097850L, key);
                    try {
                      checkDate = (Date) dateMethod.invoke(target, dateArgs);
                    } catch (InvocationTargetException ex) {
                      throw ex.getTargetException();
                    }
                    if (!active) {
                      break firstDateRead;
                    }
                    try {
                      if (checkDate != null) {
                        try {
                          checkDate = now;
                          if (active) {
                            try {
                              Object[] boundArgs = MethodLookup.noArgs();
                              Method boundMethod = MethodLookup.method(2436157807052097850L, key);
                              Date bound;
                              try {
                                bound = (Date) boundMethod.invoke(target, boundArgs);
                              } catch (InvocationTargetException ex) {
                                throw ex.getTargetException();
                              }
                              // Fails while now is still before the lower bound, that is, while
                              // the target is not yet valid.
                              if (checkDate.before(bound)) {
                                throw new CertValidationException(decode(1815974850 - 6236, 1815974850 - 11036,
                                    (int) key));
                              }
                              break firstDateChecked;
                            } catch (CertValidationException caught) {
                              failure = caught;
                              break firstFailure;
                            }
                          }
                          break firstDateRead;
                        } catch (CertValidationException caught) {
                          inner = caught;
                          break secondFailure;
                        }
                      }
                      break firstDateChecked;
                    } catch (CertValidationException caught) {
                      outer = caught;
                    }
                  } catch (CertValidationException caught) {
                    try {
                      throw passThrough(caught);
                    } catch (CertValidationException wrapped) {
                      outer = wrapped;
                    }
                  }
                  try {
                    throw passThrough(outer);
                  } catch (CertValidationException caught) {
                    inner = caught;
                  }
                }
                try {
                  throw passThrough(inner);
                } catch (CertValidationException outer) {
                  failure = outer;
                }
              }
              throw passThrough(failure);
            }
            // The upper bound is read whether or not a lower bound was present.
            Object[] dateArgs = MethodLookup.noArgs();
            Method dateMethod = MethodLookup.method(2436060768095977848L, key);
            try {
              checkDate = (Date) dateMethod.invoke(target, dateArgs);
            } catch (InvocationTargetException ex) {
              throw ex.getTargetException();
            }
          }
          try {
            if (false) {
              throw (CertValidationException) null;
            }
            if (active) {
              if (checkDate == null) {
                break validityChecked;
              }
              checkDate = now;
            }
          } catch (CertValidationException failure) {
            throw passThrough(failure);
          }
          CertValidationException failure;
          try {
            Object[] boundArgs = MethodLookup.noArgs();
            Method boundMethod = MethodLookup.method(2436060768095977848L, key);
            Date bound;
            try {
              bound = (Date) boundMethod.invoke(target, boundArgs);
            } catch (InvocationTargetException ex) {
              throw ex.getTargetException();
            }
            // Now must be strictly before the upper bound, so a now equal to it fails. Once the
            // checks pass, this variable is overwritten with extra.isEmpty().
            noExtra = checkDate.before(bound);
            if (!active) {
              break extraCheck;
            }
            try {
              if (!noExtra) {
                throw new CertValidationException(decode(1815974850 - 6233, 1815974850 - 23366, (int) key));
              }
              break validityChecked;
            } catch (CertValidationException inner) {
              failure = inner;
            }
          } catch (CertValidationException inner) {
            try {
              throw passThrough(inner);
            } catch (CertValidationException outer) {
              failure = outer;
            }
          }
          throw passThrough(failure);
        }
        // With no extra certificates, the store will hold only the target.
        noExtra = extra.isEmpty();
      }
      Set pathCerts;
      pathCertsBuilt: {
        if (noExtra) {
          pathCerts = Collections.singleton(target);
          if (active) {
            break pathCertsBuilt;
          }
        }
        // Each extra is parsed in turn, and an extra that fails to parse aborts the whole check.
        // Extras equal to a trusted certificate are left out, and duplicates collapse in the set.
        pathCerts = new HashSet<>();
        pathCerts.add(target);
        for (byte[] chunk : extra) {
          Object[] certArgs = MethodLookup.args(new ByteArrayInputStream(chunk));
          Method certMethod = MethodLookup.method(2429946309484135549L, key);
          Certificate extraCert;
          try {
            extraCert = (Certificate) certMethod.invoke(certFactory, certArgs);
          } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
          }
          extraHandled: {
            CertValidationException failure;
            try {
              if (false) {
                throw (CertValidationException) null;
              }
              boolean contains = trusted.contains(extraCert);
              if (!active || contains) {
                break extraHandled;
              }
            } catch (CertValidationException inner) {
              try {
                throw passThrough(inner);
              } catch (CertValidationException outer) {
                failure = outer;
                throw passThrough(failure);
              }
            }
            try {
              if (false) {
                throw (CertValidationException) null;
              }
              pathCerts.add(extraCert);
              break extraHandled;
            } catch (CertValidationException inner) {
              failure = inner;
            }
            throw passThrough(failure);
          }
          if (!active) {
            break;
          }
        }
      }
      // The store offers the builder only the target and the kept extras; the anchors reach it
      // through the parameters instead.
      CollectionCertStoreParameters storeParameters = new CollectionCertStoreParameters(pathCerts);
      CertStoreCollectionSpi collectionSpi = new CertStoreCollectionSpi(storeParameters);
      Object[] storeArgs = MethodLookup.args(new CertStoreAdapter(this, collectionSpi,
          (BouncyCastleProvider) MethodLookup.field(2754279380116246733L, key).get(null),
          decode(1815974850 - 6234, -1815974850 - -(char) -30868, (int) key), storeParameters));
      Method storeMethod = MethodLookup.method(2430250030395544063L, key);
      try {
        storeMethod.invoke(parameters, storeArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      // The builder and the validator are made from the BouncyCastle SPI classes directly. Each is
      // paired with the provider instance held in a static field.
      PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
      CertPathBuilderAdapter builder = new CertPathBuilderAdapter(this, builderSpi,
          (BouncyCastleProvider) MethodLookup.field(2754279380116246733L, key).get(null),
          decode(1815974850 - 6231, 1815974850 - 20097, (int) key));
      PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
      CertPathValidatorAdapter validator = new CertPathValidatorAdapter(this, validatorSpi,
          (BouncyCastleProvider) MethodLookup.field(2754279380116246733L, key).get(null),
          decode(1815974850 - 6232, -1815974850 - -(char) -28395, (int) key));
      Object[] buildArgs = MethodLookup.args(parameters);
      Method buildMethod = MethodLookup.method(2430145007467844452L, key);
      Object built;
      try {
        // Build failures surface here as exceptions and are wrapped by the final handler.
        built = buildMethod.invoke(builder, buildArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      Object[] pathArgs = MethodLookup.noArgs();
      Method pathMethod = MethodLookup.method(2430347393192396257L, key);
      CertPath path;
      try {
        path = (CertPath) pathMethod.invoke(built, pathArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      CertValidationException failure;
      failed: {
        notValidated: {
          try {
            // A null path or a null validator result counts as failure and leads to the generic
            // error thrown after this block.
            if (path == null) {
              break notValidated;
            }
            try {
              Object[] validateArgs = MethodLookup.args(path, parameters);
              Method validateMethod = MethodLookup.method(2430283045027167572L, key);
              CertPathValidatorResult result;
              try {
                result = (CertPathValidatorResult) validateMethod.invoke(validator, validateArgs);
              } catch (InvocationTargetException ex) {
                throw ex.getTargetException();
              }
              if (result == null) {
                break notValidated;
              }
            } catch (CertValidationException inner) {
              failure = inner;
              break failed;
            }
          } catch (CertValidationException inner) {
            try {
              throw passThrough(inner);
            } catch (CertValidationException outer) {
              failure = outer;
              break failed;
            }
          }
          // The subject check runs only when this boolean field is true. Otherwise control goes
          // straight to the revocation pass.
          purposeChecked: {
            boolean expectedProviderCall;
            try {
              if (false) {
                throw (CertValidationException) null;
              }
              expectedProviderCall = MethodLookup.field(2754469998334785749L, key).getBoolean(this);
              if (active) {
                if (!expectedProviderCall) {
                  break purposeChecked;
                }
                expectedProviderCall = false;
              }
            } catch (CertValidationException inner) {
              throw passThrough(inner);
            }
            // This starts false in this branch and only ever turns true on a match. So at least
            // one certificate in the path must match for the check to pass.
            boolean foundProvider = expectedProviderCall;
            Object[] certsArgs = MethodLookup.noArgs();
            Method certsMethod = MethodLookup.method(2436231377666363257L, key);
            List certificates;
            try {
              certificates = (List) certsMethod.invoke(path, certsArgs);
            } catch (InvocationTargetException ex) {
              throw ex.getTargetException();
            }
            // Each pass handles one certificate and then re-reads hasNext. When the iterator is
            // empty, accepted is decided from foundProvider.
            Iterator certsIter = certificates.iterator();
            certsScanned: while (true) {
              int hasNext = certsIter.hasNext() ? 1 : 0;
              scan: while (true) {
                boolean accepted;
                purposeResolved: {
                  if (hasNext != 0) {
                    Certificate certificate = (Certificate) certsIter.next();
                    certDone: {
                      Certificate candidate;
                      certChosen: {
                        isX509: {
                          CertValidationException inner;
                          try {
                            if (false) {
                              throw (CertValidationException) null;
                            }
                            candidate = certificate;
                            if (!active) {
                              break certChosen;
                            }
                            try {
                              if (false) {
                                throw (CertValidationException) null;
                              }
                              // Non-X.509 entries are skipped, not rejected.
                              accepted = candidate instanceof X509Certificate;
                              if (active) {
                                if (accepted) {
                                  break isX509;
                                }
                                break certDone;
                              }
                              break purposeResolved;
                            } catch (CertValidationException outer) {
                              inner = outer;
                            }
                          } catch (CertValidationException outer) {
                            try {
                              throw passThrough(outer);
                            } catch (CertValidationException caught) {
                              inner = caught;
                            }
                          }
                          throw passThrough(inner);
                        }
                        candidate = certificate;
                      }
                      X509Certificate x509Certificate = (X509Certificate) candidate;
                      Object[] usageArgs = MethodLookup.noArgs();
                      Method usageMethod = MethodLookup.method(2436399144378328645L, key);
                      boolean[] keyUsage;
                      try {
                        keyUsage = (boolean[]) usageMethod.invoke(x509Certificate, usageArgs);
                      } catch (InvocationTargetException ex) {
                        throw ex.getTargetException();
                      }
                      int usageBit;
                      signingResolved: {
                        noKeyUsage: {
                          boolean[] usage;
                          try {
                            if (false) {
                              throw (CertValidationException) null;
                            }
                            // A certificate without a key usage array is skipped, and so is one
                            // whose array has bit 5 clear.
                            usage = keyUsage;
                            if (active) {
                              if (usage == null) {
                                break noKeyUsage;
                              }
                              usage = keyUsage;
                            }
                          } catch (CertValidationException inner) {
                            throw passThrough(inner);
                          }
                          try {
                            if (false) {
                              throw (CertValidationException) null;
                            }
                            usageBit = usage[5] ? 1 : 0;
                            if (!active) {
                              break signingResolved;
                            }
                            if (usageBit != 0) {
                              usageBit = 1;
                              break signingResolved;
                            }
                          } catch (CertValidationException inner) {
                            throw passThrough(inner);
                          }
                        }
                        usageBit = 0;
                      }
                      int isDigitalSignature = usageBit;
                      Object[] extendedArgs = MethodLookup.noArgs();
                      Method extendedMethod = MethodLookup.method(2436337085037946838L, key);
                      int extendedKeyUsage;
                      try {
                        extendedKeyUsage = (Integer) extendedMethod.invoke(x509Certificate, extendedArgs);
                      } catch (InvocationTargetException ex) {
                        throw ex.getTargetException();
                      }
                      int constraint;
                      try {
                        if (false) {
                          throw (CertValidationException) null;
                        }
                        constraint = isDigitalSignature;
                        if (active) {
                          if (constraint == 0) {
                            break certDone;
                          }
                          constraint = extendedKeyUsage;
                        }
                      } catch (CertValidationException inner) {
                        throw passThrough(inner);
                      }
                      // Only a value of zero or more sends the certificate on to the name check; a
                      // negative value skips it.
                      if (constraint >= 0) {
                        Object[] principalArgs = MethodLookup.noArgs();
                        Method principalMethod = MethodLookup.method(2432044909038359826L, key);
                        X500Principal subjectX500Principal;
                        try {
                          subjectX500Principal = (X500Principal) principalMethod.invoke(x509Certificate, principalArgs);
                        } catch (InvocationTargetException ex) {
                          throw ex.getTargetException();
                        }
                        // The subject is parsed again from its encoded bytes into an X500Name, so
                        // its CN attributes can be read one by one.
                        Object[] encodedArgs = MethodLookup.args(subjectX500Principal.getEncoded());
                        Method encodedMethod = MethodLookup.method(2431998120043824662L, key);
                        Object encodedSubject;
                        try {
                          encodedSubject = encodedMethod.invoke(null, encodedArgs);
                        } catch (InvocationTargetException ex) {
                          throw ex.getTargetException();
                        }
                        Object[] nameArgs = MethodLookup.args(encodedSubject);
                        Method nameMethod = MethodLookup.method(2432178746256805918L, key);
                        X500Name subjectName;
                        try {
                          subjectName = (X500Name) nameMethod.invoke(null, nameArgs);
                        } catch (InvocationTargetException ex) {
                          throw ex.getTargetException();
                        }
                        X500Name subject = subjectName;
                        // Only CN entries are examined, so a subject without a CN contributes no
                        // match.
                        Object[] rdnArgs = MethodLookup.args(BCStyle.CN);
                        Method rdnMethod = MethodLookup.method(2432145845917235795L, key);
                        RDN[] rdnArray;
                        try {
                          rdnArray = (RDN[]) rdnMethod.invoke(subject, rdnArgs);
                        } catch (InvocationTargetException ex) {
                          throw ex.getTargetException();
                        }
                        RDN[] rdns = rdnArray;
                        int rdnCount = rdns.length;
                        int rdnIndex = 0;
                        rdnLoop: while (true) {
                          int cursor = rdnIndex;
                          rdnScan: while (cursor < rdnCount) {
                            RDN rdn = rdns[rdnIndex];
                            Object[] valuesArgs = MethodLookup.noArgs();
                            Method valuesMethod = MethodLookup.method(2432315562246802928L, key);
                            AttributeTypeAndValue[] typesAndValues;
                            try {
                              typesAndValues = (AttributeTypeAndValue[]) valuesMethod.invoke(rdn,
                                  valuesArgs);
                            } catch (InvocationTargetException ex) {
                              throw ex.getTargetException();
                            }
                            AttributeTypeAndValue[] values = typesAndValues;
                            int valueCount = values.length;
                            // hasNext is set to 0 here but is read again from the iterator before
                            // the next certificate, so the certificate scan is not cut short.
                            hasNext = 0;
                            if (!active) {
                              continue scan;
                            }
                            int valueIndex = hasNext;
                            while (valueIndex < valueCount) {
                              AttributeTypeAndValue typeAndValue = values[valueIndex];
                              Object[] encodableArgs = MethodLookup.noArgs();
                              Method encodableMethod = MethodLookup.method(2432241979419922360L, key);
                              ASN1Encodable encodable;
                              try {
                                encodable = (ASN1Encodable) encodableMethod.invoke(typeAndValue, encodableArgs);
                              } catch (InvocationTargetException ex) {
                                throw ex.getTargetException();
                              }
                              valueDone: {
                                try {
                                  if (false) {
                                    throw (CertValidationException) null;
                                  }
                                  if (!active) {
                                    break valueDone;
                                  }
                                  // Only string-typed values are compared; any other value is
                                  // skipped. cursor is reused here as a flag and is reset from
                                  // rdnIndex on the next RDN.
                                  cursor = encodable instanceof ASN1String ? 1 : 0;
                                  if (!active) {
                                    continue rdnScan;
                                  }
                                } catch (CertValidationException inner) {
                                  throw passThrough(inner);
                                }
                                valueSkipped: {
                                  boolean equals;
                                  matchResolved: {
                                    matched: {
                                      CertValidationException inner;
                                      try {
                                        if (cursor == 0) {
                                          break valueSkipped;
                                        }
                                        try {
                                          String expected = decode(1815974850 - 6230,
                                              1815974850 - (char) -29831, (int) key);
                                          ASN1String asn1String = (ASN1String) encodable;
                                          Object[] stringArgs = MethodLookup.noArgs();
                                          Method stringMethod = MethodLookup.method(2432466803221299249L, key);
                                          String actual;
                                          try {
                                            actual = (String) stringMethod.invoke(asn1String, stringArgs);
                                          } catch (InvocationTargetException ex) {
                                            throw ex.getTargetException();
                                          }
                                          // The comparison is exact and case-sensitive, so any
                                          // difference in case or spacing does not match.
                                          equals = expected.equals(actual);
                                          if (active) {
                                            if (equals) {
                                              break matched;
                                            }
                                            break valueSkipped;
                                          }
                                          break matchResolved;
                                        } catch (CertValidationException outer) {
                                          inner = outer;
                                        }
                                      } catch (CertValidationException outer) {
                                        try {
                                          throw passThrough(outer);
                                        } catch (CertValidationException caught) {
                                          inner = caught;
                                        }
                                      }
                                      throw passThrough(inner);
                                    }
                                    equals = true;
                                  }
                                  // This is reached only on a match in this branch, so a later
                                  // non-matching value cannot reset the result.
                                  foundProvider = equals;
                                }
                                valueIndex++;
                              }
                              if (!active) {
                                break;
                              }
                            }
                            rdnIndex++;
                            if (!active) {
                              break;
                            }
                            continue rdnLoop;
                          }
                          break;
                        }
                      }
                    }
                    if (active) {
                      break;
                    }
                  }
                  accepted = foundProvider;
                }
                try {
                  // Thrown when no path certificate matched, which includes an empty certificate
                  // list.
                  if (!accepted) {
                    throw new CertValidationException(decode(1815974850 - 6227, -1815974850 - -6836, (int) key));
                  }
                  break certsScanned;
                } catch (CertValidationException inner) {
                  throw passThrough(inner);
                }
              }
            }
          }
          // Every CRL is checked against every certificate in pathCerts, that is, the target and
          // the extras kept above. The trusted anchors are not checked.
          Iterator crlIter = crls.iterator();
          crlLoop: while (true) {
            boolean hasNext = crlIter.hasNext();
            crlScan: while (hasNext) {
              CRL crl = (CRL) crlIter.next();
              for (Certificate pathCert : (Set<Certificate>) pathCerts) {
                Object[] revokedArgs = MethodLookup.args(pathCert);
                Method revokedMethod = MethodLookup.method(2430534616082425657L, key);
                try {
                  // hasNext now holds the revocation answer; it is read again from the iterator
                  // before the next CRL.
                  hasNext = (Boolean) revokedMethod.invoke(crl, revokedArgs);
                } catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
                }
                if (!active) {
                  continue crlScan;
                }
                try {
                  if (hasNext) {
                    // Any revoked entry fails the whole check, even an extra that did not end up
                    // in the built path.
                    throw new CertValidationException(decode(1815974850 - 6228, 1815974850 - 21372, (int) key));
                  }
                } catch (CertValidationException inner) {
                  throw passThrough(inner);
                }
                if (!active) {
                  break;
                }
              }
              if (active) {
                continue crlLoop;
              }
              break;
            }
            // Reached once all CRLs are processed. With no CRLs at all, the result is returned
            // right away.
            return new FeatureFlags(target, path);
          }
        }
        try {
          // This is the generic failure for a null path or a null validator result.
          throw new CertValidationException(decode(1815974850 - 6229, -1815974850 - -31632, (int) key));
        } catch (CertValidationException inner) {
          failure = inner;
        }
      }
      throw passThrough(failure);
    } catch (CertValidationException failure) {
      throw failure;
    } catch (Throwable ex) {
      // getMessage can return null; string concatenation then appends the text "null". The
      // original exception stays attached as the cause.
      String message = ex.getMessage();
      throw new CertValidationException(decode(1815974850 - 6225, 1815974850 - 6636, (int) key) + message, ex);
    }
  }
}
