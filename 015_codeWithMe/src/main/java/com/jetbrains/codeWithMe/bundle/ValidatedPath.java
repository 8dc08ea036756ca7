package com.jetbrains.codeWithMe.bundle;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * What {@link CertPathFactory#buildPath} returns: the target certificate with its validated path.
 *
 * {@link #marker()} is the switch buildPath reads before its checks: null keeps every date, CA
 * name and revocation check in force, and nothing in this build sets it.
 */
public final class ValidatedPath {
  private static String marker;

  private final X509Certificate certificate;
  private final CertPath path;

  public ValidatedPath(X509Certificate certificate, CertPath path) {
    this.certificate = certificate;
    this.path = path;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public static String marker() {
    return marker;
  }
}
