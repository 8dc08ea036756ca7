package com.jetbrains.codeWithMe.signing;

import org.bouncycastle.util.Selector;

/**
 * Selects the certificates the wrapped signer selector does not: the rest of the chain that a
 * signature carries besides its signer certificate.
 */
final class SelectorWrapper<T> implements Selector<T> {
  private final Selector<T> selector;

  SelectorWrapper(Selector<T> selector) {
    this.selector = selector;
  }

  @Override
  public boolean match(T obj) {
    return !selector.match(obj);
  }

  @Override
  public Object clone() {
    return new SelectorWrapper<>(selector);
  }
}
