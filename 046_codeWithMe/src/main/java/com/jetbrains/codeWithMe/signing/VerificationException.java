package com.jetbrains.codeWithMe.signing;

/** Thrown when signed data does not pass a check of {@link SignatureVerifier}. */
public class VerificationException extends Exception {
  public VerificationException(String message) {
    super(message);
  }

  public VerificationException(String message, Throwable cause) {
    super(message, cause);
  }
}
