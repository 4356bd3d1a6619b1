/*
 * A stateless Provider whose get() always returns Collections.emptySet(), shared through the
 * single static instance.
 */
package com.google.firebase.components;

import java.util.Collections;

final class l implements com.google.firebase.inject.Provider {
  private static final l a = new l();

  private l() {
  }

  /**
   * One shared provider of the empty set.
   */
  public static com.google.firebase.inject.Provider b() {
    return a;
  }

  @Override
  public Object get() {
    // The returned set is immutable, so a caller that adds to it gets
    // UnsupportedOperationException.
    return Collections.emptySet();
  }
}
