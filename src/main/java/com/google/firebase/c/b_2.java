package com.google.firebase.c;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

/** Reports the names and versions of the registered libraries as a {@link g}. */
public class b_2 implements g {

  private final String a;
  private final d_2 b;

  /**
   * The library string is built once here, while the entries from moreLibraries are read again on
   * every call to a().
   */
  b_2(Set<e> libraries, d_2 moreLibraries) {
    this.a = a(libraries);
    this.b = moreLibraries;
  }

  static g access$1000(com.google.firebase.components.e container) {
    return new b_2(container.b(e.class), d_2.b());
  }

  /** Joins the entries as space separated "name/version" pairs. */
  private static String a(Set<e> libraries) {
    StringBuilder components = new StringBuilder();
    for (Iterator<e> iter = libraries.iterator(); iter.hasNext();) {
      e component = iter.next();
      components.append(component.a()).append('/').append(component.b());
      // The separator goes only between entries, so there is no leading or trailing space. An
      // empty set gives an empty string.
      if (iter.hasNext()) {
        components.append(' ');
      }
    }
    return components.toString();
  }

  public static com.google.firebase.components.b_2<g> b() {
    return com.google.firebase.components.b_2.a(g.class)
        .a(n.b(e.class))
        .a(c_2.a())
        .c();
  }

  @Override
  public String a() {
    Set<e> components = b.a();
    // With no extra entries, only the fixed string is returned, so no trailing space is added.
    if (components.isEmpty()) {
      return a;
    }
    return a + " " + a(b.a());
  }
}
