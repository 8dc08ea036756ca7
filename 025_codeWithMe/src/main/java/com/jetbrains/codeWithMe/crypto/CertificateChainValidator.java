/*
 * Validates an encoded session certificate by building and checking a PKIX certification path to a
 * set of trusted CA certificates, and returns the certificate and path wrapped in a Guard.
 * buildPath does the work in this order. It parses the CRLs, the session certificate and the CA
 * certificates with one CertificateFactory. It checks the session certificate's validity window,
 * or pins the validation date to its start. It puts the session and client certificates in a
 * collection store and builds and validates a path with BouncyCastle. It can require a CA
 * certificate in the path with a matching common name, and finally tests every stored certificate
 * against each CRL. Each library call goes through a reflectively resolved Method, and any failure
 * is reported as CertPathException.
 */
package com.jetbrains.codeWithMe.crypto;

import com.jetbrains.codeWithMe.Q.CertPathValidatorAdapter;
import com.jetbrains.codeWithMe.certpath.CertPathBuilderAdapter;
import com.jetbrains.codeWithMe.invite.CertPathException;
import com.jetbrains.codeWithMe.invite.CertStoreProvider;
import com.jetbrains.codeWithMe.model.ArgPacker;
import com.jetbrains.codeWithMe.lobby.HideableString;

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
 * Each instance holds the encoded CA certificates it trusts. All per-call inputs are passed to
 * buildPath, so an instance can be reused across calls.
 */
public class CertificateChainValidator {
  private static final String[] encodedStrings;

  private static final BouncyCastleProvider provider;

  /**
   * Encoded trusted CA certificates. Both factory methods pass an empty immutable list.
   */
  private final Collection<byte[]> certificates;

  private static final String algorithm;

  private static final String seed;

  /**
   * Keeps the caller's collection reference as is, without copying it or checking it for null.
   */
  public CertificateChainValidator(Collection<byte[]> certificates) {
    this.certificates = certificates;
  }

  // The encoded string table is not part of this build: it stays empty and decodes to "".
  static {
    encodedStrings = new String[0];
    // Created once, when the class is loaded, and held in a static field.
    provider = new BouncyCastleProvider();
    algorithm = decodeString(0, 0, 0);
    seed = decodeString(0, 0, 0);
  }

  /**
   * The validators {@link Token} checks its chains with. The trusted CA certificates and CRLs are
   * not part of this build: both hold none, so no path validates and every token is refused.
   */
  public static CertificateChainValidator createPrimary() {
    return new CertificateChainValidator(Collections.emptyList());
  }

  /**
   * Built exactly like createPrimary, with an empty certificate list.
   */
  public static CertificateChainValidator createSecondary() {
    return new CertificateChainValidator(Collections.emptyList());
  }

  // The decoder of the string table did not come with this part; with the table empty every
  // entry reads as "".
  private static String decodeString(int index, int seed, int key) {
    return "";
  }

  /**
   * Returns its argument unchanged. Each throw asException(x) therefore rethrows the same
   * exception object, typed as Exception.
   */
  private static Exception asException(Exception exception) {
    return exception;
  }

