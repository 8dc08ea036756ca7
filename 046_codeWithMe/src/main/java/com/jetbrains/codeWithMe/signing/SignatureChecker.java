package com.jetbrains.codeWithMe.signing;

import java.security.cert.X509Certificate;
import java.util.List;

import com.jetbrains.codeWithMe.invite.CertPathException;

/**
 * The signer certificate of a signature, accepted only once its path to a trusted anchor has been
 * built and validated by the verifier's configuration.
 */
public final class SignatureChecker {
  private final X509Certificate certificate;

  public SignatureChecker(VerifierConfig config, byte[] signerCert, List<byte[]> chain, boolean checkValidityNow) throws VerificationException {
    try {
      this.certificate = config.buildPath(signerCert, chain, checkValidityNow).getCertificate();
    } catch (CertPathException e) {
      throw new VerificationException(e.getMessage(), e);
    }
  }

  public X509Certificate getCertificate() {
    return certificate;
  }
}
