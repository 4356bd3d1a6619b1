package com.google.firebase.components;

import java.util.Map;

final class r implements Runnable {
  private final Map.Entry a;
  private final com.google.firebase.events.Event b;

  private r(Map.Entry entry, com.google.firebase.events.Event event) {
    this.a = entry;
    this.b = event;
  }

  /**
   * Hands one event to one handler when run on the handler's executor.
   */
  public static Runnable a(Map.Entry entry, com.google.firebase.events.Event event) {
    return new r(entry, event);
  }

  @Override
  public void run() {
    q.access$1000(a, b);
  }
}
