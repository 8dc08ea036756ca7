package com.jetbrains.codeWithMe.buffer;

import com.jetbrains.codeWithMe.lobby.HideableString;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * What {@link CertificatePathBuilder#buildValidatedPath} returns: the target certificate with its
 * validated path.
 *
 * {@link #getHideableStrings()} is the switch the path builder and {@link InviteLink} read before
 * their checks: null keeps every link, date, CA name and revocation check in force, and nothing in
 * this build sets it.
 */
public final class ValidatedCertificatePath {
  private static HideableString[] hideableStrings;

  private final X509Certificate certificate;
  private final CertPath path;

  public ValidatedCertificatePath(X509Certificate certificate, CertPath path) {
    this.certificate = certificate;
    this.path = path;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public static HideableString[] getHideableStrings() {
    return hideableStrings;
  }
}
