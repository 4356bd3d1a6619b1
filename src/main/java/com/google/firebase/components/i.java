package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/** {@link AbstractComponentContainer} for lazy-loading Components. */
public class i extends AbstractComponentContainer {
  /**
   * Shared provider that setOfProvider() returns for interfaces with no set contributions.
   */
  private static final com.google.firebase.inject.Provider<Set<Object>> a = l.b();
  private final q e;
  private final Map<Component<?>, Lazy<?>> b = new HashMap<>();
  private final Map<Class<?>, Lazy<?>> c = new HashMap<>();
  private final Map<Class<?>, Lazy<Set<?>>> d = new HashMap<>();

  public i(
      Executor defaultExecutor,
      Iterable<ComponentRegistrar> componentsProviders,
      Component<?>... givenComponents) {
    this.e = new q(defaultExecutor);

    List<Component<?>> components = new ArrayList<>();
    // Registers the event dispatcher first, under its own class and both interfaces it implements,
    // so other components can depend on it.
    components.add(
        Component.of(e, q.class, com.google.firebase.events.Subscriber.class, com.google.firebase.events.Publisher.class));
    for (ComponentRegistrar moduleRegistrar : componentsProviders) {
      components.addAll(moduleRegistrar.getComponents());
    }
    // Components passed in directly are added after every registrar's components.
    Collections.addAll(components, givenComponents);

    CycleDetector.detect(components);

    for (Component<?> component : components) {
      b.put(component, new Lazy<>(j.a(this, component)));
    }

    // Single-value interfaces must be indexed before c() checks dependencies against them. Set
    // interfaces are grouped afterwards.
    a();
    b();
  }

  static Object access$1000(i runtime, Component component) {
    return component.getFactory().create(new RestrictedComponentContainer(component, runtime));
  }

  /**
   * Resolves every provider on each call into a new unmodifiable set. Equal values collapse into
   * one element.
   */
  static Set access$1100(Set values) {
    Set setValue = new HashSet();
    for (Lazy value : (Set<Lazy>) values) {
      Object injectedValue = value.get();
      setValue.add(injectedValue);
    }
    return Collections.unmodifiableSet(setValue);
  }

  private void a() {
    for (Map.Entry<Component<?>, Lazy<?>> entry : b.entrySet()) {
      Component<?> component = entry.getKey();

      // Only components for which isValue() is true serve single-value lookups. The rest feed the
      // sets built in b().
      if (!component.isValue()) {
        continue;
      }

      Lazy<?> provider = entry.getValue();
      for (Class<?> iface : component.getProvidedInterfaces()) {
        c.put(iface, provider);
      }
    }

    c();
  }

  private void b() {
    Map<Class<?>, Set<Lazy<?>>> providerSetsIntermediate = new HashMap<>();

    for (Map.Entry<Component<?>, Lazy<?>> entry : b.entrySet()) {
      Component<?> component = entry.getKey();
      if (component.isValue()) {
        continue;
      }

      Lazy<?> provider = entry.getValue();

      // Groups the providers of each interface. The same provider is added only once.
      for (Class<?> iface : component.getProvidedInterfaces()) {
        if (!providerSetsIntermediate.containsKey(iface)) {
          providerSetsIntermediate.put(iface, new HashSet<Lazy<?>>());
        }
        providerSetsIntermediate.get(iface).add(provider);
      }
    }

    for (Map.Entry<Class<?>, Set<Lazy<?>>> entry : providerSetsIntermediate.entrySet()) {
      Set<Lazy<?>> intermediateSet = entry.getValue();
      // Values are resolved when the set provider is read, not here.
      d.put(
          entry.getKey(), new Lazy<>(k.a(intermediateSet)));
    }
  }

  private void c() {
    for (Component<?> component : b.keySet()) {
      for (Dependency dependency : component.getDependencies()) {
        // Only required dependencies are checked, and only against single-value interfaces. A
        // missing one fails construction with MissingDependencyException.
        if (dependency.isRequired() && !c.containsKey(dependency.getInterface())) {
          throw new MissingDependencyException(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.getInterface()));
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
    for (Map.Entry<Component<?>, Lazy<?>> entry : b.entrySet()) {
      Component<?> component = entry.getKey();
      Lazy<?> provider = entry.getValue();

      // Always-eager components are created here. Eager-in-default-app ones are created only for
      // the default app.
      if (component.isAlwaysEager() || (component.isEagerInDefaultApp() && defaultApp)) {
        provider.get();
      }
    }

    // Runs after eager creation, so events published during it are delivered only now.
    e.a();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> com.google.firebase.inject.Provider<T> getProvider(Class<T> anInterface) {
    // A null interface throws. An unregistered interface returns null.
    com.google.android.gms.common.internal.Preconditions.checkNotNull(anInterface, "Null interface requested.");
    return (com.google.firebase.inject.Provider<T>) c.get(anInterface);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> com.google.firebase.inject.Provider<Set<T>> setOfProvider(Class<T> anInterface) {
    Lazy provider = d.get(anInterface);
    // Never returns null. It falls back to the shared provider.
    return provider != null ? provider : (com.google.firebase.inject.Provider<Set<T>>) (com.google.firebase.inject.Provider) a;
  }
}
