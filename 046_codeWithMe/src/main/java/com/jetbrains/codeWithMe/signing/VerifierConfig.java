package com.jetbrains.codeWithMe.signing;

import java.util.Collection;

import com.jetbrains.codeWithMe.invite.CertPathException;
import com.jetbrains.codeWithMe.invite.Flags;

/**
 * What a signer certificate is checked against: builds and validates the path from the signer
 * certificate, through the certificates the signature carries, to a trusted anchor.
 * {@link com.jetbrains.codeWithMe.invite.CertPathBuilder} is the one the product uses.
 */
public interface VerifierConfig {
  Flags buildPath(byte[] targetCert, Collection<byte[]> certs, boolean checkValidityNow) throws CertPathException;
}
