/*
 * Checks an encoded X.509 certificate against trusted certificates that the instance holds, and
 * returns the certificate with the certification path built for it. validate parses the target
 * with a CertificateFactory. When skipExtra is true it compares two dates read from the target
 * with the current time. It then builds a path and validates it through Bouncy Castle PKIX builder
 * and validator SPIs, wrapped in adapters. It can require a certificate in the path whose subject
 * RDNs selected by BCStyle.CN carry an expected string, and it rejects the target if any CRL
 * parsed from instance bytes reports a collected certificate. Every library call goes through
 * methods and fields looked up by numeric id in MethodLookup, and decode supplies the message and
 * name strings from an encoded table.
 */
package com.jetbrains.codeWithMe.certpath;

import com.jetbrains.codeWithMe.model.MethodLookup;
import com.jetbrains.rd.platform.codeWithMe.transport.ActiveCounter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
 * Keeps instance data that validate reads through MethodLookup field ids, and static string tables
 * that decode reads and fills lazily by slot.
 */
public class CertChainValidator {
  private static final String PRIMARY_TEXT;
  private static final String SECONDARY_TEXT;
  /**
   * Final and set to the immutable empty list when the instance is constructed.
   */
  private final Collection<byte[]> chunks = Collections.emptyList();
  private static final String[] STRINGS;
  private static final String encryptedNameF;
  public static final String TAG;
  /**
   * Encoded string table that decode indexes by a computed slot; each entry is decoded at most
   * once, and the result is stored at the same slot in decodedCache.
   */
  private static final String[] encodedStrings;
  /**
   * Per-slot cache of decoded, interned strings; a null entry means that slot has not yet been
   * decoded.
   */
  private static final String[] decodedCache;

