/*
 * Dispatches events by their type to subscribed handlers, each handler running on the executor it
 * subscribed with. Events published before the first call to a() are held in the queue b; a()
 * takes that queue, sets it to null and republishes its events, and from then on publish()
 * dispatches at once. Subscriptions live in a, a map from event type to a concurrent
 * handler-to-executor map, all guarded by this; publish() fetches the handler set under the lock
 * but walks it outside the lock.
 */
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

/** Dispatches events to {@code com.google.firebase.events.EventHandler}s. */
class q implements com.google.firebase.events.Publisher, com.google.firebase.events.Subscriber {
  /**
   * Default executor, used by the two-argument subscribe().
   */
  private final Executor c;

  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor>>
      a = new HashMap<>();

  /**
   * Non-null until a() runs; whether it is null decides between queueing and immediate dispatch.
   */
  @GuardedBy("this")
  private Queue<com.google.firebase.events.Event<?>> b = new ArrayDeque<>();

  q(Executor executor) {
    this.c = executor;
  }

  /**
   * Delivers one event to the handler held as the entry's key.
   */
  static void access$1000(Map.Entry entry, com.google.firebase.events.Event event) {
    ((com.google.firebase.events.EventHandler) entry.getKey()).handle(event);
  }

  /**
   * Return a concurrent view of all of the handlers that have subscribed to a given event type.
   */
  private synchronized Set<Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor>> b(
      com.google.firebase.events.Event<?> event) {
    ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor> handlers =
        a.get(event.getType());
    // A type with no subscribers yields an empty set, so publish() dispatches nothing.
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
    Queue<com.google.firebase.events.Event<?>> pending = null;

    // Taking and nulling the queue under the lock makes later publish() calls dispatch directly; a
    // second a() call finds null and does nothing.
    synchronized (this) {
      if (b != null) {
        pending = b;
        b = null;
      }
    }

    if (pending != null) {
      for (com.google.firebase.events.Event<?> event : pending) {
        // b is null by now, so each queued event goes straight to dispatch, in queue order.
        publish(event);
      }
    }
  }

  public void publish(final com.google.firebase.events.Event<?> event) {
    com.google.android.gms.common.internal.Preconditions.checkNotNull(event);

    synchronized (this) {
      if (b != null) {
        b.add(event);
        return;
      }
    }

    for (final Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor> entry : b(event)) {
      // Each handler is submitted to its own executor, so handlers may run in any order relative
      // to each other.
      entry.getValue().execute(r.a(entry, event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, com.google.firebase.events.EventHandler<? super T> subscriber) {
    subscribe(type, c, subscriber);
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, com.google.firebase.events.EventHandler<? super T> subscriber) {
    com.google.android.gms.common.internal.Preconditions.checkNotNull(type);
    com.google.android.gms.common.internal.Preconditions.checkNotNull(subscriber);
    com.google.android.gms.common.internal.Preconditions.checkNotNull(executor);

    // Subscribing the same handler again replaces its executor, since the inner map is keyed by
    // handler.
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor>());
    }

    ((ConcurrentHashMap) a.get(type)).put(subscriber, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(
      Class<T> type, com.google.firebase.events.EventHandler<? super T> subscriber) {
    com.google.android.gms.common.internal.Preconditions.checkNotNull(type);
    com.google.android.gms.common.internal.Preconditions.checkNotNull(subscriber);

    // The type's entry goes once its last subscriber is removed.
    ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor> handlers = a.get(type);
    if (handlers != null) {
      handlers.remove(subscriber);
      if (handlers.isEmpty()) {
        a.remove(type);
      }
    }
  }
}
