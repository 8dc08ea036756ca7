/*
 * Wraps a given CertPathBuilderSpi, provider and algorithm as a CertPathBuilder, and keeps an
 * extra context object alongside it.
 */
package com.jetbrains.codeWithMe.certpath;

import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderSpi;

public class CertPathBuilderAdapter extends CertPathBuilder {
  final Object signatureContext;

  public CertPathBuilderAdapter(Object signatureContext, CertPathBuilderSpi builderSpi, Provider provider, String algorithm) {
    // The CertPathBuilder constructor is protected, so subclassing is what lets an engine be
    // wrapped directly.
    super(builderSpi, provider, algorithm);
    this.signatureContext = signatureContext;
  }

}