  // Parses the encoded certificate and returns it together with the certification path built for it.
  // All members are reached reflectively through MethodLookup.
  public final @NotNull FeatureFlags validate(byte[] encoded, Collection<byte[]> extra, boolean skipExtra) throws CertValidationException {
    // key is passed to every MethodLookup lookup in this method, and its low 32 bits, (int) key,
    // are the mask handed to decode.
    long key = 110541389243096L;
    // Read once on entry; every later branch on active uses this snapshot, so a change to
    // FeatureFlags during the call does not affect this run.
    boolean active = FeatureFlags.isEnabled();
    try {
      // The factory comes from a static method, invoked with a null receiver, that is looked up by
      // id and given a decoded string argument.
      Object[] factoryArgs = MethodLookup.args(decode(1815974850 - 6235, -1815974850 - -12837, (int) key));
      Method factoryMethod = MethodLookup.method(2429775617342612361L, key);
      CertificateFactory factory;
      try {
        factory = (CertificateFactory) factoryMethod.invoke(null, factoryArgs);
      } catch (InvocationTargetException ex) {
        // Every reflective call here catches InvocationTargetException and throws its cause, so
        // the library's own exception type reaches the catch blocks at the end. A
        // CertValidationException raised inside such a call therefore passes through unchanged,
        // and anything else is wrapped there.
        throw ex.getTargetException();
      }
      CertificateFactory certFactory = factory;
      // Bytes from an instance field are parsed by the factory into a collection. The revocation
      // loop later casts each element to CRL, so an element of any other type fails there and the
      // final catch wraps the error.
      Object[] crlArgs = MethodLookup.args(new ByteArrayInputStream((byte[]) MethodLookup.field(2754157662674090377L, key).get(this)));
      Method crlMethod = MethodLookup.method(2429748413735501299L, key);
      Collection parsedCrls;
      try {
        parsedCrls = (Collection) crlMethod.invoke(certFactory, crlArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      Collection crls = parsedCrls;
      // The caller's bytes become the target. A parsed object that is not an X509Certificate fails
      // the cast below, and the generic Throwable handler reports it.
      Object[] targetArgs = MethodLookup.args(new ByteArrayInputStream(encoded));
      Method targetMethod = MethodLookup.method(2429946309484135549L, key);
      Object parsedTarget;
      try {
        parsedTarget = targetMethod.invoke(certFactory, targetArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      X509Certificate target = (X509Certificate) parsedTarget;
      // The trust set is parsed from another instance field that holds a collection of byte
      // chunks, using the same factory method as the target.
      Set<X509Certificate> trusted = new HashSet<>();
      for (byte[] chunk : (Collection<byte[]>) MethodLookup.field(2754306282922435109L, key).get(this)) {
        Object[] certArgs = MethodLookup.args(new ByteArrayInputStream(chunk));
        Method certMethod = MethodLookup.method(2429946309484135549L, key);
        Object parsedCert;
        try {
          parsedCert = certMethod.invoke(certFactory, certArgs);
        } catch (InvocationTargetException ex) {
          throw ex.getTargetException();
        }
        // Certificate.equals compares encoded forms, so a chunk whose encoding matches one already
        // parsed adds nothing new to the set.
        trusted.add((X509Certificate) parsedCert);
        // With active false, only the first chunk is parsed, and ActiveCounter is incremented once
        // before the loop is left.
        if (!active) {
          int count = ActiveCounter.get();
          count++;
          ActiveCounter.set(count);
          break;
        }
      }
      // The selector receives the target through a method looked up by id before it becomes the
      // targetConstraints argument of the builder parameters.
      X509CertSelector selector = new X509CertSelector();
      Object[] selectorArgs = MethodLookup.args(target);
      Method selectorMethod = MethodLookup.method(2429846241230413425L, key);
      try {
        selectorMethod.invoke(selector, selectorArgs);
      } catch (InvocationTargetException ex) {
        throw ex.getTargetException();
      }
      // Each trusted certificate becomes a TrustAnchor with no name constraints.
      // PKIXBuilderParameters rejects an empty anchor set with InvalidAlgorithmParameterException,
      // so an instance with no trusted chunks fails here, and the final catch wraps the error.
      PKIXBuilderParameters parameters = new PKIXBuilderParameters((Set) trusted.stream()
          .map(trustedCert -> new TrustAnchor(trustedCert, null)).collect(Collectors.toSet()), selector);
      // The labelled blocks below decide whether validation continues and how noExtra is set. With
      // active true, every path that does not throw ends at the extra.isEmpty() assignment, and
      // the date checks only accept or reject.
      boolean noExtra;
      extraCheck: {
        validityChecked: {
          validityCheck: {
            dateConfigured: {
              CertValidationException failure;
              try {
                // A boolean setting on the parameters is set to false before any date handling.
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
                  // When skipExtra is false, a date read from the target is copied onto the
                  // parameters, and control jumps past the manual time checks straight to the
                  // extra.isEmpty() assignment.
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
                  // When skipExtra is true, control leaves validityCheck and runs the manual
                  // checks against the current time.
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
              // Reached only after a CertValidationException from the steps above; passThrough
              // hands back the same object, so it is rethrown unchanged.
              throw passThrough(failure);
            }
            // After the parameter date has been set, active sends control past all the manual time
            // checks.
            if (active) {
              break validityChecked;
            }
          }
          // now is taken once and used for both target dates, so both checks compare against the
          // same instant.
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
                      // A null first date skips the lower-bound test and goes straight to reading
                      // the second date.
                      if (checkDate != null) {
                        try {
                          // checkDate is replaced by now, and the same date is read again as
                          // bound, so the test below compares the current time with the first
                          // target date.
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
                              // Fails when the current time is earlier than the first target date.
                              // For example, if that date is one day after now, before returns
                              // true and a decoded message is thrown.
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
            // Second target date, read through a different method id from the one used for the
            // first date.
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
              // A null second date ends the time checks with no upper-bound test; otherwise
              // checkDate becomes now for the comparison below.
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
            // noExtra briefly holds whether now precedes the second date, and only true lets
            // validation continue. It is then overwritten by extra.isEmpty(). Example: a second
            // date one hour after now gives true and passes, while a date one second before now
            // gives false and throws. At exactly that instant, before is false and the check
            // throws.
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
        // noExtra is true when the caller supplied no extra certificate bytes, which limits the
        // store to the target alone.
        noExtra = extra.isEmpty();
      }
      Set pathCerts;
      pathCertsBuilt: {
        // Collections.singleton is immutable. With active true it is kept as the store contents;
        // otherwise control falls through and a mutable set replaces it.
        if (noExtra) {
          pathCerts = Collections.singleton(target);
          if (active) {
            break pathCertsBuilt;
          }
        }
        // The store set starts with the target, and each extra chunk is parsed with the same
        // factory method.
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
              // An extra certificate whose encoding equals a trusted one is left out, so anchors
              // are not repeated in the store; the HashSet also drops duplicate extras.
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
          // With active false, only the first extra chunk is processed.
          if (!active) {
            break;
          }
        }
      }
      // The collected certificates are wrapped in Bouncy Castle's collection store SPI. Its
      // adapter gets a provider read from a static field and a decoded name, and a method looked
      // up by id then passes the adapter to the parameters.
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
      // Builder and validator are Bouncy Castle PKIX SPIs wrapped in adapters with the same
      // provider field and their own decoded names. Both run with one parameters object, so the
      // date, flag and store settings made above apply to building and validating alike.
      PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
      CertPathBuilderAdapter builder = new CertPathBuilderAdapter(this, builderSpi,
          (BouncyCastleProvider) MethodLookup.field(2754279380116246733L, key).get(null),
          decode(1815974850 - 6231, 1815974850 - 20097, (int) key));
      PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
      CertPathValidatorAdapter validator = new CertPathValidatorAdapter(this, validatorSpi,
          (BouncyCastleProvider) MethodLookup.field(2754279380116246733L, key).get(null),
          decode(1815974850 - 6232, -1815974850 - -(char) -28395, (int) key));
      // Building returns a result object, and a no-argument method looked up by id takes the
      // CertPath from it. A build failure arrives as the library's exception and is wrapped by the
      // final catch.
      Object[] buildArgs = MethodLookup.args(parameters);
      Method buildMethod = MethodLookup.method(2430145007467844452L, key);
      Object built;
      try {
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
            // A null path and a null validation result both leave notValidated, which ends in the
            // shared CertValidationException with a decoded message further down.
            if (path == null) {
              break notValidated;
            }
            try {
              // The built path is validated with the same parameters that were used to build it.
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
          purposeChecked: {
            boolean expectedProviderCall;
            try {
              if (false) {
                throw (CertValidationException) null;
              }
              // An instance boolean decides whether the subject-name check runs. With active true
              // and the boolean false, control jumps straight to the CRL checks. Otherwise the
              // match flag starts as false, and some certificate in the path must set it.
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
            boolean foundProvider = expectedProviderCall;
            Object[] certsArgs = MethodLookup.noArgs();
            Method certsMethod = MethodLookup.method(2436231377666363257L, key);
            List certificates;
            try {
              certificates = (List) certsMethod.invoke(path, certsArgs);
            } catch (InvocationTargetException ex) {
              throw ex.getTargetException();
            }
            // Every certificate in the path is scanned, and a match does not stop the scan.
            // certsScanned re-reads hasNext from the iterator before each certificate, so reusing
            // hasNext inside the RDN loop does not end the scan early.
            Iterator certsIter = certificates.iterator();
            certsScanned: while (true) {
              int hasNext = certsIter.hasNext() ? 1 : 0;
              scan: while (true) {
                boolean accepted;
                purposeResolved: {
                  // Once the iterator is exhausted, control skips this branch, and accepted takes
                  // the value of foundProvider.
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
                              // Entries that are not X.509 certificates are skipped and leave the
                              // match flag as it was.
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
                      // This cast is guarded by the instanceof test above.
                      X509Certificate x509Certificate = (X509Certificate) candidate;
                      Object[] usageArgs = MethodLookup.noArgs();
                      // A boolean array is read from the certificate, and a null array is treated
                      // the same as a clear flag.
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
                            // Index 5 must be true for the certificate to be examined further. An
                            // array with fewer than six entries would throw
                            // ArrayIndexOutOfBoundsException, which the final catch wraps.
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
                      // An int read from the certificate gates the name check: the subject is
                      // examined only when the value is zero or greater, so -1 skips the
                      // certificate.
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
                          // A clear flag at index 5 ends work on this certificate here, before the
                          // int is compared.
                          if (constraint == 0) {
                            break certDone;
                          }
                          constraint = extendedKeyUsage;
                        }
                      } catch (CertValidationException inner) {
                        throw passThrough(inner);
                      }
                      if (constraint >= 0) {
                        // The subject principal's encoded bytes are turned into an X500Name
                        // through two static calls looked up by id. The RDNs selected with
                        // BCStyle.CN are then scanned.
                        Object[] principalArgs = MethodLookup.noArgs();
                        Method principalMethod = MethodLookup.method(2432044909038359826L, key);
                        X500Principal subjectX500Principal;
                        try {
                          subjectX500Principal = (X500Principal) principalMethod.invoke(x509Certificate, principalArgs);
                        } catch (InvocationTargetException ex) {
                          throw ex.getTargetException();
                        }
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
                        // rdnLoop and rdnScan together walk rdns by rdnIndex. cursor is reloaded
                        // from rdnIndex on each pass because the inner code reuses it as an
                        // is-string flag. Example: with two RDNs, rdnIndex goes 0, 1, 2, and the
                        // loop ends when cursor equals rdnCount.
                        rdnLoop: while (true) {
                          int cursor = rdnIndex;
                          rdnScan: while (cursor < rdnCount) {
                            // Indexed by rdnIndex, which equals cursor at this point because
                            // cursor was just reloaded from it.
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
                            // hasNext is reused as a zero start index for the attribute loop; the
                            // certificate loop recomputes it from the iterator later.
                            hasNext = 0;
                            if (!active) {
                              continue scan;
                            }
                            int valueIndex = hasNext;
                            while (valueIndex < valueCount) {
                              // An RDN can carry several type-value pairs, and each one is
                              // examined in turn.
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
                                  // Only values whose encodable is an ASN1String are compared;
                                  // other values go to valueSkipped and leave foundProvider
                                  // unchanged.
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
                                          // The expected string comes from decode and is compared
                                          // with String.equals, so the match is exact and
                                          // case-sensitive. A match sets foundProvider to true,
                                          // and a mismatch leaves it as it was, so one matching
                                          // value anywhere in the path is enough.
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
                                  foundProvider = equals;
                                }
                                // valueIndex advances after both matches and skips, so every
                                // attribute of the RDN is visited.
                                valueIndex++;
                              }
                              if (!active) {
                                break;
                              }
                            }
                            // After one RDN's attributes are done, control moves to the next RDN
                            // and restarts rdnScan with cursor reloaded.
                            rdnIndex++;
                            if (!active) {
                              break;
                            }
                            continue rdnLoop;
                          }
                          // Reached once cursor reaches rdnCount, which leaves rdnLoop and ends
                          // work on this certificate.
                          break;
                        }
                      }
                    }
                    // This unlabelled break leaves the scan loop, and certsScanned then fetches
                    // the next certificate.
                    if (active) {
                      break;
                    }
                  }
                  accepted = foundProvider;
                }
                try {
                  // Rejects the path when no certificate in it carried the expected name.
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
          // Every CRL is queried with every certificate in pathCerts, which holds the target plus
          // any added extras, not with the built path or the trust anchors. A true answer from the
          // boolean query, looked up by id, throws. With no CRLs the loop ends at once and the
          // result is returned.
          Iterator crlIter = crls.iterator();
          crlLoop: while (true) {
            boolean hasNext = crlIter.hasNext();
            crlScan: while (hasNext) {
              // Elements are cast to CRL, so the parsed collection must hold CRL objects.
              CRL crl = (CRL) crlIter.next();
              for (Certificate pathCert : (Set<Certificate>) pathCerts) {
                Object[] revokedArgs = MethodLookup.args(pathCert);
                Method revokedMethod = MethodLookup.method(2430534616082425657L, key);
                try {
                  // hasNext is reused to hold the query answer. crlLoop re-reads the real iterator
                  // state before the next CRL, so this reuse skips no CRLs.
                  hasNext = (Boolean) revokedMethod.invoke(crl, revokedArgs);
                } catch (InvocationTargetException ex) {
                  throw ex.getTargetException();
                }
                if (!active) {
                  continue crlScan;
                }
                try {
                  if (hasNext) {
                    throw new CertValidationException(decode(1815974850 - 6228, 1815974850 - 21372, (int) key));
                  }
                } catch (CertValidationException inner) {
                  throw passThrough(inner);
                }
                if (!active) {
                  break;
                }
              }
              // After all collected certificates pass one CRL, crlLoop re-reads hasNext to move on
              // to the next CRL.
              if (active) {
                continue crlLoop;
              }
              break;
            }
            // Reached only when the CRL iterator is exhausted. The result carries the parsed
            // target and the built path.
            return new FeatureFlags(target, path);
          }
        }
        try {
          // Shared failure for a null path or a null validation result.
          throw new CertValidationException(decode(1815974850 - 6229, -1815974850 - -31632, (int) key));
        } catch (CertValidationException inner) {
          failure = inner;
        }
      }
      // Rethrows the failure captured in the blocks above, unchanged.
      throw passThrough(failure);
    } catch (CertValidationException failure) {
      // A CertValidationException from any step, including one unwrapped from a reflective call,
      // passes through as is.
      throw failure;
    } catch (Throwable ex) {
      // Any other Throwable is wrapped, with a decoded prefix plus its message and the original
      // kept as the cause. This covers library exceptions unwrapped from reflective calls, failed
      // casts and NullPointerException. A null message is appended as the text null by string
      // concatenation.
      String message = ex.getMessage();
      throw new CertValidationException(decode(1815974850 - 6225, 1815974850 - 6636, (int) key) + message, ex);
    }
  }

  // Joins all chunks and appends a trailing encoded constant.
  private static byte[] concatenate(Collection<byte[]> collection) {
    // The chunks are written in iteration order with no separators, and the decoded constant
    // follows as UTF-8 bytes. An empty collection yields only the constant's bytes.
    long key = 3592806963979L;
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      for (byte[] bs : collection) {
        stream.write(bs);
      }
      // The constant is decoded with its own index and salt, and with the low 32 bits of a local
      // key as the mask.
      stream.write(decode(-2080605180 + -(char) -18079, 2080605180 + (char) -23863, (int) key).getBytes(StandardCharsets.UTF_8));
      return stream.toByteArray();
    }
    catch(IOException e) {
      // OutputStream.write(byte[]) declares IOException, so the checked exception is wrapped in an
      // unchecked one to keep the method signature free of it.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns its argument unchanged, so throw passThrough(e) rethrows the same exception object
   * with its original stack trace.
   */
  private static Exception passThrough(Exception e) {
    return e;
  }

  // Decodes an encoded string constant once and caches the interned result.
  private static String decode(int index, int salt, int mask) {
    // slot combines index and mask by XOR with a fixed constant and keeps 16 bits, so it lies in 0
    // to 65535. The same index and mask always map to the same cache entry.
    int slot = (index ^ mask ^ 22969) & 0xffff;
    // Decoding happens only on the first request for a slot; later calls return the cached string.
    if (decodedCache[slot] == null) {
      char[] chars = encodedStrings[slot].toCharArray();
      int shift;
      // The low byte of the first encoded char selects the starting shift. Cases 0 to 254 are
      // listed, and the default covers 255. An empty encoded entry would make chars[0] throw.
      switch (chars[0] & 255) {
        case 0: {
          shift = 64;
          break;
        }
        case 1: {
          shift = 220;
          break;
        }
        case 2: {
          shift = 109;
          break;
        }
        case 3: {
          shift = 11;
          break;
        }
        case 4: {
          shift = 207;
          break;
        }
        case 5: {
          shift = 121;
          break;
        }
        case 6: {
          shift = 103;
          break;
        }
        case 7: {
          shift = 177;
          break;
        }
        case 8: {
          shift = 88;
          break;
        }
        case 9: {
          shift = 108;
          break;
        }
        case 10: {
          shift = 180;
          break;
        }
        case 11: {
          shift = 51;
          break;
        }
        case 12: {
          shift = 125;
          break;
        }
        case 13: {
          shift = 240;
          break;
        }
        case 14: {
          shift = 104;
          break;
        }
        case 15: {
          shift = 212;
          break;
        }
        case 16: {
          shift = 137;
          break;
        }
        case 17: {
          shift = 95;
          break;
        }
        case 18: {
          shift = 30;
          break;
        }
        case 19: {
          shift = 0;
          break;
        }
        case 20: {
          shift = 122;
          break;
        }
        case 21: {
          shift = 87;
          break;
        }
        case 22: {
          shift = 79;
          break;
        }
        case 23: {
          shift = 59;
          break;
        }
        case 24: {
          shift = 5;
          break;
        }
        case 25: {
          shift = 37;
          break;
        }
        case 26: {
          shift = 69;
          break;
        }
        case 27: {
          shift = 85;
          break;
        }
        case 28: {
          shift = 74;
          break;
        }
        case 29: {
          shift = 83;
          break;
        }
        case 30: {
          shift = 94;
          break;
        }
        case 31: {
          shift = 211;
          break;
        }
        case 32: {
          shift = 183;
          break;
        }
        case 33: {
          shift = 89;
          break;
        }
        case 34: {
          shift = 15;
          break;
        }
        case 35: {
          shift = 145;
          break;
        }
        case 36: {
          shift = 21;
          break;
        }
        case 37: {
          shift = 175;
          break;
        }
        case 38: {
          shift = 156;
          break;
        }
        case 39: {
          shift = 2;
          break;
        }
        case 40: {
          shift = 31;
          break;
        }
        case 41: {
          shift = 56;
          break;
        }
        case 42: {
          shift = 98;
          break;
        }
        case 43: {
          shift = 147;
          break;
        }
        case 44: {
          shift = 92;
          break;
        }
        case 45: {
          shift = 47;
          break;
        }
        case 46: {
          shift = 194;
          break;
        }
        case 47: {
          shift = 182;
          break;
        }
        case 48: {
          shift = 206;
          break;
        }
        case 49: {
          shift = 32;
          break;
        }
        case 50: {
          shift = 55;
          break;
        }
        case 51: {
          shift = 168;
          break;
        }
        case 52: {
          shift = 127;
          break;
        }
        case 53: {
          shift = 160;
          break;
        }
        case 54: {
          shift = 27;
          break;
        }
        case 55: {
          shift = 28;
          break;
        }
        case 56: {
          shift = 152;
          break;
        }
        case 57: {
          shift = 248;
          break;
        }
        case 58: {
          shift = 111;
          break;
        }
        case 59: {
          shift = 231;
          break;
        }
        case 60: {
          shift = 153;
          break;
        }
        case 61: {
          shift = 187;
          break;
        }
        case 62: {
          shift = 66;
          break;
        }
        case 63: {
          shift = 174;
          break;
        }
        case 64: {
          shift = 254;
          break;
        }
        case 65: {
          shift = 25;
          break;
        }
        case 66: {
          shift = 42;
          break;
        }
        case 67: {
          shift = 97;
          break;
        }
        case 68: {
          shift = 205;
          break;
        }
        case 69: {
          shift = 210;
          break;
        }
        case 70: {
          shift = 22;
          break;
        }
        case 71: {
          shift = 239;
          break;
        }
        case 72: {
          shift = 3;
          break;
        }
        case 73: {
          shift = 68;
          break;
        }
        case 74: {
          shift = 114;
          break;
        }
        case 75: {
          shift = 93;
          break;
        }
        case 76: {
          shift = 41;
          break;
        }
        case 77: {
          shift = 50;
          break;
        }
        case 78: {
          shift = 253;
          break;
        }
        case 79: {
          shift = 67;
          break;
        }
        case 80: {
          shift = 139;
          break;
        }
        case 81: {
          shift = 4;
          break;
        }
        case 82: {
          shift = 135;
          break;
        }
        case 83: {
          shift = 46;
          break;
        }
        case 84: {
          shift = 115;
          break;
        }
        case 85: {
          shift = 155;
          break;
        }
        case 86: {
          shift = 198;
          break;
        }
        case 87: {
          shift = 173;
          break;
        }
        case 88: {
          shift = 169;
          break;
        }
        case 89: {
          shift = 90;
          break;
        }
        case 90: {
          shift = 82;
          break;
        }
        case 91: {
          shift = 238;
          break;
        }
        case 92: {
          shift = 247;
          break;
        }
        case 93: {
          shift = 73;
          break;
        }
        case 94: {
          shift = 53;
          break;
        }
        case 95: {
          shift = 132;
          break;
        }
        case 96: {
          shift = 197;
          break;
        }
        case 97: {
          shift = 126;
          break;
        }
        case 98: {
          shift = 157;
          break;
        }
        case 99: {
          shift = 29;
          break;
        }
        case 100: {
          shift = 16;
          break;
        }
        case 101: {
          shift = 77;
          break;
        }
        case 102: {
          shift = 19;
          break;
        }
        case 103: {
          shift = 9;
          break;
        }
        case 104: {
          shift = 245;
          break;
        }
        case 105: {
          shift = 118;
          break;
        }
        case 106: {
          shift = 12;
          break;
        }
        case 107: {
          shift = 143;
          break;
        }
        case 108: {
          shift = 38;
          break;
        }
        case 109: {
          shift = 213;
          break;
        }
        case 110: {
          shift = 48;
          break;
        }
        case 111: {
          shift = 106;
          break;
        }
        case 112: {
          shift = 80;
          break;
        }
        case 113: {
          shift = 58;
          break;
        }
        case 114: {
          shift = 45;
          break;
        }
        case 115: {
          shift = 102;
          break;
        }
        case 116: {
          shift = 167;
          break;
        }
        case 117: {
          shift = 35;
          break;
        }
        case 118: {
          shift = 166;
          break;
        }
        case 119: {
          shift = 255;
          break;
        }
        case 120: {
          shift = 91;
          break;
        }
        case 121: {
          shift = 136;
          break;
        }
        case 122: {
          shift = 23;
          break;
        }
        case 123: {
          shift = 149;
          break;
        }
        case 124: {
          shift = 36;
          break;
        }
        case 125: {
          shift = 140;
          break;
        }
        case 126: {
          shift = 130;
          break;
        }
        case 127: {
          shift = 209;
          break;
        }
        case 128: {
          shift = 192;
          break;
        }
        case 129: {
          shift = 78;
          break;
        }
        case 130: {
          shift = 244;
          break;
        }
        case 131: {
          shift = 202;
          break;
        }
        case 132: {
          shift = 163;
          break;
        }
        case 133: {
          shift = 208;
          break;
        }
        case 134: {
          shift = 96;
          break;
        }
        case 135: {
          shift = 26;
          break;
        }
        case 136: {
          shift = 221;
          break;
        }
        case 137: {
          shift = 199;
          break;
        }
        case 138: {
          shift = 218;
          break;
        }
        case 139: {
          shift = 71;
          break;
        }
        case 140: {
          shift = 227;
          break;
        }
        case 141: {
          shift = 33;
          break;
        }
        case 142: {
          shift = 158;
          break;
        }
        case 143: {
          shift = 75;
          break;
        }
        case 144: {
          shift = 72;
          break;
        }
        case 145: {
          shift = 52;
          break;
        }
        case 146: {
          shift = 142;
          break;
        }
        case 147: {
          shift = 234;
          break;
        }
        case 148: {
          shift = 84;
          break;
        }
        case 149: {
          shift = 124;
          break;
        }
        case 150: {
          shift = 61;
          break;
        }
        case 151: {
          shift = 237;
          break;
        }
        case 152: {
          shift = 100;
          break;
        }
        case 153: {
          shift = 13;
          break;
        }
        case 154: {
          shift = 219;
          break;
        }
        case 155: {
          shift = 133;
          break;
        }
        case 156: {
          shift = 228;
          break;
        }
        case 157: {
          shift = 243;
          break;
        }
        case 158: {
          shift = 129;
          break;
        }
        case 159: {
          shift = 138;
          break;
        }
        case 160: {
          shift = 99;
          break;
        }
        case 161: {
          shift = 223;
          break;
        }
        case 162: {
          shift = 116;
          break;
        }
        case 163: {
          shift = 191;
          break;
        }
        case 164: {
          shift = 65;
          break;
        }
        case 165: {
          shift = 252;
          break;
        }
        case 166: {
          shift = 164;
          break;
        }
        case 167: {
          shift = 49;
          break;
        }
        case 168: {
          shift = 34;
          break;
        }
        case 169: {
          shift = 107;
          break;
        }
        case 170: {
          shift = 201;
          break;
        }
        case 171: {
          shift = 144;
          break;
        }
        case 172: {
          shift = 233;
          break;
        }
        case 173: {
          shift = 60;
          break;
        }
        case 174: {
          shift = 81;
          break;
        }
        case 175: {
          shift = 196;
          break;
        }
        case 176: {
          shift = 222;
          break;
        }
        case 177: {
          shift = 120;
          break;
        }
        case 178: {
          shift = 141;
          break;
        }
        case 179: {
          shift = 8;
          break;
        }
        case 180: {
          shift = 1;
          break;
        }
        case 181: {
          shift = 112;
          break;
        }
        case 182: {
          shift = 131;
          break;
        }
        case 183: {
          shift = 62;
          break;
        }
        case 184: {
          shift = 190;
          break;
        }
        case 185: {
          shift = 70;
          break;
        }
        case 186: {
          shift = 171;
          break;
        }
        case 187: {
          shift = 134;
          break;
        }
        case 188: {
          shift = 150;
          break;
        }
        case 189: {
          shift = 113;
          break;
        }
        case 190: {
          shift = 214;
          break;
        }
        case 191: {
          shift = 57;
          break;
        }
        case 192: {
          shift = 10;
          break;
        }
        case 193: {
          shift = 217;
          break;
        }
        case 194: {
          shift = 54;
          break;
        }
        case 195: {
          shift = 101;
          break;
        }
        case 196: {
          shift = 230;
          break;
        }
        case 197: {
          shift = 179;
          break;
        }
        case 198: {
          shift = 63;
          break;
        }
        case 199: {
          shift = 170;
          break;
        }
        case 200: {
          shift = 215;
          break;
        }
        case 201: {
          shift = 185;
          break;
        }
        case 202: {
          shift = 76;
          break;
        }
        case 203: {
          shift = 184;
          break;
        }
        case 204: {
          shift = 246;
          break;
        }
        case 205: {
          shift = 44;
          break;
        }
        case 206: {
          shift = 123;
          break;
        }
        case 207: {
          shift = 224;
          break;
        }
        case 208: {
          shift = 159;
          break;
        }
        case 209: {
          shift = 148;
          break;
        }
        case 210: {
          shift = 18;
          break;
        }
        case 211: {
          shift = 14;
          break;
        }
        case 212: {
          shift = 203;
          break;
        }
        case 213: {
          shift = 251;
          break;
        }
        case 214: {
          shift = 43;
          break;
        }
        case 215: {
          shift = 7;
          break;
        }
        case 216: {
          shift = 241;
          break;
        }
        case 217: {
          shift = 181;
          break;
        }
        case 218: {
          shift = 236;
          break;
        }
        case 219: {
          shift = 39;
          break;
        }
        case 220: {
          shift = 188;
          break;
        }
        case 221: {
          shift = 204;
          break;
        }
        case 222: {
          shift = 24;
          break;
        }
        case 223: {
          shift = 40;
          break;
        }
        case 224: {
          shift = 105;
          break;
        }
        case 225: {
          shift = 17;
          break;
        }
        case 226: {
          shift = 154;
          break;
        }
        case 227: {
          shift = 225;
          break;
        }
        case 228: {
          shift = 176;
          break;
        }
        case 229: {
          shift = 249;
          break;
        }
        case 230: {
          shift = 161;
          break;
        }
        case 231: {
          shift = 162;
          break;
        }
        case 232: {
          shift = 195;
          break;
        }
        case 233: {
          shift = 6;
          break;
        }
        case 234: {
          shift = 229;
          break;
        }
        case 235: {
          shift = 165;
          break;
        }
        case 236: {
          shift = 119;
          break;
        }
        case 237: {
          shift = 232;
          break;
        }
        case 238: {
          shift = 200;
          break;
        }
        case 239: {
          shift = 189;
          break;
        }
        case 240: {
          shift = 250;
          break;
        }
        case 241: {
          shift = 178;
          break;
        }
        case 242: {
          shift = 86;
          break;
        }
        case 243: {
          shift = 193;
          break;
        }
        case 244: {
          shift = 216;
          break;
        }
        case 245: {
          shift = 117;
          break;
        }
        case 246: {
          shift = 151;
          break;
        }
        case 247: {
          shift = 172;
          break;
        }
        case 248: {
          shift = 20;
          break;
        }
        case 249: {
          shift = 110;
          break;
        }
        case 250: {
          shift = 226;
          break;
        }
        case 251: {
          shift = 128;
          break;
        }
        case 252: {
          shift = 235;
          break;
        }
        case 253: {
          shift = 242;
          break;
        }
        case 254: {
          shift = 146;
          break;
        }
        default: {
          shift = 186;
        }
      }
      int k = shift;
      // Two 8-bit keys come from salt ^ mask. The low byte drives even positions and the next byte
      // drives odd positions, each reduced by the shift modulo 256. Example: a low byte of 10 with
      // shift 64 gives 10 - 64 = -54, plus 256 = 202.
      int keyBits = salt ^ mask;
      int evenKey = (keyBits & 255) - k;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((keyBits & 65535) >>> 8) - k;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Each char is XORed with the key for its parity. That key is then rotated right by 3 within
      // 8 bits, XORed with the just-decoded char and masked to 8 bits. Example: key 202 (11001010)
      // rotates to 89 (01011001) before that XOR. Each key therefore depends on all earlier
      // decoded chars of the same parity.
      for (int pos = 0; pos < chars.length; pos++) {
        int parity = pos % 2;
        int at = pos;
        char c = chars[at];
        if (parity == 0) {
          chars[at] = (char) (c ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 255;
        } else {
          chars[at] = (char) (c ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 255;
        }
      }
      // Interning means equal decoded strings share one instance, even across different slots.
      decodedCache[slot] = new String(chars).intern();
    }
    // A slot that was already decoded is returned here without touching encodedStrings again.
    return decodedCache[slot];
  }

  /**
   * Throws any Throwable without declaring it: the cast to T is unchecked and erased, so checked
   * exceptions pass the compiler. It never returns normally; the RuntimeException return type lets
   * callers write throw rethrow$(t).
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
