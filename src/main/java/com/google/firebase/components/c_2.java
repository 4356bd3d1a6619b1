package com.google.firebase.components;

final class c_2 implements g {
  private final Object a;

  private c_2(Object instance) {
    this.a = instance;
  }

  /**
   * Keeps the instance. The container is supplied only when a() runs.
   */
  public static g a(Object instance) {
    return new c_2(instance);
  }

  @Override
  public Object a(e container) {
    return b_2.access$1100(a, container);
  }
}
