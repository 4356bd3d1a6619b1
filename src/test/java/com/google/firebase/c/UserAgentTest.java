/*
 * Checks the agent text that b_2 gives in three cases: with only versions passed at construction,
 * after the registrar gains one more entry, and with no versions at all.
 */
package com.google.firebase.c;

import static org.junit.Assert.assertEquals;

import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The library-version user agent (b_2): the registered versions, plus the extra ones read again on each call. */
public class UserAgentTest {

	/**
	 * Builds a LibraryVersion that answers with fixed strings, and ComponentContainerTest reuses
	 * it.
	 */
	public static LibraryVersion version(String name, String version) {
		return new LibraryVersion() {
			public String getLibraryName() {
				return name;
			}

			public String getVersion() {
				return version;
			}
		};
	}

	@Test
	public void joinsRegisteredVersionsAndReadsExtraOnesOnEachCall() {
		Set<LibraryVersion> extra = new HashSet<>();
		// Returns a fresh copy of extra on every call, so entries added to extra later show up
		// only through later calls.
		GlobalLibraryVersionRegistrar global = new GlobalLibraryVersionRegistrar() {
			@Override
			Set<LibraryVersion> getRegisteredVersions() {
				return new HashSet<>(extra);
			}
		};
		UserAgentPublisher agent = new b_2(Collections.singleton(version("fire-core", "19.3.0")), global);
		assertEquals("fire-core/19.3.0", agent.getUserAgent());

		// This entry is added after the agent was built, so the next assertion passes only if
		// getUserAgent asks the registrar again.
		extra.add(version("kotlin", "1.9.0"));
		assertEquals("fire-core/19.3.0 kotlin/1.9.0", agent.getUserAgent());

		// With no versions from either source, the expected text is empty.
		assertEquals("", new b_2(Collections.emptySet(), new GlobalLibraryVersionRegistrar()).getUserAgent());
	}
}
