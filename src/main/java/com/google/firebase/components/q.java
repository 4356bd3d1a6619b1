package com.google.firebase.components;

import androidx.annotation.GuardedBy;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Dispatches events to {@code com.google.firebase.a.b_2}s. */
class q implements com.google.firebase.a.c_2, com.google.firebase.a.d_2 {
  private final Executor c;

  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor>>
      a = new HashMap<>();

  /**
   * Holds events published before a() runs. Null afterwards means events are dispatched
   * immediately.
   */
  @GuardedBy("this")
  private Queue<com.google.firebase.a.a_2<?>> b = new ArrayDeque<>();

  q(Executor executor) {
    this.c = executor;
  }

  static void access$1000(Map.Entry entry, com.google.firebase.a.a_2 event) {
    ((com.google.firebase.a.b_2) entry.getKey()).a(event);
  }

  /**
   * Return a concurrent view of all of the handlers that have subscribed to a given event type.
   */
  private synchronized Set<Map.Entry<com.google.firebase.a.b_2<Object>, Executor>> b(
      com.google.firebase.a.a_2<?> event) {
    // Returns the live key set view. Handlers added later may show up while it is being iterated.
    ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor> handlers =
        a.get(event.a());
    if (handlers == null) {
      return Collections.emptySet();
    }
    return handlers.entrySet();
  }

  /**
   * Dispatches the events that were queued before the first call; after it, events are
   * dispatched right away.
   */
  void a() {
    Queue<com.google.firebase.a.a_2<?>> pending = null;

    // Swapping under the lock means any concurrent publish either joins this queue or sees null
    // and dispatches directly. Dispatch itself happens outside the lock.
    synchronized (this) {
      if (b != null) {
        pending = b;
        b = null;
      }
    }

    // Later calls find null and do nothing.
    if (pending != null) {
      for (com.google.firebase.a.a_2<?> event : pending) {
        a(event);
      }
    }
  }

  public void a(final com.google.firebase.a.a_2<?> event) {
    com.google.android.gms.common.internal.p.a(event);

    synchronized (this) {
      // While queuing is active, the event is stored and not delivered now.
      if (b != null) {
        b.add(event);
        return;
      }
    }

    // Each handler runs on the executor it subscribed with.
    for (final Map.Entry<com.google.firebase.a.b_2<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(r.a(entry, event));
    }
  }

  @Override
  public <T> void a(Class<T> type, com.google.firebase.a.b_2<? super T> subscriber) {
    // Uses the executor given to the constructor.
    a(type, c, subscriber);
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public synchronized <T> void a(
      Class<T> type, Executor executor, com.google.firebase.a.b_2<? super T> subscriber) {
    com.google.android.gms.common.internal.p.a(type);
    com.google.android.gms.common.internal.p.a(subscriber);
    com.google.android.gms.common.internal.p.a(executor);

    // Subscribing the same subscriber again replaces its executor.
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor>());
    }

    ((ConcurrentHashMap) a.get(type)).put(subscriber, executor);
  }
}
