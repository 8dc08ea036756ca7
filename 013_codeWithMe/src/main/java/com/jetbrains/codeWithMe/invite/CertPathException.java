package com.jetbrains.codeWithMe.invite;

/**
 * Thrown when a link or its certificate path does not pass a check: the path cannot be built or
 * validated, a date, issuer name or revocation check fails, or the signed link is malformed.
 */
public class CertPathException extends Exception {
  public CertPathException(String message) {
    super(message);
  }

  public CertPathException(String message, Throwable cause) {
    super(message, cause);
  }
}
