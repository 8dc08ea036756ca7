package com.jetbrains.codeWithMe.signing;

/**
 * What a verified signature yields: the signed bytes that follow the expected content, and the
 * checked signer certificate.
 */
public final class VerifiedResult {
  private final byte[] signature;
  private final SignatureChecker checker;

  public VerifiedResult(byte[] signature, SignatureChecker checker) {
    this.signature = signature;
    this.checker = checker;
  }

  public byte[] getSignature() {
    return signature;
  }

  public SignatureChecker getChecker() {
    return checker;
  }
}
