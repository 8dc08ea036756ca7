/*
 * Builds a CertPathValidator directly from a given SPI, provider and algorithm type, and carries
 * one extra object reference beside it.
 */
package com.jetbrains.codeWithMe.Q;

import java.security.Provider;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorSpi;

public class CertPathValidatorAdapter extends CertPathValidator {

    final Object outer;

    public CertPathValidatorAdapter(Object outer, CertPathValidatorSpi spi, Provider provider, String type) {
        // The protected superclass constructor is only reachable from a subclass, and it must run
        // before the field is set.
        super(spi, provider, type);
        this.outer = outer;
    }
}
