package com.jetbrains.codeWithMe.invite;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * What {@link CertPathBuilder#buildPath} returns: the target certificate with its validated path.
 *
 * The static switches are the ones {@link InviteLink} consults before its format, signature,
 * licence and expiry checks: {@link #strict()} answers true and {@link #bypass()} false, so every
 * check stays in force; nothing changes them.
 */
public final class Flags {
  private final X509Certificate certificate;
  private final CertPath certPath;

  public Flags(X509Certificate certificate, CertPath certPath) {
    this.certificate = certificate;
    this.certPath = certPath;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public static boolean strict() {
    return true;
  }

  public static boolean bypass() {
    return false;
  }
}
