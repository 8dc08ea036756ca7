package com.jetbrains.codeWithMe.bundle;

import java.util.Base64;
import java.util.Collections;

/**
 * Supplies the two path factories {@link InviteLink} checks link certificates with, and decodes
 * the URL-safe Base64 parts of a link.
 *
 * The trusted root certificates and CRLs are not part of this build: both factories hold none, so
 * no certificate path validates and every link is refused.
 */
final class SecureKit {
  private SecureKit() {
  }

  static CertPathFactory getPrimaryFactory() {
    return new CertPathFactory(Collections.emptyList(), new byte[0]);
  }

  static CertPathFactory getSecondaryFactory() {
    return new CertPathFactory(Collections.emptyList(), new byte[0]);
  }

  static byte[] getEncodedKey(String encoded) {
    return Base64.getUrlDecoder().decode(encoded);
  }
}
