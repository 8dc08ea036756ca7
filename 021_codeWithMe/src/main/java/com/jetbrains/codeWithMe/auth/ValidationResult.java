package com.jetbrains.codeWithMe.auth;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * What {@link CertificatePathValidator#buildPath} returns: the target certificate with its
 * validated path.
 *
 * {@link #isFlagged()} is the switch buildPath reads before its checks: false keeps every date,
 * issuer name and revocation check in force, and nothing in this build sets it.
 */
public final class ValidationResult {
  private static boolean flagged;

  private final X509Certificate certificate;
  private final CertPath path;

  public ValidationResult(X509Certificate certificate, CertPath path) {
    this.certificate = certificate;
    this.path = path;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public static boolean isFlagged() {
    return flagged;
  }
}
