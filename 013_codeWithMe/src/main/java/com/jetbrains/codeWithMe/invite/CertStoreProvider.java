package com.jetbrains.codeWithMe.invite;

import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;

/**
 * Exists because CertStore's constructor is protected: wraps any given store Spi and provider, so
 * the path builder can be handed a store made straight from the BouncyCastle Spi classes.
 */
public class CertStoreProvider extends CertStore {
  final Object outer;

  public CertStoreProvider(Object outer, CertStoreSpi spi, Provider provider, String type, CertStoreParameters params) {
    super(spi, provider, type, params);
    this.outer = outer;
  }
}
