package com.jetbrains.codeWithMe.crypto;

import com.jetbrains.codeWithMe.lobby.HideableString;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * What {@link CertificateChainValidator#buildPath} returns: the session certificate with its
 * validated path.
 *
 * {@link #hideableStrings()} is the switch buildPath reads before its checks: a non-null array
 * keeps every date, issuer name and revocation check in force, and nothing in this build changes it.
 */
public final class Guard {
  private static final HideableString[] markers = new HideableString[0];

  private final X509Certificate certificate;
  private final CertPath path;

  public Guard(X509Certificate certificate, CertPath path) {
    this.certificate = certificate;
    this.path = path;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public static HideableString[] hideableStrings() {
    return markers;
  }
}
