package com.google.firebase.c;

import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

/** Reports the names and versions of the registered libraries as a {@link UserAgentPublisher}. */
public class b_2 implements UserAgentPublisher {

  private final String a;
  private final GlobalLibraryVersionRegistrar b;

  /**
   * The library string is built once here, while the entries from moreLibraries are read again on
   * every call to getUserAgent().
   */
  b_2(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar moreLibraries) {
    this.a = a(libraries);
    this.b = moreLibraries;
  }

  static UserAgentPublisher access$1000(com.google.firebase.components.ComponentContainer container) {
    return new b_2(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
  }

  /** Joins the entries as space separated "name/version" pairs. */
  private static String a(Set<LibraryVersion> libraries) {
    StringBuilder components = new StringBuilder();
    for (Iterator<LibraryVersion> iter = libraries.iterator(); iter.hasNext();) {
      LibraryVersion component = iter.next();
      components.append(component.getLibraryName()).append('/').append(component.getVersion());
      // The separator goes only between entries, so there is no leading or trailing space. An
      // empty set gives an empty string.
      if (iter.hasNext()) {
        components.append(' ');
      }
    }
    return components.toString();
  }

  public static com.google.firebase.components.Component<UserAgentPublisher> b() {
    return com.google.firebase.components.Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(c_2.a())
        .build();
  }

  @Override
  public String getUserAgent() {
    Set<LibraryVersion> components = b.getRegisteredVersions();
    // With no extra entries, only the fixed string is returned, so no trailing space is added.
    if (components.isEmpty()) {
      return a;
    }
    return a + " " + a(b.getRegisteredVersions());
  }
}