  /**
   * Returns a Guard holding the session certificate and the built path, or throws
   * CertPathException. Failures from inside the reflective calls are unwrapped and then reported
   * as CertPathException with the original message appended.
   */
  public final @NotNull Guard buildPath(final byte[] encoded, final Collection<byte[]> clientCertificates, final boolean checkValidity) throws CertPathException {
    // The same key value is passed to every method lookup, field lookup and string decode in this
    // call.
    long key = 114331752753925L;
    // Many branches below test flags against null. The paths described in these comments assume it
    // is non-null, because a null array makes several checks break out early.
    HideableString[] flags = Guard.hideableStrings();
    try {
      // Arguments for the factory lookup. The resolved method is static, so it is invoked with a
      // null receiver.
      Object[] instanceArgs = ArgPacker.packArgs(decodeString(-276688770 - 3721, 276688770 - 27677, (int) key));
      Method getInstance = ArgPacker.resolveMethod(7525162296739223229L, key);
      CertificateFactory created;
      try {
        created = (CertificateFactory) getInstance.invoke(null, instanceArgs);
      } catch (InvocationTargetException e) {
        // Rethrowing the target exception lets the real cause reach the outer Throwable handler,
        // which puts its message into the CertPathException.
        throw e.getTargetException();
      }
      CertificateFactory factory = created;
      // A byte array read reflectively from this instance is parsed into the CRL collection that
      // the revocation loop near the end walks.
      Object[] crlArgs = ArgPacker.packArgs(new ByteArrayInputStream((byte[]) ArgPacker.resolveField(7971639579091409687L, key).get(this)));
      Method generateCrls = ArgPacker.resolveMethod(7523674753070324034L, key);
      Collection generatedCrls;
      try {
        generatedCrls = (Collection) generateCrls.invoke(factory, crlArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Collection crlsList = generatedCrls;
      // The session certificate is parsed from the caller's bytes. If the parsed object is not an
      // X509Certificate, the cast below throws ClassCastException, which the outer Throwable
      // handler turns into CertPathException.
      Object[] certificateArgs = ArgPacker.packArgs(new ByteArrayInputStream(encoded));
      Method generateCertificate = ArgPacker.resolveMethod(7523550800036542685L, key);
      Object generated;
      try {
        generated = generateCertificate.invoke(factory, certificateArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      X509Certificate sessionCertificate = (X509Certificate) generated;
      // A HashSet, so equal CA certificates collapse into one trust anchor. Any CA entry that
      // fails to parse aborts the whole call.
      Set<X509Certificate> caCertificates = new HashSet<>();
      for (byte[] crt : (Collection<byte[]>) ArgPacker.resolveField(7971554613606821113L, key).get(this)) {
        Object[] caArgs = ArgPacker.packArgs(new ByteArrayInputStream(crt));
        Method generateCa = ArgPacker.resolveMethod(7523550800036542685L, key);
        Object caCertificate;
        try {
          caCertificate = generateCa.invoke(factory, caArgs);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        caCertificates.add((X509Certificate) caCertificate);
        if (flags == null) {
          HideableString.register(new String[3]);
          break;
        }
      }
      // Pins the target to the session certificate, so the builder only accepts paths that end
      // exactly at it.
      X509CertSelector selector = new X509CertSelector();
      Object[] selectorArgs = ArgPacker.packArgs(sessionCertificate);
      Method setCertificate = ArgPacker.resolveMethod(7523786914192409408L, key);
      try {
        setCertificate.invoke(selector, selectorArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      // TrustAnchor is created with no name constraints. PKIXBuilderParameters rejects an empty
      // anchor set, so having no CA certificates ends up as a wrapped CertPathException.
      PKIXBuilderParameters params = new PKIXBuilderParameters(caCertificates.stream()
          .map(cert -> new TrustAnchor(cert, null)).collect(Collectors.toSet()), selector);
      // First holds the result of the expiry comparison, then is reused to mean that no client
      // certificates were supplied.
      boolean condition;
      // The labelled blocks act as jumps. break validity goes to the client-certificate test at
      // the end of setup. break currentTime goes to the wall-clock checks. break revocation goes
      // to the flags test just after its block.
      setup: {
        validity: {
          currentTime: {
            revocation: {
              CertPathException failure;
              try {
                // Built-in PKIX revocation checking is switched off. The CRLs parsed above are
                // instead checked directly against the stored certificates once the path has been
                // validated.
                Object[] revocationArgs = ArgPacker.packArgs(false);
                Method setRevocationEnabled = ArgPacker.resolveMethod(7523745744255846041L, key);
                try {
                  setRevocationEnabled.invoke(params, revocationArgs);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                if (flags == null) {
                  break revocation;
                }
                try {
                  // With checkValidity false, the validation date is set to the session
                  // certificate's notBefore. An expired session certificate therefore still
                  // validates as of its start, and the current-time checks are skipped.
                  if (!checkValidity) {
                    Object[] notBeforeArgs = ArgPacker.packArgs();
                    Method getNotBefore = ArgPacker.resolveMethod(7523395736689904131L, key);
                    Object notBefore;
                    try {
                      notBefore = getNotBefore.invoke(sessionCertificate, notBeforeArgs);
                    } catch (InvocationTargetException e) {
                      throw e.getTargetException();
                    }
                    Object[] dateArgs = ArgPacker.packArgs(notBefore);
                    Method setDate = ArgPacker.resolveMethod(7523286668589798179L, key);
                    try {
                      setDate.invoke(params, dateArgs);
                      break revocation;
                    } catch (InvocationTargetException e) {
                      throw e.getTargetException();
                    }
                  }
                  // With checkValidity true, control skips the date pinning and falls into the
                  // current-time checks below.
                  break currentTime;
                } catch (CertPathException caught) {
                  failure = caught;
                }
              } catch (CertPathException caught) {
                try {
                  throw asException(caught);
                } catch (CertPathException rethrown) {
                  failure = rethrown;
                }
              }
              throw asException(failure);
            }
            if (flags != null) {
              break validity;
            }
          }
          // The current time is taken once, so both ends of the validity window are compared
          // against the same instant.
          Date now = new Date();
          Date checkedDate;
          expiryRead: {
            notYetValid: {
              CertPathException failure;
              rethrowOuter: {
                CertPathException caught;
                rethrowInner: {
                  CertPathException rethrown;
                  try {
                    Object[] validFromArgs = ArgPacker.packArgs();
                    Method getValidFrom = ArgPacker.resolveMethod(7523395736689904131L, key);
                    try {
                      // The result is read first only to test it for null. The comparison below
                      // re-reads the start date.
                      checkedDate = (Date) getValidFrom.invoke(sessionCertificate, validFromArgs);
                    } catch (InvocationTargetException e) {
                      throw e.getTargetException();
                    }
                    if (flags == null) {
                      break expiryRead;
                    }
                    try {
                      // A null notBefore skips the not-yet-valid test and goes straight to reading
                      // notAfter.
                      if (checkedDate != null) {
                        try {
                          checkedDate = now;
                          if (flags != null) {
                            try {
                              Object[] startArgs = ArgPacker.packArgs();
                              Method getStart = ArgPacker.resolveMethod(7523395736689904131L, key);
                              Date validFrom;
                              try {
                                validFrom = (Date) getStart.invoke(sessionCertificate, startArgs);
                              } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                              }
                              // For example, with notBefore at 10:00 and now at 09:59, before
                              // returns true and the certificate is refused as not yet valid. At
                              // exactly 10:00 it passes.
                              if (checkedDate.before(validFrom)) {
                                throw new CertPathException(decodeString(-276688770 - 3722, 276688770 - 13040,
                                    (int) key));
                              }
                              break notYetValid;
                            } catch (CertPathException inner) {
                              failure = inner;
                              break rethrowOuter;
                            }
                          }
                          break expiryRead;
                        } catch (CertPathException inner) {
                          caught = inner;
                          break rethrowInner;
                        }
                      }
                      break notYetValid;
                    } catch (CertPathException inner) {
                      rethrown = inner;
                    }
                  } catch (CertPathException inner) {
                    try {
                      throw asException(inner);
                    } catch (CertPathException wrapped) {
                      rethrown = wrapped;
                    }
                  }
                  try {
                    throw asException(rethrown);
                  } catch (CertPathException inner) {
                    caught = inner;
                  }
                }
                try {
                  throw asException(caught);
                } catch (CertPathException rethrown) {
                  failure = rethrown;
                }
              }
              throw asException(failure);
            }
            Object[] validToArgs = ArgPacker.packArgs();
            Method getValidTo = ArgPacker.resolveMethod(7534856763281725041L, key);
            try {
              // notAfter lands in checkedDate only so that the null test below can see it.
              // checkedDate is then replaced by now for the comparison.
              checkedDate = (Date) getValidTo.invoke(sessionCertificate, validToArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
          }
          try {
            if (false) {
              throw (CertPathException) null;
            }
            if (flags != null) {
              // A null notAfter skips the expiry comparison entirely, and the certificate is
              // treated as having no end date.
              if (checkedDate == null) {
                break validity;
              }
              checkedDate = now;
            }
          } catch (CertPathException failure) {
            throw asException(failure);
          }
          CertPathException failure;
          try {
            Object[] expiryArgs = ArgPacker.packArgs();
            Method getExpiry = ArgPacker.resolveMethod(7534856763281725041L, key);
            Date validTo;
            try {
              validTo = (Date) getExpiry.invoke(sessionCertificate, expiryArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            // True only when now is strictly earlier than notAfter. A certificate whose notAfter
            // equals now is already rejected as expired.
            condition = checkedDate.before(validTo);
            if (flags == null) {
              break setup;
            }
            try {
              if (!condition) {
                throw new CertPathException(decodeString(-276688770 - 3715, -276688770 - -13767, (int) key));
              }
              break validity;
            } catch (CertPathException caught) {
              failure = caught;
            }
          } catch (CertPathException caught) {
            try {
              throw asException(caught);
            } catch (CertPathException rethrown) {
              failure = rethrown;
            }
          }
          throw asException(failure);
        }
        // Every path out of the validity checks lands here, so condition now records whether the
        // caller supplied no client certificates.
        condition = clientCertificates.isEmpty();
      }
      Set<Certificate> certificateSet;
      collected: {
        if (condition) {
          // With no client certificates, the store holds only the session certificate, as an
          // immutable singleton.
          certificateSet = Collections.singleton(sessionCertificate);
          if (flags != null) {
            break collected;
          }
        }
        // Otherwise a mutable set starts with the session certificate, and the client certificates
        // are added after it.
        certificateSet = new HashSet<>();
        certificateSet.add(sessionCertificate);
        // Each client certificate is parsed with the same factory. One unparsable entry aborts the
        // call through the outer Throwable handler.
        for (byte[] crt : clientCertificates) {
          Object[] clientArgs = ArgPacker.packArgs(new ByteArrayInputStream(crt));
          Method generateClient = ArgPacker.resolveMethod(7523550800036542685L, key);
          Certificate clientCertificate;
          try {
            clientCertificate = (Certificate) generateClient.invoke(factory, clientArgs);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          clientCheck: {
            CertPathException failure;
            try {
              if (false) {
                throw (CertPathException) null;
              }
              // A client certificate equal to one of the trusted CA certificates is not added to
              // the store. Every other one is added, and duplicates collapse in the HashSet.
              boolean known = caCertificates.contains(clientCertificate);
              if (flags == null || known) {
                break clientCheck;
              }
            } catch (CertPathException caught) {
              try {
                throw asException(caught);
              } catch (CertPathException rethrown) {
                failure = rethrown;
                throw asException(failure);
              }
            }
            try {
              if (false) {
                throw (CertPathException) null;
              }
              certificateSet.add(clientCertificate);
              break clientCheck;
            } catch (CertPathException caught) {
              failure = caught;
            }
            throw asException(failure);
          }
          if (flags == null) {
            break;
          }
        }
      }
      // The store gives the path builder the session and client certificates to search for
      // intermediates. The trust anchors come from params, not from this store.
      CollectionCertStoreParameters csParams = new CollectionCertStoreParameters(certificateSet);
      CertStoreCollectionSpi spi = new CertStoreCollectionSpi(csParams);
      // The store, builder and validator are each wrapped around a BouncyCastle SPI together with
      // a provider read from a static field and a decoded name.
      Object[] storeArgs = ArgPacker.packArgs(new CertStoreProvider(this, spi, (BouncyCastleProvider) ArgPacker.resolveField(7972325457171416636L, key).get(null),
          decodeString(-276688770 - 3716, -276688770 - -2558, (int) key), csParams));
      Method addCertStore = ArgPacker.resolveMethod(7523525149153341552L, key);
      try {
        // Registering the store with params makes it visible to both the build step and the later
        // validate step, because both receive the same params.
        addCertStore.invoke(params, storeArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      PKIXCertPathBuilderSpi builderSpi = new PKIXCertPathBuilderSpi();
      CertPathBuilderAdapter builder = new CertPathBuilderAdapter(this, builderSpi, (BouncyCastleProvider) ArgPacker.resolveField(7972325457171416636L, key).get(null),
          decodeString(-276688770 - 3717, -276688770 - -13767, (int) key));
      PKIXCertPathValidatorSpi validatorSpi = new PKIXCertPathValidatorSpi();
      CertPathValidatorAdapter validator = new CertPathValidatorAdapter(this, validatorSpi, (BouncyCastleProvider) ArgPacker.resolveField(7972325457171416636L, key).get(null),
          decodeString(-276688770 - 3718, 276688770 - 12010, (int) key));
      Object[] buildArgs = ArgPacker.packArgs(params);
      Method build = ArgPacker.resolveMethod(7523444978275563125L, key);
      Object built;
      try {
        // If no path can be built from the anchors and store, the failure arrives as the target
        // exception and is wrapped with its message.
        built = build.invoke(builder, buildArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] pathArgs = ArgPacker.packArgs();
      Method getCertPath = ArgPacker.resolveMethod(7524199907441910254L, key);
      CertPath path;
      try {
        path = (CertPath) getCertPath.invoke(built, pathArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      CertPathException failure;
      failed: {
        missing: {
          try {
            // A null path, or a null validation result below, leads to the missing block and a
            // generic CertPathException.
            if (path == null) {
              break missing;
            }
            try {
              // The built path is validated again with the same params, so the anchors, the pinned
              // date and the disabled revocation all match the build step.
              Object[] validateArgs = ArgPacker.packArgs(path, params);
              Method validate = ArgPacker.resolveMethod(7524126905781607297L, key);
              CertPathValidatorResult result;
              try {
                result = (CertPathValidatorResult) validate.invoke(validator, validateArgs);
              } catch (InvocationTargetException e) {
                throw e.getTargetException();
              }
              if (result == null) {
                break missing;
              }
            } catch (CertPathException caught) {
              failure = caught;
              break failed;
            }
          } catch (CertPathException caught) {
            try {
              throw asException(caught);
            } catch (CertPathException rethrown) {
              failure = rethrown;
              break failed;
            }
          }
          // Requires a CA certificate in the path whose common name matches the expected one
          nameCheck: {
            boolean checkName;
            try {
              if (false) {
                throw (CertPathException) null;
              }
              // A boolean read reflectively from this instance switches the common-name check on
              // or off.
              checkName = ArgPacker.resolveField(7972227067886515350L, key).getBoolean(this);
              if (flags != null) {
                if (!checkName) {
                  break nameCheck;
                }
                checkName = false;
              }
            } catch (CertPathException caught) {
              throw asException(caught);
            }
            boolean nameFound = checkName;
            Object[] certificatesArgs = ArgPacker.packArgs();
            Method getCertificates = ArgPacker.resolveMethod(7524323121042950950L, key);
            List pathCertificates;
            try {
              pathCertificates = (List) getCertificates.invoke(path, certificatesArgs);
            } catch (InvocationTargetException e) {
              throw e.getTargetException();
            }
            // Each turn of the outer scan loop re-tests the iterator. One pass through entry
            // handles one path certificate, and the final pass, with no more entries, makes the
            // decision.
            Iterator iterator = pathCertificates.iterator();
            scan: while (true) {
              int hasNext = iterator.hasNext() ? 1 : 0;
              entry: while (true) {
                boolean accepted;
                decided: {
                  if (hasNext != 0) {
                    Certificate pathCertificate = (Certificate) iterator.next();
                    certificateDone: {
                      Certificate candidate;
                      checked: {
                        isX509: {
                          CertPathException caught;
                          try {
                            if (false) {
                              throw (CertPathException) null;
                            }
                            candidate = pathCertificate;
                            if (flags == null) {
                              break checked;
                            }
                            try {
                              if (false) {
                                throw (CertPathException) null;
                              }
                              // Path entries that are not X509Certificate are skipped without
                              // affecting nameFound.
                              accepted = candidate instanceof X509Certificate;
                              if (flags != null) {
                                if (accepted) {
                                  break isX509;
                                }
                                break certificateDone;
                              }
                              break decided;
                            } catch (CertPathException rethrown) {
                              caught = rethrown;
                            }
                          } catch (CertPathException rethrown) {
                            try {
                              throw asException(rethrown);
                            } catch (CertPathException inner) {
                              caught = inner;
                            }
                          }
                          throw asException(caught);
                        }
                        candidate = pathCertificate;
                      }
                      X509Certificate x509 = (X509Certificate) candidate;
                      Object[] keyUsageArgs = ArgPacker.packArgs();
                      Method getKeyUsage = ArgPacker.resolveMethod(7534957488073193173L, key);
                      boolean[] keyUsage;
                      try {
                        // getKeyUsage returns null when the certificate has no key-usage
                        // extension. The noUsage block then counts such a certificate as unable to
                        // sign certificates.
                        keyUsage = (boolean[]) getKeyUsage.invoke(x509, keyUsageArgs);
                      } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      int canSign;
                      usageKnown: {
                        noUsage: {
                          boolean[] usage;
                          try {
                            if (false) {
                              throw (CertPathException) null;
                            }
                            usage = keyUsage;
                            if (flags != null) {
                              if (usage == null) {
                                break noUsage;
                              }
                              usage = keyUsage;
                            }
                          } catch (CertPathException caught) {
                            throw asException(caught);
                          }
                          try {
                            if (false) {
                              throw (CertPathException) null;
                            }
                            // Index 5 of the X.509 key-usage bits is keyCertSign. A certificate
                            // with usage {digitalSignature, keyCertSign} has bits 0 and 5 set, so
                            // canSign becomes 1.
                            canSign = usage[5] ? 1 : 0;
                            if (flags == null) {
                              break usageKnown;
                            }
                            if (canSign != 0) {
                              canSign = 1;
                              break usageKnown;
                            }
                          } catch (CertPathException caught) {
                            throw asException(caught);
                          }
                        }
                        canSign = 0;
                      }
                      int signer = canSign;
                      Object[] constraintsArgs = ArgPacker.packArgs();
                      Method getBasicConstraints = ArgPacker.resolveMethod(7534650394753448919L, key);
                      int pathLenConstraint;
                      try {
                        // X509Certificate.getBasicConstraints returns -1 for a non-CA certificate,
                        // and the path-length limit, zero or more, for a CA.
                        pathLenConstraint = (Integer) getBasicConstraints.invoke(x509, constraintsArgs);
                      } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                      }
                      int constraint;
                      try {
                        if (false) {
                          throw (CertPathException) null;
                        }
                        constraint = signer;
                        if (flags != null) {
                          if (constraint == 0) {
                            break certificateDone;
                          }
                          constraint = pathLenConstraint;
                        }
                      } catch (CertPathException caught) {
                        throw asException(caught);
                      }
                      // Only certificates that may sign certificates and carry a CA basic
                      // constraint reach the name comparison. For example, keyCertSign with a path
                      // length of 0 qualifies, while a missing CA flag (-1) does not.
                      if (constraint >= 0) {
                        Object[] principalArgs = ArgPacker.packArgs();
                        Method getPrincipal = ArgPacker.resolveMethod(7534541655738984843L, key);
                        X500Principal principal;
                        try {
                          principal = (X500Principal) getPrincipal.invoke(x509, principalArgs);
                        } catch (InvocationTargetException e) {
                          throw e.getTargetException();
                        }
                        // The subject's DER encoding is re-parsed into a BouncyCastle X500Name, so
                        // its RDNs can be filtered by attribute type.
                        Object[] parseArgs = ArgPacker.packArgs(principal.getEncoded());
                        Method parse = ArgPacker.resolveMethod(7534753304836722203L, key);
                        Object parsed;
                        try {
                          parsed = parse.invoke(null, parseArgs);
                        } catch (InvocationTargetException e) {
                          throw e.getTargetException();
                        }
                        Object[] nameArgs = ArgPacker.packArgs(parsed);
                        Method getName = ArgPacker.resolveMethod(7534712034211496387L, key);
                        X500Name subject;
                        try {
                          subject = (X500Name) getName.invoke(null, nameArgs);
                        } catch (InvocationTargetException e) {
                          throw e.getTargetException();
                        }
                        X500Name subjectName = subject;
                        // Only the RDNs of type CN are returned, so other subject attributes never
                        // take part in the match.
                        Object[] rdnArgs = ArgPacker.packArgs(BCStyle.CN);
                        Method getRdns = ArgPacker.resolveMethod(7535468305548924113L, key);
                        RDN[] found;
                        try {
                          found = (RDN[]) getRdns.invoke(subjectName, rdnArgs);
                        } catch (InvocationTargetException e) {
                          throw e.getTargetException();
                        }
                        RDN[] rdnArray = found;
                        int length = rdnArray.length;
                        int rdnIndex = 0;
                        rdns: while (true) {
                          int position = rdnIndex;
                          rdnLoop: while (position < length) {
                            RDN rdn = rdnArray[rdnIndex];
                            Object[] valuesArgs = ArgPacker.packArgs();
                            Method getTypesAndValues = ArgPacker.resolveMethod(7535407069720190222L, key);
                            AttributeTypeAndValue[] typesAndValues;
                            try {
                              typesAndValues = (AttributeTypeAndValue[]) getTypesAndValues.invoke(rdn,
                                  valuesArgs);
                            } catch (InvocationTargetException e) {
                              throw e.getTargetException();
                            }
                            AttributeTypeAndValue[] valueArray = typesAndValues;
                            int valueCount = valueArray.length;
                            // hasNext is reused here as zero, the starting index of the value
                            // loop. The outer loop's iterator is re-tested only when scan loops
                            // again.
                            hasNext = 0;
                            if (flags == null) {
                              continue entry;
                            }
                            int valueIndex = hasNext;
                            while (valueIndex < valueCount) {
                              AttributeTypeAndValue typeAndValue = valueArray[valueIndex];
                              Object[] valueArgs = ArgPacker.packArgs();
                              Method getValue = ArgPacker.resolveMethod(7535634977005944105L, key);
                              ASN1Encodable encodable;
                              try {
                                encodable = (ASN1Encodable) getValue.invoke(typeAndValue, valueArgs);
                              } catch (InvocationTargetException e) {
                                throw e.getTargetException();
                              }
                              valueDone: {
                                try {
                                  if (false) {
                                    throw (CertPathException) null;
                                  }
                                  if (flags == null) {
                                    break valueDone;
                                  }
                                  // position is reused as a flag: 1 when the CN value is an
                                  // ASN1String that can be read as text, and 0 otherwise, in which
                                  // case the value is skipped.
                                  position = encodable instanceof ASN1String ? 1 : 0;
                                  if (flags == null) {
                                    continue rdnLoop;
                                  }
                                } catch (CertPathException caught) {
                                  throw asException(caught);
                                }
                                noMatch: {
                                  boolean matches;
                                  matched: {
                                    equal: {
                                      CertPathException caught;
                                      try {
                                        if (position == 0) {
                                          break noMatch;
                                        }
                                        try {
                                          String expected = decodeString(-276688770 - 3712,
                                              276688770 - 18939, (int) key);
                                          ASN1String text = (ASN1String) encodable;
                                          Object[] stringArgs = ArgPacker.packArgs();
                                          Method getString = ArgPacker.resolveMethod(7535509279632790886L, key);
                                          String actual;
                                          try {
                                            actual = (String) getString.invoke(text, stringArgs);
                                          } catch (InvocationTargetException e) {
                                            throw e.getTargetException();
                                          }
                                          // An exact, case-sensitive comparison against the
                                          // decoded expected name. "CA" and "ca" do not match.
                                          matches = expected.equals(actual);
                                          if (flags != null) {
                                            if (matches) {
                                              break equal;
                                            }
                                            break noMatch;
                                          }
                                          break matched;
                                        } catch (CertPathException rethrown) {
                                          caught = rethrown;
                                        }
                                      } catch (CertPathException rethrown) {
                                        try {
                                          throw asException(rethrown);
                                        } catch (CertPathException inner) {
                                          caught = inner;
                                        }
                                      }
                                      throw asException(caught);
                                    }
                                    matches = true;
                                  }
                                  // nameFound is only ever set to true here. One matching CN in
                                  // any qualifying certificate is enough, and later non-matches
                                  // cannot clear it.
                                  nameFound = matches;
                                }
                                valueIndex++;
                              }
                              if (flags == null) {
                                break;
                              }
                            }
                            // Moves to the next CN RDN. continue rdns reloads position from
                            // rdnIndex, and the loop ends once every RDN has been examined.
                            rdnIndex++;
                            if (flags == null) {
                              break;
                            }
                            continue rdns;
                          }
                          break;
                        }
                      }
                    }
                    if (flags != null) {
                      // Leaves the entry loop, so scan re-tests the iterator and moves on to the
                      // next path certificate.
                      break;
                    }
                  }
                  // Reached only after the iterator is exhausted. A path with no qualifying
                  // certificate bearing the expected CN is rejected just below.
                  accepted = nameFound;
                }
                try {
                  if (!accepted) {
                    throw new CertPathException(decodeString(-276688770 - 3713, -276688770 - -3320, (int) key));
                  }
                  break scan;
                } catch (CertPathException caught) {
                  throw asException(caught);
                }
              }
            }
          }
          // Rejects the path if any collected certificate is revoked
          Iterator crlIterator = crlsList.iterator();
          // Every CRL is tested against every certificate in the store set, meaning the session
          // certificate and any client certificates that were added. Trust anchors left out of
          // that set are not tested here.
          crls: while (true) {
            boolean hasNext = crlIterator.hasNext();
            crlLoop: while (hasNext) {
              CRL crl = (CRL) crlIterator.next();
              for (Certificate storedCertificate : certificateSet) {
                Object[] revokedArgs = ArgPacker.packArgs(storedCertificate);
                Method isRevoked = ArgPacker.resolveMethod(7524302813277637236L, key);
                try {
                  // hasNext is reused to hold the revoked flag. After each CRL, continue crls
                  // reloads it from the iterator, so the loop ends when no CRLs remain.
                  hasNext = (Boolean) isRevoked.invoke(crl, revokedArgs);
                } catch (InvocationTargetException e) {
                  throw e.getTargetException();
                }
                if (flags == null) {
                  continue crlLoop;
                }
                try {
                  if (hasNext) {
                    throw new CertPathException(decodeString(-276688770 - 3714, -276688770 - 551, (int) key));
                  }
                } catch (CertPathException caught) {
                  throw asException(caught);
                }
                if (flags == null) {
                  break;
                }
              }
              if (flags != null) {
                continue crls;
              }
              break;
            }
            // Returned only after building, validation, the optional name check and the revocation
            // tests have all passed. With no CRLs, the loop exits at once.
            return new Guard(sessionCertificate, path);
          }
        }
        try {
          // Reached when the builder produced no path or the validator returned no result.
          throw new CertPathException(decodeString(-276688770 - 3711, -276688770 - -18285, (int) key));
        } catch (CertPathException caught) {
          failure = caught;
        }
      }
      throw asException(failure);
    } catch (CertPathException failure) {
      // CertPathException raised by the checks passes through unchanged, without the wrapping
      // applied below.
      throw failure;
    } catch (Throwable error) {
      // getMessage may be null, in which case string concatenation appends the text "null". The
      // original Throwable is kept as the cause.
      String message = error.getMessage();
      throw new CertPathException(decodeString(-276688770 - 3739, 276688770 - 15275, (int) key) + message, error);
    }
  }
}
