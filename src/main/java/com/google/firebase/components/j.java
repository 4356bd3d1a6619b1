/*
 * A Provider that binds a runtime i to one Component and defers all work: get() calls
 * i.access$1000 with both only when it is asked.
 */
package com.google.firebase.components;

final class j implements com.google.firebase.inject.Provider {
  private final i a;
  private final Component b;

  private j(i runtime, Component component) {
    this.a = runtime;
    this.b = component;
  }

  /**
   * The component's factory runs only when get() is first called through the Lazy that wraps this.
   */
  public static com.google.firebase.inject.Provider a(i runtime, Component component) {
    return new j(runtime, component);
  }

  @Override
  public Object get() {
    return i.access$1000(a, b);
  }
}
