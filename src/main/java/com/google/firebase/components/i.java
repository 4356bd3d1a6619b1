package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/** {@link a_2} for lazy-loading Components. */
public class i extends a_2 {
  /**
   * Shared provider that d() returns for interfaces with no set contributions.
   */
  private static final com.google.firebase.b.a_2<Set<Object>> a = l.b();
  private final q e;
  private final Map<b_2<?>, s<?>> b = new HashMap<>();
  private final Map<Class<?>, s<?>> c = new HashMap<>();
  private final Map<Class<?>, s<Set<?>>> d = new HashMap<>();

  public i(
      Executor defaultExecutor,
      Iterable<h> componentsProviders,
      b_2<?>... givenComponents) {
    this.e = new q(defaultExecutor);

    List<b_2<?>> components = new ArrayList<>();
    // Registers the event dispatcher first, under its own class and both interfaces it implements,
    // so other components can depend on it.
    components.add(
        b_2.a(e, q.class, com.google.firebase.a.d_2.class, com.google.firebase.a.c_2.class));
    for (h moduleRegistrar : componentsProviders) {
      components.addAll(moduleRegistrar.getComponents());
    }
    // Components passed in directly are added after every registrar's components.
    Collections.addAll(components, givenComponents);

    m.a(components);

    for (b_2<?> component : components) {
      b.put(component, new s<>(j.a(this, component)));
    }

    // Single-value interfaces must be indexed before c() checks dependencies against them. Set
    // interfaces are grouped afterwards.
    a();
    b();
  }

  static Object access$1000(i runtime, b_2 component) {
    return component.c().a(new u(component, runtime));
  }

  /**
   * Resolves every provider on each call into a new unmodifiable set. Equal values collapse into
   * one element.
   */
  static Set access$1100(Set values) {
    Set setValue = new HashSet();
    for (s value : (Set<s>) values) {
      Object injectedValue = value.a();
      setValue.add(injectedValue);
    }
    return Collections.unmodifiableSet(setValue);
  }

  private void a() {
    for (Map.Entry<b_2<?>, s<?>> entry : b.entrySet()) {
      b_2<?> component = entry.getKey();

      // Only components for which g() is true serve single-value lookups. The rest feed the sets
      // built in b().
      if (!component.g()) {
        continue;
      }

      s<?> provider = entry.getValue();
      for (Class<?> iface : component.a()) {
        c.put(iface, provider);
      }
    }

    c();
  }

  private void b() {
    Map<Class<?>, Set<s<?>>> providerSetsIntermediate = new HashMap<>();

    for (Map.Entry<b_2<?>, s<?>> entry : b.entrySet()) {
      b_2<?> component = entry.getKey();
      if (component.g()) {
        continue;
      }

      s<?> provider = entry.getValue();

      // Groups the providers of each interface. The same provider is added only once.
      for (Class<?> iface : component.a()) {
        if (!providerSetsIntermediate.containsKey(iface)) {
          providerSetsIntermediate.put(iface, new HashSet<s<?>>());
        }
        providerSetsIntermediate.get(iface).add(provider);
      }
    }

    for (Map.Entry<Class<?>, Set<s<?>>> entry : providerSetsIntermediate.entrySet()) {
      Set<s<?>> intermediateSet = entry.getValue();
      // Values are resolved when the set provider is read, not here.
      d.put(
          entry.getKey(), new s<>(k.a(intermediateSet)));
    }
  }

  private void c() {
    for (b_2<?> component : b.keySet()) {
      for (n dependency : component.b()) {
        // Only dependencies whose b() is true are checked, and only against single-value
        // interfaces. A missing one fails construction with t.
        if (dependency.b() && !c.containsKey(dependency.a())) {
          throw new t(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.a()));
        }
      }
    }
  }

  /**
   * Initializes the eagerly created components, then publishes the queued events.
   *
   * @param defaultApp Whether this is being initialized for the default app. Components that are
   *     eager only in the default app are initialized only then.
   */
  public void a(boolean defaultApp) {
    for (Map.Entry<b_2<?>, s<?>> entry : b.entrySet()) {
      b_2<?> component = entry.getKey();
      s<?> provider = entry.getValue();

      // e() components are always created here. f() components are created only for the default
      // app.
      if (component.e() || (component.f() && defaultApp)) {
        provider.a();
      }
    }

    // Runs after eager creation, so events published during it are delivered only now.
    e.a();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> com.google.firebase.b.a_2<T> c(Class<T> anInterface) {
    // A null interface throws. An unregistered interface returns null.
    com.google.android.gms.common.internal.p.a(anInterface, "Null interface requested.");
    return (com.google.firebase.b.a_2<T>) c.get(anInterface);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> com.google.firebase.b.a_2<Set<T>> d(Class<T> anInterface) {
    s provider = d.get(anInterface);
    // Never returns null. It falls back to the shared provider.
    return provider != null ? provider : (com.google.firebase.b.a_2<Set<T>>) (com.google.firebase.b.a_2) a;
  }
}
