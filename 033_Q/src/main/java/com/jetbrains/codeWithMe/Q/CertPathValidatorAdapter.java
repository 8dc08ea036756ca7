package com.jetbrains.codeWithMe.Q;

import java.security.Provider;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorSpi;

/**
 * Exists because CertPathValidator's constructor is protected; lets any given Spi and provider be
 * wrapped.
 */
class CertPathValidatorAdapter extends CertPathValidator {

    final CertValidators outer;

    CertPathValidatorAdapter(CertValidators outer, CertPathValidatorSpi spi, Provider provider, String type) {
        super(spi, provider, type);
        this.outer = outer;
    }
}
