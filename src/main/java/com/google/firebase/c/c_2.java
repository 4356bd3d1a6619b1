/*
 * Stateless factory that the component container calls for a UserAgentPublisher. Its create()
 * passes the container straight to b_2.access$1000 and returns whatever that gives back.
 */
package com.google.firebase.c;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.platforminfo.UserAgentPublisher;

final class c_2 implements ComponentFactory<UserAgentPublisher> {
  private static final c_2 a = new c_2();

  /**
   * Private, so the static field a is the only instance that exists.
   */
  private c_2() {
  }

  /**
   * One shared factory; each create() builds a new publisher from the container's libraries.
   */
  public static ComponentFactory<UserAgentPublisher> a() {
    return a;
  }

  @Override
  public UserAgentPublisher create(ComponentContainer container) {
    return b_2.access$1000(container);
  }
}
