/*
 * Builds one container from a registrar plus directly given components. A Car needs one Engine and
 * every String contribution, an Integer is always eager, and a Long is eager only in the default
 * app. The test then checks lookups, the user agent, events held back until a(...) and then
 * delivered, eager creation on each a(...) call, and rejection of a graph that lacks a required
 * dependency.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.firebase.c.LibraryVersion;
import com.google.firebase.c.UserAgentTest;
import com.google.firebase.c.b_2;
import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The component container (i, with k, q, c_2) through its public calls, and the user agent it serves. */
public class ComponentContainerTest {

	interface Engine {
	}

	/**
	 * Needs one required and one set dependency, so both kinds of lookup are exercised.
	 */
	static final class Car {
		final Engine engine;
		final Set<String> extras;

		Car(Engine engine, Set<String> extras) {
			this.engine = engine;
			this.extras = extras;
		}
	}

	@Test
	public void resolvesDependenciesCreatesEagerOnesAndDeliversEvents() {
		List<String> created = new ArrayList<>();
		Engine engine = new Engine() {
		};
		// The lambda is the registrar's only method, and it returns components that must merge
		// with those passed to the constructor.
		ComponentRegistrar registrar = () -> Arrays.asList(
				Component.builder(Car.class).add(Dependency.required(Engine.class)).add(Dependency.setOf(String.class))
						.factory(c -> new Car(c.get(Engine.class), c.setOf(String.class))).build(),
				Component.intoSet("sunroof", String.class),
				Component.builder(Integer.class).alwaysEager().factory(c -> {
					created.add("always");
					return 1;
				}).build(),
				Component.builder(Long.class).eagerInDefaultApp().factory(c -> {
					created.add("default app");
					return 2L;
				}).build());
		// Runnable::run runs any task at once on the calling thread. The Engine, the towbar, the
		// fire-core version and b_2.b() are given directly rather than through the registrar.
		i container = new i(Runnable::run, Collections.singletonList(registrar), Component.of(engine, Engine.class),
				Component.intoSet("towbar", String.class), Component.intoSet(UserAgentTest.version("fire-core", "19.3.0"), LibraryVersion.class),
				b_2.b());

		// single and set dependencies, the given components joining the registrar's
		Car car = container.get(Car.class);
		assertSame(engine, car.engine);
		// The sunroof comes from the registrar and the towbar is given directly, and both must
		// reach the Car as one set.
		assertEquals(new HashSet<>(Arrays.asList("sunroof", "towbar")), car.extras);
		// A type that nobody contributes must give an empty set, not a failure.
		assertEquals(Collections.emptySet(), container.setOf(Double.class));
		// The only LibraryVersion given is fire-core 19.3.0, so the agent text is that single
		// entry.
		assertEquals("fire-core/19.3.0", container.get(UserAgentPublisher.class).getUserAgent());

		// events: held until start, then delivered at once
		List<Object> got = new ArrayList<>();
		// A handler on Runnable::run runs inside publish or a(...), so got can be checked right
		// after either call.
		container.get(Subscriber.class).subscribe(String.class, Runnable::run, e -> got.add(e.getPayload()));
		// Published before any a(...) call, so this event must stay queued.
		container.get(Publisher.class).publish(new Event<>(String.class, "before"));
		assertEquals(Collections.emptyList(), got);
		// Building the container and looking up other types must not create any eager component.
		assertEquals(Collections.emptyList(), created);

		container.a(false); // not the default app: only the always-eager one
		assertEquals(Arrays.asList("always"), created);
		assertEquals(Arrays.asList("before"), got);
		container.get(Publisher.class).publish(new Event<>(String.class, "after"));
		assertEquals(Arrays.asList("before", "after"), got);

		container.a(true); // the default app: the default-app one too, the always-eager one not again
		assertEquals(Arrays.asList("always", "default app"), created);

		// Engine is neither given nor registered, so the constructor itself must throw before any
		// get.
		try {
			new i(Runnable::run, Collections.emptyList(), Component.builder(Car.class).add(Dependency.required(Engine.class))
					.factory(c -> new Car(c.get(Engine.class), null)).build());
			fail("a missing required dependency must fail");
		} catch (MissingDependencyException expected) {
			// The message must name the missing type.
			assertEquals(true, expected.getMessage().contains(Engine.class.getName()));
		}
	}
}
