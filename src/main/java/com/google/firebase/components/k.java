/*
 * Provider that, on each get(), resolves every lazy in its held set and returns their values as an
 * unmodifiable set.
 */
package com.google.firebase.components;

import java.util.Set;

final class k implements com.google.firebase.inject.Provider {
  private final Set a;

  private k(Set values) {
    this.a = values;
  }

  public static com.google.firebase.inject.Provider a(Set providers) {
    return new k(providers);
  }

  @Override
  public Object get() {
    return i.access$1100(a);
  }
}
