package com.jetbrains.codeWithMe.invite;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Takes the signed bytes of a link and checks a signature over them with the public key of the
 * certificate whose path {@link CertPathBuilder} has validated (SHA-256 with the key's algorithm).
 */
public class Buffer {
  private Signature signature;

  public void initVerify(PublicKey key) throws GeneralSecurityException {
    signature = Signature.getInstance("SHA256with" + key.getAlgorithm());
    signature.initVerify(key);
  }

  public void update(byte[] data, int offset, int length) throws SignatureException {
    signature.update(data, offset, length);
  }

  public boolean verify(byte[] signatureBytes) throws SignatureException {
    return signature.verify(signatureBytes);
  }
}
