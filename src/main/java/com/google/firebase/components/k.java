package com.google.firebase.components;

import java.util.Set;

final class k implements com.google.firebase.b.a_2 {
  private final Set a;

  private k(Set values) {
    this.a = values;
  }

  public static com.google.firebase.b.a_2 a(Set providers) {
    return new k(providers);
  }

  /**
   * Builds a fresh set from the providers on every call.
   */
  @Override
  public Object a() {
    return i.access$1100(a);
  }
}
