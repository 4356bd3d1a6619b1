package com.google.firebase.components;

final class c_2 implements ComponentFactory {
  private final Object a;

  private c_2(Object instance) {
    this.a = instance;
  }

  /**
   * Keeps the instance. The container is supplied only when create() runs, and is not used.
   */
  public static ComponentFactory a(Object instance) {
    return new c_2(instance);
  }

  @Override
  public Object create(ComponentContainer container) {
    return a;
  }
}
